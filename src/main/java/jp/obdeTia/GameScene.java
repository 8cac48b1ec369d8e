/*
 * A base game scene that gathers the shared app services from an AppContext in init, then offers
 * drawing helpers, sprite-group texture management, the opening logo sequence and HTTP requests to
 * subclasses. Drawing goes through GLRenderer: texture regions are {x, y, width, height} arrays
 * and are normally drawn at half their pixel size. Sprite groups map a caller's GlTexture array to
 * numbered texture names and track a load state for each slot. drawIntro is called once per frame
 * and counts down the logo animation; checkEuConsent and showAgeGate chain dialogs that hold or
 * end it. PhpRequest posts form data with one shared OkHttp client and runs its callbacks on the
 * UI thread; the time helpers apply a server time offset and time zone held in static fields.
 */
package jp.obdeTia;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;
import android.widget.ImageView;

import common.AdSettings;
import common.EffectPlayer;
import common.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Subclasses are the concrete scenes. The hooks near the end whose base body is throw null
 * (onInit, update, draw, the touch and show hooks and others) throw NullPointerException if
 * called, so any hook the app calls must be overridden.
 */
public class GameScene {
    /**
     * Each region is {srcX, srcY, srcWidth, srcHeight} in texture pixels; the draw helpers read
     * indexes 2 and 3 as the size, so every entry passed to them needs four values.
     */
    public static final int[][] iconRegions = {{1, 1, 120, 50}, {1, 53, 36, 36}};
    public static final int[] fingerRegion = {0, 0, 665, 579};
    /**
     * Entries 3 and 4 are empty arrays and must not be passed to any draw helper, since those
     * index into the region.
     */
    public static final int[][] spriteRegions = {{1, 1, 80, 80}, {82, 1, 80, 80}, {163, 1, 82, 82}, new int[0], new int[0],
            {1, 163, 80, 80}, {1, 82, 80, 80}, {82, 82, 80, 80}, {163, 84, 54, 31}};
    public static final int[][] panelRegions = {{0, 0, 97, 62}, {98, 0, 97, 62}, {98, 189, 97, 62}, {98, 126, 97, 62},
            {98, 63, 97, 62}, {0, 126, 97, 62}, {0, 189, 97, 62}, {196, 0, 38, 29}, {0, 63, 97, 62}};
    /**
     * Static, so every PhpRequest from every scene uses this one client, and with it the client's
     * connection pool and default timeouts.
     */
    private static OkHttpClient httpClient = new OkHttpClient();
    public GLRenderer spriteRenderer;
    public AppContext app;
    public AdSettings settings;
    public RankingView rankingView;
    public SystemHelper systemHelper;
    public Geometry2D touchArea;
    public EffectPlayer effectManager;
    public SceneBase adManager;
    protected int layoutX;
    protected int layoutY;
    protected int layoutWidth;
    protected int layoutHeight;
    protected float posX;
    protected float posY;
    protected float scaleX;
    protected float scaleY;
    protected float speedX;
    protected float speedY;
    public boolean released = false;
    public boolean pressed = false;
    public boolean paused = false;
    public boolean tracked = false;
    public boolean finished = false;
    private HashMap<String, String> valueMap = new HashMap<>();
    public String[] messages = new String[5];
    public XorShiftRandom random = new XorShiftRandom();
    public int epochStatus = 0;
    public boolean dirty = false;
    public boolean locked = false;
    public boolean ready = false;
    /**
     * Scratch vertex buffer that drawImageRotated refills on each call instead of allocating a new
     * array every frame.
     */
    private float[] cardQuad = new float[8];
    private int selectedIndex = -1;
    public int colorAlpha = 255;
    public int colorRed = 0;
    public int colorGreen = 0;
    public int colorBlue = 0;
    public int textSize = 24;

    /**
     * Returns null rather than throwing when any of the three arguments is null.
     */
    public static      String replaceNonNull(final String source, final String target, final String replacement) {
        if (source == null || target == null || replacement == null) {
            return null;
        }
        return source.replace(target, replacement);
    }

    public static int roundFloat(final float n) {
        return Math.round(n);
    }

    public static float sqrtF(final float n) {
        return (float)Math.sqrt(n);
    }

