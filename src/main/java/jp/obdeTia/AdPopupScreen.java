/*
 * Draws and drives a modal popup for the dialog at the head of board.dialogQueue: each frame it
 * dims the screen, lays out title, message and link lines inside a nine-piece frame, places up to
 * three choice buttons beneath it, and turns touches into link activations or choice callbacks.
 * onTouch only records press and drag positions into shared fields; update() consumes them through
 * updatePopup and then clears touchDown, and attach must run before either. Opening and closing
 * animations come from each dialog's frames and closeFrames counters, which getProgress and
 * getScale turn into alpha and zoom. Ad icons may be added when a dialog first opens, and banners
 * are restarted once the queue empties.
 */
package jp.obdeTia;

import android.view.MotionEvent;
import java.util.ArrayList;
import jp.obdeTia.AppContext.Item;
import jp.obdeTia.AppContext.Point;
import jp.obdeTia.AppContext.Queue;
import jp.obdeTia.AppContext.TouchEvent;
import jp.obdeTia.GameScene.ExtendedHolder;
import jp.obdeTia.SystemHelper.MessageDialog;
import common.Logger;

public class AdPopupScreen {
	private AppContext game;
	private GameScene resources;
	private SystemHelper board;
	private GLRenderer painter;
	private Geometry2D hitTester;
	/**
	 * Length of the extra zoom phase for large dialogs; backdrop fade and content fade are both
	 * measured against it.
	 */
	private static int maxFrames = 22;
	/**
	 * Press position tested against links and buttons; moved to -1000 after a link hit so the same
	 * press cannot activate anything else.
	 */
	public Point touchPos = new Point(0.0f, 0.0f);
	/**
	 * Drag position of the current press. It is zeroed on release while dragging, and -1 is set by
	 * pendingSelect; updatePopup reads both non-positive cases as a release that fires the
	 * selected choice.
	 */
	public Point dragPos = new Point(0.0f, 0.0f);
	boolean touchDown = false;
	boolean dragging = false;
	/**
	 * Number of ad icons added for the current popup: 0 means none added yet, -1 means ads are off
	 * or unavailable so none will be added; icons are removed only when it is positive.
	 */
	public int pendingCount = 0;
	private Queue<Object> iconsA = new Queue<Object>();
	private Queue<Object> iconsB = new Queue<Object>();
	private float elapsedTime = 0.0F;
	private int displayTick = 0;
	private int timeoutMs = 9000;
	private int selectedIndex = 0;
	private boolean autoSelect = true;
	private boolean finished = false;
	private class TouchState {
		private ExtendedHolder holder = new ExtendedHolder();
		LabelBox first = new LabelBox();
		LabelBox second = new LabelBox();
		private class LabelBox {
			String text = null;
		}
	}
	TouchState slots = new TouchState();
	
	/**
	 * Removes the icons added when the popup opened and zeroes the count so removal happens once.
	 */
	private void playPendingIcons() {
		if (pendingCount > 0) {
			float[][] params = {
			    {-100.0f, 0.0f},
			    {100.0f, 0.0f}
			};
			game.adController.removeAdIcons(params, pendingCount, 10);
			pendingCount = 0;
		}
	}
	
	/**
	 * Draws atlas entry i of the alert image; board.rects[i] holds its source x, y, width and
	 * height, and a negative w draws it mirrored.
	 */
	private void drawIcon(int i, float x, float y, float w, float h) {
		painter.drawTexturedRect(
			resources.alertImage, x, y, w, h,
			board.rects[i][0], board.rects[i][1], board.rects[i][2], board.rects[i][3]
		);
	}
	
