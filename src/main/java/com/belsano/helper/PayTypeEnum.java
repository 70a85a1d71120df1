package com.belsano.helper;

/**
 * 支付类型枚举类
 *
 * @Description 该枚举类定义了两种支付类型：一次性支付和订阅支付。
 *              每种支付类型都有一个对应的字符串表示，用于在系统中标识。
 */
public enum PayTypeEnum {

    /**
     * INAPP 一次性支付
     * <p>
     * 该类型表示用户进行的是一次性支付操作。
     */
    INAPP {
        // Each constant supplies its own lowercase code, which NBPayInfo.getPayTypeName returns.
        // Renaming a constant does not change it.
        @Override
        public String getPayType() {
            return "inapp";
        }
    },

    /**
     * SUBS 订阅支付
     * <p>
     * 该类型表示用户进行的是订阅支付操作。
     */
    SUBS {
        @Override
        public String getPayType() {
            return "subs";
        }
    }, // 订阅支付

    /**
     * This semicolon ends the constant list so the abstract method can follow.
     */
    ;

    /**
     * 获取支付类型的字符串表示
     *
     * @return 支付类型的字符串表示
     */
    public abstract String getPayType();

}
