/*
 * Builds OpenGL ES 2.0 textures from an ETC1 .pkm or PNG image found in the app data directory or
 * drawable resources, from a rendered string, from a strip of the digits 0 to 9, or from a given
 * Bitmap. Each source becomes a TextureData whose slot 0 is the colour image and whose optional
 * slot 1 is an alpha mask, with bitmaps padded to power-of-two sizes. uploadTexture then creates
 * one GL texture per slot, sets filters, uploads the pixels and frees the bitmaps. The object
 * keeps that TextureData and its filters so that reload can rebuild a named image from its files.
 * GL calls here need the current GL context on the calling thread.
 */
package jp.obdeTia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.ETC1;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import common.AdSettings;
import common.Logger;

public class GlTexture {
    /**
     * Width and height pair; TextureData.size holds the source image size and glSize the padded
     * texture size.
     */
    public static class Size{
        public int width, height;
        Size(int width_, int height_){
            width = width_;
            height = height_;
        }
    }

    /**
     * Slot 0 of each array is the colour layer and slot 1 the mask. kinds[i] is "" for a Bitmap
     * and "etc1_" for ETC1 data. kinds[1] stays null when no mask was found, which makes
     * uploadTexture create only one texture.
     */
    public static class TextureData {
        String name = ""; //空の場合テクスチャ再読み込み不可、テキストなど動的テクスチャの可能性あり
        String kinds[] = {"",null}; //どうやって読み込まれているか
        int[] ids = {-1,-1}; //GL用ID
        Size size = new Size(0,0); //サイズ（元画像の
        Size glSize = new Size(0,0); //サイズ（GLで使う)

        Bitmap bitmaps[] = {null, null}; //PNG読み込み時
        ETC1Util.ETC1Texture etc1Textures[] = {null, null}; //ETC1圧縮読み込み時
    }
    public TextureData data;
    private GLRenderer renderer;

    private int[] filters; //テクスチャフィルタ（MIN, MAG）。null の場合は GL_LINEAR
    /**
     * Pixel width of one digit cell in the digit strip; charAdvance is that width divided by
     * scale.
     */
    int charWidth;
    int charAdvance;
    public float scale = 0; //文字列描画時のみ。この値に応じて実際の描画サイズが決まる

    public GlTexture(GLRenderer renderer, Context ctx, String imageName) {
        //PNGを読み込んでGPUにアップロードし、パラメータをオブジェクトに持つ
        if(AdSettings.debugEnabled) {
            Log.v("MemoryInfo", "↓" + imageName);
            renderer.logMemory();
        }
        // An etc1_-prefixed resource or .pkm file takes precedence over a PNG of the same name.
        if(GlTexture.hasAsset(ctx, imageName, "etc1_")) {
            TextureData texture = GlTexture.loadEtc1Texture(renderer, ctx, imageName);
            setup(renderer, texture, new int[]{GLES20.GL_LINEAR,GLES20.GL_LINEAR});
        }else {
            TextureData texture = GlTexture.loadPngTexture(renderer, ctx, imageName);
            setup(renderer, texture, new int[]{GLES20.GL_LINEAR,GLES20.GL_LINEAR});
        }
    }

    /**
     * Same lookup as above, but with caller-chosen MIN and MAG filters, which setup keeps for
     * reload.
     */
    public GlTexture(GLRenderer renderer, Context ctx, String imageName, int[] filters) {
        if(AdSettings.debugEnabled) {
            Log.v("MemoryInfo", "↓" + imageName);
            renderer.logMemory();
        }
        if(GlTexture.hasAsset(ctx, imageName, "etc1_")) {
            TextureData texture = GlTexture.loadEtc1Texture(renderer, ctx, imageName);
            setup(renderer, texture, filters);
        }else {
            TextureData texture = GlTexture.loadPngTexture(renderer, ctx, imageName);
            setup(renderer, texture, filters);
        }
    }

    public GlTexture(GLRenderer renderer, TextureData texture, int[] filters){
        setup(renderer, texture, filters);
    }

