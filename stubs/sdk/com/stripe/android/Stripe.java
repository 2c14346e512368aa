// Stand-in for the Stripe SDK's client: there is no billing, so every card is declined unless a
// test has set a token with setTestToken. Not the real library.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    private static volatile String testTokenId;

    private final Context context;
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.context = context;
        this.publishableKey = publishableKey;
    }

    // Test hook: while set, createToken succeeds with a token of this id. null restores declines.
    // App code must never call it.
    public static void setTestToken(String tokenId) {
        testTokenId = tokenId;
    }

    // Answers on the main thread, later, as the real network call would.
    public void createToken(final Card card, final TokenCallback callback) {
        // Context and publishable key go unused here, unlike the Stripe SDK.
        final String tokenId = testTokenId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card == null)
                    callback.onError(new IllegalArgumentException("No card supplied"));
                else if (tokenId == null)
                    callback.onError(new Exception("Your card was declined"));
                else
                    callback.onSuccess(new Token(tokenId));
            }
        });
    }
}
