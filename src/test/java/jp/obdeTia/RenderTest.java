/*
 * Drives the app's renderer and frame loop through the shared AppTestBase helpers: surface() sizes
 * the GL surface, frames() runs frames, touch() queues input, and assertions read state back off
 * the app's renderer, scenes and AppContext. The nested Etc1Header shadow stands in for ETC1's
 * header parsing so that the .pkm files that pkm() writes into the data folder load as textures.
 * png() and pkm() must run before surface(), because the textures are loaded when the surface and
 * the intro start. quad() reads the corners of whichever quad was drawn last, so each call to it
 * has to follow the draw being checked.
 */
package jp.obdeTia;

import static org.junit.Assert.*;

import android.opengl.ETC1;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The frame loop, textures, text and the layout, driven through the app's FrameRenderer from behind the buffer check. */
@Config(shadows = RenderTest.Etc1Header.class)
public class RenderTest extends AppTestBase {

    /** Robolectric leaves ETC1's native header reading empty; this reads the PKM header as the native code does. */
    @Implements(ETC1.class)
    public static class Etc1Header {
        /**
         * Only the first byte is checked, so any header starting with 'P' counts as valid.
         */
        @Implementation
        protected static boolean isValid(Buffer header) {
            return ((ByteBuffer) header).get(0) == 'P';
        }

        /**
         * Byte 13 is the low byte of the PKM original width, read unsigned. pkm() stores each size
         * in that single byte, so sizes above 255 cannot round-trip.
         */
        @Implementation
        protected static int getWidth(Buffer header) {
            return ((ByteBuffer) header).get(13) & 0xff;
        }

        /**
         * Byte 15 is the low byte of the original height, with the same one-byte limit as the
         * width.
         */
        @Implementation
        protected static int getHeight(Buffer header) {
            return ((ByteBuffer) header).get(15) & 0xff;
        }

        /**
         * ETC1 packs each 4x4 block into 8 bytes and rounds partial blocks up. For 12x8 this gives
         * (15/4)*(11/4)*8 = 3*2*8 = 48 bytes.
         */
        @Implementation
        protected static int getEncodedDataSize(int width, int height) {
            return (width + 3) / 4 * ((height + 3) / 4) * 8;
        }
    }

    /**
     * An all-transparent ARGB image of the given size is written as name.png into the app's data
     * folder.
     */
    private void png(String name, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", new File(AppContext.getDataDir(app.context) + name + ".png"));
    }

    private void pkm(String name, int width, int height) throws Exception {
        // A 16-byte PKM header is followed by zeroed block data. For 12x8 the file is 16 + 48 = 64
        // bytes.
        byte[] data = new byte[16 + ETC1.getEncodedDataSize(width, height)];
        System.arraycopy(new byte[]{'P', 'K', 'M', ' ', '1', '0', 0, 0, 0, (byte) width, 0, (byte) height, 0, (byte) width, 0, (byte) height}, 0, data, 0, 16);
        try (FileOutputStream out = new FileOutputStream(AppContext.getDataDir(app.context) + name + ".pkm")) {
            out.write(data);
        }
    }

    // the corners of the last quad drawn: x, y / x, y+h / x+w, y+h / x+w, y
    private float[] quad() {
        // The first eight floats of the renderer's position buffer are copied, so the result
        // reflects only the most recent draw.
        float[] q = new float[8];
        for (int i = 0; i < 8; i++) {
            q[i] = app.renderer.positionBuffer.get(i);
        }
        return q;
    }

    /**
     * Single frames run until the intro flag clears, and the count of frames is returned. The loop
     * never ends if the intro stays active.
     */
    private int introFrames() {
        int n = 0;
        while (app.gameScene.introActive) {
            frames(1);
            n++;
        }
        return n;
    }

