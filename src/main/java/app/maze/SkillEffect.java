/*
 * Runs one skill effect from spawn to end. init reads the behavior code in attrs[15] and the
 * owner's stats to choose rolled damage, travel range, spawn offset and a start/target path.
 * update is then called once per tick: it steps the animation and either plays the effect in
 * place, testing the current frame's hit boxes against the actors, or moves it and asks the engine
 * for a blocking unit. Each strike goes to hitUnit, which screens the target's state, calls
 * applyDamage and decides whether the effect ends. An effect has ended when attrs[3] is -1; update
 * then releases the owner and draw skips it.
 */
package app.maze;

import javax.microedition.lcdui.Graphics;

/**
 * A single skill effect (projectile or area effect) tracked on the
 * battlefield.  Each instance handles rendering, movement, collision
 * detection and hit resolution (HP damage, status timers) for one visual
 * element of a skill.
 */
public final class SkillEffect {

    /**
     * Shared game core. It supplies the player, companion and actors list, the data tables, random
     * numbers, position helpers and the dirtyFlags bits this class sets.
     */
    private GameCore engine;
    /** Current sprite frame sequence being played. */
    private short[][] frames;
    /** Source unit that spawned this effect. */
    private Unit owner;
    /** [0]/[1]=tile position, [2]=speed, [3]=animation (-1 = finished), [4]=kind, [5]=frame, [7]=ends after the last animation, [8]=direction, [10]=skill level, [12]=allied side, [13]=hit round id, [14]=can hit, [15]=behavior type */
    protected byte[] attrs;
    /** [0]/[1]=position, [2]=travel range (0 = stationary), [3]=distance travelled, [4]=damage, [5]=remaining repeats */
    protected short[] pos;
    /** Packed animation parameters: low 4 bits = frame period, bits 10-15 = speed. */
    private int animParams;
    /**
     * Counts ticks since the last frame advance. update wraps it modulo 126 and zeroes it on each
     * advance.
     */
    private byte frameTick;
    /**
     * Multiplies the frame period. A field-0 readFrameData call sets it from frame data; every
     * readFrameData call first resets it to 1.
     */
    private byte tickDivisor;
    /** Hit rectangles of the current frame, four values (x1, y1, x2, y2) each. */
    private short[] hitBoxes;
    /** Four signed bytes decoded from the current frame's data. */
    protected byte[] extent;
    /**
     * Path endpoints handed to Unit.interpolatePath. Only the behavior 11/13, 18-23 and some 39
     * setups in init assign them, so other behaviors keep values from an earlier use of this
     * object.
     */
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    /** Accumulated hits for multi-hit skills. */
    private int hitCount = 0;
    /** Max hits per skill activation. */
    private int maxHits = 3;

    /**
     * attrs[3] starts at -1, so a new effect counts as finished. update and draw do nothing useful
     * with it until init runs.
     */
    public SkillEffect(GameCore engine) {
        this.engine = engine;
        this.attrs = new byte[16];
        this.attrs[3] = -1;
        this.tickDivisor = 1;
        this.hitBoxes = new short[4];
        this.extent = new byte[4];
        this.pos = new short[6];
    }

