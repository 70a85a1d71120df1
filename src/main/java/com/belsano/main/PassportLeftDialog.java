/*
 * Shows the account-center side panel: a left-anchored dialog holding a menu list and an embedded
 * web view that loads each item's URL. getInstance creates one shared instance, and setMenu must
 * run before show(), because it sizes the window, stores the menu and listener, finds the
 * preselected and hidden rows and builds the views. Tapping a row highlights it, clears its red
 * dot, and either loads its URL or, for the hidden row, counts quick taps toward a device-info
 * dialog. The web view passes file chooser requests to the activity and hands account-binding
 * links to PassportManager.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;
import app.auth.LoginType;
import menu.MenuItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 描述：帐号中心菜单列表
 */

public class PassportLeftDialog extends Dialog {

    private final String TAG = "NB-PassportLeftDialog";

    /**
     * onShow fires after each show(), onReady once setMenu has built the views, onDismiss after
     * each dismiss(), and close from resetInstance.
     */
    public interface LeftDialogListener {
        void onShow();

        void onReady();

        void onDismiss();

        void close();
    }
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built dialog.
     */
    private static volatile PassportLeftDialog instance;

    private final Activity activity;
    private PassportLeftAdapter menuAdapter;
    private ListView menuListView;
    private NBWebView webView;
    private LeftDialogListener listener;
    private List menuItems;
    public boolean isShowing = false;
    // 默认选中位置
    private int selectedIndex = 0;
    // 隐藏按钮的位置
    protected int hiddenButtonIndex = 999;
    private ValueCallback uploadCallback;
    private ValueCallback filePathCallback;
    /**
     * Set when any page finishes loading; while false, show() scrolls to and re-clicks the
     * selected row.
     */
    private boolean pageLoaded = false;

    /**
     * Taps needed within 2000 ms to open the debug dialog; clickTimestamps holds that many uptime
     * values, newest last.
     */
    private final int maxClickCount = 5;
    private long[] clickTimestamps = new long[maxClickCount];


    public PassportLeftDialog(Context context) {
        super(context);
        // The context must be an Activity, or the cast fails.
        activity = (Activity) context;
    }

    /**
     * The context only matters on the first call; later calls return the existing dialog, even for
     * another activity, until resetInstance clears it.
     */
    public static PassportLeftDialog getInstance(Context context) {
        if (instance == null) {
            synchronized (PassportLeftDialog.class) {
                if (instance == null) {
                    instance = new PassportLeftDialog(context);
                }
            }
        }
        return instance;
    }

    // 关闭层
    public void resetInstance() {
        // Drops the shared instance after dismissing it, then calls close once and clears the
        // listener so close cannot repeat.
        if (menuItems != null) menuItems = null;
        if (instance != null) { instance.dismiss(); instance = null; }
        if (this.listener != null) { this.listener.close(); this.listener = null; }
    }

    /**
     * Maps a certificate fingerprint to one of five fixed labels by exact match, else a generic
     * label, then appends the raw value; null gets the generic label followed by "null".
     */
    private String getSignLabel(String sign) {
        StringBuilder cp = new StringBuilder();
        if (sign != null && sign.equals("E6:77:F6:DB:5E:1D:63:EB:B1:A8:58:7B:C2:DB:8F:F0:D7:E7:E4:0B")) {
            cp.append("星河签名：");
        } else if (sign != null && sign.equals("5A:E4:A8:67:81:74:9E:1C:34:6D:95:2D:CF:48:F4:02:56:29:A6:EA")) {
            cp.append("青松签名：");
        } else if (sign != null && sign.equals("F8:86:9C:BE:CC:D8:10:EE:39:74:64:0E:17:82:D2:08:5C:88:4E:27")) {
            cp.append("明月签名：");
        } else if (sign != null && sign.equals("D3:3E:62:CA:48:74:B9:3A:16:A8:7C:5A:C6:6D:00:97:9D:6E:F7:62")) {
            cp.append("远山签名：");
        } else if (sign != null && sign.equals("4A:7C:6A:ED:2F:45:11:AD:55:A6:34:9D:07:A5:27:80:35:98:7C:AC")) {
            cp.append("谷歌签名：");
        } else {
            cp.append("其他签名：");
        }
        cp.append(sign);
        return cp.toString();
    }

