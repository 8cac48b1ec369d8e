package jp.obdeTia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;

import common.AdSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.GameServer;

/** Starts the server stand-in and the app through its launcher activity; the parts are reached through the hub. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected GameServer server;
    protected ActivityController<GameActivity> controller;
    protected AppContext app;

    @Before
    public void startApp() throws Exception {
        server = GameServer.start();
        // Every server URL points at the stub server.
        AdSettings.phpUrl = AdSettings.apiUrl = AdSettings.bannerUrl = server.baseUrl() + "php/";
        // the server time and zone are kept per process: each test's app asks the server again
        GameScene.locationRequested = false;
        GameScene.timeZoneId = null;
        GameScene.timeOffsetSeconds = 0;
        beforeStart();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        app = controller.get().session;
    }

    @After
    public void stopServer() throws Exception {
        // loads still on AsyncTask threads land now, not in the next test's setup
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        server.stop();
    }

    /** Runs before the activity starts. By default the player's age is already stored, so no age gate opens. */
    protected void beforeStart() throws Exception {
        // commit, not apply, so the value is written before the activity reads it.
        prefs("checkAGE").edit().putInt("age", 2).commit();
    }

    protected static android.content.SharedPreferences prefs(String name) {
        // Files are named with a "pref_" prefix, so prefs("checkAGE") opens "pref_checkAGE".
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_" + name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (HTTP replies and SDK callbacks arrive on it), at most 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is checked after each idle, so it can still pass on the try that ends
            // past the deadline. The sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates and sizes the GL surface. GLRenderer.resize leaves the vertex buffers unallocated unless the
     * authenticity check in SystemHelper.initBuffers passes (it doesn't for this app), so the test allocates them
     * as initBuffers does and drives the frames from behind the check.
     */
    protected void surface(int width, int height) {
        app.config.targetFps = 100000;
        app.frameRenderer.onSurfaceCreated(null, null);
        app.frameRenderer.onSurfaceChanged(null, width, height);
        // Each buffer holds 8 floats (8 × 4 bytes), direct and in native order as GL buffers must
        // be.
        app.renderer.positionBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        app.renderer.texcoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            app.frameRenderer.onDrawFrame(null);
        }
    }

    /** A touch on the game view at a point in game coordinates (MotionEvent.ACTION_DOWN/UP/MOVE). */
    protected void touch(int action, float x, float y) {
        GLRenderer r = app.renderer;
        // This is the inverse of dispatchTouch. With scale 2, gapX 10, viewportX 5, game x 100
        // becomes (100 + 10) * 2 + 5 = 225.
        MotionEvent event = MotionEvent.obtain(0, 0, action, (x + AppContext.gapX) * r.scale + r.viewportX, (y + AppContext.gapY) * r.scale + r.viewportY, 0);
        app.glView.dispatchTouchEvent(event);
    }
}
