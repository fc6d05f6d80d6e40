/*
 * Holds static integer format codes and an empty default network array.
 */
package app.network;

public class AdConstants {
    public static int FORMAT_BANNER = 4;
    public static int FORMAT_INTERSTITIAL = 6;
    public static int FORMAT_NATIVE = 7;
    public static String[] defaultNetworks = {};
}
