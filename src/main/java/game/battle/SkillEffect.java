/*
 * Runs one animated skill effect in battle, from setup to the damage it deals. launch takes a
 * start point, frame sets, a rate and an owner, then sets up state for the effect type. update is
 * then called each tick: it advances the animation and either moves the effect along a path or
 * tests the current frame's hit box against units. hitTarget filters each contact and calls
 * applyDamage, which computes the damage and applies it to the target. draw renders the current
 * frame. The small arrays attrs and coords hold all this state, and attrs[3] equal to -1 marks the
 * effect as finished for update and draw.
 */
package game.battle;

import javax.microedition.lcdui.Graphics;

public final class SkillEffect {
    /**
     * Slots as the code uses them: 0 and 1 grid cell, 2 step length, 3 current action index or -1
     * when finished, 4 effect type, 5 frame within the action, 8 launch direction, 10 owner's
     * skill level, 12 owner flag, 13 hit id, and 14 set to 1 when frames may hit.
     */
    protected byte[] attrs;
    /**
     * Slots 0 and 1 are the position, 2 the travel range (0 keeps the effect in place), 3 the
     * distance travelled so far, 4 the rolled base damage and 5 an extra count of loops for
     * stationary effects.
     */
    protected short[] coords;
    /**
     * Frame ids grouped by action; draw and readFrameData index them as
     * frames[attrs[3]][attrs[5]].
     */
    private short[][] frames;
    /**
     * The low 4 bits give the frame delay, and bits 10 to 15 give the starting step length.
     */
    private int rate; // 技能效果的播放速度参数
    private GameState game;
    private Unit owner;
    /**
     * Hit box corners relative to coords[0..1], loaded by readFrameData in mode 1 and cleared on
     * every other read.
     */
    private byte[] offsets;
    protected byte[] colors;
    /**
     * Wraps at 126 and is reset to 0 after each frame advance.
     */
    private byte tick; // 内部帧计数
    private byte tickScale; // 播放速度倍率
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;

    /**
     * attrs[3] starts at -1, so update and draw treat the effect as finished until launch runs.
     */
    public SkillEffect(GameState game) {
        this.game = game;
        this.attrs = new byte[15];
        this.attrs[3] = -1;
        this.tickScale = 1;
        this.offsets = new byte[4];
        this.colors = new byte[4];
        this.coords = new short[6];
    }