    /**
     * Spawns or reinitializes this effect at (x, y) with the given sprite
     * frames and behavior parameters.
     *
     * @param x            starting X coordinate
     * @param y            starting Y coordinate
     * @param sprite       array of frame-index arrays for each animation
     * @param paramWord    packed param: bits 0-3 = frame period, bits 10-15 = speed
     * @param kind         effect kind
     * @param direction    movement/facing direction code, also the initial animation
     * @param behaviorType effect behavior code (11-23=projectile, etc.)
     * @param source       unit that spawned this effect
     * @param hitRoundId   attack-round ID used to skip units already hit
     */
    final void init(int x, int y, short[][] sprite, int paramWord, int kind,
                     int direction, int behaviorType, Unit source, int hitRoundId) {
        this.animParams = paramWord;
        this.frames = sprite;
        this.owner = source;
        this.pos[3] = 0;
        this.pos[0] = (short) x;
        this.pos[1] = (short) y;
        if (this.owner != null) {
            // Records the owner's level for this skill. behaviorType must be a valid row of
            // owner.skills.
            this.attrs[10] = this.owner.skills[behaviorType][1];
        }
        // Bits 10-15 of paramWord give the speed and bits 0-3 give the frame period. For example,
        // 0x1403 (5123) gives speed 5123>>10 = 5 and period 3. Several cases below overwrite the
        // speed.
        this.attrs[2] = (byte) (this.animParams >> 10 & 0x3F);
        // The direction code also selects the starting animation. Several behavior cases later
        // reset attrs[3] to 0.
        this.attrs[8] = this.attrs[3] = (byte) direction;
        // Behavior 80 forces kind 80, whatever kind is passed. update skips the frame hit test for
        // kind 80.
        if (behaviorType == 80) {
            this.attrs[4] = 80;
        } else {
            this.attrs[4] = (byte) kind;
        }
        this.attrs[15] = (byte) behaviorType;
        this.attrs[5] = 0;
        this.attrs[6] = 0;
        this.attrs[9] = 1;
        this.attrs[7] = 0;
        this.attrs[11] = 0;
        this.attrs[12] = 0;
        this.frameTick = 0;
        this.tickDivisor = 1;
        this.extent[0] = 0;
        this.extent[1] = 0;
        this.extent[2] = 0;
        this.extent[3] = 0;
        // update compares this id with a unit's state[41], so a unit is struck only once per
        // attack round.
        this.attrs[13] = (byte) hitRoundId;
        this.attrs[14] = 1;
        this.hitCount = 0;
        this.pos[4] = 0;
        // Loads the extent bytes from frame 0 of animation 0. Like every readFrameData call, this
        // also clears the hit boxes and resets tickDivisor to 1.
        this.readFrameData(0, 0, 2);
        // Side flag for the frame hit test. update strikes only units whose (state[13] == 1)
        // differs from (attrs[12] == 1).
        if (this.owner != null && (this.owner.state[13] == 1 || this.owner.state[13] == engine.player.targetType)) {
            this.attrs[12] = 1;
        }
        DataUtil.lookup(engine.data.skillTable, behaviorType, 2, 0, null, false);
        // Each case sets the rolled damage pos[4], the travel range pos[2] (0 means stationary)
        // and the path. A behavior code not listed here keeps pos[2] and pos[5] from an earlier
        // use of this object.
        switch (this.attrs[15]) {
            case 11:
            case 13:
                // The damage roll adds engine.random of the spread to stats[10]. For example,
                // stats[10]=20 and stats[11]=30 call random(11).
                this.pos[4] = (short) (this.owner.stats[10] + engine.random(this.owner.stats[11] - this.owner.stats[10] + 1));
                // A nonzero range sends update down the moving branch. update ends the effect once
                // pos[3] reaches this value.
                this.pos[2] = 11720;
                this.attrs[7] = 0;
                this.startX = this.pos[0];
                this.startY = this.pos[1];
                // Aims at the player's position at spawn time. Later player movement does not
                // change this target.
                this.targetX = engine.player.stats[0];
                this.targetY = engine.player.stats[1];
                // Fixes the speed at 18, ignoring the packed speed.
                this.attrs[2] = 18;
                this.attrs[11] = 1;
                break;
            case 12:
            case 14:
                // For the player, recomputes the damage bounds before the roll. With
                // stats[23]=100, stats[7]=5, stats[8]=28 and stats[25]=2, this gives stats[10] =
                // 90+10 = 100 and stats[11] = 100 + 100*28/14/2 + 10 = 210. stats[25] must be
                // nonzero.
                if (this.owner == engine.player) {
                    this.owner.stats[10] = (short) (this.owner.stats[23] * 9 / 10 + (this.owner.stats[7] << 1));
                    this.owner.stats[11] = (short) (this.owner.stats[23] + this.owner.stats[23] * this.owner.stats[8] / 14 / this.owner.stats[25] + (this.owner.stats[7] << 1));
                }
                if (this.owner == engine.companion) {
                    // The companion's damage is base = stats[10] + 2*stats[7], plus
                    // random((base+1)/10). With stats[10]=50 and stats[7]=5, base is 60 and the
                    // random argument is 61/10 = 6.
                    this.pos[4] = (short) (this.owner.stats[10] + (this.owner.stats[7] << 1) + engine.random((this.owner.stats[10] + (this.owner.stats[7] << 1) + 1) / 10));
                } else {
                    this.pos[4] = (short) (this.owner.stats[10] + engine.random(this.owner.stats[11] - this.owner.stats[10] + 1));
                }
                this.pos[2] = 72;
                this.attrs[7] = 0;
                // Moves the spawn point half the owner's width along the direction's X component.
                // The Y shift by half the height is skipped for direction 0.
                this.pos[0] += GameCore.DIRECTIONS[this.attrs[8]][0] * this.owner.width / 2;
                if (this.attrs[8] != 0) {
                    this.pos[1] += GameCore.DIRECTIONS[this.attrs[8]][1] * this.owner.height / 2;
                }
                // Always plays animation 0 from here on, whatever the direction.
                this.attrs[3] = 0;
                this.attrs[11] = 1;
                break;
            // Sets up the same damage roll, range 72, spawn offset and animation reset as
            // behaviors 12 and 14.
            case 15:
            case 16:
            case 17:
                if (this.owner == engine.player) {
                    this.owner.stats[10] = (short) (this.owner.stats[23] * 9 / 10 + (this.owner.stats[7] << 1));
                    this.owner.stats[11] = (short) (this.owner.stats[23] + this.owner.stats[23] * this.owner.stats[8] / 14 / this.owner.stats[25] + (this.owner.stats[7] << 1));
                }
                if (this.owner == engine.companion) {
                    this.pos[4] = (short) (this.owner.stats[10] + (this.owner.stats[7] << 1) + engine.random((this.owner.stats[10] + (this.owner.stats[7] << 1) + 1) / 10));
                } else {
                    this.pos[4] = (short) (this.owner.stats[10] + engine.random(this.owner.stats[11] - this.owner.stats[10] + 1));
                }
                this.pos[2] = 72;
                this.attrs[7] = 0;
                this.pos[0] += GameCore.DIRECTIONS[this.attrs[8]][0] * this.owner.width / 2;
                if (this.attrs[8] != 0) {
                    this.pos[1] += GameCore.DIRECTIONS[this.attrs[8]][1] * this.owner.height / 2;
                }
                this.attrs[3] = 0;
                this.attrs[11] = 1;
                break;
            case 18:
            case 19:
            case 20:
                this.pos[4] = (short) (this.owner.stats[10] + engine.random(this.owner.stats[11] - this.owner.stats[10] + 1));
                // A nonzero starting animation (the direction code) makes the effect stationary;
                // direction 0 gets range 1720.
                if (this.attrs[3] != 0) {
                    this.pos[2] = 0;
                } else {
                    this.pos[2] = 1720;
                }
                this.attrs[7] = 0;
                this.startX = this.pos[0];
                this.startY = this.pos[1];
                // Takes the target from the player's offsets row (behavior - 18) and shifts it
                // left by 4, which multiplies by 16. For example, behavior 19 with offsets[1] =
                // (3, 2) aims at (48, 32).
                this.targetX = engine.player.offsets[this.attrs[15] - 18][0] << 4;
                this.targetY = engine.player.offsets[this.attrs[15] - 18][1] << 4;
                this.attrs[11] = 1;
                break;
            case 21:
            case 22:
            case 23:
                this.pos[4] = (short) (this.owner.stats[10] + engine.random(this.owner.stats[11] - this.owner.stats[10] + 1));
                this.pos[2] = 1720;
                this.attrs[7] = 0;
                this.startX = this.pos[0];
                this.startY = this.pos[1];
                // Targets are fixed relative to the spawn point: 21 goes 100 in +Y, 22 goes (-45,
                // +45) and 23 goes (+45, +45).
                if (behaviorType == 21) {
                    this.targetX = this.pos[0];
                    this.targetY = this.pos[1] + 100;
                } else if (behaviorType == 22) {
                    this.targetX = this.pos[0] - 45;
                    this.targetY = this.pos[1] + 45;
                } else if (behaviorType == 23) {
                    this.targetX = this.pos[0] + 45;
                    this.targetY = this.pos[1] + 45;
                }
                this.attrs[2] = 18;
                this.attrs[11] = 1;
                break;
            // Stationary effect. Kind 33 keeps its direction animation and gets 40 repeats in
            // pos[5]; other kinds play animation 0 and leave pos[5] as it was.
            case 33:
                if (this.owner == engine.player) {
                    this.owner.stats[10] = (short) (this.owner.stats[23] * 9 / 10 + (this.owner.stats[7] << 1));
                    this.owner.stats[11] = (short) (this.owner.stats[23] + this.owner.stats[23] * this.owner.stats[8] / 14 / this.owner.stats[25] + (this.owner.stats[7] << 1));
                    // If the computed value wraps negative when cast to short, the upper bound is
                    // replaced with 32000 so the roll spread stays positive.
                    if (this.owner.stats[11] < 0) {
                        this.owner.stats[11] = 32000;
                    }
                }
                this.pos[2] = 0;
                this.attrs[7] = 0;
                if (this.attrs[4] != 33) {
                    this.attrs[3] = 0;
                }
                this.attrs[11] = 0;
                if (this.attrs[4] == 33) {
                    this.pos[5] = 40;
                }
                if (this.owner == engine.companion) {
                    this.pos[4] = (short) (this.owner.stats[10] + (this.owner.stats[7] << 1) + engine.random((this.owner.stats[10] + (this.owner.stats[7] << 1) + 1) / 10));
                } else {
                    this.pos[4] = (short) (this.owner.stats[10] + engine.random(this.owner.stats[11] - this.owner.stats[10] + 1));
                }
                break;
            case 39:
                this.pos[4] = (short) (this.owner.stats[10] + engine.random(this.owner.stats[11] - this.owner.stats[10] + 1));
                // owner.state[70] picks the travel mode: 3 is stationary, 2 gets range 120 and
                // every other value gets 1720.
                if (this.owner.state[70] == 3) {
                    this.pos[2] = 0;
                } else if (this.owner.state[70] == 2) {
                    this.pos[2] = 120;
                } else {
                    this.pos[2] = 1720;
                }
                this.attrs[7] = 0;
                // For odd directions the spawn point is first raised by a third of the owner's
                // height, then offset like behaviors 12-17.
                if (this.attrs[8] % 2 != 0) {
                    this.pos[1] -= this.owner.height / 3;
                }
                this.pos[0] += GameCore.DIRECTIONS[this.attrs[8]][0] * this.owner.width / 2;
                if (this.attrs[8] != 0) {
                    this.pos[1] += GameCore.DIRECTIONS[this.attrs[8]][1] * this.owner.height / 2;
                }
                // Only modes 4 and 6 keep the direction-based animation.
                if (this.owner.state[70] != 4 && this.owner.state[70] != 6) {
                    this.attrs[3] = 0;
                }
                // Speed comes from owner.state[73] rather than from paramWord.
                this.attrs[2] = this.owner.state[73];
                // Modes 2, 5 and 6 record a path to the player's current position. update's mode 2
                // follows the player's live position instead of targetX/targetY.
                if (this.owner.state[70] == 2 || this.owner.state[70] == 5 || this.owner.state[70] == 6) {
                    this.startX = this.pos[0];
                    this.startY = this.pos[1];
                    this.targetX = engine.player.stats[0];
                    this.targetY = engine.player.stats[1];
                }
                this.attrs[11] = 1;
                break;
            // Stationary, and attrs[14] = 0 disables the frame hit test. hitUnit ends this
            // behavior without damage.
            case 80:
                this.pos[2] = 0;
                this.attrs[7] = 0;
                this.attrs[14] = 0;
                break;
        }
        // Tile coordinates are taken after the spawn offsets, so they match the final pixel
        // position.
        short[] tilePos = engine.convertPosition(this.pos[0], this.pos[1], null, true);
        this.attrs[0] = (byte) tilePos[0];
        this.attrs[1] = (byte) tilePos[1];
    }

