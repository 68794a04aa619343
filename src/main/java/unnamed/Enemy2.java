/*
 * Runs one fighting actor: either the player character or a computer-controlled opponent or boss,
 * depending on the id passed to initState. initState loads a tuning table and animation tables and
 * sets the masks, the mode and any boss registration. Each tick, handleInput (for the player) or
 * the AI in update (for the others) asks for attack poses through setPose and for movement through
 * the moveFlags bits. update applies the pending pose first, then runs the branch for the movement
 * state that enterState stored in lastHit. Movement goes through moveX and moveByStep, which test
 * map cells and other actors. Positions and hit boxes are 16.16 fixed-point; facing 1 is left and
 * 2 is right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The timers below count by the dt passed to update. The inherited spare counts time since the
 * last enterState call, and the ballistic formulas use it as t.
 */
public final class Enemy2 extends Actor implements TileTable, FrameTable {

    /**
     * Tuning row chosen by initState. Besides the fields copied from it, indices 8, 10, 12, 19,
     * 21, 22 and 23 are read again later for the attack cooldown, the speeds and the standing or
     * low hit box.
     */
    private int[] frameData;

    /**
     * True for player ids -1, -2 and -5. It enables input handling, the zone limits in moveX and
     * moveLinear, and stomping, and it skips the AI block in update.
     */
    private boolean playerControlled;

    /**
     * When set, the standing, walking, jump and fall animations and the attack directions follow
     * the player's side rather than the current facing; it comes from frameData[24] or from
     * setMode.
     */
    private boolean facesPlayer;

    /**
     * True while an attack pose applied from pendingState is playing. clearMove ends it when the
     * animation stops, and many movement and AI steps wait while it is set.
     */
    private boolean moving;
    /**
     * Set by onCollide when a hit interrupts the actor. It is cleared when the hit animation ends,
     * when stunTimer runs out, or by onHitLanded during a roll.
     */
    private boolean stunned;

    /**
     * Request bits: 1 walk left, 2 walk right, 4 hold state 1 (the stance isCrouching reports), 8
     * jump, 16 enter state 16, 32 enter state 18. The movement block in update turns them into
     * enterState calls and clears bits 8, 16 and 32 once used.
     */
    private byte moveFlags = 0;

    /**
     * Pose asked for by setPose; the next update applies it and resets this to 0, which means
     * nothing is pending. Poses 1 to 4 are ground and low attacks by side, 5 and 6 airborne ones,
     * 11 and 12 throws, and 13 the wind-up of kind 25.
     */
    private byte pendingState;

    /**
     * Pose currently playing. clearMove derives the facing and the low-stance bit from it, and
     * isStrikeSliding and bit 1024 of checkFlags read it.
     */
    private byte lastState;

    /**
     * Set by onHitLanded, so a pose reports hits only until one lands. It is reset whenever a new
     * pose starts.
     */
    private boolean actedThisTick;

    /**
     * Time since the current pose began. handleInput ignores input while a pose is 200 or younger.
     */
    private int animTicks;

    /**
     * Sound id from frameData[25]. It is played for every applied pose except the throws 11 and
     * 12.
     */
    private int actionSound;

    /**
     * Set by poses 5 and 6 and by boss 26 when it breaks off a chase. It blocks new poses in
     * update and fails the air-attack test in checkFlags until standing, walking or landing clears
     * it.
     */
    private boolean fleeing;

    /**
     * Combo step 0 to 2 for poses 1 and 2. onHitLanded advances it; clearMove, a turn, or
     * idleTicks above 800 reset it.
     */
    private int attackStep;

    /**
     * Marks the first strike of a combo. Its step was already moved to 1 when the pose started, so
     * onHitLanded must not advance it again.
     */
    private boolean waitingFlag;

    /**
     * Remaining push-back time from startPushBack. While it is positive, update slides the actor
     * backwards and ground snapping keeps running.
     */
    private int pushBackTicks;

    /**
     * Time since the last ground attack request; after 800 the combo restarts at the first strike.
     */
    private int idleTicks;

    /**
     * Remaining blink time. While it is positive, blinkPhase cycles, and draw hides the actor
     * whenever blinkPhase is 120 or more.
     */
    private int blinkTicks;

    private int blinkPhase;

    /**
     * Remaining invulnerability. invulnerable stays true until both this and blinkTicks are used
     * up.
     */
    private int invulnerableTicks;

    /**
     * Shared timer. It counts the roll wind-up and the roll in states 11 and 12, and it also adds
     * up how long a patrolling actor has been blocked before it turns.
     */
    private int hitCooldown;

    /**
     * walkSpeed comes from frameData[10]. airSpeed is walkSpeed plus an eighth, so 0x8000 becomes
     * 0x9000. currentSpeed is what walkLeft and walkRight use in the air, and it is raised for the
     * jump actions 13, 14 and 18.
     */
    private int walkSpeed;
    private int airSpeed;
    private int currentSpeed;

    /**
     * Horizontal speed in 16.16 per dt unit, used in the air, in strike slides and in rolls. moveX
     * zeroes it on a wall.
     */
    private int velocityX;

    /**
     * Set when the player walks into a blocking actor, so air steering does not restart the walk
     * every tick.
     */
    private boolean hasPushed;

    /**
     * Makes acceptsHit refuse hits. It is also set for 100 on an actor that was stomped, so one
     * landing damages it once.
     */
    private boolean invulnerable;

    /**
     * Set after the first projectile of a throw pose spawns and reset when the next pose starts,
     * so each pose fires once.
     */
    private boolean projectilesFired;

    /**
     * Maps the animation indices given to playAnim to sequence ids for cell.play. overlayAnims,
     * when not null, maps the same indices to an overlay layout.
     */
    private short[] animSeqs;
    private short[] overlayAnims;

    /**
     * Overlay layout drawn over the sprite and also tested for hit boxes; -1 means none.
     */
    private short overlayLayout;

    /**
     * Hit box relative to the origin, in 16.16. The inherited boxX, boxY, boxWidth and boxHeight
     * are pixel copies and must be refreshed whenever these change.
     */
    private int hitOffsetX;
    private int hitOffsetY;
    private int hitWidth;
    private int hitHeight;

    /**
     * Cell flag bits that count as floor in addition to bit 1. It starts at 4 for every tuned
     * kind, and 8 is added for kind 25, for kind 22 and for boss 20 in step 1.
     */
    private int collisionFlags;

    /**
     * Boss phase 0 to 2, taken from the stage step in initState. It changes thresholds and
     * probabilities in chooseAction.
     */
    private byte bossPhase;

    /**
     * Death arc state for updateFall and updateJump: 4 rising, 6 falling from the apex, 0 landed.
     * fallTicks is the time spent in the current part.
     */
    private int fallState;
    private int fallTicks;

    /**
     * Owner that spawned this actor. On removal, its timers[5] is decremented once and the link is
     * dropped.
     */
    private Enemy spawner;

    /**
     * Time since startPowerUp; the power-up ends after 10000 unless the timer is -1. While powered
     * up, swingDamage grows and playAnim keeps the current overlay.
     */
    private int powerUpTicks;
    private boolean poweredUp;
    /**
     * AI mode from setMode: 0 face the player, 1 patrol, 2 idle until the player comes near, 3 and
     * 4 for kind 25, -1 none.
     */
    private byte behaviour;

    /**
     * AI action set by setState and ended by leaveState. queuedState, when it is not -1, is
     * applied by the next chooseAction before anything else.
     */
    private int aiState;
    private int queuedState;

    /**
     * Time in the current AI action. When it reaches stateDuration, update calls chooseAction,
     * except in modes 1 and 2. A negative start lengthens an action.
     */
    private int stateTicks;
    private int stateDuration;

    /**
     * Distances compared with the absolute getDeltaX() in checkFlags: far for bit 16, near for
     * bits 1 and 2 (bit 2 doubles it), tooClose for bits 4 and 8 (bit 8 doubles it).
     */
    private int senseRangeFar;
    private int tooCloseRange;
    private int senseRangeNear;

    /**
     * Percent limits for randomRoll. attackChance passes when the roll is at most its value;
     * dodgeChance passes when the roll is below its value.
     */
    private int attackChance;
    private int attackRange;
    private int dodgeChance;
    /**
     * cooldown is the least time between enemy attacks; every applied pose reloads it from
     * frameData[8]. chaseCooldown counts down once the player leaves this actor's height band.
     */
    private int cooldown;
    private int chaseCooldown;
    /**
     * Short timer started by a dodge. If it runs out while the actor is still stunned, the actor
     * recovers and chooses a new action at once.
     */
    private int stunTimer;
    /**
     * Wind-up length for kind 25 poses, loaded into attackTicks.
     */
    private int attackDuration;

    /**
     * Set when there was nothing to do yet in the air, or by queueState. Several AI actions wait
     * for it before choosing again.
     */
    private boolean stateQueued;
    /**
     * Remaining wind-up before the pose parked in pendingFlag is asked for again. While it is
     * positive, update applies no other pose.
     */
    private int attackTicks;
    private byte pendingFlag;
    /**
     * Player box centre minus this origin at wind-up time; behaviour 3 throws aim at it.
     */
    private int targetDeltaX;
    private int targetDeltaY;
    /**
     * Count of fanned shots. Each shot steps the launch angle further, and the count resets when a
     * script loops.
     */
    private int turnCount;
    /**
     * Script of aiState values played by advanceSequence. sequencePos is the next entry and
     * sequenceLoops counts completed passes.
     */
    private byte[] sequence;
    private int sequencePos;
    private int sequenceLoops;
    /**
     * Navigation for kind 25: targetSprite is the marker it walks to and previousTarget the one
     * reached last. targetIndex and pathIndex index markers or path pairs, with -1 for none.
     */
    private Enemy targetSprite;
    private Enemy previousTarget;
    private int targetIndex;
    private int pathIndex;
    /**
     * Kind-74 sprite that boss 26 walks to in states 16 and 17; it must be set before either state
     * runs.
     */
    private Enemy currentTarget;

    /**
     * Origin Y where the current jump or fall began. Airborne positions are computed from it as
     * restY + v·t + g·t²/2 rather than built up step by step.
     */
    private int restY;
    /**
     * Origin Y when last standing; isFalling compares against it.
     */
    private int lastGroundY;
    /**
     * Launch speed for jumps, negative upward. gravity is the per-tick-squared term of the arc.
     */
    private int verticalSpeed;
    private int gravity;
    /**
     * Shadow offset and ellipse size used by draw.
     */
    private int shadowX;
    private int shadowY;
    private int shadowRadiusX;
    private int shadowRadiusY;
    /**
     * Speed for boss 26 walking between markers: twice the walk speed in player5Tuning.
     */
    private static final int platformJumpSpeed = player5Tuning[10] << 1;
    /**
     * Position of the nearest kind-74 sprite among the active ones, as found by findNearestTarget;
     * findNextTarget steps from it.
     */
    private int nearestIndex;
    /**
     * Scripts of aiState values for playSequence; each byte is passed to setState in turn.
     * walkSeq, for example, is navigate (20), then attack (4) and stand (0) three times.
     */
    private static final byte[] walkSeq = new byte[] { 20, 4, 0, 4, 0, 4, 0 };
    private static final byte[] turnSeq = new byte[] { 20, 4, 4, 4, 0 };
    private static final byte[] attackSeq = new byte[] { 7, 3, 0 };
    private static final byte[] hopSeq = new byte[] { 17, 14, 0 };
    private static final byte[] patrolSeq = new byte[] { 4, 4, 14, 0, 17, 4, 14, 0 };
    private static final byte[] chaseSeq = new byte[] { 5, 3, 0, 13, 4, 14, 0 };
    private static final byte[] pauseSeq = new byte[] { 2 };
    private static final byte[] dodgeSeq = new byte[] { 14, 17, 14, 0 };
    private static final byte[] waitSeq = new byte[] { 9 };
    private static final byte[] shortWaitSeq = new byte[] { 3 };
    private static final byte[] stopSeq = new byte[] { 14 };
    private static final byte[] frontSeq = new byte[] { 17, 0 };
    private static final byte[] lungeSeq = new byte[] { 7, 3 };
    private static final byte[] spinSeq = new byte[] { 4, 4, 4, 14 };
    private static final byte[] bashSeq = new byte[] { 4, 4, 14 };
    private static final byte[] swipeSeq = new byte[] { 5, 5, 14 };
    private static final byte[] strikeSeq = new byte[] { 13, 4, 14 };
    private static final byte[] hurtSeq = new byte[] { 2 };
    private static final byte[] flinchSeq = new byte[] { 9 };
    private static final byte[] rearSeq = new byte[] { 3 };
    private static final byte[] landSeq = new byte[] { 14 };
    private static final byte[] fallSeq = new byte[] { 7 };
    private static final byte[] retreatSeq = new byte[] { 15, 0 };

    public final int getHitHeight() {
        return hitHeight;
    }

    public Enemy2(MapData mapData) {
        super(mapData);
    }

