/*
 * Holds a billing outcome whose message always ends with its code.
 */
package com.quarolia.msheur.helper.iab;

/**
 * The outcome of a billing operation: the service's response code (0 is success) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The code is appended to the message, so getMessage and toString both carry it; for
        // example (-1003, "x") gives "x (response: -1003)".
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