    /**
     * When loading failed and texture is null, filters and data keep their previous values, so a
     * failed reload leaves the old state in place.
     */
    private void setup(GLRenderer renderer, TextureData texture, int[] filters){
        this.renderer = renderer;
        if(texture == null) return;
        this.filters = filters;
        uploadTexture(texture , filters);
    }

    public GlTexture(GLRenderer renderer, String str, int fontSize, float scale_, Typeface typeFace) {
        //文字列からテクスチャを生成し、GPUにアップロード、そしてパラメータをオブジェクトに持つ
        if(AdSettings.debugEnabled){
            Log.v("MemoryInfo", "String= " + str);
        }
        // The renderer must be set before renderText, which reads fonts and outline settings from
        // it. The name stays "", so reload never rebuilds this texture.
        this.renderer = renderer;

        TextureData texture = renderText(str, fontSize, scale_, typeFace);
        uploadTexture(texture, null);
    }

    public GlTexture(GLRenderer renderer, int fontSize, float scale_) {
        //数字0〜9を並べたテクスチャを生成してGPUにアップロード
        this.renderer = renderer;

        // Digit textures leave size at 0x0; callers position digits with charWidth and
        // charAdvance.
        TextureData texture = renderDigits(fontSize, scale_);
        uploadTexture(texture, null);
    }

    public GlTexture(GLRenderer renderer, Bitmap bitmap) {
        this.renderer = renderer;

        // The passed bitmap may be recycled by fromBitmap, so the caller must not reuse it.
        TextureData texture = fromBitmap(bitmap);
        uploadTexture(texture, null);
    }

    public Size getSize(){
        if(data == null) return new Size(0,0);
        return data.size;
    }

