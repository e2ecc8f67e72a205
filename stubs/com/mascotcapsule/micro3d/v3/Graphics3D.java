// Stand-in for the micro3d renderer, not the real library: it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public void bind(Object target) {
    }

    public void release(Object target) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }
}