    /**
     * Advances one game tick for this skill effect: animates the sprite,
     * moves the projectile, and performs collision detection and damage
     * resolution for units in the target cell.
     */
    final void update() {
        // A finished effect drops its owner reference and sets dirty bit 2 every time it is
        // polled.
        if (this.attrs[3] == -1) {
            this.owner = null;
            engine.dirtyFlags |= 2;
            return;
        }
        boolean justFinished = false;
        // The frame advances when the period is below 2, or when frameTick is a multiple of
        // period*tickDivisor. For example, period 3 with divisor 2 advances every 6 ticks.
        if (this.attrs[3] >= 0 && this.frames != null) {
            ++this.frameTick;
            this.frameTick = (byte) (this.frameTick % 126);
            int animPeriod;
            if ((animPeriod = this.animParams & 0xF) < 2
                    || this.frameTick % (animPeriod * this.tickDivisor) == 0) {
                this.frameTick = 0;
                int numFrames = this.frames[this.attrs[3]].length;
                // Wrapping past the last frame returns to frame 0 and marks the animation as just
                // finished for the checks below.
                if (this.attrs[5] + 1 < numFrames) {
                    ++this.attrs[5];
                } else {
                    this.attrs[5] = 0;
                    justFinished = true;
                }
                // The field-0 read sets tickDivisor for the new frame and clears any hit boxes
                // loaded earlier.
                this.readFrameData(this.attrs[3], this.attrs[5], 0);
                engine.dirtyFlags |= 1;
            }
        }
        // When attrs[7] is 1 and the last animation is playing, the effect only waits for that
        // animation to wrap and then ends. No movement or hit test runs.
        if (this.attrs[3] == this.frames.length - 1 && this.attrs[7] == 1) {
            if (justFinished) {
                engine.dirtyFlags |= 2;
                this.attrs[3] = -1;
                return;
            }
        } else if (this.pos[2] == 0) {
            if (justFinished) {
                // On each wrap, sets active to false on every actor, then counts down the repeats
                // in pos[5]. Kind 33 with 40 repeats ends on its 40th wrap. A count of 0 ends the
                // effect on the first wrap.
                for (int i = 0; i < engine.actors.size(); ++i) {
                    ((Unit) engine.actors.elementAt(i)).active = false;
                }
                engine.dirtyFlags |= 2;
                if (this.pos[5] > 0) {
                    --this.pos[5];
                    if (this.pos[5] <= 0) {
                        this.pos[5] = 0;
                    }
                }
                if (this.pos[5] == 0) {
                    this.attrs[3] = -1;
                    return;
                }
                return;
            }
            // The frame hit test runs only for non-80 kinds while attrs[14] allows hits.
            if (this.attrs[4] != 80 && this.attrs[14] == 1) {
                // Field 1 returns 2 only when the frame carries hit boxes, and (2 >> 1) & 1 is 1.
                // A return of 0 skips the test.
                if ((this.readFrameData(this.attrs[3], this.attrs[5], 1) >> 1 & 1) == 1) {
                    for (int j = 0; j < this.hitBoxes.length / 4; ++j) {
                        short[] hitBox = new short[4];
                        // Hit boxes are stored relative to the effect, so each is shifted by
                        // pos[0]/pos[1] before the overlap test.
                        hitBox[0] = (short) (this.hitBoxes[j << 2] + this.pos[0]);
                        hitBox[1] = (short) (this.hitBoxes[(j << 2) + 1] + this.pos[1]);
                        hitBox[2] = (short) (this.hitBoxes[(j << 2) + 2] + this.pos[0]);
                        hitBox[3] = (short) (this.hitBoxes[(j << 2) + 3] + this.pos[1]);
                        for (int k = 0; k < engine.actors.size(); ++k) {
                            Unit unit;
                            // A unit is struck only if it is in view, not inactive, on the
                            // opposite side, not yet marked with this round id, overlapping the
                            // box and has frames.
                            if ((unit = (Unit) engine.actors.elementAt(k)).inView && !unit.isInactive(true) && (unit.state[13] == 1) != (this.attrs[12] == 1) && unit.state[41] != this.attrs[13] && unit.overlapsRect(hitBox) && unit.frames != null) {
                                this.hitUnit(unit, this.owner);
                                // Runs after hitUnit, so it replaces the state[41] value
                                // applyDamage wrote. Later frames and boxes of the same round then
                                // skip this unit.
                                unit.state[41] = this.attrs[13];
                            }
                        }
                    }
                }
                return;
            }
        } else {
            // Moving effects end once the distance travelled reaches the range.
            if (this.pos[3] >= this.pos[2]) {
                this.attrs[3] = -1;
                return;
            }
            // The speed passed to findBlocker. Most special paths below lower it to 1.
            short speed = 3;
            short[] newPos;
            // Behavior 16 first nudges the position by a fixed (3,1)-style offset per direction;
            // behavior 17 uses the mirrored offsets. Both then take a normal step.
            if (this.attrs[15] != 39) {
                if (this.attrs[15] != 15 && this.attrs[15] != 14) {
                    if (this.attrs[15] == 16) {
                        if (this.attrs[8] == 0) {
                            this.pos[0] -= 3;
                            this.pos[1] += 1;
                        } else if (this.attrs[8] == 1) {
                            this.pos[0] += 1;
                            this.pos[1] += 3;
                        } else if (this.attrs[8] == 2) {
                            this.pos[0] += 3;
                            this.pos[1] -= 1;
                        } else if (this.attrs[8] == 3) {
                            this.pos[0] -= 1;
                            this.pos[1] -= 3;
                        }
                        newPos = engine.stepPosition(this.pos[0], this.pos[1], this.attrs[2], this.attrs[8]);
                        speed = 1;
                    } else if (this.attrs[15] == 17) {
                        if (this.attrs[8] == 0) {
                            this.pos[0] += 3;
                            this.pos[1] += 1;
                        } else if (this.attrs[8] == 1) {
                            this.pos[0] += 1;
                            this.pos[1] -= 3;
                        } else if (this.attrs[8] == 2) {
                            this.pos[0] -= 3;
                            this.pos[1] -= 1;
                        } else if (this.attrs[8] == 3) {
                            this.pos[0] -= 1;
                            this.pos[1] += 3;
                        }
                        newPos = engine.stepPosition(this.pos[0], this.pos[1], this.attrs[2], this.attrs[8]);
                        speed = 1;
                    } else if (this.attrs[4] == 18) {
                        if (this.attrs[15] == 21) {
                            speed = 8;
                        } else {
                            speed = 6;
                        }
                        newPos = Unit.interpolatePath(this.startX, this.startY, this.targetX, this.targetY, this.pos[0], this.pos[1], speed);
                        speed = 1;
                        // pos[3] grows only here and on the behavior 39 homing path, so these are
                        // the only movers that reach the range test through travel.
                        this.pos[3] += this.attrs[2];
                    } else {
                        newPos = engine.stepPosition(this.pos[0], this.pos[1], this.attrs[2], this.attrs[8]);
                    }
                } else {
                    // Behaviors 14 and 15 drift one pixel per tick before stepping: direction 0 is
                    // +Y, 1 is +X, 2 is -Y and 3 is -X.
                    if (this.attrs[8] == 0) {
                        ++this.pos[1];
                    } else if (this.attrs[8] == 1) {
                        ++this.pos[0];
                    } else if (this.attrs[8] == 2) {
                        --this.pos[1];
                    } else if (this.attrs[8] == 3) {
                        --this.pos[0];
                    }
                    newPos = engine.stepPosition(this.pos[0], this.pos[1], this.attrs[2], this.attrs[8]);
                    speed = 1;
                }
            } else {
                // owner.state[71] == 1 lowers the speed passed to findBlocker to 1.
                if (this.owner.state[71] == 1) {
                    speed = 1;
                }
                if (this.owner.state[70] == 2 || this.owner.state[70] == 5) {
                    if (this.owner.state[70] == 2) {
                        // Mode 2 re-aims at the player's live position each tick. Mode 5 keeps the
                        // target fixed at spawn.
                        newPos = Unit.interpolatePath(this.startX, this.startY, engine.player.stats[0], engine.player.stats[1], this.pos[0], this.pos[1], this.attrs[2]);
                    } else {
                        newPos = Unit.interpolatePath(this.startX, this.startY, this.targetX, this.targetY, this.pos[0], this.pos[1], this.attrs[2]);
                    }
                    this.pos[3] += this.attrs[2];
                } else if (this.owner.state[70] == 6) {
                    // If start and target differ by more than 40 on both axes, mode 6 moves
                    // diagonally toward the target's quadrant using a point 5 pixels off the
                    // start. For example, start (0,0) and target (60,-50) use (5,-5). Otherwise it
                    // takes a straight step.
                    if (Math.abs(this.startX - this.targetX) > 40 && Math.abs(this.startY - this.targetY) > 40) {
                        if (this.targetX > this.startX) {
                            if (this.targetY > this.startY) {
                                newPos = Unit.interpolatePath(this.startX, this.startY, this.startX + 5, this.startY + 5, this.pos[0], this.pos[1], this.attrs[2]);
                            } else {
                                newPos = Unit.interpolatePath(this.startX, this.startY, this.startX + 5, this.startY - 5, this.pos[0], this.pos[1], this.attrs[2]);
                            }
                        } else if (this.targetY > this.startY) {
                            newPos = Unit.interpolatePath(this.startX, this.startY, this.startX - 5, this.startY + 5, this.pos[0], this.pos[1], this.attrs[2]);
                        } else {
                            newPos = Unit.interpolatePath(this.startX, this.startY, this.startX - 5, this.startY - 5, this.pos[0], this.pos[1], this.attrs[2]);
                        }
                    } else {
                        newPos = engine.stepPosition(this.pos[0], this.pos[1], this.attrs[2], this.attrs[8]);
                    }
                } else {
                    newPos = engine.stepPosition(this.pos[0], this.pos[1], this.attrs[2], this.attrs[8]);
                }
            }
            short newX = newPos[0];
            short newY = newPos[1];
            // Checks what unit would block the proposed position, excluding nothing beyond what
            // findBlocker applies for this owner and effect.
            Unit target = engine.findBlocker(newX, newY, this.owner, true, this, speed);
            // While the player is in state 11 or 12, or has a cooldown, the player is not treated
            // as a blocker.
            boolean playerImmune = engine.player.state[10] == 11
                    || engine.player.state[10] == 12 || engine.player.cooldown > 0;
            if (playerImmune && target == engine.player) {
                target = null;
            }
            if (target != null && target.isInactive(true)) {
                target = null;
            }
            // Another unit is struck. Running into the owner itself ends the effect.
            if (target != null && target != this.owner) {
                this.hitUnit(target, this.owner);
            } else if (target != null) {
                this.attrs[3] = -1;
            }
            // The move is committed only when nothing blocks it, so a struck effect stays where it
            // was for the next tick.
            if (target == null) {
                this.pos[0] = newX;
                this.pos[1] = newY;
                newPos = engine.convertPosition(this.pos[0], this.pos[1], null, true);
                this.attrs[0] = (byte) newPos[0];
                this.attrs[1] = (byte) newPos[1];
                engine.dirtyFlags |= 2;
            }
        }
    }

