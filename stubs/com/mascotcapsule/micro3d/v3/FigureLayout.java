// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public void setPerspective(int near, int far, int angle) {
    }

    public void setPerspective(int near, int far, int width, int height) {
    }

    public void setCenter(int x, int y) {
    }

    public void setAffineTrans(AffineTrans affineTrans) {
    }

    public void setScale(int x, int y) {
    }
}
