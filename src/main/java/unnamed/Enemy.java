/*
 * Runs one game actor whose behaviour is chosen by an integer kind. setKind stores the kind in
 * state and sets up flags, animation, bounds, velocities and the timers array, then enters a
 * starting state through changeState. Each update advances the animations and the elapsed counter
 * spare, then takes one of four paths chosen by flag bits: a swinging weight (bit 8), a phased
 * timed trap (bit 8192), a spawner (bit 128), or a switch on the kind for everything else.
 * changeState records the current state in lastHit and zeroes spare, which every motion formula
 * reads, so a state change restarts arcs and timers. onCollide, onHitLanded and acceptsHit feed
 * collisions back into changeState, and draw and drawOverlay render a shadow, the animation, an
 * optional overlay and, for swings, a chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor implements TileTable
{
	/**
	 * Holds per-kind values. Swings keep amplitude, radius, speed, period and the weight's x and y
	 * here. Timed traps keep elapsed time, the lengths of phases 1, 2 and 3, a cycle count and the
	 * current phase. Spawners keep elapsed time, the kind to spawn, the spawns left, the interval,
	 * a trigger distance and a spawned count.
	 */
	int[] timers = new int[6];
	/**
	 * Only spawners read this; when it is false, a new spawn waits while the last spawned target
	 * is still active.
	 */
	private boolean aggressive;
	/**
	 * Holds the last actor a spawner produced; kinds 89–91 move this actor along with them while
	 * it is active.
	 */
	private Actor target;
	/**
	 * Holds animation codes for phased traps: 0 idle, 1 cycle start, 2 phase-1 loop, 3 phase-2
	 * start, 4 phase-2 loop (also the source of the bounds), 5 phase 3.
	 */
	private short[] frames;
	/**
	 * Guards one-shot damage: it is set when a blow lands and cleared when a timed trap enters
	 * phase 2.
	 */
	private boolean hit;
	/**
	 * Holds the fixed-point y where the current arc or fall began; kinds 80–85 reuse it as their x
	 * anchor.
	 */
	private int anchorY;
	/**
	 * Holds the y where kind 75 stops falling, found once in setKind by a downward sweep.
	 */
	private int stopY;
	/**
	 * Holds the patrol span in 16.16 fixed point: 64, 96 or 128 pixels.
	 */
	private int patrolRange;
	/**
	 * Holds the fixed-point y past which kinds 89–91 unlink themselves and finish.
	 */
	private int fallLimitY;
	/**
	 * Holds a second animation drawn at the same origin; only kinds 76–79 create one, and
	 * changeState(5) drops it.
	 */
	private AnimationPlayer child;


	/**
	 * The actor has no kind yet; setKind must be called before update or draw.
	 */
	public Enemy(MapData image)
	{
		super(image);
	}

	/**
	 * Reconfigures this actor for kind k. bounds collects x, y, width and height for setBounds,
	 * aBoolean the flag word and l the starting state. An unknown kind calls reset and returns
	 * before flags, bounds or state are written. child, hit and timers[4] are cleared first; any
	 * other field keeps its old value unless the chosen case sets it.
	 */
	public final void setKind(int k)
	{
		MonkeyGameCanvas canvas = MonkeyGameCanvas.getInstance();
		MapData image2 = canvas.getTileSet();
		child = null;
		state = (short)k;
		active = true;
		super.enabled = true;
		hit = false;
		timers[4] = 0;
		int[] bounds = new int[4];
		int aBoolean = 0;
		int sequence = 0;
		int l = 0;
		switch(k)
		{
		case -28:
		{
			// Drifts at a small random velocity from a random frame of the looping sequence 8.
			aBoolean = 131072;
			cell.play(8, true, true);
			int last = cell.getFrameCount() - 1;
			cell.frame = canvas.randomInt(0, last);
			super.velX = canvas.randomInt(-400, 400);
			velY = canvas.randomInt(800, 2000);
			break;
		}

		case -27:
		case -26:
		case -25:
		case -24:
		case -23:
		{
			aBoolean = 131104;
			short[] codes;
			switch(k)
			{
			case -27:
				codes = TileTable.bombDebris;
				break;
			case -26:
				codes = TileTable.crateDebris;
				break;
			case -25:
				codes = TileTable.potDebris;
				break;
			default:
				codes = TileTable.blockDebris;
				break;
			}
			// Picks one random layout from the kind's debris table and takes the bounds from it.
			short code = codes[canvas.randomInt(0, codes.length - 1)];
			cell.play(code, true, true);
			fillBounds(image2, code, 0, bounds);
			super.velX = canvas.randomInt(-10000, 10000);
			velY = -canvas.randomInt(0, 13000);
			// For -24, the upward speed becomes a slow downward one (a draw of 9000 gives velY
			// -9000, then 3000). x speed drops tenfold, and the start is scattered by about ±24 px
			// horizontally and ±12 px vertically.
			if(k == -24)
			{
				velY /= -3;
				super.velX /= 10;
				originX += canvas.randomInt(-1600000, 1600000);
				originY += canvas.randomInt(-800000, 800000);
			}
			else
			{
				// The other debris kinds are thrown harder, so velY ends between -13000 and
				// -26000.
				velY -= 13000;
			}
			if(k == -27)
			{
				// -27 quadruples x speed, doubles y speed and expires once spare passes a random
				// 300–1000 held in timers[3].
				super.velX <<= 2;
				velY <<= 1;
				timers[3] = canvas.randomInt(300, 1000);
			}
			break;
		}

		case -21:
		case -20:
			// Starts in state 2, arcing up at velY -10240 with x speed ±3072. timers[0] is a 2000
			// fuse that must run out before contact with kind 20 can detonate it.
			aBoolean = 131073;
			l = 2;
			cell.play(186, true, true);
			bounds[0] = -7;
			bounds[1] = -7;
			bounds[2] = 15;
			bounds[3] = 15;
			timers[0] = 2000;
			hurtMask = 1;
			super.velX = k == -20 ? -3072 : 3072;
			velY = -10240;
			break;

		case -19:
			// Starts in state 3, thrown upward at a random speed, playing sequence 49 once.
			aBoolean = 131110;
			l = 3;
			cell.play(49, true, false);
			fillBounds(image2, 49, 0, bounds);
			super.velX = canvas.randomInt(-10000, 10000);
			velY = canvas.randomInt(-26000, -13000);
			break;

		case -16:
		case -15:
		case -14:
		case -13:
		case -12:
		case -11:
			aBoolean = 131072;
			attackMask = 2;
			// Even kinds use sequence 185 and odd kinds 184.
			switch(k)
			{
			case -16:
			case -14:
			case -12:
				sequence = 185;
				break;
			case -15:
			case -13:
			case -11:
				sequence = 184;
				break;
			default:
				break;
			}
			cell.play(sequence, true, true);
			break;

		case -10:
		case -9:
		{
			aBoolean = 133121;
			attackMask = 10;
			hurtMask = 1;
			int seq;
			if(k == -9)
			{
				seq = 155;
				super.velX = -8192;
			}
			else
			{
				seq = 156;
				super.velX = 8192;
			}
			velY = 0;
			cell.play(seq, true, true);
			// This is a fixed 110×10 box centred on the origin.
			bounds[0] = -55;
			bounds[1] = -5;
			bounds[2] = 110;
			bounds[3] = 10;
			break;
		}

		case -8:
		case -7:
		{
			aBoolean = 3;
			int seq;
			if(k == -7)
			{
				seq = 87;
			}
			else
			{
				seq = 88;
			}
			cell.play(seq, true, true);
			hurtMask = 1;
			attackMask = 2;
			// Both directions take their box from sequence 88.
			image2.findBox(bounds, 88, 0);
			break;
		}

		case -6:
			aBoolean = 131104;
			cell.play(9, true, false);
			break;

		// These kinds keep all defaults: zero bounds, flags 0 and state 0.
		case 0:
		case 31:
		case 32:
			break;

		case 2:
		{
			aBoolean = 3;
			frames = TileTable.potAnims;
			short code = frames[0];
			cell.play(code, true, true);
			hurtMask = 1;
			fillBounds(image2, code, 0, bounds);
			break;
		}

		case 18:
		case 19:
			aBoolean = 131200;
			// timers[0] starts far above the interval 300, so the first spawn happens on the first
			// update that passes the checks. timers[2] = 1 allows a single spawn, and the actor
			// itself is disabled.
			timers[1] = k == 18 ? 16 : 17;
			timers[0] = 1073741823;
			timers[2] = 1;
			timers[3] = 300;
			aggressive = true;
			timers[5] = 0;
			super.enabled = false;
			timers[4] = 160 << 16;
			bounds[0] = FrameTable.spawnerBox[18];
			bounds[1] = FrameTable.spawnerBox[19];
			bounds[2] = FrameTable.spawnerBox[20];
			bounds[3] = FrameTable.spawnerBox[21];
			break;

		case 23:
		case 24:
			l = 10;
			break;

		case 27:
		case 28:
		case 29:
		{
			aBoolean = 3;
			int seq = k == 29 ? 45 : 53;
			cell.play(seq, true, true);
			image2.findBox(bounds, seq, 0);
			switch(k)
			{
			// Kind 29 sets extra flag bits and falls through, so it shares kind 27's spawn kind
			// 30; kind 28 spawns 34.
			case 29:
				aBoolean = 67;
			case 27:
				timers[1] = 30;
				break;
			case 28:
				timers[1] = 34;
				break;
			default:
				break;
			}
			hurtMask = 1;
			break;
		}

		case 30:
		{
			aBoolean = 38;
			int seq;
			// The sequence depends on whether the stage's player kind is -2.
			if(super.stage.getPlayerKind() == -2)
			{
				seq = 52;
			}
			else
			{
				seq = 46;
			}
			cell.play(seq, true, true);
			fillBounds(image2, seq, 0, bounds);
			break;
		}

		case 33:
			aBoolean = 38;
			cell.play(54, true, true);
			fillBounds(image2, 54, 0, bounds);
			break;

		case 34:
			aBoolean = 38;
			cell.play(51, true, true);
			fillBounds(image2, 51, 0, bounds);
			break;

		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		{
			// These flags carry bits 8192 and 4096, so these kinds run as timed traps and start
			// cycling at once when untriggered. Phases 1 and 2 last 1000 and 2000; timers[3] sets
			// the phase-3 wait to 2000, 1000 or 4000.
			aBoolean = 143360;
			switch(k)
			{
			case 35:
			case 46:
				timers[3] = 2000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 36:
			case 47:
				timers[3] = 1000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 37:
			case 48:
				timers[3] = 4000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 38:
			case 49:
				timers[3] = 2000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 39:
			case 50:
				timers[3] = 1000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 40:
			case 51:
				timers[3] = 4000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 41:
			case 52:
				timers[3] = 2000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 42:
			case 53:
				timers[3] = 1000;
				frames = TileTable.spikeTrapAnims;
				break;
			case 43:
			case 54:
				timers[3] = 4000;
				frames = TileTable.spikeTrapAnims;
				break;
			default:
				break;
			}
			// flag is the loop argument. Kinds 35–43 loop the idle frames[0]; kinds 46–54 begin in
			// phase 3 and play frames[5] once.
			boolean flag = true;
			short code;
			if(k != 46 && k != 47 && k != 48 && k != 49 && k != 50 && k != 51 && k != 52 && k != 53
					&& k != 54 && k != 55 && k != 56)
			{
				timers[5] = 0;
				code = frames[0];
			}
			else
			{
				// these kinds start already retracting
				timers[5] = 3;
				code = frames[5];
				flag = false;
			}
			timers[0] = 0;
			timers[1] = 1000;
			timers[2] = 2000;
			attackMask = 2;
			cell.play(code, true, flag);
			// Bounds come from frames[4], the extended pose, not from the starting animation.
			image2.findBox(bounds, frames[4], 0);
			break;
		}

		case 57:
		case 58:
		{
			// Like the spikes, these carry bits 8192 and 4096; kind 58 begins in phase 3.
			aBoolean = 12288;
			frames = TileTable.snapTrapAnims;
			boolean flag = true;
			short code;
			if(k == 58)
			{
				timers[5] = 3;
				code = frames[5];
				flag = false;
			}
			else
			{
				timers[5] = 0;
				code = frames[0];
			}
			timers[0] = 0;
			timers[1] = 1000;
			timers[2] = 2000;
			timers[3] = 1000;
			cell.play(code, true, flag);
			image2.findBox(bounds, frames[4], 0);
			break;
		}

		case 59:
		case 60:
		case 61:
		case 62:
		{
			// The flags include bit 8, so update moves these as swinging weights. timers[1] is the
			// radius: 8388608 is 128 px and 6291456 is 96 px in 16.16. timers[2] and timers[3] are
			// the angular speed and the period derived from it.
			aBoolean = 131082;
			if(k != 59 && k != 60)
			{
				timers[0] = 68629;
			}
			else
			{
				timers[0] = 51472;
			}
			if(k != 59 && k != 61)
			{
				timers[1] = 6291456;
			}
			else
			{
				timers[1] = 8388608;
			}
			timers[2] = FixedMath.sqrt(FixedMath.div(4194304, timers[1]));
			timers[3] = FixedMath.div(411775, timers[2]) << 7;
			// The zero factor makes the starting angle zero, and the weight position is computed
			// one radius from the origin at that angle.
			int angle = FixedMath.mul(0, FixedMath.sin(FixedMath.mul(timers[2], spare << 7)));
			int cos = FixedMath.cos(angle);
			int sin = FixedMath.sin(angle);
			timers[4] = originX + FixedMath.mul(timers[1], sin);
			timers[5] = originY + FixedMath.mul(timers[1], cos);
			attackMask = 2;
			image2.findBox(bounds, 89, 0);
			break;
		}

		case 68:
		case 69:
		{
			// These are timed traps with phases of 800, 300 and 200. startCycle sets timers[3] to
			// -1 on the first cycle, so after firing once the trap spawns a walker and resets.
			aBoolean = 139264;
			attackMask = 2;
			timers[5] = 0;
			timers[0] = 0;
			timers[1] = 800;
			timers[2] = 300;
			timers[3] = 200;
			if(k == 68)
			{
				frames = TileTable.launcher68Anims;
			}
			else
			{
				frames = TileTable.launcher69Anims;
			}
			short code = frames[0];
			cell.play(code, true, true);
			break;
		}

		case 70:
		case 71:
		case 72:
		case 73:
			// This spawner spawns kind -7 or -8 once the player is within 192 px or the trigger
			// fires. timers[0] starts huge, so the spawn is immediate; timers[2] = 1 then resets
			// it after that single spawn.
			aBoolean = 131200;
			switch(k)
			{
			case 70:
			case 72:
				timers[1] = -7;
				break;
			case 71:
			case 73:
				timers[1] = -8;
				break;
			default:
				break;
			}
			switch(k)
			{
			case 70:
			case 71:
				timers[3] = 3500;
				break;
			case 72:
			case 73:
				timers[3] = 2000;
				break;
			default:
				break;
			}
			timers[0] = 1073741823;
			timers[2] = 1;
			super.enabled = false;
			aggressive = false;
			timers[4] = 192 << 16;
			image2.findBox(bounds, 88, 0);
			break;

		case 74:
		case 102:
		{
			// timers[2] = -1 makes phase 2 end with its animation, and timers[3] = MAX_VALUE keeps
			// phase 3 from timing out.
			aBoolean = 139328;
			timers[5] = 0;
			timers[0] = 0;
			timers[1] = 1000;
			timers[2] = -1;
			timers[3] = Integer.MAX_VALUE;
			int cells;
			if(k == 74)
			{
				frames = TileTable.platformAnims;
				cells = 3;
			}
			else
			{
				frames = TileTable.fallingPlatformAnims;
				cells = 4;
			}
			short code = frames[0];
			cell.play(code, true, true);
			fillBounds(image2, code, 0, bounds);
			// The top moves up one pixel while the height grows by one, so the bottom edge stays
			// put.
			bounds[1]--;
			bounds[3]++;
			// mark the cells under the platform as occupied
			AnimatedTileMap map = super.stage.getMap();
			// Marks the cells the platform occupies. With 3 cells and the origin in tile column
			// 10, columns 9–11 get bits 0xc; with 4 cells, columns 8–11 do. Phase 2 clears the
			// same cells.
			int cellX = (originX >> 20) - (cells >> 1);
			int cellY = originY >> 20;
			for(int offset = 0; offset < cells; offset++)
			{
				int pos = map.cellIndex(cellX + offset, cellY);
				map.setFlagAt(pos, map.getIndexFlags(pos) | 0xc);
			}
			break;
		}

		case 75:
		{
			aBoolean = 131072;
			cell.play(60, true, true);
			fillBounds(image2, 60, 0, bounds);
			bounds[1] += 96;
			attackMask = 3;
			// The origin is lifted 96 px while bounds[1] grows by 96, so the box stays where it
			// was until changeState(2/3) moves boxY back.
			originY -= 6291456;
			int x = originX + (boxX << 16);
			int w = boxWidth << 16;
			int y = originY + (boxY + boxHeight << 16);
			int[] sweep = Actor.scratch;
			// Sweeps the box bottom from 120 px below toward its current y; the resolved y becomes
			// stopY.
			super.stage.getMap().sweepMove(sweep, x, y + 7864320, x, y, 0, 0, w >> 16, 1, 4);
			stopY = sweep[1];
			// Once triggered, it spawns timers[2] = 3 effects of kind -24, one every timers[3] =
			// 200.
			timers[2] = 3;
			timers[3] = 600 / timers[2];
			timers[1] = -24;
			timers[0] = 0;
			break;
		}

		case 76:
		case 77:
		case 78:
		case 79:
		{
			// Kinds 76 and 77 take 2 hits, 78 and 79 take 3. The overlay player plays childSeq,
			// and the bounds come from that sequence.
			aBoolean = 131075;
			hurtMask = 1;
			attackMask = 2;
			int childSeq = -1;
			if(k != 76 && k != 77)
			{
				energy = 3;
				sequence = 73;
				if(k == 78)
				{
					childSeq = 67;
				}
				else
				{
					childSeq = 68;
				}
			}
			else
			{
				energy = 2;
				if(k == 76)
				{
					sequence = 71;
					childSeq = 67;
				}
				else if(k == 77)
				{
					sequence = 72;
					childSeq = 68;
				}
			}
			cell.play(sequence, true, true);
			AnimationPlayer overlay = image2.newPlayer();
			overlay.play(childSeq, true, true);
			child = overlay;
			image2.findBox(bounds, childSeq, 0);
			break;
		}

		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		{
			// Kinds 80, 82 and 84 use sequence 65 and walk left first; 81, 83 and 85 use 66 and
			// walk right first.
			aBoolean = 3;
			hurtMask = 1;
			attackMask = 2;
			energy = 2;
			switch(k)
			{
			case 80:
			case 82:
			case 84:
				sequence = 65;
				bounds[0] = -20;
				bounds[1] = -35;
				bounds[2] = 40;
				bounds[3] = 30;
				break;
			case 81:
			case 83:
			case 85:
				sequence = 66;
				bounds[0] = -19;
				bounds[1] = -35;
				bounds[2] = 40;
				bounds[3] = 30;
				break;
			default:
				break;
			}
			int range = 16;
			switch(k)
			{
			case 80:
			case 81:
				range = 64;
				break;
			case 82:
			case 83:
				range = 96;
				break;
			case 84:
			case 85:
				range = 128;
				break;
			default:
				break;
			}
			patrolRange = range << 16;
			cell.play(sequence, true, true);
			break;
		}

		case 86:
			aBoolean = 3;
			hurtMask = 1;
			attackMask = 2;
			energy = 3;
			// timers[5] counts attack swings in state 9.
			timers[5] = 0;
			timers[0] = 0;
			timers[1] = 400;
			timers[2] = 400;
			timers[3] = 100;
			cell.play(90, true, true);
			fillBounds(image2, 90, 0, bounds);
			break;

		case 87:
			aBoolean = 65;
			// Plays no animation until its first state change.
			energy = 5;
			fillBounds(image2, 48, 0, bounds);
			break;

		case 88:
			super.enabled = false;
			break;

		case 89:
		case 90:
		case 91:
		{
			// These are linked into the stage. fallLimitY is the map's entity value 3 scaled to
			// 16.16. Kind 91 starts falling at velY 64, while 89 and 90 have velY 0 and do not
			// move.
			aBoolean = 132161;
			l = 3;
			int seq;
			if(k == 91)
			{
				seq = 94;
			}
			else
			{
				seq = 93;
			}
			image2.findBox(bounds, seq, 0);
			target = null;
			hurtMask = 4;
			AnimatedTileMap map = super.stage.getMap();
			fallLimitY = map.getEntities()[3] << 16;
			velY = k == 91 ? 64 : 0;
			super.stage.linkSprite(this);
			break;
		}

		case 92:
			aBoolean = 132096;
			fillBounds(image2, 93, 0, bounds);
			cell.play(93, true, true);
			break;

		case 93:
		case 94:
			setEnabled(false);
			// Spawners that emit a kind-91 actor every 3000 and hand it their velY (80 or 64).
			aBoolean = 131200;
			if(k == 93)
			{
				velY = 80;
			}
			else
			{
				velY = 64;
			}
			timers[0] = 0;
			timers[3] = 3000;
			break;

		case 95:
		case 96:
		case 97:
			aBoolean = 131072;
			// Without a trigger, the holder is claimed at once with mask 1 (95), 2 (96) or 3 (97).
			// With a trigger, update claims and releases it.
			if(trigger == -1)
			{
				int holdMask = 3;
				if(k == 95)
				{
					holdMask = 1;
				}
				if(k == 96)
				{
					holdMask &= ~1;
				}
				super.stage.setHolder(this, holdMask);
			}
			l = 10;
			break;

		case 103:
			aBoolean = 3;
			cell.play(43, true, true);
			image2.findBox(bounds, 43, 0);
			hurtMask = 1;
			break;

		default:
			reset();
			return;
		}
		// Reached only for known kinds; changeState(l) also zeroes spare.
		flags = aBoolean;
		setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		changeState(l);
	}

	public final void setOriginY(int y)
	{
		super.setOriginY(y);
		// When the origin's cell has flag bit 1, the origin is moved to one pixel above the value
		// alignDown gives for the box bottom.
		if((super.stage.getMap().getCellFlags(originX >> 20, originY >> 20) & 1) != 0)
		{
			originY = AnimatedTileMap.alignDown((originY >> 16) + boxY + boxHeight) - 1 << 16;
		}
	}

	public final void setTrigger(int i)
	{
		super.setTrigger(i);
		// An untriggered trap with bit 4096 (kinds 35–54, 57, 58) starts its first cycle
		// immediately.
		if(i == -1 && hasFlag(4096))
		{
			startCycle();
		}
	}


	// Bounding box of the first frame of a layout; parts of type 10 are ignored.
	private static void fillBounds(MapData image, int k, int l, int[] ai)
	{
		// Both passes scan frame 0's parts of layout k. An empty list gives 0; otherwise the
		// result is the smallest minX or minY among parts whose first value is not 10, or
		// 0x7fffffff if all parts are type 10. Width and height come from the layout extents.
		short[][] aword2 = image.layouts[k][0];
		int j1 = aword2.length;
		int minX;
		if(j1 == 0)
		{
			minX = 0;
		}
		else
		{
			minX = 0x7fffffff;
			for(int i1 = 0; i1 != j1; i1++)
			{
				int x;
				if(aword2[i1][0] != 10 && (x = MapData.minX(aword2[i1])) < minX)
				{
					minX = x;
				}
			}
		}
		ai[0] = minX;
		aword2 = image.layouts[k][0];
		j1 = aword2.length;
		int minY;
		if(j1 == 0)
		{
			minY = 0;
		}
		else
		{
			minY = 0x7fffffff;
			for(int i1 = 0; i1 != j1; i1++)
			{
				int y;
				if(aword2[i1][0] != 10 && (y = MapData.minY(aword2[i1])) < minY)
				{
					minY = y;
				}
			}
		}
		ai[1] = minY;
		ai[2] = image.getExtentWidth(k, 0);
		ai[3] = image.getExtentHeight(k, 0);
	}


	/**
	 * Advances both animations and spare by i0, then runs one branch inside the updateBody block.
	 * break updateBody jumps to the shared end-of-animation checks, while return skips them.
	 */
	public final void update(int i0)
	{
		cell.advance(i0);
		if(child != null)
		{
			child.advance(i0);
		}
		spare += i0;
		updateBody:
		{
			if(hasFlag(8))
			{
				// swinging weight: angle = amplitude * sin(speed * time)
				if(spare > timers[3])
				{
					spare = 0;
				}
				int angle = FixedMath.mul(timers[0], FixedMath.sin(FixedMath.mul(timers[2], spare << 7)));
				int radius = timers[1];
				int x = originX;
				int y = originY;
				int cos = FixedMath.cos(angle);
				int sin = FixedMath.sin(angle);
				timers[4] = x + FixedMath.mul(radius, sin); // the angle is from the vertical
				timers[5] = y + FixedMath.mul(radius, cos);
				// The box is placed relative to the origin so it stays centred on the weight, and
				// the weight's world box is reported to notifyHit every update.
				boxX = (timers[4] - x >> 16) - (boxWidth >> 1);
				boxY = (timers[5] - y >> 16) - (boxHeight >> 1);
				int[] AABB = Actor.scratch;
				AABB[0] = (timers[4] >> 16) - (boxWidth >> 1);
				AABB[1] = (timers[5] >> 16) - (boxHeight >> 1);
				AABB[2] = boxWidth;
				AABB[3] = boxHeight;
				super.stage.notifyHit(AABB, attackMask, 1, this);
			}
			else if(hasFlag(8192))
			{
				// timed trap; timers[5] holds the phase
				if(lastHit != 5 && lastHit != 4)
				{
					int[] ai = timers;
					timedStep:
					switch(ai[5])
					{
					case 0:
						// Kinds 102 and 67 start only when a grounded player touches them. Other
						// kinds start on player contact when untriggered, or when their trigger
						// fires.
						if(state != 102 && state != 67)
						{
							if(trigger == -1)
							{
								if(super.stage.getPlayer().hitsSprite(this))
								{
									startCycle();
								}
								break;
							}
							if(super.stage.getMap().isTriggered(trigger))
							{
								startCycle();
							}
							break;
						}
						if(!super.stage.getPlayer().isAirborne() && super.stage.getPlayer().hitsSprite(this))
						{
							startCycle();
						}
						break;

					case 1:
					{
						ai[0] += i0;
						boolean phaseDone;
						// With timers[1] = -1, phase 1 ends when the start animation ends.
						// Otherwise it ends on time, and frames[2] loops once the start animation
						// stops.
						if(ai[1] == -1)
						{
							phaseDone = !cell.playing;
						}
						else
						{
							phaseDone = ai[0] >= ai[1];
							if(!cell.playing)
							{
								cell.play(frames[2], true, true);
							}
						}
						if(phaseDone)
						{
							hit = false;
							ai[5] = 2;
							ai[0] = 0;
							cell.play(frames[3], true, false);
							// On entering phase 2, launchers fire, platforms begin to fall and
							// every other kind hurts the player once.
							switch(state)
							{
							case 68:
							case 69:
							{
								int kind;
								int angle;
								if(state == 68)
								{
									kind = -11;
									angle = -51472;
								}
								else
								{
									kind = -12;
									angle = 51472;
								}
								// A bullet of kind -11 or -12 appears at marker 0 of the current
								// animation and gets speed 8960 split by the sine and cosine of
								// the fixed angle.
								cell.findMarker(Actor.scratch, 0);
								int slot;
								if((slot = super.stage.spawnEffect(kind,
										(Actor.scratch[0] << 16) + originX,
										(Actor.scratch[1] << 16) + originY)) >= 0)
								{
									Actor bullet = super.stage.getBullets()[slot];
									bullet.setVelocityX(FixedMath.mul(FixedMath.sin(angle), 8960));
									bullet.setVelocityY(FixedMath.mul(FixedMath.cos(angle), 8960));
								}
								break;
							}

							case 74:
							case 102:
							{
								int cells = 3;
								boolean loop = true;
								if(state == 102)
								{
									loop = false;
									cells = 4;
								}
								// Kind 74 jumps to phase 4, while 102 stays in phase 2 and falls.
								// Both clear the 0xc marks setKind placed on the same cells.
								ai[5] = state == 74 ? 4 : 2;
								spare = 0;
								anchorY = originY;
								cell.play(frames[2], true, loop);
								// free the cells the platform occupied
								AnimatedTileMap map = super.stage.getMap();
								int cellX = (originX >> 20) - (cells >> 1);
								int cellY = originY >> 20;
								for(int offset = 0; offset < cells; offset++)
								{
									int pos = map.cellIndex(cellX + offset, cellY);
									map.setFlagAt(pos, map.getIndexFlags(pos) & ~0xc);
								}
								break;
							}

							default:
								hurtOnce(super.stage.getPlayer());
								break;
							}
						}
						break;
					}

					case 2:
					{
						ai[0] += i0;
						switch(state)
						{
						case 35:
						case 36:
						case 37:
						case 38:
						case 39:
						case 40:
						case 41:
						case 42:
						case 43:
						case 46:
						case 47:
						case 48:
						case 49:
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						{
							// Spikes hit with the current frame's box on every update of phase 2.
							int[] box = Actor.scratch;
							cell.findBox(box);
							box[0] += originX >> 16;
							box[1] += originY >> 16;
							super.stage.notifyHit(box, attackMask, 1, this);
							break;
						}

						case 57:
						case 58:
							if(cell.playing)
							{
								hurtOnce(super.stage.getPlayer());
							}
							break;

						case 67:
							// Kind 67 strikes a 50×50 box once per phase; hit blocks repeats.
							if(cell.playing && !hit)
							{
								int[] box = Actor.scratch;
								hit = true;
								box[0] = (originX >> 16) - 25;
								box[1] = (originY >> 16) - 25;
								box[2] = 50;
								box[3] = 50;
								super.stage.notifyHit(box, attackMask, 1, this);
							}
							break;

						case 74:
						case 102:
						{
							int lastY = originY;
							// The platform falls from anchorY as 32·spare²: at spare 100 that is
							// 320000, about 4.9 px. Each update moves it at most
							// FrameTable.maxStep.
							int fall = 64 * spare * spare >> 1;
							originY = anchorY + fall;
							if(originY - lastY > FrameTable.maxStep)
							{
								originY = lastY + FrameTable.maxStep;
							}
							break;
						}

						default:
							break;
						}
						boolean phaseDone;
						if(ai[2] == -1)
						{
							phaseDone = !cell.playing;
						}
						else
						{
							phaseDone = ai[0] >= ai[2];
							if(!cell.playing)
							{
								cell.play(frames[4], true, true);
							}
						}
						if(phaseDone)
						{
							// A phase-3 length of -1 ends the trap: launchers spawn kind 22 with
							// their value and path, then reset.
							if(ai[3] == -1)
							{
								Actor walker;
								if((state == 68 || state == 69)
										&& (walker = super.stage.spawnSprite(22, originX, originY, value, -1, -1)) != null)
								{
									walker.setPath(path);
								}
								reset();
								break;
							}
							ai[5] = 3;
							ai[0] = 0;
							cell.play(frames[5], true, false);
							// Spikes retract with an empty box and platforms reset. Other kinds
							// break out of timedStep before setBounds and keep their box.
							switch(state)
							{
							case 35:
							case 36:
							case 37:
							case 38:
							case 39:
							case 40:
							case 41:
							case 42:
							case 43:
							case 46:
							case 47:
							case 48:
							case 49:
							case 50:
							case 51:
							case 52:
							case 53:
							case 54:
								break;
							case 74:
							case 102:
								reset();
								break;
							default:
								break timedStep;
							}
							setBounds(0, 0, 0, 0);
						}
						break;
					}

					case 3:
						// After timers[3] the trap starts a new cycle; meanwhile the idle
						// frames[0] loops whenever the phase-3 animation stops.
						ai[0] += i0;
						if(ai[0] >= ai[3])
						{
							startCycle();
						}
						if(!cell.playing)
						{
							cell.play(frames[0], true, true);
						}
						break;

					case 4:
						// Kind 102 resets when its phase-4 animation ends; kind 74 stays in phase
						// 4.
						if(state == 102)
						{
							if(!cell.playing)
							{
								reset();
							}
						}
						break;

					default:
						break;
					}
				}
			}
			else if(hasFlag(128))
			{
				// spawner
				int[] ai = timers;
				short kind;
				// Kinds 93 and 94 emit on a plain interval. Other spawners first need their
				// trigger to fire, or need |getDeltaX()| under timers[4] when untriggered.
				if((kind = state) != 18 && kind != 19)
				{
					if(kind == 93 || kind == 94)
					{
						ai[0] += i0;
						if(ai[0] >= ai[3])
						{
							// Subtracting instead of zeroing keeps the rate: with interval 3000
							// and ai[0] at 3016, the next count starts at 16.
							ai[0] -= ai[3];
							Actor spawned;
							if((spawned = super.stage.spawnSprite(91, originX, originY, 255, -1, -1)) != null)
							{
								spawned.setVelocityY(velY);
							}
						}
						break updateBody;
					}
					boolean ready = false;
					if(trigger == -1)
					{
						if(Math.abs(getDeltaX()) < ai[4])
						{
							ready = true;
						}
					}
					else if(super.stage.getMap().isTriggered(trigger))
					{
						ready = true;
					}
					if(!ready)
					{
						break updateBody;
					}
					ai[0] += i0;
					if(target != null && !target.isActive())
					{
						target = null;
					}
					// Waits out the interval; a non-aggressive spawner also waits while its last
					// target is active.
					if(ai[0] <= ai[3] || !aggressive && target != null && target.isActive())
					{
						break updateBody;
					}
				}
				else
				{
					// Kinds 18 and 19 spawn only while spawns remain and none of their spawns is
					// out.
					if(ai[2] <= 0)
					{
						break updateBody;
					}
					ai[0] += i0;
					if(ai[5] >= 1 || ai[0] <= ai[3])
					{
						break updateBody;
					}
				}
				// only spawn when no player stands on the spawner
				Enemy2[] sprite = super.stage.getEnemies();
				// The empty loop stops at the first enabled enemy overlapping this actor, so
				// reaching the end means none does.
				int i1;
				for(i1 = 0; i1 < sprite.length && (!sprite[i1].isEnabled() || !sprite[i1].overlapsSprite(this)); i1++)
				{
				}
				if(i1 == sprite.length)
				{
					target = super.stage.spawnSprite(ai[1], originX, originY, value, -1, -1);
					if(target != null)
					{
						if((state == 18 || state == 19) && target instanceof Enemy2)
						{
							((Enemy2) target).setSpawner(this);
							ai[5]++;
						}
						// A count of 0 is never decremented; otherwise the spawner resets after
						// its last spawn.
						if(ai[2] != 0)
						{
							ai[2]--;
							if(ai[2] == 0)
							{
								reset();
							}
						}
					}
				}
				// The timer restarts after every attempt, even one blocked by an overlap.
				ai[0] = 0;
			}
			else
			{
				switch(state)
				{
				case -28:
				{
					// The lifetime limit is drawn afresh each update, between 4000 and 8000.
					int limit = 4000 + MonkeyGameCanvas.getInstance().randomInt(0, 4000);
					originX += super.velX * i0;
					originY += velY * i0;
					if(spare > limit)
					{
						reset();
					}
					break updateBody;
				}

				case -27:
				case -26:
				case -25:
				case -24:
				case -23:
				{
					// dx is taken before the damping below, so the damping first shows on the next
					// update. Gravity adds i0<<6 to velY each update.
					int dx = super.velX * i0;
					velY += i0 << 6;
					if(state == -27)
					{
						// Multiplying by 1463/2048 scales both speeds by about 0.71 per update.
						super.velX = super.velX * 1463 >> 11;
						velY = velY * 1463 >> 11;
						if(spare > timers[3])
						{
							reset();
							break updateBody;
						}
					}
					originX += dx;
					originY += velY * i0;
					if(!super.stage.isOnScreen(this))
					{
						reset();
						break updateBody;
					}
					AnimatedTileMap map = super.stage.getMap();
					// After spare passes 1000, entering a cell with flag bit 1 or 4 ends the
					// piece.
					if(spare > 1000 && (map.getCellFlags(AnimatedTileMap.fromFixedTile(originX), AnimatedTileMap.fixedToTile(originY)) & 5) != 0)
					{
						reset();
					}
					break updateBody;
				}

				case -21:
				case -20:
					switch(lastHit)
					{
					case 2:
					{
						// The bomb arcs from anchorY under gravity 24. The vertical speed velY +
						// 24·spare turns positive near spare 427 for velY -10240, or 853 for
						// -20480, and the bomb then switches to falling.
						int rise = velY * spare;
						int fall = 24 * spare * spare >> 1;
						originY = anchorY + rise + fall;
						if(velY + 24 * spare > 0)
						{
							changeState(3);
						}
						break;
					}

					case 3:
					{
						int y;
						// The arc continues until spare 400; after that the bomb drops straight
						// down at 5120 per unit.
						if(spare < 400)
						{
							int fall = 24 * spare * spare >> 1;
							y = anchorY + fall;
						}
						else
						{
							y = originY + i0 * 5120;
							super.velX = 0;
						}
						int cx = (getOriginX() >> 16) + boxX;
						int cy = (y >> 16) + boxY;
						AnimatedTileMap map;
						if((map = super.stage.getMap()).rectHasFlag(cx, cy, boxWidth, boxHeight, 4))
						{
							// Landing on flag bit 4 snaps the box to the tile edge and explodes
							// it; losing the map entity at the stage's step index explodes it too.
							y = AnimatedTileMap.alignDown(cy + boxHeight) + boxY << 16;
							changeState(4);
							super.velX = 0;
						}
						else if(!map.hitsEntity(super.stage.getStepIndex(), getOriginX() >> 16, getOriginY() >> 16))
						{
							changeState(4);
							super.velX = 0;
						}
						originY = y;
						break;
					}

					case 4:
						if(!cell.playing)
						{
							reset();
							return;
						}
						break;

					default:
						break;
					}
					if(super.velX != 0)
					{
						originX += super.velX * i0;
					}
					if(lastHit != 4)
					{
						// After the fuse in timers[0] runs out, touching a kind-20 enemy explodes
						// the bomb.
						if(timers[0] < 0)
						{
							Enemy2 seeker;
							if((seeker = super.stage.findEnemyKind(20)) != null && canInteract(seeker))
							{
								changeState(4);
							}
						}
						else
						{
							timers[0] -= i0;
						}
					}
					break updateBody;

				case -19:
				{
					// Falls with doubled gravity; a sweep that hits flag 4 lands it in state 0,
					// and in state 0 or 3 the end of its animation finishes it.
					if(lastHit == 3)
					{
						int dx = super.velX * i0;
						velY += i0 << 6 << 1;
						int dy = velY * i0;
						if(super.stage.getMap().sweepMove(Actor.scratch, originX, originY + dy, originX, originY,
								boxX, boxY, boxWidth, boxHeight, 4))
						{
							changeState(0);
						}
						originX += dx;
						originY = Actor.scratch[1];
					}
					if(lastHit != 0 && lastHit != 3)
					{
						break updateBody;
					}
					if(!cell.playing)
					{
						changeState(5);
					}
					break updateBody;
				}

				case -16:
				case -15:
				case -14:
				case -13:
				case -12:
				case -11:
				case -10:
				case -9:
				{
					// While dying, it falls from anchorY and finishes once more than a screen
					// height away.
					if(lastHit == 4)
					{
						int fall = 64 * spare * spare >> 1;
						originY = anchorY + fall;
						int dy = getDeltaY() >> 16;
						if(Math.abs(dy) > MonkeyGameCanvas.getInstance().getHeight())
						{
							changeState(5);
						}
						break updateBody;
					}
					int dx = super.velX * i0;
					originX += dx;
					originY += velY * i0;
					strikeWithFrame();
					int j3;
					// It is removed once getDeltaX() and the step have opposite signs while the
					// actor is off screen.
					if(((j3 = getDeltaX()) < 0 && dx > 0 || j3 > 0 && dx < 0) && !super.stage.isOnScreen(this))
					{
						reset();
					}
					break updateBody;
				}

				case -8:
				case -7:
				{
					int l3 = lastHit;
					Enemy2 player = super.stage.getPlayer();
					// Acts only in states 0, 2 and 3. A touch by a hittable player damages both
					// the player and itself; otherwise it rolls at ±5120 per unit.
					if(l3 != 3 && l3 != 2 && l3 != 0)
					{
						break updateBody;
					}
					if(canEngage(player))
					{
						onCollide(1, this);
						player.onCollide(1, this);
						break updateBody;
					}
					int speed = state == -7 ? -5120 : 5120;
					originX += speed * i0;
					int l6;
					if(((l6 = getDeltaX()) < 0 && speed > 0 || l6 > 0 && speed < 0) && !super.stage.isOnScreen(this))
					{
						reset();
					}
					break updateBody;
				}

				case 30:
				case 33:
				case 34:
					if(lastHit == 2)
					{
						int rise = -10240 * spare;
						int fall = 64 * spare * spare >> 1;
						originY = anchorY + rise + fall;
						if(originY > anchorY)
						{
							originY = anchorY;
							changeState(0);
						}
						break updateBody;
					}
					if(lastHit == 3)
					{
						int rise = -10240 * spare;
						int fall = 64 * spare * spare >> 1;
						originY = anchorY + rise + fall;
						int dx = super.velX * i0;
						originX += dx;
						AnimatedTileMap map = super.stage.getMap();
						int j5 = (originX >> 16) + boxX;
						int i6 = (originY >> 16) + boxY;
						// A wall undoes the step and reverses x speed at half strength; landing on
						// flag bits 1 or 4 aligns y and stops.
						if(map.rectHitsBlock(j5, i6, boxWidth, boxHeight, 1))
						{
							originX -= dx;
							super.velX = -(super.velX >> 1);
						}
						if(map.rectHasFlag(j5, i6, boxWidth, boxHeight, 5))
						{
							originY = AnimatedTileMap.alignDown(originY >> 16) << 16;
							super.velX = 0;
							changeState(0);
						}
					}
					break updateBody;

				case 75:
					switch(lastHit)
					{
					case 0:
						// Untriggered, a player touch drops it at once (state 3). A trigger
						// instead plays 61 in state 9 first.
						if(trigger == -1)
						{
							if(super.stage.getPlayer().hitsSprite(this))
							{
								changeState(3);
							}
							break;
						}
						if(super.stage.getMap().isTriggered(trigger))
						{
							changeState(9);
							cell.play(61, true, false);
						}
						break;

					case 3:
					{
						// Reaching stopY makes it collide with itself; through changeState(1) that
						// removes it and enters state 4.
						if(originY >= stopY)
						{
							onCollide(1, this);
							break;
						}
						strikeWithFrame();
						int lastY = originY;
						int fall = 64 * spare * spare >> 1;
						originY = anchorY + fall;
						if(originY - lastY > FrameTable.maxStep)
						{
							originY = lastY + FrameTable.maxStep;
						}
						break;
					}

					case 9:
						if(!cell.playing)
						{
							cell.play(60, true, true);
							changeState(3);
						}
						// While spawns remain, one effect of kind timers[1] appears every
						// timers[3].
						if(timers[2] > 0)
						{
							timers[0] += i0;
							if(timers[0] >= timers[3])
							{
								timers[2]--;
								super.stage.spawnEffect(timers[1], originX, originY);
								timers[0] = 0;
							}
						}
						break;

					default:
						break;
					}
					break updateBody;

				case 76:
				case 77:
					strikeWithFrame();
					break;

				case 78:
				case 79:
					break;

				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
					// patrols back and forth around anchorY
					if(lastHit != 5 && lastHit != 4)
					{
						// Trace for kind 80 from x0 with range R: state 7 walks left until x0 − x
						// > R. The anchor then becomes x0 − R, and state 8 walks right until x >
						// x0, so it paces between x0 − R and x0. Odd kinds pace between x0 and x0
						// + R.
						AnimatedTileMap map = super.stage.getMap();
						int j5 = originX;
						if(lastHit == 0)
						{
							if(state != 80 && state != 82 && state != 84)
							{
								changeState(8);
							}
							else
							{
								changeState(7);
							}
							anchorY = originX;
						}
						else if(lastHit == 7)
						{
							originX -= i0 * 1792;
							// It also turns when its left box edge enters a tile with flag bit 1;
							// the tile column is the pixel x divided by 16.
							if(anchorY - originX > patrolRange || (map.getCellFlags((originX >> 16) + boxX >> 4, originY >> 20) & 1) != 0)
							{
								changeState(8);
								anchorY -= patrolRange;
							}
						}
						else if(lastHit == 8)
						{
							originX += i0 * 1792;
							if(originX - anchorY > patrolRange
									|| (map.getCellFlags((originX >> 16) + boxX + boxWidth >> 4, originY >> 20) & 1) != 0)
							{
								changeState(7);
								anchorY += patrolRange;
							}
						}
						// On player contact the step is undone; if the current frame also has a
						// hit box, the walker turns around.
						boolean touching = canInteract(super.stage.getPlayer());
						boolean struck = strikeWithFrame();
						if(touching)
						{
							originX = j5;
							if(struck)
							{
								if(lastHit == 7)
								{
									changeState(8);
									anchorY -= patrolRange;
								}
								else
								{
									changeState(7);
									anchorY += patrolRange;
								}
							}
						}
					}
					break updateBody;

				case 86:
					// In state 9, two swings alternate sequences 91 and 92, hitting while each
					// plays, then it returns to idle 90 in state 0.
					if(lastHit == 9)
					{
						AnimationPlayer player = cell;
						if(player.playing)
						{
							strikeWithFrame();
							break updateBody;
						}
						timers[5]++;
						if(timers[5] == 2)
						{
							player.play(90, true, true);
							changeState(0);
							break updateBody;
						}
						int next;
						if(player.sequence == 92)
						{
							next = 91;
						}
						else
						{
							next = 92;
						}
						player.play(next, true, false);
						break updateBody;
					}
					if(lastHit == 0 && canInteract(super.stage.getPlayer()))
					{
						changeState(1);
						break updateBody;
					}
					if(lastHit == 4)
					{
						int rise = 0;
						int fall = 64 * spare * spare >> 1;
						if(velY != 0)
						{
							if(-12800 + 64 * spare > 0)
							{
								velY = 0;
								anchorY = originY;
								spare = 0;
								fall = 0;
							}
							else
							{
								rise = -12800 * spare;
							}
						}
						originY = anchorY + rise + fall;
						originX += i0 * super.velX;
						if(!super.stage.isOnScreen(this))
						{
							reset();
						}
					}
					break updateBody;

				case 87:
					// A hit leaves state 1 after 100 and opens state 9, the only state where
					// hurtMask is set again.
					if(lastHit == 1 && spare > 100)
					{
						changeState(9);
					}
					if(energy > 0)
					{
						if(!cell.playing)
						{
							cell.play(48, true, true);
						}
					}
					break updateBody;

				case 89:
				case 90:
				case 91:
					// Moves by velY scaled by i0<<6 and carries target with it, placed half the
					// box height below the origin (boxHeight << 15 in 16.16).
					originY += (i0 << 6) * velY;
					if(originY > fallLimitY)
					{
						super.stage.unlinkSprite(this);
						changeState(5);
						break updateBody;
					}
					if(target != null)
					{
						if(target.isActive())
						{
							target.setOriginY(originY + (boxHeight << 15));
						}
						else
						{
							target = null;
						}
					}
					break updateBody;

				case 95:
				case 96:
				case 97:
					if(trigger != -1)
					{
						// Claims the holder while the player is inside the trigger and no holder
						// is set, and releases it when the player leaves.
						if(super.stage.isInTrigger(super.stage.getPlayer(), trigger))
						{
							int holdMask = 3;
							if(state == 95)
							{
								holdMask = 1;
							}
							if(state == 96)
							{
								holdMask &= ~1;
							}
							if(super.stage.getHolder() == null)
							{
								super.stage.setHolder(this, holdMask);
							}
						}
						else if(super.stage.getHolder() == this)
						{
							super.stage.setHolder(null, 0);
						}
					}
					break updateBody;

				case 103:
					// Returns to idle 10000 after being used.
					if(lastHit == 4 && spare >= 10000)
					{
						cell.play(43, true, true);
						changeState(0);
					}
					break updateBody;

				default:
					break updateBody;
				}
				// only 76-79 get here: keep the overlay animation looping
				AnimationPlayer overlay = child;
				if(!overlay.playing)
				{
					// Sequence 67 loops for kinds 76 and 78, and 68 for 77 and 79.
					int next = state != 76 && state != 78 ? 68 : 67;
					child.play(next, true, true);
				}
			}
		}
		// State 4 ends with its animation. After that, any actor whose animation stopped is
		// disabled and reset, except spawners, swings and actors in state 10.
		if(lastHit == 4 && !cell.playing)
		{
			changeState(5);
			return;
		}
		if(!cell.playing && !hasFlag(128) && !hasFlag(8) && lastHit != 10)
		{
			setEnabled(false);
			reset();
		}
	}


	public final void draw(Graphics g)
	{
		// The shadow sits under the box bottom and is skipped only when the actor is dying or done
		// and has flag bit 4.
		if(lastHit != 5 && lastHit != 4 || !hasFlag(4))
		{
			drawShadow(g, originX + (boxX << 16), boxWidth << 16,
					originY + (boxY + boxHeight << 16));
		}
	}

	public final void drawOverlay(Graphics g)
	{
		// World origin to screen: the stage's scroll offset plus GameScreen's conversion; swings
		// replace the main animation with the chain.
		GameScreen screen = super.stage;
		int i1 = screen.getScreenOffsetX() + GameScreen.toScreenX(originX);
		int j1 = screen.getScreenOffsetY() + GameScreen.toScreenY(originY);
		if(!hasFlag(8))
		{
			cell.draw(g, i1, j1);
		}
		if(child != null)
		{
			child.draw(g, i1, j1);
		}
		if(hasFlag(8))
		{
			// chain from the anchor to the swinging weight
			MapData image = MonkeyGameCanvas.getInstance().getTileSet();
			int j = super.stage.getScreenOffsetX() + GameScreen.toScreenX(originX);
			int k = super.stage.getScreenOffsetY() + GameScreen.toScreenY(originY);
			int x2 = screen.getScreenOffsetX() + GameScreen.toScreenX(timers[4]);
			int y2 = screen.getScreenOffsetY() + GameScreen.toScreenY(timers[5]);
			// Palette 45 lines one pixel to each side and a palette 44 centre line form a
			// three-pixel chain; layout 89 is drawn at the weight.
			image.setPaletteColor(g, 45);
			g.drawLine(j - 1, k, x2 - 1, y2);
			g.drawLine(j + 1, k, x2 + 1, y2);
			image.setPaletteColor(g, 44);
			g.drawLine(j, k, x2, y2);
			image.drawLayout(g, 89, 0, x2, y2);
		}
	}


	/**
	 * Runs the side effects for entering state i, then zeroes spare and sets lastHit to i.
	 * Branches that return early skip that step, so lastHit then holds the value set by a nested
	 * call (a bomb goes 1 → 2) or keeps its old value (kind 30 hit outside state 0).
	 */
	public final void changeState(int i)
	{
		switch(i)
		{
		case 0:
			if(state == 87)
			{
				cell.play(48, false, true);
				hurtMask = 0;
				break;
			}
			if(state == 86)
			{
				timers[5] = 0;
			}
			break;

		case 1:
			switch(state)
			{
			case -21:
			case -20:
			{
				Actor seeker = super.stage.findEnemyKind(20);
				// x speed is the distance to the nearest kind-20 enemy divided by a speed derived
				// from velY, clamped to 2048–7680. Without such an enemy the distance is 0, giving
				// 2048. The bomb moves away from the player's side.
				int speed = -FixedMath.mul(velY, 2730);
				int distance = seeker == null ? 0 : Math.abs(getOriginX() - seeker.getOriginX());
				int vx = Math.min(7680, Math.max(2048, distance / speed));
				super.velX = super.stage.getPlayer().getOriginX() > getOriginX() ? -vx : vx;
				velY = -20480;
				changeState(2);
				return;
			}

			case -19:
				if(lastHit == 0 || lastHit == 3)
				{
					super.stage.awardPickup();
					cell.play(56, true, false);
					changeState(4);
				}
				return;

			case -10:
			case -9:
				changeState(4);
				return;

			case -8:
			case -7:
				super.stage.removeSprite(this);
				reset();
				return;

			case 2:
			{
				// Spawns effect 33 ten pixels above (655360 is 10 in 16.16), passes on value and
				// removes this actor.
				int slot = super.stage.spawnEffect(33, getOriginX(), getOriginY() - 655360);
				Enemy[] sprites = super.stage.getBullets();
				if(slot >= 0 && slot < sprites.length)
				{
					sprites[slot].changeState(2);
					sprites[slot].setValue(value);
				}
				super.stage.removeSprite(this);
				reset();
				return;
			}

			case 27:
			case 28:
			case 29:
				if(lastHit == 0)
				{
					// Only an intact actor in state 0 spawns its kind timers[1] before being
					// removed.
					int slot = super.stage.spawnEffect(timers[1], getOriginX(), getOriginY());
					Enemy[] sprites = super.stage.getBullets();
					if(slot >= 0 && slot < sprites.length)
					{
						sprites[slot].changeState(2);
					}
				}
				super.stage.removeSprite(this);
				reset();
				return;

			case 30:
			{
				Enemy2 player;
				int status;
				// Refills health only while the player's last state is not 8 or 9.
				if(lastHit == 0 && (status = (player = super.stage.getPlayer()).getLastHit()) != 8 && status != 9)
				{
					player.fillHealth();
					super.stage.applyBonus();
					cell.play(56, true, false);
					changeState(4);
				}
				return;
			}

			case 31:
			case 32:
				return;

			case 33:
				if(lastHit == 0)
				{
					super.stage.addBonus(value);
					cell.play(56, true, false);
					changeState(4);
				}
				return;

			case 34:
				if(lastHit == 0)
				{
					super.stage.getPlayer().startPowerUp();
					cell.play(56, true, false);
					changeState(4);
				}
				return;

			case 75:
				cell.playing = false;
				super.stage.removeSprite(this);
				changeState(4);
				return;

			case 76:
			case 77:
			case 78:
			case 79:
			{
				// With energy left, the overlay plays a hit sequence (69 or 70); at zero, remains
				// are spawned and the actor finishes.
				if(energy <= 0)
				{
					int remains = state != 76 && state != 78 ? 68 : 67;
					super.stage.spawnRemains(this, remains, 0);
					changeState(5);
					return;
				}
				int next = state != 76 && state != 78 ? 70 : 69;
				child.play(next, true, false);
				return;
			}

			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
				if(energy <= 0)
				{
					super.stage.spawnRemains(this, cell.sequence, 0);
					changeState(5);
				}
				return;

			case 86:
			{
				// At zero energy it is knocked back away from getDeltaX(); otherwise it attacks in
				// state 9 with the swing facing the source.
				if(energy <= 0)
				{
					changeState(4);
					cell.play(90, true, true);
					super.velX = getDeltaX() < 0 ? 5120 : -5120;
					velY = -12800;
					return;
				}
				int anim = facing == 1 ? 92 : 91;
				cell.play(anim, true, false);
				timers[5] = 0;
				changeState(9);
				return;
			}

			case 87:
				// Plays 47 with hurtMask cleared until state 9 restores it.
				if(energy <= 0)
				{
					super.stage.removeSprite(this);
					reset();
					break;
				}
				cell.play(47, true, false);
				hurtMask = 0;
				break;

			case 89:
			case 90:
			case 91:
				super.stage.removeSprite(this);
				changeState(5);
				return;

			case 103:
				super.stage.getPlayer().startPowerUp();
				changeState(4);
				return;

			default:
				break;
			}
			break;

		case 2:
		case 3:
			// Every arc in update measures from this anchor.
			anchorY = originY;
			switch(state)
			{
			case 75:
				// Moves the box back up by the 96 px setKind offset, so it now sits at the lifted
				// origin.
				flags |= 2;
				boxY -= 96;
				break;
			case 89:
			case 90:
			case 92:
				cell.play(93, true, true);
				setEnabled(true);
				break;
			case 91:
				cell.play(94, true, true);
				setEnabled(true);
				break;
			default:
				break;
			}
			break;

		case 4:
		{
			short kind = state;
			// -9, -10 and 86 only set the fall anchor; 103 switches to sequence 44; other kinds do
			// nothing here.
			if(kind != -20 && kind != -21)
			{
				if(kind != -9 && kind != -10 && kind != 86)
				{
					if(kind == 103)
					{
						cell.play(44, true, true);
					}
					break;
				}
				anchorY = originY;
				break;
			}
			// explosion hits everything around it
			super.velX = 0;
			cell.play(75, true, false);
			// The box is 50×50, centred on the origin pixel.
			Actor.scratch[0] = -25 + (originX >> 16);
			Actor.scratch[1] = -25 + (originY >> 16);
			Actor.scratch[2] = 50;
			Actor.scratch[3] = 50;
			super.stage.notifyHit(Actor.scratch, 3, 1, this);
			MonkeyGameCanvas.getInstance().vibrate(250);
			if(kind != -20 && kind != -21)
			{
				break;
			}
			// Only -20 and -21 reach this point, so a detonated bomb is always removed.
			super.stage.removeSprite(this);
			break;
		}

		case 5:
			// Finishing resets most moving kinds; 89–91 also reset the actor they carry.
			switch(state)
			{
			case -19:
			case -10:
			case -9:
			case -8:
			case -7:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
				reset();
				break;
			case 89:
			case 90:
			case 91:
				if(target != null)
				{
					target.reset();
					target = null;
				}
				reset();
				break;
			default:
				break;
			}
			child = null;
			break;

		case 7:
			cell.play(65, true, true);
			break;

		case 8:
			cell.play(66, true, true);
			break;

		case 9:
			if(state != 75)
			{
				// Reopens damage for every kind except 75.
				hurtMask = 1;
			}
			break;

		case 10:
			// State 10 is exempt from the end-of-animation reset in update.
			cell.playing = false;
			setEnabled(false);
			break;

		default:
			break;
		}
		spare = 0;
		lastHit = i;
	}

	public final boolean isDone()
	{
		// State 5 marks a finished actor.
		if(lastHit == 5)
		{
			return true;
		}
		return false;
	}

	public final boolean isDying()
	{
		// State 4 marks a dying actor.
		if(lastHit == 4)
		{
			return true;
		}
		return false;
	}


	/**
	 * Rejects hits in states 1, 4 and 5, and any mask that shares no bit with hurtMask.
	 */
	public final boolean acceptsHit(int mask)
	{
		if(lastHit != 1 && lastHit != 5 && lastHit != 4 &&
						(hurtMask & mask) != 0)
			return true;
		else
			return false;
	}

	public final void onCollide(int damage, Actor source)
	{
		// Energy drops even when a bomb ignores a hit from another bomb; every other hit goes to
		// changeState(1). Kind 86 first turns to face the source.
		energy -= damage;
		if(state == 86)
		{
			setFacing(source.getOriginX() < originX ? (byte)1 : (byte)2);
		}
		else if((state == -20 ||
										state == -21) && (source.getState() == -20 ||
										source.getState() == -21))
		{
			return;
		}
		changeState(1);
	}


	/**
	 * Begins phase 1 of a timed trap; frames must already hold a trap table.
	 */
	public final void startCycle()
	{
		timers[4]++;
		if((state == 68 || state == 69) && timers[4] >= 1)
		{
			timers[3] = -1;
		}
		timers[5] = 1;
		timers[0] = 0;
		cell.play(frames[1], true, false);
	}

	private void hurtOnce(Enemy2 player)
	{
		// Hurts only in phase 2 and only once per cycle.
		if(timers[5] != 2 || hit)
			return;
		if(canEngage(player))
		{
			player.onCollide(1, this);
			hit = true;
		}
	}

	/**
	 * Reports the current frame's hit box in world pixels to notifyHit, and returns whether the
	 * frame has one.
	 */
	private final boolean strikeWithFrame()
	{
		int[] box = Actor.scratch;
		if(cell.findBox(box))
		{
			box[0] += originX >> 16;
			box[1] += originY >> 16;
			super.stage.notifyHit(box, super.attackMask, 1, this);
			return true;
		}
		return false;
	}

	/**
	 * Shots -11 to -16 reset when their hit lands; 75, -9 and -10 damage themselves. The result is
	 * always -1.
	 */
	public final int onHitLanded()
	{
		hit = true;

		if(state != -11 && state != -12 && state != -13 &&
		   state != -14 && state != -15 && state != -16)
		{
			if(state == 75 || state == -9 || state == -10)
			{
				onCollide(1, this);
			}
		}
		else
		{
			reset();
		}
		return -1;
	}


	/**
	 * Needs overlap on both axes.
	 */
	private boolean canInteract(Enemy2 player)
	{
		if(player.overlapsSprite(this) && player.overlapsSpriteVertical(this))
		{
			return true;
		}
		return false;
	}

	/**
	 * Also requires that the player accepts a mask-2 hit.
	 */
	private boolean canEngage(Enemy2 player)
	{
		if(canInteract(player) && player.acceptsHit(2))
		{
			return true;
		}
		return false;
	}
}
