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

public final class MenuCanvas extends GameCanvas
{
    private Graphics3D renderer;
    private static AnimatedFigure camera = null;
    private static AnimatedFigure enemySprite = null;
    private static AnimatedFigure bossSprite2 = null;
    private static AnimatedFigure fogActor = null;
    public static boolean menuOpen = false;
    private static AnimatedFigure effectSprite = null;
    private static int frameCount;
    private static AnimatedFigure alertSprite = null;
    private static int flashTimer2;
    private static boolean dirty = false;
    private static AnimatedFigure crowdSprite = null;
    public static boolean dialogOpen = false;
    private static AnimatedFigure backScene = null;
    public static boolean cutscene = false;
    private static AnimatedFigure dialogMenu = null;
    private static int effectTimer;
    private static int lastTick;
    private static int introTicks;
    private static int currentSceneId = -1;
    private static int lastSceneId = -1;
    private static Stack menuHistory = new Stack();
    private static Stack bottomEntityStack = new Stack();
    private static Stack eventStack = new Stack();
    private static Stack frontEntityStack = new Stack();
    private static Stack eventStack2 = new Stack();
    private static Stack pendingLowStack = new Stack();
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
    private static int animTimer1;
    private static int animTimer2;
    private static int animTimer3;
    private static int animTimer4;
    private static int animTimer5;
    private static int animTimer6;
    private static int animTimer7;
    private static int animTimer8;
    private static int animTimer9;
    private static int animTimer10;
    private static int animTimer11;
    private static int animTimer12;
    private static int animTimer13;
    public static int cameraOffset = 0;
    public static int cameraBase;
    private static boolean fadeIn;
    private static boolean fadeOut;
    public static boolean exitRequested = false;
    public static boolean tutorialOn = false;
    private static ActionTable[] actionTables;
    private static Texture backImageTexture;
    private static Texture logoTexture;
    private static Texture bgTexture;
    public static int themeIndex;
    private static boolean anyKeyPressed = false;
    private static AnimatedFigure moonActor;
    private static AnimatedFigure bossSprite;
    private static boolean firstFrame = true;
    private static int fadeTarget;
    private static int overlayCount;
    private static int fadeStep = 0;
    private static int cloudScrollX = 0;
    private static int delayTimer = 5;
    public static int alphaMax = 255;
    /**
     * Evaluated once when the class loads, using alphaMax's initial value: (255 << 3) * 3 = 2040 *
     * 3 = 6120. Later changes to alphaMax do not update it.
     */
    private static final int totalAlpha = (alphaMax << 3) * 3;
    private static int lightTemp = 2915;
    private static int camX = 0;
    private static int camY = 0;
    private static int backgroundIndex = 12;
    private static int bgScrollX = 0;
    private static int bgScrollY = 0;
    private static int overlayEndY = 13;
    private static int bannerX = 0;
    private static int bannerY = 0;
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    private static int hudMargin;
    private static int hudPadding;
    private static int fogColor = 7063378;
    private static int skyColor = 6849138;
    public static Graphics bufferGraphics;
    public static Graphics3D renderer3D;
    public static Font boldFont = Font.getFont(0, 1, Font.SIZE_SMALL);
    private static int loadedLevel;
    public static int frameIndex;
    private static boolean redrawPending = false;
    private static boolean inputBlocked = false;
    public static boolean gameOver = false;
    public static boolean levelWon = false;
    private static TreasureTowers app = null;
    public static Image backBuffer;
    public static int clipWidth;
    public static int clipHeight;
    private static int clipX;
    private static int clipY;
    public static Font plainFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    private static int fontHeight;
    public static int currentState;
    public static boolean needsInit = true;
    private static int menuIndex;
    private static int listHeight;
    private static int visibleRows;
    private static int hudX;
    private static int lineHeight;
    private static int headerHeight;
    private static int livesY;
    private static int bottomY;
    private static int borderSize;
    private static int sidePadding;
    private static int scoreY;
    private static int textPadding;
    private static int coinY;
    private static int messageX;
    private static Vector headerLines;
    private static Vector effectList;
    private static Vector eventQueue;
    public static Image[] images;
    public static Image splashImage;
    public static String currentLocale;
    public static String loadedSceneName;
    private static String[] menuItems;
    private static String statusText = "";
    private static int colorIndex = 0;
    private static int flashTime = 40;
    public static int scrollOffset = 0;
    private static final int[] SKY_COLORS = {0, 255, 24831, 5221117, 65535, 12582911, 13756670, 13750737, 8421504, 6381921};
    private static int flashTimer = 0;
    private static int cursorX = 0;
    private static boolean cursorVisible = false;
    private static int cursorY = 0;
    private static short pendingKey;
    private static String inputText = "";
    public static String enteredText = "";
    private static int dragX;
    private static int dragY;
    private static int centerX;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    public static int selectedIndex;
    private static final String[] textLines = new String[30];
    private static int lineCount;
    private static int firstLine;
    public static boolean hasExtended;
    public static boolean isNarrow;
    private static int dialogItemCount;
    private static String[] localeNames;
    private static int lastFlag = -1;

