package com.jalrevik.MegaWash.utilities;

import android.app.Fragment;
import android.content.Context;

// The review prompt of GoogleReviewsManager, pointing at the Yelp page of the content's "yelp" section.
public class YelpReviewManager extends GoogleReviewsManager {

    public YelpReviewManager(Fragment fragment, Context context) {
        super(fragment, context);
    }

    public void checkDisplayYelpRatingsPrompt() {
        // optJSONObject passes null when the content has no "yelp" section, but appContent itself
        // must already be loaded or this throws.
        checkDisplayRatingsPrompt(AppManager.getInstance().appContent.optJSONObject("yelp"), "yelpUrl", "com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", "com.jalrevik.MegaWash.KEY_YELP_REVIEW_PROMPT_DISPLAYED");
    }

}
