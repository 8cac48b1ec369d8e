/*
 * Connects the ad library's custom-layout ads to the LightAdWorker lifecycle. initWorker reads
 * app_id and slot_id from the options and initializes the library once. preload then creates a
 * native ad reflectively on the UI thread and starts an async load. The single listener from
 * getOrCreateListener turns library callbacks into the base worker's notify calls, and on load it
 * wraps nativeAd in FiveParts as native or rectangle info. mSlotId is written by initWorker and
 * read by preload. nativeAd is written in preload's UI-thread block and read by queryState,
 * isPrepared and onFiveAdLoad. initWorker must run first, or preload reports a failure because
 * mSlotId is blank.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.view.View
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdListener
import com.five_corp.ad.FiveAdState
import java.util.EnumSet

class LightAdWorker_6018 : LightAdWorker() {

    companion object

    /**
     * Set only in initWorker when app_id is present. Blank means preload always fails.
     */
    private var mSlotId: String? = null
    private var listener: FiveAdListener? = null
    /**
     * Kept as Any because the ad is built and driven only through reflection.
     */
    private var nativeAd: Any? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", logPrefix() + ": init")

        // Without an activity nothing happens, not even setPackageName.
        getActivity()?.let { targetActivity ->
            val appId = getOptions()?.getString("app_id")
            if (appId != null) {
                mSlotId = getOptions()?.getString("slot_id")
                if (mSlotId.isNullOrBlank()) {
                    LogUtil.debug_e("adfurikun", logPrefix() + ": init is failed. slot_id is empty")
                } else if (!FiveAd.isInitialized()) {
                    FiveAd.initialize(targetActivity, FiveAdConfig(appId).apply {
                        formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                        // The global test-mode switch wins. Otherwise this worker's own
                        // mIsTestMode decides.
                        if (AdfurikunSdk.isAdNetworkTestMode()) {
                            isTest = true
                        } else {
                            isTest = mIsTestMode
                        }
                    })
                }
            } else {
                LogUtil.debug_e("adfurikun", logPrefix() + ": init is failed. app_id is empty")
            }
            // Runs whether or not the app_id and slot_id checks passed, as long as an activity
            // exists.
            setPackageName(getOptions()?.getString("package_name"))
        }
    }

    override fun preload() {
        getActivity()?.let { targetActivity ->
            if (!FiveAd.isInitialized() || mSlotId.isNullOrBlank()) {
                notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
                return
            }

            if (queryState() == FiveAdState.LOADING || queryState() == FiveAdState.LOADED) {
                // すでにロード済み or ロード中の場合は何もしない
                return
            }

            try {
                // Construction and loading happen inside this block, which may run after preload
                // returns. Until it assigns nativeAd, queryState reports NOT_LOADED.
                targetActivity.runOnUiThread {
                    // FiveX の広告ロード処理
                    val fiveAdNativeClass = Class.forName("com.five_corp.ad.FiveAdNative")
                    val ad = fiveAdNativeClass.getConstructor(Context::class.java, String::class.java)
                            .newInstance(targetActivity, mSlotId)
                    ad?.apply {
                        // The listener is attached before loadAdAsync so that load and error
                        // callbacks reach it.
                        fiveAdNativeClass.getMethod("setListener", FiveAdListener::class.java).invoke(ad, getOrCreateListener())
                        fiveAdNativeClass.getMethod("loadAdAsync").invoke(ad)
                    }
                    this@LightAdWorker_6018.nativeAd = ad
                }
            } catch (ex: Exception) {
                notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE))
            }
        }
    }

    override fun play() {
    }

    /**
     * True only when the reflected state is exactly LOADED. LOADING, NOT_LOADED or a failed
     * reflection all give false.
     */
    override fun isPrepared(): Boolean {
        return (queryState() == FiveAdState.LOADED).also {
            LogUtil.debug("adfurikun", logPrefix() + ": try isPrepared: " + it)
        }
    }

    /**
     * Dropping the listener makes getOrCreateListener build a new one on the next preload.
     */
    override fun destroy() {
        super.destroy()
        nativeAd = null
        listener =null
    }

    override fun getAdNetworkKey(): String {
        // Also passed to isEnable and into the ad info built in onFiveAdLoad.
        return "6018"
    }

    override fun getAdNetworkName(): String {
        return "Five Custom"
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "com.five_corp.ad.FiveAdNative")
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun getAdView(): View? {
        return null
    }

    override fun changeAdSize(height: Int, width: Int) {
        //Do nothing
    }

    /**
     * Reads the state of this worker's own nativeAd. A null ad or any reflection failure reads as
     * NOT_LOADED.
     */
    private fun queryState(): FiveAdState {
        return try {
            nativeAd?.javaClass?.getMethod("getState")?.invoke(nativeAd) as? FiveAdState ?: FiveAdState.NOT_LOADED
        } catch (e: Exception) {
            FiveAdState.NOT_LOADED
        }
    }

    /**
     * The viewability checker is stopped before the base pause and started again after the base
     * resume.
     */
    override fun pause() {
        stopViewableChecker()
        super.pause()
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    /**
     * Lazily creates one listener and reuses it across preloads until destroy clears it. Every
     * loaded ad therefore reports to the same object.
     */
    fun getOrCreateListener(): FiveAdListener {
        if (listener == null) {
            listener = object : FiveAdListener {
                override fun onFiveAdClick(f: FiveAdInterface)  {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdClick")
                    notifyClick()
                }

                override fun onFiveAdClose(f: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdClose")
                }

                override fun onFiveAdError(f: FiveAdInterface, errorCode: FiveAdListener.ErrorCode)  {
                    LogUtil.debug("adfurikun",
                        "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdError slotId:${f.slotId}, errorCode:${errorCode}")
                    // Every error callback is reported as a load failure, with the library's error
                    // code passed along.
                    notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE), errorCode.toInt())
                }

                override fun onFiveAdImpressionImage(f: FiveAdInterface)  {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdImpressionImage")
                    // The viewability checker is created here, on the first image impression.
                    // resume starts it and pause stops it.
                    createViewableChecker()
                }

                override fun onFiveAdLoad(f: FiveAdInterface)  {
                    val stringSlotId = f.slotId
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdLoad slotId:${stringSlotId}")
                    // Both branches wrap this worker and the current nativeAd in FiveParts. Only
                    // the info type differs, chosen by isNativeAd().
                    if (isNativeAd()) {
                        notifyLoadSuccess(AdfurikunNativeAdInfo(
                                null,
                                adNetworkKey,
                                stringSlotId,
                                FiveParts(null, this@LightAdWorker_6018, nativeAd)))
                    } else {
                        notifyLoadSuccess(
                        AdfurikunRectangleAdInfo(
                                null,
                                adNetworkKey,
                                stringSlotId,
                                FiveParts(null, this@LightAdWorker_6018, nativeAd)))
                    }
                }

                override fun onFiveAdPause(f: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdPause")
                }

                override fun onFiveAdRecover(f: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdRecover")
                }

                override fun onFiveAdReplay(f: FiveAdInterface)  {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdReplay")
                    notifyReplay(true)
                }

                override fun onFiveAdResume(f: FiveAdInterface)  {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdResume")
                }

                override fun onFiveAdStall(f: FiveAdInterface)  {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdStall")
                }

                override fun onFiveAdStart(f: FiveAdInterface)  {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdStart: slotId:${f.slotId}")
                    // While isReplaying() is true, start and view-through are not reported again,
                    // so a replay doesn't duplicate those notifications.
                    if (!isReplaying()) {
                        notifyStart()
                    }
                }

                override fun onFiveAdViewThrough(f: FiveAdInterface)  {
                    LogUtil.debug("adfurikun", "${this@LightAdWorker_6018.logPrefix()}: FiveAdListener.onFiveAdViewThrough")
                    if (!isReplaying()) {
                        notifyViewThrough(true)
                    }
                }
            }
        }
        // listener was set in the branch above or on an earlier call, so the cast returns it.
        return listener as FiveAdListener
    }
}
