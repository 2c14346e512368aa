// Stand-in for the Stripe SDK's card entry view: three plain text fields (card number, MM/YY
// expiry, CVC) with simple checks, and no link to Stripe. Not the real library.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

import java.util.Calendar;

public class CardInputWidget extends LinearLayout {

    public interface CardInputListener {

        interface FocusField {
            String FOCUS_CARD = "focus_card";
            String FOCUS_EXPIRY = "focus_expiry";
            String FOCUS_CVC = "focus_cvc";
        }

        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 3f, CardInputListener.FocusField.FOCUS_CARD);
        expiryField = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1.5f, CardInputListener.FocusField.FOCUS_EXPIRY);
        cvcField = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER, 1f, CardInputListener.FocusField.FOCUS_CVC);
    }

    public void setCardInputListener(CardInputListener listener) {
        cardInputListener = listener;
    }

    // Returns a card only when the number, expiry and CVC are all filled in and plausible.
    public Card getCard() {
        String number = digits(numberField);
        int[] expiry = parseExpiry(expiryField.getText().toString());
        String cvc = digits(cvcField);
        if (!isValidNumber(number) || expiry == null || !isValidCvc(cvc))
            return null;
        return new Card(number, expiry[0], expiry[1], cvc);
    }

    private EditText addField(Context context, String hint, int inputType, float weight, final String focusField) {
        final EditText field = new EditText(context);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        field.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && cardInputListener != null)
                    cardInputListener.onFocusChange(focusField);
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onFieldChanged(field);
            }
        });
        addView(field);
        return field;
    }

    private void onFieldChanged(EditText field) {
        if (cardInputListener == null)
            return;
        // A complete number only notifies the listener here; Stripe's widget also moves focus on
        // to the expiry field, which this stub leaves where it is.
        if (field == numberField && isValidNumber(digits(numberField)))
            cardInputListener.onCardComplete();
        else if (field == expiryField && parseExpiry(expiryField.getText().toString()) != null)
            cardInputListener.onExpirationComplete();
        else if (field == cvcField && isValidCvc(digits(cvcField)))
            cardInputListener.onCvcComplete();
    }

    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("[\\s-]", "");
    }

    // 12 to 19 digits passing the Luhn check.
    private static boolean isValidNumber(String number) {
        // Any length from 12 to 19 digits passes with a valid Luhn sum, without the per-brand
        // lengths that Stripe's widget checks, such as 15 digits for American Express.
        if (!number.matches("[0-9]{12,19}"))
            return false;
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    private static boolean isValidCvc(String cvc) {
        // Three or four digits pass for any brand, whereas Stripe's widget takes a four-digit CVC
        // only for American Express.
        return cvc.matches("[0-9]{3,4}");
    }

    // Accepts MM/YY or MMYY for a month from 01 to 12 that is not yet past. Returns
    // {month, four-digit year}, or null.
    private static int[] parseExpiry(String text) {
        String trimmed = text.trim();
        if (!trimmed.matches("[0-9]{2}/?[0-9]{2}"))
            return null;
        String plain = trimmed.replace("/", "");
        int month = Integer.parseInt(plain.substring(0, 2));
        int year = 2000 + Integer.parseInt(plain.substring(2, 4));
        if (month < 1 || month > 12)
            return null;
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        if (year < currentYear || (year == currentYear && month < currentMonth))
            return null;
        return new int[] {month, year};
    }
}
