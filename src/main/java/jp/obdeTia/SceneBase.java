/*
 * An abstract contract for a game scene: lifecycle hooks, input polling, and a large set of ad,
 * banner and ad-icon controls that subclasses implement, plus shared flags, a counter pair and
 * name-keyed caches for drawables and movies. Callers drive ads only through these methods,
 * passing banner ids to the per-banner ones.
 */
package jp.obdeTia;

import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class SceneBase {
    abstract void onDestroy();
    abstract void onPause();
    abstract void onStart();
    abstract void onStop();
    abstract void onResume();
    abstract boolean checkInput();

    /**
     * These three flags start false and are public, so any holder of the scene can read or set
     * them.
     */
    public boolean adStopped = false;
    public boolean isReady = false;
    public boolean isPaused = false;
    /**
     * Each scene instance has its own caches, keyed by string.
     */
    public HashMap<String, Drawable> drawableCache = new HashMap<>();
    public HashMap<String, Movie> movieCache = new HashMap<>();
    /**
     * The interval defaults to 2 and the counter starts at 0.
     */
    public int selfAdInterval = 2;
    public int selfAdCounter = 0;

    public abstract boolean showCutinAd();
    public abstract boolean countCutinGame();
    public abstract void removeAllAdIcons();
    public abstract void hideAdIcons();
    public abstract void hideAllBanners();
    public abstract void attach(AppContext session);
    public abstract boolean canShowBanners();
    public abstract boolean isBannerRunning();
    public abstract boolean isReviewEnabled();
    public abstract boolean hasWallAd();
    public abstract void showAdIcons();
    public abstract void showAllBanners();
    public abstract void updateBanners();
    public abstract boolean showEndAd();
    /**
     * Takes panel coordinate arrays, start offsets, a count and an id offset, and returns an int.
     */
    public abstract int addAdIcons(float[][] panels, float[][] startOffsets, int count, int idOffset);
    public abstract void setAdIconsSuspended(boolean suspended);
    public abstract void setAdPause(boolean paused);
    public abstract void resumeAds();
    public abstract void showCutinAdInRank();
    public abstract void showWallAd();
    public abstract void resume();
    public abstract void startAllBanners();
    public abstract void setBannerBackground(int id, String imageName, int offsetX, int offsetY);
    public abstract void setAdStopped(boolean stopped);
    public abstract void removeAllBannerAds();
    public abstract void onOpeningEnd();
    /**
     * Adds the banner with the given id, alignments and size type; the flag selects whether it
     * attaches to the root.
     */
    public abstract void addBanner(int id, int horizontalAlign, int verticalAlign, int sizeType, boolean attachToRoot);
    public abstract void setBannerY(int id, float y);
    public abstract void removeAdIcons(float[][] panels, int count, int idOffset);
    public abstract void deleteBanner(int id);
    public abstract ViewGroup getBannerLayout(int id);
    public abstract void setBannerStopped(int id, boolean stopped);
    public abstract void setBannerVerticalAlign(int id, int verticalAlign);
}
