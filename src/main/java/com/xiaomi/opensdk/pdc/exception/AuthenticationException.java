/*
 * Checked exception for failed authentication; its string form is the simple class name plus a
 * fixed suffix.
 */
package com.xiaomi.opensdk.pdc.exception;

/**
 * Signals that authentication has failed.
 */

public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1;

    @Override
    public String toString() {
        String result = getClass().getSimpleName();
        // The suffix is fixed, so every instance prints the same text.
        result += ": 鉴权失败";
        return result;
    }

}
