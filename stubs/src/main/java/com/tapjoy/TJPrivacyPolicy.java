/* Stand-in, not the real Tapjoy SDK: privacy settings (below consent age). */
package com.tapjoy;

import android.util.Log;

public class TJPrivacyPolicy {

    private TJStatus belowConsentAge = TJStatus.UNKNOWN;

    TJPrivacyPolicy() {
    }

    public void setBelowConsentAge(TJStatus status) {
        belowConsentAge = status;
        Log.i(Tapjoy.TAG, "setBelowConsentAge " + status);
    }

    TJStatus belowConsentAge() {
        return belowConsentAge;
    }
}
