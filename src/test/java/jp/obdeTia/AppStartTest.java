package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import common.AdSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    GameServer server;
    ActivityController<GameActivity> controller;

    @Before
    public void start() throws Exception {
        server = GameServer.start();
        AdSettings.phpUrl = AdSettings.apiUrl = AdSettings.bannerUrl = server.baseUrl() + "php/";
        controller = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void startJoinsTheParts() throws Exception {
        AppContext app = controller.get().session;
        assertSame(app.systemHelper, app.helper);
        assertSame(app.renderer, app.gameScene.spriteRenderer);
        assertSame(app.rankingView, app.gameScene.soundPlayer);
        assertSame(app.adController, app.gameScene.adManager);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(server.requests("getTimeFromUnixEpoch.php").isEmpty());
        assertTrue(app.running);
    }
}
