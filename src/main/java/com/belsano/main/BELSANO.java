/*
 * Connects a host game activity to login, payment, agreement and analytics services through a
 * single lazily created instance. init stores the activity and one result listener in static
 * fields, then runs a callback chain: BelsaNoManager start, the agreement check, channel init
 * through PassportManager, then Google sign-in, Google billing, Facebook login and platform init,
 * and only then does sdkReady become true. Channel, Facebook and Google logins all go through
 * PassportManager, whose LOGIN_SUCCESS comes back to the channel listener and is verified by
 * BelsaNoManager before the host is told. A payment places an order through BelsaNoManager and
 * then hands it to GooglePayManager. The host must forward its Activity lifecycle and
 * activity-result calls here.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.toast.ToastUtil;

import app.auth.AnalyticsEvent;
import app.auth.LoginType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BELSANO {

    /**
     * Created on the first getInstance call. The private constructor means no other instance can
     * exist.
     */
    private static BELSANO instance;
    //应用的上下文
    protected static Activity hostActivity;

    /**
     * Created by initFacebook, which runs only after channel init succeeds. Until then it is null,
     * and onFacebookActivityResult only logs.
     */
    private CallbackManager callbackManager;
    /**
     * Shared by every callback in this class. It must be set through init or registerListener
     * before any path that reports a result runs.
     */
    private static NBResult resultListener;
    //SDK初始化是否完成
    private boolean sdkReady = false;
    /**
     * Set when login is called before sdkReady. initPlatform clears it and replays login once, so
     * several early calls still produce a single login.
     */
    private boolean loginPending = false;
    /**
     * One map reused by every payment. Each order callback overwrites its cpOrderId, and the same
     * map object is handed to the host.
     */
    private final Map payParams = new HashMap();
    private GoogleSignInClient googleSignInClient = null;
    /**
     * Passed to startActivityForResult in googleLogin and matched in onGoogleActivityResult.
     * Results with any other request code are not treated as Google sign-in.
     */
    private final int googleRequestCode = 996;

    private BELSANO() {
    }


    //日志打印FCM token,方便获取firebase消息推送
    private void logFcmToken() {
        // The token is fetched only when NBUtils.isApkInDebug reports a debug build of the host
        // app.
        if (!NBUtils.isApkInDebug(hostActivity)) {
            return;
        }
        // getToken completes asynchronously. The result is only logged, never stored or sent on.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener( new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("NB BELSANOApplication", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d("NB BELSANOApplication", "Fetching FCM token :" + token);
                    }
                });
    }


    /**
     * 初始化渠道SDK，成功后才能成功登录
     */
    private void initChannel() {
        Log.d("BELSANO", "开始初始化渠道SDK");
        // This listener also stays as PassportManager's ongoing callback, so later channel login
        // and payment results arrive in this same switch.
        PassportManager.getInstance().init(hostActivity, new NBResult() {
            @Override
            public void onResult(int resultType, Map params) {
                switch (resultType) {
                    case NBResult.INIT_FAILED: //初始化失败
                        resultListener.onResult(NBResult.INIT_FAILED, params);
                        break;
                    case NBResult.INIT_SUCCESS: //初始化成功
                        // Runs in this order: Google sign-in client, billing, Facebook callback,
                        // then platform init. The host hears INIT_SUCCESS only from initPlatform,
                        // after all of these have been started.
                        initGoogleLogin(hostActivity);
                        GooglePayManager.getInstance(hostActivity).googlePayInit();
                        initFacebook();
                        initPlatform();
                        break;
                    case NBResult.LOGIN_SUCCESS: //登录成功
                        //获取渠道返回的用户id和token用于校验
                        String openid = (String) params.get("uid");
                        Map verifyInfoMap = new HashMap();
                        verifyInfoMap.put("openid", openid);
                        verifyInfoMap.put("token", params.get("token"));

                        boolean isReg = Boolean.parseBoolean((String) params.get("isReg"));
                        if (isReg) {
                            StatisticsManager.trackRegistration();
                        }

                        // The host is not told of this login here. It hears only after
                        // verifyChannelLogin gets BelsaNoManager's answer.
                        verifyChannelLogin(verifyInfoMap);

                        break;
                    // Channel payment results go to the host unchanged, with the channel's own
                    // params.
                    case NBResult.PAY_SUCCESS:
                        resultListener.onResult(NBResult.PAY_SUCCESS, params);
                        break;
                    case NBResult.PAY_FAILED:
                        resultListener.onResult(NBResult.PAY_FAILED, params);
                        break;
                    // Any other result type, including a login failure from the channel, makes no
                    // host callback here.
                    default:

                        break;
                }
            }
        });
    }

    /**
     * Registers one callback on the LoginManager singleton. On success the Facebook user id and
     * access token go to registerThirdParty as FACEBOOK_LOGIN, and cancel or error reports
     * LOGIN_FAILED. Results arrive only if the host forwards onActivityResult, which reaches
     * onFacebookActivityResult.
     */
    protected void initFacebook() {
        callbackManager = CallbackManager.Factory.create();//facebook 使用
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();

                        String openid = accessToken.getUserId();//uid
                        String token = accessToken.getToken();//token
                        PassportManager.getInstance().registerThirdParty(openid, token, LoginType.FACEBOOK_LOGIN);
                    }

                    @Override
                    public void onCancel() {
                        resultListener.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        resultListener.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                    }
                });
        Log.d("BELSANO", "FACEBOOK 初始化");
    }

    /**
     * Sends the event's name and the two values to BelsaNoManager.reportAd.
     */
    public void adRecord(AnalyticsEvent event , String val ,String val2){
        BelsaNoManager manager = BelsaNoManager.getInstance();
        String type = event.getEventName();
        manager.reportAd(type , val ,val2);
    }
    /**
     * Returns the current token only when it is non-null, not expired and a current Profile
     * exists. Otherwise it returns null, which makes facebookLogin start an interactive login.
     */
    protected AccessToken getValidFacebookToken() {
        Log.d("BELSANO", "FACEBOOK 登录状态检查");
        AccessToken at = AccessToken.getCurrentAccessToken();

        boolean isValid = at != null && !at.isExpired();

        Profile profile = Profile.getCurrentProfile();
        boolean isProfileValid = profile != null;

        return isValid && isProfileValid ? at : null;
    }

    /**
     * runOnUiThread runs the block at once on the UI thread and otherwise posts it. Called from
     * another thread, googleSignInClient may still be null right after this returns.
     */
    protected void initGoogleLogin(Activity activity) {
        hostActivity.runOnUiThread(() -> {
            try {
                // An ID token is requested with the web client id so onGoogleActivityResult can
                // pass it to registerThirdParty. Any exception is swallowed and leaves googleSignInClient
                // null.
                googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activity,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(ConstSDK.GOOGLE_LOGIN_WEB_CLIENT_ID).build());
                NBUtils.log("", "谷歌登录,初始化结束 GOOGLE_LOGIN_WEB_CLIENT_ID : " + ConstSDK.GOOGLE_LOGIN_WEB_CLIENT_ID);
            } catch (Exception e) {
                NBUtils.log("", "谷歌登录初始化异常");
            }
        });
    }

    //异步获取谷歌商品信息
    public void getGoodIds(boolean discRequire, GooglePayManager.ProductDetailsCallback callback,List<String> goodIds) {
        //异步获取商品信息
        GooglePayManager.getInstance(hostActivity).getGoodIds(discRequire, callback,goodIds);
    }

    /**
     * Varargs form of the list overload. Both pass the discount flag and callback to
     * GooglePayManager, which fetches product details asynchronously.
     */
    public void getGoodIds(boolean discRequire, GooglePayManager.ProductDetailsCallback callback,String... goodIds) {
        //异步获取商品信息
        GooglePayManager.getInstance(hostActivity).getGoodIds(discRequire, callback,goodIds);
    }
    /**
     * 角色信息提交
     */
    public void submitServerAndRole(NBServerRoleSubmitTypes type, Map<String, String> roleInfoMap) {
        // roleInfoMap must not be null, because toString is called on it. submitRoleInfo stores
        // the data before reportRoleInfo reads it back from BelsaNoManager.
        NBUtils.log("BELSANO", "submitServerAndRole:" + type + "," + roleInfoMap.toString());
        BelsaNoManager.getInstance().submitRoleInfo(type, roleInfoMap);
        reportRoleInfo(type);

    }


    /**
     * 初始化服务器
     */
    private void initPlatform() {
        // The final link of the init chain. Only its INIT_SUCCESS reaches the host as INIT_SUCCESS
        // with the pfid.
        BelsaNoManager.getInstance().afterInit(new NBResult() {
            @Override
            public void onResult(int resultType, Map params) {
                if (resultType == NBResult.INIT_SUCCESS) { //初始化成功
                    Map pfInfoMap = new HashMap();
                    pfInfoMap.put("pfid", BelsaNoManager.getInstance().getPfid());
                    resultListener.onResult(NBResult.INIT_SUCCESS, pfInfoMap);

                    Log.d("BELSANO", "初始化成功,版本号为：" + getSDKVersion() + "(" + BelsaNoManager.getInstance().getPfid() + ")");

                    // A login() called before this point only set loginPending, so it is replayed
                    // here once the server side is ready, and only once.
                    sdkReady = true;
                    if (loginPending) {
                        loginPending = false;
                        login();
                    }
                } else {
                    // On failure sdkReady stays false, so a pending login stays pending and later
                    // login calls keep waiting.
                    Log.d("BELSANO", "初始化失败，版本号为：" + getSDKVersion() + "(" + BelsaNoManager.getInstance().getPfid() + "/" + resultType + ")");
                    resultListener.onResult(NBResult.INIT_FAILED, NBResult.DEFAULT_RESULT);
                }
            }
        });
    }

    /**
     * Its result does not return here. A successful auto login comes back as LOGIN_SUCCESS through
     * the listener set up in initChannel.
     */
    private void callChannelLogin() {
        Log.d("BELSANO", "开始调用渠道SDK登录接口...");
        PassportManager.getInstance().autoLogin();
    }

    /**
     * A valid cached token is reused without any UI. Otherwise Facebook login asks for
     * public_profile through the native app with a web fallback, and the result reaches the
     * callback registered in initFacebook.
     */
    protected void facebookLogin(Activity activity) {
        Log.d("BELSANO", "FACEBOOK login");//facebook 使用
        activity.runOnUiThread(() -> {
            AccessToken accessToken = getValidFacebookToken();

            if (accessToken != null) {
                String openid = accessToken.getUserId();//uid
                String token = accessToken.getToken();//token
                PassportManager.getInstance().registerThirdParty(openid, token, LoginType.FACEBOOK_LOGIN);
            } else {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
            }

        });
    }

    /**
     * Starts Google's sign-in activity. Its result comes back only if the host forwards
     * onActivityResult with googleRequestCode.
     */
    protected void googleLogin(Activity activity) {
        activity.runOnUiThread(() -> {
            Intent googleLoginIntent;
            try {
                // A null googleSignInClient, left when Google init failed or has not run, throws
                // here. The host then receives 201, as for a failed sign-in.
                googleLoginIntent = googleSignInClient.getSignInIntent();
                activity.startActivityForResult(googleLoginIntent, googleRequestCode);
            } catch (Exception e) {
                Log.e("BELSANO", "google login err");
                resultListener.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
            }
        });
    }


    //检查谷歌是否已经登录
    protected GoogleSignInAccount getLastGoogleAccount(Activity activity) {
        // Any exception from getLastSignedInAccount is swallowed, and null is returned as if no
        // account were signed in.
        GoogleSignInAccount account = null;
        try {
            account = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(activity);
        } catch (Exception e) {

        }
        NBUtils.log("", "检查谷歌是否已经登录：" + account);
        return account;
    }

    /**
     * 角色信息提交
     */
    public void submitServerAndRole(Map<String, String> roleInfoMap) {
        // This overload always submits ENTER_GAME. It passes a null type to reportRoleInfo, which
        // then takes the branch for an untyped call.
        NBUtils.log("BELSANO", "submitServerAndRole:" + roleInfoMap.toString());
        BelsaNoManager.getInstance().submitRoleInfo(NBServerRoleSubmitTypes.ENTER_GAME, roleInfoMap);
        reportRoleInfo(null);
    }

    /**
     * 获取SDK版本号
     *
     * @return String SDK版本号
     */
    public String getSDKVersion() {
        return ConstNB.VERSION;
    }


    /**
     * The method is synchronized and also checks inside a class lock. The first call creates the
     * instance and later calls return it.
     */
    public static synchronized BELSANO getInstance() {
        if (instance == null) {
            synchronized (BELSANO.class) {
                if (instance == null) {
                    instance = new BELSANO();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context, NBResult resultListener) {
        Log.d("BELSANO", "初始化ing");

        // On a repeated init the listener gets INIT_SUCCESS with the current pfid at once. The
        // stored activity and listener are not replaced, so this listener gets only this one
        // callback.
        if (BelsaNoManager.getInstance().isInitialized()) {
            NBUtils.log("BELSANO", "!!!重复初始化!!!");
            Map pfInfoMap = new HashMap();
            pfInfoMap.put("pfid", BelsaNoManager.getInstance().getPfid());
            resultListener.onResult(NBResult.INIT_SUCCESS, pfInfoMap);

            return;
        }

        registerListener(context, resultListener);
        // registerListener must run before BelsaNoManager.init, because every callback below
        // reads the static hostActivity and resultListener. The context is cast to Activity, so
        // passing any other Context throws ClassCastException.
        BelsaNoManager.getInstance().init(hostActivity, new NBResult() {
            @Override
            public void onResult(int resultType, Map params) {
                switch (resultType) {
                    default:
                        BELSANO.resultListener.onResult(NBResult.INIT_FAILED, params);
                        break;
                    // Initialization runs as a chain. BelsaNoManager.init gives 102, the
                    // agreement dialog is shown unless it is already agreed, then initChannel runs. A channel
                    // 100 then sets up Google, Google Pay and Facebook and calls initPlatform.
                    // Only the platform's 100 reaches the host and marks the SDK ready.
                    case NBResult.INIT_START: {
                        // Once the agreement is stored, initChannel runs directly. Otherwise it
                        // runs only when the user agrees in the dialog, and nothing continues if
                        // they never do.
                        if (AgreementChecker.isAgreed(hostActivity)) {
                            initChannel();
                            break;
                        }
                        AgreementDialog.AgreeListener callback = new AgreementDialog.AgreeListener() {
                            @Override
                            public void onAgree() {
                                initChannel();
                            }
                        };
                        AgreementDialog dialog = new AgreementDialog(BELSANO.hostActivity).setListener(callback);
                        dialog.show();
                    }
                    break;
                    // Result type 103 initialises NBMsa and StatisticsManager with the passed
                    // context, then starts StatisticsManager tracking against hostActivity.
                    case 103: {
                        NBMsa.MsaInit(context);
                        StatisticsManager.initAppsFlyer(context);
                        StatisticsManager.startAppsFlyer(hostActivity);
                    }
                    break;
                }
            }
        });

        // Runs on every init that is not a repeat, whatever the init chain's outcome.
        logFcmToken();
    }

    /**
     * 用户是否同意协议
     */
    public boolean isAgreeAgreement(Context context) {
        // Reads the stored flag that AgreementChecker.setAgreed writes in markAgreementAsAccepted.
        return AgreementChecker.isAgreed(context);
    }

    /**
     * 记录用户同意协议
     */
    public void markAgreementAsAccepted(Context context) {
        // Stores the agreement, then runs the same NBMsa and StatisticsManager init as result type
        // 103, without its start step.
        AgreementChecker.setAgreed(context, true);
        NBMsa.MsaInit(context);
        StatisticsManager.initAppsFlyer(context);
    }

    public HashMap<String, String> getAgreementUrl() {
        // Returns the URL map that AgreementChecker holds for the agreement documents.
        return AgreementChecker.getUrlMap();
    }

    /**
     * 显示协议
     */
    public void showAgreement(Activity activity, NBAG.onLister callback) {
        // Hands the activity and callback to NBAG, which shows the agreement.
        NBAG.getInstance().init(activity, callback);
    }

    /**
     * 登录
     */
    public void login() {
        Log.d("BELSANO", "登录ing...");


        // Already logged in: the host gets LOGIN_SUCCESS at once with the stored uid and token
        // under pfUid and pfToken, and no new login starts.
        if (BelsaNoManager.getInstance().isLoggedIn()) {//已经登录过
            ToastUtil.showShortToastCenter( hostActivity.getString(R.string.nb_toast_logined));

            Map loginInfoMap = new HashMap();
            loginInfoMap.put("pfUid", BelsaNoManager.getInstance().getUid());
            loginInfoMap.put("pfToken", BelsaNoManager.getInstance().getToken());
            resultListener.onResult(NBResult.LOGIN_SUCCESS, loginInfoMap);
            return;
        }

        // Before init finishes, the call only records that a login is wanted. initPlatform replays
        // it after platform init succeeds.
        if (!sdkReady) {
            Log.d("BELSANO", "初始化未完成，等待初始化成功后再登录，等待中...");
            loginPending = true;
            return;
        }

        // Only LOGIN_START from BelsaNoManager continues to the channel login. Any other result
        // type reports LOGIN_FAILED to the host.
        BelsaNoManager.getInstance().checkBeforeLogin(new NBResult() {
            @Override
            public void onResult(int resultType, Map params) {
                switch (resultType) {
                    default: //登录失败
                        resultListener.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                        break;
                    case NBResult.LOGIN_START: //登录成功
                        callChannelLogin();
                        break;
                }
            }
        });
    }

    /**
     * The last signed-in account is checked first. The result intent is parsed only when none is
     * cached. Either way the account id and ID token go to registerThirdParty as GOOGLE_LOGIN, and
     * an ApiException reports LOGIN_FAILED after logging its status code.
     */
    protected void onGoogleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == googleRequestCode) {
            GoogleSignInAccount account = getLastGoogleAccount(hostActivity);
            if (account != null) {
                String openid = account.getId();
                String token = account.getIdToken();
                PassportManager.getInstance().registerThirdParty(openid, token, LoginType.GOOGLE_LOGIN);
            } else {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account1 = task.getResult(ApiException.class);
                    String openid = account1.getId();
                    String token = account1.getIdToken();
                    PassportManager.getInstance().registerThirdParty(openid, token, LoginType.GOOGLE_LOGIN);
                }
                catch (ApiException e) {
                    Log.w("BELSANO","谷歌登录异常 signInResult:failed code=" + e.getStatusCode());
                    resultListener.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                }
            }
        }
    }

    /**
     * Passes every result, whatever its request code, to Facebook's CallbackManager. Before
     * initFacebook has run, it only logs an error.
     */
    protected void onFacebookActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.e("BELSANO", "fbOnActivityResult: callbackManager is null");
        }
    }

    /**
     * 校验
     */
    private void verifyChannelLogin(Map verifyInfoMap) {
        Log.d("BELSANO", "渠道SDK已登录成功，校验中...");

        // Sends the channel's openid and token to BelsaNoManager for checking. On LOGIN_SUCCESS
        // the server's uid and token reach the host under pfUid and pfToken, the same keys as the
        // already-logged-in path in login. Any other result reports LOGIN_FAILED.
        BelsaNoManager.getInstance().loginAfter(verifyInfoMap, new NBResult() {
            @Override
            public void onResult(int resultType, Map params) {
                if (resultType == NBResult.LOGIN_SUCCESS) { //登录成功
                    StatisticsManager.trackLogin();
                    Map loginInfoMap = new HashMap();
                    loginInfoMap.put("pfUid", params.get("uid"));
                    loginInfoMap.put("pfToken", params.get("token"));
                    resultListener.onResult(NBResult.LOGIN_SUCCESS, loginInfoMap);

                    Log.d("BELSANO", "登录成功(*^▽^*)");
                } else {
                    Log.d("BELSANO", "校验异常，登录失败:" + params);
                    resultListener.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
                }
            }
        });
    }

    /**
     * 数据接口: 上报角色数据
     */
    private void reportRoleInfo(NBServerRoleSubmitTypes type) {
        // These values are read back from BelsaNoManager, so this must run after
        // submitServerAndRole has stored the role data.
        BelsaNoManager pm = BelsaNoManager.getInstance();
        String roleId = pm.getRoleId(); //角色ID
        String roleName = pm.getRoleName(); //角色名称
        String roleLevel = pm.getRoleLevel(); //当前角色的等级
        String severID = pm.getServerId(); //服务器ID
        String severName = pm.getServerName(); //服务器名称
        String timestamp = pm.getTimestamp(); //当前时间

        // Every call, with or without a type, sends the server id, server name and role name to
        // StatisticsManager.
        StatisticsManager.trackEventLogged(severID, severName, roleName);

        if (type != null) {
            switch (type) {
                case ENTER_GAME:

                    break;
                case CREATE_ROLE:

                    break;
                case ROLE_LEVELUP:

                    break;
            }
        } else {
            if (!roleId.equals("") && !roleName.equals("") && !roleLevel.equals("") && !severID.equals("") && !severName.equals("")) {
                if (!timestamp.equals("")) {
                }
            }
        }

    }

    /**
     * 切换帐号
     */
    public void switchAccount() {
        // The host gets LOGOUT_SUCCESS first and then the result of the new login. That login goes
        // through the same checks as a direct login call.
        Log.d("BELSANO", "切换帐号");
        logout();
        login();
    }

    /**
     * 注销帐号
     */
    public void logout() {
        Log.d("BELSANO", "注销帐号");
        // uid and token are read before BelsaNoManager.logout, so the 400 callback still carries
        // the credentials of the session being closed.
        Map loginInfoMap = new HashMap();
        loginInfoMap.put("pfUid", BelsaNoManager.getInstance().getUid());
        loginInfoMap.put("pfToken", BelsaNoManager.getInstance().getToken());
        BelsaNoManager.getInstance().logout();
        // PassportManager is also marked as logged out, so the next channel login does not reuse
        // the closed session state.
        PassportManager.getInstance().markLoggedOut();

        resultListener.onResult(NBResult.LOGOUT_SUCCESS, loginInfoMap);
        // The Google and Facebook sessions are cleared only after the host has been told of the
        // logout. Both run asynchronously.
        googleLogout();
        facebookLogout();
    }

    public void facebookLogout() {
        Log.d("BELSANO", "FACEBOOK 注销");
        // Logs out of Facebook only when a current, unexpired token exists. The check and the
        // logout run on the UI thread.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken at = AccessToken.getCurrentAccessToken();
                boolean isValid = at != null && !at.isExpired();
                if (isValid) {
                    //调用注销
                    LoginManager.getInstance().logOut();
                }
            }
        });

    }


    public void googleLogout() {
        try {
            // signOut runs first and revokeAccess runs after it completes, both with callbacks
            // bound to hostActivity. Exceptions thrown while starting them, for example before
            // Google init has created the client, are caught and only logged.
            googleSignInClient.signOut().addOnCompleteListener(hostActivity, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    googleSignInClient.revokeAccess().addOnCompleteListener(hostActivity, new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            Log.d("BELSANO", "谷歌注销账号完成");
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("BELSANO", "谷歌注销账号时发生错误");
        }
    }

    /**
     * 退出游戏
     */
    public void exit() {
        Log.d("BELSANO", "退出游戏");
        // The host receives EXIT_SUCCESS with the default result right after
        // BelsaNoManager.onGameExit.
        BelsaNoManager.getInstance().onGameExit();
        // The host receives 500 after BelsaNoManager.onGameExit returns.
        resultListener.onResult(NBResult.EXIT_SUCCESS, NBResult.DEFAULT_RESULT);
    }

    /**
     * 是否支持退出游戏弹窗
     */
    public boolean isExitGame() {
        // Always false. This class offers no exit dialog of its own.
        return false;
    }

    /**
     * 支付
     */
    public void pay(NBPayInfo payInfo) {
        // Checks login state, then whether a payment is already running, then places the order
        // through BelsaNoManager. A successful order goes on to Google billing, and every outcome
        // is reported to the host.
        Log.d("BELSANO", "支付ing [若无法唤出支付，请检查数据接口是否调用]");

        NBUtils.log("BELSANO", "支付:" + payInfo.toString());
        // Holds only the caller's cpOrderId for the two early failures, so those reports never
        // change payParams.
        Map refused = new HashMap();
        refused.put("cpOrderId", payInfo.getCpOrderId());
        if (!BelsaNoManager.getInstance().isLoggedIn()) {
            ToastUtil.showShortToastCenter(hostActivity.getString(R.string.nb_toast_login));
            NBUtils.log("BELSANO", "!!!支付:请先登录帐号!!!");
            resultListener.onResult(NBResult.PAY_FAILED, refused);
            return;
        }

        // Only one payment may run at a time. A second call shows a toast and reports 301 for its own
        // order, as does a call made while logged out; the running payment's params stay as they are.
        if (BelsaNoManager.getInstance().isPayInProgress()) {
            ToastUtil.showShortToastCenter( hostActivity.getString(R.string.nb_toast_paying));
            NBUtils.log("BELSANO", "!!!支付:支付正在进行!!!");
            resultListener.onResult(NBResult.PAY_FAILED, refused);
            return;
        }
        BelsaNoManager.getInstance().pay(payInfo, new NBResult() {
            @Override
            public void onResult(int code, Map params) {
                // The order callback's sdkOrderId is stored on payInfo before the Google purchase,
                // so GooglePayManager gets the server-side order id.
                String orderId = (String) params.get("sdkOrderId");
                String googleProductId = (String) params.get("sdkGoodsId");
                String payMount = (String) params.get("sdkOrderAmount");
                payInfo.setSdkOrderId(orderId);
                // Each order callback sets cpOrderId from this payment, so the later host reports
                // carry this order's id.
                payParams.put("cpOrderId", payInfo.getCpOrderId());
                switch (code) {
                    case NBResult.PAY_ORDER_SUCCESS: {
                        // PAY_ORDER_SUCCESS means the order exists on the server. The purchase
                        // itself is then made by GooglePayManager with the same payInfo.
                        GooglePayManager.getInstance(hostActivity).pay(payInfo, new GooglePayManager.PayCallback() {
                            @Override
                            public void onError2(HashMap map, int errorType) {
                                String errorContent = (String) map.get("errorMsg");
                                NBUtils.log("BELSANO", "支付失败错误码:" + errorType + ";支付失败错原因:" + (errorContent == null ? "" : errorContent));
                                // Only ERROR_FAILED and ERROR_OTHER show a toast with the code. Every error
                                // still reports PAY_FAILED.
                                if (errorType == GooglePayManager.ERROR_FAILED || errorType == GooglePayManager.ERROR_OTHER) {
                                    ToastUtil.showShortToastCenter(hostActivity.getString(R.string.nb_toast_pay_failed_err) + "(" + errorType + ")");
                                }
                                resultListener.onResult(NBResult.PAY_FAILED, payParams);
                            }

                            @Override
                            public void onResult(HashMap map) {
                                // A reissued purchase comes with its own order's cpOrderId.
                                resultListener.onResult(NBResult.PAY_SUCCESS, map.containsKey("cpOrderId") ? map : payParams);
                            }
                        });
                    }
                    break;
                    // The server reported the payment as done without Google billing. The host
                    // gets PAY_SUCCESS with payParams.
                    case NBResult.NB_PAY_SUCCESS: { //支付成功
                        NBUtils.log("BELSANO", "支付成功:" + payParams.get("cpOrderId"));
                        resultListener.onResult(NBResult.PAY_SUCCESS, payParams);
                    }
                    break;
                    case NBResult.PAY_ORDER_FAILED: { //下单失败
                        ToastUtil.showShortToastCenter(hostActivity.getString(R.string.nb_toast_pay_order_failed));
                        resultListener.onResult(NBResult.PAY_FAILED, payParams);
                    }
                    break;
                    // Closing the payment dialog reaches the host under its own code, not as
                    // PAY_FAILED.
                    case NBResult.NB_PAYMENT_DIALOG_CLOSED: {
                        resultListener.onResult(NBResult.NB_PAYMENT_DIALOG_CLOSED, payParams);
                    }
                    break;
                    default: { //支付失败
                        resultListener.onResult(NBResult.PAY_FAILED, payParams);
                    }
                    break;
                }
            }

        });
    }

    /**
     * 生命周期
     */
    public void onNewIntent(Intent intent) {
        // The lifecycle methods below pass each Activity callback on to BelsaNoManager. The host
        // must call each one from the matching Activity callback.
        BelsaNoManager.getInstance().onNewIntent(intent);
    }

    /**
     * Activity onStart
     */
    public void onStart() {
        BelsaNoManager.getInstance().onStart();
    }

    /**
     * ACTIVITY ONRESTART
     */
    public void onRestart() {
        BelsaNoManager.getInstance().onRestart();
    }


    /**
     * Activity OnPause
     */
    public void onPause() {
        BelsaNoManager.getInstance().onPause();
        // Pause and resume are also reported to StatisticsManager, unlike the other lifecycle
        // calls.
        StatisticsManager.trackOnPause();
    }


    /**
     * Activity OnResume
     */
    public void onResume() {
        BelsaNoManager.getInstance().onResume();
        StatisticsManager.trackResume();
    }


    /**
     * Activity OnStop
     */
    public void onStop() {
        BelsaNoManager.getInstance().onStop();
    }

    /**
     * Activity onDestroy
     */
    public void onDestroy() {
        BelsaNoManager.getInstance().onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        BelsaNoManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    public void onAttachedToWindow() {
        BelsaNoManager.getInstance().onAttachedToWindow();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        BelsaNoManager.getInstance().onConfigurationChanged(newConfig);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        BelsaNoManager.getInstance().onSaveInstanceState(savedInstanceState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // One result is offered to all three handlers in order. Google handling acts only on
        // googleRequestCode, while Facebook's CallbackManager gets every result.
        BelsaNoManager.getInstance().onActivityResult(requestCode, resultCode, data);
        onGoogleActivityResult(requestCode, resultCode, data);
        onFacebookActivityResult(requestCode, resultCode, data);
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BelsaNoManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 跳转个人中心
     */
    public void userCenter() {
        Log.d("BELSANO", "用户中心");
        BelsaNoManager.getInstance().openMenu();
    }


    /**
     * 注册一个结果监听器，之后所有SDK的回调结果都会在这个监听器上
     */
    public void registerListener(Context context, NBResult resultListener) {
        // The context must be an Activity, since it is cast. Replacing the listener changes where
        // all later callbacks go, including those of operations already running.
        BELSANO.hostActivity = (Activity) context;
        BELSANO.resultListener = resultListener;
    }

    /**
     * 结束游戏
     */
    public void finish() {
        // Passes the finish request on to BelsaNoManager.onFinish.
        BelsaNoManager.getInstance().onFinish();
    }

    /**
     * 是否支持支付
     */
    public boolean isSupportPay() {
        // Asks GooglePayManager, created for hostActivity, whether payment is supported. It needs
        // registerListener or init to have stored the activity first.
        return GooglePayManager.getInstance(hostActivity).isSupportPay();
    }

    public String getOAID(Context context) {
        // Returns the OAID that NBMsa reads for the given context.
        return NBMsa.getOAID(context);
    }

    public Locale getAppLanguage() {
        // The language methods below each return the result of the NBUtils method of the same
        // name, with the same arguments.
        return NBUtils.getAppLanguage();
    }

    //获取应用语言
    public String getAppLanguageString() {
        return NBUtils.getAppLanguageString();
    }


    //跟随系统语言
    public boolean followSystemLanguage(Context context) {
        return NBUtils.followSystemLanguage(context);
    }

    //设置应用语言
    public boolean setAppLanguage(Context context, Locale appLanguage) {
        return NBUtils.setAppLanguage(context, appLanguage);
    }

    //获取系统语言
    public Locale getSystemLanguage() {
        return NBUtils.getSystemLanguage();
    }
}
