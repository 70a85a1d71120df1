/*
 * Builds a reusable prompt dialog whose title, message, two buttons, optional agreement checkbox
 * and optional embedded web page are set through chained setters before showing. The first show
 * triggers onCreate, which sets up the window, looks views up by resource name and binds the
 * stored values once, so setters called afterwards do not reach the views. Every show then sizes
 * the window from the content, and show(int) can postpone showing with a countdown that dismiss
 * cancels. Button clicks, back presses and dismissal are reported through the onLister callbacks.
 */
package com.belsano.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belsano.main.NBWebView;
import com.belsano.manifest.R;

/**
 * 一般公用提示弹框
 */
public class PromptDialog extends Dialog {

    /**
     * The constructor casts the context, so it must be an Activity; it is used to resolve
     * resources and strings.
     */
    private final Activity activity;
    private final PromptDialog selfDialog;

    private onLister listener;          // 回调监听

    private TextView titleView;         // 标题
    private View dividingLine;          // 标题 分割线
    private TextView promptContentView; // 提示内容
    private Button leftBtn;             // 左边 操作按钮
    private Button rightBtn;            // 右边 操作按钮

    private NBWebView webView;

    private CheckBox checkboxBtn;

    private String titleText;
    private String promptText;
    private String leftBtnText;
    private String rightBtnText;
    private String webViewUrl;
    private int viewWidth;
    private int viewHeight;
    /**
     * When true, either button closes the dialog after its callback has run.
     */
    private boolean autoDismiss = true;
    private boolean checkboxOpen = false;
    /**
     * Only when true does the back key close the dialog. Otherwise the default handling runs,
     * which does nothing because initWindow makes the dialog non-cancelable.
     */
    private boolean backButtonCancelable = false;

    private CountDownTimer countDownTimer;   // 计时器

    public PromptDialog(Context context) {
        super(context);
        activity = (Activity) context;
        selfDialog = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        initViews();
        bindData();
    }

