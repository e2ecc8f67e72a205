// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// Keeps what is set on it. An angle projection leaves width and height 0, a width and
// height projection leaves the angle 0.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public int near;
    public int far;
    public int angle;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public int scaleX = 4096;
    public int scaleY = 4096;
    public AffineTrans affineTrans;

    public void setPerspective(int near, int far, int angle) {
        setPerspective(near, far, 0, 0);
        this.angle = angle;
    }

    public void setPerspective(int near, int far, int width, int height) {
        this.near = near;
        this.far = far;
        this.angle = 0;
        this.width = width;
        this.height = height;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }

    public void setScale(int x, int y) {
        scaleX = x;
        scaleY = y;
    }
}
