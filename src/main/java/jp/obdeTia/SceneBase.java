package jp.obdeTia;

import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class SceneBase {
    abstract void startLoop();
    abstract void stopLoop();
    abstract void lockInput();
    abstract void unlockInput();
    abstract void flush();
    abstract boolean checkInput();

    public boolean isLoading = false;
    public boolean isReady = false;
    public boolean isPaused = false;
    public HashMap<String, Drawable> drawableCache = new HashMap<>();
    public HashMap<String, Movie> movieCache = new HashMap<>();
    public int maxFrames = 2;
    public int frameIndex = 0;

    public abstract boolean isAnimating();
    public abstract boolean isFinished();
    public abstract void release();
    public abstract void initialize();
    public abstract void update();
    public abstract void attach(AppContext session);
    public abstract boolean isReady();
    public abstract boolean isDestroyed();
    public abstract boolean canExit();
    public abstract boolean isPausedState();
    public abstract void onEnter();
    public abstract void onExit();
    public abstract void onPauseScene();
    public abstract boolean handleBack();
    public abstract int hitTest(float[][] points, float[][] targetOut, int offset, int length);
    public abstract void setPaused(boolean paused);
    public abstract void setLoading(boolean loading);
    public abstract void dispose();
    public abstract void reset();
    public abstract void pause();
    public abstract void resume();
    public abstract void clearAll();
    public abstract void loadTexture(int id, String path, int rowCount, int colCount);
    public abstract void setTouchEnabled(boolean enabled);
    public abstract void updateFrame();
    public abstract void load();
    public abstract void drawRect(int id, int index, int x, int y, boolean visible);
    public abstract void setSpriteAlpha(int id, float alpha);
    public abstract void applyMatrix(float[][] matrix, int offset, int length);
    public abstract void selectLayer(int layerId);
    public abstract ViewGroup getLayer(int layerId);
    public abstract void setSpriteVisible(int id, boolean visible);
    public abstract void setSpriteTransform(int id, float x, float y);
    public abstract void setSpriteFrame(int id, int cell);
}