	/**
	 * Runs once per frame; does nothing while the queue is empty, the scene is locked or the
	 * helper is disabled.
	 */
	private void updatePopup() {
		Item slot = board.dialogQueue.head;
		if (slot != null) {
			if (!resources.locked && board.enabled) {
				MessageDialog dialog = (MessageDialog)slot.value;
				painter.setView(0.0f, 0.0f, 100.0f, 100.0f);
				painter.setOffset(0.0f, 0.0f);
				painter.fontSize = 16;
				float blendFactor = getProgress();
				if (dialog.large) {
					// Large dialogs fade the backdrop in over their first maxFrames frames, e.g.
					// frame 11 of 22 gives 0.5.
					float frame = dialog.frames > maxFrames ? maxFrames : dialog.frames;
					blendFactor = frame / maxFrames * (1.0f - 0.0f) + 0.0f;
				}
				
				if (dialog.solid) {
					painter.setColor(0.0f, 0.0f, 0.0f, dialog.baseAlpha);
				} else {
					painter.setColor(0.0f, 0.0f, 0.0f, dialog.baseAlpha * blendFactor);
				}
				
				painter.drawFilledRect(
					-AppContext.gapX, -AppContext.gapY, AppContext.contentWidth, AppContext.contentHeight
				);
				painter.setColor(255.0f, 255.0f, 255.0f, 255.0f);
				// Large dialogs take content alpha from getProgress, which only starts rising
				// after maxFrames frames, so text and buttons appear after the zoom phase.
				float entryAlpha = dialog.large ? getProgress() : blendFactor;
				
				ArrayList<String> lines = new ArrayList<String>();
				int titleLineCount = 0;
				int titleOffsetY = 0;
				
				if (dialog.title != null) {
					// The -1 limit keeps trailing empty pieces, so "A\n" gives two lines and a
					// blank line still takes its 20 px in the layout.
					String[] messageLines = dialog.title.split("\n", -1);
					for (int j = 0; j < messageLines.length; j++) {
						lines.add(messageLines[j]);
					}
					
					titleLineCount = messageLines.length;
					if (dialog.message != null) {
						// The 7 px gap separating title from message is added only when both are
						// present.
						titleOffsetY = 7;
					}
				}
				
				if (dialog.message != null) {
					String[] messageLines = dialog.message.split("\n", -1);
					for (int j = 0; j < messageLines.length; j++) {
						lines.add(messageLines[j]);
					}
				}
				
				// The link list is circular; the walk stops when next wraps back to head.
				for (MessageDialog.ChoiceItem item = dialog.links.head; item != null; item = item.next != dialog.links.head ? (MessageDialog.ChoiceItem)item.next : null) {
					lines.add(item.label);
				}
				
				// Nine-piece frame sizes: column 0 holds the left, middle and right widths, column
				// 1 the top, middle and bottom heights, with atlas sizes halved. The middle height
				// is 20 px per line plus the title gap, e.g. three lines with title and message
				// give 67.
				float[][] ctrlTable = new float[][] {
					{board.rects[11][2] / 2, board.rects[11][3] / 2},
					{dialog.offsetX, lines.size() * 20 + titleOffsetY},
					{board.rects[13][2] / 2, board.rects[17][3] / 2}
				};
				
				// The sum is doubled because the frame is drawn as two mirrored halves, each
				// spanning all three column widths.
				float totalWidth = (ctrlTable[0][0] + ctrlTable[1][0] + ctrlTable[2][0]) * 2.0f;
				float totalHeight = ctrlTable[0][1] + ctrlTable[1][1] + ctrlTable[2][1];
				float buttonTop = dialog.gapY + board.rects[dialog.cardIds[0]][3] / 2;
				float titleHeight = buttonTop + totalHeight;
				// Centres frame plus button row vertically: buttonTop adds the gap and half the
				// first card's height, then topPad shifts the result.
				float startY = dialog.topPad + (AppContext.screenHeight - titleHeight) / 2.0f;
				if (game.systemHelper.isBusy() || game.systemHelper.hasPending()) {
					board.dismissProgressDialog();
				}
				
				// Input and layout run only while the dialog is not closing.
				if (dialog.closeFrames < 0) {
					// Frame 0 is the dialog's first frame, so ad icons and button positions are
					// set up once per dialog.
					if (dialog.frames == 0) {
						if (game.config.adDisabled) {
							pendingCount = -1;
						}
						
						Logger.debug("adIconNum", pendingCount);
						// Icons are added only while none are outstanding; -1 blocks adding until
						// the count is reset.
						if (pendingCount == 0) {
							if (game.hasAd) {
								// Two 70x70 icon areas at the left and right screen edges, centred
								// 30 px above mid-height.
								float[][] hitboxParams = new float[][] {
									{
										-AppContext.gapX, AppContext.screenHeight / 2.0f - 30.0f - 35, 70, 70
									},
									{
										AppContext.screenWidth + AppContext.gapX - 70, AppContext.screenHeight / 2.0f - 30.0f - 35, 70, 70
									}
								};
								
								float[][] animParams = new float[][] {
									{-90.0f, 0.0f},
									{90.0f, 0.0f}
								};
								pendingCount = game.adController.addAdIcons(hitboxParams, animParams, 2, 10);
							} else {
								pendingCount = -1;
							}
						}
						
						game.adController.showAdIcons();
						game.adController.hideAdIcons();
						dialog.selected = -1;
						touchPos = AppContext.makePoint(0.0f, 0.0f);
						int slotCount = 0;
						float totalMargin = 0.0f;
						
						// totalMargin sums the halved widths of the present choices, e.g. two
						// 200-px sprites give 200.
						for (int j = 0; j < 3; j++) {
							if (dialog.choices[j] != null) {
								slotCount++;
								totalMargin += board.rects[dialog.cardIds[j]][2] / 2;
							}
						}
						
						// Spare frame width spreads the outer buttons apart: divided by 6 for two
						// buttons and by 2 for three, unused for one. E.g. totalWidth 400 and
						// totalMargin 200 give 200, so with two buttons the first moves 33 px left
						// and the second 33 px right.
						int extraGap = 0;
						if (totalMargin < totalWidth) {
							extraGap = (int)(totalWidth - totalMargin);
						}
						
						if (slotCount == 2) extraGap /= 6;
						if (slotCount == 3) extraGap /= 2;
						
						// Buttons are placed side by side from a start that centres the row, all
						// on one y just below the frame.
						float pos = AppContext.screenWidth / 2.0f - totalMargin / 2.0f;
						for (int j = 0; j < 3; j++) {
							if (dialog.choices[j] != null) {
								dialog.slotX[j] = pos;
								dialog.slotY[j] = startY + totalHeight + dialog.gapY;
								pos += board.rects[dialog.cardIds[j]][2] / 2;
								if (slotCount != 1 && j == 0) {
									dialog.slotX[j] -= extraGap;
								}
								
								if ((slotCount == 2 && j == 1) || (slotCount == 3 && j == 2)) {
									dialog.slotX[j] += extraGap;
								}
							}
						}
					}
					
					// countdown counts frames since a button was pressed; -1 keeps it stopped.
					if (dialog.countdown >= 0) {
						dialog.countdown++;
					}
					
					if (dialog.selected < 0 && touchDown) {
						// index starts at the first link line, since links come after title and
						// message lines.
						int index = lines.size() - AppContext.countItems(dialog.links);
						for (MessageDialog.ChoiceItem item = dialog.links.head; item != null; item = item.next != dialog.links.head ? (MessageDialog.ChoiceItem)item.next : null) {
							float lineY = startY + (totalHeight / 2.0f) + dialog.labelOffset + index * 20 - ((lines.size() - 1) * 20 + titleOffsetY) / 2 - 10.0f + (index >= titleLineCount ? titleOffsetY : 0);
							// Each link's hit area is the full frame width and 40 px tall around
							// its text row.
							if (hitTester.containsPoint(touchPos.x, touchPos.y, AppContext.screenWidth / 2.0f - totalWidth / 2.0f, lineY - 10.0f, totalWidth, 40.0f)) {
								item.activate();
								if (!item.done) {
									game.effectPlayer.play(resources.selectSound);
									touchPos.y = -1000.0f;
									touchPos.x = -1000.0f;
									
									Item topSlot = board.dialogQueue.head;
									// Activation may push a new dialog; if this one is no longer
									// the head it stops drawing for this frame.
									if (topSlot != null && dialog != ((MessageDialog)topSlot.value)) {
										return;
									}
								}
							}
							
							index++;
						}
					}
					
					// A selection whose press is no longer tracked as a drag, while its drag
					// position is still positive, is dropped.
					if (!dragging && dialog.selected >= 0 && (dragPos.x > 0.0f || dragPos.y > 0.0f)) {
						dialog.selected = -1;
						touchDown = false;
					}
					
					// A pending selection forces that choice; the -1 drag position makes the
					// release branch below fire it this frame.
					if (dialog.pendingSelect >= 0) {
						dialog.selected = dialog.pendingSelect;
						dragPos.x = -1.0f;
						dragPos.y = -1.0f;
					}
					
					// A fresh press selects the button under it; the hit area reaches 20 px above
					// the sprite.
					if (dialog.selected < 0 && touchDown) {
						for (int j = 0; j < 3; j++) {
							if (dialog.choices[j] != null && 
								hitTester.containsPoint(touchPos.x, touchPos.y, dialog.slotX[j], dialog.slotY[j] - 20.0f, board.rects[dialog.cardIds[j]][2] / 2, board.rects[dialog.cardIds[j]][3] / 2 + 20)) {
								dialog.selected = j;
								dialog.countdown = 0;
								dragPos.x = touchPos.x;
								dragPos.y = touchPos.y;
							}
						}
					} else if (dialog.selected >= 0 && dragPos.x > 0.0f 
							&& dragPos.y > 0.0f && !hitTester.containsPoint(dragPos.x, dragPos.y, dialog.slotX[dialog.selected] - 50.0f, dialog.slotY[dialog.selected] - 50.0f, 
								board.rects[dialog.cardIds[dialog.selected]][2] / 2 + 100, board.rects[dialog.cardIds[dialog.selected]][3] / 2 + 100)) {
						// Dragging more than 50 px outside the selected button cancels the choice.
						dialog.selected = -1;
						dialog.countdown = -1;
					} else if (dialog.selected >= 0 && dragPos.x <= 0.0f && dragPos.y <= 0.0f) {
						// Release while a button is selected fires index 0, 1 or 2 as positive,
						// negative or neutral.
						game.effectPlayer.play(resources.selectSound);
						if (dialog.selected == 0) {
							dialog.onPositive();
						}
						
						if (dialog.selected == 1) {
							dialog.onNegative();
						}
						
						if (dialog.selected == 2) {
							dialog.onNeutral();
						}
						
						// A callback may enqueue another dialog; if the head changed, this one is
						// unlinked at once with no close animation and the painter state is
						// restored.
						slot = board.dialogQueue.head;
						if (slot != null && dialog != ((MessageDialog)slot.value)) {
							AppContext.clearLinks(dialog.links);
							AppContext.unlink(dialog, board.dialogQueue);
							painter.setView(0.0f, 0.0f, 100.0f, 100.0f);
							painter.setOffset(0.0f, 0.0f);
							painter.fontSize = 20;
							return;
						}
						
						painter.fontSize = 16;
						// Starts the close animation, counted by closeFrames.
						dialog.closeFrames = 0;
					}
				}
				
				// Eight one-pixel neighbour offsets draw a black outline; the last {0,0} entry
				// draws the white text itself.
				int[][] shadowOffsets = new int[][] {
					{-1, -1},
					{-1,  1},
					{ 1, -1},
					{ 1,  1},
					{ 1,  0},
					{ 0,  1},
					{-1,  0},
					{ 0, -1},
					{ 0,  0}
				};
				// Large dialogs draw only the backdrop until the zoom phase has counted down
				// maxFrames frames.
				if (dialog.large) {
					if (dialog.frames < maxFrames) {
						dialog.frames++;
						return;
					}
				}
				
				float viewScale = getScale();
				painter.setView(AppContext.screenWidth / 2.0f, AppContext.screenHeight / 2.0f, viewScale, viewScale);
				// The rank row shows seven icons 53 px apart; icons past the current rank use
				// region 8 instead of their own.
				if (game.rankingView.myRankState >= 0) {
					for (int j = 0; j < 7; j++) {
						int starX = (int)(AppContext.screenWidth / 2.0f - 161.0f + j * 53);
						painter.setColor(entryAlpha * 255.0f, entryAlpha * 255.0f, entryAlpha * 255.0f, entryAlpha * 255.0f);
						painter.setBlendMode(1);
						resources.drawImageScaled(resources.miniCard, GameScene.panelRegions[7], starX, (int)(startY - 16.0f - 4.0f), 4.0f);
						painter.setBlendMode(5);
						if (game.rankingView.cardRanks[game.rankingView.myRankState] < j) {
							resources.drawImageScaled(resources.miniCard, GameScene.panelRegions[8], starX, (int)(startY - 16.0f - 4.0f), 1.0309278f);
						} else {
							resources.drawImageScaled(resources.miniCard, GameScene.panelRegions[j], starX, (int)(startY - 16.0f - 4.0f), 1.0309278f);
						}
					}
				}
				
				// Buttons are drawn from last to first. A selected button is drawn dimmed and then
				// overlaid with atlas entry id + 3.
				for (int j = 2; j >= 0; j--) {
					if (dialog.choices[j] != null) {
						int id = dialog.cardIds[j];
						float cx = dialog.slotX[j];
						float cy = dialog.slotY[j];
						painter.setBlendMode(5);
						if (dialog.selected == j) {
							painter.setColor(100.0f * entryAlpha, 100.0f * entryAlpha, 100.0f * entryAlpha, 100.0f * entryAlpha);
							drawIcon(id, cx, cy, board.rects[id][2] / 2, board.rects[id][3] / 2);
							painter.setColor(255.0f * entryAlpha, 255.0f * entryAlpha, 255.0f * entryAlpha, 255.0f * entryAlpha);
							drawIcon(id + 3, cx, cy, board.rects[id][2] / 2, board.rects[id][3] / 2);
						} else {
							painter.setColor(255.0f * entryAlpha, 255.0f * entryAlpha, 255.0f * entryAlpha, 255.0f * entryAlpha);
							drawIcon(id, cx, cy, board.rects[id][2] / 2, board.rects[id][3] / 2);
						}
						
						painter.setBlendMode(0);
						if (!dialog.choices[j].equals("")) {
							float textWidth = painter.measureWidth(dialog.choices[j], dialog.typeface);
							float scale = 1.0f;
							// Labels wider than the button minus a padding from row 3 of rects are
							// squeezed horizontally, e.g. 150 px of text into 120 px gives scale
							// 0.8.
							if (textWidth > board.rects[id][2] / 2 - board.rects[3][id - 4 + 1]) {
								scale = (board.rects[id][2] / 2 - board.rects[3][id - 4 + 1]) / textWidth;
							}
							
							float textHeight = painter.measureHeight(dialog.choices[j], null);
							GlTexture textTex = painter.entries[painter.getEntryIndex(dialog.choices[j], dialog.typeface)];
							for (int k = 0; k < 9; k++) {
								if (k == 8) {
									if (dialog.selected == j) {
										painter.setColor(255.0f, 255.0f, 255.0f, entryAlpha * 100.0f);
									} else {
										painter.setColor(255.0f, 255.0f, 255.0f, entryAlpha * 255.0f);
									}
								} else {
									// Outline alpha uses entryAlpha to the fifth power so the
									// outline lags the fill, e.g. 0.5 gives about 0.03.
									painter.setColor(0.0f, 0.0f, 0.0f, entryAlpha * 255.0f * entryAlpha * entryAlpha * entryAlpha * entryAlpha);
								}
								
								painter.drawTexturedRect(
									textTex,
									cx + board.rects[id][2] / 2 / 2 - textWidth * scale / 2.0f + shadowOffsets[k][0],
									cy - 1.0f + dialog.textOffsetY + board.rects[id][3] / 2 / 2 - textHeight / 2.0f + shadowOffsets[k][1],
									textTex.getWidth2() * scale, textTex.getHeight2(), 0.0f, 0.0f, textTex.getWidth2(), textTex.getHeight2()
								);
							}
						}
					}
				}
				
				painter.setBlendMode(5);
				painter.setColor(entryAlpha * 255.0f, entryAlpha * 255.0f, entryAlpha * 255.0f, entryAlpha * 255.0f);
				float framePosY = startY;
				
				// frame pieces are drawn mirrored around the screen centre
				for (int j = 0; j < 3; j++) {
					// frameX starts at the half width and shrinks by each column, so pieces 11 +
					// j*3 + k run from the outer edge inward; the right half uses a negative
					// width.
					float frameX = totalWidth / 2.0f;
					for (int k = 0; k < 3; k++) {
						drawIcon(11 + j * 3 + k, AppContext.screenWidth / 2.0f - frameX, framePosY, ctrlTable[k][0], ctrlTable[j][1]);
						drawIcon(11 + j * 3 + k, AppContext.screenWidth / 2.0f + frameX, framePosY, -ctrlTable[k][0], ctrlTable[j][1]);
						frameX -= ctrlTable[k][0];
					}
					
					framePosY += ctrlTable[j][1];
				}
				
				painter.setBlendMode(0);
				
				for (int j = 0; j < lines.size(); j++) {
					if (!lines.get(j).equals("")) {
						if (dialog.title != null && j < titleLineCount) {
							painter.fontSize = 20;
						} else {
							painter.fontSize = 16;
						}
						
						float textWidth = painter.measureWidth(lines.get(j), dialog.typeface);
						float scale = 1.0f;
						// Text lines wider than the frame minus rects[3][0] are squeezed to fit.
						if (textWidth > totalWidth - board.rects[3][0]) {
							scale = (totalWidth - board.rects[3][0]) / textWidth;
						}
						
						GlTexture textTex = painter.entries[painter.getEntryIndex(lines.get(j), dialog.typeface)];
						float textHeight = textTex.getSize().height;
						for (int k = 0; k < 9; k++) {
							if (k == 8) {
								painter.setColor(255.0f, 255.0f, 255.0f, entryAlpha * 255.0f);
							} else {
								painter.setColor(0.0f, 0.0f, 0.0f, entryAlpha * 255.0f * entryAlpha * entryAlpha * entryAlpha * entryAlpha);
							}
							
							// Rows sit 20 px apart and are centred as a block in the frame middle;
							// message rows are pushed down by the title gap.
							framePosY = startY + totalHeight / 2.0f + dialog.labelOffset + j * 20 - ((lines.size() - 1) * 20 + titleOffsetY) / 2 - textHeight / 2.0f + shadowOffsets[k][1] + (j >= titleLineCount ? titleOffsetY : 0);
							
							painter.drawTexturedRect(
								textTex,
								AppContext.screenWidth / 2.0f - textWidth * scale / 2.0f + shadowOffsets[k][0],
								framePosY, textTex.getWidth2() * scale, textTex.getHeight2(),
								0.0f, 0.0f, textTex.getWidth2(), textTex.getHeight2()
							);
						}
					}
				}
				
				resources.update(entryAlpha);
				// The frame counter drives getProgress and getScale on later frames.
				dialog.frames++;
				painter.setView(0.0f, 0.0f, 100.0f, 100.0f);
				painter.setOffset(0.0f, 0.0f);
				painter.fontSize = 20;
				// advance the closing animation of every dialog that is being dismissed
				for (MessageDialog item = board.dialogQueue.head; item != null; item = item.next != board.dialogQueue.head ? (MessageDialog)item.next : null) {
					if (item.closeFrames >= 0) {
						item.closeFrames++;
					}
					
					// When the only dialog starts closing, the ad icons added for it are removed.
					if (item.closeFrames == 1 && AppContext.countItems(board.dialogQueue) == 1) {
						playPendingIcons();
					}
				}
				
				for (MessageDialog item = board.dialogQueue.head; item != null; item = item.next != board.dialogQueue.head ? (MessageDialog)item.next : null) {
					// At most one dialog is removed per frame, once six close frames have passed;
					// the loop breaks because unlinking changes the list it walks.
					if (item.closeFrames >= 6) {
						AppContext.clearLinks(item.links);
						AppContext.unlink(item, board.dialogQueue);
						break;
					}
				}
				
				// With the queue empty, banners restart; ads are unpaused if no banner is running
				// or ads were stopped, otherwise banners are shown.
				if (board.dialogQueue.head == null) {
					dragging = false;
					Logger.trace("adTrace", "アラート閉じる 広告再開");
					game.adController.startAllBanners();
					if (!game.adController.isBannerRunning() || game.adController.adStopped) {
						game.adController.setAdPause(false);
					} else {
						game.adController.showAllBanners();
					}
				}
			}
		}
	}
	