    /**
     * Measures the widest of the digits 0 to 9, adds 1 px, and draws each digit at the left edge
     * of its own cell. Example: fontSize 20 and scale 2 give text size 40. If the widest digit is
     * 22 px, the cell is 23, the bitmap is nextPowerOfTwo(230)=256 by nextPowerOfTwo(50)=64, and
     * charAdvance is (int)(23/2)=11.
     */
    TextureData renderDigits(int fontSize ,float scale_) {
        TextureData texture = new TextureData();
        scale = scale_;
        Logger.debug("stringScale", scale);
        Paint paint = new Paint();
        float scaledValue = fontSize * scale;
        paint.setTextSize(scaledValue);
        paint.setAntiAlias(true);

        paint.setTypeface(renderer.getTypeface(null));

        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        int maxStrLen = 0;
        for (int i = 0; i < 10; i++) {
            int strLen = (int) paint.measureText(i + "");
            if (maxStrLen < strLen) maxStrLen = strLen;
        }
        maxStrLen++;

        charWidth = maxStrLen;
        charAdvance = (int) (maxStrLen / scale);
        // Create and configure Android bitmap and canvas
        texture.bitmaps[0] = Bitmap.createBitmap( nextPowerOfTwo(maxStrLen * 10), nextPowerOfTwo((int) scaledValue+10), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture.bitmaps[0]);

        for (int i = 0; i < 10; i++) {
            String str = i+"";
            float offsetY = -paint.ascent();
            // The baseline is the ascent plus the renderer's spacing multiplied by
            // scale*fontSize/20, so the spacing grows linearly with size; fontSize 40 doubles the
            // value used at 20.
            offsetY += renderer.getFontSpacing(renderer.getTypeface(null))*scale * fontSize / 20;
            canvas.drawText(str, maxStrLen * i, offsetY, paint);
        }
        return texture;
    }
    TextureData renderText(String str, int fontSize, float scale_, Typeface typeFace){
        TextureData texture = new TextureData();
        scale = scale_;
        //文字列を描画してビットマップと幅、高さを返す
        // 使用するPaintオブジェクト作成とパラメータ設定
        Paint paint = new Paint();
        float scaledValue = fontSize*scale;
        paint.setTextSize(scaledValue);
        paint.setAntiAlias(true);
        paint.setTypeface(typeFace);
        paint.setARGB(0xff,0xff,0xff,0xff);
        // 文字列描画エリアの幅と高さを取得
        float x = 0;
        float strWidth;

        float border = 0;
        // The outline is drawn border px around the glyphs, so the bitmap gets border px of
        // padding on each side.
        if(renderer.outlineWidth != 0) border = renderer.scale * renderer.outlineWidth;

        //ビットマップ作成と描画
        float fontKerning = renderer.getFontKerning(typeFace);
        // With kerning, each character is drawn and advanced separately; without it, the whole
        // string is drawn once.
        if(fontKerning != 0) {
            // Estimated width for the bitmap: the measured width plus one kerning step per
            // character. Example: 5 characters, kerning 2, scale 1 and fontSize 20 add 10 px.
            strWidth = paint.measureText(str) + (str.length() * fontKerning* scale *fontSize/20);
            if( strWidth == 0) strWidth = 16;
            texture.bitmaps[0] = Bitmap.createBitmap(nextPowerOfTwo((int) (strWidth + border * 2)), nextPowerOfTwo((int) (scaledValue + border * 2)+10), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(texture.bitmaps[0]);
            //指定の位置に文字列を描画
            int[][] borderDirc = {{-1, -1},{-1, 1},{1, -1},{1, 1},{1, 0},{0, 1},{-1, 0},{0, -1},{0,0}};
            for (int i = 0; i < str.length(); i++) {
                String string = str.substring(i, i + 1);
                float strWidth2 = paint.measureText(string);
                // A glyph that measures 0 still advances 16 px.
                if(strWidth2 == 0) strWidth2 = 16;
                float kerning = fontKerning*scale * fontSize / 20;

                strWidth2 += kerning;
                if(renderer.outlineWidth != 0) {
                    // Outline copies use outlineColors[0], then the fill colour is switched to
                    // outlineColors[1]. With no outline, the paint stays white.
                    paint.setColor(Color.rgb(renderer.outlineColors[0][0], renderer.outlineColors[0][1], renderer.outlineColors[0][2]));
                    for (int j = 0; j < 8; j++) {
                        float offsetX = x + border + borderDirc[j][0] * renderer.scale * renderer.outlineWidth;
                        float offsetY = -paint.ascent() + renderer.getFontSpacing(typeFace)*scale * fontSize / 20 + border + borderDirc[j][1] * renderer.scale * renderer.outlineWidth;
                        canvas.drawText(string, offsetX, offsetY, paint);
                    }
                    paint.setColor(Color.rgb(renderer.outlineColors[1][0], renderer.outlineColors[1][1], renderer.outlineColors[1][2]));
                }
                float offsetX = x + border;
                float offsetY = -paint.ascent() + renderer.getFontSpacing(typeFace)*scale * fontSize / 20 + border ;
                canvas.drawText(string, offsetX, offsetY, paint);
                x += strWidth2;
            }
            // The true width is the summed advances; size is stored in unscaled units, e.g. x=120
            // at scale 2 gives width 60, with height fontSize.
            strWidth = x;
            texture.size = new Size((int)(strWidth/scale), fontSize);
            return texture;
        }

        strWidth = paint.measureText(str);

        // An empty string measures 0; using 16 keeps the bitmap size above zero, which
        // Bitmap.createBitmap requires.
        if( strWidth == 0) strWidth = 16;
        // The extra 10 px of height leaves room below the baseline offset.
        texture.bitmaps[0] = Bitmap.createBitmap( nextPowerOfTwo((int)(strWidth+ border*2)), nextPowerOfTwo((int)(scaledValue+ border*2)+10), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture.bitmaps[0]);

        //指定の位置に文字列を描画
        if(renderer.outlineWidth != 0){
            paint.setColor(Color.rgb(renderer.outlineColors[0][0], renderer.outlineColors[0][1], renderer.outlineColors[0][2]));
            int dirc[][] = {{-1,-1},{-1,1},{1,-1},{1,1},{1,0},{0,1},{-1,0},{0,-1},{0,0}};
            for(int i=0; i<8; i++) {
                float offsetX = x+border + dirc[i][0]*renderer.scale*renderer.outlineWidth;
                float offsetY = -paint.ascent() + renderer.getFontSpacing(typeFace)*scale * fontSize / 20 + border + dirc[i][1]*renderer.scale*renderer.outlineWidth;
                canvas.drawText(str, offsetX, offsetY, paint);
            }
            paint.setColor(Color.rgb(renderer.outlineColors[1][0], renderer.outlineColors[1][1], renderer.outlineColors[1][2]));
        }
        float offsetX = x+border;
        float offsetY = -paint.ascent() + renderer.getFontSpacing(typeFace)*scale * fontSize / 20 + border;
        canvas.drawText(str, offsetX, offsetY, paint);
        texture.size = new Size((int)(strWidth/scale), fontSize);
        return texture;
    }

    public static boolean hasTexture(Context ctx, String imageName){
        if (hasAsset(ctx, imageName, "")) return true;
        if (hasAsset(ctx, imageName, "etc1_")) return true;
        return false;
    }
    private static boolean hasAsset(Context ctx, String name, String header){
        // First looks for a drawable named header+name, then for the file
        // dataDir+header+name+extension. dataDir is joined without a separator, so it must end
        // with one.
        int exID = ctx.getResources().getIdentifier(header + name, "drawable", ctx.getPackageName());
        if (exID > 0) return true;

        String dataDir = AppContext.getDataDir(ctx);
        // The "etc1_" header means a .pkm file; any other header means .png.
        String extension = header.equals("etc1_") ? ".pkm" : ".png";
        File f = new File(dataDir + header + name + extension);
        if (f.exists()) return true;

        return false;
    }
    private static boolean isPowerOfTwo(int x) {
        // x&(x-1) clears the lowest set bit, so the result is zero only for a single-bit value,
        // e.g. 64&63=0 but 96&95=64.
        return (x > 0) && ((x & (x - 1)) == 0);
    }

    //テクスチャのマスクを読み込んでテクスチャに持たせる（ようにバッファを生成）
    private static void loadAlphaMask(TextureData texture, GLRenderer renderer, Context ctx, String imageName){
        //マスク画像読み込み
        if(hasAsset(ctx, imageName+"_alpha", "etc1_")){
            TextureData texture2 = loadEtc1Texture(renderer, ctx,imageName+"_alpha");
            if(texture2 != null) {
                texture.etc1Textures[1] = texture2.etc1Textures[0];
                texture.kinds[1] = "etc1_";
            }
        }else if(hasAsset(ctx, imageName+"_alpha","")){
            TextureData texture2 = loadPngTexture(renderer, ctx,imageName+"_alpha");
            if(texture2 != null) {
                texture.bitmaps[1] = texture2.bitmaps[0];
                texture.kinds[1] = "";
            }
        }
    }

    /**
     * Pads a non-power-of-two bitmap onto a new transparent ARGB canvas at the top left and
     * recycles the input. size keeps the original dimensions. A null bitmap gives null.
     */
    private TextureData fromBitmap(Bitmap bitmap){
        TextureData texture = new TextureData();
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            texture.size = new Size(width, height);
            // ターゲットbitmapの作成
            if (!isPowerOfTwo(height) || !isPowerOfTwo(width)) {
                width = nextPowerOfTwo(width);
                height = nextPowerOfTwo(height);
                Bitmap bmp2 = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp2);
                canvas.drawBitmap(bitmap, 0, 0, null);
                texture.bitmaps[0] = bmp2;
                bitmap.recycle();
            } else {
                texture.bitmaps[0] = bitmap;
            }
        }

