/*
 * Runs the game's banners, full-screen cut-ins, wall ad, exit ad and rotating icon ads, and
 * preloads rewarded video, across AdMob, AppLovin, Adfurikun and Tapjoy. attach fills a weight
 * table from the age level and the language, sets up the SDKs and starts the UMP consent flow,
 * which then starts AdMob and preloads its interstitial and rewarded ads. After the opening,
 * onOpeningEnd requests server weights, parseAdWeights merges a server reply into the same table,
 * and applyAdWeights zeroes networks the build or settings cannot serve. Each show request draws a
 * network with pickWeightedAd and posts the SDK calls to the UI thread. The adPaused, adStopped
 * and isReady flags and the activity lifecycle hooks decide whether anything appears.
 */
package jp.obdeTia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import jp.tjkapp.adfurikunsdk.AdfurikunWallAd;
import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieInterData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

import common.AdSettings;
import common.Logger;

/**
 * Extends SceneBase and overrides its ad hooks; every view change below is posted to the UI thread
 * through runOnUiThread.
 */
public class AdController extends SceneBase {
    /**
     * Tapjoy "wall" placement, created only after a successful Tapjoy connect in attach; null
     * until then.
     */
    TJPlacement tapjoyWallPlacement;
    /**
     * Network keys grouped by ad slot; attach zeroes most of these groups before enabling some,
     * and pickWeightedAd chooses only among the keys of the group it is given.
     */
    static final String[] BASE_NETWORKS = new String[]{"adMob", "adfuri"};
    static final String[] WALL_NETWORKS = new String[]{"wallADFURI", "PRadmob"};
    static final String[] CUTIN_NETWORKS = new String[]{"cutADFURI", "cutADMOB"};
    static final String[] END_NETWORKS = new String[]{"endADFURI"};
    static final String[] ICON_NETWORKS = new String[]{"iconADFURI"};
    static final String[] BANNER_NETWORKS = new String[]{"adfuri250"};
    private AppContext gameState;
    private AdSettings settings;
    /**
     * Weight table filled by the defaults in attach, by server values from parseAdWeights and by
     * the gates in applyAdWeights. Besides network weights it holds settings: "used" (ads on or
     * off), "jishaAd", the "CUTinGAME" and "CUTinRANK" counts, the "CUTinBACK" hours and "review".
     * Missing keys read as 0 through getAdWeight.
     */
    private ConcurrentHashMap<String, Integer> adWeights = new ConcurrentHashMap<>();
    /**
     * Adfurikun rewarded video, created in attach only when its key is set; reloaded after each
     * close and one minute after a prepare failure.
     */
    private AdfurikunMovieReward movieReward;
    /**
     * Adfurikun video interstitial, tried first for the cutADFURI and wallADFURI slots when
     * prepared; null when no key is set.
     */
    private AdfurikunMovieInter movieInter;
    /**
     * Loaded AdMob interstitial, or null when none is ready; cleared once shown or when showing
     * fails, which lets loadAdmobInterstitial start the next load.
     */
    private InterstitialAd admobInterstitial = null;//インスタンス変数

    /**
     * Banners by the id given to addBanner; id 0 is the one isBannerRunning checks.
     */
    public ConcurrentHashMap<Integer, BannerAd> banners = new ConcurrentHashMap<>();

    /**
     * Set through setAdIconsSuspended; while true, canShowAdIcon returns false, so no icons are
     * added or shown.
     */
    private boolean adSuspended = false;
    /**
     * Icon containers keyed by 400 plus the slot number from addAdIcons; iconNum / 100 == 4 marks
     * an Adfurikun icon and iconNum % 100 is its slot. Detached containers stay in this map, so
     * addAdIcons can reuse their ad view.
     */
    private ConcurrentHashMap<Integer, FrameLayout> iconLayouts = new ConcurrentHashMap<>();
    /**
     * Out-animators started by animateIconsOut, kept so addAdIcons can cancel one still stored for
     * the same key.
     */
    private ConcurrentHashMap<Integer, ObjectAnimator> iconAnimators = new ConcurrentHashMap<>();
    private boolean pendingExit = false;
    private boolean wallShown = false;
    boolean adsEnabled = true;
    /**
     * True while ads are paused by setAdPause or onStop; canShowAds and canShowBanners refuse
     * while it is set.
     */
    boolean adPaused = false;
    /**
     * Counters for countCutinGame and showCutinAdInRank; each goes back to 0 when it reaches its
     * CUTinGAME or CUTinRANK threshold.
     */
    private int cutinGameCount;
    private int cutinRankCount;
    /**
     * Time of the last back cut-in in milliseconds; attach sets it to the current time, so the
     * first back cut-in waits a full CUTinBACK period.
     */
    private long lastBackCutinTime;
    /**
     * When true, setAdPause returns immediately without changing anything.
     */
    boolean admobOpened = false;
    /**
     * Set by requestServerAdData before sending, so further calls return early while it stays
     * true.
     */
    boolean fetchingServerData = false;
    int adMode = 1;
    /**
     * Set by onOpeningEnd; while it is false, setAdPause(false) neither shows icons nor restarts
     * banners.
     */
    public boolean opEnded = false;
    private boolean reviewEnabled = true;
    int adfuriKeyCounter = 0;

    /**
     * UMP consent state fetched in requestConsent; its canRequestAds gates initMobileAds.
     */
    public ConsentInformation consentInfo = null;
    private boolean adsInitialized = false;
    /**
     * Makes initMobileAds run once even when both the stored-consent check and the form-dismissed
     * callback reach it.
     */
    private final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Shared by both consent retry paths, so the backoff delay keeps growing across failures of
     * either kind.
     */
    int gdprRetryCount = 0;
    /**
     * Age setting read by applyAgeRating: 0 forces AdMob in the cut-in and wall slots and turns
     * off icons and the end ad, while any other value allows the Adfurikun networks.
     */
    int ageLevel = 0;
    private boolean cutinPending = false;
    private AppLovinAd appLovinAd = null;
    private RewardedAd rewardedAd = null;
    private int rewardedRetryCount = 0;
    /**
     * Set while an AppLovin rewarded preload is in flight so isAppLovinIncentiveReady does not
     * start a second one; cleared on load failure.
     */
    private boolean appLovinLoading = false;
    private AppLovinIncentivizedInterstitial appLovinIncentive;