    /**
     * Resolves a resource by type and name at runtime. getIdentifier returns 0 when no such
     * resource exists, and any exception also yields 0.
     */
    private int getResId(Context context, String defType, String name) {
        int retId = 0;
        try {
            retId = context.getResources().getIdentifier(name, defType, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retId;
    }

    private void initWindow() {
        // 设置基本Dialog属性
        Window window = getWindow();
        // 隐藏Dialog背景
        window.setBackgroundDrawableResource(R.color.nb_transparent);
        // requestWindowFeature has to run before setContentView, which this method calls last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setCancelable(false);   // false禁止点击Dialog外部
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResId(activity, "layout", "nb_prompt_dialog"));
    }

    private void initViews() {

        titleView = findViewById(getResId(activity, "id", "tv_title"));
        dividingLine = findViewById(getResId(activity, "id", "view_dividing_line"));
        promptContentView = findViewById(getResId(activity, "id", "tv_prompt_content"));
        // Cleared so that updateLayoutSize measures only text bound later by bindData.
        promptContentView.setText("");

        leftBtn = findViewById(getResId(activity, "id", "btn_cancel"));
        rightBtn = findViewById(getResId(activity, "id", "btn_determine"));

        checkboxBtn = findViewById(getResId(activity, "id", "nb_agree_checkbox"));
        checkboxBtn.setVisibility(checkboxOpen?View.VISIBLE:View.GONE);
        // Starts unchecked each time the dialog is created, so with the checkbox enabled the right
        // button stays blocked until the user ticks it.
        checkboxBtn.setChecked(false);

        webView = findViewById(getResId(activity, "id", "web_prompt"));
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http(s) 链接在当前 WebView 内加载
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                // Links that are not http or https fall back to the default WebViewClient
                // handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

    }

    private void bindData() {

        promptContentView.setMovementMethod(ScrollingMovementMethod.getInstance()); // 文本滑动

        // An empty or null title hides both the title and its divider. A hidden title also selects
        // the smaller height table in updateLayoutSize.
        if (titleText == null || titleText.equals("")) {
            titleView.setVisibility(View.GONE);
            dividingLine.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
        }

        if (promptText == null || promptText.equals("")) {
            promptContentView.setVisibility(View.GONE);
        } else {
            promptContentView.setText(promptText);
            promptContentView.setVisibility(View.VISIBLE);
        }

        // Buttons with no text are hidden. The right button's visibility is settled here, so the
        // styling step at the end can read its final state.
        if (rightBtnText == null || rightBtnText.equals("")) {
            rightBtn.setVisibility(View.GONE);
        } else {
            rightBtn.setText(rightBtnText);
        }

        if (leftBtnText == null || leftBtnText.equals("")) {
            leftBtn.setVisibility(View.GONE);
        } else {
            leftBtn.setText(leftBtnText);
        }

        // A URL replaces the text: the web page is shown and the text hidden; an enabled checkbox stays.
        if (webViewUrl != null && !webViewUrl.equals("")) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(webViewUrl);

            promptContentView.setVisibility(View.GONE);
            checkboxBtn.setVisibility(checkboxOpen ? View.VISIBLE : View.GONE);
        }

        leftBtn.setOnClickListener(view -> {
            if (listener != null) {
                listener.liftBtnCallback();
            }
            dismissIfAutoDismiss();
        });

        rightBtn.setOnClickListener(view -> {
            // 若Checkbox按钮打开，则判断是否勾选，否则提示消息或禁止点击确定按钮
            if (checkboxOpen) {
                if (checkboxBtn != null && checkboxBtn.isChecked()) {
                    if (listener != null) {
                        listener.rightBtnCallback();
                    }
                } else {
                    // Returning here skips dismissIfAutoDismiss, so the dialog stays open until
                    // the box is ticked.
                    Toast.makeText(getContext(), activity.getString(R.string.nb_agree_terms_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (listener != null) {
                    listener.rightBtnCallback();
                }
            }
            dismissIfAutoDismiss();
        });


        // 右侧按钮不可见时，左侧按钮改用高亮样式
        if (rightBtn.getVisibility() != View.VISIBLE) {
            leftBtn.setTextColor(ContextCompat.getColor(activity, R.color.nb_black));
            leftBtn.setBackground(ContextCompat.getDrawable(activity, R.drawable.nb_btn_shape_gradient_yellow));
        }

    }

    /**
     * Every callback is a default no-op, so callers override only what they need. On a back-key
     * close, backDismissCallback fires first and then dismissCallback fires from dismiss.
     */
    public interface onLister {

        default void dismissCallback() {
        }

        default void backDismissCallback() {
        }

        default void liftBtnCallback() {
        }

        default void rightBtnCallback() {
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stopping the countdown means a dialog dismissed while a delayed show is pending will not
        // appear later.
        cancelCountDown();
        if (listener != null) {
            listener.dismissCallback();
        }
    }

    private void dismissIfAutoDismiss() {
        if (autoDismiss) {
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // Sizing runs after super.show, because only by then have onCreate and bindData filled the
        // views it measures.
        updateLayoutSize();
    }

    private void updateLayoutSize() {

        Window window = selfDialog.getWindow();
        // Counts the characters of the bound message; an empty message counts as 0.
        int textLength = promptContentView.getText().length();

        int heightDp;
        // Example: with no title, 120 characters fall into the over-100 band and give 220 dp; with
        // a title, 30 characters give 220 dp. Any text over 200 characters overrides the bands:
        // 260 dp with no title, 295 dp with one.
        if (titleView.getVisibility() == View.GONE) { // 无标题
            if (textLength > 150) {
                heightDp = 240;
            } else if (textLength > 100){
                heightDp = 220;
            } else if (textLength > 50){
                heightDp = 190;
            }else {
                heightDp = 140;
            }
            if (textLength > 200){
                heightDp = 260;
            }
        } else { // 有标题
            if (textLength > 150) {
                heightDp = 290;
            } else if (textLength > 100){
                heightDp = 270;
            } else if (textLength > 50){
                heightDp = 250;
            }else {
                heightDp = 220;
            }
            if (textLength > 200){
                heightDp = 295;
            }
        }
        if (webViewUrl != null && webViewUrl.length() > 0) {
            // A web page takes the full height whatever the text length, unless setViewHeight
            // supplied a nonzero height.
            heightDp = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // A zero width or height means no override: the width falls back to 320 dp and the height
        // to the computed value. Example at density 2.0: 320 dp becomes (int)(320 × 2.0 + 0.5) =
        // 640 px.
        int width = (viewWidth == 0) ? 320 : viewWidth ;
        int height = (viewHeight == 0) ? heightDp : viewHeight ;

        width = dpToPx(width);
        // MATCH_PARENT 不做 dp 换算
        if (height != ViewGroup.LayoutParams.MATCH_PARENT) {
            height = dpToPx(height);
        }

        // If applying the layout parameters throws, the same size and centering are set through
        // setLayout and setGravity instead.
        try {
            WindowManager.LayoutParams lp = window.getAttributes();           //获取对话框当前的参数值
            if (lp != null) {
                lp.width = width;
                lp.height = height;
                lp.gravity = Gravity.CENTER;
            }
            window.setAttributes(lp);
        } catch (Exception e) {
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        }
    }

    private int dpToPx(float dpValue) {
        // Uses the system display density rather than the activity's resources, and adds 0.5
        // before truncating so the result rounds to the nearest pixel.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void onBackPressed() {
        // Fires backDismissCallback before dismiss, which in turn fires dismissCallback.
        if (isShowing() && backButtonCancelable) {
            if (listener != null) {
                listener.backDismissCallback();
            }
            dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Setters return this for chaining. They must be called before the first show, because values
     * are bound only once, in onCreate.
     */
    public PromptDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public PromptDialog setPromptText(String promptText) {
        this.promptText = promptText;
        return this;
    }

    public PromptDialog setLeftBtnText(String leftBtnText) {
        this.leftBtnText = leftBtnText;
        return this;
    }

    public PromptDialog setRightBtnText(String rightBtnText) {
        this.rightBtnText = rightBtnText;
        return this;
    }

    public PromptDialog setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
        return this;
    }

    public PromptDialog setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
        return this;
    }

    public PromptDialog setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
        return this;
    }

    public PromptDialog setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public PromptDialog setCheckboxOpen(boolean checkboxOpen) {
        this.checkboxOpen = checkboxOpen;
        return this;
    }

    public PromptDialog setBackButtonCancelable(boolean backButtonCancelable) {
        this.backButtonCancelable = backButtonCancelable;
        return this;
    }

    /**
     * These view getters return null until the dialog has been shown once, since the views are
     * looked up in onCreate.
     */
    public NBWebView getWebView() {
        return webView;
    }

    public PromptDialog setDialogClickListener(onLister listener) {
        this.listener = listener;
        return this;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getPromptContentView() {
        return promptContentView;
    }

    public Button getLeftBtnView() {
        return leftBtn;
    }

    public Button getRightBtnView() {
        return rightBtn;
    }

    public CheckBox getCheckboxBtnView (){
        return checkboxBtn;
    }


    // 开启延迟弹框
    public void show (int delay){

        // delay is in seconds; zero or a negative value shows the dialog at once. Calling again
        // while waiting replaces the pending countdown, so only the latest delay takes effect.
        if (delay > 0) {

            cancelCountDown();

            countDownTimer = new CountDownTimer(delay * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks only log the remaining milliseconds. With a delay of 3, a tick arrives
                    // about once a second, and onFinish then shows the dialog.
                    Log.d("NB", "剩余时间:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    show();
                }
            };
            countDownTimer.start();

        } else {
            show();
        }
    }


    // 取消计时器
    private void cancelCountDown (){
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Cleared so that a later dismiss or show(int) does not touch a timer that has already
            // been cancelled.
            countDownTimer = null;
        }
    }

}