        if(texture.bitmaps[0] == null) return null;
        return texture;
    }
    private static TextureData loadPngTexture(GLRenderer renderer,Context ctx, String imageName){
        //PNGファイルを読み込んでビットマップを生成
        TextureData texture = new TextureData();
        texture.name = imageName;
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        //Alphaマスクがある場合はRGB565で読み込み
        if(hasTexture(ctx, imageName+"_alpha")) opt.inPreferredConfig = Bitmap.Config.RGB_565;
        if(imageName.endsWith("_alpha")) opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
        Logger.debug("makeTexturableBmp", imageName, opt.inPreferredConfig);
        //データディレクトリから読み込み
        String dataDir = AppContext.getDataDir(ctx);
        String extension =".png";
        File f = new File(dataDir + imageName + extension);
        Bitmap bitmap = null;
        // A file in the data directory is preferred over a drawable of the same name.
        if(f.exists()) {
            bitmap = BitmapFactory.decodeFile(f.getPath(), opt);
        }
        if(bitmap == null) {
            int exID = ctx.getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
            bitmap = BitmapFactory.decodeResource(ctx.getResources(), exID, opt);
        }
        // Android Nativeからテクスチャ生成
        if(bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            texture.size = new Size(width, height);
            // ターゲットbitmapの作成
            if (!isPowerOfTwo(height) || !isPowerOfTwo(width) || opt.inPreferredConfig != Bitmap.Config.ARGB_8888) {
                Bitmap bmp2 = Bitmap.createBitmap(nextPowerOfTwo(width), nextPowerOfTwo(height), opt.inPreferredConfig);
                Canvas canvas = new Canvas(bmp2);
                // The source and destination rectangles are both the padded size, so pixels copy
                // 1:1 to the top left and the padding stays empty.
                canvas.drawBitmap(bitmap, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                texture.bitmaps[0] = bmp2;
                bitmap.recycle();
            } else {
                texture.bitmaps[0] = bitmap;
            }
        }

        // The mask is only looked up once the colour image loaded.
        if(texture.bitmaps[0] == null) return null;

        loadAlphaMask(texture, renderer,ctx, imageName);
        return texture;
    }

    /**
     * Loads without uploading, choosing ETC1 over PNG just as the constructors do.
     */
    public static  TextureData loadTexture(GLRenderer renderer,Context ctx, String imageName){
        if(GlTexture.hasAsset(ctx, imageName, "etc1_")) {
            return loadEtc1Texture(renderer, ctx, imageName);
        }else {
            return loadPngTexture(renderer, ctx, imageName);
        }
    }
    public static  TextureData loadEtc1Texture(GLRenderer renderer, Context ctx, String imageName) {
        // ETC1圧縮画像を読み込む
        TextureData texture = new TextureData();
        texture.name = imageName;
        texture.kinds[0] = "etc1_";
        InputStream is = null;

        try {
            //pkmファイルがある場合、ファイルから読み込む
            String dataDir = AppContext.getDataDir(ctx);
            String extension =".pkm";
            // A .pkm file in the data directory comes first, then a raw read of the drawable
            // etc1_+name.
            File f = new File(dataDir + "etc1_" + imageName + extension);
            if(f.exists()) {
                is = new FileInputStream(f);
            }else{
                //pkmファイルが無い場合、R(raw)から読み込む
                int exID = ctx.getResources().getIdentifier("etc1_" + imageName, "drawable", ctx.getPackageName());
                if (exID > 0) {
                    is = ctx.getResources().openRawResource(exID);
                }
            }
            if(is != null){
                texture.etc1Textures[0] = ETC1Util.createTexture(is);
                // size comes from the ETC1 header's width and height.
                if(texture.etc1Textures[0] != null) texture.size = new Size(texture.etc1Textures[0].getWidth(), texture.etc1Textures[0].getHeight());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.errorLog("makeTexturableETC1:" + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(texture.etc1Textures[0] == null) return null;

        loadAlphaMask(texture, renderer,ctx, imageName);
        return texture;
    }

    private static int maxOf(int... numbers){
        // Starting at 0 means an empty or all-negative input gives 0.
        int maxNum = 0;
        for(int i = 0; i< numbers.length; i++){
            maxNum = Math.max(maxNum,numbers[i]);
        }
        return maxNum;
    }
    /**
     * Returns the smallest power of two that is at least the largest argument. 1 and 2 pass
     * through the isPowerOfTwo check, 3 gives 4 and 230 gives 256. The loop tops out at 1<<30.
     */
    private static int nextPowerOfTwo(int... numbers){
        //2のべき乗でない数字が入っていたら、2のべき乗を生成
        int maxNum = maxOf(numbers);

        if(maxNum <=0) return 0;
        if(isPowerOfTwo(maxNum)) return maxNum;

        int newNum = 0;
        for(int i=2; i< 31; i++) {
            newNum = 1 << i;
            if (newNum > maxNum) return newNum;
        }
        return newNum;
    }

    private void uploadTexture(TextureData texture, int[] filters) {
        // 指定されたbitmapを元に2D texutreを生成
        if(texture == null) return;

        data = texture;
        // Two textures are created only when a mask kind was recorded.
        int bitmapLength = (texture.kinds[1] != null) ? 2 : 1;
        for (int i = 0; i< bitmapLength; i++) {
            // OpenGL用のテクスチャを作成
            GLES20.glGenTextures(1, texture.ids, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.ids[i]);
            // Both GLRenderer.boundTextures entries are set to the id just bound, keeping that
            // shared record in step with the GL binding changed here.
            GLRenderer.boundTextures[0] = GLRenderer.boundTextures[1] = texture.ids[i];

            if(filters != null) {
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, filters[0]);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, filters[1]);
            }else{
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }

            if(texture.kinds[i].equals("")) {  //PNG
                //ビットマップを元にテクスチャ生成
                texture.glSize = new Size(texture.bitmaps[i].getWidth(), texture.bitmaps[i].getHeight());

                // RGB_565 uploads as GL_RGB and ALPHA_8 as GL_ALPHA; otherwise GLUtils picks the
                // format from the bitmap.
                if (texture.bitmaps[i].getConfig() == Bitmap.Config.RGB_565) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, (int) 0, GLES20.GL_RGB, texture.bitmaps[i], 0);
                } else if (texture.bitmaps[i].getConfig() == Bitmap.Config.ALPHA_8) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, (int) 0, GLES20.GL_ALPHA, texture.bitmaps[i], 0);
                } else {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, (int) 0, texture.bitmaps[i], 0);
                }

                // テクスチャをアップロードしたらビットマップは不要になるので開放
                texture.bitmaps[i].recycle();
                texture.bitmaps[i] = null; //削除する
            }else if(texture.kinds[i].equals("etc1_")){
                ETC1Util.ETC1Texture etc1texture = texture.etc1Textures[i];
                texture.glSize = new Size(etc1texture.getWidth(), etc1texture.getHeight());
                // ETC1圧縮テクスチャを読み込む
                GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES,
                        etc1texture.getWidth(), etc1texture.getHeight(), 0,
                        etc1texture.getData().capacity(), etc1texture.getData());
            }
        }

        if(AdSettings.debugEnabled) {
            renderer.logMemory();
            Log.v("MemoryInfo", "↑"+ texture.name);
        }
    }

    public void deleteTexture() {
        //テクスチャの削除
        if (data == null) return;
        // Deletes both slots; data is kept, so getTextureId still returns the old ids afterwards.
        GLES20.glDeleteTextures(2, data.ids, 0);
        if(AdSettings.debugEnabled) {
            Log.v("MemoryInfo", "deleteTexture " + data.name + "   ID:" + data.ids[0] + "  maskID:" + data.ids[1]);
        }
    }

    public boolean hasMask()       {
        if(data == null) return false;
        // True only for a PNG mask (kinds[1] is ""); an ETC1 mask with kind "etc1_" gives false.
        return "".equals(data.kinds[1]);
    }
    public int getTextureId(int type) {
        if(data == null) return -1;
        // type is 0 for colour and 1 for mask; gives -1 with no data or no mask texture.
        return data.ids[type];
    }
    public int getWidth2()     {
        if(data == null) return 0;
        // This is the padded GL width, not the source width from getSize.
        return data.glSize.width;
    }
    public int getHeight2()    {
        if(data == null) return 0;
        return data.glSize.height;
    }


    /**
     * Rebuilds only textures that have a file name, with the stored filters. uploadTexture
     * generates fresh GL ids and does not delete the old ones.
     */
    public void reload(Context ctx){
        if(data == null) return;
        if(AdSettings.debugEnabled) {
            renderer.logMemory();
            Log.v("MemoryInfo", " remake " + data.name);
        }
        if( data.name.length() > 0) {
            if (GlTexture.hasAsset(ctx, data.name, "etc1_")) {
                TextureData texture = GlTexture.loadEtc1Texture(renderer, ctx, data.name);
                setup(renderer, texture, filters);
            } else {
                TextureData texture = GlTexture.loadPngTexture(renderer, ctx, data.name);
                setup(renderer, texture, filters);
            }
        }
    }
}
