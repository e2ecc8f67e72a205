/*
 * Runs the screens of a MIDP game whose rules live in PlatformerEngine and TreasureTowers: this
 * canvas draws the menus and renders the play view with MascotCapsule micro3d figures into an
 * off-screen back buffer. The constructor loads images, layout, action tables, textures and
 * models, builds the figures and enters a saved or first level, and loadFrameCounts then turns
 * clip lengths into tick counts. In play, runFrame reads keys through handleInput and advances the
 * engine. updateStageScene then sorts visible objects into draw stacks, paintScene empties them, a
 * nonzero phase plays scripted transition scenes, and panel picks an overlay. On menus,
 * renderFrame draws the screen named by currentState and passes it the key that keyPressed,
 * keyRepeated or keyReleased left in pendingKey. Nearly all state is static and shared by both
 * paths, and renderer3D and backBufferGraphics must be set before either frame method draws.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends GameCanvas
{

    /**
     * Instance Graphics3D, created on first use by getGraphics3D; initRenderer publishes it as the
     * static renderer3D that the drawing methods use.
     */
    private Graphics3D renderer;
    /**
     * Player figure. updateStageScene sets its height and base yaw from the engine's player state
     * each frame, updatePlayerAction picks its action when the engine state changes, and
     * handleInput turns its animYaw in 256-unit steps.
     */
    private static AnimatedFigure playerFigure = null;
    /**
     * Drawn first in paintScene and during phase 1. moveCameraTo sets its height and its yaw from
     * the scroll position each frame. It is built with two textures, background then logo.
     */
    private static AnimatedFigure enemySprite = null;
    /**
     * Kept at the engine's rising line by updateStageScene; phase 1 also lifts it by riseY every
     * step, on top of its current position.
     */
    private static AnimatedFigure risingLineFigure = null;
    /**
     * Drawn while the player falls, a jump is requested or the engine reports sliding; it is held
     * 130 units below the player figure's height.
     */
    private static AnimatedFigure fogActor = null;
    /**
     * Latch so crowdSprite's play mode and speed are set once per rise instead of every frame.
     * paintScene clears it on frames that are neither rising nor falling, and enterLevel clears it
     * for a new level.
     */
    public static boolean riseEffectStarted = false;
    /**
     * Landing mark, drawn at effectX and effectY while effectTimer is above zero and restarted by
     * updateStageScene at the top of a jump.
     */
    private static AnimatedFigure effectSprite = null;
    /**
     * Frames left to draw alertSprite. It is set to 5 when the alert starts and paintScene lowers
     * it once per drawn frame; while it is above zero updateStageScene keeps the alert placed at
     * effectX and effectY.
     */
    private static int frameCount;
    private static AnimatedFigure alertSprite = null;
    /**
     * Frames left to draw focusFigure. It is set to 3, and paintScene renders the figure twice
     * while the value is above 2, so the first of the three frames draws it twice.
     */
    private static int focusFigureTimer;
    /**
     * Set when the alert animation starts. It is cleared whenever the player's height or a nonzero
     * score is at most risingLineY, so the alert can fire again the next time neither holds.
     */
    private static boolean alertStarted = false;
    /**
     * Drawn while the player rises, that is while jumping with a negative yVelocity or in engine
     * state 2; it is held 270 units below the player figure.
     */
    private static AnimatedFigure crowdSprite = null;
    /**
     * Latch for backScene's play mode, set by object types 28 and 29 and cleared by paintScene on
     * each frame where the engine does not report enemyStunned.
     */
    public static boolean backSceneStarted = false;
    /**
     * Drawn while PlatformerEngine.enemyStunned is set, at the place object types 28 and 29 give
     * it: their column, and their row less 1000 engine units.
     */
    private static AnimatedFigure backScene = null;
    /**
     * Latch like riseEffectStarted but for fogActor; it is set when a jump is requested or the
     * engine is in state 7.
     */
    public static boolean fallEffectStarted = false;
    /**
     * Built without an action table, so it shows its model unanimated. It is placed at the
     * engine's focus point when stunTimer equals 60 or when a backScene clip starts.
     */
    private static AnimatedFigure focusFigure = null;
    /**
     * Frames left to draw effectSprite; updateStageScene sets it to 7 and paintScene lowers it
     * once per frame.
     */
    private static int effectTimer;
    /**
     * Engine yVelocity copied just before each update, so updateStageScene can see a change from
     * negative to positive across one update, which marks the top of a jump.
     */
    private static int previousYVelocity = -1;
    private static int lastPlayerState = -1;
    /**
     * Draw stacks filled by updateStageScene and emptied by paintScene in this order:
     * backLayerStack, backOverlayStack, behindPlayerStack, then the player and effects, then
     * frontOfPlayerStack, frontOverlayStack and topLayerStack. Each holds object indexes as
     * Integer, and popping draws them in reverse of the order they were queued.
     */
    private static Stack behindPlayerStack = new Stack();
    private static Stack frontOfPlayerStack = new Stack();
    private static Stack topLayerStack = new Stack();
    private static Stack backLayerStack = new Stack();
    private static Stack backOverlayStack = new Stack();
    private static Stack frontOverlayStack = new Stack();
    /**
     * The figures from here to dustActorD stand for object types. One figure serves all objects
     * that drawEntity maps to it and is moved to each object's place just before it is drawn, so
     * after a frame it holds the position of the last object drawn.
     */
    private static AnimatedFigure currentScene;
    private static AnimatedFigure archerScene;
    private static AnimatedFigure mageScene;
    private static AnimatedFigure knightScene;
    private static AnimatedFigure pillarActorE;
    private static AnimatedFigure bowSprite;
    private static AnimatedFigure pillarActorG;
    private static AnimatedFigure bardScene;
    private static AnimatedFigure arrowSprite;
    private static AnimatedFigure hudScene;
    private static AnimatedFigure cannonSprite;
    private static AnimatedFigure fireSprite;
    private static AnimatedFigure iceSprite;
    private static AnimatedFigure bridgeScene;
    private static AnimatedFigure poisonSprite;
    private static AnimatedFigure cloudSprite;
    private static AnimatedFigure bannerScene;
    private static AnimatedFigure buffSprite;
    private static AnimatedFigure cannonScene;
    private static AnimatedFigure bombSprite;
    private static AnimatedFigure slowSprite;
    private static AnimatedFigure ballistaScene;
    private static AnimatedFigure doorActor;
    private static AnimatedFigure blazeSprite;
    private static AnimatedFigure emberSprite;
    private static AnimatedFigure bushActorA;
    private static AnimatedFigure bushActorB;
    private static AnimatedFigure beaconScene;
    private static AnimatedFigure barrelScene;
    private static AnimatedFigure countdownSprite;
    private static AnimatedFigure chestScene;
    private static AnimatedFigure gaugeSprite;
    private static AnimatedFigure meterSprite;
    private static AnimatedFigure comboSprite;
    private static AnimatedFigure birdActorA;
    private static AnimatedFigure birdActorB;
    private static AnimatedFigure birdActorC;
    private static AnimatedFigure archScene;
    private static AnimatedFigure cloudActorB;
    private static AnimatedFigure cloudActorC;
    private static AnimatedFigure chestSprite;
    private static AnimatedFigure sharedModelActor;
    private static AnimatedFigure flagSprite;
    private static AnimatedFigure bannerSprite;
    private static AnimatedFigure coinScene;
    private static AnimatedFigure dustActorB;
    private static AnimatedFigure crownSprite;
    private static AnimatedFigure dustActorD;
    /**
     * Tick counts derived in loadFrameCounts from each clip's frame count and its figure's speed.
     * drawEntity and updateStageScene compare object counters (field 7 or 9) against them to pick
     * a frame, stop queueing an object, or restart a loop.
     */
    private static int alertClipTicks;
    private static int doorClipTicks;
    private static int slowClipTicks;
    private static int chestSpriteClipTicks;
    private static int ballistaClipTicks;
    private static int gaugeLoopTicks;
    private static int gaugeReverseTicks;
    private static int meterLoopTicks;
    private static int meterReverseTicks;
    private static int comboClipTicks;
    private static int barrelClipTicks;
    private static int countdownClipTicks;
    private static int chestSceneClipTicks;
    /**
     * Vertical view shift in screen units that toScreenY adds to every figure height. runFrame
     * eases it by 100 per frame toward +400 while key 1 is held, toward -400 while key 3 is held,
     * and back to 0 otherwise.
     */
    public static int cameraOffset = 0;
    /**
     * cameraOffset << 3, the same shift in engine units; isInFront adds it to a row before
     * converting that row to the screen.
     */
    public static int cameraBase;
    /**
     * Set while the keypad '1' key (code 49) is held and cleared on its release; runFrame raises
     * cameraOffset while it is set.
     */
    private static boolean key1Held;
    /**
     * Set while the keypad '3' key (code 51) is held and cleared on its release; runFrame lowers
     * cameraOffset while it is set.
     */
    private static boolean key3Held;
    /**
     * Makes the next runFrame call resetToTitle instead of drawing. keyPressed and keyReleased set
     * it; enterLevel and resetToTitle clear it.
     */
    public static boolean exitRequested = false;
    /**
     * True only for the duration of hideNotify's call to TreasureTowers.setPaused(false);
     * enterLevel reads it so that sound mode 1 does not start theme music at that moment.
     */
    public static boolean pauseInProgress = false;
    /**
     * 41 tables read from /actions.bin by loadActions; an entry stays null when its stored length
     * is 0 or reading stopped early. initAll disposes them through disposeActionTables.
     */
    private static ActionTable[] actionTables;
    /**
     * Theme textures: backImageTexture and logoTexture are replaced when enterLevel switches
     * theme, while bgTexture is loaded once from the shared file and passed as the sprite texture.
     */
    private static Texture backImageTexture;
    private static Texture logoTexture;
    private static Texture bgTexture;
    /**
     * Theme 1, 2 or 3, chosen from the level index in enterLevel. It selects textures, fog and sky
     * colours, background and cloud images, and the music that enterLevel and showNotify start.
     */
    public static int themeIndex;
    /**
     * Set by keyPressed when a key goes down while the player is dead, or on the lives panel once
     * its delay has run out; the next runFrame then restarts the level through exitBattle.
     */
    private static boolean anyKeyPressed = false;
    /**
     * Serves two roles: the figure moved through transition phases 1 to 5, and the exit marker
     * that paintScene draws at the engine's exit point during live play.
     */
    private static AnimatedFigure moonActor;
    /**
     * Scaled to 80 at creation and drawn only by the intro and end scenes (phases 4 and 5).
     */
    private static AnimatedFigure bossSprite;
    /**
     * Tells the current phase method to run its one-time setup. Each phase clears it after setup,
     * and the hand-over to the next phase sets it again.
     */
    private static boolean firstFrame = true;
    /**
     * Overlay chosen for drawCurrentPhase and keyPressed: 0 none, 1 drawStatsPanel, 2
     * drawLivesPanel, 3 drawScorePanel, 4 and 5 drawResultStats (5 also tallies), 6
     * drawRecordPanel, 7 drawCountPanel.
     */
    private static int panel;
    private static int cloudScrollY;
    /**
     * 0 is live play; 1 to 5 select runPhaseOne, runPhaseTwo, runPhaseThree, updateIntroScene and
     * updateEndScene in runFrame.
     */
    private static int phase = 0;
    /**
     * This and the scroll fields below carry 5 fractional bits, so 32 units equal one pixel and
     * drawing passes value >> 5.
     */
    private static int cloudScrollX = 0;
    /**
     * Countdown shared by several screens: the death panels, the closing story screen (state 14),
     * the message screen and the language menu each set it or count it down, and wait for 0 before
     * keys take effect.
     */
    private static int delayTimer = 5;
    public static int alphaMax = 255;
    /**
     * (255 << 3) * 3 = 6120, computed once from alphaMax's initial value at class load; later
     * changes to alphaMax do not alter it.
     */
    private static final int maxAlpha = (alphaMax << 3) * 3;
    /**
     * Base height of enemySprite; positionActors sets 2915 in portrait and 2970 in landscape, and
     * moveCameraTo adds the scroll to it.
     */
    private static int enemyBaseY = 2915;
    /**
     * Each transition scene counts phaseStep from 0 up to phaseLength, one per frame, and hands
     * over on the call after phaseStep reaches phaseLength.
     */
    private static int phaseLength = 0;
    private static int phaseStep = 0;
    /**
     * Index into images of the background strip for the current theme; cloudImageIndex selects the
     * cloud strip drawn below it.
     */
    private static int backgroundIndex = 12;
    private static int bgScrollX = 0;
    private static int bgScrollY = 0;
    private static int cloudImageIndex = 13;
    /**
     * Fast and slow banner scroll values in 1/32 pixel; images[3] is drawn at the fast pair and
     * images[4] at the slow pair.
     */
    private static int fastBannerX = 0;
    private static int fastBannerY = 0;
    private static int slowBannerX = 0;
    private static int slowBannerY = 0;
    /**
     * Resting heights of the banners set by layoutScreen; phase 1 eases the banners toward them
     * and phase 3 snaps them there.
     */
    private static int slowBannerRestY;
    private static int fastBannerRestY;
    /**
     * Fill colours per theme: fogColor for the band under the clouds, skyColor for the gap between
     * background and clouds; enterLevel sets both.
     */
    private static int fogColor = 7063378;
    private static int skyColor = 6849138;
    /**
     * Graphics of backBuffer. It is also the lock that 3D drawing blocks and setGameFont
     * synchronize on, so a frame's 3D drawing and a font change cannot interleave.
     */
    public static Graphics backBufferGraphics;
    /**
     * Shared Graphics3D set by initRenderer; each 3D block binds it to backBufferGraphics, renders
     * and flushes figures, then releases it.
     */
    public static Graphics3D renderer3D;
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Level number shown by the stats panel; enterLevel sets it to the engine's level index and
     * keyPressed to the next level's number.
     */
    private static int nextLevelNumber;
    /**
     * Zeroed before every live engine update. updateStageScene uses a nonzero value as the height
     * for the landing mark in place of the player's height.
     */
    public static int score;
    private static boolean redrawPending = false;
    private static boolean inputBlocked = false;
    /**
     * starArmed and poundArmed are set when key code -13 or -14 goes down and cleared on release,
     * or when handleInput finds GAME_A or GAME_B up; while armed, GAME_A acts as up and GAME_B as
     * down.
     */
    public static boolean starArmed = false;
    public static boolean poundArmed = false;
    private static TreasureTowers midlet = null;
    /**
     * Back buffer of clipWidth by clipHeight, sized in the game's own orientation; in landscape it
     * is copied to the screen turned by TRANS_ROT270.
     */
    public static Image backBuffer;
    /**
     * Drawing area in back-buffer coordinates; in landscape its width and height are the canvas
     * height and width. clipX and clipY stay 0.
     */
    public static int clipWidth;
    public static int clipHeight;
    private static int clipX;
    private static int clipY;
    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int fontHeight;
    /**
     * Menu screen id, 1 to 14, set through setScreen; drawScreen and dispatchKey branch on it.
     */
    public static int currentState;
    /**
     * Tells the current screen's draw method to build its rows or reset its state once; setScreen
     * sets it and the draw method clears it.
     */
    public static boolean needsInit = true;
    private static int listHeight;
    /**
     * Rows shown by scrolling lists. layoutScreen computes it, but the text screens set 8 or 10
     * and the tower list 8 on each draw, and the key handlers use whichever value was set last.
     */
    private static int visibleRows;
    private static int lineGap;
    private static int lineHeight;
    private static int halfLineHeight;
    private static int headerHeight;
    private static int screenBottom;
    private static int borderSize;
    private static int textMargin;
    private static int textPadding;
    private static int maxTextWidth;
    private static int minMenuWidth;
    /**
     * Wrapped text: howToPlayLines from loadHeaderText, controlsLines from loadHelpText,
     * storyLines built when the closing story screen first draws.
     */
    private static Vector howToPlayLines;
    private static Vector controlsLines;
    private static Vector storyLines;
    /**
     * 19 images read from /images.bin; an entry stays null when its flag is 0 or reading stopped
     * early. The draw code fixes their roles by index, for example 16 the digit strip, 8 the panel
     * fill tile and 9 to 11 the frame pieces.
     */
    public static Image[] images;
    public static Image cornerIcon;
    public static String currentLocale;
    public static String savedLanguage;
    /**
     * Rows of the current menu. Selection is matched by string equality against selectedItem, and
     * a null entry 0 is skipped when moving.
     */
    private static String[] menuItems;
    private static String selectedItem = "";
    /**
     * Flash colour index and frame counter for the new high score row; the colour moves on every
     * third time that row is drawn.
     */
    private static int colorIndex = 0;
    /**
     * Frames left on the message screen (state 9); drawMessagePanel counts it down, loads sound
     * effects partway, and opens the main menu when it reaches 0.
     */
    private static int introDelay = 40;
    /**
     * 1-based rank of the score just entered; drawRankingPanel flashes that row while scoreEntered
     * is set.
     */
    public static int newScoreRank = 0;
    private static final int[] flashColors = {0, 255, 24831, 5221117, 65535, 12582911, 13756670, 13750737, 8421504, 6381921};
    private static int flashTimer = 0;
    /**
     * cursorX is the letter picker's cell width and cursorY its row height; layoutScreen sets
     * both.
     */
    private static int cursorX = 0;
    private static boolean scoreEntered = false;
    private static int cursorY = 0;
    /**
     * Selected settings row by meaning rather than position: 2 sound, 0 orientation, 1 language.
     */
    private static short settingsRow;
    private static String selectedLetter = "";
    /**
     * Name typed in the letter picker, at most 5 characters; handleNameEntry passes it to
     * TreasureTowers.addHighScore.
     */
    public static String playerName = "";
    private static int cursorMargin;
    private static int dragY;
    private static int centerX;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    public static int selectedIndex;
    private static int lineCount;
    private static int firstLine;
    public static boolean hasExtended;
    public static boolean isNarrow;
    /**
     * Index into TreasureTowers.languages of the language shown in settings; localeNames holds the
     * display names in the same order.
     */
    private static int languageIndex;
    private static String[] localeNames;
    /**
     * Logical menu key waiting for renderFrame, or -1 for none: 0 select, 1 back, 2 up, 3 down, 4
     * left, 5 right, 6 and 7 from device keys (see mapKeyCode).
     */
    private static int pendingKey = -1;
    /**
     * Engine coordinates of the landing mark or alert. They are converted again each frame, so the
     * mark stays at its engine place while the view scrolls.
     */
    private static int effectX;
    private static int effectY;

	private static Texture texture;
	/**
	 * Set by a left or right key and kept after release until handleInput has turned the player
	 * figure to 3072 for left or 1024 for right.
	 */
	private static boolean rotatingLeft = false;
	private static boolean rotatingRight = false;
	private static int bottomInset;
	private static int listAreaHeight;
	/**
	 * Height of the panel fill tile images[8], the step used when tiling fills.
	 */
	private static int rowStride;
	/**
	 * Size of one digit cell; the digit strip images[16] holds ten cells side by side, 0 to 9.
	 */
	private static int digitHeight;
	private static int digitWidth;

	/**
	 * First text line shown on the how-to-play and controls screens; the draw methods reset it to
	 * 0 on entry.
	 */
	private static int scrollOffset = 0;

	/**
	 * Sound mode shown in settings, 0 to 3, copied into TreasureTowers.soundMode and saved on each
	 * change.
	 */
	private static int soundModeSetting = 0;
    // Color
    private static final int WHITE = 0xFFFFFF;
    private static final int BLACK = 0x000000;
    private static final int YELLOW = 0xFFF98B;
    // Delays
    private static final int INTRO_DELAY = 40;
    private static final int LOAD_SOUND_DELAY = 5;
    // Text offsets
    private static final int SML_TEXT_OFFSET = 2;
    // The number of menu items
    private static final int TWO_ITEMS = 2;
    public static int statColumnWidth;
    /**
     * 0-based index of the selected tower in the tower list; firstVisibleLevel is the index of the
     * top visible row.
     */
    private static int selectedLevel;
    private static int firstVisibleLevel;
    /**
     * Tower names for towers 1 to 30, filled by loadLabels and read by getLabel.
     */
    private static final String[] LABELS = new String[30];

  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuLineHeight;
  private static int movePointerY = -1;
  private static int movePointerX = -1;
  private static Stack screenHistory = new Stack();
  private static Stack selectionHistory = new Stack();

  public static Image backgroundImage;

	public MenuCanvas(TreasureTowers midlet)
	{
		// Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased
		// alongside the getKeyStates polling in handleInput.
		super(false);
		this.setFullScreenMode(true);
		MenuCanvas.midlet = midlet;
		// Screen width picks layout variants: 128 or 176 pixels is treated as narrow, 240 as
		// extended; other widths get the default layout.
		isNarrow = getWidth() == 128 || getWidth() == 176;
		hasExtended = getWidth() == 240;
		// Must run before layoutScreen, which reads the sizes of several images.
		loadImages();
		boldFont.stringWidth(":000000");
		boldFont.stringWidth(":1000");
		boldFont.stringWidth(":0000");
		boldFont.stringWidth(":00000");
		boldFont.stringWidth(":00:00.0");
		layoutScreen();
		int imageToDraw = 0;
        try
        {
            // Any exception while reading or applying the saved language is treated as having
            // none.
            savedLanguage = TreasureTowers.loadSavedLanguage();
            if (savedLanguage != null)
            {
                TreasureTowers.loadLanguage(savedLanguage);
            }
        }
        catch (Exception e)
        {
            savedLanguage = null;
        }
        // Without a saved language the first screen is the language menu (11); otherwise it is the
        // message screen (9).
        if (savedLanguage == null)
        {
            imageToDraw = 11;
        }
        else
        {
            imageToDraw = 9;
        }
        MenuCanvas.setScreen(imageToDraw);
        // Action tables must exist before createActors and loadFrameCounts look them up.
        loadActions();
        backImageTexture = loadTexture("/Maya_part1.bmp");
        logoTexture = loadTexture("/Maya_part2.bmp");
        bgTexture = loadTexture("/Shared_textures.bmp");
        createActors(backImageTexture,logoTexture,bgTexture);
        // Matches the theme 1 textures just loaded, so enterLevel reloads textures only when the
        // level needs a different theme.
        themeIndex = 1;
        // A saved game is restored into the engine and then deleted; enterLevel with load true
        // takes the level index from the engine instead of the argument 0.
        if (TreasureTowers.hasSavedGame())
        {
            PlatformerEngine.loadGame();
            TreasureTowers.deleteGame();
            enterLevel(0,true);
            TreasureTowers.gameFinished = false;
        }
        else
        {
        	enterLevel(1,false);
        }
        // Runs after createActors because the tick counts divide by the figure speeds set there.
        loadFrameCounts();
		delayTimer = LOAD_SOUND_DELAY;
	}

	/**
	 * Reads 41 records, each an unsigned 16-bit length followed by that many bytes of ActionTable
	 * data. An exception stops the loop and leaves later entries null; if the resource cannot be
	 * opened the array stays allocated but empty.
	 */
	private static void loadActions()
    {
        try
        {
            actionTables = new ActionTable[41];
            DataInputStream dis = TreasureTowers.openResource("/actions.bin");
            try
            {
                for (int i = 0; i < 41; i++)
                {
                    int len = 0;
                    // Length 0 marks an empty slot; it stays null and getActionTable returns null
                    // for it.
                    if ((len = dis.readUnsignedShort()) == 0)
                    {
                        continue;
                    }
                    byte[] buf = new byte[len];
                    dis.read(buf);
                    actionTables[i] = new ActionTable(buf);
                }
            }
            catch (Exception e)
            {
            }
            dis.close();
        }
        catch (Exception e)
        {
        }
    }

	private static void restartLevel(int id)
    {
		// Unlike nextLevel, a restart also resets the first-frame flag and starts from phase 3.
		firstFrame = true;
		phase = 3;
        enterLevel(id,false);
        TreasureTowers.gameFinished = false;
    }

    private static void enterLevel(int id,boolean load)
    {
	    // Clears per-level latches, timers and armed keys so nothing from the previous level
	    // carries into this one.
	    MenuCanvas.starArmed = false;
	    MenuCanvas.poundArmed = false;
	    int themeId = themeIndex;
	    MenuCanvas.delayTimer = 0;
	    MenuCanvas.anyKeyPressed = false;
	    MenuCanvas.exitRequested = false;
	    MenuCanvas.riseEffectStarted = false;
	    MenuCanvas.alertStarted = false;
	    MenuCanvas.backSceneStarted = false;
	    MenuCanvas.fallEffectStarted = false;
	    MenuCanvas.focusFigureTimer = 0;
	    MenuCanvas.frameCount = 0;
	    MenuCanvas.effectTimer = 0;
	    TreasureTowers.survivalMode = false;
	    // load true restores a saved level: the engine's flags are cleared and its stored index
	    // replaces id; otherwise the engine starts level id from scratch.
	    if (load)
	    {
	    	PlatformerEngine.clearFlags();
	        id = PlatformerEngine.getLevelIndex();
	    }
	    else
		    PlatformerEngine.startLevel(id);
	    // Within each group of six levels, the last two use theme 3 and the middle two theme 2
	    boolean matched = false;
	    // Worked example: id 11 matches i = 1 (1*6+5) and gets theme 3; id 9 matches 1*6+3 in the
	    // second loop and gets theme 2; id 7 matches neither and gets theme 1. Ids 0 and above 30
	    // also fall through to theme 1.
	    for (int i = 0; i < 5; i++)
	    {
	    	if (id == (i * 6 + 6) || id == (i * 6 + 5))
	    	{
	    		themeId = 3;
	    		matched = true;
	    		break;
	    	}
	    }
	    if (!matched)
	    {
	    	for (int i = 0; i < 5; i++)
	        {
	    		if ((id == (i * 6 + 4)) || (id == (i * 6 + 3)))
	    		{
	    			themeId = 2;
	    			matched = true;
	    			break;
	    		}
	        }
	    	if (!matched)
	    	{
	    		themeId = 1;
	    	}
	    }
	    // Textures, image indexes, colours and music change only when the theme changes; staying
	    // on the same theme keeps the current ones playing.
	    if (themeIndex != themeId)
	    {
	    	themeIndex = themeId;
	    	if (themeIndex == 1)
	    	{
    			backImageTexture = loadTexture("/Maya_part1.bmp");
	            logoTexture = loadTexture("/Maya_part2.bmp");
	            // applyTextures re-points the figures at the new textures; bgTexture is passed
	            // again as the sprite texture.
	            applyTextures(backImageTexture,logoTexture,bgTexture);
	            // In each theme cloudImageIndex is one more than backgroundIndex: 12/13, 6/7 and
	            // 14/15.
	            backgroundIndex = 12;
	            cloudImageIndex = 13;
	            fogColor = 7063378;
	            skyColor = 6849138;
        	}
            else if (themeIndex == 2)
            {
            	backImageTexture = loadTexture("/Egypt_part1.bmp");
	            logoTexture = loadTexture("/Egypt_part2.bmp");
	            applyTextures(backImageTexture,logoTexture,bgTexture);
	            backgroundIndex = 6;
	            cloudImageIndex = 7;
	            fogColor = 15449731;
	            skyColor = 15449731;
            }
            else
            {
            	backImageTexture = loadTexture("/Nordic_part1.bmp");
	            logoTexture = loadTexture("/Nordic_part2.bmp");
	            applyTextures(backImageTexture,logoTexture,bgTexture);
	            backgroundIndex = 14;
	            cloudImageIndex = 15;
	            fogColor = WHITE;
	            skyColor = WHITE;
            }
	    	// Sound mode 1 stays silent while hideNotify pauses the game, while mode 2 always restarts the
	    	// theme music.
	    	if ((TreasureTowers.soundMode == 1 && !pauseInProgress) || TreasureTowers.soundMode == 2)
	    	{
	    		TreasureTowers.stopMusic();
	    		if (themeIndex == 1)
	    			TreasureTowers.playSound(16);
	    		else if (themeIndex == 2)
	    			TreasureTowers.playSound(15);
	    		else if (themeIndex == 3)
	    			TreasureTowers.playSound(17);
	    	}
	    }
	    // Records the engine's index after the change, which the stats panel shows as the level
	    // name.
	    nextLevelNumber = PlatformerEngine.getLevelIndex();
	}

    /**
     * Moves one level index forward and reruns theme selection through enterLevel with load false.
     */
    public static void nextLevel()
    {
    	enterLevel(PlatformerEngine.getLevelIndex() + 1,false);
    }

    private void createActors(Texture backgroundImage,Texture logoImage,Texture spritesImage)
    {
        // Models are looked up by fixed slot; several figures reuse one model with a different
        // position, texture or action table.
        byte[][] models = loadModels();
        // halfWidth and halfHeight are half the canvas size. positionActors later replaces this centre with half
        // the back buffer's size.
        int halfWidth = getWidth() >> 1;
        int halfHeight = getHeight() >> 1;
        // Both effects use shading type 0 with no light; effect also turns on transparency and is
        // shared by the overlay-like figures.
        Effect3D shading = new Effect3D();
        shading.setShadingType(0);
        shading.setLight(null);
        // Same settings as shading plus transparency. Each of these two Effect3D objects is
        // shared by many actors, so changing one changes every actor that uses it.
        Effect3D effect = new Effect3D();
        effect.setShadingType(0);
        effect.setLight(null);
        effect.setTransparency(true);
        // Each figure gets a model, a start position, one texture or a pair, an action table or
        // null, an effect and the canvas centre. The player starts at depth 1000.
        playerFigure = new AnimatedFigure(models[49],new Vector3D(0,27,1000),spritesImage,getActionTable(27),shading,halfWidth,halfHeight);
        playerFigure.applyAnimRotation = true;
        // 256 << 2 is 1024, the facing handleInput uses for right; left is 3072.
        playerFigure.setAnimYaw(256 << 2);
        fogActor = new AnimatedFigure(models[0],new Vector3D(0,27,1000),spritesImage,getActionTable(0),effect,halfWidth,halfHeight);
        fogActor.speed = 20;
        effectSprite = new AnimatedFigure(models[36],new Vector3D(0,27,1000),spritesImage,getActionTable(23),effect,halfWidth,halfHeight);
        alertSprite = new AnimatedFigure(models[46],new Vector3D(0,27,1000),logoImage,getActionTable(34),effect,halfWidth,halfHeight);
        crowdSprite = new AnimatedFigure(models[47],new Vector3D(0,27,1000),spritesImage,getActionTable(36),effect,halfWidth,halfHeight);
        backScene = new AnimatedFigure(models[47],new Vector3D(0,27,1000),spritesImage,getActionTable(36),effect,halfWidth,halfHeight);
        // No action table, so this figure shows its model without animation.
        focusFigure = new AnimatedFigure(models[34],new Vector3D(0,27,1000),spritesImage,null,effect,halfWidth,halfHeight);
        // The moon figure starts at depth 1200 with animYaw 3072 (256 * 12).
        moonActor = new AnimatedFigure(models[1],new Vector3D(0,0,1200),spritesImage,getActionTable(1),shading,halfWidth,halfHeight);
        moonActor.applyAnimRotation = true;
        moonActor.setAnimYaw(256 * 12);
        moonActor.setPlayMode(-1,false);
        moonActor.speed = 20;
        risingLineFigure = new AnimatedFigure(models[53],new Vector3D(0,0,0),logoImage,null,effect,halfWidth,halfHeight);

        Texture[] blockTextures = new Texture[2];
        blockTextures[0] = backgroundImage;
        blockTextures[1] = logoImage;

        // Two-texture figure: slot 0 is the background texture and slot 1 the logo texture;
        // applyTextures rebuilds the same pair in the same order.
        enemySprite = new AnimatedFigure(models[52],new Vector3D(0,50,0),blockTextures,null,shading,halfWidth,halfHeight);
        bossSprite = new AnimatedFigure(models[43],new Vector3D(0,50,0),logoImage,null,shading,halfWidth,halfHeight);
        bossSprite.scale = 80;
        // Speeds are set after construction. loadFrameCounts later divides clip lengths by some of
        // them, so changing a speed here changes the matching tick count too.
        cannonSprite = new AnimatedFigure(models[10],new Vector3D(0,0,0),spritesImage,getActionTable(10),shading,halfWidth,halfHeight);
        cannonSprite.speed = 4;
        fireSprite = new AnimatedFigure(models[11],new Vector3D(0,0,0),spritesImage,getActionTable(2),shading,halfWidth,halfHeight);
        fireSprite.speed = 4;
        iceSprite = new AnimatedFigure(models[12],new Vector3D(0,0,0),spritesImage,getActionTable(4),shading,halfWidth,halfHeight);
        iceSprite.speed = 4;
        bridgeScene = new AnimatedFigure(models[2],new Vector3D(0,0,0),spritesImage,getActionTable(10),shading,halfWidth,halfHeight);
        bridgeScene.speed = 4;
        poisonSprite = new AnimatedFigure(models[3],new Vector3D(0,0,0),spritesImage,getActionTable(2),shading,halfWidth,halfHeight);
        poisonSprite.speed = 4;
        cloudSprite = new AnimatedFigure(models[4],new Vector3D(0,0,0),spritesImage,getActionTable(4),shading,halfWidth,halfHeight);
        cloudSprite.speed = 4;
        bannerScene = new AnimatedFigure(models[5],new Vector3D(0,0,0),spritesImage,getActionTable(6),shading,halfWidth,halfHeight);
        bannerScene.speed = 4;
        buffSprite = new AnimatedFigure(models[6],new Vector3D(0,0,0),spritesImage,getActionTable(8),shading,halfWidth,halfHeight);
        buffSprite.speed = 4;
        currentScene = new AnimatedFigure(models[17],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        archerScene = new AnimatedFigure(models[18],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        mageScene = new AnimatedFigure(models[19],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        knightScene = new AnimatedFigure(models[20],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        pillarActorE = new AnimatedFigure(models[21],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        bowSprite = new AnimatedFigure(models[22],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        pillarActorG = new AnimatedFigure(models[23],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        bardScene = new AnimatedFigure(models[24],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        arrowSprite = new AnimatedFigure(models[26],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        hudScene = new AnimatedFigure(models[25],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        cannonScene = new AnimatedFigure(models[14],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        bombSprite = new AnimatedFigure(models[15],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        slowSprite = new AnimatedFigure(models[16],new Vector3D(0,0,0),backgroundImage,getActionTable(13),shading,halfWidth,halfHeight);
        slowSprite.speed = 40;
        ballistaScene = new AnimatedFigure(models[44],new Vector3D(0,0,0),logoImage,getActionTable(30),effect,halfWidth,halfHeight);
        ballistaScene.speed = 30;
        blazeSprite = new AnimatedFigure(models[28],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        emberSprite = new AnimatedFigure(models[27],new Vector3D(0,0,0),backgroundImage,null,shading,halfWidth,halfHeight);
        bushActorA = new AnimatedFigure(models[7],new Vector3D(0,0,0),spritesImage,getActionTable(10),shading,halfWidth,halfHeight);
        bushActorA.speed = 4;
        bushActorB = new AnimatedFigure(models[8],new Vector3D(0,0,0),spritesImage,getActionTable(2),shading,halfWidth,halfHeight);
        bushActorB.speed = 4;
        beaconScene = new AnimatedFigure(models[9],new Vector3D(0,0,0),spritesImage,getActionTable(4),shading,halfWidth,halfHeight);
        beaconScene.speed = 4;
        // Models 39 to 41 appear twice, at depth 848 and at 1100, as separate figures: the 848
        // ones draw object types 55 to 57 and the 1100 ones types 52 to 54.
        archScene = new AnimatedFigure(models[39],new Vector3D(0,0,848),logoImage,null,effect,halfWidth,halfHeight);
        cloudActorB = new AnimatedFigure(models[40],new Vector3D(0,0,848),logoImage,null,effect,halfWidth,halfHeight);
        cloudActorC = new AnimatedFigure(models[41],new Vector3D(0,0,848),logoImage,null,effect,halfWidth,halfHeight);
        birdActorA = new AnimatedFigure(models[39],new Vector3D(0,0,1100),logoImage,null,effect,halfWidth,halfHeight);
        birdActorB = new AnimatedFigure(models[40],new Vector3D(0,0,1100),logoImage,null,effect,halfWidth,halfHeight);
        birdActorC = new AnimatedFigure(models[41],new Vector3D(0,0,1100),logoImage,null,effect,halfWidth,halfHeight);
        flagSprite = new AnimatedFigure(models[48],new Vector3D(0,0,0),backgroundImage,null,effect,halfWidth,halfHeight);
        // Models 37 and 38 are likewise used at depths 1100 and 848 (coinScene and dustActorB,
        // crownSprite and dustActorD).
        bannerSprite = new AnimatedFigure(models[30],new Vector3D(0,0,1100),backgroundImage,null,effect,halfWidth,halfHeight);
        coinScene = new AnimatedFigure(models[37],new Vector3D(0,0,1100),logoImage,null,effect,halfWidth,halfHeight);
        dustActorB = new AnimatedFigure(models[37],new Vector3D(0,0,848),logoImage,null,effect,halfWidth,halfHeight);
        crownSprite = new AnimatedFigure(models[38],new Vector3D(0,0,1100),logoImage,null,effect,halfWidth,halfHeight);
        dustActorD = new AnimatedFigure(models[38],new Vector3D(0,0,848),logoImage,null,effect,halfWidth,halfHeight);
        sharedModelActor = new AnimatedFigure(models[51],new Vector3D(0,0,0),spritesImage,null,effect,halfWidth,halfHeight);
        Texture[] doorTextures = new Texture[2];
        doorTextures[0] = spritesImage;
        doorTextures[1] = backgroundImage;
        // doorActor's texture pair is sprites then background, rebuilt in the same order by
        // applyTextures.
        doorActor = new AnimatedFigure(models[13],new Vector3D(0,0,0),doorTextures,getActionTable(12),shading,halfWidth,halfHeight);
        doorActor.speed = 15;
        gaugeSprite = new AnimatedFigure(models[45],new Vector3D(0,0,1000),spritesImage,null,shading,halfWidth,halfHeight);
        gaugeSprite.speed = 20;
        gaugeSprite.applyAnimRotation = true;
        // The gauge is pitched by 1024, a quarter turn in micro3d's 4096-unit circle, before
        // drawEntity adds any roll.
        gaugeSprite.setAnimPitch(256 << 2);
        meterSprite = new AnimatedFigure(models[42],new Vector3D(0,0,1000),spritesImage,null,shading,halfWidth,halfHeight);
        meterSprite.speed = 20;
        meterSprite.applyAnimRotation = true;
        comboSprite = new AnimatedFigure(models[54],new Vector3D(0,0,1000),logoImage,null,effect,halfWidth,halfHeight);
        comboSprite.speed = 20;
        comboSprite.applyAnimRotation = true;
        barrelScene = new AnimatedFigure(models[32],new Vector3D(0,0,1000),spritesImage,getActionTable(19),effect,halfWidth,halfHeight);
        // These clips are stepped by drawEntity through seekFrame, driven by the object's counter,
        // rather than by free-running playback.
        barrelScene.setPlayMode(1,false);
        barrelScene.speed = 25;
        Texture[] spriteTextures = new Texture[2];
        spriteTextures[0] = spritesImage;
        spriteTextures[1] = logoImage;
        countdownSprite = new AnimatedFigure(models[29],new Vector3D(0,0,1000),spriteTextures,getActionTable(14),effect,halfWidth,halfHeight);
        countdownSprite.setPlayMode(1,false);
        countdownSprite.speed = 25;
        chestScene = new AnimatedFigure(models[31],new Vector3D(0,0,1000),spriteTextures,getActionTable(15),effect,halfWidth,halfHeight);
        chestScene.setPlayMode(1,false);
        chestScene.speed = 25;
        chestSprite = new AnimatedFigure(models[50],new Vector3D(0,0,0),logoImage,getActionTable(37),effect,halfWidth,halfHeight);
        chestSprite.setPlayMode(-1,false);
        chestSprite.speed = 25;
    }

    /**
     * Same record format as loadActions over 55 slots. A zero length leaves a slot null and a read
     * exception leaves the rest null; an exception opening or closing the stream returns null.
     */
    private static byte[][] loadModels()
    {
        try
        {
            byte[][] models = new byte[55][];
            DataInputStream dis = TreasureTowers.openResource("/models.bin");
            try
            {
                for (int i = 0; i < 55; i++)
                {
                    int len = 0;
                    if ((len = dis.readUnsignedShort()) == 0)
                    {
                        continue;
                    }
                    byte[] data = new byte[len];
                    dis.read(data);
                    models[i] = data;
                }
            }
            catch (Exception e)
            {
            }
            dis.close();
            return models;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Must run after createActors. Re-points the figures that were built with the background or
     * logo texture at the new theme's textures, keeping the slot order createActors used for the
     * two-texture figures.
     */
    private static void applyTextures(Texture backgroundImage,Texture logoImage,Texture spritesImage)
    {
        Texture[] blockTextures = new Texture[2];
        blockTextures[0] = backgroundImage;
        blockTextures[1] = logoImage;
        enemySprite.setTextures(blockTextures);
        risingLineFigure.setTexture(logoImage);
        bossSprite.setTexture(logoImage);
        fogActor.setTexture(spritesImage);
        alertSprite.setTexture(logoImage);
        effectSprite.setTexture(spritesImage);
        Texture[] spriteTextures = new Texture[2];
        spriteTextures[0] = spritesImage;
        spriteTextures[1] = logoImage;
        countdownSprite.setTextures(spriteTextures);
        chestScene.setTextures(spriteTextures);
        barrelScene.setTexture(spritesImage);
        currentScene.setTexture(backgroundImage);
        archerScene.setTexture(backgroundImage);
        mageScene.setTexture(backgroundImage);
        knightScene.setTexture(backgroundImage);
        pillarActorE.setTexture(backgroundImage);
        bowSprite.setTexture(backgroundImage);
        pillarActorG.setTexture(backgroundImage);
        bardScene.setTexture(backgroundImage);
        arrowSprite.setTexture(backgroundImage);
        hudScene.setTexture(backgroundImage);
        cannonScene.setTexture(backgroundImage);
        bombSprite.setTexture(backgroundImage);
        slowSprite.setTexture(backgroundImage);
        blazeSprite.setTexture(backgroundImage);
        emberSprite.setTexture(backgroundImage);
        comboSprite.setTexture(logoImage);
        chestSprite.setTexture(logoImage);
        flagSprite.setTexture(backgroundImage);
        archScene.setTexture(logoImage);
        cloudActorB.setTexture(logoImage);
        cloudActorC.setTexture(logoImage);
        birdActorA.setTexture(logoImage);
        birdActorB.setTexture(logoImage);
        birdActorC.setTexture(logoImage);
        bannerSprite.setTexture(backgroundImage);
        coinScene.setTexture(logoImage);
        dustActorB.setTexture(logoImage);
        crownSprite.setTexture(logoImage);
        dustActorD.setTexture(logoImage);
        ballistaScene.setTexture(logoImage);
        Texture[] doorTextures = new Texture[2];
        doorTextures[0] = spritesImage;
        doorTextures[1] = backgroundImage;
        doorActor.setTextures(doorTextures);
    }

	/**
	 * Gives the figures one projection, chosen by orientation. The centre is half the back
	 * buffer's size, or 0,0 while backBuffer is null, so it belongs after layoutScreen has made
	 * the buffer.
	 */
	public static void positionActors()
	{
		int projWidth;
		int projHeight;
		int baseY;
		if (TreasureTowers.isPortrait())
		{
			projWidth = 5500;
			projHeight = 7000;
			baseY = 2915;
		}
		else
		{
			// Landscape uses a different pair of values than portrait, and here projHeight (6500) is
			// smaller than projWidth (7000). enemyBaseY also gets 2970 instead of 2915.
			projWidth = 7000;
			projHeight = 6500;
			baseY = 2970;
		}
		enemyBaseY = baseY;
		int projCenterX = 0;
		int projCenterY = 0;
		if (MenuCanvas.backBuffer != null)
		{
			projCenterX = MenuCanvas.backBuffer.getWidth() >> 1;
			projCenterY = MenuCanvas.backBuffer.getHeight() >> 1;
		}
		playerFigure.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		fogActor.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		effectSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		alertSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		crowdSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		focusFigure.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		backScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		enemySprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		risingLineFigure.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		moonActor.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bossSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		currentScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		archerScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		mageScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		knightScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		pillarActorE.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bowSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bardScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		arrowSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		hudScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		pillarActorG.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		cannonSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		fireSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		iceSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bridgeScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		poisonSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		cloudSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bannerScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		buffSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		cannonScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bombSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		slowSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		ballistaScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		doorActor.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		blazeSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		emberSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bushActorA.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bushActorB.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		beaconScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		gaugeSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		meterSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		comboSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		barrelScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		countdownSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		chestScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		chestSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		sharedModelActor.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		archScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		cloudActorB.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		cloudActorC.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		birdActorA.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		birdActorB.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		birdActorC.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		bannerSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		flagSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		coinScene.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		dustActorB.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		crownSprite.setProjection(projWidth,projHeight,projCenterX,projCenterY);
		dustActorD.setProjection(projWidth,projHeight,projCenterX,projCenterY);
	}

    /**
     * Each count is numFrames / (numFrames / speed) in integer division. It equals speed when
     * numFrames divides evenly and is a little larger otherwise: 110 frames at speed 20 gives 110
     * / 5 = 22.
     */
    private static void loadFrameCounts(){
        ActionTable actionTable = getActionTable(11);
        int numFrames = actionTable.getNumFrames(0);
        // alertClipTicks comes from action 11 with cannonSprite's speed (4); setSpriteActionA, B
        // and C all compare object counters against it.
        alertClipTicks = numFrames / (numFrames/cannonSprite.speed);
        actionTable = getActionTable(12);
        numFrames = actionTable.getNumFrames(0);
        doorClipTicks = numFrames / (numFrames/doorActor.speed);
        actionTable = getActionTable(13);
        numFrames = actionTable.getNumFrames(0);
        slowClipTicks = numFrames / (numFrames/slowSprite.speed);
        actionTable = getActionTable(30);
        numFrames = actionTable.getNumFrames(0);
        ballistaClipTicks = numFrames / (numFrames/ballistaScene.speed);
        actionTable = getActionTable(33);
        numFrames = actionTable.getNumFrames(0);
        gaugeLoopTicks = numFrames / (numFrames/gaugeSprite.speed);
        actionTable = getActionTable(31);
        numFrames = actionTable.getNumFrames(0);
        gaugeReverseTicks = numFrames / (numFrames/gaugeSprite.speed);
        actionTable = getActionTable(29);
        numFrames = actionTable.getNumFrames(0);
        meterLoopTicks = numFrames / (numFrames/meterSprite.speed);
        actionTable = getActionTable(28);
        numFrames = actionTable.getNumFrames(0);
        meterReverseTicks = numFrames / (numFrames/meterSprite.speed);
        actionTable = getActionTable(40);
        numFrames = actionTable.getNumFrames(0);
        comboClipTicks = numFrames / (numFrames/comboSprite.speed);
        actionTable = getActionTable(37);
        numFrames = actionTable.getNumFrames(0);
        chestSpriteClipTicks = numFrames / (numFrames/chestSprite.speed);
        actionTable = getActionTable(19);
        numFrames = actionTable.getNumFrames(0);
        barrelClipTicks = numFrames / (numFrames/barrelScene.speed);
        actionTable = getActionTable(14);
        numFrames = actionTable.getNumFrames(0);
        countdownClipTicks = numFrames / (numFrames/countdownSprite.speed);
        actionTable = getActionTable(15);
        numFrames = actionTable.getNumFrames(0);
        chestSceneClipTicks = numFrames / (numFrames/chestScene.speed);
    }

    /**
     * The true flag asks micro3d for a model texture. Any exception, such as a missing file,
     * returns null.
     */
    private static Texture loadTexture(String s) {
        try {
            return new Texture(s, true);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Plain lookup into actionTables, valid for indexes 0 to 40; empty slots return null.
     */
    private static ActionTable getActionTable(int i) {
        return actionTables[i];
    }

    /**
     * Frees figure resources through releaseFigure, which skips figures that were never created;
     * initAll calls it before disposing textures.
     */
    private static void releaseAllFigures() {
        releaseFigure(playerFigure);
        releaseFigure(fogActor);
        releaseFigure(effectSprite);
        releaseFigure(alertSprite);
        releaseFigure(crowdSprite);
        releaseFigure(focusFigure);
        releaseFigure(backScene);
        releaseFigure(moonActor);
        releaseFigure(enemySprite);
        releaseFigure(risingLineFigure);
        releaseFigure(bossSprite);
        releaseFigure(cannonSprite);
        releaseFigure(fireSprite);
        releaseFigure(iceSprite);
        releaseFigure(bridgeScene);
        releaseFigure(poisonSprite);
        releaseFigure(cloudSprite);
        releaseFigure(bannerScene);
        releaseFigure(buffSprite);
        releaseFigure(gaugeSprite);
        releaseFigure(meterSprite);
        releaseFigure(comboSprite);
        releaseFigure(currentScene);
        releaseFigure(archerScene);
        releaseFigure(mageScene);
        releaseFigure(knightScene);
        releaseFigure(cannonScene);
        releaseFigure(bombSprite);
        releaseFigure(pillarActorE);
        releaseFigure(bowSprite);
        releaseFigure(bardScene);
        releaseFigure(arrowSprite);
        releaseFigure(hudScene);
        releaseFigure(slowSprite);
        releaseFigure(ballistaScene);
        releaseFigure(bushActorA);
        releaseFigure(bushActorB);
        releaseFigure(beaconScene);
        releaseFigure(doorActor);
        releaseFigure(blazeSprite);
        releaseFigure(emberSprite);
        releaseFigure(barrelScene);
        releaseFigure(countdownSprite);
        releaseFigure(chestScene);
        releaseFigure(chestSprite);
        releaseFigure(sharedModelActor);
        releaseFigure(archScene);
        releaseFigure(cloudActorB);
        releaseFigure(cloudActorC);
        releaseFigure(archScene);
        releaseFigure(cloudActorB);
        releaseFigure(cloudActorC);
        releaseFigure(bannerSprite);
        releaseFigure(flagSprite);
        releaseFigure(coinScene);
        releaseFigure(dustActorB);
        releaseFigure(crownSprite);
        releaseFigure(dustActorD);
    }

    private static void releaseFigure(AnimatedFigure figure) {
        if (figure != null) {
            figure.release();
        }
    }

    private static void disposeTextures() {
        if (backImageTexture != null) {
            backImageTexture.dispose();
        }
        if (logoTexture != null) {
            logoTexture.dispose();
        }
        if (bgTexture != null) {
            bgTexture.dispose();
        }
    }

    /**
     * Nulls each slot after disposing it, so a second call finds nothing left to dispose.
     */
    private static void disposeActionTables() {
        int length = actionTables.length;
        for (int index = 0; index < length; index++) {
            if (actionTables[index] != null) {
                actionTables[index].dispose();
                actionTables[index] = null;
            }
        }
    }

    /**
     * Creates the Graphics3D on the first call and returns the same object afterwards.
     */
    private Graphics3D getGraphics3D() {
        if (renderer == null) {
            renderer = new Graphics3D();
        }
        return renderer;
    }

    /**
     * Returns the play view to neutral: no camera shift, no held camera keys, no panel, no
     * transition and no delay.
     */
    public static void resetState() {
        cameraOffset = 0;
        key1Held = false;
        key3Held = false;
        panel = 0;
        phase = 0;
        delayTimer = 0;
    }

    /**
     * Called from runFrame when exitRequested is set. Drops any stale menu key, resets play state
     * and hands control back through TreasureTowers.setPaused(false); in sound modes 1 and 2 it
     * stops game audio and starts sound 18, the same sound showNotify uses outside play.
     */
    private static void resetToTitle() {
        pendingKey = -1;
        exitRequested = false;
        resetState();
        TreasureTowers.setPaused(false);
        if (TreasureTowers.soundMode == 1 || TreasureTowers.soundMode == 2) {
            TreasureTowers.stopMusic();
            TreasureTowers.stopSoundEffects();
            TreasureTowers.playSound(18);
        }
    }

    private static void drawCurrentPhase() {
        // panel selects the overlay drawn on top of the frame; 0 draws nothing.
        switch (panel) {
            case 0:
                return;

            case 1:
                drawStatsPanel(backBufferGraphics, false, nextLevelNumber);
                return;

            case 2:
                drawLivesPanel(backBufferGraphics, TreasureTowers.remainingTowers, delayTimer == 0);
                return;

            case 3:
                // The score panel adds the current level's levelStats[0] to the run's
                // TreasureTowers.score.
                drawScorePanel(backBufferGraphics, TreasureTowers.score + PlatformerEngine.levelStats[0], delayTimer == 0);
                return;

            case 4:
                drawResultStats(backBufferGraphics, PlatformerEngine.levelStats[0], PlatformerEngine.getFrameCount(), PlatformerEngine.levelStats[1], PlatformerEngine.levelStats[2], PlatformerEngine.levelStats[3]);
                return;

            case 5:
                // Tally step, run once per drawn frame: up to 50 moves from the time bonus into
                // the score, then from the treasure bonus, then from the score into the total.
                // Example: score 120 and time bonus 70 show 170/20, then 190/0, then the score
                // falls by 50 per frame into the total.
                if (PlatformerEngine.levelStats[1] > 0) {
                    if (PlatformerEngine.levelStats[1] > 50) {
                        PlatformerEngine.levelStats[0] += 50;
                        PlatformerEngine.levelStats[1] -= 50;
                    } else {
                        PlatformerEngine.levelStats[0] += PlatformerEngine.levelStats[1];
                        PlatformerEngine.levelStats[1] = 0;
                    }
                } else if (PlatformerEngine.levelStats[2] > 0) {
                    if (PlatformerEngine.levelStats[2] > 50) {
                        PlatformerEngine.levelStats[0] += 50;
                        PlatformerEngine.levelStats[2] -= 50;
                    } else {
                        PlatformerEngine.levelStats[0] += PlatformerEngine.levelStats[2];
                        PlatformerEngine.levelStats[2] = 0;
                    }
                } else if (PlatformerEngine.levelStats[0] > 0) {
                    if (PlatformerEngine.levelStats[0] > 50) {
                        PlatformerEngine.levelStats[3] += 50;
                        PlatformerEngine.levelStats[0] -= 50;
                    } else {
                        PlatformerEngine.levelStats[3] += PlatformerEngine.levelStats[0];
                        PlatformerEngine.levelStats[0] = 0;
                    }
                }
                drawResultStats(backBufferGraphics, PlatformerEngine.levelStats[0], PlatformerEngine.getFrameCount(), PlatformerEngine.levelStats[1], PlatformerEngine.levelStats[2], PlatformerEngine.levelStats[3]);
                return;

            case 6:
                drawRecordPanel(backBufferGraphics, PlatformerEngine.levelStats[5], PlatformerEngine.levelStats[4]);
                return;

            case 7:
                drawCountPanel(backBufferGraphics, TreasureTowers.score);
                return;
        }
    }

    /**
     * Restarts the current level index with load false, then resets the camera, keys, panel, phase
     * and delay like resetState, and clears anyKeyPressed so the restart happens once.
     */
    public static void exitBattle() {
        enterLevel(PlatformerEngine.getLevelIndex(), false);
        cameraOffset = 0;
        key1Held = false;
        key3Held = false;
        panel = 0;
        phase = 0;
        delayTimer = 0;
        anyKeyPressed = false;
    }

    public final synchronized void runFrame() {
        // An exit request wins over a restart request, and either one replaces drawing for this
        // frame.
        if (exitRequested) {
            resetToTitle();
        } else if (anyKeyPressed) {
            exitBattle();
        } else {
            // Input is polled first, so keys read this frame feed this frame's engine update and
            // turning.
            handleInput();
            if (phase != 0) {
                backBufferGraphics.setColor(0x99bbff);
                // In landscape the buffer's width is the canvas height, so the swapped arguments
                // still cover the whole buffer.
                if (TreasureTowers.isPortrait()) {
                    backBufferGraphics.fillRect(0, 0, getWidth(), getHeight());
                } else {
                    backBufferGraphics.fillRect(0, 0, getHeight(), getWidth());
                }
                switch (phase) {
                    case 1:
                        runPhaseOne();
                        break;

                    case 2:
                        runPhaseTwo();
                        break;

                    case 3:
                        runPhaseThree();
                        break;

                    case 4:
                        updateIntroScene();
                        break;

                    case 5:
                        updateEndScene();
                        break;
                }
                // Scroll offsets carry 5 fractional bits; wrap them after 256 pixels
                if ((bgScrollX >> 5) < -256) {
                    bgScrollX += 8192;
                }
                if ((cloudScrollX >> 5) < -256) {
                    cloudScrollX += 8192;
                }
                if ((slowBannerX >> 5) < -256) {
                    slowBannerX += 8192;
                }
                if ((fastBannerX >> 5) < -256) {
                    fastBannerX += 8192;
                }
                drawCurrentPhase();
                if (TreasureTowers.isPortrait()) {
                    getGraphics().drawImage(backBuffer, 0, 0, 0);
                } else {
                    getGraphics().drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0, 0);
                }
                flushGraphics();
            } else {
                // Live path; the else branch handles the frames after the player has died.
                if (PlatformerEngine.isAlive()) {
                    // yVelocity is copied into previousYVelocity before PlatformerEngine.update runs,
                    // so it holds the value from before this frame's update.
                    previousYVelocity = PlatformerEngine.yVelocity;
                    score = 0;
                    PlatformerEngine.update();
                    if (key1Held) {
                        // cameraOffset eases 100 per frame toward +400 while key1Held is set, toward
                        // -400 while key3Held is set, and back to 0 otherwise, without overshooting
                        // 0.
                        cameraOffset = cameraOffset < 0x190 ? cameraOffset + 100 : 0x190;
                    } else if (key3Held) {
                        cameraOffset = cameraOffset > -400 ? cameraOffset - 100 : -400;
                        // While scrolling the other way, this keeps cameraOffset << 3 no lower
                        // than viewTop + screenHalfHeight + 128 - risingLineY, by adding back one
                        // eighth of any excess.
                        int shiftedOffset = (PlatformerEngine.viewTop + PlatformerEngine.screenHalfHeight + 128 - (cameraOffset << 3) - PlatformerEngine.risingLineY) >> 3;
                        if (shiftedOffset > 0) {
                            cameraOffset += shiftedOffset;
                        }
                    } else if (cameraOffset > 0) {
                        cameraOffset -= 100;
                        if (cameraOffset < 0) {
                            cameraOffset = 0;
                        }
                    } else if (cameraOffset < 0) {
                        cameraOffset += 100;
                        if (cameraOffset > 0) {
                            cameraOffset = 0;
                        }
                    }
                    cameraBase = cameraOffset << 3;
                } else {
                    if (delayTimer > 0) {
                        delayTimer--;
                    }
                    // Only the first frame after death gets here with panel 0. Setting
                    // panel means the tower count drops once per death, not once per frame.
                    // With towers left, the lives panel shows; otherwise the game ends and the
                    // level score is added once.
                    if (panel == 0) {
                        TreasureTowers.remainingTowers--;
                        // The panels get a 20-frame countdown; the flag passed to drawLivesPanel
                        // and drawScorePanel turns true when it reaches 0.
                        delayTimer = 20;
                        if (TreasureTowers.remainingTowers > 0) {
                            panel = 2;
                        } else {
                            panel = 3;
                            TreasureTowers.gameFinished = true;
                            TreasureTowers.score += PlatformerEngine.score;
                        }
                    }
                }
                // Both the live and the dead path continue here: the stage is sorted and painted
                // on every phase 0 frame, so death panels are drawn over the stage.
                updateStageScene();
                paintScene();
                // Completion starts transition phase 1 on the next frame. In mode 1, and on level
                // 30 in mode 0, the game is also marked finished.
                if (PlatformerEngine.isLevelComplete()) {
                    TreasureTowers.survivalMode = true;
                    if (TreasureTowers.gameMode == 1 || (TreasureTowers.gameMode == 0 && PlatformerEngine.getLevelIndex() == 30)) {
                        TreasureTowers.gameFinished = true;
                    }
                    firstFrame = true;
                    phase = 1;
                }
            }
        }
    }

    /**
     * Instance method because it calls updateStageScene. First transition after a level: 40 steps
     * move the moon figure to the origin, the background and banners to rest heights, and the
     * enemy and rising-line figures upward.
     */
    private void runPhaseOne() {
        int riseY;
        if (firstFrame) {
            phaseLength = 40;
            phaseStep = 0;
            firstFrame = false;
        }
        // Precedence makes this (phaseStep * 20) << 1, which is phaseStep * 40: 0 on the first step, 400 at
        // phaseStep 10. translate is applied every frame, so the rise per frame grows each step.
        riseY = phaseStep * 20 << 1;
        // The steps left count down from phaseLength to 0. Dividing the remaining distance by the steps
        // left moves the figure in equal shares, so it arrives exactly on the last step. The zero
        // check prevents division by zero on that final frame.
        int stepsLeft = phaseLength - phaseStep;
        updateStageScene();
        if (stepsLeft != 0) {
            // Moves by the remaining offset divided by the steps left: x 600 with 3 steps left
            // moves -200, then -200, then -200, landing on 0 at the last step.
            moonActor.translate(-(moonActor.position.getX() / stepsLeft), -(moonActor.position.getY() / stepsLeft), 0);
            int yaw = moonActor.baseYaw;
            // Yaw is eased toward whichever of 0 or 0x1000 is nearer: yaw 3584 with 4 steps left
            // becomes 3584 + 512 / 4 = 3712.
            if (yaw < 0x800) {
                moonActor.setBaseYaw(yaw - yaw / stepsLeft);
            } else {
                moonActor.setBaseYaw(yaw - (yaw - 0x1000) / stepsLeft);
            }
        }
        // Turns the figure 32 units per step until animYaw reaches 3584.
        if (moonActor.animYaw < 3584) {
            moonActor.setAnimYaw(moonActor.animYaw + 32);
        }
        if (stepsLeft != 0) {
            int slowBannerTargetY = slowBannerRestY;
            int fastBannerTargetY = fastBannerRestY;
            int bgTargetY = clipHeight << 5;
            // Scroll values carry 5 fractional bits. The background eases toward clipHeight << 5,
            // and the banners toward slowBannerRestY and fastBannerRestY, all reaching their targets on the
            // last step.
            bgScrollY += (bgTargetY - bgScrollY) / stepsLeft;
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            // The banners keep scrolling left by 25 and 35 per step whether or not their heights
            // have landed.
            slowBannerX -= 25;
            slowBannerY += (slowBannerTargetY - slowBannerY) / stepsLeft;
            drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
            fastBannerX -= 35;
            fastBannerY += (fastBannerTargetY - fastBannerY) / stepsLeft;
        } else {
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            slowBannerX -= 25;
            drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
            fastBannerX -= 35;
        }
        drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);
        synchronized (backBufferGraphics) {
            renderer3D.bind(backBufferGraphics);
            // translate adds to the current position, and riseY grows by 40 each step, so the
            // figures climb faster on every frame.
            enemySprite.translate(0, riseY, 0);
            enemySprite.update();
            enemySprite.render(renderer3D);
            renderer3D.flush();
            moonActor.update();
            moonActor.render(renderer3D);
            renderer3D.flush();
            risingLineFigure.translate(0, riseY, 0);
            risingLineFigure.update();
            risingLineFigure.render(renderer3D);
            renderer3D.flush();
            renderer3D.release(backBufferGraphics);
        }
        if (phaseStep < phaseLength) {
            phaseStep++;
            // phaseStep reaches 15 only once, so the results panel (panel 4) is switched on a
            // single time, partway through the phase.
            if (phaseStep != 15) {
                return;
            }
            panel = 4;
        } else {
            firstFrame = true;
            phase = 2;
            // Only a phase that showed the results panel moves on to the tally (panel 5).
            // Otherwise the panel choice stays as it was.
            if (panel != 4) {
                return;
            }
            panel = 5;
        }
    }

    /**
     * Second transition: the moon figure recedes toward (0, -8500, 15000) over 137 steps in
     * portrait or 135 in landscape, while the banners scroll faster near the end.
     */
    private static void runPhaseTwo() {
        byte slowBannerStep;
        byte fastBannerStep;
        if (firstFrame) {
            phaseLength = TreasureTowers.isPortrait() ? 137 : 135;
            phaseStep = 0;
            firstFrame = false;
        }
        int stepsLeft = (phaseLength - phaseStep);
        if (stepsLeft != 0) {
            // Easing moves a quarter share for the first 15 steps and half a share for the next
            // 15. The shortfall is carried into later full shares, and the last step's share is
            // the whole remainder, so the figure still lands on the target.
            if (phaseStep < 15) {
                moonActor.translate(
                        0,
                        (-8500 - moonActor.position.getY()) / stepsLeft >> 2,
                        (15000 - moonActor.position.getZ()) / stepsLeft >> 2);
            } else if (phaseStep < 30) {
                moonActor.translate(
                        0,
                        (-8500 - moonActor.position.getY()) / stepsLeft >> 1,
                        (15000 - moonActor.position.getZ()) / stepsLeft >> 1);
            } else {
                moonActor.translate(
                        0,
                        (-8500 - moonActor.position.getY()) / stepsLeft,
                        (15000 - moonActor.position.getZ()) / stepsLeft);
            }
        }
        // In the last 32 steps the banners scroll faster and the figure turns by -16 per step.
        if (stepsLeft <= 32) {
            slowBannerStep = 60;
            fastBannerStep = 80;
            moonActor.setAnimYaw(moonActor.animYaw - 16);
        } else {
            slowBannerStep = 35;
            fastBannerStep = 45;
        }
        slowBannerX -= slowBannerStep;
        drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
        fastBannerX -= fastBannerStep;
        drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);
        synchronized (backBufferGraphics) {
            renderer3D.bind(backBufferGraphics);
            moonActor.update();
            moonActor.render(renderer3D);
            renderer3D.flush();
            renderer3D.release(backBufferGraphics);
        }
        if (phaseStep < phaseLength) {
            phaseStep++;
            return;
        }
        firstFrame = true;
        phase = 3;
    }

    /**
     * Third transition: shows the stats panel over fast-scrolling banners. It moves to phase 4
     * after 60 counted steps, unless a key handled by keyPressed ends the phase first.
     */
    private static void runPhaseThree() {
        if (firstFrame) {
            // Entering with no panel raises the stats panel; entering with the stats panel already
            // up advances to the next level first.
            if (panel == 0) {
                panel = 1;
            } else if (panel == 1) {
                nextLevel();
            }
            phaseLength = 60;
            phaseStep = 0;
            // Puts the moon figure where phase 2 leaves it, so the scene starts from the same pose
            // whether it follows phase 2 or is entered directly by restartLevel.
            moonActor.setBaseYaw(0);
            moonActor.setAnimYaw(0xc00);
            moonActor.position.set(0, -8500, 15000);
            slowBannerY = slowBannerRestY;
            fastBannerY = fastBannerRestY;
            firstFrame = false;
        }
        slowBannerX -= 115;
        drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
        fastBannerX -= 130;
        drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);
        synchronized (backBufferGraphics) {
            renderer3D.bind(backBufferGraphics);
            moonActor.update();
            moonActor.render(renderer3D);
            renderer3D.flush();
            renderer3D.release(backBufferGraphics);
        }
        if (phaseStep < phaseLength) {
            // The counter advances only while the stats panel is active. Under any other
            // panel this phase holds until that value changes elsewhere.
            if (panel == 1) {
                phaseStep++;
            }
            return;
        }
        firstFrame = true;
        phase = 4;
    }
    
//==============================================================================
//  Update Logics for Each Scene
//==============================================================================
    
    private static void updateIntroScene()
    {
        // 初回設定
        if (firstFrame)
        {
            // Fourth transition: 210 steps that bring the background, clouds, banners, moon figure
            // and boss figure to their resting places.
            phaseLength = 210;
            bgScrollY = clipHeight << 5;
            // Shift binds looser than +, so this is (height + 35) << 5. Vertical positions here
            // are in 1/32 pixel and drawn with >> 5; with clipHeight 320 and a 100 px image,
            // bgScrollY is 10240 and cloudScrollY 14560, so the cloud strip starts at y 455, below
            // the screen.
            cloudScrollY = bgScrollY + (images[backgroundIndex].getHeight() + 35 << 5);
            
            // Extended screens start the moon figure further out and higher.
            if (hasExtended)
            {
                moonActor.position.set(-23000, 31500, 0);
            }
            else
            {
                moonActor.position.set(-21000, 28500, 0);
            }
            
            phaseStep = 0;
            firstFrame = false;
        }

        // 残りフレーム数。各位置は (目標位置 - 現在位置) ÷ 残りフレーム数 ずつ目標へ近づく。
        int framesLeft;
        // framesLeft is the number of frames left (phaseLength - phaseStep, 210 down to 0). Because phaseStep counts up,
        // the last branch (above 96) runs first, then 33 to 96, then 32 down to 0. Each eased
        // value moves by (target - current) / frames left, so it lands on its target when one
        // frame is left; 640 units away with 64 frames left moves 10.
        if ((framesLeft = phaseLength - phaseStep) <= 32)
        {
            if (framesLeft > 16)
            {
                bossSprite.setAnimYaw(bossSprite.animYaw + 16);
            }
            
            // Final stretch: the boss figure settles at height 3900, or 4800 on an extended
            // portrait screen, while the moon figure's x eases to 0.
            int bossTargetY = 3900;
            
            if (hasExtended && TreasureTowers.isPortrait())
            {
                bossTargetY = 4800;
            }
            
            // framesLeft reaches 0 on the final frame; this guard keeps that frame from dividing by
            // zero, and the positions are already at their targets by then.
            if (framesLeft != 0)
            {
                bossSprite.translate(0, (bossTargetY - bossSprite.position.getY()) / framesLeft, 0);
                
                moonActor.translate(-(moonActor.position.getX() / framesLeft), 0, 0);
            }
            
            // Drawn at the heights reached at the end of the middle stretch; nothing scrolls
            // vertically in this stretch.
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            
            // 背景が戻されて、直下に空を描く
            backBufferGraphics.setColor(skyColor);
            
            // Fills the gap from the bottom of the background strip to the top of the cloud strip
            // with skyColor.
            int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
            
            backBufferGraphics.fillRect(0, y, clipWidth, (cloudScrollY >> 5) - y);
            
            drawTiledImage(images[cloudImageIndex], cloudScrollX >> 5, cloudScrollY >> 5);
            
            // 雲の下に暗い空を描く
            drawBottomBand();
            
            slowBannerX -= 20;
            drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
            
            fastBannerX -= 30;
            drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);
        }
        else if (framesLeft <= 96)
        {
            // 背景スクロール終了位置
            int bgTargetY = clipHeight >> 2 << 5;
            int slowBannerTargetY = bgTargetY - (images[4].getHeight() + 10 << 5);
            // 3200 is 100 pixels above the slow banner's target.
            int fastBannerTargetY      = slowBannerTargetY - 3200;
            // 雲スクロール終了位置
            int cloudTargetY = bgTargetY + (images[backgroundIndex].getHeight() + 2 << 5);
            int moonTargetY = 5070;
            int bossTargetY = 3300;
            
            if (hasExtended)
            {
                moonTargetY = 6070;
                bossTargetY = 3000;
                
                if (TreasureTowers.isPortrait())
                {
                    moonTargetY = 8070;
                    // Extended portrait with clipHeight 320: (160 - 40) << 5 = 3840, a background
                    // stopping at y 120.
                    bgTargetY    = (clipHeight >> 1) - (clipHeight >> 3) << 5;
                    cloudTargetY  = bgTargetY + (images[backgroundIndex].getHeight() + 2 << 5);
                    slowBannerTargetY = bgTargetY - (images[4].getHeight() + 20 << 5);
                    fastBannerTargetY      = slowBannerTargetY - 3200;
                }
            }
            
            // frames runs 64 down to 1 in this branch, so the divisions below never divide by
            // zero, and every eased value reaches its target on the frame where framesLeft is 33.
            int frames = framesLeft - 32;
            
            if (frames != 0)
            {
                bossSprite.translate((1100 - bossSprite.position.getX()) / frames,
                                     (bossTargetY - bossSprite.position.getY()) / frames,
                                     (7500 - bossSprite.position.getZ()) / frames);
            }
            
            if (framesLeft > phaseLength - 16)
            {
                bossSprite.setAnimYaw(bossSprite.animYaw - 16);
            }
            
            slowBannerX -= 30;
            slowBannerY += (slowBannerTargetY-slowBannerY) / frames;
            drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
            
            fastBannerX -= 40;
            fastBannerY += (fastBannerTargetY-fastBannerY) / frames;
            drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);

            // 背景スクロール
            bgScrollX -= 40;
            bgScrollY += (bgTargetY-bgScrollY) / frames;
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            
            // 背景が戻されて、直下に空を描く
            backBufferGraphics.setColor(skyColor);
            
            int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
            
            backBufferGraphics.fillRect(0, y, clipWidth, (cloudScrollY >> 5) - y);
            
            // 雲スクロール
            cloudScrollX -= 50;
            cloudScrollY += (cloudTargetY-cloudScrollY) / frames;
            drawTiledImage(images[cloudImageIndex], cloudScrollX >> 5, cloudScrollY >> 5);
            
            // 雲の下に暗い空を描く
            drawBottomBand();
            
            if (frames != 0)
            {
                moonActor.translate((-1100 - moonActor.position.getX()) / frames,
                                    (moonTargetY - moonActor.position.getY()) / frames,
                                    0);
            }
        }
        else
        {
            int slowBannerTargetY = (clipHeight >> 2 << 5) -
                                (images[4].getHeight() + 10 << 5);
            // 2560 is 80 pixels above the slow banner's target.
            int fastBannerTargetY      = slowBannerTargetY - 2560;
            // 背景スクロール終了位置
            int bgTargetY   = clipHeight / 3 << 5;
            // 雲スクロール終了位置
            int cloudTargetY = bgTargetY + (images[backgroundIndex].getHeight() + 10 << 5);
            int moonTargetY = 5065;
            int bossTargetY = 3596;
            
            if (hasExtended)
            {
                moonTargetY = 5800;
                bossTargetY = 0;
                
                if (TreasureTowers.isPortrait())
                {
                    moonTargetY = 8065;
                    bgTargetY    = clipHeight >> 1 << 5;
                    cloudTargetY  = bgTargetY + (images[backgroundIndex].getHeight() + 10 << 5);
                    slowBannerTargetY = (clipHeight >> 1 << 5) -
                                    (images[4].getHeight() + 50 << 5);
                    fastBannerTargetY      = slowBannerTargetY - 2560;
                }
            }
            
            // framesLeft - 32 is at least 65 in this branch, so the divisor is never zero.
            if (framesLeft - 32 != 0)
            {
                bossSprite.translate((1099 - bossSprite.position.getX()) / (framesLeft - 32),
                                     (bossTargetY - bossSprite.position.getY()) / (framesLeft - 32),
                                     (7493 - bossSprite.position.getZ()) / (framesLeft - 32));
            }
            
            // For the first 16 frames (framesLeft 210 down to 195) the boss yaw drops by 16 each, 256
            // in all; the +16 steps while framesLeft runs 32 down to 17 add the same 256 back.
            if (framesLeft > phaseLength - 16)
            {
                bossSprite.setAnimYaw(bossSprite.animYaw - 16);
            }
            
            slowBannerX -= 30;
            slowBannerY += (slowBannerTargetY - slowBannerY) / (framesLeft - 32);
            drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
            
            fastBannerX -= 40;
            fastBannerY += (fastBannerTargetY - fastBannerY) / (framesLeft - 32);
            drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);

            // 背景スクロール
            bgScrollX -= 40;
            bgScrollY += (bgTargetY - bgScrollY) / (framesLeft - 32);
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            
            // 背景が戻されて、直下に空を描く
            backBufferGraphics.setColor(skyColor);
            
            int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
            
            backBufferGraphics.fillRect(0, y, clipWidth, (cloudScrollY >> 5) - y);
            
            // 雲スクロール
            cloudScrollX -= 50;
            cloudScrollY += (cloudTargetY - cloudScrollY) / (framesLeft - 32);
            drawTiledImage(images[cloudImageIndex], cloudScrollX >> 5, cloudScrollY >> 5);
            
            // 雲の下に暗い空を描く
            drawBottomBand();
            
            if (framesLeft - 32 != 0)
            {
                moonActor.translate((-1099 - moonActor.position.getX()) / (framesLeft - 32),
                                    (moonTargetY - moonActor.position.getY()) / (framesLeft - 32),
                                    0);
            }
        }
// 描画
        synchronized (backBufferGraphics)
        {
            // The moon figure is flushed before the boss figure is rendered, so the boss is drawn
            // over it.
            renderer3D.bind(backBufferGraphics);
            
            moonActor.update();
            
            moonActor.render(renderer3D);
            
            renderer3D.flush();
            
            bossSprite.update();
            
            bossSprite.render(renderer3D);
            
            renderer3D.flush();
            
            renderer3D.release(backBufferGraphics);
        }
        
        // The scene runs phaseLength + 1 updates (phaseStep 0 to 210); on the last one firstFrame is set again
        // so the next scene reinitialises, and phase becomes 5.
        if (phaseStep < phaseLength)
        {
            phaseStep++;
        }
        else
        {
            firstFrame = true;
            phase = 5;
        }
        
    }

    /**
     * Draws the strip every 256 pixels from x up to the right edge: x -100 on a 240-wide area
     * draws at -100 and 156. The step does not depend on the image width; the -256 wrap applied to
     * the scroll values uses the same period.
     */
    private static void drawTiledImage(Image img, int x, int y)
    {
        for (; x < clipWidth; x += 256)
        {
            backBufferGraphics.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Fills from the bottom of the cloud strip to the bottom of the drawing area with fogColor; a
     * cloud strip below the screen gives a negative height, and fillRect then draws nothing.
     */
    private static void drawBottomBand()
    {
        backBufferGraphics.setColor(fogColor);
        
        int y = (cloudScrollY >> 5) + images[cloudImageIndex].getHeight();
        
        backBufferGraphics.fillRect(0, y, clipWidth, clipHeight - y);
    }
    
    /**
     * Last transition: 40 steps of the finished intro layout with slower banners, after which play
     * resumes in phase 0 with no panel.
     */
    private static void updateEndScene()
    {
        // 一度だけ実行される初期化処理。
        if (firstFrame)
        {
            phaseLength = 40;
            phaseStep = 0;
            firstFrame = false;
        }
        
        slowBannerX -= 15;
        drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
        
        fastBannerX -= 22;
        drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);

        // The background and clouds stay at the heights the intro left them.
        drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
        
        // 背景が戻されて、直下に空を描く
        backBufferGraphics.setColor(skyColor);
        
        int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
        
        backBufferGraphics.fillRect(0, y, clipWidth, (cloudScrollY >> 5) - y);
        
        drawTiledImage(images[cloudImageIndex], cloudScrollX >> 5, cloudScrollY >> 5);

        drawBottomBand();
        
// 描画
        synchronized (backBufferGraphics)
        {
            renderer3D.bind(backBufferGraphics);
            
            moonActor.update();

            moonActor.render(renderer3D);
            
            renderer3D.flush();
            
            bossSprite.update();
            
            bossSprite.render(renderer3D);
            
            renderer3D.flush();
            
            renderer3D.release(backBufferGraphics);
        }
        
        // firstFrame is not reset here, so once phaseStep reaches 40 every further call keeps the fade
        // values at 0.
        if (phaseStep < phaseLength)
        {
            phaseStep++;
        }
        else
        {
            phase = 0;
            panel = 0;
        }
    }
    
    private static void updatePlayerAction()
    {
        int sceneId = PlatformerEngine.getState();
        
        // 状態 2 の間は毎フレーム移動する
        switch (sceneId)
        {
            case 2:
                
                // updateStageScene has just set the height, so in state 2 the figure is drawn 20
                // units off that height each frame rather than drifting further.
                playerFigure.translate(0, 20, 0);
                
                break;
        }
        
        // シーン転換されない場合は何もしない。
        if (lastPlayerState == sceneId) return;
        
        // lastPlayerState is stored before the switch, so a state left through the early return below,
        // or one not listed (9, 10, above 11), is not retried until the state changes. The initial
        // -1 makes the first call always configure the player figure.
        lastPlayerState = sceneId;
        
        switch (lastPlayerState)
        {
            case 0:
                
                playerFigure.setPlayMode(-1, false);
                
                ActionTable inAction = null;
                int inDuration = 0;
                
                // The random value picks one of the idle actions; a value not listed leaves the
                // figure as it was for this state.
                switch (PlatformerEngine.randomInt(2))
                {
                    case 0:
                        
                        inAction = getActionTable(24);
                        inDuration = 30;
                        
                        break;
                        
                    case 1:
                        
                        inAction = getActionTable(35);
                        inDuration = 30;
                        
                        break;
                        
                    case 2:
                        
                        inAction = getActionTable(39);
                        inDuration = 20;
                        
                        break;
                        
                    default:
                        
                        return;
                }
                
                // Passes the chosen action with its duration, followed by action 18 with duration
                // 25.
                playerFigure.setActionChain(inAction, inDuration,
                                      getActionTable(18), 25);
                
                break;
                
            case 1:
                
                playerFigure.setPlayMode(-1, false);
                
                playerFigure.setActionChain(getActionTable(24), 30,
                                      getActionTable(18), 25);
                
                break;
                
            case 2:
                
                playerFigure.setPlayMode(1, false);
                
                playerFigure.setAction(getActionTable(21));
                
                playerFigure.speed = 50;
                
                break;
                
            case 3:
                
                playerFigure.setPlayMode(-1, false);
                
                playerFigure.setActionChain(getActionTable(16), 5,
                                      getActionTable(27), 15);
                
                break;
                
            case 4:
                
                playerFigure.setPlayMode(-1, false);
                
                playerFigure.setAction(getActionTable(27));
                
                playerFigure.speed = 10;
                
                break;
                
            // State 5 keeps the previous play mode and sets speed -1 on action 27.
            case 5:
                
                playerFigure.setAction(getActionTable(27));
                
                playerFigure.speed = -1;
                
                break;
                
            case 6:
                
                playerFigure.setPlayMode(1, false);
                
                playerFigure.setAction(getActionTable(38));
                
                playerFigure.speed = 5;
                
                break;
                
            case 7:
                
                playerFigure.setPlayMode(-1, false);
                
                playerFigure.setAction(getActionTable(26));
                
                playerFigure.speed = 10;
                
                break;
                
            case 8:
                
                playerFigure.setPlayMode(-1, false);
                
                playerFigure.setActionChain(getActionTable(25), 30,
                                      getActionTable(18), 25);
                
                break;
                
            case 11:
                
                playerFigure.setPlayMode(1, false);
                
                playerFigure.setAction(getActionTable(17));
                
                // State 11 plays action 17 at speed 100, or 60 on an extended screen in landscape.
                if (!hasExtended || TreasureTowers.isPortrait())
                {
                    playerFigure.speed = 100;
                }
                else
                {
                    playerFigure.speed = 60;
                }
                
                break;
                
        }
    }
    
    /**
     * Instance method, called on each phase 0 frame and during phase 1. Places the player and
     * effect figures from engine state, updates the player's action and the scroll, then sorts
     * each visible object into the draw stacks that paintScene empties.
     */
    private void updateStageScene()
    {
        Vector objects = PlatformerEngine.getVisibleObjects();
        
        // 表示範囲のオブジェクトの数
        int objectCount = objects.size();
        
        int[] scroll = PlatformerEngine.getViewPosition();
        
        int[] playerState = PlatformerEngine.getPlayerState();
        
        // The player state goes straight into the local conversion, while objects below first pass
        // through PlatformerEngine.toScreenY and toScreenX.
        int screenY = toScreenY(playerState[2]);
        
        int screenX = toScreenX(playerState[1]);
        
        playerFigure.position.setY(screenY);
        
        playerFigure.setBaseYaw(screenX);
        
        // The fall and rise effects follow the player at fixed offsets of -130 and -270 units.
        fogActor.position.setY(screenY - 130);
        
        fogActor.setBaseYaw(screenX);
        
        crowdSprite.position.setY(screenY - 270);
        
        crowdSprite.setBaseYaw(screenX);

        // At most one of these two latches starts per frame, and riseEffectStarted is checked first.
        // Neither flag is cleared here, so each animation starts once until something else resets
        // it.
        if (!riseEffectStarted &&
            (PlatformerEngine.jumping && PlatformerEngine.yVelocity < 0 ||
             PlatformerEngine.getState() == 2))
        {
            crowdSprite.setPlayMode(-1, false);
            
            crowdSprite.speed = 20;
            
            riseEffectStarted = true;
        }
        else if (!fallEffectStarted &&
                 (PlatformerEngine.jumpRequested ||
                  PlatformerEngine.getState() == 7))
        {
            fogActor.setPlayMode(-1, false);
            
            fogActor.speed = 15;
            
            fallEffectStarted = true;
        }

        // The exact comparison fires only on the frame where stunTimer equals 60, placing
        // focusFigure at the focus point.
        if (PlatformerEngine.stunTimer == 60)
        {
            focusFigure.position.setY(toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.focusY)));
            
            focusFigure.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.focusX)));
            
            focusFigureTimer = 3;
        }
        else if (score == 0 && PlatformerEngine.playerY <= PlatformerEngine.risingLineY)
        {
            // && binds tighter than ||: (previousYVelocity < 0 && yVelocity > 0) || (yVelocity == 0
            // && state 2).
            if(previousYVelocity < 0 && PlatformerEngine.yVelocity > 0 ||
                PlatformerEngine.yVelocity == 0 && PlatformerEngine.getState() == 2)
            {
                // Landing mark at the player's own position: it fires at the top of a jump
                // (velocity turning from negative to positive) or when yVelocity is 0 in state 2.
                effectX = PlatformerEngine.playerX;
                effectY = PlatformerEngine.playerY;
                
                effectSprite.position.setY(toScreenY(PlatformerEngine.toScreenY(effectY)));
                
                effectSprite.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(effectX)));
                
                effectSprite.setPlayMode(1, false);
                
                effectSprite.speed = 7;
                
                effectTimer = 7;
            }
            alertStarted = false;
        }
        else if (score != 0 && score <= PlatformerEngine.risingLineY)
        {
            if (previousYVelocity < 0 && PlatformerEngine.yVelocity > 0 ||
                PlatformerEngine.yVelocity == 0 && PlatformerEngine.getState() == 2)
            {
                // Same landing mark, but at the height held in score instead of the player's
                // height.
                effectX = PlatformerEngine.playerX;
                effectY = score;
                
                effectSprite.position.setY(toScreenY(PlatformerEngine.toScreenY(effectY)));
                
                effectSprite.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(effectX)));
                
                effectSprite.setPlayMode(1, false);
                
                effectSprite.speed = 7;
                
                effectTimer = 7;
            }
            alertStarted = false;
        }
        else if (!alertStarted)
        {
            // Alert: once neither height is at most risingLineY, the alert is placed 500 engine
            // units past the rising line and plays for 5 frames, then waits for alertStarted to
            // clear.
            effectX = PlatformerEngine.playerX;
            effectY = PlatformerEngine.risingLineY + 500;
            
            alertSprite.position.setY(toScreenY(PlatformerEngine.toScreenY(effectY)));
            
            alertSprite.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(effectX)));
            
            alertSprite.setPlayMode(1, false);
            
            alertSprite.speed = 5;
            
            alertStarted = true;
            frameCount = 5;
        }
        
        // The alert takes priority: the landing mark is re-placed only on frames without an alert.
        if (frameCount > 0)
        {
            alertSprite.position.setY(toScreenY(PlatformerEngine.toScreenY(effectY)));
            alertSprite.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(effectX)));
        }
        else if (effectTimer > 0)
        {
            effectSprite.position.setY(toScreenY(PlatformerEngine.toScreenY(effectY)));
            effectSprite.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(effectX)));
        }

        // The player figure's action is updated after the figures are placed, and before moveCameraTo and
        // the object loop.
        updatePlayerAction();
        
        // The scroll is applied after the player's action, so enemySprite follows this frame's
        // view position.
        moveCameraTo(scroll[0], scroll[1]);
        
        risingLineFigure.position.setY(toScreenY(PlatformerEngine.getRisingLineScreenY()));
        
        // Objects are queued by index only; a figure is positioned when paintScene draws it.
        for (int i = 0; i < objectCount; i++)
        {
            // この画面範囲に存在するオブジェクトの種類を読み込む。
            int objectId = ((int[])objects.elementAt(i))[0];
            int objectType;
            
            // Types below 50 are actors sorted around the player; 50 and above are scenery for the
            // back or top layer.
            if ((objectType = PlatformerEngine.objects[objectId][0]) < 50)
            {
                switch (objectType)
                {
                    case 1: case 2: case 3: case 4:
                    case 14: case 16: case 17:
                        
                        // A nonzero field 5 switches types 1 to 4, 14, 16 and 17 to their animated
                        // form, which is queued by the priority rule.
                        if (PlatformerEngine.objects[objectId][5] != 0)
                        {
                            queueActionPriority(objectId);
                            
                            break;
                        }
                        
                        queueActionNormal(objectId);
                        
                        break;
                        
                    case 5: case 12: case 19:
                    case 20: case 26: case 27:
                        
                        queueActionPriority(objectId);
                        
                        break;
                        
                    case 6:
                        
                        queueActionNormal(objectId);
                        
                        // Type 6 is drawn twice: its body in a depth stack and its overlay
                        // (bombSprite) in the back overlay stack.
                        backOverlayStack.push(new Integer(objectId));
                        
                        break;
                        
                    case 7: case 8: case 11: case 18:
                    case 31: case 32: case 33:
                        
                        queueActionNormal(objectId);
                        
                        break;
                        
                    case 13:
                        
                        // Type 13 is queued only while its counter is below slowClipTicks, so it
                        // disappears once its clip has run.
                        if (PlatformerEngine.objects[objectId][7] < slowClipTicks)
                        {
                            queueActionNormal(objectId);
                            
                            if (PlatformerEngine.objects[objectId][7] < ballistaClipTicks)
                            {
                                // An object can be pushed here twice in one frame: once when field
                                // 7 is below ballistaClipTicks and again when it is also below ballistaClipTicks
                                // - 2. With ballistaClipTicks at 10, values 0 to 7 give two entries and 8
                                // and 9 give one. Objects at or above slowClipTicks are not queued at
                                // all.
                                frontOverlayStack.push(new Integer(objectId));
                            }
                            
                            if (PlatformerEngine.objects[objectId][7] < ballistaClipTicks - 2)
                            {
                                frontOverlayStack.push(new Integer(objectId));
                            }
                        }
                        
                        break;
                        
                    case 15:
                        
                        if (PlatformerEngine.objects[objectId][5] != 0)
                        {
                            queueActionPriority(objectId);
                            
                            break;
                        }
                        
                        queueActionNormal(objectId);
                        
                        backOverlayStack.push(new Integer(objectId));
                        
                        break;
                        
                    case 28:
                        
                        if (PlatformerEngine.objects[objectId][8] == 2)
                        {
                            // Types 28 (mode 2) and 29 (mode 1) anchor backScene at the object,
                            // 1000 engine units off its row, and restart its clip on first sight
                            // or when field 9 reads 200, placing the focus figure too.
                            backScene.position.setY(toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.objects[objectId][2] - 1000)));
                            
                            backScene.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.objects[objectId][1])));
                            
                            if (!backSceneStarted || PlatformerEngine.objects[objectId][9] == 200)
                            {
                                backScene.setPlayMode(-1, false);
                                
                                backScene.speed = 20;
                                
                                backSceneStarted = true;
                                
                                focusFigure.position.setY(toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.focusY)));
                                
                                focusFigure.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.focusX)));
                                
                                focusFigureTimer = 3;
                            }
                        }
                        
                        queueActionNormal(objectId);
                        
                        break;
                        
                    case 29:
                        
                        if (PlatformerEngine.objects[objectId][8] == 1)
                        {
                            backScene.position.setY(toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.objects[objectId][2] - 1000)));
                            
                            backScene.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.objects[objectId][1])));
                            
                            if (!backSceneStarted || PlatformerEngine.objects[objectId][9] == 200)
                            {
                                backScene.setPlayMode(-1, false);
                                
                                backScene.speed = 20;
                                
                                backSceneStarted = true;
                                
                                focusFigure.position.setY(toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.focusY)));
                                
                                focusFigure.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.focusX)));
                                
                                focusFigureTimer = 3;
                            }
                        }
                        
                        queueActionNormal(objectId);
                        
                        break;
                        
                    case 30:
                        
                        queueActionNormal(objectId);
                        
                        break;
                        
                    default:
                        
                        break;
                }
            }
            else
            {
                switch (objectType)
                {
                    case 50:
                        
                        // Type 50 is queued twice, its body in the back layer and its overlay in
                        // the back overlay stack.
                        backLayerStack.push(new Integer(objectId));
                        
                        backOverlayStack.push(new Integer(objectId));
                        
                        break;
                        
                    case 51: case 52: case 53: case 54:
                    case 58: case 60: case 62:
                        
                        backLayerStack.push(new Integer(objectId));
                        
                        break;
                        
                    case 55: case 56: case 57:
                    case 59: case 61:
                        
                        topLayerStack.push(new Integer(objectId));
                        
                        break;
                        
                    default:
                        
                        break;
                }
            }
        }
    }
    
