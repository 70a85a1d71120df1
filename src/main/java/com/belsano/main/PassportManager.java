/*
 * Keeps the saved login state for the passport flow and drives its login dialogs from one lazily
 * created singleton. init must run first because it fills the static Activity, result listener,
 * four preference stores and placeholder dialog that the other methods read. Callback classes
 * finish logins through onLoginSuccess, which saves the account with saveLoginInfo and reports
 * LOGIN_SUCCESS. Binding a third-party account goes through bindThirdLogin, registerThirdParty and
 * onLoginFinished, tied together by the two pending flags.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belsano.helper.NBResult;
import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import app.auth.Credentials;
import app.auth.LoginType;
import app.image.SharedPrefsUtil;
import com.belsano.main.Storage.PositionStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 授权登录单例类
 */
public class PassportManager {
    private static PassportManager instance;
    private static Activity activity;
    /**
     * userPrefs holds the username/uid mappings, per-uid login types, the JSON list of saved users
     * and the logout flag; tokenPrefs, timePrefs and pwdPrefs are keyed by username.
     */
    private static PositionStore userPrefs;
    private static PositionStore tokenPrefs;
    private static PositionStore timePrefs;
    private static PositionStore pwdPrefs;
    static NBResult result;
    /**
     * Shared with the callback classes; the show methods call isShowing on it without a null check
     * before replacing it, so init must have seeded it.
     */
    static Dialog currentDialog;
    /**
     * Set by bindThirdLogin and cleared by onLoginFinished, markLoggedOut and
     * ThirdLoginCallback.onFailure; while it is true, a register-third reply is treated as a bind
     * rather than a fresh login.
     */
    boolean thirdLoginPending = false;
    /**
     * True after onLoginSuccess for a guest-type login; registerThirdParty then attaches the guest
     * account, and onLoginFinished saves it again before clearing the flag.
     */
    private boolean guestLoginPending = false;

