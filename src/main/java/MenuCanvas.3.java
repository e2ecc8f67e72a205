import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Nearly all state is static, so every instance shares the scenes, stacks and figures; only
 * updateStageScene and initRenderer need an instance.
 */
public final class MenuCanvas extends GameCanvas
{
    private Graphics3D renderer;
    
//==============================================================================
//  描画先
//==============================================================================
    
    public static Graphics backBuffer2;
    public static Graphics3D renderer3D;
    
//==============================================================================
//  リソース
//==============================================================================
    
    public static Image backBuffer;
    public static int clipWidth, clipHeight;
    public static Image[] images;
    public static boolean hasExtended = false;
    
//==============================================================================
//  スプライト
//==============================================================================

    private static AnimatedFigure camera = null;
    private static AnimatedFigure enemySprite = null;
    private static AnimatedFigure bossSprite2 = null;

    private static AnimatedFigure fogActor = null;
    public static boolean cutscene = false;

    private static AnimatedFigure effectSprite = null;
    private static int effectTimer;

    private static AnimatedFigure alertSprite = null;
    private static int frameCount;
    private static boolean dirty = false;

    private static AnimatedFigure crowdSprite = null;
    public static boolean menuOpen = false;

    private static AnimatedFigure backScene = null;
    public static boolean dialogOpen = false;
    private static AnimatedFigure dialogMenu = null;
    private static int flashTimer2;
    
    private static int frameTick;
    private static int frameLimit;
    
//==============================================================================
//  シーン管理
//==============================================================================
    
    private static int lastSceneId = -1;
    private static int currentSceneId = -1;
    
//==============================================================================
//  オブジェクト番号のスタック
//==============================================================================
    
    private static Stack menuHistory      = new Stack();
    private static Stack bottomEntityStack = new Stack();
    private static Stack eventStack = new Stack();
    private static Stack frontEntityStack = new Stack();
    private static Stack eventStack2  = new Stack();
    private static Stack pendingLowStack = new Stack();
        
//==============================================================================
//  その他のスプライト
//==============================================================================

    private static AnimatedFigure bridgeScene;

    private static AnimatedFigure poisonSprite;
    private static AnimatedFigure cloudSprite;
    private static AnimatedFigure bannerScene;
    private static AnimatedFigure buffSprite;

// アニメーションの閾値
    private static int animTimer1;
    private static int animTimer3;
    private static int animTimer5;

    public static int score;
    public static int cameraOffset = 0;
    public static int cameraBase;

    private static ActionTable[] actionTables;
    private static AnimatedFigure bossSprite;
    
    private static AnimatedFigure moonActor;

// すべてのシーン共通
    private static boolean firstFrame = true;
    
    // 場面のフレーム数
    private static int camX;
    // 経過フレーム数
    private static int camY;
    
    /**
     * Set to 5 when the intro ends and to 0 by the end scene.
     */
    private static int fadeStep = 0;
    private static int fadeTarget = 0;
    public static int alphaMax = 255;
    
    private static final int maxAlpha;
    
    static
    {
        // Computed once when the class loads, from alphaMax's initial 255: (255 << 3) * 3 = 6120.
        // Writing alphaMax later does not change maxAlpha.
        maxAlpha = (alphaMax << 3) * 3;
    }
    
//==============================================================================
//  背景
//==============================================================================

    // enemySprite の基準の高さ
    private static int lightTemp = 2915;
    
    // 背景
    private static int bgScrollX = 0;
    private static int bgScrollY = 0;
    /**
     * Both values are indices into images (12 and 13), not coordinates.
     */
    private static int backgroundIndex = 12;
    // 雲
    private static int cloudScrollX = 0;
    private static int overlayCount = 0;
    private static int overlayEndY = 13;
    // images[3], images[4] の位置
    private static int bannerX = 0;
    private static int bannerY = 0;
    /**
     * bannerWidth and bannerHeight are the X and Y of images[4] in 1/32 pixel, not a size.
     */
    private static int bannerWidth = 0;
    private static int bannerHeight = 0;
    
    // 空
    private static int fogColor = 7063378;
    private static int skyColor = 6849138;
    
//==============================================================================
//  Update Logics for Each Scene
//==============================================================================
    
