/*
 * Formats a display density scale to two decimals, and maps a scale string to its Android density
 * qualifier.
 */
package app.device;

import java.math.BigDecimal;

abstract class DisplayUtils {

    public static String formatScale(float scale) {
        // The float's exact binary value is rounded half up to two places, so 1.5f gives "1.50".
        return new BigDecimal(scale).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    // Maps a display density scale such as "1.5" to its resource qualifier
    public static String densityFolder(String scale) {
        switch(scale) {
            case "0.75": {
                return "ldpi";
            }
            case "1.0": {
                return "mdpi";
            }
            case "1.5": {
                return "hdpi";
            }
            case "2.0": {
                return "xhdpi";
            }
            case "3.0": {
                return "xxhdpi";
            }
            case "4.0": {
                return "xxxhdpi";
            }
            // Any other string, such as "2.5", gives "none".
            default: {
                return "none";
            }
        }
    }
}
