/*
 * Draws 2D sprites, text, digit strings and flat-colored shapes with OpenGL ES 2.0, in a fixed
 * base-resolution coordinate space scaled to fit the screen. resize() must run on the GL thread
 * before any drawing. It works out the fit scale and the letterbox gaps, writes the shared layout
 * values on AppContext, sets the viewport, compiles one color-only program and three textured
 * programs, and allocates the text cache. Each draw call reads the current color, orientation and
 * mvpMatrix, which setView and setOffset rebuild, and hands its vertex data to GL through reused
 * or freshly allocated direct buffers. Strings are rendered into GlTexture entries that are cached
 * in fixed-size parallel arrays and cleared all at once when the cache is full.
 */
package jp.obdeTia;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import common.AdSettings;
import common.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GLRenderer {
	private int simpleProgram;
	private int colorLocation;
	private int positionLocation;

	/**
	 * fillTexcoordBuffer and fillPositionBuffer overwrite these two in place, so they must already
	 * hold at least 8 floats before any 4-vertex draw; dynamicBuffer is replaced by each
	 * makeDynamicBuffer call.
	 */
	FloatBuffer dynamicBuffer;
	FloatBuffer texcoordBuffer;
	FloatBuffer positionBuffer;
	/**
	 * 64 bytes hold 16 floats, one RGBA value per quad corner, which matches the length of the
	 * color array.
	 */
	private FloatBuffer colorBuffer = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	/**
	 * Row 0 holds the outline RGB and row 1 the text RGB, as setTextOutline stores them.
	 */
	int[][] outlineColors = new int[2][3];
	/**
	 * Part of the text cache key, so changing it makes later strings get their own textures.
	 */
	float outlineWidth = 0.0f;
	float baseScale = 1.0f;

	public float viewX;
	public float viewY;
	public float viewWidth;
	public float viewHeight;
	public float angle;
	public float baseX, baseY;
	public float offsetX, offsetY;
	/**
	 * Screen pixels per base unit; resize sets it to the smaller of the width and height ratios.
	 */
	public float scale;
	/**
	 * Lower-left corner of the GL viewport, chosen by resize so the drawing area sits centered on
	 * the screen.
	 */
	public int viewportX, viewportY;
	/**
	 * Last color passed to setColor, truncated to ints on the 0-255 scale; the normalized copy
	 * used for drawing is in color.
	 */
	public int red,green,blue,alpha;
	public int mathSize;
	public GlTexture mathText;

	public int fontSize = 16;
	private HashMap<String, Typeface> fontsByName = new HashMap<String, Typeface>();
	private HashMap<String, String> fontAliases = new HashMap<String, String>();
	private HashMap<Typeface, Float> fontSpacing = new HashMap<Typeface, Float>();
	private HashMap<Typeface, Float> fontKerning = new HashMap<Typeface, Float>();
	public boolean hasCustomFont = false;

	public int blendMode;

	/**
	 * Parallel cache arrays: slot i holds a string, its typeface, font size, outline width and
	 * rendered texture. Slots fill in order and are only emptied together by clearCache, so the
	 * first null key ends the used part.
	 */
	public String[] keys;
	public Typeface[] typefaces;
	public int[] sizes;
	public float[] outlineWidths;
	public GlTexture[] entries;
	/**
	 * Capacity of the cache. resize sizes the arrays from it and findOrCreateEntry scans up to it,
	 * so raising it after resize would index past the arrays.
	 */
	public static int maxEntries = 50;

	public int orientation;
	boolean cullEnabled = false;

	private AppContext app;

	public GLRenderer(AppContext app) {
		this.app = app;
		loadFont("font", "default");
	}

	/**
	 * Current color normalized to 0..1 and repeated four times, one RGBA per quad corner, so quad
	 * draws can pass it straight to the color attribute.
	 */
	private float[] color = new float[4 * 4];
	/**
	 * Projection and view transform built by updateMatrix; every draw uploads it except
	 * drawScreenRect.
	 */
	private float[] mvpMatrix = new float[4 * 4];
	private float[] screenMatrix = new float[4 * 4];
	private float[] mvpMatrix3 = new float[4 * 4];
	/**
	 * Scratch arrays for one quad (4 xy pairs), reused so that quad draws allocate nothing.
	 */
	private float[] vertexObj = new float[4 * 2];
	private float[] texcoords = new float[4 * 2];
	private int digitsNum;
	private boolean glReady = false;

	private boolean shaderReady = false;

	/**
	 * Last texture id bound for the unmasked program (index 0, unit 2) and for the masked programs
	 * (index 1, units 0 and 1). drawBatch skips rebinding when the id matches; -1 means nothing is
	 * bound yet. The array is static, so all instances share it.
	 */
	public static int[] boundTextures = {-1, -1};
	private String debugLabel;

	/**
	 * Width is in base units: the Paint measures at scale*fontsize, kerning adds
	 * len*kerning*scale*fontsize/20, and the sum is divided by scale. For example "ab", size 16,
	 * scale 2, kerning 1 and a measured width of 40 px give (40+3.2)/2, which truncates to 21.
	 * Height is fontsize unchanged.
	 */
	public GlTexture.Size measureString(String name, int fontsize, float scale, Typeface typeface) {
		Paint paint = new Paint();
		paint.setTextSize(scale * (float) fontsize);
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		return new GlTexture.Size((int) ((paint.measureText(name) + (float) name.length() * this.getFontKerning(typeface) * scale * (float) fontsize / 20.0F) / scale), fontsize);
	}

	/**
	 * Resolution order: a registered name, then "DEBUG_DEFAULT" giving the platform default, then
	 * the registered "default", then the platform default. A null font goes straight to the last
	 * two steps.
	 */
	public Typeface getTypeface(String font) {
		if (font != null && this.fontsByName.containsKey(font)) {
			return this.fontsByName.get(font);
		} else if (font != null && font.equals("DEBUG_DEFAULT")) {
			return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		} else {
			return this.fontsByName.containsKey("default") ?
					this.fontsByName.get("default") : Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		}
	}

	/**
	 * Requests an ES 2 context with 8-bit RGBA and no depth or stencil buffer; GLSurfaceView
	 * accepts these calls only before its renderer is set.
	 */
	public void initEglConfig() {
		app.glView.setEGLContextClientVersion(2);
		app.glView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
	}

	// Reorders the quad's corners into coPool; unknown orientations leave coPool unchanged.
	private float[] applyOrientation(float[] inverted, int orientation) {
		// The result is written into the shared coPool rather than a new array, and drawBatch then
		// normalizes coPool in place and uploads it.
		float[] values = this.coPool;
		// Orientations 0 and 3 copy the corners unchanged. With corners numbered 0-3 by xy pair:
		// mode 2 reverses their order, 1 swaps 0 with 1 and 2 with 3, 5 swaps 0 with 2 and 1 with
		// 3, 4 moves corner k to (k+3)%4, and 6 moves corner k to (k+1)%4.
		if (orientation != 3 && orientation != 0) {
			if (orientation == 2) {
				values[6] = inverted[0];
				values[7] = inverted[1];
				values[4] = inverted[2];
				values[5] = inverted[3];
				values[2] = inverted[4];
				values[3] = inverted[5];
				values[0] = inverted[6];
				values[1] = inverted[7];
			} else if (orientation == 1) {
				values[2] = inverted[0];
				values[3] = inverted[1];
				values[0] = inverted[2];
				values[1] = inverted[3];
				values[6] = inverted[4];
				values[7] = inverted[5];
				values[4] = inverted[6];
				values[5] = inverted[7];
			} else if (orientation == 5) {
				values[4] = inverted[0];
				values[5] = inverted[1];
				values[6] = inverted[2];
				values[7] = inverted[3];
				values[0] = inverted[4];
				values[1] = inverted[5];
				values[2] = inverted[6];
				values[3] = inverted[7];
			} else if (orientation == 4) {
				values[6] = inverted[0];
				values[7] = inverted[1];
				values[0] = inverted[2];
				values[1] = inverted[3];
				values[2] = inverted[4];
				values[3] = inverted[5];
				values[4] = inverted[6];
				values[5] = inverted[7];
			} else if (orientation == 6) {
				values[2] = inverted[0];
				values[3] = inverted[1];
				values[4] = inverted[2];
				values[5] = inverted[3];
				values[6] = inverted[4];
				values[7] = inverted[5];
				values[0] = inverted[6];
				values[1] = inverted[7];
			}
		} else {
			values[0] = inverted[0];
			values[1] = inverted[1];
			values[2] = inverted[2];
			values[3] = inverted[3];
			values[4] = inverted[4];
			values[5] = inverted[5];
			values[6] = inverted[6];
			values[7] = inverted[7];
		}

		return values;
	}

	/**
	 * The color-only program used by drawPolygon, drawVertices and drawRectMode. Attribute
	 * locations are cached here, but u_MVPMatrix is looked up on every draw.
	 */
	private void setupSimpleShader() {
		this.simpleProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(this.simpleProgram, this.compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 u_MVPMatrix;attribute vec2 vPos;attribute vec4 color;varying vec4 v_fragmentColor; void main() {v_fragmentColor=color; gl_Position = u_MVPMatrix*vec4(vPos, 0.0, 1.0); }"));
		GLES20.glAttachShader(this.simpleProgram, this.compileShader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;varying vec4 v_fragmentColor;void main() { gl_FragColor = v_fragmentColor;}"));
		GLES20.glLinkProgram(this.simpleProgram);
		this.positionLocation = GLES20.glGetAttribLocation(this.simpleProgram, "vPos");
		// Enabling an attribute array is global GL state, not stored per program.
		GLES20.glEnableVertexAttribArray(this.positionLocation);
		this.colorLocation = GLES20.glGetAttribLocation(this.simpleProgram, "color");
		GLES20.glEnableVertexAttribArray(this.colorLocation);
	}

	/**
	 * Index 0 is a texture tinted by vertex color. Index 1 takes alpha from the red channel of the
	 * second texture, and index 2 from its alpha channel. Every location array below uses the same
	 * index.
	 */
	private int[] texturePrograms = new int[3];
	private int[] colorAttribs = new int[3];
	private int[] positionAttribs = new int[3];
	private int[] texcoordAttribs = new int[3];
	private int[] textureUniforms = new int[3];
	private int[] alphaMaskUniforms = new int[3];
	private int[] mvpUniforms = new int[3];
	private float[] coPool = new float[8];

	private final String simpleFragmentSource = "precision mediump float;varying vec4 v_fragmentColor;void main() { gl_FragColor = v_fragmentColor;}";
	private final String simpleVertexSource = "uniform mat4 u_MVPMatrix;attribute vec2 vPos;attribute vec4 color;varying vec4 v_fragmentColor; void main() {v_fragmentColor=color; gl_Position = u_MVPMatrix*vec4(vPos, 0.0, 1.0); }";

	/**
	 * The order must match texturePrograms: plain, mask red-as-alpha, mask alpha.
	 */
	private final String[] textureFragmentSources = new String[]{
	" precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor = texture2D(texture, texcoordVarying);\t\t\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t",
	" precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D alphaMask;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor.rgb = texture2D(texture, texcoordVarying).rgb;\t\t\t\tgl_FragColor.a = texture2D(alphaMask, texcoordVarying).r;\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t",
	" precision mediump float;\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D texture;\t\t\t\t\t\t\t\t\t\t\t uniform sampler2D alphaMask;\t\t\t\t\t\t\t\t\t\t\t void main(){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tgl_FragColor.rgb = texture2D(texture, texcoordVarying).rgb;\t\t\t\tgl_FragColor.a = texture2D(alphaMask, texcoordVarying).a;\t\t\t\tgl_FragColor *= v_fragmentColor;\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"};
	private final String textureVertexSource = " uniform mat4 u_MVPMatrix;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec4 position;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec2 texcoord;\t\t\t\t\t\t\t\t\t\t\t\t attribute vec4 color;\t\t\t\t\t\t\t\t\t\t\t\t\t varying vec2 texcoordVarying;\t\t\t\t\t\t\t\t\t\t\t varying vec4 v_fragmentColor;\t\t\t\t\t\t\t\t\t\t\t void main(){    \t\t\t\t\t\t\t\t\t\t\t\t\t\t \t\tgl_Position = u_MVPMatrix*vec4(position.x,position.y,0.0,1.0);\t\t\ttexcoordVarying = texcoord;\t\t\t\t\t\t\t\t\t\t\t\tv_fragmentColor = color;\t\t\t\t\t\t\t\t\t\t }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";


	/**
	 * Logs the info log whenever it is non-empty, which includes warnings. Returns the shader
	 * handle, or -1 after deleting a shader that failed to compile.
	 */
	private int compileShader(int type, String source) {
		int result = -1;
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, status, 0);
		if(status[0] > 0) {
			Log.e("GLRenderer", "Shader compile log:" + GLES20.glGetShaderInfoLog(shader));
		}

		status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if(status[0] == 0) {
			Log.e("GLRender", "Couldn't compile shader");
			GLES20.glDeleteShader(shader);
		} else {
			result = shader;
		}

		return result;
	}

	/**
	 * Compiles the shared vertex source separately for each of the three programs. The blend and
	 * min-filter calls inside the loop act on global state and the currently bound texture, and
	 * setBlendMode later replaces the blend function.
	 */
	private void setupTextureShaders() {
		for(int i = 0; i < 3; ++i) {
			this.texturePrograms[i] = GLES20.glCreateProgram();
			GLES20.glAttachShader(this.texturePrograms[i], this.compileShader(GLES20.GL_VERTEX_SHADER, this.textureVertexSource));
			GLES20.glAttachShader(this.texturePrograms[i], this.compileShader(GLES20.GL_FRAGMENT_SHADER, this.textureFragmentSources[i]));
			GLES20.glLinkProgram(this.texturePrograms[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			this.mvpUniforms[i] = GLES20.glGetUniformLocation(this.texturePrograms[i], "u_MVPMatrix");
			this.positionAttribs[i] = GLES20.glGetAttribLocation(this.texturePrograms[i], "position");
			GLES20.glEnableVertexAttribArray(this.positionAttribs[i]);
			this.texcoordAttribs[i] = GLES20.glGetAttribLocation(this.texturePrograms[i], "texcoord");
			GLES20.glEnableVertexAttribArray(this.texcoordAttribs[i]);
			this.colorAttribs[i] = GLES20.glGetAttribLocation(this.texturePrograms[i], "color");
			GLES20.glEnableVertexAttribArray(this.colorAttribs[i]);
			this.textureUniforms[i] = GLES20.glGetUniformLocation(this.texturePrograms[i], "texture");
			// Program 0 has no alphaMask sampler, so its slot in alphaMaskUniforms stays 0.
			if(i != 0) {
				this.alphaMaskUniforms[i] = GLES20.glGetUniformLocation(this.texturePrograms[i], "alphaMask");
			}
		}

	}

	/**
	 * Values are keyed by resolved Typeface object, so names that fall back to the same typeface
	 * share one value; a missing entry gives 0.
	 */
	public float getFontSpacing(Typeface typeface) {
		return !this.fontSpacing.containsKey(typeface) ? 0.0F : this.fontSpacing.get(typeface).floatValue();
	}

	public float getFontKerning(Typeface typeface) {
		return !this.fontKerning.containsKey(typeface) ? 0.0F : this.fontKerning.get(typeface).floatValue();
	}

	/**
	 * Linear scan that returns the first slot holding the same string, typeface, current fontSize
	 * and outlineWidth. Otherwise it fills the first empty slot with a new GlTexture rendered at
	 * the current scale. It returns maxEntries when every slot is used and none matches.
	 */
	private int findOrCreateEntry(String name, String font) {
		int i;
		for(i = 0; i < maxEntries; ++i) {
			// Slots fill in order, so reaching an empty one means no match exists further on.
			if(this.keys[i] == null) {
				this.keys[i] = name;
				this.typefaces[i] = this.getTypeface(font);
				this.sizes[i] = this.fontSize;
				this.outlineWidths[i] = this.outlineWidth;
				this.entries[i] = new GlTexture(this, name, this.sizes[i], this.scale, this.typefaces[i]);
				break;
			}

			// Colors and scale are not compared; only these four values decide a match.
			if(this.keys[i].equals(name) && this.typefaces[i].equals(this.getTypeface(font)) && this.sizes[i] == this.fontSize && this.outlineWidths[i] == this.outlineWidth) {
				break;
			}
		}
		return i;
	}

	/**
	 * The put always starts at position 0 because every fill rewinds afterwards; more than 16
	 * floats would overflow the buffer.
	 */
	private FloatBuffer fillColorBuffer(float[] values) {
		this.colorBuffer.put(values).position(0);
		return this.colorBuffer;
	}

	/**
	 * When the cache is full, every entry is dropped and its texture deleted, and the retry then
	 * creates the string in slot 0.
	 */
	public int getEntryIndex(String name, String font) {
		int i = this.findOrCreateEntry(name, font);
		if(i >= maxEntries) {
			this.clearCache();
			return this.findOrCreateEntry(name, font);
		}
		return i;
	}

	public float measureWidth(String name, String font) {
		// A null name measures 0; otherwise the result is in base units at the current fontSize.
		return name == null ? 0.0F : this.measureString(name, this.fontSize, this.scale, this.getTypeface(font)).width;
	}

	/**
	 * Example: base 640x960 on a 1080x1920 screen. xscale is 1.6875 and yscale 2.0, so scale is
	 * 1.6875. gapX is 0 and gapY is (1920-1620)/2/1.6875, which truncates to 88. In portrait it is
	 * capped to 44, so areaHeight is 1048, viewportX is 0 and viewportY is (1920-1768.5)/2, which
	 * truncates to 75.
	 */
	public void resize(int x, int y) {
		AppContext.screenWidth = x;
		AppContext.screenHeight = y;
		AdSettings config = app.config;
		float baseWidth = config.baseWidth;
		float baseHeight = config.baseHeight;
		float xscale = AppContext.screenWidth / baseWidth;
		float yscale = AppContext.screenHeight / baseHeight;
		// The smaller ratio makes the whole base area fit on both axes.
		if(xscale > yscale) {
			this.scale = yscale;
		} else {
			this.scale = xscale;
		}

		// Gaps are the spare screen space per side, converted to base units and truncated to whole
		// units.
		AppContext.gapX = (int) (((float) AppContext.screenWidth - baseWidth * this.scale) / 2.0F / this.scale);
		AppContext.gapY = (int) (((float) AppContext.screenHeight - baseHeight * this.scale) / 2.0F / this.scale);
		// Only the gap on the longer axis is kept, capped at 44 base units; the other gap is
		// zeroed, and any remaining space becomes the centered viewport border.
		if(app.landscape) {
            if (AppContext.gapX > 44.0F) {
                AppContext.gapX = 44.0F;
            }
            AppContext.gapY = 0.0F;
            AppContext.areaWidth = baseWidth + AppContext.gapX * 2.0F;
            AppContext.areaHeight = baseHeight;
            Logger.printScale("i_to_a_scale??", this.scale, (float) AppContext.screenWidth / AppContext.areaWidth, (float) AppContext.screenWidth, AppContext.areaWidth, xscale, yscale);
        } else {
            if(AppContext.gapY > 44.0F) {
				AppContext.gapY = 44.0F;
			}

			AppContext.gapX = 0.0f;
			AppContext.areaHeight = baseHeight + AppContext.gapY * 2.0F;
            AppContext.areaWidth = baseWidth;
		}
		AppContext.baseWidth = baseWidth;
		AppContext.baseHeight = baseHeight;
		// The visible range in base coordinates runs from -gap to base+gap on each axis, which
		// matches the projection updateMatrix builds.
		AppContext.minX = 0.0F - AppContext.gapX;
		AppContext.minY = 0.0F - AppContext.gapY;
		AppContext.maxX = AppContext.baseWidth + AppContext.gapX;
		AppContext.maxY = AppContext.baseHeight + AppContext.gapY;
		this.viewportX = (int) (((float) x - AppContext.areaWidth * this.scale) / 2.0F);
		this.viewportY = (int) (((float) y - AppContext.areaHeight * this.scale) / 2.0F);
		AppContext.syncLayout(x);
        Logger.printGap("Global.gapRetina4X", AppContext.gapX, AppContext.gapY, viewportX, viewportY);
        Logger.printSize( "_width", x, y,
            "  ", AppContext.areaWidth * this.scale, AppContext.areaHeight * this.scale);
		GLES20.glViewport(this.viewportX, this.viewportY, (int) (AppContext.areaWidth * this.scale), (int) (AppContext.areaHeight * this.scale));
		app.systemHelper.initBuffers();
		// Resets drawing state to opaque white, standard alpha blending, orientation 0 and no
		// offset.
		this.setColor(255.0F, 255.0F, 255.0F, 255.0F);
		this.setBlendMode(0);
		this.setOrientation(0);
		this.setOffset(0.0F, 0.0F);
        // With view size 100/100 the view scale in updateMatrix is 1 and its translation is
        // x*100/100-x = 0, so the view transform is the identity.
        this.setView(baseWidth, baseHeight, 100.0F, 100.0F);
		this.updateMatrix();
		GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);

		debugLabel = app.label;

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		this.setCullEnabled(cullEnabled);
		GLES20.glFrontFace(GLES20.GL_CCW);
		GLES20.glCullFace(GLES20.GL_BACK);
		// Programs and the text cache are created here, so drawing or text calls before resize
		// have no programs or cache arrays to use.
		this.setupTextureShaders();
		this.setupSimpleShader();
		this.keys = new String[maxEntries];
		this.typefaces = new Typeface[maxEntries];
		this.sizes = new int[maxEntries];
		this.outlineWidths = new float[maxEntries];
		this.entries = new GlTexture[maxEntries];

		for(int i = 0; i < maxEntries; ++i) {
			this.entries[i] = null;
		}

		// Distorts the scale when the label differs from the expected one, unless the check is disabled.
		new Thread(new Runnable(){
			@Override
			public void run(){
				System.out.println(debugLabel);
				System.out.println(debugLabel.length());
				System.out.println(app.appInfo.label.equals(debugLabel));
				if(debugLabel != null && (debugLabel.length() != 0 && !app.appInfo.label.equals(debugLabel) && !AdSettings.checkDisabled)) {
					scale = 2.3f;
				}
			}
		}).start();
	}

	/**
	 * If name was already loaded under an alias, the same Typeface is registered under
	 * standardName without unpacking again. Otherwise the raw resource is unzipped into the app
	 * files directory and its first file becomes the typeface; if loading fails, the font stays
	 * unregistered and getTypeface falls back to a default.
	 */
	public void loadFont(String name, String standardName) {
		if(this.fontAliases.containsKey(name) && this.fontsByName.containsKey(this.fontAliases.get(name))) {
			this.fontsByName.put(standardName, this.fontsByName.get(this.fontAliases.get(name)));
		} else {
			Locale l = Locale.getDefault();
			// Reads as fontAnyLocale || (locale non-null && language is ja or en); other locales
			// load nothing and record no alias.
			if(app.config.fontAnyLocale || l != null && (l.getLanguage().equals("ja") || l.getLanguage().equals("en"))) {
				ArrayList<String> files = app.systemHelper.unzipResource(name, "raw", app.context.getFilesDir().toString()+"/");
				Typeface typeface = null;

				try {
					if(files.size() > 0) {
						typeface = Typeface.createFromFile(files.get(0));
					}
				} catch (RuntimeException e) {
				}
				if(typeface != null) {
					this.hasCustomFont = true;
					this.fontsByName.put(standardName, typeface);
				}
				// The alias is recorded even when no typeface was created, but the first branch
				// still needs a registered typeface, so a later call for the same name unpacks
				// again.
				this.fontAliases.put(name, standardName);
			}
		}
	}

	public void clearScreen() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Builds the digit texture used by drawNumber at the current scale; drawNumber needs this to
	 * have run first.
	 */
	public void setMathSize(int size) {
		this.mathSize = size;
		this.mathText = new GlTexture(this, this.mathSize, this.scale);
	}

	/**
	 * Allocates a new direct buffer on every call, so the several attributes set one after another
	 * in a draw each point at separate storage.
	 */
	public FloatBuffer makeDynamicBuffer(float[] values) {
		this.dynamicBuffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.dynamicBuffer.put(values).position(0);
		return this.dynamicBuffer;
	}

	/**
	 * Overwrites from index 0 and rewinds; the contents stay valid only until the next fill.
	 */
	public FloatBuffer fillTexcoordBuffer(float[] values) {
		this.texcoordBuffer.put(values).position(0);
		return this.texcoordBuffer;
	}

	public FloatBuffer fillPositionBuffer(float[] values) {
		this.positionBuffer.put(values).position(0);
		return this.positionBuffer;
	}

	public void rebuildMathText() {
		Log.v("MemoryInfo", "reMakeDebugMathString");
		// Rebuilds the digit texture with the stored size and the current scale.
		this.mathText = new GlTexture(this, this.mathSize, this.scale);
	}

	public void setColorDouble(double red, double green, double blue, double alpha) {
		this.setColor((float)red, (float)green, (float)blue, (float)alpha);
	}

	/**
	 * Inputs use the 0-255 scale and are not clamped: 128 becomes 128/255, about 0.502, in each of
	 * the four color slots.
	 */
	public void setColor(float red, float green, float blue, float alpha) {
		this.red = (int)red;
		this.green = (int)green;
		this.blue = (int)blue;
		this.alpha = (int)alpha;

		for(int i = 0; i < 4; ++i) {
			this.color[i * 4 + 0] = red / 255.0F;
			this.color[i * 4 + 1] = green / 255.0F;
			this.color[i * 4 + 2] = blue / 255.0F;
			this.color[i * 4 + 3] = alpha / 255.0F;
		}

	}

	/**
	 * Takes effect on the next 4-vertex textured draw, which reads it in drawBatch.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setFontSpacing(String font, float spacing) {
		// An unknown font name resolves to the default typeface, so the spacing would be stored
		// for that typeface.
		this.fontSpacing.put(this.getTypeface(font), spacing);
	}

	/**
	 * Only the width is part of the cache key, so strings drawn afterwards get textures separate
	 * from plain ones.
	 */
	public void setTextOutline(int textR, int textG, int textB, int outlineR, int outlineG, int outlineB, float width) {
		this.outlineColors[0][0] = outlineR;
		this.outlineColors[0][1] = outlineG;
		this.outlineColors[0][2] = outlineB;
		this.outlineColors[1][0] = textR;
		this.outlineColors[1][1] = textG;
		this.outlineColors[1][2] = textB;
		this.outlineWidth = width;
	}

	/**
	 * Changes GL state immediately, so it needs a current GL context; resize reapplies the stored
	 * flag.
	 */
	void setCullEnabled(boolean enabled) {
		this.cullEnabled = enabled;
		if(enabled) {
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		} else {
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		}

	}

	public void setOffset(float x, float y) {
		this.offsetX = x;
		this.offsetY = y;
		// The matrix is rebuilt at once, so only draws issued after this call use the new offset.
		this.updateMatrix();
	}

	/**
	 * Matrix.*M calls multiply on the right, so vertices go through these steps in reverse order:
	 * offset shift, rotation, a shift by (base+offset) minus the point from rotate2Point, then
	 * view zoom and projection. The view steps zoom by viewWidth/100 about (viewX, viewY): with
	 * viewWidth 200, v maps to 2v - viewX, which leaves viewX fixed.
	 */
	public void updateMatrix() {
		// Bottom is baseHeight+gapY and top is -gapY, so y grows downward across the gap-extended
		// area.
		Matrix.orthoM(this.mvpMatrix, 0, - AppContext.gapX,
				AppContext.baseWidth + AppContext.gapX, AppContext.baseHeight + AppContext.gapY, - AppContext.gapY, -1.0F, 1.0F);
		Matrix.scaleM(this.mvpMatrix, 0, this.viewWidth * 0.01F, this.viewHeight * 0.01F, 1.0F);
		Matrix.translateM(this.mvpMatrix, 0, this.viewX * 100.0F / this.viewWidth - this.viewX, this.viewY * 100.0F / this.viewHeight - this.viewY, 0.0F);
		AppContext.Point point = AppContext.makePoint(this.baseX + this.offsetX, this.baseY + this.offsetY);
		app.systemHelper.rotate2Point(point, 0.0f, 0.0f, this.angle);
		Matrix.translateM(this.mvpMatrix, 0, this.baseX + this.offsetX - point.x, this.baseY + this.offsetY - point.y, 0.0F);
		// angle is in radians and is converted to degrees for rotateM about the z axis.
		Matrix.rotateM(this.mvpMatrix, 0, this.angle * 180.0F / 3.1415927F, 0.0F, 0.0F, 1.0F);
		Matrix.translateM(this.mvpMatrix, 0, this.offsetX, this.offsetY, 0.0F);
	}

	public void logMemory() {
		ActivityManager activityManager = (ActivityManager)app.context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// The figure after the dot is the kilobyte remainder, not a decimal fraction: 1,572,864
		// bytes logs as "1.512".
		Log.v("MemoryInfo", "\u5229\u7528\u53ef\u80fd\u306a\u7a7a\u304d\u30e1\u30e2\u30ea[MB] = " + (int)(memoryInfo.availMem / 1024L / 1024L) + "." + (int)(memoryInfo.availMem / 1024L % 1024L));
		Log.v("MemoryInfo", "\u843d\u3061\u308b\u30e1\u30e2\u30ea[MB] = " + (int)(memoryInfo.threshold / 1024L / 1024L));
	}

	/**
	 * Mode 0 is standard alpha, 1 additive, 2 multiplies the destination by the source color, 3
	 * adds (1-dst)*src to dst, 4 subtracts dst from src*alpha, 5 is premultiplied alpha, 6 writes
	 * zero, and 7 writes (1-dst)*src. Unknown modes keep the previous blend function.
	 */
	public void setBlendMode(int blend_mode) {
		this.blendMode = blend_mode;
		// The equation is reset first so that only mode 4 leaves GL_FUNC_SUBTRACT in place.
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
		if(blend_mode == 0) {
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else if(blend_mode == 1) {
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		} else if(blend_mode == 2) {
			GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
		} else if(blend_mode == 4) {
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
			GLES20.glBlendEquation(GLES20.GL_FUNC_SUBTRACT);
		} else if(blend_mode == 5) {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else if(blend_mode == 3) {
			GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);
		} else if(blend_mode == 6) {
			GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ZERO);
		} else if(blend_mode == 7) {
			GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ZERO);
		}
	}

	/**
	 * width and height are zoom percentages about (x, y); 100 means no zoom.
	 */
	public void setView(float x, float y, float width, float height) {
		this.viewX = x;
		this.viewY = y;
		this.viewWidth = width;
		this.viewHeight = height;
		this.updateMatrix();
	}

	/**
	 * Deletes each cached texture, so it needs a current GL context. The typeface, size and width
	 * slots are left as they are and get overwritten when a slot is reused.
	 */
	public void clearCache() {
		for(int i = 0; i < maxEntries; ++i) {
			this.keys[i] = null;
			if(this.entries[i] != null) {
				this.entries[i].deleteTexture();
			}

			this.entries[i] = null;
		}

	}

	public void clearTextOutline() {
		// The outline colors are kept; width 0 returns new strings to the plain-text cache key.
		this.outlineWidth = 0.0F;
	}

	/**
	 * Vertex i lies on an ellipse with radii width and height around (x, y) at angle
	 * 2π(i+1)/count. For count 4 that is 90°, 180°, 270° and 360°, giving (x, y+h), (x-w, y), (x,
	 * y-h) and (x+w, y). No center vertex is added, so a fan covers the polygon starting from the
	 * first point.
	 */
	public void drawPolygon(float x, float y, float width, float height, int count, int type) {
		float[] xy = new float[count * 2];
		float[] color = new float[count * 4];
		int xyIndex = 0;
		int colorIndex = 0;

		for(int i = 0; i < count; ++i) {
			double angle = (float) (2.0F / (float) count * (float) (i + 1) * 3.141592653589793);
			xy[xyIndex++] = (float) Math.cos(angle) * width + x;
			xy[xyIndex++] = (float) Math.sin(angle) * height + y;
			color[colorIndex++] = this.color[0];
			color[colorIndex++] = this.color[1];
			color[colorIndex++] = this.color[2];
			color[colorIndex++] = this.color[3];
		}

		GLES20.glUseProgram(this.simpleProgram);
		// Each attribute gets a new buffer because count varies from call to call.
		GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.makeDynamicBuffer(xy));
		GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, this.makeDynamicBuffer(color));
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.simpleProgram, "u_MVPMatrix"), 1, false, this.mvpMatrix, 0);
		GLES20.glDrawArrays(type, 0, count);
	}

	/**
	 * When the texture records a nonzero scale, the on-screen size is divided by it, while the
	 * source rectangle stays in texels; drawBatch normalizes the texels later.
	 */
	public void drawTexturedRect(GlTexture tex, float x, float y, float width, float height, float srcX, float srcY, float srcWidth, float srcHeight) {
		if(tex != null) {
			if(tex.scale != 0.0F) {
				width /= tex.scale;
				height /= tex.scale;
			}

			GameScene.setQuad(this.vertexObj, x, y, width, height);
			GameScene.setQuad(this.texcoords, srcX, srcY, srcWidth, srcHeight);
			this.drawBatch(tex, this.vertexObj, this.texcoords, this.color, 4, GLES20.GL_TRIANGLE_FAN);
		}
	}

	/**
	 * vertices must hold 4 xy pairs; only the source rectangle is built here.
	 */
	public void drawWithTexture(GlTexture tex, float[] vertices, float srcX, float srcY, float srcWidth, float srcHeight) {
		if(tex != null) {
			GameScene.setQuad(this.texcoords, srcX, srcY, srcWidth, srcHeight);
			this.drawBatch(tex, vertices, this.texcoords, this.color, 4, GLES20.GL_TRIANGLE_FAN);
		}
	}

	/**
	 * For 4-vertex draws the texels are reordered by orientation into coPool and divided by the
	 * padded texture size (srcX 64 on a 256-wide texture becomes 0.25). Other counts pass coords
	 * through unchanged, so they must already be normalized, and orientation is ignored.
	 */
	public void drawBatch(GlTexture tex, float[] vertices, float[] coords, float[] colors, int count, int type) {
		if(tex == null) {
			return;
		}

		if(count == 4) {
			this.applyOrientation(coords, this.orientation);

			for(int i = 0; i < 4; ++i) {
				this.coPool[i * 2] /= (float) tex.getWidth2();
				this.coPool[i * 2 + 1] /= (float) tex.getHeight2();
			}
		}

		// A second texture id other than -1 selects a masked program: 2 when hasMask is true,
		// otherwise 1.
		int maskTexture = tex.getTextureId(1);
		boolean hasMask = false;
		int program;
		if(maskTexture != -1) {
			if (tex.hasMask()) {
				hasMask = true;
			}

			GLES20.glUseProgram(this.texturePrograms[hasMask ? 2 : 1]);
			// The check compares only the main texture id; the sampler uniforms are set only
			// together with a rebind.
			if (boundTextures[1] != tex.getTextureId(0)) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getTextureId(0));
				GLES20.glUniform1i(this.textureUniforms[hasMask ? 2 : 1], 0);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getTextureId(1));
				GLES20.glUniform1i(this.alphaMaskUniforms[hasMask ? 2 : 1], 1);
				boundTextures[1] = tex.getTextureId(0);
			}

			program = hasMask ? 2 : 1;
		} else {
			program = 0;
			GLES20.glUseProgram(this.texturePrograms[program]);
			if(boundTextures[0] != tex.getTextureId(0)) {
				// The unmasked path uses unit 2, so binding there never disturbs units 0 and 1,
				// and the two binding caches stay valid on their own.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getTextureId(0));
				GLES20.glUniform1i(this.textureUniforms[0], 2);
				boundTextures[0] = tex.getTextureId(0);
			}
		}

		// Quads reuse the persistent buffers, which needs vertices of 8 floats and colors of 16;
		// other counts allocate a buffer for each attribute.
		if(count == 4) {
			GLES20.glVertexAttribPointer(this.positionAttribs[program], 2, GLES20.GL_FLOAT, false, 0, this.fillPositionBuffer(vertices));
			GLES20.glVertexAttribPointer(this.texcoordAttribs[program], 2, GLES20.GL_FLOAT, false, 0, this.fillTexcoordBuffer(this.coPool));
			GLES20.glVertexAttribPointer(this.colorAttribs[program], 4, GLES20.GL_FLOAT, false, 0, this.fillColorBuffer(colors));
		} else {
			GLES20.glVertexAttribPointer(this.positionAttribs[program], 2, GLES20.GL_FLOAT, false, 0, this.makeDynamicBuffer(vertices));
			GLES20.glVertexAttribPointer(this.texcoordAttribs[program], 2, GLES20.GL_FLOAT, false, 0, this.makeDynamicBuffer(coords));
			GLES20.glVertexAttribPointer(this.colorAttribs[program], 4, GLES20.GL_FLOAT, false, 0, this.makeDynamicBuffer(colors));
		}
		// The matrix is uploaded on every draw, so changes made with setView or setOffset between
		// draws apply right away.
		GLES20.glUniformMatrix4fv(this.mvpUniforms[program], 1, false, this.mvpMatrix, 0);
		GLES20.glDrawArrays(type, 0, count);
	}

	public void drawTexture(GlTexture tex, float x, float y, float scaleX, float scaleY) {
		if(tex != null) {
			// Integer division halves the padded size before scaling, so a 128-wide texture at
			// scaleX 1 passes 64; the source covers the whole padded texture.
			GameScene.setQuad(this.vertexObj, x, y, (float)(tex.getWidth2() / 2) * scaleX, (float)(tex.getHeight2() / 2) * scaleY);
			GameScene.setQuad(this.texcoords, 0.0F, 0.0F, (float)tex.getWidth2(), (float)tex.getHeight2());
			this.drawBatch(tex, this.vertexObj, this.texcoords, this.color, 4, GLES20.GL_TRIANGLE_FAN);
		}
	}

	public float drawNumber(long val, float x, float y) {
		return this.drawDigits(this.mathText, val, x, y, this.mathText.charWidth, this.mathText.charAdvance);
	}

	/**
	 * Digits are drawn from the right. For 407 with advance 10: 7 at x+20, 0 at x+10, 4 at x, each
	 * sampled at digit*charW in the strip. The return value is x+30, just past the last digit.
	 */
	public float drawDigits(GlTexture tex, long val, float x, float y, int charW, int charAdvance) {
		int length = String.valueOf(val).length();

		for(this.digitsNum = 0; this.digitsNum < length; ++this.digitsNum) {
			this.drawTexturedRect(tex, x + (float)(charAdvance * (length - this.digitsNum - 1)), y, (float) charW, (float)tex.getHeight2(), (float)(val % 10L * charW), 0.0F, (float) charW, (float)tex.getHeight2());
			val /= 10L;
		}

		return x + (float)(length * charAdvance);
	}

	/**
	 * Flat color for every vertex. With count 4, points must hold 8 floats for the persistent
	 * position buffer.
	 */
	public void drawVertices(float[] points, int count, int type) {
		float[] colors = new float[count * 4];

		for(int i = 0; i < count; ++i) {
			colors[i * 4 + 0] = this.color[0];
			colors[i * 4 + 1] = this.color[1];
			colors[i * 4 + 2] = this.color[2];
			colors[i * 4 + 3] = this.color[3];
		}

		GLES20.glUseProgram(this.simpleProgram);
		if(count == 4) {
			GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.fillPositionBuffer(points));
			GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, this.fillColorBuffer(colors));
		} else {
			GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.makeDynamicBuffer(points));
			GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, this.makeDynamicBuffer(colors));
		}

		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.simpleProgram, "u_MVPMatrix"), 1, false, this.mvpMatrix, 0);
		GLES20.glDrawArrays(type, 0, count);
	}

	public void drawRect(float x, float y, float width, float height) {
		this.drawRectMode(x, y, width, height, GLES20.GL_LINE_LOOP, this.mvpMatrix);
	}

	/**
	 * The corners go around the perimeter, so the same four points serve both GL_LINE_LOOP and
	 * GL_TRIANGLE_FAN; the full 16-float color array supplies one color per corner.
	 */
	public void drawRectMode(float x, float y, float width, float height, int type, float[] mat) {
		this.vertexObj[0] = x;
		this.vertexObj[1] = y;
		this.vertexObj[2] = x;
		this.vertexObj[3] = y + height;
		this.vertexObj[4] = x + width;
		this.vertexObj[5] = y + height;
		this.vertexObj[6] = x + width;
		this.vertexObj[7] = y;
		GLES20.glUseProgram(this.simpleProgram);
		GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.fillPositionBuffer(this.vertexObj));
		GLES20.glVertexAttribPointer(this.colorLocation, 4, GLES20.GL_FLOAT, false, 0, this.fillColorBuffer(this.color));
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.simpleProgram, "u_MVPMatrix"), 1, false, mat, 0);
		GLES20.glDrawArrays(type, 0, 4);
	}

	/**
	 * Uses the default font and left alignment, and returns the x just past the text.
	 */
	public float drawString(String name, float x, float y) {
		return name == null ? 0.0F : this.drawTextAdvance(name, x, y, 0, null);
	}

	public float drawStringAligned(String name, float x, float y, int type) {
		return this.drawTextAdvance(name, x, y, type, (String)null);
	}

	/**
	 * Align 0 returns x plus the text width. Align 1 centers on x and returns the right edge, x
	 * plus half the width. Any other value draws nothing and returns 0. When the cache is full it
	 * is cleared and the call repeats once, which then finds slot 0 free.
	 */
	public float drawTextAdvance(String name, float x, float y, int align, String font) {
		if(name != null && name.length() != 0) {
			int i = this.findOrCreateEntry(name, font);
			if(i >= maxEntries) {
				this.clearCache();
				return this.drawTextAdvance(name, x, y, align, font);
			} else if(align == 0) {
				this.drawTextLeft(this.entries[i], x, y);
				x += (float)this.entries[i].getSize().width;
			} else {
				if(align != 1) {
					return 0.0F;
				}

				this.drawTextCentered(this.entries[i], x, y);
				x += (float)(this.entries[i].getSize().width / 2);
			}
			return x;
		} else {
			return x;
		}
	}

	public void drawTextLeft(GlTexture tex, float x, float y) {
		if(tex != null) {
			// The last 5 texel rows are left out of both the source and the destination height.
			this.drawTexturedRect(tex, x, y, (float) tex.getWidth2(), (float)(tex.getHeight2() - 5), 0.0F, 0.0F, (float) tex.getWidth2(), (float)(tex.getHeight2() - 5));
		}
	}

	public void drawTextCentered(GlTexture tex, float x, float y) {
		if(tex != null) {
			// The shift uses half of getSize().width with integer division, not the padded width
			// that is drawn.
			this.drawTexturedRect(tex, x - (float)(tex.getSize().width / 2), y, (float) tex.getWidth2(), (float)(tex.getHeight2() - 5), 0.0F, 0.0F, (float) tex.getWidth2(), (float)(tex.getHeight2() - 5));
		}
	}

	public void drawFilledCircle(float x, float y, float width, float height, int count) {
		// More segments give a smoother outline; the shape is an ellipse when width and height
		// differ.
		this.drawPolygon(x, y, width, height, count, GLES20.GL_TRIANGLE_FAN);
	}

	public void drawTriangleFan(float[] points, int count) {
		this.drawVertices(points, count, GLES20.GL_TRIANGLE_FAN);
	}

	public void drawFilledRect(float x, float y, float width, float height) {
		this.drawRectMode(x, y, width, height, GLES20.GL_TRIANGLE_FAN, this.mvpMatrix);
	}

	/**
	 * The unit projection with y downward covers the whole viewport whatever the view or offset.
	 * The current color is left set to the given values afterwards.
	 */
	public void drawScreenRect(float r, float g, float b, float a) {
		Matrix.orthoM(this.screenMatrix, 0, 0.0F, 1.0F, 1.0F,	0.0F, -1.0F, 1.0F);
		this.setColor(r, g, b, a);
		this.drawRectMode(0.0F, 0.0F, 1.0F, 1.0F, GLES20.GL_TRIANGLE_FAN, this.screenMatrix);
	}

	public float measureHeight(String name, String font) {
		// Both branches give fontSize, since measureString reports the font size as the height.
		return name == null ? (float)this.fontSize : (float)this.measureString(name, this.fontSize, this.scale, this.getTypeface(font)).height;
	}
}
