/*
 * Turns a callback's payload into JSON text and passes it, with its id, to sendToGame, which
 * subclasses override to change the channel. Maps become JSON objects and lists of maps become
 * JSON arrays. One int field answers both the init state and the login state. setState writes that
 * field, and release resets it to 0.
 */
package app.callback;

import com.common.common.UserAppEnv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The callback helper of the app types other than the Cocos C++ game: each callback's payload goes
 * to the game as JSON, with its id, through the app env's native call. It keeps the state and the
 * user id it is given.
 */
public class DefaultCallbackHelper extends GameCallbackHelper {
    /**
     * Each helper owns its own env instance, through which every payload leaves.
     */
    private final UserAppEnv appEnv = new UserAppEnv();
    /**
     * Shared by getInitState and getLoginState, so both always report the same value; it is 0
     * until setState is called.
     */
    private int state;
    private String userId;

    @Override
    protected void dispatchCallback(String sid, HashMap<String, Object> param) {
        // A null map is sent as the empty object "{}" rather than failing; otherwise each entry
        // becomes a field of the JSON object.
        sendToGame(sid, (param == null ? new JSONObject() : new JSONObject(param)).toString());
    }

    @Override
    protected void dispatchListCallback(String sid, List<Map<String, String>> param) {
        // Each map in the list becomes one JSON object element, in list order.
        sendToGame(sid, new JSONArray(param).toString());
    }

    /**
     * Hands the callback id and its JSON payload to the game.
     */
    protected void sendToGame(String sid, String json) {
        // The payload travels as text, already serialised.
        appEnv.jniCallHelper(sid, json);
    }

    @Override
    public int getInitState() {
        return state;
    }

    @Override
    public int getCodeStatus(int status) {
        // The status is returned unchanged.
        return status;
    }

    @Override
    public int getLoginState() {
        return state;
    }

    @Override
    public int handleRequestResult(int cpCode, String result) {
        log("handleRequestResult, cpCode:" + cpCode + ",result:" + result);
        // After logging, the cp code is returned unchanged as the result.
        return cpCode;
    }

    @Override
    public void notifyPayStatus(String productID, String key) {
        log("notifyPayStatus, productID:" + productID + ",key:" + key);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void setUserId(String buzId) {
        userId = buzId;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void release() {
        // After release, both state getters return 0 until setState is called again.
        state = 0;
        userId = null;
    }

    @Override
    public void reportAdEvent(String adId, int code, String info) {
        log("reportAdEvent, adId:" + adId + ",code:" + code + ",info:" + info);
    }
}
