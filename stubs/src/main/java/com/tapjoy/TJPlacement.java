/*
 * Stand-in, not the real Tapjoy SDK: an ad placement. requestContent() always finds content
 * (onRequestSuccess, then onContentReady); showContent() shows it (onContentShow, then
 * onContentDismiss) and uses it up. Callbacks are posted on the main looper.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean contentAvailable;
    private volatile boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent placement=" + name);
        post(() -> {
            contentAvailable = true;
            if (listener != null) {
                listener.onRequestSuccess(this);
            }
        });
        post(() -> {
            if (!contentAvailable) {
                return; // shown or dropped in the meantime
            }
            contentReady = true;
            if (listener != null) {
                listener.onContentReady(this);
            }
        });
    }

    public void showContent() {
        if (!contentReady) {
            Log.i(Tapjoy.TAG, "showContent placement=" + name + " ignored: content not ready");
            return;
        }
        Log.i(Tapjoy.TAG, "showContent placement=" + name);
        contentReady = false;
        contentAvailable = false;
        post(() -> {
            if (listener != null) {
                listener.onContentShow(this);
            }
        });
        post(() -> {
            if (listener != null) {
                listener.onContentDismiss(this);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
