// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// Keeps the model bytes without parsing them, and keeps the textures and posture set on it.
// Null textures, arrays holding null, and any frame number are accepted.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public byte[] data;
    public Texture[] textures;
    public ActionTable action;
    public int actionIndex;
    public int frame;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        textures = new Texture[] {texture};
    }

    public void setTexture(Texture[] textures) {
        this.textures = textures;
    }

    public void setPosture(ActionTable action, int actionIndex, int frame) {
        this.action = action;
        this.actionIndex = actionIndex;
        this.frame = frame;
    }

    public void dispose() {
        data = null;
        textures = null;
        action = null;
    }
}
