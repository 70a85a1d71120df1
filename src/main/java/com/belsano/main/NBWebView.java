/*
 * WebView subclass set up for JavaScript pages with two additions. Pages that open a new window
 * get a throwaway NBWebView whose navigations go to NBUtils.jumpUrl. Long-pressing an image offers
 * to save it, through SaveImageListener, PermissionResultCallback and SaveResultCallback. The host
 * activity comes from the context or else BELSANO.hostActivity and is held weakly.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;

import java.lang.ref.WeakReference;

public class NBWebView extends WebView {
    private final String TAG = "NBWebView";

    /**
     * Weak, so the view does not keep a finished activity alive. get may then return null, which
     * showSaveImageDialog tolerates.
     */
    private WeakReference<Activity> activityRef;

    private void configureSettings(WebSettings settings) {
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Required for onCreateWindow in NewWindowChromeClient to be called at all.
        settings.setSupportMultipleWindows(true);
        settings.setUserAgentString(settings.getUserAgentString().concat("cm_native_sdk"));
    }

    public NBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Unwraps only one level of ContextThemeWrapper. Deeper wrappers and non-activity contexts
     * give null.
     */
    private Activity findActivity(Context context) {
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof ContextThemeWrapper) {
            Context base = ((ContextThemeWrapper) context).getBaseContext();
            if (base instanceof Activity) return (Activity) base;
        }
        return null;
    }

    public NBWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NBWebView(Context context) {
        super(context);
        init(context);
    }

    private static class NewWindowChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Hands a new NBWebView to the transport and sends the message, making it the target
            // of the requested window. It is not added to any layout here; it only catches the
            // window's navigation. With no transport in the message, false refuses the window.
            Object obj = resultMsg.obj;
            if (obj instanceof WebViewTransport) {
                WebViewTransport transport = (WebViewTransport) obj;
                WebView newWebView = new NBWebView(view.getContext());
                // 新窗口中的跳转交给系统打开
                newWebView.setWebViewClient(new LinkOpenClient());
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
            return false;
        }
    }

    // 将可跳转的链接转交系统打开
    private static class LinkOpenClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any non-empty URL goes to NBUtils.jumpUrl, and returning true keeps this view from
            // loading it. Null or empty URLs fall to the default handling.
            if (url != null && !url.isEmpty()) {
                NBUtils.jumpUrl(view.getContext(), url);
                return true; // 消费掉事件，不在内置 WebView 内处理
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private void showSaveImageDialog(String imageUrl, Activity activity) {
        // A null activity, for example after the weak reference is cleared, silently drops the
        // request.
        if (activity == null) {
            return;
        }
        new PromptDialog(activity)
                .setPromptText(activity.getString(R.string.nb_toast_save_tip))
                .setLeftBtnText(activity.getString(R.string.nb_cancel))
                .setRightBtnText(activity.getString(R.string.nb_determine))
                .setViewWidth(230)
                .setDialogClickListener(new SaveImageListener(this, activity, imageUrl))
                .show();
    }


    private void init(Context context) {
        // 强制 WebView 使用透明/默认背景，不继承主题背景
        setBackgroundColor(Color.TRANSPARENT);
        configureSettings(getSettings());
        Activity activity = findActivity(context);
        // With no activity from either source, init returns before the long-press listener and
        // chrome client are set. Image saving and new windows are then not handled.
        if (activity == null) {
            activity = BELSANO.hostActivity;
            if (activity == null) {
                return;
            }
        }
        activityRef = new WeakReference<>(activity);
        try {
            setOnLongClickListener(v -> {
                // Only a long press on an image with a non-empty URL is consumed. Any other hit
                // returns false, so default long-press handling applies.
                HitTestResult result = ((WebView) v).getHitTestResult();
                if (result != null && result.getType() == HitTestResult.IMAGE_TYPE) {
                    String url = result.getExtra();
                    if (url != null && !url.isEmpty()) {
                        showSaveImageDialog(url, activityRef.get());
                        return true;
                    }
                }
                return false;
            });
            setWebChromeClient(new NewWindowChromeClient());
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred during the initialization of NBWebView, which may not support the copying and saving of images：" + e);
        }

    }
}
