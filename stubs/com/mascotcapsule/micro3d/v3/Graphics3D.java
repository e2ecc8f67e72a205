// Stand-in for the micro3d renderer, not the real library: it draws nothing.
// bind keeps the target and release forgets it; neither throws, bound or not, null or not.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public Object target;

    public void bind(Object target) {
        this.target = target;
    }

    public void release(Object target) {
        this.target = null;
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }
}