    /**
     * Long.parseLong throws NumberFormatException for null too, so a null string returns false.
     */
    public static boolean isLong(final String s) {
        try {
            Long.parseLong(s);
            return true;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Maps elapsed time t in [0, duration) to a progress value from 0 to 1; t below 0 gives 0 and
     * t at or past duration gives exactly 1. The sine step equals 1 - cos(t*pi/(2*duration)), and
     * power bends that curve further. Example: power 0, t = duration/2 gives sin(pi/4) = 0.707, t
     * = 0.293, and the result is 0.293, because with power 0 the first term is multiplied by 0.
     */
    public static float easeOutBounce(float t, final float duration, final int power) {
        if (t < 0.0f) {
            return 0.0f;
        }
        if (t >= duration) {
            return 1.0f;
        }
        t = 1.0f - sinF((duration - t) * 3.1415927f / (duration * 2.0f));
        return (float)(Math.pow(t, power + 1) * power / (power + 1) + t / (power + 1));
    }

    public static float sinF(final float n) {
        return (float)Math.sin(n);
    }

    /**
     * The sine step reduces to t = 1 - sin(t*pi/(2*duration)), so the result rises from 0 at t = 0
     * to 1 at duration. With power 0 it is just sin(t*pi/(2*duration)). drawIntro uses it for the
     * white fade: n4 = 15 of 30 gives sin(pi/4) = 0.707, an alpha of about 180.
     */
    public static float easeInBounce(float t, final float duration, final int power) {
        if (t < 0.0f) {
            return 0.0f;
        }
        if (t >= duration) {
            return 1.0f;
        }
        t = 1.0f + sinF((t + duration * 2.0f) * 3.1415927f / (duration * 2.0f));
        return (float)(1.0 - (Math.pow(t, power + 1) * power / (power + 1) + t / (power + 1)));
    }

    /**
     * Static time state shared by every scene: timeZoneId is filled lazily or by checkLocation,
     * and timeOffsetSeconds (server seconds minus device seconds) is set by checkUnixEpoch and is
     * 0 until then.
     */
    static String timeZoneId = null;
    static boolean locationRequested = false;
    static long timeOffsetSeconds;
    public static long startTimeMillis = 0L;
    public static String appVersion = null;
    /**
     * The array needs at least eight slots. The month is stored 1-based and the weekday 0-based
     * (Sunday is 0, because Calendar.SUNDAY is 1). All values come from device time shifted by the
     * server offset, read in the chosen time zone.
     */
    public static void fillDateFields(final int[] array) {
        final Date date = new Date(System.currentTimeMillis() + GameScene.timeOffsetSeconds * 1000L);
        final Calendar calendar = getCalendar();
        calendar.setTime(date);
        array[0] = calendar.get(Calendar.YEAR);
        array[1] = calendar.get(Calendar.MONTH) + 1;
        array[2] = calendar.get(Calendar.DAY_OF_MONTH);
        array[3] = calendar.get(Calendar.HOUR_OF_DAY);
        array[4] = calendar.get(Calendar.MINUTE);
        array[5] = calendar.get(Calendar.SECOND);
        array[6] = calendar.get(Calendar.MILLISECOND);
        array[7] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Only the zone ID is cached, never the Calendar, so each call returns a fresh instance. If
     * checkLocation or hasStoredTimeZone sets the ID first, the device default is never used.
     */
    static Calendar getCalendar() {
        if (GameScene.timeZoneId == null) {
            GameScene.timeZoneId = TimeZone.getDefault().getID();
        }
        return Calendar.getInstance(TimeZone.getTimeZone(GameScene.timeZoneId));
    }

    private static      int getCalendarField(final int field) {
        final Date date = new Date(System.currentTimeMillis() + GameScene.timeOffsetSeconds * 1000L);
        final Calendar calendar = getCalendar();
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static      int getYear() {
        return getCalendarField(Calendar.YEAR);
    }

    public static      int getMonth() {
        return getCalendarField(Calendar.MONTH) + 1;
    }

    public static      int getDayOfMonth() {
        return getCalendarField(Calendar.DAY_OF_MONTH);
    }

    /**
     * Null or empty input gives 0; any other non-numeric text still throws NumberFormatException,
     * which callers such as checkUnixEpoch catch.
     */
    public static      int parseIntSafe(final String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        return Integer.parseInt(s);
    }

    public static int parseIntOrZero(final String s) {
        return parseIntSafe(s);
    }

    public static long parseLongSafe(final String s) {
        if (s == null || s.length() == 0) {
            return 0L;
        }
        return Long.parseLong(s);
    }

    public static long parseLongOrZero(final String s) {
        return parseLongSafe(s);
    }

    /**
     * Serializes and deserializes through one call: a non-null writer saves value, and a non-null
     * reader then replaces it. With recordFlag set, raw ints are used and IOExceptions are
     * swallowed, so a failed read returns the value unchanged. Otherwise the value goes through
     * systemHelper number records, and a missing record reads as 0. With both arguments null,
     * value comes back unchanged.
     */
    public int syncInt(int value, final SystemHelper.RecordWriter writer,
                       final SystemHelper.RecordReader reader) {
        if (writer != null) {
            if (writer.recordFlag) {
                try {
                    writer.writeInt(value);
                }
                catch (IOException ex) {}
            }
            else {
                this.systemHelper.writeNumber(value, writer);
            }
        }
        if (reader != null) {
            if (reader.recordFlag) {
                try {
                    value = reader.readInt();
                }
                catch (IOException ex2) {}
            }
            else {
                final Number numberRecord = this.systemHelper.readNumberRecord(reader);
                if (numberRecord != null) {
                    value = numberRecord.intValue();
                }
                else {
                    value = 0;
                }
            }
        }
        return value;
    }

    /**
     * Two nulls count as not equal, so a null alignment code matches no case in drawTextFull.
     */
    public static boolean equalsNonNull(final String s, final String s2) {
        return s != null && s2 != null && s.equals(s2);
    }

    /**
     * Writes four corners in order (x,y), (x,y+h), (x+w,y+h), (x+w,y) into an eight-float array,
     * two floats per vertex.
     */
    public static void setQuad(final float[] quad, final float x, final float y, final float width, final float height) {
        quad[0] = (quad[2] = x);
        quad[7] = (quad[1] = y);
        quad[3] = (quad[5] = y + height);
        quad[4] = (quad[6] = x + width);
    }

    /**
     * Centers a half-size copy of the region on (n, n2), scaled by n3 horizontally and n4
     * vertically. Example: an 80x80 region at scale 1 gives a 40x40 quad whose left edge is n -
     * 20.
     */
    public static void setQuadCentered(final float[] array, final int[] array2, final float n, final float n2, final float n3, final float n4) {
        setQuad(array, n - array2[2] * n3 / 4.0f, n2 - array2[3] * n4 / 4.0f, array2[2] * n3 / 2.0f, array2[3] * n4 / 2.0f);
    }

    public static      int floatArrayLength(final float[] array) {
        return array.length;
    }

    public static      int intArrayLength(final int[] array) {
        return array.length;
    }

    public static      int imageArrayLength(final GlTexture[] array) {
        return array.length;
    }

    public static      int floatMatrixLength(final float[][] array) {
        return array.length;
    }

    public static      int intMatrixLength(final int[][] array) {
        return array.length;
    }

    public static float atan2F(final float n, final float n2) {
        return (float)Math.atan2(n, n2);
    }

    public static float ceilF(final float n) {
        return (float)Math.ceil(n);
    }

    public static PhpRequest attachPhpRequest(final AppContext appContext, final PhpRequest phpRequest) {
        phpRequest.attach(appContext);
        return phpRequest;
    }

    public static float cosF(final float n) {
        return (float)Math.cos(n);
    }

    /**
     * Counts decimal digits, with 0 counting as 1. For Integer.MIN_VALUE, negating overflows and
     * the value stays negative, so the string keeps its minus sign and the result is 11.
     */
    public static int digitCount(int n) {
        if (n < 0) {
            n *= -1;
        }
        return ("" + n).length();
    }

    /**
     * Null elements are skipped instead of appearing as "null"; other values are appended through
     * their toString, and no arguments gives "".
     */
    public static String concatObjects(Object... array) {
        String s = "";
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                s += array[i];
            }
        }
        return s;
    }

    public
    GlTexture blankImage;
    /**
     * array is the source region {x, y, w, h} in the texture; (x, y, n, n2) is the destination
     * position and size.
     */
    public void drawImageRect(final GlTexture glTexture,
        final int[] array,
        final float x, final float y, final float n, final float n2) {
        spriteRenderer.drawTexturedRect(glTexture, x, y, n, n2, array[0], array[1], array[2], array[3]);
    }
    public GlTexture[] imageArray;

    /**
     * Draws the region at half its pixel size with its top-left corner at (n, n2); for example, an
     * 80x80 region covers 40x40.
     */
    public void drawImageHalfSize(final GlTexture glTexture,
                                  final int[] array, final float n, final float n2) {
        drawImageRect(glTexture, array, n, n2, array[2] / 2.0f, array[3] / 2.0f);
    }

    public void drawImageCentered(final GlTexture glTexture,
                                  final int[] array, final float n, final float n2) {
        drawImageScaled(glTexture, array, n, n2, 1.0f);
    }

    /**
     * Centers the region on (n, n2) at half size times n3. Example: an 82x82 region at scale 2
     * centered on (100, 100) covers 82x82 starting at (59, 59).
     */
    public void drawImageScaled(final GlTexture glTexture,
        final int[] array, final float n, final float n2, final float n3) {
        drawImageRect(glTexture, array, n - array[2] * n3 / 4.0f, n2 - array[3] * n3 / 4.0f, array[2] * n3 / 2.0f, array[3] * n3 / 2.0f);
    }
    public String text = "";

    /**
     * (n, n2) is the pivot, n3 and n4 are the x and y scales, (n5, n6) is the unscaled offset of
     * the image center from the pivot, and n7 is the angle in degrees. The quad is first centered
     * at the pivot plus the scaled offset, then rotated about the pivot in radians, so the offset
     * swings around the pivot.
     */
    public void drawImageRotated(final GlTexture glTexture,
                                 final int[] array, final float n, final float n2,
                                 final float n3, final float n4, final float n5,
                                 final float n6, final float n7) {
        setQuadCentered(this.cardQuad, array, n + n5 * n3, n2 + n6 * n4, n3, n4);
        this.systemHelper.rotateVertices(this.cardQuad, n, n2, 3.1415927f * n7 / 180.0f);
        this.spriteRenderer.drawWithTexture(glTexture, this.cardQuad, array[0], array[1], array[2], array[3]);
    }
    public GlTexture logoImage = null;
    private ImageView[] imageViews = new ImageView[2];
    Timer timer=new Timer();
    public GlTexture bigLogoImage=null;
    public GlTexture alertImage=null;
    public GlTexture eboardImage=null;
    public boolean fingerShown=false;
    public GlTexture fingerImage;
    public int frame;
    public void setFrame(final int frame) {
        this.frame = frame;
    }

    public static String identity(final String s) {
        return s;
    }

    /**
     * The fourth argument becomes the horizontal alignment code in drawTextFull, and no key is
     * passed to the renderer.
     */
    public float drawText(final String s, final float n, final float n2,
        final String s2) {
        return this.drawTextScaled(s, n, n2, null, s2, 1.0f);
    }

    /**
     * s2 becomes the second key passed to the renderer's entry lookup and measurement, and s3 is
     * the horizontal alignment code.
     */
    public float drawTextWithAlign(final String s, final float n, final float n2,
                                   final String s2, final String s3) {
        return this.drawTextScaled(s, n, n2, s2, s3, 1.0f);
    }

    public float drawTextScaled(final String s, final float n, final float n2, final String s2,
            final String s3, final float n3) {
        return this.drawTextFull(s, n, n2, s2, s3, null, n3, n3);
    }

    public void drawRect(final float n, final float n2,
        final float n3, final float n4) {
        this.app.renderer.drawRect(n, n2, n3, n4);
    }

    /**
     * Horizontal codes: null or "0" is left, "1" is right-aligned (ends at n) and "2" is centered.
     * Vertical codes: "2" is middle, "3" is bottom, anything else is top. The return value is the
     * x where following text continues. Example: measured width 100, n = 50, code "2": drawn from
     * 0, returns 100. Empty or null text draws nothing and returns n.
     */
    public float drawTextFull(final String s, float n, final float n2,
        final String s2, String s3, String s4,
        final float n3, final float n4) {
        if (s == null || s.equals("")) {
            return n;
        }
        String string = s3;
        if (s3 == null) {
            string = "0";
        }
        s3 = string;
        final int entry = this.spriteRenderer.getEntryIndex(s, s2);
        final float n5 = this.spriteRenderer.measureWidth(s, s2) * n3;
        final float n6 = this.spriteRenderer.measureHeight(s, s2) * n4;
        final float n7 = n;
        if (equalsNonNull(s3, "2")) {
            n -= n5 / 2.0f;
        }
        float n8 = n;
        if (equalsNonNull(s3, "1")) {
            n8 = n - n5;
        }
        float n9 = n2;
        if (equalsNonNull(s4, "2")) {
            n9 = n2 - n6 / 2.0f;
        }
        float n10 = n9;

         if (equalsNonNull(s4, "3")) {
            n10 -= n6;
        }
        // Both the source and destination heights leave out the bottom 5 pixel rows of the entry's
        // texture, and the drawn width comes from the entry texture rather than the measured
        // width.
        this.spriteRenderer.drawTexturedRect(this.spriteRenderer.entries[entry], n8, n10, this.spriteRenderer.entries[entry].getWidth2() * n3, (this.spriteRenderer.entries[entry].getHeight2()-5) * n4, 0.0f, 0.0f, this.spriteRenderer.entries[entry].getWidth2(), this.spriteRenderer.entries[entry].getHeight2()-5);
        if (equalsNonNull(s3, "0")) {
            return n7 + n5;
        }
        if (equalsNonNull(s3, "2")) {
            return n7 + n5 / 2.0f;
        }
        if (equalsNonNull(s3, "1")) {
            return n7 - n5;
        }
        // Reached only for alignment codes other than "0", "1" and "2"; the text was drawn at n
        // and no advance is reported.
        return n7;
    }

    /**
     * Holds four 64-bit state words. Each new instance starts from the same fixed constants, so
     * two instances stay in step unless their state is changed.
     */
    public class XorShiftRandom
    {
        public long x;
        public long y;
        public long z;
        public long w;

        public XorShiftRandom() {
            this.x = 123456789L;
            this.y = 362436069L;
            this.z = 521288629L;
            this.w = 88675123L;
        }
    }

    /**
     * Returns -1 when no age has been confirmed; otherwise the 0, 1 or 2 group saved by
     * showAgeDialog.
     */
    public int getStoredAge() {
        return app.systemHelper.getPrefIntOrDefault("checkAGE", "age", -1);
    }

/**
 * Confirmation step of the age gate. Yes saves the group and tells the ad controller the opening
 * has ended, which is the call drawIntro skips when no age is stored. No reopens the three-way
 * gate with the same checkStored, so the user loops until they confirm a group.
 */
private void showAgeDialog(boolean checkStored, final int ageGroup) {
    String text = "Your age is" + ((ageGroup == 0) ? "\u3014\u301c12\u3015" : ((ageGroup == 1) ? "\u301413\u301c17\u3015" : "\u3014Over18\u3015"));
    String yes;
    String no;
    if (AppContext.isJapanese) {
        text = "\u3042\u306a\u305f\u306e\u5e74\u9f62\u306f" + ((ageGroup == 0) ? "\u3014\u301c12\u6b73\u3015" : ((ageGroup == 1) ? "\u301413\u301c17\u6b73\u3015" : "\u301418\u6b73\u4ee5\u4e0a\u3015")) + "\u3067\u3059";
        yes = "\u306f\u3044";
        no = "\u3044\u3044\u3048";
    } else {
        yes = "YES";
        no = "NO";
    }
    app.systemHelper.showDialog(new SystemHelper.MessageDialog(null, text, yes, no, null) {
        @Override
        public void onPositive() {
            app.systemHelper.putPrefInt("checkAGE", "age", ageGroup);
            app.adController.onOpeningEnd();
        }

        @Override
        public void onNegative() {
            showAgeGate(checkStored);
        }
    });
}

    /**
     * Uses GL_LINEAR for both filters of every slot.
     */
    public void addSpriteGroup(final GlTexture[] array, final int n, final String s) {
        this.addSpriteGroupWithFilters(array, n, s, null);
    }


    public void releaseSprites(final GlTexture[] array) {
        this.updateSprites(-1, array, -1, false);
    }

    private ArrayList<SpriteGroup> spriteGroups=new ArrayList<SpriteGroup>();

    /**
     * A group is keyed by the identity of its array, so adding the same array again first deletes
     * the old group's textures and then registers fresh state.
     */
    public void addSpriteGroupWithFilters(final GlTexture[] array, final int n, final String s,
                                                 final int[][] filters) {
        this.removeSpriteGroup(array);
        final SpriteGroup spriteGroup = new SpriteGroup(array, n, s, filters);
        this.spriteGroups.add(spriteGroup);
    }

    /**
     * Matches by reference (==), not by contents, and removes only the first matching group. Its
     * textures are deleted up to count and it is flagged released before it leaves the list.
     */
    public void removeSpriteGroup(final GlTexture[] sprites) {
        for (int i = 0; i < this.spriteGroups.size(); ++i) {
            final SpriteGroup spriteGroup = this.spriteGroups.get(i);
            if (spriteGroup.sprites == sprites) {
                spriteGroup.released = true;
                for (int j = 0; j < spriteGroup.count; ++j) {
                    if (spriteGroup.sprites[j] != null) {
                        spriteGroup.sprites[j].deleteTexture();
                    }
                    spriteGroup.sprites[j] = null;
                }
                this.spriteGroups.remove(i);
                break;
            }
        }
    }
    /**
     * While true, drawIntro holds its countdown at 58*frameScale, so the intro cannot finish under
     * the consent dialog.
     */
    public boolean consentDialogOpen=false;
    boolean introActive=true;
    public boolean rankingScene=false;
    public volatile boolean closeRequested=false;
    public int selectSound=-1;
    /**
     * Mode 1 with index -1 loads every missing slot of the matching group synchronously.
     */
    public void loadSprites(final GlTexture[] array) {
        this.updateSprites(1, array, -1, false);
    }
    public boolean loaded=false;

    public void loadSpritesAt(final GlTexture[] array, final int n) {
        this.updateSprites(1, array, n, false);
    }

    public void releaseSpritesAt(final GlTexture[] array, final int n) {
        this.updateSprites(-1, array, n, false);
    }

    /**
     * A null array matches every group: textures that still exist are reloaded, and empty slots
     * whose state is 2 are rebuilt.
     */
    public void disposeSprites() {
        this.updateSprites(2, null, -1, false);
    }

    /**
     * Slot states: 0 is not loaded or no such texture, 1 is load requested, 2 is loaded, and -1 is
     * released while a load was requested. Mode -1 deletes and updates the state; other negative
     * modes only delete. Mode 2 reloads existing textures and rebuilds only empty state-2 slots.
     * Any other mode loads empty slots, skipping those already in state 1. A null sprites argument
     * matches every group, and an index below 0 matches every slot.
     */
    private void updateSprites(final int mode, final GlTexture[] sprites, final int index, final boolean async) {
        final Context applicationContext = this.app.activity.getApplicationContext();
        for (int size = this.spriteGroups.size(), i = 0; i < size; ++i) {
            final SpriteGroup spriteGroup = this.spriteGroups.get(i);
            if (sprites == null || spriteGroup.sprites == sprites) {
                for (int j = 0; j < spriteGroup.count; ++j) {
                    if (index < 0 || j == index) {
                        if (mode < 0) {
                            if (spriteGroup.sprites[j] != null) {
                                spriteGroup.sprites[j].deleteTexture();
                            }
                            spriteGroup.sprites[j] = null;
                            if (mode == -1) {
                                // A slot released while its load is still pending is marked -1 so
                                // that the next load request only sets it back to 1 instead of
                                // starting a second load.
                                if (spriteGroup.states[j] == 1) {
                                    spriteGroup.states[j] = -1;
                                }
                                else {
                                    spriteGroup.states[j] = 0;
                                }
                            }
                        }
                        else if (mode == 2 && spriteGroup.sprites[j] != null) {
                            spriteGroup.sprites[j].reload(applicationContext);
                        }
                        else {
                            if (spriteGroup.sprites[j] != null) {
                                continue;
                            }
                            if (spriteGroup.states[j] == 1) {
                                continue;
                            }
                            if (mode == 2 && spriteGroup.states[j] != 2) {
                                continue;
                            }
                            if (spriteGroup.states[j] == -1) {
                                spriteGroup.states[j] = 1;
                            }
                            else {
                                spriteGroup.states[j] = 1;
                                String valueOf;
                                // Pads the slot number to three digits, so slot 7 uses prefix +
                                // "007", slot 42 uses prefix + "042" and slot 123 uses prefix +
                                // "123".
                                if (j < 10) {
                                    valueOf = "00" + j;
                                }
                                else if (j < 100) {
                                    valueOf = "0" + j;
                                }
                                else {
                                    valueOf = String.valueOf(j);
                                }
                                final String string = spriteGroup.namePrefix + valueOf;
                                // A missing texture resets the slot to 0, so a later load request
                                // will check for it again.
                                if (!GlTexture.hasTexture(applicationContext, string)) {
                                    spriteGroup.states[j] = 0;
                                }
                                else if (async) {
                                    this.postSpriteLoad(spriteGroup, j, string);
                                }
                                else {
                                    spriteGroup.states[j] = 2;
                                    // Synchronous path: the state is set to 2 before the texture
                                    // is built, with this slot's min and mag filters.
                                    spriteGroup.sprites[j] = new GlTexture(this.spriteRenderer, applicationContext, string, new int[] { spriteGroup.filterMin[j], spriteGroup.filterMag[j] });
                                }
                            }
                        }
                        // Once a positive index has been handled, the slot scan stops. With index
                        // 0, the scan continues, but no other slot matches.
                        if (index > 0) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The task runs on the loader thread's looper, so the texture file is read off the calling
     * thread.
     */
    private void postSpriteLoad(final SpriteGroup spriteGroup, final int index, final String name) {
        new Handler(this.app.loaderThread.getLooper()).post(new TextureLoadTask(this, spriteGroup, index, name));
    }

    /**
     * -1 means the intro has not started; drawIntro uses that together with a null logo to load
     * its assets once.
     */
    int countdownFrames=-1;
    /**
     * frameScale turns 30-fps frame counts into the configured rate; at 60 fps the default
     * 60-frame countdown becomes 120. The first call loads the logo, alert and eboard textures,
     * the eboard font, the wink effect, the ranking cards and the optional finger image.
     * bigLogoMode shortens the countdown to 12*frameScale frames.
     */
    public void drawIntro() {
        final float frameScale = this.settings.frameRate / 30.0f;
        if (this.logoImage == null&&countdownFrames<0) {
            final Context applicationContext = this.app.activity.getApplicationContext();
            countdownFrames=(int)(60*frameScale);
            if (this.settings.bigLogoMode){
                countdownFrames=(int)(12*frameScale);
                if (GlTexture.hasTexture(applicationContext, "biglogo")) {
                    bigLogoImage = new GlTexture(spriteRenderer, applicationContext,
                            "biglogo");
                }
            }
            logoImage = new GlTexture(spriteRenderer, applicationContext,
                    "op_jp");
            alertImage = new GlTexture(spriteRenderer, applicationContext,
                    "alert");
            eboardImage = new GlTexture(spriteRenderer, applicationContext,
                    "eboard");
            spriteRenderer.loadFont("font_eboard","eboard");
            effectManager.load("bevil_wink",99999);
            rankingView.reloadCards();

                if (applicationContext.getResources().getIdentifier("finger",
                        "drawable", applicationContext.getPackageName()) != 0) {
                    fingerImage = new GlTexture(this.spriteRenderer,
                            applicationContext,
                            "finger");
                    this.fingerShown = true;
                } else {
                    this.fingerImage = null;
                }
        }
        countdownFrames--;

        // while the consent dialog is open, hold the countdown before the intro ends
        if (consentDialogOpen) {
            // At 30 fps, the countdown stays at 58 while the dialog is open, so the logo keeps
            // drawing, and 58 is already below the 59 threshold that marks the intro skipped.
            if (countdownFrames< 58 * frameScale) {
                countdownFrames = (int) (58 * frameScale);
            }

        }

        if (countdownFrames > 0) {
            this.spriteRenderer.drawScreenRect(255.0f, 255.0f, 255.0f, 255.0f);
            // Offsets the countdown so the overlay frame shows when the value is 6, 5, -4 or -5,
            // which is at countdown 56, 55, 46 and 45 at 30 fps. Exact equality means these frames
            // can be missed at other frame rates.
            int countdownFrames2 = (int) (countdownFrames - 50.0f*frameScale);
            if (this.app.landscape) {
                // Source rectangles are drawn at half size; for example, the 512x145 logo area
                // becomes 256x72.5.
                this.spriteRenderer.drawTexturedRect(this.logoImage, 88.5f + 2.0f, 121.5f + 2.0f, 256.0f, 72.5f, 0.0f, 0.0f, 512.0f, 145.0f);
                if (countdownFrames2==6||countdownFrames2==5||countdownFrames2==-4||countdownFrames2==-5) {
                    this.spriteRenderer.drawTexturedRect(this.logoImage, 90.5f, 123.5f, 65.0f, 72.0f, 0.0f, 246.0f, 130.0f, 144.0f);
                }
                this.spriteRenderer.drawTexturedRect(this.logoImage, 185.0f + 2.0f, 291.0f + 2.0f, 114.0f, 10.5f, 1.0f, 225.0f, 228.0f, 21.0f);
            } else {
                this.spriteRenderer.drawTexturedRect(this.logoImage, 10.0f, 201.5f + 2.0f, 256.0f, 72.5f, 0.0f, 0.0f, 512.0f, 145.0f);
                if (countdownFrames2==6||countdownFrames2==5||countdownFrames2==-4||countdownFrames2==-5) {
                    this.spriteRenderer.drawTexturedRect(this.logoImage, 10.0f, 203.5f, 65.0f, 72.0f, 0.0f, 246.0f, 130.0f, 144.0f);
                }
                this.spriteRenderer.drawTexturedRect(this.logoImage, 105.5f + 2.0f, 452.0f + 2.0f, 114.0f, 10.5f, 1.0f, 225.0f, 228.0f, 21.0f);

            }
            // The wink effect starts once, at countdown 57 at 30 fps, just before the overlay
            // frames.
            if(countdownFrames2==7){
                    effectManager.play(99999);
            }
            float targetX=AppContext.screenWidth/2.0f-55.0f-5.0f-17.0f;
            float targetY=AppContext.screenHeight/2.0f-94.0f+80.0f;
            this.spriteRenderer.drawTexturedRect(this.logoImage, targetX, targetY, 240.0f, 39.0f, 1.0f, 146.0f, 480.0f, 78.0f);
            countdownFrames2 = countdownFrames - 1;
            // The white fade covers the last 30 frames whatever the frame rate: above 30 remaining
            // the alpha is 0, and it rises to 255 as the countdown reaches zero.
            if (this.settings.whiteFadeIn) {
                if (countdownFrames2 < 0) {
                    countdownFrames2 = 0;
                }
                int n3 = countdownFrames2;
                if (countdownFrames2 > 30) {
                    n3 = 30;
                }
                final int n4 = 30 - n3;
                this.spriteRenderer.setColor(255.0f, 255.0f
                        , 255.0f, easeInBounce((float)n4, 30.0f, 0) * 255.0f);
                this.spriteRenderer.drawFilledRect(-AppContext.gapX, -AppContext.gapY
                        , AppContext.contentWidth, AppContext.contentHeight);
            } else if (countdownFrames2 < 10 * frameScale) {
                if (countdownFrames2 < 0) {
                    countdownFrames2 = 0;
                }
                this.spriteRenderer.setColor(0.0f, 0.0f, 0.0f
                        , (int)(255.0f - sinF((float)countdownFrames2 * 3.1415927f / 20.0f/frameScale) * 255.0f));
                this.spriteRenderer.drawFilledRect(-AppContext.gapX, -AppContext.gapY
                        , AppContext.contentWidth, AppContext.contentHeight);
            }
            // Below 59*frameScale the intro is marked skipped; the flag check keeps this from
            // repeating.
            if (countdownFrames < 59*frameScale) {
                if(!introSkipped)setSkipIntro();
            }
        }
        // Drawn on every call in bigLogoMode, after the countdown, as a black screen with the big
        // logo centered at half its texture size.
        if (this.settings.bigLogoMode) {
            this.spriteRenderer.setColor(0.0f, 0.0f, 0.0f, 255.0f);
            this.spriteRenderer.drawFilledRect(-AppContext.gapX, -AppContext.gapY
                    , AppContext.contentWidth, AppContext.contentHeight);
            if (bigLogoImage != null) {
                this.spriteRenderer.setColor(255.0f, 255.0f, 255.0f, 255.0f);
                final int[] array = {0, 0, this.bigLogoImage.getSize().width, this.bigLogoImage.getSize().height};
                this.drawImageCentered(bigLogoImage, array, AppContext.screenWidth / 2.0f, AppContext.screenHeight / 2.0f);
            }
        }
        // The countdown keeps falling after it reaches zero, so this block runs on each later call
        // as well. When no age is stored, the opening-end call is left to the positive button in
        // showAgeDialog.
        if (countdownFrames <= 0) {
            if(!introSkipped)setSkipIntro();

            if(getStoredAge()!=-1)adManager.onOpeningEnd();

            introActive=false;
            if(logoImage!=null)logoImage.deleteTexture();
            logoImage=null;
            new ServerDataLoader(this.app).loadTitleAd();
            cardButton = new GlTexture(this.spriteRenderer, this.app.activity.getApplicationContext(), "cardbutton");
            if(GlTexture.hasTexture(app.activity,"minicard")){
                miniCard=new GlTexture(this.spriteRenderer, this.app.activity.getApplicationContext(), "minicard");
            }
        }
    }

    public GlTexture miniCard,cardButton;
    /**
     * Drawn only while a touch is held (pressFrames above 0). It resets the view, offset and
     * color, then draws the finger at half its region size, 20 pixels up and left of the touch
     * point.
     */
    public void drawFinger() {
        if (this.fingerImage != null && this.fingerShown) {
            if (AppContext.touch.pressFrames > 0) {
                this.spriteRenderer.setView(0.0f, 0.0f, 100.0f, 100.0f);
                this.spriteRenderer.setOffset(0.0f, 0.0f);
                this.spriteRenderer.setColor(255.0f, 255.0f, 255.0f, 255.0f);
                this.spriteRenderer.drawTexturedRect(fingerImage, AppContext.touch.x - 20.0f, AppContext.touch.y - 20.0f, fingerRegion[2] / 2, fingerRegion[3] / 2, fingerRegion[0], fingerRegion[1], fingerRegion[2], fingerRegion[3]);
            }
        }
    }
    public
    boolean introSkipped=false;
    public void setSkipIntro(){
        introSkipped=true;
    }
    public
    float[] vertexBuffer=new float[8];
    /**
     * Logs the category, action and label through Logger.trace.
     */
    public void sendTrackerEvent(String s,String act,String l){
        Logger.trace("setTracker",s,act,l);
        if (settings.trackingId.length()!=0) {
           settings.trackingId.equals("");
        }
    }
    public void logEvent(String s,String act){
        if (settings.trackingId.length()!=0) {
            settings.trackingId.equals("");
        }
    }
    /**
     * Once the EU flag has been saved, the age gate opens straight away. Otherwise the locale's
     * country code is checked against the listed countries, and a match opens the consent dialog
     * and sets consentDialogOpen so the intro is held. Accept saves the flag, releases the intro
     * and moves to the age gate; declining finishes the activity.
     */
    public void checkEuConsent(){
        if (!(app.systemHelper.getPrefInt("checkEU", "isCheck") == 1)) {
            boolean inEu=false;
            String local = app.activity.getResources().getConfiguration().locale.getCountry();
            String[] eu = {"FR", "BE", "DK", "SE", "CZ", "EE", "MT", "DE", "LU", "GR", "FI", "SK", "LV", "RO", "IT", "GB", "ES", "AT", "HU", "LT", "BG", "NL", "IE", "PT", "PL", "SI", "CY", "HR", "LI", "IS", "NO"};
            for (int i = 0; i < eu.length; i++) {
                if (local.equals(eu[i])) {
                    inEu = true;
                }
            }
            if (inEu) {
                consentDialogOpen=true;
                app.systemHelper.showDialog(new SystemHelper.MessageDialog("*infomation*", "This application use mobile ad identifier\nfor ad personalization and measurement.", "Accept", "End App...",null) {
                    @Override
                    public void onPositive() {
                        app.systemHelper.putPrefInt("checkEU", "isCheck", 1);
                        consentDialogOpen=false;
                        showAgeGate(true);
                    }

                    @Override
                    public void onNegative() {
                        app.activity.finish();
                    }
                });

            } else {
                showAgeGate(true);
            }
        }else{
            showAgeGate(true);
        }
    }
    /**
     * With checkStored true, the gate is skipped when an age is already saved. Each of the three
     * buttons opens showAgeDialog with group 0, 1 or 2, and declining there returns here.
     */
    public void showAgeGate(boolean checkStored) {
        if (checkStored && getStoredAge() != -1) {
            return;
        }
        String childLabel,teenLabel,adultLabel;
        String message;
        if(AppContext.isJapanese){childLabel="\u301c12\u6b73";teenLabel="13\u301c17\u6b73";adultLabel="18\u6b73\u4ee5\u4e0a";
            message="\u300a\u30b3\u30f3\u30c6\u30f3\u30c4\u306e\u304a\u5b50\u69d8\u5411\u3051\u914d\u616e\u300b\n\n\u3042\u306a\u305f\u306e\u5e74\u9f62\u3092\u9078\u3093\u3067\u306d\n";

        }else{
            childLabel="\u301c12";teenLabel="13\u301c17";adultLabel="Over18";
            message="\u300aConsidering content for children\u300b\n\nHow old are you?\n";
        }

        app.systemHelper.showDialog(new SystemHelper.MessageDialog(null, message, childLabel, teenLabel, adultLabel){
            @Override
            public void onPositive(){
                showAgeDialog(checkStored,0);
            }
            @Override
            public void onNegative(){
                showAgeDialog(checkStored,1);
            }
            @Override
            public void onNeutral(){
                showAgeDialog(checkStored,2);
            }
        });
    }

    /**
     * The argument is not read; only background music is paused.
     */
    public void pause(int n) {
        app.bgm.pause();
    }

    public void resume() {
        app.bgm.resume();
    }

    /**
     * Must run before any drawing or dialog method, since those read the fields filled here.
     * onInit runs last so that a subclass sees them set, and the base onInit throws.
     */
    public void init(AppContext appContext) {
        app = appContext;
        settings = appContext.config;
        systemHelper = appContext.systemHelper;
        touchArea = appContext.geometry;
        spriteRenderer = appContext.renderer;
        rankingView = appContext.rankingView;
        adManager = appContext.adController;
        effectManager = appContext.effectPlayer;
        onInit();
    }

    // sends every argument except the last one
    public void requestServer(String... args) {
        // Needs at least one argument: with none, n is -1 and the array allocation throws
        // NegativeArraySizeException.
        int n = args.length - 1;
        String[] sent = new String[n];
        for (int i = 0; i < n; i++) {
            sent[i] = args[i];
        }
        new ServerDataLoader(app).postPlayerDataUpdate(sent);
    }

    public void setRankingActive(boolean active) {
        rankingView.setVisible(active);
    }

    public void reset() {
        app.bgm.stop();
    }

    public void playBgm(String s) {
        app.bgm.play(s);
    }

    public void stopBgm() {
        app.bgm.stop();
    }

    /**
     * Events are handled from a copy of the pending list, so a handler may queue new events; each
     * handled event is then removed from the shared list, and events added meanwhile wait for the
     * next call. A pressFrames value of 0 or more means a touch is held; a negative value zeroes
     * both deltas.
     */
    public void updateInput() {
        for (AppContext.PendingEvent event : new ArrayList<>(AppContext.pendingEvents)) {
            if (event != null) {
                app.handleEvent(event);
            }
            AppContext.pendingEvents.remove(event);
        }
        AppContext.TouchState touch = AppContext.touch;
        int frames = touch.pressFrames;
        if (frames >= 0) {
            float dx = touch.x - touch.prevX;
            touch.deltaX = dx;
            float dy = touch.y - touch.prevY;
            touch.deltaY = dy;
            frames++;
            touch.pressFrames = frames;
            // ignore small movements during the first frames of a press
            if (frames < 8 && dx * dx < (8 - frames) * (8 - frames)) {
                touch.deltaX = 0.0f;
            }
            if (frames < 8 && dy * dy < (8 - frames) * (8 - frames)) {
                touch.deltaY = 0.0f;
            }
        } else {
            touch.deltaY = 0.0f;
            touch.deltaX = 0.0f;
        }
        // Always updated, so the next delta is measured from this frame even when deltas were
        // zeroed.
        touch.prevX = touch.x;
        touch.prevY = touch.y;
    }

    /**
     * In a ranking scene, a touch on the header strip opens the name dialog. The strip differs for
     * landscape and portrait, and the portrait strip is shifted by gapY.
     */
    public void onTouchDown(int pointer, int x, int y) {
        Logger.trace("isRankingScene", rankingScene, x, y);
        if (rankingScene && (app.landscape && touchArea.containsPoint(x, y, 50.0f, 0.0f, 480.0f, 70.0f)
                || app.portrait && touchArea.containsPoint(x, y, 0.0f, 2.0f - AppContext.gapY + 30.0f, 320.0f, 100.0f))) {
            rankingView.showNameDialog();
        }
    }

    /**
     * Hooks in this run are no-ops or return false, meaning the event was not handled; subclasses
     * override the ones they need.
     */
    public void onCreate() {}

    public void onStart() {}

    public void onSelect(int n) {}

    public void onStop() {}

    public boolean onKey(int keyCode, boolean down) {
        return false;
    }

    public void onResult(int n) {}

    public boolean onBackPressed() {
        return false;
    }

    public void onButton(int n, boolean down) {}

    public void onCardClosed(int slot, boolean shared) {}

    public boolean finishCardView(int slot, boolean shared) {
        return false;
    }

    public void onPause() {}

    public void onResume() {}

    /**
     * A cancelled Timer cannot schedule further tasks, so the scene's timer is done after
     * onDestroy.
     */
    public void onDestroy() { timer.cancel(); }

    /**
     * Same as attachPhpRequest but uses this scene's app; it must run before send because the
     * callbacks post through app.activity.
     */
    public PhpRequest attachRequest(PhpRequest request) {
        request.attach(app);
        return request;
    }

    public void onSizeChanged(int width, int height) {}

    public void onMessage(String s, int n) {}

    public void onItemPurchased(int itemNo, int restored) {}

    public void notifyItemOwned(String itemId, int itemNo) {}

    public void drawImageAt(GlTexture glTexture, int[] array, float n, float n2) {
        drawImageHalfSize(glTexture, array, n, n2);
    }

    public void setParams(HashMap<String, String> map) {
        throw null;
    }

    public void onInit() {
        throw null;
    }

    public void update(float n) {
        throw null;
    }

    public void draw() {
        throw null;
    }

    public boolean onCommand(String s, int n) {
        throw null;
    }

    public void onTouchMove(int pointer, int x, int y) {
        throw null;
    }

    public void onTouchUp(int pointer, int x, int y) {
        throw null;
    }

    public void onShow() {
        throw null;
    }

    public void onHide() {
        throw null;
    }

    /**
     * A saved zone ID from an earlier run replaces the static ID, and returning true lets
     * checkLocation skip its request.
     */
    boolean hasStoredTimeZone() {
        final String storedString = this.systemHelper.readStringRecord("checkLocationTimezone");
        if (storedString != null) {
            GameScene.timeZoneId = storedString;
            return true;
        }
        return false;
    }
    /**
     * epochStatus is 0 while pending, 1 on success and -1 on failure. The response is server Unix
     * seconds, and the offset is server minus device seconds. Example: a reply of 1000100 when the
     * device reads 1000000 seconds gives an offset of 100, so fillDateFields adds 100000 ms.
     */
    public void checkUnixEpoch() {
        this.epochStatus = 0;

        attachRequest(new PhpRequest(identity("getTimeFromUnixEpoch.php")) {
            @Override
            public void onSuccess() {
                long n = 0L;
                try {
                    n = parseLongOrZero(super.response);
                }
                catch (NumberFormatException ex) {}
                // An empty or non-numeric reply leaves n at 0 and counts as a failure.
                if (n == 0L) {
                    epochStatus = -1;
                    return;
                }
                GameScene.timeOffsetSeconds = n - System.currentTimeMillis() / 1000L;
                Logger.debug("unixEpochSecondsDiff", GameScene.timeOffsetSeconds);
                epochStatus = 1;
            }

            @Override
            public void onFail() {
                epochStatus = -1;
            }
        }).send();
    }
    /**
     * Sends the request at most once per process, through the static flag, and not at all when a
     * zone ID was saved earlier. The flag stays set after a failure, so there is no retry until
     * the app restarts.
     */
    void checkLocation() {
        if (this.hasStoredTimeZone()) {
            return;
        }
        if (GameScene.locationRequested) {
            return;
        }
        GameScene.locationRequested = true;
        attachRequest(new PhpRequest(identity("getLocation.php")) {
            @Override
            public void onSuccess() {
                Logger.debug("checkLocation SUCCESS", super.response);
                // The zone ID is the second "~"-separated field. A missing field gives null, which
                // matches no available ID and falls back to the device default.
                GameScene.timeZoneId = this.getField("~", 1);
                final String[] availableIDs = TimeZone.getAvailableIDs();
                int i = 0;
                int n = 0;
                while (i < availableIDs.length) {
                    if (availableIDs[i].equals(GameScene.timeZoneId)) {
                        n = 1;
                        break;
                    }
                    ++i;
                }
                if (n == 0) {
                    GameScene.timeZoneId = TimeZone.getDefault().getID();
                }
                Logger.debug("checkLocationTimezone = ", GameScene.timeZoneId);
                // Only a validated or fallback ID is saved, never the raw reply, and nothing is
                // saved on failure.
                if (!AdSettings.noSave) {
                    systemHelper.writeStringFile("checkLocationTimezone", GameScene.timeZoneId);
                }
            }

            @Override
            public void onFail() {
                Logger.debug("checkLocation FAIL", GameScene.timeZoneId = TimeZone.getDefault().getID());
            }
        }).send();
    }

    public static class ObjectHolder

    {
        ArrayList<Object> items;

        public ObjectHolder() {
            this.items = new ArrayList<Object>();
        }
    }
    public static class ExtendedHolder extends ObjectHolder
    {
    }

    /**
     * Builds the list as a copy of the given collection's elements, in that collection's iteration
     * order.
     */
    public static class StringList extends ArrayList<String>
    {
        public StringList(final Collection<? extends String> collection) {
            super(collection);
        }
    }

    /**
     * Keeps the caller's array itself, so textures loaded into sprites show up in the caller's
     * array. count must not exceed sprites.length, and a filters table needs at least count rows
     * of {min, mag}.
     */
    class SpriteGroup
    {
        GlTexture[] sprites;
        int count;
        String namePrefix;
        int[] filterMin;
        int[] filterMag;
        int[] states;
        boolean released;

        SpriteGroup(final GlTexture[] sprites, int count, String namePrefix, final int[][] filters) {
            this.sprites = sprites;
            this.count = count;
            this.namePrefix = namePrefix;
            this.filterMin = new int[count];
            this.filterMag = new int[count];
            this.states = new int[count];
            this.released = false;
            if (filters == null) {
                for (int i = 0; i < count; ++i) {
                    this.filterMag[i] = (this.filterMin[i] = GLES20.GL_LINEAR);
                }
            }
            else {
                for (int i = 0; i < count; ++i) {
                    this.filterMin[i] = filters[i][0];
                    this.filterMag[i] = filters[i][1];
                }
            }
        }
    }
    /**
     * Typical order: construct with a path, attach it to the app, add parameters, then send. A
     * path starting with "http" is used as is; anything else is appended to AdSettings.phpUrl.
     * send returns at once; onSuccess or onFail later runs on the UI thread with response filled.
     */
    public static class PhpRequest
    {
        AppContext app;
        HashMap<String, Object> params;
        public String response;
        public byte[] responseBytes;
        public int retry;
        public PhpRequest self;
        String url;

        public PhpRequest(final String path) {
            this.params = new HashMap<String, Object>();
            this.response=null;
            this.responseBytes=null;
            this.retry=0;
            this.self=this;
            if (path.startsWith("http")) {
                this.url = path;
            }
            else {
                this.url = AdSettings.phpUrl + path;
            }
        }

        /**
         * Callbacks are moved to the UI thread because OkHttp calls back on its own worker thread.
         */
        private void postFailure() {
            this.app.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFail();
                }
            });
        }

        /**
         * An exception thrown in onSuccess is logged, response is cleared, and onFail runs, so
         * onFail may see a null response after onSuccess has partly run.
         */
        private void postSuccess() {
            this.app.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onSuccess();
                    }
                    catch (Exception ex) {
                        System.err.println("phpError " + url + " " + response + " " + ex);
                        response = null;
                        onFail();
                    }
                }
            });
        }

        public void onSuccess() {
        }

        public void onFail() {
        }

        /**
         * A missing field becomes 0; a field that is present but not numeric still throws
         * NumberFormatException.
         */
        public int getIntField(final String separator, final int index) {
            return parseIntOrZero(this.getField(separator, index));
        }

        public String getResponse(){
            return response;
        }
        /**
         * separator is a regular expression, as String.split expects. Trailing empty fields are
         * dropped, so "a~" split on "~" has one element and index 1 returns null.
         */
        public String getField(final String separator, final int index) {
            if (this.response == null) {
                return null;
            }
            final String[] split = this.response.split(separator);
            if (split.length <= index) {
                return null;
            }
            return split[index];
        }

        /**
         * Puts the common fields in params: language code "jp" wins over "kr", and anything else
         * is "en". Later addParam calls with the same keys replace these values, and the reverse
         * holds if attach runs second.
         */
        void attach(final AppContext app) {
            this.app = app;
            this.params.put("UUID", app.uuid);
            this.params.put("appName", this.app.config.appName);
            this.params.put("platform", "a");
            this.params.put("local", AppContext.isJapanese ? "jp" : (AppContext.isKorean ? "kr" : "en"));

        }

        public void send() {
            final FormBody.Builder builder = new FormBody.Builder();
            for (final String s : this.params.keySet()) {
               // Values are turned into text by concatenation, so a null value is sent as the text
               // "null".
               builder.add(s, "" + this.params.get(s));

            }
            // Logs the URL, the client's three timeouts and every parameter to standard output
            // before sending.
            System.out.println("php " + this.url + "  " + GameScene.httpClient.connectTimeoutMillis() + " " + GameScene.httpClient.readTimeoutMillis() + " " + GameScene.httpClient.writeTimeoutMillis());
            for (final String s2 : this.params.keySet()) {
                System.out.println("php [" + s2 + "] = [" + this.params.get(s2) + "] ");
            }
            final Request build = new Request.Builder().url(this.url).post(builder.build()).build();
            GameScene.httpClient.newCall(build).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException ex) {
                    response = ex.toString();
                    System.err.println("phpError onFailure " + url + " " + response + " " + ex);
                    postFailure();
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    // A non-2xx status sets response to the Response's text form, closes the body
                    // and reports failure without reading it.
                    if (!response.isSuccessful()) {
                        PhpRequest.this.response = response.toString();
                        response.close();
                        postFailure();
                        return;
                    }
                    try {
                        responseBytes = response.body().bytes();
                    }
                    catch (IOException ex) {
                        PhpRequest.this.response = ex.toString();
                        postFailure();
                        return;
                    }
                    // The body is decoded with the platform default charset, and responseBytes
                    // keeps the raw bytes.
                    PhpRequest.this.response = new String(responseBytes);
                    System.out.println("phpOK " + url + " " + PhpRequest.this.response + " ");
                    postSuccess();
                }
            });
        }

          /**
           * Returns this so calls can be chained; a repeated key replaces the earlier value.
           */
          public PhpRequest addParam(final String key, final Object value) {
               params.put(key, value);
               return this;
          }

    }
}
