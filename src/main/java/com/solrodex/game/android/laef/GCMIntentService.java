/*
 * Subclass that passes one fixed sender id string to the shared GCM service.
 */
package com.solrodex.game.android.laef;

public class GCMIntentService extends com.solrodex.sgp.gcm.GCMIntentService {

    public GCMIntentService(){
        super("YOUR_GCM_SENDER_ID");
    }
}
