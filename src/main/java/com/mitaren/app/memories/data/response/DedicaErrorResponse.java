/*
 * Copies an ErrorInfo's error flag, message and cached flag into a new response. It turns the
 * message text into a fixed integer code by exact string match, so callers can switch on a number
 * instead of comparing strings.
 */
package com.mitaren.app.memories.data.response;

/**
 * An ErrorInfo with the numeric code the callers switch on, derived from its errorMessage.
 */
public class DedicaErrorResponse extends ErrorInfo {
    private int errorCode;

    public DedicaErrorResponse() {
    }

    /**
     * Reads errorInfo without a null check, so a null argument throws NullPointerException; the
     * source object itself is not changed.
     */
    public static DedicaErrorResponse newInstance(ErrorInfo errorInfo) {
        DedicaErrorResponse response = new DedicaErrorResponse();
        response.setError(errorInfo.isError());
        response.setErrorMessage(errorInfo.getErrorMessage());
        response.setCached(errorInfo.isCached());
        response.errorCode = toErrorCode(errorInfo.getErrorMessage());
        return response;
    }

    /**
     * Matches are exact and case-sensitive, and two messages share code 3. Codes 8 and 9 are never
     * produced, and any other message, null included, gives 0; for example "NotFound" gives 4.
     */
    private static int toErrorCode(String errorMessage) {
        if ("InvalidParameter".equals(errorMessage)) return 1;
        if ("IOException".equals(errorMessage)) return 2;
        if ("MalformedURLException".equals(errorMessage)
                || "JsonSyntaxException".equals(errorMessage)) return 3;
        if ("NotFound".equals(errorMessage)) return 4;
        if ("UndisclosedError".equals(errorMessage)) return 5;
        if ("NotAuthorized".equals(errorMessage)) return 6;
        if ("TooManyRequests".equals(errorMessage)) return 7;
        if ("ImageTooBig".equals(errorMessage)) return 10;
        return 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + ", errorCode=" + errorCode;
    }
}
