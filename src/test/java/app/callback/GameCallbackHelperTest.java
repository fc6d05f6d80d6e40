/*
 * Checks which GameCallbackHelper the app type selects and what each callback sends. For the
 * default app type, a CGameCallbackHelper delivers sid and JSON pairs to the Cocos engine; for
 * U3dApp, a DefaultCallbackHelper sends them through NativeLibrary instead.
 * Cocos2dxHelper.callbacks accumulates across tests, so markEngine records its size and sent
 * returns only the entries added since, each checked to have run on the GL thread. assertSent
 * compares a payload key by key and also compares the key count.
 */
package app.callback;

import static org.junit.Assert.*;

import com.common.NativeLibrary;
import com.common.common.AppType;
import com.common.common.UserApp;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import snake.battle.arcade.io.game.GameAct;
import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class GameCallbackHelperTest extends AppTestBase {
    public static class U3dApp extends UserApp {
        @Override
        protected String appType() {
            return AppType.U3D_GAME_APP;
        }
    }

    private int mark;

    @Before
    public void markEngine() throws Exception {
        // Taken before each test so that sent can skip callbacks left by earlier tests.
        mark = Cocos2dxHelper.callbacks().size();
    }

    /** The callbacks the game got during this test, each checked to have come on the GL thread. */
    private List<Cocos2dxHelper.Callback> sent() throws Exception {
        List<Cocos2dxHelper.Callback> all = Cocos2dxHelper.callbacks();
        // subList is a view over the shared list from mark onwards.
        List<Cocos2dxHelper.Callback> sent = all.subList(mark, all.size());
        for (Cocos2dxHelper.Callback c : sent) {
            assertEquals("GLThread", c.thread);
        }
        return sent;
    }

    private static void assertSent(Cocos2dxHelper.Callback c, String sid, String json) throws Exception {
        assertEquals(sid, c.sid);
        JSONObject expected = new JSONObject(json);
        JSONObject got = new JSONObject(c.json);
        // Equal key counts plus equal values for every expected key mean the payload has exactly
        // these keys; values compare as JSONObject parsed them, so 1 and 1.0 differ.
        assertEquals(expected.length(), got.length());
        for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, expected.get(key), got.get(key));
        }
    }

    @Test
    public void cGameCallbacksReachTheEngineInOrder() throws Exception {
        GameCallbackHelper helper = GameCallbackHelper.getInstance();
        assertEquals(CGameCallbackHelper.class, helper.getClass());
        helper.onAdEcpm(4, 1.5);
        helper.onVideoPlay(1, 1);
        helper.onShowInterstitialClose();
        helper.onGetFailedOrdersByPlat(Collections.singletonList(Collections.singletonMap("ordrID", "A1")));

        List<Cocos2dxHelper.Callback> sent = sent();
        assertEquals(4, sent.size());
        // Only adzType and ecpm are checked, so this payload may carry other keys.
        JSONObject ecpm = new JSONObject(sent.get(0).json);
        assertEquals("69", sent.get(0).sid);
        assertEquals(4, ecpm.get("adzType"));
        assertEquals(1.5, ecpm.get("ecpm"));
        assertSent(sent.get(1), "67", "{\"videoFlag\":1,\"result\":1}");
        assertSent(sent.get(2), "65", "{}");
        assertEquals("27", sent.get(3).sid);
        // The orders list is compared as the exact JSON array text.
        assertEquals("[{\"ordrID\":\"A1\"}]", sent.get(3).json);
    }

    @Test
    public void loginCodeMinusOneIsSentAsZeroForThisApp() throws Exception {
        GameCallbackHelper.getInstance().onLoginCallback(-1, "info");
        // Only -1 is rewritten to 0; -2 is sent as it is.
        GameCallbackHelper.getInstance().onLoginCallback(-2, "info");
        List<Cocos2dxHelper.Callback> sent = sent();
        assertSent(sent.get(0), "11", "{\"code\":0,\"userInfo\":\"info\"}");
        assertSent(sent.get(1), "11", "{\"code\":-2,\"userInfo\":\"info\"}");
    }

    @Test
    @Config(application = U3dApp.class)
    public void otherAppTypeSendsThroughTheAppEnv() throws Exception {
        GameCallbackHelper helper = GameCallbackHelper.getInstance();
        assertEquals(DefaultCallbackHelper.class, helper.getClass());
        helper.onLoginCallback(-1, "info");
        // The latest NativeLibrary JNI call holds the sid at index 0 and the JSON at index 1.
        Object[] call = NativeLibrary.jniCalls().get(NativeLibrary.jniCalls().size() - 1);
        assertEquals("11", call[0]);
        // U3D games get the code as it is.
        assertEquals(-1, new JSONObject((String) call[1]).get("code"));
        // Nothing went to the Cocos engine for this app type.
        assertTrue(sent().isEmpty());
    }

    @Test
    public void backgroundAndForegroundReachTheGame() throws Exception {
        // setup resumes the activity, which sends the first 87; stop sends 88, and the restart and
        // resume send 87 again.
        ActivityController<GameAct> controller = Robolectric.buildActivity(GameAct.class).setup();
        controller.pause().stop();
        controller.restart().resume();
        List<Cocos2dxHelper.Callback> sent = sent();
        assertEquals(3, sent.size());
        assertSent(sent.get(0), "87", "{}");
        assertSent(sent.get(1), "88", "{}");
        assertSent(sent.get(2), "87", "{}");
    }

    @Test
    public void payloadsKeepTheirJsonTypes() throws Exception {
        GameCallbackHelper helper = GameCallbackHelper.getInstance();
        helper.onBackKeyBoard();
        // A null list is sent as an empty JSON array.
        helper.onGetRefundProduct(null);
        helper.trackPlatPayResult("O1", "1", null, "P1", 1700000000000L, "r");
        helper.onPhotoPermission(true);
        helper.onPullCloudArchiveBatch(0, "ok", "k", "{\"a\":2.5,\"b\":[1,\"x\"],\"c\":null,\"d\":{\"e\":false}}", "m");
        helper.onPullCloudArchiveBatch(0, "ok", "k", "not json", "m");

        List<Cocos2dxHelper.Callback> sent = sent();
        assertSent(sent.get(0), "102", "{}");
        assertEquals("[]", sent.get(1).json);
        JSONObject pay = new JSONObject(sent.get(2).json);
        // The value exceeds the int range, so it must arrive as a Long to equal 1700000000000L.
        assertEquals(1700000000000L, pay.get("finishDate"));
        // resMsg is kept as JSON null rather than dropped.
        assertSame(JSONObject.NULL, pay.get("resMsg"));
        assertEquals(Boolean.TRUE, new JSONObject(sent.get(3).json).get("permission"));
        // A valid JSON string is embedded as an object under value, keeping its number, array,
        // null and boolean types.
        JSONObject value = new JSONObject(sent.get(4).json).getJSONObject("value");
        assertEquals(2.5, value.get("a"));
        assertEquals(new JSONArray(Arrays.asList(1, "x")).toString(), value.getJSONArray("b").toString());
        assertSame(JSONObject.NULL, value.get("c"));
        assertEquals(Boolean.FALSE, value.getJSONObject("d").get("e"));
        // Text that is not JSON leaves value as an empty object and passes the raw text on as
        // valueJson.
        JSONObject bad = new JSONObject(sent.get(5).json);
        assertEquals(0, bad.getJSONObject("value").length());
        assertEquals("not json", bad.get("valueJson"));
    }
}
