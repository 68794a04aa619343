package unnamed;

// Values that the level maps store as indexes (AnimatedTileMap.loadLayer); tools/GenLevels.java keeps the same tables.
public interface IdTables {
    // sprite [0]: actor kind (Enemy2.initState / Enemy.setKind)
    short[] spriteIds = new short[]{-5, -2, -1, 2, 6, 7, 8, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34,
        35, 36, 37, 38, 39, 40, 41, 42, 43, 46, 47, 48, 49, 50, 51, 52, 53, 54, 57, 58, 59, 60, 61, 62, 68, 69, 70, 71, 72, 73,
        74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 89, 90, 91, 92, 93, 94, 95, 96, 97, 102, 103};
    // links, keyframes and cels: layout ids (scenery 260-264, intro banner 265)
    short[] animationIds = new short[]{260, 261, 262, 263, 264, 265};
    // item [5] and keyframe [0]: no extra action
    short[] objectIds = new short[]{0};
    // sequence sound events: SoundPlayer indexes
    short[] soundIds = new short[]{0, 1};
}