    public static synchronized PassportManager getInstance() {

        if (instance == null) {

            synchronized (PassportManager.class) {
                if (instance == null) {
                    instance = new PassportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null, not false, when no username is given and none is mapped to userId; otherwise
     * it returns the result of writing the user list. Example: with the list ["a","b"], saving "b"
     * gives ["b","a"], so index 0 is the latest login.
     */
    protected Boolean saveLoginInfo(String username, String password, String userId, String loginType) {
        if (username == null || username.equals("")) {
            username = getUidForPhone(userId);
            if (username == null || username.equals("")) {
                return null;
            }
        }

        savePhoneNumberMapping(username, userId);
        saveToken(username, password);
        savePhoneUid(username, userId);
        saveLoginType(userId, loginType);
        saveLoginTime(username, NBUtils.currentTimeStampSec());

        // Drops each entry mapped to the same userId that has no password left; this includes
        // username itself, since saveToken above cleared its password, just before it is re-added.
        LinkedList users = getLoginUsers();
        if (users.size() > 0) {
            Iterator<String> iterator = users.iterator();
            while (iterator.hasNext()) {
                String uid = iterator.next();
                if (getPhoneUid(uid).equals(userId)
                        && getPassword(uid).equals("")) {
                    iterator.remove();
                }
            }
        }

        // Removing before addFirst keeps a single entry per username.
        users.remove(username);
        users.addFirst(username);
        return saveLoginUsers(users);
    }

    /**
     * Any type other than "google" goes to Facebook. The flag is set before the provider login
     * starts, so the later register-third reply is routed to onLoginFinished.
     */
    protected void bindThirdLogin(String type) {
        NBUtils.log("Passport", "bindThirdLogin 绑定登录类型：" + type);
        thirdLoginPending = true;
        if (type.equals("google")) {
            BELSANO.getInstance().googleLogout();
            BELSANO.getInstance().googleLogin(activity);
        } else {
            BELSANO.getInstance().facebookLogout();
            BELSANO.getInstance().facebookLogin(activity);
        }

    }

    protected Boolean removePassword(String username) {
        return pwdPrefs.edit().remove(username).commit();
    }

    protected String getPassword(String username) {
        return pwdPrefs.getString(username, "");
    }

    protected String getLoginType(String userId) {
        if (userId == null || userId.equals("")) {
            return "";
        }
        return userPrefs.getString("KEY_PHONE_NUMBER_LOGIN_TYPE" + userId, "");
    }

    /**
     * Falls back to the password store for accounts that have a password but no token; saveToken
     * clears that password whenever it writes a token.
     */
    protected String getToken(String username) {
        String token = tokenPrefs.getString(username, "");
        if (token.equals("")) {
            token = getPassword(username);
        }
        return token;
    }

    /**
     * Shares its key prefix with getUidForPhone: given a username it returns the uid written by
     * savePhoneUid, and given a uid it returns the username written by savePhoneNumberMapping.
     */
    protected String getPhoneUid(String username) {
        if (username == null || username.equals("")) {
            return "";
        }
        return userPrefs.getString("BELSANO_PASSPORT_PHONE_NUMBER_UID" + username, "");
    }

    protected String getUidForPhone(String phone) {
        if (phone == null || phone.equals("")) {
            return "";
        }
        return userPrefs.getString("BELSANO_PASSPORT_PHONE_NUMBER_UID" + phone, "");
    }

    /**
     * Ends a third-party bind. If the session was a guest login, the guest entry is hidden and the
     * guest account is saved again under the new type; the argument order follows the field
     * packing in getGuestAccount.
     */
    protected void onLoginFinished(String type) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        if (guestLoginPending) {
            setShowGuestLogin(false);
            Credentials guestAccount = getGuestAccount();
            if (guestAccount != null) {
                saveLoginInfo(
                        guestAccount.getToken(),
                        guestAccount.getPhone(),
                        guestAccount.getUserId(),
                        type
                );
            }
            guestLoginPending = false;
        }

        PassportLeftDialog.getInstance(activity).scrollToSelected();
        thirdLoginPending = false;
    }

    /**
     * Parses the stored JSON array of usernames, defaulting to "[]"; on a parse error it shows a
     * toast and returns whatever was read before the error.
     */
    protected LinkedList getLoginUsers() {
        LinkedList users = new LinkedList();
        try {
            String usersString = userPrefs.getString("BELSANO_PASSPORT_ALL_LOGIN_USERS", "[]");
            JSONArray jsonArray = new JSONArray(usersString);
            for (int i = 0; i < jsonArray.length(); i++) {
                users.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            ToastUtil.showShortToastCenter(activity.getString(R.string.nb_toast_get_users_error));
        }
        return users;
    }

    protected boolean isLogout() {
        return userPrefs.getBoolean("N_KEY_IS_LOGOUT", false);
    }

    protected boolean isGuestLoginShown() {
        return SharedPrefsUtil.getBoolean2(activity, "setShowGuestLogin", true);
    }

    /**
     * Returns an empty string when nobody is saved; index 0 is the newest entry because
     * saveLoginInfo puts each saved user first.
     */
    protected String getLastLoginUser() {
        if (getLoginUsers().size() > 0) {
            return (String) getLoginUsers().get(0);
        } else {
            return "";
        }
    }

    /**
     * Shows the auto-login dialog for the latest user unless no user is saved or the logout flag
     * is set; in those cases the third-party login dialog opens.
     */
    protected void autoLogin() {
        String lastUid = getLastLoginUser();
        String token = getToken(lastUid);
        if (lastUid != null && !lastUid.equals("") && !isLogout()) {
            showAutoLoginThirdView(lastUid, token);
        } else {
            showLoginThirdView();
        }
    }

    protected void markLoggedOut() {
        thirdLoginPending = false;
        setLogoutFlag(true);
    }

    /**
     * The back press and the left button both reach DeleteUserCallback's logout path; only the
     * right button sends the account-cancel request.
     */
    protected void showDeleteUserDialog(String uid, String token) {
        PromptDialog promptDialog = new PromptDialog(activity);
        promptDialog.setBackButtonCancelable(true);
        promptDialog.setPromptText(activity.getString(R.string.nb_delete_user_tip))
                .setLeftBtnText(activity.getString(R.string.nb_cancel))
                .setRightBtnText(activity.getString(R.string.nb_termination))
                .setViewWidth(290)
                .setDialogClickListener(new DeleteUserCallback(this, uid, token))
                .show();
    }

    protected void setShowGuestLogin(boolean isShown) {
        SharedPrefsUtil.putBoolean2(activity, "setShowGuestLogin", isShown);
    }

    /**
     * Clearing the password first makes getToken return this token instead of falling back.
     */
    protected boolean saveToken(String username, String token) {
        removePassword(username);
        return tokenPrefs.edit().putString(username, token).commit();
    }

    protected void savePhoneUid(String username, String uid) {
        if (username == null || username.equals("")) {
            return;
        }
        userPrefs.edit().putString("BELSANO_PASSPORT_PHONE_NUMBER_UID" + username, uid).commit();
    }

    /**
     * Writes the reverse of savePhoneUid, with phone in the key and username as the value; the
     * guard checks username, not phone.
     */
    protected void savePhoneNumberMapping(String username, String phone) {
        if (username == null || username.equals("")) {
            return;
        }
        userPrefs.edit().putString("BELSANO_PASSPORT_PHONE_NUMBER_UID" + phone, username).commit();
    }

    protected void showAutoLoginThirdView(String uid, String token) {
        NBUtils.log("Passport", "showAutoLoginThirdView:" + uid);
        if (currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = new PassportAutoLoginThird(activity, uid, token);
        currentDialog.show();
    }

    /**
     * Scans saved users from newest to oldest and returns the first whose login type, looked up by
     * its uid, is the guest provider; returns null when none matches.
     */
    protected Credentials getGuestAccount() {
        LinkedList users = getLoginUsers();
        if (users.size() > 0) {
            for (Object user : users) {
                String uid = (String) user;
                String pwd = getToken(uid);
                String phone = getPhoneUid(uid);
                String loginType = getLoginType(phone);
                if (loginType.equals(LoginType.GUEST_LOGIN.getProvider())) {
                    // The fields are filled so that onLoginFinished can pass getToken(),
                    // getPhone() and getUserId() to saveLoginInfo as username, stored token and
                    // user id.
                    Credentials credentials = new Credentials();
                    credentials.setToken(uid);
                    credentials.setPhone(pwd);
                    credentials.setUserId(phone);
                    credentials.setCode(loginType);
                    return credentials;
                }
            }
        }
        return null;
    }

    /**
     * Login types are keyed by uid, and an empty id writes nothing.
     */
    protected void saveLoginType(String phone, String type) {
        if (phone != null && !phone.equals("")) {
            userPrefs.edit().putString("KEY_PHONE_NUMBER_LOGIN_TYPE" + phone, type).commit();
        }
    }

    /**
     * Order matters: the dialog closes, the logout flag is cleared so autoLogin will resume,
     * guestLoginPending is set from the type, the account is saved, and only then is LOGIN_SUCCESS
     * sent with uid, token and isReg as strings.
     */
    protected void onLoginSuccess(String username, String userId, String token, String type, boolean isReg) {
        HashMap params = new HashMap();
        params.put("uid", userId);
        params.put("token", token);
        params.put("isReg", Boolean.toString(isReg));
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        setLogoutFlag(false);
        guestLoginPending = type.equals(LoginType.GUEST_LOGIN.getProvider());
        saveLoginInfo(username, token, userId, type);
        result.onResult(NBResult.LOGIN_SUCCESS, params);
    }

    protected void registerThirdParty(String userId, String token, LoginType loginType) {
        Map params = new HashMap();
        params.put("openid", userId);
        params.put("token", token);
        params.put("login_pfkey", loginType.getProvider());
        // Only a bind started from a guest session sends guest credentials; if no guest account is
        // found, both keys are still sent with empty values.
        if (thirdLoginPending && guestLoginPending) {
            Credentials guestAccount = getGuestAccount();
            if (guestAccount != null) {
                String guestToken = guestAccount.getPhone();
                params.put("guest_uid", guestAccount.getUserId());
                params.put("guest_token", guestToken);
            } else {
                params.put("guest_uid", "");
                params.put("guest_token", "");
            }
        }

        String url = ApiHostBase.apiHost + "/passport/user/register-third";
        BelsaNoCore.getInstance().postRequest(url,
                BelsaNoCore.addCommonParams(params), new ThirdLoginCallback(this, loginType));
    }

    /**
     * Stores the list as a JSON array string and returns false if serializing fails.
     */
    protected Boolean saveLoginUsers(LinkedList users) {
        try {
            String usersString = (new JSONArray(users)).toString();
            return userPrefs.edit().putString("BELSANO_PASSPORT_ALL_LOGIN_USERS", usersString).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Must run before any other method; it also reports INIT_SUCCESS through the listener it has
     * just stored.
     */
    public void init(Activity context, NBResult result) {
        NBUtils.log("Passport", "sdkInit");
        activity = context;
        PassportManager.result = result;
        currentDialog = new Dialog(activity);

        userPrefs = new PositionStore(activity, "newnbsdk.passport.xml");
        tokenPrefs = new PositionStore(activity, "newnbsdk.passport.token.xml");
        timePrefs = new PositionStore(activity, "newnbsdk.passport.time.xml");
        pwdPrefs = new PositionStore(activity, "newnbsdk.passport.pwd.xml");

        PassportManager.result.onResult(NBResult.INIT_SUCCESS, NBResult.DEFAULT_RESULT);
    }

    protected void setLogoutFlag(boolean isLogout) {
        userPrefs.edit().putBoolean("N_KEY_IS_LOGOUT", isLogout).commit();
    }

    /**
     * Stores the seconds value under a key built from the username.
     */
    protected boolean saveLoginTime(String username, long time) {
        return timePrefs.edit().putLong("BELSANO_PASSPORT_LOGIN_TIME" + username, time).commit();
    }

    protected void showLoginEmailBind(String uid, final String password, EmailLoginDialog.DismissListener listener) {
        NBUtils.log("Passport", "showLoginEmailView-bind");
        if (currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = new EmailLoginDialog(activity, true, uid, password, listener);
        currentDialog.show();
    }

    /**
     * The popup is created focusable, and tapping the version text closes it.
     */
    protected void showVersionPopup(View btnVersion) {
        View view = LayoutInflater.from(activity).inflate(R.layout.passport_menu_pop_item, null, false);
        final TextView tvVersion = view.findViewById(R.id.tv_sdk_version);
        tvVersion.setText("v " + ConstNB.VERSION);

        final PopupWindow popupWindow = new PopupWindow(view,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(true);
        popupWindow.showAsDropDown(btnVersion, 300, -30);

        tvVersion.setOnClickListener(view1 -> popupWindow.dismiss());
    }

    /**
     * Treats uid as a saved username when it reads the token and mapped id; an empty loginType
     * falls back to the type stored for that id. Nothing is saved when token is null or empty;
     * otherwise token fills saveLoginInfo's username slot.
     */
    protected void quickLogin(String uid, String token, String loginType) {
        String password = getToken(uid);
        String phone = getPhoneUid(uid);
        if (loginType == null || loginType.equals("")) {
            loginType = getLoginType(phone);
        }

        if (token != null && !token.equals("")) {
            saveLoginInfo(
                    token, password, phone, loginType
            );
        }
    }

    private PassportManager() {
    }

    protected void showLoginEmailView() {
        NBUtils.log("Passport", "showLoginEmailView-login");
        if (currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = new EmailLoginDialog(activity, false, null);
        currentDialog.show();
    }

    protected void showLoginThirdView() {

        NBUtils.log("Passport", "showLoginThirdView");

        if (currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        currentDialog = new ThirdPartyLoginDialog(activity);
        currentDialog.show();
    }
}
