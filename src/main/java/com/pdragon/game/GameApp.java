/*
 * Overrides appType() to answer AppType.C_GAME_APP; nothing else of UserApp is overridden.
 */
package com.pdragon.game;

import com.common.common.AppType;
import com.common.common.UserApp;

/**
 * The game's Application base: a Cocos2d-x C++ game.
 */
public class GameApp extends UserApp {
    @Override
    protected String appType() {
        return AppType.C_GAME_APP;
    }
}
