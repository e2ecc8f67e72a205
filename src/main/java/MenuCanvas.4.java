import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MenuCanvas extends GameCanvas {
    private Graphics3D renderer;
    private static AnimatedFigure camera = null;
    private static AnimatedFigure enemySprite = null;
    private static AnimatedFigure bossSprite2 = null;
    private static AnimatedFigure fogActor = null;
    public static boolean cutscene = false;
    private static AnimatedFigure effectSprite = null;
    private static int effectTimer;
    private static AnimatedFigure alertSprite = null;
    private static int frameCount;
    private static AnimatedFigure crowdSprite = null;
    public static boolean menuOpen = false;
    private static AnimatedFigure backScene = null;
    public static boolean dialogOpen = false;
    private static AnimatedFigure dialogMenu = null;
    private static int flashTimer2;
    private static int frameLimit;
    private static int lastSceneId = -1;
    private static int currentSceneId = -1;
    /**
     * These six stacks carry object indexes from the engine to paintScene. Which stack an index is
     * pushed on decides its draw layer and whether drawEntity or drawOverlay handles it.
     */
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
    private static AnimatedFigure birdActorA;
    private static AnimatedFigure birdActorB;
    private static AnimatedFigure birdActorC;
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
    private static int animTimer2;
    private static int animTimer4;
    private static int animTimer6;
    private static int animTimer7;
    private static int animTimer8;
    private static int animTimer9;
    private static int animTimer10;
    private static int animTimer11;
    private static int animTimer12;
    private static int animTimer13;
    public static int cameraOffset = 0;
    private static ActionTable[] actionTables;
    private static AnimatedFigure scrollMarker;
    private static int fadeStep = 0;
    /**
     * Equals alphaMax times 24, because (a << 3) * 3 = 24a. It is the threshold that viewEdge must
     * stay below for the background and the scroll marker to be drawn.
     */
    private static final int maxAlpha = (((MenuCanvas) null).alphaMax << 3) * 3;
    private static int bgScrollX = 0;
    private static int bgScrollY = 0;
    /**
     * Index into images for the far background layer. images[3] and images[4] are the two banner
     * layers.
     */
    private static int backgroundIndex = 12;
    private static int bannerX = 0;
    private static int bannerY = 0;
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    public static Graphics backBuffer2;
    public static Graphics3D renderer3D;
    public static Image backBuffer;
    public static int clipHeight;
    public static Image[] images;

    private void paintScene() {
        int viewEdge;
        // viewEdge is also reused below. The scroll marker is drawn only while it stays under
        // maxAlpha.
        if ((viewEdge = PlatformerEngine.columnOffset + PlatformerEngine.viewTop) < maxAlpha) {
            backBuffer2.setColor(10075135);
            Graphics target;
            int x;
            int y;
            int width;
            int height;
            // In landscape the buffer is later blitted rotated, so width and height are swapped to
            // cover the whole buffer.
            if (TreasureTowers.isPortrait()) {
                target = backBuffer2;
                x = 0;
                y = 0;
                width = getWidth();
                height = getHeight();
            } else {
                target = backBuffer2;
                x = 0;
                y = 0;
                width = getHeight();
                height = getWidth();
            }
            target.fillRect(x, y, width, height);
            // The subtraction binds before the shift, so this is (clipHeight - imageHeight) * 32.
            // With clipHeight 208 and an image height of 80 it gives 4096, which is 128 pixels
            // after >> 5, placing the image's bottom edge on clipHeight.
            bgScrollY = clipHeight - images[backgroundIndex].getHeight() << 5;
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            if (fadeStep == 0) {
                // Scroll values are kept in 1/32-pixel units. With clipHeight 208: (104 - 15) << 5
                // = 2848, which is row 89.
                bannerHeight = (clipHeight >> 1) - 15 << 5;
                // 320 / 32 puts the second banner layer at row 10.
                bannerY = 320;
                // An xVelocity of 40 gives 15 + 5 = 20 units, or 20/32 of a pixel per frame.
                int shift = 15 + (PlatformerEngine.xVelocity >> 3);
                bannerWidth -= shift;
                drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
                // This layer moves 5 units per frame faster than the first one, so the two bands
                // drift at different speeds.
                bannerX -= shift + 5;
                drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);
                // When a layer's left edge passes -256 pixels it jumps right by 8192 units, which
                // is 256 pixels. This keeps the offset bounded while the pattern looks continuous.
                if (bannerWidth >> 5 < -256) {
                    bannerWidth += 8192;
                }
                if (bannerX >> 5 < -256) {
                    bannerX += 8192;
                }
            }
        }
        // The lock is held for the whole frame, from the 3D bind to flushGraphics. Other code that
        // synchronizes on backBuffer2 cannot draw into the buffer mid-frame.
        synchronized (backBuffer2) {
            // Every 3D draw must sit between bind and release. 2D drawing on the same Graphics
            // happens only after release.
            renderer3D.bind(backBuffer2);
            enemySprite.update();
            enemySprite.render(renderer3D);
            renderer3D.flush();
            // Each stack holds Integer indexes into PlatformerEngine.objects and is emptied every
            // frame, so entries must be pushed again each frame. Being a Stack, the last index
            // pushed is drawn first. The sequence of stacks and flushes fixes the layering.
            while (!frontEntityStack.empty()) {
                int value;
                drawEntity(value = ((Integer) frontEntityStack.pop()).intValue());
            }
            renderer3D.flush();
            while (!eventStack2.empty()) {
                int value;
                drawOverlay(value = ((Integer) eventStack2.pop()).intValue());
            }
            renderer3D.flush();
            while (!menuHistory.empty()) {
                int value;
                drawEntity(value = ((Integer) menuHistory.pop()).intValue());
            }
            renderer3D.flush();
            // This check and the one below differ only in scrolling, so the marker is drawn
            // exactly once. It sits under the player when idle and on top of everything while
            // scrolling.
            if (viewEdge < maxAlpha && fadeStep == 0 && !PlatformerEngine.scrolling) {
                // Only the marker gets an explicit X of 0 and Z of 1200. Other figures keep their
                // own X and Z.
                scrollMarker.position.set(0, toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.scrollY)), 1200);
                scrollMarker.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.scrollX)));
                scrollMarker.setAnimYaw(3072);
                scrollMarker.update();
                scrollMarker.render(renderer3D);
                renderer3D.flush();
            }
            // The update always runs, so the player's animation keeps advancing while it is
            // hidden.
            camera.update();
            // While blinkTimer is nonzero, the player is shown only on even values, so it flickers
            // every other frame.
            if (PlatformerEngine.blinkTimer == 0 || (PlatformerEngine.blinkTimer & 1) == 0) {
                camera.render(renderer3D);
                renderer3D.flush();
            }
            // Rising or state 2 shows crowdSprite; falling, a pending jump or sliding shows
            // fogActor. The two flags are cleared only on frames when neither is shown.
            if (PlatformerEngine.jumping && PlatformerEngine.yVelocity < 0 || PlatformerEngine.getState() == 2) {
                crowdSprite.update();
                crowdSprite.render(renderer3D);
            } else if (PlatformerEngine.jumping && PlatformerEngine.yVelocity > 0 || PlatformerEngine.jumpRequested || PlatformerEngine.sliding) {
                fogActor.update();
                fogActor.render(renderer3D);
            } else {
                cutscene = false;
                menuOpen = false;
            }
            // effectTimer counts down once per rendered frame; the effect stays visible for that
            // many frames.
            if (effectTimer > 0) {
                effectSprite.update();
                effectSprite.render(renderer3D);
                effectTimer--;
            }
            if (flashTimer2 > 0) {
                dialogMenu.update();
                dialogMenu.render(renderer3D);
                // The figure is rendered twice until the last two frames of the countdown, then
                // once.
                if (flashTimer2 > 2) {
                    dialogMenu.render(renderer3D);
                }
                flashTimer2--;
            }
            // dialogOpen is cleared on any frame without a pending spawn.
            if (PlatformerEngine.spawnPending) {
                backScene.update();
                backScene.render(renderer3D);
            } else {
                dialogOpen = false;
            }
            renderer3D.flush();
            while (!bottomEntityStack.empty()) {
                int value;
                drawEntity(value = ((Integer) bottomEntityStack.pop()).intValue());
            }
            while (!pendingLowStack.empty()) {
                int value;
                drawOverlay(value = ((Integer) pendingLowStack.pop()).intValue());
            }
            renderer3D.flush();
            while (!eventStack.empty()) {
                int value;
                drawEntity(value = ((Integer) eventStack.pop()).intValue());
            }
            // frameCount is consumed one per frame while the alert is shown.
            if (frameCount > 0) {
                alertSprite.update();
                alertSprite.render(renderer3D);
                frameCount--;
            }
            bossSprite2.update();
            bossSprite2.render(renderer3D);
            renderer3D.flush();
            if (viewEdge < maxAlpha && fadeStep == 0 && PlatformerEngine.scrolling) {
                scrollMarker.position.set(0, toScreenY(PlatformerEngine.toScreenY(PlatformerEngine.scrollY)), 1200);
                scrollMarker.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(PlatformerEngine.scrollX)));
                scrollMarker.setAnimYaw(3072);
                scrollMarker.update();
                scrollMarker.render(renderer3D);
                renderer3D.flush();
            }
            renderer3D.release(backBuffer2);
            // HUD drawing uses plain 2D calls, so it must come after release and lands on top of
            // all 3D figures.
            drawCornerIcon(backBuffer2);
            drawTimeDisplay(backBuffer2, PlatformerEngine.getFrameCount(), PlatformerEngine.score);
            drawCurrentPhase();
            if (TreasureTowers.isPortrait()) {
                getGraphics().drawImage(backBuffer, 0, 0, 0);
            } else {
                // Transform 6 is Sprite.TRANS_ROT270, which rotates the portrait buffer onto a
                // landscape screen.
                getGraphics().drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 6, 0, 0, 0);
            }
            // Pushes the GameCanvas off-screen buffer to the display; nothing drawn this frame
            // appears before it.
            flushGraphics();
        }
    }

    /**
     * Row layout read here: [0] type, [1] x, [2] y, [5] alternate-look flag, [6] variant, [7]
     * frame counter, [8] mode, [9] threshold or step count, [10]..[13] direction signs, [14] angle
     * steps.
     */
    private static void drawEntity(int index) {
        int x = PlatformerEngine.objects[index][1];
        int y = PlatformerEngine.objects[index][2];
        int type;
        // Types below 50 use the first switch and the rest use the second. Types not listed, such
        // as 9, 10 and 21 to 25, draw nothing.
        if ((type = PlatformerEngine.objects[index][0]) < 50) {
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                    {
                        // A nonzero [5] swaps types 1 to 4 to bridgeScene with action pair 10/11,
                        // whatever the type.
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
                        AnimatedFigure figure;
                        if (PlatformerEngine.objects[index][7] > 0) {
                            // The pole plays frames in reverse of the counter: a counter of 20
                            // shows frame 4. It does this only while that frame is below
                            // animTimer2; otherwise play mode 0 is used.
                            if (24 - PlatformerEngine.objects[index][7] < animTimer2) {
                                flagPoleActor.setPlayMode(1, true);
                                flagPoleActor.seekFrame(24 - PlatformerEngine.objects[index][7]);
                            } else {
                                figure = flagPoleActor;
                                figure.setPlayMode(0, false);
                            }
                        } else {
                            figure = flagPoleActor;
                            figure.setPlayMode(0, false);
                        }
                        drawSprite(flagPoleActor, x, y);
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
                    // Play mode is set before seeking so the frame taken from counter [7] is the
                    // one that shows.
                    slowSprite.setPlayMode(1, false);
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
                        int[][] objectRows;
                        AnimatedFigure figure1;
                        int frame;
                        int action;
                        // [8] picks the mode. Modes 1, 3, 4 and 5 orient the figure from the first
                        // nonzero direction sign, checking [10] before [11]. If all are zero, the
                        // previous roll stays.
                        switch (PlatformerEngine.objects[index][8]) {
                            case 0:
                                figure = gaugeSprite;
                                action = 33;
                                break;
                            case 1:
                                {
                                    AnimatedFigure figure2;
                                    int angle;
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        figure2 = gaugeSprite;
                                        angle = 2048;
                                        figure2.setAnimRoll(angle);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        figure2 = gaugeSprite;
                                        angle = 0;
                                        figure2.setAnimRoll(angle);
                                    } else if (PlatformerEngine.objects[index][11] < 0) {
                                        figure2 = gaugeSprite;
                                        angle = 3072;
                                        figure2.setAnimRoll(angle);
                                    } else if (PlatformerEngine.objects[index][11] > 0) {
                                        figure2 = gaugeSprite;
                                        angle = 1024;
                                        figure2.setAnimRoll(angle);
                                    }
                                    // When the counter [7] passes animTimer6 it is set to 0 and
                                    // frame 0 is shown, so modes 1, 3, 4 and 5 loop action 33.
                                    if (PlatformerEngine.objects[index][7] <= animTimer6) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    objectRows = PlatformerEngine.objects;
                                    objectRows[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            case 2:
                                if (PlatformerEngine.objects[index][9] <= animTimer7) {
                                    // The counter is restarted only on the exact frame where [9]
                                    // reaches animTimer7, so the reverse playback starts from
                                    // frame animTimer7.
                                    if (PlatformerEngine.objects[index][9] == animTimer7) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    gaugeSprite.setAction(getActionTable(31));
                                    gaugeSprite.setPlayMode(1, false);
                                    figure1 = gaugeSprite;
                                    // The action plays backwards while [9] <= animTimer7. With
                                    // animTimer7 = 20 and a counter of 5, frame 15 is shown.
                                    frame = animTimer7 - PlatformerEngine.objects[index][7];
                                    figure1.seekFrame(frame);
                                    drawSprite(gaugeSprite, x, y);
                                    return;
                                }
                                figure = gaugeSprite;
                                action = 31;
                                break;
                            case 3:
                                {
                                    AnimatedFigure figure2;
                                    int angle;
                                    int angleBase;
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        figure2 = gaugeSprite;
                                        angle = 3072;
                                        // [14] counts steps of 128 roll units, a 32nd of a full
                                        // 4096-unit turn. For example, 3072 - 3 * 128 = 2688.
                                        angleBase = angle - PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angleBase);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        figure2 = gaugeSprite;
                                        angle = 1024;
                                        angleBase = angle - PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angleBase);
                                    } else if (PlatformerEngine.objects[index][11] < 0) {
                                        figure2 = gaugeSprite;
                                        angleBase = -PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angleBase);
                                    } else if (PlatformerEngine.objects[index][11] > 0) {
                                        figure2 = gaugeSprite;
                                        angle = 2048;
                                        angleBase = angle - PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angleBase);
                                    }
                                    if (PlatformerEngine.objects[index][7] <= animTimer6) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    objectRows = PlatformerEngine.objects;
                                    objectRows[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            case 4:
                                {
                                    AnimatedFigure figure2;
                                    int angle;
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        figure2 = gaugeSprite;
                                        // Mode 4 turns the opposite way to mode 3: it adds [14] *
                                        // 128 instead of subtracting it.
                                        angle = 1024 + PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angle);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        figure2 = gaugeSprite;
                                        angle = 3072 + PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angle);
                                    } else if (PlatformerEngine.objects[index][11] < 0) {
                                        figure2 = gaugeSprite;
                                        angle = 2048 + PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angle);
                                    } else if (PlatformerEngine.objects[index][11] > 0) {
                                        figure2 = gaugeSprite;
                                        angle = PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angle);
                                    }
                                    if (PlatformerEngine.objects[index][7] <= animTimer6) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    objectRows = PlatformerEngine.objects;
                                    objectRows[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            case 5:
                                {
                                    AnimatedFigure figure2;
                                    int angle;
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        figure2 = gaugeSprite;
                                        angle = PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimRoll(angle);
                                    } else {
                                        int angleBase;
                                        if (PlatformerEngine.objects[index][10] < 0) {
                                            figure2 = gaugeSprite;
                                            angleBase = 2048;
                                            angle = angleBase + PlatformerEngine.objects[index][14] * 128;
                                            figure2.setAnimRoll(angle);
                                        } else if (PlatformerEngine.objects[index][11] < 0) {
                                            figure2 = gaugeSprite;
                                            angleBase = 1024;
                                            angle = angleBase + PlatformerEngine.objects[index][14] * 128;
                                            figure2.setAnimRoll(angle);
                                        } else if (PlatformerEngine.objects[index][11] > 0) {
                                            figure2 = gaugeSprite;
                                            angleBase = 3072;
                                            angle = angleBase + PlatformerEngine.objects[index][14] * 128;
                                            figure2.setAnimRoll(angle);
                                        }
                                    }
                                    if (PlatformerEngine.objects[index][7] <= animTimer6) {
                                        figure = gaugeSprite;
                                        action = 33;
                                        break;
                                    }
                                    objectRows = PlatformerEngine.objects;
                                    objectRows[index][7] = 0;
                                    figure = gaugeSprite;
                                    action = 33;
                                    break;
                                }
                            default:
                                drawSprite(gaugeSprite, x, y);
                                return;
                        }
                        // Every mode that breaks out of the inner switch plays action 33 or 31 at
                        // frame [7]. The default mode draws the figure with whatever action it
                        // last had.
                        figure.setAction(getActionTable(action));
                        gaugeSprite.setPlayMode(1, false);
                        figure1 = gaugeSprite;
                        frame = PlatformerEngine.objects[index][7];
                        figure1.seekFrame(frame);
                        drawSprite(gaugeSprite, x, y);
                        return;
                    }
                case 29:
                    {
                        AnimatedFigure figure;
                        int frame;
                        AnimatedFigure figure1;
                        int action;
                        switch (PlatformerEngine.objects[index][8]) {
                            case 0:
                                {
                                    AnimatedFigure figure2;
                                    int angle;
                                    // Only [10] sets the yaw here. A zero [10] leaves the yaw from
                                    // the last type-29 object.
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        figure2 = meterSprite;
                                        angle = 2048;
                                        figure2.setAnimYaw(angle);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        figure2 = meterSprite;
                                        angle = 0;
                                        figure2.setAnimYaw(angle);
                                    }
                                    if (PlatformerEngine.objects[index][7] > animTimer8) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    figure = meterSprite;
                                    frame = 29;
                                    break;
                                }
                            case 1:
                                if (PlatformerEngine.objects[index][9] <= animTimer9) {
                                    if (PlatformerEngine.objects[index][9] == animTimer9) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    meterSprite.setAction(getActionTable(28));
                                    meterSprite.setPlayMode(1, false);
                                    figure1 = meterSprite;
                                    action = animTimer9 - PlatformerEngine.objects[index][7];
                                    figure1.seekFrame(action);
                                    drawSprite(meterSprite, x, y);
                                    return;
                                }
                                figure = meterSprite;
                                frame = 28;
                                break;
                            case 2:
                                {
                                    AnimatedFigure figure2;
                                    int angle;
                                    if (PlatformerEngine.objects[index][10] > 0) {
                                        figure2 = meterSprite;
                                        // [14] steps of 128 yaw units are added to a base of 0 or
                                        // 2048.
                                        angle = PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimYaw(angle);
                                    } else if (PlatformerEngine.objects[index][10] < 0) {
                                        figure2 = meterSprite;
                                        angle = 2048 + PlatformerEngine.objects[index][14] * 128;
                                        figure2.setAnimYaw(angle);
                                    }
                                    if (PlatformerEngine.objects[index][7] > animTimer8) {
                                        PlatformerEngine.objects[index][7] = 0;
                                    }
                                    figure = meterSprite;
                                    frame = 29;
                                    break;
                                }
                            default:
                                drawSprite(meterSprite, x, y);
                                return;
                        }
                        figure.setAction(getActionTable(frame));
                        meterSprite.setPlayMode(1, false);
                        figure1 = meterSprite;
                        action = PlatformerEngine.objects[index][7];
                        figure1.seekFrame(action);
                        drawSprite(meterSprite, x, y);
                        return;
                    }
                case 30:
                    skip: {
                        AnimatedFigure figure;
                        int frame;
                        if (PlatformerEngine.objects[index][10] > 0 && PlatformerEngine.objects[index][13] > 0) {
                            figure = comboSprite;
                            frame = 0;
                        } else if (PlatformerEngine.objects[index][10] < 0 && PlatformerEngine.objects[index][13] < 0) {
                            figure = comboSprite;
                            frame = 2048;
                        } else if (PlatformerEngine.objects[index][11] < 0 && PlatformerEngine.objects[index][12] > 0) {
                            figure = comboSprite;
                            frame = 1024;
                        } else if (PlatformerEngine.objects[index][11] > 0 && PlatformerEngine.objects[index][12] < 0) {
                            figure = comboSprite;
                            frame = 3072;
                        } else {
                            int action;
                            if (PlatformerEngine.objects[index][10] > 0 && PlatformerEngine.objects[index][13] < 0) {
                                figure = comboSprite;
                                action = 0;
                            } else if (PlatformerEngine.objects[index][10] < 0 && PlatformerEngine.objects[index][13] > 0) {
                                figure = comboSprite;
                                action = 2048;
                            } else if (PlatformerEngine.objects[index][11] > 0 && PlatformerEngine.objects[index][12] > 0) {
                                figure = comboSprite;
                                action = 3072;
                            } else {
                                // Reached only when no direction pair matched. Unless both [11]
                                // and [12] are negative, the roll update is skipped entirely.
                                if (PlatformerEngine.objects[index][11] >= 0 || PlatformerEngine.objects[index][12] >= 0) {
                                    break skip;
                                }
                                figure = comboSprite;
                                action = 1024;
                            }
                            // Mixed-sign pairs add [9] steps of 205 roll units on top of the base.
                            // With 4096 units per turn, [9] = 2 gives 410, so 1024 + 410 = 1434.
                            frame = action + PlatformerEngine.objects[index][9] * 205;
                        }
                        // comboSprite is shared by all type-30 objects. When the skip block is
                        // left early, no roll is set and the figure keeps the roll of the last
                        // object drawn with it.
                        figure.setAnimRoll(frame);
                    }
                    // The counter wraps to 0 once it passes animTimer10, so action 40 loops.
                    if (PlatformerEngine.objects[index][7] > animTimer10) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    comboSprite.setAction(getActionTable(40));
                    comboSprite.setPlayMode(1, false);
                    comboSprite.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(comboSprite, x, y);
                    return;
                case 31:
                    // Types 31, 32 and 33 loop their figure by restarting counter [7] past their
                    // own animTimer limit.
                    if (PlatformerEngine.objects[index][7] > animTimer12) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    countdownSprite.setPlayMode(1, false);
                    countdownSprite.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(countdownSprite, x, y);
                    return;
                case 32:
                    if (PlatformerEngine.objects[index][7] > animTimer13) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    barrelScene.setPlayMode(1, false);
                    barrelScene.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(barrelScene, x, y);
                    return;
                case 33:
                    if (PlatformerEngine.objects[index][7] > animTimer11) {
                        PlatformerEngine.objects[index][7] = 0;
                    }
                    chestScene.setPlayMode(1, false);
                    chestScene.seekFrame(PlatformerEngine.objects[index][7]);
                    drawSprite(chestScene, x, y);
                    return;
                default:
                    return;
            }
        }
        switch (type) {
            case 50:
                // A zero [6] hides the object entirely.
                if (PlatformerEngine.objects[index][6] == 0) {
                    return;
                }
                // Both branches draw the same figure. The only difference is that the counter is
                // restarted once it passes animTimer4.
                if (PlatformerEngine.objects[index][7] <= animTimer4) {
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
     * Only types 6, 13, 15 and 50 have a second layer; every other type returns without drawing.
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
                // The overlay seeks the same counter [7] as the type-13 base sprite, so both
                // layers stay on the same frame.
                ballistaScene.setPlayMode(1, false);
                ballistaScene.seekFrame(PlatformerEngine.objects[index][7]);
                figure = ballistaScene;
                break;
            case 15:
                figure = pillarActorG;
                break;
            case 50:
                figure = doorActor;
                break;
            default:
                return;
        }
        drawSprite(figure, x, y);
    }

    /**
     * Every AnimatedFigure is shared by all objects of its type. Any play mode, seek, action or
     * roll set just before this call applies to this draw only if nothing else changes the figure
     * in between.
     */
    private static void drawSprite(AnimatedFigure figure, int x, int y) {
        // World y goes through the engine's conversion and then this canvas's conversion before it
        // becomes the figure's height. Both steps are needed to land in model space.
        figure.position.setY(toScreenY(PlatformerEngine.toScreenY(y)));
        // Horizontal placement is expressed as a yaw of the figure about its base, not as an X
        // coordinate. The position's X is never set here, so it keeps whatever the figure already
        // held.
        figure.setBaseYaw(toScreenX(PlatformerEngine.toScreenX(x)));
        figure.update();
        figure.render(renderer3D);
    }

    /**
     * The three calls run in this fixed sequence: scenes are updated before textures and then
     * action tables are disposed.
     */
    public static void initAll() {
        updateAllScenes();
        disposeTextures();
        disposeActionTables();
    }
}
