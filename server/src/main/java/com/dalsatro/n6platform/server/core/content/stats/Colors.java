/*
 * Named chart colors given as CSS hex color strings. Most hues come as a base value plus a LIGHT
 * variant, and some also have a DARK or DEEP one. The private constructor keeps the class from
 * being instantiated.
 */
package com.dalsatro.n6platform.server.core.content.stats;

public final class Colors {
    public static final String GREY = "#B0AFAF";
    public static final String LIGHT_GREY = "#D9D8D8";
    public static final String DARK_GREY = "#1D252D";
    public static final String BLUE = "#5DA5DA";
    public static final String LIGHT_BLUE = "#B9DDF6";
    public static final String DARK_BLUE = "#00263A";
    public static final String ORANGE = "#FAA43A";
    public static final String LIGHT_ORANGE = "#FFCA89";
    public static final String GREEN = "#60BD68";
    public static final String LIGHT_GREEN = "#BDEAC0";
    public static final String DARK_GREEN = "#2C5234";
    public static final String PINK = "#F17CB0";
    public static final String LIGHT_PINK = "#FDDAE9";
    public static final String BROWN = "#B2912F";
    public static final String LIGHT_BROWN = "#FBDF8D";
    public static final String PURPLE = "#B276B2";
    public static final String LIGHT_PURPLE = "#EED9EE";
    public static final String DEEP_PURPLE = "#4B3048";
    public static final String YELLOW = "#DECF3F";
    public static final String LIGHT_YELLOW = "#FFF593";
    public static final String RED = "#F15854";
    public static final String LIGHT_RED = "#FFA9A7";
    public static final String CYAN = "#00A9CE";

    private Colors() {}

}
