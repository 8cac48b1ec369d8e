/*
 * Drives each GL frame. attach copies the game, ad and ranking objects out of the shared
 * AppContext. onSurfaceCreated reloads GPU-backed images and fixes the frame interval, and
 * onDrawFrame waits out that interval before drawing. A running frame clears the screen, lets the
 * intro advance, then draws either the game or the ranking scene with black bars over the margins.
 * When the app is stopped or suspended, a white fill covers everything instead. Other threads
 * queue FrameTask objects through addTask, and these run on the GL thread during the next
 * non-ranking frame.
 */
package jp.obdeTia;

import android.opengl.GLSurfaceView;

import androidx.fragment.app.FragmentActivity;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import common.Logger;

public class FrameRenderer implements GLSurfaceView.Renderer {
    private AppContext app;
    private SceneBase adController;
    private GameScene game;
    private RankingView rankingView;
    /**
     * Copy-on-write, so addTask can be called from any thread while the GL thread iterates; the
     * iterator walks a snapshot, so a task added mid-loop waits for the next frame.
     */
    CopyOnWriteArrayList<FrameTask> pendingTasks = new CopyOnWriteArrayList<>();

    private long lastFrame = 0;
    private long timeNow;
    private long frameDelta;
    private long remaining;
    private long interval;

    /**
     * Base type for work queued to the GL thread; subclasses override run, which does nothing
     * here.
     */
    public static class FrameTask {
        public void run() {
        }
    }

    public void addTask(FrameTask task) {
        pendingTasks.add(task);
    }

    /**
     * Must run before any renderer callback, since those dereference app and game without checks;
     * adController and rankingView are captured now, so later reassignment of those AppContext
     * fields is not seen here.
     */
    public void attach(AppContext appContext) {
        this.app = appContext;
        this.game = appContext.gameScene;
        this.adController = appContext.adController;
        this.rankingView = appContext.rankingView;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Ждём, пока не пройдёт интервал кадра
        do {
            try {
                // Polls nanoTime between 50 ns sleeps; the do-while body runs at least once, so
                // every frame pays one sleep even when interval is still 0.
                TimeUnit.NANOSECONDS.sleep(50L);
            } catch (InterruptedException e) {
            }
            this.timeNow = System.nanoTime();
            this.frameDelta = this.timeNow - this.lastFrame;
            this.remaining = this.interval - this.frameDelta;
        } while (this.remaining > 0);

        // The next frame measures from here, so drawing time counts as part of the interval rather
        // than being added to it.
        this.lastFrame = System.nanoTime();

        AppContext.FrameListener listener = this.app.frameListener;
        if (listener != null) {
            listener.onFrame();
        }
        this.app.renderer.clearScreen();
        if (this.adController != null) {
            this.adController.updateBanners();
        }
        // While the intro is active only it and the scene manager advance; if the intro ends
        // during this frame, control falls through and the game is drawn in the same frame.
        if (this.game.introActive) {
            this.game.drawIntro();
            this.app.sceneManager.update();
            if (this.game.introActive) {
                return;
            }
        }
        if (this.app.running && !this.app.suspended) {
            this.game.updateInput();
            if (this.game.rankingScene) {
                this.rankingView.drawRanking();
            } else {
                this.rankingView.update();
                // Each task runs once and is then removed; removing during the loop is allowed
                // because the copy-on-write iterator never sees the change. Tasks stay queued
                // while the ranking scene is shown.
                Iterator<FrameTask> iter = this.pendingTasks.iterator();
                while (iter.hasNext()) {
                    FrameTask task = iter.next();
                    task.run();
                    this.pendingTasks.remove(task);
                }
                this.game.draw();
                this.rankingView.drawCards();
                this.app.sceneManager.update();
                this.game.drawFinger();
            }
            // Four 100-unit bars (top, right, bottom, left) are painted just beyond the canvas
            // edges, offset by the gaps, covering anything drawn into the margins.
            this.app.renderer.setColor(0.0f, 0.0f, 0.0f, 255.0f);
            this.app.renderer.drawFilledRect((-AppContext.gapX) - 100.0f, (-AppContext.gapY) - 100.0f, AppContext.contentWidth + 200.0f, 100.0f);
            this.app.renderer.drawFilledRect(AppContext.canvasWidth + AppContext.gapX, (-AppContext.gapY) - 100.0f, 100.0f, AppContext.contentHeight + 200.0f);
            this.app.renderer.drawFilledRect((-AppContext.gapX) - 100.0f, AppContext.canvasHeight + AppContext.gapY, AppContext.contentWidth + 200.0f, 100.0f);
            this.app.renderer.drawFilledRect((-AppContext.gapX) - 100.0f, (-AppContext.gapY) - 100.0f, 100.0f, AppContext.contentHeight + 200.0f);
            // Cleared only on frames that reach the running branch.
            AppContext.frameFlags.dirty = false;
            return;
        }
        this.app.renderer.setColor(255.0f, 255.0f, 255.0f, 255.0f);
        this.app.renderer.drawFilledRect((-AppContext.gapX) - 100.0f, (-AppContext.gapY) - 100.0f, AppContext.contentWidth + 200.0f, AppContext.contentHeight + 200.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.info(" onSurfaceChanged ", width, height);
        this.app.renderer.resize(width, height);
        if (this.app.effectPlayer != null && this.app.running) {
            this.app.effectPlayer.resume();
        }
        if (this.adController != null) {
            // Runs on every surface size change, so addBanner is called again each time.
            this.adController.addBanner(0, this.app.config.screenWidth, this.app.config.screenHeight, 50, true);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Logger.print(" onSurfaceCreated ");
        FragmentActivity activity = this.app.activity;

        // GL textures are lost with the old context, so each image that was already loaded is
        // reloaded from the activity; images never loaded stay null and are skipped.
        if (this.game.logoImage != null) {
            this.game.logoImage.reload(activity);
        }
        if (this.game.bigLogoImage != null) {
            this.game.bigLogoImage.reload(activity);
        }
        if (this.game.blankImage != null) {
            this.game.blankImage.reload(activity);
        }
        if (this.game.fingerImage != null) {
            this.game.fingerImage.reload(activity);
        }
        if (this.game.cardButton != null) {
            this.game.cardButton.reload(activity);
        }
        if (this.game.miniCard != null) {
            this.game.miniCard.reload(activity);
        }
        if (this.game.alertImage != null) {
            this.game.alertImage.reload(activity);
        }
        if (this.game.eboardImage != null) {
            this.game.eboardImage.reload(activity);
        }

        this.game.disposeSprites();

        if (this.app.renderer.mathText != null) {
            this.app.renderer.rebuildMathText();
        }

        // Stops at the first non-null card texture and reloads all cards once; a null array or
        // all-null entries leave nothing to reload.
        for (int i = 0; i < this.app.config.textureCount; i++) {
            if (this.app.rankingView.cardTextures == null) {
                break;
            }
            if (this.app.rankingView.cardTextures[i] != null) {
                this.app.rankingView.reloadCards();
                break;
            }
        }

        // Frame length in nanoseconds; e.g. targetFps 60 gives floor(1,000,000,000 / 60) =
        // 16,666,666.
        this.interval = (long) Math.floor(((double) TimeUnit.SECONDS.toNanos(1L)) / this.app.config.targetFps);
    }
}