    /**
     * Guarded by initStarted, so any later caller returns at once. Starts AdMob, then preloads an
     * AdMob interstitial, an AppLovin interstitial, an AdMob rewarded ad and an AppLovin rewarded
     * ad so that the first show request can find one ready; the loads are not tied to the
     * initialization callback, which is empty.
     */
    private void initMobileAds() {
        if (initStarted.getAndSet(true)) return;
        logDebug("GDPR initADMOB");
        MobileAds.initialize(gameState.activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }

        });
        loadAdmobInterstitial(); // ロードは事前にしておく
        loadAppLovinInterstitial(); // ロードは事前にしておく
        loadAdmobRewarded();
        isAppLovinIncentiveReady();// ロードは事前にしておく
    }

    /**
     * Fetches current consent information and, when UMP reports success, shows the consent form if
     * one is required. A failed fetch reruns this whole method on a one-off HandlerThread after a
     * delay that grows with the square of gdprRetryCount.
     */
    private void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)  // 適性年齢設定(falseならスキップ)
                .build();
        //リクエストの為のインスタンス作成
        consentInfo = UserMessagingPlatform.getConsentInformation(gameState.activity.getApplicationContext());
        consentInfo.requestConsentInfoUpdate(
                gameState.activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        //成功処理
                        logDebug("GDPR onConsentInfoUpdateSuccess 情報取得成功");
                        showConsentForm();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        logWarn("GDPR error onConsentInfoUpdateFailure", formError.getErrorCode(), formError.getMessage());
                        // A dedicated thread supplies a Looper for the delayed retry; the runnable
                        // quits it after calling requestConsent, so each failure owns one
                        // short-lived thread.
                        HandlerThread handlerThread = new HandlerThread("onConsentInfoUpdateFailure");
                        handlerThread.start();
                        gdprRetryCount++;
                        new Handler(handlerThread.getLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestConsent();
                                handlerThread.quit();
                            }
                        }, 5000 * gdprRetryCount * gdprRetryCount);//１回目：5000  ２回目：20000  ３回目：45000  ・・・　＊11回目：605000ミリ秒＝10分ちょい後
                    }
                });
        // Read right after the asynchronous update is requested, so this reflects consent stored
        // in an earlier session; when that already allows ads, AdMob starts without waiting for
        // the form.
        logDebug("GDPR initGDPR 前回の設定canRequestAds:", consentInfo.canRequestAds());
        if (consentInfo.canRequestAds()) {
            initMobileAds();
        }
    }


    /**
     * Reports whether an AdMob interstitial is loaded; when none is, it also starts a load for a
     * later call and returns false at once.
     */
    private boolean isAdmobInterstitialReady() {
        if (admobInterstitial != null) {
            return true;
        }else{
            loadAdmobInterstitial();
            Logger.log("adTrace","isAdmobInterstitialAdLoaded null");
            return false;
        }
    }
    /**
     * Same pattern for AppLovin: a missing ad triggers loadAppLovinInterstitial, which clears and
     * refetches, and the method reports false.
     */
    private boolean isAppLovinAdReady() {
        if (appLovinAd == null) {
            // 次回のためにロードを試みる
            loadAppLovinInterstitial();
            return false;
        }
        return true;
    }
    /**
     * Creates the AppLovin rewarded object on first use and starts a preload when nothing is ready
     * and no preload is in flight. The result is true only when an ad can already be displayed; an
     * ad arriving from this preload is seen only by a later call.
     */
    private boolean isAppLovinIncentiveReady() {
        if (appLovinIncentive == null) {
            appLovinIncentive = AppLovinIncentivizedInterstitial.create(gameState.activity);
        }
        if (appLovinIncentive.isAdReadyToDisplay() == false && appLovinLoading == false) {
            // --- 準備が整っていなかった場合は、次回のためにロードを試みる ---
            appLovinLoading = true;
            appLovinIncentive.preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    Logger.log("adTrace","applovin リワード load OK");
                    // ロード完了。次回呼び出しで adReady が true になる可能性があります。
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    Logger.log("adTrace","applovin リワード load fail", errorCode);
                    appLovinLoading = false;
                }
            });
        }
        if (appLovinIncentive == null || appLovinIncentive.isAdReadyToDisplay() == false) {
            return false;
        }
        return true;
    }




    /**
     * Skips when no AdMob interstitial id is configured or an ad is already held. The load runs on
     * the UI thread; success stores the ad in admobInterstitial, and failure leaves it null and,
     * if no AppLovin ad is held, starts an AppLovin load as the fallback for the cut-in and wall
     * slots.
     */
    private void loadAdmobInterstitial() {
        if (settings.admobInterstitialId.length() == 0) {
            return;
        }
        if (admobInterstitial != null) return;
        //runOnUiThreadを使ってUIスレッドで広告ロードを制御。
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(gameState.activity, settings.admobInterstitialId, createAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            logDebug("admob インステ load OK");
                            admobInterstitial = interstitialAd;
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            logWarn("admob インステ LoadAdError", loadAdError.getMessage());
                            admobInterstitial = null;
                            if (appLovinAd == null) {
                                loadAppLovinInterstitial();
                            }
                        }
                    });
            }
        });
    }
    /**
     * Loads an AdMob rewarded ad when an id is set and none is held. rewardedRetryCount counts
     * every started load and a failure calls this method again, so loads stop once five have been
     * started. Example: four failures and then a success leave the count at 5 and rewardedAd set.
     */
    private void loadAdmobRewarded() {
        if (settings.admobRewardedId.length() == 0) {
            return;
        }
        if (rewardedRetryCount >= 5 || rewardedAd != null) {
            return;
        }
        rewardedRetryCount++;
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd.load(
                        gameState.activity,
                        settings.admobRewardedId,
                        createAdRequest(),
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                logDebug("admob リワード ロード OK " + ad.getResponseInfo().getMediationAdapterClassName());
                                rewardedAd = ad;
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                logWarn("admob リワード AdError failcount:" + rewardedRetryCount + " errorCode:" + adError.getMessage());
                                if (rewardedRetryCount < 5) {
                                    loadAdmobRewarded();
                                }
                            }
                        });
            }
        });
    }
    /**
     * Drops any held AppLovin ad before asking for the next one, so isAppLovinAdReady reports
     * false until adReceived stores the new ad. Failures only log; the next readiness check starts
     * another load.
     */
    private void loadAppLovinInterstitial() {
        appLovinAd = null; // 必要に応じて前のインスタンスをクリア
        AppLovinSdk.getInstance(gameState.activity)
                .getAdService()
                .loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        appLovinAd = ad;
                        Logger.log("adTrace","applovin インステ OK");

                    }
                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        Logger.log("adTrace","applovin インステ fail", errorCode);
                    }
                });
    }
    /**
     * Joins every argument with a trailing comma and logs the result as a warning under the
     * "adTrace" tag; for example logWarn("a", 3) logs "a,3,", and a null argument prints as
     * "null".
     */
    public static void logWarn(Object... objs) {
        String str = "";
        for (int i = 0; i < objs.length; i++) {
            str += objs[i] + ",";
        }
        Log.w("adTrace", str);
    }

    /**
     * Shows the consent form if UMP says one is required; otherwise the dismissal callback is
     * reached with no error. A dismissal error schedules a retry on a one-off HandlerThread that
     * posts showConsentForm back onto the UI thread; a clean dismissal starts AdMob when consent
     * allows ads.
     */
    private void showConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                gameState.activity,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        if (formError != null) {
                            // エラーによるフォーム表示失敗の時
                            logWarn("GDPR error onConsentFormDismissed", formError.getErrorCode(), formError.getMessage());
                            HandlerThread handlerThread = new HandlerThread("OnConsentFormDismissedListener");
                            handlerThread.start();
                            gdprRetryCount++;
                            new Handler(handlerThread.getLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //リトライなのでオルタネイトスレッドからUIスレッドに切り替え
                                    gameState.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showConsentForm();
                                        }
                                    });
                                    handlerThread.quit();
                                }
                            }, 5000 * gdprRetryCount * gdprRetryCount);//１回目：5000  ２回目：20000  ３回目：45000  ・・・　＊11回目：605000ミリ秒＝10分ちょい後
                        } else {
                            logDebug("GDPR onConsentFormDismissed 全て完了 canRequestAds:", consentInfo.canRequestAds());
                            if (consentInfo.canRequestAds()) {
                                initMobileAds();
                            }
                        }
                    }
                }
        );
    }




    /**
     * Debug-level twin of logWarn, with the same comma-joined format and tag.
     */
    public static void logDebug(Object... objs) {
        String str = "";
        for (int i = 0; i < objs.length; i++) {
            str += objs[i] + ",";
        }
        Log.d("adTrace",str);
    }

    /**
     * Forwards onPause to the Adfurikun view inside each icon container in the 400 key range;
     * containers without a child are skipped.
     */
    private void pauseIcons() {
        for (final Integer iconNum : iconLayouts.keySet()) {
            FrameLayout layout = iconLayouts.get(iconNum);
            if (layout.getChildAt(0) != null) {
                int adNum = iconNum / 100;
                if (adNum == 4) {
                    ((AdfurikunLayout) layout.getChildAt(0)).onPause();
                }
            }
        }
    }
    /**
     * Hides the icons, then for slots 0 to 9 stops Adfurikun rotation and detaches each container
     * from its parent. The containers stay in iconLayouts, so a later addAdIcons finds them
     * detached and reuses their ad view.
     */
    private void hideAndRemoveIcons() {
        Logger.log("adTrace","_deleteAdIcon");
        hideAdIcons();
        for (final Integer iconNum : iconLayouts.keySet()) {
            // Example: key 410 has slot 10 and is left attached.
            if (iconNum % 100 >= 10) continue;
            final FrameLayout layout = iconLayouts.get(iconNum);
            if (layout.getChildAt(0) != null) {
                int adNum = iconNum / 100;
                if (adNum == 4) {
                    //エフリ
                    AdfurikunLayout af = (AdfurikunLayout) layout.getChildAt(0);
                    af.nextAd();
                    af.stopRotateAd();
                }
            }
            final FrameLayout parentLayout = (FrameLayout) layout.getParent();
            if (parentLayout != null) {
                parentLayout.removeView(layout);
            }
        }

    }


    private void noopOnPause() {
    }

    /**
     * Handles the icons whose slot lies in the range [idOffset, idOffset + size): each moves by
     * panels[slot - idOffset] times the renderer scale, and when the move ends its Adfurikun
     * rotation stops and the container is detached. Example: idOffset 2 and size 3 act on slots 2,
     * 3 and 4 with panels[0] to panels[2], and key 405 is skipped. A size of 0 removes slots 0 to
     * 9 at once without animating.
     */
    private void animateIconsOut(final float[][] panels, final int size, final int idOffset) {
        if (size == 0) {
            hideAndRemoveIcons();
            return;
        }
        for (final Integer iconNum : iconLayouts.keySet()) {
            Logger.log("adTrace","_deleteAdIcon_loop",iconNum," iconNum:"+size," offset:"+idOffset);
            if (iconNum % 100 < idOffset || iconNum % 100 >= size + idOffset) {
                continue;
            }
            FrameLayout layout = iconLayouts.get(iconNum);
            if (layout.getParent() == null) {
                continue;
            }
            // Example: a panels entry of {10, -20} at scale 2 moves the container 20 px right and
            // 40 px up.
            float dx = panels[(iconNum % 100) - idOffset][0] * gameState.renderer.scale;
            float dy = panels[(iconNum % 100) - idOffset][1] * gameState.renderer.scale;
            // A 1 ms duration makes the move almost instant while still finishing through
            // onAnimationEnd, where the removal happens.
            ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(
                    layout,
                    PropertyValuesHolder.ofFloat("translationX", layout.getX(), layout.getX() + dx),
                    PropertyValuesHolder.ofFloat("translationY", layout.getY(), layout.getY() + dy)
            ).setDuration(1);
            // Stored so addAdIcons can cancel it if the same icon is added again; the entry stays
            // after the animation ends until addAdIcons removes it.
            iconAnimators.put(iconNum, anime);
            anime.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    final FrameLayout parentLayout = (FrameLayout) layout.getParent();
                    if (layout.getChildAt(0) != null) {
                        int adNum = iconNum / 100;
                        if (adNum == 4) {
                            //エフリ
                            AdfurikunLayout af = (AdfurikunLayout) layout.getChildAt(0);
                            af.nextAd();
                            af.stopRotateAd();
                        }
                    }
                    if (parentLayout != null) {
                        parentLayout.removeView(layout);
                    }
                    for (final Integer iconNum : iconLayouts.keySet()) {
                        FrameLayout layout = iconLayouts.get(iconNum);

                        if (layout.getVisibility() == View.VISIBLE) {
                            layout.getParent();
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anime.start();
        }
    }
    /**
     * Mirror of pauseIcons, forwarding onResume to each Adfurikun icon view.
     */
    private void resumeIcons() {
        for (final Integer iconNum : iconLayouts.keySet()) {
            FrameLayout layout = iconLayouts.get(iconNum);
            if (layout.getChildAt(0) != null) {
                int adNum = iconNum / 100;
                if (adNum == 4) {
                    ((AdfurikunLayout) layout.getChildAt(0)).onResume();
                }
            }
        }
    }

    private void noopOnResume() {
    }

    /**
     * Does nothing when no ad is loaded. The callback clears admobInterstitial and starts the next
     * load once the ad is shown or fails to show, so each loaded ad is presented at most once.
     */
    private void showAdmobInterstitial() {
        if (admobInterstitial == null) return;
        admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            // フルスクリーンコンテンツへの表示に失敗すると呼ばれます。
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                logWarn("admob インステ 表示失敗", adError.getMessage());
                admobInterstitial = null;
                loadAdmobInterstitial();
            }
            // 広告が閉じられたときなどに呼ばれます
            @Override
            public void onAdDismissedFullScreenContent() {
                logDebug("admob インステ 表示終わり");
            }

            // 広告が表示されたときに呼ばれます
            @Override
            public void onAdShowedFullScreenContent() {
                logDebug("admob インステ 表示");
                // Reads the mediation adapter name before the field is cleared below; in the
                // reverse order this would dereference null.
                if (admobInterstitial.getResponseInfo() != null) {
                    logDebug("admob インステ 出すやつ:", admobInterstitial.getResponseInfo().getMediationAdapterClassName());
                }
                admobInterstitial = null;
                loadAdmobInterstitial();

            }
        });
        admobInterstitial.show(gameState.activity);
    }
    /**
     * Shows the held AppLovin ad without clearing appLovinAd; both callers then call
     * loadAppLovinInterstitial, which clears it and fetches the next ad.
     */
    private void showAppLovinInterstitial() {
        AppLovinInterstitialAd.create(AppLovinSdk.getInstance(gameState.activity), gameState.activity).showAndRender(appLovinAd);
    }




    /**
     * Apart from copying "_wallADFURI" into wallADFURI, it only sets weights to 0, so a server
     * value cannot enable a network that this build or configuration cannot serve. The copy comes
     * first so that the key checks below still apply to it. Example: versionCode 9 keeps adMob and
     * cutADMOB but zeroes cutADFURI, endADFURI, wallADFURI and adfuri; an empty adfuriWallKey
     * zeroes wallADFURI even after a positive "_wallADFURI" was copied.
     */
    private void applyAdWeights() {
        if (adWeights.containsKey("_wallADFURI")) {
            adWeights.put("wallADFURI", adWeights.get("_wallADFURI"));
        }

        if (gameState.versionCode < 9) {
            adWeights.put("adMob", 0);
            adWeights.put("cutADMOB", 0);
        }
        if (gameState.versionCode < 10) {
            adWeights.put("cutADFURI", 0);
            adWeights.put("endADFURI", 0);
            adWeights.put("wallADFURI", 0);
            adWeights.put("adfuri", 0);
        }

        if (settings.adfuriKeys[0].length() == 0) {
            adWeights.put("adfuri", 0);
        }
        if (settings.adfuriInterKey.length() == 0) {
            adWeights.put("cutADFURI", 0);
            adWeights.put("endADFURI", 0);
        }
        if (settings.adfuriWallKey.length() == 0) {
            adWeights.put("wallADFURI", 0);
        }
        if (settings.adfuri250Keys[0].length() == 0) {
            adWeights.put("adfuri250", 0);
        }

    }

    private void noopOnDestroy() {
    }

    /**
     * Missing keys read as 0, which the used, CUTin and network checks treat as off.
     */
    int getAdWeight(String key) {
        if (adWeights.containsKey(key)) {
            return adWeights.get(key);
        }
        return 0;
    }
    /**
     * Asks the server for weights unless isReady is set or a request is already out. The request
     * carries a one-letter language code, j or e, and the app name, falling back to appNameDefault
     * when appName is empty.
     */
    final void requestServerAdData() {

        Logger.log("adTrace","サバからアドデータ取得？  OP終:"+opEnded,
                "  広告除去:"+isReady,
                "  取得中:"+fetchingServerData);

        if (isReady) return;
        if (fetchingServerData) return;
        fetchingServerData = true;
        if (settings.appName.length() == 0) {
            settings.appName = settings.appNameDefault;
        }
        GameScene.attachPhpRequest(gameState,
                        new AdLoader(this, "adServerDataLoad.php"))
                .addParam("local", AppContext.isJapanese ? "j" : "e")
                .addParam("appName", settings.appName)
                .send();
    }


    /**
     * Parses "key~value" pairs; for example "used~1~CUTinGAME~4" sets used to 1 and CUTinGAME to
     * 4. A trailing key without a value is ignored, and a non-numeric value stops parsing but
     * keeps the pairs before it. Afterwards ads count as enabled only when used is 1, 2 or 3, and
     * the gates in applyAdWeights are applied again.
     */
    void parseAdWeights(String text) {
        if (text == null) return;
        String[] texts = text.split("~");
        if (texts == null) return;
        try {
            for (int i = 0; i < texts.length - 1; i += 2) {
                Logger.debug(texts[i], texts[i + 1]);
                adWeights.put(texts[i], Integer.parseInt(texts[i + 1]));
            }
        } catch (NumberFormatException ignored) {
        }
        adsEnabled = true;
        if (getAdWeight("used") != 1 && getAdWeight("used") != 2 && getAdWeight("used") != 3) {
            adsEnabled = false;
        }
        applyAdWeights();
        // selfAdInterval takes the "jishaAd" weight, which attach defaults to 2.
        selfAdInterval = getAdWeight("jishaAd");
        reviewEnabled = true;
        // A "review" value of -1 turns reviewEnabled off; any other value leaves it on.
        if (getAdWeight("review") == -1) {
            reviewEnabled = false;
        }
        if (AdSettings.debugMode) {
        }


    }

    @Override
    public void setBannerY(final int id, final float y) {
        BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.setYPosition(y);
        }
    }

    /**
     * Builds a request with an empty AdMob adapter extras bundle; every interstitial and rewarded
     * load in this class uses it.
     */
    AdRequest createAdRequest() {
        Bundle b = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, b);
        return builder.build();
    }

    @Override
    public void setBannerVerticalAlign(final int id, final int verticalAlign) {
        BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.setVerticalAlign(verticalAlign);
        }
    }
    /**
     * Does nothing without a Tapjoy key or while isPaused is set. A failed balance query schedules
     * another try on the main looper one minute later, and each retry checks isPaused again, so
     * the retries go on until a query succeeds or isPaused is set.
     */
    public void fetchTapjoyBalance() {
        Logger.log("adTrace","getTapJoyPoint " + isPaused);
        if(settings.tapjoyKey.length()==0)return;
        if (!isPaused) {
            Logger.log("adTrace","getCurrencyBalance");
            Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
                @Override
                public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
                    Logger.log("adTrace","getCurrencyBalance returned  :" + balance);
                    // The reported balance goes straight to the player object; this class keeps no
                    // copy.
                    gameState.player.setTapjoyBalance(balance);
                }

                @Override
                public void onGetCurrencyBalanceResponseFailure(String error) {
                    Logger.log("adTrace","Tapjoy", "getCurrencyBalance error: " + error);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            fetchTapjoyBalance(); //一分後
                        }
                    }, 60000);
                }
            });
        }
    }


    /**
     * Records the stop flag on the banner when it exists, then flags it for removal when stopping
     * or restarts its ads when resuming; with an unknown id both calls do nothing.
     */
    @Override
    public void setBannerStopped(final int id, final boolean stopped) {
        Logger.log("adTrace","setBannerStop(" + stopped + ")  bannerID:" + id);
        BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.stopped = stopped;
        }
        if (stopped) {
            removeBannerAd(id);
        } else {
            startBanner(id);
        }
    }

    /**
     * Makes every icon container visible, including slots 10 and above, and restarts Adfurikun
     * rotation, all on the UI thread; nothing happens when canShowAdIcon is false.
     */
    @Override
    public void showAdIcons() {
        if (!canShowAdIcon()) return;
        Logger.log("adTrace","showAdIcon()");
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final Integer iconNum : iconLayouts.keySet()) {
                    FrameLayout layout = iconLayouts.get(iconNum);
                    layout.setVisibility(View.VISIBLE);
                    if (layout.getChildAt(0) != null) {
                        int adNum = iconNum / 100;
                        if (adNum == 4) {
                            ((AdfurikunLayout) layout.getChildAt(0)).restartRotateAd();
                        }
                    }
                }
            }
        });
    }

    /**
     * Unhides each banner's container and starts ads for each one that is not stopped and has no
     * ad view yet; skipped entirely when isAdFree is true.
     */
    @Override
    public void showAllBanners() {
        Logger.log("adTrace","showAllBanner");
        if (isAdFree()) return;
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final BannerAd ad : banners.values()) {
                    Logger.log("adTrace","showBanner", ad.hidden);
                    ad.hidden = false;
                    ad.container2.setVisibility(View.VISIBLE);
                    if (!ad.stopped && ad.adView == null) {
                        ad.startAds();
                    }
                }
            }
        });
    }

    /**
     * Draws a cut-in network by weight and shows it on the UI thread. With a nonzero ageLevel, an
     * Adfurikun pick with neither a prepared video interstitial nor a loaded index-0 interstitial
     * is dropped and the draw repeats among the rest. If the draws yield nothing, one fresh draw
     * is made over all weighted networks. Returns false only when no network comes out, and true
     * otherwise even if the chosen SDK then has nothing ready.
     */
    @Override
    public boolean showCutinAd() {
        if (!canShowAds()) return false;
        ArrayList<String> selected = new ArrayList<>();
        String network = null;
        // Example with ageLevel 1 and weights cutADFURI 1 and cutADMOB 1: if cutADFURI is drawn
        // but not ready, it has already left the candidate list, so the next pass can only draw
        // cutADMOB or nothing.
        do {
            network = pickWeightedAd(CUTIN_NETWORKS, selected);
            Logger.log("adTrace","showCutinAd1  " + network + "  " + selected.size());
            if (network == null || !network.equals("cutADFURI")) break;
            if (ageLevel != 0) {
                if (movieInter != null && movieInter.isPrepared()) break;
                if (AdfurikunIntersAd.isLoadFinished(0)) break;
            }
        } while (selected.size() > 0);
        Logger.log("adTrace","showCutinAd2  " + network);
        if (network == null) {
            network = pickWeightedAd(CUTIN_NETWORKS, new ArrayList<>());
        }
        Logger.log("adTrace","showCutinAd3  " + network);
        if (network == null) return false;
        String networkFinal = network;
        // With ageLevel 0 an Adfurikun cut-in is swapped for AdMob, which itself falls back to
        // AppLovin when no AdMob ad is loaded.
        if (ageLevel == 0 && networkFinal.equals("cutADFURI")) {
            networkFinal = "cutADMOB";
        }
        final String networkFinal2 = networkFinal;
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (networkFinal2.equals("cutADFURI") && movieInter != null && movieInter.isPrepared()) {
                    movieInter.play();
                } else if (networkFinal2.equals("cutADFURI") && AdfurikunIntersAd.isLoadFinished(0)) {
                    AdfurikunIntersAd.showIntersAd(gameState.activity, 0, null);
                } else if (networkFinal2.equals("cutADMOB")) {
                    if (isAdmobInterstitialReady()) {
                        showAdmobInterstitial();
                    } else if (isAppLovinAdReady()) {
                        showAppLovinInterstitial();
                        loadAppLovinInterstitial(); // 次回の表示に備えて即座に再ロード
                    }
                }
            }
        });
        return true;
    }

    /**
     * True only when systemHelper reports a dialog and the player's adRemoved flag is false;
     * showAllBanners, tryBackCutin and the banner restart in setAdPause skip their work in that
     * case.
     */
    public boolean isAdFree() {
        return gameState.systemHelper.hasDialog() && !gameState.player.adRemoved;
    }

    /**
     * Shows a cut-in on every CUTinGAME-th call and resets the count when it does. Example:
     * CUTinGAME 5 gives false on calls 1 to 4 and the showCutinAd result on call 5. A weight of 0
     * turns this off without counting.
     */
    @Override
    public boolean countCutinGame() {
        final int gameCutinCount = getAdWeight("CUTinGAME");
        Logger.log("adTrace","countCutinGame " + cutinGameCount + " " + gameCutinCount);
        if (gameCutinCount == 0) return false;
        cutinGameCount++;
        if (cutinGameCount >= gameCutinCount) {
            cutinGameCount = 0;
            return showCutinAd();
        }
        return false;
    }

    /**
     * Same every-Nth scheme keyed by CUTinRANK (3 by default), resetting after the show and
     * ignoring its result.
     */
    @Override
    public void showCutinAdInRank() {
        final int gameCutinCount = getAdWeight("CUTinRANK");
        Logger.log("adTrace","showCutinAdinRank " + cutinRankCount + " " + gameCutinCount);
        if (gameCutinCount == 0) return;
        cutinRankCount++;
        if (cutinRankCount >= gameCutinCount) {
            showCutinAd();
            cutinRankCount = 0;
        }
    }

    /**
     * With ageLevel 0, PRadmob is used whatever the weights; otherwise the wall network is drawn
     * by weight and nothing happens when none is drawn. wallADFURI prefers the prepared video
     * interstitial and then the index-0 Adfurikun interstitial; PRadmob uses AdMob with AppLovin
     * as the fallback.
     */
    @Override
    public void showWallAd() {
        final String network;
        if(ageLevel==0){
            network="PRadmob";
        }else{
            network = pickWeightedAd(WALL_NETWORKS, new ArrayList<String>());
        }
        Logger.log("adTrace","showWallAd", network);
        if (network == null) return;
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wallShown = true;
                if (network.equals("wallADFURI")) {
                    if (movieInter != null && movieInter.isPrepared()) {
                        movieInter.play();
                    } else if (AdfurikunIntersAd.isLoadFinished(0)) {
                        AdfurikunIntersAd.showIntersAd(gameState.activity, 0, null);
                    }
                } else if (network.equals("PRadmob")) {
                    if (isAdmobInterstitialReady()) {
                        showAdmobInterstitial();
                    } else if (isAppLovinAdReady()) {
                        showAppLovinInterstitial();
                        loadAppLovinInterstitial(); // 次回の表示に備えて即座に再ロード
                    }
                }
            }
        });
    }

    /**
     * Icons need canShowAds, no suspension, a nonzero ageLevel and at least one nonzero icon
     * weight; with ageLevel 0 the result is false whatever the weights.
     */
    public boolean canShowAdIcon() {
        if (!canShowAds()) return false;
        if (adSuspended) return false;
        if(ageLevel!=0){
            for (int i = 0; i < ICON_NETWORKS.length; i++) {
                if (getAdWeight(ICON_NETWORKS[i]) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resuming this scene triggers a wall ad draw.
     */
    @Override
    public void resume() {
        showWallAd();
    }

    /**
     * Gate for cut-ins and icons: it refuses when isReady, adStopped or adPaused is set, or when
     * the used weight is 0.
     */
    boolean canShowAds() {
        if (isReady) return false;
        if (adStopped) return false;
        if (adPaused) return false;
        if (getAdWeight("used") == 0) return false;
        return true;
    }

    @Override
    public void startAllBanners() {
        for (final BannerAd ad : banners.values()) {
            ad.startAds();
        }
    }

    /**
     * Stopping also pauses, which hides banners and icons; clearing runs the resume path of
     * setAdPause, which acts only after the opening has ended and while no AdMob ad is marked
     * open.
     */
    @Override
    public void setAdStopped(boolean enabled) {
        Logger.log("adTrace","stopAdsense", enabled);
        adStopped = enabled;
        setAdPause(enabled);
    }

    /**
     * No view work happens here; each banner only has removeAd set.
     */
    @Override
    public void removeAllBannerAds() {
        for (final BannerAd ad : banners.values()) {
            ad.removeAd = true;
        }
    }
    /**
     * Reads the stored age level (0 when unset) and caps AdMob content ratings: 0 gives PG, 1
     * gives T and any other value gives MA. It starts from the current request configuration, so
     * other settings carry over. Once the opening has ended, every banner is also flagged for
     * removal.
     */
    public void applyAgeRating(){
        ageLevel = gameState.systemHelper.getPrefIntOrDefault("checkAGE","age",0);
        RequestConfiguration.Builder configuration = MobileAds.getRequestConfiguration().toBuilder();
        String ratingString = "MA";
        if(ageLevel==0){
            ratingString = "PG";
        }else if(ageLevel==1){
            ratingString = "T";
        }
        MobileAds.setRequestConfiguration(configuration.setMaxAdContentRating(ratingString).build());
        if(opEnded){
            removeAllBannerAds();
        }
    }

    /**
     * The hidden flag is set at once on the calling thread; the visibility change follows on the
     * UI thread and reads the flag there, so the last call made before it runs decides the final
     * state.
     */
    public void setBannerHidden(final int id, boolean h) {
        BannerAd ad = banners.get(id);
        if (ad != null) {
            Logger.log("adTrace","setBannerHidden", h);
            ad.hidden = h;
            gameState.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ad.hidden) {
                        ad.container2.setVisibility(View.INVISIBLE);
                    } else {
                        ad.container2.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setBannerPosition(int id, float x, float y) {
        BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.setPosition(x, y);
        }
    }

    /**
     * Shows a cut-in once at least CUTinBACK hours have passed since the last one or since attach.
     * Example: a value of 2 needs 2 × 3,600,000 = 7,200,000 ms. The timestamp is updated before
     * the show is attempted, so a failed show still waits a full period.
     */
    public boolean tryBackCutin() {
        if (isAdFree()) return false;
        int backCutinHour = getAdWeight("CUTinBACK");
        if (backCutinHour == 0) return false;
        if (System.currentTimeMillis() - lastBackCutinTime >= backCutinHour * 60 * 60 * 1000L) {
            Logger.log("adTrace","showCutinAdinBack");
            lastBackCutinTime = System.currentTimeMillis();
            return showCutinAd();
        }
        return false;
    }

    /**
     * Starts ads for the banner with this id if it exists.
     */
    public void startBanner(int id) {
        BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.startAds();
        }
    }

    /**
     * Called when the opening finishes. The age rating is applied again on every call, but the
     * rest runs once: setAdPause(false) runs while opEnded is still false, so it only clears
     * adPaused without showing icons or restarting banners, and then the server weight request
     * goes out.
     */
    @Override
    public void onOpeningEnd() {
        Logger.log("adTrace","OPEndAndAdStart()", opEnded);

        //年齢確認の自動反映
        applyAgeRating();

        if (opEnded) return;
        setAdPause(false);
        opEnded = true;
        requestServerAdData();
    }

    /**
     * Flags the banner for removal without destroying it; deleteBanner is the call that destroys
     * it and drops the id.
     */
    public void removeBannerAd(final int id) {
        BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.removeAd = true;
        }
    }

    /**
     * Ignores an id already in use. The banner is created and started before sizeType is checked,
     * so a value other than 50 or 250 still creates and starts the banner and then shows an error
     * message.
     */
    @Override
    public void addBanner(final int id, final int horizontalAlign, final int verticalAlign, final int sizeType, final boolean attachToRoot) {
        if (banners.containsKey(id)) return;
        Logger.log("adTrace","バナー追加 id;" + id);
        BannerAd banner = new BannerAd(gameState, horizontalAlign, verticalAlign, false, sizeType,attachToRoot,id);
        banners.put(id, banner);
        banner.startAds();
        if (sizeType != 50 && sizeType != 250) {
            gameState.systemHelper.showError("addBanner仕様変更","sizeTypeが不正です\n" + "addBannerの引数\n" + " ID,sizeType(50or250),adNo(250の場合のみ)");
        }
    }

    /**
     * Size 0 takes the immediate path in animateIconsOut, so the null panels array is never read.
     */
    @Override
    public void removeAllAdIcons() {
        removeAdIcons(null, 0, 0);
    }

    /**
     * Posts the work to the UI thread because it moves and detaches views.
     */
    @Override
    public void removeAdIcons(final float[][] panels, final int size, final int idOffset) {
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateIconsOut(panels, size, idOffset);
            }
        });
    }

    /**
     * Destroys the banner and removes its id, so a later addBanner with the same id builds a new
     * one.
     */
    @Override
    public void deleteBanner(int id) {
        Logger.log("adTrace","destroyBanner"+id );
        Logger.log("adTrace","deleteBanner", id);
        final BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.destroy();
            banners.remove(id);
        }

    }

    /**
     * Returns the banner's root view group, or null for an unknown id.
     */
    @Override
    public ViewGroup getBannerLayout(final int id) {
        BannerAd ad = banners.get(id);
        if (ad != null) {
            return ad.root;
        }
        return null;
    }

    /**
     * On the UI thread, hides slots 0 to 9 and stops their Adfurikun rotation; containers with
     * slot 10 or above keep their visibility.
     */
    @Override
    public void hideAdIcons() {
        Logger.log("adTrace","hideAdIcon");

        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final Integer iconNum : iconLayouts.keySet()) {
                    FrameLayout layout = iconLayouts.get(iconNum);
                    if (iconNum % 100 < 10) {
                        layout.setVisibility(View.INVISIBLE);
                        if (layout.getChildAt(0) != null) {
                            int adNum = iconNum / 100;
                            if (adNum == 4) {
                                ((AdfurikunLayout) layout.getChildAt(0)).stopRotateAd();
                            }
                        }
                    } else {
                        if (layout.getVisibility() == View.VISIBLE) {
                            layout.getParent();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets every hidden flag at once on the calling thread, then changes visibility on the UI
     * thread.
     */
    @Override
    public void hideAllBanners() {
        Logger.log("adTrace","hideAllBanner");
        for (final BannerAd ad : banners.values()) {
            ad.hidden = true;
        }
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final BannerAd ad : banners.values()) {
                    ad.container2.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Sets up ads for the scene. A stored "Ads" record of 1 sets isReady, which blocks ads. The
     * table gets defaults: the base, wall, cut-in, icon and banner networks are zeroed, some are
     * enabled by age level and language, and the cut-in counts are set. Adfurikun, AppLovin and
     * Tapjoy are then initialized where keys exist, consent is requested when an AdMob app id is
     * set, and applyAdWeights zeroes what this build cannot serve.
     */
    @Override
    public void attach(AppContext appState) {
        gameState = appState;
        settings = gameState.config;
        Logger.log("adTrace","AdController");
        Number adStatus = gameState.systemHelper.readNumberRecord("Ads");
        if (adStatus != null) {
            if (adStatus.intValue() == 1) {
                isReady = true;
            }
        }
        // Starting the clock here makes the first back cut-in wait a full CUTinBACK period.
        lastBackCutinTime=System.currentTimeMillis();
        adWeights.put("used", 1);
        adWeights.put("jishaAd", 2);
        for (int i = 0; i < BASE_NETWORKS.length; i++) {
            adWeights.put(BASE_NETWORKS[i], 0);
        }
        for (int i = 0; i < WALL_NETWORKS.length; i++) {
            adWeights.put(WALL_NETWORKS[i], 0);
        }
        for (int i = 0; i < CUTIN_NETWORKS.length; i++) {
            adWeights.put(CUTIN_NETWORKS[i], 0);
        }
        for (int i = 0; i < ICON_NETWORKS.length; i++) {
            adWeights.put(ICON_NETWORKS[i], 0);
        }
        for (int i = 0; i < BANNER_NETWORKS.length; i++) {
            adWeights.put(BANNER_NETWORKS[i], 0);
        }

        // Must run before the defaults below, which branch on the ageLevel it reads.
        applyAgeRating();
        // Example: ageLevel 0 leaves only AdMob banners (50) and the PRadmob wall (1) weighted,
        // while ageLevel 1 in Japanese weights Adfurikun banners, cut-ins, end ad and wall and
        // turns PRadmob off.
        if(ageLevel==0){
            adWeights.put("PRadmob", 1);
            adWeights.put("adMob", 50);
        }else{
            if (AppContext.isJapanese) {
                adWeights.put("adfuri", 50);
                adWeights.put("adfuri250", 50);
                adWeights.put("cutADFURI", 1);
                adWeights.put("endADFURI", 1);
                adWeights.put("wallADFURI", 10);
                adWeights.put("PRadmob", 0);
            } else {
                adWeights.put("adMob", 50);
                adWeights.put("adfuri250", 50);
                adWeights.put("cutADMOB", 1);
                adWeights.put("endADFURI", 1);
                adWeights.put("panelADFURI", 1);
                adWeights.put("PRadmob", 1);
            }
        }


        // Defaults: a cut-in on every 5th countCutinGame call and every 3rd showCutinAdInRank
        // call.
        adWeights.put("CUTinGAME", 5);
        adWeights.put("CUTinRANK", 3);
        adWeights.put("CUTinWALL", 3);

        settings.bannerKey.length();
        // Two Adfurikun interstitial settings are registered with the same key, the second
        // carrying end-of-app text; the cut-in and wall code use interstitial index 0 and
        // showEndAd uses index 1.
        if (settings.adfuriInterKey.length() > 0) {
            AdfurikunIntersAd.addIntersAdSetting(gameState.activity, settings.adfuriInterKey, AppContext.isJapanese ? "オススメアプリ" : "HOT APP", 1, 0, AppContext.isJapanese ? "チェックする" : "Check it", "");
            AdfurikunIntersAd.addIntersAdSetting(gameState.activity, settings.adfuriInterKey, AppContext.isJapanese ? "オススメアプリ" : "HOT APP", 1, 0, AppContext.isJapanese ? "チェックする" : "Check it", AppContext.isJapanese ? "アプリ終了" : "END the App");
        }
        if (settings.adfuriWallKey.length() > 0) {
            AdfurikunWallAd.initializeWallAdSetting(gameState.activity, settings.adfuriWallKey);
        }
        if (settings.adfuriRewardKey.length() > 0) {
            // Rewarded video: a close is reported to the player and triggers a reload, a finished
            // play notifies the player, and a prepare failure reloads after one minute.
            movieReward = new AdfurikunMovieReward(settings.adfuriRewardKey,gameState.activity);
            movieReward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener() {

                // 再生完了、もしくは、再生途中で終了した場合
                @Override
                public void onAdClose(MovieRewardData amd) {
                    Logger.log("adTrace","adfuriVideo onAdClose ");
                    gameState.player.onAdClosed();
                    movieReward.load();
                }

                // 再生完了の場合
                @Override
                public void onFinishedPlaying(MovieRewardData amd) {
                    Logger.log("adTrace","adfuriVideo Finished ");    // 広告の再生が完走
                    gameState.player.onAdFinished();
                }

                // 動画の再生失敗の場合
                @Override
                public void onFailedPlaying(MovieRewardData movieRewardData) {
                    Logger.log("adTrace","adfuriVideo onFailedPlaying "+movieRewardData.getAdnetworkName());    // 広告の再生が失敗
                }

                // 再生開始の場合
                @Override
                public void onStartPlaying(MovieRewardData amd) {
                    Logger.log("adTrace","adfuriVideo Start ");
                    // 動画再生前処理
                    gameState.player.onAdStart();
                }

                // 準備失敗の場合
                @Override
                public void onPrepareFailure(AdfurikunMovieError adfurikunMovieError) {
                    Logger.log("adTrace","adfuriIntersVideo onPrepareFailure "+adfurikunMovieError.getErrorType()); // 動画の準備に失敗
                    // 何らかのエラーで広告の準備に失敗しました。

                    Handler h=new Handler();
                    h.postDelayed(new Runnable(){
                        public void run(){
                            // The null check covers onDestroy having cleared movieReward during
                            // the one-minute wait.
                            if(movieReward != null){
                                movieReward.load(); //一分後
                            }
                        }
                    },60000);

                }

                // 準備完了の場合
                @Override
                public void onPrepareSuccess() {
                    Logger.log("adTrace","adfuriVideo onPrepareSuccess"); // 動画の準備ができた合図
                    // AdfurikunMovieObjectのloadメソッド実行後、広告準備完了の合図
                }

            });
            movieReward.load();
        }
        if (settings.adfuriMovieInterKey.length() > 0) {
            // Video interstitial with the same reload-on-close and retry-after-a-minute handling,
            // but with no player callbacks.
            movieInter = new AdfurikunMovieInter(settings.adfuriMovieInterKey,gameState.activity);
            movieInter.setAdfurikunMovieInterListener(new AdfurikunMovieInterListener() {

                // 再生完了、もしくは、再生途中で終了した場合
                @Override
                public void onAdClose(MovieInterData amd) {
                    Logger.log("adTrace","adfuriVideo_inters onAdClose ");
                    movieInter.load();
                }

                // 再生完了の場合
                @Override
                public void onFinishedPlaying(MovieInterData amd) {
                    Logger.log("adTrace","adfuriVideo_inters onFinishedPlaying ");
                }

                // 動画の再生失敗の場合
                @Override
                public void onFailedPlaying(MovieInterData amd) {
                    Logger.log("adTrace","adfuriVideo_inters onFailedPlaying ");
                }

                // 再生開始の場合
                @Override
                public void onStartPlaying(MovieInterData amd) {
                    Logger.log("adTrace","adfuriIntersVideo onStartPlaying ");
                }

                // 準備失敗の場合
                @Override
                public void onPrepareFailure(AdfurikunMovieError adfurikunMovieError) {
                    Logger.log("adTrace","adfuriVideo_inters onPrepareFailure "+adfurikunMovieError.getErrorType()); // 動画の準備に失敗
                    // 何らかのエラーで広告の準備に失敗しました。
                    Handler h=new Handler();
                    h.postDelayed(new Runnable(){
                        public void run(){
                            if(movieInter != null){
                                movieInter.load(); //一分後
                            }
                        }
                    },60000);
                }

                // 準備完了の場合
                @Override
                public void onPrepareSuccess() {
                    Logger.log("adTrace","adfuriVideo_inters onPrepareSuccess ");    // 動画の準備ができた合図
                    // AdfurikunMovieObjectのloadメソッド実行後、広告準備完了の合図
                }
            });
            movieInter.load();
        }
        AppLovinSdk.initializeSdk(gameState.activity);
        // Tapjoy connects only with a key, and isPaused is cleared first so that the balance and
        // placement code is allowed to run.
        if(settings.tapjoyKey.length()>0){
            isPaused=false;
            Tapjoy.connect(gameState.activity, settings.tapjoyKey, null, new TJConnectListener() {
                // Counts failures for this listener instance; each reconnect passes the same
                // listener, so the limit of 10 covers all attempts.
                int failCount = 0;

                @Override
                public void onConnectSuccess() {
                    Logger.log("adTrace", "TAPJOY onConnectSuccess");
                    if (!isPaused) {
                        // After connecting, the "wall" placement is requested; an error with a
                        // nonzero code retries the request after one minute unless isPaused is
                        // set, and each dismissal refreshes the balance and requests new content.
                        tapjoyWallPlacement = Tapjoy.getPlacement("wall", new TJPlacementListener() {
                            @Override
                            public void onRequestSuccess(TJPlacement placement) {
                                Logger.log("adTrace", "TAPJOY onRequestSuccess");
                            }

                            @Override
                            public void onRequestFailure(final TJPlacement placement, TJError error) {
                                Logger.log("adTrace", "TAPJOY onRequestFailure", error.code, error.message);
                                if (!isPaused) {
                                    if (error.code != 0) {
                                        // コンテンツの取得失敗
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            public void run() {
                                                placement.requestContent(); //一分後
                                            }
                                        }, 60000);
                                    }
                                }
                            }

                            @Override
                            public void onContentReady(TJPlacement placement) {
                                Logger.log("adTrace", "TAPJOY onContentReady");
                            }

                            @Override
                            public void onContentShow(TJPlacement placement) {
                                Logger.log("adTrace", "TAPJOY 開いた");
                            }

                            @Override
                            public void onContentDismiss(TJPlacement placement) {
                                Logger.log("adTrace", "TAPJOY 閉じた");
                                fetchTapjoyBalance();
                                placement.requestContent();
                            }

                            @Override
                            public void onPurchaseRequest(TJPlacement placement,
                                                          TJActionRequest request,
                                                          String productId) {
                            }

                            @Override
                            public void onRewardRequest(TJPlacement placement,
                                                        TJActionRequest request,
                                                        String itemId,
                                                        int quantity) {
                            }

                            @Override
                            public void onClick(TJPlacement placement) {
                            }
                        });
                        tapjoyWallPlacement.requestContent();
                    }

                }

                @Override
                public void onConnectFailure() {
                    Logger.log("adTrace", "TAPJOY onConnectFailure");
                    failCount++;
                    if (isPaused || failCount >= 10) {
                        return;
                    }
                    Tapjoy.connect(gameState.activity, gameState.config.tapjoyKey, null, this);
                }
            });
            Tapjoy.setDebugEnabled(AdSettings.debugMode);
        }
        // An AdMob app key without an app id shows an error; consent, and with it AdMob, starts
        // only when the app id is set.
        if (settings.admobAppKey.length() > 0) {
            if(settings.admobAppId.length()==0){
                gameState.systemHelper.showError("", "ADMOB_APP_ID 未設定");
            }
        }
        if(settings.admobAppId.length()>0) {
            requestConsent();
        }
        // Applied last so the gates see the final defaults.
        applyAdWeights();
    }

    /**
     * Banner gate: like canShowAds, but it checks adsEnabled, which comes from the server's used
     * value, instead of the used weight.
     */
    @Override
    public boolean canShowBanners() {
        if (isReady) {
            return false;
        }
        if (adsEnabled == false) return false;
        if (adPaused) return false;
        if (adStopped) {
            return false;
        }
        return true;
    }

    /**
     * Only banner id 0 is considered: true when it exists and has an ad view.
     */
    @Override
    public boolean isBannerRunning() {
        return !(banners.get(0) == null || banners.get(0).adView == null);
    }

    @Override
    public boolean isReviewEnabled() {
        if (!reviewEnabled) return false;
        return true;
    }

    /**
     * True when any wall network has a nonzero weight; ageLevel is not consulted here, while
     * showWallAd with ageLevel 0 uses PRadmob whatever its weight.
     */
    @Override
    public boolean hasWallAd() {
        for (int i = 0; i < WALL_NETWORKS.length; i++) {
            if (getAdWeight(WALL_NETWORKS[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a snapshot of the ids and checks each one again, so a banner removed by
     * deleteBanner in the meantime is skipped rather than read as null.
     */
    @Override
    public void updateBanners() {
        gameState.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Integer[] keys = banners.keySet().toArray(new Integer[0]);
                for (int i = 0; i < keys.length; i++) {
                    if (banners.containsKey(keys[i])) {
                        banners.get(keys[i]).update();
                    }
                }
            }
        });
    }

    @Override
    boolean checkInput() {
        return false;
    }

    /**
     * Releases Adfurikun wall and interstitial state when a wall key is set, destroys both video
     * objects and sets them to null so pending retries skip their reload, then destroys and drops
     * every banner.
     */
    @Override
    void onDestroy() {
        Logger.log("adTrace","onDestroy()");
        if (settings.adfuriWallKey.length() > 0) {
            AdfurikunWallAd.adfurikunWallAdFinalizeAll();
            AdfurikunIntersAd.adfurikunIntersAdFinalizeAll();
        }
        if (movieReward != null) {
            movieReward.onDestroy();
            movieReward = null;
        }
        if (movieInter != null) {
            movieInter.onDestroy();
            movieInter = null;
        }
        noopOnDestroy();
        for (BannerAd ad : banners.values()) {
            ad.destroy();
        }
        banners.clear();
    }

    /**
     * Decides whether to show an exit ad. A pending exit flag is consumed and reported as true.
     * Otherwise the index-1 Adfurikun interstitial is shown, and true returned, only when the draw
     * picks endADFURI, ageLevel is nonzero and that ad is loaded; its custom close notifies the
     * player and finishes the activity.
     */
    @Override
    public boolean showEndAd() {
        if (settings.skipEndAd) return false;
        if (pendingExit) {
            pendingExit = false;
            return true;
        } else {
            String network = pickWeightedAd(END_NETWORKS, new ArrayList<String>());
            if (network == null) return false;
            if(ageLevel==0){
                return false;
            }
            if (network.equals("endADFURI") == false) return false;
            if(ageLevel!=0) {
                if (AdfurikunIntersAd.isLoadFinished(1)) {
                    AdfurikunIntersAd.showIntersAd(gameState.activity, 1, new OnAdfurikunIntersAdFinishListener() {
                        @Override
                        public void onAdfurikunIntersAdClose(int index) {
                        }

                        @Override
                        public void onAdfurikunIntersAdCustomClose(int index) {
                            gameState.player.onEndAdCustomClose();
                            gameState.activity.finish();
                        }

                        @Override
                        public void onAdfurikunIntersAdError(int index, int errorCode) {
                        }

                        @Override
                        public void onAdfurikunIntersAdSkip(int index) {
                        }

                        @Override
                        public void onAdfurikunIntersAdMaxEnd(int index) {
                        }
                    });
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Forwards the pause to both Adfurikun video objects and every Adfurikun icon; banners are not
     * touched here.
     */
    @Override
    void onPause() {
        Logger.log("adTrace", "****************  onPause()  *******************");

        if (movieReward != null) {
            movieReward.onPause();
        }
        if (movieInter != null) {
            movieInter.onPause();
        }
        pauseIcons();
        noopOnPause();
    }

    /**
     * Mirror of onPause, forwarding the resume to the same objects.
     */
    @Override
    void onResume() {
        Logger.log("adTrace", "****************  onResume()  *******************");
        if (movieReward != null) {
            movieReward.onResume();
        }
        if (movieInter != null) {
            movieInter.onResume();
        }
        resumeIcons();

        noopOnResume();
    }

    /**
     * Runs the resume path of setAdPause when ads are paused or banner 0 has no ad view, checks
     * whether a back cut-in is due, then forwards the start to the video objects and Tapjoy.
     */
    @Override
    void onStart() {
        Logger.log("adTrace","****************  onStart() isAdPause:" + adPaused, "  isAdRun:" + isBannerRunning());
        if (adPaused || !isBannerRunning()) {
            setAdPause(false);
        }
        tryBackCutin();
        if (movieReward != null) {
            movieReward.onStart();
        }
        if (movieInter != null) {
            movieInter.onStart();
        }
        if (settings.tapjoyKey.length() > 0) {
            Tapjoy.onActivityStart(gameState.activity);
        }
    }

    /**
     * Sets adPaused directly instead of through setAdPause, so banners and icons are not hidden
     * here; the stop goes to each banner, both video objects and Tapjoy.
     */
    @Override
    void onStop() {
        Logger.log("adTrace","****************  onStop()  *******************");
        adPaused = true;
        for (BannerAd ad : banners.values()) {
            ad.onStop();
        }
        if (movieReward != null) {
            movieReward.onStop();
        }
        if (movieInter != null) {
            movieInter.onStop();
        }
        if (settings.tapjoyKey.length() > 0) {
            Tapjoy.onActivityStop(gameState.activity);
        }
    }

    /**
     * Builds or reattaches Adfurikun icon containers for num panels, keyed 400 + offset + i with
     * at most 100 of them, each holding the ad view, a touch overlay and a label, and then shows
     * the icons. Returns 0 when canShowAdIcon is false and num otherwise, before any view exists,
     * since the building happens later on the UI thread.
     */
    @Override
    public int addAdIcons(final float[][] panels, final float[][] panels2, final int num, final int offset) {
        try {
            if (!canShowAdIcon()) return 0;

            gameState.activity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                public void run() {
                    final String adIconName = "iconADFURI";
                    Logger.log("adTrace","adIconName", adIconName);
                    float w = panels[0][2];
                    if (settings.adfuriIconKey.length() > 0) {


                        Logger.log("adTrace", "global.g.i_to_a_scale", gameState.renderer.scale, gameState.density);

                        // Factor built from 75 and the scale-to-density ratio. Example: scale 2
                        // and density 2 give 75, so the view is laid out 150 px square and a
                        // 60-unit panel scales it by 0.8.
                        float i_to_a_scale = 75 / (gameState.renderer.scale / gameState.density);
                        for (int i = 0; i < num && i < 100; i++) {
                            final int iconNum = offset + i + 400;

                            FrameLayout fl = iconLayouts.get(iconNum);

                            View v = null;
                            // Only absent or detached containers are built; an attached one is
                            // left as it is. A detached container keeps its old ad view, which is
                            // taken out and reused instead of creating a new one.
                            if (fl == null || fl.getParent() == null) {
                                if (fl == null || fl.getChildCount() == 0) {
                                } else {
                                    v = fl.getChildAt(0);
                                    fl.removeAllViews();
                                }
                                Logger.log("adTrace", "fl", fl, v);
                                if (fl == null || v == null) {
                                    if (fl == null) {
                                        fl = new FrameLayout(gameState.activity);
                                        fl.setBackgroundColor(Color.BLACK);
                                    }
                                    // A new Adfurikun view gets the icon key, starts rotating and
                                    // is resumed at once.
                                    v = new AdfurikunLayout(gameState.activity);
                                    ((AdfurikunLayout) v).setAdfurikunAppKey(settings.adfuriIconKey);

                                    ((AdfurikunLayout) v).setTransitionType(-2);
                                    ((AdfurikunLayout) v).startRotateAd();
                                    ((AdfurikunLayout) v).onResume();
                                }


                                fl.setLayoutParams(new FrameLayout.LayoutParams(
                                        (int) (panels[i][2] * gameState.renderer.scale + 1),
                                        (int) (panels[i][3] * gameState.renderer.scale + 1)
                                ));
                                // Emptying the container also drops the old touch overlay and
                                // label, which are added again below.
                                fl.removeAllViews();
                                boolean wasAnimating = false;
                                // An out-animation still stored for this key is cancelled while
                                // the container is detached, so its end handler cannot detach the
                                // container after it is re-added.
                                if (iconAnimators.containsKey(iconNum)) {
                                    ObjectAnimator animator = iconAnimators.get(iconNum);
                                    animator.cancel();
                                    iconAnimators.remove(iconNum);
                                    wasAnimating = true;
                                }
                                // Panel coordinates plus the gap offset, scaled, then shifted by
                                // the viewport origin. Example: x 10, gapX 5, scale 2 and
                                // viewportX 40 give 70 px.
                                float x = (float) (panels[i][0] + AppContext.gapX) * gameState.renderer.scale
                                        + gameState.renderer.viewportX;
                                float y = (float) (panels[i][1] + AppContext.gapY) * gameState.renderer.scale
                                        + gameState.renderer.viewportY;
                                // A zero panels2 offset places the container directly; otherwise
                                // it slides in from the offset position, or from wherever a
                                // cancelled out-animation left it.
                                if(panels2[i][0]==0&&panels2[i][1]==0){
                                    fl.setX(x);
                                    fl.setY(y);
                                }else {
                                    float sx = x + (panels2[i][0] * gameState.renderer.scale);
                                    float sy = y + (panels2[i][1] * gameState.renderer.scale);
                                    if (wasAnimating) {
                                        sx = fl.getX();
                                        sy = fl.getY();
                                    }
                                    ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(fl,
                                            PropertyValuesHolder.ofFloat("translationX", sx, x),
                                            PropertyValuesHolder.ofFloat("translationY", sy, y)
                                    ).setDuration(1);
                                    anime.start();
                                }
                                fl.addView(v, new LinearLayout.LayoutParams(
                                        (int) (gameState.renderer.scale * i_to_a_scale),
                                        (int) (gameState.renderer.scale * i_to_a_scale)));
                                v.setScaleX(panels[i][2] / i_to_a_scale);
                                v.setScaleY(panels[i][3] / i_to_a_scale);
                                // Shifts the scaled view so its center matches the panel center.
                                // Example: i_to_a_scale 75, panel width 60 and scale 2 give -(37.5
                                // - 30) × 2 = -15 px; the Y shift adds 2 units.
                                v.setX(-(i_to_a_scale / 2 - panels[i][2] / 2) * gameState.renderer.scale);
                                v.setY((-(i_to_a_scale / 2 - panels[i][3] / 2) + 2) * gameState.renderer.scale);
                                // Touch overlay sized to the panel and tagged with the game code
                                // and the slot, for example "iconADFURI_3" for key 403.
                                fl.addView(new PromoTouchView(gameState, "ad", "[a]" + gameState.config.gameCode, "iconADFURI_" + iconNum % 100),
                                        new LinearLayout.LayoutParams(
                                                (int) (panels[i][2] * gameState.renderer.scale),
                                                (int) (panels[i][3] * gameState.renderer.scale)));

                                TextView tv = new TextView(gameState.activity);
                                tv.setText(AppContext.isJapanese ? "おすすめゲーム！" : "MORE GAMEs!");
                                tv.setTextColor(Color.WHITE);
                                // The label is 8 units high in Japanese and 10 otherwise, and sits
                                // in the bottom 12 units of the panel.
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (AppContext.isJapanese ? 8 : 10) * gameState.renderer.scale);
                                tv.setTypeface(gameState.renderer.getTypeface(null));
                                tv.setY((panels[i][3] - 12) * gameState.renderer.scale);
                                tv.setGravity(Gravity.CENTER);
                                fl.addView(tv, new FrameLayout.LayoutParams(
                                        (int) (panels[i][2] * gameState.renderer.scale),
                                        (int) (gameState.renderer.scale * 12)
                                ));

                                // Registered before being attached, so later hide, show and remove
                                // calls find it.
                                iconLayouts.put(iconNum, fl);
                                gameState.rootLayout.addView(fl);

                            }


                        }
                        // Called once after the loop, and again subject to canShowAdIcon at that
                        // moment.
                        showAdIcons();
                    }
                }
            });
        } catch (IllegalArgumentException e) {
        }
        return num;
    }

    /**
     * Suspension only changes canShowAdIcon; icons already on screen stay until they are hidden or
     * removed.
     */
    @Override
    public void setAdIconsSuspended(boolean paused) {
        adSuspended = paused;
    }

    
    /**
     * Pausing hides every banner and the icons in slots 0 to 9. Resuming does nothing while
     * adStopped is set or before the opening has ended; otherwise icons are shown and, unless
     * randomInt(20) returns 0, each banner gets scheduleRestart(1) while isAdFree is false, and a
     * 0 refreshes the server weights instead. While admobOpened is true, nothing changes.
     */
    @Override
    public void setAdPause(boolean isAd) {
        Logger.log("adTrace","setAdPause(" + isAd + ")  OP終:" + opEnded, "  admob広告open:" + admobOpened);
        if (admobOpened) return;
        adPaused = isAd;
        if (isAd) {
            for (Integer i : banners.keySet()) {
                setBannerHidden(i, true);
            }
            hideAdIcons();
        } else {
            if (!adStopped) {
                if(!opEnded)return;
                showAdIcons();
                    // The logged value comes from its own call, not from the one tested next.
                    Logger.log("adTrace","global.util.random(20):" + gameState.systemHelper.randomInt(20));
                    if (gameState.systemHelper.randomInt(20) != 0) {
                        for (BannerAd ad : banners.values()) {
                            if (!isAdFree()) ad.scheduleRestart(1);
                        }
                    } else {
                        requestServerAdData();
                    }

            }
        }
    }

    /**
     * Unless isReady is set or the used weight is 0, clears both the stop and the pause flag
     * directly, restarts every banner and shows the icons.
     */
    @Override
    public void resumeAds() {
        if (isReady) return;
        if (getAdWeight("used") == 0) return;
        adStopped = false;
        adPaused = false;
        for (BannerAd ad : banners.values()) {
            ad.startAds();
        }
        showAdIcons();
    }

    /**
     * Weighted draw. An empty candidate list is first filled with the given keys whose weight is
     * above 0; a non-empty list is used as it is, which lets showCutinAd draw again from the rest.
     * Each candidate in turn wins when randomInt(total) is below its weight; otherwise its weight
     * leaves the total. Example: weights 1 and 3 give total 4; the first wins when randomInt(4) is
     * below 1, else the second wins when randomInt(3) is below 3. The winner leaves the list, and
     * when every candidate misses, the list is cleared and null returned.
     */
    String pickWeightedAd(String[] validTypes, ArrayList<String> candidates) {
        if (candidates.size() == 0) {
            for (int i = 0; i < validTypes.length; i++) {
                if (getAdWeight(validTypes[i]) > 0) {
                    candidates.add(validTypes[i]);
                }
            }
        }
        int totalWeight = 0;
        String network = null;
        for (String ad : candidates) {
            totalWeight += getAdWeight(ad);
            Logger.log("adTrace","ad抽出:" + ad, " 確率:" + getAdWeight(ad), " 全確率:" + totalWeight);
        }
        for (String ad : candidates) {
            int weight = getAdWeight(ad);
            Logger.log("adTrace","ad選択:" + ad, " 確率:" + weight, " 全確率:" + totalWeight);
            if (totalWeight <= 0 || weight <= 0 || gameState.systemHelper.randomInt(totalWeight) >= weight) {
                totalWeight -= weight;
                continue;
            }
            network = ad;
            candidates.remove(ad);
            return network;
        }
        candidates.clear();
        return null;
    }

    /**
     * Passes the background image name and offset to the banner with this id, if there is one.
     */
    @Override
    public void setBannerBackground(int id, final String imageName, final int offsetX, final int offsetY) {
        final BannerAd ad = banners.get(id);
        if (ad != null) {
            ad.setBackgroundImage(imageName, offsetX, offsetY);
        }
    }


}
