/*
 * Checks that the payment timing tracker, the test-event reporter and the video error reporter
 * each turn their calls into events that StatsReporter records. The events are read back through
 * StatsReporter.events() and filtered by name, so other events recorded during a test do not upset
 * the counts or the indexes.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.statistics.StatsReporter;
import app.util.EventReporter;

import ads.video.VideoErrorReporter;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class StatisticsReportersTest extends AppTestBase {
    /**
     * Filters the list that events() returns in place, keeping only the events with the given name
     * in the order they were recorded.
     */
    private static List<StatsReporter.Event> eventsNamed(String name) {
        List<StatsReporter.Event> events = StatsReporter.events();
        events.removeIf(e -> !e.name.equals(name));
        return events;
    }

    @Test
    public void payStageReportsOneEventWithItsDuration() throws Exception {
        PayPerformanceTracker.beginOrderVerify("order-1");
        Thread.sleep(30);
        PayPerformanceTracker.finishOrderVerify(true, "order-1");
        // A second finish for the same order must add nothing, so exactly one event is expected.
        PayPerformanceTracker.finishOrderVerify(true, "order-1");

        List<StatsReporter.Event> events = eventsNamed("pay_performance");
        assertEquals("a stage ends once", 1, events.size());
        assertEquals("order_verify", events.get(0).params.get("action"));
        assertEquals("success", events.get(0).params.get("result"));
        // The 30 ms sleep between begin and finish puts a floor under the reported _duration_ms.
        assertTrue((Long) events.get(0).params.get("_duration_ms") >= 30);

        PayPerformanceTracker.beginOrderVerify("order-2");
        // Finishing with a different order id leaves order-2's stage open and records no event.
        PayPerformanceTracker.finishOrderVerify(false, "another order");
        assertEquals("another order's finish is not this stage's", 1, eventsNamed("pay_performance").size());
    }

    @Test
    public void payPerformanceOffReportsNothing() throws Exception {
        // The online switch enable_pay_performance is read once, as the class loads; here it is off.
        Field enabled = PayPerformanceTracker.class.getDeclaredField("performanceEnabled");
        enabled.setAccessible(true);
        // The field is static, so it is switched off through reflection and set back to true in
        // finally, so later tests see it on again.
        enabled.set(null, false);
        try {
            PayPerformanceTracker.beginOrderVerify("order-3");
            Thread.sleep(5);
            PayPerformanceTracker.finishOrderVerify(true, "order-3");
            assertTrue(eventsNamed("pay_performance").isEmpty());
        } finally {
            enabled.set(null, true);
        }
    }

    @Test
    public void testAndVideoErrorEventsReachTheStatistics() throws Exception {
        // Records a testEvent whose testType is the given type and whose other params come from
        // the JSON object's keys.
        EventReporter.sendEvent("ui", new JSONObject().put("button", "play"));
        StatsReporter.Event test = eventsNamed("testEvent").get(0);
        assertEquals("ui", test.params.get("testType"));
        assertEquals("play", test.params.get("button"));

        VideoErrorReporter.reportError(2, "timeout");
        // reportError leaves video_error_url out, while reportErrorWithUrl adds it, as the two
        // assertions below check.
        VideoErrorReporter.reportErrorWithUrl(3, "404", "http://127.0.0.1/v.mp4");
        List<StatsReporter.Event> video = eventsNamed("ortb_video_data");
        assertEquals(2, video.get(0).params.get("video_ad_type"));
        assertEquals("timeout", video.get(0).params.get("video_error_type"));
        assertFalse(video.get(0).params.containsKey("video_error_url"));
        assertEquals("http://127.0.0.1/v.mp4", video.get(1).params.get("video_error_url"));

        VideoErrorReporter.reportVideoEvent(1, "skip");
        // The index is 2 because the two error reports above were recorded first under the same
        // event name.
        StatsReporter.Event custom = eventsNamed("ortb_video_data").get(2);
        assertEquals(1, custom.params.get("video_ad_type"));
        assertEquals("skip", custom.params.get("video_custom_event"));
    }
}
