/*
 * Shows one banner or medium-rectangle ad slot over a rendered scene, choosing each cycle between
 * a house ad image fetched from a server and one of three ad SDK views (AdMob, Adfurikun,
 * AppLovin). restartAds picks a network and sets the flags needReload, removeAd and
 * selfAdCandidate. The update method, called repeatedly, acts on those flags: it tears views down
 * through deleteAds and builds new ones through the create methods or loadSelfAd, all of which end
 * in addAdView. Views live in container2 inside the root FrameLayout, placed in scene units
 * multiplied by the renderer scale. View work is posted to the UI thread, image downloads run in
 * an AsyncTask, and timers flip the flags from their own threads.
 */
package jp.obdeTia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

class BannerAd extends SlotView {
    private AdController adController;
    FrameLayout container2 = null;
    /**
     * Offsets in scene units, set by setBackgroundImage, that shift the ad view and the click
     * overlay inside container2.
     */
    private int offsetX = 0, offsetY = 0;
    View adView = null, clickOverlay = null;
    FrameLayout root = null;
    /**
     * Flags shared between threads. removeAd and needReload are requests that update consumes.
     * hidden keeps container2 invisible when a view is added. stopped and destroyed block new
     * loads. paused starts true and is cleared by stopFuriRotate.
     */
    boolean removeAd = false, adOpen = false, stopped = false, hidden = false, needReload = false, paused = true;
    /**
     * failCount counts failures across all networks and triggers a 30 second back-off once it
     * exceeds 10; adMobFailCount diverts AdMob picks to AppLovin once it reaches 2.
     */
    int failCount = 0, adMobFailCount = 0;
    /**
     * posX and posY are in scene units and are used as given only when the matching align value is
     * -1; scale is applied to container2 as a view scale.
     */
    private float posX = -1, posY = -1, scale = 1;
    /**
     * adSize is the ad height in scene units (50, 250 or 300), and getAdWidth derives the width
     * from it; horizontalAlign 0, 1 and 2 place the ad at the left edge, centred or at the right
     * edge.
     */
    private int adSize = 50, horizontalAlign = -1;
    /**
     * verticalAlign 0 pins the ad to the top and 1 to the bottom; any other value keeps posY.
     */
    int verticalAlign = -1;
    int selectedIndex = 0;
    String defaultKey = null;
    private String currentNetwork = "";
    private int adSlot, bannerId = 0;
    private AppContext host;
    private common.AdSettings settings;
    private AdView adMobView = null;
    private AdfurikunLayout adfuriView = null;
    AppLovinAdView applovinView = null;
    /**
     * Candidate list handed to pickWeightedAd on every restart; startAds empties it before each
     * fresh selection.
     */
    private ArrayList<String> networkCandidates = new ArrayList<>();
    /**
     * Stays -1 until an AppLovin view exists; update then counts its own calls and requests a new
     * AppLovin ad on every 450th one.
     */
    int applovinCounter = -1;
    /**
     * Non-null while the placeholder from showFakeAd is up; during that time update only processes
     * removals.
     */
    private Timer fakeAdTimer;
    /**
     * The house ad view currently shown; the display timer compares it by identity.
     */
    AdImageView selfAdView = null;
    boolean overlayEnabled = true;
    boolean useGlTexture = false;
    /**
     * House ad picked by selectSelfAd and waiting for update to pass it to loadSelfAd.
     */
    AssetConfig selfAdCandidate = null;
    /**
     * OpenGL texture built from a house ad bitmap when useGlTexture is set; it is deleted whenever
     * the house ad changes or ads are removed.
     */
    GlTexture glImage = null;
    boolean destroyed = false;

