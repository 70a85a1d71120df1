/*
 * Region codes held as string constants. The values jump from "4" to "10", so they can't serve as
 * a dense index.
 */
package com.LandeRex.sakuraDemo;

public final class AreaConst {
    /**
     * 中国
     */
    public static final String ASIA_CHINA = "0";

    /**
     * 中国-香港-澳门-台湾
     */
    public static final String ASIA_CHINA_HONGKONG_MACAO_TAIWAN = "1";

    /**
     * 韩国
     */
    public static final String ASIA_KOREA = "2";

    /**
     * 东南亚
     */
    public static final String ASIA_SOUTH_EAST_ASIA = "3";

    /**
     * 北美
     */
    public static final String NORTH_AMERICA = "4";

    /**
     * 日本
     */
    public static final String ASIA_JAPAN = "10";
}