    /**
     * The skill id 80 forces type 80 whatever the type argument is, and hitId is later stamped on
     * each unit this effect hits.
     */
    final void launch(int x, int y, short[][] frames, int rate, int type, int action, int skillId, Unit owner, int hitId) {
        this.rate = rate;
        this.frames = frames;
        this.owner = owner;
        this.coords[3] = 0;
        this.coords[0] = (short) x;
        this.coords[1] = (short) y;
        if (this.owner != null) {
            this.attrs[10] = this.owner.skills[skillId][1];
        }
        // Example: rate 0x1403 gives a step of (0x1403 >> 10) & 0x3F = 5 and a frame delay of 3.
        this.attrs[2] = (byte) (this.rate >> 10 & 0x3F);
        // attrs[8] keeps the direction even where a type below resets attrs[3] to play action 0.
        this.attrs[8] = (this.attrs[3] = (byte) action);
        if (skillId == 80) {
            this.attrs[4] = 80;
        } else {
            this.attrs[4] = (byte) type;
        }
        this.attrs[5] = 0;
        this.attrs[6] = 0;
        this.attrs[9] = 1;
        this.attrs[7] = 0;
        this.attrs[11] = 0;
        this.attrs[12] = 0;
        this.tick = 0;
        this.tickScale = 1;
        this.colors[0] = 0;
        this.colors[1] = 0;
        this.colors[2] = 0;
        this.colors[3] = 0;
        this.attrs[13] = (byte) hitId;
        this.attrs[14] = 1;
        this.coords[4] = 0;
        // Mode 2 loads colors from the first frame of the launch action and leaves tickScale at 1.
        this.readFrameData(0, 0, 2);
        // update only tests units whose state[13]==1 flag differs from attrs[12], so units
        // matching the owner on that flag are never hit by frame boxes.
        if (this.owner != null && this.owner.state[13] == 1) {
            this.attrs[12] = 1;
        }
        DataTables.read(this.game.data.skillTable, skillId, 2, 0, null, false);
        switch (this.attrs[4]) {
            // When the owner is the player, the damage range is first recomputed. Example:
            // attrs[21]=100, attrs[7]=5, attrs[8]=28, attrs[25]=2 give a low of 90+10=100 and a
            // high of 100+100*28/14/2+10=210. coords[4] then adds game.random(high-low+1) to the
            // low value.
            case 14: {
                if (this.owner == this.game.player) {
                    this.owner.attrs[10] = (short) (this.owner.attrs[21] * 9 / 10 + (this.owner.attrs[7] << 1));
                    this.owner.attrs[11] = (short) (this.owner.attrs[21] + this.owner.attrs[21] * this.owner.attrs[8] / 14 / this.owner.attrs[25] + (this.owner.attrs[7] << 1));
                }
                this.coords[4] = (short) (this.owner.attrs[10] + this.game.random(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                this.coords[2] = 72;
                this.attrs[7] = 0;
                // The start moves half a sprite along the direction, and the vertical shift is
                // skipped for direction 0.
                this.coords[0] += (short) (GameState.DIRECTIONS[this.attrs[8]][0] * this.owner.spriteWidth / 2);
                if (this.attrs[8] != 0) {
                    this.coords[1] += (short) (GameState.DIRECTIONS[this.attrs[8]][1] * this.owner.spriteHeight / 2);
                }
                this.attrs[3] = 0;
                this.attrs[11] = 1;
                break;
            }
            // Same range roll and range 72 as type 14, but odd directions first lift the start by
            // a third of the sprite height, and the launch action is kept.
            case 19: {
                if (this.owner == this.game.player) {
                    this.owner.attrs[10] = (short) (this.owner.attrs[21] * 9 / 10 + (this.owner.attrs[7] << 1));
                    this.owner.attrs[11] = (short) (this.owner.attrs[21] + this.owner.attrs[21] * this.owner.attrs[8] / 14 / this.owner.attrs[25] + (this.owner.attrs[7] << 1));
                }
                this.coords[4] = (short) (this.owner.attrs[10] + this.game.random(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                this.coords[2] = 72;
                this.attrs[7] = 0;
                if (this.attrs[8] % 2 != 0) {
                    this.coords[1] -= (short) (this.owner.spriteHeight / 3);
                }
                this.coords[0] += (short) (GameState.DIRECTIONS[this.attrs[8]][0] * this.owner.spriteWidth / 2);
                if (this.attrs[8] != 0) {
                    this.coords[1] += (short) (GameState.DIRECTIONS[this.attrs[8]][1] * this.owner.spriteHeight / 2);
                }
                this.attrs[11] = 1;
                break;
            }
            // Range 0 sends these types to the stationary branch of update, and type 33 also asks
            // for 30 extra loops through coords[5].
            case 31:
            case 32:
            case 33: {
                this.coords[2] = 0;
                this.attrs[7] = 0;
                this.attrs[3] = 0;
                this.attrs[11] = 0;
                if (this.attrs[4] == 33) {
                    this.coords[5] = 30;
                }
                this.coords[4] = (short) (this.owner.attrs[10] + this.game.random(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                break;
            }
            // Type 28 records its start and steers toward the player's current position on every
            // update, 4 units per step. With a range of 100 that gives 25 moves.
            case 28: {
                this.coords[4] = (short) (this.owner.attrs[10] + this.game.random(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                this.coords[2] = 100;
                this.attrs[7] = 0;
                if (this.attrs[8] % 2 != 0) {
                    this.coords[1] -= (short) (this.owner.spriteHeight / 3);
                }
                this.coords[0] += (short) (GameState.DIRECTIONS[this.attrs[8]][0] * this.owner.spriteWidth / 2);
                if (this.attrs[8] != 0) {
                    this.coords[1] += (short) (GameState.DIRECTIONS[this.attrs[8]][1] * this.owner.spriteHeight / 2);
                }
                this.startX = this.coords[0];
                this.startY = this.coords[1];
                this.attrs[3] = 0;
                this.attrs[2] = 4;
                this.attrs[11] = 1;
                break;
            }
            // These types aim at the player's position as it was at launch, with a step of 8. With
            // a range of 1200, type 27 makes 150 moves; with a range of 300, types 29 and 30 stop
            // once 38 moves reach 304.
            case 27:
            case 29:
            case 30: {
                this.coords[4] = (short) (this.owner.attrs[10] + this.game.random(this.owner.attrs[11] - this.owner.attrs[10] + 1));
                if (this.attrs[4] == 29 || this.attrs[4] == 30) {
                    this.coords[2] = 300;
                } else {
                    this.coords[2] = 1200;
                }
                this.attrs[7] = 0;
                if (this.attrs[8] % 2 != 0) {
                    this.coords[1] -= (short) (this.owner.spriteHeight / 3);
                }
                if (this.attrs[8] != 0) {
                    this.coords[1] += (short) (GameState.DIRECTIONS[this.attrs[8]][1] * this.owner.spriteHeight / 2);
                }
                this.startX = this.coords[0];
                this.startY = this.coords[1];
                this.targetX = this.game.player.attrs[0];
                this.targetY = this.game.player.attrs[1];
                this.attrs[3] = 0;
                this.attrs[2] = 8;
                this.attrs[11] = 1;
                break;
            }
            // Type 80 stays in place and has attrs[14] cleared, so update returns before any frame
            // hit test.
            case 80: {
                this.coords[2] = 0;
                this.attrs[7] = 0;
                this.attrs[14] = 0;
                break;
            }
        }
        // Each cell coordinate is stored as a byte in attrs[0] and attrs[1].
        final short[] cell = this.game.gridPos(this.coords[0], this.coords[1], null, true);
        this.attrs[0] = (byte) cell[0];
        this.attrs[1] = (byte) cell[1];
    }

    /**
     * A finished effect drops its owner and marks the game dirty with flag 2 each time it is
     * called.
     */
    final void update() {
        if (this.attrs[3] == -1) {
            this.owner = null;
            this.game.dirty |= 2;
            return;
        }
        boolean looped = false;
        if (this.attrs[3] >= 0 && this.frames != null) {
            ++this.tick;
            this.tick %= 126;
            int delay;
            // A delay under 2 advances a frame on every call; otherwise the frame advances once
            // tick reaches a multiple of delay*tickScale, for example every 6 calls for delay 3
            // and scale 2.
            if ((delay = (this.rate & 0xF)) < 2 || this.tick % (delay * this.tickScale) == 0) {
                this.tick = 0;
                final int length = this.frames[this.attrs[3]].length;
                if (this.attrs[5] + 1 < length) {
                    ++this.attrs[5];
                } else {
                    this.attrs[5] = 0;
                    looped = true;
                }
                // Mode 0 reloads tickScale from the new frame, so each frame can set how long it
                // is held.
                this.readFrameData(this.attrs[3], this.attrs[5], 0);
                this.game.dirty |= 1;
            }
        }
        // If the last action is playing with attrs[7] equal to 1, the effect ends after one full
        // loop; otherwise it is treated as stationary or moving according to coords[2].
        if (this.attrs[3] != this.frames.length - 1 || this.attrs[7] != 1) {
            if (this.coords[2] == 0) {
                // At the end of each loop the owner's state[42] counter, if positive, is spent to
                // queue another entry through game.logic. coords[5] then counts the remaining
                // loops: type 33 ends after 30 loops, and a count of 0 ends the effect on its
                // first loop.
                if (looped) {
                    if (this.owner != null && this.owner.state[42] > 0) {
                        --this.owner.state[42];
                        this.game.logic.enqueueEntry(this.owner.attrs[0], this.owner.attrs[1], this.owner.state[9], this.owner.skills[this.owner.state[44]][3], 1, this.owner);
                    }
                    for (int i = 0; i < this.game.units.size(); ++i) {
                        ((Unit) this.game.units.elementAt(i)).visible = false;
                    }
                    this.game.dirty |= 2;
                    if (this.coords[5] > 0) {
                        --this.coords[5];
                        if (this.coords[5] <= 0) {
                            this.coords[5] = 0;
                        }
                    }
                    if (this.coords[5] == 0) {
                        this.attrs[3] = -1;
                        return;
                    }
                    return;
                } else {
                    // HUD effects fire on fixed frames: frame 7 of type 13 and frame 1 of type 11.
                    if (this.attrs[4] == 13 && this.attrs[5] == 7) {
                        this.game.hud.effectTicks = 1;
                        this.game.hud.effectMode = 4;
                    } else if (this.attrs[4] == 11 && this.attrs[5] == 1) {
                        this.game.hud.effectTicks = 1;
                        this.game.hud.effectMode = 6;
                    }
                    if (this.attrs[4] == 80 || this.attrs[14] != 1) {
                        return;
                    }
                    // In mode 1 the result is 2 only when the frame has a box, so bit 1 is set
                    // only on frames that carry a hit box.
                    final int frameFlags = this.readFrameData(this.attrs[3], this.attrs[5], 1);
                    if ((frameFlags >> 1 & 0x1) != 0x1) {
                        return;
                    }
                    // 当前帧的攻击判定框
                    final short[] hitBox = {(short) (this.offsets[0] + this.coords[0]), (short) (this.offsets[1] + this.coords[1]), (short) (this.offsets[2] + this.coords[0]), (short) (this.offsets[3] + this.coords[1])};
                    for (int j = 0; j < this.game.units.size(); ++j) {
                        final Unit unit = (Unit) this.game.units.elementAt(j);
                        if (unit.inView && !unit.isInactive(true)) {
                            if (((unit.state[13] == 1) ? 1 : 0) != this.attrs[12]) {
                                // Each hit stamps the unit's state[41] with the hit id, so one
                                // launch damages a unit at most once through frame boxes.
                                if (unit.state[41] != this.attrs[13] && unit.hitsArea(hitBox) && unit.frames != null) {
                                    this.hitTarget(unit, this.owner);
                                    unit.state[41] = this.attrs[13];
                                }
                            }
                        }
                    }
                }
                return;
            }
            // The effect ends once travel reaches its range. Each step adds its length to
            // coords[3].
            if (this.coords[3] >= this.coords[2]) {
                this.attrs[3] = -1;
                return;
            }
            // Types 27 to 30 move toward a point with Unit.interpolate and use hit mode 1 in
            // findUnit. Other types move by game.nextStep along attrs[8] with mode 3. Every step
            // adds attrs[2] to the distance, whether or not something is hit.
            short[] next = null;
            int hitMode = 3;
            if (this.attrs[4] == 27) {
                next = Unit.interpolate(this.startX, this.startY, this.targetX, this.targetY, this.coords[0], this.coords[1], 8);
                hitMode = 1;
                this.coords[3] += this.attrs[2];
            } else if (this.attrs[4] == 28) {
                next = Unit.interpolate(this.startX, this.startY, this.game.player.attrs[0], this.game.player.attrs[1], this.coords[0], this.coords[1], 4);
                hitMode = 1;
                this.coords[3] += this.attrs[2];
            } else if (this.attrs[4] == 29 || this.attrs[4] == 30) {
                next = Unit.interpolate(this.startX, this.startY, this.targetX, this.targetY, this.coords[0], this.coords[1], 6);
                hitMode = 1;
                this.coords[3] += this.attrs[2];
            } else {
                next = this.game.nextStep(this.coords[0], this.coords[1], this.attrs[2], this.attrs[8]);
                this.coords[3] += this.attrs[2];
            }
            final short nextX = next[0];
            final short nextY = next[1];
            Unit target;
            // An inactive unit found on the path counts as no contact, so the effect passes over
            // it.
            if ((target = this.game.findUnit(nextX, nextY, this.owner, true, this, hitMode)) != null && target.isInactive(true)) {
                target = null;
            }
            if (target != null) {
                // Reaching its own owner ends the effect without damage.
                if (target != this.owner) {
                    this.hitTarget(target, this.owner);
                } else {
                    this.attrs[3] = -1;
                }
            }
            // The position moves only when nothing was hit. A type 28 hit does not end the effect,
            // so it tests again from the same spot on the next update.
            if (target == null) {
                this.coords[0] = nextX;
                this.coords[1] = nextY;
                final short[] cell = this.game.gridPos(this.coords[0], this.coords[1], null, true);
                this.attrs[0] = (byte) cell[0];
                this.attrs[1] = (byte) cell[1];
                this.game.dirty |= 2;
                return;
            }
        } else if (looped) {
            this.game.dirty |= 2;
            this.attrs[3] = -1;
        }
    }

    /**
     * The player is immune while shots is positive, and targets whose state[10] is in the long
     * list below take no hit at all.
     */
    private void hitTarget(final Unit unit, final Unit attacker) {
        if (unit != null) {
            if (this.game.player.shots > 0 && unit == this.game.player) {
                return;
            }
            if (unit.state[10] == 11 || unit.state[10] == 12 || unit.state[10] == 60 || unit.state[10] == 61 || unit.state[10] == 62 || unit.state[10] == 64 || unit.state[10] == 63 || unit.state[10] == 65 || unit.state[10] == 66 || unit.state[10] == 67 || unit.state[10] == 68 || unit.state[10] == 69 || unit.state[10] == 70 || unit.state[10] == 71 || unit.state[10] == 72 || unit.state[10] == 73 || unit.state[10] == 74 || unit.state[10] == 75 || unit.state[10] == 27 || unit.state[10] == 32 || unit.state[10] == 34 || unit.state[10] == 35 || unit.state[10] == 33 || unit.state[10] == 36 || unit.state[10] == 22 || unit.state[10] == 38 || unit.state[10] == 40 || unit.state[10] == 41 || unit.state[10] == 42 || unit.state[10] == 43 || unit.state[10] == 44 || unit.state[10] == 45 || unit.state[10] == 46 || unit.state[10] == 47 || unit.state[10] == 48 || unit.state[10] == 49 || unit.state[10] == 50 || unit.state[10] == 51) {
                return;
            }
            final byte[] directions = new byte[5];
            // directions[4], computed from the owner's position, becomes the facing used for the
            // target's hit reaction.
            unit.computeDirections(directions, this.owner.attrs[0], this.owner.attrs[1]);
            // Types 14, 19, 27, 29 and 30 end after their first damaging hit. Types 28 and 31 to
            // 33 keep going. Type 80 ends without damage, and any other type does nothing.
            switch (this.attrs[4]) {
                case 14:
                case 19:
                case 27:
                case 29:
                case 30: {
                    this.applyDamage(unit, directions[4], (short) 0, attacker);
                    this.attrs[3] = -1;
                    break;
                }
                case 28:
                case 31:
                case 32:
                case 33: {
                    this.applyDamage(unit, directions[4], (short) 0, attacker);
                    break;
                }
                case 80: {
                    this.attrs[3] = -1;
                    break;
                }
                default:
            }
        }
    }

    /**
     * The screen position adds game.bounds[6] and [7] to the effect position. The frame index is
     * clamped to the action's last frame in case attrs[5] runs past a shorter action.
     */
    final void draw(final Graphics graphics, final short[] clip) {
        if (this.attrs[3] < 0) {
            return;
        }
        final int drawX = this.coords[0] + this.game.bounds[6];
        final int drawY = this.coords[1] + this.game.bounds[7];
        this.game.data.drawSprite(graphics, this.frames[this.attrs[3]], drawX, drawY, Math.min(this.attrs[5], this.frames[this.attrs[3]].length - 1), -1, clip);
    }

    /**
     * Each call clears offsets and resets tickScale to 1 before decoding. The frame code packs the
     * scale in bits 26 to 29, a box index in bits 13 to 25 and a color index in bits 0 to 12. The
     * result is 0 when there is no code or the looked-up value is 0; otherwise it is 1 for mode 0,
     * 2 for mode 1 and 4 for mode 2.
     */
    private int readFrameData(final int action, final int frame, final int mode) {
        this.offsets[3] = 0;
        this.offsets[2] = 0;
        this.offsets[1] = 0;
        this.offsets[0] = 0;
        this.tickScale = 1;
        final int code;
        if ((code = this.game.data.frameCode(this.frames[action][frame])) != -1) {
            int result = 0;
            switch (mode) {
                case 0: {
                    this.tickScale = (byte) (code >> 26 & 0xF);
                    result = 1;
                    break;
                }
                case 1: {
                    final int box;
                    // 偏移量以 +128 偏置存储
                    if ((box = this.game.data.colorAt(code >> 13 & 0x1FFF)) != 0) {
                        // Each byte of the packed value loses its +128 bias, so a stored 144
                        // becomes 16 and a stored 112 becomes -16.
                        this.offsets[0] = (byte) ((byte) (box >>> 24) - 128);
                        this.offsets[1] = (byte) ((byte) (box >> 16) - 128);
                        this.offsets[2] = (byte) ((byte) (box >> 8) - 128);
                        this.offsets[3] = (byte) ((byte) box - 128);
                        result = 2;
                    }
                    break;
                }
                case 2: {
                    final int box;
                    // When the looked-up value is 0, colors keep their previous values; launch
                    // zeroes them just before its mode 2 read.
                    if ((box = this.game.data.colorAt(code & 0x1FFF)) != 0) {
                        this.colors[0] = (byte) ((byte) (box >>> 24) - 128);
                        this.colors[1] = (byte) ((byte) (box >> 16) - 128);
                        this.colors[2] = (byte) ((byte) (box >> 8) - 128);
                        this.colors[3] = (byte) ((byte) box - 128);
                        result = 4;
                        break;
                    }
                    break;
                }
            }
            return result;
        }
        return 0;
    }

    private void applyDamage(final Unit target, final byte direction, final short extra, final Unit attacker) {
        target.state[41] = this.owner.state[13];
        // The multiplier is in tenths: 10 is normal damage, and a critical roll gives 20 plus
        // skill 6's level, for example 23 for 2.3 times.
        short multiplier = 10;
        final int roll = this.game.random(100);
        int bonus = 0;
        // The bonus applies only against non-player targets when the player's slot value is
        // positive and leaves remainder 3 when divided by 5. For example, 13 gives (13/5+1)*5 =
        // 15.
        if (target != this.game.player && this.game.player.slotTable[0][4] % 5 == 3 && this.game.player.slotTable[0][4] > 0) {
            bonus = (this.game.player.slotTable[0][4] / 5 + 1) * 5;
        }
        if (roll < attacker.rank + attacker.attrs[8] / 28 + (attacker.attrs[24] + ((attacker.shieldTicks > 0) ? (attacker.skills[26][1] * 10) : 0)) / 14 + attacker.statusTimers[0] + bonus + attacker.skills[6][1]) {
            multiplier = (short) (20 + attacker.skills[6][1]);
        }
        if (attacker != this.game.player) {
            // Without the player as attacker, defense is scaled before it is subtracted. Example:
            // coords[4]=200, target defense sum 50, player skill 16 at level 2 and attacker
            // attrs[7]=10 give 50*110/100=55, then 55*90/100=49, for 151 damage.
            target.stats[2] = this.coords[4] - (target.attrs[12] + target.attrs[8] + target.attrs[9]) * (100 + this.game.player.skills[16][1] * 5) / 100 * (100 - attacker.attrs[7]) / 100;
            if (this.attrs[4] == 32) {
                target.stats[2] = 10000;
            }
            if (this.game.player.hasteTicks > 0) {
                target.stats[2] += target.stats[2] * this.game.player.skills[8][1] * 5 / 100;
            }
            if (this.game.player.rageTicks > 0) {
                // Each level of skill 15 removes 16 percent, because the product is shifted left
                // by 4 before dividing by 100.
                target.stats[2] -= (target.stats[2] * this.game.player.skills[15][1] << 4) / 100;
            }
            if (this.attrs[4] == 27) {
                target.statusTimers[9] = 2;
            }
            if (this.attrs[4] == 28) {
                target.statusTimers[10] = 20;
            }
            if (this.attrs[4] == 29) {
                target.stats[2] *= 5;
            }
            if (this.attrs[4] == 31) {
                target.stats[2] <<= 1;
            }
            if (target.stats[2] < 0) {
                target.stats[2] = 0;
            }
        } else {
            // When the player attacks, only target.attrs[12] is subtracted, reduced by the
            // player's statusTimers[4] and by 3 percent per level of skill 24.
            target.stats[2] = this.coords[4] - target.attrs[12] * (100 - this.game.player.statusTimers[4] - 3 * this.game.player.skills[24][1]) / 100;
            if (this.attrs[4] == 14) {
                // Types 14 and 19 scale the base by a skill level and then add 1.5 times the
                // player's attrs[24]. That attrs[24] value gains 10 per level of skill 26 while
                // shieldTicks is positive.
                target.stats[2] = target.stats[2] * (90 + this.game.player.skills[9][1] * 10) / 100 + (this.game.player.attrs[24] + ((this.game.player.shieldTicks > 0) ? (this.game.player.skills[26][1] * 10) : 0)) * 3 / 2;
                if (target.statusTimers[9] > 0) {
                    target.stats[2] += this.game.player.skills[17][1] * (this.game.player.attrs[24] + ((this.game.player.shieldTicks > 0) ? (this.game.player.skills[26][1] * 10) : 0));
                }
            }
            if (this.attrs[4] == 19) {
                target.stats[2] = target.stats[2] * (90 + this.game.player.skills[18][1] * 20) / 100 + (this.game.player.attrs[24] + ((this.game.player.shieldTicks > 0) ? (this.game.player.skills[26][1] * 10) : 0)) * 3 / 2;
                if (this.game.player.shieldTicks > 0 && target.statusTimers[11] > 0) {
                    target.stats[2] += (target.stats[2] * this.game.player.skills[26][1] << 4) / 100;
                }
            }
            target.stats[2] += target.stats[2] * this.game.player.skills[23][1] / 100;
            if (target.stats[2] < 0) {
                target.stats[2] = 0;
            }
            if (this.game.player.hasteTicks > 0) {
                target.stats[2] += target.stats[2] * this.game.player.skills[8][1] * 10 / 100;
            }
        }
        // The critical multiplier is applied last. Example: 151 damage with a multiplier of 23
        // becomes 151*23/10 = 347.
        target.stats[2] = target.stats[2] * multiplier / 10;
        // The popup stores the damage, the element-1 length of damageFont on a critical hit or of
        // healFont otherwise, and the multiplier.
        final int[] popup = {target.stats[2], (multiplier > 10) ? (short) ((short[]) this.game.data.damageFont.elementAt(1)).length : (short) ((short[]) this.game.data.healFont.elementAt(1)).length, multiplier};
        target.damagePopups.addElement(popup);

        if (target.state[10] == 11) {
            target.state[21] = target.state[31];
            target.state[22] = target.state[32];
        }
        // Hits on anything but the player add to the player's hitCount and reopen a 20-tick
        // hitWindow.
        if (target != this.game.player) {
            ++this.game.player.hitCount;
            this.game.player.hitWindow = 20;
        }
        // Unless the target's state[10] is one of 20, 21, 23 to 26, 28 to 31, 37 or 39, it loses
        // statusTimers[11], clears state[42] and plays action 8 facing the hit direction.
        if (target.state[10] != 26) {
            if (target.state[10] != 20) {
                if (target.state[10] != 21) {
                    if (target.state[10] != 23) {
                        if (target.state[10] != 24) {
                            if (target.state[10] != 29) {
                                if (target.state[10] != 30) {
                                    if (target.state[10] != 31) {
                                        if (target.state[10] != 37) {
                                            if (target.state[10] != 39) {
                                                if (target.state[10] != 25) {
                                                    if (target.state[10] != 28) {
                                                        target.statusTimers[11] = 0;
                                                        target.setAction(direction, direction, 8);
                                                        target.state[42] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (target.stats[2] > 99999) {
            target.stats[2] = 99999;
        }
        if (target.state[39] == 1) {
            target.state[39] = 2;
        }
        // Health in stats[0] floors at 0, and reaching 0 forces action 8 even for the states
        // spared above.
        target.stats[0] -= target.stats[2];
        if (target.stats[0] <= 0) {
            target.stats[0] = 0;
            target.state[42] = 0;
            target.setAction(direction, direction, 8);
        }
        // A critical hit sets state[43] to 5 and state[45] to 4; a normal hit sets 4 and 0.
        if (multiplier > 10) {
            target.state[43] = 5;
            target.state[45] = 4;
        } else {
            target.state[43] = 4;
            target.state[45] = 0;
        }
        // For targets with state[13] above 1, the first such hit fills the player's status panel
        // with the target's values and name text. Later hits only refresh the current value, and
        // only while the same state[13] is the one shown.
        if (target.state[13] > 1) {
            if (!this.game.alertShown) {
                this.game.alertShown = true;
                this.game.player.statusTimer = 30;
                this.game.player.progressBars[0] = target.stats[1];
                this.game.player.progressBars[1] = target.stats[0];
                this.game.player.progressBars[2] = target.attrs[25];
                this.game.player.progressBars[3] = target.state[13];
                this.game.player.progressBars[4] = target.state[24];
                final String[] text = {""};
                DataTables.read(this.game.data.unitTable, target.itemIndex, 0, 0, text, false);
                this.game.player.statusText = text[0];
            } else if (target.state[13] == this.game.player.progressBars[3]) {
                this.game.player.statusTimer = 30;
                this.game.player.progressBars[1] = target.stats[0];
            }
        }
    }
}
