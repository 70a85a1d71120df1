/*
 * Shows a dialog for logging in with an emailed code or, when isBind is set at construction,
 * binding an email to an existing account. The get-code button posts a send-code request. A reply
 * with code 200 is passed as message 200 to a Handler on its own HandlerThread, which starts a
 * CountDownTimer that relabels the button each second and unlocks it when done. The confirm button
 * posts either a login or a bind request with the typed email and code. Views and the handler are
 * only set up in onCreate, so every request path needs onCreate to have run first.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsano.manifest.R;
import com.belsano.ui.toast.ToastUtil;

import app.auth.LoginType;
import app.auth.ResultListener;
import dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailLoginDialog extends Dialog {

    /**
     * ThirdPartyLoginDialog passes one of these to the bind view so that guest login is completed
     * only once that view closes.
     */
    public interface DismissListener {
        void onDismissed(boolean isBindMode);
    }

    private TextView tvTitle, tvPrompt;
    private EditText et_mail, et_code;
    private Button bt_get_code, btn_determine;
    private ImageView lift_icon, right_icon;

    /**
     * Decides the title, icons, confirm action and the codetype sent with send-code. It is set
     * once in the constructor.
     */
    private boolean isBind;
    private DismissListener dismissListener;
    /**
     * The Activity this dialog was constructed with.
     */
    private Activity activity;

    /**
     * Holds the resend countdown that is running, or null when none is. It is replaced on each 200
     * reply and cleared on finish or on dismiss.
     */
    private CountDownTimer countDownTimer;

    /**
     * Bound to a dedicated HandlerThread. A CountDownTimer created in handleMessage delivers its
     * callbacks on that thread's looper, not on the UI thread.
     */
    private Handler handler;

    /**
     * Only the five-argument constructor sets these. bindEmail sends them and looks up the login
     * type by uid, so bind mode needs that constructor.
     */
    private String uid;
    private String token;

    /**
     * Starts a fresh HandlerThread with a Handler that acts only on what == 200, which carries the
     * countdown length in seconds under "delay". For example, delay 60 becomes a 60000 ms timer
     * ticking every 1000 ms, and each tick shows the whole seconds left, truncated by integer
     * division.
     */
    private void initHandler() {
        HandlerThread countdownThread = new HandlerThread("NBHandlerThread");
        countdownThread.start();
        handler = new Handler(countdownThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 200:
                        // Bundle.getInt returns 0 for a missing key. A 0 ms timer finishes at
                        // once, and onFinish unlocks the button again.
                        int delayTime = msg.getData().getInt("delay");
                        // Drops any earlier countdown so two timers never write the button label
                        // together.
                        cancelCountDown();
                        countDownTimer = new CountDownTimer(delayTime * 1000L, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Ticks arrive on the handler thread, so the view changes are
                                // posted to the UI thread.
                                activity.runOnUiThread(() -> {
                                    bt_get_code.setTextColor(ContextCompat.getColor(activity, R.color.nb_yellow_end));
                                    bt_get_code.setText((millisUntilFinished / 1000) + " s");
                                });
                            }

                            @Override
                            public void onFinish() {
                                // setGetCodeEnabled does its own hop to the UI thread, so calling
                                // it from the timer thread works. cancelCountDown then nulls the
                                // finished timer.
                                setGetCodeEnabled(true);
                                cancelCountDown();
                            }
                        }.start();
                        break;
                }
            }
        };
    }

    /**
     * Locks the get-code button and shows the shared loading dialog before posting. The button is
     * unlocked again by onFailure or by the countdown's onFinish, and only a 200 reply starts that
     * countdown.
     */
    private void sendEmailCode() {
        setGetCodeEnabled(false);
        LoadingDialog.getInstance().show();

        String email = et_mail.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        // The codetype follows the dialog mode, so the code requested here matches the endpoint
        // the confirm button later calls.
        String codeType = isBind ? "bind" : "login";
        params.put("codetype", codeType);

        BelsaNoCore.getInstance().postRequest(ApiHostBase.apiHost + "/passport/email/sendcode", BelsaNoCore.addCommonParams(params), new ResultListener() {
            @Override
            public void onSuccess(JSONObject object) {
                LoadingDialog.getInstance().hide();
                // A reply without a data object goes to onFailure, which unlocks the button and
                // shows the local get-code error text.
                JSONObject data = object.optJSONObject("data");
                if (null == data) {
                    onFailure(object);
                    return;
                }
                // The code is read from the top level and the delay from data. Only code 200 hands
                // the delay to the handler thread.
                int httpCode = object.optInt("code");
                int delay = data.optInt("delay");
                String msg = object.optString("msg");
                if (httpCode == 200) {
                    Message message = new Message();
                    message.what = httpCode;
                    Bundle bundle = new Bundle();
                    bundle.putInt("delay", delay);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                // The server message is toasted for every reply that has data, 200 included.
                ToastUtil.showShortToastCenter(msg);
            }

            @Override
            public void onFailure(JSONObject object) {
                LoadingDialog.getInstance().hide();
                // 解锁按钮
                setGetCodeEnabled(true);
                // When data is missing, the server message is ignored and the local get-code error
                // string is shown instead.
                JSONObject data = object.optJSONObject("data");
                String msgTip;
                if (null == data) {
                    msgTip = activity.getString(R.string.nb_get_code_error);
                } else {
                    msgTip = object.optString("msg");
                }
                ToastUtil.showShortToastCenter(msgTip);
            }
        });

    }

    /**
     * Can be called repeatedly. A null field afterwards means no countdown is running.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Pending messages are cleared first, so a queued countdown start is dropped. Quitting the
     * looper then ends the HandlerThread.
     */
    private void releaseHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
    }

    /**
     * Posts the email and code exactly as typed, with codetype login, and does no local check for
     * empty fields.
     */
    private void loginByEmail() {
        String email = et_mail.getText().toString();
        String code = et_code.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        params.put("codetype", "login");

        LoadingDialog.getInstance().show();
        BelsaNoCore.getInstance().
                postRequest(ApiHostBase.apiHost + "/passport/email/login", BelsaNoCore.addCommonParams(params), new ResultListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        LoadingDialog.getInstance().hide();
                        // As in sendEmailCode, a reply without data is handled by onFailure.
                        JSONObject data = result.optJSONObject("data");
                        if (null == data) {
                            onFailure(result);
                            return;
                        }
                        String msg = result.optString("msg");
                        int code = result.optInt("code");
                        if (code == 200) {
                            String username = data.optString("username");
                            // These locals shadow the uid and token fields, which stay unchanged.
                            String uid = data.optString("uid");
                            String token = data.optString("token");
                            int delete_cancel = data.optInt("user_delay_canceled");

                            // An empty or missing username falls back to the typed email, so the
                            // account is reported under that address.
                            if (username.isEmpty()) {
                                username = email;
                            }

                            // Gives true only when data holds a non-empty password string. A
                            // missing key reads as "" and gives false.
                            boolean hasPassword = !data.optString("password").isEmpty();

                            // user_delay_canceled equal to 1 opens the delete dialog instead of
                            // completing login. The dialog is dismissed in either case.
                            if (delete_cancel == 1) {
                                // 提示用户已进入删除流程
                                PassportManager.getInstance().showDeleteUserDialog(uid, token);
                            } else {
                                PassportManager.getInstance().onLoginSuccess(username, uid, token, LoginType.MAIL_LOGIN.getProvider(), hasPassword);
                            }
                            dismiss();
                            return;
                        } else if (code == 999) {
                            msg = activity.getString(R.string.nb_msg_auto_login_failed);
                        }
                        if (!msg.isEmpty()) {
                            ToastUtil.showShortToastCenter(msg);
                        }
                        // 返回第二级登录页
                        PassportManager.getInstance().showLoginThirdView();
                    }

                    @Override
                    public void onFailure(JSONObject object) {
                        // On failure the dialog stays open, and the third-party login view is not
                        // requested.
                        LoadingDialog.getInstance().hide();
                        JSONObject data = object.optJSONObject("data");
                        String msgTip;
                        if (null == data) {
                            msgTip = activity.getString(R.string.nb_msg_auto_login_failed);
                        } else {
                            msgTip = object.optString("msg");
                        }
                        ToastUtil.showShortToastCenter(msgTip);
                    }
                });
    }

    /**
     * The context must be an Activity: it is cast here and later used for runOnUiThread and string
     * lookups, and any other Context throws ClassCastException.
     */
    public EmailLoginDialog(Context context, boolean isBind, DismissListener dismissListener) {
        super(context);
        activity = (Activity) context;
        this.isBind = isBind;
        this.dismissListener = dismissListener;
    }

    /**
     * Bind-mode constructor that also keeps the uid and token that bindEmail sends.
     */
    public EmailLoginDialog(Context context, boolean isBind, String uid, String token, DismissListener dismissListener) {
        super(context);
        activity = (Activity) context;
        this.isBind = isBind;
        this.dismissListener = dismissListener;
        this.uid = uid;
        this.token = token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent background and no title leave only the layout's own frame visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close the dialog. It closes only through the icons or a
        // finished request.
        setCancelable(false);
        setContentView(R.layout.passport_login_mail);
        lift_icon = findViewById(R.id.lift_icon);
        right_icon = findViewById(R.id.right_icon);

        tvPrompt = findViewById(R.id.tv_prompt);
        tvTitle = findViewById(R.id.tv_title);
        et_mail = findViewById(R.id.et_mail);
        et_code = findViewById(R.id.et_code);

        bt_get_code = findViewById(R.id.bt_get_code);
        btn_determine = findViewById(R.id.btn_determine);

        // initViews needs the views found above. initHandler runs here so the handler exists
        // before any get-code click.
        initViews();
        initHandler();
    }

    /**
     * Sets the title, icons and confirm text by mode, then wires the listeners. In bind mode the
     * left icon is hidden, so the right icon, which dismisses, is the only way to close the
     * dialog.
     */
    private void initViews() {
        if (isBind) {
            // 标题展示“绑定邮箱”
            lift_icon.setVisibility(View.GONE);
            right_icon.setVisibility(View.VISIBLE);
            right_icon.setImageResource(R.drawable.nb_ic_close);

            tvPrompt.setVisibility(View.VISIBLE);
            tvTitle.setText(R.string.nb_bind_mail);
            btn_determine.setText((R.string.nb_determine));
        } else {
            lift_icon.setVisibility(View.VISIBLE);
            right_icon.setVisibility(View.VISIBLE);
            lift_icon.setImageResource(R.drawable.nb_ic_arrows_left);
            right_icon.setImageResource(R.drawable.nb_ic_more);

            tvPrompt.setVisibility(View.GONE);
            tvTitle.setText(R.string.nb_login_mail);
            btn_determine.setText((R.string.nb_login));
        }
        // 点击Determine按钮后
        btn_determine.setOnClickListener(v -> {
            if (isBind) {
                // 绑定逻辑
                bindEmail();
            } else {
                // 登录逻辑
                loginByEmail();
            }
        });

        // 返回按钮点击事件
        lift_icon.setOnClickListener(v -> {
            // dismiss runs first, stopping the countdown and notifying the listener before the
            // third-party login view is requested.
            dismiss();
            PassportManager.getInstance().showLoginThirdView();
        });

        // 更多按钮点击事件
        right_icon.setOnClickListener(v -> {
            // 弹出更多按钮
            if (isBind) {
                // In bind mode the right icon acts as a close button. The listener is still called
                // from dismiss.
                dismiss();
            } else {
                PassportManager.getInstance().showVersionPopup(tvTitle);
            }
        });

        // Each click sends a new request. The button is locked inside sendEmailCode rather than
        // here.
        bt_get_code.setOnClickListener(v -> {
            sendEmailCode();
        });
    }

    /**
     * Posts the email, code, codetype bind and the stored uid and token. When the reply has data
     * and the stored login type is guest, the guest entry is hidden and a quick login under the
     * email is recorded before the message is toasted. Only code 200 dismisses the dialog.
     */
    private void bindEmail() {
        String email = et_mail.getText().toString();
        String code = et_code.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        String codeType = "bind";
        params.put("codetype", codeType);
        params.put("code", code);
        params.put("uid", uid);
        params.put("token", token);

        LoadingDialog.getInstance().show();
        BelsaNoCore.getInstance().
                postRequest(ApiHostBase.apiHost + "/passport/email/bind", BelsaNoCore.addCommonParams(params), new ResultListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        LoadingDialog.getInstance().hide();
                        JSONObject data = result.optJSONObject("data");
                        if (null == data) {
                            onFailure(result);
                            return;
                        }
                        // 判断是否从游客账号绑定过来的
                        String loginType = PassportManager.getInstance().getLoginType(uid);
                        if (loginType.equals(LoginType.GUEST_LOGIN.getProvider())) {
                            // 将游客账号登录信息设置为false
                            PassportManager.getInstance().setShowGuestLogin(false);
                            String guestUsername = PassportManager.getInstance().getLastLoginUser();
                            PassportManager.getInstance().quickLogin(guestUsername, email, LoginType.MAIL_LOGIN.getProvider());
                        }
                        String msg = result.optString("msg");
                        int code = result.optInt("code");
                        ToastUtil.showShortToastCenter(msg);
                        if (code == 200) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject object) {
                        LoadingDialog.getInstance().hide();
                        JSONObject data = object.optJSONObject("data");
                        String msgTip;
                        // A failure without data shows the generic error text and leaves the
                        // dialog open.
                        if (null == data) {
                            msgTip = activity.getString(R.string.nb_err);
                            ToastUtil.showShortToastCenter(msgTip);
                            return;
                        }
                        msgTip = object.optString("msg");
                        int code = object.optInt("code");
                        ToastUtil.showShortToastCenter(msgTip);
                        // A failure callback whose code is 200 still closes the dialog.
                        if (code == 200) {
                            dismiss();
                        }
                    }
                });
    }

    /**
     * Every call is posted through runOnUiThread, so it works from the network callback and from
     * the countdown thread. Enabling restores the original label and colour. Disabling keeps the
     * current label and moves focus to the code field.
     */
    private void setGetCodeEnabled(boolean enabled) {
        activity.runOnUiThread(() -> {
            if (enabled) {
                // 解锁按钮
                bt_get_code.setClickable(true);
                bt_get_code.setEnabled(true);
                bt_get_code.setText(activity.getString(R.string.nb_get_code));
                bt_get_code.setTextColor(ContextCompat.getColor(activity, R.color.nb_yellow_end));
            } else {
                // 锁定按钮
                bt_get_code.setClickable(false);
                bt_get_code.setEnabled(false);
                et_code.requestFocus();
                bt_get_code.setTextColor(ContextCompat.getColor(activity, R.color.nb_dark_gray));
            }
        });
    }

    /**
     * Stops the timer and ends the handler's thread before notifying the listener (a reply that comes
     * later finds the handler's looper quit and starts no countdown). The listener gets
     * isBind whatever the bind result was.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        cancelCountDown();
        releaseHandler();
        if (dismissListener != null) {
            dismissListener.onDismissed(isBind);
        }
    }
}
