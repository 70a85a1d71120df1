/*
 * Shows a dialog that logs the remembered account back in two seconds after it appears, unless the
 * user taps switch account first. The constructor resolves the account's login type from stored
 * passport data. show() starts a daemon timer whose task moves to the UI thread, dismisses the
 * dialog and picks a path by that type: a password POST for guest or mail accounts, or re-use of a
 * saved Google or Facebook session. Password responses go to handleLoginResponse, which either
 * completes login through PassportManager or logs out and reopens the third-party login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.auth.LoginType;
import app.auth.ResultListener;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.toast.ToastUtil;
import dialog.BaseDialog;
import dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 描述：自动/点击登录弹窗
 */

public class PassportAutoLoginThird extends BaseDialog {

    /**
     * username and password are sent unchanged as the login request fields for guest and mail
     * accounts; loginType selects the branch in AutoLoginTask.
     */
    String username, password, loginType = "";

    private String accountName = "";
    Activity activity;
    /**
     * Pending auto-login timer; it is non-null only from show() until the first cancel, made by
     * dismiss() or by switch account.
     */
    private Timer autoLoginTimer;

    public PassportAutoLoginThird(Context context, String username, String password) {
        super(context);
        activity = (Activity) context;
        this.username = username;
        this.password = password;

        // Order matters here: the stored login type is keyed by the phone uid derived from the
        // username, so accountName must be resolved before loginType.
        accountName = PassportManager.getInstance().getPhoneUid(this.username);
        loginType = PassportManager.getInstance().getLoginType(accountName);
    }

    /**
     * The timer is cancelled first so the pending auto-login cannot fire after the user chose to
     * switch. The last user's uid, token, phone uid and login type are then read and saved back
     * before logout, and the third-party login view is shown.
     */
    private View.OnClickListener createSwitchAccountListener() {
        return view -> {
            if (autoLoginTimer != null) {
                autoLoginTimer.cancel();
                autoLoginTimer = null;
            }

            String last_uid = PassportManager.getInstance().getLastLoginUser();
            PassportManager.getInstance().saveLoginInfo(
                    last_uid,
                    PassportManager.getInstance().getToken(last_uid),
                    PassportManager.getInstance().getPhoneUid(last_uid),
                    PassportManager.getInstance().getLoginType(PassportManager.getInstance().getPhoneUid(last_uid)));
            BELSANO.getInstance().logout();

            PassportManager.getInstance().showLoginThirdView();
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passport_auto_login_third);

        // 切换账号
        findViewById(R.id.switchUsername).setOnClickListener(createSwitchAccountListener());
    }

    @Override
    public void show() {
        NBUtils.log("PassportAutoLoginThird", "PassportAutoLogin.show");
        super.show();

        // 开启自动登录定时任务
        autoLoginTimer = new Timer(true);

        autoLoginTimer.schedule(new AutoLoginTask(this), 2000);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancels any pending auto-login, including when AutoLoginTask itself dismisses the
        // dialog.
        if (autoLoginTimer != null) {
            autoLoginTimer.cancel();
            autoLoginTimer = null;
        }
    }

