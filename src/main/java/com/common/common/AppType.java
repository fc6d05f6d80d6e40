/*
 * String constants for the app kinds, plus an immutable wrapper object. UserApp builds that
 * wrapper from the name its appType method returns.
 */
package com.common.common;

/**
 * The kinds of app the SDK runs in. The constants are the type names; an instance carries the
 * running app's type as its name.
 */
public class AppType {
    public static final String SDK = "SDK";
    public static final String C_GAME_APP = "C_GAME_APP";
    public static final String U3D_GAME_APP = "U3D_GAME_APP";
    public static final String GO_DOT_GAME_APP = "GO_DOT_GAME_APP";

    /**
     * Holds whatever name the constructor received; nothing checks it against the constants.
     */
    public final String name;

    public AppType(String name) {
        this.name = name;
    }
}
