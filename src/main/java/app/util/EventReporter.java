/*
 * Adds the event type to the caller's payload under testType, changing that object. It then
 * reports the payload to StatisticsManager as testEvent. If the key cannot be added, the error is
 * printed and nothing is sent.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import statistics.StatisticsManager;

public class EventReporter {
    public static void sendEvent(String eventType, JSONObject payload) {
        try {
            payload.put("testType", eventType);
            StatisticsManager.getInstance().reportEvent("testEvent",
                    payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