	public MenuCanvas(TreasureTowers app)
	{
		super(false);
		this.setFullScreenMode(true);
		MenuCanvas.app = app;
		// Only exact widths count: 128 or 176 set isNarrow, 240 sets hasExtended, and any other
		// width sets neither.
		isNarrow = getWidth() == 128 || getWidth() == 176;
		hasExtended = getWidth() == 240;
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
            loadedSceneName = TreasureTowers.loadSavedLanguage();
            if (loadedSceneName != null)
            {
                TreasureTowers.loadLanguage(loadedSceneName);
            }
        }
        catch (Exception e)
        {
            // A failure while reading or applying the saved language is treated the same as having
            // none, which selects screen 11 below instead of screen 9.
            loadedSceneName = null;
        }
        if (loadedSceneName == null)
        {
            imageToDraw = 11;
        }
        else
        {
            imageToDraw = 9;
        }
        MenuCanvas.setScreen(imageToDraw);
        // Must run before createActors, which builds its actors from the action tables through
        // getActionTable.
        loadActions();
        backImageTexture = loadTexture("/Maya_part1.bmp");
        logoTexture = loadTexture("/Maya_part2.bmp");
        bgTexture = loadTexture("/Shared_textures.bmp");
        createActors(backImageTexture,logoTexture,bgTexture);
        // Set before enterLevel so that a level mapping to theme 1 finds the theme unchanged and
        // does not reload the Maya textures loaded above.
        themeIndex = 1;
        if (TreasureTowers.hasSavedGame())
        {
            PlatformerEngine.loadGame();
            // The save is deleted right after it is read, so a saved game resumes only once.
            TreasureTowers.deleteGame();
            // With load true, enterLevel ignores the 0 and takes the level index from the
            // just-loaded game instead.
            enterLevel(0,true);
            TreasureTowers.gameFinished = false;
        }
        else
        {
        	enterLevel(1,false);
        }
        loadFrameCounts();
		// Runs after enterLevel, which resets delayTimer to 0, so the first screen still starts
		// with a delay of 5.
		delayTimer = 5;
	}

	private static void loadActions()
    {
        try
        {
            // Allocated before the resource is opened, so if opening fails the array still exists
            // with all 41 entries null.
            actionTables = new ActionTable[41];
            DataInputStream dis = TreasureTowers.openResource("/actions.bin");
            try
            {
                for (int i = 0; i < 41; i++)
                {
                    int len = 0;
                    // Each record is an unsigned 16-bit length followed by that many bytes. A
                    // length of 0 leaves the slot null.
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
            // Reached even when a record fails to read; that record and all later ones stay null.
            dis.close();
        }
        catch (Exception e)
        {
        }
    }

	private static void restartLevel(int id)
    {
		// Unlike nextLevel, a restart also resets the first-frame flag and starts fading from step
		// 3.
		firstFrame = true;
		fadeStep = 3;
        enterLevel(id,false);
        TreasureTowers.gameFinished = false;
    }

    private static void enterLevel(int id,boolean load)
    {
	    MenuCanvas.gameOver = false;
	    MenuCanvas.levelWon = false;
	    int themeId = themeIndex;
	    // Cleared on every level entry; the constructor sets it back to 5 afterwards.
	    MenuCanvas.delayTimer = 0;
	    MenuCanvas.anyKeyPressed = false;
	    MenuCanvas.exitRequested = false;
	    MenuCanvas.menuOpen = false;
	    MenuCanvas.dirty = false;
	    MenuCanvas.dialogOpen = false;
	    MenuCanvas.cutscene = false;
	    MenuCanvas.flashTimer2 = 0;
	    MenuCanvas.frameCount = 0;
	    MenuCanvas.effectTimer = 0;
	    TreasureTowers.survivalMode = false;
	    if (load)
	    {
	    	// When loading, the id argument is discarded and replaced by the level index the
	    	// engine restored.
	    	PlatformerEngine.clearFlags();
	        id = PlatformerEngine.getLevelIndex();
	    }
	    else
		    PlatformerEngine.startLevel(id);
	    // Within each group of six levels, the last two use theme 3 and the middle two theme 2
	    boolean matched = false;
	    // Only ids 1 to 30 are mapped. For example, 11 = 1*6+5 gives theme 3, 9 = 1*6+3 gives
	    // theme 2, and 7 gives theme 1. Ids 0 and 2, and any id above 30, fall through to theme 1.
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
	    // Textures, colours and music change only when the theme actually changes. Moving between
	    // two levels of the same theme keeps everything loaded.
	    if (themeIndex != themeId)
	    {
	    	themeIndex = themeId;
	    	if (themeIndex == 1)
	    	{
    			backImageTexture = loadTexture("/Maya_part1.bmp");
	            logoTexture = loadTexture("/Maya_part2.bmp");
	            // bgTexture is passed on unchanged because the shared texture is the same in every
	            // theme.
	            applyTextures(backImageTexture,logoTexture,bgTexture);
	            // In each theme overlayEndY is one more than backgroundIndex: 12/13, 6/7 and
	            // 14/15.
	            backgroundIndex = 12;
	            overlayEndY = 13;
	            fogColor = 7063378;
	            skyColor = 6849138;
        	}
            else if (themeIndex == 2)
            {
            	backImageTexture = loadTexture("/Egypt_part1.bmp");
	            logoTexture = loadTexture("/Egypt_part2.bmp");
	            applyTextures(backImageTexture,logoTexture,bgTexture);
	            backgroundIndex = 6;
	            overlayEndY = 7;
	            fogColor = 15449731;
	            skyColor = 15449731;
            }
            else
            {
            	backImageTexture = loadTexture("/Nordic_part1.bmp");
	            logoTexture = loadTexture("/Nordic_part2.bmp");
	            applyTextures(backImageTexture,logoTexture,bgTexture);
	            backgroundIndex = 14;
	            overlayEndY = 15;
	            fogColor = 16777215;
	            skyColor = 16777215;
            }
	    	// Sound mode 1 stays silent during the tutorial, while mode 2 always restarts the
	    	// theme music.
	    	if ((TreasureTowers.soundMode == 1 && !tutorialOn) || TreasureTowers.soundMode == 2)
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
	    // Read back from the engine rather than taken from id, so it also holds the right value
	    // after a load.
	    loadedLevel = PlatformerEngine.getLevelIndex();
	}

    public static void nextLevel()
    {
    	// The theme is recomputed from the new index, so crossing into another group of levels
    	// swaps textures and music.
    	enterLevel(PlatformerEngine.getLevelIndex() + 1,false);
    }

    private void createActors(Texture backgroundImage,Texture logoImage,Texture spritesImage)
    {
        byte[][] models = loadModels();
        // r2 and r3 are half the canvas size. positionActors later replaces this centre with half
        // the back buffer's size.
        int r2 = getWidth() >> 1;
        int r3 = getHeight() >> 1;
        Effect3D shading1 = new Effect3D();
        shading1.setShadingType(0);
        shading1.setLight(null);
        // Same settings as shading1 plus transparency. Each of these two Effect3D objects is
        // shared by many actors, so changing one changes every actor that uses it.
        Effect3D effect = new Effect3D();
        effect.setShadingType(0);
        effect.setLight(null);
        effect.setTransparency(true);
        camera = new AnimatedFigure(models[49],new Vector3D(0,27,1000),spritesImage,getActionTable(27),shading1,r2,r3);
        camera.applyAnimRotation = true;
        // Micro3D angles use 4096 units per full turn, so 256 << 2 = 1024 is a quarter turn.
        // moonActor's 256 * 12 = 3072 is three quarters.
        camera.setAnimYaw(256 << 2);
        fogActor = new AnimatedFigure(models[0],new Vector3D(0,27,1000),spritesImage,getActionTable(0),effect,r2,r3);
        fogActor.speed = 20;
        effectSprite = new AnimatedFigure(models[36],new Vector3D(0,27,1000),spritesImage,getActionTable(23),effect,r2,r3);
        alertSprite = new AnimatedFigure(models[46],new Vector3D(0,27,1000),logoImage,getActionTable(34),effect,r2,r3);
        crowdSprite = new AnimatedFigure(models[47],new Vector3D(0,27,1000),spritesImage,getActionTable(36),effect,r2,r3);
        // crowdSprite and backScene use the same model and action table but are separate
        // instances, so each keeps its own position and animation.
        backScene = new AnimatedFigure(models[47],new Vector3D(0,27,1000),spritesImage,getActionTable(36),effect,r2,r3);
        dialogMenu = new AnimatedFigure(models[34],new Vector3D(0,27,1000),spritesImage,null,effect,r2,r3);
        moonActor = new AnimatedFigure(models[1],new Vector3D(0,0,1200),spritesImage,getActionTable(1),shading1,r2,r3);
        moonActor.applyAnimRotation = true;
        moonActor.setAnimYaw(256 * 12);
        moonActor.setPlayMode(-1,false);
        moonActor.speed = 20;
        bossSprite2 = new AnimatedFigure(models[53],new Vector3D(0,0,0),logoImage,null,effect,r2,r3);

        // Figures with several textures pick them by position in this array. applyTextures must
        // rebuild it in the same order: background first, then logo.
        Texture[] blockTextures = new Texture[2];
        blockTextures[0] = backgroundImage;
        blockTextures[1] = logoImage;

        enemySprite = new AnimatedFigure(models[52],new Vector3D(0,50,0),blockTextures,null,shading1,r2,r3);
        bossSprite = new AnimatedFigure(models[43],new Vector3D(0,50,0),logoImage,null,shading1,r2,r3);
        bossSprite.scale = 80;
        cannonSprite = new AnimatedFigure(models[10],new Vector3D(0,0,0),spritesImage,getActionTable(10),shading1,r2,r3);
        cannonSprite.speed = 4;
        fireSprite = new AnimatedFigure(models[11],new Vector3D(0,0,0),spritesImage,getActionTable(2),shading1,r2,r3);
        fireSprite.speed = 4;
        iceSprite = new AnimatedFigure(models[12],new Vector3D(0,0,0),spritesImage,getActionTable(4),shading1,r2,r3);
        iceSprite.speed = 4;
        bridgeScene = new AnimatedFigure(models[2],new Vector3D(0,0,0),spritesImage,getActionTable(10),shading1,r2,r3);
        bridgeScene.speed = 4;
        poisonSprite = new AnimatedFigure(models[3],new Vector3D(0,0,0),spritesImage,getActionTable(2),shading1,r2,r3);
        poisonSprite.speed = 4;
        cloudSprite = new AnimatedFigure(models[4],new Vector3D(0,0,0),spritesImage,getActionTable(4),shading1,r2,r3);
        cloudSprite.speed = 4;
        bannerScene = new AnimatedFigure(models[5],new Vector3D(0,0,0),spritesImage,getActionTable(6),shading1,r2,r3);
        bannerScene.speed = 4;
        buffSprite = new AnimatedFigure(models[6],new Vector3D(0,0,0),spritesImage,getActionTable(8),shading1,r2,r3);
        buffSprite.speed = 4;
        currentScene = new AnimatedFigure(models[17],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        archerScene = new AnimatedFigure(models[18],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        mageScene = new AnimatedFigure(models[19],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        knightScene = new AnimatedFigure(models[20],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        pillarActorE = new AnimatedFigure(models[21],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        bowSprite = new AnimatedFigure(models[22],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        pillarActorG = new AnimatedFigure(models[23],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        bardScene = new AnimatedFigure(models[24],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        arrowSprite = new AnimatedFigure(models[26],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        hudScene = new AnimatedFigure(models[25],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        cannonScene = new AnimatedFigure(models[14],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        bombSprite = new AnimatedFigure(models[15],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        slowSprite = new AnimatedFigure(models[16],new Vector3D(0,0,0),backgroundImage,getActionTable(13),shading1,r2,r3);
        slowSprite.speed = 40;
        ballistaScene = new AnimatedFigure(models[44],new Vector3D(0,0,0),logoImage,getActionTable(30),effect,r2,r3);
        ballistaScene.speed = 30;
        blazeSprite = new AnimatedFigure(models[28],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        emberSprite = new AnimatedFigure(models[27],new Vector3D(0,0,0),backgroundImage,null,shading1,r2,r3);
        bushActorA = new AnimatedFigure(models[7],new Vector3D(0,0,0),spritesImage,getActionTable(10),shading1,r2,r3);
        bushActorA.speed = 4;
        bushActorB = new AnimatedFigure(models[8],new Vector3D(0,0,0),spritesImage,getActionTable(2),shading1,r2,r3);
        bushActorB.speed = 4;
        beaconScene = new AnimatedFigure(models[9],new Vector3D(0,0,0),spritesImage,getActionTable(4),shading1,r2,r3);
        beaconScene.speed = 4;
        // Models 39, 40 and 41 are each built twice, once at depth 848 here and once at 1100
        // below. The same holds for models 37 and 38.
        archScene = new AnimatedFigure(models[39],new Vector3D(0,0,848),logoImage,null,effect,r2,r3);
        cloudActorB = new AnimatedFigure(models[40],new Vector3D(0,0,848),logoImage,null,effect,r2,r3);
        cloudActorC = new AnimatedFigure(models[41],new Vector3D(0,0,848),logoImage,null,effect,r2,r3);
        birdActorA = new AnimatedFigure(models[39],new Vector3D(0,0,1100),logoImage,null,effect,r2,r3);
        birdActorB = new AnimatedFigure(models[40],new Vector3D(0,0,1100),logoImage,null,effect,r2,r3);
        birdActorC = new AnimatedFigure(models[41],new Vector3D(0,0,1100),logoImage,null,effect,r2,r3);
        flagSprite = new AnimatedFigure(models[48],new Vector3D(0,0,0),backgroundImage,null,effect,r2,r3);
        bannerSprite = new AnimatedFigure(models[30],new Vector3D(0,0,1100),backgroundImage,null,effect,r2,r3);
        coinScene = new AnimatedFigure(models[37],new Vector3D(0,0,1100),logoImage,null,effect,r2,r3);
        dustActorB = new AnimatedFigure(models[37],new Vector3D(0,0,848),logoImage,null,effect,r2,r3);
        crownSprite = new AnimatedFigure(models[38],new Vector3D(0,0,1100),logoImage,null,effect,r2,r3);
        dustActorD = new AnimatedFigure(models[38],new Vector3D(0,0,848),logoImage,null,effect,r2,r3);
        sharedModelActor = new AnimatedFigure(models[51],new Vector3D(0,0,0),spritesImage,null,effect,r2,r3);
        // For doorActor the shared sprite texture comes first and the background second, the
        // reverse of blockTextures.
        Texture[] blockTextures2 = new Texture[2];
        blockTextures2[0] = spritesImage;
        blockTextures2[1] = backgroundImage;
        doorActor = new AnimatedFigure(models[13],new Vector3D(0,0,0),blockTextures2,getActionTable(12),shading1,r2,r3);
        doorActor.speed = 15;
        gaugeSprite = new AnimatedFigure(models[45],new Vector3D(0,0,1000),spritesImage,null,shading1,r2,r3);
        gaugeSprite.speed = 20;
        gaugeSprite.applyAnimRotation = true;
        gaugeSprite.setAnimPitch(256 << 2);
        meterSprite = new AnimatedFigure(models[42],new Vector3D(0,0,1000),spritesImage,null,shading1,r2,r3);
        meterSprite.speed = 20;
        meterSprite.applyAnimRotation = true;
        comboSprite = new AnimatedFigure(models[54],new Vector3D(0,0,1000),logoImage,null,effect,r2,r3);
        comboSprite.speed = 20;
        comboSprite.applyAnimRotation = true;
        barrelScene = new AnimatedFigure(models[32],new Vector3D(0,0,1000),spritesImage,getActionTable(19),effect,r2,r3);
        barrelScene.setPlayMode(1,false);
        barrelScene.speed = 25;
        Texture[] blockTextures3 = new Texture[2];
        blockTextures3[0] = spritesImage;
        blockTextures3[1] = logoImage;
        countdownSprite = new AnimatedFigure(models[29],new Vector3D(0,0,1000),blockTextures3,getActionTable(14),effect,r2,r3);
        countdownSprite.setPlayMode(1,false);
        countdownSprite.speed = 25;
        chestScene = new AnimatedFigure(models[31],new Vector3D(0,0,1000),blockTextures3,getActionTable(15),effect,r2,r3);
        chestScene.setPlayMode(1,false);
        chestScene.speed = 25;
        chestSprite = new AnimatedFigure(models[50],new Vector3D(0,0,0),logoImage,getActionTable(37),effect,r2,r3);
        chestSprite.setPlayMode(-1,false);
        chestSprite.speed = 25;
    }

    private static byte[][] loadModels()
    {
        try
        {
            // Holds 55 slots, indexed as used by createActors. Slots with a zero length stay null.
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
            // After a read failure the partly filled array is still returned, with the unread
            // slots null.
            dis.close();
            return models;
        }
        catch (Exception e)
        {
            // Returned only when opening or closing the resource throws.
            return null;
        }
    }

    /**
     * Re-points actors at the textures of a new theme. An actor built with backgroundImage or
     * logoImage in createActors keeps its old texture after a theme change unless it is also set
     * here. spritesImage receives the same shared texture in every theme.
     */
    private static void applyTextures(Texture backgroundImage,Texture logoImage,Texture spritesImage)
    {
        Texture[] blockTextures = new Texture[2];
        blockTextures[0] = backgroundImage;
        blockTextures[1] = logoImage;
        enemySprite.setTextures(blockTextures);
        bossSprite2.setTexture(logoImage);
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
        // Same order as doorActor's array in createActors: sprites, then background.
        Texture[] doorTextures = new Texture[2];
        doorTextures[0] = spritesImage;
        doorTextures[1] = backgroundImage;
        doorActor.setTextures(doorTextures);
    }

	/**
	 * Every actor created in createActors needs a line here. An actor left out keeps the
	 * projection and screen-size centre it was constructed with.
	 */
	public static void positionActors()
	{
		int nearZ;
		int farZ;
		int currentptz;
		if (TreasureTowers.isPortrait())
		{
			nearZ = 5500;
			farZ = 7000;
			currentptz = 2915;
		}
		else
		{
			// Landscape uses a different pair of values than portrait, and here farZ (6500) is
			// smaller than nearZ (7000). lightTemp also gets 2970 instead of 2915.
			nearZ = 7000;
			farZ = 6500;
			currentptz = 2970;
		}
		lightTemp = currentptz;
		int rota = 0;
		int roty = 0;
		// The projection centre is half the back buffer's size, for example 120, 160 for a 240x320
		// buffer. Without a back buffer it stays at 0, 0.
		if (MenuCanvas.backBuffer != null)
		{
			rota = MenuCanvas.backBuffer.getWidth() >> 1;
			roty = MenuCanvas.backBuffer.getHeight() >> 1;
		}
		camera.setProjection(nearZ,farZ,rota,roty);
		fogActor.setProjection(nearZ,farZ,rota,roty);
		effectSprite.setProjection(nearZ,farZ,rota,roty);
		alertSprite.setProjection(nearZ,farZ,rota,roty);
		crowdSprite.setProjection(nearZ,farZ,rota,roty);
		dialogMenu.setProjection(nearZ,farZ,rota,roty);
		backScene.setProjection(nearZ,farZ,rota,roty);
		enemySprite.setProjection(nearZ,farZ,rota,roty);
		bossSprite2.setProjection(nearZ,farZ,rota,roty);
		moonActor.setProjection(nearZ,farZ,rota,roty);
		bossSprite.setProjection(nearZ,farZ,rota,roty);
		currentScene.setProjection(nearZ,farZ,rota,roty);
		archerScene.setProjection(nearZ,farZ,rota,roty);
		mageScene.setProjection(nearZ,farZ,rota,roty);
		knightScene.setProjection(nearZ,farZ,rota,roty);
		pillarActorE.setProjection(nearZ,farZ,rota,roty);
		bowSprite.setProjection(nearZ,farZ,rota,roty);
		bardScene.setProjection(nearZ,farZ,rota,roty);
		arrowSprite.setProjection(nearZ,farZ,rota,roty);
		hudScene.setProjection(nearZ,farZ,rota,roty);
		pillarActorG.setProjection(nearZ,farZ,rota,roty);
		cannonSprite.setProjection(nearZ,farZ,rota,roty);
		fireSprite.setProjection(nearZ,farZ,rota,roty);
		iceSprite.setProjection(nearZ,farZ,rota,roty);
		bridgeScene.setProjection(nearZ,farZ,rota,roty);
		poisonSprite.setProjection(nearZ,farZ,rota,roty);
		cloudSprite.setProjection(nearZ,farZ,rota,roty);
		bannerScene.setProjection(nearZ,farZ,rota,roty);
		buffSprite.setProjection(nearZ,farZ,rota,roty);
		cannonScene.setProjection(nearZ,farZ,rota,roty);
		bombSprite.setProjection(nearZ,farZ,rota,roty);
		slowSprite.setProjection(nearZ,farZ,rota,roty);
		ballistaScene.setProjection(nearZ,farZ,rota,roty);
		doorActor.setProjection(nearZ,farZ,rota,roty);
		blazeSprite.setProjection(nearZ,farZ,rota,roty);
		emberSprite.setProjection(nearZ,farZ,rota,roty);
		bushActorA.setProjection(nearZ,farZ,rota,roty);
		bushActorB.setProjection(nearZ,farZ,rota,roty);
		beaconScene.setProjection(nearZ,farZ,rota,roty);
		gaugeSprite.setProjection(nearZ,farZ,rota,roty);
		meterSprite.setProjection(nearZ,farZ,rota,roty);
		comboSprite.setProjection(nearZ,farZ,rota,roty);
		barrelScene.setProjection(nearZ,farZ,rota,roty);
		countdownSprite.setProjection(nearZ,farZ,rota,roty);
		chestScene.setProjection(nearZ,farZ,rota,roty);
		chestSprite.setProjection(nearZ,farZ,rota,roty);
		sharedModelActor.setProjection(nearZ,farZ,rota,roty);
		archScene.setProjection(nearZ,farZ,rota,roty);
		cloudActorB.setProjection(nearZ,farZ,rota,roty);
		cloudActorC.setProjection(nearZ,farZ,rota,roty);
		birdActorA.setProjection(nearZ,farZ,rota,roty);
		birdActorB.setProjection(nearZ,farZ,rota,roty);
		birdActorC.setProjection(nearZ,farZ,rota,roty);
		bannerSprite.setProjection(nearZ,farZ,rota,roty);
		flagSprite.setProjection(nearZ,farZ,rota,roty);
		coinScene.setProjection(nearZ,farZ,rota,roty);
		dustActorB.setProjection(nearZ,farZ,rota,roty);
		crownSprite.setProjection(nearZ,farZ,rota,roty);
		dustActorD.setProjection(nearZ,farZ,rota,roty);
	}
}