    /**
     * Handles collision between this skill effect and a target unit.
     * Applies damage unless the target is in an immune state, and ends
     * the effect depending on its behavior type.
     *
     * @param target  the unit that was struck
     * @param attacker the unit that originated the attack
     */
    private void hitUnit(Unit target, Unit attacker) {
        if (target == null) {
            return;
        }
        // No effect on the player during its cooldown, and the effect keeps going.
        if (engine.player.cooldown > 0 && target == engine.player) {
            return;
        }
        // Targets in any listed state[10] value, or in state 13 with state[65] == 2, are ignored
        // and the effect continues.
        if (target.state[10] != 11 && target.state[10] != 12
                && target.state[10] != 37 && target.state[10] != 38
                && target.state[10] != 39 && target.state[10] != 40
                && target.state[10] != 42 && target.state[10] != 71
                && target.state[10] != 26 && target.state[10] != 29
                && (target.state[10] != 13 || target.state[65] != 2)) {
            byte[] direction = new byte[5];
            // direction[4] is measured from the owner's position and passed on as the hit
            // direction.
            target.measure(direction, this.owner.stats[0], this.owner.stats[1]);
            // Behaviors 11-13 and 21-23 damage and end. Behaviors 18-20 and 33 damage and keep
            // going. Behavior 39 ends only if attacker.state[72] is 1. Behavior 80 ends without
            // damage. Unlisted codes do nothing.
            switch (this.attrs[15]) {
                case 11:
                case 12:
                case 13:
                case 21:
                case 22:
                case 23:
                    this.applyDamage(target, direction[4], attacker);
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                    this.applyDamage(target, direction[4], attacker);
                    ++this.hitCount;
                    // Multi-hit: with maxHits 3 the third hit ends the effect and resets the
                    // count. Earlier hits restart animation 0.
                    if (this.hitCount >= this.maxHits) {
                        this.attrs[3] = -1;
                        this.hitCount = 0;
                    } else {
                        this.attrs[3] = 0;
                    }
                    // Returning here skips the shared end at the bottom of the method.
                    return;
                case 18:
                case 19:
                case 20:
                case 33:
                    this.applyDamage(target, direction[4], attacker);
                    return;
                case 39:
                    this.applyDamage(target, direction[4], attacker);
                    if (attacker.state[72] != 1) {
                        return;
                    }
                    break;
                case 80:
                    break;
                default:
                    return;
            }
            this.attrs[3] = -1;
        }
    }

