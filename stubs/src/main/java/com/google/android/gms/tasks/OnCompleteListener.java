/* Stand-in, not the real Google Play services: receives a finished Task. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
