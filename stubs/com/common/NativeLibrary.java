package com.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's native library behind UserAppEnv's native calls. It decodes nothing and
 * talks to no host: every call answers that it has nothing. It keeps what jniCall is given
 * (jsonParStr and extra) in order, so a try can read it.
 */
public class NativeLibrary {
    private static final List<Object[]> JNI_CALLS = Collections.synchronizedList(new ArrayList<>());

    public static List<Object[]> jniCalls() {
        synchronized (JNI_CALLS) {
            return new ArrayList<>(JNI_CALLS);
        }
    }

    static byte[] jniCall(String jsonParStr, Object extra) {
        JNI_CALLS.add(new Object[]{jsonParStr, extra});
        return null;
    }

    static String sendAndRecvByClient(String hostName, String param, String str, int timeout) {
        return null;
    }

    static boolean sendDataByClient(String hostName, String filePath, String msgId, int timeout) {
        return false;
    }
}
