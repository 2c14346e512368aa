/*
 * Shows a two-step review prompt at most once. A first dialog asks how the user likes the app. Its
 * answer opens a follow-up dialog that either sends an email to the contact address or views the
 * review URL. Whether the first dialog appears depends on a content section, two preference keys
 * and whether the fragment is still added. This class reads the stored interaction count but never
 * raises it.
 */
package com.jalrevik.MegaWash.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

// Asks the user once for a review, after enough interactions counted by the wash screens.
public class GoogleReviewsManager {

    /**
     * The fragment is only checked with isAdded; both dialogs and the follow-up intent use
     * context.
     */
    protected Fragment fragment;
    protected Context context;

    public GoogleReviewsManager(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        // Supplies the Google section and key names; checkDisplayRatingsPrompt itself works from
        // whatever section and keys it is given.
        checkDisplayRatingsPrompt(AppManager.getInstance().appContent.optJSONObject("googlereviews"), "googleReviewsUrl", "com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", "com.jalrevik.MegaWash.KEY_GOOGLE_REVIEWS_PROMPT_DISPLAYED");
    }

    // The content section holds the review page's URL and the interaction count that triggers the prompt.
    protected void checkDisplayRatingsPrompt(JSONObject reviewContent, String urlKey, String countKey, String displayedKey) {
        final SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalrevik.MegaWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String reviewUrl = (reviewContent == null) ? "" : reviewContent.optString(urlKey);
        int promptInteractionCount = (reviewContent == null) ? 0 : reviewContent.optInt("promptInteractionCount", 0);
        // Example: with a threshold of 5, a stored count of 4 returns here and a count of 5
        // continues. A missing URL, a threshold of 0 or less, a displayed flag already set, or a
        // fragment no longer added also returns.
        if (reviewUrl.isEmpty() || promptInteractionCount <= 0 || prefs.getBoolean(displayedKey, false) || prefs.getInt(countKey, 0) < promptInteractionCount || !fragment.isAdded())
            return;
        // The flag is committed before the dialog shows, so a dismissed or ignored prompt still
        // counts as displayed and never returns.
        prefs.edit().putBoolean(displayedKey, true).commit();
        new AlertDialog.Builder(context)
            .setTitle(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_RATE_APP_HOW_DO_YOU_LIKE") + "?")
            .setNegativeButton(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ITS_OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The negative answer leads to an email to the contact address from the
                    // content instead of the review page.
                    JSONObject contact = AppManager.getInstance().appContent.optJSONObject("contact");
                    String email = (contact == null) ? "" : contact.optString("emailAddress");
                    displayFollowUpPrompt("com.jalrevik.MegaWash.STRING_RATE_LOVE_TO_HEAR_MORE", "com.jalrevik.MegaWash.STRING_NEGATIVE_RATING_PROMPT_BODY", "com.jalrevik.MegaWash.STRING_GIVE_FEEDBACK", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                }
            })
            .setPositiveButton(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_ITS_GREAT"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    displayFollowUpPrompt("com.jalrevik.MegaWash.STRING_EXCELLENT", "com.jalrevik.MegaWash.STRING_POSITIVE_RATING_PROMPT_BODY", "com.jalrevik.MegaWash.STRING_GIVE_RATING", new Intent(Intent.ACTION_VIEW, Uri.parse(reviewUrl)));
                }
            })
            .show();
    }

    /**
     * Not Now has no listener and only closes the dialog; the action button starts the given
     * intent from context.
     */
    private void displayFollowUpPrompt(String title, String message, String action, final Intent intent) {
        new AlertDialog.Builder(context)
            .setTitle(AppManager.getLocalizedString(title))
            .setMessage(AppManager.getLocalizedString(message))
            .setNegativeButton(AppManager.getLocalizedString("com.jalrevik.MegaWash.STRING_NOT_NOW"), null)
            .setPositiveButton(AppManager.getLocalizedString(action), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(intent);
                }
            })
            .show();
    }

}
