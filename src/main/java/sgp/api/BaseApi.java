/*
 * Shared base for the request classes: each subclass sets path, userAgent and deviceId, and
 * buildRequestBody then merges the device and market fields with the session fields of a
 * TermUserInfo. It encodes the result with toQueryString into a query-style body.
 */
package sgp.api;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import com.solrodex.sgp.TermUserInfo;
import debuglog.Logger;

public abstract class BaseApi {
    static final String TAG = "BaseApi";
    protected String path;
    protected String userAgent;
    // sent as "warningDevice"
    protected String deviceId;

    /**
     * Adds session fields to the given map and returns that same map. termId is always present, as
     * an empty string when unset, while authCode, googleId and facebookId are added only when
     * non-empty. info must not be null.
     */
    protected HashMap addSessionParams(HashMap parames, TermUserInfo info) {
        if(!TextUtils.isEmpty(info.getTermId())) {
            parames.put("termId", info.getTermId());
        }else{
            parames.put("termId", "");
        }
        if(!TextUtils.isEmpty(info.getAuthCode())) {
            parames.put("authCode", info.getAuthCode());
        }
        if(!TextUtils.isEmpty(info.getGoogleId())) {
            parames.put("googleId", info.getGoogleId());
        }
        if(!TextUtils.isEmpty(info.getFacebookId())) {
            parames.put("facebookId", info.getFacebookId());
        }
        return parames;
    }

    // URL-encoded key=value pairs joined with '&'
    public String toQueryString(HashMap parames)
    {
        // Pair order follows HashMap iteration, not insertion order. A null value emits the bare
        // key, and URLEncoder turns a space into '+', so {k: "a b"} gives k=a+b. On an encoding
        // exception, whatever text was built so far is returned.
        StringBuilder buff_params = new StringBuilder();
        try
        {
            Iterator iterator = parames.keySet().iterator();
            boolean isFirst = true;
            while( iterator.hasNext() )
            {
                String key = (String) iterator.next();
        
        			if ( isFirst )
            {
                isFirst = false;
            }
            else
            {
                buff_params.append("&");
            }
        			
            buff_params.append( URLEncoder.encode( key, "UTF-8" ) );
            if ( parames.get( key ) != null )
            {
                buff_params.append( "=" );
                buff_params.append( URLEncoder.encode( (String) parames.get( key ), "UTF-8" ) );
            }

            }
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.error(TAG, "makeQuery UnsupportedEncodingException");
        }
        return buff_params.toString();
    }

    /**
     * Each call builds a fresh map, so no fields carry over between requests.
     */
    protected String buildRequestBody(TermUserInfo info) {
        HashMap parames = new HashMap();
        parames.put("warningDevice", deviceId);
        parames.put("marketType", "2");
        return toQueryString(addSessionParams(parames, info));
    }

}
