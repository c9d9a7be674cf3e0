/*
 * Holds alpha byte values for opacity steps of five percent, each being the percentage of 255
 * rounded to the nearest integer.
 */
package pt.taltero.mvlib.util;

public class ColorUtil {

    // REPRESENTAÇÕES HEXADECINAIS
    public static final int HEXA_PERCENTAGE_100 = 0xFF;
    public static final int HEXA_PERCENTAGE_95 = 0xF2;
    public static final int HEXA_PERCENTAGE_90 = 0xE6;
    public static final int HEXA_PERCENTAGE_85 = 0xD9;
    public static final int HEXA_PERCENTAGE_80 = 0xCC;
    public static final int HEXA_PERCENTAGE_75 = 0xBF;
    public static final int HEXA_PERCENTAGE_70 = 0xB3;
    public static final int HEXA_PERCENTAGE_65 = 0xA6;
    public static final int HEXA_PERCENTAGE_60 = 0x99;
    public static final int HEXA_PERCENTAGE_55 = 0x8C;
    /**
     * For example, 50% of 255 is 127.5, which rounds to 128, or 0x80, and 95% gives 242.25, which
     * rounds to 242, or 0xF2.
     */
    public static final int HEXA_PERCENTAGE_50 = 0x80;
    public static final int HEXA_PERCENTAGE_45 = 0x73;
    public static final int HEXA_PERCENTAGE_40 = 0x66;
    public static final int HEXA_PERCENTAGE_35 = 0x59;
    public static final int HEXA_PERCENTAGE_30 = 0x4D;
    public static final int HEXA_PERCENTAGE_25 = 0x40;
    public static final int HEXA_PERCENTAGE_20 = 0x33;
    public static final int HEXA_PERCENTAGE_15 = 0x26;
    public static final int HEXA_PERCENTAGE_10 = 0x1A;
    public static final int HEXA_PERCENTAGE_5 = 0x0D;
    /**
     * Used as the top byte of an ARGB colour, these values must be shifted left by 24 bits, so
     * (0x80 << 24) | 0xFF0000 is half-transparent red.
     */
    public static final int HEXA_PERCENTAGE_0 = 0x00;

}
