// Stand-in for the Stripe SDK's card: the entered details, with brand and last four digits
// worked out from the number. Not the real library.
package com.stripe.android.model;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = (number == null) ? "" : number.replaceAll("[^0-9]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getLast4() {
        return (number.length() >= 4) ? number.substring(number.length() - 4) : number;
    }

    /**
     * Recognizes only Visa, American Express, Discover and MasterCard; Stripe's Card also reports
     * JCB and Diners Club, which this stub calls Unknown.
     */
    public String getBrand() {
        if (number.startsWith("4"))
            return "Visa";
        if (number.startsWith("34") || number.startsWith("37"))
            return "American Express";
        if (number.startsWith("6011") || number.startsWith("65"))
            return "Discover";
        if (number.length() >= 2) {
            int two = Integer.parseInt(number.substring(0, 2));
            if (two >= 51 && two <= 55)
                return "MasterCard";
        }
        if (number.length() >= 4) {
            int four = Integer.parseInt(number.substring(0, 4));
            if (four >= 2221 && four <= 2720)
                return "MasterCard";
        }
        return "Unknown";
    }
}