    private static void updateIntroScene()
    {
        // 初回設定
        if (firstFrame)
        {
            camX = 210;
            bgScrollY = clipHeight << 5;
            // Shift binds looser than +, so this is (height + 35) << 5. Vertical positions here
            // are in 1/32 pixel and drawn with >> 5; with clipHeight 320 and a 100 px image,
            // bgScrollY is 10240 and overlayCount 14560, so the cloud strip starts at y 455, below
            // the screen.
            overlayCount = bgScrollY + (images[backgroundIndex].getHeight() + 35 << 5);
            
            if (hasExtended)
            {
                moonActor.position.set(-23000, 31500, 0);
            }
            else
            {
                moonActor.position.set(-21000, 28500, 0);
            }
            
            camY = 0;
            firstFrame = false;
        }

        // 残りフレーム数。各位置は (目標位置 - 現在位置) ÷ 残りフレーム数 ずつ目標へ近づく。
        int alpha;
        // alpha is the number of frames left (camX - camY, 210 down to 0). Because camY counts up,
        // the last branch (above 96) runs first, then 33 to 96, then 32 down to 0. Each eased
        // value moves by (target - current) / frames left, so it lands on its target when one
        // frame is left; 640 units away with 64 frames left moves 10.
        if ((alpha = camX - camY) <= 32)
        {
            if (alpha > 16)
            {
                bossSprite.setAnimYaw(bossSprite.animYaw + 16);
            }
            
            // Only the boss's Y moves in this phase, easing to this height, while the moon's X
            // eases to 0.
            int camY2 = 3900;
            
            if (hasExtended && TreasureTowers.isPortrait())
            {
                camY2 = 4800;
            }
            
            // alpha reaches 0 on the final frame; this guard keeps that frame from dividing by
            // zero, and the positions are already at their targets by then.
            if (alpha != 0)
            {
                bossSprite.translate(0, (camY2 - bossSprite.position.getY()) / alpha, 0);
                
                moonActor.translate(-(moonActor.position.getX() / alpha), 0, 0);
            }
            
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            
            // 背景が戻されて、直下に空を描く
            backBuffer2.setColor(skyColor);
            
            int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
            
            // Fills the gap between the background's bottom and the cloud strip's top; a zero or
            // negative height draws nothing.
            backBuffer2.fillRect(0, y, clipWidth, (overlayCount >> 5) - y);
            
            drawTiledImage(images[overlayEndY], cloudScrollX >> 5, overlayCount >> 5);
            
            // 雲の下に暗い空を描く
            drawBottomBand();
            
            // In this phase the banners are drawn after the background and clouds and so cover
            // them; the earlier phases draw them first.
            bannerWidth -= 20;
            drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
            
            bannerX -= 30;
            drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);
        }
        else if (alpha <= 96)
        {
            // 背景スクロール終了位置
            int bgScrollY2 = clipHeight >> 2 << 5;
            int bannerHeight2 = bgScrollY2 - (images[4].getHeight() + 10 << 5);
            int bannerY2      = bannerHeight2 - 3200;
            // 雲スクロール終了位置
            int overlayEndY2 = bgScrollY2 + (images[backgroundIndex].getHeight() + 2 << 5);
            int moonY = 5070;
            int camY2 = 3300;
            
            if (hasExtended)
            {
                moonY = 6070;
                camY2 = 3000;
                
                if (TreasureTowers.isPortrait())
                {
                    moonY = 8070;
                    // Parsed as ((clipHeight >> 1) - (clipHeight >> 3)) << 5; clipHeight 320 gives
                    // (160 - 40) * 32 = 3840, which is 120 px.
                    bgScrollY2    = (clipHeight >> 1) - (clipHeight >> 3) << 5;
                    overlayEndY2  = bgScrollY2 + (images[backgroundIndex].getHeight() + 2 << 5);
                    bannerHeight2 = bgScrollY2 - (images[4].getHeight() + 20 << 5);
                    bannerY2      = bannerHeight2 - 3200;
                }
            }
            
            // frames runs 64 down to 1 in this branch, so the divisions below never divide by
            // zero, and every eased value reaches its target on the frame where alpha is 33.
            int frames = alpha - 32;
            
            if (frames != 0)
            {
                bossSprite.translate((1100 - bossSprite.position.getX()) / frames,
                                     (camY2 - bossSprite.position.getY()) / frames,
                                     (7500 - bossSprite.position.getZ()) / frames);
            }
            
            if (alpha > camX - 16)
            {
                bossSprite.setAnimYaw(bossSprite.animYaw - 16);
            }
            
            bannerWidth -= 30;
            bannerHeight += (bannerHeight2-bannerHeight) / frames;
            drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
            
            bannerX -= 40;
            bannerY += (bannerY2-bannerY) / frames;
            drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);

