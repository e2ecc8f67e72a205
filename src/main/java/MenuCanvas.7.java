import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the menu screens and result panels from static state shared by every screen. Each screen's
 * draw method runs its setup only while needsInit is true and then clears the flag, so the setup
 * runs once per pass.
 */
public final class MenuCanvas extends GameCanvas {
    public static boolean menuOpen = false;
    private static TreasureTowers app = null;
    public static Graphics backBuffer2;
    public static Graphics3D renderer3D;
    private Graphics3D renderer;
    public static int cameraOffset = 0;
    private static Texture backImageTexture;
    private static int flashTimer2;
    private static int frameTick;
    private static AnimatedFigure bossSprite2 = null;
    private static int frameCount;
    // Color
    private static final int WHITE = 0xFFFFFF;
    private static final int BLACK = 0x000000;
    private static final int YELLOW = 0xFFF98B;
    // Delays
    private static final int INTRO_DELAY = 40;
    private static final int LOAD_SOUND_DELAY = 5;
    private static int introDelay = INTRO_DELAY;
    private static int loadSoundDelay = LOAD_SOUND_DELAY;
    // Text offsets
    private static final int SML_TEXT_OFFSET = 2;
    // Menu items' fonts
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Menu items' heights
    private static int lineHeight;
    private static int titleHeight;
    // The number of menu items
    private static final int TWO_ITEMS = 2;
    // Menu items
    private static String[] menuItems;
    private static String currentItem = "";
    // Item positions
    private static int sidePadding;
    public static int coins;
    private static int coinY;
    private static int centerX;
    private static int deltaHeight;
    // Scrolling of the tower list
    private static int visibleRows;
    private static int dragY;
    private static int scrollOffset;
    // Step between the repeated background rows
    private static int rowStride;
    public static Image[] images;
    public static String currentLocale;
    public static String loadedSceneName;
    private static final String[] LABELS = new String[30];
    public static boolean isExtended;
    public static boolean isNarrow;
    // Whether initialization is needed
    public static boolean needsInit = true;
    // The clip height and width
    public static int clipWidth;
    private static int clipY;
    public static int clipHeight;
    private static int clipX;
    private static int headerHeight;
    // The digit size in the digit strip
    private static int digitWidth;
    private static int digitHeight;

