// Stand-in for the Facebook SDK, whose servers cannot be reached here: the error of a Graph call.
package com.facebook;

public class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;
    private final String errorUserMessage;

    public FacebookRequestError(int errorCode, String errorMessage, String errorUserMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorUserMessage = errorUserMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorUserMessage() {
        return errorUserMessage;
    }
}
