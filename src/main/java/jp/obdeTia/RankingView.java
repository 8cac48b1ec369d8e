/*
 * Runs an online leaderboard screen and a set of collectible rank cards for a game drawn by its
 * own GL renderer. openRanking fetches one slot's top entries over HTTP. drawRanking paints the
 * framed background each GL frame, while buildRankingList and addOverlayViews put a scrolling
 * ListView, ad rows and arrow and back buttons over it on the UI thread; refreshState,
 * pageChanging and closeRequested pass work between the two threads. When a fetched rank falls in
 * a top-percentage tier, awardRankCard saves a card record and starts an award animation that
 * update advances and drawCards paints, next to a board of earned cards the player can tap to view
 * or share. init must run before the ranking and drawing methods, since it wires the shared
 * renderer, helper and ad objects and allocates the per-slot arrays.
 */
package jp.obdeTia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.AdSettings;
import common.EffectPlayer;
import common.Logger;

/**
 * One object holds two groups of state keyed by the same slot numbers: the per-slot ranking data
 * (myRankings, hiScores, listFrames, listRows and the fetch flags) and the per-slot card data
 * (cardRanks, cardScores, cardTextures, cardTransforms).
 */
public class RankingView
{
	/**
	 * Source rectangles as x, y, width, height in texture pixels. Entry 0 is the card face, used
	 * both in the card drawables and in the effect texture; entry 6 is the sparkle sprite and
	 * entry 7 the ray sprite. This class reads only entries 0, 6 and 7.
	 */
	public static final int[][] selectCardRect = { { 1, 1, 494, 317 }, new int[0], new int[0], new int[0], new int[0], new int[0],
			{ 1, 388, 70, 68 }, { 1, 319, 489, 68 } };
	/**
	 * Regions of the ranking sprite sheet, stored at twice canvas scale, which is why the draw
	 * helpers halve them. Entry 0 is the header tile, entries 1 to 5 are background stripes chosen
	 * by how many ad rows lie above, entry 5 is also the edge strip at the screen top and bottom
	 * and around ad rows, and entry 6 supplies the panel width used to centre ad-row strips in
	 * landscape.
	 */
	private static final int[][][] rankingLayouts = { { { 2, 2, 252, 58 }, { 2, 63, 252, 58 }, { 2, 124, 252, 58 },
			{ 257, 2, 252, 58 }, { 257, 63, 252, 58 }, { 257, 124, 252, 46 }, { 1, 184, 480, 195 }, { 1, 380, 367, 28 } } };

	private boolean resumeMusicOnClose;
	private int[] myRankings;
	public long[] hiScores;
	public long[] loadedHiScores;
	private int[] allUserNums;
	/**
	 * Frames drawn since the screen opened. At 0 the unlock count is recomputed, and frames 1 to 3
	 * show only black while the overlay views are built.
	 */
	private int openFrame;
	/**
	 * Slot shown now; the arrow buttons change it through pageChanging.
	 */
	private int currentSlot;
	/**
	 * Slot opened from outside. Closing checks its rank for a card even after the player has paged
	 * to other slots.
	 */
	private int openedSlot;
	/**
	 * Number of cardOrder positions reachable by paging: one past the highest position whose slot
	 * has a positive high score.
	 */
	private int unlockedCount;
	private FrameLayout[] listFrames;
	private AppContext appCtx;
	private FrameLayout backButtonFrame;
	private AdSettings config;
	/**
	 * List scroll in canvas units, zero or negative. The list's scroll listener writes it on the
	 * UI thread and drawRanking reads it each GL frame so the painted frames follow the rows.
	 */
	private float scrollOffset;
	SystemHelper helper;
	/**
	 * Ad rows in the current list, at most four (the length of adRowPositions); zeroed by
	 * clearLayouts.
	 */
	private int adRowCount;
	private GLRenderer renderer;
	/**
	 * Per slot, the entry count that the last ad row follows: 100, or the entry count when more
	 * than 100 came back.
	 */
	private int[] rowLimits;
	private GameScene gameScene;
	private EffectPlayer effectPlayer;
	private SceneBase adController;
	/**
	 * Per slot, the list model from buildRankingList: header at 0, ad rows at adRowPositions, rank
	 * entries everywhere else.
	 */
	private RankingList[][] listRows;
	/**
	 * Parsed server entries, up to 110 per slot, reallocated for all slots on every full open that
	 * fetches.
	 */
	private RankEntry[][] rankEntries;
	/**
	 * Frame counter for the card animations and blinking text. It restarts when a card is awarded,
	 * viewed or closed.
	 */
	public int frameTick;
	private int[] entryCounts;
	/**
	 * Fetch status per slot. Loaded means a complete parse, loading blocks a second request for
	 * the same slot, and failed shows the error panel once loading has ended.
	 */
	private boolean[] rankingLoaded;
	private boolean[] rankingLoading;
	private boolean[] rankingFailed;
	/**
	 * Scratch quad reused by the board cards, rays and shrink animation: left x at 0 and 2, top y
	 * at 1 and 7, right x at 4 and 6, bottom y at 3 and 5, rewritten before each draw.
	 */
	float[] vertices = new float[8];
	/**
	 * Texture of the r000 drawable. It is loaded on the first award and deleted when a card
	 * closes. Its face region draws the glow, and it also holds the sparkle and ray sprites.
	 */
	GlTexture effectTexture = null;
	public int myRankState = -1;
	Sparkle[] sparkles = new Sparkle[10];
	Ray[] rays = new Ray[30];
	/**
	 * -1 idle, 1 award animation, 2 awarded card shrinking back to the board, 3 viewing a board
	 * card.
	 */
	public int cardState = -1;
	/**
	 * Slot of the card being awarded or waiting for its award check; -1 when none.
	 */
	int newCardSlot = -1;
	public int viewingSlot = -1;
	/**
	 * Raised on a press while a card overlay is open, and cleared once update has hit-tested that
	 * press.
	 */
	boolean touched = false;
	AppContext.Point touchDown = new AppContext.Point(0.0F, 0.0F);
	/**
	 * touchUp starts at -999 so the board-tap distance test in update fails until a real release
	 * arrives; update resets it to -999 after each test.
	 */
	AppContext.Point touchUp = new AppContext.Point(-999.0F, -999.0F);
	public boolean cardsVisible = false;
	public boolean musicPaused = false;
	/**
	 * Tells update to run awardRankCard for newCardSlot on its next call.
	 */
	boolean checkPending = false;
	int rankSoundId = -1;
	/**
	 * Press feedback for the card buttons: index 0 for the first share target and 2 for the
	 * second. A nonzero value greys the button until update counts it back to 0.
	 */
	private int[] buttonTimers = { 0, 0, 0 };
	String shareMessage = null;
	public int viewCount = 0;
	public int alertStat = 0;
	int openDelay = -1;
	/**
	 * Last rank as a percentage of all users, or 100 when none could be computed; registerRank
	 * returns it.
	 */
	private float rankPercent = 100.0F;
	private GlTexture[] rankingListLayer = new GlTexture[2];
	/**
	 * -1 or +1 from the last arrow press, added to the current cardOrder position.
	 */
	private int arrowDirection = 0;
	/**
	 * 1 while an arrow press waits for drawRanking. Further presses are ignored until it is
	 * cleared.
	 */
	private int pageChanging = 0;
	private BaseAdapter adapter = null;
	private ImageView backgroundImage = null;
	/**
	 * Placeholder art for ad rows when ads are hidden or disabled. It moves from row to row,
	 * because a view can have only one parent.
	 */
	private ImageView bannerImage = null;
	private FrameLayout[] arrowButtons = new FrameLayout[2];
	/**
	 * List positions of the ad rows. buildRankingList rewrites the last one for each list so that
	 * it follows every entry row.
	 */
	private int[] adRowPositions = { 11, 32, 53, 104 };
	private int[] adLayerIds = new int[4];
	/**
	 * 0 idle, 1 list needs rebuilding, 2 rebuild posted to the UI thread; drawRanking paints black
	 * while it is 2.
	 */
	private int refreshState = 0;
	int spareCount = 0;
	/**
	 * Frames since the name dialog was last opened. It starts at 100 so the first tap opens it at
	 * once; later taps need 30 frames.
	 */
	private int nameDialogTimer = 100;
	/**
	 * Name before the last dialog opened. update compares it with the current name to know when
	 * card images must be redrawn.
	 */
	private String nameBeforeEdit = null;
	public boolean sendStat = false;
	/**
	 * Time of the last openRanking call, used for the ten-minute cache test.
	 */
	private long lastLoadTime = 0L;
	public GlTexture[] cardTextures;
	float[][] cardTransforms;
	public int[] cardRanks;
	/**
	 * pendingRanks and pendingUserNums hold the rank and user count waiting for the award check in
	 * update; -1 after a failed or finished check.
	 */
	int[] pendingRanks;
	long[] cardScores;
	int[] pendingUserNums;

	/**
	 * Allocates only the per-card arrays, sized by cardTotal; init must still be called for
	 * everything that touches the context.
	 */
	public RankingView(AdSettings conf)
	{
		int total = conf.cardTotal;
		cardTextures = new GlTexture[total];
		cardTransforms = new float[total][3];
		int count = conf.cardTotal;
		cardRanks = new int[count];
		pendingRanks = new int[count];
		cardScores = new long[count];
		pendingUserNums = new int[count];
	}

