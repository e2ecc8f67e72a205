import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * プレイヤーに対する選択肢のメニュー表示に関する処理。
 */
public final class MenuCanvas extends GameCanvas {
	private Graphics3D g3d;

	private static AnimatedFigure bossSprite2 = null;
	private static AnimatedFigure fogActor = null;
	private static AnimatedFigure effectSprite = null;

	private static int effectTimer;
	private static AnimatedFigure alertSprite = null;
	private static AnimatedFigure crowdSprite = null;
	private static AnimatedFigure backScene = null;

	private static AnimatedFigure dialogMenu = null;
	private static AnimatedFigure currentScene;

	public static int cameraOffset = 0;

	public static Font boldFont = Font.getFont(0, 1, Font.SIZE_SMALL);
	public static int clipWidth;
	public static int clipHeight;
	private static int clipX;
	private static int clipY;
	public static Font plainFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	private static int fontHeight;
	public static boolean needsInit = true;

	private static int hudX;
	private static int lineHeight;
	private static int bottomY;
	private static int borderSize;
	private static int sidePadding;
	private static int textPadding;

	private static int coinY;
	private static int messageX;

	private static int centerX;
	private static int visibleRows;
	/**
	 *  配列・Vector など
	 */
	private static Vector headerLines;
	private static Vector effectList;
	public static Image[] images;
	public static String currentLocale;
	public static String loadedSceneName;
	private static String[] menuItems;
	private static String selectedItem = "";
	private static int lastTick = 0;

	public static int actionCounter = 0;

	private static final int[] flashColors = {
			0x000000,
			0x0000FF,
			0x0060FF,
			0x4FAAFD,
			0x00FFFF,
			0xBFFFFF,
			0xD1E8FE,
			0xD1D1D1,
			0x808080,
			0x616161
	};
	private static int colorIndex = 0;
	private static int flashTimer = 0;
	private static boolean highlightActive = false;

	private static int flashTime = 0;

	private static short optionMode;

	private static String letterChoice = "";
	public static String displayText = "";

	private static int cursorX;
	private static int cursorY;
	private static int dragX;
	private static int rowStride;
	public static boolean hasExtended;
	private static int frameIndex;
	private static String[] localeNames;

