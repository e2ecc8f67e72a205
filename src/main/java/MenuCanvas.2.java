import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends GameCanvas {

    private Graphics3D renderer;
    private static AnimatedFigure camera = null;
    private static AnimatedFigure enemySprite = null;
    private static AnimatedFigure bossSprite2 = null;
    private static AnimatedFigure overlayFigure = null;
    private static AnimatedFigure effectSprite = null;
    private static AnimatedFigure alertSprite = null;
    private static AnimatedFigure crowdSprite = null;
    private static AnimatedFigure backScene = null;
    private static AnimatedFigure dialogMenu = null;
    private static int frameTick;
    private static int frameLimit;
    private static int lastSceneId = -1;
    private static int currentSceneId = -1;
    private static Stack menuHistory = new Stack();
    private static Stack eventStack = new Stack();
    private static AnimatedFigure currentScene;
    private static AnimatedFigure archerScene;
    private static AnimatedFigure mageScene;
    private static AnimatedFigure knightScene;
    private static AnimatedFigure pillarActorE;
    private static AnimatedFigure bowSprite;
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
    private static AnimatedFigure flagPoleActor;
    private static AnimatedFigure blazeSprite;
    private static AnimatedFigure emberSprite;
    private static AnimatedFigure bushActorA;
    private static AnimatedFigure bushActorB;
    private static AnimatedFigure beaconScene;
    private static AnimatedFigure chestScene;
    private static AnimatedFigure countdownSprite;
    private static AnimatedFigure barrelScene;
    private static AnimatedFigure gaugeSprite;
    private static AnimatedFigure meterSprite;
    private static AnimatedFigure comboSprite;
    private static AnimatedFigure archScene;
    private static AnimatedFigure cloudActorB;
    private static AnimatedFigure cloudActorC;
    private static AnimatedFigure chestSprite;
    private static AnimatedFigure doorActor;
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
    private static ActionTable[] actionTables;
    private static Texture backImageTexture;
    private static Texture logoTexture;
    private static Texture bgTexture;
    private static boolean anyKeyPressed = false;
    private static AnimatedFigure fogActor;
    private static AnimatedFigure extraFigure;
    private static boolean firstFrame = true;
    private static int camX;
    private static int camY;
    private static int fadeStep = 0;
    private static int fadeTarget = 0;
    private static int delayTimer = 5;
    private static int bgScrollX = 0;
    private static int bgScrollY = 0;
    private static int backgroundIndex = 12;
    private static int cloudScrollX = 0;
    private static int bannerX = 0;
    private static int bannerY = 0;
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    private static int hudMargin;
    private static int hudPadding;
    public static Graphics backBuffer2;
    public static Graphics3D renderer3D;
    private static int menuIndex;
    public static int score;
    public static Image backBuffer;
    public static int clipHeight;
    public static Image[] images;
    private static int lastFlag = -1;

    private static void loadFrameCounts(){
        ActionTable actionTable = getActionTable(11);
        int numFrames = actionTable.getNumFrames(0);
        // Integer division adjusts speed so the clip runs a whole number of steps. 60 frames at
        // speed 7 gives 60/7 = 8 steps, then 60/8 = 7; at speed 9 it gives 6 steps and a step of
        // 10. It throws ArithmeticException when numFrames is zero or smaller than speed. Every
        // table index and figure read here must already be loaded.
        animTimer1 = numFrames / (numFrames/cannonSprite.speed);
        actionTable = getActionTable(12);
        numFrames = actionTable.getNumFrames(0);
        animTimer2 = numFrames / (numFrames/flagPoleActor.speed);
        actionTable = getActionTable(13);
        numFrames = actionTable.getNumFrames(0);
        animTimer3 = numFrames / (numFrames/slowSprite.speed);
        actionTable = getActionTable(30);
        numFrames = actionTable.getNumFrames(0);
        animTimer5 = numFrames / (numFrames/ballistaScene.speed);
        actionTable = getActionTable(33);
        numFrames = actionTable.getNumFrames(0);
        animTimer6 = numFrames / (numFrames/gaugeSprite.speed);
        actionTable = getActionTable(31);
        numFrames = actionTable.getNumFrames(0);
        animTimer7 = numFrames / (numFrames/gaugeSprite.speed);
        actionTable = getActionTable(29);
        numFrames = actionTable.getNumFrames(0);
        animTimer8 = numFrames / (numFrames/meterSprite.speed);
        actionTable = getActionTable(28);
        numFrames = actionTable.getNumFrames(0);
        animTimer9 = numFrames / (numFrames/meterSprite.speed);
        actionTable = getActionTable(40);
        numFrames = actionTable.getNumFrames(0);
        animTimer10 = numFrames / (numFrames/comboSprite.speed);
        actionTable = getActionTable(37);
        numFrames = actionTable.getNumFrames(0);
        animTimer4 = numFrames / (numFrames/chestSprite.speed);
        actionTable = getActionTable(19);
        numFrames = actionTable.getNumFrames(0);
        animTimer11 = numFrames / (numFrames/chestScene.speed);
        actionTable = getActionTable(14);
        numFrames = actionTable.getNumFrames(0);
        animTimer12 = numFrames / (numFrames/countdownSprite.speed);
        actionTable = getActionTable(15);
        numFrames = actionTable.getNumFrames(0);
        animTimer13 = numFrames / (numFrames/barrelScene.speed);
    }

    /**
     * Any failure to load gives null, so callers must check each texture before use, as
     * disposeTextures does.
     */
    private static Texture loadTexture(String s) {
        try {
            return new Texture(s, true);
        } catch (Exception exception) {
            return null;
        }
    }

    private static ActionTable getActionTable(int i) {
        return actionTables[i];
    }

    /**
     * This releases every figure. Null figures are skipped, so it can run before everything is
     * loaded.
     */
    private static void updateAllScenes() {
        updateScene(camera);
        updateScene(overlayFigure);
        updateScene(effectSprite);
        updateScene(alertSprite);
        updateScene(crowdSprite);
        updateScene(dialogMenu);
        updateScene(backScene);
        updateScene(fogActor);
        updateScene(enemySprite);
        updateScene(bossSprite2);
        updateScene(extraFigure);
        updateScene(cannonSprite);
        updateScene(fireSprite);
        updateScene(iceSprite);
        updateScene(bridgeScene);
        updateScene(poisonSprite);
        updateScene(cloudSprite);
        updateScene(bannerScene);
        updateScene(buffSprite);
        updateScene(gaugeSprite);
        updateScene(meterSprite);
        updateScene(comboSprite);
        updateScene(currentScene);
        updateScene(archerScene);
        updateScene(mageScene);
        updateScene(knightScene);
        updateScene(cannonScene);
        updateScene(bombSprite);
        updateScene(pillarActorE);
        updateScene(bowSprite);
        updateScene(bardScene);
        updateScene(arrowSprite);
        updateScene(hudScene);
        updateScene(slowSprite);
        updateScene(ballistaScene);
        updateScene(bushActorA);
        updateScene(bushActorB);
        updateScene(beaconScene);
        updateScene(flagPoleActor);
        updateScene(blazeSprite);
        updateScene(emberSprite);
        updateScene(chestScene);
        updateScene(countdownSprite);
        updateScene(barrelScene);
        updateScene(chestSprite);
        updateScene(doorActor);
        updateScene(archScene);
        updateScene(cloudActorB);
        updateScene(cloudActorC);
        updateScene(archScene);
        updateScene(cloudActorB);
        updateScene(cloudActorC);
        updateScene(bannerSprite);
        updateScene(flagSprite);
        updateScene(coinScene);
        updateScene(dustActorB);
        updateScene(crownSprite);
        updateScene(dustActorD);
    }

    private static void updateScene(AnimatedFigure scene) {
        if (scene != null) {
            scene.release();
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

    private static void disposeActionTables() {
        int length = actionTables.length;
        for (int index = 0; index < length; index++) {
            if (actionTables[index] != null) {
                actionTables[index].dispose();
                // Clearing each slot keeps a second call from disposing a table twice. The array
                // itself must be non-null.
                actionTables[index] = null;
            }
        }
    }

    private Graphics3D getGraphics3D() {
        // Created on first use and reused afterwards.
        if (renderer == null) {
            renderer = new Graphics3D();
        }
        return renderer;
    }

    /**
     * anyKeyPressed is left as it is; exitBattle clears it separately.
     */
    public static void resetState() {
        cameraOffset = 0;
        fadeIn = false;
        fadeOut = false;
        fadeTarget = 0;
        fadeStep = 0;
        delayTimer = 0;
    }

    private static void resetToTitle() {
        lastFlag = -1;
        // Clearing the flag stops the next runFrame from resetting again.
        exitRequested = false;
        resetState();
        TreasureTowers.setPaused(false);
        // Music and effects stop, and sound 18 plays, only in sound modes 1 and 2.
        if (TreasureTowers.soundMode == 1 || TreasureTowers.soundMode == 2) {
            TreasureTowers.stopMusic();
            TreasureTowers.stopSoundEffects();
            TreasureTowers.playSound(18);
        }
    }

    private static void drawCurrentPhase() {
        // fadeTarget selects the overlay panel drawn on top of the frame; 0 draws nothing.
        switch (fadeTarget) {
            case 0:
                return;

            case 1:
                drawStatsPanel(backBuffer2, false, menuIndex);
                return;

            case 2:
                drawRankPanel(backBuffer2, TreasureTowers.remainingTowers, delayTimer == 0);
                return;

            case 3:
                drawScorePanel(backBuffer2, TreasureTowers.score + PlatformerEngine.levelStats[0], delayTimer == 0);
                return;

            case 4:
                drawResultStats(backBuffer2, PlatformerEngine.levelStats[0], PlatformerEngine.getFrameCount(), PlatformerEngine.levelStats[1], PlatformerEngine.levelStats[2], PlatformerEngine.levelStats[3]);
                return;

            case 5:
                // Each frame moves at most 50 points. Stat [1] drains into [0] first, then [2]
                // into [0], and [0] drains into [3] only once both are zero. A value of 120 in [1]
                // empties over three frames (50, 50, 20). The draw below runs after the transfer,
                // so the panel shows the updated values.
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
                drawResultStats(backBuffer2, PlatformerEngine.levelStats[0], PlatformerEngine.getFrameCount(), PlatformerEngine.levelStats[1], PlatformerEngine.levelStats[2], PlatformerEngine.levelStats[3]);
                return;

            case 6:
                drawSummaryStats(backBuffer2, PlatformerEngine.levelStats[5], PlatformerEngine.levelStats[4]);
                return;

            case 7:
                drawCountPanel(backBuffer2, TreasureTowers.score);
                return;
        }
    }

    public static void exitBattle() {
        enterLevel(PlatformerEngine.getLevelIndex(), false);
        cameraOffset = 0;
        fadeIn = false;
        fadeOut = false;
        fadeTarget = 0;
        fadeStep = 0;
        delayTimer = 0;
        anyKeyPressed = false;
    }

    public final synchronized void runFrame() {
        // A pending exit wins over a pending key press, and both skip input handling for this
        // frame.
        if (exitRequested) {
            resetToTitle();
        } else if (anyKeyPressed) {
            exitBattle();
        } else {
            handleInput();
            if (fadeStep != 0) {
                backBuffer2.setColor(0x99bbff);
                // In landscape the back buffer is drawn rotated 270 degrees, so width and height
                // swap for the clear and for the final blit.
                if (TreasureTowers.isPortrait()) {
                    backBuffer2.fillRect(0, 0, getWidth(), getHeight());
                } else {
                    backBuffer2.fillRect(0, 0, getHeight(), getWidth());
                }
                switch (fadeStep) {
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
                if ((bannerWidth >> 5) < -256) {
                    bannerWidth += 8192;
                }
                if ((bannerX >> 5) < -256) {
                    bannerX += 8192;
                }
                drawCurrentPhase();
                if (TreasureTowers.isPortrait()) {
                    getGraphics().drawImage(backBuffer, 0, 0, 0);
                } else {
                    getGraphics().drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0, 0);
                }
                flushGraphics();
            } else {
                if (PlatformerEngine.isAlive()) {
                    // yVelocity is copied into currentSceneId before PlatformerEngine.update runs,
                    // so it holds the value from before this frame's update.
                    currentSceneId = PlatformerEngine.yVelocity;
                    score = 0;
                    PlatformerEngine.update();
                    if (fadeIn) {
                        // cameraOffset eases 100 per frame toward +400 while fadeIn is set, toward
                        // -400 while fadeOut is set, and back to 0 otherwise, without overshooting
                        // 0.
                        cameraOffset = cameraOffset < 0x190 ? cameraOffset + 100 : 0x190;
                    } else if (fadeOut) {
                        cameraOffset = cameraOffset > -400 ? cameraOffset - 100 : -400;
                        // While scrolling the other way, this keeps cameraOffset << 3 no lower
                        // than viewTop + screenHalfHeight + 128 - cameraY, by adding back one
                        // eighth of any excess.
                        int shiftedOffset = (PlatformerEngine.viewTop + PlatformerEngine.screenHalfHeight + 128 - (cameraOffset << 3) - PlatformerEngine.cameraY) >> 3;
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
                    // cameraBase is the offset times 8, so it lies between -3200 and 3200.
                    cameraBase = cameraOffset << 3;
                } else {
                    if (delayTimer > 0) {
                        delayTimer--;
                    }
                    // Only the first frame after death gets here with fadeTarget 0. Setting
                    // fadeTarget means the tower count drops once per death, not once per frame.
                    // With towers left, the rank panel shows; otherwise the game ends and the
                    // level score is added once.
                    if (fadeTarget == 0) {
                        TreasureTowers.remainingTowers--;
                        // The panels get a 20-frame countdown; the flag passed to drawRankPanel
                        // and drawScorePanel turns true when it reaches 0.
                        delayTimer = 20;
                        if (TreasureTowers.remainingTowers > 0) {
                            fadeTarget = 2;
                        } else {
                            fadeTarget = 3;
                            TreasureTowers.gameFinished = true;
                            TreasureTowers.score += PlatformerEngine.score;
                        }
                    }
                }
                updateStageScene();
                paintScene();
                if (PlatformerEngine.isLevelComplete()) {
                    TreasureTowers.survivalMode = true;
                    // Mode 1 always ends the game on level completion; mode 0 ends it only after
                    // level index 30.
                    if (TreasureTowers.gameMode == 1 || (TreasureTowers.gameMode == 0 && PlatformerEngine.getLevelIndex() == 30)) {
                        TreasureTowers.gameFinished = true;
                    }
                    firstFrame = true;
                    // Setting firstFrame makes phase one set up its own counters on its next call.
                    fadeStep = 1;
                }
            }
        }
    }

    private void runPhaseOne() {
        int riseY;
        if (firstFrame) {
            camX = 40;
            camY = 0;
            firstFrame = false;
        }
        // Precedence makes this (camY * 20) << 1, which is camY * 40: 0 on the first step, 400 at
        // camY 10. translate is applied every frame, so the rise per frame grows each step.
        riseY = camY * 20 << 1;
        // The steps left count down from camX to 0. Dividing the remaining distance by the steps
        // left moves the figure in equal shares, so it arrives exactly on the last step. The zero
        // check prevents division by zero on that final frame.
        int stepsLeft = camX - camY;
        updateStageScene();
        if (stepsLeft != 0) {
            fogActor.translate(-(fogActor.position.getX() / stepsLeft), -(fogActor.position.getY() / stepsLeft), 0);
            int yaw = fogActor.baseYaw;
            // Yaw uses 4096 units per turn. Values at or above 0x800 are treated as negative (yaw
            // - 0x1000), so the figure turns the short way back to 0.
            if (yaw < 0x800) {
                fogActor.setBaseYaw(yaw - yaw / stepsLeft);
            } else {
                fogActor.setBaseYaw(yaw - (yaw - 0x1000) / stepsLeft);
            }
        }
        if (fogActor.animYaw < 3584) {
            fogActor.setAnimYaw(fogActor.animYaw + 32);
        }
        if (stepsLeft != 0) {
            int targetBannerHeight = hudMargin;
            int targetBannerY = hudPadding;
            int targetBgY = clipHeight << 5;
            // Scroll values carry 5 fractional bits. The background eases toward clipHeight << 5,
            // and the banners toward hudMargin and hudPadding, all reaching their targets on the
            // last step.
            bgScrollY += (targetBgY - bgScrollY) / stepsLeft;
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            bannerWidth -= 25;
            bannerHeight += (targetBannerHeight - bannerHeight) / stepsLeft;
            drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
            bannerX -= 35;
            bannerY += (targetBannerY - bannerY) / stepsLeft;
        } else {
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            bannerWidth -= 25;
            drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
            bannerX -= 35;
        }
        drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);
        synchronized (backBuffer2) {
            renderer3D.bind(backBuffer2);
            enemySprite.translate(0, riseY, 0);
            enemySprite.update();
            enemySprite.render(renderer3D);
            renderer3D.flush();
            fogActor.update();
            fogActor.render(renderer3D);
            renderer3D.flush();
            bossSprite2.translate(0, riseY, 0);
            bossSprite2.update();
            bossSprite2.render(renderer3D);
            renderer3D.flush();
            renderer3D.release(backBuffer2);
        }
        if (camY < camX) {
            camY++;
            // camY reaches 15 only once, so the results panel (fadeTarget 4) is switched on a
            // single time, partway through the phase.
            if (camY != 15) {
                return;
            }
            fadeTarget = 4;
        } else {
            firstFrame = true;
            fadeStep = 2;
            // Only a phase that showed the results panel moves on to the tally (fadeTarget 5).
            // Otherwise the panel choice stays as it was.
            if (fadeTarget != 4) {
                return;
            }
            fadeTarget = 5;
        }
    }

    private static void runPhaseTwo() {
        byte bannerStep;
        byte bannerXStep;
        if (firstFrame) {
            // The portrait layout runs two frames longer than landscape.
            camX = TreasureTowers.isPortrait() ? 137 : 135;
            camY = 0;
            firstFrame = false;
        }
        int stepsLeft = (camX - camY);
        if (stepsLeft != 0) {
            // The fog figure heads for y -8500, z 15000. The first 15 steps move a quarter share,
            // the next 15 a half, and the rest the full share. Arithmetic shifts round negative
            // shares toward minus infinity.
            if (camY < 15) {
                fogActor.translate(
                        0,
                        (-8500 - fogActor.position.getY()) / stepsLeft >> 2,
                        (15000 - fogActor.position.getZ()) / stepsLeft >> 2);
            } else if (camY < 30) {
                fogActor.translate(
                        0,
                        (-8500 - fogActor.position.getY()) / stepsLeft >> 1,
                        (15000 - fogActor.position.getZ()) / stepsLeft >> 1);
            } else {
                fogActor.translate(
                        0,
                        (-8500 - fogActor.position.getY()) / stepsLeft,
                        (15000 - fogActor.position.getZ()) / stepsLeft);
            }
        }
        // In the last 32 steps the banners scroll faster and the fog figure turns back 16 yaw
        // units per frame. Both step sizes fit in a byte.
        if (stepsLeft <= 32) {
            bannerStep = 60;
            bannerXStep = 80;
            fogActor.setAnimYaw(fogActor.animYaw - 16);
        } else {
            bannerStep = 35;
            bannerXStep = 45;
        }
        bannerWidth -= bannerStep;
        drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
        bannerX -= bannerXStep;
        drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);
        synchronized (backBuffer2) {
            renderer3D.bind(backBuffer2);
            fogActor.update();
            fogActor.render(renderer3D);
            renderer3D.flush();
            renderer3D.release(backBuffer2);
        }
        if (camY < camX) {
            camY++;
            return;
        }
        firstFrame = true;
        fadeStep = 3;
    }

    private static void runPhaseThree() {
        if (firstFrame) {
            // On entry, a clear panel becomes the stats panel. If the stats panel is already
            // showing, nextLevel runs instead.
            if (fadeTarget == 0) {
                fadeTarget = 1;
            } else if (fadeTarget == 1) {
                nextLevel();
            }
            camX = 60;
            camY = 0;
            fogActor.setBaseYaw(0);
            fogActor.setAnimYaw(0xc00);
            // This snaps the fog figure and banner heights to the pose phase two was easing
            // toward, so any rounding left over from there is dropped.
            fogActor.position.set(0, -8500, 15000);
            bannerHeight = hudMargin;
            bannerY = hudPadding;
            firstFrame = false;
        }
        bannerWidth -= 115;
        drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
        bannerX -= 130;
        drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);
        synchronized (backBuffer2) {
            renderer3D.bind(backBuffer2);
            fogActor.update();
            fogActor.render(renderer3D);
            renderer3D.flush();
            renderer3D.release(backBuffer2);
        }
        if (camY < camX) {
            // The counter advances only while the stats panel is active. Under any other
            // fadeTarget this phase holds until that value changes elsewhere.
            if (fadeTarget == 1) {
                camY++;
            }
            return;
        }
        firstFrame = true;
        fadeStep = 4;
    }

}
