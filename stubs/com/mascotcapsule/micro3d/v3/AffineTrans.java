// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// Nothing reads a transform back, so setting one does nothing.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public void setIdentity() {
    }

    public void rotationX(int angle) {
    }

    public void rotationY(int angle) {
    }

    public void rotationZ(int angle) {
    }

    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
    }

    public void mul(AffineTrans right) {
    }

    public void mul(AffineTrans left, AffineTrans right) {
    }
}
