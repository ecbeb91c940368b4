/*
 * Formats prices as plain decimal strings rounded half-up to two places with trailing zeros
 * dropped. String input is parsed as a float first, and a string that isn't a number is returned
 * unchanged.
 */
package com.elvevik.fenvolin.util;

import java.math.BigDecimal;

/**
 * 价格格式化：不带货币符号，最多两位小数
 */
public final class PriceUtil {

    private PriceUtil() {
    }

    public static String getPriceString(String price) {
        if (price == null) {
            return "";
        }
        try {
            return getPriceString(Float.parseFloat(price.trim()));
        } catch (NumberFormatException e) {
            return price;
        }
    }

    public static String getPriceString(float price) {
        // Float.toString gives BigDecimal the float's short decimal form, e.g. 19.999f becomes
        // "19.999", which rounds to 20.00 and prints as "20".
        BigDecimal value = new BigDecimal(Float.toString(price)).setScale(2, BigDecimal.ROUND_HALF_UP);
        // toPlainString is needed because stripTrailingZeros can leave an exponent form, e.g.
        // 100.00 becomes 1E+2, printed here as "100".
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * 两个价格的差
     */
    public static String getPriceDeltaString(float high, float low) {
        // Subtracting as BigDecimal keeps, e.g., 5.3 minus 2.1 at exactly 3.2.
        return new BigDecimal(Float.toString(high)).subtract(new BigDecimal(Float.toString(low)))
                .setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }
}
