// Stand-in for the Realex hosted payment page error. Not the real library.
package com.realexpayments.hpp;

public class HPPError extends Exception {

    private static final long serialVersionUID = 1L;

    public HPPError(String message) {
        super(message);
    }
}