    private static void drawMessagePanel(Graphics g) {
        if (MenuCanvas.needsInit) {
            // Save and load the language if it's different
            if (MenuCanvas.currentLocale != MenuCanvas.loadedSceneName)
                try {
                    TreasureTowers.saveLanguage(MenuCanvas.currentLocale);
                    TreasureTowers.loadLanguage(MenuCanvas.currentLocale);
                } catch (Exception e) { }
            MenuCanvas.needsInit = false;
            // Init the delay
            loadSoundDelay = LOAD_SOUND_DELAY;
        }
        if (loadSoundDelay > 0) {
            g.setClip(clipX, clipY, MenuCanvas.clipWidth, clipHeight);
            if (MenuCanvas.isExtended)
                if (TreasureTowers.isPortrait()) g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
                else g.drawImage(images[18], centerX, clipY + clipHeight + 35, Graphics.BOTTOM | Graphics.HCENTER);
            else if (MenuCanvas.isNarrow)
                g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
            else g.drawImage(images[18], centerX, clipY + (clipHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            // The text baseline sits 1/32 of the clip height above the clip's bottom. For example,
            // clipHeight 320 gives y = 310. clipY is not added.
            int y = MenuCanvas.clipHeight - (clipHeight >> 5);
            // Text measured as too wide is split at the first space at or after its midpoint. For
            // example, "Press any key" splits into "Press any" and "key". If no space is found, c
            // reaches k and the whole string is drawn on a single line.
            if (boldFont.stringWidth(TreasureTowers.getString(28)) >= MenuCanvas.clipWidth) {
                int k = TreasureTowers.getString(28).length();
                int c = k >> 1;
                while (c < k && TreasureTowers.getString(28).charAt(c) != ' ') c++;
                // The first half moves up one line so that the second half ends on the original
                // baseline.
                y -= MenuCanvas.lineHeight;
                drawOutlinedText(g, TreasureTowers.getString(28).substring(0, c), WHITE, centerX,
                        y, Graphics.BOTTOM | Graphics.HCENTER);
                if (c < k) drawOutlinedText(g,
                        TreasureTowers.getString(28).substring(c + 1, k), WHITE, centerX,
                        y + MenuCanvas.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            } else drawOutlinedText(g, TreasureTowers.getString(28), WHITE, centerX, y,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            g.setClip(clipX, clipY, MenuCanvas.clipWidth, clipHeight);
            if (MenuCanvas.isExtended)
                if (TreasureTowers.isPortrait()) g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
                else g.drawImage(images[18], centerX, clipY + clipHeight + 35, Graphics.BOTTOM | Graphics.HCENTER);
            else if (MenuCanvas.isNarrow)
                g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
            else g.drawImage(images[18], centerX, clipY + (clipHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            int y = MenuCanvas.clipHeight - ((clipHeight >> 5));
            if (plainFont.stringWidth(TreasureTowers.getString(41)) >= MenuCanvas.clipWidth) {
                int k = TreasureTowers.getString(41).length();
                int c = k >> 1;
                while (c < k && TreasureTowers.getString(41).charAt(c) != ' ') c++;
                y -= MenuCanvas.lineHeight;
                drawOutlinedText(g, TreasureTowers.getString(41).substring(0, c), WHITE, centerX, y,
                        Graphics.BOTTOM | Graphics.HCENTER);
                if (c < k) drawOutlinedText(g,
                        TreasureTowers.getString(41).substring(c + 1, k), WHITE, centerX,
                        y + MenuCanvas.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                drawOutlinedText(g, TreasureTowers.getString(41), WHITE, centerX, y,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The screen switches to 1 after 40 frames. images[18] is released at that point, and
        // introDelay is not reset here.
        if (introDelay <= 0) {
            setScreen(1);
            if (images[18] != null) { images[18] = null; }
        } else {
            // introDelay counts down once per frame from 40. Sound effects load on the call where
            // it is 35, which is the sixth frame.
            if (introDelay-- == INTRO_DELAY - LOAD_SOUND_DELAY) TreasureTowers.loadSoundEffects();
        }
    }

    private static void drawTwoItemMenu(Graphics g) {
        if (MenuCanvas.needsInit) {
            // The items are rebuilt once per init, and the selection resets to the first item.
            menuItems = new String[TWO_ITEMS];
            menuItems[0] = TreasureTowers.getString(42);
            menuItems[1] = TreasureTowers.getString(51);
            currentItem = menuItems[0];
            MenuCanvas.needsInit = false;
        }
        drawMenu(g, menuItems, currentItem, TreasureTowers.getString(15));
    }

    private static void drawTowerList(Graphics g) {
        if (MenuCanvas.needsInit) {
            scrollOffset = 0;
            MenuCanvas.dragY = scrollOffset;
            MenuCanvas.needsInit = false;
        }
        // At most 8 rows are shown. dragY is the absolute index of the selected tower and
        // scrollOffset is the first visible one, so dragY - scrollOffset must lie within the
        // visible rows.
        visibleRows = 8;
        // With fewer than 8 towers unlocked, all of them are listed and scrolling has no effect.
        // With zero unlocked, the array is empty and the selection lookup throws.
        if (TreasureTowers.unlockedTowers < visibleRows)
        {
            menuItems = new String[TreasureTowers.unlockedTowers];
            for (int i = 0; i < TreasureTowers.unlockedTowers; i++)
                menuItems[i] = getLabel(i + 1);
        }
        else
        {
            menuItems = new String[visibleRows];
            // Labels exist only for towers 1 to 30, so scrollOffset + visibleRows must not exceed
            // 30.
            for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
                menuItems[i - scrollOffset] = getLabel(i + 1);
        }
        drawMenu(g, menuItems, menuItems[MenuCanvas.dragY - scrollOffset], "Tower");
        // Place the scroll arrows beside the list
        final int NUM_ITEMS = menuItems.length;
        int delta = (NUM_ITEMS * MenuCanvas.lineHeight + 2) + 2 + titleHeight;
        int top = MenuCanvas.clipY + ((MenuCanvas.deltaHeight - MenuCanvas.clipY - delta) >> 1);
        int listY = top + titleHeight + images[9].getHeight();
        int aboveArrow = listY + 3;
        int width = MenuCanvas.clipWidth - (sidePadding << 1);
        // The list width is capped at coinY, and the arrows sit 3 px inside the right edge of that
        // width.
        if (width > coinY) width = coinY;
        int insideLeftArrow = MenuCanvas.centerX + (width >> 1) - 3;
        g.setClip(MenuCanvas.clipX, MenuCanvas.clipY, MenuCanvas.clipWidth, MenuCanvas.clipHeight);
        // Draw the arrows
        if (MenuCanvas.dragY >= visibleRows || scrollOffset > 0)
            g.drawImage(images[0], insideLeftArrow, aboveArrow, Graphics.TOP | Graphics.RIGHT);
        // The down arrow is the same image rotated 180 degrees, anchored at the bottom of the last
        // visible row.
        if (MenuCanvas.dragY < TreasureTowers.unlockedTowers - visibleRows ||
                scrollOffset < TreasureTowers.unlockedTowers - visibleRows) g.drawRegion(images[0], 0, 0,
                images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT180, insideLeftArrow,
                listY + MenuCanvas.lineHeight * NUM_ITEMS, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * This must run after the language strings are loaded. Until then, getLabel returns null.
     */
    public static void loadLabels()
    {
        LABELS[0] = TreasureTowers.getString(59);
        LABELS[1] = TreasureTowers.getString(61);
        LABELS[2] = TreasureTowers.getString(69);
        LABELS[3] = TreasureTowers.getString(71);
        LABELS[4] = TreasureTowers.getString(79);
        LABELS[5] = TreasureTowers.getString(81);
        LABELS[6] = TreasureTowers.getString(62);
        LABELS[7] = TreasureTowers.getString(63);
        LABELS[8] = TreasureTowers.getString(72);
        LABELS[9] = TreasureTowers.getString(73);
        LABELS[10] = TreasureTowers.getString(82);
        LABELS[11] = TreasureTowers.getString(83);
        LABELS[12] = TreasureTowers.getString(64);
        LABELS[13] = TreasureTowers.getString(65);
        LABELS[14] = TreasureTowers.getString(74);
        LABELS[15] = TreasureTowers.getString(75);
        LABELS[16] = TreasureTowers.getString(84);
        LABELS[17] = TreasureTowers.getString(85);
        LABELS[18] = TreasureTowers.getString(66);
        LABELS[19] = TreasureTowers.getString(67);
        LABELS[20] = TreasureTowers.getString(76);
        LABELS[21] = TreasureTowers.getString(77);
        LABELS[22] = TreasureTowers.getString(86);
        LABELS[23] = TreasureTowers.getString(87);
        LABELS[24] = TreasureTowers.getString(68);
        LABELS[25] = TreasureTowers.getString(60);
        LABELS[26] = TreasureTowers.getString(78);
        LABELS[27] = TreasureTowers.getString(70);
        LABELS[28] = TreasureTowers.getString(88);
        LABELS[29] = TreasureTowers.getString(80);
    }

    /**
     * The index is 1-based and valid only from 1 to 30.
     */
    private static String getLabel(int index)
    {
        return LABELS[index - 1];
    }

    private static void drawStatsPanel(Graphics g, boolean clear, int level) {
        // The panel block is vertically centred over 7 lines. With clipY 0, clipHeight 320 and
        // lineHeight 16, the block top is 104, the background starts at 124 (1.25 lines lower),
        // and the title sits at 120 + headerHeight.
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 7)) >> 1);
        int delta = MenuCanvas.lineHeight * 4 + headerHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        // Labels are left-aligned and values right-aligned in a column coins px wide, centred on
        // centerX.
        int xLeft = MenuCanvas.centerX - (MenuCanvas.coins >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.coins >> 1);
        drawPanelBackground(g, y, delta);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 7)) >> 1);
        y += MenuCanvas.lineHeight + headerHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(0), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, getLabel(level), WHITE, MenuCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
        // Kills
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(2) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + TreasureTowers.getTowerKills(level), YELLOW, xRight, y,
                Graphics.RIGHT | Graphics.TOP);
        // Time
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(54) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + formatTime(TreasureTowers.getTowerTime(level)), YELLOW, xRight, y,
                Graphics.RIGHT | Graphics.TOP);
        y += (MenuCanvas.lineHeight << 1);
        // When clear is true, string 28 is drawn without an outline. Otherwise the wrapped hint
        // text is drawn.
        if (clear) {
            drawText(g, TreasureTowers.getString(28), MenuCanvas.centerX, y,
                    Graphics.HCENTER | Graphics.TOP);
        } else { drawWrappedText(g, y); }
    }

    /**
     * The image is tiled every rowStride px within a band clipped to totalHeight, so the last tile
     * is cut at the band's edge. rowStride must be positive or the loop never ends.
     */
    private static void drawPanelBackground(Graphics g, int firstRowY, int totalHeight) {
        // Repeat the background image multiple times
        g.setClip(MenuCanvas.clipX, firstRowY, MenuCanvas.clipWidth, totalHeight);
        for (int j = 0; j < totalHeight; j += MenuCanvas.rowStride) g.drawImage(images[8], MenuCanvas.clipX,
                firstRowY + j, Graphics.TOP | Graphics.LEFT);
        // Draw the borders
        g.setClip(MenuCanvas.clipX, MenuCanvas.clipY, MenuCanvas.clipWidth, clipHeight);
        g.drawImage(images[10], MenuCanvas.clipX, firstRowY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(images[10], MenuCanvas.clipX, firstRowY + totalHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the wrapped text
     */
    private static void drawWrappedText(Graphics g, int firstRowY) { Vector v =
            wrapTextToWidth(TreasureTowers.getString(41), MenuCanvas.clipWidth); for (int i = 0; i < v.size(); i++) { drawOutlinedText(g, (String)v.elementAt(i), WHITE,
            MenuCanvas.centerX, firstRowY, Graphics.TOP | Graphics.HCENTER); firstRowY += MenuCanvas.lineHeight; } }

    /**
     * Draws the level statistics
     */
    private static void drawResultStats(Graphics g, int totalKills, int totalTime, int timeBonus, int remainingHealth,
            int totalCoins) {
        // This is the same layout as the stats panel, centred over 9 lines with a background 6
        // lines plus headerHeight tall.
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 9)) >> 1);
        int delta = MenuCanvas.lineHeight * 6 + headerHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.coins >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.coins >> 1);
        drawPanelBackground(g, y, delta);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 9)) >> 1);
        y += MenuCanvas.lineHeight + headerHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(58), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Kills
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(47) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + totalKills, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Total time
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(54) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + formatTime(totalTime), YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Time bonus
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(55) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + timeBonus, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Remaining health bonus
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(39) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + remainingHealth, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Total coins
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(56) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + totalCoins, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Draw the wrapped text
        y += (MenuCanvas.lineHeight << 1);
        drawWrappedText(g, y);
    }

