// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// Keeps what is set on it.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public int shadingType;
    public Light light;
    public boolean transparency;

    public void setShadingType(int shadingType) {
        this.shadingType = shadingType;
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
