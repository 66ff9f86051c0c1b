/*
 * Lists the block kinds, each with a one-byte id, and answers the questions the world asks about
 * each kind. Those questions are whether a block fills space, whether it is leaves that let faces
 * behind them show, and which texture name a given face uses.
 */
package com.jaltavex.game;

/** Block palette of the Classic starter world. */
public enum BlockType {
    AIR(0),
    GRASS(1),
    DIRT(2),
    STONE(3),
    SAND(4),
    WOOD(5),
    LEAVES(6),
    LEAVES2(7),
    LEAVES3(8),
    LEAVES4(9),
    BEDROCK(10);

    public final byte id;

    /**
     * The narrowing cast keeps ids in byte range; every id here is 0 to 10, so none wraps.
     */
    BlockType(int id) { this.id = (byte) id; }

    public boolean solid() { return this != AIR; }

    /** Leaves reveal neighboring faces, but adjacent leaves still cull each other. */
    public boolean transparent() {
        return this == LEAVES || this == LEAVES2 || this == LEAVES3 || this == LEAVES4;
    }

    public boolean collidable() { return this != AIR; }

    /**
     * GRASS varies by face: grass_top above, dirt below, grass_side around; WOOD shows wood_top on
     * both ends and wood_side elsewhere.
     */
    public String textureName(Direction direction) {
        switch (this) {
            case GRASS:
                return direction == Direction.POS_Y ? "grass_top"
                        : direction == Direction.NEG_Y ? "dirt" : "grass_side";
            case DIRT:   return "dirt";
            case STONE:  return "stone";
            case SAND:   return "sand";
            case WOOD:   return direction == Direction.POS_Y || direction == Direction.NEG_Y ? "wood_top" : "wood_side";
            case LEAVES: return "leaves";
            case LEAVES2: return "leaves_2";
            case LEAVES3: return "leaves_3";
            case LEAVES4: return "leaves_4";
            case BEDROCK: return "bedrock";
            case AIR:    return "";
            default:     return "stone";
        }
    }

    /**
     * Linear scan over values(); an unknown id falls back to AIR rather than failing, so a stray
     * byte reads as empty space.
     */
    public static BlockType fromId(int id) {
        for (BlockType type : values()) if (type.id == id) return type;
        return AIR;
    }
}
