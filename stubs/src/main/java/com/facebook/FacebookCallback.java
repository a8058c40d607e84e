/* Stand-in, not the real Facebook SDK: receives the outcome of an SDK operation such as login. */
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