	/**
	 * Opening alpha ramps from 0 to 1 over 6 frames, counted after maxFrames for large dialogs
	 * (negative before then). Closing uses 1 - (n/3 - n²/36), e.g. n = 3 gives 0.25 and n = 6
	 * gives 0.
	 */
	public float getProgress() {
		Item slot = board.dialogQueue.head;
		if (slot == null) {
			return 0.0f;
		} else {
			MessageDialog dialog = (MessageDialog)slot.value;
			if (dialog.closeFrames < 0) {
				int threshold = 6;
				float nval = dialog.frames;
				if (dialog.large) {
					nval = dialog.frames - maxFrames;
				}
				
				nval = nval > threshold ? threshold : nval;
				return nval / threshold * (1.0f - 0.0f) + 0.0f;
			} else {
				float niv = dialog.closeFrames > 6 ? 6.0f : dialog.closeFrames;
				return 1.0f - (0.33333334f * niv - 0.027777778f * niv * niv);
			}
		}
	}
	
	/**
	 * Returns the zoom in percent. Each call moves easing 7% closer to 1, so calls from onTouch
	 * also advance it. Opening starts at peak and settles toward 1 in two eased stages weighted
	 * 84% and 16%; a small dialog at frame 6 gives 1.5 - 0.42 - 0.06 = 1.02, times 100 and easing.
	 * Closing at n = 6 shrinks to 80% of that.
	 */
	public float getScale() {
		Item slot = board.dialogQueue.head;
		if (slot == null) {
			return 0.0f;
		} else {
			MessageDialog dialog = (MessageDialog)slot.value;
			dialog.easing = dialog.easing + (1.0f - dialog.easing) * 0.07f;
			if (dialog.closeFrames < 0) {
				float peak = dialog.large ? 2.2f : 1.5f;
				float nval = dialog.frames;
				int value = dialog.large ? 45 : 6;
				nval = nval > value ? value : nval;
				float nMid = dialog.frames;
				int mid = dialog.large ? value + 36 : 12;
				nMid = nMid > mid ? mid : nMid;
				float adjust;
				if (dialog.large) {
					adjust = peak - 0.84f * (peak - 1.0f) * GameScene.easeOutBounce(nval - maxFrames, value - maxFrames, 4) -
						(peak - 1.0f) * 0.16f * GameScene.easeInBounce(nMid - maxFrames, mid - maxFrames, 3);
				} else {
					adjust = peak - 0.84f * (peak - 1.0f) * nval / value * (2.0f - nval / value) -
						(peak - 1.0f) * 0.16f * nMid / mid * (2.0f - nMid / mid);
				}
				
				// After the opening stages the scale is exactly 100, ignoring easing.
				if (dialog.frames > mid) {
					return 100.0f;
				}
				
				return dialog.easing * 100.0f * adjust;
			} else {
				float niv = dialog.closeFrames;
				return dialog.easing * 100.0f * (1.0f - (niv * 0.4f / 6.0f - niv * 0.2f * niv / 36.0f));
			}
		}
	}
	
