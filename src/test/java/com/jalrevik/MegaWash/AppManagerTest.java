/*
 * Calls AppManager helpers directly on the Robolectric application object, without any web
 * requests. setUp gives it a small appContent: an "app" section with symbol kr, an empty currency
 * code and language it, and a "balance" section with a download credit of 5 and a card name. Tests
 * read or change that content to check currency symbols, display dates, stored forms of extras and
 * option values, RGB colors, localized strings and the download credit prompt.
 */
package com.jalrevik.MegaWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;

import com.jalrevik.MegaWash.utilities.AppManager;
import com.jalrevik.MegaWash.utilities.CarWashExtraItem;
import com.jalrevik.MegaWash.utilities.MenuItemOptionValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /**
     * The application is cast to AppManager, so the Robolectric setup must use AppManager as its
     * application class.
     */
    AppManager appManager;

    @Before
    public void setUp() throws Exception {
        appManager = (AppManager) RuntimeEnvironment.getApplication();
        appManager.appContent = new JSONObject("{\"app\": {\"currencySymbol\": \"kr\", \"currencyCode\": \"\", \"languageCode\": \"it\"},"
            + " \"balance\": {\"downloadCreditReceived\": \"5\", \"virtualCardName\": \"Wash Card\"}}");
    }

    @Test
    public void currencySymbolComesFromTheCodeBeforeTheContentSymbol() throws Exception {
        // With currencyCode empty the content's own symbol is used; once the code is GBP, the
        // pound sign replaces kr.
        assertEquals("kr", appManager.getCurrencySymbol());
        appManager.appContent.getJSONObject("app").put("currencyCode", "GBP");
        assertEquals("\u00A3", appManager.getCurrencySymbol());
    }

    @Test
    public void displayDatesTellTheAge() {
        // The date is formatted in the pattern the method parses; text that fails to parse comes
        // back unchanged.
        String fiveMinutesAgo = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy").format(new Date(System.currentTimeMillis() - 5 * 60000));
        assertEquals("5 minutes ago", appManager.getTwitterDisplayDate(fiveMinutesAgo));
        assertEquals("not a date", appManager.getTwitterDisplayDate("not a date"));
        // These dates are seconds since the epoch: 7300 seconds is 2 hours and 100 seconds, shown
        // as 2h, and a non-number gives an empty string.
        assertEquals("2h", appManager.getInstagramDisplayDate(String.valueOf(System.currentTimeMillis() / 1000 - 7300)));
        assertEquals("", appManager.getInstagramDisplayDate("soon"));
    }

    @Test
    public void extrasAndOptionValuesSurviveTheirStoredForm() {
        ArrayList<CarWashExtraItem> extras = new ArrayList<>(Arrays.asList(
            new CarWashExtraItem("1", "Wax", "", "3.00", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "N", "", "Y", "0.21"),
            new CarWashExtraItem("2", "Tires", "Shine", "2.00", "rgb(0,0,0)", "rgb(1,1,1)", "rgb(2,2,2)", "N", "7", "N", "0")));
        // Extras go to their string form and back with order and fields kept, down to the tag ids
        // and the sales tax amount.
        ArrayList<CarWashExtraItem> restored = appManager.deserializeCarWashExtras(appManager.serializeCarWashExtras(extras));
        assertEquals(2, restored.size());
        assertEquals("Tires", restored.get(1).getExtraName());
        assertEquals("7", restored.get(1).getTagIds());
        assertEquals("0.21", restored.get(0).getSalesTaxAmount());
        // A stored extra with a required field missing is dropped.
        assertEquals(0, appManager.deserializeCarWashExtras("extraId:1<PARAMS>extraName:Wax").size());

        ArrayList<MenuItemOptionValue> values = new ArrayList<>(Arrays.asList(new MenuItemOptionValue("c", "i", "o", "v", "Large", "1.50")));
        // Option values go through the same round trip and keep their title and price.
        ArrayList<MenuItemOptionValue> restoredValues = appManager.deserializeMenuItemOptionValues(appManager.serializeMenuItemOptionValues(values));
        assertEquals("Large", restoredValues.get(0).getTitle());
        assertEquals("1.50", restoredValues.get(0).getPrice());
    }

    @Test
    public void rgbColorsAreRead() {
        assertEquals(Color.rgb(10, 20, 30), appManager.getColorWithRGB("rgb(10,20,30)"));
    }

    @Test
    public void localizedStringsFollowTheContentLanguage() {
        assertEquals("Benvenuto", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_WELCOME"));
        // With no content the English string is returned.
        appManager.appContent = null;
        assertEquals("Welcome", AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_WELCOME"));
    }

    @Test
    public void downloadCreditPromptShowsOnce() {
        // The prompt's message uses the content's symbol, the downloadCreditReceived of 5 and
        // virtualCardName.
        appManager.checkDisplayDownloadCreditPrompt(Robolectric.setupActivity(android.app.Activity.class));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("FREE kr5 credit on your Wash Card"));
        dialog.dismiss();
        appManager.checkDisplayDownloadCreditPrompt(Robolectric.setupActivity(android.app.Activity.class));
        // A second check shows no new dialog, so the latest dialog is still the first.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

}