    // 登录处理逻辑
    final void handleLoginResponse(JSONObject result, boolean isAutoLogin) {
        // The loading indicator is closed before any check so it never stays up, even for a null
        // result, which is otherwise ignored.
        LoadingDialog.getInstance().dismissLoading();

        if (result == null) return;

        // A missing code defaults to 999, which swaps the server message for the localized
        // auto-login-failed text; e.g. {} gives code 999 and that text, while
        // {"code":500,"msg":"x"} keeps x.
        int responseCode = result.optInt("code", 999);
        String responseMsg = result.optString("msg");
        if (responseCode == 999) {
            responseMsg = activity.getString(R.string.nb_msg_auto_login_failed);
        }

        // Responses from onFailure arrive with isAutoLogin false and always end in a toast, logout
        // and the login view, whatever their code.
        if (!isAutoLogin) {
            ToastUtil.showShortToastCenter(responseMsg);
            BELSANO.getInstance().logout();
            PassportManager.getInstance().showLoginThirdView();
            return;
        }

        // Only code 200 counts as success; its data object supplies the user fields, and the two
        // flags read as 0 when absent.
        if (responseCode == 200) {
            JSONObject responseData = result.optJSONObject("data");
            String loggedInUser = responseData.optString("username");
            String userId = responseData.optString("uid");
            String authToken = responseData.optString("token");
            int deletedUser = responseData.optInt("user_delay_canceled");
            int bindEmail = responseData.optInt("email_bind");

            // user_delay_canceled equal to 1 hands control to showDeleteUserDialog with the uid
            // and token; login is not completed here.
            if (deletedUser == 1) {
                PassportManager.getInstance().showDeleteUserDialog(userId, authToken);
                return;
            }

            // With email_bind equal to 1, onLoginSuccess waits until the email bind dialog is
            // dismissed, whichever mode it closes in; otherwise it runs at once. Both calls look
            // up the login type by uid and pass false last.
            if (bindEmail == 1) {
                PassportManager.getInstance().showLoginEmailBind(userId, authToken, new EmailLoginDialog.DismissListener() {
                    @Override
                    public void onDismissed(boolean isBindMode) {
                        // 用户成功登录后回调到外层
                        PassportManager.getInstance().onLoginSuccess(loggedInUser, userId, authToken,
                                PassportManager.getInstance().getLoginType(userId), false);
                    }
                });
            } else {
                PassportManager.getInstance().onLoginSuccess(loggedInUser, userId, authToken,
                        PassportManager.getInstance().getLoginType(userId), false);
            }
        } else {
            // Any other code from a successful request is handled like a failure.
            ToastUtil.showShortToastCenter(responseMsg);
            BELSANO.getInstance().logout();
            PassportManager.getInstance().showLoginThirdView();
        }
    }

    /**
     * Runs on the timer's thread, so all work is posted to the activity's UI thread; the outer
     * reference gives the lambda the dialog's fields.
     */
    class AutoLoginTask extends TimerTask {
        final PassportAutoLoginThird outer;

        AutoLoginTask(PassportAutoLoginThird outer) {
            this.outer = outer;
        }

        @Override
        public void run() {
            activity.runOnUiThread(() -> {
                // Dismissing first also cancels and clears the timer. A login type that matches
                // none of the four providers only dismisses.
                outer.dismiss();
                // Guest and mail accounts both log in with the stored username and password, plus
                // the common parameters, through one POST.
                if (outer.loginType.equals(LoginType.GUEST_LOGIN.getProvider()) || outer.loginType.equals(LoginType.MAIL_LOGIN.getProvider())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", outer.username);
                    params.put("password", outer.password);

                    // 登录接口
                    BelsaNoCore.getInstance().postRequest(ApiHostBase.apiHost + "/passport/user/login", BelsaNoCore.addCommonParams(params),
                            new ResultListener() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    handleLoginResponse(result, true);
                                }

                                @Override
                                public void onFailure(JSONObject result) {
                                    handleLoginResponse(result, false);
                                }
                            });
                } else if (outer.loginType.equals(LoginType.GOOGLE_LOGIN.getProvider())) {
                    // Google re-login reuses the last signed-in account's id and ID token; with no
                    // such account the session is marked logged out and the login view is shown.
                    GoogleSignInAccount gAuth = BELSANO.getInstance().getLastGoogleAccount(activity);
                    if (gAuth != null) {
                        String googleUid = gAuth.getId();
                        String idToken = gAuth.getIdToken();
                        PassportManager.getInstance().registerThirdParty(googleUid, idToken, LoginType.GOOGLE_LOGIN);
                    } else {
                        PassportManager.getInstance().markLoggedOut();
                        PassportManager.getInstance().showLoginThirdView();
                    }
                } else if (outer.loginType.equals(LoginType.FACEBOOK_LOGIN.getProvider())) {
                    // Facebook re-login only proceeds with a valid saved token; otherwise it falls
                    // back the same way as Google.
                    if (BELSANO.getInstance().getValidFacebookToken() != null) {
                        BELSANO.getInstance().facebookLogin(activity);
                    } else {
                        PassportManager.getInstance().markLoggedOut();
                        PassportManager.getInstance().showLoginThirdView();
                    }
                }
            });
        }
    }
}
