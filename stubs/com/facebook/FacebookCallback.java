// Stand-in for the Facebook SDK (a sign-in service, not served): the outcome of a login or dialog.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