    /**
     * Draws the current animation frame at the effect's screen position,
     * offset by the map's pan coordinates.
     *
     * @param g      the graphics context to draw onto
     * @param camera the clip rectangle (left, top, right, bottom)
     */
    final void draw(Graphics g, short[] camera) {
        // The frame index is clamped because hitUnit can switch attrs[3] to animation 0 without
        // resetting attrs[5], which could then exceed the new animation's length.
        if (this.attrs[3] >= 0) {
            // viewRect[6] and [7] are added as pan offsets to turn map coordinates into screen
            // coordinates.
            int drawX = this.pos[0] + engine.viewRect[6];
            int drawY = this.pos[1] + engine.viewRect[7];
            engine.data.drawAnimation(g,
                    this.frames[this.attrs[3]], drawX, drawY,
                    Math.min(this.attrs[5], this.frames[this.attrs[3]].length - 1),
                    -1, camera);
        }
    }

    /**
     * Decodes the data word of one frame of the given animation.
     *
     * @param field which property to read (0=tick divisor, 1=hit boxes,
     *              2=the four extent bytes)
     * @return 1, 2 or 4 for the property read, or 0 if the frame has no such data
     */
    private int readFrameData(int animation, int frame, int field) {
        // Clears whatever hit boxes the array holds and resets the divisor, so a frame without
        // data leaves nothing stale behind.
        for (int i = 0; i < this.hitBoxes.length; ++i) {
            this.hitBoxes[i] = 0;
        }
        this.tickDivisor = 1;
        int frameData;
        // -1 from getShapeId means the frame has no data word, and the method returns 0.
        if ((frameData = engine.data.getShapeId(this.frames[animation][frame])) == -1) {
            return 0;
        }
        int numArgs = 0;
        switch (field) {
            case 0:
                // Bits 19-22 hold the tick divisor.
                this.tickDivisor = (byte) (frameData >> 19 & 0xF);
                numArgs = 1;
                break;
            case 1:
                {
                    int dataOffset;
                    // Bits 8-18 hold a data offset; the value 2047 means none and is passed to
                    // dataAt as -1.
                    if ((dataOffset = frameData >> 8 & 0x7FF) == 2047) {
                        dataOffset = -1;
                    }
                    int hitBoxData;
                    if ((hitBoxData = engine.data.dataAt(dataOffset)) != 0) {
                        // The top 5 bits of the first word give the box count. Each box takes two
                        // consecutive words: (bits 16-25, bits 0-9) minus 512 give x1,y1 and then
                        // x2,y2. For example, fields 500 and 530 decode to (-12, 18).
                        int numBoxes = hitBoxData >> 27 & 0x1F;
                        this.hitBoxes = new short[numBoxes << 2];
                        int count = 1;
                        for (int index = 0; index < numBoxes; ++index) {
                            this.hitBoxes[index << 2] = (short) ((hitBoxData >> 16 & 0x3FF) - 512);
                            this.hitBoxes[(index << 2) + 1] = (short) ((hitBoxData & 0x3FF) - 512);
                            // Moves to the next word. The last iteration reads one word past the
                            // final box, which is then unused.
                            hitBoxData = engine.data.dataAt(dataOffset + count++);
                            this.hitBoxes[(index << 2) + 2] = (short) ((hitBoxData >> 16 & 0x3FF) - 512);
                            this.hitBoxes[(index << 2) + 3] = (short) ((hitBoxData & 0x3FF) - 512);
                            hitBoxData = engine.data.dataAt(dataOffset + count++);
                        }
                        numArgs = 2;
                    }
                }
                break;
            case 2:
                {
                    int extraOffset;
                    // The low 8 bits hold the extent offset; 255 means none.
                    if ((extraOffset = frameData & 0xFF) == 255) {
                        extraOffset = -1;
                    }
                    int extraWord;
                    if ((extraWord = engine.data.dataAt(extraOffset)) != 0) {
                        // Each byte becomes its unsigned value minus 128, wrapped as a byte. For
                        // example, 0x90 gives (byte)(-112 - 128) = 16, which is 144 - 128.
                        this.extent[0] = (byte) ((byte) (extraWord >>> 24) - 128);
                        this.extent[1] = (byte) ((byte) (extraWord >> 16) - 128);
                        this.extent[2] = (byte) ((byte) (extraWord >> 8) - 128);
                        this.extent[3] = (byte) ((byte) extraWord - 128);
                        numArgs = 4;
                    }
                }
                break;
        }
        return numArgs;
    }

