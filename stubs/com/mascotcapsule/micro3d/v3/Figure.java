// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// The model bytes are not parsed; null textures and any posture are accepted.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public Figure(byte[] data) {
    }

    public void setTexture(Texture texture) {
    }

    public void setTexture(Texture[] textures) {
    }

    public void setPosture(ActionTable action, int actionIndex, int frame) {
    }

    public void dispose() {
    }
}
