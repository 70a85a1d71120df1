/*
 * Singleton that drives the SDK session for one game activity. init checks the manifest keys,
 * shows the splash, gathers device info once the agreement is accepted and posts a game check;
 * afterInit then closes the splash, starts the online heartbeat and walks the version check and
 * notice until the SDK is marked initialized. Login confirmation stores uid and token, reports the
 * login and fetches system parameters, which rebuild the sidebar menu and floating ball. Payment,
 * role submission, logout and parameter fetches refuse to run until a uid is held. Lifecycle calls
 * are forwarded here, and destroy or finish stops the heartbeat and replaces the shared instance.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

import com.hjq.language.MultiLanguages;
import com.hjq.language.OnLanguageListener;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.progress.kaopiz.kprogresshud.KProgressHUD;
import com.belsano.ui.toast.ToastUtil;
import com.yanzhenjie.nohttp.download.DownloadListener;

import app.auth.CaptchaHelper;
import app.auth.ResultListener;
import menu.MenuItem;
import dialog.LoadingDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BelsaNoManager {
	/**
	 * Created by showSplash and dismissed by afterInit or by SplashTimeoutTask; both check that it
	 * exists and is still showing.
	 */
	Dialog splashDialog;
	/**
	 * Static so that other classes, such as ApkDownloadListener, can reach the host activity. It
	 * is set by init and keeps pointing at that activity after reset(true).
	 */
	static Activity activity;
	private static BelsaNoManager instance;
	
	/**
	 * initialized turns true only in onInitSuccess, at the end of the version and notice chain.
	 * payInProgress is set by pay and cleared by its failure path or by openPay.
	 */
	private boolean initialized = false,  // 是否已初始化
		payInProgress = false;  // 是否有支付请求正在进行中
	int retryCount = 0;
	
	boolean enabled = false, splashShown = false;
	int mode = 1;
	String tagX, tagY, loginConfig = "", tagW, channel = "";
	/**
	 * Read directly by checkVersion and checkNotice, so it must be non-null before afterInit runs.
	 */
	JSONObject config;
	
	private JSONObject sysParams;
	private String uid = "", channelOverride = "", extraData = "";
	protected String token = "";
	private String popTlNormal, popTl, popBlink, kefuUrl;
	private int kefuIndex;
	protected String gameVersion = "";
	/**
	 * These are filled by submitRoleInfo, where an empty value keeps the stored one, and
	 * reset(false) empties them all on logout.
	 */
	private String cpUid = "", serverId = "", serverName = "", roleId = "", roleName = "", roleLevel = "", roleCreateTime = "";
	private String sdkOrderId = "";
	private JSONObject orderData = null;
	/**
	 * Raw list of MenuItem objects rebuilt by loadSidebar with a trailing hidden_button entry;
	 * every read casts each element.
	 */
	private List menuItems = new ArrayList();
	
	/**
	 * startHeartbeat falls back to two minutes when this is zero.
	 */
	long refreshIntervalMs = 2 * 60 * 1000;  // 心跳间隔时间，单位毫秒
	private long lastRefreshTime = 0;
	private int realAuth = 0, payRealAuth = 0;
	private String raTips = "";
	private Timer heartbeatTimer = null;
	private TimerTask heartbeatTask = null;
	private NBResult pendingResult = null;
	/**
	 * menuReady is set when the left dialog reports onReady and cleared on close. pendingMenuOpen
	 * records an openMenu call made before then, so that onReady can open the menu.
	 */
	private boolean menuReady = false, pendingMenuOpen = false;

	/**
	 * stopHeartbeat nulls both timer and task, so a fresh Timer and TimerTask are always built
	 * here. A cancelled TimerTask cannot be scheduled again, and reusing one would throw.
	 */
	private void startHeartbeat() {
		stopHeartbeat();
		if (heartbeatTimer == null) {
			heartbeatTimer = new Timer(true);
		}
		if (heartbeatTask == null) {
			heartbeatTask = new TimerTask() {
				@Override public void run() {
					reportOnline();
				}
			};
		}
		// The first reportOnline runs 2000 ms after this call and then repeats at the interval on
		// the Timer's daemon thread. With the default 120000 ms, reports go out at about 2 s, 122
		// s and 242 s.
		heartbeatTimer.schedule(heartbeatTask, 2000, refreshIntervalMs == 0L ? 2 * 60 * 1000 : refreshIntervalMs);
	}

	private void stopHeartbeat() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
			heartbeatTask = null;
		}
	}

	/**
	 * Posts the device-start event with model, OS release and network type merged into the common
	 * parameters. The outcome is only logged and never retried; InitAgreeListener calls this.
	 */
	final void reportInit() {
		NBUtils.log("NB", "初始化事件");
		HashMap map = new HashMap();
		map.put("device_model", Build.MODEL);
		map.put("device_os", Build.VERSION.RELEASE);
		map.put("net_type", NBUtils.getNetworkType(activity));
		BelsaNoCore.getInstance().postRequest(ConstNB.EVENT_HOST + "/belsano/device-start", BelsaNoCore.addCommonParams(map), new ResultListener() {
			public void onSuccess(JSONObject response) {
				NBUtils.log("NB", "初始化事件:Success");
			}

			public void onFailure(JSONObject response) {
				NBUtils.log("NB", "初始化事件:Failed:" + response.toString());
			}
		});
	}

	private void reportLoginComplete() {
		NBUtils.log("NB", "登录完成事件");
		HashMap map = new HashMap();
		map.put("pf_uid", uid);
		BelsaNoCore.getInstance().postRequest(ConstNB.EVENT_HOST + "/belsano/user-login", BelsaNoCore.addCommonParams(map), new ResultListener() {

			public void onSuccess(JSONObject response) {
				NBUtils.log("NB", "登录完成事件:Success");
			}

			public void onFailure(JSONObject response) {
				NBUtils.log("NB", "登录完成事件:Failed:" + response.toString());
			}
		});
	}

	private void reportLogout() {
		NBUtils.log("NB", "注销帐号事件");
		HashMap map = new HashMap();
		map.put("pf_uid", uid);
		map.put("cp_uid", cpUid);
		BelsaNoCore.getInstance().postRequest(ConstNB.EVENT_HOST + "/belsano/user-logout", BelsaNoCore.addCommonParams(map), new ResultListener() {

			public void onSuccess(JSONObject response) {
				NBUtils.log("NB", "注销帐号事件:Success");
			}

			public void onFailure(JSONObject response) {
				NBUtils.log("NB", "注销帐号事件:Failed:" + response.toString());
			}
		});
	}

	/**
	 * Posts an ad event with the caller's type, rid and ecpm strings exactly as given; like the
	 * other report methods, it only logs success or failure.
	 */
	protected void reportAd(String eventType, String rid, String ecpm) {
		NBUtils.log("NB", "广告事件");
		HashMap map = new HashMap();
		map.put("event_type", eventType);
		map.put("rid", rid);
		map.put("ecpm", ecpm);
		BelsaNoCore.getInstance().postRequest(ConstNB.EVENT_HOST + "/belsano/iaa", BelsaNoCore.addCommonParams(map), new ResultListener() {

			public void onSuccess(JSONObject response) {
				NBUtils.log("NB", "广告事件:Success");
			}

			public void onFailure(JSONObject response) {
				NBUtils.log("NB", "广告事件:Failed:" + response.toString());
			}
		});
	}

	/**
	 * Heartbeat body run on the Timer thread. It sends whatever uid, cpUid, serverId and roleId
	 * hold at that moment, so before login they go out as empty strings.
	 */
	private void reportOnline() {
		NBUtils.log("NB", "游戏在线事件");
		HashMap map = new HashMap();
		map.put("pf_uid", uid);
		map.put("cp_uid", cpUid);
		map.put("server_id", serverId);
		map.put("role_id", roleId);
		map.put("net_type", NBUtils.getNetworkType(activity));
		BelsaNoCore.getInstance().postRequest(ConstNB.EVENT_HOST + "/belsano/game-online", BelsaNoCore.addCommonParams(map), new ResultListener() {

			public void onSuccess(JSONObject response) {
				NBUtils.log("NB", "游戏在线事件:Success");
			}

			public void onFailure(JSONObject response) {
				NBUtils.log("NB", "游戏在线事件:Failed:" + response.toString());
			}
		});
	}

	/**
	 * Needs a logged-in uid; without one it logs and returns without a request. fromHost is passed
	 * to loadSidebar: true rebuilds the whole menu (after login or a language change), and false
	 * only refreshes red points (when the menu is opened).
	 */
	private void fetchSysParams(boolean fromHost) {
		if (!isLoggedIn()) {
			NBUtils.log("NB", "!!!Sys:未正确执行login事件!!!");
			return;
		}
		Map map = new HashMap();
		map.put("uid", uid);
		map.put("token", token);
		map.put("game_id", ConstNB.GAME_ID);
		BelsaNoCore.getInstance().postRequest(ConstNB.API_HOST + "/platform/game/sys-param", BelsaNoCore.addCommonParams(map), new ResultListener() {

			public void onSuccess(JSONObject information) {
				sysParams = information.optJSONObject("data");
				if (sysParams == null) {
					// A reply without a data object is handled as a failure, which only logs it.
					onFailure(information);
					return;
				}
				try {
					popTlNormal = sysParams.optString("pop_tl_nomal");
					popTl = sysParams.optString("pop_tl");
					popBlink = sysParams.optString("pop_blink");
					// The pop fields are assigned before the sidebar is read. A missing sidebar
					// array throws here but leaves them updated for showFloatBall.
					loadSidebar(fromHost, sysParams.getJSONArray("sidebar"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				NBUtils.log("NB", "Sys:Success");
			}

			public void onFailure(JSONObject information) {
				NBUtils.log("NB", "Sys:Failed:" + information.toString());
			}
		});
	}

	
	/**
	 * Hands the menu to the left dialog. Its callbacks keep menuReady in step with the dialog and
	 * hide the floating ball while the menu is open, showing it again on dismiss.
	 */
	private void setupMenu(List menuItems) {
		PassportLeftDialog.getInstance(activity).setMenu(menuItems, new PassportLeftDialog.LeftDialogListener() {
			@Override
			public void onReady() {
				menuReady = true;
				// Completes an openMenu call that arrived before the dialog was ready by doing the
				// same steps as openMenu. It then clears the flag, so the deferred open runs once.
				if (pendingMenuOpen) {
					PassportLeftDialog.getInstance(activity).show();
					clearPopState();
					fetchSysParams(false);
					FloatBallView.getInstance(activity).hideRedDots();
					pendingMenuOpen = false;
				}
			}

			public void onShow() {
				if (ConstSDK.IS_OPEN_POP && isLoggedIn()) {
					FloatBallView.getInstance(activity).hideFloatView();
				}
			}

			public void onDismiss() {
				if (ConstSDK.IS_OPEN_POP && isLoggedIn()) {
					FloatBallView.getInstance(activity).revealFloatView();
				}
			}

			@Override
			public void close() {
				menuReady = false;
			}
		});
	}
	
	private void onMenuRefreshed() {
	}

	
	protected void setRealAuth(int realAuth) {
		this.realAuth = realAuth;
	}

	protected void setPayRealAuth(int payRealAuth) {
		this.payRealAuth = payRealAuth;
	}

	protected void setRaTips(String raTips) {
		this.raTips = raTips;
	}

	private BelsaNoManager() {
	}
	
	/**
	 * Lazily creates the single instance. reset(true) can replace it, so a reference kept across
	 * onDestroy or onFinish points at the old object.
	 */
	protected static synchronized BelsaNoManager getInstance() {
		if (instance == null) {
			synchronized (BelsaNoManager.class) {
				if (instance == null) {
					instance = new BelsaNoManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A call after init has succeeded only reports INIT_START. The context must be an Activity,
	 * because it is cast and stored. A missing GAME_ID or GAME_KEY ends with INIT_FAILED and a
	 * reason map before any UI is shown. Otherwise the splash and loading dialog appear, and once
	 * the agreement is accepted (at once if it already was) device info is gathered, code 103 is
	 * reported and the game check is posted.
	 */
	protected void init(Context context, final NBResult result) {
		if (initialized) {
			NBUtils.log("NB", "!!!重复初始化，什么也不做，直接返回!!!");
			result.onResult(NBResult.INIT_START, NBResult.DEFAULT_RESULT);
			return;
		}
		activity = (Activity) context;
		if (!NBUtils.isAllStringsNotEmpty(ConstNB.GAME_ID, ConstNB.GAME_KEY)) {
			Map<String, String> map = new HashMap<>();
			map.put("reason", activity.getString(R.string.nb_android_manifest_failed));
			result.onResult(NBResult.INIT_FAILED, map);
			return;
		}
		showSplash();
		LoadingDialog.getInstance().show(activity, "Loading...");
		BelsaNoCore.getInstance().init(activity);
		if (AgreementChecker.isAgreed(activity)) {
			fillDeviceInfo();
			result.onResult(103, NBResult.DEFAULT_RESULT);
			checkGame(result);
		} else {
			NBAG.getInstance().init(activity, new NBAG.onLister() {
				@Override
				public void agreeCallback() {
					fillDeviceInfo();
					result.onResult(103, NBResult.DEFAULT_RESULT);
					checkGame(result);
				}
			});
		}
		// A locale change to a different name refetches system parameters with fromHost true,
		// which rebuilds the sidebar in the new language; this happens only while a user is logged
		// in.
		MultiLanguages.setOnLanguageListener(new OnLanguageListener() {
			@Override
			public void onAppLocaleChange(Locale oldLocale, Locale newLocale) {
				Log.d("NB", "监听到应用切换了语种，旧语种：" + oldLocale + "，新语种：" + newLocale);
				if (!oldLocale.toString().equals(newLocale.toString())) {
					fetchSysParams(true);
				}
			}

			@Override
			public void onSystemLocaleChange(Locale oldLocale, Locale newLocale) { }
		});
	}
	
	/**
	 * Sizes the dialog to the display's full pixel width and height and makes it non-cancellable,
	 * so the back button cannot close it.
	 */
	private void showSplash() {
		if (!ConstSDK.IS_SPLASH_SCREEN) {  // 未开启闪屏时不显示
			return;
		}
		NBUtils.log("NB", "显示闪屏");
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		splashDialog = new Dialog(activity, R.style.FullScreen);
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		splashDialog.setContentView(R.layout.nb_splash);
		splashDialog.setCancelable(false);
		splashDialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);	
		splashDialog.show();
		
	}

	/**
	 * Posts the game check with only the common parameters; GameCheckCallback receives this
	 * manager and the caller's result.
	 */
	private void checkGame(NBResult result) {
		HashMap map = new HashMap();
		BelsaNoCore.getInstance().postRequest(ConstNB.API_HOST + "/game/check", BelsaNoCore.addCommonParams(map), new GameCheckCallback(this, result));
	}

	/**
	 * commit writes synchronously, so getProtocolVersion sees the new value at once.
	 * getProtocolVersion returns 1 when nothing is stored.
	 */
	private void saveProtocolVersion(int version) {
		SharedPreferences sp = activity.getSharedPreferences("protocolVersion", Context.MODE_PRIVATE);
		sp.edit().putInt("protocolVersion", version).commit();
	}

	final int getProtocolVersion() {
		SharedPreferences sp = activity.getSharedPreferences("protocolVersion", Context.MODE_PRIVATE);
		return sp.getInt("protocolVersion", 1);
	}

	protected void setChannelOverride(String channelOverride) {
		this.channelOverride = channelOverride;
	}

	/**
	 * Fills the static device identifiers in ConstSDK. This runs only after the agreement is
	 * accepted, either from init directly or from its agreement callback.
	 */
	private void fillDeviceInfo() {
		ConstSDK.IMEI_1 = NBUtils.getImei1(activity);
		ConstSDK.IMEI_2 = NBUtils.getImei2(activity);
		ConstSDK.MEID = NBUtils.getMeid(activity);
		ConstSDK.MAC_ID = NBUtils.getMAC(activity);
		ConstSDK.ANDROID_ID = NBUtils.getAndroidId(activity);
		ConstSDK.UUID = NBUtils.getUUID();
		ConstSDK.UDID = NBUtils.getSPUuid(activity);
		ConstSDK.UA = NBUtils.getUa(activity);
		ConstSDK.CHID = NBUtils.getCHID(activity);
	}

	/**
	 * Last step of the init chain, and every path ends in onInitSuccess. It is called at once when
	 * there is no notice or its type is unknown (a missing type reads as 0), and otherwise when
	 * the notice dialog is dismissed.
	 */
	private void checkNotice(NBResult result) {
		final JSONObject notice = config.optJSONObject("notice");
		if (notice == null) {
			onInitSuccess(result);
			return;
		}
		int type = notice.optInt("type");
		// Turns the two-character backslash-n sequences in the server text into real line breaks.
		String content = notice.optString("intro").replace("\\n", "\n");
		final String url = notice.optString("url");
		PromptDialog dialog;
		switch (type) {
			case 1: {
				// Type 1 with a URL gets an extra button to open it. Init still finishes through
				// the dismiss callback.
				if (url.length() > 0) {
					dialog = new PromptDialog(activity).setBackButtonCancelable(true).setTitleText(notice.optString("title")).setPromptText(content).setViewWidth(290)
							.setRightBtnText(activity.getString(R.string.nb_open_url)).setLeftBtnText(activity.getString(R.string.nb_dialog_ok)).setDialogClickListener(new PromptDialog.onLister() {
						
						public void dismissCallback() {
							onInitSuccess(result);
						}

						
						public void rightBtnCallback() {
							NBUtils.jumpUrl(activity, url, activity.getString(R.string.nb_err));
						}
					});
					break;
				} 
				dialog = new PromptDialog(activity).setBackButtonCancelable(true).setTitleText(notice.optString("title")).setPromptText(content).setViewWidth(290).setRightBtnText(activity.getString(R.string.nb_dialog_ok))
						.setDialogClickListener(new PromptDialog.onLister() {
					
					public void dismissCallback() {
						onInitSuccess(result);
					}
				});
				break;
			} 
			// Type 2 shows the URL itself after a fixed prompt, with ignore and open buttons.
			case 2: {
				dialog = new PromptDialog(activity).setBackButtonCancelable(true).setTitleText(notice.optString("title")).setPromptText(activity.getString(R.string.nb_please_see_webpage) + url).setViewWidth(290)
						.setLeftBtnText(activity.getString(R.string.nb_ignore)).setRightBtnText(activity.getString(R.string.nb_open_url)).setDialogClickListener(new PromptDialog.onLister() {
					
					public void dismissCallback() {
						onInitSuccess(result);
					}

					
					public void rightBtnCallback() {
						NBUtils.jumpUrl(activity, url, activity.getString(R.string.nb_err));
					}
				});
				break;
			} 
			default: {
				onInitSuccess(result);
				return;
			}
		}
		dialog.show();
	}

	/**
	 * Checks the installed version against min_ver and version from version_info. If
	 * compareVersion ranks min_ver above it, the update is forced: the dialog offers only an
	 * update button and the chain never reaches checkNotice. Otherwise, if version ranks above it,
	 * the update can be skipped. For example, installed 1.2 with min_ver 1.3 forces the update,
	 * while min_ver 1.0 with version 1.5 only offers it. up_method 1 downloads in-app, and any
	 * other value opens the URL.
	 */
	private void checkVersion(final NBResult result) {
		final JSONObject version = config.optJSONObject("version_info");
		if (version == null) {
			checkNotice(result);
			return;
		}
		String versionNow = NBUtils.getVersion(activity);
		String versionMin = version.optString("min_ver");
		final String versionLatest = version.optString("version");
		String content = version.optString("intro").replace("\\n", "\n");
		final int upMethod = version.optInt("up_method", 0);
		final String url = version.optString("url");

		if (NBUtils.compareVersion(versionMin, versionNow) > 0) {
			new PromptDialog(activity).setTitleText(activity.getString(R.string.nb_version_update)).setPromptText(content + "").setRightBtnText(activity.getString(R.string.nb_now_update)).setViewWidth(290)
					.setDialogClickListener(new PromptDialog.onLister() {

				
				public void rightBtnCallback() {
					if (upMethod == 1) {
						downloadApk(url, versionLatest);
					} else {
						NBUtils.jumpUrl(activity, url, activity.getString(R.string.nb_version_update_failed));
					}
				}
				@Override
				public void liftBtnCallback() { }
			}).show();
		} else if (NBUtils.compareVersion(versionLatest, versionNow) > 0) {
			new PromptDialog(activity).setTitleText(activity.getString(R.string.nb_version_update)).setPromptText(content + "").setLeftBtnText(activity.getString(R.string.nb_skip_update))
					.setRightBtnText(activity.getString(R.string.nb_now_update)).setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
				
				public void liftBtnCallback() {
					checkNotice(result);
				}

				
				public void rightBtnCallback() {
					// The in-app download does not continue to checkNotice, because a finished
					// download exits the app; the browser path does continue.
					if (upMethod == 1) {
						downloadApk(url, versionLatest);
					} else {
						NBUtils.jumpUrl(activity, url, activity.getString(R.string.nb_version_update_failed));
						checkNotice(result);
					}
				}
			}).show();
		} else {
			checkNotice(result);
		}
	}

	/**
	 * Saves into a belsano folder under external storage as the bundle id plus _v and the new
	 * version; for example, version 2.1 gives <bundle>_v2.1.apk. The HUD is a 0 to 100 bar that
	 * the user cannot cancel, and ApkDownloadListener drives it.
	 */
	private void downloadApk(String url, String versionNew) {
		String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/belsano/";
		String fileName = NBUtils.getBundleID(activity) + "_v" + versionNew + ".apk";
		KProgressHUD hud = KProgressHUD.create(activity).setStyle(KProgressHUD.Style.BAR_DETERMINATE).setDimAmount(0.5F).setMaxProgress(100).setCancellable(false);
		DownloadListener downloadListener = new ApkDownloadListener(this, hud, url, versionNew, saveDir, fileName);
		BelsaNoCore.getInstance().download(url, saveDir, fileName, downloadListener, false);
	}

	/**
	 * Falls back to the built-in guest tip when the server message is null or empty. The bind
	 * button opens the person-info page in bind mode.
	 */
	private void showGuestPayPrompt(String errMsg) {
		final String tipMsg = errMsg != null && !errMsg.equals("") ? errMsg : activity.getString(R.string.nb_guest_pay_tip);
		new PromptDialog(activity).setBackButtonCancelable(true).setPromptText(tipMsg).setRightBtnText(activity.getString(R.string.nb_guest_bind)).setLeftBtnText(activity.getString(R.string.nb_cancel))
				.setViewWidth(290).setDialogClickListener(new PromptDialog.onLister() {
			
			public void rightBtnCallback() {
				getInstance().bindThirdAccount();
			}
		}).show();
	}

	protected void setPayInProgress(boolean payInProgress) {
		this.payInProgress = payInProgress;
	}

	/**
	 * Appends URL-encoded key=value pairs to url without adding a separator, so url must already
	 * end where a parameter can follow. Keys come from addCommonParams(data) when isNB is true,
	 * but values are always read from data, and keys with no value there are skipped. Each pair
	 * goes in front of the earlier ones and ends with &, so keys met in the order a=1, b=2 give
	 * url + b=2&a=1&. Any exception stops the loop and returns what was built so far.
	 */
	protected String buildAuthUrl(String url, boolean isNB, HashMap data) {
		String arguments = "";
		try {
			Set set;
			if (isNB) {
				set = BelsaNoCore.addCommonParams(data).keySet();
			} else {
				set = data.keySet();
			}
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String value = (String) data.get(key);
				if (value == null) {
					continue;
				}
				arguments = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&" + arguments;
			}
		} catch (Exception e) { }
		return url + arguments;
	}

	/**
	 * true stops the heartbeat and installs a new singleton for later getInstance calls, while
	 * this object keeps its own fields. false clears only the login and role fields and
	 * lastRefreshTime, leaving extraData, sysParams, the menu and the pop fields as they are.
	 */
	private void reset(boolean resetAll) {
		if (resetAll) {
			// 在这里关闭心跳定时器
			stopHeartbeat();
			// 重建单例以恢复初始状态
			this.instance = new BelsaNoManager();
		} else {
			this.uid = "";
			this.token = "";
			this.cpUid = "";
			this.serverId = "";
			this.serverName = "";
			this.roleId = "";
			this.roleName = "";
			this.roleLevel = "";
			this.roleCreateTime = "";
			this.lastRefreshTime = 0;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NBUtils.log("NB", "生命周期及相关：onActivityResult");
		PassportLeftDialog.getInstance(activity).handleActivityResult(requestCode, resultCode, data);
	}
	
	protected void onAttachedToWindow() {
		NBUtils.log("NB", "生命周期及相关：onAttachedToWindow");
	}
	
	/**
	 * While logged in, the floating ball is destroyed and shown again, and an open menu is
	 * dismissed and reshown, so both are laid out for the new configuration.
	 */
	protected void onConfigurationChanged(Configuration newConfig) {
		NBUtils.log("NB", "生命周期及相关：onConfigurationChanged");
		if (isLoggedIn()) {
			FloatBallView.getInstance(activity).onConfigurationChanged(newConfig);
			FloatBallView.getInstance(activity).destroy();
			showFloatBall();
			if (PassportLeftDialog.getInstance(activity).isShowing) {
				PassportLeftDialog.getInstance(activity).dismiss();
				PassportLeftDialog.getInstance(activity).show();
			}
		}
		if (activity != null) {
			NBAG.getInstance().handleConfigChange(newConfig);
		}
	}
	
	/**
	 * reset(true) stops the heartbeat and swaps in a fresh instance. The ball is destroyed through
	 * the activity still held in the static field.
	 */
	protected void onDestroy() {
		NBUtils.log("NB", "生命周期：onDestroy");
		
		this.reset(true);
		// the captcha is built again on the next activity that asks for one
		CaptchaHelper.geetestUtils = null;
		
		if (ConstSDK.IS_OPEN_POP) {
			FloatBallView.getInstance(activity).destroy();
		}
	}
	
	protected void onFinish() {
		NBUtils.log("NB", "生命周期及相关：finish");
		
		this.reset(true);
		
		if (ConstSDK.IS_OPEN_POP) {
			FloatBallView.getInstance(activity).destroy();
		}
	}

	private void clearPopState() { }

		
	/**
	 * Returns the position of the first person-info item. With no such item it returns the list
	 * size, and with an empty list it returns 0; for example [home, person-info, kefu] gives 1 and
	 * [home, kefu] gives 2.
	 */
	protected int findPersonInfoIndex() {
		int index = 0;
		if (menuItems.size() > 0) {
			for (Iterator iterator = menuItems.iterator(); iterator.hasNext();) {
				MenuItem menuItem = (MenuItem) iterator.next();
				if (menuItem.getKeyword().equals("person-info")) {
					break;
				} else {
					index++;
				}
			}
		}
		return index;
	}

	
	/**
	 * Clears the menu and tears down the dialog and ball only when the pop UI is enabled; the
	 * login state and the heartbeat are left running.
	 */
	protected void onGameExit() {
		NBUtils.log("NB", "退出游戏事件");
		
		if (ConstSDK.IS_OPEN_POP) {
			if (menuItems != null) {
				menuItems.clear();
			}
			PassportLeftDialog.getInstance(activity).resetInstance();
			FloatBallView.getInstance(activity).destroy();
		}
	}
	
	protected void onNewIntent(Intent intent) {
		NBUtils.log("NB", "生命周期及相关：onNewIntent");
	}
	
	protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		NBUtils.log("NB", "生命周期及相关：onRequestPermissionsResult");
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		NBUtils.log("NB", "生命周期及相关：onSaveInstanceState");
	}
	
	protected void onWindowFocusChanged(boolean hasFocus) {
		NBUtils.log("NB", "生命周期及相关：onWindowFocusChanged");
	}
	
	/**
	 * The ball is hidden while paused. onResume brings it back only if the menu is not showing,
	 * because the open menu keeps the ball hidden itself.
	 */
	protected void onPause() {
		NBUtils.log("NB", "生命周期：onPause");
		if (ConstSDK.IS_OPEN_POP && isLoggedIn()) {
			FloatBallView.getInstance(activity).hideFloatView();
		}
	}
	
	protected void onRestart() {
		NBUtils.log("NB", "生命周期：onRestart");
	}
	
	protected void onResume() {
		NBUtils.log("NB", "生命周期：onResume");
		if (ConstSDK.IS_OPEN_POP && isLoggedIn() && !PassportLeftDialog.getInstance(activity).isShowing) {
			FloatBallView.getInstance(activity).revealFloatView();
		}
	}
	
	protected void onStart() {
		NBUtils.log("NB", "生命周期：onStart");
	}
	
	protected void onStop() {
		NBUtils.log("NB", "生命周期：onStop");
	}
	
		
	/**
	 * Opens the left menu at the person-info position, using that entry's URL with the
	 * bind_third_account flag appended.
	 */
	protected void bindThirdAccount() {
		PassportLeftDialog.getInstance(activity).showAtPosition(getPersonInfoUrl() + "&bind_third_account=1", findPersonInfoIndex());
	}
	
	/**
	 * Reports LOGIN_START only once initialized; before that it shows a toast and reports
	 * LOGIN_FAILED.
	 */
	protected void checkBeforeLogin(NBResult result) {
		NBUtils.log("NB", "loginBefore开始");
		if (!initialized) {
			ToastUtil.showShortToastCenter(activity.getString(R.string.nb_toast_init_err));
			result.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
		} else {
			result.onResult(NBResult.LOGIN_START, NBResult.DEFAULT_RESULT);
		}
	}

	/**
	 * The only place where initialized turns true. This unlocks checkBeforeLogin and makes later
	 * init calls return early.
	 */
	private void onInitSuccess(NBResult result) {
		this.initialized = true;
		result.onResult(NBResult.INIT_SUCCESS, NBResult.DEFAULT_RESULT);
	}

	/**
	 * Closes the splash if it is still up and starts the heartbeat, which begins before any login,
	 * so early reports carry empty ids. It then begins the version, notice and init-success chain.
	 */
	protected void afterInit(NBResult result) {
		NBUtils.log("NB", "initAfter开始");
		if (splashDialog != null && splashDialog.isShowing()) {
			NBUtils.log("NB", "闪屏关闭");
			splashDialog.dismiss();
		}
		startHeartbeat();
		this.checkVersion(result);
	}

	private void returnUserInfo(NBResult result) {
		Map info = new HashMap();
		info.put("uid", uid);
		info.put("token", token);
		info.put("extra", extraData);
		result.onResult(NBResult.LOGIN_SUCCESS, info);
	}
	
	/**
	 * Confirms a login with the server, and a nonzero server field is a refusal shown in a dialog.
	 * On success, uid and token must both be non-empty. Then the login is reported, system
	 * parameters are fetched (which needs uid set, as isLoggedIn checks it), the real-name fields
	 * are stored, and uid, token and extra are returned with LOGIN_SUCCESS.
	 */
	protected void loginAfter(Map data, NBResult result) {
		NBUtils.log("NB", "loginAfter开始:" + data.toString());
		pendingResult = result;
		BelsaNoCore.getInstance().postRequest(ConstNB.API_HOST + "/user/login", BelsaNoCore.addCommonParams(data), new ResultListener() {

			public void onSuccess(JSONObject information) {
				LoadingDialog.getInstance().dismiss();
				NBUtils.log("NB", "登录确认:Success");
				JSONObject userData = information.optJSONObject("data");
				if (userData == null) {
					onFailure(information);
					return;
				}
				String msg = userData.optString("msg");
				if (userData.optInt("server") != 0) {
					if (msg.equals("")) {
						msg = activity.getString(R.string.nb_msg_server_err);
					}
					new PromptDialog(activity).setPromptText(msg).setRightBtnText(activity.getString(R.string.nb_dialog_ok)).setViewWidth(290).setDialogClickListener(null).show();
					result.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
				} else {
					if (msg.length() > 0) {
						ToastUtil.showShortToastCenter(msg);
					}
					// These are stored before the emptiness check below.
					uid = userData.optString("uid");
					token = userData.optString("token");
					extraData = userData.optString("extra");
					if (uid == null || uid.equals("") || token == null || token.equals("")) {
						ToastUtil.showShortToastCenter(activity.getString(R.string.nb_toast_login_failed));
						NBUtils.log("NB", "登录确认:Failed:" + information.toString());
						result.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
						return;
					}
					reportLoginComplete();
					fetchSysParams(true);
					setRaTips(userData.optString("ra_tips"));
					setRealAuth(userData.optInt("real_auth"));
					returnUserInfo(result);
				}
			}

			public void onFailure(JSONObject information) {
				LoadingDialog.getInstance().dismiss();
				NBUtils.log("NB", "登录确认:Failed:" + information.toString());
				result.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
			}
		});
	}

	
	/**
	 * If the dialog is not ready yet, the request is remembered and carried out later by
	 * setupMenu's onReady.
	 */
	protected void openMenu() {
		if (this.menuReady) {
			PassportLeftDialog.getInstance(activity).show();
			clearPopState();
			// A fetch with fromHost false only updates red points and does not rebuild the menu.
			fetchSysParams(false);
			FloatBallView.getInstance(activity).hideRedDots();
		} else {
			ToastUtil.showLongToastCenter("Initializing...");
			this.pendingMenuOpen = true;
		}
	}
	
	/**
	 * Does nothing unless the pop UI is enabled. With execute false, it marks red points on items
	 * whose red_point is exactly "1". With execute true, it rebuilds menuItems, signing each URL
	 * with uid, token and sdk_ver through buildAuthUrl, and if any item was added, the dialog and
	 * ball are rebuilt and the new menu is attached.
	 */
	private void loadSidebar(boolean execute, JSONArray menuList) {
		if (menuList != null && ConstSDK.IS_OPEN_POP) {
			if (!execute) {
				for (int i = 0; i < menuList.length(); i++) {
					try {
						JSONObject result = menuList.getJSONObject(i);
						if (result.optString("red_point").equals("1")) {
							PassportLeftDialog.getInstance(activity).showRedPoint(i);
						}
					} catch (Exception e) { }
				}
			} else {
				try {
					if (menuItems != null) {
						menuItems.clear();
					}
					HashMap map = new HashMap();
					map.put("uid", getUid());
					map.put("token", getToken());
					map.put("sdk_ver", ConstNB.VERSION);
					int menuLength = menuList.length();
					for (int i = 0; i < menuLength; i++) {
						JSONObject menu = menuList.getJSONObject(i);
						String keyword = menu.optString("keyword");
						String url = buildAuthUrl(menu.optString("url"), true, map);
						// For kefu, the index and a second URL carrying close=ok are kept for
						// getKefuIndex and getKefuUrl. close is removed right away so that later
						// items do not carry it.
						if (keyword.equals("kefu")) {
							String baseUrl = menu.optString("url");
							url = buildAuthUrl(baseUrl, true, map);
							kefuIndex = i;
							map.put("close", "ok");
							kefuUrl = buildAuthUrl(baseUrl, true, map);
							map.remove("close");
						}
						// The red point is on for any value other than "0", including a missing
						// one, while default needs exactly "1".
						menuItems.add(new MenuItem(keyword, url, menu.optString("icon"), menu.optString("target"),
								!menu.optString("red_point").equals("0"), menu.optString("desc"), menu.optString("default").equals("1")));
						// 最后一项之后追加隐藏按钮
						if ((i + 1) == menuLength) {
							menuItems.add(new MenuItem("hidden_button", "", "", "", false, "", false));
						}
					}
				} catch (Exception e) { }
				// Items added before an exception still count here, so a partly parsed list is
				// shown. An empty server list adds no hidden entry and skips the rebuild.
				if (menuItems != null && menuItems.size() > 0) {
					PassportLeftDialog.getInstance(activity).resetInstance();
					FloatBallView.getInstance(activity).destroy();
					// showFloatBall reads the pop fields, which fetchSysParams sets before calling
					// here.
					showFloatBall();
					setupMenu(menuItems);
					onMenuRefreshed();
				}
			}
		}
	}

	
	protected String getChannel() {
		return channel;
	}
	
	/**
	 * Returns an empty string when no person-info item exists.
	 */
	protected String getPersonInfoUrl() {
		if (menuItems.size() > 0) {
			Iterator iterator = menuItems.iterator();
			MenuItem item;
			for (;iterator.hasNext();) {
				item = (MenuItem) iterator.next();
				if (item.getKeyword().equals("person-info")) {
					return item.getUrl();
				}
			}
		}
		return "";
	}
	
	protected String getPopTl() {
		return popTl;
	}
	
	protected String getPopTlNormal() {
		return popTlNormal;
	}
	
	protected String getRoleCreateTime() {
		return roleCreateTime;
	}
	
	protected String getRoleId() {
		return roleId;
	}
	
	protected String getRoleLevel() {
		return roleLevel;
	}
	
	protected String getRoleName() {
		return roleName;
	}
	
	protected String getServerId() {
		return serverId;
	}
	
	protected String getServerName() {
		return serverName;
	}
	
	protected int getKefuIndex() {
		return kefuIndex;
	}
	
	protected String getKefuUrl() {
		return kefuUrl;
	}
	
	protected String getToken() {
		return token;
	}
	
	protected String getUid() {
		return uid;
	}
	
	/**
	 * Alias of getToken. getCmUid mirrors getUid, getPfid returns channel and getTimestamp returns
	 * roleCreateTime.
	 */
	protected String getCmToken() {
		return token;
	}
	
	protected String getCmUid() {
		return uid;
	}
	
	protected String getPfid() {
		return channel;
	}
	
	protected String getTimestamp() {
		return roleCreateTime;
	}
	
	protected boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Being logged in means holding a non-empty uid; the token is not checked.
	 */
	protected boolean isLoggedIn() {
		return uid != null && !uid.equals("");
	}
	
	protected boolean isPayInProgress() {
		return payInProgress;
	}

	// 是否有游戏CP上传的服务信息，目前仅判断服务ID和角色ID两项
	protected boolean hasServerAndRole() {
		return serverId != null && !serverId.equals("") && roleId != null && !roleId.equals("");
	}
	
	/**
	 * Reports the logout before clearing the ids, so the event still carries uid and cpUid. The
	 * heartbeat keeps running afterwards with empty ids.
	 */
	protected void logout() {
		NBUtils.log("NB", "注销帐号事件");
		if (!isLoggedIn()) {
			NBUtils.log("NB", "!!!logout:未正确执行login事件!!!");
			return;
		}
		
		reportLogout();
		this.reset(false);
		
		if (ConstSDK.IS_OPEN_POP) {
			if (menuItems != null) {
				menuItems.clear();
			}
			PassportLeftDialog.getInstance(activity).resetInstance();
			FloatBallView.getInstance(activity).destroy();
		}
	}

	/**
	 * Runs only when the pop UI is on and a user is logged in. A click opens the menu and
	 * refreshes red points, as openMenu does.
	 */
	private void showFloatBall() {
		if (ConstSDK.IS_OPEN_POP) {
			if (isLoggedIn()) {
				FloatBallView.getInstance(activity).display(getPopTlNormal(), getPopTl(), new FloatBallView.FloatBallListener() {
					@Override
					public void onShow() {
						FloatBallView.getInstance(activity).hideFloatView();
					}

					@Override
					public void onBallClick() {
						FloatBallView.FloatBallListener.super.onBallClick();
						PassportLeftDialog.getInstance(activity).show();
						clearPopState();
						fetchSysParams(false);
						FloatBallView.getInstance(activity).hideRedDots();
					}
				});
			}
		}
	}

	/**
	 * Refuses without login, server and role, or while another order is pending. payInProgress is
	 * set before the request and cleared on failure or in openPay. A failure with code 412 shows
	 * the guest-binding prompt and reports NB_PAY_GUEST, and any other failure shows the server
	 * message and reports PAY_ORDER_FAILED.
	 */
	protected void pay(NBPayInfo info, NBResult result) {
		NBUtils.log("NB", "创建订单中，请稍等...");
		pendingResult = result;
		// 如果没有登录帐号或没有填写服务信息，则不允许支付
		if (!isLoggedIn() || !hasServerAndRole()) {
			NBUtils.log("NB", "!!!支付前需要先登录帐号并选择Server和Role!!!");
			result.onResult(NBResult.PAY_ORDER_FAILED, NBResult.DEFAULT_RESULT);
			return;
		}
		// 如果此时已经有支付请求正在进行了，则直接返回，不允许支付
		if (isPayInProgress()) {
			NBUtils.log("NB", "!!!已有支付请求正在进行，什么也不做，直接返回!!!");
			result.onResult(NBResult.PAY_ORDER_FAILED, NBResult.DEFAULT_RESULT);
			return;
		}
		setPayInProgress(true);

		HashMap map = new HashMap();
		map.put("cp_order_id", info.getCpOrderId());
		map.put("order_amount", info.getOrderAmount() + "");
		map.put("goods_id", info.getGoodsId());
		map.put("goods_name", info.getGoodsName());
		map.put("cp_extra", info.getCpExtra());
		map.put("sdk_extra", info.getSdkExtra());
		map.put("server_id", serverId);
		map.put("role_id", roleId);
		map.put("pf_uid", uid);
		map.put("cp_uid", cpUid);
		BelsaNoCore.getInstance().postRequest(ConstNB.API_HOST + "/pay/order", BelsaNoCore.addCommonParams(map), new ResultListener() {

			public void onSuccess(JSONObject information) {
				LoadingDialog.getInstance().dismiss();
				orderData = information.optJSONObject("data");
				// A missing data object or an empty sdk_order_id is treated as a failure.
				sdkOrderId = orderData == null ? null : orderData.optString("sdk_order_id");
				if (sdkOrderId == null || sdkOrderId.equals("")) {
					NBUtils.log("NB", "创建订单出错:" + information.toString());
					onFailure(information);
					return;
				}
				NBUtils.log("NB", "创建订单成功:" + information.toString());
				setRaTips(orderData.optString("ra_tips"));
				setPayRealAuth(orderData.optInt("real_auth"));
				openPay(result, info);
			}

			public void onFailure(JSONObject information) {
				LoadingDialog.getInstance().dismiss();
				NBUtils.log("NB", "创建订单失败:" + information.toString());
				setPayInProgress(false);
				String msg = information.optString("msg");
				int code = information.optInt("code");
				int ret = NBResult.NB_PAY_GUEST;
				if (code == 412) {
					showGuestPayPrompt(msg);
				} else {
					ToastUtil.showShortToastCenter(msg);
					ret = NBResult.PAY_ORDER_FAILED;
				}
				result.onResult(ret, NBResult.DEFAULT_RESULT);
			}
		});
	}

	/**
	 * Needs the orderData stored by pay. With no pay methods in the order, the order id, amount
	 * and platform goods id go back to the game as PAY_ORDER_SUCCESS; otherwise NBPay shows the
	 * pay dialog. payInProgress is cleared as soon as the dialog is shown, not when payment
	 * completes.
	 */
	protected void openPay(NBResult result, NBPayInfo info) {
		if (orderData.optJSONArray("pay") == null || orderData.optJSONArray("pay").length() == 0) {
			Map order = new HashMap();
			order.put("sdkOrderId", sdkOrderId);
			order.put("sdkOrderAmount", orderData.optString("sdk_order_amount"));
			order.put("sdkGoodsId", orderData.optString("pf_goods_id"));
			result.onResult(NBResult.PAY_ORDER_SUCCESS, order);
		} else {
			int screenOrientation;
			try {
				// 按当前横竖屏固定屏幕方向，并记下原方向
				ActivityInfo ai = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
				// The orientation declared for the activity is handed to NBPay after the screen is
				// locked to its current orientation. If anything in this block throws, NBPay is
				// built without it.
				screenOrientation = ai.screenOrientation;
				activity.setRequestedOrientation(NBUtils.isLandscape(activity) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				new NBPay(activity, info, orderData, result, screenOrientation).showPayDialog();
			} catch (Exception e) {
				new NBPay(activity, info, orderData, result).showPayDialog();
			}
		}
		setPayInProgress(false);
	}
		
	/**
	 * Needs login, and null or empty values keep the stored ones. For example, data holding only
	 * roleLevel "12" changes the level and resends the other stored fields unchanged under the
	 * given type.
	 */
	protected void submitRoleInfo(NBServerRoleSubmitTypes type, Map data) {
		if (!this.isLoggedIn()) {
			NBUtils.log("NB", "!!!server:未正确执行login事件!!!");
			return;
		}
		// 传入为空的参数保留之前保存的值
		String cpUid = (String) data.get("cpUid");
		String serverId = (String) data.get("serverId");
		String serverName = (String) data.get("serverName");
		String roleId = (String) data.get("roleId");
		String roleName = (String) data.get("roleName");
		String roleLevel = (String) data.get("roleLevel");
		String roleCreateTime = (String) data.get("roleCreateTime");
		if (cpUid != null && !cpUid.equals("")) this.cpUid = cpUid;
		if (serverId != null && !serverId.equals("")) this.serverId = serverId;
		if (serverName != null && !serverName.equals("")) this.serverName = serverName;
		if (roleId != null && !roleId.equals("")) this.roleId = roleId;
		if (roleName != null && !roleName.equals("")) this.roleName = roleName;
		if (roleLevel != null && !roleLevel.equals("")) this.roleLevel = roleLevel;
		if (roleCreateTime != null && !roleCreateTime.equals("")) this.roleCreateTime = roleCreateTime;
		this.reportServerRole(type);
	}
	
	private void reportServerRole(final NBServerRoleSubmitTypes type) {
		NBUtils.log("NB", "ServerAndRole事件");
		HashMap map = new HashMap();
		map.put("submit_type", type.getName());
		map.put("server_id", serverId);
		map.put("server_name", serverName);
		map.put("role_id", roleId);
		map.put("role_name", roleName);
		map.put("role_level", roleLevel);
		map.put("role_time", roleCreateTime);
		map.put("pf_uid", uid);
		map.put("cp_uid", cpUid);
		BelsaNoCore.getInstance().postRequest(ConstNB.EVENT_HOST + "/belsano/server-role", BelsaNoCore.addCommonParams(map), new ResultListener() {

			public void onSuccess(JSONObject response) {
				NBUtils.log("NB", "ServerAndRole事件:" + type.getName() + ":Success");
			}

			public void onFailure(JSONObject response) {
				NBUtils.log("NB", "ServerAndRole事件:" + type.getName() + ":Failed:" + response.toString());
			}
		});
	}
}
