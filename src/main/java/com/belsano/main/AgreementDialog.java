/*
 * Shows a dialog with two WebViews for the terms-of-service and privacy-policy pages, plus a
 * checkbox and an agree button. loadPage moves each WebView between loading, loaded and failed
 * states by toggling a progress bar, a reload text and the WebView itself. A 15 second timeout
 * task, a WebViewClient and the reload text all drive that switch. The timeout tasks are kept in
 * fields and share one main-thread Handler, so dismiss can cancel pending timeouts, destroy both
 * WebViews and drop the handler.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.toast.ToastUtil;

import dialog.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementDialog extends BaseDialog {
    // 添加回调接口
    public interface AgreeListener {
        void onAgree();
    }

    protected AgreeListener listener;

    public AgreementDialog setListener(AgreeListener listener) {
        this.listener = listener;
        return this;
    }

    private WebView serviceWebView;
    private WebView privacyWebView;
    private CheckBox serviceCheckBox;
    private Button agreeButton;
    private ProgressBar serviceProgressBar;
    private ProgressBar privacyProgressBar;
    private TextView serviceReloadText;
    private TextView privacyReloadText;

    /**
     * Main-looper handler for the load timeouts. dismiss sets it to null, after which loadPage
     * posts no timeout and the client skips its removeCallbacks calls.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable serviceTimeoutTask;
    private Runnable privacyTimeoutTask;

    /**
     * Each load state is one triple of visibilities for the progress bar, the reload view and the
     * WebView.
     */
    private void setViewsVisibility(View pb, int pbv, View rl, int rlv, View wb, int wbv) {
        pb.setVisibility(pbv);
        rl.setVisibility(rlv);
        wb.setVisibility(wbv);
    }

    // 公共加载方法
    private void loadPage(WebView webView, String url, ProgressBar progressBar, TextView reloadText, boolean isService) {
        // Clearing the cache and history makes a reload fetch the page again instead of reusing a
        // cached copy.
        webView.clearCache(true);
        webView.clearHistory();

        setViewsVisibility(progressBar, View.VISIBLE, reloadText, View.GONE, webView, View.GONE);
        // Runs after 15000 ms and acts only if the progress bar is still visible, meaning neither
        // onPageFinished nor showError has changed the state. It then stops the load and shows the
        // reload text.
        Runnable timeoutTask = () -> {
            if (progressBar.getVisibility() == View.VISIBLE) {
                webView.stopLoading();
                setViewsVisibility(progressBar, View.GONE, reloadText, View.VISIBLE, webView, View.GONE);
            }
        };

        // 设置超时时间（15秒）
        if (isService) {
            serviceTimeoutTask = timeoutTask;
        } else {
            privacyTimeoutTask = timeoutTask;
        }
        // The task is stored per page before it is posted so dismiss can remove whichever timeout
        // is still pending. A reload overwrites the field with the new task.
        if (handler != null) {
            handler.postDelayed(timeoutTask, 15000);
        }

        webView.loadUrl(url);
        Log.e("", "" + url);

        // 设置 WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Each loadPage call installs a new client, so this flag belongs to one load attempt.
            // Once set, it makes onPageFinished show the reload text instead of the page.
            private boolean hasError = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 取消超时任务
                if (handler != null && timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                }

                // onPageFinished also runs after a failed load, so the error flag decides between
                // the failed and loaded states.
                if (hasError) {
                    setViewsVisibility(progressBar, View.GONE, reloadText, View.VISIBLE, webView, View.GONE);
                } else {
                    // 页面加载完成后隐藏加载动画
                    setViewsVisibility(progressBar, View.GONE, reloadText, View.GONE, webView, View.VISIBLE);

                    try {
                        final WebView mWebView = webView;
                        // The script result arrives later on the main thread. It is parsed as
                        // JSON, and its two boolean flags can still switch to the reload text
                        // after the page has been shown.
                        webView.evaluateJavascript("", value -> {
                            try {
                                String cleanedValue = value.replace("", "").replaceFirst("", "");
                                JSONObject obj = new JSONObject(cleanedValue);
                                boolean firstFlag = obj.getBoolean("");
                                boolean secondFlag = obj.getBoolean("");
                                if (firstFlag || secondFlag) {
                                    // 任一标志为真时隐藏网页，显示重新加载视图
                                    setViewsVisibility(progressBar, View.GONE, reloadText, View.VISIBLE, mWebView, View.GONE);
                                } else {
                                    setViewsVisibility(progressBar, View.GONE, reloadText, View.GONE, mWebView, View.VISIBLE);
                                }

                            } catch (JSONException ex) {
                                // A result that does not parse, or lacks the flags, is only
                                // logged, and the page stays visible.
                                Log.e("", "" + ex.getMessage());
                            }

                        });
                    } catch (Exception ex) {
                        Log.e("", "" + ex.getMessage());
                    }
                }
                Log.e("", "" + url);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only failures of the page itself count. A failing sub-resource such as an image
                // does not mark the load as failed.
                if (request.isForMainFrame()) {
                    showError("" + error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request.isForMainFrame()) {
                    showError("");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                showError("");
            }

            private void showError(String errorMessage) {
                // Cancels the timeout so it cannot fire later, and shows the reload text at once
                // without waiting for onPageFinished.
                hasError = true;
                if (handler != null && timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                }
                setViewsVisibility(progressBar, View.GONE, reloadText, View.VISIBLE, webView, View.GONE);
                Log.e("", errorMessage + "" + NBUtils.getNetworkType(activity));
            }
        });


        // Reloading re-runs loadPage with the same arguments, which posts a fresh timeout and
        // installs a fresh client whose error flag starts false.
        reloadText.setOnClickListener(v -> loadPage(webView, url, progressBar, reloadText, isService));
    }

    private Activity activity;

    public AgreementDialog(Context context) {
        super(context);
        // The context must be an Activity, or the cast throws. The activity supplies the toast
        // strings and the network type written to the logs.
        this.activity = (Activity) context;
    }

    @Override
    public void dismiss() {
        // Once the window is gone, both WebViews are stopped and destroyed and the pending
        // timeouts removed, so no timeout touches a destroyed WebView.
        super.dismiss();
        if (serviceWebView != null) {
            serviceWebView.stopLoading();
            serviceWebView.destroy();
            serviceWebView = null;
        }
        if (privacyWebView != null) {
            privacyWebView.stopLoading();
            privacyWebView.destroy();
            privacyWebView = null;
        }
        if (handler != null) {
            if (serviceTimeoutTask != null) {
                handler.removeCallbacks(serviceTimeoutTask);
            }
            if (privacyTimeoutTask != null) {
                handler.removeCallbacks(privacyTimeoutTask);
            }
            handler = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nb_agreement);

        serviceWebView = findViewById(R.id.nb_web_service_agreement);
        privacyWebView = findViewById(R.id.nb_web_privacy_agreement);
        serviceCheckBox = findViewById(R.id.checkbox_agree_service);
        agreeButton = findViewById(R.id.btn_determine);
        serviceProgressBar = findViewById(R.id.progress_bar_service_agreement);
        privacyProgressBar = findViewById(R.id.progress_bar_privacy_agreement);
        serviceReloadText = findViewById(R.id.tv_reload_service_agreement);
        privacyReloadText = findViewById(R.id.tv_reload_privacy_agreement);

        NBUtils.webViewSet(serviceWebView);
        NBUtils.webViewSet(privacyWebView);
        String serviceUrl = AgreementChecker.getTermsOfServiceUrl();
        String privacyUrl = AgreementChecker.getPrivacyPolicyUrl();

        agreeButton.setOnClickListener(v -> {
            // The checkbox is the only gate. If it is ticked, the listener runs (when set) and the
            // dialog closes; otherwise a centred toast asks for agreement and the dialog stays
            // open.
            if (serviceCheckBox.isChecked()) {
                if (listener != null) {
                    listener.onAgree();
                }
                dismiss();
            } else {
                ToastUtil.showShortToastCenter(activity.getString(R.string.nb_agree_terms_tip));
            }
        });

        loadPage(serviceWebView, serviceUrl, serviceProgressBar, serviceReloadText, true);
        loadPage(privacyWebView, privacyUrl, privacyProgressBar, privacyReloadText, false);
    }

}