    /**
     * Sliding window: each call shifts the array left and stores the current uptime last, so slot
     * 0 holds the fifth-latest tap. The dialog opens when that tap is at most 2000 ms old; e.g.
     * taps at 10000, 10300, 10600, 10900 and 11200 give 10000 >= 9200. The reset keeps a sixth
     * quick tap from reopening it. Exceptions are swallowed.
     */
    private void showDebugDialog() {
        try {
            // 5次快速点击 > 调试弹窗
            System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.length - 1);
            clickTimestamps[clickTimestamps.length - 1] = SystemClock.uptimeMillis();

            if (clickTimestamps[0] >= (SystemClock.uptimeMillis() - 2000)) {
                clickTimestamps = new long[maxClickCount];
                String info = this.buildDeviceInfo(activity);
                PromptDialog dialog = new PromptDialog(activity);
                dialog.setPromptText(info)
                        .setLeftBtnText(activity.getString(R.string.nb_copy))
                        .setRightBtnText(activity.getString(R.string.nb_send))
                        .setViewWidth(320).setViewHeight(300)
                        .setDialogClickListener(new PromptDialog.onLister() {
                            @Override
                            public void liftBtnCallback() {
                                NBUtils.copyToClipboard(activity, info);
                            }
                            @Override
                            public void rightBtnCallback() {
                                NBUtils.shareText(activity, info);
                            }
                        }).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lists the common request parameters except sign and cmtoken, in the map's iteration order,
     * then the hosts, version, version code and labelled APK SHA-1, one key=value per line.
     */
    private String buildDeviceInfo(Context mContext) {
        StringBuilder builder = new StringBuilder();
        Map<String, String> paramMap = BelsaNoCore.addCommonParams(new HashMap<>());
        paramMap.remove("sign");
        paramMap.remove("cmtoken");
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        builder.append("API_HOST").append("=").append(ConstNB.API_HOST).append("\n");
        builder.append("EVENT_HOST").append("=").append(ConstNB.EVENT_HOST).append("\n");

        builder.append("app_Version").append("=").append(NBUtils.getVersion(mContext)).append("\n");
        builder.append("app_VersionCode").append("=").append(NBUtils.getVersionCode(mContext)).append("\n");
        builder.append("apk_SHA1").append("=").append(this.getSignLabel(NBUtils.getApkSha1(mContext))).append("\n");
        return builder.toString();
    }

    /**
     * Acts only for request code 1000000 while a multi-file callback is pending. A cancelled
     * result sends null; clip items fill the array, but a non-null data string replaces them with
     * its single URI. The callback is cleared after one delivery.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1000000 || this.filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            }
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        this.filePathCallback.onReceiveValue(results);
        this.filePathCallback = null;
    }

    /**
     * Bad indexes or a missing adapter are logged, not thrown.
     */
    protected void hideRedPoint(int position) {
        try {
            ((MenuItem) this.menuItems.get(position)).setShowRedPoint(false);
            this.menuAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "hideRed error: " + e);
        }
    }

    protected void showRedPoint(int position) {
        try {
            ((MenuItem) this.menuItems.get(position)).setShowRedPoint(true);
            this.menuAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "showRed error: " + e);
        }
    }

    /**
     * Window features are set before initView calls setContentView, as Android requires; the
     * listener and menu are stored first so setupListClick has items and onReady can fire.
     */
    public void setMenu(List menu, LeftDialogListener listener) {
        this.setupWindow();
        this.listener = listener;
        this.menuItems = menu;
        this.findSelectedIndex();

        this.initView(); // 初始化视图
    }

    /**
     * A null web view or URL shows a toast and loads nothing.
     */
    private void loadUrlSafely(WebView webView, String url) {
        if (webView == null || url == null) {
            ToastUtil.showLongToastCenter("loadUrl err");
            return;
        }
        webView.loadUrl(url);
    }

