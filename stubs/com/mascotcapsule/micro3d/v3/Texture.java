// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// The file is not opened, so this never fails.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public Texture(String name, boolean forModel) {
    }

    public void dispose() {
    }
}
