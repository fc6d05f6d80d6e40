package com.common;

/**
 * Stand-in for the maker's native library behind UserAppEnv's native calls. It decodes nothing and
 * talks to no host: every call answers that it has nothing.
 */
class NativeLibrary {
    static byte[] jniCall(String jsonParStr, Object extra) {
        return null;
    }

    static String sendAndRecvByClient(String hostName, String param, String str, int timeout) {
        return null;
    }

    static boolean sendDataByClient(String hostName, String filePath, String msgId, int timeout) {
        return false;
    }
}
