/*
 * Callback through which the work manager sends a map of thread details and tagged log lines back
 * to its user.
 */
package callback;

import java.util.HashMap;

/**
 * What the work manager reports back: its thread information and its log lines.
 */
public interface WorkCallback {
    void onThreadInfo(HashMap<String, Object> info);

    void log(String tag, String msg);
}