	/**
	 * Runs on the GL thread once the back button has raised closeRequested. Sprites are released
	 * here, and view teardown is posted to the UI thread.
	 */
	private void closeRanking()
	{
		effectPlayer.play(gameScene.selectSound);
		adController.updateBanners();
		appCtx.adController.setAdIconsSuspended(false);
		renderer.clearCache();
		gameScene.releaseSprites(rankingListLayer);
		// When the opened slot has a real rank and user count, a card check is queued instead, and
		// the music and ad resumption below are skipped on this path.
		int rank = myRankings[openedSlot];
		int userNum;
		if (rank >= 0 && (userNum = allUserNums[openedSlot]) > 0) {
			setPendingRank(rank, userNum, hiScores[openedSlot], openedSlot, resumeMusicOnClose);
		} else {
			if (resumeMusicOnClose) {
				appCtx.bgm.resume();
			}
			if (adController.adStopped) {
				// resumeAds runs on its own thread rather than the calling GL thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						adController.resumeAds();
					}
				}).start();
			}
			appCtx.adController.showAllBanners();
		}
		// Views may only change on the UI thread, so teardown and the rankingScene reset are
		// posted. A fetch reply that arrives after this reset is dropped by onSuccess.
		appCtx.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearLayouts();
				gameScene.rankingScene = false;
			}
		});
		renderer.fontSize = 20;
	}

	/**
	 * Must run on the UI thread. A layerOffset of -1 puts banner 0 back by vertical alignment with
	 * defaultLayerOffset; any other value is used directly as its Y.
	 */
	private void clearLayouts()
	{
		AdSettings settings = config;
		float layerOffset = settings.layerOffset;
		if (layerOffset == -1.0F) {
			adController.setBannerVerticalAlign(0, settings.defaultLayerOffset);
		} else {
			adController.setBannerY(0, layerOffset);
		}
		// Deletes the banners that buildRankingList created for ad rows (ids 100 and up);
		// adRowCount is zeroed only at the end so this loop still sees it.
		for (int i = 0; i < adRowCount; i++) {
			adController.deleteBanner(adLayerIds[i]);
		}
		// Every slot's list frame is detached and dropped, not just the current one, so the next
		// open builds fresh frames.
		for (int i = 0; i < listFrames.length; i++)
		{
			if (listFrames[i] != null)
			{
				listFrames[i].removeAllViews();
				if (listFrames[i].getParent() != null)
					((FrameLayout) listFrames[i].getParent()).removeView(listFrames[i]);
				listFrames[i] = null;
				adapter = null;
			}
			if (listRows[i] != null)
			{
				listRows[i] = null;
			}
		}
		if (backgroundImage != null)
		{
			appCtx.rootLayout.removeView(backgroundImage);
			backgroundImage = null;
		}
		for (int i = 0; i < 2; i++)
		{
			if (arrowButtons[i] != null)
			{
				// Both images were started with endlessly repeating scale animations, so these are
				// cleared before the views are removed.
				arrowButtons[i].getChildAt(0).clearAnimation();
				arrowButtons[i].getChildAt(1).clearAnimation();
				arrowButtons[i].removeAllViews();
				appCtx.rootLayout.removeView(arrowButtons[i]);
				arrowButtons[i] = null;
			}
		}
		if (backButtonFrame != null) {
			backButtonFrame.removeAllViews();
			appCtx.rootLayout.removeView(backButtonFrame);
			backButtonFrame = null;
		}
		adRowCount = 0;
		scrollOffset = 0.0F;
		arrowDirection = 0;
	}

	/**
	 * Draws a layout region at half its sheet height, because regions are stored at twice canvas
	 * scale. Nothing is drawn while that layer's texture is null.
	 */
	private void drawCardFrame(int listIndex, int index, float x, float y, float width)
	{
		GlTexture texture = rankingListLayer[listIndex];
		if (texture != null)
		{
			int[] rect = rankingLayouts[listIndex][index];
			renderer.drawTexturedRect(texture, x, y, width, rect[3] / 2, rect[0], rect[1], rect[2], rect[3]);
		}
	}

	/**
	 * Same as drawCardFrame, but the caller gives the on-screen height, so a region can be
	 * stretched vertically.
	 */
	private void drawStretchedFrame(int listIndex, int index, float x, float y, float width, float height)
	{
		GlTexture texture = rankingListLayer[listIndex];
		if (texture != null)
		{
			int[] rect = rankingLayouts[listIndex][index];
			renderer.drawTexturedRect(texture, x, y, width, height, rect[0], rect[1], rect[2], rect[3]);
		}
	}

	/**
	 * Resets the slot to no card first, so a missing or invalid record leaves rank and score at -1
	 * and makeTextures skips the slot.
	 */
	private void loadSavedRank(int index)
	{
		cardRanks[index] = -1;
		cardScores[index] = -1L;
		// move records saved without the prefix over to the prefixed keys once
		if ((config.prefix.equals(config.legacyPrefix) || config.legacyPrefix.length() == 0)
				&& helper.getPrefInt(config.prefix, "checkGKoldDataToNew" + index) != 1)
		{
			// The numeric score is copied first, and a string score, if present, overwrites it.
			// The flag below marks the slot as migrated even when no old record was found.
			Number oldRank = helper.readNumberRecord("rcR" + index);
			if (oldRank != null) { helper.writeIntFile(config.prefix + "rcR" + index, oldRank.intValue()); }
			Number oldScore = helper.readNumberRecord("rcS" + index);
			if (oldScore != null) { helper.writeStringFile(config.prefix + "rcS" + index, "" + oldScore.intValue()); }
			String oldScoreText = helper.readStringRecord("rcS" + index + "_string");
			if (oldScoreText != null) { helper.writeStringFile(config.prefix + "rcS" + index, oldScoreText); }
			helper.putPrefInt(config.prefix, "checkGKoldDataToNew" + index, 1);
		}
		// A card counts only when the rank is non-negative and the score parses as a non-negative
		// long; otherwise both stay -1.
		Number rank = helper.readNumberRecord(config.prefix + "rcR" + index);
		String score = helper.readStringRecord(config.prefix + "rcS" + index);
		if (rank != null && rank.intValue() >= 0 && score != null && GameScene.isLong(score) && Long.parseLong(score) >= 0L)
		{
			cardRanks[index] = rank.intValue();
			cardScores[index] = Long.parseLong(score);
		}
	}

	/**
	 * Returns true only when a new card record was saved and its animation started. It also leaves
	 * rankPercent at the computed percentage, or at 100 when the rank or user count is not
	 * positive.
	 */
	private boolean awardRankCard(int rank, int userNum, long score, int index)
	{
		rankPercent = 100.0F;
		if (rank > 0 && userNum > 0)
		{
			// Example: rank 3 of 200 users gives 1.5, which fails tiers 0 to 3 and lands in tier 4
			// (5 >= 1.5 > 1); rank 1 of 2000 gives 0.05 and tier 6. A value equal to a border
			// joins the tier that border caps, so exactly 30 is tier 1, and anything above 50
			// finds no tier.
			float ratio = rank * 100.0F / userNum;
			// card tiers: top 50%, 30%, 15%, 10%, 5%, 1%, 0.1%
			float[] borders = { 50.0F, 30.0F, 15.0F, 10.0F, 5.0F, 1.0F, 0.1F, 0.0F };
			int cardRank = -1;
			for (int i = 0; i < 7; i++)
			{
				if (ratio <= borders[i] && borders[i + 1] < ratio) {
					cardRank = i;
					break;
				}
			}
			rankPercent = ratio;
			if (cardRank >= 0)
			{
				if (cardRank > 6) cardRank = 6;
				// A saved card of a higher tier blocks the award. An equal tier does not, which
				// leaves the decision to the score check below.
				Number savedRank = helper.readNumberRecord(config.prefix + "rcR" + index);
				if (savedRank != null && savedRank.intValue() > cardRank)
				{
					System.out.println("cardRank cardRank " + savedRank.intValue());
					if (!AdSettings.debugMode) { return false; }
				}
				// A saved score equal to or above the new one also blocks it, so reaching the same
				// tier again needs a better score. In debug mode both checks only log.
				String savedScore = helper.readStringRecord(config.prefix + "rcS" + index);
				if (savedScore != null && GameScene.isLong(savedScore) && Long.parseLong(savedScore) >= score)
				{
					System.out.println("cardRank cardRank " + Long.parseLong(savedScore));
					if (!AdSettings.debugMode) { return false; }
				}
				// The records are written before the animation starts, so the card is already
				// saved when it plays.
				helper.writeIntFile(config.prefix + "rcR" + index, cardRank);
				helper.writeStringFile(config.prefix + "rcS" + index, "" + score);
				// frameTick restarts so sparkle spawning and the glow pulse count from the award.
				frameTick = 0;
				cardRanks[index] = cardRank;
				cardState = 1;
				// All sparkles start inactive (life -1); update activates one every few frames.
				for (int i = 0; i < sparkles.length; i++) {
					sparkles[i] = new Sparkle();
					sparkles[i].life = -1;
				}
				for (int i = 0; i < rays.length; i++) {
					rays[i] = new Ray();
					// Each ray gets a turn speed, a direction of +1 or -1 in correction, a start
					// angle in degrees, a base alpha, and width and height factors; update turns
					// it by speed times correction times 0.01 degrees per frame.
					rays[i].speed = helper.randomBelow(10);
					rays[i].correction = 1 - helper.randomBelow(2) * 2;
					rays[i].angle = helper.randomBelow(360);
					rays[i].alpha = helper.randomBelow(65) + 20;
					rays[i].widthScale = (helper.randomBelow(20) + 60.0F) / 100.0F;
					rays[i].heightScale = (helper.randomBelow(100) + 30.0F) / 100.0F;
				}
				// Indexes by newCardSlot rather than index. Both callers pass newCardSlot as
				// index, and setPendingRank has already stored this score in cardScores.
				Bitmap bitmap = makeCardBitmap(cardScores[newCardSlot], cardRanks[newCardSlot], newCardSlot);
				Context context = appCtx.activity.getApplicationContext();
				// The effect texture is shared by the glow, ray and sparkle draws. It is loaded
				// once and kept until closeCard deletes it.
				if (effectTexture == null) { effectTexture = new GlTexture(renderer, context, "r000"); }
				cardTextures[newCardSlot] = new GlTexture(renderer, bitmap);
				if (rankSoundId != -1) {
					appCtx.effectPlayer.play(rankSoundId);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Renders a card of the selectCardRect[0] size: the face cropped from the tier's drawable,
	 * then the title, the player name, and the card name with the score. Rendering any card also
	 * switches the rank-card tips off for good by storing -1.
	 */
	private Bitmap makeCardBitmap(long score, int rank, int slot)
	{
		if (alertStat >= 0) {
			alertStat = -1;
			helper.putPrefInt("game_count", "rankCardDiscAlertStat", -1);
		}
		BitmapFactory.Options option = new BitmapFactory.Options();
		// inScaled false keeps the drawable at its pixel size, so selectCardRect[0] crops the same
		// area at any screen density.
		option.inScaled = false;
		Context context = appCtx.activity.getApplicationContext();

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				context.getResources().getIdentifier("r00" + rank, "drawable", context.getPackageName()), option);

		int[] rect = selectCardRect[0];
		int left = rect[0] / 1;
		int top = rect[1] / 1;
		int width = rect[2] / 1;
		int height = rect[3] / 1;
		Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(card);
		System.out.println("cardRank:" + rank + "  bitmap:" + bitmap);
		canvas.drawBitmap(bitmap, new Rect(left, top, left + width, top + height), new Rect(0, 0, width, height), null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(renderer.getTypeface(null));
		paint.setARGB(255, 255, 0, 0);
		String[] texts = new String[3];
		texts[0] = "" + (AppContext.isJapanese ? config.titleJp : config.titleEn) + "";
		texts[1] = "" + (appCtx.userName.equals("") ? " " : "Name:" + appCtx.userName);
		// cardNames row 0 is used for Japanese and row 1 otherwise, indexed by slot.
		texts[2] = config.cardNames[!AppContext.isJapanese ? 1 : 0][slot] + ":" + score;
		paint.setTextSize(renderer.scale * 7);
		float textWidth = paint.measureText(texts[2]);
		float textHeight = paint.descent() - paint.ascent();
		// Points are the top-left corners of the three lines. The third line is placed so its box
		// ends at (470, 310): text 100 wide and 20 high starts at (370, 290).
		AppContext.Point[] points = { AppContext.makePoint(154, 170), AppContext.makePoint(164, 215),
				AppContext.makePoint(470 - textWidth, 310 - textHeight) };
		// Per tier and per line, 1 swaps to white text over a black shadow. Tier 4 swaps all
		// lines, tier 5 only the score line, and tier 6 all lines.
		int[][] inverted = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 } };
		// Offsets to the eight neighbours and the centre, multiplied by half a pixel in the glow
		// pass.
		int[][] outline = { { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 0, 0 } };
		for (int i = 0; i < 3; i++)
		{
			// the top card gets an extra glow around each line
			for (int j = 0; j < 9 && rank == 6; j++)
			{
				if (inverted[rank][i] == 0) paint.setARGB(153, 255, 0, 0); else paint.setARGB(255, 0, 0, 0);
				canvas.drawText(texts[i], points[i].x + outline[j][0] * 0.5F,
						points[i].y + outline[j][1] * 0.5F + (int) -paint.ascent(), paint);
			}
			// Each line is drawn twice: a shadow one pixel down and right, then the text on top.
			// The inverted table chooses between the two colour pairs.
			if (inverted[rank][i] == 0)
			{
				if (rank != 6) paint.setARGB(255, 255, 255, 255);
				else           paint.setARGB(255, 255, 0, 0);
			} else {
				paint.setARGB(255, 0, 0, 0);
			}
			// Adding -ascent moves from the line's top-left point down to its baseline.
			canvas.drawText(texts[i], points[i].x + 1.0F, points[i].y + 1.0F + (int) -paint.ascent(), paint);

			if (inverted[rank][i] == 0) {
				if (rank != 6) paint.setARGB(255, 0, 0, 0);
				else           paint.setARGB(255, 255, 255, 0);
			} else {
				paint.setARGB(255, 255, 255, 255);
			}
			canvas.drawText(texts[i], points[i].x, points[i].y + (int) -paint.ascent(), paint);
		}
		// The decoded drawable is only needed for the crop, so it is recycled once copied.
		if (bitmap != null)
			bitmap.recycle();
		return card;
	}

	/**
	 * Builds the overlay views on the UI thread: background art, two pulsing arrow buttons and a
	 * back button. They are sized from renderer.scale and placed inside the part of the window
	 * that the canvas covers.
	 */
	private void addOverlayViews()
	{
		// left and right are the window x of the canvas edges: with a 1080 window, a 320 canvas
		// and scale 3, the canvas spans 960 pixels, from 60 to 1020.
		int left = (int) (AppContext.windowWidth - AppContext.canvasWidth * renderer.scale) / 2;
		int right = (int) (AppContext.windowWidth + AppContext.canvasWidth * renderer.scale) / 2;
		float density = appCtx.density;
		float scale = appCtx.renderer.scale / density;
		Context context = appCtx.activity.getApplicationContext();

		backgroundImage = new ImageView(appCtx.activity);
		int identifier = context.getResources().getIdentifier("ad_back", "drawable", context.getPackageName());
		backgroundImage.setImageResource(identifier);
		backgroundImage.setPadding((int) (AppContext.windowWidth - 480.0F * renderer.scale) / 2,
				(int) (((appCtx.landscape ? -44 : -16) + 80) * renderer.scale + renderer.viewportY), 0, 0);
		backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
		Matrix matrix = new Matrix();
		// Art is stored at twice canvas scale, and the drawable arrives already density-scaled, so
		// the matrix halves and divides by density to end at renderer.scale pixels per canvas
		// unit.
		matrix.preScale(appCtx.renderer.scale * 0.5F / appCtx.density, appCtx.renderer.scale * 0.5F / appCtx.density);
		backgroundImage.setImageMatrix(matrix);
		appCtx.rootLayout.addView(backgroundImage);
		// bannerImage is prepared here but not attached; the list adapter puts it into ad rows
		// when ads are not shown.
		bannerImage = new ImageView(appCtx.activity);
		identifier = context.getResources().getIdentifier("ad_back2", "drawable", context.getPackageName());
		bannerImage.setImageResource(identifier);
		bannerImage.setLayoutParams(
				new FrameLayout.LayoutParams((int) (960.0F * renderer.scale / 2.0F), (int) (renderer.scale * 106.0F / 2.0F)));
		bannerImage.setPadding((int) ((AppContext.canvasWidth / 2.0F - 240.0F) * renderer.scale), 0, 0, 0);
		bannerImage.setScaleType(ImageView.ScaleType.MATRIX);
		Matrix matrix2 = new Matrix();
		matrix2.preScale(appCtx.renderer.scale * 0.5F / appCtx.density, appCtx.renderer.scale * 0.5F / appCtx.density);
		bannerImage.setImageMatrix(matrix2);

		for (int i = 0; i < 2; i++) {
			// a is the pulse scale: 0.4 of scale over density, or 0.28 on tablets. The top padding
			// subtracts 57 dp times (1 - a), 57 dp being the pivot height of the animation below.
			float a = 0.4F * scale; if (appCtx.isTablet) a = scale * 0.28F;
			arrowButtons[i] = new FrameLayout(context);
			float top = appCtx.landscape ? 160 : 220;
			if (i == 0)
			{
				arrowButtons[i].setPadding(left, (int) (top * renderer.scale - density * 57.0F * (1.0F - a)) + renderer.viewportY, 0, 0);
			} else {
				arrowButtons[i].setPadding((int) (right - 109.0F * density),
						(int) (top * renderer.scale - density * 57.0F * (1.0F - a)) + renderer.viewportY, 0, 0);
			}
			ImageView imageV2 = new ImageView(appCtx.activity);
			identifier = context.getResources().getIdentifier("ad_pr", "drawable", context.getPackageName());
			imageV2.setImageResource(identifier);
			imageV2.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageV2.setPadding((int) ((i == 0 ? 10 : 30) * density), (int) (84.0F * density), 0, 0);
			AppContext.setViewAlpha(imageV2, 170);
			ImageView imageV = new ImageView(appCtx.activity);
			identifier = context.getResources().getIdentifier("ad_button" + (i == 0 ? "" : "2"), "drawable", context.getPackageName());
			imageV.setImageResource(identifier);
			imageV.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			AppContext.setViewAlpha(imageV, 170);
			arrowButtons[i].addView(imageV);
			arrowButtons[i].addView(imageV2);
			appCtx.rootLayout.addView(arrowButtons[i]);
			// One animation instance pulses both images between 0.8a and a around a pivot at the
			// outer edge, reversing every 800 ms without end.
			ScaleAnimation scaleAnim = new ScaleAnimation(
					a * 0.8F, a * 1.0F,
					a * 0.8F, a * 1.0F,
					(i == 0 ? 0 : 109) * density, density * 57.0F);
			scaleAnim.setDuration(800L);
			scaleAnim.setRepeatMode(Animation.REVERSE);
			scaleAnim.setRepeatCount(Animation.INFINITE);
			imageV.startAnimation(scaleAnim);
			imageV2.startAnimation(scaleAnim);
			// offset is -1 for the left button and +1 for the right one.
			final int offset = i * 2 - 1;
			imageV.setClickable(true);
			imageV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (appCtx.config.adsDisabled) return;
					if (pageChanging != 0) return;
					int slot = currentSlot;
					arrowDirection = offset;
					int nextSlot;
					// cardOrder is read with the slot to get its position, then with the shifted
					// position to get the neighbouring slot. -1 means the move would leave the
					// array.
					if (config.cardOrder[slot] + arrowDirection >= 0 && config.cardOrder[slot] + arrowDirection < config.cardOrder.length)
						nextSlot = config.cardOrder[config.cardOrder[slot] + arrowDirection];
					else nextSlot = -1;

					Logger.trace("nextNo,tmpGKcardNum", slot, arrowDirection, nextSlot, unlockedCount);
					// Pages only to an unlocked position, and the GL thread performs the switch
					// once it sees pageChanging. At an end or a locked neighbour, the button opens
					// a wall ad instead when one is available.
					if (nextSlot >= 0 && config.cardOrder[nextSlot] < unlockedCount)
					{
						// The current list is emptied at once, so its rows are gone before the
						// next slot's list is built.
						if (listFrames[slot] != null) listFrames[slot].removeAllViews();
						updateArrows(nextSlot);
						pageChanging = 1;
						effectPlayer.play(gameScene.selectSound);
					} else if (adController.hasWallAd()) {
						adController.showWallAd();
						effectPlayer.play(gameScene.selectSound);
					}
				}
			});
		}
		Logger.trace("global.g.i_to_a_scale", appCtx.renderer.scale, appCtx.density);
		float a = scale * 0.6F;
		backButtonFrame = new FrameLayout(appCtx.activity);
		float pivot = density * 27.0F;
		float shift = (1.0F - a) * pivot;
		backButtonFrame.setPadding((int) (-54.0F * density + shift) + right, (int) (renderer.scale * 5.0F - shift + renderer.viewportY), 0, 0);
		ImageView imageV5 = new ImageView(appCtx.activity);
		identifier = context.getResources().getIdentifier("ad_backbutton", "drawable", context.getPackageName());
		imageV5.setImageResource(identifier);
		AppContext.setViewAlpha(imageV5, 200);
		imageV5.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ScaleAnimation scaleAnim2 = new ScaleAnimation(
				a * 0.8F, a * 1.0F,
				a * 0.8F, a * 1.0F,
				pivot, pivot);
		scaleAnim2.setDuration(800L);
		scaleAnim2.setRepeatMode(Animation.REVERSE);
		scaleAnim2.setRepeatCount(Animation.INFINITE);
		imageV5.startAnimation(scaleAnim2);
		backButtonFrame.addView(imageV5);
		appCtx.rootLayout.addView(backButtonFrame);
		imageV5.setClickable(true);
		// The back button only raises closeRequested. drawRanking sees it on its next frame and
		// closes on the GL thread.
		imageV5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gameScene.closeRequested = true;
			}
		});
		// Puts the overlays above any list frame added earlier, and sets the arrows for the
		// current slot.
		bringOverlaysToFront();
		updateArrows(currentSlot);
	}

	/**
	 * A rebuilt list frame can end up above the overlays, so they are brought forward again
	 * whenever all of them exist.
	 */
	private void refreshRankingList()
	{
		buildRankingList();
		if (backgroundImage != null && backButtonFrame != null && arrowButtons[0] != null && arrowButtons[1] != null) {
			bringOverlaysToFront();
			updateArrows(currentSlot);
		}
	}

	/**
	 * Builds the list model and ListView for currentSlot on the UI thread. It relies on
	 * openRanking having filled rankEntries and entryCounts for that slot.
	 */
	private void buildRankingList()
	{
		final int idx = currentSlot;
		final Context context = appCtx.activity;
		adRowCount = 0;
		// The last ad row goes after every entry row: with rowLimits 100 and four positions it
		// sits at 104, the final row of a 100-entry list.
		adRowPositions[adRowPositions.length - 1] = rowLimits[idx] + adRowPositions.length;
		// An ad row counts if its position fits in a list grown by the ad rows already counted. 20
		// entries give 11 <= 21 but then 32 > 22, so one ad row; 100 entries give all four (11,
		// 32, 53 and 104 <= 104).
		for (int i = 0; i < adRowPositions.length; i++) {
			if (adRowPositions[i] <= entryCounts[idx] + 1 + adRowCount) adRowCount++;
		}
		for (int i = 0; i < adRowCount; i++) {
			// Ad row ids start at 100. Banners are created only when ads show; otherwise the rows
			// still exist and hold the placeholder image.
			int layerId = adLayerIds[i] = i + 100;
			if (!config.adsHidden && !config.adsDisabled) {
				adController.addBanner(layerId, -1, -1, 50, false);
				adController.setBannerBackground(adLayerIds[i], "ad_back2", (int) (AppContext.canvasWidth / 2.0F - 160.0F), 0);
			}
		}
		listRows[idx] = new RankingList[entryCounts[idx] + 1 + adRowCount];
		listRows[idx][0] = new RankingList(0);
		for (int i = 0; i < adRowCount; i++) { listRows[idx][adRowPositions[i]] = new RankingList(adLayerIds[i]); }
		// Rows not taken by the header or an ad row are filled with entries in server order; h
		// counts the entries used. With 20 entries and one ad row, entries fill rows 1 to 10 and
		// 12 to 21.
		for (int i = 1, h = 0; i < listRows[idx].length; i++) {
			if (listRows[idx][i] == null) { listRows[idx][i] = new RankingList(rankEntries[idx][h]); h++; }
		}
		// The frame for each slot is kept across rebuilds. It is padded to the canvas area and
		// starts 112 (landscape) or 144 canvas units down.
		if (listFrames[idx] == null)
		{
			listFrames[idx] = new FrameLayout(context);
			int side = (int) (AppContext.windowWidth - AppContext.canvasWidth * renderer.scale) / 2;
			listFrames[idx].setPadding(
					side,
					(int) ((appCtx.landscape ? 112 : 144) * renderer.scale + renderer.viewportY),
					side,
					renderer.viewportY);
			appCtx.rootLayout.addView(listFrames[idx]);
		}
		scrollOffset = 0.0F;
		final ListView list = new ListView(context);
		// scrollOffset becomes the first visible row's screen top in canvas units minus that row's
		// offsetY: a row with offsetY 50 showing at -10 gives -60. getView must already have set
		// offsetY, which it does whenever it builds a row.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (list.getChildAt(0) != null && listRows != null && listRows[idx] != null
						&& listRows[idx][firstVisibleItem] != null)
				{
					scrollOffset = list.getChildAt(0).getTop() / renderer.scale - listRows[idx][firstVisibleItem].offsetY;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});
		final LinearLayout headerLayout = new LinearLayout(context);
		RelativeLayout headerOuter = new RelativeLayout(context);
		TextView v2 = new TextView(context);
		v2.setText(config.cardNames[!AppContext.isJapanese ? 1 : 0][idx]);
		v2.setTextColor(Color.rgb(255, 255, 0));
		v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, renderer.scale * 22.0F);
		v2.setTypeface(renderer.getTypeface(null));
		v2.setPadding(0, (int) (((appCtx.isTablet ? 5 : 0) + 20) * renderer.scale), 0, 0);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int) (AppContext.contentWidth * renderer.scale),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		v2.setGravity(Gravity.CENTER);
		headerOuter.addView(v2, params3);
		headerLayout.addView(headerOuter, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (renderer.scale * 50.0F)));
		// Text sizes for view ids 2 to 5; only row 1 is read below.
		final int[][] size = { { 18, 22, 13, 25 }, { 15, 20, 13, 22 }, { 12, 16, 10, 18 } };
		list.setDividerHeight(0);
		list.setVerticalScrollBarEnabled(false);
		list.setScrollingCacheEnabled(false);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setAdapter(adapter = new BaseAdapter()
		{
			@Override
			public int getCount() { return listRows[idx].length; }

			@Override
			public Object getItem(int position) { return null; }

			@Override
			public long getItemId(int position) { return 0L; }

			@Override
			@SuppressLint("ResourceType")
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// type 0 is the header, a type above 0 is an ad row whose type is its banner id,
				// and -1 is a rank entry. Heights are in canvas units and feed the next row's
				// offsetY.
				int type = listRows[idx][position].type;
				if (type == 0) {
					listRows[idx][position].height = 50;
					return headerLayout;
				}
				if (type > 0)
				{
					listRows[idx][position].offsetY = listRows[idx][position - 1].offsetY + listRows[idx][position - 1].height;
					listRows[idx][position].height = 52;
					// bannerImage is detached from the row that held it last before it is placed
					// again.
					ViewGroup p = (FrameLayout) bannerImage.getParent();
					if (p != null) p.removeView(bannerImage);
					if (!config.adsHidden && !config.adsDisabled) {
						return appCtx.adController.getBannerLayout(type);
					}
					FrameLayout v = new FrameLayout(context);
					v.addView(bannerImage);
					// Id 99999 marks the placeholder wrapper so it is not reused as an entry row
					// while ads are off.
					v.setId(99999);
					return v;
				}
				View reused;
				// A recycled view is kept unless it is the placeholder while ads are off, a live
				// ad banner layout, or the header; in those cases a new entry row is built.
				if (!config.adsHidden && !config.adsDisabled || convertView == null || convertView.getId() != 99999) {
					reused = convertView;
				} else {
					reused = null;
				}
				for (int i = 0; i < adRowCount; i++) {
					if (!config.adsHidden && !config.adsDisabled && reused == appCtx.adController.getBannerLayout(adLayerIds[i])) { reused = null; }
				}
				FrameLayout vr = new FrameLayout(context);
				if (reused == headerLayout) reused = null;
				// A new row stacks a translucent bar (child 0) under a bordered RelativeLayout (id
				// 8). That layout holds the rank box (id 1) with its number (id 5), the name (id
				// 2), the score (id 3), and the label (id 4) at the right edge, aligned to the
				// score's baseline.
				if (reused == null)
				{
					View v4 = new FrameLayout(context);
					v4.setBackgroundColor(Color.argb(150, 0, 0, 0));
					v4.setLayoutParams(new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							(int) ((appCtx.landscape ? 24 : 42) * renderer.scale)));
					vr.addView(v4);
					RelativeLayout v3 = new RelativeLayout(context);
					if (appCtx.landscape) {
						v3.setLayoutParams(new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								(int) ((appCtx.landscape ? 24 : 42) * renderer.scale)));
					}
					// The RoundRectShape inset leaves a yellow frame one scale unit wide at the
					// sides and half that at top and bottom; zero radii keep the corners square.
					ShapeDrawable shapeD_board = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 },
							new RectF(renderer.scale * 1.0F, renderer.scale * 0.5F,
									renderer.scale * 1.0F, renderer.scale * 0.5F), null));
					shapeD_board.getPaint().setColor(Color.rgb(255, 255, 0));
					AppContext.setBackground(v3, shapeD_board);
					RelativeLayout v5 = new RelativeLayout(context);
					v5.setId(1);
					TextView v_num = new TextView(context);
					v_num.setId(5);
					v_num.setTypeface(renderer.getTypeface(null));
					v_num.setPadding(0, (int) (renderer.scale * -3.0F), 0, 0);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					v5.addView(v_num, param);

					RelativeLayout.LayoutParams params;
					if (appCtx.landscape) {
						params = new RelativeLayout.LayoutParams((int) (renderer.scale * 45.0F), (int) (renderer.scale * 24.0F));
					} else {
						params = new RelativeLayout.LayoutParams((int) (renderer.scale * 40.0F), (int) (renderer.scale * 42.0F));
					}
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					ShapeDrawable shapeD_board2 = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 },
							new RectF(0.01F, 0.01F, renderer.scale * 1.0F, 0.01F), null));
					shapeD_board2.getPaint().setColor(Color.rgb(255, 255, 0));
					shapeD_board2.setPadding(0, 0, 0, 0);
					AppContext.setBackground(v5, shapeD_board2);
					v3.addView(v5, params);
					TextView v_scoreName = new TextView(context);
					v_scoreName.setId(2);
					v_scoreName.setTypeface(renderer.getTypeface(null));
					if (appCtx.landscape) {
						v_scoreName.setPadding(0, 0, 0, 0);
					} else {
						v_scoreName.setPadding((int) (renderer.scale * 0.0F), (int) (renderer.scale * 0.0F), 0, 0);
					}
					RelativeLayout.LayoutParams v_sName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if (appCtx.landscape) {
						v_sName.addRule(RelativeLayout.CENTER_VERTICAL);
						v_sName.addRule(RelativeLayout.RIGHT_OF, 1);
					} else {
						v_sName.addRule(RelativeLayout.RIGHT_OF, 1);
					}
					v3.addView(v_scoreName, v_sName);
					TextView v_score = new TextView(context);
					v_score.setId(3);
					v_score.setTypeface(renderer.getTypeface(null));
					v_score.setTextColor(Color.rgb(255, 255, 0));
					if (appCtx.landscape) {
						v_score.setPadding((int) (renderer.scale * 12.0F), (int) (renderer.scale * -2.0F), 0, 0);
					} else {
						v_score.setPadding(0, (int) (renderer.scale * 15.0F), 0, 0);
					}
					RelativeLayout.LayoutParams v_sc = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					if (appCtx.landscape) {
						v_sc.addRule(RelativeLayout.CENTER_VERTICAL);
						v_sc.addRule(RelativeLayout.LEFT_OF, 4);
					} else {
						v_sc.addRule(RelativeLayout.LEFT_OF, 4);
					}
					v3.addView(v_score, v_sc);
					TextView v_sum = new TextView(context);
					v_sum.setId(4);
					v_sum.setTypeface(renderer.getTypeface(null));
					v_sum.setText((AppContext.isJapanese ? config.labelJp : config.labelEn) + "  ");
					v_sum.setTextColor(Color.rgb(255, 255, 0));
					RelativeLayout.LayoutParams v_sm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					v_sm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					v_sm.addRule(RelativeLayout.ALIGN_BASELINE, 3);
					v3.addView(v_sum, v_sm);
					v3.setId(8);
					vr.addView(v3);
					if (appCtx.landscape) {
						vr.setPadding((int) (renderer.scale * 40.0F), 0, (int) (renderer.scale * 40.0F), 0);
					} else {
						vr.setPadding((int) (renderer.scale * 28.0F), 0, (int) (renderer.scale * 28.0F), 0);
					}
				} else {
					vr = (FrameLayout) reused;
				}
				vr.setBackgroundColor(Color.TRANSPARENT);
				int rank = listRows[idx][position].entry.rank;
				((TextView) vr.findViewById(5)).setText("" + rank);
				((TextView) vr.findViewById(3)).setText("" + listRows[idx][position].entry.score);

				for (int i = 2; i <= 5; i++)
				{
					((TextView) vr.findViewById(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size[1][i - 2] * renderer.scale);
				}
				// Rank texts above 100 may not fit the box. The loop measures at size2 and stops
				// once the text fits, once the next size would drop below 5, or when the box has
				// no width yet (width 0 before layout makes w1 negative); it then applies size2 -
				// 1. From 22, with the text fitting at 20, it measures 23, 22, 21, 20 and sets 19.
				if (rank > 100)
				{
					// shrink the rank text until it fits its box
					TextView view = (TextView) vr.findViewById(5);
					int w1 = (int) (((RelativeLayout) vr.findViewById(1)).getWidth() - renderer.scale * 5.0F);
					float size2 = view.getTextSize() + 1.0F;
					Paint p = new Paint();
					p.setTypeface(renderer.getTypeface(null));
					float nextSize;
					while (true)
					{
						nextSize = size2 - 1.0F;
						p.setTextSize(size2);
						Logger.trace("measureText", w1, p.measureText(view.getText().toString()), nextSize, renderer.scale * 22.0F);
						if (w1 < 0 || nextSize < 5.0F || !(w1 < p.measureText(view.getText().toString()))) {
							break;
						}
						size2 = nextSize;
					}
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextSize);
				}
				// The row whose rank equals the player's rank is highlighted and shows the current
				// user name with a you marker, so a name edit appears after notifyDataSetChanged.
				if (myRankings[idx] == rank)
				{
					vr.getChildAt(0).setBackgroundColor(Color.argb(30, 255, 255, 0));
					((TextView) vr.findViewById(5)).setTextColor(Color.rgb(255, 255, 255));
					((TextView) vr.findViewById(2)).setTextColor(Color.rgb(255, 255, 255));
					((TextView) vr.findViewById(2)).setText("  " + appCtx.userName + (AppContext.isJapanese ? "(\u3042\u306a\u305f)" : "(you)"));
				} else {
					vr.getChildAt(0).setBackgroundColor(Color.argb(150, 0, 0, 0));
					((TextView) vr.findViewById(5)).setTextColor(Color.rgb(255, 255, 0));
					((TextView) vr.findViewById(2)).setTextColor(Color.rgb(255, 255, 255));
					((TextView) vr.findViewById(2)).setText("  " + listRows[idx][position].entry.name);
				}
				// A rank of -1 draws two dot images instead of text and hides the label by making
				// it fully transparent.
				if (rank == -1)
				{
					// a recycled row drops the pair it already shows
					vr.removeView(vr.findViewById(6));
					vr.removeView(vr.findViewById(7));
					for (int i = 0; i < 2; i++)
					{
						ImageView wImg = new ImageView(appCtx.activity);
						wImg.setId(i + 6);
						wImg.setImageResource(context.getResources().getIdentifier("ad_point", "drawable", context.getPackageName()));
						wImg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								((RelativeLayout) vr.findViewById(1)).getHeight()));
						wImg.setScaleType(ImageView.ScaleType.MATRIX);
						Matrix matrix = new Matrix();
						matrix.preScale(appCtx.renderer.scale * 0.5F / appCtx.density, appCtx.renderer.scale * 0.5F / appCtx.density);
						wImg.setImageMatrix(matrix);
						if (i == 0) {
							wImg.setPadding((int) (((RelativeLayout) vr.findViewById(1)).getWidth() / 2 - renderer.scale * 1.5F),
									(int) (((RelativeLayout) vr.findViewById(1)).getHeight() / 2 - renderer.scale * 7.0F), 0, 0);
						} else {
							wImg.setPadding(((RelativeLayout) vr.findViewById(8)).getWidth() - ((RelativeLayout) vr.findViewById(1)).getWidth(),
									(int) (((RelativeLayout) vr.findViewById(1)).getHeight() / 2 - renderer.scale * 7.0F), 0, 0);
						}
						vr.addView(wImg);
					}
					((TextView) vr.findViewById(2)).setText("");
					((TextView) vr.findViewById(3)).setText("");
					((TextView) vr.findViewById(4)).setTextColor(Color.argb(0, 255, 255, 0));
					((TextView) vr.findViewById(5)).setText("");
				} else {
					((TextView) vr.findViewById(4)).setTextColor(Color.argb(255, 255, 255, 0));
					// A recycled row that showed dots loses them when it is reused for a real
					// rank.
					ImageView imgV1 = (ImageView) vr.findViewById(6);
					if (imgV1 != null)
					{
						vr.removeView(imgV1);
						vr.removeView((ImageView) vr.findViewById(7));
					}
				}
				// offsetY is the running sum of the heights above. Heights of 24 (landscape) and
				// 42 (portrait) match the bar height set above.
				listRows[idx][position].offsetY = listRows[idx][position - 1].offsetY + listRows[idx][position - 1].height;
				if (appCtx.landscape) {
					if (rank > 10) { listRows[idx][position].height = 24; }
					else           { listRows[idx][position].height = 24; }
				} else {
					if (rank > 5) { listRows[idx][position].height = 42; }
					else          { listRows[idx][position].height = 42; }
				}
				return vr;
			}

			@Override
			public boolean isEnabled(int position) { return false; }
		});
		listFrames[idx].addView(list);
	}

	/**
	 * Alpha 0 hides a child without removing it; child 0 is the arrow and child 1 the extra image
	 * shown only at the ends. With unlockedCount 3, the left extra shows at position 0 and the
	 * right extra at position 2; without a wall ad, those end buttons are hidden completely.
	 */
	private void updateArrows(int no)
	{
		if (appCtx.config.adsDisabled) {
			AppContext.setViewAlpha((ImageView) arrowButtons[0].getChildAt(0), 0);
			AppContext.setViewAlpha((ImageView) arrowButtons[0].getChildAt(1), 0);
			AppContext.setViewAlpha((ImageView) arrowButtons[1].getChildAt(0), 0);
			AppContext.setViewAlpha((ImageView) arrowButtons[1].getChildAt(1), 0);
		} else {
			AppContext.setViewAlpha((ImageView) arrowButtons[0].getChildAt(0), 170);
			AppContext.setViewAlpha((ImageView) arrowButtons[1].getChildAt(0), 170);
			if (config.cardOrder[no] == 0) {
				AppContext.setViewAlpha((ImageView) arrowButtons[0].getChildAt(1), 170);
			} else {
				AppContext.setViewAlpha((ImageView) arrowButtons[0].getChildAt(1), 0);
			}
			if (config.cardOrder[no] >= unlockedCount - 1) {
				AppContext.setViewAlpha((ImageView) arrowButtons[1].getChildAt(1), 170);
			} else {
				AppContext.setViewAlpha((ImageView) arrowButtons[1].getChildAt(1), 0);
			}
			if (!adController.hasWallAd()) {
				if (config.cardOrder[no] == 0) {
					AppContext.setViewAlpha((ImageView) arrowButtons[0].getChildAt(0), 0);
					AppContext.setViewAlpha((ImageView) arrowButtons[0].getChildAt(1), 0);
				}
				if (config.cardOrder[no] >= unlockedCount - 1) {
					AppContext.setViewAlpha((ImageView) arrowButtons[1].getChildAt(0), 0);
					AppContext.setViewAlpha((ImageView) arrowButtons[1].getChildAt(1), 0);
				}
			}
		}
	}

	/**
	 * Needs all overlay views to exist. Banner 0 is also moved to y 71 in landscape or 101 in
	 * portrait and brought forward.
	 */
	private void bringOverlaysToFront()
	{
		backgroundImage.bringToFront();
		backButtonFrame.bringToFront();
		arrowButtons[0].bringToFront();
		arrowButtons[1].bringToFront();
		adController.setBannerY(0, (appCtx.landscape ? -42 : -12) + 113);
		if (adController.getBannerLayout(0) != null) adController.getBannerLayout(0).bringToFront();
	}

	/**
	 * rank indexes the tier labels, so the slot must hold a card of tier 0 to 6; tier 4 reads as
	 * 5%. The card image is rendered again for the share, which also keeps tips switched off.
	 */
	public void shareCard(int slot, boolean twitter)
	{
		int rank = cardRanks[slot];
		String[] percents = { "50", "30", "15", "10", "5", "1", "0.1" };
		if (AppContext.isJapanese) {
			appCtx.shareText = config.titleJp + "\n\u30e9\u30f3\u30af\u4e0a\u4f4d" + percents[rank] + "%\u8a8d\u5b9a\u30ab\u30fc\u30c9!\n\n"
					+ appCtx.config.shareUrl + "\n\u2191\u2191\u2191\u2191\u304a\u3082\u3057\u308d\u30b2\u30fc\u30e0!";
		} else if (AppContext.isKorean) {
			appCtx.shareText = config.titleEn + "\n\uc21c\uc704 \uc0c1\uc704" + percents[rank] + "%\uc778\uc99d CARD!\n\n"
					+ appCtx.config.shareUrl + "\n\u2191\u2191\u2191\u2191\ubb34\ub8cc \uac8c\uc784!";
		} else {
			appCtx.shareText = config.titleEn + "\nRank Top " + percents[rank] + "%CARD!\n\n" + appCtx.config.shareUrl + "\n*** FreeGame! ***";
		}
		helper.shareToApps(twitter ? "twitter" : "line", appCtx.shareText, null, null, makeCardBitmap(cardScores[slot], cardRanks[slot], slot), slot);
	}

	public void shareOnTwitter(int slot)
	{
		shareCard(slot, true);
	}

	/**
	 * Sets where a card sits on the board: centre x and y in canvas units and rotation in degrees.
	 * drawCards, the board tap test in update and the shrink animation all read it.
	 */
	public void setCardTransform(int slot, float x, float y, float angle)
	{
		float[] transform = cardTransforms[slot];
		transform[0] = x;
		transform[1] = y;
		transform[2] = angle;
	}

	public void setVisible(boolean visible)
	{
		this.cardsVisible = visible;
	}

	/**
	 * Asks only for the player's rank in slot. scoreNo is one-based, so slot 0 sends score1.
	 * RankingCallback receives the reply along with the progress id.
	 */
	public void requestMyRank(long score, int slot)
	{
		hiScores[slot] = score;
		int loadingId = helper.beginProgress();
		myRankState = -1;
		GameScene.attachPhpRequest(appCtx, new RankingCallback(this, "rankingOnlyMyRank.php", loadingId, slot, score))
				.addParam("scoreNo", "score" + (slot + 1))
				.addParam("score", "" + score).send();
	}

	/**
	 * Draws one GL frame of the ranking screen and drives its state. Close requests, the
	 * first-frame overlay build, page changes and list rebuilds all start here, and view work is
	 * posted to the UI thread.
	 */
	public void drawRanking()
	{
		// Example: cardOrder {0, 1, 2} with hiScores {500, 0, 30} gives unlockedCount 3, since
		// slot 2 at position 2 has a score.
		if (openFrame == 0) {
			for (int i = 0; i < config.cardTotal; i++) {
				if (i < GameScene.intArrayLength(config.cardOrder) && hiScores[i] > 0L) {
					if (unlockedCount < config.cardOrder[i] + 1) {
						unlockedCount = config.cardOrder[i] + 1;
					}
				}
			}
		}
		// Closing happens before anything is drawn, and the frame returns without further drawing.
		if (gameScene.closeRequested) {
			gameScene.closeRequested = false;
			closeRanking();
			return;
		}
		renderer.setBlendMode(0);
		renderer.setColor(0, 0, 0, 255);
		// A black fill with a 100-unit margin past the content area covers the letterbox gaps.
		renderer.drawFilledRect(
				-100.0F - AppContext.gapX,
				-100.0F - AppContext.gapY,
				AppContext.contentWidth + 200.0F,
				AppContext.contentHeight + 200.0F);

		int slot = currentSlot;
		// A slot at a locked position gets only the black fill.
		if (slot >= 0 && config.cardOrder[slot] < unlockedCount) {
			int order = config.cardOrder[slot];
			openFrame++;

			if (openFrame < 4) {
				// refreshState is captured and cleared before posting, so a list that is already
				// loaded is built right after the overlays in the same UI task.
				if (openFrame == 1) {
					final int type = refreshState;
					refreshState = 0;
					appCtx.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addOverlayViews();
							adController.updateBanners();
							if (type == 1) { refreshRankingList(); }
						}
					});
				}
				renderer.setColor(0, 0, 0, 255);
				renderer.drawFilledRect(0, 0, AppContext.canvasWidth, AppContext.canvasHeight);
				return;
			}

			if (pageChanging == 1)
			{
				if (order + arrowDirection >= 0 && order + arrowDirection < config.cardOrder.length)
				{
					currentSlot = config.cardOrder[order + arrowDirection];
				}
				int next = currentSlot;
				if (next >= 0 && config.cardOrder[next] < unlockedCount) {
					// A neighbour fetched before is rebuilt from memory. Otherwise openRanking
					// starts a fetch in page-change mode, which leaves the open screen set up.
					if (!rankingLoaded[next])
						openRanking(next, resumeMusicOnClose, true);
					else refreshState = 1;
				}
				pageChanging = 0;
			}
			// State 2 lasts until the UI thread has rebuilt the list, and the screen stays black
			// meanwhile, so the frames do not show positions from the old rows.
			if (refreshState == 1) {
				refreshState = 2;
				appCtx.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshRankingList();
						refreshState = 0;
					}
				});
			}
			if (refreshState == 2) {
				renderer.setColor(0, 0, 0, 255);
				renderer.drawFilledRect(0, 0, AppContext.canvasWidth, AppContext.canvasHeight);
				return;
			}

			renderer.setOffset(0, -AppContext.gapY);
			renderer.setColor(255, 255, 255, 255);

			int top = appCtx.landscape ? 112 : 150;
			float sum = top;
			float rowY = scrollOffset + sum;
			// Background stripes step by half of region 1's height (29 units) from the list top
			// plus scrollOffset. px stretches the 126-unit half region to half the canvas, and
			// each row is drawn mirrored on the right and plain on the left; rows above top - 60
			// are skipped.
			for (int frameIndex = 1; rowY < AppContext.contentHeight; rowY += (float) (rankingLayouts[0][1][3] / 2)) {
				if (top - 60 < rowY) {
					float px = AppContext.canvasWidth / 2.0F * 1.0F / (rankingLayouts[0][1][2] / 2);
					renderer.setOrientation(2);
					drawCardFrame(0, frameIndex, rankingLayouts[0][1][2] / 2 * px, rowY, rankingLayouts[0][1][2] / 2 * px);
					renderer.setOrientation(0);
					drawCardFrame(0, frameIndex, 0.0F, rowY, rankingLayouts[0][1][2] / 2 * px);
				}
				if (listRows[currentSlot] != null)
				{
					// Once a stripe row passes ad row i, the next stripes use region i + 2, so
					// each band between ad rows has its own stripe.
					for (int i = 0; i < adRowCount; i++)
					{
						RankingList row = listRows[currentSlot][adRowPositions[i]];
						if (row != null && row.height != 0
								&& scrollOffset + sum + row.offsetY < rowY + rankingLayouts[0][1][3] / 2) frameIndex = i + 2;
					}
				}
			}
			// Ad rows get edge strips above (flipped) and below. A row is skipped until getView
			// has given it a height, and once it has scrolled more than 20 units above the list
			// top.
			for (int i = 0; i < adRowCount; i++) {
				RankingList[] rows = listRows[currentSlot];
				if (rows == null) continue;
				RankingList row = rows[adRowPositions[i]];
				if (row == null || row.height == 0) continue;
				if (scrollOffset + row.offsetY < -20.0F) { continue; }

				float px = AppContext.canvasWidth / 2.0F * 1.0F / (rankingLayouts[0][1][2] / 2);
				int frameNo = 5;
				if (appCtx.landscape) {
					renderer.setOrientation(1);
					drawStretchedFrame(0, frameNo, AppContext.canvasWidth / 2.0F - rankingLayouts[0][6][2] / 2,
							scrollOffset + sum + listRows[currentSlot][adRowPositions[i]].offsetY - 24.0F - 20.0F,
							rankingLayouts[0][1][2] / 2 * px * 2.0F, rankingLayouts[0][1][3] / 2 * px + 10.0F);
					renderer.setOrientation(0);
					drawStretchedFrame(0, frameNo, AppContext.canvasWidth / 2.0F - rankingLayouts[0][6][2] / 2,
							scrollOffset + sum + listRows[currentSlot][adRowPositions[i]].offsetY + 50.0F - 10.0F - 20.0F,
							rankingLayouts[0][1][2] / 2 * px * 2.0F, 10.0F + rankingLayouts[0][1][3] / 2 * px);
				} else {
					renderer.setOrientation(1);
					drawStretchedFrame(0, frameNo, 0.0F, scrollOffset + sum + listRows[currentSlot][adRowPositions[i]].offsetY - 24.0F - 25.0F,
							rankingLayouts[0][1][2] / 2 * px * 2.0F, rankingLayouts[0][1][3] / 2 * px + 50.0F);
					renderer.setOrientation(0);
					drawStretchedFrame(0, frameNo, 0.0F, scrollOffset + sum + listRows[currentSlot][adRowPositions[i]].offsetY + 50.0F - 25.0F,
							rankingLayouts[0][1][2] / 2 * px * 2.0F, rankingLayouts[0][1][3] / 2 * px + 50.0F);
				}
			}
			renderer.setColor(255, 255, 255, 255);
			// The header band is region 0, tiled in 4 (landscape) or 5 rows of two mirrored
			// halves.
			for (int i = 0; i < (appCtx.landscape ? 4 : 5) * 2; i++)
			{
				float px = AppContext.canvasWidth / 2.0F * 1.0F / (rankingLayouts[0][1][2] / 2);
				if (i % 2 == 1) {
					renderer.setOrientation(2);
				} else {
					renderer.setOrientation(0);
				}
				drawCardFrame(0, 0, i % 2 * rankingLayouts[0][0][2] / 2 * px, i / 2 * rankingLayouts[0][0][3] / 2,
						rankingLayouts[0][1][2] / 2 * px);
			}
			renderer.setOrientation(0);
			renderer.setColor(255, 255, 255, 150);
			// Region 5 is drawn at partial alpha across the top, then flipped along the bottom
			// edge.
			drawCardFrame(0, 5, 0.0F, 0.0F, AppContext.canvasWidth);
			renderer.setColor(255, 255, 255, 255);

			renderer.setView(0.0F, AppContext.contentHeight - AppContext.gapY, 100.0F, 200.0F);
			renderer.setOrientation(1);
			drawCardFrame(0, 5, 0.0F, AppContext.contentHeight - rankingLayouts[0][5][3] / 2 + 5.0F, AppContext.canvasWidth);
			renderer.setOrientation(0);

			renderer.setView(0.0F, 0.0F, 100.0F, 100.0F);
			renderer.setOffset(0.0F, -AppContext.gapY + (appCtx.landscape ? 2 : 4));
			// A 400 or 270 unit wide panel centred at the top, 54 or 75 units high, with a
			// one-unit yellow outline and a divider at y 29.
			int value = appCtx.landscape ? 400 : 270;
			float half = value / 2;
			float width = value;
			renderer.setColor(0, 0, 0, 105);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half, 0.0F, width, appCtx.landscape ? 54 : 75);
			renderer.setColor(255, 255, 0, 255);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half, 0.0F, width, 1.0F);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half, 0.0F, 1.0F, 30.0F);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half, 29.0F, width, 1.0F);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half + width - 1.0F, 0.0F, 1.0F, 30.0F);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half, 29.0F, width, 1.0F);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half, 29.0F, 1.0F, (appCtx.landscape ? 54 : 75) - 30 + 1.0F);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half, (appCtx.landscape ? 54 : 75) - 1.0F, width, 1.0F);
			renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half + width - 1.0F, 29.0F, 1.0F, (appCtx.landscape ? 54 : 75) - 30 + 1.0F);
			// Drawn only once a rank is known; myRankings goes back to -1 on every open that
			// fetches.
			if (myRankings[currentSlot] >= 0)
			{
				renderer.fontSize = 20;
				renderer.setColor(255, 255, 0, 255);
				float textX = renderer.drawString("" + myRankings[currentSlot], (appCtx.landscape ? 40 : 25) + 5, 5.0F);
				renderer.fontSize = 15;
				renderer.setColor(255, 255, 0, 155);
				textX = renderer.drawString("/" + allUserNums[currentSlot], textX, 10.0F);
				renderer.drawString(AppContext.isJapanese ? " \u30e9\u30f3\u30af" : " RANK", textX, 10.0F);
				renderer.setColor(255, 255, 0, 255);
				// The number and label are first drawn at y -200, off the canvas, only to get
				// their combined width. The visible copy then starts so the label ends 6 units
				// before x 440 (landscape) or 295.
				float labelEnd = renderer.drawString(AppContext.isJapanese ? config.labelJp : config.labelEn,
						renderer.drawNumber(hiScores[currentSlot], 0.0F, -200.0F), -200.0F);
				float fx = renderer.drawNumber(hiScores[currentSlot], (appCtx.landscape ? 440 : 295) - labelEnd - 6.0F, appCtx.landscape ? 5 : 51);
				renderer.drawString(AppContext.isJapanese ? config.labelJp : config.labelEn, fx, appCtx.landscape ? 10 : 54);
				int value2 = (appCtx.landscape ? 400 : 270) - 40;
				float half2 = value2 / 2;
				float width2 = value2;
				renderer.setColor(255, 255, 255, 155);
				renderer.drawFilledRect(AppContext.canvasWidth / 2.0F - half2, 31.0F, width2, 22.0F);
				renderer.setColor(0, 0, 0, 255);
				renderer.drawRect(AppContext.canvasWidth / 2.0F - half2, 31.0F, width2, 22.0F);
				renderer.setColor(0, 0, 0, 255);
				if (appCtx.userName.length() != 0)
				{
					renderer.drawString(appCtx.userName, AppContext.canvasWidth / 2.0F - half2 + 10.0F, 35.0F);
				} else {
					renderer.setColor(0, 0, 0, 120);
					renderer.drawStringAligned(AppContext.isJapanese
							? "\u3053\u3053\u306b\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044"
							: AppContext.isKorean ? "\ud130\uce58\ud574\uc11c \uc790\uae30 \uc774\ub984\uc744 \uc785\ub825"
							: "touch here and imput your name", AppContext.canvasWidth / 2.0F, 35.0F, 1);
				}
			}

			renderer.setOffset(0.0F, -AppContext.gapY);
			// The error panel shows only after the fetch is over, so a retry in progress hides it.
			if (rankingFailed[currentSlot] && !rankingLoading[currentSlot])
			{
				renderer.setColor(0, 0, 0, 200);
				renderer.drawFilledRect(0.0F, 160.0F, AppContext.canvasWidth, 50.0F);
				renderer.setColor(255, 255, 255, 255);
				if (appCtx.landscape) {
					if (AppContext.isJapanese) {
						renderer.drawStringAligned("\u30c7\u30fc\u30bf\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f", AppContext.canvasWidth / 2.0F, 170.0F, 1);
					} else if (AppContext.isKorean) {
						renderer.drawStringAligned("\ub370\uc774\ud130 \ucde8\ub4dd\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4", AppContext.canvasWidth / 2.0F, 170.0F, 1);
					} else {
						renderer.drawStringAligned("cannot conect network", AppContext.canvasWidth / 2.0F, 170.0F, 1);
					}
					renderer.setColor(0, 0, 0, 155);
					if (AppContext.isJapanese) {
						renderer.drawStringAligned("\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093", AppContext.canvasWidth / 2.0F, 220.0F, 1);
						renderer.drawStringAligned("\u3057\u3070\u3089\u304f\u6642\u9593\u3092\u3042\u3051\u3066\u304a\u8a66\u3057\u304f\u3060\u3055\u3044",
								AppContext.canvasWidth / 2.0F, 240.0F, 1);
					}
				} else {
					if (AppContext.isJapanese) {
						renderer.drawStringAligned("\u30c7\u30fc\u30bf\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f", AppContext.canvasWidth / 2.0F, 170.0F, 1);
					} else if (AppContext.isKorean) {
						renderer.drawStringAligned("\ub370\uc774\ud130 \ucde8\ub4dd\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4", AppContext.canvasWidth / 2.0F, 170.0F, 1);
					} else {
						renderer.drawStringAligned("cannot conect network", AppContext.canvasWidth / 2.0F, 170.0F, 1);
					}
					renderer.setColor(0, 0, 0, 155);
					if (AppContext.isJapanese) {
						renderer.drawStringAligned("\u7533\u3057\u8a33\u3054\u3056\u3044\u307e\u305b\u3093", AppContext.canvasWidth / 2.0F, 220.0F, 1);
						renderer.drawStringAligned("\u3057\u3070\u3089\u304f\u6642\u9593\u3092\u3042\u3051\u3066", AppContext.canvasWidth / 2.0F, 240.0F, 1);
						renderer.drawStringAligned("\u304a\u8a66\u3057\u304f\u3060\u3055\u3044", AppContext.canvasWidth / 2.0F, 270.0F, 1);
					}
				}
			}
			renderer.setOffset(0.0F, 0.0F);
		}
	}

	/**
	 * Ignored until 30 frames after the last call. The name before editing is kept so update can
	 * rebuild the card textures once it changes, because every card image contains the name.
	 */
	public void showNameDialog()
	{
		if (nameDialogTimer < 30) return;
		nameDialogTimer = 0;
		nameBeforeEdit = appCtx.userName;
		appCtx.activity.runOnUiThread(new Runnable() {
			public EditText input;

			@Override
			public void run() {
				input = new EditText(appCtx.activity);
				if (appCtx.userName != null) {
					input.setText(appCtx.userName);
				}
				new AlertDialog.Builder(appCtx.activity)
						.setTitle(AppContext.isJapanese ? "\u3042\u306a\u305f\u306e\u540d\u524d" : "your name").setView(input)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								appCtx.userName = input.getText().toString();
								if (appCtx.userName != null && !appCtx.userName.equals("") && appCtx.userName.length() != 0) {
									// replace control characters with spaces
									char[] chars = appCtx.userName.toCharArray();
									for (int i = 0; i < chars.length; i++) {
										if (chars[i] < ' ') {
											chars[i] = ' ';
										}
									}
									appCtx.userName = String.valueOf(chars);
									// The cleaned name is saved and sent as the same value under
									// all three language keys.
									helper.writeStringFile("userName", appCtx.userName);
									helper.sendEvents("userNameJP", appCtx.userName, "userNameKR", appCtx.userName, "userNameEN",
											appCtx.userName);
								} else {
									// Empty input clears the name, which brings back the name
									// prompts in drawRanking and drawCards.
									appCtx.userName = "";
								}
								// Redraws the visible rows so the player's row shows the new name.
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
			}
		});
	}

	/**
	 * Awards at once instead of on the next update; clearing checkPending stops update from
	 * running the same check again. Without a card, the pending data is cleared, the scene is told
	 * the card closed unawarded, and a cut-in ad may show. Returns the rank percentage, e.g. 1.5
	 * for rank 3 of 200.
	 */
	public float registerRank(int rank, int userNum, long score, int slot)
	{
		setPendingRank(rank, userNum, score, slot, false);
		checkPending = false;
		awardRankCard(rank, userNum, score, slot);
		if (cardState != 1) {
			pendingRanks[slot] = -1;
			cardScores[slot] = -1L;
			pendingUserNums[slot] = -1;
			newCardSlot = -1;
			gameScene.onCardClosed(slot, false);
			adController.showCutinAdInRank();
		}
		return rankPercent;
	}

	/**
	 * An awarded card moves to state 2, the shrink back to the board, which update ends a few
	 * frames later. A viewed card closes at once and the scene is told. The effect texture is
	 * deleted in both cases; state 2 draws without it.
	 */
	public void closeCard()
	{
		frameTick = 0;
		if (appCtx.adController.adStopped) {
			appCtx.adController.resumeAds();
		}
		if (musicPaused) {
			appCtx.bgm.resume();
			musicPaused = false;
		}
		if (newCardSlot >= 0) {
			cardState = 2;
		} else {
			int slot = viewingSlot;
			cardState = -1;
			viewingSlot = -1;
			gameScene.finishCardView(slot, false);
		}
		if (effectTexture != null) {
			effectTexture.deleteTexture();
			effectTexture = null;
		}
		appCtx.effectPlayer.play(gameScene.selectSound);
	}

	/**
	 * Drops the texture references, rereads every saved card and rebuilds the images. update
	 * deletes the old GL textures before calling this.
	 */
	public void reloadCards()
	{
		for (int i = 0; i < cardTextures.length; i++) {
			cardTextures[i] = null;
			loadSavedRank(i);
		}
		makeTextures();
	}

	/**
	 * Wires the shared objects from the context and allocates the per-slot ranking arrays sized by
	 * cardTotal. It also restores the view count and tips state from preferences and registers the
	 * ranking sprite layer with the scene.
	 */
	public void init(AppContext context)
	{
		appCtx = context;
		AdSettings settings = config = context.config;
		helper = context.systemHelper;
		renderer = context.renderer;
		gameScene = context.gameScene;
		effectPlayer = context.effectPlayer;
		adController = context.adController;

		int maxSlots = settings.cardTotal;
		myRankings = new int[maxSlots];
		hiScores = new long[maxSlots];
		loadedHiScores = new long[maxSlots];
		allUserNums = new int[maxSlots];
		listFrames = new FrameLayout[maxSlots];
		listRows = new RankingList[maxSlots][];
		rowLimits = new int[maxSlots];
		rankingLoading = new boolean[maxSlots];
		rankingFailed = new boolean[maxSlots];
		rankingLoaded = new boolean[maxSlots];

		for (int i = 0; i < config.cardTotal; i++)
		{
			rankingLoaded[i] = false;
			rankingFailed[i] = false;
			rankingLoading[i] = false;
		}

		viewCount = helper.getPrefIntOrDefault("game_count", "rankViewCount", 0);
		alertStat = helper.getPrefIntOrDefault("game_count", "rankCardDiscAlertStat", 0);
		gameScene.addSpriteGroup(rankingListLayer, 1, "l");
	}

	/**
	 * Only records positions; update does the hit tests. The pointer index comes from the action's
	 * pointer bits, and pointers at or beyond maxTouches are ignored.
	 */
	public void onTouch(AppContext.TouchEvent event)
	{
		int action = event.action;
		int pointer = (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (pointer >= config.maxTouches) {
			return;
		}
		int type = action & MotionEvent.ACTION_MASK;
		if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_POINTER_UP) {
			AppContext.Point point = event.points.get(pointer);
			touchUp.x = point.x;
			touchUp.y = point.y;
			return;
		}
		if (type != MotionEvent.ACTION_DOWN && type != MotionEvent.ACTION_POINTER_DOWN) {
			return;
		}
		// touched is raised only while a card overlay is open; board taps instead use the stored
		// down and up positions.
		if (cardState > 0 || viewingSlot >= 0) {
			touched = true;
		}
		AppContext.Point point = event.points.get(pointer);
		touchDown.x = point.x;
		touchDown.y = point.y;
	}

	/**
	 * Queues a rank for the award check in update, and makes the cards visible so update runs at
	 * all.
	 */
	public void setPendingRank(int rank, int userNum, long score, int slot, boolean openList)
	{
		newCardSlot = slot;
		pendingRanks[slot] = rank;
		cardScores[slot] = score;
		pendingUserNums[slot] = userNum;
		checkPending = true;
		this.cardsVisible = true;
	}

	/**
	 * Draws the card board and any open card overlay. Positions are in canvas units, and the card
	 * face is selectCardRect[0], 494 by 317 texture pixels.
	 */
	public void drawCards()
	{
		if (!cardsVisible) return;
		renderer.setOffset(0.0F, 0.0F);
		renderer.setView(0.0F, 0.0F, 100.0F, 100.0F);
		renderer.setColor(255, 255, 255, 255);
		// Overlays sit 30 (landscape) or 50 units above the canvas centre.
		int sum = appCtx.landscape ? -30 : -50;
		for (int i = 0; i < cardTextures.length; i++)
		{
			// Board cards skip the card being awarded and the one being viewed, since both are
			// drawn in the overlay.
			if ((cardState <= 0 || i != newCardSlot) && i != viewingSlot) {
				float[] transform = cardTransforms[i];
				int w = selectCardRect[0][2];
				int h = selectCardRect[0][3];
				// Board size is 13% of the face: w / 2 * 0.13 = 247 * 0.13, about 32 units on each
				// side of the centre. The quad is then rotated by the card's angle, converted to
				// radians.
				vertices[0] = vertices[2] = transform[0] - w / 2 * 0.13F;
				vertices[1] = vertices[7] = transform[1] - h / 2 * 0.13F;
				vertices[4] = vertices[6] = w / 2 * 0.13F + transform[0];
				vertices[3] = vertices[5] = h / 2 * 0.13F + transform[1];
				helper.rotateVertices(vertices, transform[0], transform[1], transform[2] * 3.1415927F / 180.0F);
				if (cardTextures[i] != null)
				{
					renderer.drawWithTexture(cardTextures[i], vertices, 0.0F, 0.0F, selectCardRect[0][2], selectCardRect[0][3]);
				}
			}
		}
		// A viewed card is drawn centred over a dimmed screen, with the same offset used for the
		// buttons below it.
		if (viewingSlot >= 0)
		{
			renderer.setColor(0, 0, 0, 205);
			renderer.drawFilledRect(-44.0F, -44.0F, AppContext.canvasWidth + 88.0F, AppContext.canvasHeight + 88.0F);
			renderer.setColor(255, 255, 255, 255);
			renderer.drawTexture(cardTextures[viewingSlot],
					AppContext.canvasWidth / 2.0F - selectCardRect[0][2] / 4,
					AppContext.canvasHeight / 2.0F - selectCardRect[0][3] / 4 + sum, 1.0F, 1.0F);
		}
		else if (newCardSlot >= 0)
		{
			int state = cardState;
			if (state > 0) {
				if (state <= 1)
				{
					renderer.setColor(0, 0, 0, 205);
					renderer.drawFilledRect(-44.0F, -44.0F, AppContext.canvasWidth + 88.0F, AppContext.canvasHeight + 88.0F);
					renderer.setBlendMode(1);
					// Rays are drawn additively as quads from the centre outward, each rotated by
					// its own angle. Their alpha jitters up to an eighth above the base value
					// every frame.
					for (int i = 0; i < rays.length; i++)
					{
						float alpha = rays[i].alpha;
						renderer.setColor(255, 255, 255, (int) (alpha + helper.randomInt(alpha / 8.0F + 1.0F)));
						int[] rayRect = selectCardRect[7];
						int rayHeight = rayRect[3];
						float quarterHeight = rayHeight / 4;
						Ray ray = rays[i];
						float shift = sum;
						vertices[0] = vertices[2] = AppContext.canvasWidth / 2.0F;
						vertices[1] = vertices[7] = AppContext.canvasHeight / 2.0F - quarterHeight * ray.heightScale + shift;
						vertices[4] = vertices[6] = AppContext.canvasWidth / 2.0F + rayRect[2] / 2 * ray.widthScale;
						vertices[3] = vertices[5] = AppContext.canvasHeight / 2.0F + rayHeight / 4 * ray.heightScale + shift;
						helper.rotateVertices(vertices, AppContext.canvasWidth / 2.0F, AppContext.canvasHeight / 2.0F + shift,
								ray.angle * 3.1415927F / 180.0F);
						renderer.drawWithTexture(effectTexture, vertices,
								selectCardRect[7][0], selectCardRect[7][1], selectCardRect[7][2], selectCardRect[7][3]);
					}
					renderer.setBlendMode(0);
					renderer.setColor(255, 255, 255, 255);
					float offsetY = sum;
					renderer.drawTexture(cardTextures[newCardSlot],
							AppContext.canvasWidth / 2.0F - selectCardRect[0][2] / 4,
							AppContext.canvasHeight / 2.0F - selectCardRect[0][3] / 4 + offsetY, 1.0F, 1.0F);
					renderer.setBlendMode(1);
					// Glow alpha follows sin over an 80-frame cycle times 5, so it stays between 0
					// and 5 under additive blending; it is drawn at six scales from 105% down to
					// 80% of the face.
					renderer.setColor(100, 255, 255, (int) (Math.sin(frameTick % 80 * 3.1415927F / 80.0F) * 5.0));
					float[] scl = { 105.0F, 102.0F, 101.0F, 95.0F, 92.0F, 80.0F };
					for (int i = 0; i < 6; i++)
					{
						float glow = scl[i] / 100.0F;
						int[] rect = selectCardRect[0];
						int w = rect[2];
						int h = rect[3];
						renderer.drawTexturedRect(effectTexture,
								AppContext.canvasWidth / 2.0F - w * glow / 4.0F,
								AppContext.canvasHeight / 2.0F - h * glow / 4.0F + offsetY,
								w / 2 * glow,
								h / 2 * glow,
								rect[0],
								rect[1],
								w,
								h);
					}
					renderer.setBlendMode(0);
					renderer.fontSize = 16;
					int[][] o2 = { { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 0, 0 } };
					int dx = appCtx.landscape ? -70 : 0;
					// Eight black passes at one-unit offsets form an outline, and the ninth,
					// unshifted, draws white. dx lifts the text 70 units in landscape.
					for (int i = 0; i < 9; i++)
					{
						if (i == 8) { renderer.setColor(255, 255, 255, 255); }
						else        { renderer.setColor(0, 0, 0, 255); }
						if (AppContext.isJapanese) {
							renderer.drawTextAdvance("\u30e9\u30f3\u30ad\u30f3\u30b0\u4e0a\u4f4d\u5165\u9078", AppContext.canvasWidth / 2.0F + o2[i][0],
									o2[i][1] + 110 + dx + sum, 1, null);
							renderer.drawTextAdvance("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\uff01", AppContext.canvasWidth / 2.0F + o2[i][0],
									o2[i][1] + 130 + dx + sum, 1, null);
						} else if (AppContext.isKorean) {
							renderer.drawTextAdvance("\ub7ad\ud0b9 \uc0c1\uc704 \uc9c4\uc785", AppContext.canvasWidth / 2.0F + o2[i][0], o2[i][1] + 110 + dx + sum, 1, null);
							renderer.drawTextAdvance("\ucd95\ud558\ub4dc\ub9bd\ub2c8\ub2e4!!", AppContext.canvasWidth / 2.0F + o2[i][0], o2[i][1] + 130 + dx + sum, 1, null);
						} else {
							renderer.drawTextAdvance("Congratulations!", AppContext.canvasWidth / 2.0F + o2[i][0], o2[i][1] + 110 + dx + sum, 1, null);
							renderer.drawTextAdvance("High score ranking!!", AppContext.canvasWidth / 2.0F + o2[i][0], o2[i][1] + 130 + dx + sum, 1, null);
						}
					}
					renderer.setBlendMode(1);
					// Alpha falls by 25.5 per frame of life, from 255 at 0 to 0 at 10; inactive
					// sparkles are skipped.
					for (int i = 0; i < sparkles.length; i++)
					{
						Sparkle sparkle = sparkles[i];
						int life = sparkle.life;
						if (life < 0) continue;
						int[] color = SPARKLE_COLORS[sparkle.colorIndex];
						renderer.setColor(color[0], color[1], color[2], 255 - life * 255 / 10);
						int[] tipRect = selectCardRect[6];
						int w = tipRect[2];
						float halfW = w / 2;
						int h = tipRect[3];
						renderer.drawTexturedRect(effectTexture,
								sparkle.x - halfW * sparkle.scale / 100.0F / 2.0F,
								sparkle.y - h / 2 * sparkle.scale / 100.0F / 2.0F + offsetY,
								w / 2 * sparkle.scale / 100.0F,
								h / 2 * sparkle.scale / 100.0F,
								tipRect[0],
								tipRect[1],
								w,
								h);
					}
					renderer.setBlendMode(0);
				}
				else if (state == 2)
				{
					// The dimming fades as 205 / (tick + 1) and is gone after 155 frames.
					int tick = frameTick;
					if (tick < 155) {
						renderer.setColor(0, 0, 0, 205 / (tick + 1));
						renderer.drawFilledRect(-44.0F, -44.0F, AppContext.canvasWidth + 88.0F, AppContext.canvasHeight + 88.0F);
					}
					renderer.setColor(255, 255, 255, 255);
					// shrink the card back to its place on the board
					float s = 50 - frameTick * 5;
					// s runs 50, 45, ... down to the board's 13, and progress stops at 8. At 8 the
					// angle factor sin(64π/128) is 1 and move is 10 - sin(π/2) * 10 = 0, so the
					// card reaches its board place and angle; at 0 it sits at the overlay centre,
					// unrotated.
					float progress = frameTick;
					if (s < 13.0F) { s = 13.0F; }
					if (progress > 8.0F) { progress = 8.0F; }
					float angle = (float) (Math.sin(progress * progress * 3.1415927F / 128.0F) * cardTransforms[newCardSlot][2]);
					float move = (float) (10.0 - Math.sin(progress * 3.1415927F / 16.0F) * 10.0);
					float[] transform = cardTransforms[newCardSlot];
					float x = (AppContext.canvasWidth / 2.0F - transform[0]) * move / 10.0F + transform[0];
					float y = (AppContext.canvasHeight / 2.0F - transform[1] + sum) * move / 10.0F + transform[1];
					int w = selectCardRect[0][2];
					int h = selectCardRect[0][3];
					vertices[0] = vertices[2] = x - w / 2 * s / 100.0F;
					vertices[1] = vertices[7] = y - h / 2 * s / 100.0F;
					vertices[4] = vertices[6] = w / 2 * s / 100.0F + x;
					vertices[3] = vertices[5] = h / 2 * s / 100.0F + y;
					helper.rotateVertices(vertices, x, y, angle * 3.1415927F / 180.0F);
					renderer.drawWithTexture(cardTextures[newCardSlot], vertices, 0.0F, 0.0F,
							selectCardRect[0][2],
							selectCardRect[0][3]);
				}
			}
		}
		// The caption, share message, name prompt and buttons show for a viewed card and during
		// the award animation.
		if (viewingSlot >= 0 || newCardSlot >= 0 && cardState == 1)
		{
			int[][] o2 = { { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 0, 0 } };
			float px = 0.5F;
			for (int i = 0; i < GameScene.intMatrixLength(o2); i++)
			{
				renderer.fontSize = 12;
				if (i == GameScene.intMatrixLength(o2) - 1) {
					renderer.setColor(255, 255, 255, 255);
				} else {
					renderer.setColor(0, 0, 0, 255);
				}
				// The caption sits under the share button: below the card's bottom edge by 10
				// units plus half the button region's height plus 5.
				float textY = AppContext.canvasHeight / 2.0F + selectCardRect[0][3] / 4 + 10.0F + sum + GameScene.spriteRegions[0][3] / 2 + 5.0F;
				if (AppContext.isJapanese) {
					renderer.drawStringAligned(appCtx.imageShare
							? "(\u30ab\u30fc\u30c9\u306e\u753b\u50cf\u3092\u9001\u308c\u307e\u3059)"
							: "(\u30ab\u30fc\u30c9\u306e\u753b\u50cf\u3067\u3064\u3076\u3084\u304d\u307e\u3059)",
							AppContext.canvasWidth / 2.0F + o2[i][0], textY, 1);
				} else if (AppContext.isKorean) {
					renderer.drawString("(\uc774\ubbf8\uc9c0 \ucca8\ubd80\ud574\uc11c Tweet\ud558\uae30)",
							AppContext.canvasWidth * 0.5F - 70.0F + o2[i][0], textY);
				} else {
					renderer.drawString("<Tweet with the picture>", AppContext.canvasWidth * 0.5F - 67.0F + o2[i][0], textY);
				}
				if (shareMessage != null)
				{
					if (i == GameScene.intMatrixLength(o2) - 1)
					{
						// Only on the final pass, the share message fades over a 60-frame cycle.
						// Frames 0 to 39 drop toward alpha 55, and frames 40 to 59 rise back
						// toward 255.
						if (frameTick % 60 < 40) {
							renderer.setColorDouble(255.0, 255.0, 255.0, 255.0 - Math.sin(frameTick % 60 * 3.1415927F / 80.0F) * 200.0);
						} else {
							renderer.setColorDouble(255.0, 255.0, 255.0, Math.sin((frameTick % 60 - 40) * 3.1415927F / 40.0F) * 200.0 + 55.0);
						}
					}
					renderer.fontSize = 16;
					gameScene.drawTextWithAlign(shareMessage,
							AppContext.canvasWidth * 1.0F / 2.0F + o2[i][0],
							AppContext.canvasHeight / 2.0F + selectCardRect[0][3] / 4 + 10.0F + sum + GameScene.spriteRegions[0][3] / 2 + 5.0F + 20.0F,
							"Arial-BoldMT", "2");
				}
				String name = appCtx.userName;
				if (name == null || name.length() == 0)
				{
					renderer.fontSize = 14;
					// The name prompt blinks: it is visible for 40 of every 60 frames while no
					// name is set.
					if (frameTick % 60 < 40) {
						gameScene.drawTextWithAlign(AppContext.isJapanese ? "\u30bf\u30c3\u30d7\u3067\u540d\u524d\u5165\u529b" : "imput your name",
								AppContext.canvasWidth * 1.0F / 2.0F + o2[i][0] + 30.0F,
								AppContext.canvasHeight / 2.0F + 28.0F + sum + o2[i][1], null, "2");
					}
				}
			}
			// With image sharing, the first share button moves to 3/9 (portrait) or 3.5/9
			// (landscape) of the width, and the second appears at 6/9 or 5.5/9. update tests the
			// same spots.
			if (appCtx.imageShare) {
				px = appCtx.landscape ? 0.3888889F : 0.33333334F;
			}
			// Grey while the button's press timer runs.
			if (buttonTimers[0] == 0) {
				renderer.setColor(255, 255, 255, 255);
			} else {
				renderer.setColor(155, 155, 155, 255);
			}
			int[] shareRegion = AppContext.isJapanese ? GameScene.spriteRegions[0] : GameScene.spriteRegions[1];
			renderer.drawTexturedRect(gameScene.cardButton,
					AppContext.canvasWidth * px - shareRegion[2] / 4,
					AppContext.canvasHeight / 2.0F + selectCardRect[0][3] / 4 + 10.0F + sum,
					shareRegion[2] / 2,
					shareRegion[3] / 2,
					shareRegion[0],
					shareRegion[1],
					shareRegion[2],
					shareRegion[3]);
			if (buttonTimers[2] == 0) {
				renderer.setColor(255, 255, 255, 255);
			} else {
				renderer.setColor(155, 155, 155, 255);
			}
			if (appCtx.imageShare) {
				float lineX = AppContext.canvasWidth * (appCtx.landscape ? 5.5F : 6.0F) / 9.0F;
				int[] lineRegion = GameScene.spriteRegions[6];
				renderer.drawTexturedRect(gameScene.cardButton,
						lineX - lineRegion[2] / 4,
						AppContext.canvasHeight / 2.0F + selectCardRect[0][3] / 4 + 10.0F + sum,
						lineRegion[2] / 2,
						lineRegion[3] / 2,
						lineRegion[0],
						lineRegion[1],
						lineRegion[2],
						lineRegion[3]);
			}
			renderer.setColor(255, 255, 255, 255);
			int[] closeRegion = GameScene.spriteRegions[2];
			// The close button sits at the card's top-right corner.
			renderer.drawTexturedRect(gameScene.cardButton,
					AppContext.canvasWidth / 2.0F + selectCardRect[0][2] / 4 - 10.0F,
					AppContext.canvasHeight / 2.0F - selectCardRect[0][3] / 4 - closeRegion[3] / 2 + sum,
					closeRegion[2] / 2,
					closeRegion[3] / 2,
					closeRegion[0],
					closeRegion[1],
					closeRegion[2],
					closeRegion[3]);
		}
	}

	/**
	 * Per-frame logic for the card board and overlays; it does nothing while cards are hidden.
	 */
	public void update()
	{
		if (!this.cardsVisible) return;
		// A failed award check clears the pending data, restores ads and banners, and shows tips
		// or a cut-in ad in place of a card.
		if (checkPending) {
			int slot = newCardSlot;
			if (!awardRankCard(pendingRanks[slot], pendingUserNums[slot], cardScores[slot], slot)) {
				int failed = newCardSlot;
				pendingRanks[failed] = -1;
				cardScores[failed] = -1L;
				pendingUserNums[failed] = -1;
				newCardSlot = -1;
				if (appCtx.adController.adStopped) {
					appCtx.adController.resumeAds();
				}
				appCtx.adController.showAllBanners();
				showRankCardTips(true);
			}
			checkPending = false;
		}
		nameDialogTimer++;
		String before = nameBeforeEdit;
		// When the name has changed since the dialog opened, every card texture is deleted and
		// rebuilt so the cards show the new name.
		if (before != null && !before.equals(appCtx.userName)) {
			nameBeforeEdit = null;
			for (int i = 0; i < cardTextures.length; i++) {
				if (cardTextures[i] != null) { cardTextures[i].deleteTexture(); }
			}
			if (effectTexture != null) { effectTexture.deleteTexture(); }
			reloadCards();
		}
		int sum = appCtx.landscape ? -30 : -50;
		// A pressed button's timer counts 1 up to 6 and then resets to 0, keeping it grey for six
		// frames.
		for (int i = 0; i < 3; i++) {
			int timer = buttonTimers[i];
			if (timer > 0) {
				buttonTimers[i] = timer + 1;
				if (timer > 5) {
					buttonTimers[i] = 0;
				}
			}
		}
		frameTick++;
		if (viewingSlot >= 0 || newCardSlot >= 0 && cardState == 1)
		{
			// Banners stop while an overlay is open outside the ranking screen.
			if (!gameScene.rankingScene && appCtx.adController.canShowBanners()) {
				appCtx.adController.setAdStopped(true);
			}
			int slot = viewingSlot < 0 ? newCardSlot : viewingSlot;
			// Presses in the first 7 frames after frameTick restarts are ignored, so a press
			// landing as the card opens does not hit its buttons.
			if (frameTick > 7 && touched) {
				float shift = sum;
				int[] shareRegion = GameScene.spriteRegions[0];
				int shareWidth = shareRegion[2];
				int shareX = (int) (AppContext.canvasWidth / 2.0F - shareWidth / 4);
				int shareY = (int) (AppContext.canvasHeight / 2.0F + selectCardRect[0][3] / 4 + 10.0F + shift);
				if (appCtx.imageShare) {
					shareX = (int) (AppContext.canvasWidth * (appCtx.landscape ? 3.5F : 3.0F) / 9.0F - shareWidth / 4);
				}
				int shareW = shareWidth / 2;
				int shareH = shareRegion[3] / 2;
				// The share hit box matches the drawn button: half the region's width and height,
				// just below the card.
				if (shareX <= touchDown.x && touchDown.x <= shareX + shareW
						&& shareY <= touchDown.y && touchDown.y <= shareY + shareH) {
					effectPlayer.play(gameScene.selectSound);
					if (appCtx.config.confirmExternalLink) {
						final int target = slot;
						helper.showDialog(new SystemHelper.MessageDialog("\u5916\u90e8\u30b5\u30a4\u30c8\u3078\u306e\u63a5\u7d9a",
								"App Pass\u5916\u30b5\u30a4\u30c8\u3078\u63a5\u7d9a\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
								"\u306f\u3044", "\u3044\u3044\u3048", null) {
							@Override
							public void onPositive() {
								shareCard(target, true);
							}
						});
					} else {
						shareCard(slot, true);
					}
					buttonTimers[0] = 1;
					// Moving touchDown to 0 keeps the same press from also landing on the close
					// button or the card face.
					touchDown.y = 0.0F;
					touchDown.x = 0.0F;
				}
				float lineX = AppContext.canvasWidth * (appCtx.landscape ? 5.5F : 6.0F) / 9.0F;
				int[] lineRegion = GameScene.spriteRegions[6];
				int lineWidth = lineRegion[2];
				int lineLeft = (int) (lineX - lineWidth / 4);
				int lineTop = (int) (AppContext.canvasHeight / 2.0F + selectCardRect[0][3] / 4 + 10.0F + shift);
				int lineW = lineWidth / 2;
				int lineH = lineRegion[3] / 2;
				if (appCtx.imageShare) {
					if (lineLeft <= touchDown.x && touchDown.x <= lineLeft + lineW
							&& lineTop <= touchDown.y && touchDown.y <= lineTop + lineH) {
						effectPlayer.play(gameScene.selectSound);
						if (appCtx.config.confirmExternalLink) {
							final int target = slot;
							helper.showDialog(new SystemHelper.MessageDialog("\u5916\u90e8\u30b5\u30a4\u30c8\u3078\u306e\u63a5\u7d9a",
									"App Pass\u5916\u30b5\u30a4\u30c8\u3078\u63a5\u7d9a\u3057\u307e\u3059\u3002\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
									"\u306f\u3044", "\u3044\u3044\u3048", null) {
								@Override
								public void onPositive() {
									shareCard(target, false);
								}
							});
						} else {
							shareCard(slot, false);
						}
						buttonTimers[2] = 1;
						touchDown.y = 0.0F;
						touchDown.x = 0.0F;
					}
				}
				int[] cardRect = selectCardRect[0];
				int closeX = (int) (AppContext.canvasWidth / 2.0F + cardRect[2] / 4 - 10.0F);
				float closeTop = AppContext.canvasHeight / 2.0F - cardRect[3] / 4;
				int[] closeRegion = GameScene.spriteRegions[2];
				int closeHeight = closeRegion[3];
				int closeY = (int) (closeTop - closeHeight / 2 + shift);
				int closeW = closeRegion[2] / 2;
				int closeH = closeHeight / 2;
				// After closing, touchDown goes to -999 so the card-face test below cannot open
				// the name dialog for the same press.
				if (closeX <= touchDown.x && touchDown.x <= closeX + closeW
						&& closeY <= touchDown.y && touchDown.y <= closeY + closeH) {
					closeCard();
					touchDown.x = -999.0F;
					touchDown.y = -999.0F;
				}
				Geometry2D area = appCtx.geometry;
				int[] nameRect = selectCardRect[0];
				// A press on the card face opens the name dialog; showNameDialog throttles
				// repeats.
				if (area.containsPoint(touchDown.x, touchDown.y,
						AppContext.canvasWidth / 2.0F - nameRect[2] / 4,
						AppContext.canvasHeight / 2.0F - nameRect[3] / 4 + shift,
						nameRect[2] / 2, nameRect[3] / 2)) {
					showNameDialog();
				}
				touched = false;
			}
		}
		else if (cardState < 0 && viewingSlot < 0 && newCardSlot < 0 && this.cardsVisible && helper.distanceBetween(touchUp, touchDown) < 10.0F)
		{
			// a tap on the board opens the card under the finger
			viewingSlot = -1;
			// A card is picked when the press lies within 30 units of its centre (900 = 30
			// squared) and press and release were under 10 units apart; the first match in slot
			// order wins.
			for (int i = 0; i < cardTextures.length; i++) {
				if (cardRanks[i] >= 0) {
					float[] transform = cardTransforms[i];
					float dx = transform[0] - touchDown.x;
					float dy = transform[1] - touchDown.y;
					if (dx * dx + dy * dy < 900.0F) {
						appCtx.effectPlayer.play(gameScene.selectSound);
						viewingSlot = i;
						frameTick = 0;
						cardState = 3;
						if (appCtx.bgm.isPlaying() || appCtx.bgm.isLoading()) {
							musicPaused = true;
							appCtx.bgm.pause();
						}
						break;
					}
				}
			}
			// touchUp is reset so the same release cannot open a card again.
			touchUp.x = -999.0F;
			touchUp.y = -999.0F;
		}
		int slot = newCardSlot;
		if (slot >= 0) {
			int state = cardState;
			if (state <= 1) {
				// A sparkle spawns every 10 - rank / 2 frames: every 10 for tier 0 or 1, every 7
				// for tier 6, using the first inactive one. Higher tiers also get larger sizes and
				// more colours.
				if (frameTick % (10 - cardRanks[slot] / 2) == 0) {
					for (int i = 0; i < sparkles.length; i++) {
						Sparkle sparkle = sparkles[i];
						if (sparkle.life == -1) {
							sparkle.life = 0;
							int w = selectCardRect[0][2];
							sparkle.x = AppContext.canvasWidth / 2.0F + w * 1.2F / 4.0F - helper.randomInt(w * 1.2F / 2.0F);
							int h = selectCardRect[0][3];
							sparkles[i].y = AppContext.canvasHeight / 2.0F + h * 1.2F / 4.0F - helper.randomInt(h * 1.2F / 2.0F);
							sparkles[i].scale = helper.randomBelow(cardRanks[newCardSlot] * 20 + 50) + 100;
							sparkles[i].colorIndex = helper.randomBelow(cardRanks[newCardSlot] + 1);
							break;
						}
					}
				}
				for (int i = 0; i < rays.length; i++) {
					Ray ray = rays[i];
					// Rays turn a little each frame, in the direction given by correction.
					ray.angle += ray.speed * ray.correction * 0.01F;
				}
				for (int i = 0; i < sparkles.length; i++) {
					Sparkle sparkle = sparkles[i];
					int life = sparkle.life;
					// A sparkle lives about eleven frames, then is freed for reuse.
					if (life >= 0) {
						life++;
						sparkle.life = life;
						if (life > 10) {
							sparkle.life = -1;
						}
					}
				}
				// Returning here skips the state-2 check while the award runs.
				return;
			}
			// State 2 ends after 8 frames, when drawCards has placed the card; the scene's answer
			// decides whether banners restart.
			if (state == 2 && frameTick > 7) {
				cardState = -1;
				newCardSlot = -1;
				if (!gameScene.finishCardView(slot, true)) {
					appCtx.adController.startAllBanners();
				}
				gameScene.onCardClosed(slot, true);
			}
		}
	}

	/**
	 * Builds a texture for every slot with a saved card.
	 */
	public void makeTextures()
	{
		for (int i = 0; i < cardTextures.length; i++) {
			Logger.trace("makeTexture", i, cardRanks[i], cardScores[i]);
			int rank = cardRanks[i];
			if (rank >= 0) {
				long score = cardScores[i];
				if (score >= 0L) {
					cardTextures[i] = new GlTexture(renderer, makeCardBitmap(score, rank, i));
				}
			}
		}
		// The effect texture is reloaded only while a reference is still held, as after update
		// deleted it for a name change; otherwise awardRankCard loads it when needed.
		if (effectTexture != null) {
			Context context = appCtx.activity.getApplicationContext();
			effectTexture = new GlTexture(renderer, context, "r000");
		}
	}

	/**
	 * Message drawn blinking under the card buttons; null hides it.
	 */
	public void setShareMessage(String message)
	{
		shareMessage = message;
	}

	/**
	 * Loads the sound played on each award; until this is called, rankSoundId stays -1 and awards
	 * play no sound.
	 */
	public void loadRankSound(String name, int id)
	{
		appCtx.effectPlayer.load(name, id);
		rankSoundId = id;
	}

	/**
	 * Opens the ranking for slot, or, with pageChange true, switches to it inside an open screen
	 * without redoing the screen setup. It fetches unless a cached copy is recent and the score is
	 * unchanged, and passes the result to drawRanking through refreshState.
	 */
	public void openRanking(final int slot, boolean resumeMusic, boolean pageChange)
	{
		openDelay = -20;
		if (appCtx.bgm.isPlaying() || appCtx.bgm.isLoading()) {
			musicPaused = true;
			appCtx.bgm.pause();
		}
		adController.hideAdIcons();
		appCtx.adController.setAdIconsSuspended(true);
		currentSlot = slot;
		// reuse a ranking fetched less than ten minutes ago unless the score changed
		boolean reload;
		// Example: reopened 5 minutes after a load with the same high score, the cached list is
		// reused. A new high score, 10 minutes (600000 ms) or debug mode forces a fetch;
		// lastLoadTime is refreshed on every call, fetch or not.
		if (!AdSettings.debugMode && System.currentTimeMillis() - lastLoadTime < 600000L && rankingLoaded[slot]) {
			reload = false;
		} else {
			reload = true;
		}
		if (loadedHiScores[slot] != hiScores[slot]) {
			reload = true;
		}
		lastLoadTime = System.currentTimeMillis();
		int loadingId;
		// The progress indicator starts only for an online fetch.
		if (!appCtx.offline && reload) {
			loadingId = helper.beginProgress();
		} else {
			loadingId = -1;
		}
		// A full open hides banners, resets the frame and refresh state, remembers the opened slot
		// and music choice, and loads the ranking sprites.
		if (!pageChange) {
			adController.hideAllBanners();
			adController.setBannerY(0, 9999.0F);
			refreshState = 0;
			openFrame = 0;
			gameScene.rankingScene = true;
			gameScene.closeRequested = false;
			resumeMusicOnClose = resumeMusic;
			// A fetching open marks every slot unloaded, so paging later fetches each slot once.
			for (int i = 0; reload && i < myRankings.length; i++) {
				myRankings[i] = -1;
				rankingLoaded[i] = false;
			}
			openedSlot = slot;
			renderer.clearCache();
			gameScene.loadSprites(rankingListLayer);
			helper.putPrefInt("game_count", "rankViewCount", ++viewCount);
			AppContext.logEvent(appCtx.activity, appCtx.config.eventKey, "system", "rankView", "mode" + slot, hiScores[slot]);
			AppContext.trackEvent(appCtx.activity, "UA-00000000-0", "ranking", "[a]" + config.titleJp, "mode" + slot);
		}
		// A cached slot only needs its list rebuilt from memory.
		if (!reload) {
			refreshState = 1;
			return;
		}
		// A fetch already running for this slot keeps its own progress entry; this call's entry is
		// removed and nothing more is sent.
		if (rankingLoading[slot]) {
			helper.removePending(loadingId);
			return;
		}
		rankingLoading[slot] = true;
		rankingFailed[slot] = false;
		if (!pageChange) {
			// A full fetching open discards the entries of every slot; a page change keeps the
			// other slots' entries.
			rankEntries = new RankEntry[config.cardTotal][110];
			for (int i = 0; i < rankEntries.length; i++) {
				for (int j = 0; j < rankEntries[0].length; j++) {
					rankEntries[i][j] = null;
				}
			}
			entryCounts = new int[config.cardTotal];
		}
		// Offline, the slot is marked failed straight away so the error panel shows.
		if (appCtx.offline) {
			helper.removePending(loadingId);
			rankingFailed[slot] = true;
			rankingLoading[slot] = false;
			rankingLoaded[slot] = false;
			return;
		}
		final int loading = loadingId;
		GameScene.attachPhpRequest(appCtx, new GameScene.PhpRequest("ranking2.php") {
			@Override
			public void onSuccess() {
				System.out.println("getRanking res=" + response);
				// A reply arriving after the screen has closed is dropped.
				if (!gameScene.rankingScene) {
					helper.removePending(loading);
					rankingLoading[slot] = false;
					return;
				}
				// The slot stays marked failed until parsing reaches the end, so any early return
				// below leaves the error panel showing.
				rankingFailed[slot] = true;
				// reply: myScore~userCount~myRank~(score~name~rank)...
				String myScore = getField("~", 0);
				Logger.debug("myHiScore", myScore);
				if (myScore == null || myScore.length() == 0) {
					helper.removePending(loading);
					rankingLoading[slot] = false;
					return;
				}
				hiScores[slot] = Long.parseLong(myScore);
				loadedHiScores[slot] = hiScores[slot];
				String userNum = getField("~", 1);
				Logger.debug("allUserNum", userNum);
				if (userNum == null || userNum.length() == 0) {
					helper.removePending(loading);
					rankingLoading[slot] = false;
					return;
				}
				allUserNums[slot] = Integer.parseInt(userNum);
				String myRank = getField("~", 2);
				Logger.debug("myRanking", myRank);
				if (myRank == null || myRank.length() == 0) {
					helper.removePending(loading);
					rankingLoading[slot] = false;
					return;
				}
				myRankings[slot] = Integer.parseInt(myRank);
				// A rank above the user count, or zero users, rejects the reply.
				if (myRankings[slot] > allUserNums[slot]) {
					helper.removePending(loading);
					rankingLoading[slot] = false;
					return;
				}
				if (allUserNums[slot] == 0) {
					helper.removePending(loading);
					rankingLoading[slot] = false;
					return;
				}
				for (int i = 0; i < rankEntries.length; i++) {
					rankEntries[slot][i] = null;
				}
				entryCounts[slot] = 0;
				rowLimits[slot] = 100;
				// Entries are read as triples from field 3: entry 0 uses fields 3, 4 and 5, entry
				// 1 fields 6, 7 and 8. Reading stops at the first missing score, at 110 entries,
				// or at the user count.
				for (int i = 0; i < rankEntries[slot].length && allUserNums[slot] > i; i++) {
					String score = getField("~", i * 3 + 3);
					if (score == null) {
						break;
					}
					String name = getField("~", i * 3 + 4);
					int rank = getIntField("~", i * 3 + 5);
					Logger.log(i + " " + score + "  " + name + " " + rank);
					// An empty name becomes a fixed placeholder name, and control characters
					// become spaces, as in the name dialog.
					if (name == null || name.length() == 0) {
						name = "\u306a\u306a\u3057\u3055\u3093";
					}
					char[] chars = name.toCharArray();
					for (int j = 0; j < chars.length; j++) {
						if (chars[j] < ' ') {
							chars[j] = ' ';
						}
					}
					rankEntries[slot][i] = new RankEntry(Long.parseLong(score), String.valueOf(chars), rank);
					entryCounts[slot]++;
				}
				// More than 100 entries push the last ad row after all of them: 105 entries put it
				// at 109.
				if (entryCounts[slot] > 100) {
					rowLimits[slot] = entryCounts[slot];
				}
				// Only here does the slot count as loaded; refreshState 1 makes drawRanking
				// rebuild the list.
				refreshState = 1;
				helper.removePending(loading);
				rankingLoading[slot] = false;
				rankingFailed[slot] = false;
				rankingLoaded[slot] = true;
			}

			@Override
			public void onFail() {
				// A failed request ends loading and shows the error panel for this slot.
				System.out.println("getRanking resMISS = " + response);
				rankingLoading[slot] = false;
				rankingFailed[slot] = true;
				helper.removePending(loading);
			}
		}).addParam("score", "" + hiScores[slot]).addParam("scoreNo", "score" + (slot + 1))
				.addParam("nameLanguage", AppContext.isJapanese ? "userNameJP" : AppContext.isKorean ? "userNameKR" : "userNameEN")
				.addParam("rankingNum", "100")
				.addParam("stat", "" + (!sendStat ? 0 : appCtx.playStat)).send();
	}

	/**
	 * Shown after a failed award check, with the behaviour depending on alertStat. 0 shows the
	 * tips message, each multiple of 5 shows a dialog whose second button switches tips off, and
	 * other counts show a cut-in ad when showAd is true; once switched off, only the ad shows.
	 */
	void showRankCardTips(boolean showAd)
	{
		String title;
		String message;
		String closeLabel;
		String hideLabel;
		if (AppContext.isJapanese) {
			title = "\u30e9\u30f3\u30af\u30ab\u30fc\u30c9";
			message = "\u30e9\u30f3\u30ad\u30f3\u30b0 TOP 50\uff05 \u4ee5\u4e0a\u3067\n\u3044\u308d\u3093\u306a\u30ab\u30fc\u30c9\u304c\u3082\u3089\u3048\u308b\u3088!\n\n\u30e9\u30f3\u30ad\u30f3\u30b0\u4e0a\u4f4d\u3067\n\u76ee\u6307\u305b\u30c3\u8c6a\u83ef\u30d5\u30a7\u30cb\u30c3\u30af\u30b9\u30ab\u30fc\u30c9!!";
			closeLabel = "\u3068\u3058\u308b";
			hideLabel = "\u3082\u3046\u8868\u793a\u3057\u306a\u3044";
		} else {
			title = "TIPS";
			message = "If you Just Top Ranking 50% Over \nyou will be get the RANK CARD!!";
			closeLabel = "close";
			hideLabel = "no more show";
		}
		// stat < 0: tips turned off; 0: first time; every fifth time a dialog that can turn them off
		int stat = alertStat;
		if (stat < 0) {
			appCtx.adController.showCutinAdInRank();
		} else if (stat == 0) {
			helper.showError(title, message);
		} else if (stat % 5 == 0) {
			helper.showDialog(new SystemHelper.MessageDialog(title, message, closeLabel, hideLabel, null) {
				@Override
				public void onNegative() {
					alertStat = -1;
					helper.putPrefInt("game_count", "rankCardDiscAlertStat", -1);
				}
			});
		} else if (showAd) {
			appCtx.adController.showCutinAdInRank();
		}
		// While tips are on, the count advances after every call: 0 to 1 after the first message,
		// 5 to 6 after a dialog.
		if (alertStat >= 0) {
			alertStat++;
			helper.putPrefInt("game_count", "rankCardDiscAlertStat", alertStat);
		}
	}

	/**
	 * Sparkle tints. update picks an index below rank + 1, so tier 0 sparkles are white and tier 6
	 * can use all seven colours.
	 */
	private static final int[][] SPARKLE_COLORS = {
		{ 255, 255, 255 },
		{ 255, 255, 0 },
		{ 255, 0, 255 },
		{ 0, 255, 255 },
		{ 0, 255, 0 },
		{ 0, 0, 255 },
		{ 255, 0, 0 },
	};

	/**
	 * One server row: score, display name with control characters replaced, and rank; a rank of -1
	 * is drawn as the dot row.
	 */
	private static class RankEntry
	{
		public long score;
		public String name;
		public int rank;

		RankEntry(long score, String name, int rank) {
			this.score = score;
			this.name = name;
			this.rank = rank;
		}
	}

	/**
	 * One row of the list model: type 0 header, above 0 an ad row keyed by its banner id, -1 an
	 * entry. height and offsetY are in canvas units, set by getView when the row is first built
	 * and read by the scroll listener and drawRanking; a height of zero means not built yet.
	 */
	private class RankingList
	{
		int height;
		int offsetY;
		int type;
		RankEntry entry;

		RankingList(RankEntry entry) {
			type = -1;
			this.entry = entry;
		}

		RankingList(int type) {
			this.type = type;
		}
	}

	/**
	 * life -1 means free, and 0 to 10 means visible and fading. x and y are in canvas units, and
	 * scale is a percentage of the sprite's half size.
	 */
	static class Sparkle
	{
		float x;
		float y;
		float scale;
		int colorIndex;
		int life = -1;
	}

	/**
	 * angle is in degrees, alpha is the base alpha before jitter, and widthScale and heightScale
	 * multiply the ray sprite's half size.
	 */
	static class Ray
	{
		float widthScale;
		float heightScale;
		float angle;
		float alpha;
		int reserved = 0;
		int speed = 0;
		int correction = 0;
	}
}
