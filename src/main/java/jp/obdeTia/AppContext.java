/*
 * Holds the app's shared state and parts. setup builds the renderer, sound, ads, ranking, frame
 * loop and loaders, passes the hub to most of them through attach or init, installs the GL view,
 * and then starts the startup checks and server loads. Static fields hold layout and touch state
 * that other parts read. A touch from the view is queued in pendingEvents in game coordinates, and
 * handleEvent applies one queued event to that state and hands it on to the scenes. Lifecycle
 * calls are forwarded in a fixed order, and static helpers keep circular lists of Item nodes.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import common.AdSettings;
import common.EffectPlayer;
import common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import play_billing.purchase.PurchaseUtil;

/**
 * The hub: creates the app's parts once, joins them and hands the activity's lifecycle on to them.
 */
public class AppContext {

    public static class Point {
        public float x, y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    // a node of a circular list; the node is its own value
    public static class Item<T> {
        /**
         * The unchecked cast makes each node its own value, so for T extends Item<T> the node
         * reads as its own subclass type.
         */
        @SuppressWarnings("unchecked")
        public T value = (T) this;
        /**
         * next is null while the node is in no list; unlink sets it back to null.
         */
        public T next;
    }

    /**
     * head is null for an empty queue; otherwise following next from head comes back to head.
     */
    public static class Queue<T> {
        public T head;
    }

    // action holds MotionEvent.getAction(); points are in game coordinates by pointer index
    public static class TouchEvent {
        public int action;
        public List<Point> points = new ArrayList<Point>();
    }

    public static class PendingEvent extends TouchEvent {
    }

    public static class TouchState {
        /**
         * -1 means no finger is down; handleEvent sets 0 on a press and -1 on a release.
         */
        public int pressFrames = -1;
        public float x, y, prevX, prevY, deltaX, deltaY;
    }

    public interface FrameListener {
        void onFrame();
    }

    public static class FrameFlags {
        public boolean dirty;
    }

    public static class AppInfo {
        public String tid, label;
    }

    public static class ImageCache {
        public HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    }

    /**
     * Both are set in setup from the language code of the device locale.
     */
    public static boolean isJapanese, isKorean;

    // screenWidth/screenHeight: the base canvas in game units (GLRenderer.resize sets pixels until it calls syncLayout)
    public static int screenWidth, screenHeight, windowWidth;
    /**
     * gapX and gapY are margins in game units; dispatchTouch subtracts them after scaling.
     */
    public static float gapX, gapY, areaWidth, areaHeight, baseWidth, baseHeight, minX, minY, maxX, maxY;
    public static float contentWidth, contentHeight, canvasWidth, canvasHeight;

    public static final TouchState touch = new TouchState();
    /**
     * Iteration works on a snapshot, so dispatchTouch can add events while the list is being read
     * without a ConcurrentModificationException.
     */
    public static final List<PendingEvent> pendingEvents = new CopyOnWriteArrayList<PendingEvent>();
    public static final FrameFlags frameFlags = new FrameFlags();

    public FragmentActivity activity;
    public Context context;
    public String packageName;
    public FrameLayout rootLayout;
    public GLSurfaceView glView;
    public HandlerThread loaderThread;
    public AdSettings config;
    public SystemHelper systemHelper;
    public GLRenderer renderer;
    public GameScene gameScene;
    public RankingView rankingView;
    public AdController adController;
    public Geometry2D geometry;
    public EffectPlayer effectPlayer;
    public BgmPlayer bgm;
    public Player player;
    public AdPopupScreen sceneManager;
    public FrameRenderer frameRenderer;
    public TitleUpperView titleView;
    public PurchaseUtil purchase;
    public ImageCache imageCache = new ImageCache();
    public AppInfo appInfo = new AppInfo();
    public FrameListener frameListener;
    public ArrayList<AssetConfig> assetConfigs;
    public ArrayList<AdEntry> adEntries = new ArrayList<AdEntry>();
    /**
     * uuid is a copy of userId, taken in setup and again in onUserIdReady.
     */
    public String uuid = "", userId = "", userName = "", shareText = "", label = "", storeUrlPrefix;
    public boolean hasUserId, offline, suspended, landscape, portrait, isTablet;
    public boolean imageShare, hasAd, fatalError;
    /**
     * volatile, so a write on one thread, such as onResume or onPause on the UI thread, is seen at
     * once by another.
     */
    public volatile boolean running, isGlReady;
    public float density;
    public int shareMode, versionCode, playStat;

