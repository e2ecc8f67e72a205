// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// A 3x4 matrix in fixed point (4096 = 1.0), rows stored one after another in m, the fourth
// column being the translation. Angles use 4096 units per turn.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int[] m = new int[12];

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        m = new int[] {4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0};
    }

    public void rotationX(int angle) {
        int c = cos(angle), s = sin(angle);
        m = new int[] {4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0};
    }

    public void rotationY(int angle) {
        int c = cos(angle), s = sin(angle);
        m = new int[] {c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0};
    }

    public void rotationZ(int angle) {
        int c = cos(angle), s = sin(angle);
        m = new int[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0};
    }

    /** Sets a view matrix for a camera at pos looking along the direction look. */
    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        double[] z = unit(-look.x, -look.y, -look.z);
        double[] x = unit(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
        double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
        double[][] rows = {x, y, z};
        for (int i = 0; i < 3; i++) {
            double[] r = rows[i];
            m[i * 4] = (int) (r[0] * 4096);
            m[i * 4 + 1] = (int) (r[1] * 4096);
            m[i * 4 + 2] = (int) (r[2] * 4096);
            m[i * 4 + 3] = (int) -(r[0] * pos.x + r[1] * pos.y + r[2] * pos.z);
        }
    }

    /** this = this * a */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b */
    public void mul(AffineTrans a, AffineTrans b) {
        int[] r = new int[12];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += (long) a.m[i * 4 + k] * b.m[k * 4 + j];
                }
                r[i * 4 + j] = (int) (sum >> 12) + (j == 3 ? a.m[i * 4 + 3] : 0);
            }
        }
        m = r;
    }

    private static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    private static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }

    private static double[] unit(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0) {
            len = 1;
        }
        return new double[] {x / len, y / len, z / len};
    }
}
