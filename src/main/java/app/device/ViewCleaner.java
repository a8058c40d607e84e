/*
 * Releases a view tree before its screen goes away. Each view's background and image drawables
 * lose their callback and are cleared, its listeners are dropped, and a group's children are
 * cleaned depth-first before the group is emptied. cleanTextView blanks the text, runs the same
 * walk, then detaches the view from its parent.
 */
package app.device;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lets go of a screen's view tree before the screen leaves: drawable callbacks, images,
 * backgrounds, listeners and child views.
 */
public abstract class ViewCleaner {

    public static void clean(View view) {
        if (view == null) {
            return;
        }
        unbind(view.getBackground());
        view.setBackground(null);
        if (view instanceof ImageView) {
            unbind(((ImageView) view).getDrawable());
            ((ImageView) view).setImageDrawable(null);
        }
        // AdapterView throws on setOnClickListener and on removeAllViews, so both calls are
        // skipped for it, here and below.
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }
        view.setOnTouchListener(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are cleaned before removeAllViews, because after it the loop would find
            // none.
            for (int i = 0; i < group.getChildCount(); i++) {
                clean(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    /** Clears a text view and takes it out of its parent. */
    public static void cleanTextView(TextView view) {
        view.setText("");
        clean(view);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static void unbind(Drawable drawable) {
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }
}