    /**
     * Calculates the minimal width for the statistics
     */
    public static int getStatColumnWidth() {
        int width = 0; int w = 0;
        width = boldFont.stringWidth(TreasureTowers.getString(47));
        w = boldFont.stringWidth(TreasureTowers.getString(54));
        if (w > width) width = w;
        w = boldFont.stringWidth(TreasureTowers.getString(55));
        if (w > width) width = w;
        w = boldFont.stringWidth(TreasureTowers.getString(39));
        if (w > width) width = w;
        w = boldFont.stringWidth(TreasureTowers.getString(56));
        if (w > width) width = w;
        // The widest label is widened by ": 000000", so values of up to six digits fit. The result
        // is capped at 2 px less than the clip width.
        width += boldFont.stringWidth(": 000000");
        if (width > clipWidth - SML_TEXT_OFFSET) width = clipWidth - SML_TEXT_OFFSET;
        return width;
    }

    /**
     * Draws a text with a black outline
     */
    private static void drawOutlinedText(Graphics g, String text, int color, int x, int y, int anchor) {
        g.setColor(BLACK);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        // The graphics color is left at 0xAAAA00 afterwards, not at the caller's previous color.
        g.setColor(0xAAAA00);
    }

    /**
     * Draws statistics
     */
    private static void drawStats(Graphics g, int kills, int coin) {
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 6)) >> 1);
        int delta = MenuCanvas.lineHeight * 3 + headerHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.coins >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.coins >> 1);
        drawPanelBackground(g, y, delta);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 6)) >> 1);
        y += MenuCanvas.lineHeight + headerHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(33), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Kills
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(47) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + kills, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Total time
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(54) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        // The second value is formatted as a time.
        drawOutlinedText(g, "" + formatTime(coin), YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Draw the wrapped text
        y += (MenuCanvas.lineHeight << 1);
        drawWrappedText(g, y);
    }

    /**
     * Draws a panel with a single count
     */
    private static void drawCountPanel(Graphics g, int score) {
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        int delta = MenuCanvas.lineHeight * 2 + headerHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.coins >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.coins >> 1);
        drawPanelBackground(g, y, delta);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        y += MenuCanvas.lineHeight + headerHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(14), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Draw the count
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(56) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + score, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Draw the wrapped text
        y += (MenuCanvas.lineHeight << 1);
        drawWrappedText(g, y);
    }

    /**
     * Draws rank
     */
    private static void drawRankPanel(Graphics g, int rank, boolean completed) {
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        int delta = MenuCanvas.lineHeight * 2 + headerHeight;
        // The background is drawn 1.25 lines below the centred top, matching the other panels.
        drawPanelBackground(g, y + MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2), delta);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        y += MenuCanvas.lineHeight + headerHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(98), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Draw the rank
        y += MenuCanvas.lineHeight;
        // Only ranks 1 to 5 have a label. Any other rank leaves the rank line blank.
        switch (rank)
        {
            case 1:
                drawOutlinedText(g, TreasureTowers.getString(89),
                    WHITE, MenuCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                drawOutlinedText(g, TreasureTowers.getString(90),
                    WHITE, MenuCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                drawOutlinedText(g, TreasureTowers.getString(91),
                    WHITE, MenuCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                drawOutlinedText(g, TreasureTowers.getString(92),
                    WHITE, MenuCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                drawOutlinedText(g, TreasureTowers.getString(93),
                    WHITE, MenuCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        // Draw the wrapped text
        y += (MenuCanvas.lineHeight << 1);
        // The wrapped text appears only for a completed rank. In the score panel, it appears only
        // when the record was broken.
        if (completed) drawWrappedText(g, y);
    }

    /**
     * Draws score
     */
    private static void drawScorePanel(Graphics g, int score, boolean recordBroken) {
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        int delta = MenuCanvas.lineHeight * 2 + headerHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.coins >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.coins >> 1);
        drawPanelBackground(g, y, delta);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        y += MenuCanvas.lineHeight + headerHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(16), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Draw the score
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(56) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + score, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Draw the wrapped text
        y += (MenuCanvas.lineHeight << 1);
        if (recordBroken) drawWrappedText(g, y);
    }

    /**
     * Draws the time
     */
    private static void drawTimeDisplay(Graphics g, int t, int score) {
        // Evaluate the time
        t *= 50;
        int sec = t / 1000;
        int min = sec / 60;
        int ms = t % 1000;
        ms /= 100;
        sec %= 60;
        // The text is always minutes, seconds and tenths as "MMSSd". Only its first five
        // characters are drawn, so minutes must stay below 100 to display correctly.
        String text; if (min < 10) { if (sec < 10) text = "0" + min + "0" + sec + ms;
                else text = "0" + min + sec + ms; } else { if (sec < 10) text = "" + min + "0" + sec + ms;
                else text = "" + min + sec + ms; }
        // The x-offset
        int x = SML_TEXT_OFFSET;
        if (TreasureTowers.isPortrait()) x = digitHeight - SML_TEXT_OFFSET;
        char[] digits = text.toCharArray();
        // Draw the text
        g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
        // images[16] is a strip of the digits 0-9, each digitWidth wide. Shifting the strip left
        // by digit * digitWidth and clipping to one cell shows one digit. With digitWidth 8, the
        // digit 3 shifts the strip 24 px.
        g.drawImage(images[16], x - (digitWidth * Integer.parseInt(digits[0] + "")), SML_TEXT_OFFSET, Graphics.LEFT | Graphics.TOP);
        x += digitWidth;
        g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
        g.drawImage(images[16], x - (digitWidth * Integer.parseInt(digits[1] + "")), SML_TEXT_OFFSET, Graphics.LEFT | Graphics.TOP);
        x += digitWidth;
        g.setClip(x, SML_TEXT_OFFSET, images[5].getWidth(), images[5].getHeight());
        g.drawImage(images[5], x, SML_TEXT_OFFSET, Graphics.LEFT | Graphics.TOP);
        x += images[5].getWidth();
        g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
        g.drawImage(images[16], x - (digitWidth * Integer.parseInt(digits[2] + "")), SML_TEXT_OFFSET, Graphics.LEFT | Graphics.TOP);
        x += digitWidth;
        g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
        g.drawImage(images[16], x - (digitWidth * Integer.parseInt(digits[3] + "")), SML_TEXT_OFFSET, Graphics.LEFT | Graphics.TOP);
        x += digitWidth;
        g.setClip(x, SML_TEXT_OFFSET, images[17].getWidth(), images[17].getHeight());
        g.drawImage(images[17], x, SML_TEXT_OFFSET, Graphics.LEFT | Graphics.TOP);
        x += images[17].getWidth();
        g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
        g.drawImage(images[16], x - (digitWidth * Integer.parseInt(digits[4] + "")), SML_TEXT_OFFSET, Graphics.LEFT | Graphics.TOP);
        text = "" + score;
        // The score is right-aligned against the clip edge. With clipWidth 240, digitWidth 8 and
        // score 450, x = 240 - 2 - 24 = 214. Every character must parse as a digit, so a negative
        // score throws NumberFormatException.
        x = MenuCanvas.clipWidth - SML_TEXT_OFFSET - digitWidth * text.length();
        for (int i = 0; i < text.length(); i++) {
            g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
            g.drawImage(images[16], x - (digitWidth * Integer.parseInt(text.charAt(i) + "")), SML_TEXT_OFFSET, Graphics.LEFT |
                    Graphics.TOP); x += digitWidth; }
        // Restore the clip
        g.setClip(MenuCanvas.clipX, MenuCanvas.clipY, MenuCanvas.clipWidth, clipHeight);
    }

}