    /**
     * Clears all per-life state, then configures the actor for stateId. The first switch picks the
     * tuning and animation tables; cases that fall through add the boss flag 0x20100 first, so 26
     * is a boss-flagged -5 and 20 a boss-flagged -2. Any id that switch does not list calls
     * reset() and returns without tuning.
     */
    public final void initState(int stateId) {
        moving = false;
        stunned = false;
        moveFlags = 0;
        pendingState = 0;
        lastState = 0;
        actedThisTick = false;
        animTicks = 0;
        fleeing = false;
        attackStep = 0;
        waitingFlag = false;
        pushBackTicks = 0;
        idleTicks = 0;
        blinkTicks = 0;
        blinkPhase = 0;
        invulnerableTicks = 0;
        hitCooldown = 0;
        velocityX = 0;
        invulnerable = false;
        projectilesFired = false;
        fallState = 0;
        fallTicks = 0;
        powerUpTicks = 0;
        poweredUp = false;
        spawner = null;
        aiState = -1;
        queuedState = -1;
        stateTicks = 0;
        stateDuration = 0;
        cooldown = 0;
        chaseCooldown = 0;
        stateQueued = false;
        stunTimer = 0;
        attackTicks = 0;
        sequence = null;
        sequencePos = 0;
        sequenceLoops = 0;
        currentTarget = null;
        overlayLayout = -1;
        // Base type bits; kind 22 replaces them with 2 | 0x20000 below.
        int typeFlag = 3;
        int flags = 0;
        int subType = 0;
        int[] frameData;

        switch (stateId) {
        case 26:
            flags = 0x20100;
        case -5:
            frameData = player5Tuning;
            this.animSeqs = player5Anims;
            this.overlayAnims = null;
            break;
        case 20:
            flags = 0x20100;
        case -2:
            frameData = player2Tuning;
            this.animSeqs = player2Anims;
            this.overlayAnims = null;
            break;
        case -1:
            frameData = player1Tuning;
            this.animSeqs = player1Anims;
            this.overlayAnims = null;
            break;
        // Cases 6, 12 and 15 set subType 1, which later picks mode 1 (patrol) instead of mode 2
        // (idle). Ids 7, 8, 13, 14, 16 and 17 share their tables.
        case 6:
            subType = 1;
        case 7:
        case 8:
            flags = 0x14000;
            frameData = fighterTuning;
            this.animSeqs = fighterAnims;
            this.overlayAnims = fighterOverlays;
            break;
        case 12:
            subType = 1;
        case 13:
        case 14:
            flags = 0x14000;
            frameData = throwerTuning;
            this.animSeqs = throwerAnims;
            this.overlayAnims = throwerOverlays;
            break;
        case 15:
            subType = 1;
        case 16:
        case 17:
            flags = 0x14000;
            frameData = rollerTuning;
            this.animSeqs = rollerAnims;
            this.overlayAnims = null;
            break;
        case 25:
            flags = 0x20100;
        // Kind 22 and the boss-flagged 25 start with no navigation target and no path node.
        case 22:
            targetSprite = null;
            previousTarget = null;
            targetIndex = -1;
            pathIndex = -1;
            frameData = walkerTuning;
            this.animSeqs = walkerAnims;
            this.overlayAnims = null;

            if (stateId == 22) {
                typeFlag = 2 | 0x20000;
            }
            break;
        default:
            reset();
            return;
        }

        this.flags = typeFlag | flags;
        this.frameData = frameData;
        // Copies tuning entries into fields. Index 8 is read by each pose instead of being copied
        // here.
        maxEnergy = frameData[0];
        stateDuration = frameData[1];
        attackDuration = frameData[2];
        senseRangeFar = frameData[3];
        senseRangeNear = frameData[4];
        tooCloseRange = frameData[5];
        attackRange = frameData[6];
        attackChance = frameData[7];
        dodgeChance = frameData[9];
        walkSpeed = frameData[10];
        airSpeed = walkSpeed + (walkSpeed >> 3);
        currentSpeed = airSpeed;
        verticalSpeed = frameData[12];
        gravity = frameData[13];
        shadowX = frameData[14];
        shadowY = frameData[15];
        shadowRadiusX = frameData[16];
        shadowRadiusY = frameData[17];
        hitOffsetX = frameData[18];
        hitOffsetY = frameData[19];
        hitWidth = frameData[20];
        hitHeight = frameData[21];
        actionSound = frameData[25];
        collisionFlags = 4;
        behaviour = -1;

        // Flag 0x4000 comes from the 0x14000 kinds: subType 1 kinds patrol, the rest idle. Kind 25
        // starts in mode 3.
        if (hasFlag(0x4000)) {
            setMode(subType != 0 ? (byte) 1 : (byte) 2);
        } else if (stateId == 25) {
            setMode((byte) 3);
        }

        // Side-specific ids set the facing, start animation 40 or 41, and are folded into their
        // base id. From here on, state and the second switch see only the base id.
        if (stateId == 4) {
            facing = 1;
            playAnim(40, true, false);
            stateId = 3;
        } else if (stateId == 5) {
            facing = 2;
            playAnim(41, true, false);
            stateId = 3;
        } else if (stateId == 7) {
            facing = 1;
            playAnim(40, true, false);
            stateId = 6;
        } else if (stateId == 8) {
            facing = 2;
            playAnim(41, true, false);
            stateId = 6;
        } else if (stateId == 10) {
            facing = 1;
            playAnim(40, true, false);
            stateId = 9;
        } else if (stateId == 11) {
            facing = 2;
            playAnim(41, true, false);
            stateId = 9;
        } else if (stateId == 13) {
            facing = 1;
            playAnim(40, true, false);
            stateId = 12;
        } else if (stateId == 14) {
            facing = 2;
            playAnim(41, true, false);
            stateId = 12;
        } else if (stateId == 16) {
            facing = 1;
            playAnim(40, true, false);
            stateId = 15;
        } else if (stateId == 17) {
            facing = 2;
            playAnim(41, true, false);
            stateId = 15;
        }

        // The player's box is narrowed by 8 pixels on each side, except for kind -5. A 32-pixel
        // box becomes 16 pixels wide with the same centre.
        if (stage.getPlayer() == this && stateId != -5) {
            hitOffsetX += 8 << 16;
            hitWidth -= 16 << 16;
        }

        // Pixel copies of the hit box for the inherited box fields.
        boxX = hitOffsetX >> 16;
        boxY = hitOffsetY >> 16;
        boxWidth = hitWidth >> 16;
        boxHeight = hitHeight >> 16;

        // attackMask goes to stage.notifyHit, and acceptsHit tests hurtMask against a mask. The
        // player attacks with 1, which matches the enemies' hurtMask 1; enemies attack with 2,
        // which the player's hurtMask 6 contains.
        switch (stateId) {
        case -5:
        case -2:
        case -1:
            playerControlled = true;
            hurtMask = 6;
            attackMask = 1;

            // Adds mask 8 to the player's attacks for selections that GameScreen.isKind39 accepts.
            if (GameScreen.isKind39(MonkeyGameCanvas.getInstance().getSelectedIndex())) {
                attackMask |= 8;
            }

            facesPlayer = false;
            this.flags |= 0x20000;
            break;
        case 6:
        case 12:
        case 15:
        case 20:
        case 25:
        case 26:
            playerControlled = false;
            hurtMask = 1;
            attackMask = 2;
            facesPlayer = frameData[24] != 0;

            if (stateId == 25 || stateId == 22) {
                collisionFlags |= 8;
            }

            if (stateId == 25) {
                if (GameScreen.isKind40(MonkeyGameCanvas.getInstance().getSelectedIndex())) {
                    // Kind 25 gets triple energy for selections that GameScreen.isKind40 accepts.
                    maxEnergy *= 3;
                }
            }
            break;
        case 22:
            playerControlled = false;
            collisionFlags |= 8;
            break;
        default:
            break;
        }

        // state keeps the folded base id; energy starts full.
        state = (short) stateId;
        active = true;
        enabled = true;
        energy = maxEnergy;

        // Boss-flagged kinds register with the stage; kind 25 passes bullet type 3, the others 1.
        if (hasFlag(256)) {
            stage.setBossFight(true);
            int bulletType = 1;
            if (stateId == 25) {
                bulletType = 3;
            }
            stage.setBoss(this, bulletType);

            // Phased bosses start in the phase for the stage step: step 1 gives phase 1, and boss
            // 20 then also lands on flag-8 cells; step 2 gives phase 2.
            if (Actor.isPhasedBoss(stateId)) {
                bossPhase = 0;

                if (stage.getStepIndex() == 1) {
                    bossPhase = 1;
                    if (state == 20) {
                        collisionFlags |= 8;
                    }
                } else if (stage.getStepIndex() == 2) {
                    bossPhase = 2;
                }
            }
        }

        // Starts standing, which also loads the standing hit box and zeroes spare.
        enterState(0);
    }

    /**
     * After the base placement, checks the tile under the origin (origin >> 20 for 16-pixel
     * tiles). If it has flag 1 or 4, the actor is lifted so its box bottom sits one pixel above
     * the row that AnimatedTileMap.alignDown returns.
     */
    public final void setOriginY(int y) {
        super.setOriginY(y);

        int cellFlags = stage.getMap().getCellFlags(
            originX >> 20,
            originY >> 20
        );

        if ((cellFlags & 0x5) != 0) {
            originY = AnimatedTileMap.alignDown(
                (originY + hitOffsetY + hitHeight) >> 16
            ) - 1 << 16;
        }
    }

    public final void setSpawner(Enemy owner) {
        this.spawner = owner;
    }

    /**
     * Re-initialises with the current kind, then sets energy, facing (kind is used as a facing
     * value here) and position. enterState(0) is repeated after the move so that lastGroundY
     * becomes the new origin.
     */
    public final void reset(int originX, int originY, int energy, byte kind) {
        initState(state);
        this.energy = energy;
        this.facing = kind;
        setOriginX(originX);
        setOriginY(originY);
        enterState(0);
    }

    /**
     * Blinking and invulnerability run for the same time. blinkPhase restarts at 0, the visible
     * part of the blink cycle.
     */
    public final void startInvulnerable(int ticks) {
        invulnerable = true;
        blinkTicks = ticks;
        invulnerableTicks = ticks;
        blinkPhase = 0;
    }

