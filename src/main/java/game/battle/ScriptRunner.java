/*
 * Interprets packed 32-bit script commands and drives the scripted and enemy movement built around
 * them. A runner built from the GameState acts as the driver. start queues a task on script row 0.
 * runStep walks a task from its pc, runs each command whose kind and category nibbles match, and
 * pauses by writing a code into task.state and returning. Task records come from the four-argument
 * constructor and live in engine.runners, and they share GameState fields such as player, units,
 * dialogs and the view targets with the driver. chooseMove steers one enemy through roam, wind-up
 * and attack phases, handing movement to moveTo and wander and queued attack steps to runAction,
 * while reset, moveToward, canProceed and waitForTurn move the view or wait for actors between
 * commands.
 */
package game.battle;

import java.util.Vector;

/**
 * One class serves two roles: the driver, which holds engine, screen and the key mask, and the
 * task records, whose scriptIndex, kind, category, pc, state and actor fields runStep reads and
 * updates.
 */
public final class ScriptRunner {
    /**
     * Pause code that runStep stores on the task when a command stops the script. The values set
     * here are 1-3, 5-12, 14 and 15, and the command that stopped decides which.
     */
    int state;
    /**
     * Bit k is set once setKey marks key k. pressed reads the mask, and command 10 sub 12 clears
     * it to 0. It lives on the driver, not on task records.
     */
    private int keyMask;

    /**
     * Row of engine.scripts that the task runs; command 11 also reads its dialog id from the same
     * row of engine.ids.
     */
    int scriptIndex;
    /**
     * Matched against bits 24-27 of each command. A command with 0 there runs for any category,
     * and a category of 7 makes runStep drop the task at once. start fills it from setMode(1, 0,
     * false).
     */
    int category;
    /**
     * Matched against bits 28-31 of each command. Kind 4 also stops an idle player and redraws
     * before every matching command.
     */
    private int kind;
    /**
     * Set only by the GameState constructor. Task records leave screen and engine null, so
     * runStep, start and the movement methods must be called on the driver, never on a task.
     */
    private DataTables screen;
    private GameState engine;
    /**
     * Holds a MenuPanel only while command 4 sub 4 arg 3 runs its open call, and is set back to
     * null right after.
     */
    private MenuPanel menu;
    /**
     * Index of the next command to examine. runStep advances it past each examined command only
     * after the command has run, so a command that pauses the script leaves pc on its own index.
     */
    int pc;

    /**
     * Unit the script belongs to, or null for tasks made by start. Commands 2 and 5 act on it, and
     * command 14 requires it.
     */
    Unit actor;

    /**
     * Builds a task record only. keyMask starts at 0, pc and state keep Java's default of 0, and
     * engine and screen stay null.
     */
    public ScriptRunner(int scriptIndex, int kind, int category, Unit actor) {
        this.keyMask = 0;
        this.scriptIndex = scriptIndex;
        this.kind = kind;
        this.category = category;
        this.actor = actor;
    }

    /**
     * Builds the driver and takes screen from engine.data. Its own task fields stay at their
     * defaults, since tasks are passed to runStep as the argument.
     */
    public ScriptRunner(GameState engine) {
        this.keyMask = 0;
        this.engine = engine;
        this.screen = engine.data;
    }

