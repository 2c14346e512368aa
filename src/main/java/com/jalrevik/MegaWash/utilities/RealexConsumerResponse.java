package com.jalrevik.MegaWash.utilities;

// The answer of the Realex response consumer, handed on by the hosted payment page.
public class RealexConsumerResponse {

    private final String response;

    public RealexConsumerResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        // The string form is the response text itself; null stays null.
        return response;
    }

}
