/*
 * Adapts the multi-permission request to a single permission: the input is one permission name and
 * the result is a Boolean grant. getSynchronousResult answers without launching when the input is
 * null or the permission is already granted. Otherwise the request intent is built from a
 * one-element array, and the first grant result is parsed.
 */
package resultcontract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

public final class PermissionContract extends ActivityResultContract {
    public Intent createPermissionIntent(Context context, String input) {
        return new ActivityResultContracts.RequestMultiplePermissions().createIntent(context, new String[]{input});
    }

    public SynchronousResult checkPermissionResult(Context context, String input) {
        // A null permission is reported as not granted, without launching any request.
        if (input == null) {
            return new SynchronousResult(Boolean.valueOf(false));
        } else {
            // When it is not granted, null is returned so the request activity is launched.
            if (ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) {
                return new SynchronousResult(Boolean.valueOf(true));
            }
        }

        return null;
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        // A cancelled request or a missing intent counts as denied.
        if (intent != null && resultCode == Activity.RESULT_OK) {
            int[] grantResults = intent.getIntArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS);
            // Only the first result is read, matching the single permission placed in the request.
            // A missing or empty array counts as denied.
            if (grantResults != null && grantResults.length != 0) {
                return grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }

            return false;
        }

        return false;
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // Inputs must be Strings; any other type throws ClassCastException at this cast and the
        // one below.
        return this.createPermissionIntent(context, (String)input);
    }

    @Override
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        return this.checkPermissionResult(context, (String)input);
    }
}
