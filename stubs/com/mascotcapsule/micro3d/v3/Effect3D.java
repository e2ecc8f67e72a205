// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public void setShadingType(int shadingType) {
    }

    public void setLight(Light light) {
    }

    public void setTransparency(boolean transparency) {
    }
}
