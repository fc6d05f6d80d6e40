/*
 * Application subclass that installs MultiDex and, on creation, runs a logged SafeDK hook before
 * the parent onCreate, reached through a static helper.
 */
package snake.battle.arcade.io.game;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class GameApp extends com.pdragon.game.GameApp {
	public static void callSuperOnCreate(GameApp app) {
		app.superOnCreate();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so classes from secondary dex files can load before
		// onCreate.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		// SafeDK hook runs before the base application is initialised
		Logger.d("SafeDK|SafeDK: App> Lsnake/battle/arcade/io/game/GameApp;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
		callSuperOnCreate(this);
	}

	/**
	 * Lets the static callSuperOnCreate reach the parent onCreate, since static code cannot use
	 * super.
	 */
	private void superOnCreate() {
		super.onCreate();
	}
}
