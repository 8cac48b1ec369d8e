package common;

/**
 * The app's settings: one object, handed out by AppContext as both {@code config} and {@code settings}.
 * An empty key means the app has none for that service.
 */
public class AdSettings {

    // server addresses
    public static String phpUrl = "https://server.example/php/";
    public static String apiUrl = "https://api.studio.example/php/";
    public static String bannerUrl = "https://ads.bannerhost.example/php/";

    public static boolean debugMode = false;
    public static boolean debugEnabled = false;
    public static boolean noSave = false;
    public static boolean checkDisabled = false;
    public static boolean shortAdDuration = false;
    public static boolean singleMode = false;
    public static boolean isDebugUser = false;

    // app
    public String appName = "Program";
    public String appNameDefault = "Program";
    public String appId = "";
    public String gameCode = "";
    public String trackingId = "";
    public String eventKey = "";
    public String shareUrl = "";
    public boolean eventsDisabled = false;
    public boolean altSite = false;
    public boolean appPass = false;
    public boolean smartPass = false;
    public boolean isApPlatform = false;
    public boolean isSpPlatform = false;
    public boolean isKindle = false;
    public boolean confirmExternalLink = false;

    // purchases: no key means purchases are not checked with the server
    public String verifyKey = "";
    public String[] itemSkus = {"id01", "id02"};
    public boolean[] itemConsumables = {true, false};
    public int[] itemValues = {100, 1};

    // "jp.obdeTia" as three-digit codes, each part read backwards
    public String encodedPrefix = "046112106";
    public String encodedMiddle = "101100098111";
    public String encodedSuffix = "097105084";
    public String encodedKey = "";
    public String decodedKey = "";

    // save records
    public int saveVersion = 0;
    public int cipherOffset = 3;
    public int cipherMask = 24680;

    // screen and frames
    public float baseWidth = 320;
    public float baseHeight = 480;
    public int targetFps = 30;
    public int frameRate = 30;
    public int count = 2;
    public int maxTouches = 2;
    public boolean bigLogoMode = false;
    public boolean whiteFadeIn = false;
    public boolean fontAnyLocale = false;
    public boolean boldFont = false;

    // banner 0: horizontal 0/1/2 = left/centre/right, vertical 0/1 = top/bottom
    public int screenWidth = 1;
    public int screenHeight = 1;
    public float layerOffset = -1;
    public int defaultLayerOffset = 1;

    // ranking and rank cards
    public int cardTotal = 2;
    public int textureCount = 2;
    public int[] cardOrder = {0, 1};
    public String[][] cardNames = {{"ステージ1", "ステージ2"}, {"Stage 1", "Stage 2"}};
    public String titleJp = "Program";
    public String titleEn = "Program";
    public String labelJp = "スコア";
    public String labelEn = "SCORE";
    public String prefix = "";
    public String legacyPrefix = "";

    // ads
    public boolean adDisabled = false;
    public boolean adsDisabled = false;
    public boolean adsHidden = false;
    public boolean selfAdsDisabled = false;
    public boolean skipEndAd = false;
    public String bannerKey = "";
    // placeholders: the real keys are the app's own; the stand-ins in stubs/ accept any key
    public String adMobUnitId = "admob-placeholder";
    public String admobAppKey = "admob-placeholder";
    public String admobAppId = "admob-placeholder";
    public String admobInterstitialId = "admob-placeholder";
    public String admobRewardedId = "admob-placeholder";
    public String adfuriInterKey = "adfurikun-placeholder";
    public String adfuriWallKey = "adfurikun-placeholder";
    public String adfuriRewardKey = "adfurikun-placeholder";
    public String adfuriMovieInterKey = "adfurikun-placeholder";
    public String adfuriIconKey = "adfurikun-placeholder";
    public String[] adfuriKeys = {"adfurikun-placeholder"};
    public String[] adfuri250Keys = {"adfurikun-placeholder"};
    public String[] bannerAdfuriKeys = {"adfurikun-placeholder", "adfurikun-placeholder", "adfurikun-placeholder", "adfurikun-placeholder"};
    public String[] mrectAdfuriKeys = {"adfurikun-placeholder"};
    public String tapjoyKey = "tapjoy-placeholder";
}