    /**
     * Calculates and applies damage to a target unit from this skill effect.
     * Rolls for a critical hit (double damage), computes the damage for the
     * attacker's side, applies status timers, subtracts the damage from the
     * target's health and queues a damage number.
     *
     * @param target       the unit taking damage
     * @param hitDirection direction from which the target was hit
     * @param attacker     the unit dealing damage
     */
    private void applyDamage(Unit target, byte hitDirection, Unit attacker) {
        byte[] direction = new byte[5];
        // Tags the target with the owner's state[13]. In the frame hit test, update overwrites
        // this with the round id afterwards.
        target.state[41] = this.owner.state[13];
        // Damage is multiplied by scale/10 near the end: 10 for a normal hit and 20 for a
        // critical.
        int scale = 10;
        // The crit chance is the sum of critChance, stats[8]/28, stats[24]/14, buffTimers[0],
        // skills[7][1] and an equipment bonus from column 6 (only when the target is not the
        // player). For example, 5+2+2+0+3 crits when random(100) < 12.
        if (engine.random(100) < attacker.critChance + attacker.stats[8] / 28
                + attacker.stats[24] / 14 + attacker.buffTimers[0]
                + attacker.skills[7][1]
                + (target != engine.player
                && engine.player.equipment[0][4] > 0
                && DataUtil.lookup(engine.data.consumableTable,
                engine.player.equipment[0][4] + engine.player.equipmentOffset - 1, 6, 0, null, false) > 0
                ? DataUtil.lookup(engine.data.consumableTable,
                engine.player.equipment[0][4] + engine.player.equipmentOffset - 1, 6, 0, null, false)
                : 0)) {
            scale = 20;
        }
        // Cleared before the branches below, which may set it again.
        target.buffTimers[11] = 0;
        // Three damage formulas apply, depending on whether the attacker is another unit, the
        // companion or the player.
        if (attacker != engine.player && attacker != engine.companion) {
            // Damage for other units is pos[4] - (stats[12]+stats[8]+stats[9]) *
            // (100-attacker.stats[7]) / 100. For example, 100 - 40*75/100 = 70.
            target.health[2] = this.pos[4] - (target.stats[12] + target.stats[8] + target.stats[9])
                    * (100 - attacker.stats[7]) / 100;
            if (this.attrs[15] == 39) {
                // Behavior 39 scales damage by state[63]/10 (15 means ×1.5). state[66] then adds
                // knockback 3, or a 30% chance to set one buff timer.
                target.health[2] = target.health[2] * attacker.state[63] / 10;
                switch (attacker.state[66]) {
                    case 1:
                        target.knockback = 3;
                        break;
                    case 2:
                        if (engine.random(100) < 30) {
                            target.buffTimers[9] = 20;
                        }
                        break;
                    case 3:
                        if (engine.random(100) < 30) {
                            target.buffTimers[11] = 40;
                        }
                        break;
                    case 4:
                        if (engine.random(100) < 30) {
                            target.buffTimers[13] = 150;
                        }
                        break;
                    case 5:
                        if (engine.random(100) < 30) {
                            target.buffTimers[10] = 50;
                        }
                        break;
                }
            }
            if (this.attrs[15] == 33) {
                target.health[2] = target.health[2] * attacker.state[63] / 10;
            }
            if (this.attrs[4] == 34) {
                target.health[2] = target.health[2] * attacker.state[63] / 10;
                target.buffTimers[9] = 20;
            }
            // Every formula floors damage at 1 before the crit scale is applied.
            if (target.health[2] <= 0) {
                target.health[2] = 1;
            }
        } else if (attacker == engine.companion) {
            // The companion starts from the raw roll, then adds kind-based bonuses.
            target.health[2] = this.pos[4];
            if (this.attrs[4] == 15) {
                target.buffTimers[9] = 20;
            }
            if (this.attrs[4] == 12) {
                // Kind 12 triples to 29/10 and adds 2% per skill level above 1. For example, 100
                // at level 3 gives 290 + 400/100 = 294.
                target.health[2] = target.health[2] * 29 / 10
                        + (target.health[2] * (engine.player.skills[10][1] - 1) << 1) / 100;
                if (engine.random(100) < 35 + (engine.player.skills[10][1] - 1)) {
                    if (Unit.canBeTargeted(target)) {
                        target.knockback = 3;
                    }
                }
            }
            if (this.attrs[4] == 19) {
                // Kind 19 adds a quarter of the damage plus a small level term. For example, 100
                // at level 1 gives 125.
                target.health[2] = (int) (target.health[2]
                        + (target.health[2] * 0.25 + (engine.player.skills[11][1] - 1) * 0.03));
            }
            if (this.attrs[4] == 20) {
                target.health[2] = (int) (target.health[2]
                        + (target.health[2] * 0.1 + (engine.player.skills[12][1] - 1) * 0.02));
                if (engine.random(100) < 30 + (engine.player.skills[12][1] - 1)) {
                    target.buffTimers[9] = 20;
                }
            }
            if (this.attrs[4] == 16) {
                // Kind 16 adds 1.5 times the damage. For example, 100 becomes 250.
                target.health[2] = (int) (target.health[2]
                        + (target.health[2] * 1.5 + (engine.player.skills[13][1] - 1) * 0.02));
                target.buffTimers[13] = 150;
            }
            if (target.health[2] <= 0) {
                target.health[2] = 1;
            }
        } else {
            // Player damage is pos[4] - stats[12] * (100 - buffTimers[4] - skills[8][1]) / 100.
            // For example, 100 - 20*90/100 = 82.
            target.health[2] = this.pos[4] - target.stats[12]
                    * (100 - engine.player.buffTimers[4] - engine.player.skills[8][1]) / 100;
            if (this.attrs[15] == 14) {
                // Behavior 14 adds 45% plus 5% per level above 1. The chance to set buffTimers[9]
                // is (9+level) * (100 - stats[24]) / 100, so 10% at level 1 against stats[24] = 0.
                target.health[2] = (int) (target.health[2]
                        + (target.health[2] * 0.45 + target.health[2] * (engine.player.skills[3][1] - 1) * 5 / 100));
                if (engine.random(100) < (9 + engine.player.skills[3][1]) * (100 - target.stats[24]) / 100) {
                    target.buffTimers[9] = 20;
                }
            }
            if (this.attrs[15] == 15 || this.attrs[15] == 16 || this.attrs[15] == 17) {
                // Behaviors 15-17 add 70% plus 5% per level relative to 5, so lower levels reduce
                // the bonus. For example, 100 at level 3 gives 100 + 70 - 10 = 160.
                target.health[2] = (int) (target.health[2]
                        + (target.health[2] * 0.7 + target.health[2] * (engine.player.skills[3][1] - 5) * 5 / 100));
                if (engine.random(100) < (9 + engine.player.skills[3][1]) * (100 - target.stats[24]) / 100) {
                    target.buffTimers[9] = 20;
                }
            }
            // Equipment column 4 adds a percentage. For example, 10 turns 82 into 90.
            if (engine.player.equipment[0][4] > 0 && DataUtil.lookup(engine.data.consumableTable,
                    engine.player.equipment[0][4] + engine.player.equipmentOffset - 1, 4, 0, null, false) > 0) {
                int extraDmg = DataUtil.lookup(engine.data.consumableTable,
                        engine.player.equipment[0][4] + engine.player.equipmentOffset - 1, 4, 0, null, false);
                target.health[2] += target.health[2] * extraDmg / 100;
            }
        }
        target.health[2] = target.health[2] * scale / 10;
        // Queues the amount, a sprite count chosen by crit or normal, and the scale for the damage
        // number.
        int[] hitText = new int[3];
        hitText[0] = target.health[2];
        hitText[1] = scale > 10
                ? ((short[]) engine.data.effectSprites.elementAt(1)).length
                : ((short[]) engine.data.bgSprites.elementAt(1)).length;
        hitText[2] = scale;
        target.damageTexts.addElement(hitText);
        if (target.state[10] == 11) {
            target.state[75] = target.state[31];
            target.state[22] = target.state[32];
        }
        // Every hit on a non-player unit extends the combo and resets its timer to 30. unlock is
        // called again on each hit at 100 or more (42) and at 500 or more (43).
        if (target != engine.player) {
            ++engine.player.comboCount;
            engine.player.comboTimer = 30;
            if (engine.player.comboCount >= 500) {
                engine.unlock(43, true);
            } else if (engine.player.comboCount >= 100) {
                engine.unlock(42, true);
            }
        }
        // In these states the target's current action is kept and timers 9 and 11 are cleared. In
        // any other state the target is knocked back and switched to action 8.
        boolean keepsAction = target.state[10] == 30 || target.state[10] == 17
                || target.state[10] == 26 || target.state[10] == 20
                || target.state[10] == 14 || target.state[10] == 23
                || target.state[10] == 35 || target.state[10] == 36
                || target.state[10] == 41 || target.state[10] == 72
                || target.state[10] == 73 || target.state[10] == 74
                || (target.state[10] == 13 && target.state[65] == 1);
        if (keepsAction) {
            target.buffTimers[9] = 0;
            target.buffTimers[11] = 0;
        }
        if (!keepsAction) {
            target.measure(direction, attacker.stats[0], attacker.stats[1]);
            // knockbackDir is the direction opposite (d % 4). For example, 3 gives 5 > 3, so 1;
            // and 1 gives 3.
            target.knockbackDir = (byte) (direction[4] % 4 + 2 > 3 ? direction[4] % 4 - 2 : direction[4] % 4 + 2);
            target.setAction(hitDirection, hitDirection, 8);
            target.state[42] = 0;
        }
        // Caps the amount subtracted below.
        if (target.health[2] > 99999999) {
            target.health[2] = 99999999;
        }
        if (target.state[39] == 1) {
            target.state[39] = 2;
        }
        // Health floors at 0, and reaching 0 switches to action 8 even when keepsAction was true.
        target.health[0] -= target.health[2];
        if (target.health[0] <= 0) {
            target.health[0] = 0;
            target.state[42] = 0;
            target.setAction(hitDirection, hitDirection, 8);
        }
        // state[43] is set to the frame count of the crit or normal hit animation. Normal hits
        // also pick a random variant.
        if (scale > 10) {
            target.state[43] = (byte) engine.data.animations[engine.effectAnimIds[0][1]][0].length;
            target.state[45] = 4;
        } else {
            target.state[43] = (byte) engine.data.animations[engine.effectAnimIds[0][0]][0].length;
            target.state[45] = 0;
            target.variant = (byte) engine.random(4);
        }
        // Only targets with state[13] above 1 update the player's target info. state[25] 2 sets
        // the target bar and name; state[25] 3 sets the boss bar, health and name.
        if (target.state[13] > 1) {
            String[] unitName = new String[]{""};
            DataUtil.lookup(engine.data.unitTable, target.templateId, 0, 0, unitName, false);
            if (target.state[25] == 2) {
                engine.player.targetBarTimer = engine.player.targetBarDuration;
                target.healthBarTimer = engine.player.targetBarDuration;
                engine.player.targetName = unitName[0];
            }
            if (target.state[25] == 3) {
                target.healthBarTimer = engine.player.bossBarDuration;
                engine.player.bossBarShown = true;
                engine.player.targetInfo[0] = target.health[1];
                engine.player.targetInfo[1] = target.health[0];
                engine.player.bossName = unitName[0];
            }
            engine.player.targetInfo[2] = target.stats[25];
            engine.player.targetInfo[3] = target.state[13];
            engine.player.targetInfo[4] = target.state[24];
        }
    }
}