    /** Called from the activity's initLayout(): joins the parts around the game scene and starts them. */
    public void setup(FragmentActivity activity, AdSettings config, GameScene game) {
        this.activity = activity;
        context = activity;
        packageName = activity.getPackageName();
        // If the package lookup fails, versionCode stays 0 and the exception is only logged.
        try {
            versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception ex) {
            Logger.exception(ex);
        }
        Configuration configuration = activity.getResources().getConfiguration();
        density = activity.getResources().getDisplayMetrics().density;
        // A smallest width of at least 600 dp counts as a tablet.
        isTablet = configuration.smallestScreenWidthDp >= 600;
        appInfo.tid = config.trackingId;
        appInfo.label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        label = config.appName;
        storeUrlPrefix = "market://details?id=";
        String language = configuration.locale.getLanguage();
        isJapanese = language.equals("ja");
        isKorean = language.equals("ko");

        this.config = config;
        // Landscape only when the base canvas is wider than it is tall; the default 320 by 480
        // gives portrait.
        landscape = config.baseWidth > config.baseHeight;
        portrait = !landscape;
        baseWidth = config.baseWidth;
        baseHeight = config.baseHeight;
        // Until syncLayout(int) stores the surface's pixel width, windowWidth holds the base
        // width. Here the gaps are still 0, so syncLayout makes contentWidth equal baseWidth.
        windowWidth = (int) baseWidth;
        syncLayout();

        systemHelper = new SystemHelper(this);
        gameScene = game;
        systemHelper.decodeConfigStrings();
        assetConfigs = new ArrayList<AssetConfig>();

        rootLayout = new FrameLayout(activity);
        glView = new GLSurfaceView(activity);
        rootLayout.addView(glView);
        activity.setContentView(rootLayout);
        // The listener reads renderer, which is assigned below. A touch only arrives after setup
        // has returned, by which time renderer is set. Passing the viewport origin negated makes
        // dispatchTouch subtract it.
        glView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dispatchTouch(event, -renderer.viewportX, -renderer.viewportY);
                return true;
            }
        });

        renderer = new GLRenderer(this);
        geometry = new Geometry2D();
        effectPlayer = new EffectPlayer(activity);
        bgm = new BgmPlayer(activity);
        player = new Player();
        // The loader thread is started here and stopped in onDestroy.
        loaderThread = new HandlerThread("loader");
        loaderThread.start();
        adController = new AdController();
        rankingView = new RankingView(config);
        frameRenderer = new FrameRenderer();
        sceneManager = new AdPopupScreen();
        titleView = new TitleUpperView(this);

        DataBroadcastReceiver.initialize(this);
        // uuid takes whatever userId holds after DataBroadcastReceiver.initialize; onUserIdReady
        // copies it again when the id comes in later.
        uuid = userId;
        AlarmPrefs.saveBootInfo(this);
        adController.attach(this);
        rankingView.init(this);
        gameScene.init(this);
        frameRenderer.attach(this);
        sceneManager.attach(this);
        purchase = new PurchaseUtil(this);
        // Each frame marks GL as ready, sets the math text size to 20 only while mathText is still
        // null, and polls input only while the game intro is active.
        frameListener = new FrameListener() {
            @Override
            public void onFrame() {
                isGlReady = true;
                if (renderer.mathText == null) {
                    renderer.setMathSize(20);
                }
                if (gameScene.introActive) {
                    gameScene.updateInput();
                }
            }
        };
        renderer.initEglConfig();
        // setRenderer starts the GL thread, so it comes after every part the frame renderer uses
        // has been built and attached.
        glView.setRenderer(frameRenderer);

        // The consent, time and location checks run before the two server loads; the tests see
        // these as the getTimeFromUnixEpoch.php and otherValueSet.php requests.
        gameScene.checkEuConsent();
        gameScene.checkUnixEpoch();
        gameScene.checkLocation();
        new ServerDataLoader(this).loadOtherValues();
        new ServerDataLoader(this).loadAdCsv();
    }

    // the layout names other parts read, taken from what GLRenderer.resize computed
    static void syncLayout() {
        // The casts truncate. contentWidth adds one gap on each side: for example, base 320 and
        // gapX 20 give 360.
        screenWidth = (int) baseWidth;
        screenHeight = (int) baseHeight;
        contentWidth = baseWidth + gapX * 2;
        contentHeight = baseHeight + gapY * 2;
        canvasWidth = baseWidth;
        canvasHeight = baseHeight;
    }

    /**
     * Stores the surface's width in pixels, then refreshes the other layout fields.
     */
    static void syncLayout(int pixelWidth) {
        windowWidth = pixelWidth;
        syncLayout();
    }

    /**
     * Runs once the user id is known: it copies the id into uuid and posts the player data.
     */
    public void onUserIdReady() {
        uuid = userId;
        Logger.log("onUserIdReady", uuid);
        new ServerDataLoader(this).postPlayerDataMake();
    }

    // touches in pixels from the visible area's top left, queued for the frame loop in game coordinates
    public void dispatchTouch(MotionEvent event, float offsetX, float offsetY) {
        PendingEvent pending = new PendingEvent();
        pending.action = event.getAction();
        for (int i = 0; i < event.getPointerCount(); i++) {
            // The offset is added first, then the sum is divided by scale to turn pixels into game
            // units, then the gap is subtracted. For example, scale 2, gapX 20 and pixel x 240
            // with offset 0 give 240 / 2 - 20 = 100.
            pending.points.add(new Point((event.getX(i) + offsetX) / renderer.scale - gapX, (event.getY(i) + offsetY) / renderer.scale - gapY));
        }
        pendingEvents.add(pending);
    }

    public void handleEvent(PendingEvent event) {
        // getAction packs the pointer index into bits 8 to 15 and the type into the low byte. For
        // example, 0x0105 gives pointer 1 and type 5, which is ACTION_POINTER_DOWN.
        int pointer = (event.action & 0xff00) >> 8;
        int type = event.action & 0xff;
        // Points were recorded by pointer index, so this is the finger that the action names.
        Point point = event.points.get(pointer);
        if (type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_POINTER_DOWN) {
            touch.pressFrames = 0;
            // A press sets the previous position equal to the current one, so the first movement
            // starts from the press point.
            touch.x = touch.prevX = point.x;
            touch.y = touch.prevY = point.y;
        } else if (type == MotionEvent.ACTION_MOVE) {
            touch.x = point.x;
            touch.y = point.y;
        } else if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_POINTER_UP) {
            // A release ends the press and leaves x and y where they were.
            touch.pressFrames = -1;
        }
        // The popup screen and the ranking view see every event before the game scene. The game
        // scene then gets the pointer with its coordinates truncated to int.
        sceneManager.onTouch(event);
        rankingView.onTouch(event);
        if (type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_POINTER_DOWN) {
            gameScene.onTouchDown(pointer, (int) point.x, (int) point.y);
        } else if (type == MotionEvent.ACTION_MOVE) {
            gameScene.onTouchMove(pointer, (int) point.x, (int) point.y);
        } else if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_POINTER_UP) {
            gameScene.onTouchUp(pointer, (int) point.x, (int) point.y);
        }
    }

    public void onStart() {
        adController.onStart();
        gameScene.onStart();
    }

    public void onResume() {
        // running is set before the GL view resumes; onPause reverses the order and pauses the GL
        // view last.
        running = true;
        glView.onResume();
        adController.onResume();
        systemHelper.onResumeHook();
        gameScene.onResume();
    }

    public void onPause() {
        running = false;
        isGlReady = false;
        gameScene.onPause();
        systemHelper.onPauseHook();
        adController.onPause();
        glView.onPause();
    }

    public void onStop() {
        adController.onStop();
        gameScene.onStop();
    }

    public void onDestroy() {
        adController.onDestroy();
        gameScene.onDestroy();
        // Releases the sound pool, so no effect can play after this. quitSafely lets loader
        // messages that are already due finish first.
        effectPlayer.release();
        bgm.stop();
        loaderThread.quitSafely();
    }

    public boolean onBackPressed() {
        // Back is consumed when a dialog is open or the game scene takes it; otherwise the result
        // of showEndAd decides.
        if (systemHelper.hasDialog() || gameScene.onBackPressed()) {
            return true;
        }
        return adController.showEndAd();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking the down lets the activity receive the matching key up. The down itself is
            // always consumed.
            event.startTracking();
            return true;
        }
        return gameScene.onKey(keyCode, true);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            gameScene.onShow();
        } else {
            gameScene.onHide();
        }
    }

    public static Point makePoint(float x, float y) {
        return new Point(x, y);
    }

    // appends the item at the end of the circular list
    public static <T extends Item<T>> void enqueue(T item, Queue<T> queue) {
        if (queue.head == null) {
            item.next = item;
            queue.head = item;
            return;
        }
        T last = queue.head;
        while (last.next != queue.head) {
            last = last.next;
        }
        last.next = item;
        item.next = queue.head;
    }

    // takes the item out of the circular list
    public static <T extends Item<T>> void unlink(T item, Queue<T> queue) {
        // Finds the node before the item. If the walk comes back to head first, the item is not in
        // this list and nothing changes. A lone item empties the queue; removing head moves head
        // on to the next node.
        if (queue.head == null) {
            return;
        }
        T prev = queue.head;
        while (prev.next != item) {
            prev = prev.next;
            if (prev == queue.head) {
                return;
            }
        }
        if (item.next == item) {
            queue.head = null;
        } else {
            prev.next = item.next;
            if (queue.head == item) {
                queue.head = item.next;
            }
        }
        item.next = null;
    }

    /**
     * Only drops head; the nodes keep their next links.
     */
    public static void clearLinks(Queue<?> queue) {
        queue.head = null;
    }

    public static <T extends Item<T>> int countItems(Queue<T> queue) {
        int count = 0;
        // The loop stops after the node whose next is head, so three linked nodes count 3 and an
        // empty queue counts 0.
        for (T item = queue.head; item != null; item = item.next != queue.head ? item.next : null) {
            count++;
        }
        return count;
    }

    /**
     * Writes the event values to the log through Logger.event.
     */
    public static void trackEvent(Context context, String trackingId, String category, String action) {
        Logger.event(trackingId, category, action);
    }

    public static void trackEvent(Context context, String trackingId, String category, String action, String label) {
        Logger.event(trackingId, category, action, label);
    }

    public static void logEvent(Context context, String trackingId, String category, String action, String label, long value) {
        Logger.event(trackingId, category, action, label, value);
    }

    public static void setViewAlpha(ImageView view, int alpha) {
        view.setImageAlpha(alpha);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * The path ends with a slash, so callers can append a file name to it.
     */
    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }
}
