/*
 * Hands every callback to the Cocos2d-x engine instead of the app env. Dispatching is inherited,
 * and only the final delivery step changes.
 */
package app.callback;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The callback helper of Cocos C++ games: as DefaultCallbackHelper, but each callback's id and
 * JSON payload reach the game's native side through the Cocos2d-x engine, on its GL thread, in
 * the order they are sent.
 */
public class CGameCallbackHelper extends DefaultCallbackHelper {
    @Override
    protected void sendToGame(final String sid, final String json) {
        // The Runnable captures sid and json, which is why they are final, and runs later; this
        // method returns before the native side has the data.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxHelper.nativeGameCallback(sid, json);
            }
        });
    }
}
