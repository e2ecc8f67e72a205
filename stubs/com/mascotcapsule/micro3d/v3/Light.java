// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// The code only passes null where a Light is expected, so the class holds nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {
}