//==============================================================================
//  オブジェクトの振り分け
//==============================================================================
    
    private static void queueActionNormal(int objectIndex)
    {
        // Decides by the object's row (field 2) alone.
        if (isInFront(PlatformerEngine.objects[objectIndex][2]))
        {
            frontOfPlayerStack.push(new Integer(objectIndex));
        }
        else
        {
            behindPlayerStack.push(new Integer(objectIndex));
        }
    }

    /**
     * Same split, but an object reaches frontOfPlayerStack only if its field 6 is also 1.
     */
    private static void queueActionPriority(int objectIndex)
    {
        if (isInFront(PlatformerEngine.objects[objectIndex][2]) &&
            PlatformerEngine.objects[objectIndex][6] == 1)
        {
            frontOfPlayerStack.push(new Integer(objectIndex));
        }
        else
        {
            behindPlayerStack.push(new Integer(objectIndex));
        }
    }

    /**
     * With cameraOffset above 0 a row counts when it is less than playerY and PlatformerEngine.toScreenY(row
     * + cameraBase) is above 0; otherwise when it is greater than playerY and that value is below
     * 0. This uses the engine's toScreenY, not the local one.
     */
    private static boolean isInFront(int row)
    {
        if (cameraOffset > 0)
        {
            return row < PlatformerEngine.playerY &&
                   PlatformerEngine.toScreenY(row + cameraBase) > 0;
        }
        
        return row > PlatformerEngine.playerY &&
               PlatformerEngine.toScreenY(row + cameraBase) < 0;
    }

    /**
     * Field 7 picks action and frame: 0 plays normalAction from seekFrame(-1); up to alertClipTicks
     * shows alertAction at alertClipTicks - v, which grows as v falls (alertClipTicks 10, v 4: frame 6);
     * above that, normalAction at 100 - v (v 60: frame 40).
     */
    private static void setSpriteActionA(int objectId, AnimatedFigure sprite,
                                         int normalAction, int alertAction,
                                         int screenX, int screenY)
    {
        if (PlatformerEngine.objects[objectId][7] == 0)
        {
            sprite.setAction(getActionTable(normalAction));
            
            sprite.setPlayMode(1, true);
            
            sprite.seekFrame(-1);
        }
        else
        {
            if (PlatformerEngine.objects[objectId][7] <= alertClipTicks)
            {
                sprite.setAction(getActionTable(alertAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(alertClipTicks - PlatformerEngine.objects[objectId][7]);
            }
            else
            {
                sprite.setAction(getActionTable(normalAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(100 - PlatformerEngine.objects[objectId][7]);
            }
        }
        
        drawSprite(sprite, screenX, screenY);
    }

    /**
     * If field 6 is 1, values up to alertClipTicks show alertAction at frame v and larger ones play
     * normalAction from seekFrame(-1); otherwise values above 100 - alertClipTicks show normalAction
     * at 100 - v and the rest alertAction from seekFrame(-1).
     */
    private static void setSpriteActionB(int objectId, AnimatedFigure sprite,
                                         int normalAction, int alertAction,
                                         int screenX, int screenY)
    {
        if (PlatformerEngine.objects[objectId][6] == 1)
        {
            if (PlatformerEngine.objects[objectId][7] <= alertClipTicks)
            {
                sprite.setAction(getActionTable(alertAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(PlatformerEngine.objects[objectId][7]);
            }
            else
            {
                sprite.setAction(getActionTable(normalAction));
                
                sprite.setPlayMode(1, true);
                
                sprite.seekFrame(-1);
            }
        }
        else
        {
            if (PlatformerEngine.objects[objectId][7] > 100 - alertClipTicks)
            {
                sprite.setAction(getActionTable(normalAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(100 - PlatformerEngine.objects[objectId][7]);
            }
            else
            {
                sprite.setAction(getActionTable(alertAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(-1);
            }
        }
        
        drawSprite(sprite, screenX, screenY);
    }
    
    /**
     * Field 7 below 48 selects alertAction, otherwise normalAction. The last alertClipTicks values
     * before each limit (48 or 127) seek to limit - v; with alertClipTicks 8, v 40 gives frame 8 and v
     * 47 frame 1. Earlier values use mode 0, and 127 or more gives frame 0 or less.
     */
    private static void setSpriteActionC(int objectId,
                                         AnimatedFigure sprite,
                                         int normalAction, int alertAction,
                                         int screenX, int screenY)
    {
        if (PlatformerEngine.objects[objectId][7] < 48)
        {
            sprite.setAction(getActionTable(alertAction));
            
            if (PlatformerEngine.objects[objectId][7] < 48 - alertClipTicks)
            {
                sprite.setPlayMode(0, false);
                sprite.seekFrame(-1);
            }
            else
            {
                sprite.setPlayMode(1, false);
                sprite.seekFrame(48 - PlatformerEngine.objects[objectId][7]);
            }
        }
        else
        {
            sprite.setAction(getActionTable(normalAction));

            if (PlatformerEngine.objects[objectId][7] < 127 - alertClipTicks)
            {
                sprite.setPlayMode(0, false);
                sprite.seekFrame(-1);
            }
            else
            {
                sprite.setPlayMode(1, false);
                sprite.seekFrame(127 - PlatformerEngine.objects[objectId][7]);
            }
        }
        
        drawSprite(sprite, screenX, screenY);
    }
    
//==============================================================================
//  カメラ制御
//==============================================================================
    
    private static int toScreenY(int row)
    {
        // Engine rows are eighths: row 8000 becomes 1000 plus cameraOffset. The shift floors, so
        // row -9 gives -2.
        return (row >> 3) + cameraOffset;
    }
    
    private static int toScreenX(int column)
    {
        // Tenths of a column, truncated toward zero: 2345 gives 234 and -15 gives -1.
        return (column / 10);
    }
    
    /**
     * Sets enemySprite's height and yaw from the scroll. When columnOffset + offset is at least
     * maxAlpha (6120) the height follows the scroll, wrapped so the added part stays at most
     * alphaMax; below that it rises one unit per 8 the sum falls short, so a sum of 6040 gives
     * enemyBaseY + 10 = 2925.
     */
    private static void moveCameraTo(int cameraX, int cameraY)
    {
        int offset = PlatformerEngine.viewTop - (cameraOffset<<3);
        
        int yPos;
        
        if (PlatformerEngine.columnOffset + offset >= maxAlpha)
        {
            yPos = toScreenY(-cameraY);
            
            // With alphaMax 255, a yPos of 600 becomes 345 and then 90.
            while (yPos > alphaMax)
            {
                yPos -= alphaMax;
            }
            
            enemySprite.position.setY(enemyBaseY + yPos);
        }
        else
        {
            int shift = PlatformerEngine.columnOffset - maxAlpha;
            
            enemySprite.position.setY(enemyBaseY + (-(offset + shift) >> 3));
        }
        
        // The horizontal scroll turns the enemy figure the opposite way, as a base yaw.
        enemySprite.setBaseYaw(-toScreenX(cameraX));
    }
    
    /**
     * Replaces backBufferGraphics with a new Graphics from backBuffer while holding the old one's lock.
     * backBufferGraphics must already be non-null, or the synchronized block throws NullPointerException.
     */
    public static void setGameFont(Font font)
    {
        synchronized (backBufferGraphics)
        {
            backBufferGraphics = backBuffer.getGraphics();
            
            backBufferGraphics.setFont(font);
        }
    }
    
    public final void initRenderer()
    {
        // Must run before runFrame or any scene draws, because they all render through renderer3D.
        renderer3D = getGraphics3D();
    }

    private void paintScene() {
        int viewEdge;
        // While viewEdge is below 6120 the sky fill, the background and, in phase 0, the banners
        // are drawn, and the exit marker may be drawn; higher up these are left out.
        if ((viewEdge = PlatformerEngine.columnOffset + PlatformerEngine.viewTop) < maxAlpha) {
            backBufferGraphics.setColor(10075135);
            int width;
            int height;
            if (TreasureTowers.isPortrait()) {
                width = getWidth();
                height = getHeight();
            } else {
                width = getHeight();
                height = getWidth();
            }
            backBufferGraphics.fillRect(0, 0, width, height);
            // Anchors the background so its bottom edge meets the bottom of the drawing area.
            bgScrollY = clipHeight - images[backgroundIndex].getHeight() << 5;
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            if (phase == 0) {
                slowBannerY = (clipHeight >> 1) - 15 << 5;
                fastBannerY = 320;
                // The banners drift by 15 plus one eighth of the engine's xVelocity per frame, the
                // fast banner 5 more.
                int shift = 15 + (PlatformerEngine.xVelocity >> 3);
                slowBannerX -= shift;
                drawTiledImage(images[4], slowBannerX >> 5, slowBannerY >> 5);
                fastBannerX -= shift + 5;
                drawTiledImage(images[3], fastBannerX >> 5, fastBannerY >> 5);
                if (slowBannerX >> 5 < -256) {
                    slowBannerX += 8192;
                }
                if (fastBannerX >> 5 < -256) {
                    fastBannerX += 8192;
                }
            }
        }
        // The lock is held for the whole frame, from the 3D bind to flushGraphics. Other code that
        // synchronizes on backBufferGraphics cannot draw into the buffer mid-frame.
        synchronized (backBufferGraphics) {
            renderer3D.bind(backBufferGraphics);
            enemySprite.update();
            enemySprite.render(renderer3D);
            renderer3D.flush();
            while (!backLayerStack.empty()) {
                drawEntity(((Integer) backLayerStack.pop()).intValue());
            }
            renderer3D.flush();
            while (!backOverlayStack.empty()) {
                drawOverlay(((Integer) backOverlayStack.pop()).intValue());
            }
            renderer3D.flush();
            while (!behindPlayerStack.empty()) {
                drawEntity(((Integer) behindPlayerStack.pop()).intValue());
            }
            renderer3D.flush();
            // This check and the one below differ only in exitApproached, so the marker is drawn
            // exactly once. It sits under the player when idle and on top of everything once the
            // exit is approached.
            if (viewEdge < maxAlpha && phase == 0 && !PlatformerEngine.exitApproached) {
                moonActor.position.set(0, toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.exitY)), 1200);
                moonActor.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.exitX)));
                moonActor.setAnimYaw(3072);
                moonActor.update();
                moonActor.render(renderer3D);
                renderer3D.flush();
            }
            playerFigure.update();
            // The player is hidden on odd blinkTimer values, so it flickers every other frame
            // while the timer runs.
            if (PlatformerEngine.blinkTimer == 0 || (PlatformerEngine.blinkTimer & 1) == 0) {
                playerFigure.render(renderer3D);
                renderer3D.flush();
            }
            // Same tests as the latches in updateStageScene; a frame matching neither clears both
            // latches, so the next rise or fall restarts its clip.
            if (PlatformerEngine.jumping && PlatformerEngine.yVelocity < 0 || PlatformerEngine.getState() == 2) {
                crowdSprite.update();
                crowdSprite.render(renderer3D);
            } else if (PlatformerEngine.jumping && PlatformerEngine.yVelocity > 0 || PlatformerEngine.jumpRequested || PlatformerEngine.sliding) {
                fogActor.update();
                fogActor.render(renderer3D);
            } else {
                fallEffectStarted = false;
                riseEffectStarted = false;
            }
            if (effectTimer > 0) {
                effectSprite.update();
                effectSprite.render(renderer3D);
                effectTimer--;
            }
            if (focusFigureTimer > 0) {
                focusFigure.update();
                focusFigure.render(renderer3D);
                if (focusFigureTimer > 2) {
                    focusFigure.render(renderer3D);
                }
                focusFigureTimer--;
            }
            // backSceneStarted is cleared on any frame without a pending spawn.
            if (PlatformerEngine.enemyStunned) {
                backScene.update();
                backScene.render(renderer3D);
            } else {
                backSceneStarted = false;
            }
            renderer3D.flush();
            while (!frontOfPlayerStack.empty()) {
                drawEntity(((Integer) frontOfPlayerStack.pop()).intValue());
            }
            while (!frontOverlayStack.empty()) {
                drawOverlay(((Integer) frontOverlayStack.pop()).intValue());
            }
            renderer3D.flush();
            while (!topLayerStack.empty()) {
                drawEntity(((Integer) topLayerStack.pop()).intValue());
            }
            if (frameCount > 0) {
                alertSprite.update();
                alertSprite.render(renderer3D);
                frameCount--;
            }
            risingLineFigure.update();
            risingLineFigure.render(renderer3D);
            renderer3D.flush();
            if (viewEdge < maxAlpha && phase == 0 && PlatformerEngine.exitApproached) {
                moonActor.position.set(0, toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.exitY)), 1200);
                moonActor.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.exitX)));
                moonActor.setAnimYaw(3072);
                moonActor.update();
                moonActor.render(renderer3D);
                renderer3D.flush();
            }
            renderer3D.release(backBufferGraphics);
            // Flat 2D parts go on after the 3D release: the corner icon, the time and score
            // digits, then the panel.
            drawCornerIcon(backBufferGraphics);
            drawTimeDisplay(backBufferGraphics, PlatformerEngine.getFrameCount(), PlatformerEngine.score);
            drawCurrentPhase();
            if (TreasureTowers.isPortrait()) {
                getGraphics().drawImage(backBuffer, 0, 0, 0);
            } else {
                // Sprite.TRANS_ROT270 rotates the portrait buffer onto a
                // landscape screen.
                getGraphics().drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0, 0);
            }
            flushGraphics();
        }
    }

    /**
     * Draws one object by type. Animated actors pick an action and frame from the object's fields,
     * scenery draws a fixed figure, and several loops restart the object's counter (field 7)
     * directly in the engine's array.
     */
    private static void drawEntity(int index) {
        int x = PlatformerEngine.objects[index][1];
        int y = PlatformerEngine.objects[index][2];
        int type;
        if ((type = PlatformerEngine.objects[index][0]) < 50) {
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                    {
                        if (PlatformerEngine.objects[index][5] != 0) {
                            setSpriteActionB(index, bridgeScene, 10, 11, x, y);
                            return;
                        }
                        AnimatedFigure figure;
                        switch (type) {
                            case 1:
                                figure = currentScene;
                                break;
                            case 2:
                                figure = archerScene;
                                break;
                            case 3:
                                figure = mageScene;
                                break;
                            case 4:
                                figure = knightScene;
                                break;
                            default:
                                return;
                        }
                        drawSprite(figure, x, y);
                        return;
                    }
                case 5:
                    setSpriteActionA(index, cannonSprite, 10, 11, x, y);
                    return;
                case 6:
                    drawSprite(cannonScene, x, y);
                    return;
                case 7:
                    {
                        // Type 7 with a positive counter shows frame 24 minus the counter while
                        // that is below doorClipTicks; otherwise it uses play mode 0.
                        if (PlatformerEngine.objects[index][7] > 0) {
                            // The pole plays frames in reverse of the counter: a counter of 20
                            // shows frame 4. It does this only while that frame is below
                            // doorClipTicks; otherwise play mode 0 is used.
                            if (24 - PlatformerEngine.objects[index][7] < doorClipTicks) {
                                doorActor.setPlayMode(1, true);
                                doorActor.seekFrame(24 - PlatformerEngine.objects[index][7]);
                            } else {
                                doorActor.setPlayMode(0, false);
                            }
                        } else {
                            doorActor.setPlayMode(0, false);
                        }
                        drawSprite(doorActor, x, y);
                        return;
                    }
                case 8:
                    if (PlatformerEngine.objects[index][6] == 1) {
                        drawSprite(blazeSprite, x, y);
                        return;
                    }
                    drawSprite(emberSprite, x, y);
                    return;
                case 11:
                    drawSprite(pillarActorE, x, y);
                    return;
                case 12:
                    setSpriteActionC(index, bushActorA, 10, 11, x, y);
                    return;
                case 13:
                    slowSprite.setPlayMode(1, false);
                    // Type 13 shows the frame equal to its counter; updateStageScene stops
                    // queueing it once the counter reaches slowClipTicks.
                    slowSprite.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(slowSprite, x, y);
                    return;
                case 14:
                    if (PlatformerEngine.objects[index][5] != 0) {
                        setSpriteActionB(index, poisonSprite, 2, 3, x, y);
                        return;
                    }
                    drawSprite(pillarActorE, x, y);
                    return;
                case 15:
                    if (PlatformerEngine.objects[index][5] != 0) {
                        setSpriteActionB(index, cloudSprite, 4, 5, x, y);
                        return;
                    }
                    drawSprite(bowSprite, x, y);
                    return;
                case 16:
                    if (PlatformerEngine.objects[index][5] != 0) {
                        setSpriteActionB(index, bannerScene, 6, 7, x, y);
                        return;
                    }
                    drawSprite(bardScene, x, y);
                    return;
                case 17:
                    if (PlatformerEngine.objects[index][5] != 0) {
                        setSpriteActionB(index, buffSprite, 8, 9, x, y);
                        return;
                    }
                    drawSprite(arrowSprite, x, y);
                    return;
                case 18:
                    drawSprite(hudScene, x, y);
                    return;
                case 19:
                    setSpriteActionA(index, fireSprite, 2, 3, x, y);
                    return;
                case 20:
                    setSpriteActionA(index, iceSprite, 4, 5, x, y);
                    return;
                case 26:
                    setSpriteActionC(index, bushActorB, 2, 3, x, y);
                    return;
                case 27:
                    setSpriteActionC(index, beaconScene, 4, 5, x, y);
                    return;
                case 28:
                    {
                        AnimatedFigure figure;
                        int action;
                        // Field 8 picks the gauge mode. Modes 1, 3, 4 and 5 set the roll from the
                        // signs of fields 10 and 11; micro3d uses 4096 units per turn, so 1024 is
                        // a quarter turn.
                        switch (PlatformerEngine.objects[index][8]) {
                            case 0:
                                figure = gaugeSprite;
                                action = 33;
                                break;
                            case 1:
                                {
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        gaugeSprite.setAnimRoll(2048);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        gaugeSprite.setAnimRoll(0);
                                    } else if (PlatformerEngine.objects[index][11] < 0) {
                                        gaugeSprite.setAnimRoll(3072);
                                    } else if (PlatformerEngine.objects[index][11] > 0) {
                                        gaugeSprite.setAnimRoll(1024);
                                    }
                                    // When the counter [7] passes gaugeLoopTicks it is set to 0 and
                                    // frame 0 is shown, so modes 1, 3, 4 and 5 loop action 33.
                                    if (PlatformerEngine.objects[index][7] <= gaugeLoopTicks) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    PlatformerEngine.objects[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            case 2:
                                if (PlatformerEngine.objects[index][9] <= gaugeReverseTicks) {
                                    // The counter is restarted only on the exact frame where [9]
                                    // reaches gaugeReverseTicks, so the reverse playback starts from
                                    // frame gaugeReverseTicks.
                                    if (PlatformerEngine.objects[index][9] == gaugeReverseTicks) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    gaugeSprite.setAction(getActionTable(31));
                                    gaugeSprite.setPlayMode(1, false);
                                    // The action plays backwards while [9] <= gaugeReverseTicks. With
                                    // gaugeReverseTicks = 20 and a counter of 5, frame 15 is shown.
                                    gaugeSprite.seekFrame(gaugeReverseTicks - PlatformerEngine.objects[index][7]);
                                    drawSprite(gaugeSprite, x, y);
                                    return;
                                }
                                figure = gaugeSprite;
                                action = 31;
                                break;
                            case 3:
                                {
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        // Mode 3 subtracts field 14 times 128 from the base roll:
                                        // with field 14 at 4, 3072 becomes 2560.
                                        gaugeSprite.setAnimRoll(3072 - PlatformerEngine.objects[index][14] * 128);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        gaugeSprite.setAnimRoll(1024 - PlatformerEngine.objects[index][14] * 128);
                                    } else if (PlatformerEngine.objects[index][11] < 0) {
                                        gaugeSprite.setAnimRoll(-PlatformerEngine.objects[index][14] * 128);
                                    } else if (PlatformerEngine.objects[index][11] > 0) {
                                        gaugeSprite.setAnimRoll(2048 - PlatformerEngine.objects[index][14] * 128);
                                    }
                                    if (PlatformerEngine.objects[index][7] <= gaugeLoopTicks) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    PlatformerEngine.objects[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            case 4:
                                {
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        // Mode 4 adds the same step instead: base 1024 with field
                                        // 14 at 4 gives 1536.
                                        gaugeSprite.setAnimRoll(1024 + PlatformerEngine.objects[index][14] * 128);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        gaugeSprite.setAnimRoll(3072 + PlatformerEngine.objects[index][14] * 128);
                                    } else if (PlatformerEngine.objects[index][11] < 0) {
                                        gaugeSprite.setAnimRoll(2048 + PlatformerEngine.objects[index][14] * 128);
                                    } else if (PlatformerEngine.objects[index][11] > 0) {
                                        gaugeSprite.setAnimRoll(PlatformerEngine.objects[index][14] * 128);
                                    }
                                    if (PlatformerEngine.objects[index][7] <= gaugeLoopTicks) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    PlatformerEngine.objects[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            case 5:
                                {
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        gaugeSprite.setAnimRoll(PlatformerEngine.objects[index][14] * 128);
                                    } else {
                                        if (PlatformerEngine.objects[index][10] < 0) {
                                            gaugeSprite.setAnimRoll(2048 + PlatformerEngine.objects[index][14] * 128);
                                        } else if (PlatformerEngine.objects[index][11] < 0) {
                                            gaugeSprite.setAnimRoll(1024 + PlatformerEngine.objects[index][14] * 128);
                                        } else if (PlatformerEngine.objects[index][11] > 0) {
                                            gaugeSprite.setAnimRoll(3072 + PlatformerEngine.objects[index][14] * 128);
                                        }
                                    }
                                    if (PlatformerEngine.objects[index][7] <= gaugeLoopTicks) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    PlatformerEngine.objects[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            default:
                                drawSprite(gaugeSprite, x, y);
                                return;
                        }
                        // figure holds gaugeSprite on every path here, so this sets the gauge's
                        // action before the shared seek and draw.
                        figure.setAction(getActionTable(action));
                        gaugeSprite.setPlayMode(1, false);
                        gaugeSprite.seekFrame(PlatformerEngine.objects[index][7]);
                        drawSprite(gaugeSprite, x, y);
                        return;
                    }
                case 29:
                    {
                        AnimatedFigure figure;
                        int action;
                        switch (PlatformerEngine.objects[index][8]) {
                            case 0:
                                {
                                    // Meter modes 0 and 2 turn by yaw from the sign of field 10
                                    // only, and loop action 29 by restarting the counter.
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        meterSprite.setAnimYaw(2048);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        meterSprite.setAnimYaw(0);
                                    }
                                    if (PlatformerEngine.objects[index][7] > meterLoopTicks) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    figure = meterSprite;
                                    action = 29;
                                    break;
                                }
                            case 1:
                                // Mode 1 plays action 28 backwards, the same way gauge mode 2
                                // plays action 31.
                                if (PlatformerEngine.objects[index][9] <= meterReverseTicks) {
                                    if (PlatformerEngine.objects[index][9] == meterReverseTicks) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    meterSprite.setAction(getActionTable(28));
                                    meterSprite.setPlayMode(1, false);
                                    meterSprite.seekFrame(meterReverseTicks - PlatformerEngine.objects[index][7]);
                                    drawSprite(meterSprite, x, y);
                                    return;
                                }
                                figure = meterSprite;
                                action = 28;
                                break;
                            case 2:
                                {
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        meterSprite.setAnimYaw(PlatformerEngine.objects[index][14] * 128);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        meterSprite.setAnimYaw(2048 + PlatformerEngine.objects[index][14] * 128);
                                    }
                                    if (PlatformerEngine.objects[index][7] > meterLoopTicks) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    figure = meterSprite;
                                    action = 29;
                                    break;
                                }
                            default:
                                drawSprite(meterSprite, x, y);
                                return;
                        }
                        figure.setAction(getActionTable(action));
                        meterSprite.setPlayMode(1, false);
                        meterSprite.seekFrame(PlatformerEngine.objects[index][7]);
                        drawSprite(meterSprite, x, y);
                        return;
                    }
                case 30:
                    skip: {
                        AnimatedFigure figure;
                        int roll;
                        // Type 30: matching signs of fields 10 and 13, or 11 and 12, give a fixed
                        // roll; mismatched signs add field 9 times 205 to a base, so field 9 at 5
                        // turns 1025 past it. When no case fits, break skip leaves the roll
                        // unchanged.
                        if (PlatformerEngine.objects[index][10] > 0 && PlatformerEngine.objects[index][13] > 0) {
                            figure = comboSprite;
                            roll = 0;
                        } else if (PlatformerEngine.objects[index][10] < 0 && PlatformerEngine.objects[index][13] < 0) {
                            figure = comboSprite;
                            roll = 2048;
                        } else if (PlatformerEngine.objects[index][11] < 0 && PlatformerEngine.objects[index][12] > 0) {
                            figure = comboSprite;
                            roll = 1024;
                        } else if (PlatformerEngine.objects[index][11] > 0 && PlatformerEngine.objects[index][12] < 0) {
                            figure = comboSprite;
                            roll = 3072;
                        } else {
                            int rollBase;
                            if (PlatformerEngine.objects[index][10] > 0 && PlatformerEngine.objects[index][13] < 0) {
                                figure = comboSprite;
                                rollBase = 0;
                            } else if (PlatformerEngine.objects[index][10] < 0 && PlatformerEngine.objects[index][13] > 0) {
                                figure = comboSprite;
                                rollBase = 2048;
                            } else if (PlatformerEngine.objects[index][11] > 0 && PlatformerEngine.objects[index][12] > 0) {
                                figure = comboSprite;
                                rollBase = 3072;
                            } else {
                                if (PlatformerEngine.objects[index][11] >= 0 || PlatformerEngine.objects[index][12] >= 0) {
                                    break skip;
                                }
                                figure = comboSprite;
                                rollBase = 1024;
                            }
                            roll = rollBase + PlatformerEngine.objects[index][9] * 205;
                        }
                        figure.setAnimRoll(roll);
                    }
                    // The counter wraps to 0 once it passes comboClipTicks, so action 40 loops.
                    if (PlatformerEngine.objects[index][7] > comboClipTicks) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    comboSprite.setAction(getActionTable(40));
                    comboSprite.setPlayMode(1, false);
                    comboSprite.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(comboSprite, x, y);
                    return;
                case 31:
                    // Types 31, 32 and 33 loop their figure by restarting counter [7] past their
                    // own clip length in ticks.
                    if (PlatformerEngine.objects[index][7] > countdownClipTicks) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    countdownSprite.setPlayMode(1, false);
                    countdownSprite.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(countdownSprite, x, y);
                    return;
                case 32:
                    if (PlatformerEngine.objects[index][7] > chestSceneClipTicks) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    chestScene.setPlayMode(1, false);
                    chestScene.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(chestScene, x, y);
                    return;
                case 33:
                    if (PlatformerEngine.objects[index][7] > barrelClipTicks) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    barrelScene.setPlayMode(1, false);
                    barrelScene.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(barrelScene, x, y);
                    return;
                default:
                    return;
            }
        }
        switch (type) {
            case 50:
                // Type 50 draws nothing while field 6 is 0.
                if (PlatformerEngine.objects[index][6] == 0) {
                    return;
                }
                // Both branches draw the same figure. The only difference is that the counter is
                // restarted once it passes chestSpriteClipTicks.
                if (PlatformerEngine.objects[index][7] <= chestSpriteClipTicks) {
                    drawSprite(chestSprite, x, y);
                    return;
                }
                drawSprite(chestSprite, x, y);
                PlatformerEngine.objects[index][7] = 0;
                break;
            case 51:
                drawSprite(flagSprite, x, y);
                return;
            case 52:
                drawSprite(birdActorA, x, y);
                return;
            case 53:
                drawSprite(birdActorB, x, y);
                return;
            case 54:
                drawSprite(birdActorC, x, y);
                return;
            case 55:
                drawSprite(archScene, x, y);
                return;
            case 56:
                drawSprite(cloudActorB, x, y);
                return;
            case 57:
                drawSprite(cloudActorC, x, y);
                return;
            case 58:
                drawSprite(coinScene, x, y);
                return;
            case 59:
                drawSprite(dustActorB, x, y);
                return;
            case 60:
                drawSprite(crownSprite, x, y);
                return;
            case 61:
                drawSprite(dustActorD, x, y);
                return;
            case 62:
                drawSprite(bannerSprite, x, y);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the second part of types 6, 13, 15 and 50 from the overlay stacks; other types return
     * without drawing. The ballista overlay shows the frame equal to the object's counter.
     */
    private static void drawOverlay(int index) {
        int x = PlatformerEngine.objects[index][1];
        int y = PlatformerEngine.objects[index][2];
        AnimatedFigure figure;
        switch (PlatformerEngine.objects[index][0]) {
            case 6:
                figure = bombSprite;
                break;
            case 13:
                ballistaScene.setPlayMode(1, false);
                ballistaScene.seekFrame(PlatformerEngine.objects[index][7]);
                figure = ballistaScene;
                break;
            case 15:
                figure = pillarActorG;
                break;
            case 50:
                figure = sharedModelActor;
                break;
            default:
                return;
        }
        drawSprite(figure, x, y);
    }

    /**
     * Passes engine coordinates through the engine's conversion, then the local one. The
     * horizontal coordinate becomes the figure's base yaw rather than an X offset.
     */
    private static void drawSprite(AnimatedFigure figure, int x, int y) {
        figure.position.setY(toScreenY(PlatformerEngine.toScreenY(y)));
        figure.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(x)));
        figure.update();
        figure.render(renderer3D);
    }

    /**
     * The three calls run in this fixed sequence: figures are released before textures and then
     * action tables are disposed.
     */
    public static void initAll() {
        releaseAllFigures();
        disposeTextures();
        disposeActionTables();
    }

	private synchronized void handleInput() {
		boolean left = false, right = false, up = false, down = false, select = false, cancel = false;
		// GameCanvas latches key states, so a key pressed and released between two polls is still
		// reported once.
		int keys = this.getKeyStates();
		if (TreasureTowers.isPortrait()) {
			if ((keys & GameCanvas.UP_PRESSED) != 0) {
				up = true;
			}
			if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
				down = true;
			}
			if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
				left = true;
				MenuCanvas.rotatingLeft = true;
				MenuCanvas.rotatingRight = false;
			}
			if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
				right = true;
				MenuCanvas.rotatingLeft = false;
				MenuCanvas.rotatingRight = true;
			}
		} else {
			// The screen is drawn rotated, so the keys turn with it
			if ((keys & GameCanvas.UP_PRESSED) != 0) {
				right = true;
				MenuCanvas.rotatingLeft = false;
				MenuCanvas.rotatingRight = true;
			}
			if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
				left = true;
				MenuCanvas.rotatingLeft = true;
				MenuCanvas.rotatingRight = false;
			}
			if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
				up = true;
			}
			if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
				down = true;
			}
		}

		if ((keys & GameCanvas.GAME_A_PRESSED) != 0) {
			if (MenuCanvas.starArmed) {
				up = true;
			}
		} else {
			MenuCanvas.starArmed = false;
		}
		if ((keys & GameCanvas.GAME_B_PRESSED) != 0) {
			if (MenuCanvas.poundArmed) {
				down = true;
			}
		} else {
			MenuCanvas.poundArmed = false;
		}
		// Turning is skipped while the engine is locked or in state 2. Otherwise the figure turns
		// 256 units per frame until it faces 3072 for left or 1024 for right, and then both flags
		// clear.
		if (!PlatformerEngine.isLocked() && PlatformerEngine.getState() != 2) {
			final int oldDir = MenuCanvas.playerFigure.animYaw;
			if (MenuCanvas.rotatingLeft && oldDir != 3072) {
				MenuCanvas.playerFigure.setAnimYaw(oldDir - 256);
			} else if (MenuCanvas.rotatingRight && oldDir != 1024) {
				MenuCanvas.playerFigure.setAnimYaw(oldDir + 256);
			} else {
				MenuCanvas.rotatingLeft = false;
				MenuCanvas.rotatingRight = false;
			}
		}
		// The engine gets this frame's four directions; select and cancel are passed as false.
		PlatformerEngine.setInput(left, right, up, down, select, cancel);
	}

	/**
	 * Reads 19 records, each a 16-bit flag followed, when nonzero, by an image in readImage's
	 * format. The corner icon comes first from its own PNG; an exception leaves the remaining
	 * images null.
	 */
	private static void loadImages() {
		try {
			images = new Image[19];
			cornerIcon = Image.createImage("/back.png");
			final DataInputStream in = TreasureTowers.openResource("/images.bin");
			try {
				for (int i = 0; i < 19; i++) {
					if (in.readUnsignedShort() != 0) {
						images[i] = readImage(in);
					}
				}
			} catch (Exception ex) {
			}
			in.close();
		} catch (Exception ex2) {
		}
	}

	/**
	 * Record format: a 16-bit length and encoded bytes of a colour image, then a 16-bit length and
	 * bytes of a mask image, where length 0 means none. Any exception returns null.
	 */
	private static Image readImage(final DataInputStream in) {
		Image image = null;
		try {
			final byte[] colorData = new byte[in.readUnsignedShort()];
			in.read(colorData);
			final Image colorImage = Image.createImage(colorData, 0, colorData.length);
			final int alphaLength = in.readUnsignedShort();
			if (alphaLength == 0) {
				return colorImage;
			}
			final byte[] alphaData = new byte[alphaLength];
			in.read(alphaData);
			final Image alphaImage = Image.createImage(alphaData, 0, alphaData.length);
			final int w = colorImage.getWidth();
			final int h = colorImage.getHeight();
			final int[] pixels = new int[w * h];
			final int[] alphaPixels = new int[w * h];
			colorImage.getRGB(pixels, 0, w, 0, 0, w, h);
			alphaImage.getRGB(alphaPixels, 0, w, 0, 0, w, h);
			// The red channel of the second image becomes the alpha channel
			for (int i = 0; i < pixels.length; ++i) {
				// Example: mask pixel 0xFF804020 shifted left 8 is 0x80402000, and the mask keeps
				// 0x80000000, so that pixel gets alpha 0x80.
				pixels[i] = ((pixels[i] & 0xFFFFFF) | (alphaPixels[i] << 8 & 0xFF000000));
			}
			image = Image.createRGBImage(pixels, w, h, true);
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Computes the drawing area and the menu metrics from orientation, font and image sizes; must
	 * run after loadImages.
	 */
	public final void layoutScreen() {
		if (TreasureTowers.isPortrait()) {
			clipWidth = this.getWidth();
			clipHeight = this.getHeight();
		} else {
			clipWidth = this.getHeight();
			clipHeight = this.getWidth();
		}
		// With clipHeight 320 and a 40-pixel banner: (160 - 20 - 5) << 5 = 4320, which is y 135.
		MenuCanvas.slowBannerRestY = ((clipHeight >> 1) - (MenuCanvas.images[4].getHeight() >> 1) - 5) << 5;
		// 320 in 1/32 pixel is y 10.
		MenuCanvas.fastBannerRestY = 320;
		// positionActors reads this buffer's size for the projection centre.
		MenuCanvas.backBuffer = Image.createImage(clipWidth, clipHeight);
		borderSize = MenuCanvas.images[11].getWidth();
		rowStride = MenuCanvas.images[8].getHeight();
		// The digit strip holds ten digits side by side
		digitWidth = MenuCanvas.images[16].getWidth() / 10;
		digitHeight = MenuCanvas.images[16].getHeight();
		clipX = 0;
		clipY = 0;
		// Menus are at least 85% of the drawing width: 204 pixels on a 240-wide area.
		MenuCanvas.minMenuWidth = (int) (clipWidth * 0.85);
		int margin;
		// Extended screens cap text at 212 pixels, narrow screens at 160 with a smaller margin,
		// and others at 156.
		if (MenuCanvas.hasExtended) {
			MenuCanvas.maxTextWidth = 212;
			margin = 9;
		} else if (isNarrow) {
			MenuCanvas.maxTextWidth = 160;
			margin = 8;
		} else {
			MenuCanvas.maxTextWidth = 156;
			margin = 9;
		}
		MenuCanvas.textMargin = margin;
		MenuCanvas.textPadding = 3;
		MenuCanvas.centerX = clipX + (clipWidth >> 1);
		MenuCanvas.screenBottom = clipY + clipHeight;
		MenuCanvas.fontHeight = MenuCanvas.plainFont.getHeight();
		// Fonts 10 pixels high or less get a 2-pixel gap, larger fonts 1.
		MenuCanvas.lineGap = ((MenuCanvas.fontHeight <= 10) ? 2 : 1);
		MenuCanvas.lineHeight = MenuCanvas.fontHeight + MenuCanvas.lineGap;
		MenuCanvas.halfLineHeight = (MenuCanvas.lineHeight >> 1);
		MenuCanvas.headerHeight = MenuCanvas.fontHeight + 2 + (borderSize << 1);
		MenuCanvas.bottomInset = 0;
		// Example: clipHeight 320, headerHeight 20 and borderSize 4 leave 320 - 20 - 4 - 20 = 276
		// pixels, which at lineHeight 14 gives 19 rows.
		MenuCanvas.listAreaHeight = MenuCanvas.screenBottom - MenuCanvas.clipY - MenuCanvas.bottomInset
				- MenuCanvas.headerHeight - borderSize - 20;
		MenuCanvas.visibleRows = MenuCanvas.listAreaHeight / MenuCanvas.lineHeight;
		// The letter grid's row height is one font line plus 2; its cells are 12 pixels wide.
		MenuCanvas.cursorY = MenuCanvas.fontHeight + 2;
		MenuCanvas.cursorX = 12;
		MenuCanvas.cursorMargin = 5;
	}

	/**
	 * Wraps to the text width minus padding, capped at maxTextWidth. Chinese text may break
	 * between any two characters; other text breaks at spaces and measures whole words.
	 */
	private static Vector wrapText(final String input) {
		final char[] charArray = input.toCharArray();
		final Vector lines = new Vector();
		String line = " ";
		String measured = "";
		String word = "";
		final int length = input.length();
		// With clipWidth 176 and textMargin 8 this is 160, within the cap of 160, so lines fit in
		// 154 pixels.
		int width = MenuCanvas.clipWidth - 2 * MenuCanvas.textMargin;
		if (width > MenuCanvas.maxTextWidth) {
			width = MenuCanvas.maxTextWidth;
		}
		final int lineWidth = width - 2 * MenuCanvas.textPadding;
		if (TreasureTowers.chineseLocale) {
			int index;
			// Every character but the last is placed in this loop, so empty input fails at
			// charArray[index].
			for (index = 0; index < length - 1; ++index) {
				final char c = charArray[index];
				measured += c;
				if (MenuCanvas.plainFont.stringWidth(measured) > lineWidth) {
					lines.addElement(line);
					line = "" + c;
					measured = "" + c;
				} else {
					line += c;
				}
			}
			final char c = charArray[index];
			if (MenuCanvas.plainFont.stringWidth(measured + c) > lineWidth) {
				lines.addElement(line);
				lines.addElement("" + c);
			} else {
				lines.addElement(line + c);
			}
		} else {
			for (int i = 0; i < length; ++i) {
				final char c = charArray[i];
				if (c == ' ') {
					// The width is measured without the leading space that line carries. Every
					// wrapped line starts with a space and ends with one.
					measured += word + " ";
					if (MenuCanvas.plainFont.stringWidth(measured) > lineWidth) {
						lines.addElement(line);
						line = " " + word + " ";
						measured = word + " ";
					} else {
						line += word + " ";
					}
					word = "";
				} else {
					word += c;
				}
			}
			// The last word has no space after it to trigger the check, so it is placed after the
			// loop.
			if (MenuCanvas.plainFont.stringWidth(measured + word) > lineWidth) {
				lines.addElement(line);
				lines.addElement(" " + word);
			} else {
				lines.addElement(line + word + " ");
			}
		}
		return lines;
	}

	/**
	 * Like wrapText, but measured in boldFont against an explicit width, and lines carry no
	 * leading or trailing spaces.
	 */
	private static Vector wrapTextToWidth(final String input, final int width) {
		final char[] charArray = input.toCharArray();
		final Vector lines = new Vector();
		String line = "";
		String measured = "";
		String word = "";
		final int length = input.length();
		if (TreasureTowers.chineseLocale) {
			int index;
			for (index = 0; index < length - 1; ++index) {
				final char c = charArray[index];
				measured += c;
				if (MenuCanvas.boldFont.stringWidth(measured) > width) {
					lines.addElement(line);
					line = "" + c;
					measured = "" + c;
				} else {
					line += c;
				}
			}
			final char c = charArray[index];
			if (MenuCanvas.boldFont.stringWidth(measured + c) > width) {
				lines.addElement(line);
				lines.addElement("" + c);
			} else {
				lines.addElement(line + c);
			}
		} else {
			for (int i = 0; i < length; ++i) {
				final char c = charArray[i];
				if (c == ' ') {
					measured += ((line.length() > 0) ? (" " + word) : word);
					if (MenuCanvas.boldFont.stringWidth(measured) > width) {
						lines.addElement(line);
						line = word;
						measured = word;
					} else if (line.length() > 0) {
						line = line + " " + word;
					} else {
						line += word;
					}
					word = "";
				} else {
					word += c;
				}
			}
			if (MenuCanvas.boldFont.stringWidth(measured + word) > width) {
				if (line.length() != 0) {
					lines.addElement(line);
				}
				lines.addElement(word);
			} else {
				lines.addElement((line.length() > 0) ? (line + " " + word) : (line + word));
			}
		}
		return lines;
	}

	/**
	 * Wraps dialogue text: a colon ends its line with the colon kept and starts an indented line;
	 * a comma ends the paragraph and adds an empty line; wrapped lines start with two spaces.
	 */
	private static Vector wrapDialogText(final String input) {
		final int maxWidth = MenuCanvas.maxTextWidth;
		final char[] charArray = input.toCharArray();
		final Vector lines = new Vector();
		String measured = "";
		final int length = charArray.length;
		int index = 0;
		String line = "";
		String word = "";
		int width = MenuCanvas.clipWidth - 2 * MenuCanvas.textMargin;
		if (width > maxWidth) {
			width = maxWidth;
		}
		final int lineWidth = width - 2 * MenuCanvas.textPadding;
		// Chinese text gets no width check here, only the colon and comma breaks.
		if (TreasureTowers.chineseLocale) {
			for (; index < length; ++index) {
				if (charArray[index] == ':') {
					lines.addElement(line + charArray[index]);
					line = "  ";
				} else if (charArray[index] == ',') {
					lines.addElement(line);
					lines.addElement("");
					line = "";
				} else {
					line += charArray[index];
				}
			}
			lines.addElement(line);
		} else {
			while (index < length) {
				if (charArray[index] == ' ') {
					// Runs of spaces are skipped
					if (word.length() == 0) {
						index++;
						continue;
					}
					measured = ((line.length() > 0) ? (measured + " ") : measured) + word;
					if (MenuCanvas.plainFont.stringWidth(measured) > lineWidth) {
						lines.addElement(line);
						line = "  " + word;
						measured = "  " + word;
					} else if (line.length() > 0) {
						line = line + " " + word;
					} else {
						line += word;
					}
					word = "";
				} else if (charArray[index] == ':') {
					lines.addElement(((line.length() > 0) ? (line + " ") : line) + word + charArray[index]);
					line = " ";
					measured = " ";
					word = "";
				} else if (charArray[index] == ',') {
					if (MenuCanvas.plainFont.stringWidth(measured + " " + word) > lineWidth) {
						lines.addElement(line);
						lines.addElement("  " + word);
					} else {
						lines.addElement(line + " " + word);
					}
					lines.addElement("");
					line = "";
					measured = "";
					word = "";
				} else {
					word += charArray[index];
				}
				index++;
			}
			if (MenuCanvas.plainFont.stringWidth(measured + " " + word) > lineWidth) {
				if (line.length() != 0) {
					lines.addElement(line);
				}
				lines.addElement("  " + word);
			} else {
				lines.addElement(line + " " + word);
			}
		}
		return lines;
	}

	public static void loadHeaderText() {
		MenuCanvas.howToPlayLines = null;
		// Needs layoutScreen's widths and margins, because wrapText measures against them.
		MenuCanvas.howToPlayLines = wrapText(TreasureTowers.getString(24));
	}

	public static void loadHelpText() {
		MenuCanvas.controlsLines = null;
		MenuCanvas.controlsLines = wrapDialogText(TreasureTowers.getString(12));
	}

	// Formats a count of 50 ms ticks as m:ss.t
	private static String formatTime(final int ticks) {
		// Example: 1234 ticks is 61700 ms, giving 1:01.7.
		final int millis = ticks * 50;
		final int totalSeconds = millis / 1000;
		final int millisPart = millis % 1000;
		final int minutes = totalSeconds / 60;
		final int tenths = millisPart / 100;
		final int seconds = totalSeconds % 60;
		return ((seconds < 10) ? (minutes + ":0" + seconds) : (minutes + ":" + seconds)) + "." + tenths;
	}

	/**
	 * Called when the canvas is hidden. On the closing story screen (14) the app is destroyed.
	 * Otherwise the game thread and sound stop; during play the view is reset and control goes
	 * back through setPaused(false), and on a menu other than 1 or 8 the main menu is selected.
	 */
	public final void hideNotify() {
		if (MenuCanvas.currentState == 14) {
			MenuCanvas.midlet.destroyApp(true);
		} else {
			TreasureTowers.stopThread();
			TreasureTowers.stopAllSound();
			if (TreasureTowers.menuActive) {
				MenuCanvas.cameraOffset = 0;
				MenuCanvas.panel = 0;
				MenuCanvas.phase = 0;
				MenuCanvas.pauseInProgress = true;
				TreasureTowers.setPaused(false);
				MenuCanvas.pauseInProgress = false;
			} else if (MenuCanvas.currentState != 1 && MenuCanvas.currentState != 8) {
				setScreen(1);
			}
		}
	}

	/**
	 * Restarts the game thread and, in sound modes 1 and 2, the theme music when play is active or
	 * sound 18 on the menus.
	 */
	public final void showNotify() {
		if (MenuCanvas.currentState == 14) {
			TreasureTowers.startThread();
		} else if (TreasureTowers.menuActive) {
			TreasureTowers.startThread();
			if (TreasureTowers.soundMode == 1 || TreasureTowers.soundMode == 2) {
				if (MenuCanvas.themeIndex == 1) {
					TreasureTowers.playSound(16);
				} else if (MenuCanvas.themeIndex == 2) {
					TreasureTowers.playSound(15);
				} else if (MenuCanvas.themeIndex == 3) {
					TreasureTowers.playSound(17);
				}
			}
		} else {
			TreasureTowers.startThread();
			if (TreasureTowers.soundMode == 1 || TreasureTowers.soundMode == 2) {
				TreasureTowers.playSound(18);
			}
		}
	}

	public final void renderFrame() {
		MenuCanvas.backBufferGraphics.setClip(0, 0, MenuCanvas.clipWidth, MenuCanvas.clipHeight);
		// The screen is drawn before the key is dispatched, so a key's effect shows on the
		// following frame.
		drawScreen(MenuCanvas.backBufferGraphics);
		// pendingKey is handled at most once and then cleared to -1.
		dispatchKey(MenuCanvas.pendingKey);
		MenuCanvas.pendingKey = -1;
		if (TreasureTowers.isPortrait()) {
			this.getGraphics().drawImage(MenuCanvas.backBuffer, 0, 0, 0);
		} else {
			this.getGraphics().drawRegion(MenuCanvas.backBuffer, 0, 0, MenuCanvas.backBuffer.getWidth(),
					MenuCanvas.backBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0, 0);
		}
		this.flushGraphics();
	}

	private static void drawScreen(final Graphics graphics) {
		if (MenuCanvas.currentState == 14) {
			if (MenuCanvas.needsInit) {
				// The story lines and a 5-frame key delay are set up once when state 14 is
				// entered.
				MenuCanvas.storyLines = wrapText(TreasureTowers.getString(105));
				MenuCanvas.delayTimer = 5;
				MenuCanvas.needsInit = false;
			}
			graphics.setColor(WHITE);
			graphics.fillRect(MenuCanvas.clipX, MenuCanvas.clipY, MenuCanvas.clipWidth, MenuCanvas.clipHeight);
			graphics.setColor(BLACK);
			final int size = MenuCanvas.storyLines.size();
			int topY;
			if (size % 2 == 0) {
				// For example, 4 lines with clipHeight 240 and fontHeight 12 start at 120 - 24 =
				// 96. An odd count moves the block up by one more line.
				topY = (MenuCanvas.clipHeight >> 1) - (size >> 1) * MenuCanvas.fontHeight;
			} else {
				topY = (MenuCanvas.clipHeight >> 1) - ((size >> 1) + 1) * MenuCanvas.fontHeight;
			}
			for (int i = 0; i < size; ++i) {
				// The anchor is HCENTER | BOTTOM, so topY is the bottom edge of each line.
				graphics.drawString((String) MenuCanvas.storyLines.elementAt(i), MenuCanvas.clipWidth >> 1, topY, Graphics.HCENTER | Graphics.BOTTOM);
				topY += MenuCanvas.fontHeight + MenuCanvas.lineGap;
			}
			if (MenuCanvas.delayTimer > 0) {
				MenuCanvas.delayTimer--;
			}
		} else {
			// Every screen other than 14 first draws images[1], centred at the top, as the
			// backdrop.
			graphics.drawImage(MenuCanvas.images[1], MenuCanvas.centerX, MenuCanvas.clipY, Graphics.TOP | Graphics.HCENTER);

			if (MenuCanvas.currentState == 1) {
				drawCornerIcon(graphics);
				MenuCanvas.drawMainMenu(graphics);
			} else if (MenuCanvas.currentState == 2) {
				drawCornerIcon(graphics);
				MenuCanvas.drawHighScoresMenu(graphics);
			} else if (MenuCanvas.currentState == 3) {
				drawCornerIcon(graphics);
				MenuCanvas.drawRankingPanel(graphics);
			} else if (MenuCanvas.currentState == 4) {
				drawCornerIcon(graphics);
				MenuCanvas.drawConfirmMenu(graphics);
			} else if (MenuCanvas.currentState == 5) {
				drawCornerIcon(graphics);
				MenuCanvas.drawSettingsMenu(graphics);
			} else if (MenuCanvas.currentState == 6) {
				// The text screens draw the corner icon after the list, on top of it.
				MenuCanvas.drawHowToPlay(graphics);
				drawCornerIcon(graphics);
			} else if (MenuCanvas.currentState == 7) {
				MenuCanvas.drawControls(graphics);
				drawCornerIcon(graphics);
			} else if (MenuCanvas.currentState == 8) {
				MenuCanvas.drawLetterPicker(graphics);
			} else if (MenuCanvas.currentState == 10) {
				drawCornerIcon(graphics);
				MenuCanvas.drawHelpMenu(graphics);
			} else if (MenuCanvas.currentState == 11) {
				drawCornerIcon(graphics);
				MenuCanvas.drawLanguageMenu(graphics);
			} else if (MenuCanvas.currentState == 9) {
				MenuCanvas.drawMessagePanel(graphics);
			} else if (MenuCanvas.currentState == 12) {
				drawCornerIcon(graphics);
				MenuCanvas.drawGameModeMenu(graphics);
			} else if (MenuCanvas.currentState == 13) {
				drawCornerIcon(graphics);
				MenuCanvas.drawTowerList(graphics);
			}
		}
	}

	public static void setScreen(final int screen) {
		MenuCanvas.currentState = screen;
		// needsInit makes the next drawScreen run the new screen's one-time setup, as state 14
		// does.
		MenuCanvas.needsInit = true;
	}

	/**
	 * Example: 3 rows at lineHeight 14 and lineGap 1, one of them a too-wide "label:value" row,
	 * give 3 * 14 + 2 + 14 + 1 = 59. A null entry 0 is not counted.
	 */
	private static int measureMenuHeight(final String[] items, final int textWidth) {
		final int length = items.length;
		final int rowCount = (items[0] == null) ? (length - 1) : length;
		int height = rowCount * MenuCanvas.lineHeight + 2;
		for (int i = 0; i < length; ++i) {
			if (items[i] != null) {
				final int index = items[i].indexOf(':');
				if (index > 0 && MenuCanvas.plainFont.stringWidth(items[i]) > textWidth) {
					height += MenuCanvas.lineHeight;
				}
				// As in drawMenu, any row containing a colon has an extra lineGap below it.
				if (index >= 0) {
					height += MenuCanvas.lineGap;
				}
			}
		}
		return height;
	}

	private static void drawMenu(final Graphics graphics, final String[] items, final String selected, final String title) {
		final int length = items.length;
		final int bottom = MenuCanvas.screenBottom;
		// The frame is the longest label plus 10 pixels, but never narrower than minMenuWidth.
		int frameWidth = maxLabelWidth(items) + 10;
		if (frameWidth < MenuCanvas.minMenuWidth) {
			frameWidth = MenuCanvas.minMenuWidth;
		}
		final int textWidth = MenuCanvas.clipWidth - 2 * MenuCanvas.textMargin;
		final int rowsHeight = measureMenuHeight(items, textWidth);
		final int frameHeight = rowsHeight + 2;
		final int totalHeight = frameHeight + MenuCanvas.fontHeight;
		// Centres title and frame vertically: with bottom 320 and a total height of 120, the title
		// sits at 100.
		final int titleY = MenuCanvas.clipY + ((bottom - MenuCanvas.clipY - totalHeight) >> 1);
		final int frameY = titleY + MenuCanvas.fontHeight + MenuCanvas.images[9].getHeight();
		int rowY = frameY + 2;
		final int frameX = MenuCanvas.centerX - (frameWidth >> 1);
		drawBorderFrame(graphics, frameX, frameY, frameWidth, frameHeight);
		drawHeaderBar(graphics, titleY, title);
		// Rows are clipped to the frame, so any row past its height is cut off.
		graphics.setClip(frameX, rowY, frameWidth, rowsHeight);

		graphics.setColor(0xAAAA00);
		final int rowX = MenuCanvas.centerX;
		for (int i = 0; i < length; ++i) {
			String line = items[i];
			if (line != null) {
				final boolean isSelected = line.equals(selected);
				final int colonPos = line.indexOf(':') + 1;
				// A long "label:value" entry is split after the colon onto two rows
				if (colonPos > 1 && MenuCanvas.plainFont.stringWidth(line) > textWidth) {
					final String substring = line.substring(0, colonPos);
					if (isSelected) {
						drawOutlinedText(graphics, substring, rowX, rowY, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawString(substring, rowX, rowY, Graphics.HCENTER | Graphics.TOP);
					}
					line = line.substring(colonPos);
					rowY += MenuCanvas.lineHeight;
				}
				if (isSelected) {
					drawOutlinedText(graphics, line, rowX, rowY, Graphics.HCENTER | Graphics.TOP);
				} else {
					graphics.drawString(line, rowX, rowY, Graphics.HCENTER | Graphics.TOP);
				}
				// Rows containing a colon keep the extra lineGap that measureMenuHeight counted,
				// so the two methods must change together.
				rowY += (colonPos > 0) ? (MenuCanvas.lineHeight + MenuCanvas.lineGap) : MenuCanvas.lineHeight;
			}
		}
	}

	/**
	 * 黒い縁取り付きの白文字を描画し、描画色を既定の文字色に戻す。
	 */
	private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
		g.setColor(BLACK);
		g.drawString(s, x - 1, y, anchor);     // 左
		g.drawString(s, x, y - 1, anchor);     // 上
		g.drawString(s, x + 1, y, anchor);     // 右
		g.drawString(s, x, y + 1, anchor);     // 下
		g.setColor(WHITE); // 白地（中央に描画）
		g.drawString(s, x, y, anchor);
		g.setColor(0xaaaa00); // 黄色
	}

	/**
	 * Frames the inner area x, y, w, h: the edges come from images[10] and images[11], each drawn
	 * once under a clip; the fill is tiled from images[8] in rowStride steps; and the corners from
	 * images[9] go on last with the full clip restored.
	 */
	private static void drawBorderFrame(Graphics g, int x, int y, int w, int h) {

		int outerWidth = w + (borderSize << 1);
		int outerHeight = h + (borderSize << 1);
		int cornerWidth = images[9].getWidth();
		int cornerHeight = images[9].getHeight();
		int outerX = x - borderSize;
		int outerY = y - borderSize;

		// The clip width simplifies to outerWidth minus two corner widths, which keeps the top
		// edge between the corners.
		g.setClip(
				outerX + cornerWidth, outerY,
				outerX + outerWidth - cornerWidth - (outerX + cornerWidth), borderSize);
		g.drawImage(images[10], outerX + cornerWidth, outerY, Graphics.TOP | Graphics.LEFT);

		g.setClip(
				outerX + cornerWidth, outerY + borderSize + h,
				outerX + outerWidth - cornerWidth - (outerX + cornerWidth), borderSize);
		g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), 0, outerX + cornerWidth + images[10].getWidth(), outerY + borderSize + h, Graphics.TOP | Graphics.RIGHT);

		g.setClip(outerX, outerY + cornerHeight, borderSize, outerY + outerHeight - cornerHeight - (outerY + cornerHeight));
		g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180, outerX + images[11].getWidth(), outerY + cornerHeight, Graphics.TOP | Graphics.RIGHT);

		g.setClip(outerX + borderSize + w, outerY + cornerHeight, borderSize, outerY + outerHeight - cornerHeight - (outerY + cornerHeight));
		g.drawImage(images[11], outerX + borderSize + w, outerY + cornerHeight, Graphics.TOP | Graphics.LEFT);

		g.setClip(outerX + borderSize, outerY + borderSize, w, h);
		// 背景色塗りつぶし
		int innerX = outerX + borderSize;
		int innerY = outerY + borderSize;
		for (int ty = 0; ty < h; ty += rowStride) {
			g.drawImage(images[8], innerX, ty + innerY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// 左上角
		g.drawRegion(
				images[9], 0, 0, cornerWidth, cornerHeight
				, 0, outerX, outerY, Graphics.TOP | Graphics.LEFT);
		// 右上角
		g.drawRegion(
				images[9], 0, 0, cornerWidth, cornerHeight
				, 0, outerX + outerWidth, outerY, Graphics.TOP | Graphics.RIGHT);
		// 左下角
		g.drawRegion(
				images[9], 0, 0, cornerWidth, cornerHeight
				, 0, outerX, outerY + outerHeight, Graphics.BOTTOM | Graphics.LEFT);
		// 右下角
		g.drawRegion(
				images[9], 0, 0, cornerWidth, cornerHeight
				, 0, outerX + outerWidth, outerY + outerHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static void drawHeaderBar(Graphics g, int y, String title) {
		// テキスト幅分を確保して中央に描画
		int w = textPadding + plainFont.stringWidth(title) + textPadding - 1;
		int h = fontHeight + 2;
		// Example: a 50-pixel title with padding 3 gives a 55-pixel bar centred on centerX.
		int barX = centerX - (w >> 1);

		// 背景（枠＋塗りつぶし）を描画
		drawBorderFrame(g, barX, y, w, h);
		// 文字色を黄色に設定してタイトルを描画
		g.setColor(0xaaaa00);
		g.drawString(title, barX + textPadding, y + 1, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawMainMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[5];
			// Entry 0 is null once the game is finished, which removes that choice; the selection
			// then starts on entry 1.
			menuItems[0] = TreasureTowers.gameFinished ? null : TreasureTowers.getString(45);
			menuItems[1] = TreasureTowers.getString(32);
			menuItems[2] = TreasureTowers.getString(21);
			menuItems[3] = TreasureTowers.getString(50);
			menuItems[4] = TreasureTowers.getString(19);
			selectedItem = menuItems[0] != null ? menuItems[0] : menuItems[1];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(17));
	}

	private static void drawHighScoresMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[TWO_ITEMS];
			menuItems[0] = TreasureTowers.getString(96);
			menuItems[1] = TreasureTowers.getString(8);
			selectedItem = menuItems[0];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(20));
	}

	/**
	 * Six rows: the heading and five scores, with rank and name on the left and score
	 * right-aligned.
	 */
	private static void drawRankingPanel(Graphics g) {
		int listHeight = 6 * lineHeight + 2;
		int frameHeight = listHeight + 2;
		int totalHeight = frameHeight + fontHeight;
		int titleY = clipY + (screenBottom - clipY - totalHeight >> 1);
		int frameY = titleY + fontHeight + images[9].getHeight();

		int listY = frameY + 2;
		String heading = TreasureTowers.getString(44) + " " + TreasureTowers.getString(31) + TreasureTowers.getString(47);
		int frameWidth = plainFont.stringWidth(heading) + 10;
		// The panel is never narrower than minMenuWidth.
		if (frameWidth < minMenuWidth) frameWidth = minMenuWidth;
		int frameX = centerX - (frameWidth >> 1);

		int rankWidth = plainFont.stringWidth(TreasureTowers.getString(44));

		// 背景（枠＋塗りつぶし）
		drawBorderFrame(g, frameX, frameY, frameWidth, frameHeight);
		// タイトル
		drawHeaderBar(g, titleY, TreasureTowers.getString(20));
		// ランキング表示
		g.setClip(frameX, listY, frameWidth, listHeight);
		g.drawString(TreasureTowers.getString(44), frameX + textPadding, listY, Graphics.TOP | Graphics.LEFT);
		g.drawString(" " + TreasureTowers.getString(31), frameX + textPadding + rankWidth, listY, Graphics.TOP | Graphics.LEFT);
		g.drawString(TreasureTowers.getString(47), frameX + frameWidth - textPadding, listY, Graphics.TOP | Graphics.RIGHT);
		int rowY = listY + (fontHeight + lineGap);

		g.setColor(0xaaaa00);
		for (int i = 0; i < 5; i++) {
			String rankText = "" + (i + 1) + ".";
			// Only the row whose 1-based rank equals newScoreRank flashes.
			if (scoreEntered && (i + 1) == newScoreRank) {
				g.setColor(flashColors[colorIndex]);
				g.drawString(rankText, frameX + textPadding, rowY, Graphics.TOP | Graphics.LEFT);

				String nameText = " " + TreasureTowers.highScoreNames[i];
				g.setColor(flashColors[colorIndex]);
				g.drawString(nameText, frameX + textPadding + rankWidth, rowY, Graphics.TOP | Graphics.LEFT);

				String scoreText = "" + TreasureTowers.highScores[i];
				g.drawString(scoreText, frameX + frameWidth - textPadding, rowY, Graphics.TOP | Graphics.RIGHT);
				if (flashTimer == 0) {
					colorIndex = (colorIndex + 1) % flashColors.length;
				}
				// flashTimer cycles 0, 1, 2, and the colour moves on when it is 0, so each colour
				// lasts three draws.
				flashTimer = (flashTimer + 1) % 3;
			} else {
				g.setColor(0xaaaa00);
				g.drawString(rankText, frameX + textPadding, rowY, Graphics.TOP | Graphics.LEFT);

				String nameText = " " + TreasureTowers.highScoreNames[i];
				g.drawString(nameText, frameX + textPadding + rankWidth, rowY, Graphics.TOP | Graphics.LEFT);

				String scoreText = "" + TreasureTowers.highScores[i];
				g.drawString(scoreText, frameX + frameWidth - textPadding, rowY, Graphics.TOP | Graphics.RIGHT);
			}
			rowY += fontHeight + lineGap;
		}
	}

	private static void drawConfirmMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[TWO_ITEMS];
			menuItems[0] = TreasureTowers.getString(34);
			menuItems[1] = TreasureTowers.getString(97);
			selectedItem = menuItems[0];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(9));
	}

	private static void drawHowToPlay(Graphics g) {
		int total = howToPlayLines.size();
		if (needsInit) {
			scrollOffset = 0;
			needsInit = false;
		}
		int lineIndex = scrollOffset;
		if (hasExtended && TreasureTowers.isPortrait()) {
			visibleRows = 10;
		} else {
			visibleRows = 8;
		}
		// The array holds min(total, visibleRows) entries, filled from scrollOffset onward. With total
		// 12, visibleRows 8 and scrollOffset 8, it has length 8, entries 0..3 are filled and 4..7 stay
		// null. Because entry 0 is set, the frame keeps its full 8-row height.
		menuItems = new String[total < visibleRows ? total : visibleRows];
		for (int row = 0; row < visibleRows; row++) {
			if (lineIndex < total) {
				menuItems[row] = (String) howToPlayLines.elementAt(lineIndex++);
			}
		}
		drawItemList(g, menuItems, null, TreasureTowers.getString(22));
		drawScrollArrows(g, howToPlayLines.size());
	}

	private static void drawControls(Graphics g) {
		int total = controlsLines.size();
		if (needsInit) {
			scrollOffset = 0;
			needsInit = false;
		}
		int lineIndex = scrollOffset;
		if (hasExtended && TreasureTowers.isPortrait()) {
			visibleRows = 10;
		} else {
			visibleRows = 8;
		}
		menuItems = new String[total < visibleRows ? total : visibleRows];
		for (int row = 0; row < visibleRows; row++) {
			if (lineIndex < total) {
				menuItems[row] = (String) controlsLines.elementAt(lineIndex++);
			}
		}
		drawItemList(g, menuItems, null, TreasureTowers.getString(10));
		drawScrollArrows(g, controlsLines.size());
	}

	private static void drawScrollArrows(Graphics g, int totalCount) {
		int rowCount = menuItems.length;
		int totalHeight = rowCount * lineHeight + 2;
		totalHeight += 2;
		totalHeight += fontHeight;
		// Repeats the vertical centring in drawItemList so the arrows line up with the list, and
		// the two must change together. The shift applies to the whole difference: screenBottom 200,
		// clipY 0 and height 100 put the title at 50.
		int titleY = clipY + (screenBottom - clipY - totalHeight >> 1);
		int listTop = titleY + fontHeight + images[9].getHeight();
		int upArrowY = listTop + 3;
		int arrowX = clipWidth - (textMargin << 1);
		if (arrowX > maxTextWidth) arrowX = maxTextWidth;
		arrowX = centerX + (arrowX >> 1) - 3;

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (scrollOffset > 0) {
			g.drawImage(images[0], arrowX, upArrowY, Graphics.TOP | Graphics.RIGHT);
		}
		if ((scrollOffset + visibleRows) < totalCount) {
			g.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT180, arrowX, listTop + lineHeight * rowCount, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void drawItemList(Graphics g, String[] items, String selected, String title) {
		int rowCount = items.length;
		if (items[0] == null) {
			rowCount--;
		}
		int listHeight = rowCount * lineHeight + 2;
		int frameHeight = listHeight + 2;
		int totalHeight = frameHeight + fontHeight;
		int titleY = clipY + (screenBottom - clipY - totalHeight >> 1);
		int frameY = titleY + fontHeight + images[9].getHeight();

		int listY = frameY + 2;
		int frameWidth = clipWidth - (textMargin << 1);
		if (frameWidth > maxTextWidth) frameWidth = maxTextWidth;

		int frameX = centerX - (frameWidth >> 1);

		// 背景（枠＋塗りつぶし）
		drawBorderFrame(g, frameX, frameY, frameWidth, frameHeight);
		// タイトル
		drawHeaderBar(g, titleY, title);
		// 各項目
		g.setClip(frameX, listY, frameWidth, listHeight);
		frameX += 3;
		int rowY = listY;
		g.setColor(0xaaaa00);
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				if (items[i].equals(selected)) {
					drawOutlinedText(g, items[i], frameX, rowY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(items[i], frameX, rowY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// A null entry takes no space: the step back cancels the step below.
				rowY -= lineHeight;
			}
			rowY += lineHeight;
		}
	}

	/**
	 * Layout: a name box, then three rows of nine cells centred on centerX, A to I, J to R, and S
	 * to Z followed by '_'.
	 */
	private static void drawLetterPicker(Graphics g) {
		if (needsInit) {
			selectedLetter = "A";
			needsInit = false;
		}
		int nameBoxHeight = images[2].getHeight();

		int gridHeight = 3 * cursorY + 2;
		int frameHeight = gridHeight + nameBoxHeight + cursorMargin;
		int totalHeight = frameHeight + fontHeight;

		int titleY = clipY + (screenBottom - clipY - totalHeight >> 1);
		int frameY = titleY + fontHeight + images[9].getHeight();
		int nameBoxY = frameY + cursorMargin;
		int gridY = nameBoxY + nameBoxHeight + 2;

		int frameW = clipWidth - (textMargin << 1);
		if (frameW > maxTextWidth) frameW = maxTextWidth;
		int frameX = centerX - (frameW >> 1);

		// 背景（枠＋塗りつぶし）
		drawBorderFrame(g, frameX, frameY, frameW, frameHeight);
		// タイトル
		drawHeaderBar(g, titleY, TreasureTowers.getString(13));

		int rowY = gridY;

		g.setClip(frameX, frameY, frameW, frameHeight);
		/// 上の表示用
		g.drawImage(images[2], centerX, nameBoxY, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xaaaa00);
		g.drawString(playerName, centerX, nameBoxY + nameBoxHeight - (nameBoxHeight / 3) + 2, Graphics.BOTTOM | Graphics.HCENTER);
		/// 下の文字群表示用
		int c = 'A';
		int j;
		g.setColor(0xaaaa00);
		while (c < 'Z') {
			// The first cell is four cell widths left of centre, so nine cells centre on centerX.
			int cellX = centerX - cursorX * 4;
			for (j = 0; j < 9 && c <= 'Z'; j++) {
				if (selectedLetter.compareTo("" + ((char) c)) == 0) {
					drawOutlinedText(g, "" + ((char) c), cellX, rowY, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xaaaa00);
				} else {
					g.drawString("" + ((char) c), cellX, rowY, Graphics.TOP | Graphics.HCENTER);
				}
				c++;
				if (c > 'Z') {
					cellX += cursorX;
					// After Z the loop draws '_' in the next cell; c is then above 'Z', which ends
					// both loops.
					c = '_';
					if (selectedLetter.compareTo("" + ((char) c)) == 0) {
						drawOutlinedText(g, "" + ((char) c), cellX, rowY, Graphics.TOP | Graphics.HCENTER);
						g.setColor(0xaaaa00);
					} else {
						g.drawString("" + ((char) c), cellX, rowY, Graphics.TOP | Graphics.HCENTER);
					}
				}
				cellX += cursorX;
			}
			rowY += cursorY;
		}

		String text = TreasureTowers.getString(37);
		int labelWidth = plainFont.stringWidth(text);
		int labelHeight = fontHeight;
		int keyPadding = 2; // 左右の余白
		int vSpan = 1;      // 上下の余白

		int boxW = keyPadding + labelWidth + keyPadding;
		int boxH = vSpan + labelHeight + vSpan;

		// A key label box sits at the bottom, at the right edge in portrait and the left edge in
		// landscape.
		int labelY = screenBottom - 1 - labelHeight;
		int boxTop = labelY - borderSize;
		if (TreasureTowers.isPortrait()) {
			// 右端から boxW 分左に取った位置を起点に
			int rightEdge = clipX + clipWidth;
			int labelRight = rightEdge - keyPadding;
			int boxLeft = labelRight - boxW - borderSize;

			g.setClip(boxLeft, boxTop, rightEdge - boxLeft, screenBottom - boxTop);
			int tileX = boxLeft + keyPadding;
			int tileY = boxTop + 2;
			for (int offset = 0; offset < boxH; offset += rowStride) {
				g.drawImage(images[8], tileX, tileY + offset, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(images[10], boxLeft + images[9].getWidth(), boxTop, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight()
					, Sprite.TRANS_ROT180, boxLeft + images[11].getWidth(), boxTop + images[9].getHeight(), Graphics.TOP | Graphics.RIGHT);
			g.drawImage(images[9], boxLeft, boxTop, Graphics.TOP | Graphics.LEFT);

			g.drawString(text, labelRight, labelY, Graphics.TOP | Graphics.RIGHT);
		} else {
			// 左端を起点に
			int boxLeft = clipX;
			int labelX = clipX + keyPadding + 1;
			int tileY = boxTop + 2;

			g.setClip(boxLeft, boxTop, boxW + images[9].getWidth(), screenBottom - boxTop);
			for (int offset = 0; offset < boxH; offset += rowStride) {
				g.drawImage(images[8], boxLeft, tileY + offset, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(images[10], 0, boxTop, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[11], boxLeft + boxW + images[9].getWidth(), boxTop + images[9].getHeight(), Graphics.TOP | Graphics.RIGHT);
			g.drawImage(images[9], boxLeft + boxW, boxTop, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, labelX, labelY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawSettingsMenu(Graphics g) {
		if (needsInit) {
			soundModeSetting = TreasureTowers.soundMode;
			settingsRow = 2;
			localeNames = new String[TreasureTowers.languages.length];
			for (int i = 0; i < TreasureTowers.languages.length; i++) {
				localeNames[i] = TreasureTowers.getString(TreasureTowers.languageIds[i]);
			}
			languageIndex = indexOfLocale(currentLocale);

			needsInit = false;
		}
		// The chosen language is saved and loaded whenever currentLocale is a different String
		// object from savedLanguage; exceptions are ignored.
		if (currentLocale != savedLanguage) {//表記切り替え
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

		// settingsRow 2 selects row 0. Mode 0, or a non-resizable screen, selects row 1; anything
		// else selects row 2.
		int defaultSelection = (settingsRow == 2) ? 0
				: (settingsRow == 0 || !TreasureTowers.resizable) ? 1 : 2;

		String escL = "<";
		String escR = ">";
		menuItems = new String[3];
		// soundModeSetting indexes modeLabels, so soundMode must be in 0..3.
		menuItems[0] = TreasureTowers.getString(52) + ": " + escL + modeLabels[soundModeSetting] + escR;

		// Only resizable screens get the orientation row, placed between sound and language.
		if (TreasureTowers.resizable) {
			menuItems[1] = TreasureTowers.getString(95) + ": " + escL + TreasureTowers.getString(TreasureTowers.isPortrait() ? 40 : 25) + escR;
			menuItems[2] = TreasureTowers.getString(26) + ": " + escL + localeNames[languageIndex] + escR;
		} else {
			menuItems = new String[2];
			menuItems[0] = TreasureTowers.getString(52) + ": " + escL + modeLabels[soundModeSetting] + escR;
			menuItems[1] = TreasureTowers.getString(26) + ": " + escL + localeNames[languageIndex] + escR;
		}

		drawMenu(g, menuItems, menuItems[defaultSelection], TreasureTowers.getString(49));
	}

	private static void drawLanguageMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[TreasureTowers.languages.length];
			for (int i = 0; i < TreasureTowers.languages.length; i++) {
				menuItems[i] = TreasureTowers.getString(TreasureTowers.languageIds[i]);
			}
			// Without a saved language the first entry is preselected; otherwise the entry for
			// currentLocale.
			selectedItem = (savedLanguage == null) ? menuItems[0] : menuItems[indexOfLocale(currentLocale)];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(26));
	}

	/**
	 * Linear search with equals; a locale that is not found gives 0.
	 */
	private static int indexOfLocale(String locale) {
		for (int i = 0; i < TreasureTowers.languages.length; i++) {
			if (locale.equals(TreasureTowers.languages[i]))
				return i;
		}
		return 0;
	}

	private static void drawHelpMenu(Graphics g) {
		if (needsInit) {
			menuItems = new String[TWO_ITEMS];
			menuItems[0] = TreasureTowers.getString(23);
			menuItems[1] = TreasureTowers.getString(11);
			selectedItem = menuItems[0];
			needsInit = false;
		}
		drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(18));
	}

    private static void drawMessagePanel(Graphics g) {
        if (MenuCanvas.needsInit) {
            // Save and load the language if it's different
            if (MenuCanvas.currentLocale != MenuCanvas.savedLanguage)
                try {
                    TreasureTowers.saveLanguage(MenuCanvas.currentLocale);
                    TreasureTowers.loadLanguage(MenuCanvas.currentLocale);
                } catch (Exception e) { }
            MenuCanvas.needsInit = false;
            // Init the delay
            delayTimer = LOAD_SOUND_DELAY;
        }
        // While delayTimer runs, the prompt is getString(28) measured in boldFont; afterwards it
        // is getString(41) measured in plainFont.
        if (delayTimer > 0) {
            g.setClip(clipX, clipY, MenuCanvas.clipWidth, clipHeight);
            // Splash placement depends on the screen: bottom-anchored on narrow and extended
            // portrait screens, 35 pixels lower on extended landscape, and centred otherwise.
            if (MenuCanvas.hasExtended)
                if (TreasureTowers.isPortrait()) g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
                else g.drawImage(images[18], centerX, clipY + clipHeight + 35, Graphics.BOTTOM | Graphics.HCENTER);
            else if (MenuCanvas.isNarrow)
                g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
            else g.drawImage(images[18], centerX, clipY + (clipHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            // With clipHeight 320: 320 - 10 = 310, the bottom of the prompt text.
            int y = MenuCanvas.clipHeight - (clipHeight >> 5);
            // Text measured as too wide is split at the first space at or after its midpoint. For
            // example, "Press any key" splits into "Press any" and "key". If no space is found, splitAt
            // reaches textLength and the whole string is drawn on a single line.
            if (boldFont.stringWidth(TreasureTowers.getString(28)) >= MenuCanvas.clipWidth) {
                int textLength = TreasureTowers.getString(28).length();
                int splitAt = textLength >> 1;
                while (splitAt < textLength && TreasureTowers.getString(28).charAt(splitAt) != ' ') splitAt++;
                y -= MenuCanvas.lineHeight;
                drawOutlinedText(g, TreasureTowers.getString(28).substring(0, splitAt), WHITE, centerX,
                        y, Graphics.BOTTOM | Graphics.HCENTER);
                if (splitAt < textLength) drawOutlinedText(g,
                        TreasureTowers.getString(28).substring(splitAt + 1, textLength), WHITE, centerX,
                        y + MenuCanvas.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            } else drawOutlinedText(g, TreasureTowers.getString(28), WHITE, centerX, y,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            g.setClip(clipX, clipY, MenuCanvas.clipWidth, clipHeight);
            if (MenuCanvas.hasExtended)
                if (TreasureTowers.isPortrait()) g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
                else g.drawImage(images[18], centerX, clipY + clipHeight + 35, Graphics.BOTTOM | Graphics.HCENTER);
            else if (MenuCanvas.isNarrow)
                g.drawImage(images[18], centerX, clipY + clipHeight, Graphics.BOTTOM | Graphics.HCENTER);
            else g.drawImage(images[18], centerX, clipY + (clipHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
            int y = MenuCanvas.clipHeight - ((clipHeight >> 5));
            if (plainFont.stringWidth(TreasureTowers.getString(41)) >= MenuCanvas.clipWidth) {
                int textLength = TreasureTowers.getString(41).length();
                int splitAt = textLength >> 1;
                while (splitAt < textLength && TreasureTowers.getString(41).charAt(splitAt) != ' ') splitAt++;
                y -= MenuCanvas.lineHeight;
                drawOutlinedText(g, TreasureTowers.getString(41).substring(0, splitAt), WHITE, centerX, y,
                        Graphics.BOTTOM | Graphics.HCENTER);
                if (splitAt < textLength) drawOutlinedText(g,
                        TreasureTowers.getString(41).substring(splitAt + 1, textLength), WHITE, centerX,
                        y + MenuCanvas.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                drawOutlinedText(g, TreasureTowers.getString(41), WHITE, centerX, y,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // When introDelay has run out the main menu opens and the splash image is dropped from the
        // array.
        if (introDelay <= 0) {
            setScreen(1);
            if (images[18] != null) { images[18] = null; }
        } else {
            // The post-decrement compares the old value, so sound effects load when introDelay
            // goes from 35 to 34.
            if (introDelay-- == INTRO_DELAY - LOAD_SOUND_DELAY) TreasureTowers.loadSoundEffects();
        }
    }

    private static void drawGameModeMenu(Graphics g) {
        if (MenuCanvas.needsInit) {
            menuItems = new String[TWO_ITEMS];
            menuItems[0] = TreasureTowers.getString(42);
            menuItems[1] = TreasureTowers.getString(51);
            selectedItem = menuItems[0];
            MenuCanvas.needsInit = false;
        }
        drawMenu(g, menuItems, selectedItem, TreasureTowers.getString(15));
    }

    private static void drawTowerList(Graphics g) {
        if (MenuCanvas.needsInit) {
            firstVisibleLevel = 0;
            MenuCanvas.selectedLevel = firstVisibleLevel;
            MenuCanvas.needsInit = false;
        }
        // At most 8 rows are shown. selectedLevel is the absolute index of the selected tower and
        // firstVisibleLevel is the first visible one, so selectedLevel - firstVisibleLevel must lie within the
        // visible rows.
        visibleRows = 8;
        // With fewer than eight unlocked towers, every unlocked tower is listed from tower 1 and
        // firstVisibleLevel is not used.
        if (TreasureTowers.unlockedTowers < visibleRows)
        {
            menuItems = new String[TreasureTowers.unlockedTowers];
            for (int i = 0; i < TreasureTowers.unlockedTowers; i++)
                menuItems[i] = getLabel(i + 1);
        }
        else
        {
            menuItems = new String[visibleRows];
            // Labels exist only for towers 1 to 30, so firstVisibleLevel + visibleRows must not exceed
            // 30.
            for (int i = firstVisibleLevel; i < firstVisibleLevel + visibleRows; i++)
                menuItems[i - firstVisibleLevel] = getLabel(i + 1);
        }
        drawMenu(g, menuItems, menuItems[MenuCanvas.selectedLevel - firstVisibleLevel], "Tower");
        // Place the scroll arrows beside the list
        final int rowCount = menuItems.length;
        int totalHeight = (rowCount * MenuCanvas.lineHeight + 2) + 2 + fontHeight;
        int top = MenuCanvas.clipY + ((MenuCanvas.screenBottom - MenuCanvas.clipY - totalHeight) >> 1);
        int listY = top + fontHeight + images[9].getHeight();
        int upArrowY = listY + 3;
        int width = MenuCanvas.clipWidth - (textMargin << 1);
        // The list width is capped at maxTextWidth, and the arrows sit 3 px inside the right edge of that
        // width.
        if (width > maxTextWidth) width = maxTextWidth;
        int arrowX = MenuCanvas.centerX + (width >> 1) - 3;
        // The up arrow shows while the list is scrolled or the selection is past the first screen;
        // the down arrow while unlocked towers lie below the visible rows.
        g.setClip(MenuCanvas.clipX, MenuCanvas.clipY, MenuCanvas.clipWidth, MenuCanvas.clipHeight);
        // Draw the arrows
        if (MenuCanvas.selectedLevel >= visibleRows || firstVisibleLevel > 0)
            g.drawImage(images[0], arrowX, upArrowY, Graphics.TOP | Graphics.RIGHT);
        if (MenuCanvas.selectedLevel < TreasureTowers.unlockedTowers - visibleRows ||
                firstVisibleLevel < TreasureTowers.unlockedTowers - visibleRows) g.drawRegion(images[0], 0, 0,
                images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT180, arrowX,
                listY + MenuCanvas.lineHeight * rowCount, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The string ids are fixed per tower; getLabel(n) reads entry n - 1.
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

    private static String getLabel(int index)
    {
        return LABELS[index - 1];
    }

    /**
     * clear selects a single plain prompt line in place of the wrapped text.
     */
    private static void drawStatsPanel(Graphics g, boolean clear, int level) {
        // The panel block is vertically centred over 7 lines. With clipY 0, clipHeight 320 and
        // lineHeight 16, the block top is 104, the background starts at 124 (1.25 lines lower),
        // and the title sits at 120 + halfLineHeight.
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 7)) >> 1);
        int backgroundHeight = MenuCanvas.lineHeight * 4 + halfLineHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        // Labels are left-aligned and values right-aligned in a column statColumnWidth px wide, centred on
        // centerX.
        int xLeft = MenuCanvas.centerX - (MenuCanvas.statColumnWidth >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.statColumnWidth >> 1);
        drawPanelBackground(g, y, backgroundHeight);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 7)) >> 1);
        y += MenuCanvas.lineHeight + halfLineHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(0), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, getLabel(level), WHITE, MenuCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
        // Kills
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(2) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        // The tower's stored score and time come from TreasureTowers by level number.
        drawOutlinedText(g, "" + TreasureTowers.getTowerScore(level), YELLOW, xRight, y,
                Graphics.RIGHT | Graphics.TOP);
        // Time
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(54) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + formatTime(TreasureTowers.getTowerTime(level)), YELLOW, xRight, y,
                Graphics.RIGHT | Graphics.TOP);
        y += (MenuCanvas.lineHeight << 1);
        if (clear) {
            drawText(g, TreasureTowers.getString(28), MenuCanvas.centerX, y,
                    Graphics.HCENTER | Graphics.TOP);
        } else { drawWrappedText(g, y); }
    }

    /**
     * Tiles images[8] across the full width in rowStride steps, then draws images[10] above the
     * top edge and below the bottom edge.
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
    private static void drawResultStats(Graphics g, int score, int totalTime, int timeBonus, int treasureBonus,
            int total) {
        // This is the same layout as the stats panel, centred over 9 lines with a background 6
        // lines plus halfLineHeight tall.
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 9)) >> 1);
        int backgroundHeight = MenuCanvas.lineHeight * 6 + halfLineHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.statColumnWidth >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.statColumnWidth >> 1);
        drawPanelBackground(g, y, backgroundHeight);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 9)) >> 1);
        y += MenuCanvas.lineHeight + halfLineHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(58), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Score
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(47) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + score, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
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
        // Treasure bonus
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(39) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + treasureBonus, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Total
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(56) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + total, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Draw the wrapped text
        y += (MenuCanvas.lineHeight << 1);
        drawWrappedText(g, y);
    }

    /**
     * Calculates the minimal width for the statistics
     */
    public static int getStatColumnWidth() {
        // The widest of five labels plus the width of ": 000000", capped at clipWidth - 2 so the
        // two columns fit.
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
        width += boldFont.stringWidth(": 000000");
        if (width > clipWidth - SML_TEXT_OFFSET) width = clipWidth - SML_TEXT_OFFSET;
        return width;
    }

    /**
     * Draws a text with a black outline
     */
    private static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(WHITE);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Four copies in black offset by one pixel each way, then one copy in the given colour, after
     * which the default row colour is restored.
     */
    private static void drawOutlinedText(Graphics g, String text, int color, int x, int y, int anchor) {
        g.setColor(BLACK);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setColor(0xAAAA00);
    }

    /**
     * Draws statistics
     */
    private static void drawRecordPanel(Graphics g, int score, int time) {
        // Same layout as the other panels, centred over 6 lines with a background 3 lines plus
        // halfLineHeight tall.
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 6)) >> 1);
        int backgroundHeight = MenuCanvas.lineHeight * 3 + halfLineHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.statColumnWidth >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.statColumnWidth >> 1);
        drawPanelBackground(g, y, backgroundHeight);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 6)) >> 1);
        y += MenuCanvas.lineHeight + halfLineHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(33), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Score
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(47) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + score, YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Total time
        y += MenuCanvas.lineHeight;
        drawOutlinedText(g, TreasureTowers.getString(54) + ": ",
                WHITE, xLeft, y, Graphics.LEFT | Graphics.TOP);
        drawOutlinedText(g, "" + formatTime(time), YELLOW, xRight, y, Graphics.RIGHT | Graphics.TOP);
        // Draw the wrapped text
        y += (MenuCanvas.lineHeight << 1);
        drawWrappedText(g, y);
    }

    /**
     * Draws a panel with a single count
     */
    private static void drawCountPanel(Graphics g, int score) {
        // Centred over 5 lines with a background 2 lines plus halfLineHeight tall.
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        int backgroundHeight = MenuCanvas.lineHeight * 2 + halfLineHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.statColumnWidth >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.statColumnWidth >> 1);
        drawPanelBackground(g, y, backgroundHeight);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        y += MenuCanvas.lineHeight + halfLineHeight;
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
     * Draws the lives left
     */
    private static void drawLivesPanel(Graphics g, int livesLeft, boolean showPrompt) {
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        int backgroundHeight = MenuCanvas.lineHeight * 2 + halfLineHeight;
        drawPanelBackground(g, y + MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2), backgroundHeight);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        y += MenuCanvas.lineHeight + halfLineHeight;
        // Draw the title
        drawOutlinedText(g, TreasureTowers.getString(98), WHITE, MenuCanvas.centerX, y, Graphics.TOP |
                Graphics.HCENTER);
        // Draw the lives left
        y += MenuCanvas.lineHeight;
        // Only counts 1 to 5 have a label. Any other count leaves the line blank.
        switch (livesLeft)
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
        // The wrapped text appears only once the input delay has run out, here and in the score
        // panel.
        if (showPrompt) drawWrappedText(g, y);
    }

    /**
     * Draws score
     */
    private static void drawScorePanel(Graphics g, int score, boolean showPrompt) {
        int y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        int backgroundHeight = MenuCanvas.lineHeight * 2 + halfLineHeight;
        y += MenuCanvas.lineHeight + (MenuCanvas.lineHeight >> 2);
        int xLeft = MenuCanvas.centerX - (MenuCanvas.statColumnWidth >> 1);
        int xRight = MenuCanvas.centerX + (MenuCanvas.statColumnWidth >> 1);
        drawPanelBackground(g, y, backgroundHeight);
        y = MenuCanvas.clipY + ((MenuCanvas.clipHeight - (MenuCanvas.lineHeight * 5)) >> 1);
        y += MenuCanvas.lineHeight + halfLineHeight;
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
        if (showPrompt) drawWrappedText(g, y);
    }

    /**
     * Draws the time
     */
    private static void drawTimeDisplay(Graphics g, int t, int score) {
        // Evaluate the time
        t *= 50;
        // Example: 1234 ticks is 61700 ms, giving minutes 1, seconds 1 and tenths 7, drawn as 01,
        // 01 and 7 with the two separator images between.
        int sec = t / 1000;
        int min = sec / 60;
        int ms = t % 1000;
        ms /= 100;
        sec %= 60;
        // Five digits in all: two for minutes, two for seconds and one for tenths.
        String text; if (min < 10) { if (sec < 10) text = "0" + min + "0" + sec + ms;
                else text = "0" + min + sec + ms; } else { if (sec < 10) text = "" + min + "0" + sec + ms;
                else text = "" + min + sec + ms; }
        // The x-offset
        int x = SML_TEXT_OFFSET;
        if (TreasureTowers.isPortrait()) x = digitHeight - SML_TEXT_OFFSET;
        char[] digits = text.toCharArray();
        // Draw the text
        g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
        // A digit is drawn by clipping to one cell and shifting the strip left by digitWidth times
        // the digit, so 7 shifts it seven cells.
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
        // The score is right-aligned, one cell per character, 2 pixels in from the right edge.
        x = MenuCanvas.clipWidth - SML_TEXT_OFFSET - digitWidth * text.length();
        for (int i = 0; i < text.length(); i++) {
            g.setClip(x, SML_TEXT_OFFSET, digitWidth, digitHeight);
            g.drawImage(images[16], x - (digitWidth * Integer.parseInt(text.charAt(i) + "")), SML_TEXT_OFFSET, Graphics.LEFT |
                    Graphics.TOP); x += digitWidth; }
        // Restore the clip
        g.setClip(MenuCanvas.clipX, MenuCanvas.clipY, MenuCanvas.clipWidth, clipHeight);
    }

  /**
   * Example: a 240 by 320 portrait area puts the icon's centre at x 216 and its top at y 304.
   */
  private static void drawCornerIcon(Graphics graphics)
  {
    int y;
    int x;
    if (TreasureTowers.isPortrait()) {
      if (clipWidth == 128) y = clipHeight - clipHeight * 7 / 100;
      else y = clipHeight - clipHeight * 5 / 100;
      x = clipWidth - clipWidth * 10 / 100; } else {
      x = clipWidth - clipWidth * 97 / 100;
      y = clipHeight - clipHeight * 7 / 100;
    }
    // The anchor is TOP | HCENTER, so x is the icon's centre.
    graphics.drawImage(cornerIcon, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  private void dispatchKey(int key)
  {
    // Keys go to the handler for the current screen; states with no handler ignore them.
    if (currentState == 14) {
      // The final screen exits on any key, but only once delayTimer has reached zero.
      if ((delayTimer == 0) && (key != -1)) midlet.destroyApp(true);
    }
    else if (currentState == 1) {
      handleMainMenu(key);
    }
    else if (currentState == 2) {
      handleHighScoresMenu(key);
    }
    else if (currentState == 3) {
      handleHighScores(key);
    }
    else if (currentState == 4) {
      handleConfirmMenu(key);
    }
    else if (currentState == 5) {
      handleSettings(key);
    }
    else if (currentState == 6) {
      handleHowToPlay(key);
    }
    else if (currentState == 7) {
      handleControls(key);
    }
    else if (currentState == 8) {
      handleNameEntry(key);
    }
    else if (currentState == 9) {
      handleIntro(key);
    }
    else if (currentState == 10) {
      handleHelpMenu(key);
    }
    else if (currentState == 11) {
      handleLanguageMenu(key);
    }
    else if (currentState == 12) {
      handleGameModeMenu(key);
    }
    else if (currentState == 13) handleLevelList(key);
  }

  /**
   * Returns menuItems.length when selectedItem matches no entry.
   */
  private static int findMenuLabelIndex()
  {
    int index = 0;
    if (menuItems != null) {
      while ((index < menuItems.length) && !selectedItem.equals(menuItems[index])) index++;
    }
    return index;
  }

  /**
   * Example: with 5 entries, entry 4 wraps to 0, or to 1 when entry 0 is null.
   */
  private static void selectNextLabel()
  {
    int index = findMenuLabelIndex() + 1;
    if (menuItems != null) {
      index %= menuItems.length;
      if ((index == 0) && (menuItems[0] == null)) index++;
      selectedItem = menuItems[index];
    }
  }

  /**
   * From entry 0, or from entry 1 when entry 0 is null, it wraps to the last entry.
   */
  private static void selectPrevLabel()
  {
    int index = findMenuLabelIndex() - 1;
    if (menuItems != null) {
      if ((index < 0) || ((index == 0) && (menuItems[0] == null))) index = menuItems.length - 1;
      selectedItem = menuItems[index];
    }
  }

  private static void handleMainMenu(int key)
  {
    if (key == 0) {
      // Entries are matched by their localised text.
      if (selectedItem.equals(TreasureTowers.getString(45))) {
        TreasureTowers.setPaused(true);
      }
      else if (selectedItem.equals(TreasureTowers.getString(32))) {
        // With towers unlocked the mode menu opens; otherwise a new game starts at level 1 in mode
        // 0 with 3 towers.
        if (TreasureTowers.unlockedTowers > 0) setScreen(12);
        else {
          restartLevel(1);
          TreasureTowers.gameMode = 0;
          TreasureTowers.remainingTowers = 3;
          TreasureTowers.setPaused(true);
        }
      }
      else if (selectedItem.equals(TreasureTowers.getString(21))) {
        setScreen(2);
      }
      else if (selectedItem.equals(TreasureTowers.getString(50))) {
        setScreen(5);
      }
      else if (selectedItem.equals(TreasureTowers.getString(19))) {
        setScreen(10);
      }
    }
    else if ((key == 1) || (key == 6))
      midlet.destroyApp(true);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleHighScoresMenu(int key)
  {
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(96)))
        setScreen(3);
      else if (selectedItem.equals(TreasureTowers.getString(8)))
        setScreen(4);
    }
    else if ((key == 1) || (key == 6))
      setScreen(1);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  /**
   * Leaving the ranking clears the flash, so the new entry stops flashing.
   */
  private static void handleHighScores(int key)
  {
    if ((key == 1) || (key == 6)) {
      if (scoreEntered) {
        scoreEntered = false;
        newScoreRank = 0;
      }
      setScreen(2);
    }
  }

  private static void handleConfirmMenu(int key) {
    if (key == 0) {
      // Only entry 97 resets the scores; both choices return to the high scores menu.
      if (selectedItem.equals(TreasureTowers.getString(97)))
        TreasureTowers.resetHighScores();
      setScreen(2);
    }
    else if ((key == 1) || (key == 6))
      setScreen(2);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  /**
   * Scrolls one line per key, between 0 and the line count minus visibleRows.
   */
  private static void handleHowToPlay(int key)
  {
    if ((key == 1) || (key == 6)) {
      setScreen(10);
    } else if (key == 2) {
      if (scrollOffset > 0) scrollOffset -= 1;
    } else if ((key == 3) &&
      (scrollOffset + visibleRows < howToPlayLines.size()))
      scrollOffset += 1;
  }

  private static void handleControls(int key)
  {
    if ((key == 1) || (key == 6)) {
      setScreen(10);
    } else if (key == 2) {
      if (scrollOffset > 0) scrollOffset -= 1;
    } else if ((key == 3) &&
      (scrollOffset + visibleRows < controlsLines.size()))
      scrollOffset += 1;
  }

  private static void handleNameEntry(int key)
  {
    if (key == 0) {
      // Select appends the highlighted letter, with '_' as a space, until the name has 5
      // characters.
      if (playerName.length() < 5) {
        if (selectedLetter.equals("_")) playerName = playerName + " ";
        else playerName = playerName + selectedLetter;
      }
    }
    else if ((key == 1) || (key == 6)) {
      // Back submits the name with the run's score and opens the ranking with the new row
      // flashing.
      TreasureTowers.addHighScore(playerName, TreasureTowers.score);
      scoreEntered = true;
      setScreen(3);
    } else if (key == 7) {
      if (!playerName.equals("")) playerName = playerName.substring(0, playerName.length() - 1);
    }
    else {
      // letters sit in a grid of nine columns: A-I, J-R, S-Z and '_'
      char letter = selectedLetter.length() == 0 ? 'A' : selectedLetter.charAt(0);
      String next;
      switch (key) {
      case 2:
        // Up and down move one row of nine: K up gives B, Q down gives Z, R down gives '_', and
        // '_' up gives R.
        if ((letter >= 'J') && (letter <= 'Z')) next = "" + (char) (letter - 9);
        else if (letter == '_') next = "R";
        else return;
        break;
      case 3:
        if ((letter >= 'A') && (letter <= 'Q')) next = "" + (char) (letter + 9);
        else if (letter == 'R') next = "_";
        else return;
        break;
      case 4:
        // Left and right wrap within the row: A left gives I, S left gives '_', '_' right gives S,
        // and Z right gives '_'.
        if ((letter == 'A') || (letter == 'J')) next = "" + (char) (letter + 8);
        else if (letter == 'S') next = "_";
        else if (letter == '_') next = "Z";
        else next = "" + (char) (letter - 1);
        break;
      case 5:
        if ((letter == 'I') || (letter == 'R')) next = "" + (char) (letter - 8);
        else if (letter == 'Z') next = "_";
        else if (letter == '_') next = "S";
        else next = "" + (char) (letter + 1);
        break;
      default:
        return;
      }
      selectedLetter = next;
    }
  }

  private static void handleSettings(int key) {
    if ((key == 1) || (key == 6)) {
      setScreen(1);
    }
    else if ((key == 5) || (key == 0)) {
      // Select and right step the row's value forward, and left below steps it back; the
      // orientation row flips either way.
      if (settingsRow == 0) {
        TreasureTowers.applyOrientation(!TreasureTowers.isPortrait());
        TreasureTowers.savePortrait(TreasureTowers.isPortrait());
      } else if (settingsRow != 2) {
        languageIndex = (languageIndex + 1) % localeNames.length;
        currentLocale = TreasureTowers.languages[languageIndex];
      } else {
        soundModeSetting = (soundModeSetting + 1) % 4;
        TreasureTowers.soundMode = soundModeSetting;
        TreasureTowers.saveSoundMode(TreasureTowers.soundMode);
        if ((TreasureTowers.soundMode == 0) || (TreasureTowers.soundMode == 3)) {
          TreasureTowers.stopAllSound();
        } else if ((TreasureTowers.soundMode == 1) || (TreasureTowers.soundMode == 2)) {
          // State 400 is Player.STARTED, so menu music restarts only when it is not already
          // playing.
          if ((TreasureTowers.menuMusic == null) || (TreasureTowers.menuMusic.getState() != 400)) {
            TreasureTowers.stopAllSound();
            TreasureTowers.playSound(18);
          }
        }
      }
    }
    else if (key == 4) {
      if (settingsRow == 0) {
        TreasureTowers.applyOrientation(!TreasureTowers.isPortrait());
        TreasureTowers.savePortrait(TreasureTowers.isPortrait());
      } else if (settingsRow != 2) {
        languageIndex = (languageIndex <= 0 ? localeNames.length : languageIndex) - 1;
        currentLocale = TreasureTowers.languages[languageIndex];
      } else {
        soundModeSetting = soundModeSetting > 0 ? soundModeSetting - 1 : 3;
        TreasureTowers.soundMode = soundModeSetting;
        TreasureTowers.saveSoundMode(TreasureTowers.soundMode);
        if ((TreasureTowers.soundMode == 0) || (TreasureTowers.soundMode == 3)) {
          TreasureTowers.stopAllSound();
        } else if ((TreasureTowers.soundMode == 1) || (TreasureTowers.soundMode == 2)) {
          if (TreasureTowers.menuMusic.getState() != 400) {
            TreasureTowers.stopAllSound();
            TreasureTowers.playSound(18);
          }
        }
      }
    }
    else if (key == 2) {
      // Up and down cycle through the rows in display order, sound, orientation (resizable screens
      // only), language, wrapping at both ends.
      if (settingsRow == 2) settingsRow = 1;
      else if (settingsRow != 0) settingsRow = TreasureTowers.resizable ? (short) 0 : (short) 2;
      else settingsRow = 2;
    }
    else if (key == 3) {
      if (settingsRow == 2) settingsRow = TreasureTowers.resizable ? (short) 0 : (short) 1;
      else if (settingsRow == 0) settingsRow = 1;
      else settingsRow = 2;
    }
  }

  private static void handleLanguageMenu(int key)
  {
    // Each call while delayTimer is above zero only counts down the delay, whatever the key.
    if (delayTimer > 0) delayTimer -= 1;

    else if (key == 0) {
      // With no savedLanguage, confirm goes to screen 9 and back exits. Otherwise back restores
      // currentLocale from savedLanguage and returns to settings.
      if (savedLanguage == null) setScreen(9); else
        setScreen(5);
    } else if ((key == 1) || (key == 6)) {
      if (savedLanguage == null) midlet.destroyApp(true); else {
        currentLocale = savedLanguage;
        setScreen(5);
      }
    } else if (key == 2) {
      int index = indexOfLocale(currentLocale);
      // Steps backward through the languages, wrapping from the first to the last, and moves the
      // highlight with the locale.
      currentLocale = TreasureTowers.languages[(index == 0 ? TreasureTowers.languages.length : index) - 1];
      selectedItem = menuItems[indexOfLocale(currentLocale)];
    } else if (key == 3) {
      int index = indexOfLocale(currentLocale);
      currentLocale = TreasureTowers.languages[(index == TreasureTowers.languages.length - 1) ? 0 : index + 1];
      selectedItem = menuItems[indexOfLocale(currentLocale)];
    }
  }

  private static void handleHelpMenu(int key)
  {
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(23))) setScreen(6);
      else if (selectedItem.equals(TreasureTowers.getString(11))) setScreen(7);
    }
    else if ((key == 1) || (key == 6))
      setScreen(1);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleIntro(int key)
  {
    // Setting introDelay to 0 makes the next drawMessagePanel open the main menu.
    if (delayTimer > 0) delayTimer -= 1;

    else if (key != -1) introDelay = 0;
  }

  private static void handleGameModeMenu(int key)
  {
    // Entry 42 starts a mode 0 game of 3 towers; entry 51 opens the tower list, or starts tower 1
    // in mode 1 when at most one tower is unlocked.
    if (key == 0) {
      if (selectedItem.equals(TreasureTowers.getString(42))) {
        restartLevel(1);
        TreasureTowers.gameMode = 0;
        TreasureTowers.remainingTowers = 3;
        TreasureTowers.score = 0;
        TreasureTowers.setPaused(true);
      } else if (selectedItem.equals(TreasureTowers.getString(51))) {
        if (TreasureTowers.unlockedTowers > 1) {
          setScreen(13);
        } else {
          restartLevel(1);
          TreasureTowers.gameMode = 1;
          TreasureTowers.remainingTowers = 1;
          TreasureTowers.score = 0;
          TreasureTowers.setPaused(true);
        }
      }
    } else if ((key == 1) || (key == 6))
      setScreen(1);
    else if (key == 2)
      selectPrevLabel();
    else if (key == 3)
      selectNextLabel();
  }

  private static void handleLevelList(int key)
  {
    // Starts the selected tower (index + 1) in mode 1 with one tower and zero score. Moving the
    // selection scrolls the window by one row when it leaves the visible rows.
    if (key == 0) {
      restartLevel(selectedLevel + 1);
      TreasureTowers.gameMode = 1;
      TreasureTowers.remainingTowers = 1;
      TreasureTowers.score = 0;
      TreasureTowers.setPaused(true);
    } else if ((key == 1) || (key == 6)) {
      setScreen(12);
    } else if (key == 2) {
      if (selectedLevel > 0) {
        selectedLevel -= 1;
        if (selectedLevel < firstVisibleLevel) firstVisibleLevel = selectedLevel;
      }
    }
    else if ((key == 3) &&
      (selectedLevel < TreasureTowers.unlockedTowers - 1)) {
      selectedLevel += 1;
      if (selectedLevel >= firstVisibleLevel + visibleRows) firstVisibleLevel += 1;
    }
  }

  /**
   * Turns a key into a logical menu key. Codes 48 to 57 are the keypad digits '0' to '9', and
   * gameAction uses the Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. In landscape
   * the directions turn with the screen: LEFT gives up, RIGHT down, UP right and DOWN left.
   */
  private static int mapKeyCode(int keyCode, int gameAction)
  {
    if (keyCode == -5) return 0;
    if (keyCode == -7) return 1;
    if (keyCode == -11) return 6;
    if (keyCode == -8) return 7;
    if (TreasureTowers.isPortrait()) {
      switch (gameAction) {
      case 0:
        if (keyCode == 53) return 0;
        if (keyCode == 52) return 4;
        if (keyCode == 54) return 5;
        if (keyCode == 56) return 3;
        if (keyCode == 50) return 2;
        break;
      case 2:
        return 4;
      case 6:
        return 3;
      case 5:
        return 5;
      case 1:
        return 2;
      case 8:
        return 0;
      }
    }
    else {
      switch (gameAction) {
      case 0:
        if (keyCode == 53) return 0;
        if (keyCode == 52) return 2;
        if (keyCode == 54) return 3;
        if (keyCode == 50) return 5;
        if (keyCode == 56) return 4;
        break;
      case 2:
        return 2;
      case 6:
        return 4;
      case 5:
        return 3;
      case 1:
        return 5;
      case 8:
        return 0;
      }
    }
    // Unmapped keys give -1, which the menu handlers ignore.
    return -1;
  }

  public final void keyPressed(int keyCode)
  {
    // With TreasureTowers.menuActive set, keys drive play and its panels; otherwise they become
    // menu keys for renderFrame.
    if (TreasureTowers.menuActive) {
      try {
        getGameAction(keyCode);
      } catch (Exception e) {}
      // a dialog is open during play: keys step through it instead of steering
      if ((phase != 0) || (panel != 0)) {
        boolean leave;
        switch (panel) {
        case 0:
          // With no panel up, only the intro and end scenes (phases 4 and 5) can be skipped.
          if ((phase != 4) && (phase != 5)) return;
          firstFrame = true;
          phase = 0;
          panel = 0;
          return;
        case 1:
          // The stats panel resumes play, advancing the level first when it was shown from phase 1
          // or 2.
          if ((phase == 1) || (phase == 2)) nextLevel();
          firstFrame = true;
          phase = 0;
          panel = 0;
          return;
        case 2:
          // While delayTimer is above zero, presses are ignored. This stops a held key from
          // skipping the prompt.
          if (delayTimer == 0) anyKeyPressed = true;
          return;
        case 3:
          if (delayTimer == 0) {
            // Leaving the score panel opens name entry when a mode 0 score beats the fifth high
            // score, and the main menu otherwise.
            setScreen((TreasureTowers.gameMode == 0) && (TreasureTowers.score > TreasureTowers.highScores[4]) ? 8 : 1);
            leave = true;
            break;
          }
          return;
        case 4:
        case 5:
          // A press during the results finishes the tally at once. With everything counted it
          // moves on to the next level's stats, the record panel when levelStats[4] is nonzero, or
          // after level 30 the final count; mode 1 leaves instead.
          if ((PlatformerEngine.levelStats[0] == 0) && (PlatformerEngine.levelStats[1] == 0) && (PlatformerEngine.levelStats[2] == 0)) {
            if (PlatformerEngine.levelStats[4] == 0) {
              if (TreasureTowers.gameMode == 1) {
                leave = true;
                break;
              }
              if (PlatformerEngine.getLevelIndex() < 30) {
                int level;
                if (phase == 3) {
                  nextLevel();
                  level = PlatformerEngine.getLevelIndex();
                } else {
                  level = PlatformerEngine.getLevelIndex() + 1;
                }
                nextLevelNumber = level;
                panel = 1;
                return;
              }
              panel = 7;
              return;
            }
            panel = 6;
            return;
          }
          PlatformerEngine.levelStats[3] += PlatformerEngine.levelStats[0] + PlatformerEngine.levelStats[1] + PlatformerEngine.levelStats[2];
          PlatformerEngine.levelStats[0] = 0;
          PlatformerEngine.levelStats[1] = 0;
          PlatformerEngine.levelStats[2] = 0;
          return;
        case 6:
          if (TreasureTowers.gameMode == 1) {
            leave = true;
            break;
          }
          if (PlatformerEngine.getLevelIndex() < 30) {
            int level;
            if (phase == 3) {
              nextLevel();
              level = PlatformerEngine.getLevelIndex();
            } else {
              level = PlatformerEngine.getLevelIndex() + 1;
            }
            nextLevelNumber = level;
            panel = 1;
            return;
          }
          panel = 7;
          return;
        case 7:
          if (TreasureTowers.score > TreasureTowers.highScores[4]) setScreen(8);
          leave = true;
          break;
        default:
          return;
        }
        // leave is true on every path that reaches here, so these panels end in resetToTitle on
        // the next frame.
        exitRequested = leave;
        return;
      }
      // While the player is dead, any key requests a restart through anyKeyPressed.
      if (!PlatformerEngine.isAlive()) {
        anyKeyPressed = true;
        return;
      }
      if (keyCode == -6) return;
      if (keyCode == -7) {
        exitRequested = true;
        return;
      }
      if (keyCode == -13) {
        starArmed = true;
        return;
      }
      if (keyCode == -14) {
        poundArmed = true;
        return;
      }
      if (keyCode == 49) {
        key1Held = true;
        return;
      }
      if (keyCode == 51) {
        key3Held = true;
        return;
      }
    } else {
      int gameAction;
      try {
        gameAction = getGameAction(keyCode);
      } catch (Exception e) {
        gameAction = 0;
      }
      pendingKey = mapKeyCode(keyCode, gameAction);
      if (pendingKey == 6) pendingKey = -1;
    }
  }

  /**
   * Held keys repeat navigation only: select, back and code 6 are dropped, so a held key cannot
   * confirm twice.
   */
  public final void keyRepeated(int keyCode)
  {
    int gameAction;
    try {
      gameAction = getGameAction(keyCode);
    } catch (Exception e) {
      gameAction = 0;
    }
    pendingKey = mapKeyCode(keyCode, gameAction);
    if ((pendingKey == 0) || (pendingKey == 1) || (pendingKey == 6)) pendingKey = -1;
  }

  /**
   * Key -11 acts on release: during play it requests an exit, and on menus it posts code 6, which
   * the handlers treat like back.
   */
  public final void keyReleased(int keyCode)
  {
    if (TreasureTowers.menuActive) {
      try {
        getGameAction(keyCode);
      } catch (Exception e) {}
      if (keyCode == -11) {
        exitRequested = true;
        return;
      }
      // Held keys are cleared only while the player is alive.
      if (PlatformerEngine.isAlive()) {
        if (keyCode == -6) return;
        if (keyCode == -7) return;
        if (keyCode == -13) {
          starArmed = false;
          return;
        }
        if (keyCode == -14) {
          poundArmed = false;
          return;
        }
        if (keyCode == 49) {
          key1Held = false;
          return;
        }
        if (keyCode == 51) {
          key3Held = false;
          return;
        }
      }
    } else if (keyCode == -11) {
      pendingKey = 6;
    }
  }

  /**
   * Picks the label with the most characters and returns its pixel width, which is not always the
   * widest in pixels. A too-wide label containing a colon returns maxTextWidth at once, because
   * drawMenu splits such rows.
   */
  private static int maxLabelWidth(String[] labels)
  {
    int count = labels.length;
    int longestLength = 0;
    String longest = "";
    // Example: a 176-pixel screen with textMargin 8 leaves 160 pixels.
    int available = clipWidth - (textMargin << 1);
    for (int index = 0; index < count; index++) {
      if (labels[index] != null) {
        String label = labels[index];
        if ((plainFont.stringWidth(label) > available) && (label.indexOf(":") > -1)) {
          return maxTextWidth;
        }
        if (label.length() > longestLength) {
          longestLength = label.length();
          longest = label;
        }
      }
    }
    return plainFont.stringWidth(longest);
  }
}