    /**
     * Runs task from task.pc against the driver's engine. Commands are examined in order; a
     * matching command that only sets values lets the loop go on, and the first one that returns
     * stops it. The result is the shown flag set by a kind-4 redraw. Command 1 returns true
     * instead, and command 12 and the exit in command 9 op 6 return false.
     */
    final boolean runStep(ScriptRunner task) {
        boolean shown = false;
        // A missing script row or category 7 removes the task from engine.runners and reports
        // nothing drawn.
        if(engine.scripts[task.scriptIndex] == null || task.category == 7) {
            engine.runners.removeElement(task);
            return false;
        }
        // Every field is cut from the same packed int with a shift followed by a mask. Because the
        // mask comes after the shift, a command with its top bit set still yields the right
        // nibble: a top nibble of 8 gives kind 8.
        for(int i = task.pc; i < engine.scripts[task.scriptIndex].length; i++) {
            // A command runs only when its kind nibble equals task.kind and its category nibble is
            // 0 or task.category. Example: kind 4 with category 0 runs for a kind-4 task of any
            // category, while category 3 runs only for category 3.
            if((engine.scripts[task.scriptIndex][i] >> 28 & 15) == task.kind
                    && ((engine.scripts[task.scriptIndex][i] >> 24 & 15) == 0 || (engine.scripts[task.scriptIndex][i] >> 24 & 15) == task.category)) {
                // For kind 4 the player is stopped only when it has no waypoints left and
                // state[10] is not 2. The redraw and the shown flag happen for every matching
                // kind-4 command either way.
                if(task.kind == 4) {
                    if(engine.player.waypoints.size() == 0) {
                        if(engine.player.state[10] != 2) {
                            if(GameLogic.toggled) {
                                // With GameLogic.toggled the player is put in action 12. Otherwise
                                // state[31] and state[32] are copied back into state[21] and
                                // state[22] and the player idles with action 0.
                                engine.player.setAction(engine.player.state[9], engine.player.state[11], 12);
                            } else {
                                engine.player.state[21] = engine.player.state[31];
                                engine.player.state[22] = engine.player.state[32];
                                engine.player.setAction(engine.player.state[9], engine.player.state[11], 0);
                            }
                        }
                    }
                    // The redraw comes before the command itself runs, so the frame shows the
                    // state from before this command.
                    screen.redraw();
                    shown = true;
                }
                switch(engine.scripts[task.scriptIndex][i] >> 20 & 15) {
                    // x comes from bits 14-19 (0-63) and y from bits 10-13 (0-15). The target gets
                    // direction 0, and the task pauses with state 8.
                    case 0: {
                        int x = engine.scripts[task.scriptIndex][i] >> 14 & 63;
                        int y = engine.scripts[task.scriptIndex][i] >> 10 & 15;
                        engine.targetX = x;
                        engine.targetY = y;
                        engine.targetDir = 0;
                        task.state = 8;
                        return shown;
                    }
                    case 1: {
                        // Fields: map bits 14-19, tileX bits 8-13, tileY bits 2-7, facing bits
                        // 0-1. busy is raised before the camera moves to the new spot.
                        int map = engine.scripts[task.scriptIndex][i] >> 14 & 63;
                        int tileX = engine.scripts[task.scriptIndex][i] >> 8 & 63;
                        int tileY = engine.scripts[task.scriptIndex][i] >> 2 & 63;
                        int facing = engine.scripts[task.scriptIndex][i] & 3;
                        engine.busy = true;
                        this.engine.moveCamera(map, tileX, tileY, facing, false);
                        short[] pixel = new short[2];
                        // The view is aimed at the tile one step ahead of the new spot in the
                        // player's facing direction state[9], not at the spot itself.
                        this.engine.tileToPixel(tileX + GameState.DIRECTIONS[this.engine.player.state[9]][0], tileY + GameState.DIRECTIONS[this.engine.player.state[9]][1], pixel);
                        this.engine.destX = pixel[0];
                        this.engine.destY = pixel[1];
                        this.engine.scrollTo(this.engine.destX, this.engine.destY, false, false);
                        // After the view snaps, the pending list is emptied and only the player is
                        // placed again, unlike reset, which also places every unit.
                        this.engine.pending.removeAllElements();
                        this.engine.placeActor(this.engine.player);
                        this.engine.nextKey = 127;
                        // engine.runners is emptied, this task included, so no later command of
                        // this script runs, and the return skips the pc bookkeeping.
                        engine.runners.removeAllElements();
                        return true;
                    }
                    case 2: {
                        // value is the low 20 bits. With an actor it is cut to a short for
                        // attrs[2], so 70000 becomes 4464. Without an actor, mode 5 is used when
                        // the task's row is the same array as script row 0, and mode 4 for any
                        // other row.
                        int value = engine.scripts[task.scriptIndex][i] & 1048575;
                        if(task.actor != null) {
                            task.actor.attrs[2] = (short)value;
                        } else if(engine.scripts[task.scriptIndex] == engine.scripts[0]) {
                            engine.setMode(5, value, true);
                        } else {
                            engine.setMode(4, value, true);
                        }
                        break;
                    }
                    case 3: {
                        // group is bits 12-19 and index is bits 4-11 (0-255 each), and value is
                        // bits 0-3 (0-15). All three are passed unchanged to objectState with
                        // true.
                        int group = engine.scripts[task.scriptIndex][i] >> 12 & 255;
                        int index = engine.scripts[task.scriptIndex][i] >> 4 & 255;
                        int value = engine.scripts[task.scriptIndex][i] & 15;
                        engine.objectState(group, index, value, true);
                        break;
                    }
                    case 4: {
                        // sub is bits 17-19, arg bits 12-16 (0-31), first bits 6-11 and second
                        // bits 0-5. sub 0 falls to the default and does nothing.
                        int sub = engine.scripts[task.scriptIndex][i] >> 17 & 7;
                        int arg = engine.scripts[task.scriptIndex][i] >> 12 & 31;
                        int first = engine.scripts[task.scriptIndex][i] >> 6 & 63;
                        int second = engine.scripts[task.scriptIndex][i] & 63;
                        switch(sub) {
                            // sub 1 sets mode 0 to 16 and stores first and arg, not second, as the
                            // view position. The dialogs are emptied and trimmed before
                            // screen.mode becomes 4.
                            case 1:
                                engine.setMode(0, 16, true);
                                engine.viewX = (byte)first;
                                engine.viewY = (byte)arg;
                                engine.dialogs.removeAllElements();
                                engine.dialogs.trimToSize();
                                screen.mode = 4;
                                break;
                            case 2:
                                // arg 1 raises screen.waiting and every other arg lowers it.
                                if(arg == 1) {
                                    screen.waiting = true;
                                } else {
                                    screen.waiting = false;
                                }
                                break;
                            case 3:
                                // arg 0 sets the player's eventFlag and arg 1 turns
                                // GameLogic.toggled off; other args change nothing.
                                if(arg == 0) {
                                    engine.player.eventFlag = true;
                                } else if(arg == 1) {
                                    GameLogic.toggled = false;
                                }
                                break;
                            case 4:
                                // arg 0 does nothing. Args 1-3 set mode 0 to 17 and pause with
                                // state 1; arg 3 first runs a MenuPanel with screen.flags[4] set
                                // to 1. Args 4-9 each set their skill flag and a mode 0 value (9,
                                // 7, 8, 7, 7, 6 in turn), then clear the dialogs into screen.mode
                                // 4 without pausing. arg 10 zeroes flightLevel.
                                if(arg != 0) {
                                    if(arg == 1) {
                                        engine.setMode(0, 17, true);
                                        task.state = 1;
                                        return shown;
                                    }
                                    if(arg == 2) {
                                        engine.setMode(0, 17, true);
                                        task.state = 1;
                                        return shown;
                                    }
                                    if(arg == 3) {
                                        screen.flags[4] = 1;
                                        // open runs to completion before menu is cleared, so the
                                        // panel is referenced only for the length of that call.
                                        menu = new MenuPanel(engine);
                                        menu.open();
                                        menu = null;
                                        engine.setMode(0, 17, true);
                                        task.state = 1;
                                        return shown;
                                    }
                                    if(arg == 4) {
                                        engine.player.skill4Unlocked = true;
                                        engine.setMode(0, 9, true);
                                        engine.dialogs.removeAllElements();
                                        engine.dialogs.trimToSize();
                                        screen.mode = 4;
                                    } else if(arg == 5) {
                                        engine.player.skill5Unlocked = true;
                                        engine.setMode(0, 7, true);
                                        engine.dialogs.removeAllElements();
                                        engine.dialogs.trimToSize();
                                        screen.mode = 4;
                                    } else if(arg == 6) {
                                        engine.player.skill6Unlocked = true;
                                        engine.setMode(0, 8, true);
                                        engine.dialogs.removeAllElements();
                                        engine.dialogs.trimToSize();
                                        screen.mode = 4;
                                    } else if(arg == 7) {
                                        engine.player.skill7Unlocked = true;
                                        engine.setMode(0, 7, true);
                                        engine.dialogs.removeAllElements();
                                        engine.dialogs.trimToSize();
                                        screen.mode = 4;
                                    } else if(arg == 8) {
                                        engine.player.skill8Unlocked = true;
                                        engine.setMode(0, 7, true);
                                        engine.dialogs.removeAllElements();
                                        engine.dialogs.trimToSize();
                                        screen.mode = 4;
                                    } else if(arg == 9) {
                                        engine.player.skill9Unlocked = true;
                                        engine.setMode(0, 6, true);
                                        engine.dialogs.removeAllElements();
                                        engine.dialogs.trimToSize();
                                        screen.mode = 4;
                                    } else if(arg == 10) {
                                        engine.player.flightLevel = 0;
                                    }
                                }
                                break;
                            case 5: {
                                // first and second form a tile whose pixel becomes the goal. The
                                // interrupt flag is raised and the task pauses with state 7.
                                short[] pixel = new short[2];
                                engine.tileToPixel(first, second, pixel);
                                engine.goalX = pixel[0];
                                engine.goalY = pixel[1];
                                engine.interrupted = true;
                                task.state = 7;
                                return shown;
                            }
                            case 6:
                                // arg 2 pauses with state 9 on a timer of first * 10, so first 6
                                // gives 60. arg 1 hides the player and restarts the HUD from tick
                                // 0, and any other arg shows the player and stops the HUD. Both of
                                // these pause with state 6.
                                if(arg == 2) {
                                    engine.phase = 0;
                                    engine.timer = first * 10;
                                    task.state = 9;
                                    return shown;
                                }
                                if(arg == 1) {
                                    engine.player.state[21] = engine.player.state[31];
                                    engine.player.hidden = true;
                                    engine.hud.active = true;
                                    engine.hud.ticks = 0;
                                    engine.hud.finished = false;
                                    task.state = 6;
                                    return shown;
                                } else {
                                    engine.player.hidden = false;
                                    engine.hud.active = false;
                                    task.state = 6;
                                    return shown;
                                }
                            case 7:
                                // Restores stats[0] from stats[1] and attrs[4] from attrs[6]. Only
                                // when the dialog check on tileAt(4, 9) passes does it install a
                                // MenuPanel as screen.panel, saving the current DataTables.keyCode
                                // in savedKey before overwriting it.
                                engine.player.stats[0] = engine.player.stats[1];
                                engine.player.attrs[4] = engine.player.attrs[6];
                                if(Dialog.get(engine).check(screen.tileAt(4, 9), 0)) {
                                    screen.panel = new MenuPanel(engine);
                                    screen.savedKey = DataTables.keyCode;
                                    DataTables.keyCode = 103;
                                    screen.dialogOpen = true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 5: {
                        // Runs only with an actor. Bits 14-19 become its id in state[13], bit 13
                        // and bits 2-12 (0-2047) go to applyLevel, and bits 0-1 give both facings
                        // of an idle action. Without an actor the command is skipped.
                        if(task.actor != null) {
                            int actorId = engine.scripts[task.scriptIndex][i] >> 14 & 63;
                            int axis = engine.scripts[task.scriptIndex][i] >> 13 & 1;
                            int distance = engine.scripts[task.scriptIndex][i] >> 2 & 2047;
                            int facing = engine.scripts[task.scriptIndex][i] & 3;
                            task.actor.state[13] = (byte)actorId;
                            task.actor.applyLevel(axis, distance, false);
                            task.actor.setAction(facing, facing, 0);
                        }
                        break;
                    }
                    case 6: {
                        // amount is bits 12-19. delta is bits 3-11 less 200, so it ranges from
                        // -200 to 311. type is bits 0-2. For type 4 the amount is replaced by ten
                        // times delta: a raw 250 gives delta 50 and amount 500.
                        int amount = engine.scripts[task.scriptIndex][i] >> 12 & 255;
                        int delta = (engine.scripts[task.scriptIndex][i] >> 3 & 511) - 200;
                        int type = engine.scripts[task.scriptIndex][i] & 7;
                        if(type == 4) {
                            amount = delta * 10;
                        }
                        if(!engine.player.addReward(amount, type, delta, true)) {
                            // When addReward refuses, a 5-short record [amount, pixelX, pixelY, type,
                            // delta] is queued. It is placed at the player's tile shifted by
                            // engine.logic.offsets[0].
                            short[] effect = new short[5];
                            short[] pixel = new short[2];
                            int tileX = engine.player.state[0] + engine.logic.offsets[0][0];
                            int tileY = engine.player.state[1] + engine.logic.offsets[0][1];
                            effect[0] = (short)amount;
                            effect[3] = (short)type;
                            effect[4] = (short)delta;
                            engine.tileToPixel(tileX, tileY, pixel);
                            effect[1] = pixel[0];
                            effect[2] = pixel[1];
                            engine.logic.spawns.addElement(effect);
                        }
                        break;
                    }
                    case 7: {
                        // type is bits 17-19 and amount is a 17-bit value (0-131071). Type 0 goes
                        // through addReward with type 4 and delta 0, and its result is ignored.
                        // Types 1 and 2 add to expGauge[0] or bonusPoints, and types 3-7 do
                        // nothing.
                        int type = engine.scripts[task.scriptIndex][i] >> 17 & 7;
                        int amount = engine.scripts[task.scriptIndex][i] & 131071;
                        if(type == 0) {
                            engine.player.addReward(amount, 4, 0, true);
                        } else if(type == 1) {
                            engine.player.expGauge[0] += amount;
                        } else if(type == 2) {
                            engine.player.bonusPoints += amount;
                        }
                        break;
                    }
                    case 8: {
                        // setMode(2, 0, false) supplies the value compared with map. map is bits
                        // 12-19, value bits 8-11 and index bits 0-7. An actor matches when its
                        // state[8] equals index.
                        int currentMap = engine.setMode(2, 0, false);
                        int map = engine.scripts[task.scriptIndex][i] >> 12 & 255;
                        int index = engine.scripts[task.scriptIndex][i] & 255;
                        int value = engine.scripts[task.scriptIndex][i] >> 8 & 15;
                        if(engine.objectStates[map] != null) {
                            // Value 0 leaves the object's state unchanged, but matching actors on
                            // the current map are still reset below. A null objectStates[map]
                            // skips both.
                            if(value > 0) {
                                engine.objectStates[map][index] = (byte)value;
                            }
                            // Actors are reset only when the changed map is the one setMode
                            // reported; other maps just get their stored state.
                            if(map == currentMap) {
                                for(int k = 0; k < engine.units.size(); k++) {
                                    Unit other = (Unit)engine.units.elementAt(k);
                                    if(other.state[8] == index) {
                                        // state[7] = -1 takes the actor out of chooseMove, which
                                        // ignores actors whose state[7] is negative.
                                        other.state[7] = -1;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 9: {
                        // actorId is bits 15-19, op bits 12-14, first bits 6-11 and second bits
                        // 0-5. first and second serve as a tile (ops 0 and 3), a facing and an
                        // action (ops 2 and 4), an anchor or flags (ops 5 and 6), or a 1-based
                        // cursor position (op 7).
                        int actorId = engine.scripts[task.scriptIndex][i] >> 15 & 31;
                        int op = engine.scripts[task.scriptIndex][i] >> 12 & 7;
                        int first = engine.scripts[task.scriptIndex][i] >> 6 & 63;
                        int second = engine.scripts[task.scriptIndex][i] & 63;
                        Unit target = null;
                        // Ids above 1 match the first actor with a sprite whose state[13] equals
                        // the id; 1 is the player; 0 leaves target null. Ops 3, 5 and 6 read
                        // actorId as a plain selector rather than an actor.
                        if(actorId > 1) {
                            for(int k = 0; k < engine.units.size(); k++) {
                                if(((Unit)engine.units.elementAt(k)).frames != null && ((Unit)engine.units.elementAt(k)).state[13] == actorId) {
                                    target = (Unit)engine.units.elementAt(k);
                                    break;
                                }
                            }
                        } else if(actorId == 1) {
                            target = engine.player;
                        }
                        switch(op) {
                            case 0: {
                                // Before the path search, a target with id 1 in action 12 sets the
                                // player's transformed flag. The interrupt flag is raised whether
                                // or not a path is made.
                                if(target != null && target.state[13] == 1 && target.state[10] == 12) {
                                    engine.player.transformed = true;
                                }
                                engine.interrupted = true;
                                // plan a path for the target to the tile and start walking along it
                                ScriptRunner runner = engine.runner;
                                // The search goes through engine.runner's engine. With no
                                // pathFinder or no target the op only sets the interrupt flags.
                                if(runner.engine.pathFinder != null && target != null) {
                                    // The search starts from the target's own tile. When the
                                    // player is moving, every sprite actor's tile is blocked;
                                    // otherwise only the player's tile is. The path therefore goes
                                    // around those tiles.
                                    if(target == runner.engine.player) {
                                        for(int k = 0; k < runner.engine.units.size(); k++) {
                                            Unit other = (Unit)runner.engine.units.elementAt(k);
                                            if(other.frames != null) {
                                                runner.engine.pathFinder.block(other.state[0], other.state[1]);
                                            }
                                        }
                                    } else {
                                        runner.engine.pathFinder.block(runner.engine.player.state[0], runner.engine.player.state[1]);
                                    }
                                    // Searches from the target's tile to (first, second), both cut
                                    // to bytes. The result is copied into a fresh waypoints
                                    // vector, which replaces any old path.
                                    runner.engine.pathFinder.search(target.state[0], target.state[1], (byte)first, (byte)second, GameState.DIRECTIONS);
                                    target.waypoints = new Vector<>();
                                    for(int k = 0; k < runner.engine.pathFinder.result.size(); k++) {
                                        target.waypoints.addElement(runner.engine.pathFinder.result.elementAt(k));
                                    }
                                    // The open, closed and result lists are emptied and trimmed,
                                    // so the next search through engine.runner's finder starts
                                    // from empty lists.
                                    runner.engine.pathFinder.open.removeAllElements();
                                    runner.engine.pathFinder.open.trimToSize();
                                    runner.engine.pathFinder.closed.removeAllElements();
                                    runner.engine.pathFinder.closed.trimToSize();
                                    runner.engine.pathFinder.result.removeAllElements();
                                    runner.engine.pathFinder.result.trimToSize();
                                    // The tiles blocked above are unblocked again, read from the
                                    // same actor fields, which do not change in between. Without
                                    // this step the tiles would stay blocked for later searches.
                                    if(target == runner.engine.player) {
                                        for(int k = 0; k < runner.engine.units.size(); k++) {
                                            Unit other = (Unit)runner.engine.units.elementAt(k);
                                            if(other.frames != null) {
                                                runner.engine.pathFinder.unblock(other.state[0], other.state[1]);
                                            }
                                        }
                                    } else {
                                        runner.engine.pathFinder.unblock(runner.engine.player.state[0], runner.engine.player.state[1]);
                                    }
                                    // With a path, the target turns toward the first waypoint and
                                    // starts walking. An empty result leaves it idle with its
                                    // current facings.
                                    if(target.waypoints.size() != 0) {
                                        runner.walkToTile(target, ((byte[])target.waypoints.firstElement())[0],
                                                ((byte[])target.waypoints.firstElement())[1]);
                                    } else {
                                        target.setAction(target.state[9], target.state[11], 0);
                                    }
                                }
                                break;
                            }
                            case 1:
                                engine.interrupted = true;
                                if(actorId > 1 && target != null) {
                                    engine.forced = true;
                                    target.animating = true;
                                }
                                // Suspends with state 10. Only a real actor found by its id (above
                                // 1) gets animating and engine.forced.
                                task.state = 10;
                                return shown;
                            case 2:
                                if(target != null) {
                                    engine.interrupted = true;
                                    engine.turning = true;
                                    target.finished = false;
                                    // Sets action `second` facing `first`, then suspends with
                                    // state 11. waitForTurn compares turnActor.state[10] against
                                    // turnIndex, which is that same `second`.
                                    target.setAction(first, first, second);
                                    engine.turnDone = false;
                                    engine.turnActor = target;
                                    engine.turnIndex = second;
                                    task.state = 11;
                                    return shown;
                                }
                                break;
                            case 3: {
                                short[] pixel = new short[2];
                                engine.tileToPixel(first, second, pixel);
                                // Queues a logic entry at the tile's pixel, passing actorId as a
                                // plain value together with the fixed arguments shown.
                                engine.logic.enqueueEntry(pixel[0], pixel[1], 0, actorId, 80, null);
                                break;
                            }
                            case 4:
                                // Without a target (id 0 or no matching actor) nothing happens.
                                // Otherwise the target gets action second facing first. When the
                                // resulting state[10] is 5, the target's state[46] becomes 7 and
                                // the shared Unit.dying flag is raised.
                                if(target != null) {
                                    target.setAction(first, first, second);
                                    // Action 11 on any target switches GameLogic.toggled on. This
                                    // changes how kind 4 commands stop the player.
                                    if(second == 11) {
                                        GameLogic.toggled = true;
                                    }
                                    target.finished = false;
                                    if(target.state[10] == 5) {
                                        target.state[46] = 7;
                                        Unit.dying = true;
                                    }
                                }
                                break;
                            case 5:
                                // actorId 0 moves the HUD anchor to (first, second). actorId 1
                                // shows the HUD when first is 1 and hides it otherwise. Other ids
                                // do nothing.
                                if(actorId == 0) {
                                    engine.hud.anchorX = (byte)first;
                                    engine.hud.anchorY = (byte)second;
                                }
                                if(actorId == 1) {
                                    if(first == 1) {
                                        engine.hud.visible = true;
                                    } else {
                                        engine.hud.visible = false;
                                    }
                                }
                                break;
                            case 6:
                                // actorId 0 sets the player's paused and hidden flags from first
                                // and second, where 1 means on. actorId 1 flags an exit, drops
                                // every runner and returns false.
                                if(actorId == 0) {
                                    if(first == 1) {
                                        engine.player.paused = true;
                                    } else {
                                        engine.player.paused = false;
                                    }
                                    if(second == 1) {
                                        engine.player.hidden = true;
                                    } else {
                                        engine.player.hidden = false;
                                    }
                                }
                                if(actorId == 1) {
                                    engine.exiting = true;
                                    engine.runners.removeAllElements();
                                    return false;
                                }
                                break;
                            case 7:
                                // The fields are 1-based: first 1 and second 1 move the cursor to
                                // (0, 0), and a 0 field gives -1.
                                screen.moveCursor(first - 1, second - 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 10: {
                        // sub is bits 16-19, slot bits 10-15 (0-63), value bits 2-9 (0-255) and
                        // extra bits 0-1. Subs without a case here go to engine.logic.runCommand
                        // with the task's actor.
                        int sub = engine.scripts[task.scriptIndex][i] >> 16 & 15;
                        int slot = engine.scripts[task.scriptIndex][i] >> 10 & 63;
                        int value = engine.scripts[task.scriptIndex][i] >> 2 & 255;
                        int extra = engine.scripts[task.scriptIndex][i] & 3;
                        switch(sub) {
                            case 1:
                                // Value 1 asks for input. The slot is recorded, the screen goes to
                                // mode 17, and a Dialog is created only when none is showing, with
                                // its static mode and kind set before construction. The task then
                                // pauses with state 12.
                                if(value == 1) {
                                    engine.pendingSlot = (byte)slot;
                                    engine.pendingCode = -1;
                                    screen.mode = 17;
                                    if(engine.dialogs.size() == 0) {
                                        Dialog.mode = 5;
                                        Dialog.kind = 1;
                                        Dialog dialog = new Dialog(engine);
                                        engine.dialogs.addElement(dialog);
                                    }
                                    engine.pendingIndex = slot;
                                    task.state = 12;
                                    return shown;
                                }
                                // Sub 1 with any value other than 1 just records the value in
                                // engine.quests[slot][0].
                                engine.quests[slot][0] = (byte)value;
                                break;
                            case 2:
                                // State 1 means the stored quest value matched and state 2 that it
                                // did not; both outcomes first set mode 0 to 17. value 1 also
                                // accepts a stored 2, so a stored 1 or 2 passes. Any other value
                                // needs an exact match: value 3 passes only on a stored 3.
                                if(value == 1) {
                                    if(engine.quests[slot][0] == value || engine.quests[slot][0] == 2) {
                                        engine.setMode(0, 17, true);
                                        task.state = 1;
                                        return shown;
                                    } else {
                                        engine.setMode(0, 17, true);
                                        task.state = 2;
                                        return shown;
                                    }
                                } else if(engine.quests[slot][0] == value) {
                                    engine.setMode(0, 17, true);
                                    task.state = 1;
                                    return shown;
                                } else {
                                    engine.setMode(0, 17, true);
                                    task.state = 2;
                                    return shown;
                                }
                            case 4:
                                // When quests[slot][1] is 1 or 3, the player must hold items, with
                                // quests[slot][3] as the count. Otherwise state 2 results only
                                // when quests[slot][4] is below quests[slot][3].
                                if(engine.quests[slot][1] == 1 || engine.quests[slot][1] == 3) {
                                    if(engine.player.canAfford(extra, value, engine.quests[slot][3])) {
                                        engine.setMode(0, 17, true);
                                        task.state = 1;
                                        return shown;
                                    } else {
                                        engine.setMode(0, 17, true);
                                        task.state = 2;
                                        return shown;
                                    }
                                } else if(engine.quests[slot][4] < engine.quests[slot][3]) {
                                    engine.setMode(0, 17, true);
                                    task.state = 2;
                                    return shown;
                                } else {
                                    engine.setMode(0, 17, true);
                                    task.state = 1;
                                    return shown;
                                }
                            case 10:
                                // Marks the slot's key in keyMask and moves on to the next
                                // command.
                                if(slot != -1) {
                                    setKey(slot, value, extra);
                                }
                                break;
                            case 11:
                                // Marks the key, then pauses with state 14.
                                if(slot != -1) {
                                    setKey(slot, value, extra);
                                }
                                task.state = 14;
                                return shown;
                            case 12:
                                // The key is marked and then the whole mask is cleared, so pressed
                                // never sees it. A press and a release of the key's code go to the
                                // screen instead. Mode 0 is then written back with the value
                                // setMode(0, 0, false) returns, and the task pauses with state 15.
                                if(slot != -1) {
                                    setKey(slot, value, extra);
                                }
                                keyMask = 0;
                                screen.keyPressed(keyToCode(slot));
                                screen.keyReleased(keyToCode(slot));
                                engine.setMode(0, engine.setMode(0, 0, false), true);
                                task.state = 15;
                                return shown;
                            default:
                                // Subs 0, 3, 5-9 and 13-15 end up here.
                                engine.logic.runCommand(task.actor, sub, slot, value, extra);
                                break;
                        }
                        break;
                    }
                    case 11: {
                        // idIndex (bits 15-19) picks the dialog id from engine.ids for this script
                        // row. itemType is bits 13-14, itemId bits 5-12 and count bits 0-4. State
                        // 3 means the player cannot cover count of the item, and a count of 0
                        // skips that check. Otherwise the dialog check gives state 1 when it
                        // returns true and state 2 when it does not.
                        int idIndex = engine.scripts[task.scriptIndex][i] >> 15 & 31;
                        int itemType = engine.scripts[task.scriptIndex][i] >> 13 & 3;
                        int itemId = engine.scripts[task.scriptIndex][i] >> 5 & 255;
                        int count = engine.scripts[task.scriptIndex][i] & 31;
                        if(count <= 0 || engine.player.canAfford(itemType, itemId, count)) {
                            if(Dialog.get(engine).check(engine.ids[task.scriptIndex][idIndex], 0)) {
                                engine.setMode(0, 17, true);
                                task.state = 1;
                                return shown;
                            } else {
                                engine.setMode(0, 17, true);
                                task.state = 2;
                                return shown;
                            }
                        } else {
                            engine.setMode(0, 17, true);
                            task.state = 3;
                            return shown;
                        }
                    }
                    case 12:
                        // Pauses with state 5 and returns false, even when a kind-4 redraw already
                        // happened.
                        engine.setMode(0, 17, true);
                        task.state = 5;
                        return false;
                    case 13: {
                        // id is bits 15-19, type bits 13-14, x bits 7-12 and y bits 0-6 (0-127).
                        // They go to dispatchCommand with x and y as bytes.
                        int id = engine.scripts[task.scriptIndex][i] >> 15 & 31;
                        int type = engine.scripts[task.scriptIndex][i] >> 13 & 3;
                        int x = engine.scripts[task.scriptIndex][i] >> 7 & 63;
                        int y = engine.scripts[task.scriptIndex][i] & 127;
                        engine.logic.dispatchCommand(id, type, (byte)x, (byte)y);
                        break;
                    }
                    case 14: {
                        // type is bits 17-19 and id is a 12-bit value (0-4095). The task must have
                        // an actor: the player turns toward the actor's pixel position, records
                        // the actor as linkedUnit with id as filterType, and starts action 2. Type
                        // 0 sets difficulty to random(3) + 1, and types 1-7 use the type itself.
                        int type = engine.scripts[task.scriptIndex][i] >> 17 & 7;
                        int id = engine.scripts[task.scriptIndex][i] >> 5 & 4095;
                        byte[] dir = new byte[5];
                        engine.player.computeDirections(dir, task.actor.attrs[0], task.actor.attrs[1]);
                        if(type == 0) {
                            engine.player.difficulty = (byte)(engine.random(3) + 1);
                        } else {
                            engine.player.difficulty = (byte)type;
                        }
                        engine.player.filterType = (short)id;
                        engine.player.linkedUnit = task.actor;
                        engine.player.setAction(dir[0], dir[0], 2);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Commands that do not match are passed over in the same way, so pc always ends past
            // everything examined.
            task.pc = i + 1;
        }
        // The task leaves engine.runners only when pc reached the end of the script, including
        // when it was already there on entry and the loop did not run.
        if(task.pc == engine.scripts[task.scriptIndex].length) {
            engine.runners.removeElement(task);
            engine.runners.size();
        }
        return shown;
    }


    /**
     * Queues a new task on script row 0 with no actor and runs its first step at once. With first
     * set, engine.scripts must already be loaded, and the call does nothing otherwise. Without
     * first, the whole script table is replaced by a one-row table holding screen.script. The
     * task's category is what setMode(1, 0, false) returns, read before mode 0 is set to 17.
     */
    public final void start(int kind, boolean first) {
        int panelIndex = engine.setMode(1, 0, false);
        if(first) {
            if(engine.scripts == null) {
                return;
            }
        } else {
            engine.scripts = new int[1][];
            engine.scripts[0] = screen.script;
        }
        final ScriptRunner task = new ScriptRunner(0, kind, panelIndex, (Unit)null);
        engine.setMode(0, 17, true);
        // The task is added before runStep runs, so runStep's removal paths (missing row, category
        // 7, end of script) can find it.
        engine.runners.addElement(task);
        runStep(task);
    }

    /**
     * snap scrolls straight to destX/destY. Otherwise the panel follows the player unless
     * engine.forced is set. quick skips the view reset and refresh. Each call bumps quests[0]
     * once and pauses 50.
     */
    final void reset(boolean snap, boolean quick) {
        // Zeroes the player's movement and animation timers and the scrolling flag and sets facing
        // 0 before the view is touched.
        engine.player.moveTimer = 0;
        engine.player.animTimer = 0;
        engine.scrolling = false;
        engine.player.setFacing(0);
        if(!quick) {
            engine.resetView(0);
            engine.refresh();
        }
        if(snap) {
            engine.scrollTo(engine.destX, engine.destY, false, false);
        } else if(!engine.forced) {
            engine.hud.track(engine.player);
        }
        // After the view settles, the pending list is emptied and the player is placed again, then
        // every unit in list order.
        engine.pending.removeAllElements();
        engine.placeActor(engine.player);
        for(int i = 0; i < engine.units.size(); i++) {
            engine.placeActor((Unit) engine.units.elementAt(i));
        }

        ++engine.tick[0];
        DataTables.pause(50);
    }

    /**
     * Moves the view one 8-pixel step per axis toward the goal and reports arrival; each step
     * stores destX and destY and calls reset(true, true). dx and dy are the sign of the remaining
     * distance shifted left by 3, so -8, 0 or 8. An axis closer than 8 snaps to the goal, but when
     * both axes are closer no step is taken and true is returned. Example: from (100, 100) to
     * (130, 103), one call moves to (108, 103). Repeated from each new spot, it reaches (124, 103)
     * and then returns true, because 6 is below 8.
     */
    final boolean moveToward(short startX, short startY, short goalX, short goalY, int speed) {
        int dx = 0;
        if(Math.abs(goalX - startX) > 0) {
            dx = (goalX - startX) / Math.abs(goalX - startX) << 3;
        }
        int dy = 0;
        if(Math.abs(goalY - startY) > 0) {
            dy = (goalY - startY) / Math.abs(goalY - startY) << 3;
        }
        short curX = startX;
        short curY = startY;
        // An axis counts only when it has a nonzero step and at least one full step still to go.
        if(Math.abs(curX - goalX) >= Math.abs(dx) && dx != 0 || Math.abs(curY - goalY) >= Math.abs(dy) && dy != 0) {
            int newX;
            if(Math.abs(curX - goalX) >= Math.abs(dx)) {
                newX = curX + dx;
            } else {
                newX = goalX;
            }
            int newY;
            if(Math.abs(curY - goalY) >= Math.abs(dy)) {
                newY = curY + dy;
            } else {
                newY = goalY;
            }
            engine.destX = (short)newX;
            engine.destY = (short)newY;
            reset(true, true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports whether every walk has ended. A sprite actor with waypoints or in action 1, or a
     * player with waypoints or in action 1, counts as busy. While anything is busy it runs a full
     * reset(false, false), so the view keeps following the player, and returns false.
     */
    final boolean canProceed() {
        boolean busy = false;
        for(int i = 0; i < engine.units.size(); i++) {
            Unit q = (Unit)engine.units.elementAt(i);
            if(q.frames != null && (q.waypoints.size() != 0 || q.state[10] == 1)) {
                busy = true;
                break;
            }
        }
        if(engine.player.waypoints.size() == 0) {
            if(engine.player.state[10] == 1) {
                busy = true;
            }
        } else {
            busy = true;
        }
        if(busy) {
            reset(false, false);
            return false;
        }
        return true;
    }

    /**
     * Waits for the actor set by command 9 op 2. It returns true only when turnDone is already set
     * and the actor has left action turnIndex or has finished. Otherwise it sets turnDone and runs
     * reset(true, false) through engine.runner. Op 2 clears turnDone, so the first call after it
     * always resets once and returns false.
     */
    final boolean waitForTurn() {
        if(engine.turnActor.state[10] != engine.turnIndex || engine.turnActor.finished) {
            if(engine.turnDone) {
                return true;
            }
        }
        engine.turnDone = true;
        engine.runner.reset(true, false);
        return false;
    }

    /**
     * Picks the next step for actor q. Actors without a sprite, of types 48-50, or with state[7]
     * below 0 are left alone. state[29] holds the phase: 0 and 1 roam, 2 winds up, 3 attacks.
     */
    public final void chooseMove(Unit q, int cause, int moveType, int type) {
        if(q.frames != null && type != 50 && type != 49 && type != 48 && q.state[7] >= 0) {
            byte[] directionArray = new byte[5];
            switch(type) {
                // type 0 just idles the actor with its current facings.
                case 0:
                    q.setAction(q.state[9], q.state[11], 0);
                    return;
                default:
                    // While the engine is interrupted, moveType bit 0 stops the actor, clearing
                    // its target tile and waypoints; without that bit the actor is left as it is.
                    if(engine.interrupted) {
                        if((moveType & 1) != 0) {
                            q.state[27] = -1;
                            q.state[28] = -1;
                            q.waypoints.removeAllElements();
                            q.setAction(q.state[9], q.state[11], 0);
                        }
                        return;
                    } else {
                        // Nothing is decided for actors out of view or while status timers 9 or 11
                        // are positive.
                        if(q.inView && q.statusTimers[9] <= 0 && q.statusTimers[11] <= 0) {
                            // distance counts tiles as |dx| + |dy| between q's tile and the
                            // player's: (3, 4) against (6, 2) gives 5.
                            final int distance = Math.abs(q.state[0] - engine.player.state[0]) + Math.abs(q.state[1] - engine.player.state[1]);
                            int distanceToTarget;

                            // While the player is in action 11 or 12 or has shots, the distance is
                            // pinned to 50. The range tests against state[20] then fail unless
                            // state[20] is 50 or more, and among the pattern kinds only 8, 22 and
                            // 26 can still qualify.
                            if(engine.player.state[10] == 11 || engine.player.state[10] == 12 || engine.player.shots > 0) {
                                distanceToTarget = 50;
                            } else {
                                distanceToTarget = distance;
                            }

                            if(q.state[38] > 0) {
                                // state[38] is the pause runAction sets after each step. While it
                                // is positive it counts down once per call and no new pattern is
                                // picked.
                                --q.state[38];
                                // During the pause, draws of 6 or more idle q facing state[11].
                                // Otherwise, within state[20] tiles, q moves with fallback 0, and
                                // farther away nothing happens.
                                if(engine.random(10) >= 6) {
                                    q.setAction(q.state[11], q.state[11], 0);
                                    return;
                                }
                                if(distanceToTarget < q.state[20] + 1) {
                                    moveTo(q, distanceToTarget, 0);
                                    return;
                                }
                                return;

                            } else {
                                switch(q.state[29]) {
                                    case 0:
                                        // Entering phases 2 or 3 needs state[39] of at least 2.
                                        // resetPath reloads state[39] from state[24].
                                        if(distanceToTarget < q.state[20] && q.state[39] >= 2) {
                                            q.state[29] = 3;
                                            clearPath(q);
                                            return;
                                        }

                                        // This is reached only at a distance of exactly state[20],
                                        // since anything closer took phase 3 above.
                                        if(distanceToTarget < q.state[20] + 1 && q.state[39] >= 2) {
                                            q.state[29] = 2;
                                            // The wind-up counter state[4] is loaded from
                                            // state[30] and counted down in phase 2.
                                            q.state[4] = q.state[30];
                                            // directionArray[4] is the facing toward the player's
                                            // pixel position, and action 4 starts the wind-up.
                                            q.computeDirections(directionArray, engine.player.attrs[0], engine.player.attrs[1]);
                                            q.setAction(directionArray[4], directionArray[4], 4);
                                            clearPath(q);
                                            return;
                                        }

                                        // Roaming picks a new spot only when the wind-up counter
                                        // state[4] is below 1 and the cause is 0 or 7.
                                        if(q.state[4] < 1 && (cause == 0 || cause == 7)) {
                                            if(q.state[23] != 3) {
                                                q.state[21] = (byte)(q.state[31] + 1);
                                                q.state[22] = (byte)(q.state[32] - 1);
                                            }
                                            // The roam target is the home tile (state[2],
                                            // state[3]) offset by random(2 * r) - r, with r =
                                            // state[20]. Example: r 3, home 10, random 4 gives 11.
                                            q.state[27] = (byte)(engine.random(q.state[20] << 1) + q.state[2] - q.state[20]);
                                            q.state[28] = (byte)(engine.random(q.state[20] << 1) + q.state[3] - q.state[20]);
                                            // The target must lie within x 0 to width - 2 and y 0
                                            // to height - 2, with the width taken from map[0] and
                                            // the height from the number of map rows. Otherwise q
                                            // waits with state[4] set to random(5) + 5 and idles.
                                            if(q.state[27] >= 0 && q.state[27] < engine.map[0].length - 1 && q.state[28] >= 0 && q.state[28] < engine.map.length - 1) {
                                                // Only the longer axis is kept, so q walks in a
                                                // straight line: from (5, 5) to (8, 6) the target
                                                // becomes (8, 5).
                                                if(Math.abs(q.state[27] - q.state[0]) > Math.abs(q.state[28] - q.state[1])) {
                                                    q.state[28] = q.state[1];
                                                } else {
                                                    q.state[27] = q.state[0];
                                                }
                                                walkToTile(q, q.state[27], q.state[28]);
                                                return;
                                            } else {
                                                q.state[4] = (byte)(engine.random(5) + 5);
                                                q.setAction(q.state[9], q.state[11], 0);
                                                return;
                                            }
                                        }

                                        if(cause == 0) {
                                            if(engine.random(10) <= 2 && q.state[23] != 3) {
                                                // The facing turns by +1 or -1: the increment comes
                                                // first, then -2 on half the draws. Example: 0
                                                // becomes 1 then -1, and -1 wraps to 3. A 3 becomes
                                                // 4 in state[11], and the % 4 below maps it to 0.
                                                q.state[11]++;
                                                if(engine.random(10) >= 5) {
                                                    q.state[11] -= 2;
                                                    if(q.state[11] == -1) {
                                                        q.state[11] = 3;
                                                    }
                                                }
                                                q.setAction(q.state[11] % 4, q.state[11] % 4, 7);
                                                return;
                                            }

                                        } else if(cause == 1 && (moveType & 0x3) != 0) {
                                            q.state[27] = -1;
                                            q.state[28] = -1;
                                            q.state[4] = (byte)(engine.random(10) + 5);
                                            q.setAction(q.state[11], q.state[11], 0);
                                            return;
                                        }
                                        break;

                                    // Phase 1 makes the same approach checks as phase 0 but never
                                    // picks a roam target. With the wind-up counter below 1 and
                                    // cause 0 or 7, it returns without acting. Its cause-1 branch
                                    // clears the waypoints rather than the target tile and idles
                                    // with facings state[9] and state[11].
                                    case 1:
                                        if(distanceToTarget < q.state[20] && q.state[39] >= 2) {
                                            q.state[29] = 3;
                                            clearPath(q);
                                            return;
                                        }
                                        if(distanceToTarget < q.state[20] + 1 && q.state[39] >= 2) {
                                            q.state[29] = 2;
                                            q.state[4] = q.state[30];
                                            q.computeDirections(directionArray, engine.player.attrs[0], engine.player.attrs[1]);
                                            q.setAction(directionArray[4], directionArray[4], 4);
                                            clearPath(q);
                                            return;
                                        } else if(q.state[4] >= 1 || cause != 0 && cause != 7) {
                                            if(cause == 0) {
                                                if(engine.random(10) <= 2 && q.state[23] != 3) {
                                                    q.state[11]++;
                                                    if(engine.random(10) >= 5) {
                                                        q.state[11] -= 2;
                                                        if(q.state[11] == -1) {
                                                            q.state[11] = 3;
                                                        }
                                                    }
                                                    q.setAction(q.state[11] % 4, q.state[11] % 4, 7);
                                                    return;
                                                }
                                            } else if(cause == 1 && (moveType & 0x3) != 0) {
                                                q.waypoints.removeAllElements();
                                                q.state[4] = (byte)(engine.random(10) + 5);
                                                q.setAction(q.state[9], q.state[11], 0);
                                                return;
                                            }
                                            break;
                                        } else {
                                            return;
                                        }

                                    case 2:
                                        q.state[21] = q.state[31];
                                        q.state[22] = q.state[32];
                                        // Entering phase 2 restores state[21] and state[22] from
                                        // state[31] and state[32]. Moving inside state[20] goes
                                        // straight to phase 3; at exactly state[20] the wind-up
                                        // counts down; any farther resets to phase 0.
                                        if(distanceToTarget < q.state[20]) {
                                            q.state[29] = 3;
                                            clearPath(q);
                                            return;
                                        }
                                        if(distanceToTarget < q.state[20] + 1) {
                                            // Example: with state[4] at 2, q at exactly state[20]
                                            // tiles needs three calls (2 to 1, 1 to 0, 0 to -1)
                                            // before it enters phase 3.
                                            --q.state[4];
                                            if(q.state[4] < 0) {
                                                q.state[29] = 3;
                                                clearPath(q);
                                                return;
                                            }
                                            break;
                                        } else {
                                            resetPath(q);
                                            return;
                                        }

                                    case 3:
                                        // runAction plays the next queued step first, so a pattern
                                        // already under way keeps running. Leaving range resets to
                                        // phase 0 only after that step.
                                        runAction(q);
                                        if(!(distanceToTarget < q.state[20] + 1)) {
                                            resetPath(q);
                                            return;
                                        } else {
                                            if((moveType & 0x3) != 0) {
                                                // moveType bits 0-1 clear state[40], the flag that
                                                // blocks picking a new pattern.
                                                q.state[40] = 0;
                                            }
                                            // A new pattern is considered only once the queue is
                                            // empty. A null queue skips all of this, and q does
                                            // nothing more in this call.
                                            if(q.pendingHits != null && q.pendingHits.size() == 0) {
                                                final short[] playerHitbox = new short[4];
                                                playerHitbox[0] = (short)(engine.player.attrs[0] + engine.player.hitOffset[0]);
                                                playerHitbox[1] = (short)(engine.player.attrs[1] + engine.player.hitOffset[1]);
                                                playerHitbox[2] = (short)(engine.player.attrs[0] + engine.player.hitOffset[2]);
                                                playerHitbox[3] = (short)(engine.player.attrs[1] + engine.player.hitOffset[3]);

                                                int basePriority = 0;
                                                int bestPriority = 0;
                                                int selectedIndex = -1;
                                                // One draw is shared by every pattern. A pattern
                                                // qualifies when the draw is at most its chance byte
                                                // patterns[i][0] and its kind's range test passes.
                                                final int randomValue = engine.random(10);

                                                // A set state[40] skips both the scan and the
                                                // launch. A positive state[38], possibly just set by
                                                // runAction at the top of this phase, skips only the
                                                // scan, so selectedIndex stays -1.
                                                if(q.state[40] != 1) {
                                                    if(q.state[38] <= 0) {
                                                        // A qualifying pattern's priority is a bonus per
                                                        // kind plus the pattern's length. Only a strictly
                                                        // higher priority replaces the current pick, so ties
                                                        // keep the earlier index. Example: kind 1 with
                                                        // length 5 scores 6, while kind 13 with length 3
                                                        // scores 8 and wins.
                                                        for(int i = 0; i < q.patterns.length; ++i) {
                                                            switch(q.patterns[i][1]) {
                                                                case 1:
                                                                    if(distanceToTarget <= 3 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (1 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    if(distanceToTarget <= 4 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (2 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 3:
                                                                    if(distanceToTarget <= 4 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 4:
                                                                    if(distanceToTarget <= 3 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 5:
                                                                    if(distanceToTarget <= 3 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 6:
                                                                    // Kinds 6, 9, 12, 15 and 31 also need q to be within
                                                                    // 20 pixels of the player on x or on y, on top of
                                                                    // their tile range.
                                                                    if((Math.abs(q.attrs[0] - engine.player.attrs[0]) <= 20 || Math.abs(q.attrs[1] - engine.player.attrs[1]) <= 20) && distanceToTarget <= 6 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (2 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 7:
                                                                    if(distanceToTarget <= 6 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 8:
                                                                    // Kind 8 needs the player to be at least 8 tiles
                                                                    // away. Kind 22's distance test always passes, so
                                                                    // only its chance byte decides.
                                                                    if(distanceToTarget >= 8 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 9:
                                                                    if((Math.abs(q.attrs[0] - engine.player.attrs[0]) <= 20 || Math.abs(q.attrs[1] - engine.player.attrs[1]) <= 20) && distanceToTarget >= 2 && distanceToTarget <= 6 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 10:
                                                                    if(distanceToTarget <= 8 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 11:
                                                                    if(distanceToTarget <= 3 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 12:
                                                                    if((Math.abs(q.attrs[0] - engine.player.attrs[0]) <= 20 || Math.abs(q.attrs[1] - engine.player.attrs[1]) <= 20) && distanceToTarget >= 2 && distanceToTarget <= 6 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 13:
                                                                    if(distanceToTarget <= 3 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (5 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 14:
                                                                    if(distanceToTarget <= 4 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (5 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 15:
                                                                    if((Math.abs(q.attrs[0] - engine.player.attrs[0]) <= 20 || Math.abs(q.attrs[1] - engine.player.attrs[1]) <= 20) && distanceToTarget >= 2 && distanceToTarget <= 8 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 16:
                                                                    if(distanceToTarget <= 6 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (5 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 17:
                                                                    if(distanceToTarget <= 8 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 18:
                                                                    if(distanceToTarget <= 8 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 19:
                                                                    if(distanceToTarget <= 3 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 20:
                                                                    if(distanceToTarget <= 3 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 21:
                                                                    if(distanceToTarget <= 8 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 22:
                                                                    if(distanceToTarget >= 0 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (5 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 23:
                                                                    if(distanceToTarget <= 12 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 24:
                                                                    if(distanceToTarget <= 12 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 25:
                                                                    // Kind 25 waits for q.poisonTicks to reach 0, and runAction
                                                                    // step 25 sets it to 200.
                                                                    if(distanceToTarget <= 20 && randomValue <= q.patterns[i][0] && q.poisonTicks == 0) {
                                                                        final int priority = basePriority + (5 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 26:
                                                                    // Kind 26 waits for q.freezeTicks to reach 0, and
                                                                    // runAction step 26 sets it to 100.
                                                                    if(distanceToTarget <= 120 && q.freezeTicks == 0 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (5 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 27:
                                                                    if(distanceToTarget <= 12 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (3 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 28:
                                                                    if(distanceToTarget <= 12 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 29:
                                                                    if(distanceToTarget <= 12 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (5 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 30:
                                                                    if(distanceToTarget <= 12 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (6 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 31:
                                                                    if((Math.abs(q.attrs[0] - engine.player.attrs[0]) <= 20 || Math.abs(q.attrs[1] - engine.player.attrs[1]) <= 20) && distanceToTarget <= 6 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (4 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                case 32:
                                                                    if(distanceToTarget <= 4 && randomValue <= q.patterns[i][0]) {
                                                                        final int priority = basePriority + (6 + q.patterns[i].length);
                                                                        if(priority > bestPriority) {
                                                                            selectedIndex = i;
                                                                            bestPriority = priority;
                                                                        }
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }

                                                    int pauseChance = 0;
                                                    // The threshold decides between launching the chosen
                                                    // pattern and just moving. cause 8 clears the
                                                    // retreat flag and, when state[25] is 2, uses 5 if
                                                    // state[26] is 1, the distance itself within 2
                                                    // tiles, and 7 otherwise. Other causes use 9 if
                                                    // state[26] is 1, 3 within 1 tile, and 8 otherwise.
                                                    // A state[25] other than 2 uses 9.
                                                    switch(cause) {
                                                        case 8:
                                                            q.state[40] = 0;
                                                            if(q.state[25] == 2) {
                                                                if(q.state[26] == 1) {
                                                                    pauseChance = 5;
                                                                } else if(distanceToTarget <= 2) {
                                                                    pauseChance = distanceToTarget;
                                                                } else {
                                                                    pauseChance = 7;
                                                                }
                                                            } else {
                                                                pauseChance = 9;
                                                            }
                                                            break;

                                                        default:
                                                            if(q.state[25] == 2) {
                                                                if(q.state[26] == 1) {
                                                                    pauseChance = 9;
                                                                } else if(distanceToTarget <= 1) {
                                                                    pauseChance = 3;
                                                                } else {
                                                                    pauseChance = 8;
                                                                }
                                                            } else {
                                                                pauseChance = 9;
                                                            }
                                                    }
                                                    if(selectedIndex >= 0) {
                                                        // Example: cause 8, state[25] 2, state[26] 0 and
                                                        // distance 1 give a threshold of 1, so only draws of
                                                        // at most 1 launch the pattern. Other draws move
                                                        // with fallback 1, which rules out the random
                                                        // wander.
                                                        if(engine.random(10) <= pauseChance) {
                                                            // Steps are read as pairs starting at index 1, so
                                                            // the kind byte doubles as the first step's action
                                                            // code and the chance byte is never queued. A
                                                            // pattern of length 2n + 1 yields n steps: length 5
                                                            // gives (p[1], p[2]) and (p[3], p[4]). The first
                                                            // step plays at once through runAction.
                                                            for(int i = 0; i < q.patterns[selectedIndex].length / 2; ++i) {
                                                                final byte[] step = new byte[2];
                                                                step[0] = q.patterns[selectedIndex][(i << 1) + 1];
                                                                step[1] = q.patterns[selectedIndex][(i << 1) + 2];
                                                                q.pendingHits.addElement(step);
                                                            }
                                                            this.runAction(q);
                                                            return;
                                                        }

                                                        this.moveTo(q, distanceToTarget, 1);
                                                        return;
                                                    }
                                                }
                                                // With no pattern picked, or state[40] set, q moves
                                                // with fallback 0, which allows the random wander
                                                // branch in moveTo.
                                                this.moveTo(q, distanceToTarget, 0);
                                                return;
                                            }
                                            break;
                                        }

                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        break;
                    }
            }
        } else {
            return;
        }
    }

    /**
     * Drops q's waypoints and target tile but keeps its phase, queue and pause, so the phase just
     * chosen drives the next call.
     */
    private static void clearPath(final Unit q) {
        q.waypoints.removeAllElements();
        q.state[27] = -1;
        q.state[28] = -1;
    }

    /**
     * Sets q's target tile. Kind state[25] 2 with state[26] 2 keeps its distance from the player,
     * kind 2 otherwise closes in only when idle, and any other kind heads straight for the player.
     * state[23] 4 never moves.
     */
    private void moveTo(final Unit q, final int distance, final int fallback) {
        final byte[] dir = new byte[5];
        if (q.state[23] == 4) {
            return;
        }
        if (q.state[25] == 2) {
            if (q.state[26] == 2) {
                // The retreat flag state[40] must be clear for this kind to pick anything. Once it
                // is set, only the axis collapse and the switch to action 1 at the end run.
                if (q.state[40] == 0) {
                    // Within 2 tiles, on draws of at most 8, q raises the flag and picks a spot 1
                    // or 2 tiles away from the player, clamped to the map.
                    if (distance <= 2 && this.engine.random(10) <= 8) {
                        q.state[40] = 1;
                        final byte[] toPlayer = new byte[5];
                        q.computeDirections(toPlayer, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                        // direction opposite to the player
                        final byte away = toPlayer[0] % 4 + 2 > 3 ? (byte)(toPlayer[0] % 4 - 2) : (byte)(toPlayer[0] % 4 + 2);
                        // Example: toPlayer[0] 1 gives away 3 and toPlayer[0] 3 gives 1, which is
                        // the facing plus 2 modulo 4.
                        q.state[27] = (byte)(q.state[0] + GameState.DIRECTIONS[away][0] * (this.engine.random(2) + 1));
                        q.state[28] = (byte)(q.state[1] + GameState.DIRECTIONS[away][1] * (this.engine.random(2) + 1));
                        if (q.state[27] < 0) {
                            q.state[27] = 0;
                        }
                        else if (q.state[27] > this.engine.map[0].length - 1) {
                            q.state[27] = (byte)(this.engine.map[0].length - 1);
                        }
                        if (q.state[28] < 0) {
                            q.state[28] = 0;
                        }
                        else if (q.state[28] > this.engine.map.length - 1) {
                            q.state[28] = (byte)(this.engine.map.length - 1);
                        }
                        // setAction is skipped while q is already in action 1, so a walk under way
                        // is not restarted, although the target tile still changes.
                        if (q.state[10] != 1) {
                            q.setAction(away, away, 1);
                        }
                    }
                    else if (fallback == 0 && this.engine.random(10) < 3) {
                        q.state[40] = 1;
                        this.wander(q, 2, true);
                    }
                    else if (distance >= 2 && this.engine.random(10) < 7) {
                        q.state[27] = this.engine.player.state[0];
                        q.state[28] = this.engine.player.state[1];
                        if (q.state[10] != 1) {
                            q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                            q.setAction(dir[0], dir[4], 1);
                            // Walking facing dir[4] stores dir[4] + 4 in state[7]. The value stays
                            // at 4 or more, so chooseMove keeps handling q.
                            q.state[7] = (byte)(dir[4] + 4);
                        }
                    }
                }
            }
            else if (q.waypoints.size() == 0 && q.state[40] == 0) {
                if (fallback == 0 && this.engine.random(10) < 2) {
                    q.state[40] = 1;
                    this.wander(q, 1, true);
                }
                else if (this.engine.random(10) < 7) {
                    q.state[27] = this.engine.player.state[0];
                    q.state[28] = this.engine.player.state[1];
                    if (q.state[10] != 1) {
                        q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                        q.setAction(dir[0], dir[4], 1);
                        q.state[7] = (byte)(dir[4] + 4);
                    }
                }
            }
        }
        else {
            // Kind 3 switches to kind 2 for good once state[3] is below a third of attrs[25], e.g.
            // attrs[25] 90 means below 30.
            if (q.state[25] == 3 && q.state[3] < q.attrs[25] / 3) {
                q.state[25] = 2;
            }
            q.state[27] = this.engine.player.state[0];
            q.state[28] = this.engine.player.state[1];
            if (q.state[10] != 1) {
                q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                q.setAction(dir[0], dir[4], 1);
                q.state[7] = (byte)(dir[4] + 4);
            }
        }
        // Whichever branch ran, only the longer axis of the target is kept and state[10] is forced
        // to 1, even when no branch set a new target.
        if (Math.abs(q.state[27] - q.state[0]) > Math.abs(q.state[28] - q.state[1])) {
            q.state[28] = q.state[1];
        }
        else {
            q.state[27] = q.state[0];
        }
        if (q.state[10] != 1) {
            q.state[10] = 1;
        }
    }

    /**
     * Picks a spot near the player's tile for q. Both offsets start with the same sign: a jitter
     * of random(3) - 1, plus or minus random(2) + 1. Then the axis chosen by q's direction toward
     * the player, dir[0], is given a fixed sign with size random(2) + reach, but only when it had
     * the other sign or was 0. That is y negative for 0, x negative for 1, y positive for 2, and x
     * positive for any other value.
     */
    private void wander(final Unit q, final int reach, final boolean retreat) {
        byte jitterX = (byte)(this.engine.random(3) - 1);
        byte jitterY = (byte)(this.engine.random(3) - 1);
        byte dx;
        byte dy;
        if (this.engine.random(2) == 1) {
            dx = (byte)(jitterX + (this.engine.random(2) + 1));
            dy = (byte)(jitterY + (this.engine.random(2) + 1));
        }
        else {
            dx = (byte)(jitterX - (this.engine.random(2) + 1));
            dy = (byte)(jitterY - (this.engine.random(2) + 1));
        }
        final byte[] dir = new byte[5];
        q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
        if (dir[0] == 0) {
            // Example: reach 2, dir[0] 0 and dy 1 give dy = -(random(2) + 2), which is -2 when
            // random(2) returns 0.
            if (dy >= 0) {
                dy = (byte)(-(this.engine.random(2) + reach));
            }
        }
        else if (dir[0] == 1) {
            if (dx >= 0) {
                dx = (byte)(-(this.engine.random(2) + reach));
            }
        }
        else if (dir[0] == 2) {
            if (dy <= 0) {
                dy = (byte)(this.engine.random(2) + reach);
            }
        }
        else if (dx <= 0) {
            dx = (byte)(this.engine.random(2) + reach);
        }
        // The offset is applied to the player's tile, not to q's, and the byte sums are clamped
        // into the map before they become q's target.
        byte targetX = (byte)(dx + this.engine.player.state[0]);
        byte targetY = (byte)(dy + this.engine.player.state[1]);
        if (targetX < 0) {
            targetX = 0;
        }
        else if (targetX > this.engine.map[0].length - 1) {
            targetX = (byte)(this.engine.map[0].length - 1);
        }
        if (targetY < 0) {
            targetY = 0;
        }
        else if (targetY > this.engine.map.length - 1) {
            targetY = (byte)(this.engine.map.length - 1);
        }
        q.state[27] = targetX;
        q.state[28] = targetY;
        if (q.state[10] != 1) {
            q.state[10] = 1;
        }
    }

    /**
     * Plays the first queued step: step[0] selects the action and step[1] becomes the pause in
     * state[38]. Codes outside 0-32 still remove the step.
     */
    private void runAction(final Unit q) {
        // A null or empty queue does nothing.
        if (q.pendingHits != null && q.pendingHits.size() > 0) {
            final byte[] dir = new byte[5];
            final byte[] step = (byte[])q.pendingHits.firstElement();
            // Codes 1-32 first turn q toward the player through dir[4]. Every handled code stores
            // step[1] as the pause in state[38].
            switch (step[0]) {
                case 0: {
                    q.setAction(q.state[9], q.state[11], 0);
                    q.state[38] = step[1];
                    break;
                }
                case 1: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    // Code 1 also zeroes state[12] before it starts action 3.
                    q.state[12] = 0;
                    q.setAction(dir[4], dir[4], 3);
                    q.state[38] = step[1];
                    break;
                }
                // Codes 2-32 map to actions 20-51 out of order: 2 and 3 give 20 and 21; 9 gives
                // 22; 4 and 5 give 23 and 24; 11-13 give 25-27; 19 gives 28; 6-8 give 29-31; 10
                // gives 32; 14-18 give 33-37; 20-25 give 39-44; 27-32 give 46-51. No code yields
                // 38 or 45.
                case 2: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 20);
                    q.state[38] = step[1];
                    break;
                }
                case 3: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 21);
                    q.state[38] = step[1];
                    break;
                }
                case 4: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 23);
                    q.state[38] = step[1];
                    break;
                }
                case 5: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 24);
                    q.state[38] = step[1];
                    break;
                }
                case 6: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 29);
                    q.state[38] = step[1];
                    break;
                }
                case 7: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 30);
                    q.state[38] = step[1];
                    break;
                }
                case 8: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 31);
                    q.state[38] = step[1];
                    break;
                }
                case 9: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 22);
                    q.state[38] = step[1];
                    break;
                }
                case 10: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 32);
                    q.state[38] = step[1];
                    break;
                }
                case 11: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 25);
                    q.state[38] = step[1];
                    break;
                }
                case 12: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 26);
                    q.state[38] = step[1];
                    break;
                }
                case 13: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 27);
                    q.state[38] = step[1];
                    break;
                }
                case 14: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 33);
                    q.state[38] = step[1];
                    break;
                }
                case 15: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 34);
                    q.state[38] = step[1];
                    break;
                }
                case 16: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 35);
                    q.state[38] = step[1];
                    break;
                }
                case 17: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 36);
                    q.state[38] = step[1];
                    break;
                }
                case 18: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 37);
                    q.state[38] = step[1];
                    break;
                }
                case 19: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 28);
                    q.state[38] = step[1];
                    break;
                }
                case 20: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 39);
                    q.state[38] = step[1];
                    break;
                }
                case 21: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 40);
                    q.state[38] = step[1];
                    break;
                }
                case 22: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 41);
                    q.state[38] = step[1];
                    break;
                }
                case 23: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 42);
                    q.state[38] = step[1];
                    break;
                }
                case 24: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 43);
                    q.state[38] = step[1];
                    break;
                }
                case 25: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.poisonTicks = 200;
                    q.setAction(dir[4], dir[4], 44);
                    q.state[38] = step[1];
                    break;
                }
                // Code 26 sets freezeTicks to 100 and, unlike the other facing codes, stays in
                // action 0.
                case 26: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.freezeTicks = 100;
                    q.setAction(dir[4], dir[4], 0);
                    q.state[38] = step[1];
                    break;
                }
                case 27: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 46);
                    q.state[38] = step[1];
                    break;
                }
                case 28: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 47);
                    q.state[38] = step[1];
                    break;
                }
                case 29: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 48);
                    q.state[38] = step[1];
                    break;
                }
                case 30: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 49);
                    q.state[38] = step[1];
                    break;
                }
                case 31: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 50);
                    q.state[38] = step[1];
                    break;
                }
                case 32: {
                    q.computeDirections(dir, this.engine.player.attrs[0], this.engine.player.attrs[1]);
                    q.setAction(dir[4], dir[4], 51);
                    q.state[38] = step[1];
                    break;
                }
                default:
                    break;
            }
            // The step is removed whatever its code, so an unknown code is used up without acting.
            q.pendingHits.removeElementAt(0);
        }
    }

    /**
     * Puts q back into roaming phase 0: clears the queue, path, pause and retreat flag, and
     * reloads state[39] from state[24].
     */
    private static void resetPath(final Unit q) {
        q.state[38] = 0;
        // pendingHits must be non-null here, unlike the checked uses in chooseMove and runAction.
        q.pendingHits.removeAllElements();
        q.waypoints.removeAllElements();
        q.state[27] = -1;
        q.state[28] = -1;
        q.state[39] = q.state[24];
        q.state[40] = 0;
        q.state[29] = 0;
        // A state[23] of 3 keeps its state[21] and state[22]. Every other value gets state[31] + 1
        // and state[32] - 1, as in roaming.
        if (q.state[23] != 3) {
            q.state[21] = (byte)(q.state[31] + 1);
            q.state[22] = (byte)(q.state[32] - 1);
        }
        // q ends idle, facing state[11] for both facings.
        q.setAction(q.state[11], q.state[11], 0);
    }

    /**
     * Counts calls in a row on which the tile (state[34], state[35]) has not changed. After 10
     * such calls the actor's plan is reset.
     */
    final void checkStuck(final Unit q) {
        // The tile saved at the end of the previous call is compared with the current one, so the
        // first call after a move sets the count to 0. Example: after arriving at a tile, ten more
        // calls there bring the count to 10, which resets the plan.
        if (q.state[34] == q.state[0] && q.state[35] == q.state[1]) {
            ++q.state[33];
        }
        else {
            q.state[33] = 0;
        }
        if (q.state[33] >= 10) {
            resetPath(q);
            // resetPath already clears state[40]. The count is zeroed so the next ten calls are
            // counted from scratch.
            q.state[40] = 0;
            q.state[33] = 0;
        }
        q.state[34] = q.state[0];
        q.state[35] = q.state[1];
    }

    /**
     * Only faces the pixel of the tile and starts action 1. state[27] and state[28] are left
     * untouched. state[23] 4 never moves.
     */
    private void walkToTile(final Unit q, final byte tileX, final byte tileY) {
        if (q.state[23] == 4) {
            return;
        }
        // dir[0] and dir[4] give the two facings of action 1, and state[7] gets dir[4] + 4, as in
        // moveTo.
        final byte[] dir = new byte[5];
        final short[] pixel = new short[2];
        this.engine.tileToPixel(tileX, tileY, pixel);
        q.computeDirections(dir, pixel[0], pixel[1]);
        q.setAction(dir[0], dir[4], 1);
        q.state[7] = (byte)(dir[4] + 4);
    }

    // whether code is the code of a key set by setKey
    final boolean pressed(final int code) {
        // Checks all 32 bits, and a code of 0 never matches. Keys 21-25 share codes with keys 5,
        // 2, 8, 4 and 6, so pressed(53) is true when either key 5 or key 21 is marked.
        for (int k = 0; k < 32; k++) {
            if ((keyMask >> k & 1) == 1 && code != 0 && keyToCode(k) == code) {
                return true;
            }
        }
        return false;
    }

    private void setKey(final int key, final int value, final int extra) {
        // Java uses only the low five bits of the shift count, so keys 32-63 from command 10 mark
        // the same bits as keys 0-31: key 33 marks bit 1.
        this.keyMask |= 1 << key;
    }

    /**
     * Keys 0-9 map to 48-57 in order, 10 and 11 to 42 and 35, and 12-20 to negative codes. Keys
     * 21-25 repeat the codes of keys 5, 2, 8, 4 and 6.
     */
    private static int keyToCode(final int key) {
        switch (key) {
            case 0: {
                return 48;
            }
            case 1: {
                return 49;
            }
            case 2: {
                return 50;
            }
            case 3: {
                return 51;
            }
            case 4: {
                return 52;
            }
            case 5: {
                return 53;
            }
            case 6: {
                return 54;
            }
            case 7: {
                return 55;
            }
            case 8: {
                return 56;
            }
            case 9: {
                return 57;
            }
            case 10: {
                return 42;
            }
            case 11: {
                return 35;
            }
            case 12: {
                return -5;
            }
            case 13: {
                return -1;
            }
            case 14: {
                return -2;
            }
            case 15: {
                return -3;
            }
            case 16: {
                return -4;
            }
            case 17: {
                return -8;
            }
            case 18: {
                return -9;
            }
            case 19: {
                return -6;
            }
            case 20: {
                return -7;
            }
            case 21: {
                return 53;
            }
            case 22: {
                return 50;
            }
            case 23: {
                return 56;
            }
            case 24: {
                return 52;
            }
            case 25: {
                return 54;
            }
            // Any key above 25 lands here and returns -1, the same code as key 13. Command 10 can
            // pass slots up to 63.
            default: {
                return -1;
            }
        }
    }
}
