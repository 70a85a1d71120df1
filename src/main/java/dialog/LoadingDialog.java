/*
 * One process-wide loading box with a spinner and a message line. show(activity, text) binds it to
 * an activity and rebuilds the dialog when that activity changes. show() builds the dialog lazily
 * and reshows it, while hide and dismiss close it but keep the built dialog for reuse. The message
 * lives in a field, so text set before the views exist is applied when they are built.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 全局加载框（单例）：转圈 + 提示文字，建在最近一次 show(activity, text) 传入的 Activity 上。
 */
public class LoadingDialog {
    private static LoadingDialog instance;

    private Activity activity;
    private Dialog dialog;
    private TextView messageView;
    private String message = "Loading...";

    private LoadingDialog() {
    }

    public static synchronized LoadingDialog getInstance() {
        if (instance == null) {
            instance = new LoadingDialog();
        }
        return instance;
    }

    /**
     * A different activity means the old dialog belongs to another window, so it is dismissed and
     * dropped and the next show builds one on the new activity. Passing the same activity reuses
     * the dialog already built.
     */
    public void show(Activity activity, String text) {
        if (this.activity != activity) {
            dismiss();
            dialog = null;
            this.activity = activity;
        }
        setMessage(text).show();
    }

    /**
     * Before the dialog exists the text is only stored; show copies it into the view later.
     */
    public LoadingDialog setMessage(String text) {
        this.message = text;
        if (messageView != null) {
            messageView.setText(text);
        }
        return this;
    }

    public void show() {
        if (activity == null) {
            return; // 尚未有 Activity（show(activity, text) 未调用过）
        }
        if (dialog == null) {
            dialog = createDialog(activity);
        }
        // messageView is assigned only inside createDialog, which has always run by this point
        // because dialog is non-null.
        messageView.setText(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void dismissLoading() {
        dismiss();
    }

    private Dialog createDialog(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled to pixels: at density 2 the padding is 32 px, the
        // minimum width 200 px and the corner radius 20 px.
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumWidth((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#B0000000"));
        background.setCornerRadius(10 * density);
        layout.setBackground(background);

        layout.addView(new ProgressBar(activity));
        messageView = new TextView(activity);
        messageView.setTextColor(Color.WHITE);
        messageView.setPadding(0, padding / 2, 0, 0);
        layout.addView(messageView);

        Dialog loading = new Dialog(activity);
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading.setContentView(layout);
        loading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loading.setCancelable(false);
        return loading;
    }
}