    BannerAd(AppContext context, int horizontalAlign, int verticalAlign, boolean unused, int sizeType, boolean attachToRoot, int bannerNo) {
        bannerId = bannerNo;
        // bindHost has to run first, because every later step uses host and root.
        bindHost(context);
        // When attachToRoot is set, root covers the full scene size times the renderer scale and
        // sits at the viewport offset, so scene coordinates map straight onto it; its white at
        // alpha 1 of 255 is nearly invisible.
        if (attachToRoot) host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                root.setLayoutParams(new FrameLayout.LayoutParams((int) (AppContext.screenWidth * host.renderer.scale), (int) (AppContext.screenHeight * host.renderer.scale)));
                root.setX(host.renderer.viewportX);
                root.setY(host.renderer.viewportY);
                root.setBackgroundColor(Color.argb(1,255,255,255));
                host.rootLayout.addView(root);
            }
        });
        // Each setter recomputes posX and posY and posts applyPosition to the UI thread;
        // applyPosition does nothing while container2 is still null.
        setHorizontalAlign(horizontalAlign);
        setVerticalAlign(verticalAlign);
        adSize = sizeType;
        container2 = new FrameLayout(host.activity);
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adding 0.5 before the int cast rounds to the nearest pixel: 320 units at scale
                // 1.33 gives 425.6 + 0.5 = 426.1, so 426 rather than 425.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (getAdWidth() * host.renderer.scale + 0.5f), (int) (adSize * host.renderer.scale + 0.5f));
                // If addAdView has already attached container2, only its size is updated.
                if (container2.getParent() == null) {
                    root.addView(container2, params);
                } else container2.setLayoutParams(params);
            }
        });
    }

    /**
     * True only when the controller is not ad-free, stopped or paused, ads are enabled, opEnded is
     * set, and this slot is neither stopped nor destroyed; startAds and restartAds both return
     * early otherwise.
     */
    private boolean canShow() {
        return !adController.isAdFree() && !stopped && !destroyed && !adController.adStopped && !adController.adPaused && adController.adsEnabled && adController.opEnded;
    }

    /**
     * Shows a house ad for the current size, taking it from the controller's in-memory caches if
     * present and otherwise from a background task that reads a file cache or downloads the image.
     * The candidate is cleared first, so update starts only one load per candidate.
     */
    private void loadSelfAd(AssetConfig selfAd) {
        if (selfAd == null) return;
        common.Logger.log("adTrace", "自社ロード？ appId=", selfAd.name, "  サイズ:", adSize);
        selfAdCandidate = null;
        // Cache key made of the ad name, adSize, "_" and the image number; for example name "abc",
        // size 50 and image 2 give "abc50_2".
        String filename = selfAd.name + adSize + "_" + "" + selfAd.getImageNumber(adSize);
        if (adController.drawableCache.containsKey(filename)) {
            common.Logger.log("adTrace", "ロード済み");
            showSelfAd(adController.drawableCache.get(filename), null, selfAd.name);
            return;
        }
        if (adController.movieCache.containsKey(filename)) {
            common.Logger.log("adTrace", "ロード済み");
            showSelfAd(null, adController.movieCache.get(filename), selfAd.name);
            return;
        }
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                common.Logger.log("adTrace", "自社 ロード開始");
                // status records how far the cached load got; it is reported on failure
                int status = -1;
                String errorName = "", errorDetail = "";
                Movie mov = null;
                Drawable drawable = null;
                // An imageSize of -1 means no file cache: the image is streamed from the server
                // and kept only in memory. Any other value becomes part of the file name, so a new
                // version is stored in a new file.
                int imageSize = selfAd.getImageVersion(adSize);
                String imageKind = selfAd.getImageType(adSize);
                String filePath = filename + "_" + imageKind + "_" + imageSize;
                try {
                    common.Logger.log("adTrace", "URLConnection", common.AdSettings.bannerUrl + "newApp/adBannerImage/" + filename + "_" + (AppContext.isJapanese ? "j" : "e") + "." + imageKind);
                    if (imageSize == -1) {
                        URL url = new URL(common.AdSettings.bannerUrl + "newApp/adBannerImage/" + filename + "_" + (AppContext.isJapanese ? "j" : "e") + "." + imageKind);
                        URLConnection con = url.openConnection();
                        // Read and connect timeouts of two seconds each; a timeout lands in the
                        // catch below and counts as a failed load.
                        con.setReadTimeout(2000);
                        con.setConnectTimeout(2000);
                        InputStream is = con.getInputStream();
                        try {
                            if (imageKind.equals("gif"))
                                mov = decodeMovie(is, con.getContentLength());
                            else drawable = Drawable.createFromStream(is, "");
                        } finally {
                            is.close();
                        }
                        // Decoded images go into the shared caches under the key, so later loads
                        // of the same ad skip the network; mutate gives the cached drawable its
                        // own state.
                        if (mov != null || drawable != null) {
                            if (mov != null) adController.movieCache.put(filename, mov);
                            else adController.drawableCache.put(filename, drawable.mutate());
                            showSelfAd(drawable, mov, selfAd.name);
                        }
                    } else {
                        // The cached path numbers each step, so the report shows where it stopped.
                        // For example, a stored file that decodes to nothing passes 0, 1, 101, 102
                        // and 103, then ends at 1103.
                        status = 0;
                        InputStream is = host.systemHelper.openInputStream(filePath);
                        status++;
                        if (is == null) {
                            URL url = new URL(common.AdSettings.bannerUrl + "newApp/adBannerImage/" + filename + "_" + (AppContext.isJapanese ? "j" : "e") + "." + imageKind);
                            URLConnection con = url.openConnection();
                            con.setReadTimeout(2000);
                            con.setConnectTimeout(2000);
                            // The GIF length is saved beside the file under "_size", because
                            // decodeMovie needs it to mark the stream when the file is read back
                            // later.
                            if (imageKind.equals("gif"))
                                host.systemHelper.writeIntFile(filePath + "_size", con.getContentLength());
                            host.systemHelper.copyStreamToFile(filePath, con.getInputStream());
                            status++;
                            is = host.systemHelper.openInputStream(filePath);
                            status++;
                        } else {
                            common.Logger.log("adTrace", "URLConnection 保存済み", filePath);
                            status += 100;
                        }
                        if (is != null) {
                            status++;
                            try {
                                if (imageKind.equals("gif"))
                                    mov = decodeMovie(is, host.systemHelper.readNumberRecord(filePath + "_size").intValue());
                                else
                                    drawable = Drawable.createFromStream(is, "");
                                status++;
                            } finally {
                                is.close();
                            }
                            if (mov == null && drawable == null) {
                                status += 1000;
                                errorName = "draw_Null";
                                // Report the size of the cached file and drop it when it is empty
                                InputStream check = host.systemHelper.openInputStream(filePath);
                                if (check != null) {
                                    byte[] buffer = new byte[5120];
                                    int total = 0;
                                    while (true) {
                                        int read = check.read(buffer, 0, 5120);
                                        if (read == -1) break;
                                        total += read;
                                    }
                                    errorDetail = "inSize_" + total + "byte";
                                    check.close();
                                } else {
                                    errorDetail = "";
                                }
                                // An empty file is deleted, so the next attempt downloads the
                                // image again instead of failing on the same file.
                                if (errorDetail.equals("inSize_0byte"))
                                    host.activity.deleteFile(filePath);
                            } else {
                                if (mov != null) adController.movieCache.put(filename, mov);
                                else adController.drawableCache.put(filename, drawable.mutate());
                                showSelfAd(drawable, mov, selfAd.name);
                            }
                        } else {
                            status += 10000;
                            errorName = "in_Null";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorName = e.getClass().getName();
                    errorDetail = e.getLocalizedMessage();
                }
                common.Logger.log("adTrace", "ロードできた？ gif:", mov != null, "  png:", drawable != null);
                // On failure, needReload makes the next update build the chosen network's view
                // instead. Status stays -1 on the uncached path, so only failures on the
                // file-cache path, exceptions there included, are reported to the server.
                if (mov == null && drawable == null) {
                    common.Logger.log("adTrace", "loadHouseBanner doInBackground NG", filename, status, errorName, errorDetail);
                    needReload = true;
                    if (status >= 0)
                        GameScene.attachPhpRequest(host, new GameScene.PhpRequest("otherPHP/bannerBreakDataSet.php") {}).addParam("bName", filename).addParam("eName", errorName).addParam("error", errorDetail + " " + (AppContext.isJapanese ? "j" : "e")).addParam("eStat", status + "").send();
                }
                return null;
            }
        }.execute(this);
    }

    /**
     * Wraps the stream in a BufferedInputStream and marks contentLength bytes, so the Movie
     * decoder can reset back to the start within that many bytes; closing the buffer also closes
     * the passed stream.
     */
    private Movie decodeMovie(InputStream is, int contentLength) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        bis.mark(contentLength);
        Movie mov = Movie.decodeStream(bis);
        bis.close();
        return mov;
    }

    /**
     * Runs on the download task's thread, so view work is posted to the UI thread and the texture
     * upload to the GL thread. Any previous texture is deleted first, and nothing is shown once
     * the slot is stopped.
     */
    private void showSelfAd(final Drawable drawable, final Movie mov, final String appId) {
        if (stopped) return;
        if (glImage != null) {
            glImage.deleteTexture();
            glImage = null;
        }
        common.Logger.log("adTrace", "自社セット :", appId);
        if (drawable != null || mov != null) {
            if (appId == null) return;
            host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The config is looked up again by name; if it has gone, needReload falls back
                    // to a network ad.
                    AssetConfig selfAd = AssetConfig.findByName(host.assetConfigs, appId);
                    if (selfAd != null) {
                        // With useGlTexture, the bitmap is copied into a mutable ARGB_8888 bitmap
                        // on the render thread and the AdImageView gets no drawable; GIF movies
                        // never take this path.
                        if (drawable != null && useGlTexture)
                            host.glView.queueEvent(new Runnable() {  // This method will be called on the rendering
                                @Override
                                public void run() {  // thread:
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                                    glImage = new GlTexture(host.renderer, bitmap);
                                }
                            });
                        if (drawable != null) {
                            adView = selfAdView = new AdImageView(host.activity, useGlTexture ? null : drawable, host.storeUrlPrefix + selfAd.path);
                        } else {
                            // Movies get a forced size in pixels matching the slot.
                            adView = selfAdView = new AdImageView(host.activity, mov, host.storeUrlPrefix + selfAd.path);
                            selfAdView.setForcedSize((int) (getAdWidth() * host.renderer.scale), (int) (adSize * host.renderer.scale));
                        }
                        selfAdView.adId = appId;
                        selfAdView.slotType = "banner" + adSize;
                        selfAdView.appContext = host;
                        selfAdView.setMinimumWidth((int) (getAdWidth() * host.renderer.scale));
                        selfAdView.setMinimumHeight((int) (adSize * host.renderer.scale));
                        // When overlayEnabled is false, touch on the house ad is turned off and
                        // addAdView lays a click overlay on top.
                        if (!overlayEnabled) selfAdView.setTouchEnabled(overlayEnabled);
                        addAdView(selfAdView, new LinearLayout.LayoutParams((int) (getAdWidth() * host.renderer.scale), (int) (adSize * host.renderer.scale)));
                        final AdImageView shown = selfAdView;
                        // After 10 seconds, or 3 with shortAdDuration, the ad is retired through
                        // flags for update. The identity check skips this when selfAdView has
                        // since been replaced or cleared by deleteAds.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (shown == selfAdView) {
                                    common.Logger.log("adTrace", "自社 表示終わり  次の他社=", currentNetwork);
                                    removeAd = true;
                                    needReload = true;
                                } else common.Logger.log("adTrace", "自社 削除しようとしたら すでに削除済み");
                            }
                        }, (common.AdSettings.shortAdDuration ? 3 : 10) * 1000);
                    } else {
                        needReload = true;
                    }
                }
            });
        }
    }

    /**
     * Shows the drawable resource named "ad_pr" at alpha 2 of 255 for half a second after each
     * network choice; while fakeAdTimer is set, update only processes removals. The UI runnable
     * checks the timer again because onStop may cancel and clear it before the runnable runs.
     */
    private void showFakeAd() {
        if (fakeAdTimer != null) return;
        common.Logger.log("adTrace", "setFakeAd()");
        fakeAdTimer = new Timer();
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fakeAdTimer == null) return;
                int resId = host.activity.getApplicationContext().getResources().getIdentifier("ad_pr", "drawable", host.activity.getApplicationContext().getPackageName());
                if (resId != 0) {
                    ImageView ad = new ImageView(host.activity);
                    ad.setImageDrawable(host.activity.getApplicationContext().getResources().getDrawable(resId));
                    ad.setImageAlpha(2);
                    addAdView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ad.setVisibility(View.VISIBLE);
                    fakeAdTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            common.Logger.log("adTrace", "fakeAd 削除");
                            removeAd = true;
                            fakeAdTimer = null;
                        }
                    }, 1000 / 2);
                } else {
                    // Without the resource, the timer is cleared at once so update is not held
                    // back.
                    fakeAdTimer = null;
                }
            }
        });
    }

    /**
     * Positions are computed and stored on the caller's thread, then applied on the UI thread.
     */
    private void updatePosition() {
        posX = computeX();
        posY = computeY();
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyPosition(posX, posY);
            }
        });
    }

    /**
     * Converts scene units to pixels by multiplying by the renderer scale. container2 gets the
     * position and view scale; the ad view and overlay get the background offsets.
     */
    private void applyPosition(float x, float y) {
        if (container2 != null) {
            container2.setX(x * host.renderer.scale);
            container2.setY(y * host.renderer.scale);
            container2.setScaleX(scale);
            container2.setScaleY(scale);
            if (adView != null) {
                adView.setX(offsetX * host.renderer.scale);
                adView.setY(offsetY * host.renderer.scale);

                // Medium-rectangle SDK views are shifted by the gap between scene size and density
                // size. For example, width 300 with density 2 and scale 3 gives offW = 300 * (1 -
                // 2/3) = 100 and offH about 83. House ads get no offset, and Adfurikun gets no
                // horizontal offset.
                if (adSize == 250) {
                    float offW = getAdWidth() * (1 - host.density / host.renderer.scale), offH = adSize * (1 - host.density / host.renderer.scale);
                    if (selfAdView != null) offW = 0;
                    if (adfuriView != null) offW = 0;
                    if (selfAdView != null) offH = 0;
                    // When the renderer scale is below density, the SDK view is shrunk by scale /
                    // density and its offsets shrink with it: scale 1.5 and density 2 give a
                    // factor of 0.75, so an offW of -100 becomes -75.
                    if (host.renderer.scale / host.density < 1 && selfAdView == null) {
                        offW *= host.renderer.scale / host.density;
                        offH *= host.renderer.scale / host.density;
                        adView.setScaleX(host.renderer.scale / host.density);
                        adView.setScaleY(host.renderer.scale / host.density);
                    }
                    adView.setX(offsetX * host.renderer.scale + offW);
                    adView.setY(offsetY * host.renderer.scale + offH);
                }
            }
            if (clickOverlay != null) {
                clickOverlay.setX(offsetX * host.renderer.scale);
                clickOverlay.setY(offsetY * host.renderer.scale);
            }
        }
    }

    /**
     * Builds the AdMob view once per cycle; size 50 maps to BANNER and any other size to
     * MEDIUM_RECTANGLE. A load resets both fail counters. A failure counts against both and asks
     * restartAds for another network, which flags the current view for removal.
     */
    private void createAdMob() {
        if (adMobView == null) {
            common.Logger.log("adTrace", "adMobMake");
            AdRequest adRequest = new AdRequest.Builder().build();
            adMobView = new AdView(host.activity);
            adMobView.setAdUnitId(settings.adMobUnitId);
            adMobView.setAdSize(adSize == 50 ? AdSize.BANNER : AdSize.MEDIUM_RECTANGLE);
            adMobView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    adOpen = false;
                }

                @Override
                public void onAdLoaded() {
                    adMobFailCount = 0;
                    failCount = 0;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    common.Logger.log("adTrace", "adMobMake error", adError.getMessage());
                    adMobFailCount++;
                    failCount++;
                    restartAds();
                }

                @Override
                public void onAdOpened() {
                    adOpen = true;
                }
            });
            adMobView.loadAd(adRequest);
            addAdView(adMobView, new LinearLayout.LayoutParams((int) (getAdWidth() * host.renderer.scale + 0.5f), (int) (adSize * host.renderer.scale + 0.5f)));
        }
    }

    /**
     * Medium rectangles use the key at selectedIndex. Banners rotate through four keys using the
     * controller's shared counter, which is incremented first: a counter of 3 becomes 4 and picks
     * index 0. An empty key sends control back to restartAds to choose again.
     */
    private void createAdfuri() {
        common.Logger.log("adTrace", "adfuriView??? " + adfuriView);
        String adfuriKey;
        if (adSize == 250)
            adfuriKey = settings.mrectAdfuriKeys[selectedIndex];
        else
            adfuriKey = settings.bannerAdfuriKeys[++adController.adfuriKeyCounter % 4];
        if (adfuriKey.length() == 0) {
            common.Logger.log("adTrace", "adfuriMake no key");
            restartAds();
        } else {
            if (adfuriView == null) {
                adfuriView = new AdfurikunLayout(host.activity);
                adfuriView.setAdfurikunAppKey(adfuriKey);
                common.Logger.log("adTrace", "adfuriMake", adfuriKey, host.renderer.scale, host.density);
                addAdView(adfuriView, new LinearLayout.LayoutParams((int) (getAdWidth() * host.renderer.scale + 0.5f), (int) (adSize * host.renderer.scale + 0.5f)));
                adfuriView.setTransitionType(-2);
                adfuriView.startRotateAd();
                adfuriView.onResume();
                // Rotation is stopped right after it starts if stopFuriRotate has already run,
                // because that call cleared paused.
                if (!paused) stopFuriRotate();
            }
        }
    }

    /**
     * Creates the AppLovin view once; the first received ad resets failCount and sets the reload
     * counter to 0, and a failure counts and restarts selection.
     */
    private void createApplovin() {
        if (applovinView == null) {
            common.Logger.log("adTrace", "applovinMake");
            applovinCounter = -1;
            applovinView = new AppLovinAdView(adSize == 50 ? AppLovinAdSize.BANNER : AppLovinAdSize.MREC, host.activity);
            applovinView.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    common.Logger.log("adTrace", "applovinMake OK");
                    applovinCounter = 0;
                    failCount = 0;
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    common.Logger.log("adTrace", "applovinMake error", errorCode);
                    failCount++;
                    restartAds();
                }
            });
            addAdView(applovinView, new LinearLayout.LayoutParams((int) (getAdWidth() * host.renderer.scale + 0.5f), (int) (adSize * host.renderer.scale + 0.5f)));
            applovinView.loadNextAd();
        }
    }

    /**
     * Destroys every SDK view, the house ad reference and the texture, and detaches container2
     * from root; addAdView reattaches it later. Each step checks for null, so it can run when
     * nothing is shown.
     */
    private void deleteAds() {
        common.Logger.log("adTrace", "deleteAdsense() 画像サイズ:" + adSize);
        if (adMobView != null) {
            common.Logger.log("adTrace", "adMob 削除");
            adMobView.destroy();
            adMobView.setAdListener(null);
adMobView = null;
        }
        if (adfuriView != null) {
            common.Logger.log("adTrace", "adfuri 削除");
            adfuriView.destroy();
adfuriView = null;
        }
        if (applovinView != null) {
            applovinView.destroy();
applovinView = null;
        }
        selfAdView = null;
        if (glImage != null) {
            glImage.deleteTexture();
            glImage = null;
        }
        if (container2 != null) {
            common.Logger.log("adTrace", "fixChildView 子数=", container2.getChildCount());
            if (adView != null) {
adView.clearAnimation();
                adView.invalidate();
            }
            container2.removeAllViews();
            if (container2.getParent() != null) root.removeView(container2);
        }
        adView = null;
        clickOverlay = null;
        adOpen = false;
    }

    /**
     * Centring example: screenWidth 720 with a 320-wide banner gives (720 - 320) / 2 = 200.
     */
    private float computeX() {
        if (horizontalAlign == 0) return 0;
        else if (horizontalAlign == 1)
            return (AppContext.screenWidth - getAdWidth()) / 2.0f;
        else if (horizontalAlign == 2) return (AppContext.screenWidth - getAdWidth());
        else return posX;
    }

    /**
     * At the bottom, adSlot is 1, so a 50-high banner on a 1280-high screen gets y = 1230; other
     * align values keep the current posY.
     */
    private float computeY() {
        if (verticalAlign == 0) return 0;
        else if (verticalAlign == 1) return AppContext.screenHeight - adSize * adSlot;
        else return posY;
    }

    /**
     * Maps height to width: 50 gives 320, 250 gives 300, 300 gives 450, and anything else falls
     * back to 320.
     */
    private int getAdWidth() {
        if (adSize == 50) return 320;
        if (adSize == 250) return 300;
        if (adSize == 300) return 450;
        return 320;
    }

    /**
     * Returns false when a house ad is already shown or house ads are disabled. Otherwise it asks
     * ServerDataLoader.pickAd using the controller's counter and interval; the counter advances on
     * every attempt, and when nothing is picked needReload is set so a network view is built
     * instead.
     */
    private boolean selectSelfAd() {
        common.Logger.log("adTrace", "自社選択開始 現在:", selfAdView, " 画像サイズ:", adSize);
        if (selfAdView != null || host.config.selfAdsDisabled) return false;
        selfAdCandidate = ServerDataLoader.pickAd(host, host.assetConfigs, adController.selfAdCounter, adController.selfAdInterval, "banner" + adSize, defaultKey);
        adController.selfAdCounter++;
        if (selfAdCandidate != null)
            common.Logger.log("adTrace", "自社広告作成:", selfAdCandidate.name);
        else {
            selfAdCandidate = null;
            common.Logger.log("adTrace", "自社広告なし ArraySize:", host.assetConfigs.size());
        }
        if (selfAdCandidate == null) needReload = true;
        return selfAdCandidate != null;
    }

    /**
     * root is created here but is added to the activity layout only when the constructor is asked
     * to attach it.
     */
    private void bindHost(AppContext context) {
        adController = context.adController;
        settings = context.config;
        host = context;
        root = new FrameLayout(host.activity);
    }

    /**
     * Shared end of every create path. If ads should no longer show, the view is still added, but
     * removeAd makes the next update delete it. Position is applied directly here rather than
     * posted, and container2 is reattached to root if deleteAds detached it.
     */
    private void addAdView(View view, ViewGroup.LayoutParams layoutParams) {
        if (adController.adPaused || adController.adStopped || adController.isReady || !adController.adsEnabled || destroyed) {
            removeAd = true;
            common.Logger.log("adTrace", "isDeleteAdsence=true in initLayout");
        }
        adOpen = false;
        adView = view;
        container2.addView(view, layoutParams);
        if (!overlayEnabled) addClickOverlay();
        posX = computeX();
        posY = computeY();
        applyPosition(posX, posY);
        if (hidden) container2.setVisibility(View.INVISIBLE);
        else container2.setVisibility(View.VISIBLE);
        common.Logger.log("adTrace", "initLayout ID:", bannerId, hidden, container2.getAlpha(), root.getVisibility(), root.getAlpha());
        if (container2.getParent() == null) root.addView(container2);
    }

    public void update() {
        if (destroyed) return;
        // Removals come first, so a view flagged in one call is gone before anything new is built.
        if (removeAd) {
            deleteAds();
            removeAd = false;
        }
        // Returning here delays the network view until the fake ad's 500 ms timer clears.
        if (fakeAdTimer != null) return;
        // loadSelfAd clears selfAdCandidate, so each candidate starts exactly one load.
        if (selfAdCandidate != null)
            loadSelfAd(selfAdCandidate);
        if (needReload) {
            if (adView != null)
                deleteAds();
            // A stopped slot drops the reload request and stays empty.
            if (stopped) {
                needReload = false;
                deleteAds();
                return;
            }
            common.Logger.log("adTrace", "アド作成:" + currentNetwork + "  adView=" + adView);
            // Any name other than the three networks, including "" after onStop, restarts
            // selection through startAds.
            if (currentNetwork.equals("adMob"))
                createAdMob();
            else if (currentNetwork.equals("adfuri"))
                createAdfuri();
            else if (currentNetwork.equals("applovin")) {
                createApplovin();
                // The counter starts at 0 straight away, so reload timing begins before the first
                // ad arrives.
                applovinCounter = 0;
            } else
                startAds();
            needReload = false;
        }
        if (adController.isReady) {
            if (adView != null)
                removeAd = true;
        }
        if (applovinView != null) {
            // Starting from 0 after creation, the counter reaches 450 on the 450th call and
            // triggers loadNextAd, then again at 900, and so on.
            if (applovinCounter >= 0 && ++applovinCounter % (15 * 30) == 0)
                applovinView.loadNextAd();
        }
    }

    /**
     * Adds a background-less view the size of the ad on top of it. Touches are forwarded to
     * host.dispatchTouch with container2's position and consumed by returning true. Only one
     * overlay is created, and only once an ad view exists.
     */
    void addClickOverlay() {
        if (clickOverlay != null)
            return;
        if (adView == null)
            return;
        clickOverlay = new View(host.activity);
        clickOverlay.setLayoutParams(new FrameLayout.LayoutParams((int) (getAdWidth() * host.renderer.scale + 0.5f), (int) (adSize * host.renderer.scale + 0.5f)));
        clickOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                common.Logger.log("adTrace", "onClick onTouch onClick");
                host.player.onBannerClick(bannerId);
            }
        });
        clickOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (container2 != null) {
                    host.dispatchTouch(motionEvent, container2.getX(), container2.getY());
                }
                return true;
            }
        });
        container2.addView(clickOverlay);
    }

    /**
     * Clears everything shown, cancels the fake ad timer and forgets the chosen network, so
     * nothing is rebuilt until startAds runs again.
     */
    public void onStop() {
        common.Logger.log("adTrace", "banner_onStop() No:", bannerId);
        deleteAds();
        if (fakeAdTimer != null) {
            fakeAdTimer.cancel();
            fakeAdTimer = null;
        }
        currentNetwork = "";
        needReload = false;
    }

    /**
     * Chooses the next source for this slot and only sets flags; update does the actual building.
     */
    void restartAds() {
        common.Logger.log("adTrace", "reStartAdsense() isAdPause:" + adController.adPaused, " isAdStop:" + adController.adStopped, " 除去購入:" + adController.isReady, " isAdUse:" + adController.adsEnabled, " 選択onceSize:" + networkCandidates.size());
        if (!canShow())
            return;
        if (adController.isReady) {
            common.Logger.log("adTrace", "isDeleteAdsence isUserBuyAdsDelete");
            removeAd = true;
            return;
        }
        // Past 10 failures the slot is cleared, and startAds runs again 30 seconds later on the UI
        // thread.
        if (failCount > 10) {
            common.Logger.log("adTrace", "isDeleteAdsence=true in reStartAdsense 01");
            removeAd = true;
            failCount = 0;
            scheduleRestart(1 * 30);
            return;
        }
        if (adView != null) {
            removeAd = true;
            common.Logger.log("adTrace", "isDeleteAdsence=true in reStartAdsense");
        }
        // Size 50 picks from BASE_NETWORKS and other sizes from BANNER_NETWORKS; for size 250 the
        // last three characters of the picked name are dropped before update matches it.
        currentNetwork = adController.pickWeightedAd(adSize == 50 ? AdController.BASE_NETWORKS : AdController.BANNER_NETWORKS, networkCandidates);
        if (adSize == 250 && currentNetwork != null)
            currentNetwork = currentNetwork.substring(0, currentNetwork.length() - 3);
        if (adController.ageLevel == 0) currentNetwork = "adMob";
        // After two AdMob failures the pick goes to AppLovin and the count drops by one, so with a
        // count of 2 the next AdMob pick is allowed through.
        if (currentNetwork != null && currentNetwork.equals("adMob") && adMobFailCount >= 2) {
            currentNetwork = "applovin";
            adMobFailCount--;
        }
        // Only banner 0 uses AdMob; other banners get AppLovin when ageLevel is 0 and Adfurikun
        // otherwise.
        if (currentNetwork != null && currentNetwork.equals("adMob") && bannerId != 0)
            currentNetwork = adController.ageLevel == 0 ? "applovin" : "adfuri";
        common.Logger.log("adTrace", "ad確定:", currentNetwork, "  画像サイズ:" + adSize);
        if (currentNetwork != null && !currentNetwork.equals("")) {
            needReload = true;
            // With no failures so far, a house ad candidate replaces the network load for this
            // cycle; the fake ad is shown in both cases.
            if (failCount == 0 && selectSelfAd()) needReload = false;
            showFakeAd();
            return;
        }
        // With no usable name, the attempt counts as a failure and selection restarts through
        // startAds; because failCount rises each pass, the branch above ends this recursion once
        // failCount passes 10 at the latest.
        failCount++;
        startAds();
    }

    /**
     * The delay is in seconds; the Timer thread hands the restart to the UI thread.
     */
    void scheduleRestart(int delaySeconds) {
        common.Logger.log("adTrace", delaySeconds + "秒後 bannerID:" + bannerId + " 再開");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                host.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAds();
                    }
                });
            }
        }, delaySeconds * 1000);
    }

    /**
     * Setting both align values to -1 makes computeX and computeY return the given scene
     * coordinates.
     */
    public void setPosition(float x, float y) {
        posX = x;
        horizontalAlign = -1;
        posY = y;
        verticalAlign = -1;
        updatePosition();
    }

    public void setYPosition(float y) {
        posY = y;
        setVerticalAlign(-1);
    }

    public void setHorizontalAlign(int horizontalAlign) {
this.horizontalAlign = horizontalAlign;
        updatePosition();
    }

    public void setVerticalAlign(int verticalAlign) {
this.verticalAlign = verticalAlign;
        // adSlot is -1 for top, 1 for bottom and 0 otherwise; computeY reads it only for bottom
        // alignment.
        adSlot = (verticalAlign == 0) ? -1 : (verticalAlign == 1 ? 1 : 0);
        updatePosition();
    }

    public void startAds() {
        if (!canShow())
            common.Logger.log("adTrace", "startAdsense(失敗) ID:" + bannerId, " isAlertOpen:" + adController.isAdFree(), " isStopAdBanner:" + stopped, " isDestroy:" + destroyed, " isAdStop:" + adController.adStopped, " isAdPause:" + adController.adPaused, " isAdUse:" + adController.adsEnabled, " isOPEND_AndAdOK:" + adController.opEnded);
        if (!canShow())
            return;
        // When the player allows only small banners, slots of any size other than 50 never start.
        if (host.player.smallBannerOnly && adSize != 50)
            return;

        common.Logger.log("adTrace", "startAdsense(開始) ID:" + bannerId + " isHide:" + hidden);
        // A hidden slot that still has a view is only made visible again, without a new load.
        if (hidden && adView != null) {
            common.Logger.log("adTrace", "広告hide だったのでshowだけ");
            host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container2.setVisibility(View.VISIBLE);
                    hidden = false;
                }
            });
            return;
        }
        hidden = false;
        networkCandidates.clear();
        restartAds();
    }

    /**
     * Clears paused and stops Adfurikun rotation; createAdfuri also checks the flag and stops
     * rotation on views created later.
     */
    void stopFuriRotate() {
        paused = false;
        if (adfuriView != null)
            adfuriView.stopRotateAd();
    }

    /**
     * destroyed is set at once, so update and canShow stop immediately, while the view teardown in
     * onStop runs on the UI thread.
     */
    public void destroy() {
        common.Logger.log("adTrace", "banner_destroy() No:", bannerId);
        destroyed = true;
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStop();
            }
        });
    }

    /**
     * The offsets are stored for the next applyPosition and are not applied here. container2 is
     * resized to the drawable's intrinsic size times scale / 2 / density; for example 640x100 at
     * scale 3 and density 3 gives 320x50 pixels.
     */
    public void setBackgroundImage(final String imageName, int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                common.Logger.log("adTrace", "dddd", host.renderer.scale, host.density, host.renderer.scale / host.density);
                container2.setBackgroundResource(host.activity.getResources().getIdentifier(imageName, "drawable", host.activity.getPackageName()));
                common.Logger.log("adTrace", "aaas", container2.getBackground());
                common.Logger.log("adTrace", "????", container2.getBackground().getIntrinsicWidth(), container2.getBackground().getIntrinsicHeight());

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (container2.getBackground().getIntrinsicWidth() * host.renderer.scale / 2 / host.density), (int) (container2.getBackground().getIntrinsicHeight() * host.renderer.scale / 2 / host.density));
                container2.setLayoutParams(params);
            }
        });
    }

}
