/*
 * Lists the configured login methods and routes a tap on one to its login flow. onCreate parses
 * the stored configuration into items for ThirdPartyLoginAdapter, with this dialog as the click
 * listener. An item that carries a notice shows a PromptDialog built from it instead of logging
 * in. The guest method first asks for confirmation, then either logs in with saved guest
 * credentials or registers a new guest, and both replies go through handleLoginResponse.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import app.auth.Credentials;
import app.auth.LoginType;
import app.auth.ResultListener;
import dialog.LoadingDialog;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class ThirdPartyLoginDialog extends Dialog implements ThirdPartyLoginAdapter.LoginItemListener {
    private TextView tvTitle;
    private ListView listView;
    private ImageView moreIcon;
    /**
     * The Activity this dialog was constructed with.
     */
    private Activity activity;

    /**
     * Timer for a delayed notice. A new notice cancels the previous one before starting its own.
     */
    private CountDownTimer countDownTimer;

    /**
     * Joins URL-encoded key=value& pairs, putting each new pair in front of the ones before it.
     * The joined text is Base64-encoded and auth_token= plus that text is appended straight onto
     * url, so url must already end where a parameter can begin. For example, {a=1} gives raw
     * "a=1&" and appends auth_token=YT0xJg==.
     */
    protected String buildAuthUrl(String url, boolean isAuthReq, HashMap<String, String> params) {
        String rawParams = "";
        try {
            // With isAuthReq, keys come from the map addCommonParams returns but values are read
            // from params. Any key with no value in params is skipped.
            Set<String> keys = isAuthReq ? BelsaNoCore.addCommonParams(params).keySet() : params.keySet();
            for (String key : keys) {
                String val = params.get(key);
                if (val == null) {
                    continue;
                }
                rawParams = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8") + "&" + rawParams;
            }
        } catch (Exception e) {
            // 编码失败时保留已拼接的参数
        }
        try {
            rawParams = Base64.getEncoder().encodeToString(rawParams.getBytes("utf-8"));

            rawParams = "auth_token=" + rawParams;

        } catch (Exception e) {
            // If encoding throws, the url is returned with the raw pairs appended and no
            // auth_token prefix.
            return url + rawParams;
        }
        return url + rawParams;
    }

    /**
     * Only the right button starts a request. Saved guest credentials lead to a login, otherwise a
     * new guest is registered, and isRegister tells handleLoginResponse which one it was.
     */
    private void showGuestLoginPrompt() {
        PromptDialog promptDialog = new PromptDialog(activity);
        promptDialog.setBackButtonCancelable(true)
                .setPromptText(activity.getString(R.string.nb_guest_login_tip_))
                .setRightBtnText(activity.getString(R.string.nb_determine))
                .setViewWidth(290)
                .setLeftBtnText(activity.getString(R.string.nb_cancel))
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void rightBtnCallback() {
                        // The loading dialog stays up until handleLoginResponse hides it.
                        LoadingDialog.getInstance().setMessage(activity.getResources().getString(R.string.nb_guest_login_tip)).show();
                        Credentials credentials = PassportManager.getInstance().getGuestAccount();
                        if (credentials != null) {
                            // The password comes from getPhone and the username from getToken, so
                            // the stored Credentials must hold them in those slots.
                            String password = credentials.getPhone();
                            String username = credentials.getToken();

                            Map<String, String> params = new HashMap<>();
                            params.put("username", username);
                            params.put("password", password);

                            BelsaNoCore.getInstance().
                                    postRequest(ApiHostBase.apiHost + "/passport/user/login", BelsaNoCore.addCommonParams(params), new ResultListener() {
                                        @Override
                                        public void onSuccess(JSONObject result) {
                                            handleLoginResponse(result, false, true);
                                        }

                                        @Override
                                        public void onFailure(JSONObject result) {
                                            handleLoginResponse(result, false, false);
                                        }
                                    });
                        } else {
                            // Registration sends only the common parameters.
                            Map<String, String> params = new HashMap<>();
                            BelsaNoCore.getInstance().
                                    postRequest(ApiHostBase.apiHost + "/passport/user/register-guest", BelsaNoCore.addCommonParams(params), new ResultListener() {
                                        @Override
                                        public void onSuccess(JSONObject result) {
                                            handleLoginResponse(result, true, true);
                                        }

                                        @Override
                                        public void onFailure(JSONObject result) {
                                            handleLoginResponse(result, true, false);
                                        }
                                    });
                        }
                    }
                }).show();
    }

    /**
     * Hides the loading dialog first. A null result stops there. A failure callback, or a success
     * whose code is not 200, toasts the message, logs out and returns to the third-party login
     * view. A missing code defaults to 999, which swaps in the local auto-login-failed text; for
     * example, a failure result {} toasts that text.
     */
    private void handleLoginResponse(JSONObject result, boolean isRegister, boolean isSuccess) {
        LoadingDialog.getInstance().hide();
        if (null == result) {
            return;
        }
        int code = result.optInt("code", 999);
        String msg = result.optString("msg");
        if (code == 999) {
            msg = activity.getString(R.string.nb_msg_auto_login_failed);
        }
        if (!isSuccess) {
            ToastUtil.showShortToastCenter(msg);
            BELSANO.getInstance().logout();
            PassportManager.getInstance().showLoginThirdView();
            return;
        }

        if (code == 200) {
            // data is used without a null check, so a 200 reply must carry a data object.
            JSONObject data = result.optJSONObject("data");
            String username = data.optString("username");
            String uid = data.optString("uid");
            String token = data.optString("token");
            int delete_cancel = data.optInt("user_delay_canceled");
            int email_bind = data.optInt("email_bind");

            boolean hasPassword = !data.optString("password").isEmpty();

            // A pending account deletion takes priority over email binding and login.
            if (delete_cancel == 1) {
                PassportManager.getInstance().showDeleteUserDialog(uid, token);
            } else {
                // With email_bind 1, onLoginSuccess runs only when the bind view reports that it
                // was dismissed, and the login type is looked up at that point.
                if (email_bind == 1) {
                    // 引导用户绑定邮箱
                    if (isRegister) {
                        // 保存登录信息
                        PassportManager.getInstance().saveLoginInfo(username, token, uid, LoginType.GUEST_LOGIN.getProvider());
                    }
                    PassportManager.getInstance().showLoginEmailBind(uid, token, new EmailLoginDialog.DismissListener() {
                        @Override
                        public void onDismissed(boolean isBindMode) {
                            PassportManager.getInstance().onLoginSuccess(username, uid, token, PassportManager.getInstance().getLoginType(uid), hasPassword);
                        }
                    });
                } else {
                    // A new registration is reported as guest login directly. An existing login
                    // uses the type stored for the uid.
                    PassportManager.getInstance().onLoginSuccess(username, uid, token, isRegister ? LoginType.GUEST_LOGIN.getProvider() : PassportManager.getInstance().getLoginType(uid), hasPassword);
                }
            }
            return;
        }

        // A success callback with a code other than 200 ends the same way as a failure.
        ToastUtil.showShortToastCenter(msg);
        BELSANO.getInstance().logout();
        PassportManager.getInstance().showLoginThirdView();
    }

    @Override
    public void onLoginItemClick(LoginNotifyConfig.LoginMethodItem item) {
        // A configured notice replaces the login action entirely, whatever the method is.
        if (item.getNotify() != null) {
            showPrompt(item.getNotify());
        } else {
            switch (item.getLoginMethod()) {
                case "facebook":
                    BELSANO.getInstance().facebookLogin(activity);
                    break;
                case "email":
                    PassportManager.getInstance().showLoginEmailView();
                    break;
                case "google":
                    BELSANO.getInstance().googleLogin(activity);
                    break;
                case "guest":
                    showGuestLoginPrompt();
                    break;
                default:
                    // Unknown methods only show a toast.
                    ToastUtil.showLongToastCenter("Unknown login type");
                    break;
            }
        }
    }

    /**
     * Builds a PromptDialog from the notice. Title, button labels and content are applied only
     * when non-empty. Width and height are fractions of the screen, converted through px2dp, and
     * the width defaults to 290.
     */
    public void showPrompt(LoginNotifyConfig.NotifyInfo notifyInfo) {
        int type = notifyInfo.getType();
        String title = notifyInfo.getTitle();
        String content = notifyInfo.getContent();
        String url = notifyInfo.getUrl();
        String left = notifyInfo.getLeftBtn();
        String right = notifyInfo.getRightBtn();
        double width = notifyInfo.getWidth();
        double height = notifyInfo.getHeight();
        int delay = notifyInfo.getDelay();

        PromptDialog promptDialog = new PromptDialog(activity);
        promptDialog.setBackButtonCancelable(true);
        promptDialog.setAutoDismiss(true);

        if (!title.isEmpty()) {
            promptDialog.setTitleText(title);
        }

        // A notice url is wrapped with auth_token here, and the right button opens it later.
        if (!url.isEmpty()) {
            // 构造认证url的参数
            url = buildAuthUrl(url, true, new HashMap<>());
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int viewWidth = 290;
        if (width > 0) {
            // For example, width 0.8 on a screen 1080 px wide gives 864 px, which is passed
            // through px2dp before setViewWidth.
            viewWidth = (int) NBUtils.px2dp((int) (metrics.widthPixels * width));
        }
        promptDialog.setViewWidth(viewWidth);
        if (height > 0) {
            promptDialog.setViewHeight((int) NBUtils.px2dp((int) (metrics.heightPixels * height)));
        }
        if (type == 1) {
            // text
            if (!content.isEmpty()) {
                promptDialog.setPromptText(content);
            }
        } else if (type == 2) {
            // url
            if (!content.isEmpty()) {
                // For type 2 the content is treated as a page address, wrapped the same way, and
                // loaded in the prompt's web view.
                promptDialog.setWebViewUrl(buildAuthUrl(content, true, new HashMap<>()));
            }
        } else {
            // Any type other than 1 or 2 shows this fixed text.
            content = "Unknown configuration";
        }

        if (!content.isEmpty()) {
            promptDialog.setPromptText(content);
        }
        if (!left.isEmpty()) {
            promptDialog.setLeftBtnText(left);
        }
        if (!right.isEmpty()) {
            promptDialog.setRightBtnText(right);
        }

        promptDialog.create();  // builds the buttons now, so the listeners below can be set before a delayed show
        // A positive delay shows the dialog after that many seconds. The isShowing check prevents
        // a second show.
        if (delay > 0) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(delay * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 暂不处理
                }

                @Override
                public void onFinish() {
                    if (!promptDialog.isShowing()) {
                        promptDialog.show();
                    }
                }
            }.start();
        } else {
            promptDialog.show();
        }

        // The lambda needs an effectively final copy because url was reassigned above.
        String finalUrl = url;
        promptDialog.getLeftBtnView().setOnClickListener(v -> {
            promptDialog.dismiss();
        });
        // Closes first, then opens the wrapped url only when the notice had one.
        promptDialog.getRightBtnView().setOnClickListener(v -> {
            promptDialog.dismiss();
            if (!finalUrl.isEmpty()) {
                NBUtils.jumpUrl(activity, finalUrl, activity.getString(R.string.nb_err));
            }
        });
    }

    /**
     * The context must be an Activity: it is cast here and later used for window metrics, strings
     * and login calls.
     */
    public ThirdPartyLoginDialog(Context context) {
        super(context);
        activity = (Activity) context;
    }

    @Override
    public void dismiss() {
        // Also cancels a pending notice timer so a delayed prompt cannot appear after this dialog
        // has closed.
        super.dismiss();

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With no back-key exit, this dialog closes only through a login flow or code that
        // dismisses it.
        setCancelable(false);
        setContentView(R.layout.passport_login_third);
        tvTitle = findViewById(R.id.tv_title);
        moreIcon = findViewById(R.id.imgMore);
        moreIcon.setOnClickListener((v) -> {
            // 弹出更多按钮
            PassportManager.getInstance().showVersionPopup(tvTitle);
        });

        String str = BelsaNoManager.getInstance().loginConfig;  // /game/check 的登录方式配置（GameCheckCallback 保存）
        LoginNotifyConfig config = LoginConfigParser.parse(str);
        // The adapter may remove the guest entry from the list that config.getItems() returns.
        ThirdPartyLoginAdapter adapter = new ThirdPartyLoginAdapter(activity, config.getItems(), this);
        listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
    }
}
