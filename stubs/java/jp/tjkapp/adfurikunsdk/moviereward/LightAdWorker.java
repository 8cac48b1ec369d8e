// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Base of one ad network's worker. The mediator (a test here) sets it up with init(); the worker reports back through
 * the notify* methods, which this stand-in records for reading with the getters below.
 */
public abstract class LightAdWorker {
    protected boolean mIsTestMode;

    private Activity mActivity;
    private Bundle mOptions;
    private boolean mIsNativeAd;
    private String mPackageName;

    private AdfurikunNativeAdInfo mLastLoadSuccess;
    private int mLoadSuccessCount;
    private AdfurikunMovieError mLastLoadError;
    private int mLastLoadErrorCode;
    private int mLoadFailCount;
    private int mClickCount;
    private int mStartCount;
    private int mViewThroughCount;
    private int mReplayCount;
    private boolean mReplaying;
    private boolean mViewableCheckerCreated;
    private boolean mViewableCheckerRunning;
    private boolean mPaused;
    private boolean mDestroyed;

    public LightAdWorker() {
    }

    public abstract void initWorker();

    public abstract void preload();

    public abstract void play();

    public abstract boolean isPrepared();

    public abstract String getAdNetworkKey();

    public abstract String getAdNetworkName();

    public abstract boolean isEnable();

    public abstract boolean isProvideTestMode();

    public abstract View getAdView();

    public abstract void changeAdSize(int height, int width);

    /** Set-up by the mediator: keeps the activity and the network options, then runs initWorker(). */
    public void init(Activity activity, Bundle options) {
        mActivity = activity;
        mOptions = options;
        initWorker();
    }

    /** Set-up by the mediator: whether this worker serves a native ad (true) or a rectangle ad (false, the start value). */
    public void setNativeAd(boolean nativeAd) {
        mIsNativeAd = nativeAd;
    }

    /** Set-up by the mediator: the worker's own test mode (off at start). */
    public void setTestMode(boolean testMode) {
        mIsTestMode = testMode;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Bundle getOptions() {
        return mOptions;
    }

    public boolean isNativeAd() {
        return mIsNativeAd;
    }

    /** True when the network's SDK class can be loaded. */
    public boolean isEnable(String adNetworkKey, String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public String logPrefix() {
        return getClass().getSimpleName();
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void destroy() {
        stopViewableChecker();
        mDestroyed = true;
        mActivity = null;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    // ---- reports to the mediator (recorded) ----

    public void notifyLoadSuccess(AdfurikunNativeAdInfo info) {
        mLastLoadSuccess = info;
        mLoadSuccessCount++;
    }

    public void notifyLoadFail(AdfurikunMovieError error) {
        notifyLoadFail(error, 0);
    }

    public void notifyLoadFail(AdfurikunMovieError error, int errorCode) {
        mLastLoadError = error;
        mLastLoadErrorCode = errorCode;
        mLoadFailCount++;
    }

    public void notifyClick() {
        mClickCount++;
    }

    public void notifyStart() {
        mStartCount++;
    }

    public void notifyViewThrough(boolean completed) {
        mViewThroughCount++;
    }

    public void notifyReplay(boolean replaying) {
        mReplaying = replaying;
        mReplayCount++;
    }

    public boolean isReplaying() {
        return mReplaying;
    }

    public AdfurikunNativeAdInfo getLastLoadSuccess() {
        return mLastLoadSuccess;
    }

    public int getLoadSuccessCount() {
        return mLoadSuccessCount;
    }

    public AdfurikunMovieError getLastLoadError() {
        return mLastLoadError;
    }

    /** The network's error code of the last load failure (0 when the failure came without one). */
    public int getLastLoadErrorCode() {
        return mLastLoadErrorCode;
    }

    public int getLoadFailCount() {
        return mLoadFailCount;
    }

    public int getClickCount() {
        return mClickCount;
    }

    public int getStartCount() {
        return mStartCount;
    }

    public int getViewThroughCount() {
        return mViewThroughCount;
    }

    public int getReplayCount() {
        return mReplayCount;
    }

    // ---- viewability check (runs only between start and stop, after it was created) ----

    public void createViewableChecker() {
        mViewableCheckerCreated = true;
    }

    public void startViewableChecker() {
        mViewableCheckerRunning = mViewableCheckerCreated;
    }

    public void stopViewableChecker() {
        mViewableCheckerRunning = false;
    }

    public boolean isViewableCheckerRunning() {
        return mViewableCheckerRunning;
    }
}
