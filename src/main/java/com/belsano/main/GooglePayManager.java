/*
 * Drives in-app and subscription purchases through the Play Billing client, then confirms each
 * purchase with the backend. A purchase goes through pay, then queryPurchasesINAPP or
 * queryPurchasesSUBS, then googlePayCheck, then googlePay; the purchase listener built in
 * initBillingClient then consumes or acknowledges the result and hands it to payCheckOver for
 * server verification. Purchase tokens and linked order data are kept in SharedPreferences until
 * the server accepts them, so payMissCheckOver can resend them after a restart or before the next
 * payment. One shared instance holds the billing client, the current PayCallback and the
 * gamePayResult map that every callback receives.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.PayTypeEnum;
import com.belsano.helper.utils.NBUtils;

import app.auth.ResultListener;
import app.image.SharedPrefsUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 谷歌支付关联的请求封装
 * 检测支付环境、缓存token等、创建订单、消耗订单、检测支付凭证并校验
 * 支持自动重连机制，实现方式：
 * 在isReady()中检测连接状态，在onBillingServiceDisconnected中通过Handler延迟重连
 * 在clear()中清除Handler
 */
public class GooglePayManager {
    /**
     * Minimum gap between reconnect attempts, and also the delay before a scheduled reconnect
     * runs.
     */
    private static final int RETRY_DELAY = 5000;  // 5秒重试延迟
    private String TAG = GooglePayManager.class.getSimpleName() + "";
    /**
     * SharedPreferences key of the set of purchase tokens still waiting for server verification.
     */
    private final String PAY_SP_KEY = "PAY_SP_KEY";
    private Context sContext;
    private BillingClient billingClient;
    private PayCallback payCallback;
    /**
     * Set only when billing setup returns OK and cleared on disconnect; isSupportPay also requires
     * this flag.
     */
    private boolean isPayInitSuccess = false;
    /**
     * Blocks a second googlePayInit call while setup is pending; setup completion resets it on
     * both success and failure.
     */
    private boolean isInitInProgress = false;
    private static GooglePayManager instance;
    private Handler handler;
    /**
     * Time of the last scheduled reconnect, in milliseconds since the epoch; 0 means none has been
     * scheduled yet.
     */
    private long lastDisconnectTime = 0;
    /**
     * Type codes passed to onError2: CANCELLED when the user backs out, FAILED when server
     * verification fails, OTHER for all remaining errors.
     */
    public static final int ERROR_CANCELLED = 0;
    public static final int ERROR_FAILED = 1;
    public static final int ERROR_OTHER = 2;
    /**
     * 支付回调的查询数据的结果容器
     */
    private HashMap<String, String> gamePayResult = new HashMap  <>();

    /**
     * The same gamePayResult map is passed on every call; its errorMsg entry is overwritten, never
     * removed, so it stays in the map until clear() runs.
     */
    public interface PayCallback {
        void onResult(HashMap gamePayResult);
        void onError2(HashMap gamePayResult, int type);      //支付失败回调
    }

    /**
     * 将本地缓存的未关闭订单结束
     */
    private void payMissCheckOver() {
        //恢复缓存里没关闭的订单
        Set<String> googlePayTokens = SharedPrefsUtil
                .getStringSet2(sContext, PAY_SP_KEY, new HashSet<String>());
        // Makes one reissue verification per cached token; payCheckOver() does not take the loop
        // token and reads the first token from the cache itself.
        if (!googlePayTokens.isEmpty()) {
            for (String token : googlePayTokens) {
                payCheckOver();//服务端验证执行补单
            }
        }
    }

    /**
     * Creating the manager builds the billing client but does not connect; googlePayInit must be
     * called before isSupportPay can return true.
     */
    private GooglePayManager(Context sContext) {
        this.sContext = sContext;
        // 优先使用当前线程的 Looper，没有则使用主线程 Looper
        this.handler = new Handler(Looper.myLooper() == null ?
                Looper.getMainLooper() : Looper.myLooper());
        initBillingClient();
    }

