// Stand-in for the Facebook SDK (a sign-in service, not served): an error of a login or dialog.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
