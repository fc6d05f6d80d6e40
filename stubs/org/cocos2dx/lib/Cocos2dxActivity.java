package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the Cocos2d-x engine's activity: no renderer and no native game. Its game view is a
 * plain solid view, and the touches passed on to it are counted as the engine's touch handling.
 */
public class Cocos2dxActivity extends Activity {
    private View gameView;
    private int touchCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain view replaces Cocos2d-x's Cocos2dxGLSurfaceView and renderer, and its touches
        // are only counted, never passed to native code.
        gameView = new GameView(this);
        gameView.setBackgroundColor(Color.rgb(24, 96, 48));
        setContentView(gameView);
    }

    public View getGameView() {
        return gameView;
    }

    public int getTouchCount() {
        return touchCount;
    }

    private class GameView extends View {
        GameView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchCount++;
            return true;
        }
    }
}
