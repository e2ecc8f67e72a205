// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// Keeps the resource name it is given; the file is not opened, so this never fails.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public String name;
    public boolean forModel;

    public Texture(String name, boolean forModel) {
        this.name = name;
        this.forModel = forModel;
    }

    public void dispose() {
    }
}