    /**
     * Divides an integer amount by 100 to two decimals, e.g. 199 gives "1.99" and 5 gives "0.05";
     * payCheckOver uses it on the server's usd value.
     */
    public static String changeF2Y(int amount) {
        return BigDecimal.valueOf(amount)
                .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP)
                .toString();
    }

    /**
     * 删缓存里指定token
     *
     * @param purchaseToken 待清除的token
     */
    private void clearPayInfo(String purchaseToken) {
        // Removes the token only from the pending set; the per-order strings stored by savePayInfo
        // stay in SharedPreferences.
        Set<String> googlePayTokens = SharedPrefsUtil
                .getStringSet2(sContext, PAY_SP_KEY, new HashSet<String>());
        googlePayTokens.remove(purchaseToken);
        SharedPrefsUtil.putStringSet(sContext, PAY_SP_KEY, googlePayTokens);
    }

    /**
     * 从缓存里提取第一个token
     *
     * @return 缓存里的token
     */
    private String getGooglePayToken() {
        Set<String> googlePayTokens = SharedPrefsUtil
                .getStringSet2(sContext, PAY_SP_KEY, new HashSet<String>());
        // Returns an empty string when nothing is cached; the set has no defined order, so "first"
        // means whichever element the iterator yields first.
        String token = "";
        if (googlePayTokens.size() > 0) {
            for (String googlePayToken : googlePayTokens) {
                token = googlePayToken;
                break;
            }
        }
        return token;
    }

    /**
     * Only the context passed on the first call is kept; googlePayCheck casts it to Activity, so
     * purchases require the instance to be created with an Activity.
     */
    public static GooglePayManager getInstance(Context sContext) {
        if (instance == null) {
            synchronized (GooglePayManager.class) {
                if (instance == null) {
                    instance = new GooglePayManager(sContext);
                }
            }
        }
        return instance;
    }

    /**
     * 根据指定token读取缓存的支付订单信息
     *
     * @param purchaseToken 指定token
     * @return 内容装在Info里
     */
    private NBPayInfo getPayInfo(String purchaseToken) {
        // Rebuilds an order from the key chain written by savePayInfo and saveOrderId; when the
        // token is not in the pending set, the NBPayInfo is returned without any setters called.
        NBPayInfo nbPayInfo = new NBPayInfo();
        //读取缓存里的token
        Set<String> googlePayTokens = SharedPrefsUtil
                .getStringSet2(sContext, PAY_SP_KEY, new HashSet<String>());
        if (googlePayTokens.size() > 0) {
            for (String googlePayToken : googlePayTokens) {
                if (googlePayToken.equals(purchaseToken)) {
                    // Each lookup's value is the next lookup's key: token to sdkOrderId,
                    // sdkOrderId to cpOrderId, sdkOrderId+cpOrderId to pay type name, cpOrderId to
                    // originalJson, originalJson to signature. For example, orders S1 and C1 read
                    // the pay type from key "S1C1".
                    String sdkOrderId = SharedPrefsUtil.getString2(sContext, purchaseToken, "");
                    String cpOrderId = SharedPrefsUtil.getString2(sContext, sdkOrderId, "");
                    String payTypeName = SharedPrefsUtil
                            .getString2(sContext, sdkOrderId + cpOrderId, "");
                    String originalJson = SharedPrefsUtil.getString2(sContext, cpOrderId, "");
                    String signature = SharedPrefsUtil.getString2(sContext, originalJson, "");
                    nbPayInfo.setToken(purchaseToken);
                    nbPayInfo.setSdkOrderId(sdkOrderId);
                    nbPayInfo.setCpOrderId(cpOrderId);
                    nbPayInfo.setOriginalJson(originalJson);
                    nbPayInfo.setSignature(signature);
                    // Any pay type name other than the INAPP one, including a missing one, is
                    // treated as SUBS.
                    nbPayInfo.setPayType(
                            payTypeName.equals(PayTypeEnum.INAPP.getPayType()) ? PayTypeEnum.INAPP :
                                    PayTypeEnum.SUBS);
                    // The amount is stored under the pay type name by saveOrderId, so it holds the
                    // amount of the latest saved order of that type.
                    int amount = SharedPrefsUtil.getInt2(sContext, payTypeName, 0);
                    nbPayInfo.setOrderAmount(amount);
                    break;
                }
            }
        }
        return nbPayInfo;
    }

    private String getPayTypeName(Purchase pursPurchase) {
        String sdkOrderId = pursPurchase.getAccountIdentifiers().getObfuscatedAccountId();
        String cpOrderId = SharedPrefsUtil.getString2(sContext, sdkOrderId, "");
        String payTypeName = SharedPrefsUtil.getString2(sContext, sdkOrderId + cpOrderId, "");
        return payTypeName;
    }

    /**
     * The listener set here receives every result of launchBillingFlow; it is the only path from a
     * finished purchase dialog to consumption or acknowledgement.
     */
    private void initBillingClient() {
        // 初始化 BillingClient
        billingClient = BillingClient.newBuilder(BELSANOApplication.getAppContext())
                .setListener((billingResult, purchases) -> {
                    // 处理用户购买流程结果
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG,
                            "谷歌支付回调，是否支付成功：" + ((purchases != null && purchases.size() > 0)) + " " +
                                    "支付码：" + responseCode);

                    // An OK code with a null purchase list is not handled here and falls through
                    // to the generic error branch below.
                    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        // 购买了所需的物品
                        for (Purchase purchase : purchases) {
                            // 检查购买凭证是否为已购买状态
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // The pay type recorded for the order decides the settlement:
                                // INAPP is consumed so it can be bought again, everything else is
                                // acknowledged. Purchases that are not in the PURCHASED state are
                                // skipped.
                                String payTypeName = getPayTypeName(purchase);
                                if (payTypeName.equals(PayTypeEnum.INAPP.getPayType())) {
                                    consumePurchase(purchase, false);
                                } else {
                                    acknowledgedPurchase(purchase, false);
                                }
                            }
                        }
                    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // 处理用户取消购买的事件
                        if (GooglePayManager.this.payCallback != null) {
                            gamePayResult.put("errorMsg", "谷歌支付时用户取消购买");
                            GooglePayManager.this.payCallback.onError2(gamePayResult,
                                    ERROR_CANCELLED);
                        }
                    } else {
                        // 处理所有其他错误
                        if (GooglePayManager.this.payCallback != null) {
                            // Also reached for OK with no purchase list, so a success code can be
                            // reported as ERROR_OTHER.
                            gamePayResult.put("errorMsg", "其他未知错误原因导致支付异常");
                            GooglePayManager.this.payCallback.onError2(gamePayResult, ERROR_OTHER);
                        }
                    }
                }).enablePendingPurchases().build();
    }

    // 初始化 Billing 客户端连接
    protected void googlePayInit() {
        // Starts the connection once; later calls return at once until setup finishes, whatever
        // the result.
        if (isInitInProgress) {
            return;
        }
        isInitInProgress = true;
        startGooglePayConnection(null);
    }


    protected void googlePayInit(final InitCallback callback) {
        if (isInitInProgress) {
            return;
        }
        isInitInProgress = true;
        startGooglePayConnection(callback);
    }


    
    /**
     * 启动Google Pay连接
     */
    private void startGooglePayConnection(final GooglePayManager.InitCallback callback) {
        // On success the client first settles purchases Play still holds for both product types,
        // then resends tokens cached locally. Disconnects go through scheduleRetry.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isPayInitSuccess = true;
                    isInitInProgress = false;
                    // Null order info and isPay false mean these queries only consume or
                    // acknowledge owned purchases and never open the purchase dialog.
                    queryPurchasesINAPP(null, false);
                    queryPurchasesSUBS(null, false);
                    payMissCheckOver();
                } else {
                    isInitInProgress = false;
                    Log.e(TAG, "谷歌支付初始化失败");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes isSupportPay false, so pay reports an error until the
                // scheduled reconnect succeeds.
                isPayInitSuccess = false;
                scheduleRetry(null);
            }
        });
    }
    
    /**
     * 安排重试机制
     */
    private void scheduleRetry(final GooglePayManager.InitCallback callback) {
        // Throttles reconnects: with a 5000 ms delay, a disconnect at time 0 schedules one,
        // another 3000 ms later is ignored, and one 6000 ms later schedules again.
        long currentTime = System.currentTimeMillis();
        // 防止短时间内多次重连
        if (lastDisconnectTime == 0 || (currentTime - lastDisconnectTime) > RETRY_DELAY) {
            // The timestamp is recorded when the retry is scheduled, not when it runs.
            lastDisconnectTime = currentTime;

            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startGooglePayConnection(callback);
                    }
                }, RETRY_DELAY);
            }
        }
    }

    /**
     * 查询内购商品
     */
    protected void queryPurchasesINAPP(final NBPayInfo nbPayInfo, final boolean isPay) {
        //查询内购道具
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Owned consumables are consumed as reissues before a new purchase starts; the product
        // lookup is then started without waiting for the async consumption to finish.
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if (purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    // 检查购买凭证是否为已购买状态
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        consumePurchase(purchase, true);
                    }
                }
            }
            // isPay is true only from pay, which passes real order info; the lookup then leads to
            // the purchase dialog.
            if (isPay && nbPayInfo != null) {
                googlePayCheck(nbPayInfo, true);
            }
        });
    }

    /**
     * 查询订阅类型商品
     */
    protected void queryPurchasesSUBS(final NBPayInfo nbPayInfo, final boolean isPay) {
        //查询订阅道具
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        // Same flow as the in-app query, but owned subscriptions are acknowledged instead of
        // consumed.
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if (purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    // 检查购买凭证是否为已购买状态
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // 处理核销行为
                        acknowledgedPurchase(purchase, true);
                    }
                }
            }
            // false selects the SUBS product type for the product lookup.
            if (isPay && nbPayInfo != null) {
                googlePayCheck(nbPayInfo, false);
            }
        });
    }

    /**
     * 非消耗型/订阅型商品核销行为
     */
    protected void acknowledgedPurchase(final Purchase purchase, final boolean isReissue) {
        // Already acknowledged purchases are only logged; nothing is cached or sent to the server
        // for them.
        Log.d(TAG, "谷歌支付 非消耗型商品/订阅型 核销进行中..." + "isAcknowledged:" + purchase.isAcknowledged());
        //将解析到的token等关键信息缓存起来
        if (!purchase.isAcknowledged()) {
            savePayInfo(purchase);
        }
        // When the client is not ready, the token is still cached by savePayInfo above, so
        // payMissCheckOver resends it later.
        if (billingClient != null && billingClient.isReady()) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Server verification runs whatever response code the acknowledgement returns.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    Log.d(TAG, "谷歌支付 非消耗型商品/订阅型 核销成功");
                    payCheckOver(purchase, isReissue);
                });
            }
        }
    }

    /**
     * 消耗型商品核销行为
     */
    protected void consumePurchase(final Purchase purchase, final boolean isReissue) {
        //消耗型商品，需要进行消耗，否则无法继续购买
        Log.d(TAG, "谷歌支付 消耗型商品 核销进行中...");
        // Caching happens before the ready check, so the purchase is kept for a later reissue even
        // when consumption cannot run now.
        savePayInfo(purchase);
        if (billingClient != null && billingClient.isReady()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // As with acknowledgement, the consume result code is not checked before verification
            // starts.
            ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                Log.d(TAG, "谷歌支付 消耗型商品 核销成功");
                payCheckOver(purchase, isReissue);
            };
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * 使用缓存的token 服务端验证执行补单
     */
    private void payCheckOver() {
        // Reissue with no Purchase object: all order data comes from the local cache.
        Log.d(TAG, "谷歌支付服务端验证，进行中，本次属于自主补单");
        payCheckOver(null, true);
    }

    /**
     * 服务端验证执行补单
     * isReissue
     * false：正常支付流程，
     * true：自主补单
     */
    private void payCheckOver(Purchase purchase, boolean isReissue) {

        // Both branches end with the same fields; they differ only in whether originalJson and
        // signature come from the live Purchase or from the cache.
        String originalJson = "";
        String signature = "";
        String token = "";
        String sdkOrderId = "";
        String cpOrderId = "";
        String payTypeName = "";
        // Live purchase: the token is the purchase's own, and the order ids come from what
        // savePayInfo just cached under it.
        if (purchase != null) {
            originalJson = purchase.getOriginalJson();
            signature = purchase.getSignature();
            token = purchase.getPurchaseToken();
            NBPayInfo nbPayInfo = getPayInfo(token);
            sdkOrderId = nbPayInfo.getSdkOrderId();
            cpOrderId = nbPayInfo.getCpOrderId();
            payTypeName = nbPayInfo.getPayTypeName();
        } else {
            // Without a Purchase, the call is forced to count as a reissue even if the caller
            // passed false.
            isReissue = true;
            // With an empty cache the token is an empty string and getPayInfo returns unfilled
            // info, yet the request below is still sent.
            token = getGooglePayToken();
            NBPayInfo nbPayInfo = getPayInfo(token);
            sdkOrderId = nbPayInfo.getSdkOrderId();
            cpOrderId = nbPayInfo.getCpOrderId();
            originalJson = nbPayInfo.getOriginalJson();
            signature = nbPayInfo.getSignature();
            payTypeName = nbPayInfo.getPayTypeName();
        }

        final boolean fIsReissue = isReissue;
        final String fToken = token;
        final String fCpOrderId = cpOrderId;
        final String fSdkOrderId = sdkOrderId;
        final String fPayTypeName = payTypeName;
        HashMap<String, String> map = new HashMap<>();
        map.put("package_name", NBUtils.getBundleID(sContext));
        map.put("sdk_order_id", fSdkOrderId);
        map.put("google_originaljson", originalJson);
        map.put("google_signature", signature);
        map.put("token", fToken);

        // The token stays in the pending set until this request succeeds, so any failure leaves it
        // for the next payMissCheckOver pass.
        BelsaNoCore.getInstance().postRequest(ConstNB.API_HOST + "/pf/google/go-notify", BelsaNoCore.addCommonParams(map), new ResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // A reissue reports only the cpOrderId, since there is no current purchase
                // context; a normal purchase reports the shared gamePayResult map.
                if (fIsReissue) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cpOrderId", fCpOrderId);
                    if (GooglePayManager.this.payCallback != null) {
                        GooglePayManager.this.payCallback.onResult(map);
                    }
                } else {
                    if (GooglePayManager.this.payCallback != null) {
                        GooglePayManager.this.payCallback.onResult(gamePayResult);
                    }
                }
                
                Log.d(TAG, "s-谷歌支付服务端验证成功，本次是否属于补单：" + fIsReissue + "；支付类型：" + fPayTypeName);
                // The usd value is tracked only when the key is present; for example 499 is
                // converted to "4.99" before being passed to trackPurchase with the sdkOrderId.
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    boolean hasKey = data.has("usd");
                    int valInteger = data.optInt("usd", 0);
                    //转成元
                    if (hasKey) {
                        String amount = changeF2Y(valInteger);
                        StatisticsManager.trackPurchase(amount,fSdkOrderId);
                    }
                }
                // Runs after the callback and tracking, and only on success, which ends the
                // reissue cycle for this token.
                clearPayInfo(fToken);
            }

            @Override
            public void onFailure(JSONObject json) {
                // Failures during reissue also go to the current payCallback, which may belong to
                // a later, unrelated pay call.
                if (GooglePayManager.this.payCallback != null) {
                    gamePayResult.put("errorMsg", "谷歌支付服务端验证失败，本次是否属于补单：" + fIsReissue + "；支付类型：" + fPayTypeName);
                    GooglePayManager.this.payCallback.onError2(gamePayResult, ERROR_FAILED);      //支付失败回调
                }
                Log.e(TAG, "f-谷歌支付服务端验证失败，本次是否属于补单：" + fIsReissue + "；支付类型：" + fPayTypeName);
            }
        });
    }

    /**
     * 检测支付环境是否支持
     *
     * @return 是否支持支付
     */
    public boolean isSupportPay() {
        // All three conditions are needed: the setup flag, a client that clear() has not dropped,
        // and a live connection.
        if (isPayInitSuccess && billingClient != null && billingClient.isReady()) {
            return true;
        }
        return false;
    }

    /**
     * Google支付检测
     *
     * @param nbPayInfo 支付信息
     * @param isInapp   是否内购商品
     */
    protected void googlePayCheck(NBPayInfo nbPayInfo, boolean isInapp) {
        // Looks up a single product; the purchase dialog opens only if Play returns details whose
        // id equals the requested goods id.
        String mGoodId = nbPayInfo.getGoodsId();

        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // 设置要查询的内购商品的信息
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(mGoodId)
                .setProductType(isInapp ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS)
                .build());
        // 创建 QueryProductDetailsParams 对象
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        // 调用queryProductDetailsAsync方法查询商品的详情
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, prodDetailsList) -> {
            // The empty branch also covers a failed query, since the response code is not checked
            // here.
            if (prodDetailsList.size() > 0) {
                for (ProductDetails productDetails : prodDetailsList) {
                    // 订阅商品没有一次性购买信息
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                            productDetails.getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        offerDetails.getFormattedPrice();
                        offerDetails.getPriceCurrencyCode();
                    }
                    // Each returned detail is checked separately, so a mismatched entry reports an
                    // error even when another entry matches.
                    if (productDetails.getProductId().equals(mGoodId)) {
                        googlePay(((Activity) sContext), productDetails, nbPayInfo);
                    } else {
                        if (GooglePayManager.this.payCallback != null) {
                            gamePayResult.put("errorMsg", "商品ID异常");
                            GooglePayManager.this.payCallback.onError2(gamePayResult, ERROR_OTHER);
                        }
                    }
                }
            } else {
                if (GooglePayManager.this.payCallback != null) {
                    gamePayResult.put("errorMsg", "未发现商品ID，或网络异常");
                    GooglePayManager.this.payCallback.onError2(gamePayResult, ERROR_OTHER);
                }
                // After a failed lookup, owned purchases of the same type are queried again only
                // to settle them; isPay false stops the dialog from reopening.
                if (isInapp) {
                    queryPurchasesINAPP(null, false);
                } else {
                    queryPurchasesSUBS(null, false);
                }
            }
        });
    }

    /**
     * 游戏内购买调用函数
     *
     * @param nbPayInfo 支付信息
     */
    protected void pay(NBPayInfo nbPayInfo, PayCallback payCallback) {
        // Replaces any earlier callback; results of older, still running flows are then reported
        // to this one.
        this.payCallback = payCallback;
        // Pending cached tokens are resent before the new order, even when billing is not ready;
        // those requests go straight to the backend.
        payMissCheckOver();
        if (isSupportPay()) {
            Log.d(TAG, "google 支付初始化完成，可以进行支付");
            // Must run before the purchase so savePayInfo can later find the cpOrderId and pay
            // type through the sdkOrderId carried on the Purchase.
            saveOrderId(nbPayInfo);

            // Every pay type other than INAPP uses the subscription path.
            boolean isInapp = (nbPayInfo.getPayType() == PayTypeEnum.INAPP);

            if (isInapp) {
                queryPurchasesINAPP(nbPayInfo, true);
            } else {
                queryPurchasesSUBS(nbPayInfo, true);
            }
        } else {
            if (GooglePayManager.this.payCallback != null) {
                gamePayResult.put("errorMsg", "google 支付初始化未完成，不可支付 isPayInitSuccess：" + isPayInitSuccess + "；isReady：" + billingClient.isReady());
                GooglePayManager.this.payCallback.onError2(gamePayResult, ERROR_OTHER);
            }
        }
    }

    /**
     * 根据获取到的价格、币种等调用谷歌购买界面
     *
     * @param activity       当前页
     * @param productDetails 价格等信息
     * @param nbPayInfo      从SDkCore中拿来的支付信息
     */
    protected void googlePay(final Activity activity, final ProductDetails productDetails, final NBPayInfo nbPayInfo) {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
        // Subscriptions need an offer token, and the first offer is used; a subscription without
        // offer details, like any in-app product, is added without one.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType()) && productDetails.getSubscriptionOfferDetails() != null) {
            productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                            // 订阅类型产品需要提供优惠令牌，这里取第一个
                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
            );
        } else {
            productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()
            );
        }
        //以SDK订单ID作为混淆账号ID传入，购买回调时据此找回缓存的订单信息
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(nbPayInfo.getSdkOrderId())
                .build();
        //启动计费流程
        billingClient.launchBillingFlow(activity, billingFlowParams);

    }

    /**
     * 以指定的Sdk订单ID为基准，存储对应的CP订单ID、订单金额、支付类型等
     *
     * @param nbPayInfo 支付信息
     */
    private void saveOrderId(NBPayInfo nbPayInfo) {
        // Writes the first two links of the chain read by getPayInfo and savePayInfo, plus the
        // amount under the pay type name.
        SharedPrefsUtil.putString(sContext, nbPayInfo.getSdkOrderId(),
                nbPayInfo.getCpOrderId());
        SharedPrefsUtil.putString(sContext, nbPayInfo.getSdkOrderId() + nbPayInfo.getCpOrderId(),
                nbPayInfo.getPayTypeName());
        // Keyed only by pay type name, so a later order of the same type replaces this amount.
        SharedPrefsUtil.putInt(sContext, nbPayInfo.getPayTypeName(), nbPayInfo.getOrderAmount());
    }

    /**
     * 存储所需用于补单相关的token、orderId等
     *
     * @param purchase 购买凭证
     */
    private void savePayInfo(Purchase purchase) {
        // Called for every purchase about to be consumed or acknowledged; writes the token into
        // the pending set and the full key chain that getPayInfo reads back.
        String token = purchase.getPurchaseToken();
        String originalJson = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        String sdkOrderId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        // These values come from saveOrderId; for a purchase whose sdkOrderId was never saved,
        // cpOrderId and the pay type come back empty and the chain is written with those.
        String cpOrderId = SharedPrefsUtil.getString2(sContext, sdkOrderId, "");
        String payTypeName = SharedPrefsUtil.getString2(sContext, sdkOrderId + cpOrderId, "");
        //将解析到的token等关键信息缓存起来
        Set<String> googlePayTokens = SharedPrefsUtil
                .getStringSet2(sContext, PAY_SP_KEY, new HashSet<String>());
        googlePayTokens.add(token);
        SharedPrefsUtil.putStringSet(sContext, PAY_SP_KEY, googlePayTokens);

        //token-sdkOrderId     originalJson-signature
        SharedPrefsUtil.putString(sContext, token, sdkOrderId);
        // Rewrites the links saveOrderId stored so the chain is complete even when reached from
        // the token alone.
        SharedPrefsUtil.putString(sContext, sdkOrderId, cpOrderId);
        SharedPrefsUtil.putString(sContext, sdkOrderId + cpOrderId, payTypeName);
        SharedPrefsUtil.putString(sContext, cpOrderId, originalJson);
        SharedPrefsUtil.putString(sContext, originalJson, signature);

    }

    /**
     * 清理所有资源和状态
     */
    public void clear() {
        // 清理BillingClient
        if (billingClient != null && billingClient.isReady()) {
            // The client is dropped only when it was connected; an unready client stays referenced
            // in this object.
            billingClient.endConnection();
            billingClient = null;
        }
        
        // 清理Handler
        if (handler != null) {
            // Cancels a pending reconnect so it cannot run against the cleared manager.
            handler.removeCallbacksAndMessages(null);
        }
        
        // 清理单例实例
        instance = null;
        
        // 重置状态
        isPayInitSuccess = false;
        isInitInProgress = false;
        lastDisconnectTime = 0;

        // 清理缓存数据
        gamePayResult.clear();
        
        // Cached tokens in SharedPreferences are left in place, so a new instance still resends
        // them after init.
        Log.d(TAG, "GooglePayManager 已清理");
    }
    /**
     * 初始化回调
     */
    public interface InitCallback {
    }
    
    /**
     * 查询物品详情
     * @param isInapp   是否内购商品
     * @param callback 查询结果回调
     * @param productIds 要查询的商品ID列表
     */
    public void getGoodIds(boolean isInapp,ProductDetailsCallback callback, String... productIds) {
        // Input and readiness errors are reported through onError before any query is made.
        if (productIds == null || productIds.length == 0) {
            callback.onError("未提供任何商品ID");
            return;
        }
            
        if (!isSupportPay()) {
            callback.onError("Google支付未初始化等原因不支持查询");
            return;
        }
        
        // 构建查询参数
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // All ids are queried with the same product type, so in-app and subscription ids cannot be
        // mixed in one call.
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(isInapp ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS)
                    .build());
        }
        
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, prodDetailsList) -> {
            // 创建一个结果Map，
            HashMap<String, HashMap<String,String>> resultMap = new HashMap<>();
            HashMap<String, String> errorMap = new HashMap<>();

            // An OK code with an empty list is treated as a failure and reported through onError.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !prodDetailsList.isEmpty()) {
                // 遍历每个商品ID，查找对应的商品信息
                for (String productId : productIds) {
                    // Results are built per requested id; a duplicated id is looked up twice and
                    // writes the same result key.
                    ProductDetails matchedProduct = null;
                    
                    // 查找匹配的商品
                    for (ProductDetails productDetails : prodDetailsList) {
                        if (productDetails.getProductId().equals(productId)) {
                            matchedProduct = productDetails;
                            break;
                        }
                    }
                    
                    // getPriceAmountMicros is kept as an integer string, e.g. 1990000 for a price
                    // of 1.99.
                    if (matchedProduct != null) {
                        NBUtils.log(TAG,"商品ID详细信息: " + matchedProduct.toString());

                        HashMap<String,String> productInfo = new HashMap<>();
                        // 提取商品详细信息
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = 
                            matchedProduct.getOneTimePurchaseOfferDetails();
                        if (oneTimePurchaseOfferDetails != null) {
                            try {
                                // 格式化价格
                                productInfo.put("formattedPrice", oneTimePurchaseOfferDetails.getFormattedPrice());

                                // 货币代码
                                productInfo.put("priceCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());

                                // 价格数值（微单位，需要除以1,000,000）
                                long priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                                productInfo.put("priceAmountMicros", String.valueOf(priceAmountMicros));

                            } catch (Exception e) {
                                errorMap.put(productId, "商品ID参数获取异常: " + e.getMessage());
                            }
                        } else {
                            // Products without a one-time offer, such as subscriptions, get this
                            // error entry.
                            errorMap.put(productId, "未找到商品ID详情");
                        }

                        // A matched product is always added, so it may appear with an empty map in
                        // the results and also in the error map.
                        resultMap.put(matchedProduct.getProductId(),productInfo);
                    } else {
                        errorMap.put(productId, "未找到匹配的商品详情");
                    }
                }
                
                // 通过回调返回结果
                if (!resultMap.isEmpty()) {
                    // Both callbacks can fire for one query: one with the products found, one with
                    // per-id errors.
                    callback.onProductDetailsRetrieved(resultMap);
                }

                if (!errorMap.isEmpty()) {
                    callback.onProductDetailsError(errorMap);
                }
            } else {
                // 查询失败，通过回调返回错误信息
                callback.onError("商品详情获取失败，响应码: " + billingResult.getResponseCode());
            }
        });
    }
    
    /**
     * 查询物品详情回调接口
     */
    public interface ProductDetailsCallback {
        /**
         * 查询成功回调
         * @param productDetailsMap 商品详情的Map，key为商品ID，value为包含商品详情的Map
         */
        void onProductDetailsRetrieved(HashMap<String, HashMap<String, String>> productDetailsMap);
        
        /**
         * 查询失败回调
         * @param errorMessage 错误信息
         */
        void onError(String errorMessage);

        /**
         * Per-product problems keyed by the requested product id; called after
         * onProductDetailsRetrieved when both have entries.
         */
        void onProductDetailsError(HashMap<String, String> errorMap);
    }

    /**
     * 查询物品详情
     * @param isInapp   是否内购商品
     * @param callback 查询结果回调
     * @param productIds 要查询的商品ID列表
     */
    public void getGoodIds(boolean isInapp,ProductDetailsCallback callback, List<String> productIds) {
        // An empty list becomes an empty array and reaches the same no-ids error as the varargs
        // form.
        getGoodIds(isInapp,callback, productIds.toArray(new String[0]));
    }
}