	/**
	 * Caches collaborators; must run before update or onTouch.
	 */
	public void attach(AppContext app) {
		game = app;
		resources = app.gameScene;
		board = app.systemHelper;
		painter = app.renderer;
		hitTester = app.geometry;
	}
	
	public void update() {
		updatePopup();
		// Cleared after each frame, so a press is hit-tested on one frame only.
		touchDown = false;
	}
	
	void reset() {
		// Only a positive elapsed time is pushed to 999999; zero stays zero.
		if (elapsedTime > 0.0f) {
			elapsedTime = 999999.0f;
		}
	}
	
	public void onTouch(TouchEvent event) {
		int val = event.action;
		int idx = (val & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Pointers with an index at or above config.count are ignored.
		if (idx >= game.config.count) {
			return;
		}
		
		val &= MotionEvent.ACTION_MASK;
		switch(val) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				Item slot = board.dialogQueue.head;
				if (slot == null || !board.enabled) {
					return;
				} else if (slot != null && ((MessageDialog)slot.value).closeFrames > 3) {
					// Presses late in a close animation clear the touch state instead of starting
					// one.
					dragging = false;
					touchDown = false;
				} else if (getScale() > 102.0f) {
					// While the popup is still zoomed above 102%, a press only marks dragging,
					// with no position for hit tests.
					dragging = true;
				} else {
					Point pt = event.points.get(idx);
					dragPos.x = pt.x;
					dragPos.y = pt.y;
					touchPos.x = pt.x;
					touchPos.y = pt.y;
					dragging = true;
					touchDown = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (dragging) {
					// Zeroing the drag position marks a release, which updatePopup treats as
					// firing the selected button.
					dragPos.x = 0.0f;
					dragPos.y = 0.0f;
				}
				
				Point pt = event.points.get(idx);
				return;
			case MotionEvent.ACTION_MOVE:
				// Moves update the drag position only while dragging, feeding the 50 px cancel
				// test.
				if (dragging) {
					Point mov = event.points.get(idx);
					dragPos.x = mov.x;
					dragPos.y = mov.y;
				}
				return;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			default:
				return;
		}
	}
}
