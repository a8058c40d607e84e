/*
 * Stand-in, not the real Google Play services: the result of an asynchronous operation.
 * Stand-in SDKs hand out tasks that are already complete; listeners are posted on the main looper.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<T> {

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }
        return this;
    }

    public abstract boolean isSuccessful();

    public abstract Exception getException();

    public abstract T getResult();
}
