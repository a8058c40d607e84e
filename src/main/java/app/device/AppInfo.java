/*
 * Caches this app's package name, version code and version name, which are read once from the
 * PackageManager when getInstance first builds the single shared instance. The constructor stores
 * the application context and package name, then fills each version field from PackageManager. If
 * the package is not found, the version code falls back to 0 and the name to "". isAppIdMatch
 * compares the "APPID" resource string with a given id, and the static is* checks each return
 * true.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solrodex.sgp.common.SgpResource;

public class AppInfo {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static AppInfo instance;
    private Context context;
    private Integer versionCode;
    private String versionName;
    private String packageName;

    public static AppInfo getInstance(Context context) {
        if (AppInfo.instance == null)
            AppInfo.instance = new AppInfo(context);
        return AppInfo.instance;
    }

    public static boolean isAppIdMatch(SgpResource resources, String deviceAppId) {
        // equals is called on the resource value, so a null deviceAppId yields false rather than
        // throwing.
        return resources.getResourceString("APPID").equals(deviceAppId);
    }

    public int getVersionCode() {
        // Unboxes the cached code; after a failed lookup this is 0.
        return this.versionCode.intValue();
    }

    public String getVersionName() {
        return this.versionName;
    }

    private Integer loadVersionCode() {
        // Looks up only when nothing is cached, and storing 0 on failure means later calls skip
        // the lookup.
        if(this.versionCode == null) {
            if(this.context != null) {
                PackageManager packageManager = this.context.getPackageManager();
                try {
                    // Only the version fields are read here.
                    this.versionCode = Integer.valueOf(packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES).versionCode);
                }
                catch(PackageManager.NameNotFoundException e) {
                    this.versionCode = Integer.valueOf(0);
                }
            }
        }

        return this.versionCode;
    }

    private String loadVersionName() {
        if(this.versionName == null) {
            if(this.context != null) {
                PackageManager packageManager = this.context.getPackageManager();
                try {
                    this.versionName = packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES).versionName;
                }
                catch(PackageManager.NameNotFoundException e) {
                    // An empty name marks a package that could not be found.
                    this.versionName = "";
                }
            }
        }

        return this.versionName;
    }

    private AppInfo(Context context) {
        this.versionName = null;
        this.packageName = null;
        // The instance holds the application context, not the passed one, so the long-lived
        // singleton keeps no reference to a shorter-lived context.
        this.context = context.getApplicationContext();
        // The package name must be set before the loads below, which query by it.
        this.packageName = this.context.getPackageName();
        this.versionCode = this.loadVersionCode();
        this.versionName = this.loadVersionName();
    }

    public static boolean isCompatible() {
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isValid() {
        return true;
    }
}
