/*
 * Abstract form of a launch-and-parse contract: subclasses turn an input into an Intent that
 * starts an Activity, and turn its result code and Intent back into a value.
 */
package resultcontract;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

// 入力からActivity起動用のIntentを作り、その結果を解析する
public abstract class ResultContract {
    public abstract Intent createIntent(Context context, Object input);

    public abstract Object parseResult(int resultCode, Intent intent);

    /**
     * The default of null means no result is available without launching. Subclasses override this
     * method to return a result early.
     */
    public SynchronousResult getSynchronousResult(Context context, @SuppressLint({"UnknownNullness"}) Object input) {
        return null;
    }

    // Activityを起動せずに得られた結果
    public static final class SynchronousResult {
        private final Object value;

        public SynchronousResult(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return this.value;
        }
    }
}
