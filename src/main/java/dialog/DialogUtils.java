/*
 * Builds and shows modal AlertDialogs. Every public helper funnels into showDialog through
 * createDialog, supplying default OK or OK/Cancel labels from android.R.string, so layout and
 * behavior are set in one place. showDialog maps up to three labels to the positive, negative and
 * neutral buttons and routes each click's which code to one ClickListener. It blocks cancelling by
 * back key or outside touch, then centers the buttons and sizes the window to 60% of the screen
 * width.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import debuglog.Logger;

public
abstract
class DialogUtils
{
    private static final String TAG = "DialogUtils";
    
    public
    static
    interface ClickListener
    {
        /**
         * which is the AlertDialog button constant, e.g. BUTTON_POSITIVE (-1) for the first label
         * and BUTTON_NEGATIVE (-2) for the second.
         */
        void onClick(int which);
    }
    
    /**
     * アラート表示
     */
    public static void showMessage(final Activity activity,final ClickListener listener, String message)
    {
        // Shows OK and Cancel with no title; the listener tells them apart by which.
        showOkCancel(activity, listener, message, null);
    }
    
    public static void showOkCancel(Activity activity, ClickListener listener, String message, String title)
    {
        createDialog(activity, listener, message, title,
                new String[]{activity.getApplicationContext().getResources().getString(android.R.string.ok),
                             activity.getApplicationContext().getResources().getString(android.R.string.cancel)});
    }
    
    public static AlertDialog createDialog(Activity activity, ClickListener listener, String message, String title, String[] buttons)
    {
        return showDialog(activity, listener, message, title, buttons, null);
    }
    
    /**
     * ダイアログ表示
     * @param activity アクティビティ
     * @param listener 押す後のリスナー
     * @param message メッセージ
     * @param title タイトル
     * @param buttons ボタン表示配列
     * @param view ビュー
     * @return ダイアログ
     */
    public static AlertDialog showDialog(Activity activity, ClickListener listener, String message, String title, String[] buttons, View view)
    {
        Logger.info(TAG, "showDialog message = " + message);
        // With neither text nor a view there is nothing to show, so no dialog is built and null is
        // returned.
        if (message == null && view == null) {
            return null;
        }
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (title != null) {
                builder.setTitle(title);
            }
            if (view != null) {
                builder.setView(view);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            // A null array gets a single OK label. An empty array makes buttons[0] throw, which
            // the catch below absorbs, and the method returns null.
            if (buttons == null) {
                buttons = new String[]{activity.getApplicationContext().getResources().getString(android.R.string.ok)};
            }
            builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (listener != null) {
                        listener.onClick(which);
                    }
                }
            });
            if (buttons.length > 1) {
                builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null) {
                            listener.onClick(which);
                        }
                    }
                });
            }
            // Labels beyond the third are ignored.
            if (buttons.length > 2) {
                builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null) {
                            listener.onClick(which);
                        }
                    }
                });
            }
            // Without these, back or an outside tap could close the dialog with no listener call.
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            
            // ボタン位置変更
            LinearLayout buttonLayout = (LinearLayout)dialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
            buttonLayout.setGravity(Gravity.CENTER);
            
            // ダイアログ幅設定
            DisplayMetrics disp = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
            int width = disp.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The dialog takes 60% of the display width, so 1080 px gives 648 px.
            params.width = (int)(width * 0.6);
            dialog.getWindow().setAttributes(params);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }
    
    /**
     * OKボタンを表示する
     */
    public static AlertDialog showOk(Activity activity, ClickListener listener, String message)
    {
        return showOkWithTitle(activity, listener, message,null);
    }
    
    /**
     * OKボタンを表示する (タイトル付き)
     */
    public static AlertDialog showOkWithTitle(Activity activity, ClickListener listener, String message, String title)
    {
        return createDialog(activity, listener, message, title,
                new String[]{activity.getApplicationContext().getResources().getString(android.R.string.ok)});
    }
    
    /**
     * 通知のみのアラートを表示する (タイトル無し)
     */
    public static AlertDialog showNotice(Activity activity, String message)
    {
        return showNoticeWithTitle(activity, message,null);
    }
    
    /**
     * 通知のみのアラートを表示する (タイトル付き)
     */
    public static AlertDialog showNoticeWithTitle(Activity activity,String message, String title)
    {
        // A null listener means clicks only dismiss the dialog.
        return createDialog(activity, null, message, title,
                new String[]{activity.getApplicationContext().getResources().getString(android.R.string.ok)});
    }
}