            // 背景スクロール
            bgScrollX -= 40;
            bgScrollY += (bgScrollY2-bgScrollY) / frames;
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            
            // 背景が戻されて、直下に空を描く
            backBuffer2.setColor(skyColor);
            
            int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
            
            backBuffer2.fillRect(0, y, clipWidth, (overlayCount >> 5) - y);
            
            // 雲スクロール
            cloudScrollX -= 50;
            overlayCount += (overlayEndY2-overlayCount) / frames;
            drawTiledImage(images[overlayEndY], cloudScrollX >> 5, overlayCount >> 5);
            
            // 雲の下に暗い空を描く
            drawBottomBand();
            
            if (frames != 0)
            {
                moonActor.translate((-1100 - moonActor.position.getX()) / frames,
                                    (moonY - moonActor.position.getY()) / frames,
                                    0);
            }
        }
        else
        {
            int bannerHeight2 = (clipHeight >> 2 << 5) -
                                (images[4].getHeight() + 10 << 5);
            int bannerY2      = bannerHeight2 - 2560;
            // 背景スクロール終了位置
            int bgScrollY2   = clipHeight / 3 << 5;
            // 雲スクロール終了位置
            int overlayEndY2 = bgScrollY2 + (images[backgroundIndex].getHeight() + 10 << 5);
            int moonY = 5065;
            int camY2 = 3596;
            
            // Extended layouts take the boss target height to 0 here; portrait ones also bring the
            // background, clouds and banners down toward half the screen height.
            if (hasExtended)
            {
                moonY = 5800;
                camY2 = 0;
                
                if (TreasureTowers.isPortrait())
                {
                    moonY = 8065;
                    bgScrollY2    = clipHeight >> 1 << 5;
                    overlayEndY2  = bgScrollY2 + (images[backgroundIndex].getHeight() + 10 << 5);
                    bannerHeight2 = (clipHeight >> 1 << 5) -
                                    (images[4].getHeight() + 50 << 5);
                    bannerY2      = bannerHeight2 - 2560;
                }
            }
            
            // alpha - 32 is at least 65 in this branch, so the divisor is never zero.
            if (alpha - 32 != 0)
            {
                bossSprite.translate((1099 - bossSprite.position.getX()) / (alpha - 32),
                                     (camY2 - bossSprite.position.getY()) / (alpha - 32),
                                     (7493 - bossSprite.position.getZ()) / (alpha - 32));
            }
            
            // For the first 16 frames (alpha 210 down to 195) the boss yaw drops by 16 each, 256
            // in all; the +16 steps while alpha runs 32 down to 17 add the same 256 back.
            if (alpha > camX - 16)
            {
                bossSprite.setAnimYaw(bossSprite.animYaw - 16);
            }
            
            bannerWidth -= 30;
            bannerHeight += (bannerHeight2 - bannerHeight) / (alpha - 32);
            drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
            
            bannerX -= 40;
            bannerY += (bannerY2 - bannerY) / (alpha - 32);
            drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);

            // 背景スクロール
            bgScrollX -= 40;
            bgScrollY += (bgScrollY2 - bgScrollY) / (alpha - 32);
            drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
            
            // 背景が戻されて、直下に空を描く
            backBuffer2.setColor(skyColor);
            
            int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
            
            backBuffer2.fillRect(0, y, clipWidth, (overlayCount >> 5) - y);
            
            // 雲スクロール
            cloudScrollX -= 50;
            overlayCount += (overlayEndY2 - overlayCount) / (alpha - 32);
            drawTiledImage(images[overlayEndY], cloudScrollX >> 5, overlayCount >> 5);
            
            // 雲の下に暗い空を描く
            drawBottomBand();
            
            if (alpha - 32 != 0)
            {
                moonActor.translate((-1099 - moonActor.position.getX()) / (alpha - 32),
                                    (moonY - moonActor.position.getY()) / (alpha - 32),
                                    0);
            }
        }