    /**
     * Advances the actor by dt, in a fixed order. A pending pose is applied first, then the
     * power-up, invulnerability and push-back timers, then the branch for the movement state in
     * lastHit. Only the default branch runs the AI and the moveFlags requests. The blink timers
     * and spare advance last.
     */
    public final void update(int dt) {
        // cell.advance runs before playing is sampled below, so an animation that just finished is
        // seen on this tick.
        cell.advance(dt);

        // Applies the pose asked for by setPose. An unfinished pose is ended first, so that its
        // facing and low-stance bit are restored.
        if (pendingState != 0) {
            if (moving) {
                clearMove();
            }
            int newState = pendingState;

            // Poses are dropped, not delayed, while a wind-up runs, while fleeing or while
            // stunned; pendingState is cleared at the end either way.
            if (attackTicks <= 0
                && !fleeing
                && !stunned) {
                // Kind 25 does not attack at once. The first request is parked in pendingFlag and
                // replaced by the wind-up pose 13. When attackTicks runs out, setPose(pendingFlag)
                // asks for it again, and with pendingFlag now set it goes through.
                if (getState() == 25 && pendingFlag == 0) {
                    // Behaviour 4 turns attacks toward the map centre. midX is cols << 19, half
                    // the map width in 16.16 for 16-pixel tiles, so 40 columns give a midpoint of
                    // 320 pixels. On the left half, pose 1 becomes 2; on the right half, 2 becomes
                    // 1. stateTicks is set so that chooseAction runs on the next AI pass.
                    if (behaviour == 4) {
                        int midX = stage.getMap().getCols()
                            << (16 + 3);
                        boolean leftHalf = originX < midX;

                        if (newState == 1 && leftHalf) {
                            newState = 2;
                        } else if (newState == 2
                            && !leftHalf) {
                            newState = 1;
                        }

                        stateTicks = stateDuration;
                    }

                    pendingFlag = (byte) newState;
                    newState = 13;
                }

                projectilesFired = false;
                actedThisTick = false;
                animTicks = 0;
                waitingFlag = false;

                // pendingFlag is kept only while the wind-up pose 13 plays.
                if (newState != 13) {
                    pendingFlag = 0;
                }

                int animIndex;

                switch (newState) {
                // Ground combo, left side; turning restarts the combo. Step 0 plays the first
                // strike (18) and moves the step to 1 at once, with waitingFlag telling
                // onHitLanded not to advance it again. Step 1 plays 20 and step 2 plays 22.
                case 1:
                    if (facing != 1) {
                        setFacing((byte) 1);
                        attackStep = 0;
                    }

                    idleTicks = 0;

                    switch (attackStep) {
                    case 1:
                        velocityX = 0;
                        animIndex = 20;
                        break;
                    case 2:
                        velocityX = 0;
                        animIndex = 22;
                        break;
                    default:
                        velocityX = 0;
                        animIndex = 18;
                        waitingFlag = true;
                        attackStep = 1;
                        break;
                    }

                    playAnim(animIndex, true, false);
                    break;
                // Mirror of case 1, with the right-facing animations 19, 21 and 23.
                case 2:
                    if (facing != 2) {
                        setFacing((byte) 2);
                        attackStep = 0;
                    }

                    idleTicks = 0;

                    switch (attackStep) {
                    case 1:
                        velocityX = 0;
                        animIndex = 21;
                        break;
                    case 2:
                        velocityX = 0;
                        animIndex = 23;
                        break;
                    default:
                        velocityX = 0;
                        animIndex = 19;
                        waitingFlag = true;
                        attackStep = 1;
                        break;
                    }

                    playAnim(animIndex, true, false);
                    break;
                // Low attacks; setPose has already loaded the low hit box for them.
                case 3:
                    setFacing((byte) 1);
                    playAnim(24, true, false);
                    break;
                case 4:
                    setFacing((byte) 2);
                    playAnim(25, true, false);
                    break;
                // Airborne poses. fleeing blocks further poses until landing, walking or standing
                // clears it.
                case 5:
                    fleeing = true;
                    setFacing((byte) 1);
                    playAnim(26, true, false);
                    break;
                case 6:
                    fleeing = true;
                    setFacing((byte) 2);
                    playAnim(27, true, false);
                    break;
                // Throws play sequences 222 and 223 directly, bypassing animSeqs and the overlay.
                case 11:
                    setFacing((byte) 1);
                    cell.play(222, true, false);
                    break;
                case 12:
                    setFacing((byte) 2);
                    cell.play(223, true, false);
                    break;
                // Wind-up for kind 25. Without facesPlayer, the actor faces the map centre (facing
                // 2 on the left half). Behaviour 3 also records the player's box centre relative
                // to this origin for aiming.
                case 13: {
                    if (!facesPlayer) {
                        setFacing(originX
                            < stage.getMap().getCols()
                            << (16 + 3) ? (byte) 2
                                : (byte) 1);
                    }

                    playAnim(
                        facing == 1 ? 44 : 45,
                        true,
                        false
                    );

                    attackTicks = attackDuration;

                    if (behaviour == 3) {
                        Actor player = stage.getPlayer();
                        // Player box centre: pixel box offset plus half the box width, shifted to
                        // 16.16 and added to the player's origin.
                        int px = player.getOriginX()
                            + (player.getBoxX()
                                + (player.getBoxWidth() >> 1) << 16);
                        int py = player.getOriginY()
                            + (player.getBoxY()
                                + (player.getBoxHeight() >> 1) << 16);

                        targetDeltaX = px - originX;
                        targetDeltaY = py - originY;
                    }
                    break;
                }
                default:
                    break;
                }

                // Every applied pose reloads the attack cooldown from frameData[8].
                lastState = (byte) newState;
                moving = true;
                cooldown = frameData[8];

                // A pose started during landing switches the state to standing, so the landing
                // branch, which waits for the animation to stop, does not act on the pose
                // animation. enterState(0) plays nothing here because moving is already true.
                if (lastHit == 7) {
                    enterState(0);
                }

                // Throws are silent here; every other pose plays actionSound.
                if (newState != 11 && newState != 12) {
                    MonkeyGameCanvas canvas = MonkeyGameCanvas
                        .getInstance();
                    canvas.getSoundManager().playSound(actionSound);
                }
            }
            pendingState = 0;
        }

        boolean playing = cell.playing;

        // A powerUpTicks of -1 keeps the power-up without a time limit.
        if (poweredUp && powerUpTicks != -1) {
            powerUpTicks += dt;
            if (powerUpTicks > 10000) {
                poweredUp = false;
                powerUpTicks = 0;
            }
        }

        // Drops invulnerability once both timers run out. A dodge sets only invulnerableTicks, so
        // it does not blink.
        if (invulnerable) {
            invulnerable = blinkTicks > 0 || invulnerableTicks > 0;
        }

        // Push-back slides against the facing at 8 << 10 per dt unit, so a left-facing actor is
        // pushed to the right.
        if (pushBackTicks > 0) {
            pushBackTicks -= dt;
            int pushX = facing == 1
                ? 8 << 10 : -(8 << 10);
            moveX(pushX * dt, dt);
        }

        // Per-state branches. States 0, 1, 2, 4, 5, 6, 11 and 12 fall to the default branch, which
        // holds the AI and the physics.
        switch (lastHit) {
        // State 3 leads into the jump state 4 when its animation ends.
        case 3:
            if (!playing) {
                enterState(4);
            }
            break;
        // Landing ends in the low stance if bit 4 is still held, otherwise in standing.
        case 7:
            if (!playing) {
                if ((moveFlags & 4) != 0) {
                    enterState(1);
                } else {
                    enterState(0);
                }
            }
            break;
        // Dying. Actors without flag 0x4000 finish once their arc has landed (fallState no longer
        // 4 or 6) or they are below the level; flagged actors finish when the death animation
        // ends. Until then the arc goes on, through updateFall for flagged actors and updateJump
        // for the others.
        case 8: {
            boolean nonMoving = !hasFlag(16384);

            if (nonMoving
                && (fallState != 4 && fallState != 6
                    || stage.isBelowLevel(originY))
                || !nonMoving && !playing) {
                // Only non-player actors add to killCount.
                if (stage.getPlayer() != this) {
                    stage.killCount++;
                }

                enterState(9);
            } else {
                if (hasFlag(16384)) {
                    updateFall(dt);
                } else {
                    updateJump(dt);
                }
            }
            break;
        }
        // Dead. Bosses move on to state 10, whose branch does nothing more. Others disable
        // themselves and give back one count of the spawner's timers[5]. The arc keeps moving
        // while the animation plays.
        case 9:
            if (!playing) {
                if (hasFlag(256)) {
                    enterState(10);
                    return;
                }

                enabled = false;

                if (spawner != null) {
                    spawner.timers[5]--;
                    spawner = null;
                }
                return;
            }

            if (hasFlag(16384)) {
                updateFall(dt);
            } else {
                updateJump(dt);
            }
            break;
        case 10:
            break;
        // States 13 to 15 follow a ledge grab or attachTo. When the animation ends, kind -5
        // returns to standing and the others land.
        case 13:
        case 14:
        case 15:
            if (!playing) {
                if (state == -5) {
                    enterState(0);
                } else {
                    enterState(7);
                }
            }
            break;
        // The boss 26 start-up state 16 leads into the walk 17.
        case 16:
            if (!playing) {
                enterState(17);
            }
            break;
        // Boss 26 walks to currentTarget, a kind-74 sprite.
        case 17: {
            if (currentTarget.getOriginX() < getOriginX()) {
                setFacing((byte) 1);
            } else {
                setFacing((byte) 2);
            }

            if (stunned && !cell.playing) {
                stunned = false;
            }

            // The walk animation loops unless a hit animation is still playing.
            if (!stunned) {
                int id = this.facing == 1 ? 224 : 225;
                cell.play(id, false, true);
            }

            // Each step is platformJumpSpeed·dt, capped at 16 pixels, so it cannot pass over the
            // arrival window, which is 32 pixels wide.
            int arriveDistance = 16 << 16;
            int step = Math.min(platformJumpSpeed * dt, arriveDistance);

            if (this.facing == 1) {
                step = -step;
            }

            originX += step;

            if (Math.abs(getOriginX()
                - currentTarget.getOriginX()) < arriveDistance) {
                // On arrival with the player within tooCloseRange, findNearestTarget refreshes
                // nearestIndex and the boss heads for the neighbouring marker in its facing
                // direction. Otherwise it jumps toward the player's side with a fixed launch speed
                // and half the air speed, and the marker's cycle starts if its timers[5] is 0.
                if (checkFlags(4)) {
                    findNearestTarget();
                    currentTarget = findNextTarget(
                        this.facing == 1 ? -1 : 1
                    );
                } else {
                    velocityX = 0;

                    if (checkFlags(4096)) {
                        setFacing((byte) 1);
                        faceLeft();
                    } else {
                        setFacing((byte) 2);
                        faceRight();
                    }

                    verticalSpeed = -(35 << 10);
                    currentSpeed = airSpeed >> 1;
                    enterState(4);

                    if (currentTarget.timers[5] == 0) {
                        currentTarget.startCycle();
                    }
                }
            }
            break;
        }
        // Boss charge. Every tick it reports a hit of 1 from the animation's box; after 750 it
        // moves at 50 << 8 per dt unit. Once onHitLanded flags a hit, it is lifted 5 pixels and
        // bounces back in state 5; without a hit it stops after 1500.
        case 18: {
            if (stunned && !cell.playing) {
                stunned = false;
            }

            if (!stunned) {
                int id = this.facing == 1 ? 224 : 225;
                cell.play(id, false, true);
            }

            int[] hitBox = Actor.scratch;
            if (cell.findBox(hitBox)) {
                hitBox[0] += originX >> 16;
                hitBox[1] += originY >> 16;
                stage.notifyHit(hitBox, attackMask, 1, this);
            }

            if (!stunned && spare > 750) {
                int speed = 50 << 8;
                int dir = this.facing == 2 ? speed : -speed;
                moveX(dt * dir, dt);
            }

            if (actedThisTick) {
                originY -= 5 << 16;
                velocityX = this.facing == 2 ? -(1 << 12) : (1 << 12);
                enterState(5);
            } else if (spare > 1500) {
                enterState(0);
            }
            break;
        }
        // Slide after being hit during a roll. It moves only while the animation plays and
        // switches to state 20 after 3000.
        case 19: {
            if (playing) {
                moveX(velocityX * dt, dt);
                fallIfUnsupported();
            }

            if (spare > 3000) {
                enterState(20);
            }
            break;
        }
        case 20:
            if (!playing) {
                enterState(0);
            }
            break;
        // Drop from restY with no launch speed: y = restY + g·t²/2, moved through moveByStep.
        case 21: {
            int fallOffset = (gravity * spare * spare) >> 1;
            int deltaY = restY + fallOffset - originY;
            moveByStep(deltaY, false);
            break;
        }
        // Standing, low stance, walking, jumping, bouncing and falling, plus the rolls 11 and 12.
        default:
            {
                idleTicks += dt;

                // After 800 without a new ground attack, the combo restarts at the first strike.
                if (idleTicks > 800 && attackStep > 0) {
                    attackStep = 0;
                    waitingFlag = false;
                }

                if (stunned && !playing) {
                    stunned = false;
                }

                // While a pose plays, the wind-up countdown comes first, then sliding, projectiles
                // and hit reports. When the animation stops, clearMove ends the pose.
                if (moving) {
                    boolean animPlaying = cell.playing;
                    animTicks += dt;

                    // When the wind-up ends, the parked pose is asked for again and is applied on
                    // the next update.
                    if (attackTicks > 0) {
                        attackTicks -= dt;

                        if (attackTicks <= 0) {
                            setPose(pendingFlag);
                        }
                    } else if (animPlaying) {
                        if (isStrikeSliding()) {
                            moveX(velocityX * dt, dt);
                        }

                        int animId = cell.sequence;

                        // spawns the projectiles of attack animations at their hit boxes
                        if (Actor.isThrowAnim(animId)) {
                            // Markers in the current frame give spawn points relative to the
                            // origin. After the first spawn that succeeds, projectilesFired skips
                            // the rest until a new pose starts, so one projectile leaves per pose.
                            int count = cell.mapData.countMarkers(cell.sequence, cell.frame);

                            for (int i = 0; i < count; i++) {
                                cell.findMarker(Actor.scratch, i);
                                int hx = originX + (Actor.scratch[0] << 16);
                                int hy = originY + (Actor.scratch[1] << 16);

                                if (!projectilesFired) {
                                    int effect;

                                    // Effect id by animation; any other throw animation spawns -9.
                                    switch (animId) {
                                    case 144:
                                        effect = -10;
                                        break;
                                    case 178:
                                        effect = -11;
                                        break;
                                    case 179:
                                        effect = -12;
                                        break;
                                    case 222:
                                        effect = -20;
                                        break;
                                    case 223:
                                        effect = -21;
                                        break;
                                    default:
                                        effect = -9;
                                        break;
                                    }

                                    int spawned = stage.spawnEffect(effect, hx, hy);

                                    if (spawned >= 0) {
                                        Actor projectile = stage.getBullets()[spawned];

                                        // Only -11 and -12 get a launch velocity here. Behaviour 3
                                        // aims at the recorded target: both atan2 operands use 8
                                        // fractional bits, the 16.16 delta shifted down by 8 and
                                        // the marker's pixel offset shifted up by 8. Otherwise the
                                        // angle fans out by 17157 per shot, negative for -11 and
                                        // positive for -12, so turnCount 0 and 1 give -17157 and
                                        // -34314.
                                        if (effect == -11 || effect == -12) {
                                            int angle;

                                            if (behaviour == 3) {
                                                angle = FixedMath.atan2(
                                                    (targetDeltaX >> 8) - (Actor.scratch[0] << 8),
                                                    (targetDeltaY >> 8) - (Actor.scratch[1] << 8)
                                                );
                                            } else {
                                                if (effect == -11) {
                                                    angle = -17157 - turnCount * 17157;
                                                } else {
                                                    angle = 17157 + turnCount * 17157;
                                                }

                                                turnCount++;
                                            }

                                            // With player kind -1, behaviour 3 shots fly straight
                                            // along the facing instead. Both paths use the speed
                                            // 8960.
                                            if (stage.getPlayerKind() == -1 && behaviour == 3) {
                                                projectile.setVelocityX(8960 * (this.facing == 1 ? -1 : 1));
                                                projectile.setVelocityY(0);
                                            } else {
                                                projectile.setVelocityX(FixedMath.mul(FixedMath.sin(angle), 8960));
                                                projectile.setVelocityY(FixedMath.mul(FixedMath.cos(angle), 8960));
                                            }
                                        }

                                        projectilesFired = true;
                                    }
                                }
                            }
                        }

                        int[] hitBox = Actor.scratch;

                        // Attack boxes of the frame and of the overlay layout are reported with
                        // swingDamage() until onHitLanded marks a hit.
                        if (!actedThisTick) {
                            if (cell.findBox(hitBox)) {
                                hitBox[0] += originX >> 16;
                                hitBox[1] += originY >> 16;
                                stage.notifyHit(hitBox, attackMask, swingDamage(), this);
                            }

                            if (overlayLayout != -1) {
                                MapData tileSet = MonkeyGameCanvas.getInstance().getTileSet();

                                if (tileSet.findBox(hitBox, overlayLayout, cell.frame)) {
                                    hitBox[0] += originX >> 16;
                                    hitBox[1] += originY >> 16;
                                    stage.notifyHit(hitBox, attackMask, swingDamage(), this);
                                }
                            }
                        }
                    } else {
                        clearMove();
                    }
                }

                // AI for computer-controlled actors. The labelled block lets a step leave early
                // while still reaching the stateTicks check below.
                if (!playerControlled) {
                    ai: {
                        // Patrol. Bits 16, 2048 and 262144 mean the player is within
                        // senseRangeFar, on the same height and on the facing side; the actor then
                        // switches to facing the player. At a ledge or wall it stands until
                        // hitCooldown exceeds 750, then turns around.
                        if (behaviour == 1) {
                            if (checkFlags(264208)) {
                                setMode((byte) 0);
                            } else if (isBlockedAhead(this.facing)) {
                                if (hitCooldown > 750) {
                                    if (this.facing == 1) {
                                        faceRight();
                                    } else {
                                        faceLeft();
                                    }

                                    hitCooldown = 0;
                                } else {
                                    clearFacing();
                                    hitCooldown += dt;
                                }
                            }
                        } else if (behaviour == 2) {
                            // Idle. It wakes when its duration is over and the player is near (bit
                            // 4) at the same height, or on the patrol trigger. Otherwise it loops
                            // idle animations: 40 or 41 on a roll below 30, else 0 or 1.
                            if (stateTicks >= stateDuration
                                && checkFlags(4 | 2048)
                                || checkFlags(264208)) {
                                setMode((byte) 0);
                            } else if (!cell.playing) {
                                if (randomRoll() < 30) {
                                    playAnim(
                                        this.facing == 1 ? 40 : 41,
                                        true,
                                        false
                                    );
                                } else {
                                    playAnim(
                                        this.facing == 1 ? 0 : 1,
                                        true,
                                        false
                                    );
                                }
                            }
                        } else if (lastHit != 11
                            && lastHit != 12) {
                            // Other modes run the action AI, except while rolling (11, 12); kind
                            // 15 also skips it while falling.
                            if (state != 15
                                || lastHit != 6) {
                                if (cooldown > 0) {
                                    cooldown -= dt;
                                }

                                // Recovery from a dodge: when stunTimer runs out, the stun ends
                                // and a new action is chosen at once.
                                if (stunTimer > 0) {
                                    stunTimer -= dt;

                                    if (stunTimer <= 0 && stunned) {
                                        stunned = false;
                                        chooseAction();
                                        break ai;
                                    }
                                }

                                switch (state) {
                                case 6:
                                case 12:
                                // Kinds 6, 12 and 15. An approach (9) turns into a new choice once
                                // in near range, and walking actions stop at ledges and walls.
                                // Being outside the player's height band for 3000 sends the actor
                                // back to patrol.
                                case 15: {
                                    if (aiState == 9 && checkFlags(1)) {
                                        chooseAction();
                                    }

                                    boolean shouldStop = false;
                                    int s2 = aiState;

                                    if (s2 == 2 || s2 == 3 || s2 == 9 || s2 == 10) {
                                        shouldStop = true;
                                    }

                                    if (shouldStop
                                        && isBlockedAhead(
                                            this.facing)) {
                                        setState(0);
                                    }

                                    if (checkFlags(2048)) {
                                        chaseCooldown = 3000;
                                    } else if (chaseCooldown > 0) {
                                        chaseCooldown -= dt;

                                        if (chaseCooldown <= 0) {
                                            setMode((byte) 1);
                                            break ai;
                                        }
                                    }
                                    break;
                                }
                                case 26: {
                                    if (stunned) {
                                        queueState(-1);
                                    }

                                    if (lastHit == 6 && bossPhase != 0) {
                                        Actor flag = stage
                                            .findSpriteByKind(
                                                74,
                                                0
                                            );
                                        int flagY = flag
                                            .getOriginY()
                                            + (16 << 16);

                                        if (lastHit == 6 && flagY < getOriginY() + hitOffsetY) {
                                            setOriginY(flagY - hitOffsetY);
                                            leaveState(aiState);
                                            aiState = 16;
                                            moveFlags = 16;
                                            Enemy target = findNearestTarget();

                                            if (randomRoll() < 50) {
                                                currentTarget = target;
                                            } else {
                                                currentTarget = findNextTarget(
                                                    checkFlags(
                                                        4096
                                                    ) ? -1 : 1
                                                );
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                                }

                                // Actions do not advance during a pose or a stun.
                                if (stunned || moving) {
                                    break ai;
                                }

                                // Actors that face the player turn to it when standing or falling.
                                if (facesPlayer
                                    && (lastHit == 0
                                        || lastHit == 6)) {
                                    turnToPlayer();
                                }

                                // Per-action upkeep. Actions that wait for landing use
                                // checkFlags(256) (not airborne) together with stateQueued.
                                switch (aiState) {
                                case -1: {
                                    chooseAction();
                                    break;
                                }
                                case 1: {
                                    moveFlags |= 4;
                                    break;
                                }
                                // Jump actions 2 and 3. Boss 26 makes an air attack when both the
                                // air-attack test (32) and the attack roll (64) pass, and breaks
                                // off by fleeing when only the first passes.
                                case 2:
                                case 3: {
                                    if (getState() == 26 && checkFlags(32)) {
                                        if (checkFlags(64)) {
                                            setPose(
                                                getDeltaX() < 0 ? 5 : 6
                                            );
                                        } else {
                                            fleeing = true;
                                        }
                                    } else if (checkFlags(256) && stateQueued) {
                                        chooseAction();
                                    }
                                    break;
                                }
                                case 4:
                                case 5:
                                case 19: {
                                    if (stateQueued) {
                                        chooseAction();
                                    }
                                    break;
                                }
                                // Jump 7: air attack when the player is in reach, otherwise a new
                                // choice once landed and queued.
                                case 7: {
                                    if (checkFlags(32)) {
                                        setPose(
                                            getDeltaX() < 0 ? 5 : 6
                                        );
                                    } else if (checkFlags(256) && stateQueued) {
                                        chooseAction();
                                    }
                                    break;
                                }
                                // Action 9 walks toward the player and 10 walks away. For 9, a
                                // player on the left (getDeltaX() < 0) gives faceLeft; for 10, it
                                // gives faceRight.
                                case 9:
                                case 10: {
                                    boolean left = getDeltaX() < 0;
                                    boolean outOfRange = true;

                                    if (left && aiState == 10) {
                                        outOfRange = false;
                                    } else if (
                                        !left && aiState != 10
                                    ) {
                                        outOfRange = false;
                                    }

                                    if (outOfRange) {
                                        faceLeft();
                                    } else {
                                        faceRight();
                                    }
                                    break;
                                }
                                // Actions 11 and 12 walk left and right whatever the player does.
                                case 11: {
                                    faceLeft();
                                    break;
                                }
                                case 12: {
                                    faceRight();
                                    break;
                                }
                                case 13:
                                case 14: {
                                    if (checkFlags(256) && stateQueued) {
                                        chooseAction();
                                    }
                                    break;
                                }
                                // Action 15 lasts one tick and chooses again at once.
                                case 15: {
                                    chooseAction();
                                    break;
                                }
                                case 16: {
                                    if (checkFlags(32)) {
                                        setPose(
                                            getDeltaX() < 0 ? 5 : 6
                                        );
                                    } else if (checkFlags(256)) {
                                        chooseAction();
                                    }
                                    break;
                                }
                                // Action 17 was a straight jump; once falling it becomes the
                                // charge action 18.
                                case 17: {
                                    if (lastHit == 6) {
                                        setState(18);
                                    }
                                    break;
                                }
                                case 18: {
                                    if (checkFlags(256) && stateQueued) {
                                        chooseAction();
                                    }
                                    break;
                                }
                                // Navigation. While airborne (bit 128) nothing changes. Kind 25
                                // heads for targetSprite; other kinds head for the next path pair.
                                case 20: {
                                    if (checkFlags(128)) {
                                        break;
                                    }

                                    // Facing follows the target every tick, but jumps are only
                                    // decided on the ground.
                                    if (state == 25) {
                                        Actor target = targetSprite;

                                        if (target == null) {
                                            chooseAction();
                                            break;
                                        }

                                        int dx = target
                                            .getOriginX()
                                            - getOriginX();
                                        int adx = Math.abs(dx);
                                        int dy = target
                                            .getOriginY()
                                            - getOriginY();
                                        int ady = Math.abs(dy);
                                        byte wasKind = getFacing();
                                        int newKind;

                                        if (dx < 0) {
                                            newKind = 1;
                                            faceLeft();
                                        } else {
                                            newKind = 2;
                                            faceRight();
                                        }

                                        setFacing((byte) newKind);

                                        if (!checkFlags(256)) {
                                            break;
                                        }

                                        // Overshoot: within 16 pixels, with the target now behind
                                        // the old facing, counts as arrived, by forcing adx just
                                        // under the 8-pixel arrival radius.
                                        if (adx < 1 << 20
                                            && (wasKind == 2 && dx < 0 || wasKind == 1 && dx > 0)) {
                                            adx = (1 << 19)
                                                - 1;
                                        }

                                        // Arrival means within 8 pixels and either under 10 pixels
                                        // apart vertically or with the target lower. The actor
                                        // snaps onto the target, stops walking, remembers it and
                                        // restarts its action time.
                                        if (adx < 1 << 19
                                            && (ady < 10 << 16 || dy > 0)) {
                                            setOriginX(target.getOriginX());
                                            clearFacing();
                                            previousTarget = targetSprite;
                                            targetSprite = null;
                                            stateTicks = 0;
                                            break;
                                        }

                                        // Height to climb plus an 8-pixel margin. It is negative
                                        // when the target is more than 8 pixels lower.
                                        int targetDy = -dy + (8 << 16);

                                        // Targets over 90 pixels away get a full jump at once.
                                        if (adx > 90 << 16) {
                                            verticalSpeed = frameData[12];
                                            moveFlags |= 8;
                                            break;
                                        }

                                        // For climbs over 30 pixels, v0 is the negated
                                        // FixedMath.sqrt of 2·gravity·height, airTime is
                                        // -v0/gravity, and dist is how far walkSpeed carries the
                                        // actor in that time. Within 20 pixels it jumps straight
                                        // up, since moveFlags = 8 drops the walk bits. Otherwise
                                        // it jumps only when adx is within 75 pixels of dist, so a
                                        // dist of 100 pixels accepts distances strictly between 25
                                        // and 175.
                                        if (targetDy > 30 << 16) {
                                            int v0 = -FixedMath.sqrt(
                                                FixedMath.mul(
                                                    gravity << 1,
                                                    targetDy
                                                )
                                            );
                                            int airTime = -(
                                                FixedMath.mul(
                                                    v0,
                                                    FixedMath.div(1 << 16, gravity)
                                                )
                                                    >> 16
                                            );
                                            int dist = walkSpeed * airTime;

                                            if (adx < 20 << 16) {
                                                verticalSpeed = v0;
                                                moveFlags = 8;
                                                break;
                                            }

                                            if (adx < dist + (75 << 16)
                                                && adx > dist - (75 << 16)) {
                                                verticalSpeed = v0;
                                                moveFlags |= 8;
                                            }
                                            break;
                                        }

                                        // Any smaller climb, or a drop of more than 8 pixels, gets
                                        // a hop at half the launch speed.
                                        if (targetDy > (8 << 16)
                                            || targetDy < 0) {
                                            verticalSpeed = frameData[12]
                                                >> 1;
                                            moveFlags |= 8;
                                        }
                                        break;
                                    }

                                    // Path following for other kinds. pathIndex is the pair being
                                    // approached; -1 means none, so a new action is chosen.
                                    int nodeIndex = pathIndex;
                                    if (nodeIndex == -1) {
                                        chooseAction();
                                        break;
                                    }
                                    AnimatedTileMap mapEntities = stage
                                        .getMap();

                                    int tx = mapEntities.getPairFirst(
                                        path,
                                        nodeIndex
                                    ) << 16;
                                    int ty = mapEntities.getPairSecond(
                                        path,
                                        nodeIndex
                                    ) << 16;
                                    int dx = tx - getOriginX();
                                    int adx = Math.abs(dx);
                                    byte prevKind = getFacing();
                                    int newKind;

                                    if (dx < 0) {
                                        newKind = 1;
                                        faceLeft();
                                    } else {
                                        newKind = 2;
                                        faceRight();
                                    }

                                    setFacing((byte) newKind);

                                    if (!checkFlags(256)) {
                                        break;
                                    }

                                    // Path overshoot: within 24 pixels horizontally and 10
                                    // vertically, with the node now behind, the old facing is kept
                                    // and the node counts as reached.
                                    if (adx < 24 << 16
                                        && Math.abs(ty - getOriginY()) < 10 << 16
                                        && (prevKind == 2 && dx < 0 || prevKind == 1 && dx > 0)) {
                                        setFacing(
                                            prevKind
                                        );
                                        adx = (12 << 16)
                                            - 1;
                                    }

                                    // Reached within 12 pixels: snap, stop walking and record the
                                    // node as the last one reached. A later setState(20) moves on
                                    // to targetIndex + 1.
                                    if (adx < 12 << 16) {
                                        setOriginX(tx);
                                        moveFlags &= ~3;
                                        targetIndex = nodeIndex;
                                        pathIndex = -1;
                                        stateTicks = 0;
                                        break;
                                    }

                                    // Climb height here uses a 20-pixel margin, and unlike the
                                    // marker branch there is no small hop.
                                    int targetDy2 = getOriginY() - ty;
                                    targetDy2 += 20 << 16;

                                    if (adx > 90 << 16) {
                                        verticalSpeed = frameData[12];
                                        moveFlags |= 8;
                                        break;
                                    }

                                    if (targetDy2 > 30 << 16) {
                                        int v0 = -FixedMath.sqrt(
                                            FixedMath.mul(
                                                gravity
                                                    << 1,
                                                targetDy2
                                            )
                                        );
                                        int airTime = -(
                                            FixedMath.mul(
                                                v0,
                                                FixedMath.div(1 << 16, gravity)
                                            )
                                                >> 16
                                        );
                                        int dist = walkSpeed * airTime;

                                        if (adx < 20 << 16) {
                                            verticalSpeed = v0;
                                            moveFlags = 8;
                                            break;
                                        }

                                        if (adx < dist + (75 << 16)
                                            && adx > dist - (75 << 16)) {
                                            verticalSpeed = v0;
                                            moveFlags |= 8;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                                }
                            }
                        } else {
                            // Roll. State 11 waits out 1320 and then starts roll 12, which slides
                            // with fallIfUnsupported for 1800. The actor then stands, and AI
                            // actors return to action 0.
                            switch (lastHit) {
                            case 11: {
                                if (hitCooldown > 0) {
                                    hitCooldown -= dt;

                                    if (hitCooldown <= 0) {
                                        enterState(12);
                                    }
                                }
                                break;
                            }
                            case 12: {
                                if (hitCooldown > 0) {
                                    hitCooldown -= dt;
                                    moveX(velocityX * dt, dt);
                                    fallIfUnsupported();

                                    if (hitCooldown <= 0) {
                                        velocityX = 0;
                                        moving = false;
                                        enterState(0);

                                        if (!playerControlled) {
                                            setState(0);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                            }
                        }
                    }

                    // When the action's time is up, a new one is chosen; patrol and idle modes
                    // manage themselves.
                    if (stateTicks >= stateDuration
                        && behaviour != 1 && behaviour != 2) {
                        chooseAction();
                    }

                    stateTicks += dt;
                }

                // Movement requests in priority order: 16, 32, then jump 8. A jump keeps
                // horizontal momentum: a negative velocity or the left bit walks left, and a
                // positive velocity or the right bit walks right.
                movement: {
                    if ((moveFlags & 0x10) != 0) {
                        enterState(16);
                        moveFlags &= ~0x10;
                    } else if ((moveFlags & 0x20) != 0) {
                        enterState(18);
                        moveFlags &= ~0x20;
                    } else if ((moveFlags & 8) != 0) {
                        enterState(4);
                        moveFlags &= ~8;

                        if (velocityX >= 0
                            && (moveFlags & 1) == 0) {
                            if (velocityX > 0
                                || (moveFlags & 2) != 0) {
                                walkRight();
                            }
                        } else {
                            walkLeft();
                        }
                    } else if (lastHit != 3) {
                        // State 3 does nothing here. On the ground, or with gravity off, the actor
                        // walks on the direction bits, holds the low stance on bit 4, or returns
                        // to standing when nothing is asked for or the animation has ended. Idle
                        // mode 2 keeps its own animations.
                        if (lastHit != 4
                            && lastHit != 6
                            && lastHit != 5
                            || stage.isGravityOff()) {
                            if (pushBackTicks <= 0 && !stunned && !moving && lastHit != 11) {
                                if ((moveFlags & 1) != 0) {
                                    // Turning while walking restarts the combo.
                                    if (this.facing != 1) {
                                        setFacing((byte) 1);
                                        attackStep = 0;
                                        waitingFlag = false;
                                    }

                                    enterState(2);
                                    moveX(-walkSpeed * dt, dt);
                                } else if ((moveFlags & 2) != 0) {
                                    if (this.facing != 2) {
                                        setFacing((byte) 2);
                                        attackStep = 0;
                                        waitingFlag = false;
                                    }

                                    enterState(2);
                                    moveX(walkSpeed * dt, dt);
                                } else if ((moveFlags & 4) != 0) {
                                    enterState(1);
                                } else if (lastHit != 5
                                    && (moveFlags == 0 && lastHit != 0 || !playing)
                                    && behaviour != 2) {
                                    enterState(0);
                                }
                            }
                        } else {
                            // the player can grab a ledge while airborne
                            if (playerControlled && !moving && (
                                lastHit == 6
                                || lastHit == 4
                            )) {
                                // The probe column lies 7 pixels past the leading edge of the box.
                                // Each tile row the box covers is checked for a cell with flag 2
                                // whose neighbour further along has flag 1 or 4.
                                int dir = 0;

                                if ((moveFlags & 1) != 0) {
                                    dir = -1;
                                }

                                if ((moveFlags & 2) != 0) {
                                    dir = 1;
                                }

                                if (dir != 0) {
                                    int fX = getOriginX();
                                    int fY = getOriginY();
                                    AnimatedTileMap m = stage.getMap();
                                    int newX = AnimatedTileMap.fromFixedTile(
                                        fX + dir * (7 << 16) + hitOffsetX
                                            + (dir == 1 ? hitWidth : 0));
                                    int tileY = AnimatedTileMap.fixedToTile(fY + hitOffsetY);
                                    int rows = AnimatedTileMap.fixedToTile(hitHeight);
                                    int tx = -1;
                                    int ty = -1;

                                    for (int i = 0; i < rows; i++) {
                                        int y = tileY + i;
                                        if ((m.getCellFlags(newX, y)
                                            & 2) != 0 && (m.getCellFlags(newX + dir, y)
                                                & 5) != 0) {
                                            tx = newX;
                                            ty = y;
                                            this.facing = dir == -1 ? (byte) 1 : (byte) 2;
                                            break;
                                        }
                                    }

                                    // The grab snaps the origin to the centre of that column, one
                                    // pixel above the row's top. It is taken back if the new spot
                                    // overlaps any other actor from getEnemies.
                                    if (tx != -1) {
                                        int destX = AnimatedTileMap.toFixedCenter(tx);
                                        int destY = AnimatedTileMap.tileToFixed(ty)
                                            - (1 << 16);

                                        setOriginX(destX);
                                        setOriginY(destY);
                                        Enemy2[] sprites = stage.getEnemies();
                                        int k = 0;

                                        while (k < sprites.length) {
                                            Enemy2 sprite = sprites[k];
                                            if (sprite != this && overlapsHorizontally(
                                                sprite
                                            )
                                                && overlapsVertically(
                                                    sprite
                                                )) {
                                                break;
                                            }
                                            k++;
                                        }

                                        if (k == sprites.length) {
                                            enterState(13);
                                        } else {
                                            setOriginX(fX);
                                            setOriginY(fY);
                                        }
                                    }
                                }

                                // After a grab the state is 13, so the arc below is skipped.
                                if (lastHit != 6 && lastHit != 4) {
                                    break movement;
                                }
                            }

                            // Air steering only starts a walk from zero speed and uses up the
                            // direction bit. A walk into an actor (hasPushed) is not restarted.
                            if (velocityX == 0 && !hasPushed) {
                                if ((moveFlags & 1) != 0) {
                                    walkLeft();
                                    moveFlags &= ~1;
                                } else if ((moveFlags & 2) != 0) {
                                    walkRight();
                                    moveFlags &= ~2;
                                }
                            }

                            if (velocityX != 0) {
                                moveX(velocityX * dt, dt);
                            }

                            // The vertical position is recomputed from restY each tick as restY +
                            // v·t + g·t²/2, with t = spare.
                            boolean done = false;
                            int rest = 0;
                            int t = (gravity * spare
                                * spare) >> 1;

                            // Jump 4 uses verticalSpeed and bounce 5 a fixed -(10 << 10); plain
                            // falling has no launch term. Once v + g·t turns positive the apex has
                            // passed, so the actor is placed at the apex and falling restarts
                            // there as state 6. With a gravity of 64, a bounce peaks after 10240 /
                            // 64 = 160, at -1638400 + 819200, which is 12.5 pixels up.
                            if (lastHit == 4
                                || lastHit == 5) {
                                int vel = lastHit == 5
                                    ? -(10 << 10)
                                    : verticalSpeed;
                                int vel2 = vel + gravity * spare;

                                if (vel2 > 0) {
                                    int peak = -vel / gravity;
                                    int total = vel * peak + ((gravity * peak * peak) >> 1);

                                    moveByStep(restY + total - originY, false);
                                    done = true;
                                    enterState(6);
                                } else {
                                    rest = vel * spare;
                                }
                            }

                            if (!done) {
                                int dest = restY + rest + t
                                    - originY;
                                moveByStep(dest, false);
                            }
                        }
                    }
                }

                // Ground snapping runs only for standing, low stance and walking with gravity on,
                // or during push-back.
                if ((lastHit != 2
                    && lastHit != 0
                    && lastHit != 1
                    || stage.isGravityOff())
                    && pushBackTicks <= 0) {
                    break;
                }

                fallIfUnsupported();
                break;
            }
        }

        // Blink cycle: blinkPhase climbs to 120 (clamped), then on past 200, then restarts; draw
        // hides the actor from 120 up. With dt 50 the phase runs 50, 100, 120, 170, 220, 0, so
        // three ticks are visible and three hidden.
        if (blinkTicks > 0) {
            blinkTicks -= dt;

            if (blinkPhase < 200) {
                if (blinkPhase < 120) {
                    blinkPhase += dt;

                    if (blinkPhase > 120) {
                        blinkPhase = 120;
                    }
                } else {
                    blinkPhase += dt;
                }
            } else {
                blinkPhase = 0;
            }
        } else {
            blinkPhase = 0;
        }

        if (invulnerableTicks > 0) {
            invulnerableTicks -= dt;
        }

        // spare measures the time since the last enterState.
        spare += dt;
    }

    /**
     * Tests the box one pixel lower for floor cells (bit 1 or collisionFlags). If there are none,
     * the actor drops one pixel and enters fall state 6, whose arc starts from there.
     */
    private final void fallIfUnsupported() {
        if (!stage.getMap().rectHasFlag(
            originX + hitOffsetX >> 16,
            (originY + hitOffsetY >> 16) + 1,
            hitWidth >> 16,
            hitHeight >> 16,
            1 | collisionFlags
        )) {
            originY += 1 << 16;
            enterState(6);
        }
    }

    /**
     * Ground combo poses of actors without flag 0x4000 slide by velocityX while the pose plays.
     */
    private final boolean isStrikeSliding() {
        if (!hasFlag(16384) && (lastState == 1
            || lastState == 2)
            && velocityX != 0) {
            return true;
        }

        return false;
    }

    /**
     * Ends the pose. Poses 1, 3, 5 and 11 leave the actor facing left and the rest facing right;
     * low poses 3 and 4 keep the low-stance bit. The combo step resets only if the pose neither
     * landed a hit nor was a first strike.
     */
    private final void clearMove() {
        if (lastState != 1
            && lastState != 3
            && lastState != 5
            && lastState != 11) {
            setFacing((byte) 2);
        } else {
            setFacing((byte) 1);
        }

        if (lastState != 3
            && lastState != 4) {
            moveFlags &= ~4;
        } else {
            moveFlags |= 4;
        }

        if (!actedThisTick
            && !waitingFlag) {
            attackStep = 0;
            waitingFlag = false;
        }

        moving = false;
        lastState = 0;
    }

    /**
     * Death arc for flagged actors. It rises while -(15 << 10) + g·t is negative, then falls from
     * that apex. The origin is set directly, with no collision, and drifts against the facing at
     * 15 << 8 per dt unit.
     */
    private final void updateFall(int dt) {
        fallTicks += dt;

        int ruleIdx = 0;
        int t = (gravity * fallTicks
            * fallTicks) >> 1;

        if (fallState == 4) {
            int velocity = -(15 << 10) + gravity
                * fallTicks;

            if (velocity > 0) {
                fallState = 6;
                restY = originY;
                fallTicks = 0;
                t = 0;
            } else {
                ruleIdx = -(15 << 10) * fallTicks;
            }
        }

        {
            int fallDistance = ruleIdx;
            int targetY = restY + t;
            int newY = targetY + fallDistance;
            int dy = newY - originY;
            originY += dy;
        }
        originX += (facing == 2 ? -(15 << 8) : (15 << 8)) * dt;
    }

    /**
     * Death arc for the other actors, launched at 20 << 10 and drifting at 25 << 8. It moves
     * through moveX and moveByStep with the flag set, so landing sets fallState 0, which lets the
     * dying state finish, and a ceiling starts the fall early. It does nothing unless the arc is
     * rising or falling.
     */
    private final void updateJump(int dt) {
        if (fallState != 4 && fallState != 6) {
            return;
        }

        fallTicks += dt;

        int ruleIdx = 0;
        int t = (gravity * fallTicks
            * fallTicks) >> 1;

        if (fallState == 4) {
            int velocity = -(20 << 10) + gravity
                * fallTicks;

            if (velocity > 0) {
                fallState = 6;
                restY = originY;
                fallTicks = 0;
                t = 0;
            } else {
                ruleIdx = -(20 << 10) * fallTicks;
            }
        }

        int dx = (facing == 2 ? -(25 << 8) : (25 << 8)) * dt;
        {
            int fallDistance = ruleIdx;
            int targetY = restY + t;
            int newY = targetY + fallDistance;
            int dy = newY - originY;
            moveX(dx, dt);
            moveByStep(dy, true);
        }
    }

    /**
     * Moves horizontally by delta unless blocked. For the player, the box centred on the target
     * must stay inside the current step's zone, entities[step*10] to entities[step*10+2] in
     * pixels, though a move back toward the zone is allowed. A tile wall cancels the move and
     * zeroes velocityX, except for kinds 22 and 25 in the jump state.
     */
    private final void moveX(int delta, int dt) {
        int orig = originX;
        int target = orig + delta;

        if (playerControlled) {
            AnimatedTileMap map = stage.getMap();
            int step = stage.getStepIndex();
            short[] zones = map.getEntities();
            int offset = step * 10;
            short zoneLeft = zones[offset];
            short zoneRight = zones[offset + 2];

            int center = target >> 16;
            int x = center - (hitWidth >> 17);
            int boxRight = center + (hitWidth >> 17);
            int dx = x - zoneLeft;
            int drx = boxRight - zoneRight;
            boolean allowed = true;

            if (dx < 0 && delta < 0) {
                allowed = false;
            }

            if (drx > 0 && delta > 0) {
                allowed = false;
            }

            if (!allowed) {
                return;
            }
        }

        AnimatedTileMap tileMap = stage.getMap();
        int x = target + hitOffsetX >> 16;
        int y = originY + hitOffsetY >> 16;
        int width = hitWidth >> 16;
        int height = hitHeight >> 16;

        if (tileMap.rectHitsBlock(x, y, width, height, 1)) {
            if (lastHit != 4
                || getState() != 22
                    && getState() != 25) {
                velocityX = 0;
            }

            return;
        }

        originX = target;

        // Among blocking kinds, an actor cannot move its leading edge to within a quarter of its
        // own width of another's origin X while their boxes overlap vertically. With a 16-pixel
        // box, the edge must stay more than 4 pixels away. Kind 15 and the flagged 0x4000 kinds
        // pass through each other.
        if (Actor.isBlocking(getState())) {
            Enemy2[] sprites = stage.getEnemies();

            for (int k = sprites.length - 1; k >= 0; k--) {
                Enemy2 sprite = sprites[k];
                if (sprite == this
                    || !Actor.isBlocking(
                        sprite.getState())) {
                    continue;
                }

                Actor actor = sprite;

                if (state == 15
                    && actor.hasFlag(16384)
                    || actor.getState() == 15
                    && hasFlag(16384)) {
                    continue;
                }

                boolean block = false;
                int px = sprite.getOriginX();
                int ax = target + hitOffsetX;
                int bx = ax + hitWidth;
                int hitHalf = hitWidth >> 2;

                if (delta < 0) {
                    block = ax > px - hitHalf
                        && ax < px + hitHalf;
                } else if (delta > 0) {
                    block = bx < px + hitHalf
                        && bx > px - hitHalf;
                }

                if (!sprite.isActive()
                    || sprite.isDying()
                    || sprite.isDone()
                    || !block
                    || !overlapsVertically(
                        sprite)) {
                    continue;
                }

                // The player stops dead and hasPushed is set. A patroller blocked by another enemy
                // turns after 750, as it does at a ledge.
                if (playerControlled) {
                    velocityX = 0;
                    hasPushed = true;
                } else {
                    if (behaviour == 1
                        && sprite != stage.getPlayer()) {
                        if (hitCooldown > 750) {
                            if (facing == 1) {
                                faceRight();
                            } else {
                                faceLeft();
                            }

                            hitCooldown = 0;
                        } else {
                            hitCooldown += dt;
                        }
                    }
                }

                originX = orig;
                return;
            }
        }
    }

    /**
     * Turning in place keeps the animation position: the frame index carries over, clamped to the
     * new animation's last frame. The speed is set only when starting from rest.
     */
    private void walkLeft() {
        if (!moving && !stunned && facing != 1) {
            setFacing((byte) 1);
            int frame = cell.frame;
            playAnim(lastHit == 4 ? 10 : 14, false, false);
            // keeps the current frame within the new animation
            int last = cell.getFrameCount() - 1;
            cell.frame = last < frame ? last : frame;
        }

        if (velocityX == 0) {
            velocityX = -currentSpeed;
        }
    }

    /**
     * Mirror of walkLeft for the right side.
     */
    private void walkRight() {
        if (!moving && !stunned && facing != 2) {
            setFacing((byte) 2);
            int frame = cell.frame;
            playAnim(lastHit == 4 ? 11 : 15, false, false);
            // keeps the current frame within the new animation
            int last = cell.getFrameCount() - 1;
            cell.frame = last < frame ? last : frame;
        }

        if (velocityX == 0) {
            velocityX = currentSpeed;
        }
    }

    /**
     * Moves vertically by delta and resolves floors, ceilings, stomps and bullet bounces. The flag
     * is true only for calls from updateJump; then landing and ceilings drive fallState and the
     * player-only checks are skipped.
     */
    private final void moveLinear(int delta, boolean ignorePlayer) {
        int orig = originY;
        int dest = orig + delta;
        boolean falling = delta > 0;
        GameScreen screen = stage;

        // The player cannot rise above the step's top limit, entities[step*10+1]; a value of 0
        // disables the check.
        if (playerControlled) {
            int step = screen.getStepIndex();
            short[] entities = screen.getMap()
                .getEntities();
            short minY = entities[step * 10 + 1];

            if (minY != 0) {
                int topY = (dest >> 16) - (hitHeight >> 17);

                if (topY - minY < 0 && delta < 0) {
                    return;
                }
            }
        }

        int d = dest;
        AnimatedTileMap map = screen.getMap();

        // Landing happens when the box at dest touches floor cells; d becomes the origin that puts
        // the box bottom one pixel above the aligned row. The state becomes walking when not
        // stunned and a direction is held or no jump is pending, otherwise landing 7. State 21
        // keeps its state.
        if (falling) {
            int mask = 1 | collisionFlags;

            if (map.rectHasFlag(
                originX + hitOffsetX >> 16,
                dest + hitOffsetY >> 16,
                hitWidth >> 16,
                hitHeight >> 16,
                mask
            )) {
                d = AnimatedTileMap.alignDown(
                    dest + hitOffsetY + hitHeight >> 16
                ) - 1 << 16;

                if (lastHit != 21) {
                    if (ignorePlayer) {
                        fallState = 0;
                    } else if (
                        !stunned
                            && ((moveFlags & 3) != 0
                            || (moveFlags & 8) == 0)
                    ) {
                        enterState(2);
                    } else {
                        enterState(7);
                    }
                }

                // Flag 16 under the origin column spawns three -28 effects, 4 pixels apart.
                if (map.rectHasFlag(
                    originX >> 16,
                    dest + hitOffsetY >> 16,
                    1,
                    hitHeight >> 16,
                    16
                )) {
                    screen.spawnEffect(
                        -28,
                        getOriginX(),
                        getOriginY()
                    );
                    screen.spawnEffect(
                        -28,
                        getOriginX() + (4 << 16),
                        getOriginY()
                    );
                    screen.spawnEffect(
                        -28,
                        getOriginX() - (4 << 16),
                        getOriginY()
                    );
                }
            }
        } else {
            // Ceiling test for upward moves; kind 25 passes 1 as the last argument.
            int ignore = state == 25 ? 1 : 0;

            if (map.rectTopHitsBlock(
                originX + hitOffsetX >> 16,
                dest + hitOffsetY >> 16,
                hitWidth >> 16,
                1,
                ignore
            )) {
                int blockY = AnimatedTileMap.alignNext(
                    dest + hitOffsetY >> 16
                ) << 16;
                d = blockY + hitHeight;

                // A ceiling turns the death arc into a fall starting at d; other callers enter
                // fall state 6 unless they are already falling.
                if (lastHit != 21) {
                    if (ignorePlayer
                        && fallState != 6) {
                        fallState = 6;
                        restY = d;
                        fallTicks = 0;
                    } else if (!ignorePlayer
                        && lastHit != 6) {
                        enterState(6);
                    }
                }
            }
        }

        // The unsnapped position is applied before the stomp and bullet checks; the snapped d is
        // applied only at the end.
        originY = dest;

        // Player stomp: landing at or above a rolling kind-15 actor damages it once (100 of
        // invulnerability), puts the player on its box top and bounces. Touching it from below
        // starts a fall instead.
        if (!ignorePlayer
            && lastHit != 21
            && playerControlled) {
            Enemy2[] sprites = screen.getEnemies();
            for (int i = sprites.length - 1; i >= 0; i--) {
                Enemy2 sprite = sprites[i];
                if (sprite == this
                    || sprite.getState() != 15
                    || sprite.getLastHit() != 12
                    || !sprite.isActive()
                    || sprite.isDying()
                    || sprite.isDone()
                    || !overlapsHorizontally(
                        sprite)
                    || !overlapsVertically(
                        sprite)) {
                    continue;
                }

                if (dest <= sprite.getOriginY()) {
                    if (!sprite.invulnerable) {
                        int hitDamage = sprite
                            .getLastHit() == 12 ? 1 : 0;

                        sprite.onCollide(hitDamage, this);
                        sprite.invulnerable = true;
                        sprite.invulnerableTicks = 100;

                        if (hitDamage > 0) {
                            screen.spawnEffect(
                                -6,
                                originX,
                                dest
                            );
                        }
                    }

                    originY = sprite.getOriginY()
                        + sprite.hitOffsetY;
                    enterState(5);
                } else {
                    enterState(6);
                }

                break;
            }
        }

        // The player falling onto an active bullet with flag 2048 damages it, keeps the old height
        // and jumps again. Any such overlap, even while rising, ends the method here without
        // applying d.
        if (!ignorePlayer
            && lastHit != 21
            && playerControlled
            && !stunned) {
            Enemy[] bullets = screen.getBullets();
            for (int i = bullets.length - 1; i >= 0; i--) {
                Enemy bullet = bullets[i];
                if (!bullet.hasFlag(2048)
                    || !bullet.isActive()
                    || bullet.isDying()
                    || bullet.isDone()
                    || !overlapsSprite(
                        bullet)
                    || !overlapsSpriteVertical(
                        bullet)) {
                    continue;
                }

                if (delta > 0) {
                    if (state == 20) {
                        leaveState(aiState);
                        velocityX = velocityX < 0 ? -walkSpeed : walkSpeed;
                    }

                    bullet.onCollide(1, this);
                    screen.spawnEffect(-6, originX, dest);
                    originY = orig;
                    enterState(4);
                }
                return;
            }
        }

        if (d != dest) {
            originY = d;
        }
    }

    /**
     * Sets behaviour and whether facing follows the player; mode 1 also starts walking in the
     * current facing direction.
     */
    private final void setMode(byte mode) {
        behaviour = mode;

        switch (mode) {
        case 0: {
            facesPlayer = true;
            return;
        }
        case 1: {
            if (facing == 1) {
                faceLeft();
            } else {
                faceRight();
            }

            facesPlayer = false;
            return;
        }
        case 2: {
            facesPlayer = false;
            return;
        }
        case 3: {
            facesPlayer = true;
            return;
        }
        case 4: {
            facesPlayer = false;
            break;
        }
        default:
            break;
        }
    }

    /**
     * Picks the next AI action when the actor is neither posing nor stunned. A queued action wins.
     * Otherwise each kind follows its own rules, and bosses and kind 25 play scripts through
     * playSequence and advanceSequence.
     */
    private final void chooseAction() {
        if (!moving && !stunned) {
            if (queuedState != -1) {
                setState(queuedState);
                queuedState = -1;
                return;
            }

            switch (state) {
            // Fighter kind 6. It attacks (action 4) when the cooldown is over, the attack roll
            // passes and the player is near, at the same height, with this actor on the ground; it
            // queues a back-off (10) if there is room behind. It backs off when the player is too
            // close and there is room behind. On the ground it otherwise approaches (9) 80 percent
            // of the time unless already near, or stands. In the air it only sets stateQueued.
            case 6: {
                if (cooldown <= 0
                    && checkFlags(64)
                    && checkFlags(
                        2048 | 256 | 1)) {
                    setState(4);

                    if (checkFlags(131072)) {
                        queueState(10);
                        return;
                    }
                } else if (checkFlags(
                    131072 | 256 | 4)) {
                    setState(10);
                } else if (checkFlags(256)) {
                    if (randomRoll() < 80
                        && !checkFlags(1)) {
                        setState(9);
                    } else {
                        setState(0);
                    }
                } else {
                    stateQueued = true;
                }
                return;
            }
            // Thrower kind 12: the same as the fighter, but the attack range is twice
            // senseRangeNear (bit 2) and height does not matter.
            case 12: {
                if (cooldown <= 0
                    && checkFlags(64)
                    && checkFlags(2 | 256)) {
                    setState(4);

                    if (checkFlags(131072)) {
                        queueState(10);
                        return;
                    }
                } else if (checkFlags(
                    131072 | 256 | 4)) {
                    setState(10);
                } else if (checkFlags(256)) {
                    if (randomRoll() < 80
                        && !checkFlags(1)) {
                        setState(9);
                    } else {
                        setState(0);
                    }
                } else {
                    stateQueued = true;
                }
                return;
            }
            // Roller kind 15 starts a roll (action 8) unless it is already rolling or in idle
            // mode.
            case 15: {
                if (lastHit != 11
                    && lastHit != 12
                    && behaviour != 2) {
                    setState(8);
                }

                return;
            }
            // Boss 20 makes no choice while in the air.
            case 20: {
                if (checkFlags(128)) {
                    return;
                }

                int aiType = bossPhase;
                // Phase 1 throws. threshold is 4 above half energy and 8 below, so maxEnergy 20
                // with energy 12 gives 4. While its -20 or -21 projectiles are out and it is
                // neither walking nor throwing, it walks. Near a zone edge it walks away from that
                // edge with stateTicks at -stateDuration, for double the time. Otherwise it walks
                // toward the player on a roll below 60 or when the player is far, and away from
                // the player otherwise. In all other cases it throws (19), unless threshold or
                // more are out, when it stands for half a duration.
                if (aiType == 1) {
                    int threshold = energy
                        > (maxEnergy >> 1) ? 4 : 8;
                    int count = stage.countOfKind(-20)
                        + stage.countOfKind(-21);
                    int roll = randomRoll();

                    if (count != 0
                        && aiState != 11
                        && aiState != 12
                        && aiState != 9
                        && aiState != 10
                        && aiState != -1) {
                        if (checkFlags(16384)) {
                            setState(12);
                            stateTicks = -stateDuration;
                            return;
                        }

                        if (checkFlags(32768)) {
                            setState(11);
                            stateTicks = -stateDuration;
                            return;
                        }

                        if (roll < 60
                            || !checkFlags(16)) {
                            setState(checkFlags(
                                4096
                            ) ? 11 : 12);
                            return;
                        }

                        setState(checkFlags(
                            4096
                        ) ? 12 : 11);
                    } else {
                        if (count >= threshold) {
                            setState(0);
                            stateTicks = stateDuration
                                >> 1;
                            return;
                        }

                        setState(19);
                    }
                } else {
                    // Other phases play scripts. A far player gives waitSeq; the player on the
                    // inner side of a zone edge gives frontSeq; a running script continues. Beyond
                    // near range, a posing player gives attackSeq or hopSeq. Otherwise, with even
                    // rolls: pauseSeq 13.5, hopSeq 9, waitSeq 52.5, shortWaitSeq 5 and stopSeq 20
                    // percent.
                    if (!checkFlags(16)) {
                        playSequence(waitSeq);
                        stateTicks = 400;
                        return;
                    }

                    if (checkFlags(24576) || checkFlags(36864)) {
                        playSequence(frontSeq);
                        return;
                    }

                    if (sequence != null) {
                        advanceSequence();
                        return;
                    }

                    if (!checkFlags(1)) {
                        if (checkFlags(512)) {
                            if (randomRoll() < 60) {
                                playSequence(attackSeq);
                            } else {
                                playSequence(hopSeq);
                            }

                            return;
                        }

                        if (randomRoll() < 75) {
                            if (randomRoll() < 30) {
                                if (randomRoll() < 60) {
                                    playSequence(pauseSeq);
                                } else {
                                    playSequence(hopSeq);
                                }
                            } else {
                                playSequence(waitSeq);
                            }
                        } else if (randomRoll() < 20) {
                            playSequence(shortWaitSeq);
                        } else {
                            playSequence(stopSeq);
                        }
                    } else {
                        // In near range without an attack roll and with the player too close, it
                        // waits briefly or stops. Otherwise, with sweetSpot 100, every roll from 0
                        // to 99 picks patrolSeq; in phase 2, rolls of 40 and up pick chaseSeq.
                        boolean canAttack = checkFlags(64);

                        if (!canAttack && checkFlags(4)) {
                            if (randomRoll() < 20) {
                                playSequence(shortWaitSeq);
                                return;
                            }

                            playSequence(stopSeq);
                            return;
                        }

                        int sweetSpot = 100;

                        if (bossPhase == 2) {
                            sweetSpot = 40;
                        }

                        int roll = randomRoll();

                        if (roll < sweetSpot) {
                            playSequence(patrolSeq);
                        } else {
                            playSequence(chaseSeq);
                        }
                    }
                }
                return;
            }
            // Kind 22 keeps navigating; a new path step is set when none is pending or another
            // action is running.
            case 22: {
                if (pathIndex == -1
                    || aiState != 20) {
                    setState(20);
                }

                return;
            }
            // Kind 25 waits while navigating to a target or posing. Mode 4 returns to mode 3 after
            // two passes of its script. In other modes, once the script is past its third entry
            // with the player too close, the pass counts as complete and restarts.
            case 25: {
                if (targetSprite != null
                    && aiState == 20 || moving) {
                    return;
                }

                if (behaviour == 4
                    && sequenceLoops >= 2) {
                    setMode((byte) 3);
                }

                if (sequence == null) {
                    playSequence(walkSeq);
                } else {
                    if (behaviour != 4
                        && sequencePos > 2
                        && checkFlags(4)) {
                        sequenceLoops++;
                        sequencePos = 0;
                    }

                    advanceSequence();
                }
                return;
            }
            // Boss 26 follows boss 20's pattern with its own scripts. It makes no choice in the
            // air, flinches when the player is far, falls back near a zone edge, and continues a
            // running script.
            case 26: {
                if (checkFlags(128)) {
                    return;
                }

                if (!checkFlags(16)) {
                    playSequence(flinchSeq);
                    stateTicks = 400;
                    return;
                }

                if (checkFlags(24576) || checkFlags(36864)) {
                    playSequence(fallSeq);
                    return;
                }

                if (sequence != null) {
                    advanceSequence();
                    return;
                }

                // Beyond near range: retreatSeq in phase 2 on an attack roll, lungeSeq when the
                // player is posing, otherwise hurtSeq 24, flinchSeq 36, rearSeq 24 and landSeq 16
                // percent with even rolls.
                if (!checkFlags(1)) {
                    if (bossPhase == 2
                        && checkFlags(64)) {
                        playSequence(retreatSeq);
                    } else {
                        if (checkFlags(512)) {
                            playSequence(lungeSeq);
                            return;
                        }

                        if (randomRoll() < 60) {
                            if (randomRoll() < 40) {
                                playSequence(hurtSeq);
                            } else {
                                playSequence(flinchSeq);
                            }
                        } else if (randomRoll() < 60) {
                            playSequence(rearSeq);
                        } else {
                            playSequence(landSeq);
                        }
                    }
                } else {
                    // In near range, 516 (bits 512 and 4) gives landSeq for a posing player who is
                    // too close. Otherwise one roll picks by running sums: 0 to 24 spinSeq, 25 to
                    // 44 bashSeq, 45 to 59 swipeSeq, 60 to 74 strikeSeq, 75 to 99 lungeSeq. In
                    // phase 2 the sums give 25 to 29 bash, 30 to 39 swipe, 40 to 49 strike and 50
                    // to 69 lunge, and rolls from 70 start nothing.
                    if (checkFlags(516)) {
                        playSequence(landSeq);
                        return;
                    }

                    int swipeChance = 45;
                    int strikeChance = 15;
                    int lungeChance = 15;
                    int spinChance = 25;

                    if (bossPhase == 2) {
                        swipeChance = 30;
                        strikeChance = 10;
                        lungeChance = 10;
                        spinChance = 20;
                    }

                    int roll = randomRoll();

                    if (roll < swipeChance) {
                        if (roll < 25) {
                            playSequence(spinSeq);
                        } else {
                            playSequence(bashSeq);
                        }
                    } else
                        if (roll < swipeChance + strikeChance) {
                        playSequence(swipeSeq);
                    } else
                        if (roll < swipeChance + strikeChance
                            + lungeChance) {
                        playSequence(strikeSeq);
                    } else if (roll < swipeChance + strikeChance
                        + lungeChance
                        + spinChance) {
                        playSequence(lungeSeq);
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Checks the column under the box centre and the next two in the given direction. Missing
     * floor in the row below the feet, or a solid cell in the foot row itself, counts as blocked.
     */
    private final boolean isBlockedAhead(int facing) {
        int mask = 1 | collisionFlags;
        AnimatedTileMap map = stage.getMap();

        int xCenter = getOriginX() + hitOffsetX + (hitWidth >> 1);
        int yBottom = getOriginY() + hitOffsetY + hitHeight;
        int tileX = AnimatedTileMap.fromFixedTile(xCenter);
        int tileY = AnimatedTileMap.fromFixedTile(yBottom);

        int direction = facing == 2 ? 1 : -1;

        for (int i = 0; i < 3; i++) {
            int ax = tileX + direction * i;
            int ay = tileY + 1;

            if ((map.getCellFlags(ax, ay)
                & mask) == 0) {
                return true;
            }

            if ((map.getCellFlags(ax, ay - 1)
                & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walk requests keep at most one of the two direction bits.
     */
    private final void faceLeft() {
        moveFlags |= 1;
        moveFlags &= ~2;
    }

    private final void faceRight() {
        moveFlags &= ~1;
        moveFlags |= 2;
    }

    private final void clearFacing() {
        moveFlags &= ~3;
    }

    /**
     * Turns toward the player outside poses and stuns, playing the turn animation for the state:
     * 14 or 15 while falling, else 0 or 1.
     */
    private final void turnToPlayer() {
        if (!stunned && !moving) {
            int dir = getDeltaX() < 0 ? 1 : 2;

            if (getFacing() != dir) {
                setFacing((byte) dir);
                playAnim(lastHit == 6 ? (dir == 1 ? 14 : 15) : (dir == 1 ? 0 : 1), false, true);
            }
        }
    }

    /**
     * Finds the nearest active kind-74 sprite by horizontal distance in the bullets array.
     * nearestIndex becomes its position counted among the matching sprites, not among all slots,
     * and -1 when there is none.
     */
    private Enemy findNearestTarget() {
        Enemy[] sprites = stage.getBullets();
        int closestDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        Enemy target = null;
        int index2 = 0;

        for (int i = 0; i < sprites.length; ++i) {
            Enemy sprite = sprites[i];
            if (!sprite.isActive()
                || sprite.getState() != 74) {
                continue;
            }

            int dist = Math.abs(sprite.getOriginX()
                - getOriginX());
            if (dist < closestDist) {
                closestDist = dist;
                target = sprite;
                bestIndex = index2;
            }
            index2++;
        }

        nearestIndex = bestIndex;
        return target;
    }

    /**
     * Returns the neighbour of nearestIndex in direction dir, falling back to the other side, or
     * null when neither exists. With 3 markers and nearestIndex 2, dir 1 falls back to index 1.
     */
    private Enemy findNextTarget(int dir) {
        int count = stage.countOfKind(74);
        int idx = nearestIndex;
        int nextIdx = idx + dir;
        Enemy target = nextIdx >= 0 && nextIdx < count
            ? stage.findSpriteByKind(74, nextIdx)
            : null;

        if (target != null) {
            return target;
        }

        nextIdx = idx - dir;

        if (nextIdx >= 0 && nextIdx < count) {
            return stage.findSpriteByKind(
                74,
                nextIdx
            );
        }

        return null;
    }

    /**
     * Every set bit must hold for true, and an empty mask gives true. Bits 1 to 16 bound
     * |getDeltaX()|: 1 below senseRangeNear, 2 below twice that, 4 below tooCloseRange, 8 below
     * twice that, 16 below senseRangeFar. Bit 64 draws a roll each time it is tested, so adding it
     * changes later random results.
     */
    private boolean checkFlags(int flags) {
        if ((flags & 1) != 0 && Math.abs(getDeltaX()) >= senseRangeNear) {
            return false;
        }

        if ((flags & 2) != 0 && Math.abs(getDeltaX()) >= (senseRangeNear << 1)) {
            return false;
        }

        if ((flags & 4) != 0 && Math.abs(getDeltaX()) >= tooCloseRange) {
            return false;
        }

        if ((flags & 8) != 0 && Math.abs(getDeltaX()) >= (tooCloseRange << 1)) {
            return false;
        }

        if ((flags & 16) != 0 && Math.abs(getDeltaX()) >= senseRangeFar) {
            return false;
        }

        if ((flags & 64) != 0 && randomRoll() > attackChance) {
            return false;
        }

        // 128 means airborne (states 4, 5 or 6); 256 means not airborne.
        if ((flags & 128) != 0
            && lastHit != 4
            && lastHit != 6
            && lastHit != 5) {
            return false;
        }

        if ((flags & 256) != 0) {
            if (lastHit == 4 || lastHit == 6
                || lastHit == 5) {
                return false;
            }
        }

        // 512 means the player is posing; 1024 means the player is in a ground combo pose.
        if ((flags & 512) != 0) {
            Enemy2 p = stage.getPlayer();
            if (!p.moving) {
                return false;
            }
        }

        if ((flags & 1024) != 0) {
            Enemy2 player = stage.getPlayer();
            boolean moving = false;

            if (player.moving && (
                player.lastState == 1
                || player.lastState == 2
            )) {
                moving = true;
            }

            if (!moving) {
                return false;
            }
        }

        // 2048 means vertical box overlap with the player. 4096 fails when getDeltaX() > 0, and
        // 8192 fails when it is < 0.
        if ((flags & 2048) != 0
            && !overlapsVertically(
                stage.getPlayer())) {
            return false;
        }

        if ((flags & 4096) != 0
            && getDeltaX() > 0) {
            return false;
        }

        if ((flags & 8192) != 0
            && getDeltaX() < 0) {
            return false;
        }

        // 16384 and 32768 mean within 40 pixels of the left or right edge of the current step's
        // zone.
        if ((flags & 16384) != 0) {
            AnimatedTileMap m = stage.getMap();
            int idx = stage.getStepIndex();

            if (Math.abs(
                getOriginX() - (m.getEntities()[idx * 10]
                    << 16)) > (40 << 16)) {
                return false;
            }
        }

        if ((flags & 32768) != 0) {
            AnimatedTileMap m = stage.getMap();
            int idx = stage.getStepIndex();

            if (Math.abs(getOriginX()
                - (m.getEntities()[idx * 10
                    + 2] << 16)) > (40 << 16)) {
                return false;
            }
        }

        // 65536 means free ahead; 131072 means free behind.
        if ((flags & 65536) != 0 && isBlockedAhead(
            facing)) {
            return false;
        }

        if ((flags & 131072) != 0) {
            int dir = facing == 1 ? 2 : 1;

            if (isBlockedAhead(dir)) {
                return false;
            }
        }

        // 262144 means the player is not behind the facing.
        if ((flags & 262144) != 0) {
            if (facing == 1
                && getDeltaX() > 0) {
                return false;
            }

            if (facing == 2
                && getDeltaX() < 0) {
                return false;
            }
        }

        // 32 is the air-attack test: getDeltaY() between 0 and attackRange, |getDeltaX()| within
        // twice senseRangeNear, this actor falling (state 6) and not fleeing.
        if ((flags & 32) != 0) {
            int dy = getDeltaY();
            if (dy < 0 || dy > attackRange
                || Math.abs(
                    getDeltaX()) > (senseRangeNear << 1)
                || lastHit != 6
                || fleeing) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ends the current action and makes s the next choice. -1 queues nothing but still sets
     * stateQueued.
     */
    private final void queueState(int s) {
        stateQueued = true;
        leaveState(aiState);
        aiState = -1;
        queuedState = s;
    }

    /**
     * Starts an AI action by turning it into moveFlags requests or a pose. leaveState first undoes
     * the previous action's speed and facing changes.
     */
    private final void setState(int newState) {
        leaveState(aiState);
        stateQueued = false;
        aiState = newState;
        stateTicks = 0;

        switch (newState) {
        case -1:
        case 0: {
            moveFlags = 0;
            return;
        }
        case 1: {
            moveFlags |= 4;
            return;
        }
        // Actions 2, 3 and 7 jump at normal speed: 2 and 7 toward the player, 3 away from it.
        case 2:
        case 3:
        case 7: {
            walkSpeed = frameData[10];
            currentSpeed = airSpeed;
            boolean left = getDeltaX() < 0;
            boolean wide = true;

            if (left && newState == 3) {
                wide = false;
            } else if (!left && newState != 3) {
                wide = false;
            }

            int newKind;

            if (wide) {
                newKind = 1;
                faceLeft();
            } else {
                newKind = 2;
                faceRight();
            }

            setFacing((byte) newKind);
            moveFlags |= 8;
            return;
        }
        // Actions 4 and 5 ask for the ground or low attack, toward the player when facesPlayer is
        // set, otherwise along the facing.
        case 4: {
            clearFacing();

            if (facesPlayer) {
                setPose(getDeltaX() < 0 ? 1 : 2);
                return;
            }

            setPose(facing == 1 ? 1 : 2);
            return;
        }
        case 5: {
            clearFacing();

            if (facesPlayer) {
                setPose(getDeltaX() < 0 ? 3 : 4);
                return;
            }

            setPose(facing == 1 ? 3 : 4);
            return;
        }
        // Action 8 faces the player and starts the roll wind-up.
        case 8: {
            setFacing(getDeltaX() < 0 ? (byte) 1 : (byte) 2);
            enterState(11);
            return;
        }
        // Actions 9 to 12 are carried out by the per-action upkeep in update.
        case 9:
        case 10:
        case 11:
        case 12: {
            return;
        }
        // Action 13 jumps toward the player at three times walk speed and 14 jumps away at twice;
        // both use a quarter of the launch speed.
        case 13:
        case 14: {
            if (newState == 13) {
                currentSpeed = frameData[10] * 3;
            } else {
                currentSpeed = frameData[10] << 1;
            }

            verticalSpeed = frameData[12] >> 2;
            boolean left = getDeltaX() < 0;
            boolean wide = true;

            if (left && newState == 14) {
                wide = false;
            } else if (!left && newState != 14) {
                wide = false;
            }

            int newKind;

            if (wide) {
                newKind = 1;
                faceLeft();
            } else {
                newKind = 2;
                faceRight();
            }

            setFacing((byte) newKind);
            moveFlags |= 8;
            return;
        }
        // Action 15 turns to the player and asks for state 18 through bit 32.
        case 15: {
            turnToPlayer();
            moveFlags |= 32;
            return;
        }
        case 16: {
            return;
        }
        // Action 17 jumps straight up, since the walk bits are cleared.
        case 17: {
            clearFacing();
            moveFlags |= 8;
            return;
        }
        // Action 18 charges toward the player at four times walk speed, with the airborne pose 5
        // or 6.
        case 18: {
            currentSpeed = frameData[10] << 2;
            boolean left = getDeltaX() < 0;
            int newKind;
            int glyph;

            if (left) {
                newKind = 1;
                faceLeft();
                glyph = 5;
            } else {
                newKind = 2;
                faceRight();
                glyph = 6;
            }

            setFacing((byte) newKind);
            setPose(glyph);
            return;
        }
        // Action 19 throws toward the player.
        case 19: {
            moveFlags = 0;
            setPose(getDeltaX() < 0 ? 11 : 12);
            return;
        }
        // Action 20 picks the navigation goal. Kind 25 in mode 3 targets kind 24, otherwise kind
        // 23. With no previous target, or one of kind 24, a kind-23 target is drawn at random
        // until one exists. Otherwise indices are tried from the next one, wrapping, skipping
        // kind-24 markers within 45 pixels of the player. A pick over 40 pixels away vertically
        // but within 12 horizontally is replaced by marker 0.
        case 20: {
            if (state == 25) {
                int dextr = behaviour == 3 ? 24 : 23;
                boolean goalTarget = behaviour == 3;
                boolean fallOffIdle = dextr == 23
                    && (previousTarget == null
                        || previousTarget
                            .getState() == 24);
                int total = stage.countOfKind(dextr);
                Enemy target = null;
                int index = targetIndex;

                if (fallOffIdle) {
                    while (target == null) {
                        int mapW = MonkeyGameCanvas.getInstance()
                            .randomInt(
                                0, total - 1
                            );
                        index = mapW;
                        target = stage.findSpriteByKind(
                            dextr,
                            index
                        );
                    }
                } else {
                    do {
                        if (++index >= total) {
                            index = 0;
                        }

                        target = stage.findSpriteByKind(
                            dextr,
                            index
                        );
                    } while (target == null
                        || goalTarget
                            && Math.abs(
                                target
                                    .getOriginX()
                                    - stage.getPlayer()
                                        .getOriginX()) < 45 << 16);

                    if (Math.abs(
                        target.getOriginY()
                            - getOriginY()) > 40 << 16
                        && Math.abs(target
                            .getOriginX()
                            - getOriginX()) < 12 << 16) {
                        target = stage.findSpriteByKind(
                            dextr,
                            0
                        );
                    }
                }

                targetSprite = target;
                targetIndex = index;
                return;
            }

            // Path kinds reset() without a path; otherwise they aim at the pair after the last one
            // reached, and reset() once past the end.
            if (path == -1) {
                reset();
                return;
            }

            int count = stage.getMap().getPairCount(
                path
            );
            int idx = targetIndex + 1;

            if (idx >= 0 && idx < count) {
                pathIndex = idx;
                break;
            }

            reset();
            return;
        }
        default:
            break;
        }
    }

    /**
     * Undoes what an action changed: the low-stance bit for 1; speed, launch speed and walk bits
     * for jumps and the charge; launch speed for navigation.
     */
    private final void leaveState(int state) {
        switch (state) {
        case 1: {
            moveFlags &= ~4;
            return;
        }
        case 13:
        case 14:
        case 16:
        case 17:
        case 18: {
            verticalSpeed = frameData[12];
            currentSpeed = airSpeed;
            clearFacing();
            return;
        }
        case 20: {
            verticalSpeed = frameData[12];
            break;
        }
        default:
            break;
        }
    }

    /**
     * Starts a script at its first entry and applies that entry at once.
     */
    private final void playSequence(byte[] seq) {
        sequence = seq;
        sequencePos = 0;
        sequenceLoops = 0;
        advanceSequence();
    }

    /**
     * Applies the next entry. At the end of the script, ordinary kinds loop and reset the fan
     * count; phased bosses drop the script so the next chooseAction builds a new one. The last
     * entry is still applied by setState below, which clears the stateQueued that queueState just
     * set.
     */
    private final void advanceSequence() {
        byte nextState = sequence[sequencePos];
        sequencePos++;

        if (sequencePos == sequence.length) {
            if (!Actor.isPhasedBoss(state)) {
                sequenceLoops++;
                sequencePos = 0;
                turnCount = 0;
            } else {
                queueState(-1);
                sequence = null;
                sequencePos = 0;
                sequenceLoops = 0;
            }
        }

        setState(nextState);
    }

    /**
     * Maps player keys to poses and request bits. Input is ignored for the first 200 of a pose,
     * while a pose is pending, while stunned, and in states 3 and 21. The attack keys pick the low
     * (3/4), ground (1/2) or airborne (5/6) pose by stance and facing. Keys 128 and 512 attack to
     * a fixed side. Jump and low-stance keys count only outside poses on the ground.
     */
    public final void handleInput(int keys) {
        boolean allowInput = !(animTicks <= 200
            && moving);

        if (allowInput && pendingState == 0 && !stunned
            && lastHit != 3
            && lastHit != 21) {
            if ((keys & (0x1000 | 32)) != 0) {
                MonkeyGameCanvas.clearKeyFlags(
                    4096 | 32
                );

                if ((moveFlags & 4) != 0) {
                    if (facing == 1) {
                        setPose(3);
                    } else {
                        setPose(4);
                    }
                } else if (lastHit != 4
                    && lastHit != 6) {
                    if (facing == 1) {
                        setPose(1);
                    } else {
                        setPose(2);
                    }
                } else if (facing == 1) {
                    setPose(5);
                } else {
                    setPose(6);
                }
            } else if ((keys & 128) != 0) {
                MonkeyGameCanvas.clearKeyFlags(128);

                if (lastHit != 4
                    && lastHit != 6) {
                    setPose(3);
                } else {
                    setPose(5);
                }
            } else if ((keys & 512) != 0) {
                MonkeyGameCanvas.clearKeyFlags(512);

                if (lastHit != 4
                    && lastHit != 6) {
                    setPose(4);
                } else {
                    setPose(6);
                }
            } else if (!moving
                && lastHit != 4
                && lastHit != 6
                && lastHit != 13
                && lastHit != 14
                && lastHit != 15) {
                if ((keys & (0x2000 | 8
                    | 4 | 2)) != 0) {
                    // Clears the jump key flags, so a held key jumps once.
                    MonkeyGameCanvas
                        .clearKeyFlags(
                            0x2000 | 4
                        );

                    moveFlags |= 8;
                    moveFlags &= ~4;
                } else if ((keys & (0x4000
                    | 256)) != 0) {
                    moveFlags |= 4;
                }
            }
        }

        // Direction bits change only when idle or airborne; during a ground pose they keep their
        // last value. Left and right each set or clear their own bit, so both can be set, and the
        // walk step in update checks the left bit first.
        boolean allow = !(!moving
            && pendingState == 0);
        boolean onLadder = lastHit == 4
            || lastHit == 6;

        if (allow && !onLadder) {
            return;
        }

        if ((keys & (32768 | 16 | 2)) != 0) {
            moveFlags |= 1;
            moveFlags &= ~4;
        } else {
            moveFlags &= ~1;
        }

        if ((keys & (65536 | 64 | 8)) != 0) {
            moveFlags |= 2;
            moveFlags &= ~4;
        } else {
            moveFlags &= ~2;
        }
    }

    /**
     * Draws the sprite and its overlay layout at the screen position, skipping both during the
     * hidden part of the blink.
     */
    public final void drawOverlay(Graphics g) {
        boolean visible = blinkPhase < 120;
        if (visible) {
            GameScreen screen = stage;
            MapData map = MonkeyGameCanvas.getInstance()
                .getTileSet();

            int sx = screen.getScreenOffsetX()
                + GameScreen.toScreenX(originX);
            int sy = screen.getScreenOffsetY()
                + GameScreen.toScreenY(originY);

            cell.draw(g, sx, sy);

            if (overlayLayout != -1) {
                map.drawLayout(
                    g,
                    overlayLayout,
                    cell.frame,
                    sx,
                    sy
                );
            }
        }
    }

    /**
     * Draws the shadow ellipse on the ground under the actor. The scan walks down from the tile at
     * the box bottom to the first cell with flag 1 or 4, giving up past the last row; tileX then
     * holds that row's top Y in 16.16.
     */
    public final void draw(Graphics g) {
        boolean visible = blinkPhase < 120
            && lastHit != 13 && lastHit != 14
            && lastHit != 15;
        if (visible) {
            GameScreen screen = stage;
            MapData map = MonkeyGameCanvas.getInstance()
                .getTileSet();

            AnimatedTileMap tileMap = screen.getMap();
            int footY = originY + hitOffsetY
                + hitHeight;
            int x = originX;

            int tileX = 0;
            int tx = originX >> 16 >> 4;
            int ty = footY >> 16 >> 4;
            boolean found = false;

            // searches downwards for the ground below the feet
            while (!found) {
                if ((tileMap.getCellFlags(tx, ty) & (1 | 4)) != 0) {
                    found = true;
                    tileX = ty << 4 << 16;
                    continue;
                }

                ty++;

                if (ty > tileMap.getRows()) {
                    break;
                }
            }

            if (found) {
                int drawRx,
                    drawRy;
                // distance is the height above that ground. Under 64 pixels, the radii shrink by
                // distance/2 times FrameTable.shadowShrink; from 64 they are halved, and from 95
                // pixels no shadow is drawn. At distance 0 the full radii are used.
                int distance = tileX - footY;

                if (distance < (64 << 16)) {
                    int scale = (1 << 16)
                        - FixedMath.mul(
                            distance >> 1,
                            FrameTable.shadowShrink
                        );
                    drawRx = FixedMath.mul(
                        shadowRadiusX,
                        scale
                    );
                    drawRy = FixedMath.mul(
                        shadowRadiusY,
                        scale
                    );
                } else {
                    drawRx = shadowRadiusX >> 1;
                    drawRy = shadowRadiusY >> 1;
                }

                if (distance < (95 << 16)) {
                    int cx = screen
                        .getScreenOffsetX()
                        + GameScreen.toScreenX(x);
                    int cy = screen
                        .getScreenOffsetY()
                        + GameScreen.toScreenY(tileX);

                    map.setPaletteColor(
                        g,
                        19
                    );
                    // fillArc takes a bounding box, so half the width and height are subtracted to
                    // centre the ellipse on the shadow point.
                    g.fillArc(
                        cx + shadowX
                            - (drawRx >> 1),
                        cy + shadowY
                            - (drawRy >> 1),
                        drawRx,
                        drawRy,
                        0,
                        360
                    );
                }
            }
        }
    }

    /**
     * Enters a movement state: plays its animation and sets its timers or arc origin. It then
     * loads the standing box, or the low box for states 1 and 12, records the state in lastHit and
     * restarts spare. For standing, low stance and falling, the animation is skipped while posing
     * or stunned, so it does not override the pose or hit animation.
     */
    private void enterState(int type) {
        boolean defaultFacing = !moving && !stunned;

        switch (type) {
        // Standing: the facing, or the player's side with facesPlayer, picks animation 0 or 1;
        // idle mode uses 40 or 41 without looping. Speed and the push flag are cleared.
        case 0: {
            lastGroundY = originY;

            if (defaultFacing) {
                boolean flipH = facing == 1;

                if (facesPlayer) {
                    flipH = getDeltaX() < 0;
                }

                if (behaviour == 2) {
                    playAnim(flipH ? 40 : 41, false, false);
                } else {
                    playAnim(flipH ? 0 : 1, false, true);
                }

                fleeing = false;
                hasPushed = false;
                velocityX = 0;
            }

            break;
        }
        case 1: {
            if (defaultFacing) {
                playAnim(facing == 1 ? 2 : 3, false, true);
            }
            break;
        }
        // Walking: 4 or 5, or 6 or 7 when facesPlayer is set and the player is on the side
        // opposite the facing. It also ends any pose.
        case 2: {
            int anim = facing == 1 ? 4 : 5;

            if (facesPlayer) {
                boolean left = getDeltaX() < 0;

                if (facing == 2 && left) {
                    anim = 6;
                } else if (facing == 1 && !left) {
                    anim = 7;
                }
            }

            playAnim(anim, false, true);
            moving = false;
            fleeing = false;
            hasPushed = false;
            velocityX = 0;
            break;
        }
        case 3: {
            playAnim(facing == 1 ? 8 : 9, true, false);
            break;
        }
        // Jump: the arc starts at the current origin.
        case 4: {
            int anim = facing == 1 ? 10 : 11;

            if (facesPlayer) {
                boolean left = getDeltaX() < 0;

                if (facing == 2 && left) {
                    anim = 12;
                } else if (facing == 1 && !left) {
                    anim = 13;
                }
            }

            playAnim(anim, true, false);
            lastGroundY = originY;
            restY = originY;
            break;
        }
        // Bounce: new arc origin. lastGroundY moves only when not coming from a jump or a fall.
        case 5: {
            restY = originY;

            if (lastHit != 4
                && lastHit != 6) {
                lastGroundY = originY;
            }

            break;
        }
        // Fall: the arc restarts here. The fall animation is skipped during a pose or stun unless
        // coming from a bounce.
        case 6: {
            restY = originY;

            if (lastHit != 5 && !defaultFacing) {
                break;
            }

            boolean flipH = facing == 1;

            if (facesPlayer) {
                flipH = getDeltaX() < 0;
            }

            playAnim(flipH ? 14 : 15, true, true);
            break;
        }
        // Landing clears the jump key flags, the speed and the walk requests.
        case 7: {
            MonkeyGameCanvas.clearKeyFlags(8192 | 8 | 4 | 2);
            boolean flipH = facing == 1;

            if (facesPlayer) {
                flipH = getDeltaX() < 0;
            }

            playAnim(flipH ? 16 : 17, true, false);
            fleeing = false;
            hasPushed = false;
            velocityX = 0;
            moveFlags &= ~3;
            break;
        }
        // Dying starts the rising part of the death arc.
        case 8: {
            playAnim(facing == 1 ? 36 : 37, true, false);
            fallState = 4;
            restY = originY;
            fallTicks = 0;
            break;
        }
        case 9: {
            if (hasFlag(256)) {
                stage.setBoss(null, 0);
                stage.setBossFight(false);
            }

            playAnim(facing == 1 ? 38 : 39, true, false);
            break;
        }
        // Roll wind-up and roll. The roll sets moving, so the AI and input wait for it as for a
        // pose.
        case 11: {
            moveFlags = 0;
            hitCooldown = 1320;
            velocityX = 0;
            playAnim(facing == 1 ? 18 : 19, true, true);
            break;
        }
        case 12: {
            hitCooldown = 1800;
            actedThisTick = false;
            moving = true;
            int type2;

            if (facing == 1) {
                type2 = 24;
                velocityX = -FrameTable.rollSpeed;
            } else {
                type2 = 25;
                velocityX = FrameTable.rollSpeed;
            }

            playAnim(type2, true, true);
            break;
        }
        case 13: {
            playAnim(facing == 1 ? 42 : 43, true, false);
            break;
        }
        // Attached states choose sequences by kind: -2 has its own pair, and all other kinds share
        // 252 and 253.
        case 14: {
            int anim = state == -2 ? (facing == 1 ? 190 : 189) : (facing == 1 ? 252 : 253);
            cell.play(anim, true, false);
            break;
        }
        case 15: {
            int anim = state == -2 ? (facing == 1 ? 192 : 191) : (facing == 1 ? 252 : 253);
            cell.play(anim, true, false);
            break;
        }
        // Needs currentTarget to be set; faces it and ends fleeing.
        case 16: {
            if (currentTarget.getOriginX() < getOriginX()) {
                setFacing((byte) 1);
            } else {
                setFacing((byte) 2);
            }

            cell.play(facing == 1 ? 226 : 227, true, false);
            fleeing = false;
            break;
        }
        case 17:
        case 18: {
            actedThisTick = false;
            break;
        }
        case 19: {
            cell.play(facing == 1 ? 141 : 142, true, false);
            velocityX = facing == 1
                ? (-FrameTable.rollSpeed)
                : FrameTable.rollSpeed;
            break;
        }
        case 20: {
            cell.play(facing == 1 ? 141 : 142, true, false);
            velocityX = 0;
            break;
        }
        case 21: {
            playAnim(facing == 1 ? 46 : 47, true, false);
            restY = originY;
            break;
        }
        default:
            break;
        }

        // Hit box by state: states 1 and 12 use entries 22 and 23, the others 19 and 21.
        if (type != 1 && type != 12) {
            hitOffsetY = frameData[19];
            hitHeight = frameData[21];
        } else {
            hitOffsetY = frameData[22];
            hitHeight = frameData[23];
        }

        boxY = hitOffsetY >> 16;
        boxHeight = hitHeight >> 16;
        lastHit = type;
        spare = 0;
    }

    /**
     * Leaves a hold into walking if a direction is held and the actor is not stunned, otherwise
     * into landing.
     */
    public final void releaseHold() {
        if (!stunned
            && (moveFlags & 3) != 0) {
            enterState(2);
        } else {
            enterState(7);
        }
    }

    /**
     * Attaches to e at its origin: state 14 for an e of kind 89 or 90, otherwise 15. Pending
     * requests are dropped.
     */
    public final void attachTo(Enemy e) {
        int state = e.getState();

        enterState(state != 90
            && state != 89 ? 15 : 14);

        setOriginX(e.getOriginX());
        setOriginY(e.getOriginY());

        moveFlags = 0;
    }

    /**
     * Ends the pose and the stun before standing, so enterState(0) plays the standing animation.
     */
    public final void resetAll() {
        lastState = 0;
        moving = false;
        stunned = false;
        enterState(0);
    }

    /**
     * Plays animSeqs[index]. The overlay follows the index unless the actor is powered up, in
     * which case the current overlay stays.
     */
    private final void playAnim(int index, boolean restart, boolean loop) {
        cell.play(animSeqs[index], restart, loop);

        if (!poweredUp) {
            if (overlayAnims == null) {
                overlayLayout = -1;
            } else {
                overlayLayout = overlayAnims[index];
            }
        }
    }

    /**
     * The low box for poses 3 and 4 is loaded now, before update applies the pose, so the stance
     * changes on this tick.
     */
    private void setPose(int type) {
        pendingState = (byte) type;

        if (pendingState != 3
            && pendingState != 4) {
            hitOffsetY = frameData[19];
            hitHeight = frameData[21];
        } else {
            hitOffsetY = frameData[22];
            hitHeight = frameData[23];
        }

        boxY = hitOffsetY >> 16;
        boxHeight = hitHeight >> 16;
    }

    /**
     * Records a landed hit for the current pose and returns the combo step that landed, or -1 when
     * it ends a roll. On the first hit of a pose, a first strike returns 0 without advancing;
     * later steps return 1 or 2 and advance, with 2 wrapping to 0. A strike slide rebounds at a
     * quarter of its speed, so 4096 becomes -1024.
     */
    public final int onHitLanded() {
        int a = attackStep;
        boolean b = actedThisTick;

        if (!b) {
            actedThisTick = true;
            if (!waitingFlag) {
                attackStep = (attackStep + 1) % 3;
            } else {
                a--;
                waitingFlag = false;
            }
        }

        if (isStrikeSliding()) {
            velocityX = -(velocityX >> 2);
        }

        if (lastHit == 12) {
            stunned = false;
            moving = false;
            enterState(0);
            return -1;
        }

        return a;
    }

    /**
     * Starts 200 of push-back.
     */
    public final void startPushBack() {
        pushBackTicks = 200;
    }

    /**
     * Jump, bounce and fall count as airborne.
     */
    public final boolean isAirborne() {
        if (lastHit == 4
            || lastHit == 6
            || lastHit == 5) {
            return true;
        }

        return false;
    }

    /**
     * True from the start of the dead state 9, even while its animation plays.
     */
    public final boolean isDone() {
        if (lastHit == 9) {
            return true;
        }

        return false;
    }

    /**
     * True once the actor is disabled after state 9, or for a boss in state 10.
     */
    public final boolean isDead() {
        if (lastHit == 9 && !enabled
            || lastHit == 10) {
            return true;
        }

        return false;
    }

    public final boolean isDying() {
        if (lastHit == 8) {
            return true;
        }

        return false;
    }

    /**
     * True while jumping, or while falling and still above the last standing height.
     */
    public final boolean isFalling() {
        if (lastHit == 4) {
            return true;
        }

        if (lastHit == 6 && originY < lastGroundY) {
            return true;
        }

        return false;
    }

    public final boolean isCrouching() {
        if (lastHit == 1) {
            return true;
        }

        return false;
    }

    /**
     * Refuses hits while dying, dead, invulnerable, rolling or charging, or when hurtMask shares
     * no bit with mask.
     */
    public final boolean acceptsHit(int mask) {
        if (isDying() || isDone() || invulnerable
            || (hurtMask & mask) == 0
            || lastHit == 12
            || lastHit == 18) {
            return false;
        }

        return true;
    }

    /**
     * Applies damage from source. Actors without flag 0x4000, and flagged ones that are neither
     * posing nor winding up a roll, are stunned and lose their pose. Flagged ones mid-pose keep it
     * (ladder stays true) and skip the hit animation and the turn.
     */
    public final void onCollide(int damage, Actor source) {
        attackTicks = 0;
        pendingFlag = 0;
        boolean ladder = false;

        if (!moving && lastHit != 11
            || !hasFlag(16384)) {
            stunned = true;
            lastState = 0;
            moving = false;
        } else {
            ladder = true;
        }

        // A jump wind-up drops back to standing. Air and charge states bounce away from the source
        // at 1 << 12.
        switch (lastHit) {
        case 3: {
            enterState(0);
            break;
        }
        case 4:
        case 6:
        case 18: {
            velocityX = originX - source.getOriginX() > 0 ? (1 << 12) : -(1 << 12);
            enterState(5);
            break;
        }
        default:
            break;
        }

        // Computer-controlled actors may dodge hits from character kinds: 1000 of invulnerability
        // and a short stun. Boss 20 then plays dodgeSeq, and other kinds except 25 queue the away
        // jump 14.
        if (!playerControlled) {
            if (randomRoll() < dodgeChance
                && Actor.isCharacterKind(
                    source.getState())) {
                invulnerable = true;
                invulnerableTicks = 1000;
                stunTimer = 100;

                if (state == 20) {
                    playSequence(dodgeSeq);
                } else if (state != 25) {
                    queueState(14);
                }
            }
        }

        int side;

        // Sources with flag 8 give their position through timers[4].
        if (source.hasFlag(8)) {
            Enemy shell = (Enemy) source;
            side = shell.timers[4];
        } else {
            side = source.getOriginX();
        }

        if (!ladder || lastHit == 19) {
            setFacing(
                side < getOriginX() ? (byte) 1 : (byte) 2
            );
        }

        // Damage that reaches the energy kills: energy 3 and damage 3 leave 0 and start dying.
        if (energy <= damage) {
            energy = 0;
            enterState(8);
        } else {
            energy -= damage;

            if (!ladder) {
                int anim;

                // Hit animation 34 or 35 in the low stance, 32 or 33 otherwise; the player also
                // gets 1000 of blinking invulnerability.
                if ((moveFlags & 4) != 0) {
                    anim = facing == 1 ? 34 : 35;
                } else {
                    anim = facing == 1 ? 32 : 33;
                }

                playAnim(anim, true, false);
            }

            if (damage > 0 && stage.getPlayer() == this) {
                startInvulnerable(1000);
            }
        }

        // A phased boss at 0 energy before its last phase advances the stage's boss phase instead
        // of reacting, as long as the player has energy left.
        if (!playerControlled) {
            boolean enemyDead = Actor.isPhasedBoss(state)
                && energy == 0;

            if (enemyDead && bossPhase != 2
                && stage.getPlayer().getEnergy()
                    > 0) {
                stage.nextBossPhase();
                return;
            }

            // Flagged kinds leave patrol or idle when hit. A hit during action 4 or 5 requeues the
            // ground attack for kind 6 and the low attack for kind 12. A hit during a roll turns
            // into the slide 19.
            if (hasFlag(16384)) {
                if (behaviour == 1 || behaviour == 2) {
                    setMode((byte) 0);
                }

                if (aiState == 4
                    || aiState == 5) {
                    switch (state) {
                    case 6: {
                        queueState(4);
                        return;
                    }
                    case 12: {
                        queueState(5);
                        break;
                    }
                    default:
                        break;
                    }
                    return;
                }

                if (lastHit == 12) {
                    enterState(19);
                    return;
                }
            } else if (state == 25
                && lastHit != 10) {
                // Kind 25 in mode 3 switches to mode 4 and plays turnSeq. In other modes, a hit
                // outside navigation restarts walkSeq.
                if (behaviour == 3) {
                    setMode((byte) 4);
                    previousTarget = null;
                    playSequence(turnSeq);
                    return;
                }

                if (aiState != 20) {
                    playSequence(walkSeq);
                    return;
                }
            }
        } else {
            // A hit on the player makes the device vibrate.
            MonkeyGameCanvas canvas = MonkeyGameCanvas.getInstance();
            canvas.vibrate(500);
        }
    }

    /**
     * Converts other's box to pixels and tests it with overlapsBox.
     */
    public final boolean hitsSprite(Actor other) {
        int x = other.getOriginX();
        int y = other.getOriginY();
        x >>= 16;
        y >>= 16;

        x += other.getBoxX();
        y += other.getBoxY();

        int w = other.getBoxWidth();
        int h = other.getBoxHeight();

        return overlapsBox(x, y, w, h);
    }

    /**
     * Inclusive test in 16.16: boxes that only touch count as overlapping.
     */
    public final boolean overlapsHorizontally(Enemy2 other) {
        int ax = hitOffsetX + originX;
        int bx = ax + hitWidth;

        int ox = other.hitOffsetX + other.originX;
        int rx = ox + other.hitWidth;

        if (bx >= ox && ax <= rx) {
            return true;
        }

        return false;
    }

    /**
     * Vertical counterpart of overlapsHorizontally, also inclusive.
     */
    private boolean overlapsVertically(Enemy2 other) {
        int ay = hitOffsetY + originY;
        int by = ay + hitHeight;

        int oy = other.hitOffsetY
            + other.originY;
        int ry = oy + other.hitHeight;

        if (by >= oy && ay <= ry) {
            return true;
        }

        return false;
    }

    /**
     * The same inclusive test against an Actor's pixel box, shifted to 16.16.
     */
    public final boolean overlapsSprite(Actor other) {
        int ax = hitOffsetX + originX;
        int bx = ax + hitWidth;

        int ox = (other.getBoxX() << 16)
            + other.getOriginX();

        int rx = ox + (other.getBoxWidth() << 16);

        if (bx >= ox && ax <= rx) {
            return true;
        }

        return false;
    }

    public final boolean overlapsSpriteVertical(Actor other) {
        int ay = hitOffsetY + originY;
        int by = ay + hitHeight;

        int oy = (other.getBoxY() << 16)
            + other.getOriginY();

        int ry = oy + (other.getBoxHeight() << 16);

        if (by >= oy && ay <= ry) {
            return true;
        }

        return false;
    }

    /**
     * Pixel-space overlap with inclusive edges. For this box at x 100 and 16 pixels wide, a box 10
     * pixels wide overlaps from x 90 to 116.
     */
    public final boolean overlapsBox(
        int x,
        int y,
        int w,
        int h
    ) {
        int aox = getOriginX() >> 16;
        int aoy = getOriginY() >> 16;

        int aoffx = hitOffsetX >> 16;
        int aoffy = hitOffsetY >> 16;

        int aw = hitWidth >> 16;
        int ah = hitHeight >> 16;

        if (x - (aox + aoffx) < -w) {
            return false;
        }

        if (x - (aox + aoffx) > aw) {
            return false;
        }

        if (y - (aoy + aoffy) < -h) {
            return false;
        }

        if (y - (aoy + aoffy) > ah) {
            return false;
        }

        return true;
    }

    /**
     * Adds one point, capped at maxEnergy.
     */
    public final void addHealth() {
        energy++;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * Sets energy, clamped to the range 0 to maxEnergy.
     */
    public final void setHealth(int hp) {
        energy = hp;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
        if (energy < 0) {
            energy = 0;
        }
    }

    public final void fillHealth() {
        energy = maxEnergy;
    }

    /**
     * Percent roll from the engine's randomInt(0, 99).
     */
    private final int randomRoll() {
        return stage.engine.randomInt(0, 99);
    }

    public final void startPowerUp() {
        powerUpTicks = 0;
        poweredUp = true;
    }

    public final boolean isPoweredUp() {
        return poweredUp;
    }

    /**
     * 1 normally; when powered up, 3, or 2 for boss 20.
     */
    private int swingDamage() {
        if (poweredUp) {
            if (state == 20) {
                return 2;
            }

            return 3;
        }

        return 1;
    }

    /**
     * Clamps downward moves to FrameTable.maxStep. An upward move larger than that is split into
     * two halves, and the second is skipped if the first changed the movement state, as a ceiling
     * does. The halves come from an arithmetic shift, so -5 moves -3 twice.
     */
    private final void moveByStep(int delta, boolean playerControlled) {
        if (delta > FrameTable.maxStep) {
            delta = FrameTable.maxStep;
        }

        if (Math.abs(delta) > FrameTable.maxStep) {
            int half = delta >> 1;
            int savedState = lastHit;

            moveLinear(half, playerControlled);
            if (savedState == lastHit) {
                moveLinear(half, playerControlled);
            }
            return;
        }
        moveLinear(delta, playerControlled);
    }
}
