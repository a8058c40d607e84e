/*
 * Callback pair through which each API class reports a server status and its result.
 */
package sgp.api;

import com.solrodex.sgp.TermUserInfo;

public interface ApiListener {
    public void onFinished(int status, TermUserInfo termInfo);

    public void onError(int status);
}
