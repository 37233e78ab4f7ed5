/*
 * Models one battle actor whose numbers live in three parallel arrays, stats (ints), attrs
 * (shorts) and state (bytes), addressed by fixed positions rather than named fields. A unit is
 * constructed, sized by initArrays, placed by initSprites and filled from the unit, item and skill
 * tables by applyLevel. After that, update runs once per game tick: it steps the animation, then
 * runs the branch for the current action in state[10], which may call applyAttack, moveTo, the
 * script runner or the controller. applyAttack scans every unit in game.units, so hits read and
 * write other units' arrays directly, and many formulas read the shared game.player. The draw
 * methods only read this state, writeState and readState mirror each other field for field, and
 * setAction is the one place that maps an action and facing to an animation index.
 */
package game.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
{
  /**
   * stats[0] holds current hit points, stats[1] their cap and stats[2] the damage of the latest
   * hit as computed by applyAttack; only full units allocate it.
   */
  protected int[] stats;
  /**
   * attrs[0..1] are the pixel position, attrs[2] a countdown that ends in reset, attrs[4] and
   * attrs[6] a second current/cap pair, attrs[10..12] minimum damage, maximum damage and the
   * defense subtracted from hits, attrs[14] the experience given on death, attrs[15..20] six item
   * ids where 0 is empty, and attrs[25] the level. Light units keep only three entries.
   */
  protected short[] attrs;
  /**
   * state[0..1] are the current tile, state[2..3] the home tile, state[6] the frame within the
   * animation, state[7] the animation index with -1 hiding the unit, state[8] the script id,
   * state[9] the move direction, state[10] the action, state[11] the facing and state[13] a side
   * code where 1 marks the player side. Its length, 61 or 14, is the test the class uses for a
   * full unit.
   */
  protected byte[] state;
  protected byte phase;
  /**
   * 0 means no push; 1 and 2 push five steps at once during the hit reaction and 3 pushes one step
   * per frame, as handled in update's action 8.
   */
  private byte knockback;
  /**
   * Direction of the push, set by applyAttack to the reverse of the direction from the target
   * toward its attacker.
   */
  private byte knockbackDirection;
  /**
   * When true, applyAttack skips targets whose state[41] already holds this unit's state[13], so a
   * multi-frame attack lands once per target; setAction clears it for full units.
   */
  protected boolean armed;
  protected boolean visible;
  /**
   * Counts ticks since the last frame advance; update wraps it at 126 and resets it to 0 on every
   * advance.
   */
  protected byte frameTick;
  protected GameState game;
  private ScriptRunner controller;
  private GameLogic logic;
  protected boolean inView;
  /**
   * frames[anim][frame] are frame ids in game.data; null marks a frame-less object that uses
   * grid-sized bounds and never animates.
   */
  protected short[][] frames;
  /**
   * Optional second animation drawn by drawShadow; when it is longer than the body animation it
   * also lengthens the cycle in update.
   */
  protected short[] overlay;
  /**
   * The low four bits give the frame delay used for type 50; bits 4..9 give the unit type that
   * many branches test.
   */
  protected int info;
  /**
   * One row per skill id, 35 rows for full units; [1] is the level that damage and chance formulas
   * read, [3] the value passed to enqueueEntry, and [0], [2], [4] and [5] come from applyLevel's
   * table reads.
   */
  protected byte[][] skills;
  /**
   * Built by applyLevel from column 20 and saved with one length byte per row; stays null when
   * that column is empty.
   */
  protected byte[][] patterns;
  /**
   * Row of unitTable this unit was built from; applyAttack reads the target's name from column 0
   * of that row.
   */
  protected short itemIndex;
  protected Vector pendingHits;
  /**
   * Each entry is {amount, ticks left, crit multiplier in tenths}; update counts the ticks down
   * and drops entries that reach zero.
   */
  protected Vector damagePopups;
  /**
   * Queue of byte[] tile cells; the walking branch of update steers to the first one and removes
   * it once it is within state[22] pixels on both axes.
   */
  protected Vector waypoints;
  /**
   * Multiplier of state[21] in the frame delay, refreshed from the frame code by loadFrame mode 0
   * and reset to 1 by setAction.
   */
  protected byte speed;
  /**
   * Attack box for the current frame relative to the unit's position, filled by loadFrame mode 1
   * and zeroed on every loadFrame call.
   */
  protected byte[] hitBox;
  /**
   * Body box relative to the position, filled by loadFrame mode 2 and read by hitsArea.
   */
  protected byte[] hitOffset;
  protected short spriteHeight;
  protected short spriteWidth;
  /**
   * Entries 0..7 accumulate item effects in applyLevel and are read as percentages; entries 8..13
   * are timed effects that update decrements every second tick and reset clears.
   */
  protected short[] statusTimers;
  /**
   * Added straight to the crit chance in applyAttack.
   */
  protected byte rank;
  /**
   * Raised when an action's animation cycle ends in update; within this class only initSprites
   * lowers it.
   */
  protected boolean finished;
  protected boolean animating;
  protected boolean blocked;
  protected int routeId;
  private boolean extended;
  /**
   * A positive value selects animation castFrames - 1 of the effect sprite drawn by drawEffect,
   * which clears it when playback ends.
   */
  protected byte castFrames;
  private byte castTick;
  /**
   * While the player's count is above zero, applyAttack skips every hit by a non-player attacker.
   */
  protected byte shots;
  protected short hasteTicks;
  protected short shieldTicks;
  protected short rageTicks;
  protected short poisonTicks;
  protected short freezeTicks;
  protected byte idleTicks;
  private byte cooldown;
  /**
   * Cleared whenever a unit leaves the counter stance of action 80.
   */
  private static boolean counterActive;
  protected boolean transformed;
  /**
   * Raised when a unit enters its death animation from the hit reaction and cleared when a death
   * sequence completes; it is shared by all units.
   */
  public static boolean dying;
  /**
   * Five rows, of which rollOffsets fills rows 0..2 with tile cells; action 44 spawns at rows 0
   * and 1.
   */
  private byte[][] spawnOffsets;

  static
  {
    int[] values = { 273678753, 689963808, -1991245422 };
    dying = false;
  }

  /**
   * Only the waypoint list and the two box arrays are allocated here; stats, attrs and state stay
   * null until initArrays, so initArrays must run before any other method except readState, which
   * calls it itself.
   */
  public Unit(GameState gameState)
  {
    this.phase = 0;
    this.knockback = 0;
    this.knockbackDirection = 0;
    this.armed = false;
    this.visible = false;
    this.castFrames = 0;
    this.castTick = 0;
    this.shots = 0;
    this.hasteTicks = 0;
    this.shieldTicks = 0;
    this.rageTicks = 0;
    this.poisonTicks = 0;
    this.freezeTicks = 0;
    this.idleTicks = 0;
    this.cooldown = 0;
    this.transformed = false;
    this.spawnOffsets = new byte[5][2];
    this.game = gameState;
    this.controller = gameState.runner;
    this.logic = gameState.logic;
    this.waypoints = new Vector();
    this.hitBox = new byte[4];
    this.hitOffset = new byte[4];
    this.speed = 1;
  }

  /**
   * A full unit gets every array the combat code touches; a light unit gets three attrs and
   * fourteen state bytes only, leaving stats, skills, statusTimers and the popup lists null, and
   * the drawing and save code guard those reads with state.length > 14. Either way the unit starts
   * hidden through state[7] = -1.
   */
  final void initArrays(boolean full)
  {
    if (full)
    {
      this.stats = new int[3];
      this.skills = new byte[35][6];
      this.attrs = new short[26];
      this.state = new byte[61];
      this.pendingHits = new Vector();
      this.damagePopups = new Vector();
      this.statusTimers = new short[14];
    }
    else
    {
      this.attrs = new short[3];
      this.state = new byte[14];
    }
    this.state[7] = -1;
  }

  /**
   * Treats a unit as out of play when it shows no animation or is in action 5; with checkType,
   * types from 45 upward count too. Example: info 0x2D3 gives (0x2D3 >> 4) & 0x3F = 45, so
   * applyAttack never hits such a unit.
   */
  final boolean isInactive(boolean checkType)
  {
    if (this.state[7] < 0)
      return true;
    if (this.state[10] == 5)
      return true;
    if ((checkType) && ((this.info >> 4 & 0x3F) >= 45))
      return true;
    return false;
  }

  /**
   * Builds the body rectangle around the position snapped by gridPos and tests it against area.
   * Frame-less objects skip the inactive check and use half the grid size plus 2 on each side:
   * with gridSize[10] = 16 the box spans -10..10 horizontally.
   */
  final boolean hitsArea(short[] area)
  {
    int left = this.hitOffset[0];
    int top = this.hitOffset[1];
    int right = this.hitOffset[2];
    int bottom = this.hitOffset[3];
    if (this.frames == null)
    {
      left = -((this.game.gridSize[10] >> 1) + 2);
      top = -((this.game.gridSize[11] >> 1) + 2);
      right = (this.game.gridSize[10] >> 1) + 2;
      bottom = (this.game.gridSize[11] >> 1) + 2;
    }
    else if (isInactive(false))
    {
      return false;
    }
    short[] pos = this.game.gridPos(this.attrs[0], this.attrs[1], null, false);
    return DataTables.overlaps(area, new short[] { (short)(pos[0] + left), (short)(pos[1] + top), (short)(pos[0] + right), (short)(pos[1] + bottom) });
  }

  /**
   * Stores direction, action and facing, then picks the animation index in state[7] and restarts
   * the frame in state[6] for most actions. Full units also forget who last hit them (state[41])
   * and drop armed, and speed returns to 1 until the next frame code sets it. Frame-less units
   * just stay hidden.
   */
  final void setAction(int direction, int facing, int action)
  {
    this.state[9] = ((byte)direction);
    this.state[10] = ((byte)action);
    this.state[11] = ((byte)facing);

    if (this.state.length > 14)
    {
      this.state[41] = -1;
      this.armed = false;
    }
    this.speed = 1;
    if (this.frames == null)
    {
      this.state[7] = -1;
      return;
    }
    // Most actions use a base plus facing, so each action owns four consecutive animations: action
    // 1 with facing 2 gives 2 + (1 << 2) = 6. Actions 11, 12, 63 and 64 leave state[6] alone so a
    // repeated call keeps the current frame; actions 42..44, 46..49, 60, 63 and 64 use one fixed
    // animation whatever the facing.
    switch (this.state[10])
    {
    case 0:
    case 7:
      this.state[12] = 0;
      this.state[6] = 0;
      this.state[7] = ((byte)facing);
      break;
    case 1:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + (this.state[10] << 2)));
      break;
    case 2:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 95));
      break;
    // Attacks pick a combo animation from state[12]: a player-side unit with facing 1 and
    // state[12] = 1 gets 1 + 20 + 4 = 25. It also sets game.player.armed, which undoes the clear
    // above when this unit is the player.
    case 3:
      this.state[6] = 0;
      if (this.state[13] == 1)
      {
        this.game.player.armed = true;
        this.state[7] = ((byte)(facing + 20 + (this.state[12] << 2)));
      }
      else
      {
        this.state[7] = ((byte)(facing + 16 + (this.state[12] << 2)));
      }
      break;
    case 5:
      this.state[6] = 0;
      if (this.state[13] == 1)
        this.state[7] = ((byte)(facing + 16));
      else
        this.state[7] = ((byte)(facing + 12));
      break;
    case 6:
      this.state[6] = 0;
      if (this.state[13] == 1)
        this.state[7] = ((byte)(facing + 59));
      else
        this.state[7] = ((byte)(facing + 20));
      break;
    // The hit reaction uses its separate animation only for a player-side unit under knockback 3.
    case 8:
      this.state[6] = 0;
      if ((this.state[13] == 1) && (this.knockback == 3))
        this.state[7] = ((byte)(facing + 12));
      else
        this.state[7] = ((byte)(facing + 8));
      break;
    case 9:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 12));
      break;
    case 11:
      this.state[7] = ((byte)(facing + 44));
      break;
    case 12:
      this.state[7] = ((byte)(facing + 40));
      break;
    case 20:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 21:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 24));
      break;
    case 22:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 28));
      break;
    case 23:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 24:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 25:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 26:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 24));
      break;
    case 27:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 28));
      break;
    case 28:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 29:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 30:
    case 31:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 16));
      break;
    case 32:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 33:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 24));
      break;
    case 34:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 35:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 24));
      break;
    case 36:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 24));
      break;
    case 37:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 38:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 39:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 40:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 41:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 24));
      break;
    case 42:
      this.state[6] = 0;
      this.state[7] = 20;
      break;
    case 43:
      this.state[6] = 0;
      this.state[7] = 21;
      break;
    case 44:
      this.state[6] = 0;
      this.state[7] = 22;
      break;
    case 45:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 12));
      break;
    case 46:
      this.state[6] = 0;
      this.state[7] = 16;
      break;
    case 47:
      this.state[6] = 0;
      this.state[7] = 17;
      break;
    case 48:
      this.state[6] = 0;
      this.state[7] = 18;
      break;
    case 49:
      this.state[6] = 0;
      this.state[7] = 19;
      break;
    case 50:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 20));
      break;
    case 51:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 24));
      break;
    case 60:
      this.state[6] = 0;
      this.state[7] = 48;
      break;
    case 61:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 49));
      break;
    case 62:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 53));
      break;
    case 63:
      this.state[7] = 58;
      break;
    case 64:
      this.state[7] = 57;
      break;
    case 65:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 63));
      break;
    case 66:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 67));
      break;
    case 67:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 71));
      break;
    case 68:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 75));
      break;
    case 69:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 79));
      break;
    case 70:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 83));
      break;
    case 71:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 87));
      break;
    case 72:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 91));
      break;
    case 73:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 99));
      break;
    case 74:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 103));
      break;
    case 75:
      this.state[6] = 0;
      this.state[7] = ((byte)(facing + 107));
      break;
    case 80:
      this.state[6] = 0;
      if (this.state[13] == 1)
        this.state[7] = ((byte)(facing + 36));
      else
        this.state[7] = ((byte)(facing + 20));
      break;
    // An action without its own case falls back to idle: the animation equals the facing and the
    // combo step state[12] restarts.
    default:
      this.state[12] = 0;
      this.state[6] = 0;
      this.state[7] = ((byte)facing);
    }
  }

  /**
   * Loads level and table data for a full unit or, with levelUp, grows an existing one. Frame-less
   * units and type 50 are left untouched. It writes stats, skills and statusTimers, so
   * initArrays(true) must have run.
   */
  final void applyLevel(int level, int unitId, boolean levelUp)
  {
    if ((this.frames == null) || ((this.info >> 4 & 0x3F) == 50))
    {
      return;
    }
    this.attrs[25] = ((short)level);
    // A level-up past 255 is clamped and returns before any growth; otherwise the caps rise by 30
    // and 10, both current values are refilled to them and the player earns 5 bonus points.
    if (levelUp)
    {
      if (this.attrs[25] > 255)
      {
        this.attrs[25] = 255;
        return;
      }
      this.stats[1] += 30;
      this.attrs[6] += 10;
      this.stats[0] = this.stats[1];
      this.attrs[4] = this.attrs[6];
      this.game.player.bonusPoints += 5;
      return;
    }
    // A level of 0 or less is replaced by the player's level shifted by random(5) - 1 and clamped
    // to 1..255, so spawned units follow the player's level.
    if (this.attrs[25] <= 0)
    {
      this.attrs[25] = this.game.player.attrs[25];
      this.attrs[25] += this.game.random(5) - 1;
      if (this.attrs[25] <= 0)
        this.attrs[25] = 1;
      else if (this.attrs[25] > 255)
        this.attrs[25] = 255;
    }
    this.itemIndex = ((short)unitId);
    // Columns 11 and 12 go into the live slots state[21] and state[22] and into base copies
    // state[31] and state[32]; timed effects in update halve the live slots and later restore them
    // from the bases.
    this.state[20] = ((byte)DataTables.read(this.game.data.unitTable, unitId, 10, 0, null, false));
    this.state[21] = ((byte)DataTables.read(this.game.data.unitTable, unitId, 11, 0, null, false));
    this.state[31] = this.state[21];
    this.state[22] = ((byte)DataTables.read(this.game.data.unitTable, unitId, 12, 0, null, false));
    this.state[32] = this.state[22];
    this.state[30] = ((byte)DataTables.read(this.game.data.unitTable, unitId, 21, 0, null, false));
    // Columns 13..18 fill the six item slots. For the player the cell is a plain item id; for
    // others it is "a|b|c" with an optional "|d": "3|12|1" sets state[49+i] = 3, attrs[15+i] = 12
    // and state[14+i] = 1. A cell with a second field must also have a third.
    for (int i = 0; i < 6; ++i)
    {
      String[] cell = { "" };
      DataTables.read(this.game.data.unitTable, unitId, i + 13, 0, cell, false);
      if (this.state[13] == 1)
      {
        this.attrs[(i + 15)] = ((short)Integer.parseInt(cell[0]));
      }
      else
      {
        this.state[(i + 49)] = ((byte)Integer.parseInt(DataTables.split(cell[0], '|')[0]));
        if (DataTables.split(cell[0], '|').length > 1)
        {
          this.attrs[(i + 15)] = ((short)Integer.parseInt(DataTables.split(cell[0], '|')[1]));
          this.state[(i + 14)] = ((byte)Integer.parseInt(DataTables.split(cell[0], '|')[2]));
          if (DataTables.split(cell[0], '|').length > 3)
            this.state[(i + 55)] = ((byte)Integer.parseInt(DataTables.split(cell[0], '|')[3]));
        }
      }
    }
    // splits the four-digit code into single digits
    short code = (short)DataTables.read(this.game.data.unitTable, unitId, 1, 0, null, false);
    // Example: code 2143 yields state[23..26] = 2, 1, 4, 3, the divisor stepping 1000, 100, 10, 1
    // and each digit subtracted before the next. state[39] then copies the second digit.
    int divisor = 1000;
    for (int i = 0; i < 4; ++i)
    {
      this.state[(i + 23)] = ((byte)(code / divisor));
      code -= this.state[(i + 23)] * divisor;
      divisor /= 10;
    }
    this.state[39] = this.state[24];
    String[] cell = { "" };
    DataTables.read(this.game.data.unitTable, unitId, 20, 0, cell, false);
    if (!cell[0].equals(""))
    {
      // The format is "ids%heads", two '/' lists of equal length. Each id names a unitExtra row
      // holding two '/' lists of equal length. patterns[i] is {head, a0, b0, a1, b1, ...}, so 3
      // pairs make 7 bytes.
      cell = DataTables.split(cell[0], '%');
      String[] ids = DataTables.split(cell[0], '/');
      String[] heads = DataTables.split(cell[1], '/');
      String[] firstValues = { "" };
      String[] secondValues = { "" };
      this.patterns = new byte[ids.length][];
      for (int i = 0; i < ids.length; ++i)
      {
        DataTables.read(this.game.data.unitExtra, Integer.parseInt(ids[i]), 0, 0, firstValues, false);
        DataTables.read(this.game.data.unitExtra, Integer.parseInt(ids[i]), 1, 0, secondValues, false);
        firstValues = DataTables.split(firstValues[0], '/');
        secondValues = DataTables.split(secondValues[0], '/');
        // Example: a unitExtra row with "4/5" and "1/2" under head 7 builds {7, 4, 1, 5, 2}.
        this.patterns[i] = new byte[1 + (firstValues.length << 1)];
        this.patterns[i][0] = ((byte)Integer.parseInt(heads[i]));
        for (int k = 0; k < firstValues.length; ++k)
        {
          this.patterns[i][(1 + (k << 1))] = ((byte)Integer.parseInt(firstValues[k]));
          this.patterns[i][(1 + (k << 1) + 1)] = ((byte)Integer.parseInt(secondValues[k]));
        }
      }
    }
    cell[0] = "";
    DataTables.read(this.game.data.unitTable, unitId, 22, 0, cell, false);
    // Column 22 is "ids%levels" with two '/' lists. Each skill id indexes skills directly, so ids
    // must stay below 35; [2] and [4] start from the same table value. Example: "6/17%2/1" sets
    // skills[6][1] = 2 and skills[17][1] = 1.
    if (!cell[0].equals(""))
    {
      String[] parts = DataTables.split(cell[0], '%');
      String[] skillIds = DataTables.split(parts[0], '/');
      String[] skillLevels = DataTables.split(parts[1], '/');
      for (int i = 0; i < skillIds.length; ++i)
      {
        byte id = (byte)Integer.parseInt(skillIds[i]);
        this.skills[id][0] = GameLogic.tileFlag(id);
        this.skills[id][1] = (byte)Integer.parseInt(skillLevels[i]);
        this.skills[id][3] = (byte)DataTables.read(this.game.data.skillTable, id, 1, 0, null, false);
        this.skills[id][5] = (byte)DataTables.read(this.game.data.skillTable, id, 8, 0, null, false);
        byte value = (byte)DataTables.read(this.game.data.skillTable, id, 4, 0, null, false);
        this.skills[id][2] = value;
        this.skills[id][4] = value;
      }
    }
    // Column 2 feeds stats[1] and columns 3..6 feed attrs[6..9]; i = 4 reads column 6 into
    // attrs[9].
    for (int i = 0; i < 5; ++i)
      if (i == 0)
        this.stats[1] = DataTables.read(this.game.data.unitTable, unitId, i + 2, 0, null, false);
      else
        this.attrs[(i + 5)] = ((short)DataTables.read(this.game.data.unitTable, unitId, i + 2, 0, null, false));
    this.attrs[24] = ((short)DataTables.read(this.game.data.unitTable, unitId, 24, 0, null, false));
    this.attrs[10] = ((short)DataTables.read(this.game.data.unitTable, unitId, 7, 0, null, false));
    this.attrs[12] = ((short)DataTables.read(this.game.data.unitTable, unitId, 9, 0, null, false));
    // For the player the six equipment slots are rebuilt from attrs[15..20], and each item's table
    // values are added on top of the base values loaded above.
    if (this.state[13] == 1)
    {
      // Each slotTable row restarts with the item id in [0], 1 in [2] and the item's column-1
      // value in [3]; every other field starts at zero.
      for (int i = 0; i < this.game.player.slotTable.length; ++i)
      {
        this.game.player.slotTable[i][0] = this.game.player.attrs[(i + 15)];
        this.game.player.slotTable[i][1] = 0;
        this.game.player.slotTable[i][2] = 1;
        this.game.player.slotTable[i][3] = ((short)DataTables.read(this.game.data.itemTable, this.game.player.attrs[(i + 15)] - 1, 1, 0, null, false));
        this.game.player.slotTable[i][4] = 0;
        this.game.player.slotTable[i][5] = 0;
        this.game.player.slotTable[i][6] = 0;
        this.game.player.slotTable[i][7] = 0;
        this.game.player.slotTable[i][8] = 0;
        this.game.player.slotTable[i][9] = 0;
      }
      // a matching set of items unlocks the extra effects on every slot
      int setBonus = 0;
      // setBonus is only tested for being above zero. It needs slot attrs[16] filled with a
      // positive countOf and slots 16..19 all giving the same countOf.
      if ((this.attrs[16] != 0) && (this.game.countOf(this.attrs[16]) > 0) && (this.game.countOf(this.attrs[16]) == this.game.countOf(this.attrs[17])) && (this.game.countOf(this.attrs[16]) == this.game.countOf(this.attrs[18])) && (this.game.countOf(this.attrs[16]) == this.game.countOf(this.attrs[19])))
        setBonus = 25;
      for (int i = 0; i < 6; ++i)
        if (this.attrs[(i + 15)] != 0)
        {
          // Item ids are one-based, so row id - 1 is read. Column 7 adds to attrs[12], and slot 0
          // also adds column 6 to attrs[21].
          short statMask = (short)DataTables.read(this.game.data.itemTable, this.attrs[(i + 15)] - 1, 2, 0, null, false);
          short defense = (short)DataTables.read(this.game.data.itemTable, this.attrs[(i + 15)] - 1, 7, 0, null, false);
          this.attrs[12] += defense;
          if (i == 0)
          {
            short attack = (short)DataTables.read(this.game.data.itemTable, this.attrs[(i + 15)] - 1, 6, 0, null, false);
            this.attrs[21] += attack;
          }
          byte column = 0;
          // Bits 0..4 of the mask choose which of attrs[5..9] get a bonus, and the values are
          // packed from column 3 in bit order. Example: mask 21 (bits 0, 2, 4) reads column 3 into
          // attrs[5] and stats[1], column 4 into attrs[7] and column 5 into attrs[9].
          if (statMask > 0)
          {
            for (int k = 0; k < 5; ++k)
              if ((statMask >> k & 0x1) == 1)
              {
                short value = (short)DataTables.read(this.game.data.itemTable, this.attrs[(i + 15)] - 1, column + 3, 0, null, false);
                this.attrs[(k + 5)] += value;
                if (k == 0)
                  this.stats[1] += value;
                ++column;
              }
          }
          short effectMask;
          // Effect bits 0..7 add packed values from column 9 onward into statusTimers[0..7], but
          // only for slots 0 and 5 or with the set bonus. Example: mask 6 adds column 9 to
          // statusTimers[1] and column 10 to statusTimers[2].
          if (((effectMask = (short)DataTables.read(this.game.data.itemTable, this.attrs[(i + 15)] - 1, 8, 0, null, false)) > 0) && ((i == 0) || (i == 5) || (setBonus > 0)))
          {
            byte effectColumn = 0;
            for (int k = 0; k < 8; ++k)
              if ((effectMask >> k & 0x1) == 1)
              {
                short value = (short)DataTables.read(this.game.data.itemTable, this.attrs[(i + 15)] - 1, effectColumn + 9, 0, null, false);
                this.statusTimers[k] += value;
                ++effectColumn;
              }
          }
        }
    }
    else
    {
      this.attrs[11] = ((short)DataTables.read(this.game.data.unitTable, unitId, 8, 0, null, false));
    }
    // Column 19 sets the experience this unit gives on death and column 23 the rank added to its
    // crit chance.
    this.attrs[14] = ((short)DataTables.read(this.game.data.unitTable, unitId, 19, 0, null, false));
    this.rank = ((byte)DataTables.read(this.game.data.unitTable, unitId, 23, 0, null, false));
    // The current values are refilled last, so they include every equipment bonus added above.
    this.stats[0] = this.stats[1];
    this.attrs[4] = this.attrs[6];
  }

  /**
   * Places the unit on tile (col, row) as both current and home cell and derives its pixel
   * position; attrs and state must already exist. With a frame set it also records info and route,
   * loads the body box of animation 0's first frame and measures the sprite from that frame's
   * bounds, keeping only width and height. The unit stays hidden until setAction picks an
   * animation.
   */
  final void initSprites(int col, int row, short[][] frameSet, int infoValue, int skillId, int route)
  {
    this.state[0] = ((byte)col);
    this.state[2] = ((byte)col);
    this.state[1] = ((byte)row);
    this.state[3] = ((byte)row);
    // Full units start with no target cell; the walking branch of update treats -1 in state[27] or
    // state[28] as a request for the controller to choose a move.
    if (this.state.length > 14)
    {
      this.state[27] = -1;
      this.state[28] = -1;
      this.extended = true;
    }
    else
    {
      this.extended = false;
    }
    this.inView = false;
    this.game.tileToPixel(this.state[2], this.state[3], this.attrs);
    // state[8] is the script id that onDeath, hasScript and useSkill look up; 0 or below means
    // none.
    this.state[8] = (byte)skillId;
    this.state[7] = -1;
    this.routeId = -1;
    if (frameSet != null)
    {
      this.info = infoValue;
      this.frames = frameSet;
      this.routeId = route;
      // Mode 2 fills hitOffset, the body box hitsArea uses, from animation 0's first frame.
      loadFrame(0, 0, 2);
      short[] box = new short[4];
      short[] firstFrames = this.frames[0];
      this.game.data.frameBox(col, row, firstFrames[0], box, -1);
      this.spriteWidth = (short)(box[2] - box[0]);
      this.spriteHeight = (short)(box[3] - box[1]);
    }
    this.attrs[2] = 0;
    this.finished = false;
    this.animating = false;
    this.blocked = false;
  }

  /**
   * Draw-order key. Modes below 2 use the pixel y; otherwise row * 100 + 100 - col, so a unit at
   * row 3, column 5 gets 395 and, within a row, a lower column gets the larger key.
   */
  final int getPriority(int mode)
  {
    if (mode < 2)
      return this.attrs[1];
    return this.state[1] * 100 + 100 - this.state[0];
  }

  /**
   * Decides whether the unit is on screen and sets bit 2 of game.dirty when that changes.
   * Frame-less objects are tested by tile against bounds[2..5] widened by one tile; animated units
   * compare the current frame's box at screen position (pixel plus the bounds[6..7] offset) with
   * viewArea. The frame is clamped because state[6] can run past the body animation during a
   * longer overlay cycle.
   */
  final boolean updateVisibility(short[] viewArea)
  {
    boolean shown;
    if ((shown = (this.state[7] >= 0) || (this.frames == null)))
    {
      if (this.frames == null)
      {
        shown = (this.state[0] >= this.game.bounds[2] - 1) && (this.state[0] < this.game.bounds[4] + 1) && (this.state[1] >= this.game.bounds[3] - 1) && (this.state[1] < this.game.bounds[5] + 1);
      }
      else
      {
        short[] box = new short[4];
        int x = this.attrs[0] + this.game.bounds[6];
        int y = this.attrs[1] + this.game.bounds[7];
        short[] animFrames = this.frames[this.state[7]];
        int frame = Math.min(this.state[6], animFrames.length - 1);
        this.game.data.frameBox(x, y, animFrames[frame], box, -1);
        shown = DataTables.overlaps(viewArea, box);
      }
    }
    if (this.inView != shown)
    {
      this.game.dirty |= 2;
      this.inView = shown;
    }
    return shown;
  }

  /**
   * Draws the current body frame at screen position and, for full units, the flash, damage numbers
   * and status overlays over it; does nothing while the unit is hidden.
   */
  final void drawBody(Graphics graphics, short[] clip)
  {
    if (this.state[7] < 0)
      return;
    int x = this.attrs[0] + this.game.bounds[6];
    int y = this.attrs[1] + this.game.bounds[7];
    this.game.data.drawSprite(graphics, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
    if (this.state.length > 14)
    {
      // state[43] counts down from 4 or 5 after a hit and the drawn frame is length - state[43],
      // so the flash plays forward as the counter falls. state[45] = 4 selects set 1 animation 0,
      // 5 selects set 1 animation 1, anything else set 0 animation 0.
      if (this.state[43] > 0)
      {
        int set = 0;
        int anim = 0;
        if (this.state[45] == 4)
        {
          set = 1;
          anim = 0;
        }
        else if (this.state[45] == 5)
        {
          set = 1;
          anim = 1;
        }
        this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[0][set]][anim], x, y - 5, this.game.data.sprites[this.game.spriteIds[0][set]][anim].length - this.state[43], -1, clip);
        // On the first frame of such a flash on another unit, the player's pulse is set to 10.
        if ((set == 1) && (this != this.game.player) && (this.state[43] == 5))
          this.game.player.pulse = 10;
      }
      if (this.damagePopups != null)
      {
        // A popup whose multiplier popup[2] is above 10 was a crit and uses damageFont; other hits
        // use healFont, both placed half the sprite height above the unit.
        for (int i = 0; i < this.damagePopups.size(); ++i)
        {
          int[] popup = (int[])this.damagePopups.elementAt(i);
          if (popup[2] > 10)
            this.game.data.drawText(graphics, this.game.data.damageFont, x, y - this.spriteHeight / 2, 8 - popup[1], String.valueOf(popup[0]), clip);
          else
            this.game.data.drawText(graphics, this.game.data.healFont, x, y - this.spriteHeight / 2, 12 - popup[1], String.valueOf(popup[0]), clip);
        }
      }
      // state[47] counts down an 18-frame effect drawn as frame 18 - state[47].
      if (this.state[47] > 0)
        this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[0][1]][1], x, y, 18 - this.state[47], -1, clip);
      // The status 9, 11 and 13 overlays find their sprite by scanning spriteIds[1] for action
      // code types 54, 60 and 61; with no match index 0 is used. They animate on the global tick,
      // not the unit's frame.
      if ((this.statusTimers != null) && (this.statusTimers[9] > 0))
      {
        int index = 0;
        for (int i = 0; i < this.game.spriteIds[1].length; ++i)
        {
          short id = this.game.spriteIds[1][i];
          if ((this.game.data.actionCodes[id] >> 4 & 0x3F) == 54)
          {
            index = i;
            break;
          }
        }
        this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[1][index]][0], x, y - this.spriteHeight, this.game.tick[0], -1, clip);
      }
      if ((this.statusTimers != null) && (this.statusTimers[11] > 0))
      {
        int index = 0;
        for (int i = 0; i < this.game.spriteIds[1].length; ++i)
        {
          short id = this.game.spriteIds[1][i];
          if ((this.game.data.actionCodes[id] >> 4 & 0x3F) == 60)
          {
            index = i;
            break;
          }
        }
        this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[1][index]][0], x, y, this.game.tick[0], -1, clip);
      }
      if ((this.statusTimers != null) && (this.statusTimers[13] > 0))
      {
        int index = 0;
        for (int i = 0; i < this.game.spriteIds[1].length; ++i)
        {
          short id = this.game.spriteIds[1][i];
          if ((this.game.data.actionCodes[id] >> 4 & 0x3F) == 61)
          {
            index = i;
            break;
          }
        }
        // During actions 11 and 12 the status 13 overlay is drawn 50 pixels higher.
        if ((this.state[10] == 11) || (this.state[10] == 12))
        {
          this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[1][index]][0], x, y - 50, this.game.tick[0], -1, clip);
        }
        else
        {
          this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[1][index]][0], x, y, this.game.tick[0], -1, clip);
        }
      }
      // state[48] is the miss marker set to 5 by applyAttack, drawn as frame 5 - state[48].
      if (this.state[48] > 0)
        this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[0][1]][2], x, y, 5 - this.state[48], -1, clip);
    }
  }

  /**
   * Draws the overlay animation in step with the body frame, raised by the sprite height and
   * lowered by half a tile; the frame index is clamped to the overlay's last frame.
   */
  final void drawShadow(Graphics graphics, short[] clip)
  {
    if (this.overlay != null)
    {
      this.game.data.drawSprite(graphics, this.overlay, this.attrs[0] + this.game.bounds[6], this.attrs[1] + this.game.bounds[7] - this.spriteHeight + this.game.tileSize[1] / 2, Math.min(this.state[6], this.overlay.length - 1), -1, clip);
    }
  }

  /**
   * Plays the cast effect chosen by castFrames one frame per call, so its pace follows how often
   * this is drawn rather than the unit's frame delay; after the last frame both counters return to
   * 0 and drawing stops.
   */
  final void drawEffect(Graphics graphics)
  {
    if (this.castFrames > 0)
    {
      int index = 0;
      for (int i = 0; i < this.game.spriteIds[1].length; ++i)
      {
        short id = this.game.spriteIds[1][i];
        if ((this.game.data.actionCodes[id] >> 4 & 0x3F) == 52)
        {
          index = i;
          break;
        }
      }
      this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[1][index]][(this.castFrames - 1)], this.attrs[0] + this.game.bounds[6], this.attrs[1] + this.game.bounds[7] - this.spriteHeight, this.castTick, -1, null);
      ++this.castTick;
      if (this.castTick > this.game.data.sprites[this.game.spriteIds[1][index]][(this.castFrames - 1)].length - 1)
      {
        this.castTick = 0;
        this.castFrames = 0;
      }
    }
  }

  /**
   * Draws an icon over the player when the player's slotTable[0][4] is positive and this unit is
   * player-side in action 0, 1, 11 or 12. Rows are idle 0, walk 1, action 12 row 2 and action 11
   * row 3, and a transformed walk falls through to row 3. The animation is state[9] + row * 4,
   * played at half the global tick.
   */
  final void drawSkillIcon(Graphics graphics)
  {
    if ((this.game.player.slotTable[0][4] > 0) && (this.state[13] == 1) && ((this.state[10] == 0) || (this.state[10] == 1) || (this.state[10] == 11) || (this.state[10] == 12)))
    {
      int index = 0;
      for (int i = 0; i < this.game.spriteIds[1].length; ++i)
      {
        short id = this.game.spriteIds[1][i];
        if ((this.game.data.actionCodes[id] >> 4 & 0x3F) == 55)
        {
          index = i;
          break;
        }
      }
      int row = 0;
      switch (this.state[10])
      {
      case 0:
        row = 0;
        break;
      case 1:
        if (!this.game.player.transformed)
        {
          row = 1;
          break;
        }
      case 11:
        row = 3;
        break;
      case 12:
        row = 2;
      }

      this.game.data.drawSprite(graphics, this.game.data.sprites[this.game.spriteIds[1][index]][(this.state[9] + row * 4)], this.game.player.attrs[0] + this.game.bounds[6], this.game.player.attrs[1] + this.game.bounds[7], this.game.tick[0] / 2, -1, null);
    }
  }

  /**
   * Per-tick hook for active player-side units, called at the end of update; frameAdvanced arrives
   * false for every action branch that forces it, which is all but 0, 1, 4, 7 and unlisted
   * actions. The base does nothing.
   */
  void onTick(int key, boolean frameAdvanced, int touch)
  {
  }

  /**
   * Hook consulted by actions 11, 63 and 64; when it returns true during action 11, update returns
   * true at once. The base refuses.
   */
  boolean tryAction(int type, byte action)
  {
    return false;
  }

  /**
   * Queues the unit's script with kind 2 when it has one, switching the game to mode 4 so the
   * runner takes over, then leaves the unit idle but hidden, which makes isInactive report it out
   * of play.
   */
  void onDeath()
  {
    if (this.state[8] > 0)
    {
      ScriptRunner action = new ScriptRunner(this.state[8], 2, this.game.objectState(-1, this.state[8], 0, false), this);
      this.game.runners.addElement(action);
      this.game.data.mode = 4;
      this.game.setMode(0, 17, true);
    }
    setAction(this.state[9], this.state[11], 0);
    this.state[7] = -1;
  }

  /**
   * Must read fields in exactly the order writeState writes them. The leading flag calls
   * initArrays, which sizes state at 61 or 14 bytes before stream.read fills it; stats, attrs and
   * overlay are replaced by the arrays on the stream.
   */
  final void readState(DataInputStream stream)
    throws IOException
  {
    this.extended = stream.readBoolean();
    initArrays(this.extended);
    this.stats = (int[])DataTables.readArray(stream, 0, 1);
    this.attrs = (short[])DataTables.readArray(stream, 0, 2);
    this.overlay = (short[])DataTables.readArray(stream, 0, 2);
    stream.read(this.state);
    stream.read(this.hitBox);
    stream.read(this.hitOffset);
    this.spriteHeight = stream.readShort();
    this.spriteWidth = stream.readShort();
    this.routeId = stream.readInt();
    this.info = stream.readInt();
    if (this.state.length > 14)
    {
      this.itemIndex = stream.readShort();
      this.statusTimers = (short[])DataTables.readArray(stream, 0, 2);
      int skillCount = stream.readInt();
      this.skills = new byte[skillCount][6];
      for (int i = 0; i < skillCount; ++i)
        stream.read(this.skills[i]);
      // A count of 0 leaves patterns as it was before the call.
      byte targetCount;
      if ((targetCount = stream.readByte()) != 0)
      {
        this.patterns = new byte[targetCount][];
        for (int i = 0; i < targetCount; ++i)
        {
          byte length = stream.readByte();
          this.patterns[i] = new byte[length];
          stream.read(this.patterns[i]);
        }
      }
      this.rank = stream.readByte();
      this.hasteTicks = stream.readShort();
      this.shieldTicks = stream.readShort();
      this.rageTicks = stream.readShort();
      this.poisonTicks = stream.readShort();
      this.freezeTicks = stream.readShort();
    }
  }

  /**
   * Save counterpart of readState; the extended flag goes first so the reader can size state.
   * Skills are written with their row count and patterns with a count byte plus one length byte
   * per row, 0 standing for none.
   */
  final void writeState(DataOutputStream stream)
    throws IOException
  {
    stream.writeBoolean(this.extended);
    DataTables.writeArray(stream, this.stats, 1);
    DataTables.writeArray(stream, this.attrs, 2);
    DataTables.writeArray(stream, this.overlay, 2);
    stream.write(this.state);
    stream.write(this.hitBox);
    stream.write(this.hitOffset);
    stream.writeShort(this.spriteHeight);
    stream.writeShort(this.spriteWidth);
    stream.writeInt(this.routeId);
    stream.writeInt(this.info);
    if (this.state.length > 14)
    {
      stream.writeShort(this.itemIndex);
      DataTables.writeArray(stream, this.statusTimers, 2);
      stream.writeInt(this.skills.length);
      for (int i = 0; i < this.skills.length; ++i)
        stream.write(this.skills[i]);
      if (this.patterns != null)
      {
        stream.writeByte(this.patterns.length);
        for (int i = 0; i < this.patterns.length; ++i)
        {
          stream.writeByte(this.patterns[i].length);
          stream.write(this.patterns[i]);
        }
      }
      else
      {
        stream.writeByte(0);
      }
      stream.writeByte(this.rank);
      stream.writeShort(this.hasteTicks);
      stream.writeShort(this.shieldTicks);
      stream.writeShort(this.rageTicks);
      stream.writeShort(this.poisonTicks);
      stream.writeShort(this.freezeTicks);
    }
  }

  /**
   * Fills dirs with direction codes toward a pixel target: 0 for +y, 1 for +x, 2 for -y and 3 for
   * -x. dirs[0] is the main direction, dirs[1] and dirs[2] the two sides on the other axis,
   * dirs[3] the reverse and dirs[4] the facing to show.
   */
  final void computeDirections(byte[] dirs, int targetX, int targetY)
  {
    // The offset to the target is scaled by 10 before grid snapping, so a target a few pixels away
    // still lands in another cell: a unit at x 100 with a target at 104 uses x = 140.
    int x = (targetX - this.attrs[0]) * 10 + this.attrs[0];
    int y = (targetY - this.attrs[1]) * 10 + this.attrs[1];
    short[] cell = this.game.gridPos(x, y, null, true);
    int dx = cell[0] - this.state[0];
    int dy;
    // The larger cell difference picks the main axis; a tie goes to x.
    if (Math.abs(dy = cell[1] - this.state[1]) > Math.abs(dx))
    {
      if (dy > 0)
      {
        dirs[0] = 0;
        dirs[4] = 0;
        dirs[3] = 2;
      }
      else
      {
        dirs[0] = 2;
        dirs[4] = 2;
        dirs[3] = 0;
      }
      // With state[23] equal to 3, a move toward -y with dx > 0 faces 1, and a move toward +y with
      // dx <= 0 faces 3.
      if (dx > 0)
      {
        dirs[1] = 1;
        dirs[2] = 3;
        if ((this.state[23] != 2) && (this.state[23] == 3) && (dirs[0] == 2))
          dirs[4] = 1;
      }
      else
      {
        dirs[1] = 3;
        dirs[2] = 1;
        if (this.state[23] == 2)
        {
          if (dirs[0] == 0)
            return;
        }
        else if ((this.state[23] == 3) && (dirs[0] == 0))
        {
          dirs[4] = 3;
        }
      }
    }
    else
    {
      if (dx > 0)
      {
        dirs[0] = 1;
        dirs[4] = 1;
        dirs[3] = 3;
      }
      else
      {
        dirs[0] = 3;
        dirs[4] = 3;
        dirs[3] = 1;
      }
      if (dy > 0)
      {
        dirs[1] = 0;
        dirs[2] = 2;
      }
      else
      {
        dirs[1] = 2;
        dirs[2] = 0;
      }
    }
  }

  /**
   * Side used by applyAttack to skip friendly hits: types 2..44 are side 1 and every other type
   * side 0.
   */
  private int getAlignment()
  {
    int type;
    if (((type = this.info >> 4 & 0x3F) > 1) && (type < 45))
      return 1;
    return 0;
  }

  // picks three distinct non-zero tile offsets around this unit
  private void rollOffsets(int count)
  {
    // Offsets are drawn as random(13) - 6 across and random(7) + 1 down; a zero pair or a repeat
    // of an earlier pair is drawn again.
    byte[][] offsets = new byte[3][2];
    int i = 0;
    while (i < 3)
    {
      offsets[i][0] = (byte)(this.game.random(13) - 6);
      offsets[i][1] = (byte)(this.game.random(7) + 1);
      if (i == 0)
      {
        if ((offsets[i][0] == 0) && (offsets[i][1] == 0))
          continue;
        i++;
        continue;
      }
      if (i == 1)
      {
        if (((offsets[i][0] == 0) && (offsets[i][1] == 0)) || ((offsets[i][0] == offsets[0][0]) && (offsets[i][1] == offsets[0][1])))
          continue;
        i++;
        continue;
      }
      if ((i == 2) && ((offsets[i][0] != 0) || (offsets[i][1] != 0)) && ((offsets[i][0] != offsets[0][0]) || (offsets[i][1] != offsets[0][1])) && ((offsets[i][0] != offsets[1][0]) || (offsets[i][1] != offsets[1][1])))
        i++;
    }
    // Offsets are added to the position in 16-pixel tiles: at pixel (160, 96) an offset (-2, 3)
    // gives cell (8, 9).
    for (int k = 0; k < 3; ++k)
    {
      this.spawnOffsets[k][0] = (byte)(this.attrs[0] / 16 + offsets[k][0]);
      this.spawnOffsets[k][1] = (byte)(this.attrs[1] / 16 + offsets[k][1]);
    }
  }

  /**
   * Reports whether the unit's script in game.scripts has an entry of kind 4 for the object's
   * current category. Animated units of type 0 or below return false while frame-less objects pass
   * that test, and categories of 16 or more return false.
   */
  final boolean hasScript(int kind)
  {
    if (((this.info >> 4 & 0x3F) <= 0) && (this.frames != null))
      return false;
    if (this.state[8] > 0)
    {
      int[] script = this.game.scripts[this.state[8]];
      byte category = this.game.objectState(-1, this.state[8], 0, false);
      int wanted = 4;
      if ((script != null) && (category < 16))
      {
        boolean found = false;
        for (int k = 0; k < script.length; ++k)
        {
          int entryCategory;
          // Each script entry packs its kind in bits 28..31 and its category in bits 24..27, with
          // 0 meaning any category. 0x43000000 is kind 4 in category 3.
          if (((script[k] >> 28 & 0xF) == wanted) && (((entryCategory = script[k] >> 24 & 0xF) == 0) || (entryCategory == category)) && ((wanted == 4) || (wanted == 1)))
          {
            found = true;
            break;
          }
        }
        return found;
      }
      return false;
    }
    return false;
  }

  /**
   * Runs one step of the unit's script (kind 1) at once and returns that step's result. If the
   * program counter stops short of the end, the runner is queued in game.runners and the game
   * enters mode 4 so the rest runs later.
   */
  final boolean useSkill(int kind)
  {
    if (((this.info >> 4 & 0x3F) <= 0) && (this.frames != null))
      return false;
    if (this.state[8] > 0)
    {
      ScriptRunner action = new ScriptRunner(this.state[8], 1, this.game.objectState(-1, this.state[8], 0, false), this);
      boolean applied = this.game.runner.runStep(action);
      if ((this.game.scripts[this.state[8]] != null) && (action.pc != this.game.scripts[this.state[8]].length))
      {
        this.game.runners.addElement(action);
        this.game.data.mode = 4;
        this.game.setMode(0, 17, true);
      }
      return applied;
    }
    return false;
  }

  /**
   * One tick for this unit: advance the animation when the delay allows, tick timers and popups,
   * run the branch for state[10], then call onTick for an active player-side unit and count down
   * attrs[2]. Returns true only where a branch stops early for a bump or a script, or when
   * tryAction accepts action 11. An animated unit other than type 50 must be full, since that path
   * reads statusTimers and stats.
   */
  final boolean update(int key, int touch)
  {
    int type = this.info >> 4 & 0x3F;
    boolean frameAdvanced = false;
    int cycleDone = 0;
    if ((this.state[7] >= 0) && (this.frames != null))
    {
      ++this.frameTick;
      // Wrapping at 126 keeps the byte counter from overflowing.
      this.frameTick %= 126;
      int delay = this.info & 0xF;
      if (type != 50)
      {
        // Flash countdown; a crit flash (state[45] == 4) reaching 3 starts a 3-tick HUD effect.
        if (this.state[43] > 0)
        {
          this.state[43]--;
          if ((this.state[45] == 4) && (this.state[43] == 3))
          {
            this.game.hud.effectTicks = 3;
            this.game.hud.effectMode = 0;
          }
        }
        if (this.state[47] > 0)
          this.state[47]--;
        if (this.state[48] > 0)
          this.state[48]--;
        // Every 60th global tick, types 11..19 regain 1% of their cap, and status 13 and haste
        // each drain 2% but never below 1. Example: cap 500 gives +5 and -10.
        if (this.game.tick[0] % 60 == 0)
        {
          if ((type > 10) && (type < 20))
          {
            this.stats[0] += this.stats[1] / 100;
            if (this.stats[0] >= this.stats[1])
              this.stats[0] = this.stats[1];
          }
          if (this.statusTimers[13] > 0)
          {
            this.stats[0] -= (this.stats[1] << 1) / 100;
            if (this.stats[0] <= 0)
              this.stats[0] = 1;
          }
          if (this.hasteTicks > 0)
          {
            this.stats[0] -= (this.stats[1] << 1) / 100;
            if (this.stats[0] <= 0)
              this.stats[0] = 1;
          }
        }
        // Every second tick timers 8..13 count down. Timer 8 halves the frame delay from base
        // state[31] into state[21], timer 10 halves the step from base state[32] into state[22],
        // and either one restores both bases when it runs out. Example: state[32] = 6 steps 3
        // pixels while timer 10 runs.
        if (this.game.tick[0] % 2 == 0)
        {
          for (int i = 0; i < 6; ++i)
            if (this.statusTimers[(i + 8)] > 0)
            {
              if (i == 0)
              {
                this.state[21] = (byte)(this.state[31] / 2);
                this.state[22] = this.state[32];
              }
              else if (i == 2)
              {
                this.state[22] = (byte)(this.state[32] / 2);
              }
              this.statusTimers[(i + 8)]--;
              if ((this.statusTimers[(i + 8)] <= 0) && ((i == 0) || (i == 2)))
              {
                this.state[21] = this.state[31];
                this.state[22] = this.state[32];
              }
            }
          if (this.poisonTicks > 0)
          {
            this.poisonTicks--;
            if (this.poisonTicks <= 0)
              this.poisonTicks = 0;
          }
          // When freezeTicks run out the unit turns toward the player and starts action 45.
          if (this.freezeTicks > 0)
          {
            this.freezeTicks--;
            if (this.freezeTicks <= 0)
            {
              this.freezeTicks = 0;
              byte[] dirs = new byte[5];
              computeDirections(dirs, this.game.player.attrs[0], this.game.player.attrs[1]);
              setAction(dirs[4], dirs[4], 45);
            }
          }
        }
        // The second pass steps i back after each removal so the element shifted into slot i is
        // still checked.
        if ((this.damagePopups != null) && (this.damagePopups.size() != 0))
        {
          for (int i = 0; i < this.damagePopups.size(); ++i)
          {
            int[] popup;
            if ((popup = (int[])this.damagePopups.elementAt(i))[1] > 0)
              --popup[1];
          }
          for (int i = 0; i < this.damagePopups.size(); ++i)
            if (((int[])this.damagePopups.elementAt(i))[1] <= 0)
              this.damagePopups.removeElementAt(i--);
        }
        // For every type but 50 the delay is state[21] times speed, e.g. 3 * 2 = 6, so a frame
        // advances when frameTick % 6 == 0; a delay below 2 advances every tick.
        delay = this.state[21] * this.speed;
      }
      // frameTick is reset on every advance, so the same "delay < 2 or frameTick % delay == 0"
      // test inside the action branches normally holds only on the tick a frame advanced, which
      // keeps each hit frame to one applyAttack.
      if ((delay < 2) || (this.frameTick % delay == 0))
      {
        this.frameTick = 0;
        int length = this.frames[this.state[7]].length;
        // An overlay longer than the body stretches the cycle so the overlay can finish; loadFrame
        // is skipped for frames the body lacks.
        if ((this.overlay != null) && (length < this.overlay.length))
          length = this.overlay.length;
        if (this.state[6] + 1 < length)
        {
          this.state[6]++;
          if ((this.overlay != null) && (this.state[6] == (this.overlay.length << 1) / 3))
          {
          }
        }
        else if (!this.game.looping)
        {
          // At the cycle's end the frame wraps to 0 and cycleDone triggers the branch's
          // end-of-action step; while game.looping is set the last frame holds and only finished
          // is raised.
          this.state[6] = 0;
          cycleDone = 1;
        }
        else
        {
          this.finished = true;
        }
        if (this.state[6] < this.frames[this.state[7]].length)
          loadFrame(this.state[7], this.state[6], 0);
        this.game.dirty |= 1;
        frameAdvanced = true;
      }
    }
    // cycleDone marks the tick the animation wrapped, which is when most branches pick the next
    // action.
    switch (this.state[10])
    {
    case 0:
      // state[4] is a countdown decremented while idle or in action 7.
      if (this.state[4] > 0)
        this.state[4]--;
      if (cycleDone != 0)
      {
        // At the end of an idle cycle an AI unit (type above 1) asks the controller for its next
        // move.
        if (type > 1)
          this.controller.chooseMove(this, 0, 0, type);
        this.finished = true;
      }
      break;
    case 1:
      if (this.frames != null)
      {
        byte flags = 0;
        byte[] dirs = new byte[5];
        short[] pos = new short[2];
        int notified = 0;
        // Walking follows waypoints first. A waypoint counts as reached within state[22] pixels on
        // both axes: with state[22] = 4, a unit at (100, 98) reaches a cell whose pixel is (102,
        // 100).
        if ((this.waypoints != null) && (this.waypoints.size() > 0))
        {
          byte[] next = (byte[])this.waypoints.firstElement();
          this.game.tileToPixel(next[0], next[1], pos);
          if ((Math.abs(this.attrs[0] - pos[0]) <= this.state[22]) && (Math.abs(this.attrs[1] - pos[1]) <= this.state[22]))
          {
            this.waypoints.removeElement(next);
          }
          else
          {
            computeDirections(dirs, pos[0], pos[1]);
            // state[9] takes the move direction and the walk animation follows the facing with
            // base 4, or 44 when transformed. Both bases are multiples of 4, so animation % 4
            // gives the facing back: dirs[4] = 3 yields animation 7 and facing 3.
            this.state[9] = dirs[0];
            if (this.transformed)
            {
              this.state[7] = ((byte)(dirs[4] + 44));
            }
            else
            {
              this.state[7] = ((byte)(dirs[4] + 4));
            }
            this.state[11] = ((byte)(this.state[7] % 4));
            this.game.runner.checkStuck(this);
          }
          // Emptying the path ends the player's walk, through action 12 for the transformed form;
          // flags = 1 tells the controller the unit arrived.
          if (this.waypoints.size() == 0)
          {
            if (type == 1)
            {
              if (this.transformed)
              {
                this.transformed = false;
                setAction(this.state[9], this.state[11], 12);
              }
              else
              {
                setAction(this.state[9] % 4, this.state[11], 0);
              }
            }
            flags = 1;
            // state[40] is cleared on arrival in both the waypoint and the target-cell paths.
            this.state[40] = 0;
          }
        }
        else if (type > 1)
        {
          // An AI unit without waypoints walks to the target cell in state[27..28]; without one it
          // goes idle, asks the controller and returns before any movement, onTick or attrs[2]
          // countdown.
          if ((this.state[27] == -1) || (this.state[28] == -1))
          {
            setAction(this.state[9] % 4, this.state[11], 0);
            this.controller.chooseMove(this, 1, 1, type);
            this.game.dirty |= 2;
            return false;
          }
          this.game.tileToPixel(this.state[27], this.state[28], pos);
          if ((Math.abs(this.attrs[0] - pos[0]) <= this.state[22]) && (Math.abs(this.attrs[1] - pos[1]) <= this.state[22]))
          {
            if (type > 1)
            {
              this.state[27] = -1;
              this.state[28] = -1;
              flags = 1;
              this.state[40] = 0;
            }
          }
          else
          {
            computeDirections(dirs, pos[0], pos[1]);
            this.state[9] = dirs[0];
            this.state[7] = ((byte)(dirs[4] + 4));
            this.state[11] = ((byte)(this.state[7] % 4));
            this.game.runner.checkStuck(this);
          }
        }
        // The next position is one step of state[22] pixels in direction state[9]; findUnit
        // reports what occupies it.
        short[] step = this.game.nextStep(this.attrs[0], this.attrs[1], this.state[22], this.state[9]);
        short nextX = step[0];
        short nextY = step[1];
        Unit other;
        if (((other = this.game.findUnit(nextX, nextY, this, true, null, 3)) != null) && (other != this))
        {
          // The player stops at a frame-less object, and a unit with a kind-4 script entry queues
          // that script and pauses play; both cases return true without moving.
          if (type == 1)
          {
            if (other.frames == null)
              return true;
            if (other.hasScript(4))
            {
              ScriptRunner action = new ScriptRunner(other.state[8], 4, this.game.objectState(-1, other.state[8], 0, false), other);
              this.game.runners.addElement(action);
              this.game.data.mode = 4;
              this.game.setMode(0, 17, true);
              return true;
            }
          }
          else if (other.frames != null)
          {
            // An AI blocked by an animated unit adds flag bit 2 and asks the controller once, and
            // notified stops the even-frame call below from repeating it. A frame-less blocker is
            // then ignored and the AI moves onto it.
            flags |= 2;
            notified = 1;
            this.controller.chooseMove(this, 1, flags, type);
          }
          if (other.frames == null)
            other = null;
        }
        else if (other != null)
        {
          if (type > 1)
          {
            flags |= 2;
            notified = 1;
            this.controller.chooseMove(this, 1, flags, type);
          }
          else if (this.game.player.pendingDirection >= 0)
          {
            // When findUnit returned this unit, a player with a pending direction takes a half
            // step in direction pendingDirection and clears it.
            moveTo(this.state[22] / 2, this.game.player.pendingDirection);
            this.game.player.pendingDirection = -1;
          }
        }
        if (other == null)
        {
          // Unblocked: move and derive the tile again from the new pixel position.
          this.attrs[0] = nextX;
          this.attrs[1] = nextY;
          short[] cell = this.game.gridPos(this.attrs[0], this.attrs[1], null, true);
          this.state[0] = (byte)cell[0];
          this.state[1] = (byte)cell[1];
          this.game.dirty |= 2;
        }
        if (type > 1)
        {
          if ((this.animating) && (this.game.forced))
            this.game.hud.track(this);
          // AI units ask the controller on every even frame of the walk unless they were already
          // asked this tick.
          if ((this.state[6] % 2 == 0) && (notified == 0))
            this.controller.chooseMove(this, 1, flags, type);
        }
      }
      break;
    case 2:
      // Action 2 ends by having the player pick a random item and hiding the player's linked unit.
      frameAdvanced = false;
      if (cycleDone != 0)
      {
        this.game.player.pickRandomItem();
        // Assumes the player's linkedUnit is set whenever action 2 ends.
        this.game.player.linkedUnit.state[7] = -1;
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 3:
      frameAdvanced = false;
      // Attack frames: loadFrame mode 1 returns 2 when the current frame carries a hit box, which
      // is shifted to world position. Example: hitBox (-8, -20, 8, 0) at (100, 100) gives (92, 80,
      // 108, 100). frameAdvanced is forced false here, as in most action branches below.
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 3);
      }
      // At the end an AI asks the controller; the player chains the next combo step while
      // state[12] is non-zero and the player is not armed, and otherwise goes idle.
      if (cycleDone != 0)
      {
        if (type > 1)
          this.controller.chooseMove(this, 3, 0, type);
        else if ((this.state[12] != 0) && (!this.game.player.armed))
          setAction(this.state[9], this.state[11], 3);
        else
          setAction(this.state[9], this.state[11], 0);
        this.finished = true;
      }
      break;
    case 4:
      if ((cycleDone != 0) && (type > 1))
        this.controller.chooseMove(this, 4, 0, type);
      break;
    case 5:
      frameAdvanced = false;
      // The player's death holds frame 4. The sequence clears the dying flag and the status 9, 11
      // and 13 timers before onDeath; a non-player unit outside an interruption also drops its
      // spawns and grants its attrs[14] as experience.
      if (cycleDone != 0)
      {
        if (this.state[13] == 1)
          this.state[6] = 4;
        dying = false;
        this.statusTimers[9] = 0;
        this.statusTimers[11] = 0;
        this.statusTimers[13] = 0;
        onDeath();
        if ((this.state[13] != 1) && (!this.game.interrupted))
        {
          this.logic.collectSpawns(this);
          short experience = this.attrs[14];
          this.game.player.addExperience(experience, false);
        }
        this.finished = true;
      }
      break;
    case 6:
      {
        frameAdvanced = false;
        int delay;
        // On frame 2 the skill in state[44] is queued through enqueueEntry; at the end the unit
        // moves to action 9 while state[42] stays positive.
        if ((this.state[6] == 2) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        if (cycleDone != 0)
        {
          if (this.state[42] > 0)
          {
            setAction(this.state[9], this.state[11], 9);
            break;
          }
          setAction(this.state[9], this.state[11], 0);
        }
        break;
      }
    case 7:
      if (this.state[4] > 0)
        this.state[4]--;
      if ((cycleDone != 0) && (type > 1))
        this.controller.chooseMove(this, 7, 0, type);
      break;
    case 8:
      {
        frameAdvanced = false;
        int delay;
        if ((this.state[6] != 0) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)) && (this.knockback > 0))
        {
          // Knockback 1 and 2 push the unit five 8-pixel steps at once in knockbackDirection, then
          // clear. Knockback 3 pushes one step per frame for the whole reaction.
          switch (this.knockback)
          {
          case 1:
            for (int i = 0; i < 5; ++i)
              moveTo(8, this.knockbackDirection);
            this.knockback = 0;
            break;
          case 2:
            for (int i = 0; i < 5; ++i)
              moveTo(8, this.knockbackDirection);
            this.knockback = 0;
            break;
          case 3:
            moveTo(8, this.knockbackDirection);
            break;
          default:
            break;
          }
        }
        // The end of the hit reaction decides what follows: at zero hit points type 8 switches to
        // action 38 and other types start dying through action 5 with state[46] = 7; a survivor
        // not under status 9 resumes walking or idles, and under status 9 just idles.
        if (cycleDone != 0)
        {
          this.knockback = 0;
          if (this.stats[0] <= 0)
          {
            this.stats[0] = 0;
            if ((this.info >> 4 & 0x3F) == 8)
            {
              setAction(this.state[9], this.state[11], 38);
            }
            else
            {
              this.state[46] = 7;
              // dying is static, so it stays raised until some unit's death sequence completes.
              dying = true;
              setAction(this.state[9], this.state[11], 5);
            }
          }
          else if (this.statusTimers[9] <= 0)
          {
            if ((this.waypoints != null) && (this.waypoints.size() > 0))
              setAction(this.state[9], this.state[11], 1);
            else
              setAction(this.state[9], this.state[11], 0);
            if (type > 1)
              this.controller.chooseMove(this, 8, 0, type);
          }
          else
          {
            setAction(this.state[9], this.state[11], 0);
          }
          this.finished = true;
        }
        break;
      }
    case 9:
      frameAdvanced = false;
      // Action 9 repeats each cycle until state[42] reaches zero or below, as applyAttack sets it.
      if ((cycleDone != 0) && (this.state[42] <= 0))
        setAction(this.state[9], this.state[11], 0);
      break;
    case 11:
      frameAdvanced = false;
      // When tryAction accepts, update returns at once and skips onTick and the attrs[2]
      // countdown.
      if (tryAction(type, this.state[10]))
        return true;
      break;
    case 12:
      frameAdvanced = false;
      break;
    case 20:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 20);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 21:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 21);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 22:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        // This lunge moves 15 pixels on each hit frame before the box is built, so the hit follows
        // the unit. At the end the player's step returns to its base state[32].
        moveTo(15, this.state[9]);
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 22);
      }
      if (cycleDone != 0)
      {
        this.game.player.state[22] = this.game.player.state[32];
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 23:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 23);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 24:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 24);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 25:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 25);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 26:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        moveTo(15, this.state[9]);
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 26);
      }
      if (cycleDone != 0)
      {
        this.game.player.state[22] = this.game.player.state[32];
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 27:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 27);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 28:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 28);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 29:
      frameAdvanced = false;
      // Actions 29, 30 and 37 set the skill slot in state[44] and queue it once, at the end of the
      // cycle.
      this.state[44] = 18;
      if (cycleDone != 0)
      {
        this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 30:
      frameAdvanced = false;
      this.state[44] = 27;
      if (cycleDone != 0)
      {
        this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 31:
      {
        frameAdvanced = false;
        this.state[44] = 27;
        int delay;
        // Queues skill 27 on frames 8, 11 and 14, three shots in one cycle.
        if (((this.state[6] == 8) || (this.state[6] == 11) || (this.state[6] == 14)) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        if (cycleDone != 0)
          setAction(this.state[9], this.state[11], 0);
        break;
      }
    case 32:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 32);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 33:
      frameAdvanced = false;
      // Jumps to one of four fixed pixel points picked by random(4); state[0..1] are not updated
      // here.
      if (cycleDone != 0)
      {
        int spot;
        switch (spot = this.game.random(4))
        {
        case 0:
          this.attrs[0] = 192;
          this.attrs[1] = 304;
          break;
        case 1:
          this.attrs[0] = 336;
          this.attrs[1] = 208;
          break;
        case 2:
          this.attrs[0] = 192;
          this.attrs[1] = 96;
          break;
        case 3:
          this.attrs[0] = 48;
          this.attrs[1] = 208;
          break;
        default:
          break;
        }
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 34:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        // Type 11 lunges 15 pixels per hit frame, other types 8.
        if ((this.info >> 4 & 0x3F) == 11)
          moveTo(15, this.state[9]);
        else
          moveTo(8, this.state[9]);
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 34);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 35:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 35);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 36:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 36);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 37:
      frameAdvanced = false;
      this.state[44] = 28;
      if (cycleDone != 0)
      {
        this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 38:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 38);
      }
      // Runs the same death sequence as action 5 but leaves finished unset.
      if (cycleDone != 0)
      {
        dying = false;
        this.statusTimers[9] = 0;
        this.statusTimers[11] = 0;
        this.statusTimers[13] = 0;
        onDeath();
        if ((this.state[13] != 1) && (!this.game.interrupted))
        {
          this.logic.collectSpawns(this);
          short experience = this.attrs[14];
          this.game.player.addExperience(experience, false);
        }
      }
      break;
    case 39:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 39);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 40:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 40);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 41:
      frameAdvanced = false;
      // Type 12 uses skill 29 and at the end also sets the player's statusTimers[10] to 20; other
      // types use skill 30.
      if ((this.info >> 4 & 0x3F) == 12)
        this.state[44] = 29;
      else
        this.state[44] = 30;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 41);
      }
      if (cycleDone != 0)
      {
        if ((this.info >> 4 & 0x3F) == 12)
          this.game.player.statusTimers[10] = 20;
        this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 42:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 42);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 43:
      {
        frameAdvanced = false;
        this.state[44] = 31;
        int delay;
        // Like action 49, this aims its skill at the player's position rather than its own.
        if ((this.state[6] == 8) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          this.logic.enqueueEntry(this.game.player.attrs[0], this.game.player.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        if (cycleDone != 0)
          setAction(this.state[9], this.state[11], 0);
        break;
      }
    case 44:
      {
        frameAdvanced = false;
        int delay;
        // On frame 1 three spawn cells are rolled; at the end units are created at the first two.
        if ((this.state[6] == 1) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          rollOffsets(1);
        if (cycleDone != 0)
        {
          this.game.logic.createUnit(18, 13, 13, this.spawnOffsets[0][0], this.spawnOffsets[0][1], 62);
          this.game.logic.createUnit(18, 13, 13, this.spawnOffsets[1][0], this.spawnOffsets[1][1], 62);
          setAction(this.state[9], this.state[11], 0);
        }
        break;
      }
    case 45:
      frameAdvanced = false;
      if (cycleDone != 0)
      {
        // Creates a unit on its own tile, then runs the death sequence without granting
        // experience.
        this.game.logic.createUnit(3, 14, 14, this.state[0], this.state[1], 2);
        dying = false;
        this.statusTimers[9] = 0;
        this.statusTimers[11] = 0;
        this.statusTimers[13] = 0;
        onDeath();
      }
      break;
    case 46:
      {
        frameAdvanced = false;
        this.state[44] = 27;
        int delay;
        // Five shots, on frames 2, 4, 6, 8 and 10.
        if (((this.state[6] == 2) || (this.state[6] == 4) || (this.state[6] == 6) || (this.state[6] == 8) || (this.state[6] == 10)) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        if (cycleDone != 0)
          setAction(this.state[9], this.state[11], 0);
        break;
      }
    case 47:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 47);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 48:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 48);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 49:
      frameAdvanced = false;
      this.state[44] = 32;
      if (cycleDone != 0)
      {
        this.logic.enqueueEntry(this.game.player.attrs[0], this.game.player.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 50:
      frameAdvanced = false;
      this.state[44] = 33;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        // Each hit frame moves 8 pixels, queues skill 33 at the new position and applies the
        // attack there.
        moveTo(8, this.state[9]);
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
        {
          this.logic.enqueueEntry(this.attrs[0], this.attrs[1], this.state[9], this.skills[this.state[44]][3], this.state[44], this);
          applyAttack(box, 50);
        }
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 51:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 51);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 60:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 60);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 61:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 61);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 62:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 62);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 63:
      frameAdvanced = false;
      this.game.hud.effectMode = 1;
      this.game.hud.effectTicks = 20;
      if (cycleDone != 0)
      {
        // state[42] counts extra cycles. The last cycle sets the player's statusTimers[9] and
        // restores the base speeds. The HUD effect above is refreshed every tick.
        if (this.state[42] <= 0)
        {
          this.game.hud.effectTicks = 0;
          // The player's statusTimers[9] is set to 20, counted down by update every second tick.
          this.game.player.statusTimers[9] = 20;
          setAction(this.state[9], this.state[11], 0);
          this.state[21] = this.state[31];
          this.state[22] = this.state[32];
        }
        else
        {
          this.state[42]--;
        }
      }
      // tryAction runs on every tick of actions 63 and 64, after the cycle check.
      tryAction(type, this.state[10]);
      break;
    case 64:
      frameAdvanced = false;
      if (cycleDone != 0)
      {
        if (this.state[42] <= 0)
        {
          // Action 64 repeats state[42] extra cycles, then idles and restores the base delay and
          // step.
          setAction(this.state[9], this.state[11], 0);
          this.state[21] = this.state[31];
          this.state[22] = this.state[32];
        }
        else
        {
          this.state[42]--;
        }
      }
      tryAction(type, this.state[10]);
      break;
    case 65:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 65);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 66:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 66);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 67:
      frameAdvanced = false;
      if (cycleDone != 0)
      {
        // Heals the player by cap * (5 per skills[12] level, plus 4 per skills[15] level during
        // rage) / 100, plus 1.5 times attrs[24], which gains 10 per skills[26] level during
        // shield. Example: cap 1000, skills[12] at 2, no rage or shield, attrs[24] = 20: 100 + 30
        // = 130, then capped at the maximum.
        this.game.player.stats[0] += this.game.player.stats[1] * (5 * this.game.player.skills[12][1] + (this.game.player.rageTicks > 0 ? 4 * this.game.player.skills[15][1] : 0)) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0)) * 3 / 2;
        if (this.game.player.stats[0] > this.game.player.stats[1])
          this.game.player.stats[0] = this.game.player.stats[1];
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 68:
      frameAdvanced = false;
      if (this.state[6] != 0)
      {
        // The HUD effect runs while the frame is past 0 and stops at the end of the cycle.
        this.game.hud.effectMode = 1;
        this.game.hud.effectTicks = 20;
        if ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1)
        {
          short[] box = new short[4];
          box[0] = (short)(this.hitBox[0] + this.attrs[0]);
          box[1] = (short)(this.hitBox[1] + this.attrs[1]);
          box[2] = (short)(this.hitBox[2] + this.attrs[0]);
          box[3] = (short)(this.hitBox[3] + this.attrs[1]);
          int delay;
          if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
            applyAttack(box, 68);
        }
      }
      if (cycleDone != 0)
      {
        this.game.hud.effectTicks = 0;
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 69:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 69);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 70:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 70);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 71:
      frameAdvanced = false;
      if ((this.state[6] != 0) && ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1))
      {
        short[] box = new short[4];
        box[0] = (short)(this.hitBox[0] + this.attrs[0]);
        box[1] = (short)(this.hitBox[1] + this.attrs[1]);
        box[2] = (short)(this.hitBox[2] + this.attrs[0]);
        box[3] = (short)(this.hitBox[3] + this.attrs[1]);
        int delay;
        if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
          applyAttack(box, 71);
      }
      if (cycleDone != 0)
        setAction(this.state[9], this.state[11], 0);
      break;
    case 72:
      frameAdvanced = false;
      if (this.state[6] != 0)
      {
        this.game.hud.effectMode = 1;
        this.game.hud.effectTicks = 20;
        if ((loadFrame(this.state[7], this.state[6], 1) >> 1 & 0x1) == 1)
        {
          short[] box = new short[4];
          box[0] = (short)(this.hitBox[0] + this.attrs[0]);
          box[1] = (short)(this.hitBox[1] + this.attrs[1]);
          box[2] = (short)(this.hitBox[2] + this.attrs[0]);
          box[3] = (short)(this.hitBox[3] + this.attrs[1]);
          int delay;
          if (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0))
            applyAttack(box, 72);
        }
      }
      if (cycleDone != 0)
      {
        this.game.hud.effectTicks = 0;
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    case 73:
      {
        frameAdvanced = false;
        int delay;
        // On frame 1 actions 73, 74 and 75 set hasteTicks to 400, rageTicks to 100 and shieldTicks
        // to 1200.
        if ((this.state[6] == 1) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          this.hasteTicks = 400;
        if (cycleDone != 0)
          setAction(this.state[9], this.state[11], 0);
        break;
      }
    case 74:
      {
        frameAdvanced = false;
        int delay;
        if ((this.state[6] == 1) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          this.rageTicks = 100;
        if (cycleDone != 0)
          setAction(this.state[9], this.state[11], 0);
        break;
      }
    case 75:
      {
        frameAdvanced = false;
        int delay;
        if ((this.state[6] == 1) && (((delay = this.state[21] * this.speed) < 2) || (this.frameTick % delay == 0)))
          this.shieldTicks = 1200;
        if (cycleDone != 0)
          setAction(this.state[9], this.state[11], 0);
        break;
      }
    case 80:
      frameAdvanced = false;
      // Action 80 ends for a player unit whose idleTicks is 0, or at a cycle end once cooldown is
      // 0; both paths clear counterActive.
      if ((type == 1) && (this.idleTicks == 0))
      {
        counterActive = false;
        setAction(this.state[9], this.state[11], 0);
      }
      if ((cycleDone != 0) && (this.cooldown == 0))
      {
        counterActive = false;
        setAction(this.state[9], this.state[11], 0);
      }
      break;
    default:
      break;
    }

    // onTick runs only for a player-side unit outside an interruption and without status 9 or 11.
    if ((this.state[13] == 1) && (!this.game.interrupted) && (this.statusTimers[9] <= 0) && (this.statusTimers[11] <= 0))
      onTick(key, frameAdvanced, touch);
    // attrs[2] counts down once per tick and calls reset on reaching zero; 0 means no pending
    // reset.
    if (this.attrs[2] > 0)
    {
      this.attrs[2]--;
      if (this.attrs[2] <= 0)
        reset();
    }
    return false;
  }

  /**
   * Applies one attack box to each unit in game.units, computing damage into target.stats[2],
   * adding side effects and then subtracting it. The attacker must be full, since its statusTimers
   * and skills feed the formulas. A counter by a type 9 or 10 target returns at once, so units
   * later in the list go unhit.
   */
  final void applyAttack(short[] area, int attackType)
  {
    byte[] dirs = new byte[5];
    for (int i = 0; i < this.game.units.size(); ++i)
    {
      int type = this.info >> 4 & 0x3F;
      Unit target;
      // Skipped targets: out of play (types 45 and up included), same side, any hit by a
      // non-player while the player's shots count is positive, a target whose state[41] holds this
      // armed unit's state[13], a target busy in one of the listed actions, or one whose body box
      // misses area.
      if (((target = (Unit)this.game.units.elementAt(i)).isInactive(true)) || (getAlignment() == target.getAlignment()) || ((type != 1) && (this.game.player.shots > 0)) || ((this.armed) && (target.state[41] == this.state[13])) || (target.state[10] == 11) || (target.state[10] == 12) || (target.state[10] == 60) || (target.state[10] == 61) || (target.state[10] == 62) || (target.state[10] == 64) || (target.state[10] == 63) || (target.state[10] == 65) || (target.state[10] == 66) || (target.state[10] == 67) || (target.state[10] == 68) || (target.state[10] == 69) || (target.state[10] == 70) || (target.state[10] == 71) || (target.state[10] == 72) || (target.state[10] == 73) || (target.state[10] == 74) || (target.state[10] == 75) || (target.state[10] == 27) || (target.state[10] == 32) || (target.state[10] == 34) || (target.state[10] == 35) || (target.state[10] == 33) || (target.state[10] == 36) || (target.state[10] == 22) || (target.state[10] == 38) || (target.state[10] == 40) || (target.state[10] == 41) || (target.state[10] == 42) || (target.state[10] == 43) || (target.state[10] == 44) || (target.state[10] == 45) || (target.state[10] == 46) || (target.state[10] == 47) || (target.state[10] == 48) || (target.state[10] == 49) || (target.state[10] == 50) || (target.state[10] == 51) || (!target.hitsArea(area)))
      {
        continue;
      }
      // critical roll: multiplier is in tenths
      short multiplier = 10;
      int roll = this.game.random(100);
      int bonus = 0;
      // The player's slotTable[0][4] adds crit chance on hits against others when it is positive
      // and leaves 3 mod 5: a value of 8 adds (8/5 + 1) * 5 = 10.
      if ((target != this.game.player) && (this.game.player.slotTable[0][4] % 5 == 3) && (this.game.player.slotTable[0][4] > 0))
        bonus = (this.game.player.slotTable[0][4] / 5 + 1) * 5;
      // A crit sets the multiplier to 20 plus the skills[6] level: level 3 gives 23, so damage is
      // multiplied by 2.3.
      if (roll < this.rank + this.attrs[8] / 28 + (this.attrs[24] + (this.shieldTicks > 0 ? this.skills[26][1] * 10 : 0)) / 14 + this.statusTimers[0] + bonus + this.skills[6][1])
        multiplier = (short)(20 + this.skills[6][1]);

      // Player damage ranges from attrs[10] = 0.9 * attrs[21] + 2 * attrs[7] to attrs[11], which
      // adds attrs[21] * attrs[8] / 14 / level, so the level must be non-zero. Example: attrs[21]
      // = 50, attrs[7] = 5, attrs[8] = 28 and level 2 give 55..110.
      if (type == 1)
      {
        this.attrs[10] = (short)(this.attrs[21] * 9 / 10 + (this.attrs[7] << 1));
        this.attrs[11] = (short)(this.attrs[21] + this.attrs[21] * this.attrs[8] / 14 / this.attrs[25] + (this.attrs[7] << 1));
        short base = (short)(this.attrs[10] + this.game.random(this.attrs[11] - this.attrs[10] + 1));
        // The target's defense is reduced by statusTimers[4] percent and 3 percent per player
        // skills[24] level: defense 40 with statusTimers[4] = 10 and skill 0 subtracts 36.
        // skills[23] then adds its level in percent and haste 10 percent per skills[8] level.
        target.stats[2] = base - target.attrs[12] * (100 - this.statusTimers[4] - 3 * this.game.player.skills[24][1]) / 100;
        target.stats[2] += target.stats[2] * this.game.player.skills[23][1] / 100;
        if (target.stats[2] < 0)
          target.stats[2] = 0;
        if (this.game.player.hasteTicks > 0)
          target.stats[2] = target.stats[2] + target.stats[2] * this.game.player.skills[8][1] * 10 / 100;
        target.stats[2] = target.stats[2] * multiplier / 10;
      }
      else
      {
        short base = (short)(this.attrs[10] + this.game.random(this.attrs[11] - this.attrs[10] + 1));
        // Non-player damage subtracts defense plus attrs[8] and attrs[9], raised 5 percent per
        // player skills[16] level and lowered by the attacker's attrs[7] percent. Example: 30 + 10
        // + 10 = 50, skill 2 gives 55 and attrs[7] = 20 gives 44.
        target.stats[2] = base - (target.attrs[12] + target.attrs[8] + target.attrs[9]) * (100 + this.game.player.skills[16][1] * 5) / 100 * (100 - this.attrs[7]) / 100;
        if (target.stats[2] < 0)
          target.stats[2] = 0;
        if (this.game.player.hasteTicks > 0)
          target.stats[2] = target.stats[2] + target.stats[2] * this.game.player.skills[8][1] * 5 / 100;
        // Rage cuts it by 16 percent per skills[15] level, the shift by 4 multiplying by 16: level
        // 2 removes 32 percent.
        if (this.game.player.rageTicks > 0)
          target.stats[2] = target.stats[2] - (target.stats[2] * this.game.player.skills[15][1] << 4) / 100;
        target.stats[2] = target.stats[2] * multiplier / 10;
      }

      // Melee (type 3) may miss through rollHit; a miss shows the marker in state[48] and goes to
      // the next target without damage or reaction.
      if (attackType == 3)
      {
        if (type == 1)
        {
          if (!rollHit(target))
          {
            target.state[48] = 5;
            continue;
          }
          // Player melee adds the skills[17] level times attrs[24] (plus 10 per skills[26] level
          // during shield) against status 9 targets, and 16 percent per skills[26] level against
          // status 11 targets while shield runs.
          if (target.statusTimers[9] > 0)
            target.stats[2] += this.game.player.skills[17][1] * (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0));
          if ((this.game.player.shieldTicks > 0) && (target.statusTimers[11] > 0))
            target.stats[2] += (target.stats[2] * this.game.player.skills[26][1] << 4) / 100;
          // Animation indices 36..39 give knockback 1, the five-step push in case 8. Targets of
          // type 13 or 18 are exempt.
          if ((this.state[7] >= 36) && (this.state[7] <= 39) && ((target.info >> 4 & 0x3F) != 13) && ((target.info >> 4 & 0x3F) != 18))
            target.knockback = 1;
        }
        else
        {
          if (!rollHit(target))
          {
            target.state[48] = 5;
            continue;
          }
          if ((type == 13) && (this.game.random(100) < 50))
            target.statusTimers[13] = 150;
        }
      }
      else if (attackType == 60)
        target.stats[2] = target.stats[2] * (60 + this.game.player.skills[0][1] * 10) / 100;
      else if (attackType == 61)
        target.stats[2] = target.stats[2] * (100 + this.game.player.skills[1][1] * 10) / 100;
      else if (attackType == 62)
        target.stats[2] = target.stats[2] * (200 + this.game.player.skills[2][1] * 40) / 100;
      else if (attackType == 64)
        target.stats[2] = target.stats[2] * (200 + this.game.player.skills[3][1] * 40) / 100;
      else if (attackType == 63)
        target.stats[2] = target.stats[2] * (300 + this.game.player.skills[4][1] * 60) / 100;
      else if (attackType == 65)
      {
        // Player skill attacks scale by a percentage that grows with their skill level; attack 62
        // at skills[2] level 2 gives 280 percent. This one also adds twice the shield-boosted
        // attrs[24] and always applies status 9.
        target.stats[2] = target.stats[2] * (80 + this.game.player.skills[10][1] * 20) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0) << 1);
        if (target.statusTimers[9] > 0)
          target.stats[2] += this.game.player.skills[17][1] * (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0));
        target.statusTimers[9] = 20;
      }
      else if (attackType == 66)
      {
        // Shifting by 5 and dividing by 10 adds 3.2 times the boosted attrs[24]: 20 gives 64.
        target.stats[2] = target.stats[2] * (150 + this.game.player.skills[11][1] * 20) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0) << 5) / 10;
        if (target.statusTimers[9] > 0)
          target.stats[2] += this.game.player.skills[17][1] * (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0));
        if (this.game.random(100) < 5)
          target.statusTimers[9] = 20;
      }
      else if (attackType == 68)
      {
        // The doubled boosted attrs[24] is further multiplied by the skills[13] level.
        target.stats[2] = target.stats[2] * (340 + this.game.player.skills[13][1] * 40) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0) << 1) * this.game.player.skills[13][1];
        if (target.statusTimers[9] > 0)
          target.stats[2] += this.game.player.skills[17][1] * (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0));
        if (this.game.random(100) < 10)
          target.statusTimers[9] = 20;
      }
      else if (attackType == 69)
      {
        target.stats[2] = target.stats[2] * (100 + this.game.player.skills[19][1] * 20) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0)) * 23 / 10;
        if ((this.game.player.shieldTicks > 0) && (target.statusTimers[11] > 0))
          target.stats[2] += (target.stats[2] * this.game.player.skills[26][1] << 4) / 100;
        if (this.game.random(100) < 15)
          target.statusTimers[11] = 40;
      }
      else if (attackType == 70)
      {
        target.stats[2] = target.stats[2] * (100 + this.game.player.skills[20][1] * 20) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0)) * 25 / 10;
        if ((this.game.player.shieldTicks > 0) && (target.statusTimers[11] > 0))
          target.stats[2] += (target.stats[2] * this.game.player.skills[26][1] << 4) / 100;
        // The status 13 chance falls with the target's attrs[9] and rises 5 percent per skills[26]
        // level during shield.
        if (this.game.random(100) < 20 - target.attrs[9] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 5 : 0))
          target.statusTimers[13] = 150;
      }
      else if (attackType == 71)
      {
        target.stats[2] = target.stats[2] * (250 + this.game.player.skills[21][1] * 20) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0)) * 53 / 10;
        if ((this.game.player.shieldTicks > 0) && (target.statusTimers[11] > 0))
          target.stats[2] += (target.stats[2] * this.game.player.skills[26][1] << 4) / 100;
        if (this.game.random(100) < 40)
          target.statusTimers[11] = 40;
      }
      else if (attackType == 72)
      {
        target.stats[2] = target.stats[2] * (400 + this.game.player.skills[22][1] * 40) / 100 + (this.game.player.attrs[24] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 10 : 0) << 1) * this.game.player.skills[22][1];
        if ((this.game.player.shieldTicks > 0) && (target.statusTimers[11] > 0))
          target.stats[2] += (target.stats[2] * this.game.player.skills[26][1] << 4) / 100;
        if (this.game.random(100) < 25 - target.attrs[9] + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 5 : 0))
          target.statusTimers[13] = 150;
      }
      else if ((attackType != 20) && (attackType != 21) && (attackType != 23))
      {
        // The remaining attack types add only statuses, knockback or double damage; types 20, 21,
        // 23 and the empty cases keep the plain damage.
        if (attackType == 24)
        {
          target.statusTimers[13] = 150;
        }
        else if (attackType == 32)
        {
          target.stats[2] <<= 1;
          target.statusTimers[10] = 30;
        }
        else if (attackType == 34)
        {
          target.knockback = 3;
          if (this.game.random(100) < 20)
            target.statusTimers[9] = 15;
        }
        else if (attackType == 35)
        {
          target.stats[2] <<= 1;
          if (this.game.random(100) < 50)
            target.statusTimers[9] = 20;
        }
        else if (attackType == 36)
        {
        }
        else if (attackType == 39)
        {
          target.statusTimers[9] = 20;
        }
        else if (attackType == 40)
        {
        }
        else if (attackType == 42)
        {
          target.statusTimers[13] = 150;
        }
        else if (attackType == 47)
        {
          target.statusTimers[10] = 100;
        }
        else if (attackType == 48)
        {
          target.statusTimers[13] = 150;
        }
        else if (attackType == 50)
        {
          target.knockback = 3;
        }
        else if (attackType == 38)
        {
          target.knockback = 3;
        }
        else if (attackType == 41)
        {
          target.knockback = 3;
        }
        else if (attackType == 51)
        {
        }
        else if (attackType == 28)
        {
          target.knockback = 2;
        }
        else if (attackType == 25)
        {
        }
        else if (attackType == 26)
        {
          target.knockback = 3;
        }
        else if (attackType == 27)
        {
          target.statusTimers[11] = 40;
        }
        else if (attackType == 22)
        {
          // Attack 22 arms the attacker, so later frames of this lunge skip targets already
          // struck.
          this.armed = true;
          target.knockback = 3;
          target.statusTimers[9] = 20;
        }
      }
      // these unit types may counter a melee hit from behind
      if (((target.info >> 4 & 0x3F) == 9) || ((target.info >> 4 & 0x3F) == 10))
      {
        if (((target.info >> 4 & 0x3F) != 9) && ((target.info >> 4 & 0x3F) != 10))
        {
          target.cooldown--;
          target.computeDirections(dirs, this.attrs[0], this.attrs[1]);
          target.moveTo(10, target.state[11] % 4 + 2 > 3 ? (byte)(target.state[11] % 4 - 2) : (byte)(target.state[11] % 4 + 2));
          target.setAction(dirs[4], dirs[4], 80);
          return;
        }
        // The back direction is facing + 2 mod 4: facing 3 gives 1 and facing 0 gives 2. Type 9
        // counters 30 percent and type 10 50 percent of melee hits whose attacker direction
        // state[9] equals it; the target turns toward the attacker, steps 10 pixels, enters action
        // 80 and the whole attack ends.
        byte back = target.state[11] % 4 + 2 > 3 ? (byte)(target.state[11] % 4 - 2) : (byte)(target.state[11] % 4 + 2);
        int chance = 0;
        if ((target.info >> 4 & 0x3F) == 9)
          chance = 30;
        else if ((target.info >> 4 & 0x3F) == 10)
          chance = 50;
        if ((this.game.random(100) < chance) && (attackType == 3) && (this.state[9] == back))
        {
          target.computeDirections(dirs, this.attrs[0], this.attrs[1]);
          target.moveTo(10, back);
          target.setAction(dirs[4], dirs[4], 80);
          return;
        }
      }
      // Player hits feed the hit counter and reopen a 20-tick window.
      if (type == 1)
      {
        this.game.player.hitCount++;
        this.game.player.hitWindow = 20;
      }
      // Melee life steal gives statusTimers[6] percent of the damage, at least 1: 150 damage at 4
      // percent heals 6, capped at the maximum.
      if ((type == 1) && (this.game.player.statusTimers[6] > 0) && (attackType == 3))
      {
        int heal;
        if ((heal = target.stats[2] * this.game.player.statusTimers[6] / 100) <= 0)
          heal = 1;
        this.game.player.stats[0] += heal;
        if (this.game.player.stats[0] > this.game.player.stats[1])
          this.game.player.stats[0] = this.game.player.stats[1];
      }
      if (target.stats[2] < 0)
        target.stats[2] = 0;
      // Damage is clamped to 0..99999 before it is shown or subtracted.
      if (target.stats[2] > 99999)
        target.stats[2] = 99999;
      if (target.state[39] == 1)
        target.state[39] = 2;
      // Targets in these attack actions keep acting; any other target loses status 11, faces the
      // attacker, gets a knockback direction opposite that facing (dirs[4] 0 gives 2, 3 gives 1)
      // and enters hit reaction 8.
      if ((target.state[10] != 26) && (target.state[10] != 20) && (target.state[10] != 21) && (target.state[10] != 23) && (target.state[10] != 24) && (target.state[10] != 29) && (target.state[10] != 30) && (target.state[10] != 31) && (target.state[10] != 37) && (target.state[10] != 39) && (target.state[10] != 25) && (target.state[10] != 28))
      {
        target.statusTimers[11] = 0;
        target.computeDirections(dirs, this.attrs[0], this.attrs[1]);
        target.knockbackDirection = dirs[4] % 4 + 2 > 3 ? (byte)(dirs[4] % 4 - 2) : (byte)(dirs[4] % 4 + 2);
        target.setAction(dirs[4], dirs[4], 8);
        // The status 9 chance is statusTimers[2] plus the skills[17] level in percent and lasts
        // game.chances[2]; status 11 adds statusTimers[3], skills[25] and the slot bonus for
        // values leaving 2 mod 5; status 13 uses statusTimers[5], the slot bonus for multiples of
        // 5 and shield, minus the target's attrs[9].
        if (((this.statusTimers[2] > 0) || (this.skills[17][1] > 0)) && (attackType == 3) && (this.game.random(100) < this.statusTimers[2] + this.skills[17][1]))
          target.statusTimers[9] = this.game.chances[2];

        if (((this.statusTimers[3] > 0) || (this.skills[25][1] > 0) || ((this.game.player.slotTable[0][4] % 5 == 2) && (type == 1))) && (attackType == 3) && (this.game.random(100) < this.statusTimers[3] + this.skills[25][1] + ((this.game.player.slotTable[0][4] % 5 == 2) && (type == 1) ? (this.game.player.slotTable[0][4] / 5 + 1) * 5 : 0)))
          target.statusTimers[11] = this.game.chances[0];

        if (((this.statusTimers[5] > 0) || ((this.game.player.slotTable[0][4] % 5 == 0) && (this.game.player.slotTable[0][4] > 0) && (type == 1)) || ((this.game.player.shieldTicks > 0) && (type == 1))) && (attackType == 3) && (this.game.random(100) < this.statusTimers[5] - target.attrs[9] + ((this.game.player.slotTable[0][4] % 5 == 0) && (this.game.player.slotTable[0][4] > 0) && (type == 1) ? this.game.player.slotTable[0][4] / 5 * 5 : 0) + (this.game.player.shieldTicks > 0 ? this.game.player.skills[26][1] * 5 : 0)))
          target.statusTimers[13] = 150;

        // Clearing state[42] cancels any repeat count of the interrupted action.
        target.state[42] = 0;
      }
      target.stats[0] -= target.stats[2];
      // A target brought to zero enters action 8 even from an action that resisted the reaction,
      // so action 8 can start its death at cycle end.
      if (target.stats[0] <= 0)
      {
        target.stats[0] = 0;
        target.state[42] = 0;
        target.computeDirections(dirs, this.attrs[0], this.attrs[1]);
        target.setAction(dirs[4], dirs[4], 8);
      }
      // Targets with state[13] above 1 drive the HUD bars: the first hit fills cap, current,
      // level, id and state[24] plus the name from unitTable, and later hits on the same id
      // refresh only the current value and the 30-tick timer.
      if (target.state[13] > 1)
      {
        if (!this.game.alertShown)
        {
          this.game.alertShown = true;
          this.game.player.statusTimer = 30;
          this.game.player.progressBars[0] = target.stats[1];
          this.game.player.progressBars[1] = target.stats[0];
          this.game.player.progressBars[2] = target.attrs[25];
          this.game.player.progressBars[3] = target.state[13];
          this.game.player.progressBars[4] = target.state[24];
          String[] name = { "" };
          DataTables.read(this.game.data.unitTable, target.itemIndex, 0, 0, name, false);
          this.game.player.statusText = name[0];
        }
        else if (target.state[13] == this.game.player.progressBars[3])
        {
          this.game.player.statusTimer = 30;
          this.game.player.progressBars[1] = target.stats[0];
        }
      }
      // Recording the attacker's side lets armed attackers skip this target until its next
      // setAction.
      target.state[41] = this.state[13];
      // The popup's tick count is the frame count of the chosen font's element 1; crits also get a
      // 5-frame flash of kind 4, other hits a 4-frame flash of kind 0.
      int[] popup = { target.stats[2], multiplier > 10 ? (short)((short[])this.game.data.damageFont.elementAt(1)).length : (short)((short[])this.game.data.healFont.elementAt(1)).length, multiplier };
      target.damagePopups.addElement(popup);
      if (multiplier > 10)
      {
        target.state[43] = 5;
        target.state[45] = 4;
      }
      else
      {
        target.state[43] = 4;
        target.state[45] = 0;
      }
    }
  }

  /**
   * Returns false on an evade: the player evades with statusTimers[1] + attrs[8] / 28 + the
   * skills[7] level in percent, other targets with attrs[8] minus the player's skills[24] level.
   * Example: statusTimers[1] = 5, attrs[8] = 56 and skill 2 give 9, so a roll below 9 misses.
   */
  private boolean rollHit(Unit target)
  {
    int roll = this.game.random(100);
    int evade;
    if (target == this.game.player)
      evade = this.game.player.statusTimers[1] + this.game.player.attrs[8] / 28 + this.game.player.skills[7][1];
    else
      evade = target.attrs[8] - this.game.player.skills[24][1];
    if (roll < evade)
      return false;
    return true;
  }

  /**
   * Reads the frame code of frames[anim][frame]; -1 means no data and returns 0. Mode 0 stores
   * bits 26..29 into speed and returns 1, mode 1 loads hitBox from the color entry at bits 13..25
   * and returns 2, mode 2 loads hitOffset from bits 0..12 and returns 4; a zero entry returns 0.
   */
  final int loadFrame(int anim, int frame, int mode)
  {
    // hitBox is cleared on every call, so a frame without a box, and every mode 0 or mode 2 call,
    // leaves an empty attack box.
    this.hitBox[0] = 0;
    this.hitBox[1] = 0;
    this.hitBox[2] = 0;
    this.hitBox[3] = 0;
    int code;
    if ((code = this.game.data.frameCode(this.frames[anim][frame])) != -1)
    {
      int result = 0;
      switch (mode)
      {
      case 0:
        this.speed = (byte)(code >> 26 & 0xF);
        result = 1;
        break;
      case 1:
        {
          int box;
          if ((box = this.game.data.colorAt(code >> 13 & 0x1FFF)) != 0)
          {
            // Each byte is stored minus 128, giving -128..127: 0x88 becomes 8 and 0x78 becomes -8.
            this.hitBox[0] = (byte)((byte)(box >>> 24) - 128);
            this.hitBox[1] = (byte)((byte)(box >> 16) - 128);
            this.hitBox[2] = (byte)((byte)(box >> 8) - 128);
            this.hitBox[3] = (byte)((byte)box - 128);
            result = 2;
          }
          break;
        }
      case 2:
        {
          int box;
          if ((box = this.game.data.colorAt(code & 0x1FFF)) != 0)
          {
            this.hitOffset[0] = (byte)((byte)(box >>> 24) - 128);
            this.hitOffset[1] = (byte)((byte)(box >> 16) - 128);
            this.hitOffset[2] = (byte)((byte)(box >> 8) - 128);
            this.hitOffset[3] = (byte)((byte)box - 128);
            result = 4;
          }
          break;
        }
      default:
        break;
      }
      return result;
    }
    return 0;
  }

  /**
   * Moves distance pixels in direction only when findUnit returns null, stricter than update's
   * walk, which also moves when findUnit returns this unit; otherwise the move is dropped.
   * Knockback, lunges and counters use it, and it does not touch game.dirty.
   */
  private void moveTo(int distance, int direction)
  {
    short[] step;
    short nextX = (step = this.game.nextStep(this.attrs[0], this.attrs[1], distance, direction))[0];
    short nextY = step[1];
    Unit other;
    if ((other = this.game.findUnit(nextX, nextY, this, true, null, 3)) == null)
    {
      this.attrs[0] = nextX;
      this.attrs[1] = nextY;
      short[] cell = this.game.gridPos(this.attrs[0], this.attrs[1], null, true);
      this.state[0] = (byte)cell[0];
      this.state[1] = (byte)cell[1];
    }
  }

  /**
   * Restores a full unit: refills both pools, empties the three lists, clears timers 8..13 and the
   * flash, restores the delay and step bases and goes idle.
   */
  void reset()
  {
    this.stats[0] = this.stats[1];
    this.attrs[4] = this.attrs[6];
    this.animating = false;
    this.waypoints.removeAllElements();
    this.pendingHits.removeAllElements();
    this.damagePopups.removeAllElements();
    for (int i = 0; i < 6; ++i)
      this.statusTimers[(i + 8)] = 0;
    this.state[43] = 0;
    this.state[21] = this.state[31];
    this.state[22] = this.state[32];
    setAction(this.state[9], this.state[11], 0);
    this.game.dirty |= 2;
  }

  /**
   * Steps step pixels along the longer axis of the line from (fromX, fromY) to (toX, toY),
   * starting at the current point, and puts the other coordinate on that line with integer math.
   * Example: from (0, 0) to (100, 50) at (10, 5) with step 4, x becomes 14 and y = (100 * -86 *
   * -50 / -100 + 5000) / 100 = 7. Equal spans use the y branch, and the step is negated when the
   * target lies in the negative direction.
   */
  public static short[] interpolate(int fromX, int fromY, int toX, int toY, int curX, int curY, int step)
  {
    int x;
    int y;
    if (Math.abs(toY - fromY) < Math.abs(toX - fromX))
    {
      if (toX < fromX)
        step = -step;
      x = curX + step;
      if (fromY != toY)
        y = (100 * (x - toX) * (fromY - toY) / (fromX - toX) + toY * 100) / 100;
      else
        y = fromY;
    }
    else
    {
      if (toY < fromY)
        step = -step;
      y = curY + step;
      if (fromX != toX)
        x = 100 * (y - toY) * (fromX - toX) / (fromY - toY) / 100 + toX;
      else
        x = fromX;
    }
    return new short[] { (short)x, (short)y };
  }
}