	/**
	 * 黒い縁取り付きの白文字を描画し、描画色を既定の文字色に戻す。
	 */
	private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
		// Four black copies offset by one pixel form the outline and the white copy goes on top.
		// The colour is then left at yellow, so callers go on drawing normal text without setting
		// it.
		g.setColor(0);
		g.drawString(s, x - 1, y, anchor);     // 左
		g.drawString(s, x, y - 1, anchor);     // 上
		g.drawString(s, x + 1, y, anchor);     // 右
		g.drawString(s, x, y + 1, anchor);     // 下
		g.setColor(0xffffff); // 白地（中央に描画）
		g.drawString(s, x, y, anchor);
		g.setColor(0xaaaa00); // 黄色
	}

	private static void drawBorderFrame(Graphics g, int x, int y, int w, int h) {

		// Outer width and height including both borders. For example, w 100 with borderSize 4
		// gives 108.
		int bgAppear = w + (borderSize << 1);
		int bgW = h + (borderSize << 1);
		int tlAppear = images[9].getWidth();
		int tlW = images[9].getHeight();
		int hm = x - borderSize;
		int maxVx = y - borderSize;

		// The clip limits the edge tile to the span between the corners, i.e. outer width minus
		// two corner widths. With 108 outer and 6-pixel corners that is 96.
		g.setClip(
				hm + tlAppear, maxVx,
				hm + bgAppear - tlAppear - (hm + tlAppear), borderSize);
		g.drawImage(images[10], hm + tlAppear, maxVx, Graphics.TOP | Graphics.LEFT);

		g.setClip(
				hm + tlAppear, maxVx + borderSize + h,
				hm + bgAppear - tlAppear - (hm + tlAppear), borderSize);
		g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), 0, hm + tlAppear + images[10].getWidth(), maxVx + borderSize + h, Graphics.TOP | Graphics.RIGHT);

		g.setClip(hm, maxVx + tlW, borderSize, maxVx + bgW - tlW - (maxVx + tlW));
		// The left edge is images[11] rotated 180 degrees, and the right edge below is the same
		// image unrotated.
		g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180, hm + images[11].getWidth(), maxVx + tlW, Graphics.TOP | Graphics.RIGHT);

		g.setClip(hm + borderSize + w, maxVx + tlW, borderSize, maxVx + bgW - tlW - (maxVx + tlW));
		g.drawImage(images[11], hm + borderSize + w, maxVx + tlW, Graphics.TOP | Graphics.LEFT);

		g.setClip(hm + borderSize, maxVx + borderSize, w, h);
		// 背景色塗りつぶし
		int sx = hm + borderSize;
		int sy = maxVx + borderSize;
		int ey = h;
		// Fills the inside with images[8] one row step at a time. The clip set above trims the
		// last tile, and rowStride must be positive for the loop to end.
		for (int ty = 0; ty < ey; ty += rowStride) {
			g.drawImage(images[8], sx, ty + sy, Graphics.TOP | Graphics.LEFT);
		}

		// The full clip is restored before the corners so they are drawn over the ends of the
		// edges. All four corners use the same unrotated image.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// 左上角
		g.drawRegion(
				images[9], 0, 0, tlAppear, tlW
				, 0, hm, maxVx, Graphics.TOP | Graphics.LEFT);
		// 右上角
		g.drawRegion(
				images[9], 0, 0, tlAppear, tlW
				, 0, hm + bgAppear, maxVx, Graphics.TOP | Graphics.RIGHT);
		// 左下角
		g.drawRegion(
				images[9], 0, 0, tlAppear, tlW
				, 0, hm, maxVx + bgW, Graphics.BOTTOM | Graphics.LEFT);
		// 右下角
		g.drawRegion(
				images[9], 0, 0, tlAppear, tlW
				, 0, hm + bgAppear, maxVx + bgW, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static void drawHeaderBar(Graphics g, int y, String title) {
		// テキスト幅分を確保して中央に描画
		int w = textPadding + plainFont.stringWidth(title) + textPadding - 1;
		int h = fontHeight + 2;
		int i = centerX - (w >> 1);

		// 背景（枠＋塗りつぶし）を描画
		drawBorderFrame(g, i, y, w, h);
		// 文字色を黄色に設定してタイトルを描画
		g.setColor(0xaaaa00);
		g.drawString(title, i + textPadding, y + 1, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawMainMenu(Graphics g) {
		// Items are built only on the first draw after needsInit is set. Later frames reuse them,
		// along with selectedItem.
		if (needsInit) {
			menuItems = new String[5];
			menuItems[0] = TreasureTowers.gameFinished ? null : TreasureTowers.getString(45);
			menuItems[1] = TreasureTowers.getString(32);
			menuItems[2] = TreasureTowers.getString(21);
			menuItems[3] = TreasureTowers.getString(50);
			menuItems[4] = TreasureTowers.getString(19);
			// When entry 0 is null, the cursor starts on entry 1.
			selectedItem = menuItems[0] != null ? menuItems[0] : menuItems[1];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(17));
	}

	private static void drawPairMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[2];
			menuItems[0] = TreasureTowers.getString(96);
			menuItems[1] = TreasureTowers.getString(8);
			selectedItem = menuItems[0];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(20));
	}

	private static void drawRankingPanel(Graphics g) {
		int W = bottomY;
		// Room for 6 lines: the column heading plus 5 score rows.
		int listHeight = 6 * lineHeight + 2;
		int frameHeight = listHeight + 2;
		int totalHeight = frameHeight + fontHeight;
		int x = clipY + (W - clipY - totalHeight >> 1);
		int h = x + fontHeight + images[9].getHeight();

		int zW = h + 2;
		String lbl = TreasureTowers.getString(44) + " " + TreasureTowers.getString(31) + TreasureTowers.getString(47);
		int maxIndent = plainFont.stringWidth(lbl) + 10;
		// The panel is never narrower than messageX.
		if (maxIndent < messageX) maxIndent = messageX;
		int ox = centerX - (maxIndent >> 1);

		int nodeWidth = plainFont.stringWidth(TreasureTowers.getString(44));

		// 背景（枠＋塗りつぶし）
		drawBorderFrame(g, ox, h, maxIndent, frameHeight);
		// タイトル
		drawHeaderBar(g, x, TreasureTowers.getString(20));
		// ランキング表示
		g.setClip(ox, zW, maxIndent, listHeight);
		g.drawString(TreasureTowers.getString(44), ox + textPadding, zW, Graphics.TOP | Graphics.LEFT);
		g.drawString(" " + TreasureTowers.getString(31), ox + textPadding + nodeWidth, zW, Graphics.TOP | Graphics.LEFT);
		g.drawString(TreasureTowers.getString(47), ox + maxIndent - textPadding, zW, Graphics.TOP | Graphics.RIGHT);
		int ly = zW + (fontHeight + hudX);

		g.setColor(0xaaaa00);
		// Reads the first 5 entries of highScoreNames and highScores.
		for (int i = 0; i < 5; i++) {
			String cLabel = "" + (i + 1) + ".";
			// Only the row whose 1-based rank equals actionCounter flashes.
			if (highlightActive && (i + 1) == actionCounter) {
				g.setColor(flashColors[colorIndex]);
				g.drawString(cLabel, ox + textPadding, ly, Graphics.TOP | Graphics.LEFT);

				String t = " " + TreasureTowers.highScoreNames[i];
				g.setColor(flashColors[colorIndex]);
				g.drawString(t, ox + textPadding + nodeWidth, ly, Graphics.TOP | Graphics.LEFT);

				String sScore = "" + TreasureTowers.highScores[i];
				g.drawString(sScore, ox + maxIndent - textPadding, ly, Graphics.TOP | Graphics.RIGHT);
				// flashTimer cycles 0, 1, 2, so the colour moves on every third draw. The 10
				// colours take 30 draws to go round.
				if (flashTimer == 0) {
					colorIndex = (colorIndex + 1) % flashColors.length;
				}
				flashTimer = (flashTimer + 1) % 3;
			} else {
				g.setColor(0xaaaa00);
				g.drawString(cLabel, ox + textPadding, ly, Graphics.TOP | Graphics.LEFT);

				String t2 = " " + TreasureTowers.highScoreNames[i];
				g.drawString(t2, ox + textPadding + nodeWidth, ly, Graphics.TOP | Graphics.LEFT);

				String s = "" + TreasureTowers.highScores[i];
				g.drawString(s, ox + maxIndent - textPadding, ly, Graphics.TOP | Graphics.RIGHT);
			}
			ly += fontHeight + hudX;
		}
	}

	private static void drawEntity(Graphics g) {
		if (needsInit) {
			menuItems = new String[2];
			menuItems[0] = TreasureTowers.getString(34);
			menuItems[1] = TreasureTowers.getString(97);
			selectedItem = menuItems[0];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(9));
	}

	private static void drawRecordList(Graphics g) {
		int total = headerLines.size();
		if (needsInit) {
			lastTick = 0;
			needsInit = false;
		}
		int i = lastTick;
		// Portrait with hasExtended shows 10 rows, otherwise 8.
		if (hasExtended && TreasureTowers.isPortrait()) {
			visibleRows = 10;
		} else {
			visibleRows = 8;
		}
		// The array holds min(total, visibleRows) entries, filled from lastTick onward. With total
		// 12, visibleRows 8 and lastTick 8, it has length 8, entries 0..3 are filled and 4..7 stay
		// null. Because entry 0 is set, the frame keeps its full 8-row height.
		menuItems = new String[total < visibleRows ? total : visibleRows];
		for (int j = 0; j < visibleRows; j++) {
			if (i < total) {
				menuItems[j] = (String) headerLines.elementAt(i++);
			}
		}
		drawItemList(g, menuItems, null, TreasureTowers.getString(22));
		drawScrollArrows(g, headerLines.size());
	}

	private static void drawScoreList(Graphics g) {
		int i = effectList.size();
		if (needsInit) {
			lastTick = 0;
			needsInit = false;
		}
		int j = lastTick;
		if (hasExtended && TreasureTowers.isPortrait()) {
			visibleRows = 10;
		} else {
			visibleRows = 8;
		}
		menuItems = new String[i < visibleRows ? i : visibleRows];
		for (int k = 0; k < visibleRows; k++) {
			if (j < i) {
				menuItems[k] = (String) effectList.elementAt(j++);
			}
		}
		drawItemList(g, menuItems, null, TreasureTowers.getString(10));
		drawScrollArrows(g, effectList.size());
	}

	private static void drawScrollArrows(Graphics g, int totalCount) {
		int cnt = menuItems.length;
		int W = bottomY;
		int H_INVIO = cnt * lineHeight + 2;
		H_INVIO += 2;
		H_INVIO += fontHeight;
		// Repeats the vertical centring in drawItemList so the arrows line up with the list, and
		// the two must change together. The shift applies to the whole difference: bottomY 200,
		// clipY 0 and height 100 put the title at 50.
		int Y_PREV_INVIO = clipY + (W - clipY - H_INVIO >> 1);
		int listTop = Y_PREV_INVIO + fontHeight + images[9].getHeight();
		int xAxis = listTop + 3;
		// Same width and cap as drawItemList, so the arrows sit 3 pixels in from the list's right
		// edge.
		int startX = clipWidth - (sidePadding << 1);
		if (startX > coinY) startX = coinY;
		startX = centerX + (startX >> 1) - 3;

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// The up arrow appears once the window has scrolled past the first row.
		if (lastTick > 0) {
			g.drawImage(images[0], startX, xAxis, Graphics.TOP | Graphics.RIGHT);
		}
		// The down arrow appears while rows remain below the visible window.
		if ((lastTick + visibleRows) < totalCount) {
			g.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT180, startX, listTop + lineHeight * cnt, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void drawItemList(Graphics g, String[] items, String selected, String title) {
		int cnt = items.length;
		// Only a null first entry shrinks the frame height; drawMainMenu leaves entry 0 null once
		// the game is finished. A null anywhere else is still counted in the height but gets no
		// row.
		if (items[0] == null) {
			cnt--;
		}
		int W = bottomY;
		int listHeight = cnt * lineHeight + 2;
		int frameHeight = listHeight + 2;
		int totalHeight = frameHeight + fontHeight;
		int x = clipY + (W - clipY - totalHeight >> 1);
		int h = x + fontHeight + images[9].getHeight();

		int zW = h + 2;
		int maxIndent = clipWidth - (sidePadding << 1);
		if (maxIndent > coinY) maxIndent = coinY;

		int ox = centerX - (maxIndent >> 1);

		// 背景（枠＋塗りつぶし）
		drawBorderFrame(g, ox, h, maxIndent, frameHeight);
		// タイトル
		drawHeaderBar(g, x, title);
		// 各項目
		g.setClip(ox, zW, maxIndent, listHeight);
		// Items are indented 3 pixels inside the frame.
		ox += 3;
		int ly = zW;
		g.setColor(0xaaaa00);
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				if (items[i].equals(selected)) {
					drawOutlinedText(g, items[i], ox, ly, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(items[i], ox, ly, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Undoes the advance below, so a null entry takes up no row and the next item
				// moves up into its place.
				ly -= lineHeight;
			}
			ly += lineHeight;
		}
	}

	private static void drawLetterPicker(Graphics g) {
		if (needsInit) {
			letterChoice = "A";
			needsInit = false;
		}
		int xAxis = images[2].getHeight();

		int W = bottomY;
		int gridHeight = 3 * cursorY + 2;
		int frameHeight = gridHeight + xAxis + dragX;
		int h = frameHeight + fontHeight;

		int y = clipY + (W - clipY - h >> 1);
		int frameY = y + fontHeight + images[9].getHeight();
		int x = frameY + dragX;
		int wX = x + xAxis + 2;

		int frameW = clipWidth - (sidePadding << 1);
		if (frameW > coinY) frameW = coinY;
		int B = centerX - (frameW >> 1);

		// 背景（枠＋塗りつぶし）
		drawBorderFrame(g, B, frameY, frameW, frameHeight);
		// タイトル
		drawHeaderBar(g, y, TreasureTowers.getString(13));

		int ye = wX;

		g.setClip(B, frameY, frameW, frameHeight);
		/// 上の表示用
		g.drawImage(images[2], centerX, x, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xaaaa00);
		// Bottom-anchored about two thirds down images[2], plus 2 pixels.
		g.drawString(displayText, centerX, x + xAxis - (xAxis / 3) + 2, Graphics.BOTTOM | Graphics.HCENTER);
		/// 下の文字群表示用
		int c = 'A';
		int j;
		g.setColor(0xaaaa00);
		// Rows of 9 columns start 4 columns left of centerX, so the grid centres on it. The rows
		// run A–I, J–R, then S–Z plus '_' in the ninth column, which is why gridHeight holds 3
		// rows.
		while (c < 'Z') {
			int xw = centerX - cursorX * 4;
			for (j = 0; j < 9 && c <= 'Z'; j++) {
				// The selection is a one-character string, so it matches exactly one cell.
				if (letterChoice.compareTo("" + ((char) c)) == 0) {
					drawOutlinedText(g, "" + ((char) c), xw, ye, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xaaaa00);
				} else {
					g.drawString("" + ((char) c), xw, ye, Graphics.TOP | Graphics.HCENTER);
				}
				c++;
				// After 'Z', '_' is drawn one column further right and c jumps past 'Z', which
				// ends both loops.
				if (c > 'Z') {
					xw += cursorX;
					c = '_';
					if (letterChoice.compareTo("" + ((char) c)) == 0) {
						drawOutlinedText(g, "" + ((char) c), xw, ye, Graphics.TOP | Graphics.HCENTER);
						g.setColor(0xaaaa00);
					} else {
						g.drawString("" + ((char) c), xw, ye, Graphics.TOP | Graphics.HCENTER);
					}
				}
				xw += cursorX;
			}
			ye += cursorY;
		}

		String text = TreasureTowers.getString(37);
		int minX = plainFont.stringWidth(text);
		int maxV = fontHeight;
		int keyPadding = 2; // 左右の余白
		int vSpan = 1;      // 上下の余白

		int boxW = keyPadding + minX + keyPadding;
		int boxH = vSpan + maxV + vSpan;

		int boxY = bottomY - 1 - maxV;
		int pane = boxY - borderSize;
		// In portrait the label box sits at the right edge; otherwise it sits at the left edge.
		if (TreasureTowers.isPortrait()) {
			// 右端から boxW 分左に取った位置を起点に
			int edge = clipX + clipWidth;
			int tr = edge - keyPadding;
			int box = tr - boxW - borderSize;

			g.setClip(box, pane, edge - box, bottomY - pane);
			int wth = box + keyPadding;
			int thh = pane + 2;
			for (int i1 = 0; i1 < boxH; i1 += rowStride) {
				g.drawImage(images[8], wth, thh + i1, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(images[10], box + images[9].getWidth(), pane, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight()
					, Sprite.TRANS_ROT180, box + images[11].getWidth(), pane + images[9].getHeight(), Graphics.TOP | Graphics.RIGHT);
			g.drawImage(images[9], box, pane, Graphics.TOP | Graphics.LEFT);

			g.drawString(text, tr, boxY, Graphics.TOP | Graphics.RIGHT);
		} else {
			// 左端を起点に
			int box = clipX;
			int wth = clipX + keyPadding + 1;
			int thh = pane + 2;

			g.setClip(box, pane, boxW + images[9].getWidth(), bottomY - pane);
			for (int i2 = clipY; i2 < boxH; i2 += rowStride) {
				g.drawImage(images[8], box, thh + i2, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(images[10], 0, pane, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[11], box + boxW + images[9].getWidth(), pane + images[9].getHeight(), Graphics.TOP | Graphics.RIGHT);
			g.drawImage(images[9], box + boxW, pane, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, wth, boxY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawSettingsMenu(Graphics g) {
		if (needsInit) {
			flashTime = TreasureTowers.soundMode;
			optionMode = 2;
			localeNames = new String[TreasureTowers.languages.length];
			for (int i = 0; i < TreasureTowers.languages.length; i++) {
				localeNames[i] = TreasureTowers.getString(TreasureTowers.languageIds[i]);
			}
			frameIndex = indexOfLocale(currentLocale);

			needsInit = false;
		}
		// This compares references, not contents, so an equal but distinct string still triggers a
		// save and reload. Any exception is ignored and the menu draws with the strings already
		// loaded.
		if (currentLocale != loadedSceneName) {//表記切り替え
			try {
				TreasureTowers.saveLanguage(currentLocale);
				TreasureTowers.loadLanguage(currentLocale);
			} catch (Exception e) {
			}
		}
		String[] modeLabels = new String[4];
		modeLabels[0] = TreasureTowers.getString(36);
		modeLabels[1] = TreasureTowers.getString(30);
		modeLabels[2] = TreasureTowers.getString(29);
		modeLabels[3] = TreasureTowers.getString(53);

		// optionMode 2 selects row 0. Mode 0, or a non-resizable screen, selects row 1; anything
		// else selects row 2.
		int defaultSelection = (optionMode == 2) ? 0
				: (optionMode == 0 || !TreasureTowers.resizable) ? 1 : 2;

		String escL = "<";
		String escR = ">";
		menuItems = new String[3];
		// flashTime indexes modeLabels, so soundMode must be in 0..3.
		menuItems[0] = TreasureTowers.getString(52) + ": " + escL + modeLabels[flashTime] + escR;

		if (TreasureTowers.resizable) {
			menuItems[1] = TreasureTowers.getString(95) + ": " + escL + TreasureTowers.getString(TreasureTowers.isPortrait() ? 40 : 25) + escR;
			menuItems[2] = TreasureTowers.getString(26) + ": " + escL + localeNames[frameIndex] + escR;
		} else {
			// Without the orientation row, the language row moves to index 1.
			menuItems = new String[2];
			menuItems[0] = TreasureTowers.getString(52) + ": " + escL + modeLabels[flashTime] + escR;
			menuItems[1] = TreasureTowers.getString(26) + ": " + escL + localeNames[frameIndex] + escR;
		}

		drawMenu(g, menuItems, menuItems[defaultSelection], TreasureTowers.getString(49));
	}

	private static void drawSelectionMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[TreasureTowers.languages.length];
			for (int i = 0; i < TreasureTowers.languages.length; i++) {
				menuItems[i] = TreasureTowers.getString(TreasureTowers.languageIds[i]);
			}
			// With no language loaded yet, the first language is selected.
			selectedItem = (loadedSceneName == null) ? menuItems[0] : menuItems[indexOfLocale(currentLocale)];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(26));
	}

	private static int indexOfLocale(String locale) {
		for (int i = 0; i < TreasureTowers.languages.length; i++) {
			// locale must not be null, since equals is called on it.
			if (locale.equals(TreasureTowers.languages[i]))
				return i;
		}
		// An unknown locale falls back to the first language.
		return 0;
	}

	private static void drawYesNoMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[2];
			menuItems[0] = TreasureTowers.getString(23);
			menuItems[1] = TreasureTowers.getString(11);
			selectedItem = menuItems[0];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(18));
	}

}
