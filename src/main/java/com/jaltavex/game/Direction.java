package com.jaltavex.game;

/** The six block faces, each with its unit offset to the neighbouring block. */
public enum Direction {
    POS_X(1, 0, 0),
    NEG_X(-1, 0, 0),
    POS_Y(0, 1, 0),
    NEG_Y(0, -1, 0),
    POS_Z(0, 0, 1),
    NEG_Z(0, 0, -1);

    /** Shared copy of values(), so meshing loops do not allocate a new array per block. */
    public static final Direction[] ALL = values();

    public final int dx, dy, dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }
}
