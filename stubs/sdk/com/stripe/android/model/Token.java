// Stand-in for the Stripe SDK's card token: just its id. Not the real library.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