    // 处理文件选择结果
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000000 matches openFileChooser. The multi-file callback from
        // onShowFileChooser takes precedence; the single-Uri callback gets a value only for a
        // successful pick, yet is cleared either way. Exceptions become a toast.
        if (this.activity == null || this.webView == null) return;
        if (requestCode != 1000000) return;
        try {
            if (this.uploadCallback == null && this.filePathCallback == null) return;
            Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
            if (this.filePathCallback != null) { // 处理多选文件(方式1)
                this.handleFileChooserResult(requestCode, resultCode, data);
                return;
            }
            // 处理添加图片(方式2)
            if (this.uploadCallback != null) {
                if (result != null) this.uploadCallback.onReceiveValue(result);
                this.uploadCallback = null;
            }
        } catch (Exception e) {
            ToastUtil.showShortToastCenter("Error occurred during image upload");
        }
    }

    /**
     * Opens a system chooser for images with multiple selection allowed, narrowed by the page's
     * accept types; the result comes back under request code 1000000.
     */
    private void openFileChooser(String[] acceptTypes) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("image/*");
        intent.putExtra("android.intent.extra.MIME_TYPES", acceptTypes);
        this.activity.startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 1000000);
    }

    /**
     * Simulates a tap so the item click listener runs. getChildAt expects an index among the
     * visible children, hence the offset; e.g. position 7 with first visible 5 reads child 2. If
     * that row is not laid out, the click is still sent with a null view.
     */
    private void clickListItem(ListView listView, int position) {
        if (listView == null) {
            Log.e(TAG, "ListView 为 null");
            return;
        }

        int listSize = listView.getCount();
        NBUtils.log(TAG, "ListView 大小: " + listSize + " ; 当前点击位置: " + position);

        // 验证 position 是否在有效范围内
        if (position >= 0 && position < listSize) {
            View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
            // 实际点击
            if (view != null) {
                long id = listView.getItemIdAtPosition(position);
                listView.performItemClick(view, position, id);
            } else {
                Log.e(TAG, "点击位置的视图未找到: " + position);
                listView.performItemClick(null, position, listView.getItemIdAtPosition(position));
            }
        } else {
            Log.e(TAG, "点击位置超出范围: " + position);
        }
    }

    /**
     * The row click loads the row's URL first; a non-empty url argument then replaces it before
     * the dialog is shown.
     */
    public void showAtPosition(String url, int position) {
        this.clickListItem(menuListView, position);
        if (url != null && !url.equals("")) {
            this.loadUrlSafely(webView, url);
        }
        this.show();
    }

    private void setupWebChromeClient(WebView mWebView) {
        this.setupWebViewClient(); // 初始化setupWebViewClient

        mWebView.setWebChromeClient(new WebChromeClient() {
            // Returning true means the request is handled here, so the stored callback must later
            // receive a value, null on cancel, through handleFileChooserResult.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                PassportLeftDialog.this.filePathCallback = filePathCallback;
                PassportLeftDialog.this.openFileChooser(fileChooserParams.getAcceptTypes());
                return true;
            }
        });
    }

    /**
     * Scans every item, so the last selected item and the last hidden_button item win; e.g.
     * selected flags at 1 and 3 with hidden_button at 4 give 3 and 4. With none selected,
     * selectedIndex keeps its earlier value.
     */
    private void findSelectedIndex() {
        for (int i = 0; i < this.menuItems.size(); i++) {
            if (((MenuItem) this.menuItems.get(i)).isSelected()) {
                this.selectedIndex = i;
            }
            if (((MenuItem) this.menuItems.get(i)).getAction().equals("hidden_button")) {
                this.hiddenButtonIndex = i;
            }
        }
    }

    /**
     * Wires the close button, web clients and list before onReady fires.
     */
    private void initView() {
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View menuView = layoutInflater.inflate(R.layout.passport_left_view, null);
        this.setContentView(menuView);
        menuListView = menuView.findViewById(R.id.menuListView);
        webView = menuView.findViewById(R.id.left_view_web);
        menuView.findViewById(R.id.imgClose).setOnClickListener(view -> this.dismiss());

        this.setupWebChromeClient(webView);
        this.setupListClick();

        // 左边框准备就绪
        if (this.listener != null) {
            this.listener.onReady();
        }
    }

    /**
     * The window is borderless, non-cancelable, fullscreen and transparent, anchored to the start
     * edge at 0,0: a 320 dp panel in landscape, full screen in portrait.
     */
    private void setupWindow() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        Objects.requireNonNull(this.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().getAttributes().windowAnimations = R.style.NB_AnimationLeftFade;
        this.getWindow().getDecorView().setPadding(0, 0, 1, 0);
        if (NBUtils.isLandscape(this.activity)) {// 横屏
            this.getWindow().setLayout(NBUtils.dpToPixels(this.activity, 320.0F), WindowManager.LayoutParams.MATCH_PARENT);
        } else { // 竖屏
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.START;
        params.x = 0;
        params.y = 0;
        this.getWindow().setAttributes(params);
    }


    /**
     * Skipped when no menu was given. A tap highlights the row and clears its red dot and the
     * float ball dots; the hidden row runs the debug tap counter instead of loading a URL.
     */
    private void setupListClick() {
        if (this.menuItems == null) return;
        this.menuAdapter = new PassportLeftAdapter(this.activity, this.menuItems);
        this.menuListView.setAdapter(this.menuAdapter);
        this.menuListView.setOnItemClickListener((adapterView, view, i, l) -> {
            this.menuAdapter.setSelectedPosition(i);
            hideRedPoint(i);
            // 隐藏悬浮球小红点
            FloatBallView.getInstance(this.activity).hideRedDots();

            // True,表示点击的是隐藏按钮
            if (this.hiddenButtonIndex == i) {
                this.showDebugDialog();
                return;
            }

            loadUrlSafely(webView, ((MenuItem) this.menuItems.get(i)).getUrl());
        });
    }

    /**
     * Links containing the account marker are inspected, with a missing login_type read as empty:
     * facebook or google starts a bind and is consumed; email with a non-empty username starts a
     * quick login, using the mail type for guest accounts and hiding guest login. All other cases
     * load through the default handler.
     */
    private void setupWebViewClient() {
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                pageLoaded = true;  // ✅ 页面加载完成，设置为 true
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                if (url.contains("belsano_n54rlxgs_third_account")) {
                    String queryParameter = Objects.toString(uri.getQueryParameter("login_type"), "");
                    if (queryParameter.equals("facebook") || queryParameter.equals("google")) {
                        PassportManager.getInstance().bindThirdLogin(queryParameter);
                        return true;
                    } else if (queryParameter.equals("email")) {
                        String username = uri.getQueryParameter("username");
                        String accountUid = PassportManager.getInstance().getLastLoginUser();
                        String cpUid = PassportManager.getInstance().getPhoneUid(accountUid);
                        String accountType = PassportManager.getInstance().getLoginType(cpUid);

                        boolean isGuest = accountType.equals(LoginType.GUEST_LOGIN.getProvider());
                        if (username != null && !username.equals("")) {
                            PassportManager.getInstance().quickLogin(accountUid, username,
                                    isGuest ? LoginType.MAIL_LOGIN.getProvider() : accountType);
                        }

                        if (isGuest) {
                            PassportManager.getInstance().setShowGuestLogin(false);
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        });
    }

    /**
     * Every dismiss reaches the listener, including those from the close button, back press and
     * resetInstance.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (this.listener != null) {
            this.listener.onDismiss();
        }
        this.isShowing = false;
    }

    protected void scrollToSelected() {
        this.clickListItem(menuListView, this.selectedIndex);
    }


    /**
     * The dialog is non-cancelable, so the base handler does not close it; the explicit dismiss
     * makes back always close the panel.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void show() {
        super.show(); // 显示对话框
        // onShow fires even when the activity check below fails.
        if (this.listener != null) {
            this.listener.onShow();
        }
        if (activity == null) { // 错误检查
            Log.e(TAG, "Display failed with error: activity == null, please check if initialization is not complete");
            return;
        }

        this.isShowing = true;

        // 根据屏幕方向设置窗口大小
        if (NBUtils.isLandscape(activity)) { // 为横屏时
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, activity.getResources().getDisplayMetrics());
            this.getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
        } else {  // 为竖屏时
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        // 页面未加载完成时，滚动到选中项
        if (!this.pageLoaded) { // False > 才滚动
            menuListView.post(() -> {
                menuListView.smoothScrollToPosition(this.selectedIndex); // 滚动到选中项
                // 延迟滚动到选中项
                menuListView.postDelayed(this::scrollToSelected, 300);
            });
        }
    }
}
