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
    public static class Size{
        public int width, height;
        Size(int width_, int height_){
            width = width_;
            height = height_;
        }
    }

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
    private GLRenderer context;

    private int[] textureIds; //テクスチャフィルタ（MIN, MAG）。null の場合は GL_LINEAR
    int charWidth;
    int charHeight;
    public float scale = 0; //文字列描画時のみ。この値に応じて実際の描画サイズが決まる

    public GlTexture(GLRenderer context_, Context ctx, String imageName) {
        //PNGを読み込んでGPUにアップロードし、パラメータをオブジェクトに持つ
        if(AdSettings.debugEnabled) {
            Log.v("MemoryInfo", "↓" + imageName);
            context_.logMemory();
        }
        if(GlTexture.hasAsset(ctx, imageName, "etc1_")) {
            TextureData texture = GlTexture.loadEtc1Texture(context_, ctx, imageName);
            setup(context_, texture, new int[]{GLES20.GL_LINEAR,GLES20.GL_LINEAR});
        }else {
            TextureData texture = GlTexture.loadPngTexture(context_, ctx, imageName);
            setup(context_, texture, new int[]{GLES20.GL_LINEAR,GLES20.GL_LINEAR});
        }
    }

    public GlTexture(GLRenderer context, Context ctx, String imageName, int[] textureIds_) {
        if(AdSettings.debugEnabled) {
            Log.v("MemoryInfo", "↓" + imageName);
            context.logMemory();
        }
        if(GlTexture.hasAsset(ctx, imageName, "etc1_")) {
            TextureData texture = GlTexture.loadEtc1Texture(context, ctx, imageName);
            setup(context, texture, textureIds_);
        }else {
            TextureData texture = GlTexture.loadPngTexture(context, ctx, imageName);
            setup(context, texture, textureIds_);
        }
    }

    public GlTexture(GLRenderer context_, TextureData texture, int[] textureIds_){
        setup(context_, texture, textureIds_);
    }

    private void setup(GLRenderer context_, TextureData texture, int[] textureIds_){
        context = context_;
        if(texture == null) return;
        textureIds = textureIds_;
        uploadTexture(texture , textureIds);
    }

    public GlTexture(GLRenderer context_, String str, int token, float scale_, Typeface typeFace) {
        //文字列からテクスチャを生成し、GPUにアップロード、そしてパラメータをオブジェクトに持つ
        if(AdSettings.debugEnabled){
            Log.v("MemoryInfo", "String= " + str);
        }
        context = context_;

        TextureData texture = renderText(str, token, scale_, typeFace);
        uploadTexture(texture, null);
    }

    public GlTexture(GLRenderer context_, int token, float scale_) {
        //数字0〜9を並べたテクスチャを生成してGPUにアップロード
        context = context_;

        TextureData texture = renderDigits(token, scale_);
        uploadTexture(texture, null);
    }

    public GlTexture(GLRenderer context_, Bitmap bitmap) {
        context = context_;

        TextureData texture = fromBitmap(bitmap);
        uploadTexture(texture, null);
    }

    public Size getSize(){
        if(data == null) return new Size(0,0);
        return data.size;
    }

    TextureData renderDigits(int token ,float scale_) {
        TextureData texture = new TextureData();
        scale = scale_;
        Logger.debug("stringScale", scale);
        Paint paint = new Paint();
        float scaledValue = token * scale;
        paint.setTextSize(scaledValue);
        paint.setAntiAlias(true);

        paint.setTypeface(context.getTypeface(null));

        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        int maxStrLen = 0;
        for (int i = 0; i < 10; i++) {
            int strLen = (int) paint.measureText(i + "");
            if (maxStrLen < strLen) maxStrLen = strLen;
        }
        maxStrLen++;

        charWidth = maxStrLen;
        charHeight = (int) (maxStrLen / scale);
        // Create and configure Android bitmap and canvas
        texture.bitmaps[0] = Bitmap.createBitmap( nextPowerOfTwo(maxStrLen * 10), nextPowerOfTwo((int) scaledValue+10), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture.bitmaps[0]);

        for (int i = 0; i < 10; i++) {
            String str = i+"";
            float offsetY = -paint.ascent();
            offsetY += context.getFontSpacing(context.getTypeface(null))*scale * token / 20;
            canvas.drawText(str, maxStrLen * i, offsetY, paint);
        }
        return texture;
    }
    TextureData renderText(String str, int token, float scale_, Typeface typeFace){
        TextureData texture = new TextureData();
        scale = scale_;
        //文字列を描画してビットマップと幅、高さを返す
        // 使用するPaintオブジェクト作成とパラメータ設定
        Paint paint = new Paint();
        float scaledValue = token*scale;
        paint.setTextSize(scaledValue);
        paint.setAntiAlias(true);
        paint.setTypeface(typeFace);
        paint.setARGB(0xff,0xff,0xff,0xff);
        // 文字列描画エリアの幅と高さを取得
        float x = 0;
        float strWidth;

        float border = 0;
        if(context.offset != 0) border = context.scale * context.offset;

        //ビットマップ作成と描画
        float fontKerning = context.getFontKerning(typeFace);
        if(fontKerning != 0) {
            strWidth = paint.measureText(str) + (str.length() * fontKerning* scale *token/20);
            if( strWidth == 0) strWidth = 16;
            texture.bitmaps[0] = Bitmap.createBitmap(nextPowerOfTwo((int) (strWidth + border * 2)), nextPowerOfTwo((int) (scaledValue + border * 2)+10), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(texture.bitmaps[0]);
            //指定の位置に文字列を描画
            int[][] borderDirc = {{-1, -1},{-1, 1},{1, -1},{1, 1},{1, 0},{0, 1},{-1, 0},{0, -1},{0,0}};
            for (int i = 0; i < str.length(); i++) {
                String string = str.substring(i, i + 1);
                float strWidth2 = paint.measureText(string);
                if(strWidth2 == 0) strWidth2 = 16;
                float kerning = fontKerning*scale * token / 20;

                strWidth2 += kerning;
                if(context.offset != 0) {
                    paint.setColor(Color.rgb(context.coordTable[0][0], context.coordTable[0][1], context.coordTable[0][2]));
                    for (int j = 0; j < 8; j++) {
                        float offsetX = x + border + borderDirc[j][0] * context.scale * context.offset;
                        float offsetY = -paint.ascent() + context.getFontSpacing(typeFace)*scale * token / 20 + border + borderDirc[j][1] * context.scale * context.offset;
                        canvas.drawText(string, offsetX, offsetY, paint);
                    }
                    paint.setColor(Color.rgb(context.coordTable[1][0], context.coordTable[1][1], context.coordTable[1][2]));
                }
                float offsetX = x + border;
                float offsetY = -paint.ascent() + context.getFontSpacing(typeFace)*scale * token / 20 + border ;
                canvas.drawText(string, offsetX, offsetY, paint);
                x += strWidth2;
            }
            strWidth = x;
            texture.size = new Size((int)(strWidth/scale), token);
            return texture;
        }

        strWidth = paint.measureText(str);

        if( strWidth == 0) strWidth = 16;
        texture.bitmaps[0] = Bitmap.createBitmap( nextPowerOfTwo((int)(strWidth+ border*2)), nextPowerOfTwo((int)(scaledValue+ border*2)+10), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture.bitmaps[0]);

        //指定の位置に文字列を描画
        if(context.offset != 0){
            paint.setColor(Color.rgb(context.coordTable[0][0], context.coordTable[0][1], context.coordTable[0][2]));
            int dirc[][] = {{-1,-1},{-1,1},{1,-1},{1,1},{1,0},{0,1},{-1,0},{0,-1},{0,0}};
            for(int i=0; i<8; i++) {
                float offsetX = x+border + dirc[i][0]*context.scale*context.offset;
                float offsetY = -paint.ascent() + context.getFontSpacing(typeFace)*scale * token / 20 + border + dirc[i][1]*context.scale*context.offset;
                canvas.drawText(str, offsetX, offsetY, paint);
            }
            paint.setColor(Color.rgb(context.coordTable[1][0], context.coordTable[1][1], context.coordTable[1][2]));
        }
        float offsetX = x+border;
        float offsetY = -paint.ascent() + context.getFontSpacing(typeFace)*scale * token / 20 + border;
        canvas.drawText(str, offsetX, offsetY, paint);
        texture.size = new Size((int)(strWidth/scale), token);
        return texture;
    }

    public static boolean hasTexture(Context ctx, String imageName){
        if (hasAsset(ctx, imageName, "")) return true;
        if (hasAsset(ctx, imageName, "etc1_")) return true;
        return false;
    }
    private static boolean hasAsset(Context ctx, String name, String header){
        int exID = ctx.getResources().getIdentifier(header + name, "drawable", ctx.getPackageName());
        if (exID > 0) return true;

        String dataDir = AppContext.getDataDir(ctx);
        String extension = header.equals("etc1_") ? ".pkm" : ".png";
        File f = new File(dataDir + header + name + extension);
        if (f.exists()) return true;

        return false;
    }
    private static boolean isPowerOfTwo(int x) {
        return (x > 0) && ((x & (x - 1)) == 0);
    }

    //テクスチャのマスクを読み込んでテクスチャに持たせる（ようにバッファを生成）
    private static void loadAlphaMask(TextureData texture, GLRenderer context_, Context ctx, String imageName){
        //マスク画像読み込み
        if(hasAsset(ctx, imageName+"_alpha", "etc1_")){
            TextureData texture2 = loadEtc1Texture(context_, ctx,imageName+"_alpha");
            if(texture2 != null) {
                texture.etc1Textures[1] = texture2.etc1Textures[0];
                texture.kinds[1] = "etc1_";
            }
        }else if(hasAsset(ctx, imageName+"_alpha","")){
            TextureData texture2 = loadPngTexture(context_, ctx,imageName+"_alpha");
            if(texture2 != null) {
                texture.bitmaps[1] = texture2.bitmaps[0];
                texture.kinds[1] = "";
            }
        }
    }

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
    private static TextureData loadPngTexture(GLRenderer context_,Context ctx, String imageName){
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
                canvas.drawBitmap(bitmap, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                texture.bitmaps[0] = bmp2;
                bitmap.recycle();
            } else {
                texture.bitmaps[0] = bitmap;
            }
        }

        if(texture.bitmaps[0] == null) return null;

        loadAlphaMask(texture, context_,ctx, imageName);
        return texture;
    }

    public static  TextureData loadTexture(GLRenderer context_,Context ctx, String imageName){
        if(GlTexture.hasAsset(ctx, imageName, "etc1_")) {
            return loadEtc1Texture(context_, ctx, imageName);
        }else {
            return loadPngTexture(context_, ctx, imageName);
        }
    }
    public static  TextureData loadEtc1Texture(GLRenderer context_, Context ctx, String imageName) {
        // ETC1圧縮画像を読み込む
        TextureData texture = new TextureData();
        texture.name = imageName;
        texture.kinds[0] = "etc1_";
        InputStream is = null;

        try {
            //pkmファイルがある場合、ファイルから読み込む
            String dataDir = AppContext.getDataDir(ctx);
            String extension =".pkm";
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

        loadAlphaMask(texture, context_,ctx, imageName);
        return texture;
    }

    private static int maxOf(int... numbers){
        int maxNum = 0;
        for(int i = 0; i< numbers.length; i++){
            maxNum = Math.max(maxNum,numbers[i]);
        }
        return maxNum;
    }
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

    private void uploadTexture(TextureData texture, int[] textureIds_) {
        // 指定されたbitmapを元に2D texutreを生成
        if(texture == null) return;

        data = texture;
        int bitmapLength = (texture.kinds[1] != null) ? 2 : 1;
        for (int i = 0; i< bitmapLength; i++) {
            // OpenGL用のテクスチャを作成
            GLES20.glGenTextures(1, texture.ids, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.ids[i]);
            GLRenderer.boundTextures[0] = GLRenderer.boundTextures[1] = texture.ids[i];

            if(textureIds_ != null) {
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, textureIds_[0]);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, textureIds_[1]);
            }else{
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }

            if(texture.kinds[i].equals("")) {  //PNG
                //ビットマップを元にテクスチャ生成
                texture.glSize = new Size(texture.bitmaps[i].getWidth(), texture.bitmaps[i].getHeight());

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
            context.logMemory();
            Log.v("MemoryInfo", "↑"+ texture.name);
        }
    }

    public void deleteTexture() {
        //テクスチャの削除
        if (data == null) return;
        GLES20.glDeleteTextures(2, data.ids, 0);
        if(AdSettings.debugEnabled) {
            Log.v("MemoryInfo", "deleteTexture " + data.name + "   ID:" + data.ids[0] + "  maskID:" + data.ids[1]);
        }
    }

    public boolean hasMask()       {
        if(data == null) return false;
        return "".equals(data.kinds[1]);
    }
    public int getTextureId(int type) {
        if(data == null) return -1;
        return data.ids[type];
    }
    public int getWidth2()     {
        if(data == null) return 0;
        return data.glSize.width;
    }
    public int getHeight2()    {
        if(data == null) return 0;
        return data.glSize.height;
    }


    public void reload(Context ctx){
        if(data == null) return;
        if(AdSettings.debugEnabled) {
            context.logMemory();
            Log.v("MemoryInfo", " remake " + data.name);
        }
        if( data.name.length() > 0) {
            if (GlTexture.hasAsset(ctx, data.name, "etc1_")) {
                TextureData texture = GlTexture.loadEtc1Texture(context, ctx, data.name);
                setup(context, texture, textureIds);
            } else {
                TextureData texture = GlTexture.loadPngTexture(context, ctx, data.name);
                setup(context, texture, textureIds);
            }
        }
    }
}
