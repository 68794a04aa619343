package unnamed;

// Per-character tuning read by Enemy2.initState. px values are written "<< 16" (16.16 fixed point),
// speeds are fixed point px per ms, gravity fixed point px per ms^2 (with 64 a jump of v = -18432 rises 40 px).
//  0 hit points, 1 AI decision period ms, 2 charge wind-up ms, 3..5 sense ranges: far (notices the character),
//  near (strikes; throwers twice as far), too close (steps back when it cannot strike), 6 jump-down attack
//  reach below, 7 attack chance %, 8 cooldown ms, 9 dodge chance %, 10 walk speed, 11 -, 12 jump speed, 13 gravity,
//  14..17 shadow x, y, width, height px, 18..21 hit box x, y, w, h (origin at the feet), 22..23 crouch box y, h,
//  24 turns to the player, 25 sound of each action
public interface FrameTable {
    // player -1 (its box is narrowed by 8 px each side)
    public static final int[] player1Tuning = {8, 1000, 500, 160 << 16, 28 << 16, 20 << 16, 48 << 16, 60, 0, 0, 5120, 0, -18432, 64, 0, 0, 16, 5, -16 << 16, -32 << 16, 32 << 16, 32 << 16, -20 << 16, 20 << 16, 0, 1};
    // player -2 and boss 20
    public static final int[] player2Tuning = {10, 1000, 500, 160 << 16, 28 << 16, 20 << 16, 48 << 16, 60, 600, 25, 5120, 0, -18432, 64, 0, 0, 16, 5, -16 << 16, -32 << 16, 32 << 16, 32 << 16, -20 << 16, 20 << 16, 1, 1};
    // path walker 22 and flying boss 25
    public static final int[] walkerTuning = {5, 1500, 600, 160 << 16, 28 << 16, 64 << 16, 48 << 16, 50, 800, 20, 4608, 0, -20480, 64, 0, 0, 20, 6, -12 << 16, -44 << 16, 24 << 16, 44 << 16, -24 << 16, 24 << 16, 1, -1};
    // player -5 and boss 26
    public static final int[] player5Tuning = {10, 1000, 500, 160 << 16, 28 << 16, 20 << 16, 48 << 16, 60, 600, 25, 5120, 0, -18432, 64, 0, 0, 16, 5, -8 << 16, -32 << 16, 16 << 16, 32 << 16, -20 << 16, 20 << 16, 1, 1};
    // fighters 6/7/8 (6, 12 and 15 never dodge: a dodge is a jump and they have no jump animations)
    public static final int[] fighterTuning = {3, 1000, 500, 128 << 16, 28 << 16, 20 << 16, 48 << 16, 50, 900, 0, 4096, 0, -16384, 64, 0, 0, 16, 5, -8 << 16, -30 << 16, 16 << 16, 30 << 16, -18 << 16, 18 << 16, 1, -1};
    // throwers 12/13/14: they throw from twice the near range
    public static final int[] throwerTuning = {3, 1200, 500, 128 << 16, 40 << 16, 20 << 16, 48 << 16, 60, 1500, 0, 4096, 0, -16384, 64, 0, 0, 16, 5, -8 << 16, -30 << 16, 16 << 16, 30 << 16, -18 << 16, 18 << 16, 1, -1};
    // rollers 15/16/17
    public static final int[] rollerTuning = {2, 1000, 500, 128 << 16, 28 << 16, 20 << 16, 48 << 16, 50, 900, 0, 4096, 0, -16384, 64, 0, 0, 16, 5, -8 << 16, -30 << 16, 16 << 16, 30 << 16, -16 << 16, 16 << 16, 1, -1};
    // spawners 18/19 take [18..21] as their box in px: the box of the rollers they release
    public static final int[] spawnerBox = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -8, -30, 16, 30};
    // largest vertical move per update (below one 16 px cell)
    public static final int maxStep = 12 << 16;
    // roll speed of kind 15 (about 110 px/s)
    public static final int rollSpeed = 7168;
    // shadow shrink per px of height: reaches one half at 64 px, where the shadow stops shrinking
    public static final int shadowShrink = 1024;
}