// 描画
        synchronized (backBuffer2)
        {
            renderer3D.bind(backBuffer2);
            
            moonActor.update();
            
            moonActor.render(renderer3D);
            
            renderer3D.flush();
            
            bossSprite.update();
            
            bossSprite.render(renderer3D);
            
            renderer3D.flush();
            
            renderer3D.release(backBuffer2);
        }
        
        // The scene runs camX + 1 updates (camY 0 to 210); on the last one firstFrame is set again
        // so the next scene reinitialises, and fadeStep becomes 5.
        if (camY < camX)
        {
            camY++;
        }
        else
        {
            firstFrame = true;
            fadeStep = 5;
        }
        
    }

    private static void drawTiledImage(Image img, int x, int y)
    {
        // Draws copies 256 px apart from x to the right edge. x is never wrapped, so as scroll
        // values move further left, more copies land off screen.
        for (; x < clipWidth; x += 256)
        {
            backBuffer2.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Fills from the bottom of the cloud strip to the screen bottom; when that line is at or below
     * clipHeight the height is zero or less and fillRect draws nothing.
     */
    private static void drawBottomBand()
    {
        backBuffer2.setColor(fogColor);
        
        int y = (overlayCount >> 5) + images[overlayEndY].getHeight();
        
        backBuffer2.fillRect(0, y, clipWidth, clipHeight - y);
    }
    
    private static void updateEndScene()
    {
        // 一度だけ実行される初期化処理。
        if (firstFrame)
        {
            camX = 40;
            camY = 0;
            firstFrame = false;
        }
        
        bannerWidth -= 15;
        drawTiledImage(images[4], bannerWidth >> 5, bannerHeight >> 5);
        
        bannerX -= 22;
        drawTiledImage(images[3], bannerX >> 5, bannerY >> 5);

        drawTiledImage(images[backgroundIndex], bgScrollX >> 5, bgScrollY >> 5);
        
        // 背景が戻されて、直下に空を描く
        backBuffer2.setColor(skyColor);
        
        int y = (bgScrollY >> 5) + images[backgroundIndex].getHeight();
        
        backBuffer2.fillRect(0, y, clipWidth, (overlayCount >> 5) - y);
        
        drawTiledImage(images[overlayEndY], cloudScrollX >> 5, overlayCount >> 5);

        drawBottomBand();
        
// 描画
        synchronized (backBuffer2)
        {
            renderer3D.bind(backBuffer2);
            
            moonActor.update();

            moonActor.render(renderer3D);
            
            renderer3D.flush();
            
            bossSprite.update();
            
            bossSprite.render(renderer3D);
            
            renderer3D.flush();
            
            renderer3D.release(backBuffer2);
        }
        
        // firstFrame is not reset here, so once camY reaches 40 every further call keeps the fade
        // values at 0.
        if (camY < camX)
        {
            camY++;
        }
        else
        {
            fadeStep = 0;
            fadeTarget = 0;
        }
    }
    
    private static void updateMenuScene()
    {
        int sceneId = engine.getState();
        
        // 状態 2 の間は毎フレーム移動する
        switch (sceneId)
        {
            case 2:
                
                // This runs every frame while the state is 2, not only on the change, because it
                // comes before the unchanged-state return.
                camera.translate(0, 20, 0);
                
                break;
        }
        
        // シーン転換されない場合は何もしない。
        if (lastSceneId == sceneId) return;
        
        // lastSceneId is stored before the switch, so a state left through the early return below,
        // or one not listed (9, 10, above 11), is not retried until the state changes. The initial
        // -1 makes the first call always configure the camera.
        lastSceneId = sceneId;
        
        switch (lastSceneId)
        {
            case 0:
                
                camera.setPlayMode(-1, false);
                
                ActionTable inAction = null;
                int inDuration = 0;
                
                switch (engine.randomInt(2))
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
                
                camera.setActionChain(inAction, inDuration,
                                      getActionTable(18), 25);
                
                break;
                
            case 1:
                
                camera.setPlayMode(-1, false);
                
                camera.setActionChain(getActionTable(24), 30,
                                      getActionTable(18), 25);
                
                break;
                
            case 2:
                
                camera.setPlayMode(1, false);
                
                camera.setAction(getActionTable(21));
                
                camera.speed = 50;
                
                break;
                
            case 3:
                
                camera.setPlayMode(-1, false);
                
                camera.setActionChain(getActionTable(16), 5,
                                      getActionTable(27), 15);
                
                break;
                
            case 4:
                
                camera.setPlayMode(-1, false);
                
                camera.setAction(getActionTable(27));
                
                camera.speed = 10;
                
                break;
                
            case 5:
                
                // Unlike the other cases, the play mode is left as it was.
                camera.setAction(getActionTable(27));
                
                camera.speed = -1;
                
                break;
                
            case 6:
                
                camera.setPlayMode(1, false);
                
                camera.setAction(getActionTable(38));
                
                camera.speed = 5;
                
                break;
                
            case 7:
                
                camera.setPlayMode(-1, false);
                
                camera.setAction(getActionTable(26));
                
                camera.speed = 10;
                
                break;
                
            case 8:
                
                camera.setPlayMode(-1, false);
                
                camera.setActionChain(getActionTable(25), 30,
                                      getActionTable(18), 25);
                
                break;
                
            case 11:
                
                camera.setPlayMode(1, false);
                
                camera.setAction(getActionTable(17));
                
                // Extended landscape layouts use speed 60; all others use 100.
                if (!hasExtended || TreasureTowers.isPortrait())
                {
                    camera.speed = 100;
                }
                else
                {
                    camera.speed = 60;
                }
                
                break;
                
        }
    }
    
    private void updateStageScene()
    {
        Vector objects = engine.getVisibleObjects();
        
        // 表示範囲のオブジェクトの数
        int objectCount = objects.size();
        
        int[] scroll = engine.getScrollPosition();
        
        int[] playerState = engine.getPlayerState();
        
        int screenY = toScreenY(playerState[2]);
        
        int screenX = toScreenX(playerState[1]);
        
        camera.position.setY(screenY);
        
        camera.setBaseYaw(screenX);
        
        fogActor.position.setY(screenY - 130);
        
        fogActor.setBaseYaw(screenX);
        
        crowdSprite.position.setY(screenY - 270);
        
        crowdSprite.setBaseYaw(screenX);

        // At most one of these two latches starts per frame, and menuOpen is checked first.
        // Neither flag is cleared here, so each animation starts once until something else resets
        // it.
        if (!menuOpen &&
            (engine.jumping && engine.yVelocity < 0 ||
             engine.getState() == 2))
        {
            crowdSprite.setPlayMode(-1, false);
            
            crowdSprite.speed = 20;
            
            menuOpen = true;
        }
        else if (!cutscene &&
                 (engine.jumpRequested ||
                  engine.getState() == 7))
        {
            fogActor.setPlayMode(-1, false);
            
            fogActor.speed = 15;
            
            cutscene = true;
        }

        // The exact comparison fires only on the frame where stunTimer equals 60, placing
        // dialogMenu at the focus point.
        if (engine.stunTimer == 60)
        {
            dialogMenu.position.setY(toScreenY(engine.toScreenY(engine.focusY)));
            
            dialogMenu.setBaseYaw(toScreenX(engine.toScreenX(engine.focusX)));
            
            flashTimer2 = 3;
        }
        else if (score == 0 && engine.playerY <= engine.cameraY)
        {
            // && binds tighter than ||: (currentSceneId < 0 && yVelocity > 0) || (yVelocity == 0
            // && state 2).
            if(currentSceneId < 0 && engine.yVelocity > 0 ||
                engine.yVelocity == 0 && engine.getState() == 2)
            {
                frameTick = engine.playerX;
                frameLimit = engine.playerY;
                
                effectSprite.position.setY(toScreenY(engine.toScreenY(frameLimit)));
                
                effectSprite.setBaseYaw(toScreenX(engine.toScreenX(frameTick)));
                
                effectSprite.setPlayMode(1, false);
                
                effectSprite.speed = 7;
                
                effectTimer = 7;
            }
            dirty = false;
        }
        else if (score != 0 && score <= engine.cameraY)
        {
            if (currentSceneId < 0 && engine.yVelocity > 0 ||
                engine.yVelocity == 0 && engine.getState() == 2)
            {
                frameTick = engine.playerX;
                frameLimit = score;
                
                effectSprite.position.setY(toScreenY(engine.toScreenY(frameLimit)));
                
                effectSprite.setBaseYaw(toScreenX(engine.toScreenX(frameTick)));
                
                effectSprite.setPlayMode(1, false);
                
                effectSprite.speed = 7;
                
                effectTimer = 7;
            }
            dirty = false;
        }
        else if (!dirty)
        {
            frameTick = engine.playerX;
            frameLimit = engine.cameraY + 500;
            
            alertSprite.position.setY(toScreenY(engine.toScreenY(frameLimit)));
            
            alertSprite.setBaseYaw(toScreenX(engine.toScreenX(frameTick)));
            
            alertSprite.setPlayMode(1, false);
            
            alertSprite.speed = 5;
            
            dirty = true;
            frameCount = 5;
        }
        
        // The stored point is reprojected every frame because toScreenY adds the current
        // cameraOffset; the alert takes precedence over the effect while frameCount is above 0.
        if (frameCount > 0)
        {
            alertSprite.position.setY(toScreenY(engine.toScreenY(frameLimit)));
            alertSprite.setBaseYaw(toScreenX(engine.toScreenX(frameTick)));
        }
        else if (effectTimer > 0)
        {
            effectSprite.position.setY(toScreenY(engine.toScreenY(frameLimit)));
            effectSprite.setBaseYaw(toScreenX(engine.toScreenX(frameTick)));
        }

        // The camera action is updated after the figures are placed, and before moveCameraTo and
        // the object loop.
        updateMenuScene();
        
        moveCameraTo(scroll[0], scroll[1]);
        
        bossSprite2.position.setY(toScreenY(engine.getCameraScreenY()));
        
        for (int i = 0; i < objectCount; i++)
        {
            // この画面範囲に存在するオブジェクトの種類を読み込む。
            int objectId = ((int[])objects.elementAt(i))[0];
            int objectType;
            
            if ((objectType = engine.objects[objectId][0]) < 50)
            {
                switch (objectType)
                {
                    case 1: case 2: case 3: case 4:
                    case 14: case 16: case 17:
                        
                        if (engine.objects[objectId][5] != 0)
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
                        
                        eventStack2.push(new Integer(objectId));
                        
                        break;
                        
                    case 7: case 8: case 11: case 18:
                    case 31: case 32: case 33:
                        
                        queueActionNormal(objectId);
                        
                        break;
                        
                    case 13:
                        
                        if (engine.objects[objectId][7] < animTimer3)
                        {
                            queueActionNormal(objectId);
                            
                            if (engine.objects[objectId][7] < animTimer5)
                            {
                                // An object can be pushed here twice in one frame: once when field
                                // 7 is below animTimer5 and again when it is also below animTimer5
                                // - 2. With animTimer5 at 10, values 0 to 7 give two entries and 8
                                // and 9 give one. Objects at or above animTimer3 are not queued at
                                // all.
                                pendingLowStack.push(new Integer(objectId));
                            }
                            
                            if (engine.objects[objectId][7] < animTimer5 - 2)
                            {
                                pendingLowStack.push(new Integer(objectId));
                            }
                        }
                        
                        break;
                        
                    case 15:
                        
                        if (engine.objects[objectId][5] != 0)
                        {
                            queueActionPriority(objectId);
                            
                            break;
                        }
                        
                        queueActionNormal(objectId);
                        
                        eventStack2.push(new Integer(objectId));
                        
                        break;
                        
                    case 28:
                        
                        // Types 28 and 29 differ only in which field-8 value (2 or 1) moves
                        // backScene. It restarts only when not yet open or when field 9 is exactly
                        // 200.
                        if (engine.objects[objectId][8] == 2)
                        {
                            backScene.position.setY(toScreenY(engine.toScreenY(engine.objects[objectId][2] - 1000)));
                            
                            backScene.setBaseYaw(toScreenX(engine.toScreenX(engine.objects[objectId][1])));
                            
                            if (!dialogOpen || engine.objects[objectId][9] == 200)
                            {
                                backScene.setPlayMode(-1, false);
                                
                                backScene.speed = 20;
                                
                                dialogOpen = true;
                                
                                dialogMenu.position.setY(toScreenY(engine.toScreenY(engine.focusY)));
                                
                                dialogMenu.setBaseYaw(toScreenX(engine.toScreenX(engine.focusX)));
                                
                                flashTimer2 = 3;
                            }
                        }
                        
                        queueActionNormal(objectId);
                        
                        break;
                        
                    case 29:
                        
                        if (engine.objects[objectId][8] == 1)
                        {
                            backScene.position.setY(toScreenY(engine.toScreenY(engine.objects[objectId][2] - 1000)));
                            
                            backScene.setBaseYaw(toScreenX(engine.toScreenX(engine.objects[objectId][1])));
                            
                            if (!dialogOpen || engine.objects[objectId][9] == 200)
                            {
                                backScene.setPlayMode(-1, false);
                                
                                backScene.speed = 20;
                                
                                dialogOpen = true;
                                
                                dialogMenu.position.setY(toScreenY(engine.toScreenY(engine.focusY)));
                                
                                dialogMenu.setBaseYaw(toScreenX(engine.toScreenX(engine.focusX)));
                                
                                flashTimer2 = 3;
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
                        
                        frontEntityStack.push(new Integer(objectId));
                        
                        eventStack2.push(new Integer(objectId));
                        
                        break;
                        
                    case 51: case 52: case 53: case 54:
                    case 58: case 60: case 62:
                        
                        frontEntityStack.push(new Integer(objectId));
                        
                        break;
                        
                    case 55: case 56: case 57:
                    case 59: case 61:
                        
                        eventStack.push(new Integer(objectId));
                        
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
        if (isActionAhead(engine.objects[objectIndex][2]))
        {
            bottomEntityStack.push(new Integer(objectIndex));
        }
        else
        {
            menuHistory.push(new Integer(objectIndex));
        }
    }

    /**
     * Same split, but an object reaches bottomEntityStack only if its field 6 is also 1.
     */
    private static void queueActionPriority(int objectIndex)
    {
        if (isActionAhead(engine.objects[objectIndex][2]) &&
            engine.objects[objectIndex][6] == 1)
        {
            bottomEntityStack.push(new Integer(objectIndex));
        }
        else
        {
            menuHistory.push(new Integer(objectIndex));
        }
    }

    /**
     * With cameraOffset above 0 a row counts when it is less than playerY and engine.toScreenY(row
     * + cameraBase) is above 0; otherwise when it is greater than playerY and that value is below
     * 0. This uses the engine's toScreenY, not the local one.
     */
    private static boolean isActionAhead(int row)
    {
        boolean result;
        
        if (cameraOffset > 0)
        {
            result = row < engine.playerY &&
                     engine.toScreenY(row + cameraBase) > 0;
            
            return result;
        }
        
        result = row > engine.playerY &&
                 engine.toScreenY(row + cameraBase) < 0;
        
        return result;
    }

    /**
     * Field 7 picks action and frame: 0 plays normalAction from seekFrame(-1); up to animTimer1
     * shows alertAction at animTimer1 - v, which grows as v falls (animTimer1 10, v 4: frame 6);
     * above that, normalAction at 100 - v (v 60: frame 40).
     */
    private static void setSpriteActionA(int objectId, AnimatedFigure sprite,
                                         int normalAction, int alertAction,
                                         int screenX, int screenY)
    {
        if (engine.objects[objectId][7] == 0)
        {
            sprite.setAction(getActionTable(normalAction));
            
            sprite.setPlayMode(1, true);
            
            sprite.seekFrame(-1);
        }
        else
        {
            if (engine.objects[objectId][7] <= animTimer1)
            {
                sprite.setAction(getActionTable(alertAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(animTimer1 - engine.objects[objectId][7]);
            }
            else
            {
                sprite.setAction(getActionTable(normalAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(100 - engine.objects[objectId][7]);
            }
        }
        
        drawSprite(sprite, screenX, screenY);
    }

    /**
     * If field 6 is 1, values up to animTimer1 show alertAction at frame v and larger ones play
     * normalAction from seekFrame(-1); otherwise values above 100 - animTimer1 show normalAction
     * at 100 - v and the rest alertAction from seekFrame(-1).
     */
    private static void setSpriteActionB(int objectId, AnimatedFigure sprite,
                                         int normalAction, int alertAction,
                                         int screenX, int screenY)
    {
        if (engine.objects[objectId][6] == 1)
        {
            if (engine.objects[objectId][7] <= animTimer1)
            {
                sprite.setAction(getActionTable(alertAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(engine.objects[objectId][7]);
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
            if (engine.objects[objectId][7] > 100 - animTimer1)
            {
                sprite.setAction(getActionTable(normalAction));
                
                sprite.setPlayMode(1, false);
                
                sprite.seekFrame(100 - engine.objects[objectId][7]);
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
     * Field 7 below 48 selects alertAction, otherwise normalAction. The last animTimer1 values
     * before each limit (48 or 127) seek to limit - v; with animTimer1 8, v 40 gives frame 8 and v
     * 47 frame 1. Earlier values use mode 0, and 127 or more gives frame 0 or less.
     */
    private static void setSpriteActionC(int objectId,
                                         AnimatedFigure sprite,
                                         int normalAction, int alertAction,
                                         int screenX, int screenY)
    {
        if (engine.objects[objectId][7] < 48)
        {
            sprite.setAction(getActionTable(alertAction));
            
            if (engine.objects[objectId][7] < 48 - animTimer1)
            {
                sprite.setPlayMode(0, false);
                sprite.seekFrame(-1);
            }
            else
            {
                sprite.setPlayMode(1, false);
                sprite.seekFrame(48 - engine.objects[objectId][7]);
            }
        }
        else
        {
            sprite.setAction(getActionTable(normalAction));

            if (engine.objects[objectId][7] < 127 - animTimer1)
            {
                sprite.setPlayMode(0, false);
                sprite.seekFrame(-1);
            }
            else
            {
                sprite.setPlayMode(1, false);
                sprite.seekFrame(127 - engine.objects[objectId][7]);
            }
        }
        
        drawSprite(sprite, screenX, screenY);
    }
    
//==============================================================================
//  カメラ制御
//==============================================================================
    
    private static int toScreenY(int row)
    {
        // >> 3 rounds toward negative infinity, so row -12 gives -2 before cameraOffset is added.
        return (row >> 3) + cameraOffset;
    }
    
    private static int toScreenX(int column)
    {
        // Division rounds toward zero, so -15 gives -1, unlike the flooring shift in toScreenY.
        return (column / 10);
    }
    
    /**
     * Sets enemySprite's height and yaw from the scroll. When columnOffset + offset is at least
     * maxAlpha (6120) the height follows the scroll, wrapped so the added part stays at most
     * alphaMax; below that it rises one unit per 8 the sum falls short, so a sum of 6040 gives
     * lightTemp + 10 = 2925.
     */
    private static void moveCameraTo(int cameraX, int cameraY)
    {
        int offset = engine.viewTop - (cameraOffset<<3);
        
        int yPos;
        
        if (engine.columnOffset + offset >= maxAlpha)
        {
            yPos = toScreenY(-cameraY);
            
            // Only values above alphaMax are reduced, in whole steps of alphaMax; negative values
            // pass through unchanged, and a large value takes one pass per 255.
            while (yPos > alphaMax)
            {
                yPos -= alphaMax;
            }
            
            enemySprite.position.setY(lightTemp + yPos);
        }
        else
        {
            int shift = engine.columnOffset - maxAlpha;
            
            enemySprite.position.setY(lightTemp + (-(offset + shift) >> 3));
        }
        
        yPos = toScreenX(cameraX);
        
        // The yaw is the negated scroll X divided by 10, so enemySprite turns against the scroll
        // direction.
        enemySprite.setBaseYaw(-yPos);
    }
    
    /**
     * Replaces backBuffer2 with a new Graphics from backBuffer while holding the old one's lock.
     * backBuffer2 must already be non-null, or the synchronized block throws NullPointerException.
     */
    public static void setGameFont(Font font)
    {
        synchronized (backBuffer2)
        {
            backBuffer2 = backBuffer.getGraphics();
            
            backBuffer2.setFont(font);
        }
    }
    
    /**
     * Stores into the static renderer3D that both scene updaters draw with, so it must run before
     * either.
     */
    public final void initRenderer()
    {
        renderer3D = getGraphics3D();
    }
    
}