    @Test
    public void frameLoopPlaysTheIntroThenTheGameInsideBlackBars() throws Exception {
        surface(1080, 1920);
        assertTrue(app.adController.banners.containsKey(0));
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        frames(1);
        assertTrue(app.isGlReady);
        assertNotNull(app.renderer.mathText);
        assertTrue(AppContext.pendingEvents.isEmpty());
        assertEquals(100, AppContext.touch.x, 0.01f);
        // The +1 adds the frame already run after the touch, before the counting starts.
        assertEquals(60, 1 + introFrames()); // two seconds at 30 fps
        assertNull(app.gameScene.logoImage);
        assertNotNull(app.gameScene.cardButton);
        // the intro unpacked the eboard font from its raw zip; a second name for the same zip reuses it
        assertTrue(new File(AppContext.getDataDir(app.context) + "eboard.ttf").exists());
        // The default typeface (null) and the unpacked eboard face must be different objects.
        assertNotSame(app.renderer.getTypeface(null), app.renderer.getTypeface("eboard"));
        app.renderer.loadFont("font_eboard", "title");
        assertSame(app.renderer.getTypeface("eboard"), app.renderer.getTypeface("title"));

        // The flag is a one-element array so that the anonymous task can set it.
        final boolean[] ran = {false};
        FrameRenderer.FrameTask task = new FrameRenderer.FrameTask() {
            @Override
            public void run() {
                ran[0] = true;
            }
        };
        // The task is held and not run while rankingScene is true. It runs on the first frame
        // after that flag clears, and then it leaves the pending queue.
        app.frameRenderer.addTask(task);
        app.gameScene.rankingScene = true;
        frames(1);
        assertFalse(ran[0]);
        app.gameScene.rankingScene = false;
        frames(1);
        assertTrue(ran[0]);
        assertTrue(app.frameRenderer.pendingTasks.isEmpty());
        // the last bar drawn is the left one, black, outside the visible area x 0..320, y -44..524
        assertArrayEquals(new float[]{-100, -144, -100, 624, 0, 624, 0, -144}, quad(), 0.01f);
        assertEquals(0, app.renderer.red);

        // At 20 fps a frame lasts 50 ms. The surface is recreated before the timed run, and three
        // frames must span at least two frame intervals, which is 100 ms.
        app.config.targetFps = 20;
        app.frameRenderer.onSurfaceCreated(null, null);
        long start = System.nanoTime();
        frames(3);
        assertTrue(System.nanoTime() - start >= 100000000L);

        // After pause, the last quad spans x -100..420, which is the full 320 canvas plus 100 on
        // each side. It is drawn with red 255, not as a black bar.
        controller.pause();
        frames(1);
        assertArrayEquals(new float[]{-100, -144, -100, 624, 420, 624, 420, -144}, quad(), 0.01f);
        assertEquals(255, app.renderer.red);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void introWaitsWhileTheConsentNoticeIsOpen() throws Exception {
        // The German locale makes the consent notice open before any frame runs.
        assertTrue(app.gameScene.consentDialogOpen);
        surface(1080, 1920);
        // 200 frames is far past the 60-frame intro, which shows that the intro is held and not
        // merely slow.
        frames(200);
        assertTrue(app.gameScene.introActive);
        SystemHelper.MessageDialog notice = app.systemHelper.dialogQueue.head.value;
        // The tap lands 5 px inside the first button slot of the head dialog in the queue. DOWN
        // and UP are sent on separate frames.
        touch(MotionEvent.ACTION_DOWN, notice.slotX[0] + 5, notice.slotY[0] + 5);
        frames(1);
        touch(MotionEvent.ACTION_UP, notice.slotX[0] + 5, notice.slotY[0] + 5);
        int n = introFrames();
        assertFalse(app.gameScene.consentDialogOpen);
        assertEquals(1, prefs("checkEU").getInt("isCheck", 0));
        // held at 58 frames to go while the notice was open; Accept releases it on the frame of the tap
        assertEquals(59, n);
    }

    @Test
    public void texturesComeFromTheDataFolderOrDrawablesPaddedAndPairedWithMasks() throws Exception {
        // alert overrides a drawable of the same name, cardbutton_alpha supplies a mask for a
        // drawable, and the etc1_ pair gives an ETC1 image together with its mask.
        png("alert", 20, 12);
        png("cardbutton_alpha", 8, 8);
        pkm("etc1_eboard", 12, 8);
        pkm("etc1_eboard_alpha", 12, 8);
        surface(1080, 1920);
        frames(60);
        GameScene game = app.gameScene;
        // the data folder wins over the drawable; the bitmap is padded to powers of two
        assertEquals(20, game.alertImage.getSize().width);
        assertEquals(12, game.alertImage.getSize().height);
        // Power-of-two padding rounds 20 up to 32 and 12 up to 16. Texture id -1 in slot 1 means
        // there is no mask.
        assertEquals(32, game.alertImage.getWidth2());
        assertEquals(16, game.alertImage.getHeight2());
        assertEquals(-1, game.alertImage.getTextureId(1));
        assertFalse(game.alertImage.hasMask());
        assertEquals(256, game.miniCard.getWidth2());
        // a PNG mask beside a drawable; an ETC1 image (etc1_ wins over the PNG) with its ETC1 mask
        assertNotEquals(-1, game.cardButton.getTextureId(1));
        assertTrue(game.cardButton.hasMask());
        assertEquals(12, game.eboardImage.getSize().width);
        assertNotEquals(-1, game.eboardImage.getTextureId(1));
        assertFalse(game.eboardImage.hasMask());
        // after the GL context is lost, a new surface uploads them again
        int alert = game.alertImage.getTextureId(0);
        int eboard = game.eboardImage.getTextureId(0);
        // Recreating the surface acts like a lost GL context: every texture gets a new id, while
        // the sizes stay the same.
        app.frameRenderer.onSurfaceCreated(null, null);
        assertNotEquals(alert, game.alertImage.getTextureId(0));
        assertNotEquals(eboard, game.eboardImage.getTextureId(0));
        assertEquals(32, game.alertImage.getWidth2());
        assertEquals(12, game.eboardImage.getSize().width);
    }

    @Test
    public void spriteGroupsLoadNumberedNamesReleaseAndReload() throws Exception {
        png("r010", 8, 8);
        surface(1080, 1920);
        GameScene game = app.gameScene;
        // The array holds slots 0..10. The prefix "r" names the numbered sprites.
        GlTexture[] sprites = new GlTexture[11];
        game.addSpriteGroup(sprites, 11, "r");
        game.loadSprites(sprites);
        for (int i = 0; i < 11; i++) {
            // Slots 0..6 load without any file written here, slots 7..9 stay null, and slot 10
            // loads only because r010.png was written.
            assertEquals("r" + i, i < 7 || i == 10, sprites[i] != null);
        }
        // A released slot stays null even after the surface is recreated, while held slots are
        // uploaded again under new ids.
        game.releaseSpritesAt(sprites, 2);
        assertNull(sprites[2]);
        int id = sprites[0].getTextureId(0);
        app.frameRenderer.onSurfaceCreated(null, null);
        assertNotEquals(id, sprites[0].getTextureId(0));
        assertNull(sprites[2]);
        game.loadSpritesAt(sprites, 2);
        assertNotNull(sprites[2]);
        game.releaseSprites(sprites);
        assertNull(sprites[0]);
        game.loadSprites(sprites);
        assertNotNull(sprites[0]);
        // After removeSpriteGroup the array is no longer registered, so loadSprites leaves it
        // empty.
        game.removeSpriteGroup(sprites);
        assertNull(sprites[0]);
        game.loadSprites(sprites);
        assertNull(sprites[0]);
    }

    @Test
    public void textIsDrawnAlignedFromACacheOfFiftyAndNumbersFromTheDigitStrip() throws Exception {
        surface(160, 240);
        frames(1);
        GLRenderer r = app.renderer;
        GlTexture digits = r.mathText;
        // Five digits each advance by charAdvance, so the return value is 10 + 5*charAdvance. The
        // last quad drawn starts at x 10 and is charWidth/scale wide.
        assertEquals(10 + 5 * digits.charAdvance, r.drawNumber(12345, 10, 20), 0.01f);
        assertEquals(10, quad()[0], 0.01f);
        assertEquals(digits.charWidth / digits.scale, quad()[4] - quad()[0], 0.01f);

        GameScene game = app.gameScene;
        float w = r.measureWidth("Score", null);
        assertTrue(w > 0);
        // Horizontal align "0" draws from x and returns x+w; "1" draws from x-w; "2" draws from
        // x-w/2 and returns x+w/2. With w as the text width this gives 100+w, 100-w and 100+w/2.
        assertEquals(100 + w, game.drawTextWithAlign("Score", 100, 50, null, "0"), 0.01f);
        assertEquals(100, quad()[0], 0.01f);
        assertEquals(100 - w, game.drawTextWithAlign("Score", 100, 50, null, "1"), 0.01f);
        assertEquals(100 - w, quad()[0], 0.01f);
        assertEquals(100 + w / 2, game.drawTextWithAlign("Score", 100, 50, null, "2"), 0.01f);
        assertEquals(100 - w / 2, quad()[0], 0.01f);
        // Vertical align "2" puts the top at y - fontSize/2, and "3" puts it at y - fontSize.
        game.drawTextFull("Score", 100, 50, null, "0", "2", 1, 1);
        assertEquals(50 - r.fontSize / 2, quad()[1], 0.01f);
        game.drawTextFull("Score", 100, 50, null, "0", "3", 1, 1);
        assertEquals(50 - r.fontSize, quad()[1], 0.01f);
        int plain = r.getEntryIndex("Score", null);
        // drawStringAligned with 1 centres the text on x using the cached entry's bitmap width,
        // not measureWidth.
        assertEquals(100 + r.entries[plain].getSize().width / 2, r.drawStringAligned("Score", 100, 50, 1), 0.01f);
        assertEquals(100 - r.entries[plain].getSize().width / 2, quad()[0], 0.01f);

        // an outline makes another, larger entry
        r.setTextOutline(0, 0, 0, 255, 255, 255, 4);
        int outlined = r.getEntryIndex("Score", null);
        assertNotEquals(plain, outlined);
        assertTrue(r.entries[outlined].getWidth2() > r.entries[plain].getWidth2());
        r.clearTextOutline();
        assertEquals(plain, r.getEntryIndex("Score", null));

        // New strings are added until the last of the maxEntries slots is filled.
        for (int i = 0; r.keys[GLRenderer.maxEntries - 1] == null; i++) {
            r.getEntryIndex("t" + i, null);
        }
        // Once the cache is full, the next new string takes slot 0, and slot 1 is emptied.
        assertEquals(0, r.getEntryIndex("one more", null));
        assertNull(r.keys[1]);
        assertNull(r.entries[1]);
    }

    @Test
    public void layoutCentresTheCanvasWithGapsCappedAt44() throws Exception {
        surface(1080, 2400);
        // 1080/320 gives a scale of 3.375. 2400/3.375 is about 711 units, but the gap is capped at
        // 44, so the area is 480+88 = 568, which is 1917 px. That leaves (2400-1917)/2, about 241,
        // as viewportY.
        assertEquals(3.375f, app.renderer.scale, 0.001f);
        assertEquals(0, AppContext.gapX, 0);
        assertEquals(44, AppContext.gapY, 0);
        assertEquals(568, AppContext.areaHeight, 0);
        assertEquals(241, app.renderer.viewportY);
        assertEquals(320, AppContext.screenWidth);
        assertEquals(480, AppContext.screenHeight);
        assertEquals(1080, AppContext.windowWidth);
        assertEquals(320, AppContext.canvasWidth, 0);
        assertEquals(480, AppContext.canvasHeight, 0);
        assertEquals(568, AppContext.contentHeight, 0);
        // 1800/3.375 is about 533.3, so each gap is (533.3-480)/2, about 26.7, truncated to 26.
        // That gives contentHeight 532 and viewportY (1800 - 532*3.375)/2 = 2.25, truncated to 2.
        surface(1080, 1800);
        assertEquals(26, AppContext.gapY, 0);
        assertEquals(532, AppContext.contentHeight, 0);
        assertEquals(2, app.renderer.viewportY);

        // In landscape with a 480x320 base the same cap applies along x: 2400 px becomes 568 units
        // wide with a gap of 44, and viewportX is 241.
        app.config.baseWidth = 480;
        app.config.baseHeight = 320;
        app.landscape = true;
        surface(2400, 1080);
        assertEquals(44, AppContext.gapX, 0);
        assertEquals(0, AppContext.gapY, 0);
        assertEquals(568, AppContext.areaWidth, 0);
        assertEquals(241, app.renderer.viewportX);
        assertEquals(480, AppContext.screenWidth);
        assertEquals(2400, AppContext.windowWidth);
        assertEquals(480, AppContext.canvasWidth, 0);
        assertEquals(568, AppContext.contentWidth, 0);
    }
}
