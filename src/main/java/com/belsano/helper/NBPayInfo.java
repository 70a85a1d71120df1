package com.belsano.helper;

import java.lang.reflect.Field;

/**
 * 支付信息类，用于封装支付请求所需的各种参数
 *
 * @Description 该类包含商品信息、支付方式、订单信息等，用于发起支付请求
 */
public class NBPayInfo {
    /**
     * payType has no default, so getPayTypeName throws NullPointerException until setPayType is
     * called. goodsId and cpOrderId also start as null, while the other text fields start as empty
     * strings.
     */
    private PayTypeEnum payType; // 支付类型
    private String goodsId; // 商品ID
    private String goodsName = ""; // 商品名称
    private String goodsDesc = ""; // 商品描述
    private String unitName = ""; // 单位名称
    private int orderAmount; // 订单金额
    /**
     * goodsNum and goinNum default to 1 and orderAmount to 0. Setters store values as given, with
     * no range or null checks, so null can replace the empty-string defaults.
     */
    private int goodsNum = 1; // 商品数量
    private String cpOrderId; // CP订单ID
    private int goinNum = 1; // 入金数量
    private String cpExtra = ""; // CP扩展字段
    private String sdkExtra = ""; // SDK扩展字段
    private String token = ""; // 令牌
    private String originalJson = ""; // 原始JSON数据
    private String signature = ""; // 签名
    private String sdkOrderId = ""; // SDK订单ID

    /**
     * 获取支付类型名称
     *
     * @return 支付类型名称
     */
    public String getPayTypeName() {
        // Throws NullPointerException while payType is unset.
        return payType.getPayType();
    }

    /**
     * 获取CP扩展字段
     *
     * @return CP扩展字段
     */
    public String getCpExtra() {
        return cpExtra;
    }

    /**
     * 获取CP订单ID
     *
     * @return CP订单ID
     */
    public String getCpOrderId() {
        return cpOrderId;
    }

    /**
     * 获取入金数量
     *
     * @return 入金数量
     */
    public int getGoinNum() {
        return goinNum;
    }

    /**
     * 获取商品描述
     *
     * @return 商品描述
     */
    public String getGoodsDesc() {
        return goodsDesc;
    }

    /**
     * 获取商品ID
     *
     * @return 商品ID
     */
    public String getGoodsId() {
        return goodsId;
    }

    /**
     * 获取商品名称
     *
     * @return 商品名称
     */
    public String getGoodsName() {
        return goodsName;
    }

    /**
     * 获取商品数量
     *
     * @return 商品数量
     */
    public int getGoodsNum() {
        return goodsNum;
    }

    /**
     * 获取订单金额
     *
     * @return 订单金额
     */
    public int getOrderAmount() {
        return orderAmount;
    }

    /**
     * 获取原始JSON数据
     *
     * @return 原始JSON数据
     */
    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * 获取支付类型
     *
     * @return 支付类型
     */
    public PayTypeEnum getPayType() {
        return payType;
    }

    /**
     * 获取SDK扩展字段
     *
     * @return SDK扩展字段
     */
    public String getSdkExtra() {
        return sdkExtra;
    }

    /**
     * 获取SDK订单ID
     *
     * @return SDK订单ID
     */
    public String getSdkOrderId() {
        return sdkOrderId;
    }

    /**
     * 获取签名
     *
     * @return 签名
     */
    public String getSignature() {
        return signature;
    }

    /**
     * 获取令牌
     *
     * @return 令牌
     */
    public String getToken() {
        return token;
    }

    /**
     * 获取单位名称
     *
     * @return 单位名称
     */
    public String getUnitName() {
        return unitName;
    }

    /**
     * 设置CP扩展字段
     *
     * @param cpExtra CP扩展字段
     */
    public void setCpExtra(String cpExtra) {
        this.cpExtra = cpExtra;
    }

    /**
     * 设置CP订单ID
     *
     * @param cpOrderId CP订单ID
     */
    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    /**
     * 设置入金数量
     *
     * @param goinNum 入金数量
     */
    public void setGoinNum(int goinNum) {
        this.goinNum = goinNum;
    }

    /**
     * 设置商品描述
     *
     * @param goodsDesc 商品描述
     */
    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    /**
     * 设置商品ID
     *
     * @param goodsId 商品ID
     */
    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    /**
     * 设置商品名称
     *
     * @param goodsName 商品名称
     */
    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * 设置商品数量
     *
     * @param goodsNum 商品数量
     */
    public void setGoodsNum(int goodsNum) {
        this.goodsNum = goodsNum;
    }

    /**
     * 设置订单金额
     *
     * @param orderAmount 订单金额
     */
    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    /**
     * 设置原始JSON数据
     *
     * @param originalJson 原始JSON数据
     */
    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    /**
     * 设置支付类型
     *
     * @param payType 支付类型
     */
    public void setPayType(PayTypeEnum payType) {
        this.payType = payType;
    }

    /**
     * 设置SDK扩展字段
     *
     * @param sdkExtra SDK扩展字段
     */
    public void setSdkExtra(String sdkExtra) {
        this.sdkExtra = sdkExtra;
    }

    /**
     * 设置SDK订单ID
     *
     * @param sdkOrderId SDK订单ID
     */
    public void setSdkOrderId(String sdkOrderId) {
        this.sdkOrderId = sdkOrderId;
    }

    /**
     * 设置签名
     *
     * @param signature 签名
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * 设置令牌
     *
     * @param token 令牌
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 设置单位名称
     *
     * @param unitName 单位名称
     */
    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    /**
     * 获取对象的字符串表示形式
     *
     * @return 对象的字符串表示形式
     */
    @Override
    public String toString() {
        try {
            // Lists only fields declared on the runtime class, in no guaranteed order. For a
            // subclass, its private fields cannot be read from here, so the fallback text is
            // returned.
            Field[] fields = this.getClass().getDeclaredFields();
            String rstString = "NBPayInfo:{";

            for (int i = 0; i < fields.length; i++) {
                // Null fields print as "null" and empty strings print nothing after the colon.
                // Every entry, including the last, is followed by a comma, e.g.
                // NBPayInfo:{payType:INAPP,goodsId:g1,...,sdkOrderId:,}.
                rstString += fields[i].getName() + ":" + fields[i].get(this) + ",";
            }
            rstString += "}";
            return rstString;
        } catch (Exception e) {
            // Any reflection failure returns this fixed text instead of throwing.
            return "NBPayInfo.class toString() Exception";
        }
    }

}
