/*
 * Wraps a MascotCapsule figure with its layout, effect and optional action table, then poses and
 * draws it. Construction loads the model, applies textures and a perspective, and starts in a
 * non-looping play mode. Each update call rebuilds the layout transform from the base yaw and
 * pitch, a look-at from the position toward a fixed point, and an optional extra roll, yaw and
 * pitch. The same call also advances the animation frame. render then draws with that layout, and
 * release disposes the figure and action table. The rotation scratch transforms are static, so
 * every instance overwrites the same objects during update.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class AnimatedFigure {
    private Figure figure;
    private ActionTable action = null;
    private FigureLayout layout;
    private Effect3D effect;
    private int frame = 0;
    public Vector3D position;
    /**
     * Fixed point every figure's look-at aims toward; only the position varies per instance.
     */
    private static final Vector3D viewTarget = new Vector3D(0, 0, -4096);
    private static final Vector3D upVector = new Vector3D(0, 4096, 0);
    private static int fieldOfView = 739;
    private static AffineTrans pitchTrans = new AffineTrans();
    private static AffineTrans yawTrans = new AffineTrans();
    private static AffineTrans viewTrans = new AffineTrans();
    private static AffineTrans combinedTrans = new AffineTrans();
    private static AffineTrans extraPitchTrans = new AffineTrans();
    private static AffineTrans extraYawTrans = new AffineTrans();
    private static AffineTrans extraRollTrans = new AffineTrans();
    private int animPitch;
    public int animYaw;
    private int animRoll;
    public boolean applyAnimRotation;
    private int basePitch;
    public int baseYaw;
    public int scale = 4096;
    private boolean looping = false;
    public int speed = 30;
    private int frameCount;
    private ActionTable nextAction;
    private int nextSpeed;
    private int loopCount;
    private int repeatCount;
    private boolean holdLastFrame;
    
    public AnimatedFigure(byte[] model, Vector3D position, Texture texture, ActionTable action, 
                         Effect3D effect, int centerX, int centerY) {
        initialize(model, position, new Texture[] { texture }, action, effect, centerX, centerY);
    }
    
    public AnimatedFigure(byte[] model, Vector3D position, Texture[] textures, ActionTable action, 
                         Effect3D effect, int centerX, int centerY) {
        initialize(model, position, textures, action, effect, centerX, centerY);
    }
    
    private void initialize(byte[] model, Vector3D position, Texture[] textures, ActionTable action, 
                          Effect3D effect, int centerX, int centerY) {
        // If the model fails to load, the exception is swallowed and figure stays null.
        try {
            this.figure = new Figure(model);
        } catch (Exception ignored) {
        }
        
        this.position = position;
        this.setAction(action);
        // Repeat count 0 turns looping off, so update pins the frame instead of advancing it.
        this.setPlayMode(0, true);
        this.effect = effect;
        this.layout = new FigureLayout();
        this.layout.setPerspective(1, 4096, fieldOfView);
        this.layout.setCenter(centerX, centerY);
        this.figure.setTexture(textures);
        this.basePitch = 0;
        this.baseYaw = 0;
        this.animPitch = 0;
        this.animYaw = 0;
        this.animRoll = 0;
        this.applyAnimRotation = false;
    }
    
    /**
     * Swaps the angle-based perspective set in initialize for a width/height projection with a
     * larger far value.
     */
    public final void setProjection(int width, int height, int centerX, int centerY) {
        this.layout.setPerspective(1, 32096, width, height);
        this.layout.setCenter(centerX, centerY);
    }
    
    public final void setTexture(Texture texture) {
        this.figure.setTexture(texture);
    }
    
    public final void setTextures(Texture[] textures) {
        this.figure.setTexture(textures);
    }
    
    public final void setAction(ActionTable action) {
        this.frame = 0;
        this.action = action;
        // Only action 0 of the table is used for the frame count and posture; a null table gives 0
        // frames.
        this.frameCount = this.action == null ? 0 : this.action.getNumFrames(0);
        this.nextAction = null;
    }
    
    /**
     * Queues one follow-up action. Once the current one runs past its last frame while looping,
     * update switches to nextAction at nextSpeed. That switch goes through setAction, which clears
     * nextAction, so the chain is a single step.
     */
    public final void setActionChain(ActionTable action, int speed, ActionTable nextAction, int nextSpeed) {
        this.frame = 0;
        this.action = action;
        this.speed = speed;
        this.frameCount = this.action == null ? 0 : this.action.getNumFrames(0);
        this.nextAction = nextAction;
        this.nextSpeed = nextSpeed;
    }
    
    public final void setPlayMode(int repeatCount, boolean holdLastFrame) {
        this.frame = 0;
        this.loopCount = 0;
        this.repeatCount = repeatCount;
        // Looping is on for any nonzero count, including -1, which update treats as endless.
        this.looping = this.repeatCount != 0;
        this.holdLastFrame = holdLastFrame;
    }
    
    public final void seekFrame(int ticks) {
        // Jumps straight to the frame update would reach after the given number of ticks, using
        // the same integer step frameCount / speed. For example, 60 frames at speed 30 gives a
        // step of 2, so 10 ticks gives 10*2-1 = 19, which is inside the first loop.
        int totalFrames = ticks * (this.frameCount / this.speed) - 1;
        int passedLoops = totalFrames / this.frameCount;
        if (this.repeatCount != -1 && passedLoops >= this.repeatCount) {
            // Once the allowed loops are used up, the frame is set exactly as update does when
            // looping has stopped.
            this.frame = this.holdLastFrame ? 0 : this.frameCount;
        } else {
            this.frame = totalFrames % this.frameCount;
        }
    }
    
    public final void setBaseYaw(int yaw) {
        this.baseYaw = normalizeAngle(yaw);
    }
    
    public final void setAnimPitch(int pitch) {
        this.animPitch = normalizeAngle(pitch);
    }
    
    public final void setAnimYaw(int yaw) {
        this.animYaw = normalizeAngle(yaw);
    }
    
    public final void setAnimRoll(int roll) {
        this.animRoll = normalizeAngle(roll);
    }
    
    /**
     * Angles wrap on a 4096 cycle. -1 becomes 4095 and 5000 becomes 904, but 4096 itself is kept
     * as is.
     */
    private static int normalizeAngle(int angle) {
        if (angle < 0) {
            return angle & 4095;
        } else {
            return angle > 4096 ? angle & 4095 : angle;
        }
    }
    
    public final void translate(int dx, int dy, int dz) {
        // Modifies in place the vector given to the constructor, since that reference is stored
        // directly.
        this.position.set(this.position.getX() + dx, this.position.getY() + dy, this.position.getZ() + dz);
    }
    
    public final void update() {
        pitchTrans.setIdentity();
        yawTrans.setIdentity();
        combinedTrans.setIdentity();
        viewTrans.setIdentity();
        pitchTrans.rotationX(this.basePitch);
        yawTrans.rotationY(this.baseYaw);
        viewTrans.lookAt(this.position, viewTarget, upVector);

        if (applyAnimRotation) {
            extraPitchTrans.setIdentity();
            extraYawTrans.setIdentity();
            extraRollTrans.setIdentity();
            extraPitchTrans.rotationX(animPitch);
            extraYawTrans.rotationY(animYaw);
            extraRollTrans.rotationZ(animRoll);
            extraYawTrans.mul(extraPitchTrans); // yaw * pitch
            extraRollTrans.mul(extraYawTrans); // roll * (yaw * pitch)
            // Appends the extra rotations after the look-at, giving lookAt * roll * yaw * pitch.
            viewTrans.mul(extraRollTrans);
        }

        pitchTrans.mul(viewTrans);
        // Final transform is yaw * pitch * view. Base rotations are applied on the outside of the
        // look-at.
        combinedTrans.mul(yawTrans, pitchTrans);
        this.layout.setAffineTrans(combinedTrans);
        // At 4096 the layout scale is not sent at all, so it keeps whatever value was last set.
        if (this.scale != 4096) {
            this.layout.setScale(this.scale, this.scale);
        }
        
        if (this.action != null) {
            if (this.looping) {
                // Advances by the integer step. For example, 60 frames at speed 30 moves 2 per
                // call and exceeds 60 on the 31st call, when the end-of-action handling runs.
                this.frame += this.frameCount / this.speed;
                if (this.frame > this.frameCount) {
                    if (this.nextAction != null) {
                        this.setAction(this.nextAction);
                        this.speed = this.nextSpeed;
                    } else if (this.repeatCount == -1) {
                        this.frame = 0;
                    } else {
                        ++this.loopCount;
                        if (this.loopCount >= this.repeatCount) {
                            // With looping off, the else branch below pins the frame from the next
                            // update on.
                            this.looping = false;
                        } else {
                            this.frame = 0;
                        }
                    }
                }
            } else {
                this.frame = this.holdLastFrame ? 0 : this.frameCount;
            }
            
            // Applies the frame even on a call that just switched actions; the switch resets the
            // frame to 0.
            this.figure.setPosture(this.action, 0, this.frame);
        }
    }
    
    public final void render(Graphics3D graphics3d) {
        graphics3d.renderFigure(this.figure, 0, 0, this.layout, this.effect);
    }
    
    /**
     * After release, figure is null, so render and update can no longer be used on this instance.
     */
    public final void release() {
        if (this.figure != null) {
            this.figure.dispose();
            this.figure = null;
        }

        if (this.action != null) {
            this.action.dispose();
            this.action = null;
        }

    }
}
