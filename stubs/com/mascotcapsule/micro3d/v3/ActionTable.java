// Stand-in for the micro3d renderer, not the real library: nothing here draws anything.
// Keeps its bytes. Format this stand-in reads: the first two bytes are a big-endian unsigned
// short giving the frame count, which is the same for every action index; anything after
// them is ignored. Fewer than two bytes give 0 frames.
// dispose() keeps the bytes, because the game disposes tables that other figures still hold.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    public byte[] data;

    public ActionTable(byte[] data) {
        this.data = data;
    }

    public int getNumFrames(int action) {
        if (data == null || data.length < 2) {
            return 0;
        }
        return (data[0] & 0xff) << 8 | data[1] & 0xff;
    }

    public void dispose() {
    }
}
