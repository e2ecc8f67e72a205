/*
 * Simulates one level of a platformer on a tower whose horizontal coordinates wrap at 40960,
 * keeping all of its state in static fields. startLevel needs setScreenSize and setQueryBoxSize to
 * have run first; it resets the player, reads the level from the towers.bin resource into the
 * objects table and centres the view, and update then advances one frame at a time. Each frame
 * moves the exit marker, ticks the objects and rebuilds the visible list, applies input and
 * sideways collisions, moves the player vertically and settles that move against visible objects,
 * then scrolls the view and the rising line and tests for the exit. Positions are fixed point,
 * with level file values shifted left by 7, and y grows downward. saveGame and loadGame write and
 * read the same fields in the same order to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

public final class PlatformerEngine {
    /**
     * Subtracted from every y read in loadLevel and added back to risingLineY when endLevel scores
     * height; it is the tower height rounded up past the next multiple of MenuCanvas.alphaMax <<
     * 3.
     */
    public static int columnOffset;
    /**
     * Top-left corner and size of the box, centred on the view centre, that updateVisibleObjects
     * uses to pick visible objects; queryLeft is wrapped into 0..40960, queryTop is not.
     */
    private static int queryLeft;
    private static int queryTop;
    private static int queryWidth;
    private static int queryHalfWidth;
    private static int queryHeight;
    private static int queryHalfHeight;
    /**
     * Holds one-element int arrays, each wrapping an index into objects; updateVisibleObjects
     * rebuilds it every frame, and getVisibleObjects prunes it and returns this same Vector.
     */
    private static Vector visibleObjects = new Vector();
    /**
     * Shared generator behind randomInt, used for level variants in loadLevel and for enemy moves.
     */
    public static Random random = new Random();
    // Each object: [0] type, [1] x, [2] y, [3] width, [4] height, [5] trigger id, [6] active flag, [7] timer/state, then type-specific data.
    public static int[][] objects;
    /**
     * Level number given to startLevel, and the index of the tower record that endLevel compares
     * against and may save.
     */
    private static int levelIndex;
    /**
     * Points from bonuses taken in this level, 10, 100 or 25 each; endLevel copies it into
     * levelStats and zeroes it.
     */
    public static int score;
    /**
     * Bonuses loaded minus bonuses taken; endLevel awards 1000 only once it has reached 0.
     */
    private static int bonusCount;
    /**
     * Set during a frame's hit loop when the descent begun by startJump finds a surface just under
     * the feet; the next frame's jumpPressed block reads it to choose 4 or 1 for bounceCount.
     */
    private static boolean landed;
    /**
     * Line that climbs 4 per frame from 3840; once it passes above the player's head updateCamera
     * kills the player, and type 50 objects below it are switched off.
     */
    public static int risingLineY;
    public static boolean levelComplete;
    /**
     * playerX is the horizontal centre and playerY the bottom edge, so the player's box spans
     * playerX - playerHalfWidth to playerX + playerHalfWidth and playerY - playerHeight to
     * playerY.
     */
    public static int playerX;
    public static int playerY;
    /**
     * 2400 when standing; 1200 in states 2, 4 and 5 and right after a startJump descent lands.
     * Every assignment is followed by recomputing playerHalfHeight so the two stay in step.
     */
    public static int playerHeight;
    private static int playerHalfHeight;
    private static int playerWidth;
    private static int playerHalfWidth;
    /**
     * Pose or phase number reported by getPlayerState: 11 marks death for isAlive, 7 a slide, 6
     * the startJump descent, 9 falling and 8 rising during a jump.
     */
    private static int state;
    /**
     * Horizontal speed added to playerX each frame; update also multiplies it by 11 to lead the
     * camera.
     */
    public static int xVelocity;
    /**
     * Vertical speed; positive moves up because applyVerticalMotion subtracts it from playerY, and
     * gravity is taken off it each frame with a floor of -1100 while falling.
     */
    public static int yVelocity;
    /**
     * True from the landing that fires a requested jump until a later landing clears it; while
     * set, updatePhysics zeroes xVelocity and touchEnemy lets a player who is not falling stun
     * enemies.
     */
    public static boolean jumping;
    /**
     * Set when jump is pressed; the player drops fast and updateJumpState turns the request into a
     * jump at the next landing.
     */
    public static boolean jumpRequested;
    /**
     * Set by duck together with gravity 400; the next landing clears it and makes updateJumpState
     * return false, which breaks a type 6 object underneath.
     */
    public static boolean sliding;
    /**
     * Set when the player lands while ducking; update calls startJump once duck is released, and
     * while it is set updatePhysics ignores new jump and duck presses.
     */
    private static boolean jumpArmed;
    /**
     * Remaining bounces; it also slows walking, since updatePhysics uses 256 >> bounceCount, which
     * gives 32 at 3.
     */
    private static int bounceCount;
    /**
     * Set when a stunned player touches a surface, and cleared when the stun ends.
     */
    public static boolean bouncing;
    /**
     * Frames of stun left after an enemy hurts the player, starting at 60; while nonzero
     * updatePhysics is skipped, xVelocity is zeroed and further enemy contacts are ignored.
     */
    public static int stunTimer;
    /**
     * Frames left during which touchEnemy does not hurt; set to 40 when a stun ends and counted
     * down only while not stunned.
     */
    public static int blinkTimer;
    /**
     * Set by startJump; while it is set at the start of the hit loop, the frame drops the player
     * by 800 unless a surface lies just under the feet.
     */
    private static boolean jumpPressed;
    /**
     * Set when a jumpPressed frame is processed; a diving player whose feet are already below an
     * object's bottom edge, with the head above it, is not snapped onto that object, and the skip
     * clears diving and bounceCount.
     */
    private static boolean diving;
    /**
     * Marks a frame in which a requested jump fired, so later hits in the same frame neither
     * replace its 1100 speed with 800 nor clear jumping; update clears it before each hit loop.
     */
    private static boolean justJumped;
    public static int[] levelStats = new int[6];
    public static boolean enemyStunned = false;
    /**
     * Point halfway between the player and the last enemy that hurt the player or was stunned by
     * it, set by setFocus.
     */
    public static int focusX;
    public static int focusY;
    private static boolean launched = false;
    /**
     * Amount taken off yVelocity each frame: 50 normally, 400 after a jump request, a slide or a
     * stun hit, and 0 for the frame of startJump.
     */
    private static int gravity = 50;
    /**
     * Held keys copied by setInput and read by updatePhysics each frame.
     */
    private static boolean moveLeft = false;
    private static boolean moveRight = false;
    private static boolean jumpHeld = false;
    private static boolean duckHeld = false;
    private static boolean fireHeld = false;
    private static boolean actionHeld = false;
    /**
     * Whether duck was held during the last updatePhysics; a landing while it is set arms a jump
     * instead of bouncing.
     */
    private static boolean wasDucking = false;
    /**
     * Set by each frame with jump held and cleared by each frame without; a jump is requested only
     * when it is already set, so a fresh press takes effect on its second held frame, except right
     * after startLevel, which sets it.
     */
    private static boolean jumpLatch = false;
    /**
     * True while left or right is held; picks state 4 over 5 when a jump starts or is armed.
     */
    private static boolean walking = false;
    /**
     * Left edge of the view in world units, kept in 0..40960; viewTop is the top edge and is not
     * wrapped.
     */
    private static int viewLeft;
    public static int viewTop;
    /**
     * Screen size in world units; the halves are cached because positions are converted relative
     * to the screen centre.
     */
    private static int screenWidth;
    private static int screenHalfWidth;
    private static int screenHeight;
    public static int screenHalfHeight;
    /**
     * Frames since startLevel; saved as the time of a new tower record.
     */
    private static int frameCount;
    /**
     * Horizontal range swept by the exit marker, each bound wrapped into 0..40960, placed by
     * loadLevel around the topmost solid object.
     */
    private static int exitLeftBound = 0;
    private static int exitRightBound = 0;
    /**
     * Current exit marker position; exitY stays 8192 above that object's top.
     */
    public static int exitX = 0;
    public static int exitY = 0;
    private static int exitStep = 0;
    /**
     * Length of the sweep; exitStep is its signed step of 128 and exitProgress how far along the
     * sweep the marker is.
     */
    private static int exitSpan = 0;
    private static int exitProgress = 0;
    public static boolean exitApproached = false;

    /**
     * Drops from the shared visible list any inactive object of types 31 to 33 and any inactive
     * type 13 whose counter has reached 30, then returns the same Vector. Decrementing both i and
     * n after a removal makes the loop look next at the element that slid into the removed slot.
     */
    public static Vector getVisibleObjects() {
        int n = visibleObjects.size();
        for (int i = 0; i < n; i++) {
            int j = ((int[]) visibleObjects.elementAt(i))[0];
            if (objects[j][6] != 0) {
                continue;
            }
            if (objects[j][0] == 13 && objects[j][7] < 30) {
                continue;
            }
            switch (objects[j][0]) {
                case 13: 
                case 31: 
                case 32: 
                case 33: 
                    visibleObjects.removeElementAt(i--);
                    --n;
            }
        }
        return visibleObjects;
    }

    /**
     * Only state 11, set by updateCamera when the rising line passes the player, counts as dead.
     */
    public static boolean isAlive() {
        return state != 11;
    }

    public static boolean isLevelComplete() {
        return levelComplete;
    }

    private PlatformerEngine() {
    }

    /**
     * Fills levelStats: [0] is the level score; [1] is (risingLineY + columnOffset) / 100; [2] is 1000
     * only when every bonus was taken; [5] is their sum; [3] is the total score before the sum is
     * added; [4] is the frame count when [5] beats the stored record, else 0. A score of 125,
     * risingLineY + columnOffset of 5000 and all bonuses taken give 125 + 50 + 1000 = 1175. A false
     * argument only zeroes the stats. Either way score and bonusCount are reset.
     */
    private static void endLevel(boolean complete) {
        levelComplete = complete;
        if (levelComplete) {
            levelStats[0] = score;
            levelStats[1] = (risingLineY + columnOffset) / 100;
            levelStats[2] = bonusCount > 0 ? 0 : 1000;
            levelStats[5] = levelStats[0] + levelStats[1] + levelStats[2];
            levelStats[3] = TreasureTowers.score;
            // A new best for this tower stores the sum with the frame count as its time.
            if (levelStats[5] > TreasureTowers.getTowerScore(levelIndex)) {
                TreasureTowers.setTowerRecord(levelIndex, levelStats[5], frameCount);
                levelStats[4] = frameCount;
            } else {
                levelStats[4] = 0;
            }
            TreasureTowers.score += levelStats[5];
            // Reaching a tower beyond the saved unlock count saves this level index as unlocked.
            if (levelIndex > TreasureTowers.unlockedTowers) {
                TreasureTowers.saveUnlockedTowers(levelIndex);
            }
            TreasureTowers.playSound(7);
        } else {
            for (int i = 0, n = levelStats.length; i < n; i++) {
                levelStats[i] = 0;
            }
        }
        bonusCount = 0;
        score = 0;
    }

    /**
     * Restores standing size and default physics: gravity 50, no bounces, no stun, and no jump,
     * slide or dive flags. The position is set afterwards by loadLevel.
     */
    private static void resetState() {
        playerHeight = 2400;
        playerHalfHeight = playerHeight >> 1;
        playerWidth = 950;
        playerHalfWidth = playerWidth >> 1;
        state = 0;
        yVelocity = 0;
        jumping = false;
        jumpRequested = false;
        sliding = false;
        jumpArmed = false;
        bounceCount = 0;
        stunTimer = 0;
        gravity = 50;
        jumpPressed = false;
        blinkTimer = 0;
        justJumped = false;
        bouncing = false;
        diving = false;
    }

    /**
     * Reads level number level from the towers.bin resource: a count byte, then for each level an
     * unsigned-short length followed by that level's data. The records become the objects table,
     * objects tied to a switch id take that switch's starting state, and the exit sweep is placed
     * above the topmost object. A level number above the count returns before anything changes;
     * any read error ends the load silently with the arrays filled as far as they got.
     */
    private static void loadLevel(int level) {
        int topmostY = 0;
        int topmostIndex = 0;
        Stack stack = new Stack();
        // Starting state of each switch id, -1 until that id's switch record has been read.
        int[] triggerStates = new int[25];
        for (int i = 0; i < 25; i++) {
            triggerStates[i] = -1;
        }
        try {
            DataInputStream stream = TreasureTowers.openResource("/towers.bin");
            if (level > stream.readUnsignedByte()) {
                return;
            }
            // Earlier levels are skipped by their stored lengths; this level's own length, read
            // next, is not needed.
            for (int i = 1; i < level; i++) {
                stream.skip(stream.readUnsignedShort());
            }
            stream.readUnsignedShort();
            // The height comes in file units of 512 world units, so 80 gives 40960.
            int towerHeight = stream.readUnsignedShort() << 2 << 7;
            // Rounds up past the next multiple of M = MenuCanvas.alphaMax << 3 and adds a whole M
            // when already aligned: with M = 800, heights 2000 and 1600 both give 2400.
            columnOffset = towerHeight + ((MenuCanvas.alphaMax << 3) - towerHeight % (MenuCanvas.alphaMax << 3));
            // The stored count includes the player start record, which case 21 reads without
            // taking a slot.
            int count = stream.readUnsignedShort() - 1;
            objects = new int[count][];
            for (int i = 0; i < count; i++) {
                // Bit 7 selects the sized record form, bit 6 says an id byte follows, and the low
                // 6 bits give the file type.
                int flags = stream.readUnsignedByte();
                int largeFlag = flags & 128;
                int idFlag = flags & 64;
                int type = flags & 63;
                int id = idFlag == 64 ? stream.readUnsignedByte() : 0;
                int x;
                int y;
                int w;
                int h;
                // Compact records hold only x and y as unsigned shorts times 128. The sized form,
                // always used for file types 27 and 28, packs x and w as bytes times 2048 and y
                // and h as times 512, so a w byte of 2 and an h byte of 4 give 4096 by 2048.
                if (largeFlag != 128 && type != 27 && type != 28) {
                    x = stream.readUnsignedShort() << 7;
                    y = (stream.readUnsignedShort() << 7) - columnOffset;
                    w = 0;
                    h = 0;
                } else {
                    x = stream.readUnsignedByte() << 4 << 7;
                    y = (stream.readUnsignedShort() << 2 << 7) - columnOffset;
                    w = stream.readUnsignedByte() << 4 << 7;
                    h = stream.readUnsignedByte() << 2 << 7;
                }
                // Tracks the highest object, the smallest y, among file types below 21 to place
                // the exit; because topmostY starts at 0 only negative y qualifies, and if none
                // does topmostIndex stays 0.
                if (y < topmostY && type < 21) {
                    topmostY = y;
                    topmostIndex = i;
                }
                int length;
                // Array length per file type: the 8 base fields plus room for type-specific data.
                switch (type) {
                    case 2:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        length = 9;
                        break;
                    case 4:
                    case 5:
                        length = 11;
                        break;
                    case 24:
                    case 25:
                        length = 16;
                        break;
                    case 26:
                        length = 14;
                        break;
                    default:
                        length = 8;
                }
                int[] obj = new int[length];
                obj[3] = w;
                obj[4] = h;
                // Objects start active; the cases below override [6] and [7] where needed.
                obj[6] = 1;
                obj[5] = id;
                obj[1] = x;
                obj[2] = y;
                obj[7] = 0;
                switch (type) {
                    // Picks a runtime type from the size: a 2048 square becomes one of types 1 to
                    // 4 at random through 1 + randomInt(3), other listed sizes map to 14 to 18,
                    // and unlisted heights keep type 1.
                    case 1: 
                        switch (h) {
                            case 2048:
                                if (w == 2048) {
                                    obj[0] = 1 + randomInt(3);
                                } else if (w == 4096) {
                                    obj[0] = 14;
                                } else {
                                    obj[0] = 15;
                                }
                                break;
                            case 4096:
                                if (w == 2048) {
                                    obj[0] = 16;
                                } else {
                                    obj[0] = 18;
                                }
                                break;
                            case 6144:
                                obj[0] = 17;
                                break;
                            default:
                                obj[0] = 1;
                        }
                        // Objects tied to a trigger not read yet are resolved after the loop
                        if (id == 0) {
                            obj[6] = 1;
                        } else if (triggerStates[id] == -1) {
                            stack.push(new Integer(i));
                        } else {
                            obj[6] = triggerStates[id];
                        }
                        // A block starts fully shown with [7] = 100 when active and at 0 when not.
                        // Blocks pushed on the stack still have [6] = 1 at this point, so they get
                        // 100 even if their switch starts off, and updateVisibleObjects then
                        // counts it down.
                        obj[7] = obj[6] * 100;
                        break;
                    // Runtime type by width: 2048 gives 5, 4096 gives 19, any other width 20; [8]
                    // = 1 presets the side-push latch that updatePhysics reads.
                    case 2: 
                        if (w == 2048) {
                            obj[0] = 5;
                        } else if (w == 4096) {
                            obj[0] = 19;
                        } else {
                            obj[0] = 20;
                        }
                        obj[8] = 1;
                        break;
                    case 3: 
                        obj[0] = 6;
                        break;
                    // A platform of fixed size 4096 by 2048 moving inside the record's box, along
                    // y when the box is taller than wide ([7] = 0), else along x ([7] = 1). [8]
                    // and [9] bound its top or left edge so it stays inside, and speed [10] = 128
                    // starts it at [8] heading for [9]; with y = 0 and h = 8192 it ranges from 0
                    // to 6144.
                    case 4: 
                        obj[0] = 11;
                        obj[3] = 4096;
                        obj[4] = 2048;
                        if (id == 0) {
                            obj[6] = 1;
                        } else if (triggerStates[id] == -1) {
                            stack.push(new Integer(i));
                        } else {
                            obj[6] = triggerStates[id];
                        }
                        if (w < h) {
                            obj[7] = 0;
                            obj[8] = y;
                            obj[9] = obj[8] + (h - obj[4]);
                            obj[2] = obj[8];
                            obj[10] = 128;
                        } else {
                            obj[7] = 1;
                            obj[8] = x;
                            obj[9] = obj[8] + (w - obj[3]);
                            obj[1] = obj[8];
                            obj[10] = 128;
                        }
                        break;
                    // The same platform as file type 4, but starting at [9] with speed -128.
                    case 5: 
                        obj[0] = 11;
                        obj[3] = 4096;
                        obj[4] = 2048;
                        if (id == 0) {
                            obj[6] = 1;
                        } else if (triggerStates[id] == -1) {
                            stack.push(new Integer(i));
                        } else {
                            obj[6] = triggerStates[id];
                        }
                        if (w < h) {
                            obj[7] = 0;
                            obj[8] = y;
                            obj[9] = obj[8] + (h - obj[4]);
                            obj[2] = obj[9];
                            obj[10] = -128;
                        } else {
                            obj[7] = 1;
                            obj[8] = x;
                            obj[9] = obj[8] + (w - obj[3]);
                            obj[1] = obj[9];
                            obj[10] = -128;
                        }
                        break;
                    case 7: 
                        obj[0] = 7;
                        break;
                    // A switch: file type 8 starts on and 9 off, and the state is recorded under
                    // its id so objects with that id pick it up, directly when read later and
                    // through the stack when read earlier.
                    case 8: 
                    case 9: 
                        obj[0] = 8;
                        if (type == 8) {
                            obj[6] = 1;
                            triggerStates[id] = 1;
                        } else {
                            obj[6] = 0;
                            triggerStates[id] = 0;
                        }
                        obj[7] = 0;
                        break;
                    // Cycling objects sharing one 128-frame cycle, staggered by [7] offsets of 0,
                    // 32, 64 and 96; the runtime type follows the width as for file type 2, and
                    // file type 14 also sets [8] = 1.
                    case 11: 
                    case 12: 
                    case 13: 
                    case 14: 
                        if (w == 2048) {
                            obj[0] = 12;
                        } else if (w == 4096) {
                            obj[0] = 26;
                        } else {
                            obj[0] = 27;
                        }
                        if (type == 11) {
                            obj[7] = 0;
                            obj[6] = 0;
                        } else if (type == 12) {
                            obj[7] = 32;
                            obj[6] = 1;
                        } else if (type == 13) {
                            obj[7] = 64;
                            obj[6] = 1;
                        } else {
                            obj[7] = 96;
                            obj[6] = 1;
                            obj[8] = 1;
                        }
                        break;
                    // Collectibles are 640 squares positioned by their centre, and each one raises
                    // bonusCount.
                    case 20: 
                    case 22: 
                    case 23: 
                        bonusCount++;
                        if (type == 22) {
                            obj[0] = 31;
                        } else if (type == 23) {
                            obj[0] = 32;
                        } else if (type == 20) {
                            obj[0] = 33;
                        }
                        obj[3] = 640;
                        obj[4] = 640;
                        break;
                    case 21: 
                        // Player start position, takes no object slot
                        playerX = x;
                        playerY = y;
                        i--;
                        continue;
                    // Becomes the roaming type 28: a 1536 square positioned by its centre, in mode
                    // [8] = 0 with direction ([10], [11]) = (0, -1), home position [12], [13],
                    // step counter [14], and [15] = 1 as the mode to resume after a stun.
                    case 24: 
                        obj[0] = 28;
                        obj[3] = 1536;
                        obj[4] = 1536;
                        obj[6] = 1;
                        obj[5] = id;
                        obj[1] = x;
                        obj[2] = y;
                        obj[8] = 0;
                        obj[9] = 0;
                        obj[10] = 0;
                        obj[11] = -1;
                        obj[12] = obj[1];
                        obj[13] = obj[2];
                        obj[14] = 0;
                        obj[15] = 1;
                        break;
                    // Becomes the walking type 29, positioned by its bottom centre and facing left
                    // or right at random, since randomInt(1) is 0 or 1.
                    case 25: 
                        obj[0] = 29;
                        obj[3] = 768;
                        obj[4] = 1280;
                        obj[6] = 1;
                        obj[5] = id;
                        obj[1] = x;
                        obj[2] = y;
                        obj[8] = 0;
                        obj[9] = 0;
                        obj[10] = randomInt(1) == 0 ? -1 : 1;
                        obj[11] = 0;
                        obj[12] = 0;
                        obj[13] = 0;
                        obj[14] = 0;
                        obj[15] = 0;
                        break;
                    // Becomes the surface-following type 30 with direction ([10], [11]) = (1, 0)
                    // and previous direction ([12], [13]) = (0, -1).
                    case 26: 
                        obj[0] = 30;
                        obj[3] = 768;
                        obj[4] = 768;
                        obj[6] = 1;
                        obj[5] = id;
                        obj[1] = x;
                        obj[2] = y;
                        obj[8] = 0;
                        obj[9] = 0;
                        obj[10] = 1;
                        obj[11] = 0;
                        obj[12] = 0;
                        obj[13] = -1;
                        break;
                    // Scenery chosen by height; an unlisted height picks one of three types at
                    // random.
                    case 27: 
                        switch (h) {
                            case 4096:
                                obj[0] = 52;
                                break;
                            case 6144:
                                obj[0] = 53;
                                break;
                            case 10240:
                                obj[0] = 54;
                                break;
                            default:
                                obj[0] = 52 + randomInt(2);
                        }
                        break;
                    case 28: 
                        switch (h) {
                            case 4096:
                                obj[0] = 55;
                                break;
                            case 6144:
                                obj[0] = 56;
                                break;
                            case 10240:
                                obj[0] = 57;
                                break;
                            default:
                                obj[0] = 55 + randomInt(2);
                        }
                        break;
                    // The remaining file types become fixed-size scenery of types 50 to 62, which
                    // every collision loop skips because their type is 50 or more.
                    case 29: 
                        obj[0] = 51;
                        obj[3] = 2048;
                        obj[4] = 4096;
                        break;
                    case 30: 
                        obj[0] = 62;
                        obj[3] = 2048;
                        obj[4] = 2048;
                        break;
                    case 31: 
                        obj[0] = 50;
                        obj[3] = 6144;
                        obj[4] = 6144;
                        break;
                    case 32: 
                        obj[0] = 58;
                        obj[3] = 2048;
                        obj[4] = 2048;
                        break;
                    case 33: 
                        obj[0] = 59;
                        obj[3] = 2048;
                        obj[4] = 2048;
                        break;
                    case 34: 
                        obj[0] = 60;
                        obj[3] = 2048;
                        obj[4] = 2048;
                        break;
                    case 35: 
                        obj[0] = 61;
                        obj[3] = 2048;
                        obj[4] = 2048;
                        break;
                }
                objects[i] = obj;
            }
            // Objects read before their switch now take its starting state; an id with no switch
            // record leaves [6] at -1.
            while (!stack.isEmpty()) {
                int j = ((Integer) stack.pop()).intValue();
                objects[j][6] = triggerStates[objects[j][5]];
            }
            // The exit sweep spans the topmost object widened by 4096 on each side, with each
            // bound wrapped into 0..40960.
            exitLeftBound = objects[topmostIndex][1] - 4096;
            if (exitLeftBound < 0) {
                exitLeftBound += 40960;
            }
            exitRightBound = objects[topmostIndex][1] + objects[topmostIndex][3] + 4096;
            if (exitRightBound > 40960) {
                exitRightBound -= 40960;
            }
            exitX = exitLeftBound;
            exitY = objects[topmostIndex][2] - 8192;
            exitStep = 128;
            // Measures the sweep across the wrap: object x 1024 and width 2048 give bounds 37888
            // and 7168, so the span is 7168 + 40960 - 37888 = 10240.
            exitSpan = (exitRightBound - exitLeftBound < 0 ? exitRightBound + 40960 : exitRightBound) - exitLeftBound;
            exitProgress = 0;
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Advances one frame. Objects are ticked and the visible list rebuilt before any collision,
     * horizontal movement runs before vertical motion, and the hit loop then settles playerY
     * against visible objects using the velocity from before the hits. Camera scroll, the rising
     * line and the exit test come last so they see the final position.
     */
    public static void update() {
        int i;
        frameCount++;
        // These states use the short 1200 box.
        if (state == 4 || state == 5 || state == 2) {
            playerHeight = 1200;
            playerHalfHeight = playerHeight >> 1;
        }
        // Sweeps the exit marker 128 per frame from exitLeftBound to exitLeftBound + exitSpan and
        // back; a span of 10240 takes 80 frames each way.
        if (exitStep > 0) {
            if (exitProgress < exitSpan) {
                exitX += exitStep;
                exitProgress += exitStep;
            } else {
                exitStep = -128;
            }
        } else if (exitProgress > 0) {
            exitX += exitStep;
            exitProgress += exitStep;
        } else {
            exitStep = 128;
        }
        updateVisibleObjects();
        // A stunned player gets no input and no horizontal motion.
        if (stunTimer == 0) {
            if (blinkTimer > 0) {
                --blinkTimer;
            }
            updatePhysics();
        } else {
            xVelocity = 0;
        }
        // The descent left by the previous frame's startJump becomes state 6 with gravity back at
        // 50, with four bounces if it had found a surface and one otherwise; the full 2400 box
        // returns and diving is set.
        if (jumpPressed) {
            jumpPressed = false;
            gravity = 50;
            if (landed) {
                state = 6;
                bounceCount = 4;
            } else {
                state = 6;
                bounceCount = 1;
            }
            playerHeight = 2400;
            playerHalfHeight = playerHeight >> 1;
            diving = true;
        } else if (stunTimer == 0 && !wasDucking && jumpArmed && state != 6 && bounceCount <= 0) {
            startJump();
        } else if (jumpArmed && stunTimer == 0 && bounceCount <= 0) {
            state = walking ? 4 : 5;
            gravity = 50;
        }
        // When the stun ends the player is relaunched and blinks for 40 frames, during which
        // touchEnemy does no harm.
        if (stunTimer > 0) {
            if (--stunTimer == 0) {
                jumpArmed = true;
                jumpRequested = false;
                startJump();
                blinkTimer = 40;
                bouncing = false;
            }
        }
        // Moves the player vertically before the hit loop; velocityBeforeHits keeps that
        // direction, since the hits below may rewrite yVelocity.
        applyVerticalMotion();
        int velocityBeforeHits = yVelocity;
        int newPlayerY = playerY;
        // Each hit proposes newPlayerY, and finalPlayerY keeps the highest proposal while falling
        // and the lowest while rising: falling onto tops at 5000 and 4800 ends at 4799.
        int finalPlayerY = playerY;
        justJumped = false;
        boolean jumpPressedAtStart = jumpPressed;
        landed = false;
        // At most one type 6 object is handled per frame.
        int breakableHandled = 0;
        // Lets updateVerticalSpeed run once per frame, or again only once bounceCount has reached
        // 0.
        boolean verticalSpeedUpdated = false;
        for (int listIndex = 0; listIndex < visibleObjects.size(); listIndex++) {
            int index = ((int[]) visibleObjects.elementAt(listIndex))[0];
            // Types 50 and up are scenery and never collide.
            if (objects[index][0] >= 50) {
                continue;
            }
            // During a descent, looks for an object of types 1 to 27 whose top, raised by 1 and
            // also by the step of a vertical platform moving down, touches the feet from below. A
            // type 8 switch found this way toggles its trigger once.
            if (!landed && jumpPressedAtStart && playerY < objects[index][2] && objects[index][0] >= 1 && objects[index][0] <= 27 && overlapsPlayer(objects[index][1], objects[index][2] - 1 - (objects[index][0] == 11 && objects[index][7] == 0 && objects[index][10] > 0 ? objects[index][6] * objects[index][10] : 0), objects[index][3], objects[index][4])) {
                landed = true;
                if (objects[index][0] == 8 && objects[index][7] == 0) {
                    TreasureTowers.playSound(8);
                    toggleTrigger(objects[index][5]);
                    objects[index][7] = 1;
                }
            }
            // Enemy boxes: type 28 is centred on its position, type 29 rises from its bottom
            // centre, and type 30 is centred but shifted 384 along ([11], -[10]). Contacts count
            // only while the player is not stunned.
            if (objects[index][0] == 28) {
                if (stunTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4])) {
                    touchEnemy(index);
                }
            } else if (objects[index][0] == 29) {
                if (stunTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - objects[index][4], objects[index][3], objects[index][4])) {
                    touchEnemy(index);
                }
            } else if (objects[index][0] == 30) {
                if (stunTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1) + (objects[index][11] * 3 << 7), objects[index][2] - (objects[index][4] >> 1) - (objects[index][10] * 3 << 7), objects[index][3], objects[index][4])) {
                    touchEnemy(index);
                }
            } else if (objects[index][0] == 31 || objects[index][0] == 32 || objects[index][0] == 33) {
                // A bonus is taken once: [6] goes to 0, so later overlaps skip it and
                // getVisibleObjects drops it.
                if (overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4]) && objects[index][6] == 1) {
                    TreasureTowers.playSound(9);
                    objects[index][6] = 0;
                    --bonusCount;
                    if (objects[index][0] == 31) {
                        score += 10;
                    } else if (objects[index][0] == 32) {
                        score += 100;
                    } else {
                        score += 25;
                    }
                }
            } else if (objects[index][0] == 11) {
                // Vertical platform: its box is stretched by this frame's step [6] * [10], so that
                // when moving down it still covers where it was before movePlatform moved it.
                if (objects[index][7] == 0) {
                    if (overlapsPlayer(objects[index][1], objects[index][2] - objects[index][6] * objects[index][10], objects[index][3], objects[index][4] + objects[index][6] * objects[index][10])) {
                        if (velocityBeforeHits < 0) {
                            // A diving player whose feet are already past the bottom edge is let
                            // through, and the skip ends the dive.
                            if (diving && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
                                bounceCount = 0;
                                diving = false;
                                continue;
                            }
                            // Lands one unit above the top; on a platform moving up, one step
                            // higher still, so the player rides along.
                            newPlayerY = objects[index][10] > 0 ? objects[index][2] - 1 : objects[index][2] - 1 + objects[index][6] * objects[index][10];
                            // A stunned player registers only its first bounce; otherwise the
                            // landing sets the rebound speed and may fire a requested jump.
                            if (stunTimer > 0) {
                                if (!bouncing) {
                                    bouncing = true;
                                    yVelocity = 0;
                                }
                            } else {
                                if (!verticalSpeedUpdated || verticalSpeedUpdated && bounceCount == 0) {
                                    updateVerticalSpeed();
                                    verticalSpeedUpdated = true;
                                }
                                updateJumpState();
                            }
                        } else if (jumpPressed) {
                            // A hit while rising during a descent only ends the descent.
                            jumpPressed = false;
                        } else {
                            // Head bump: stop and place the head just below the platform, allowing
                            // for its step when it moves down.
                            yVelocity = 0;
                            if (objects[index][10] < 0) {
                                newPlayerY = objects[index][2] + objects[index][4] + playerHeight + 1;
                            } else {
                                newPlayerY = objects[index][2] + objects[index][4] + playerHeight + objects[index][6] * objects[index][10] + 1;
                            }
                        }
                    }
                } else if (objects[index][7] == 1) {
                    // Horizontal platform: the same landing and head-bump rules with its plain
                    // box.
                    if (overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
                        if (velocityBeforeHits < 0) {
                            if (diving && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
                                bounceCount = 0;
                                diving = false;
                                continue;
                            }
                            newPlayerY = objects[index][2] - 1;
                            if (stunTimer > 0) {
                                if (!bouncing) {
                                    bouncing = true;
                                    yVelocity = 0;
                                }
                            } else {
                                if (!verticalSpeedUpdated || verticalSpeedUpdated && bounceCount == 0) {
                                    updateVerticalSpeed();
                                    verticalSpeedUpdated = true;
                                }
                                updateJumpState();
                            }
                        } else if (jumpPressed) {
                            jumpPressed = false;
                        } else {
                            yVelocity = 0;
                            newPlayerY = objects[index][2] + objects[index][4] + playerHeight + 1;
                        }
                    } else if (!jumpPressedAtStart && objects[index][6] != 0 && overlapsPlayer(objects[index][1] + objects[index][10], objects[index][2], objects[index][3], objects[index][4])) {
                        xVelocity += objects[index][10];
                        playerX += objects[index][10];
                    }
                }
                if (velocityBeforeHits < 0) {
                    finalPlayerY = newPlayerY < finalPlayerY ? newPlayerY : finalPlayerY;
                } else {
                    finalPlayerY = newPlayerY > finalPlayerY ? newPlayerY : finalPlayerY;
                }
            } else if (overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
                switch (objects[index][0]) {
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 12: 
                    case 14: 
                    case 15: 
                    case 16: 
                    case 17: 
                    case 18: 
                    case 26: 
                    case 27: 
                        // Solid only while active, with the same landing, dive-skip and head-bump
                        // rules as the platforms.
                        if (objects[index][6] == 1) {
                            if (velocityBeforeHits < 0) {
                                if (diving && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
                                    bounceCount = 0;
                                    diving = false;
                                    continue;
                                }
                                newPlayerY = objects[index][2] - 1;
                                if (stunTimer > 0) {
                                    if (!bouncing) {
                                        bouncing = true;
                                        yVelocity = 0;
                                    }
                                } else {
                                    if (!verticalSpeedUpdated || verticalSpeedUpdated && bounceCount == 0) {
                                        updateVerticalSpeed();
                                        verticalSpeedUpdated = true;
                                    }
                                    updateJumpState();
                                }
                            } else if (jumpPressed) {
                                jumpPressed = false;
                            } else {
                                yVelocity = 0;
                                newPlayerY = objects[index][2] + objects[index][4] + playerHeight + 1;
                            }
                        }
                        break;
                    case 5: 
                    case 19: 
                    case 20: 
                        // Crumbling: landing on it switches it off and sets [7] = 100;
                        // updateVisibleObjects counts that down while the player is off it and
                        // switches it back on at 0. A stunned player bounces off at 300.
                        if (objects[index][6] == 1) {
                            if (velocityBeforeHits < 0) {
                                if (diving && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
                                    bounceCount = 0;
                                    diving = false;
                                    continue;
                                }
                                TreasureTowers.playSound(1);
                                newPlayerY = objects[index][2] - 1;
                                objects[index][6] = 0;
                                objects[index][7] = 100;
                                if (stunTimer > 0) {
                                    yVelocity = 300;
                                } else if (!verticalSpeedUpdated || verticalSpeedUpdated && bounceCount == 0) {
                                    updateVerticalSpeed();
                                    verticalSpeedUpdated = true;
                                }
                                // State 3 loses any remaining bounce and the armed jump.
                                if (state == 3) {
                                    bounceCount = 0;
                                    jumpArmed = false;
                                }
                                updateJumpState();
                            } else if (jumpPressed) {
                                jumpPressed = false;
                            } else {
                                yVelocity = 0;
                                newPlayerY = objects[index][2] + objects[index][4] + playerHeight + 1;
                            }
                        }
                        break;
                    case 6: 
                        // Breaks into type 13 when the landing ends a slide, where updateJumpState
                        // returns false, or when hit from below during a jump.
                        if (breakableHandled == 0 && objects[index][6] == 1) {
                            if (velocityBeforeHits < 0) {
                                if (diving && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
                                    bounceCount = 0;
                                    diving = false;
                                    continue;
                                }
                                newPlayerY = objects[index][2] - 1;
                                if (stunTimer > 0) {
                                    if (!bouncing) {
                                        bouncing = true;
                                        yVelocity = 0;
                                    }
                                } else if (!verticalSpeedUpdated || verticalSpeedUpdated && bounceCount == 0) {
                                    updateVerticalSpeed();
                                    verticalSpeedUpdated = true;
                                }
                                if (state == 3) {
                                    bounceCount = 0;
                                    jumpArmed = false;
                                }
                                if (!updateJumpState()) {
                                    TreasureTowers.playSound(0);
                                    objects[index][6] = 0;
                                    objects[index][0] = 13;
                                }
                            } else if (jumpPressed) {
                                jumpPressed = false;
                            } else {
                                yVelocity = 0;
                                newPlayerY = objects[index][2] + objects[index][4] + playerHeight + 1;
                                if (jumping) {
                                    TreasureTowers.playSound(0);
                                    objects[index][6] = 0;
                                    objects[index][0] = 13;
                                }
                            }
                            breakableHandled = 1;
                        }
                        break;
                    // Always solid; a landing while not stunned cancels bounces and sends the
                    // player up at 1100 in state 1, with [7] = 24 as the object's countdown.
                    case 7: 
                        if (velocityBeforeHits < 0) {
                            if (diving && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
                                bounceCount = 0;
                                diving = false;
                                continue;
                            }
                            newPlayerY = objects[index][2] - 1;
                            if (stunTimer > 0) {
                                if (!bouncing) {
                                    bouncing = true;
                                    yVelocity = 0;
                                }
                            } else {
                                TreasureTowers.playSound(6);
                                if (!verticalSpeedUpdated || verticalSpeedUpdated && bounceCount == 0) {
                                    updateVerticalSpeed();
                                    verticalSpeedUpdated = true;
                                }
                                if (bounceCount > 0) {
                                    bounceCount = 0;
                                }
                                jumpArmed = false;
                                state = 1;
                                yVelocity = 1100;
                                objects[index][7] = 24;
                            }
                            // launched stays set until the next landing's updateVerticalSpeed
                            // clears it. Meanwhile applyVerticalMotion leaves the state alone and
                            // a slide keeps the current speed.
                            launched = true;
                            updateJumpState();
                        } else if (jumpPressed) {
                            jumpPressed = false;
                        } else {
                            yVelocity = 0;
                            newPlayerY = objects[index][2] + objects[index][4] + playerHeight + 1;
                        }
                        break;
                    // Solid from every side; the first frame of contact toggles its trigger, and
                    // [7] blocks repeats until a frame without overlap resets it.
                    case 8: 
                        if (velocityBeforeHits < 0) {
                            if (diving && playerY - playerHeight < objects[index][2] + objects[index][4] && playerY > objects[index][2] + objects[index][4]) {
                                bounceCount = 0;
                                diving = false;
                                continue;
                            }
                            newPlayerY = objects[index][2] - 1;
                            if (stunTimer > 0) {
                                if (!bouncing) {
                                    bouncing = true;
                                    yVelocity = 0;
                                }
                            } else {
                                if (!verticalSpeedUpdated || verticalSpeedUpdated && bounceCount == 0) {
                                    updateVerticalSpeed();
                                    verticalSpeedUpdated = true;
                                }
                                updateJumpState();
                            }
                        } else if (jumpPressed) {
                            jumpPressed = false;
                        } else {
                            yVelocity = 0;
                            newPlayerY = objects[index][2] + objects[index][4] + playerHeight + 1;
                        }
                        if (objects[index][7] == 0) {
                            TreasureTowers.playSound(8);
                            toggleTrigger(objects[index][5]);
                            objects[index][7] = 1;
                        }
                }
                if (velocityBeforeHits < 0) {
                    finalPlayerY = newPlayerY < finalPlayerY ? newPlayerY : finalPlayerY;
                } else {
                    finalPlayerY = newPlayerY > finalPlayerY ? newPlayerY : finalPlayerY;
                }
            } else if (objects[index][0] == 8) {
                objects[index][7] = 0;
            }
        }
        // End of a descent frame: with no surface found the descent goes on and the player drops
        // 800; with one, the hit results are discarded, the player stays put and shrinks to the
        // 1200 box.
        if (jumpPressedAtStart) {
            if (!landed) {
                jumpPressed = true;
                finalPlayerY += 800;
            } else {
                finalPlayerY = playerY;
                playerHeight = 1200;
                playerHalfHeight = playerHeight >> 1;
            }
        } else {
            jumpPressed = false;
        }
        playerY = finalPlayerY;
        // Horizontal coordinates wrap around the tower at 40960
        int targetX = playerX + xVelocity * 11;
        // i is first the wrapped view centre, then the shortest wrapped distance to a target 11
        // frames of motion ahead, of which one eighth is applied. Centre 40000 and target 960
        // differ by -39040, wrapped to 1920, so the view moves 240.
        if ((i = viewLeft + screenHalfWidth) < 0) {
            i += 40960;
        } else if (i > 40960) {
            i -= 40960;
        }
        if ((i = targetX - i) < -20480) {
            i += 40960;
        } else if (i > 20480) {
            i -= 40960;
        }
        viewLeft += i >> 3;
        if (viewLeft < 0) {
            viewLeft += 40960;
        } else if (viewLeft > 40960) {
            viewLeft -= 40960;
        }
        // Vertically the view only moves to keep the whole player box on screen.
        if (playerY - playerHeight < viewTop) {
            viewTop = playerY - playerHeight;
        } else if (playerY > viewTop + screenHeight) {
            viewTop += playerY - (viewTop + screenHeight);
        }
        // Runs after the scroll so the rising line can pull the view up further.
        updateCamera();
        // Exit check while falling above exitY. The feet must first cross the strip 2048 to 2304
        // above exitY, then touch the 1024-high box right above exitY. Moving up in between
        // clears exitApproached.
        if (playerY < exitY && yVelocity < 0) {
            if (overlaps(playerX - playerHalfWidth, playerY - 256, playerWidth, 256, exitX - 1024, exitY - 2048 - 256, 3072, 256)) {
                exitApproached = true;
            }
            if (exitApproached && overlaps(playerX - playerHalfWidth, playerY - 256, playerWidth, 256, exitX - 1024, exitY - 1024, 3072, 1024)) {
                endLevel(true);
            }
        }
        if (yVelocity > 0) {
            exitApproached = false;
        }
    }

    /**
     * The rising line risingLineY moves up 4 per frame. The view is pulled up so the line never shows
     * higher than screenHalfHeight + 128 below viewTop. Once the line is above the player's head,
     * the player dies in state 11.
     */
    private static void updateCamera() {
        risingLineY -= 4;
        if (risingLineY < viewTop + screenHalfHeight + 128) {
            viewTop = risingLineY - screenHalfHeight - 128;
        }
        if (risingLineY < playerY - playerHeight) {
            TreasureTowers.playSound(2);
            jumping = false;
            jumpRequested = false;
            sliding = false;
            state = 11;
        }
    }

    /**
     * Flips the active flag of each object carrying this id, from index 1 on. For block types 1 to
     * 4 and 14 to 17 the fade restarts from the opposite end: switching on sets [7] = 1, which
     * updateVisibleObjects raises to 100 over 99 frames, and switching off sets 99, counted down
     * to 0.
     */
    private static void toggleTrigger(int id) {
        for (int i = 1; i < objects.length; i++) {
            if (id != objects[i][5]) {
                continue;
            }
            objects[i][6] = objects[i][6] == 1 ? 0 : 1;
            switch (objects[i][0]) {
                case 17: 
                case 16: 
                case 15: 
                case 14: 
                case 4: 
                case 3: 
                case 2: 
                case 1: 
                    objects[i][7] = objects[i][6] == 1 ? 1 : 99;
                    break;
            }
        }
    }

    /**
     * Decides who loses a contact with enemy i. Type 30 always hurts; the others hurt unless the
     * player is in a jump and not falling, or sliding, and an enemy already stunned does nothing.
     * Otherwise a type 28 or 29 not yet stunned is stunned for 200 frames and the player's
     * vertical speed is cut to 0.
     */
    private static void touchEnemy(int i) {
        if (objects[i][0] == 30 || (!jumping || yVelocity < 0) && !sliding && objects[i][9] == 0) {
            // Hurting is suppressed while blinking; a hit sets state 2, 60 frames of stun and
            // gravity 400, with yVelocity -1 so the falling branch of applyVerticalMotion runs
            // next.
            if (blinkTimer == 0) {
                TreasureTowers.playSound(3);
                state = 2;
                stunTimer = 60;
                gravity = 400;
                yVelocity = -1;
                jumping = false;
                jumpRequested = false;
                setFocus(objects[i][1], objects[i][2]);
            }
        } else if (objects[i][9] == 0) {
            if (objects[i][0] == 28) {
                // Remembers the mode to resume after the stun: type 28 keeps a pause mode 3, 4 or
                // 5 and otherwise resumes moving in mode 1; type 29 keeps its turning mode 2, else
                // walks in mode 0.
                objects[i][15] = objects[i][8] == 3 || objects[i][8] == 4 || objects[i][8] == 5 ? objects[i][8] : 1;
                objects[i][8] = 2;
                objects[i][9] = 200;
            } else if (objects[i][0] == 29) {
                objects[i][15] = objects[i][8] == 2 ? objects[i][8] : 0;
                objects[i][8] = 1;
                objects[i][9] = 200;
            }
            // enemyStunned stays set until the enemy's stun timer runs out.
            enemyStunned = true;
            setFocus(objects[i][1], objects[i][2]);
            yVelocity = 0;
        }
    }

    /**
     * Sets the focus to the midpoint between the player and the given point, because the shift
     * applies to the difference. A player at 1000 and a point at 3000 give 2000.
     */
    private static void setFocus(int x, int y) {
        focusX = playerX - (playerX - x >> 1);
        focusY = playerY - (playerY - y >> 1);
    }

    /**
     * Called on each landing. A landing that ends a slide restores gravity 50, turns state 7 into
     * 0 and returns false; otherwise a pending jump request fires at 1100, or a jump from an
     * earlier frame ends, and it returns true.
     */
    private static boolean updateJumpState() {
        if (sliding) {
            sliding = false;
            gravity = 50;
            if (state == 7) {
                state = 0;
            }
            return false;
        }
        if (jumpRequested) {
            jumping = true;
            jumpRequested = false;
            yVelocity = 1100;
            gravity = 50;
            justJumped = true;
        } else if (jumping && !justJumped) {
            jumping = false;
        }
        return true;
    }

    /**
     * Sets the rebound speed for a landing. In state 6 each landing uses up one of the descent's
     * bounces, switching to state 1 at 3; the bounces after that run at 800/3, 800/2 and 800/1,
     * that is 266, 400 and 800, and the last one disarms. A plain landing rebounds at 800 unless a
     * jump fired this frame or a launch is keeping 1100.
     */
    private static void updateVerticalSpeed() {
        if (!wasDucking) {
            if (state == 6) {
                --bounceCount;
                if (bounceCount <= 3) {
                    state = 1;
                }
            } else if (bounceCount <= 3 && bounceCount > 0) {
                yVelocity = 800 / bounceCount--;
                if (bounceCount == 0) {
                    jumpArmed = false;
                }
            } else if (!justJumped && (!launched || yVelocity != 1100)) {
                yVelocity = 800;
            }
        } else if (!jumpArmed) {
            yVelocity = 0;
            jumpArmed = true;
        } else {
            bounceCount = 0;
        }
        // The first landing after a launch ends it and restores the full box.
        if (launched) {
            jumpArmed = launched = false;
            playerHeight = 2400;
            playerHalfHeight = playerHeight >> 1;
        }
    }

    /**
     * Steps an active type 11 platform by [10] along x when [7] = 1 or along y when [7] = 0, and
     * reverses the speed once the position reaches or leaves [8]..[9]. With bounds 0 and 6144 and
     * speed 128 it turns after 48 frames; inactive platforms stay put.
     */
    private static void movePlatform(int i) {
        if (objects[i][6] != 0) {
            if (objects[i][7] == 1) {
                objects[i][1] += objects[i][10];
                if (objects[i][1] > objects[i][8] && objects[i][1] < objects[i][9]) {
                    return;
                }
            } else if (objects[i][7] == 0) {
                objects[i][2] += objects[i][10];
                if (objects[i][2] > objects[i][8] && objects[i][2] < objects[i][9]) {
                    return;
                }
            } else {
                return;
            }
            objects[i][10] = -objects[i][10];
        }
    }

    /**
     * Ticks every object, visible or not, then lists those overlapping the query box centred on
     * the view centre. Objects positioned by their centre, types 28 to 30 and 50, are tested with
     * their box shifted back by half their size.
     */
    private static void updateVisibleObjects() {
        visibleObjects.removeAllElements();
        queryLeft = viewLeft + screenHalfWidth - queryHalfWidth;
        if (queryLeft < 0) {
            queryLeft += 40960;
        } else if (queryLeft > 40960) {
            queryLeft -= 40960;
        }
        queryTop = viewTop + screenHalfHeight - queryHalfHeight;
        for (int i = 0; i < objects.length; i++) {
            switch (objects[i][0]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 14:
                case 15:
                case 16:
                case 17:
                    // Only triggered blocks fade: [7] climbs to 100 while on and falls to 0 while
                    // off, one per frame.
                    if (objects[i][5] != 0) {
                        if (objects[i][6] == 1 && objects[i][7] < 100) {
                            objects[i][7]++;
                        } else if (objects[i][6] == 0 && objects[i][7] > 0) {
                            objects[i][7]--;
                        }
                    }
                    break;
                case 5:
                case 19:
                case 20:
                    // Crumbled objects regrow: the countdown pauses while the player overlaps
                    // them, and the object switches back on at 0.
                    if (objects[i][7] > 0) {
                        if (!overlapsPlayer(objects[i][1], objects[i][2], objects[i][3], objects[i][4])) {
                            objects[i][7]--;
                        }
                    } else {
                        objects[i][6] = 1;
                    }
                    break;
                case 7:
                    if (objects[i][7] > 0) {
                        objects[i][7]--;
                    }
                    break;
                case 11:
                    movePlatform(i);
                    break;
                // [7] runs down modulo 128 and the object is active for the 48 frames where [7] <
                // 48; from 0 it wraps to 127 and stays off for 80 frames.
                case 12:
                case 26:
                case 27:
                    objects[i][7]--;
                    objects[i][7] &= 0x7f;
                    objects[i][6] = objects[i][7] < 48 ? 1 : 0;
                    break;
                // A broken block counts to 30, after which getVisibleObjects drops it.
                case 13:
                    if (objects[i][7] < 30) {
                        objects[i][7]++;
                    }
                    break;
                case 28: {
                    // Stunned: count [9] down while animating, and on the last frame resume the
                    // saved mode and clear enemyStunned.
                    if (objects[i][9] > 0) {
                        objects[i][7]++;
                        if (--objects[i][9] == 0) {
                            objects[i][7] = 0;
                            objects[i][8] = objects[i][15];
                            enemyStunned = false;
                        }
                        break;
                    }
                    switch (objects[i][8]) {
                        case 0:
                            // Idle: a one in six chance per frame to start moving, since
                            // randomInt(5) gives 0 to 5.
                            if (randomInt(5) == 1) {
                                objects[i][8] = 1;
                                objects[i][14] = 0;
                            }
                            break;
                        case 1: {
                            objects[i][7]++;
                            // Moves 128 per frame along ([10], [11]), wrapping x.
                            objects[i][1] += objects[i][10] * 128;
                            objects[i][2] += objects[i][11] * 128;
                            if (objects[i][1] < 0) {
                                objects[i][1] += 40960;
                            } else if (objects[i][1] > 40960) {
                                objects[i][1] -= 40960;
                            }
                            int dx = objects[i][10];
                            int dy = objects[i][11];
                            // A new direction is chosen every ninth frame.
                            if (objects[i][14]++ == 8) {
                                // Pick a new direction that stays clear of walls and near the home position
                                boolean blocked = true;
                                int attempts = 0;
                                while (blocked) {
                                    // Three of the six draws keep the direction, two rotate it one
                                    // way or the other and one reverses it; rotating and reversing
                                    // also enter the pause modes 3, 4 and 5.
                                    switch (randomInt(5)) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            objects[i][8] = 1;
                                            objects[i][10] = dx;
                                            objects[i][11] = dy;
                                            break;
                                        case 3:
                                            objects[i][8] = 3;
                                            objects[i][10] = -dy;
                                            objects[i][11] = dx;
                                            break;
                                        case 4:
                                            objects[i][8] = 4;
                                            objects[i][10] = dy;
                                            objects[i][11] = -dx;
                                            break;
                                        case 5:
                                            objects[i][8] = 5;
                                            objects[i][10] = -dx;
                                            objects[i][11] = -dy;
                                            break;
                                    }
                                    // The probe box reaches eight steps ahead; it counts as
                                    // blocked by any object of types 1 to 27 there or by ending
                                    // more than 3072 across or 2048 up or down from home.
                                    int probeX = objects[i][1] - (objects[i][3] >> 1) + objects[i][10] * 128 * 8;
                                    int probeY = objects[i][2] - (objects[i][4] >> 1) + objects[i][11] * 128 * 8;
                                    blocked = findHitObject(i, probeX, probeY, (objects[i][3] << 1) + objects[i][10] * 128 * 8,
                                            (objects[i][4] << 1) + objects[i][11] * 128 * 8) != -1
                                            || Math.abs(probeX - objects[i][12]) > 3072
                                            || Math.abs(probeY - objects[i][13]) > 2048;
                                    // After six tries the enemy simply reverses.
                                    if (++attempts > 5) {
                                        objects[i][10] = -dx;
                                        objects[i][11] = -dy;
                                        objects[i][8] = 5;
                                        blocked = false;
                                    }
                                }
                                objects[i][14] = 0;
                            }
                            break;
                        }
                        case 3:
                        case 4:
                            // Pause modes: 3 and 4 last nine frames and 5 lasts seventeen, then
                            // the enemy goes idle.
                            objects[i][7]++;
                            if (objects[i][14]++ == 8) {
                                objects[i][8] = 0;
                                objects[i][14] = 0;
                            }
                            break;
                        case 5:
                            objects[i][7]++;
                            if (objects[i][14]++ == 16) {
                                objects[i][8] = 0;
                                objects[i][14] = 0;
                            }
                            break;
                    }
                    break;
                }
                case 29: {
                    // The vertical speed [11] is applied first, even while stunned.
                    objects[i][2] += objects[i][11];
                    if (objects[i][9] > 0) {
                        objects[i][7]++;
                        if (--objects[i][9] == 0) {
                            objects[i][7] = 0;
                            objects[i][8] = objects[i][15];
                            enemyStunned = false;
                        }
                    } else {
                        // After a turn, [14] counts 15 frames of mode 2 before walking resumes.
                        if (objects[i][14] > 0) {
                            objects[i][8] = 2;
                            if (++objects[i][14] == 16) {
                                objects[i][14] = 0;
                                objects[i][8] = 0;
                            }
                        }
                        if (objects[i][8] == 0) {
                            objects[i][7]++;
                            objects[i][1] += objects[i][10] * 128;
                            if (objects[i][1] < 0) {
                                objects[i][1] += 40960;
                            } else if (objects[i][1] > 40960) {
                                objects[i][1] -= 40960;
                            }
                            boolean turn = false;
                            // It keeps walking only while the point ahead just above its feet is
                            // clear and the point ahead under its feet is an active type 15 or 6;
                            // it also turns, one time in 21, when its next step would take it away
                            // from the player.
                            if (findHitObject(i, objects[i][1] + objects[i][10] * (objects[i][3] >> 1), objects[i][2] - 4, 1, 1) != -1) {
                                turn = true;
                            }
                            int below = findHitObject(i, objects[i][1] + objects[i][10] * (objects[i][3] >> 1), objects[i][2] + 4, 1, 1);
                            if (below != -1 && (objects[below][0] == 15 || objects[below][0] == 6)) {
                                if (objects[below][6] == 0) {
                                    turn = true;
                                }
                            } else {
                                turn = true;
                            }
                            if (randomInt(20) == 1) {
                                int distance = Math.abs(playerX - objects[i][1]);
                                if (Math.abs(playerX - (objects[i][1] + objects[i][10])) > distance) {
                                    turn = true;
                                }
                            }
                            if (turn) {
                                objects[i][10] = -objects[i][10];
                                objects[i][14] = 1;
                            }
                        }
                    }
                    // Stands on an active type 15 or 6 under its feet, snapping to its top;
                    // otherwise it falls faster by 128 per frame up to 768.
                    int ground = findHitObject(i, objects[i][1] - 5, objects[i][2], 10, 1);
                    if (ground != -1 && (objects[ground][0] == 15 || objects[ground][0] == 6) && objects[ground][6] == 1) {
                        objects[i][2] = objects[ground][2];
                        objects[i][11] = 0;
                    } else {
                        objects[i][11] += 128;
                        objects[i][11] = objects[i][11] < 768 ? objects[i][11] : 768;
                    }
                    break;
                }
                case 30: {
                    // Crawls 256 per frame along ([10], [11]), pausing while [9] counts down.
                    objects[i][7]++;
                    if (objects[i][9] > 0) {
                        objects[i][9]--;
                        break;
                    }
                    int dx = objects[i][10];
                    int dy = objects[i][11];
                    objects[i][1] += objects[i][10] * 128 << 1;
                    objects[i][2] += objects[i][11] * 128 << 1;
                    if (objects[i][1] + objects[i][10] < 0) {
                        objects[i][1] += 40960;
                    } else if (objects[i][1] + objects[i][10] > 40960) {
                        objects[i][1] -= 40960;
                    }
                    // An active object ahead makes it step onto that surface and turn from (dx,
                    // dy) to (dy, -dx), keeping the old direction in [12], [13].
                    int wall = findHitObject(i, objects[i][1] + objects[i][11] + objects[i][10] * 768,
                            objects[i][2] - objects[i][10] + objects[i][11] * 768, 0, 0);
                    if (wall != -1 && objects[wall][6] == 1) {
                        objects[i][1] += objects[i][10] * 768;
                        objects[i][2] += objects[i][11] * 768;
                        objects[i][12] = dx;
                        objects[i][13] = dy;
                        objects[i][10] = dy;
                        objects[i][11] = -dx;
                        objects[i][1] += objects[i][10] * 768;
                        objects[i][2] += objects[i][11] * 768;
                        if (objects[i][1] + objects[i][10] < 0) {
                            objects[i][1] += 40960;
                        } else if (objects[i][1] + objects[i][10] > 40960) {
                            objects[i][1] -= 40960;
                        }
                        break;
                    }
                    // With an active object still at the point just ahead it keeps going;
                    // otherwise it has passed an edge, so it pauses 4 frames and turns the other
                    // way, to (-dy, dx), to follow the surface round.
                    int floor = findHitObject(i, objects[i][1] + objects[i][10], objects[i][2] + objects[i][11], 0, 0);
                    if (floor != -1 && objects[floor][6] != 0) {
                        break;
                    }
                    objects[i][9] = 4;
                    objects[i][12] = dx;
                    objects[i][13] = dy;
                    objects[i][10] = -dy;
                    objects[i][11] = dx;
                    break;
                }
                case 31:
                case 32:
                case 33:
                    // Animation counter only.
                    objects[i][7]++;
                    break;
                case 50:
                    // Switches off once its centre is below the rising line.
                    objects[i][7]++;
                    if (objects[i][2] > risingLineY) {
                        objects[i][6] = 0;
                    }
                    break;
            }
            if (objects[i][0] != 28 && objects[i][0] != 29 && objects[i][0] != 30
                    ? objects[i][0] == 50
                    ? overlapsQuery(objects[i][1] - (objects[i][3] >> 1), objects[i][2] - (objects[i][4] >> 1), objects[i][3], objects[i][4])
                    : overlapsQuery(objects[i][1], objects[i][2], objects[i][3], objects[i][4])
                    : overlapsQuery(objects[i][1] - (objects[i][3] >> 1), objects[i][2] - (objects[i][4] >> 1), objects[i][3], objects[i][4])) {
                visibleObjects.addElement(new int[]{i});
            }
        }
    }

    /**
     * Player data for drawing: a 0, the feet position relative to the view centre, and state.
     */
    public static int[] getPlayerState() {
        return new int[]{0, toScreenX(playerX), toScreenY(playerY), state};
    }

    public static int[] getViewPosition() {
        return new int[]{viewLeft, viewTop};
    }

    /**
     * Offsets from the view centre without wrapping: with viewLeft 1000 and a half width of 500, x
     * 2000 maps to 500.
     */
    public static int toScreenX(int x) {
        return x - (viewLeft + screenHalfWidth);
    }

    public static int toScreenY(int y) {
        return y - (viewTop + screenHalfHeight);
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    /**
     * Returns 0 to randMax inclusive, because the remainder lies between -randMax and randMax
     * before the absolute value; randomInt(3) gives 0 to 3.
     */
    public static int randomInt(int randMax) {
        return Math.abs(random.nextInt() % (randMax + 1));
    }

    public static int getFrameCount() {
        return frameCount;
    }

    /**
     * Stores the held keys for the next updatePhysics; fire and action are kept as given.
     */
    public static void setInput(boolean left, boolean right, boolean jump, boolean duck, boolean fire, boolean action) {
        moveLeft = left;
        moveRight = right;
        jumpHeld = jump;
        duckHeld = duck;
        fireHeld = fire;
        actionHeld = action;
    }

    public static int getState() {
        return state;
    }

    /** The player cannot turn while stunned. */
    public static boolean isLocked() {
        return stunTimer != 0;
    }

    /**
     * Handles horizontal input and sideways collisions, then the jump and duck keys; update skips
     * it while stunned, so none of this runs then.
     */
    private static void updatePhysics() {
        if (moveLeft) {
            // Walking speed halves with each remaining bounce: 256, 128, 64, 32.
            xVelocity = -(256 >> bounceCount);
            walking = true;
        } else if (moveRight) {
            xVelocity = 256 >> bounceCount;
            walking = true;
        } else {
            walking = false;
            // With no key held, speed decays by 100 per frame to 0, so 250 becomes 150, then 50,
            // then 0.
            if (xVelocity > 0) {
                xVelocity -= xVelocity <= 100 ? xVelocity : 100;
            } else if (xVelocity < 0) {
                xVelocity -= xVelocity >= -100 ? xVelocity : -100;
            }
        }
        // No steering during a jump.
        if (jumping) {
            xVelocity = 0;
        }
        playerX += xVelocity;
        // Sideways checks run only while moving, against the visible list built this frame.
        if (xVelocity != 0) {
            for (int listIndex = 0; listIndex < visibleObjects.size(); listIndex++) {
                int index = ((int[]) visibleObjects.elementAt(listIndex))[0];
                if (objects[index][0] >= 50) {
                    continue;
                }
                // A vertical platform stops the player, using the same stretched box as the hit
                // loop in update.
                if (objects[index][0] == 11 && objects[index][7] == 0) {
                    if (overlapsPlayer(objects[index][1], objects[index][2] - objects[index][6] * objects[index][10], objects[index][3], objects[index][4])) {
                        playerX -= xVelocity;
                        xVelocity = 0;
                    }
                } else if (objects[index][0] == 11 && objects[index][7] == 1) {
                    // A horizontal platform moving the same way takes its speed off the player's;
                    // moving the other way, the player's own step is undone and the platform's
                    // speed added.
                    if (overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
                        int objectXVelocity = objects[index][6] * objects[index][10];
                        if (xVelocity < 0 && objectXVelocity < 0 || xVelocity > 0 && objectXVelocity > 0) {
                            xVelocity -= objectXVelocity;
                            playerX -= objectXVelocity;
                        } else {
                            playerX -= xVelocity;
                            xVelocity += objectXVelocity;
                        }
                    }
                } else if (objects[index][0] == 28) {
                    // Enemy and bonus contacts match those in update's hit loop.
                    if (stunTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4])) {
                        touchEnemy(index);
                    }
                } else if (objects[index][0] == 29) {
                    if (stunTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - objects[index][4], objects[index][3], objects[index][4])) {
                        touchEnemy(index);
                    }
                } else if (objects[index][0] == 30) {
                    if (stunTimer == 0 && overlapsPlayer(objects[index][1] - (objects[index][3] >> 1) + (objects[index][11] * 3 << 7), objects[index][2] - (objects[index][4] >> 1) - (objects[index][10] * 3 << 7), objects[index][3], objects[index][4])) {
                        touchEnemy(index);
                    }
                } else if (objects[index][0] == 31 || objects[index][0] == 32 || objects[index][0] == 33) {
                    if (overlapsPlayer(objects[index][1] - (objects[index][3] >> 1), objects[index][2] - (objects[index][4] >> 1), objects[index][3], objects[index][4]) && objects[index][6] == 1) {
                        TreasureTowers.playSound(9);
                        objects[index][6] = 0;
                        --bonusCount;
                        if (objects[index][0] == 31) {
                            score += 10;
                        } else if (objects[index][0] == 32) {
                            score += 100;
                        } else {
                            score += 25;
                        }
                    }
                } else if (overlapsPlayer(objects[index][1], objects[index][2], objects[index][3], objects[index][4])) {
                    // These types push only if [8] was already set: [8] is set whenever the player
                    // is clear of the object or first overlaps it while active, and cleared while
                    // overlapping it inactive, so a player caught inside when it switches on gets
                    // one frame before being pushed.
                    switch (objects[index][0]) {
                        case 5: 
                        case 12: 
                        case 19: 
                        case 20: 
                        case 26: 
                        case 27: 
                            if (objects[index][6] == 1) {
                                if (objects[index][8] == 1) {
                                    if (xVelocity > 0) {
                                        // Push back so the right edge sits one unit left of the
                                        // object's left edge: playerX 5000 with half width 475
                                        // against an edge at 5400 moves back 76 to 4924. The edge
                                        // is taken modulo 40960 to match wrapped object positions.
                                        int playerRightEdge = (playerX + playerHalfWidth) % 40960;
                                        int xDifference = playerRightEdge - objects[index][1] + 1;
                                        xVelocity -= xDifference;
                                        playerX -= xDifference;
                                    } else {
                                        // Push forward so the left edge sits one unit right of the
                                        // object's right edge, unwrapping a negative left edge
                                        // first.
                                        int unwrappedLeftEdge = playerX - playerHalfWidth;
                                        int playerLeftEdge = unwrappedLeftEdge < 0 ? unwrappedLeftEdge + 40960 : unwrappedLeftEdge;
                                        int xDifference = objects[index][1] + objects[index][3] - playerLeftEdge + 1;
                                        xVelocity += xDifference;
                                        playerX += xDifference;
                                    }
                                } else {
                                    objects[index][8] = 1;
                                }
                            } else {
                                objects[index][8] = 0;
                            }
                            break;
                        case 8: 
                        case 7: 
                            // Types 7 and 8 always block sideways.
                            if (xVelocity > 0) {
                                int playerRightEdge = (playerX + playerHalfWidth) % 40960;
                                int xDifference = playerRightEdge - objects[index][1] + 1;
                                xVelocity -= xDifference;
                                playerX -= xDifference;
                            } else {
                                int unwrappedLeftEdge = playerX - playerHalfWidth;
                                int playerLeftEdge = unwrappedLeftEdge < 0 ? unwrappedLeftEdge + 40960 : unwrappedLeftEdge;
                                int xDifference = objects[index][1] + objects[index][3] - playerLeftEdge + 1;
                                xVelocity += xDifference;
                                playerX += xDifference;
                            }
                            break;
                        // Anything else blocks only while active, and a push out to the right also
                        // stops the player.
                        default: 
                            if (objects[index][6] != 1) {
                                break;
                            }
                            if (xVelocity > 0) {
                                int playerRightEdge = (playerX + playerHalfWidth) % 40960;
                                int xDifference = playerRightEdge - objects[index][1] + 1;
                                xVelocity -= xDifference;
                                playerX -= xDifference;
                            } else {
                                int unwrappedLeftEdge = playerX - playerHalfWidth;
                                int playerLeftEdge = unwrappedLeftEdge < 0 ? unwrappedLeftEdge + 40960 : unwrappedLeftEdge;
                                int xDifference = objects[index][1] + objects[index][3] - playerLeftEdge + 1;
                                xVelocity = 0;
                                playerX += xDifference;
                            }
                    }
                } else {
                    // Clear of the object: set the latch so the next overlap pushes.
                    switch (objects[index][0]) {
                        case 27: 
                        case 26: 
                        case 20: 
                        case 19: 
                        case 12: 
                        case 5: 
                            objects[index][8] = 1;
                    }
                }
            }
        }
        if (playerX < 0) {
            playerX += 40960;
        } else if (playerX > 40960) {
            playerX -= 40960;
        }
        // Jump held: a request from a player on neither jump, slide nor armed jump drops it fast
        // with yVelocity 0 and gravity 400, and the jump fires at the next landing through
        // updateJumpState. Returning early skips duck handling and leaves wasDucking false.
        if (jumpHeld) {
            if (!jumping && !jumpRequested && !sliding && !jumpArmed && jumpLatch) {
                jumpRequested = true;
                yVelocity = 0;
                gravity = 400;
                TreasureTowers.playSound(4);
            }
            jumpLatch = true;
            wasDucking = false;
            return;
        }
        boolean ducking = false;
        // Duck starts a slide in state 7 with heavy gravity; a launched player keeps its
        // current vertical speed.
        if (duckHeld) {
            ducking = true;
            if (!jumping && !sliding && !jumpArmed) {
                gravity = 400;
                sliding = true;
                state = 7;
                TreasureTowers.playSound(5);
                if (!launched) {
                    yVelocity = 0;
                }
            }
        }
        // Kept for the landing rules in updateVerticalSpeed and update.
        wasDucking = ducking;
        jumpLatch = false;
    }

    /**
     * Begins the descent: for the rest of this frame the player hangs with no gravity in state 4
     * or 5 at full height, and jumpPressed makes the hit loop look below and the next frame turn
     * it into state 6.
     */
    private static void startJump() {
        jumpPressed = true;
        yVelocity = 0;
        gravity = 0;
        state = walking ? 4 : 5;
        playerHeight = 2400;
        playerHalfHeight = playerHeight >> 1;
    }

    /**
     * Rising line position relative to the view centre, like toScreenY.
     */
    public static int getRisingLineScreenY() {
        return toScreenY(risingLineY);
    }

    /**
     * Forgets duck and walking so the next frame starts without them.
     */
    public static void clearFlags() {
        wasDucking = walking = false;
    }

    /**
     * Falling, with yVelocity <= 0, applies gravity first, capped at -1100, then moves; rising
     * moves first, then slows. From 1100 with gravity 50 the player rises for 22 frames, 12650
     * units in all.
     */
    private static void applyVerticalMotion() {
        if (yVelocity <= 0) {
            // Enters falling state 9 unless launched, sliding, armed or hurt.
            if (!launched && state != 9 && state != 7 && !jumpArmed && state != 2) {
                state = 9;
            }
            yVelocity = yVelocity - gravity < -1100 ? -1100 : yVelocity - gravity;
            // y = 1280 is a floor: a fall that would pass it stops at 1279 and rebounds at 800,
            // handled as a landing.
            if (playerY - yVelocity <= 1280) {
                playerY -= yVelocity;
            } else {
                playerY = 1279;
                if (stunTimer > 0) {
                    bouncing = true;
                }
                yVelocity = 800;
                updateJumpState();
            }
        } else {
            // Rising turns state 9 into 0, and state 8 is set while jumping.
            if (state == 9) {
                if (state != 8) {
                    state = 0;
                }
            }
            if (jumping) {
                state = 8;
            }
            playerY -= yVelocity;
            yVelocity -= gravity;
        }
    }

    /**
     * Half sizes are cached because the query box is centred on the view centre.
     */
    public static void setQueryBoxSize(int width, int height) {
        queryWidth = width;
        queryHalfWidth = queryWidth >> 1;
        queryHeight = height;
        queryHalfHeight = queryHeight >> 1;
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHalfWidth = screenWidth >> 1;
        screenHeight = height;
        screenHalfHeight = screenHeight >> 1;
    }

    /**
     * Must follow setScreenSize so the view can be centred on the start position. endLevel(false)
     * clears the stats and the level score before the level is read; the view then puts the
     * player's middle at the screen centre, and the rising line starts at 3840.
     */
    public static void startLevel(int level) {
        resetState();
        levelIndex = level;
        endLevel(false);
        frameCount = 0;
        exitApproached = false;
        loadLevel(levelIndex);
        viewLeft = playerX - screenHalfWidth;
        viewTop = playerY - playerHalfHeight - screenHalfHeight;
        risingLineY = 3840;
        wasDucking = false;
        jumpLatch = true;
        walking = false;
        moveLeft = false;
        moveRight = false;
        jumpHeld = false;
        duckHeld = false;
        fireHeld = false;
        actionHeld = false;
        enemyStunned = false;
    }

    /**
     * Restores the latest record of the ttGame store. startLevel first rebuilds the saved level
     * from towers.bin, then each field is read back in saveGame's order, including the
     * two-argument setters, whose arguments Java evaluates left to right. An IOException part way
     * leaves the rest as rebuilt, and the store is still closed.
     */
    public static void loadGame() {
        try {
            TreasureTowers.openStore("ttGame");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(TreasureTowers.gameStore.getRecord(TreasureTowers.gameStore.getNextRecordID() - 1)));
            try {
                TreasureTowers.gameMode = in.readInt();
                TreasureTowers.remainingTowers = in.readInt();
                TreasureTowers.score = in.readInt();
                levelIndex = in.readInt();
                startLevel(levelIndex);
                levelComplete = in.readBoolean();
                columnOffset = in.readInt();
                risingLineY = in.readInt();
                score = in.readInt();
                bonusCount = in.readInt();
                frameCount = in.readInt();
                launched = in.readBoolean();
                gravity = in.readInt();
                landed = in.readBoolean();
                enemyStunned = in.readBoolean();
                queryLeft = in.readInt();
                queryTop = in.readInt();
                setQueryBoxSize(in.readInt(), in.readInt());
                viewLeft = in.readInt();
                viewTop = in.readInt();
                setScreenSize(in.readInt(), in.readInt());
                playerX = in.readInt();
                playerY = in.readInt();
                playerHeight = in.readInt();
                playerHalfHeight = playerHeight >> 1;
                playerWidth = in.readInt();
                playerHalfWidth = playerWidth >> 1;
                state = in.readInt();
                xVelocity = in.readInt();
                yVelocity = in.readInt();
                bounceCount = in.readInt();
                stunTimer = in.readInt();
                jumping = in.readBoolean();
                jumpRequested = in.readBoolean();
                sliding = in.readBoolean();
                jumpArmed = in.readBoolean();
                jumpPressed = in.readBoolean();
                blinkTimer = in.readInt();
                bouncing = in.readBoolean();
                MenuCanvas.fallEffectStarted = in.readBoolean();
                MenuCanvas.riseEffectStarted = in.readBoolean();
                exitLeftBound = in.readInt();
                exitRightBound = in.readInt();
                exitX = in.readInt();
                exitY = in.readInt();
                exitStep = in.readInt();
                exitSpan = in.readInt();
                exitProgress = in.readInt();
                exitApproached = in.readBoolean();
                // Each saved object brings its own type, and the length chosen here must match the
                // one loadLevel gives that runtime type, since exactly that many fields follow.
                int objectCount = in.readInt();
                for (int i = 0, type, length, slot; i < objectCount; i++) {
                    // -1 marks an object that was not saved
                    if ((type = in.readInt()) == -1) {
                        continue;
                    }
                    switch (type) {
                        case 5: 
                        case 12: 
                        case 19: 
                        case 20: 
                        case 26: 
                        case 27: 
                            length = 9;
                            break;
                        case 11: 
                            length = 11;
                            break;
                        case 28: 
                        case 29: 
                            length = 16;
                            break;
                        case 30: 
                            length = 14;
                            break;
                        default: 
                            length = 8;
                    }
                    objects[i] = new int[length];
                    objects[i][0] = type;
                    for (slot = 1; slot < length; slot++) {
                        objects[i][slot] = in.readInt();
                    }
                }
            } catch (IOException e) {
            }
            TreasureTowers.closeStores();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the fields, in the order loadGame reads them, to the last record of ttGame, adding a
     * record when the store is empty; once the game is finished the record is deleted instead.
     */
    public static void saveGame() {
        try {
            if (!TreasureTowers.gameFinished) {
                TreasureTowers.openStore("ttGame");
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(outputStream);
                try {
                    out.writeInt(TreasureTowers.gameMode);
                    out.writeInt(TreasureTowers.remainingTowers);
                    out.writeInt(TreasureTowers.score);
                    out.writeInt(levelIndex);
                    out.writeBoolean(levelComplete);
                    out.writeInt(columnOffset);
                    out.writeInt(risingLineY);
                    out.writeInt(score);
                    out.writeInt(bonusCount);
                    out.writeInt(frameCount);
                    out.writeBoolean(launched);
                    out.writeInt(gravity);
                    out.writeBoolean(landed);
                    out.writeBoolean(enemyStunned);
                    out.writeInt(queryLeft);
                    out.writeInt(queryTop);
                    out.writeInt(queryWidth);
                    out.writeInt(queryHeight);
                    out.writeInt(viewLeft);
                    out.writeInt(viewTop);
                    out.writeInt(screenWidth);
                    out.writeInt(screenHeight);
                    out.writeInt(playerX);
                    out.writeInt(playerY);
                    out.writeInt(playerHeight);
                    out.writeInt(playerWidth);
                    out.writeInt(state);
                    out.writeInt(xVelocity);
                    out.writeInt(yVelocity);
                    out.writeInt(bounceCount);
                    out.writeInt(stunTimer);
                    out.writeBoolean(jumping);
                    out.writeBoolean(jumpRequested);
                    out.writeBoolean(sliding);
                    out.writeBoolean(jumpArmed);
                    out.writeBoolean(jumpPressed);
                    out.writeInt(blinkTimer);
                    out.writeBoolean(bouncing);
                    out.writeBoolean(MenuCanvas.fallEffectStarted);
                    out.writeBoolean(MenuCanvas.riseEffectStarted);
                    out.writeInt(exitLeftBound);
                    out.writeInt(exitRightBound);
                    out.writeInt(exitX);
                    out.writeInt(exitY);
                    out.writeInt(exitStep);
                    out.writeInt(exitSpan);
                    out.writeInt(exitProgress);
                    out.writeBoolean(exitApproached);
                    int objectCount;
                    out.writeInt(objectCount = objects.length);
                    for (int i = 0, j, objType; i < objectCount; i++) {
                        // Scenery of type 50 and up, type 18 and untriggered blocks are written as
                        // -1; every other object is written whole, starting with its type.
                        if ((objType = objects[i][0]) < 50) {
                            switch (objType) {
                                case 4: 
                                case 3: 
                                case 2: 
                                case 1: 
                                case 14: 
                                case 15: 
                                case 16: 
                                case 17: 
                                    // Untriggered blocks are rebuilt from the level data
                                    if (objects[i][5] == 0) {
                                        break;
                                    }
                                default: 
                                    for (j = 0; j < objects[i].length; j++) {
                                        out.writeInt(objects[i][j]);
                                    }
                                    continue;
                                case 18: 
                                    break;
                            }
                        }
                        out.writeInt(-1);
                    }
                } catch (IOException e) {
                }
                byte[] data = outputStream.toByteArray();
                if (TreasureTowers.gameStore.getNumRecords() == 0) {
                    TreasureTowers.gameStore.addRecord(data, 0, data.length);
                } else {
                    TreasureTowers.gameStore.setRecord(TreasureTowers.gameStore.getNextRecordID() - 1, data, 0, data.length);
                }
                TreasureTowers.closeStores();
            } else {
                TreasureTowers.openStore("ttGame");
                if (TreasureTowers.gameStore.getNumRecords() != 0) {
                    TreasureTowers.gameStore.deleteRecord(TreasureTowers.gameStore.getNextRecordID() - 1);
                }
                TreasureTowers.closeStores();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the lowest index other than selfIndex whose box overlaps the given one and whose
     * type is 1 to 27, or -1. Inactive objects count too, so callers check [6] themselves.
     */
    private static int findHitObject(int selfIndex, int x, int y, int w, int h) {
        for (int i = 0; i < objects.length; i++) {
            if (i == selfIndex || !overlaps(objects[i][1], objects[i][2], objects[i][3], objects[i][4], x, y, w, h) || objects[i][0] < 1 || objects[i][0] > 27) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Edges are inclusive, so boxes that only touch overlap: x 0 with width 100 and x 100 with
     * width 50 do.
     */
    private static final boolean overlaps(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
        // Also test the copies shifted by one tower circumference to either side
        for (int i = -1; i <= 1; i++) {
            if (y1 + h1 >= y0 && y1 <= y0 + h0 && x1 + w1 + i * 40960 >= x0 && x1 + i * 40960 <= x0 + w0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Player box from playerY - playerHeight down to the feet, centred on playerX.
     */
    private static boolean overlapsPlayer(int x, int y, int w, int h) {
        return overlaps(playerX - playerHalfWidth, playerY - playerHeight, playerWidth, playerHeight, x, y, w, h);
    }

    /**
     * Tests a box against the query box set up by updateVisibleObjects.
     */
    private static boolean overlapsQuery(int x, int y, int w, int h) {
        return overlaps(x, y, w, h, queryLeft, queryTop, queryWidth, queryHeight);
    }
}
