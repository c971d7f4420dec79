/*
 * A checked exception that carries a numeric code with its message; the codes used here include
 * 101, 400, 404, 502 and 503.
 */
package com.solvevia.kingidsdk;

public class KingIdException extends Exception {
    public int errorCode;

    public KingIdException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.setErrorCode(errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
