/*
 * Represents one actor on the maze map, from a plain tile object to the player or an enemy. Its
 * data lives in parallel arrays: stats holds pixel position and combat numbers, state is a byte
 * table of tile position, animation and action slots, and health holds current, maximum and
 * last-hit values. The game calls update once per frame: it advances the animation, counts down
 * timers and runs the logic for the action in state[10]. setAction switches actions and picks the
 * animation index in state[7]. loadFrame decodes the hit boxes, bounds and speed of each frame,
 * and attackTargets resolves hits against game.actors. allocate (or readState) must run before any
 * other method, and loadTemplate fills combat data from the data tables.
 */
package app.maze;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
  /**
   * Index 0 is current health, 1 is maximum, and 2 is the damage of the most recent hit, which
   * attackTargets computes and then subtracts from index 0.
   */
  protected int[] health;
  /**
   * Index 0 and 1 are the pixel position, 2 counts down to reset, 4 is a spendable pool refilled
   * from 6, 10 and 11 are the damage range, 12 is armor, 14 is the experience reward, 15 to 22
   * hold the player's equipped item ids, 23 is attack, 24 is a percentage that scales status
   * chances, and 25 is the level.
   */
  protected short[] stats;
  /**
   * Short units get 14 slots and extended units get 76. Slots 0 and 1 are the tile, 2 and 3 the
   * start tile, 6 the frame, 7 the animation index (-1 for none), 8 the script id, 9 the
   * direction, 10 the action, 11 the base animation, 12 the combo step and 13 the unit category.
   */
  protected byte[] state;
  /**
   * Counts how many times action 74 has restarted itself; once it reaches 2 the action falls back
   * to idle.
   */
  private byte summonCount = 0;
  protected byte level = 0;
  /**
   * Knockback strength, read when the hit-reaction action starts and while it runs: 1 and 2 are
   * consumed at once, 3 pushes on every paced frame until the cycle ends.
   */
  protected byte knockback = 0;
  /**
   * Push direction for knockback, set by attackTargets to the reverse of the direction the target
   * turns to face.
   */
  protected byte knockbackDir = 0;
  /**
   * Set when a strength-3 knockback starts the knocked-down animation. While it and knockback 3
   * are both set, further hits do not restart the reaction.
   */
  private boolean knockedDown = false;
  private boolean actionPending = false;
  protected boolean active = false;
  /**
   * Frame counter kept in 0..125 by update. Animation pacing and hit checks test it against the
   * current delay.
   */
  protected byte tick;
  protected GameCore game;
  private Effect effectSystem;
  private ActionPlanner planner;
  protected boolean inView;
  /**
   * Animation table indexed by state[7], with one entry per frame. A null table marks a spriteless
   * unit, which is placed and culled by tile instead.
   */
  protected short[][] frames;
  /**
   * Optional second animation drawn above the unit; when it is longer, it also lengthens the
   * animation cycle in update.
   */
  protected short[] overlayFrames;
  /**
   * Low 4 bits give the default frame delay. Bits 4 to 9 give the unit kind: 1 runs the player
   * branches, 2 to 44 form the opposing team, 45 and above count as inactive, and 50 skips timers
   * and templates.
   */
  protected int animInfo;
  /**
   * One 6-byte row per skill id: 0 is the air-tile flag, 1 the skill level, 2 and 4 the charges,
   * and 3 the value from skill table column 1.
   */
  protected byte[][] skills;
  /**
   * Rule rows of 18 bytes built by loadTemplate from unit column 28 and the rule table; readState
   * rebuilds them with the stored row lengths.
   */
  protected byte[][] rules;
  protected short templateId;
  protected Vector actions;
  /**
   * Entries are int[3]: damage amount, remaining display frames and damage multiplier (20 marks a
   * critical hit).
   */
  protected Vector damageTexts;
  /**
   * Queue of tile waypoints (short[2]) consumed from the front by the walking action.
   */
  protected Vector path;
  /**
   * Multiplier on the frame delay, reset to 1 by setAction and reloaded from each frame's shape
   * data by loadFrame.
   */
  protected byte speedFactor;
  /**
   * Groups of four values (left, top, right, bottom) relative to the unit's pixel position, filled
   * by loadFrame from frame data.
   */
  protected short[] hitBoxes;
  /**
   * Bounding box offsets (left, top, right, bottom) relative to position, decoded from the first
   * frame in setup.
   */
  protected byte[] bounds;
  protected short height;
  protected short width;
  /**
   * Slots 0 to 7 hold bonuses summed from equipment and item sets, used by attackTargets. Slots 8
   * to 13 are timed statuses counted down every second global tick. 8 halves the frame delay, 10
   * halves the move step, 13 drains health, and 9 and 11 suppress the player hook.
   */
  protected short[] buffTimers;
  protected byte critChance;
  protected boolean finished;
  protected boolean readyToAct;
  protected boolean selected;
  protected int spriteIndex;
  private boolean isExtended;
  /**
   * One-based row of the attack effect played by drawAttackAnim; 0 means nothing plays.
   */
  protected byte animStep = 0;
  private byte animFrame = 0;
  protected short cooldown = 0;
  protected short skillTimer = 0;
  /**
   * Both are counted down every second global tick and saved with the unit.
   */
  private short rageTimer = 0;
  private short freezeTimer = 0;
  /**
   * Counts spawns in the looping actions 38 and 40; at 6 the loop ends and the count goes back to
   * 0.
   */
  private short hitCount = 0;
  /**
   * Frames left to show this unit's health bar. For bosses (state[25] == 3), reaching zero also
   * hides the player's boss bar.
   */
  protected short healthBarTimer = 0;
  protected boolean bossBarShown = false;
  /**
   * Hit-stop flag, set by attackTargets. While it is set, melee hit checks are skipped; the next
   * frame advance clears it through stopTimer.
   */
  private boolean stopped = false;
  private int stopTimer = 0;
  protected boolean chasing = false;
  protected boolean buffed = false;
  /**
   * Buff upkeep: while buffed, every 50 half-rate ticks the cost in skill table row 0, column 3,
   * is taken from stats[4], and the buff ends when the pool cannot pay it or buffTimeLeft runs
   * out.
   */
  private int upkeepTimer = 50;
  private int buffTimeLeft = 0;
  /**
   * Animation offset added for actions 11 and 12 and for walking while chasing.
   */
  private byte frameOffset = 20;
  /**
   * Random row of the normal hit effect, chosen on each non-critical hit and used when state[45]
   * is 0.
   */
  byte variant = 0;
  /**
   * Shared by all units: set when any unit's health reaches zero and cleared when a death
   * animation completes.
   */
  public static boolean gameOver;
  /**
   * Tile targets filled by pickOffsets; rows 0 to 2 are written and action 35 reads row 0.
   */
  byte[][] offsets = new byte[5][2];

  static {
    int[] table = { 273678753, 689963808, -1991245422 };
    gameOver = false;
  }

  public Unit(GameCore core) {
    // Caches the event runner and spawner from the core. The state, stats and health arrays still
    // need allocate or readState before use.
    game = core;
    effectSystem = core.eventRunner;
    planner = core.spawner;
    path = new Vector();
    hitBoxes = new short[4];
    bounds = new byte[4];
    speedFactor = 1;
  }

  final void allocate(boolean extended) {
    isExtended = extended;
    // Extended units carry the full combat data; short units get only a position and animation
    // state, so anything reading slots past 13 must check state.length first.
    if (extended) {
      health = new int[3];
      skills = new byte[45][6];
      stats = new short[26];
      state = new byte[76];
      actions = new Vector();
      damageTexts = new Vector();
      buffTimers = new short[14];
    } else {
      stats = new short[3];
      state = new byte[14];
    }
    // Starts with no animation, so drawing and animation stepping skip the unit until setup or
    // setAction assigns one.
    state[7] = -1;
  }

  final boolean isInactive(boolean checkAnim) {
    // A unit is inactive when it has no animation, when it is dying (action 5), or, if checkAnim
    // is true, when its kind is 45 or higher.
    if (state[7] < 0) {
      return true;
    }

    if (state[10] == 5) {
      return true;
    }

    if (checkAnim) {
      int kind = (animInfo >> 4) & 0x3F;

      if (kind >= 45) {
        return true;
      }
    }

    return false;
  }

  final boolean overlapsRect(short[] area) {
    int left = bounds[0], top = bounds[1], right = bounds[2], bottom = bounds[3];
    short[] rect;

    // Spriteless units use half the level's tile size plus 2 in each direction; for example, a
    // tile width of 16 gives a horizontal box of -10 to +10.
    if (frames == null) {
      left = -((game.levelInfo[10] >> 1) + 2);
      top = -((game.levelInfo[11] >> 1) + 2);
      right = ((game.levelInfo[10] >> 1) + 2);
      bottom = ((game.levelInfo[11] >> 1) + 2);
    } else if (isInactive(false)) {
      return false;
    }

    // The box is placed around the converted position and tested against area; inactive sprite
    // units never overlap.
    rect = game.convertPosition(stats[0], stats[1], null, false);

    return DataUtil.intersects(area, new short[] { (short) (rect[0] + left), (short) (rect[1] + top),
        (short) (rect[0] + right), (short) (rect[1] + bottom) });
  }

  final void setAction(int dir, int baseAnim, int actionType) {
    // Sets direction, action and base animation, resets the frame for most actions, and derives
    // the animation index in state[7] from the action. For example, walking (action 1) with base 2
    // gives 2 + (1 << 2) = 6.
    state[9] = (byte) dir;
    state[10] = (byte) actionType;
    state[11] = (byte) baseAnim;

    // Slot 41 records the category of the last attacker and exists only on extended units.
    if (state.length > 14) {
      state[41] = -1;
      actionPending = false;
    }

    speedFactor = 1;

    // Spriteless units keep no animation whatever the action.
    if (frames == null) {
      state[7] = -1;

      return;
    }

    switch (state[10]) {
      case 0:
      case 7:
        // Idle clears the combo step so the next attack starts from the first swing.
        state[12] = 0;
        state[6] = 0;
        state[7] = (byte) baseAnim;

        break;

      case 1:
        state[6] = 0;
        state[7] = (byte) (baseAnim + (state[10] << 2));

        break;

      case 2:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 95);

        break;

      case 3:
        state[6] = 0;

        // Melee animation: the player (category 1) uses 24 plus four per combo step and locks
        // further combo input; category 47 uses a fixed offset of 8; others use 16 plus four per
        // step. For example, a player with base 1 and step 2 gets 1 + 24 + 8 = 33.
        if (state[13] == 1) {
          game.player.comboLocked = true;
          state[7] = (byte) (baseAnim + 24 + (state[12] << 2));
        } else if (state[13] == 47) {
          state[7] = (byte) (baseAnim + 8);
        } else {
          state[7] = (byte) (baseAnim + 16 + (state[12] << 2));
        }

        break;

      case 5:
        state[6] = 0;

        if (state[13] == 1) {
          state[7] = (byte) (baseAnim + 16);
        } else {
          state[7] = (byte) (baseAnim + 20);
        }

        break;

      case 6:
        state[6] = 0;

        if (state[13] == 1) {
          state[7] = (byte) (baseAnim + 59);
        } else {
          state[7] = (byte) (baseAnim + 20);
        }

        break;

      case 8:
        state[6] = 0;

        // Strong knockback chooses the knocked-down animation and sets knockedDown, which
        // attackTargets later checks to skip interrupting the unit.
        if (knockback >= 3) {
          state[7] = (byte) (baseAnim + 12);
          knockedDown = true;
        } else {
          state[7] = (byte) (baseAnim + 8);
        }

        break;

      case 9:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 12);

        break;

      case 35:
      case 36:
      case 37:
      case 39:
      case 41:
      case 42:
      case 71:
      case 73:
      case 74:
        state[6] = 0;

        // Scripted actions take the index from state[61]: mode 1 uses it as an absolute index, and
        // mode 4 adds it to the base. Any other mode leaves state[7] as it was.
        if (state[62] == 1) {
          state[7] = state[61];
        } else if (state[62] == 4) {
          state[7] = (byte) (baseAnim + state[61]);
        }

        break;

      case 13:
        state[6] = 0;

        if (state[62] == 1) {
          state[7] = state[61];
        } else if (state[62] == 4) {
          state[7] = (byte) (baseAnim + state[61]);
        }

        break;

      case 11:
        // Actions 11 and 12 do not reset the frame counter, so switching between them keeps the
        // animation position.
        state[7] = (byte) (baseAnim + frameOffset);

        break;

      case 12:
        state[7] = (byte) (baseAnim + frameOffset);

        break;

      case 14:
        state[6] = 0;
        // Skill animations move by four per skill level; for example, base 0 at level 2 gives 40 +
        // 8 = 48.
        state[7] = (byte) (baseAnim + 40 + (game.skillLevel << 2));

        break;

      case 15:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 36);

        break;

      case 16:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 40);

        break;

      case 17:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 40 + 12 + (game.skillLevel << 2));

        break;

      case 18:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 44 + (game.skillLevel << 2));

        break;

      case 19:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 44 + (game.skillLevel << 2));

        break;

      case 20:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 40 + 24 + (game.skillLevel << 2));

        break;

      case 21:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 40 + 16 + (game.skillLevel << 2));

        break;

      case 22:
        state[6] = 0;
        state[7] = (byte) (baseAnim + 40 + 16 + (game.skillLevel << 2));

        break;

      case 23:
        state[6] = 0;

        // At skill levels 1 and 2 the index is absolute. Any other level leaves state[7]
        // unchanged.
        if (game.skillLevel == 0) {
          state[7] = (byte) (baseAnim + 76);
        } else if (game.skillLevel == 1) {
          state[7] = 80;
        } else if (game.skillLevel == 2) {
          state[7] = 81;
        }

        break;

      case 24:
        state[6] = 0;
        state[7] = 72;

        break;

      case 25:
        state[6] = 0;
        state[7] = (byte) (72 + 1 + game.skillLevel);

        break;

      case 26:
        state[6] = 0;

        if (game.skillLevel == 0) {
          state[7] = (byte) (baseAnim + 83);
        } else if (game.skillLevel == 1) {
          state[7] = 87;
        } else if (game.skillLevel == 2) {
          state[7] = 88;
        } else {
          state[7] = 89;
        }

        break;

      case 27:
        state[6] = 0;
        state[7] = 90;

        break;

      case 28:
        state[6] = 0;
        state[7] = 91;

        break;

      case 29:
        // Action 29 keeps the current frame, so the hold loop in update continues where the
        // animation stands.
        state[7] = 89;

        break;

      case 30:
        state[6] = 0;
        state[7] = 82;

        break;

      case 31:
      case 32:
      case 33:
      case 34:
        state[6] = 0;
        state[7] = 8;

        break;

      case 38:
        state[6] = 0;
        state[7] = 38;

        break;

      case 40:
        state[6] = 0;
        state[7] = 26;

        break;

      case 72:
        state[6] = 0;
        state[7] = 22;

        break;

      case 70:
        state[6] = 0;
        state[7] = 90;

        break;

      default:
        // Unlisted actions behave like idle: the combo step and frame are reset and the base
        // animation is shown.
        state[12] = 0;
        state[6] = 0;
        state[7] = (byte) baseAnim;

        break;
    }
  }

  final void loadTemplate(int unitLevel, int template, boolean forcePromote) {
    // Spriteless units and kind 50 take no template, and the level is not even stored.
    if (frames == null || (((animInfo >> 4) & 0x3F) == 50)) {
      return;
    }

    stats[25] = (short) unitLevel;

    // A forced promotion only raises the level already stored: above 255 it clamps and stops;
    // otherwise it adds 30 maximum health and 10 to stats[6], refills both, grants three stat and
    // three skill points, and fires unlocks 24 to 29.
    if (forcePromote) {
      if (stats[25] > 255) {
        stats[25] = 255;
        return;
      }

      game.unlock(24, true);
      game.unlock(25, true);
      game.unlock(26, true);
      game.unlock(27, true);
      game.unlock(28, true);
      game.unlock(29, true);
      health[1] += 30;
      stats[6] += 10;
      health[0] = health[1];
      stats[4] = stats[6];
      game.player.statPoints += 3;
      game.player.skillPoints += 3;

      return;
    }

    // A non-positive level is derived from the player's level plus a random offset, then kept in
    // 1..255.
    if (stats[25] <= 0) {
      stats[25] = game.player.stats[25];
      stats[25] += game.random(5) - 1;

      if (stats[25] <= 0) {
        stats[25] = 1;
      } else if (stats[25] > 255) {
        stats[25] = 255;
      }
    }

    templateId = (short) template;

    // Columns 12 and 13 give the frame delay and move step; copies go into slots 31 and 32, so
    // status effects that halve them can be undone.
    state[74] = (byte) DataUtil.lookup(game.data.unitTable, template, 11, 0, null, false);

    state[75] = (byte) DataUtil.lookup(game.data.unitTable, template, 12, 0, null, false);
    state[31] = state[75];
    state[22] = (byte) DataUtil.lookup(game.data.unitTable, template, 13, 0, null, false);
    state[32] = state[22];
    state[30] = 0;

    if (state[13] == 1) {
      // The player reads eight equipment ids; table bytes are signed, so adding 256 brings -1 back
      // to 255.
      for (int i = 0; i < 8; i++) {
        stats[i + 15] = (short) DataUtil.lookup(game.data.unitTable, template, i + 14, 0, null, false);
        if (stats[i + 15] < 0) {
          stats[i + 15] += 256;
        }
      }
    } else {
      // Other categories read four triples from columns 14 + 3i to 16 + 3i into state[50+i],
      // stats[16+i] (unsigned) and state[15+i].
      state[49] = 5;
      state[14] = 50;
      stats[15] = (short) DataUtil.lookup(game.data.unitTable, template, 3, 0, null, false);

      for (int i = 0; i < 4; i++) {
        byte slotA = (byte) DataUtil.lookup(game.data.unitTable, template, 14 + i * 3, 0, null, false);
        short slotValue = (byte) DataUtil.lookup(game.data.unitTable, template, 15 + i * 3, 0, null, false);

        if (slotValue < 0) {
          slotValue += 256;
        }

        byte slotB = (byte) DataUtil.lookup(game.data.unitTable, template, 16 + i * 3, 0, null, false);

        state[i + 50] = slotA;
        state[i + 15] = slotB;
        stats[i + 16] = slotValue;
      }
    }

    // four decimal digits packed into one value
    short digits = (short) DataUtil.lookup(game.data.unitTable, template, 1, 0, null, false);
    // Splits a value such as 1203 into 1, 2, 0, 3 in slots 23 to 26, most significant digit first.
    int divisor = 1000;

    for (int i = 0; i < 4; i++) {
      state[i + 23] = (byte) (digits / divisor);
      digits -= state[i + 23] * divisor;
      divisor /= 10;
    }

    state[39] = state[24];

    String[] text = { "" };

    DataUtil.lookup(game.data.unitTable, template, 28, 0, text, false);

    // Column 28 holds five '%' sections: rule ids, then four value lists, each separated by '/'.
    // Each rule row takes field 0 and fields 1 to 13 from the rule table, with the four values in
    // slots 1 to 4. Every list must have at least as many entries as there are ids.
    if (!text[0].equals("")) {
      text = DataUtil.splitString(text[0], '%');

      String[] attrIds = DataUtil.splitString(text[0], '/');
      String[] values1 = DataUtil.splitString(text[1], '/');
      String[] values2 = DataUtil.splitString(text[2], '/');
      String[] values3 = DataUtil.splitString(text[3], '/');
      String[] values4 = DataUtil.splitString(text[4], '/');
      String[] row = { "" };

      rules = new byte[attrIds.length][18];

      for (int i = 0; i < attrIds.length; i++) {
        DataUtil.lookup(game.data.ruleTable, Integer.parseInt(attrIds[i]), 0, 0, row, false);
        row = DataUtil.splitString(row[0], '%');

        rules[i][0] = (byte) Integer.parseInt(row[0]);
        rules[i][1] = (byte) Integer.parseInt(values1[i]);
        rules[i][2] = (byte) Integer.parseInt(values2[i]);
        rules[i][3] = (byte) Integer.parseInt(values3[i]);
        rules[i][4] = (byte) Integer.parseInt(values4[i]);
        rules[i][5] = (byte) Integer.parseInt(row[1]);
        rules[i][6] = (byte) Integer.parseInt(row[2]);
        rules[i][7] = (byte) Integer.parseInt(row[3]);
        rules[i][8] = (byte) Integer.parseInt(row[4]);
        rules[i][9] = (byte) Integer.parseInt(row[5]);
        rules[i][10] = (byte) Integer.parseInt(row[6]);
        rules[i][11] = (byte) Integer.parseInt(row[7]);
        rules[i][12] = (byte) Integer.parseInt(row[8]);
        rules[i][13] = (byte) Integer.parseInt(row[9]);
        rules[i][14] = (byte) Integer.parseInt(row[10]);
        rules[i][15] = (byte) Integer.parseInt(row[11]);
        rules[i][16] = (byte) Integer.parseInt(row[12]);
        rules[i][17] = (byte) Integer.parseInt(row[13]);
      }
    }

    text[0] = "";

    DataUtil.lookup(game.data.unitTable, template, 29, 0, text, false);

    // Column 29 holds skill ids and matching levels separated by '%'. Each listed id fills that
    // skill's row, and both charge slots start equal.
    if (!text[0].equals("")) {
      String[] parts = DataUtil.splitString(text[0], '%');

      String[] skillIds = DataUtil.splitString(parts[0], '/');
      String[] skillLevels = DataUtil.splitString(parts[1], '/');

      for (int i = 0; i < skillIds.length; i++) {
        byte skillId = (byte) Integer.parseInt(skillIds[i]);

        skills[skillId][0] = ActionPlanner.isAirTile(skillId);
        skills[skillId][1] = (byte) Integer.parseInt(skillLevels[i]);
        skills[skillId][3] = (byte) DataUtil.lookup(game.data.skillTable, skillId, 1, 0, null, false);

        byte charges = (byte) DataUtil.lookup(game.data.skillTable, skillId, 4, 0, null, false);

        skills[skillId][2] = charges;
        skills[skillId][4] = charges;
      }
    }

    // Column 2 goes to maximum health, and columns 3 to 6 go to stats[6] through stats[9].
    for (int i = 0; i < 5; i++) {
      if (i == 0) {
        health[1] = DataUtil.lookup(game.data.unitTable, template, i + 2, 0, null, false);
      } else {
        stats[i + 5] = (short) DataUtil.lookup(game.data.unitTable, template, i + 2, 0, null, false);
      }
    }

    stats[24] = (short) DataUtil.lookup(game.data.unitTable, template, 7, 0, null, false);
    stats[10] = (short) DataUtil.lookup(game.data.unitTable, template, 8, 0, null, false);
    stats[12] = (short) DataUtil.lookup(game.data.unitTable, template, 10, 0, null, false);

    // For the player, each equipment row mirrors an equipped id with fixed defaults plus item
    // columns 1 and 14; the item table is indexed by id minus 1.
    if (state[13] == 1) {
      for (int i = 0; i < game.player.equipment.length; i++) {
        game.player.equipment[i][0] = game.player.stats[i + 15];
        game.player.equipment[i][1] = 0;
        game.player.equipment[i][2] = 1;
        game.player.equipment[i][3] = (short) DataUtil.lookup(game.data.itemTable,
            game.player.stats[i + 15] - 1, 1, 0, null, false);
        game.player.equipment[i][4] = 0;
        game.player.equipment[i][5] = 0;
        game.player.equipment[i][6] = 0;
        game.player.equipment[i][7] = 0;
        game.player.equipment[i][8] = 0;
        game.player.equipment[i][9] = 0;
        game.player.equipment[i][10] = (short) DataUtil.lookup(game.data.itemTable,
            game.player.stats[i + 15] - 1, 14, 0, null, false);
      }

      // Each equipped item adds its armor (column 7) and attack (column 6). Bit j of the mask in
      // column 2 then takes the next unread column from 3 onward and adds it to stats[5+j], and
      // bit 0 also raises maximum health. For example, mask 5 adds column 3 to stats[5] and
      // health, and column 4 to stats[7].
      for (int i = 0; i < 8; i++) {
        if (stats[i + 15] != 0) {
          short statMask = (short) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1, 2, 0, null,
              false);
          short armor = (short) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1, 7, 0, null,
              false);

          stats[12] += armor;

          short attack = (short) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1, 6, 0, null,
              false);

          stats[23] += attack;

          byte column = 0;

          if (statMask > 0) {
            for (int j = 0; j < 5; j++) {
              if (((statMask >> j) & 1) == 1) {
                short bonus = (short) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1, column + 3,
                    0, null, false);

                stats[j + 5] += bonus;

                if (j == 0) {
                  health[1] += bonus;
                }

                column++;
              }
            }
          }

          short effectMask;

          // The effect mask in column 8 works the same way: each set bit j adds the next column
          // from 9 onward to buffTimers[j].
          if ((effectMask = (short) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1, 8, 0, null,
              false)) > 0) {
            byte effectColumn = 0;

            for (int j = 0; j < 8; j++) {
              if (((effectMask >> j) & 1) == 1) {
                short bonus = (short) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1,
                    effectColumn + 9, 0, null, false);

                buffTimers[j] += bonus;

                effectColumn++;
              }
            }
          }
        }
      }

      // item set bonuses, up to four distinct sets
      byte set1 = 0, set2 = 0, set3 = 0, set4 = 0;

      // Each distinct set id is handled once, when first seen. Items of that set are counted
      // against the requirement in column 16 of the current item. If there are enough, every
      // matching item adds its set bonuses: mask in column 18, values from column 19 onward, added
      // to buffTimers.
      for (int i = 0; i < 8; i++) {
        byte setId = (byte) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1, 17, 0, null,
            false);
        byte required = (byte) DataUtil.lookup(game.data.itemTable, stats[i + 15] - 1, 16, 0, null,
            false);

        if (setId > 0 && set1 != setId && set2 != setId && set3 != setId && set4 != setId) {
          if (set1 == 0) {
            set1 = setId;
          } else if (set2 == 0) {
            set2 = setId;
          } else if (set3 == 0) {
            set3 = setId;
          } else if (set4 == 0) {
            set4 = setId;
          }

          byte count = 0;

          for (int j = 0; j < 8; j++) {
            if (DataUtil.lookup(game.data.itemTable, stats[j + 15] - 1, 17, 0, null,
                false) == setId) {
              count++;
            }
          }

          if (count >= required) {
            for (int j = 0; j < 8; j++) {
              short setMask;

              if (DataUtil.lookup(game.data.itemTable, stats[j + 15] - 1, 17, 0, null,
                  false) == setId
                  && (setMask = (short) DataUtil.lookup(game.data.itemTable, stats[j + 15] - 1, 18, 0,
                      null, false)) > 0) {
                byte column = 0;

                for (int m = 0; m < 8; m++) {
                  if (((setMask >> m) & 1) == 1) {
                    short bonus = (short) DataUtil.lookup(game.data.itemTable, stats[j + 15] - 1,
                        column + 19, 0, null, false);

                    buffTimers[m] += bonus;

                    column++;
                  }
                }
              }
            }
          }
        }
      }
    } else {
      // Only non-player units take the maximum damage from the template; the player's comes from
      // attackTargets.
      stats[11] = (short) DataUtil.lookup(game.data.unitTable, template, 9, 0, null, false);
    }

    stats[14] = (short) DataUtil.lookup(game.data.unitTable, template, 26, 0, null, false);
    critChance = (byte) DataUtil.lookup(game.data.unitTable, template, 27, 0, null, false);
    // The unit starts with full health and a full stats[4] pool, whatever the earlier sums were.
    health[0] = health[1];
    stats[4] = stats[6];
  }

  final void setup(int x, int y, short[][] newFrames, int flags, int scriptId, int sprite) {
    // Places the unit on tile (x, y) and records it as the start tile too; the pixel position goes
    // into stats[0] and stats[1].
    state[0] = state[2] = (byte) x;
    state[1] = state[3] = (byte) y;

    if (state.length > 14) {
      // Slots 27 and 28 hold a move target tile, and -1 means there is none.
      state[27] = -1;
      state[28] = -1;
      isExtended = true;
    } else {
      isExtended = false;
    }

    inView = false;

    game.toPixel(state[2], state[3], stats);

    state[8] = (byte) scriptId;
    state[7] = -1;
    spriteIndex = -1;

    if (newFrames != null) {
      animInfo = flags;
      frames = newFrames;
      spriteIndex = sprite;

      // Reading the first frame with result type 2 loads the bounds, and the frame's drawn box
      // gives the width and height used by the health bar and overlays.
      loadFrame(0, 0, 2);

      short[] box = new short[4];

      game.data.frameBounds(x, y, frames[0][0], box, -1);

      width = (short) (box[2] - box[0]);
      height = (short) (box[3] - box[1]);
    }

    // A zero countdown keeps update from calling reset.
    stats[2] = 0;
    finished = false;
    readyToAct = false;
    selected = false;
  }

  final int getDepth(int type) {
    // Types below 2 sort by pixel y. Otherwise the key is row * 100 + 100 - column, so tile (3, 5)
    // gives 597: later rows sort higher, and within a row the left side sorts higher.
    return type < 2 ? stats[1] : state[1] * 100 + 100 - state[0];
  }

  final boolean checkInView(short[] clipRect) {
    boolean visible;

    // Spriteless units are tested by tile against viewRect[2..5] with a one-tile margin. Sprite
    // units test the bounds of their current frame at screen position against clipRect.
    if ((visible = state[7] >= 0 || frames == null)) {
      if (frames == null) {
        visible = (state[0] >= game.viewRect[2] - 1 && state[0] < game.viewRect[4] + 1)
            && (state[1] >= game.viewRect[3] - 1 && state[1] < game.viewRect[5] + 1);
      } else {
        short[] rect = new short[4];
        int drawX = stats[0] + game.viewRect[6];
        int drawY = stats[1] + game.viewRect[7];
        short[] frame = frames[state[7]];
        int frameIndex = Math.min(state[6], frame.length - 1);

        game.data.frameBounds(drawX, drawY, frame[frameIndex], rect, -1);

        visible = DataUtil.intersects(clipRect, rect);
      }
    }

    // Any change in visibility sets bit value 2 in the game's dirty flags.
    if (inView != visible) {
      game.dirtyFlags |= 2;
      inView = visible;
    }

    return visible;
  }

  final void drawSprite(Graphics g, short[] clipRect) {
    int drawX, drawY;

    // The companion is hidden while the player has it switched off or is hidden.
    if (this == game.companion && (!game.player.companionVisible || game.player.hidden)) {
      return;
    }

    if (state[7] < 0) {
      return;
    }

    drawX = stats[0] + game.viewRect[6];
    drawY = stats[1] + game.viewRect[7];

    game.data.drawAnimation(g, frames[state[7]], drawX, drawY,
        Math.min(state[6], frames[state[7]].length - 1), -1, clipRect);

    if (state.length > 14) {
      int slotIndex;

      // The red fill scales with health; for example, width 21 at 50 of 100 health fills (20 * 50)
      // / 100 = 10 pixels.
      if (state[25] == 2 && healthBarTimer > 0) {
        g.setColor(0);
        g.drawRect(drawX - width / 2, drawY - height, width, 4);

        g.setColor(16711680);
        g.fillRect(drawX - width / 2 + 1, drawY - height + 1,
            (width - 1) * health[0] / health[1], 3);
      }

      // Effect counters such as state[47] count down, so drawing frame length minus remaining
      // plays the effect forward.
      if (state[47] > 0) {
        game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[0][1]][1], drawX, drawY,
            game.data.animations[game.effectAnimIds[0][1]][1].length - state[47], -1, clipRect);
      }

      // Status auras are found by scanning the effect list for sprite kinds 54, 60 and 61. When no
      // kind matches, slot 0 is used. The frame comes from the global tick.
      if (buffTimers != null && buffTimers[9] > 0) {
        slotIndex = 0;

        for (int i = 0; i < game.effectAnimIds[1].length; i++) {
          short spriteId = game.effectAnimIds[1][i];

          if (((game.data.spriteFlags[spriteId] >> 4) & 63) == 54) {
            slotIndex = i;

            break;
          }
        }

        game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[1][slotIndex]][0], drawX,
            drawY - height, game.stats[0], -1, clipRect);
      }

      if (buffTimers != null && buffTimers[11] > 0) {
        slotIndex = 0;

        for (int i = 0; i < game.effectAnimIds[1].length; i++) {
          short spriteId = game.effectAnimIds[1][i];

          if (((game.data.spriteFlags[spriteId] >> 4) & 63) == 60) {
            slotIndex = i;

            break;
          }
        }

        game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[1][slotIndex]][0], drawX,
            drawY, game.stats[0], -1, clipRect);
      }

      if (buffTimers != null && buffTimers[13] > 0) {
        slotIndex = 0;

        for (int i = 0; i < game.effectAnimIds[1].length; i++) {
          short spriteId = game.effectAnimIds[1][i];

          if (((game.data.spriteFlags[spriteId] >> 4) & 63) == 61) {
            slotIndex = i;

            break;
          }
        }

        // While in action 11 or 12, the kind-61 aura is raised by 50 pixels.
        if (state[10] == 11 || state[10] == 12) {
          game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[1][slotIndex]][0], drawX,
              drawY - 50, game.stats[0], -1, clipRect);
        } else {
          game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[1][slotIndex]][0], drawX,
              drawY, game.stats[0], -1, clipRect);
        }
      }

      if (state[48] > 0) {
        game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[0][1]][2], drawX, drawY,
            game.data.animations[game.effectAnimIds[0][1]][2].length - state[48], -1, clipRect);
      }
    }
  }

  final void drawHitEffects(Graphics g, short[] clipRect) {
    int drawX, drawY;

    if (state[7] < 0) {
      return;
    }

    drawX = stats[0] + game.viewRect[6];
    drawY = stats[1] + game.viewRect[7];

    if (state.length > 14) {
      if (state[43] > 0) {
        int effectIndex = 0;
        byte animIndex = 0;

        // state[45] selects the hit effect: 0 uses effect 0 with the random variant row, 4 uses
        // effect 1, row 0 (critical), and 5 uses effect 1, row 1.
        if (state[45] == 0) {
          animIndex = variant;
        } else if (state[45] == 4) {
          effectIndex = 1;
          animIndex = 0;
        } else if (state[45] == 5) {
          effectIndex = 1;
          animIndex = 1;
        }

        game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[0][effectIndex]][animIndex],
            drawX, drawY - 5,
            game.data.animations[game.effectAnimIds[0][effectIndex]][animIndex].length - state[43], -1,
            clipRect);

        // On the first frame of a critical effect on any unit other than the player, the player's
        // flash timer starts at 10.
        if (effectIndex == 1 && this != game.player
            && state[43] == game.data.animations[game.effectAnimIds[0][1]][0].length) {
          game.player.critFlashTimer = 10;
        }
      }

      if (damageTexts != null) {
        for (int i = 0; i < damageTexts.size(); i++) {
          int[] damageText = (int[]) damageTexts.elementAt(i);

          // Critical hits (multiplier over 10) draw digits from the effect sheet and others from
          // the background sheet. The frame runs forward as the lifetime counts down.
          if (damageText[2] > 10) {
            game.data.drawDigits(g, game.data.effectSprites, drawX, drawY - height / 2,
                ((short[]) game.data.effectSprites.elementAt(1)).length - damageText[1],
                String.valueOf(damageText[0]), clipRect);
          } else {
            game.data.drawDigits(g, game.data.bgSprites, drawX, drawY - height / 2,
                ((short[]) game.data.bgSprites.elementAt(1)).length - damageText[1],
                String.valueOf(damageText[0]), clipRect);
          }
        }
      }
    }
  }

  final void drawOverlay(Graphics g, short[] clipRect) {
    if (overlayFrames != null) {
      // Drawn above the sprite: raised by the unit's height minus half a tile.
      game.data.drawAnimation(g, overlayFrames, stats[0] + game.viewRect[6],
          stats[1] + game.viewRect[7] - height + game.tileSize[1] / 2,
          Math.min(state[6], overlayFrames.length - 1), -1, clipRect);
    }
  }

  final void drawAttackAnim(Graphics g) {
    int i;
    int effectIndex = 0;

    // Plays one frame per call from row animStep - 1 of the kind-52 effect, then clears animStep
    // after the last frame.
    if (animStep > 0) {
      for (i = 0; i < game.effectAnimIds[1].length; i++) {
        short spriteId = game.effectAnimIds[1][i];

        if (((game.data.spriteFlags[spriteId] >> 4) & 63) == 52) {
          effectIndex = i;

          break;
        }
      }

      game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[1][effectIndex]][animStep - 1],
          stats[0] + game.viewRect[6], stats[1] + game.viewRect[7] - height, animFrame, -1, null);

      animFrame++;

      if (animFrame > game.data.animations[game.effectAnimIds[1][effectIndex]][animStep - 1].length - 1) {
        animFrame = 0;
        animStep = 0;
      }
    }
  }

  /**
   * Called by update for player-category units each frame; does nothing here.
   */
  void onStateChanged(int key, boolean animated) {
  }

  /**
   * Answers false here, so actions 11 and 29 never end early in update.
   */
  boolean canPerform(int kind, byte action) {
    return false;
  }

  void finish() {
    // A scripted unit queues an Effect in mode 2 at its current script stage before going idle.
    if (state[8] > 0) {
      Effect effect = new Effect(state[8], 2,
          game.getFlag(-1, state[8], 0, false), this, true);

      game.effects.addElement(effect);
      game.data.nextAction = 4;
      game.getStat(0, 18, true);
    }

    setAction(state[9], state[11], 0);
    // setAction sets an idle animation, so it is cleared afterwards to hide the unit.
    state[7] = -1;
  }

  final void readState(DataInputStream reader) throws IOException {
    // Must read in exactly the order writeState writes. allocate runs first so state has the right
    // length (14 or 76) before its raw bytes are read; the arrays read afterwards replace the ones
    // it made.
    isExtended = reader.readBoolean();
    allocate(isExtended);
    health = (int[]) DataUtil.readArray(reader, 0, 1);
    stats = (short[]) DataUtil.readArray(reader, 0, 2);
    overlayFrames = (short[]) DataUtil.readArray(reader, 0, 2);
    reader.read(state);
    hitBoxes = (short[]) DataUtil.readArray(reader, 0, 2);
    reader.read(bounds);
    height = reader.readShort();
    width = reader.readShort();
    spriteIndex = reader.readInt();
    animInfo = reader.readInt();

    if (state.length > 14) {
      templateId = reader.readShort();
      buffTimers = (short[]) DataUtil.readArray(reader, 0, 2);

      int numSkills = reader.readInt();

      skills = new byte[numSkills][6];

      for (int i = 0; i < numSkills; i++) {
        reader.read(skills[i]);
      }

      byte numAttrRows;

      // A count of 0 leaves rules as allocated, matching writeState, which writes 0 when there are
      // no rules.
      if ((numAttrRows = reader.readByte()) != 0) {
        rules = new byte[numAttrRows][];

        for (int i = 0; i < numAttrRows; i++) {
          byte rowLength = reader.readByte();

          rules[i] = new byte[rowLength];
          reader.read(rules[i]);
        }
      }

      critChance = reader.readByte();
      skillTimer = reader.readShort();
      rageTimer = reader.readShort();
      freezeTimer = reader.readShort();
    }
  }

  final void writeState(DataOutputStream writer) throws IOException {
    // The extended flag comes first, so readState can size the arrays before reading them.
    writer.writeBoolean(isExtended);
    DataUtil.writeArray(writer, health, 1);
    DataUtil.writeArray(writer, stats, 2);
    DataUtil.writeArray(writer, overlayFrames, 2);
    writer.write(state);
    DataUtil.writeArray(writer, hitBoxes, 2);
    writer.write(bounds);
    writer.writeShort(height);
    writer.writeShort(width);
    writer.writeInt(spriteIndex);
    writer.writeInt(animInfo);

    // Only extended units write the template, buffs, skills, rules and timers; readState checks
    // the same condition.
    if (state.length > 14) {
      writer.writeShort(templateId);
      DataUtil.writeArray(writer, buffTimers, 2);
      writer.writeInt(skills.length);

      for (int i = 0; i < skills.length; i++) {
        writer.write(skills[i]);
      }

      if (rules != null) {
        writer.writeByte(rules.length);

        for (int i = 0; i < rules.length; i++) {
          writer.writeByte(rules[i].length);
          writer.write(rules[i]);
        }
      } else {
        writer.writeByte(0);
      }

      writer.writeByte(critChance);
      writer.writeShort(skillTimer);
      writer.writeShort(rageTimer);
      writer.writeShort(freezeTimer);
    }
  }

  final void measure(byte[] dirData, int targetX, int targetY) {
    // Multiplies the offset to the target by 10 before converting to a tile, so a target only a
    // few pixels away still gives a clear tile difference.
    int farX = (targetX - stats[0]) * 10 + stats[0];
    int farY = (targetY - stats[1]) * 10 + stats[1];
    short[] pos;

    pos = game.convertPosition(farX, farY, null, true);

    int dx = pos[0] - state[0];
    int dy = pos[1] - state[1];

    // The larger axis sets the primary direction in dirData[0]: 0 for +y, 1 for +x, 2 for -y, 3
    // for -x. Slots 1 and 2 hold the perpendicular choices, 3 the reverse, and 4 the facing used
    // for animation. For example, dx = 3 and dy = -5 give 2 and reverse 0, with 1 then 3 as the
    // sideways options.
    if (Math.abs(dy) > Math.abs(dx)) {
      if (dy > 0) {
        dirData[0] = 0;
        dirData[4] = 0;
        dirData[3] = 2;
      } else {
        dirData[0] = 2;
        dirData[4] = 2;
        dirData[3] = 0;
      }

      if (dx > 0) {
        dirData[1] = 1;
        dirData[2] = 3;

        // Template digit state[23] can change the facing: with value 3, vertical movement faces
        // sideways, so dx > 0 while moving in -y faces 1.
        if (state[23] != 2) {
          if (state[23] == 3 && dirData[0] == 2) {
            dirData[4] = 1;

            return;
          }
        }
      } else {
        dirData[1] = 3;
        dirData[2] = 1;

        if (state[23] == 2) {
          if (dirData[0] == 0) {
            return;
          }
        } else if (state[23] == 3 && dirData[0] == 0) {
          dirData[4] = 3;

          return;
        }
      }
    } else {
      if (dx > 0) {
        dirData[0] = 1;
        dirData[4] = 1;
        dirData[3] = 3;
      } else {
        dirData[0] = 3;
        dirData[4] = 3;
        dirData[3] = 1;
      }

      if (dy > 0) {
        dirData[1] = 0;
        dirData[2] = 2;
      } else {
        dirData[1] = 2;
        dirData[2] = 0;
      }
    }
  }

  private int team() {
    // Kinds 2 to 44 form team 1; the player (kind 1), objects and inactive kinds all count as team
    // 0.
    int kind;

    if ((kind = (animInfo >> 4) & 0x3F) > 1 && kind < 45) {
      return 1;
    }

    return 0;
  }

  private void pickOffsets(int count) {
    byte[][] rawOffsets = new byte[3][2];
    int index = 0;

    // three distinct non-zero offsets in the range -3..2
    while (index < 3) {
      rawOffsets[index][0] = (byte) (game.random(6) - 3);
      rawOffsets[index][1] = (byte) (game.random(6) - 3);

      // Each draw is kept only if it is non-zero and differs from the draws kept so far; otherwise
      // the loop tries again at the same index.
      if (index == 0) {
        if (rawOffsets[index][0] == 0 && rawOffsets[index][1] == 0) {
        } else {
          index++;
        }
      } else if (index == 1) {
        if ((rawOffsets[index][0] == 0 && rawOffsets[index][1] == 0)
            || (rawOffsets[index][0] == rawOffsets[0][0] && rawOffsets[index][1] == rawOffsets[0][1])) {
        } else {
          index++;
        }
      } else if (index == 2) {
        if ((rawOffsets[index][0] == 0 && rawOffsets[index][1] == 0)
            || (rawOffsets[index][0] == rawOffsets[0][0] && rawOffsets[index][1] == rawOffsets[0][1])
            || (rawOffsets[index][0] == rawOffsets[1][0] && rawOffsets[index][1] == rawOffsets[1][1])) {
        } else {
          index++;
        }
      }
    }

    // Pixel position divided by 16 gives the base tile that the three offsets are added to.
    for (int i = 0; i < 3; i++) {
      offsets[i][0] = (byte) (stats[0] / 16 + rawOffsets[i][0]);
      offsets[i][1] = (byte) (stats[1] / 16 + rawOffsets[i][1]);
    }
  }

  final boolean hasTrigger(int triggerType) {
    // Sprite units with kind 0 or below never trigger scripts.
    if (((animInfo >> 4) & 0x3F) <= 0 && frames != null) {
      return false;
    }

    if (state[8] > 0) {
      int[] triggers = game.scripts[state[8]];
      // Script stages of 16 or more disable triggers. Each word holds the trigger type in its top
      // 4 bits and a required stage in the next 4, where 0 matches any stage. For example,
      // 0x41000000 matches type 4 only at stage 1. Only types 1, 4 and 7 can be found.
      byte stage = game.getFlag(-1, state[8], 0, false);

      if (triggers != null && stage < 16) {
        boolean found = false;

        for (int i = 0; i < triggers.length; i++) {
          int requiredStage;

          if ((triggers[i] >> 28 & 0xF) == triggerType
              && ((requiredStage = triggers[i] >> 24 & 0xF) == 0 || requiredStage == stage)
              && (triggerType == 4 || triggerType == 7 || triggerType == 1)) {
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

  final boolean runScript(int resource) {
    if (((animInfo >> 4) & 0x3F) <= 0 && frames != null) {
      return false;
    }

    if (state[8] > 0) {
      // Runs the script at once in mode 1. If it stopped before its last entry, the effect is
      // queued so it can continue, and nextAction 4 is set.
      Effect effect = new Effect(state[8], 1, game.getFlag(-1, state[8], 0, false), this);
      boolean started = game.eventRunner.run(effect);

      if (game.scripts[state[8]] != null
          && effect.counter != game.scripts[state[8]].length) {
        game.effects.addElement(effect);
        game.data.nextAction = 4;
        game.getStat(0, 18, true);
      }

      return started;
    }

    return false;
  }

  final boolean update(int key) {
    // Step one advances the animation and its timers; step two runs the logic for the current
    // action; step three handles the player hook and the reset countdown.
    int kind = (animInfo >> 4) & 0x3F;
    boolean animated = false;
    boolean cycleDone = false;

    if (state[7] >= 0 && frames != null) {
      // Wrapping at 126 keeps the counter inside a byte.
      tick++;
      tick %= 126;

      int delay = animInfo & 0xF;

      // Except for kind 50, the delay comes from state[75] times the frame's speed factor; 3 and 2
      // give 6, so a frame advances every sixth tick. Any delay below 2 advances every call.
      if (kind != 50) {
        if (state[43] > 0) {
          state[43]--;

          // A critical effect shakes the screen for 3 frames on its first countdown step.
          if (state[45] == 4
              && state[43] == game.data.animations[game.effectAnimIds[0][1]][0].length - 1) {
            game.renderer.shakeTimer = 3;
            game.renderer.shakeFlags = 0;
          }
        }

        if (state[47] > 0) {
          state[47]--;
        }

        if (state[48] > 0) {
          state[48]--;
        }

        if (healthBarTimer > 0) {
          healthBarTimer--;

          if (healthBarTimer == 0 && state[25] == 3) {
            game.player.bossBarShown = false;
          }
        }

        // Status 13 drains 2 percent of maximum health every 60 global ticks. For example, 500
        // maximum loses 10, and reaching zero starts the death action.
        if (game.stats[0] % 60 == 0 && buffTimers[13] > 0) {
          health[0] -= 2 * health[1] / 100;

          if (health[0] <= 0) {
            health[0] = 0;
            state[46] = 7;
            gameOver = true;

            setAction(state[9], state[11], 5);
          }
        }

        // Timed statuses count down on even global ticks, so a value of 20 lasts about 40 ticks.
        // Status 8 halves the frame delay and status 10 halves the move step; both are restored
        // from slots 31 and 32 when they expire.
        if (game.stats[0] % 2 == 0) {
          for (int i = 0; i < 6; i++) {
            if (buffTimers[i + 8] > 0) {
              if (i == 0) {
                state[75] = (byte) (state[31] / 2);
                state[22] = state[32];
              } else if (i == 2) {
                state[22] = (byte) (state[32] / 2);
              }

              buffTimers[i + 8]--;

              if (buffTimers[i + 8] <= 0 && (i == 0 || i == 2)) {
                state[75] = state[31];
                state[22] = state[32];
              }
            }
          }

          if (skillTimer > 0) {
            skillTimer--;

            if (skillTimer <= 0) {
              skillTimer = 0;
            }
          }

          if (rageTimer > 0) {
            rageTimer--;

            if (rageTimer <= 0) {
              rageTimer = 0;
            }
          }

          if (freezeTimer > 0) {
            freezeTimer--;

            if (freezeTimer <= 0) {
              freezeTimer = 0;
            }
          }

          if (buffed && upkeepTimer > 0 && buffTimeLeft > 0) {
            upkeepTimer--;
            buffTimeLeft--;

            if (buffTimeLeft <= 0) {
              upkeepTimer = 0;
              buffTimeLeft = 0;
              buffed = false;
            }

            if (upkeepTimer <= 0 && buffTimeLeft > 0) {
              if (stats[4] >= DataUtil.lookup(game.data.skillTable, 0, 3, 0, null, false)) {
                upkeepTimer = 50;
                stats[4] -= DataUtil.lookup(game.data.skillTable, 0, 3, 0, null, false);
              } else {
                upkeepTimer = 0;
                buffTimeLeft = 0;
                buffed = false;
              }
            }
          }
        }

        // Damage numbers expire as their lifetime reaches zero; removeElementAt(i--) keeps the
        // loop from skipping the next entry.
        if (damageTexts != null && damageTexts.size() != 0) {
          for (int i = 0; i < damageTexts.size(); i++) {
            int[] damageText = (int[]) damageTexts.elementAt(i);

            if (damageText[1] > 0) {
              damageText[1]--;

              if (damageText[1] <= 0) {
                damageTexts.removeElementAt(i--);
              }
            }
          }
        }

        delay = state[75] * speedFactor;
      }

      if (delay < 2 || tick % delay == 0) {
        tick = 0;

        // The cycle length is the longer of the sprite and overlay animations.
        int length = frames[state[7]].length;

        if (overlayFrames != null && length < overlayFrames.length) {
          length = overlayFrames.length;
        }

        if (state[6] + 1 < length) {
          // Hit-stop: stopTimer sits at 0, so this advance drops it below zero, clears stopped and
          // resets it. Hit checks are therefore skipped only until the next frame advance.
          if (stopTimer >= 0) {
            stopTimer--;

            if (stopTimer < 0) {
              stopTimer = 0;
              stopped = false;
            }
          }

          if (!stopped) {
            state[6]++;
          }
        } else if (!game.inputLocked) {
          state[6] = 0;
          cycleDone = true;
        } else {
          finished = true;
        }

        // Loading with result type 0 refreshes speedFactor for the new frame; frames past the
        // sprite's end (from a longer overlay) are skipped.
        if (state[6] < frames[state[7]].length) {
          loadFrame(state[7], state[6], 0);
        }

        game.dirtyFlags |= 1;
        animated = true;
      }
    }

    switch (state[10]) {
      case 0:
        if (state[4] > 0) {
          state[4]--;
        }

        if (cycleDone) {
          if (kind > 1) {
            effectSystem.dispatch(this, 0, 0, kind);
          }

          finished = true;
        }

        break;

      case 1: {
        // Walking follows the path queue first: a waypoint within state[22] pixels is dropped,
        // otherwise the unit turns toward it, using the frameOffset animations when chasing. An
        // emptied path sends the player to idle, or to action 12 after a chase.
        if (frames != null) {
          byte flags = 0;
          byte[] dirs = new byte[5];
          short[] pixel = new short[2];
          boolean blocked = false;

          if (path != null && path.size() > 0) {
            short[] waypoint = (short[]) path.firstElement();

            game.toPixel(waypoint[0], waypoint[1], pixel);

            if (Math.abs(stats[0] - pixel[0]) <= state[22]
                && Math.abs(stats[1] - pixel[1]) <= state[22]) {
              path.removeElement(waypoint);
            } else {
              measure(dirs, pixel[0], pixel[1]);

              state[9] = dirs[0];

              if (chasing) {
                state[7] = (byte) (dirs[4] + frameOffset);
              } else {
                state[7] = (byte) (dirs[4] + 4);
              }

              state[11] = (byte) (state[7] % 4);

              game.eventRunner.track(this);
            }

            if (path.size() == 0) {
              if (kind == 1) {
                if (chasing) {
                  chasing = false;

                  setAction(state[9], state[11], 12);
                } else {
                  setAction(state[9] % 4, state[11], 0);
                }
              }

              flags = 1;
              state[40] = 0;
            }
          } else if (kind > 1) {
            // Units other than the player without a path head for tile state[27], state[28].
            // Without one, they stop and report through dispatch; on arrival, the target is
            // cleared and flag 1 is reported.
            if (state[27] == -1 || state[28] == -1) {
              setAction(state[9] % 4, state[11], 0);
              effectSystem.dispatch(this, 1, 1, kind);
              game.dirtyFlags |= 2;

              return false;
            }

            game.toPixel(state[27], state[28], pixel);

            if (Math.abs(stats[0] - pixel[0]) <= state[22]
                && Math.abs(stats[1] - pixel[1]) <= state[22]) {
              if (kind > 1) {
                state[27] = -1;
                state[28] = -1;
                flags = 1;
                state[40] = 0;
              }
            } else {
              measure(dirs, pixel[0], pixel[1]);
              state[9] = dirs[0];
              state[7] = (byte) (dirs[4] + 4);
              state[11] = (byte) (state[7] % 4);

              game.eventRunner.track(this);
            }
          }

          short[] next = game.stepPosition(stats[0], stats[1], state[22], state[9]);
          short nextX = next[0];
          short nextY = next[1];
          Unit other;

          // For the player, a spriteless blocker stops the move at once, and a blocker with
          // trigger 4 queues its script. For other units, a sprite blocker adds flag 2 and is
          // reported. Spriteless blockers are then ignored, so the step still happens.
          if ((other = game.findBlocker(nextX, nextY, this, true, null, 3)) != null && other != this) {
            if (kind == 1) {
              if (other.frames == null) {
                return true;
              }

              if (other.hasTrigger(4)) {
                Effect effect = new Effect(other.state[8], 4,
                    game.getFlag(-1, other.state[8], 0, false), other);

                game.effects.addElement(effect);
                game.data.nextAction = 4;
                game.getStat(0, 18, true);

                return true;
              }
            } else if (other.frames != null) {
              flags |= 2;
              blocked = true;
              effectSystem.dispatch(this, 1, flags, kind);
            }

            if (other.frames == null) {
              other = null;
            }
          } else if (other != null) {
            if (kind > 1) {
              flags |= 2;
              blocked = true;

              effectSystem.dispatch(this, 1, flags, kind);
            } else if (game.player.facingDir >= 0) {
              moveBy(state[22] / 2, game.player.facingDir);

              game.player.facingDir = -1;
            }
          }

          // Commits the step and updates the tile from the new pixel position.
          if (other == null) {
            stats[0] = nextX;
            stats[1] = nextY;

            short[] tile = game.convertPosition(stats[0], stats[1], null, true);

            state[0] = (byte) tile[0];
            state[1] = (byte) tile[1];
            game.dirtyFlags |= 2;
          }

          if (kind > 1) {
            if (readyToAct && game.inBattle) {
              game.renderer.moveTowardTarget(this);
            }

            // Units other than the player report movement on even frames, unless a blocked report
            // was already sent this call.
            if (state[6] % 2 == 0 && !blocked) {
              effectSystem.dispatch(this, 1, flags, kind);
            }
          }
        }

        break;
      }

      case 2:
        animated = false;

        if (cycleDone) {
          // Ending the interaction also hides the partner.
          game.player.endInteraction();

          game.player.partner.state[7] = -1;

          setAction(state[9], state[11], 0);
        }

        break;

      case 3: {
        animated = false;

        // loadFrame with result type 1 returns 2 when the frame has hit boxes, so bit 1 marks an
        // active frame. Each box is moved to world space and tested only on paced ticks and
        // outside hit-stop.
        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if (((rate = state[75] * speedFactor) < 2 || tick % rate == 0) && !stopped) {
              attackTargets(box, 3);
            }
          }
        }

        if (cycleDone) {
          if (kind > 1) {
            effectSystem.dispatch(this, 3, 0, kind);
          } else if (state[12] == 0 || game.player.comboLocked) {
            setAction(state[9], state[11], 0);
          } else {
            setAction(state[9], state[11], 3);
          }

          finished = true;
        }

        break;
      }

      case 4:
        if (cycleDone && kind > 1) {
          effectSystem.dispatch(this, 4, 0, kind);
        }

        break;

      case 5:
        animated = false;

        // When the death animation ends, the player stays on frame 4. Statuses and bars are
        // cleared and the unit is hidden through finish. Outside pending events, non-player units
        // also drop loot, grant experience from stats[14], count a kill and fire unlocks 0 to 2.
        if (cycleDone) {
          if (state[13] == 1) {
            state[6] = 4;
          }

          gameOver = false;
          buffTimers[9] = 0;
          buffTimers[11] = 0;
          buffTimers[13] = 0;
          healthBarTimer = 0;

          if (state[25] == 3) {
            game.player.bossBarShown = false;
          }

          finish();

          if (state[13] != 1 && !game.pendingEvent) {
            planner.spawnDrops(this);

            short reward = stats[14];

            game.player.gainExperience(reward, false);
            game.killCount++;

            game.unlock(0, true);
            game.unlock(1, true);
            game.unlock(2, true);
          }

          finished = true;
        }

        break;

      case 6: {
        animated = false;

        int rate;

        // On frame 2 the cast spawns the skill in state[44] with that skill's slot 3 value, then
        // goes to holding action 9 if state[42] is positive.
        if (state[6] == 2 && ((rate = state[75] * speedFactor) < 2 || tick % rate == 0)) {
          planner.spawn(stats[0], stats[1], state[9],
              skills[state[44]][3], state[44], this);
        }

        if (cycleDone) {
          if (state[42] > 0) {
            setAction(state[9], state[11], 9);
          } else {
            setAction(state[9], state[11], 0);
          }
        }

        break;
      }

      case 7:
        if (state[4] > 0) {
          state[4]--;
        }

        if (cycleDone && kind > 1) {
          effectSystem.dispatch(this, 7, 0, kind);
        }

        break;

      case 8: {
        animated = false;

        int rate;

        if (state[6] != 0 && ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) && knockback > 0) {
          // Strength 1 pushes 5 steps of 4 pixels (20 in all) and strength 2 pushes 5 steps of 8
          // (40); each step is skipped where blocked. Strength 3 pushes 16 pixels on every paced
          // frame until the cycle ends.
          switch (knockback) {
            case 1:
              for (int i = 0; i < 5; i++) {
                moveBy(4, knockbackDir);
              }

              knockback = 0;

              break;

            case 2:
              for (int i = 0; i < 5; i++) {
                moveBy(8, knockbackDir);
              }

              knockback = 0;

              break;

            case 3:
              moveBy(16, knockbackDir);

              break;

            default:
              break;
          }
        }

        if (health[0] <= 0) {
          health[0] = 0;
          state[46] = 7;
          gameOver = true;

          setAction(state[9], state[11], 5);
        }

        // After the reaction, a dead unit dies; a stunned one (status 9) idles without reporting;
        // otherwise it resumes walking if a path remains, or idles.
        if (cycleDone) {
          knockback = 0;
          knockedDown = false;

          if (health[0] <= 0) {
            health[0] = 0;
            state[46] = 7;
            gameOver = true;

            setAction(state[9], state[11], 5);
          } else if (buffTimers[9] <= 0) {
            if (path != null && path.size() > 0) {
              setAction(state[9], state[11], 1);
            } else {
              setAction(state[9], state[11], 0);
            }

            if (kind > 1) {
              effectSystem.dispatch(this, 8, 0, kind);
            }
          } else {
            setAction(state[9], state[11], 0);
          }

          finished = true;
        }

        break;
      }

      case 9:
        animated = false;

        if (cycleDone && state[42] <= 0) {
          setAction(state[9], state[11], 0);
        }

        break;

      case 11:
        animated = false;

        // A true answer from canPerform makes update return at once, skipping the player hook and
        // the reset countdown.
        if (canPerform(kind, state[10])) {
          return true;
        }

        break;

      case 12:
        animated = false;

        break;

      case 13: {
        animated = false;

        // Scripted attack: active frames lunge by state[67] pixels. Hits use state[63] as a
        // tenth-based multiplier and state[66] for side effects. At the end, if state[68] is set,
        // state[69] is spawned at the unit, or at the player when state[70] is 3.
        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          if (state[67] > 0) {
            moveBy(state[67], state[9]);
          }

          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 13);
            }
          }
        }

        if (cycleDone) {
          if (state[68] > 0) {
            planner.spawn(state[70] == 3 ? game.player.stats[0] : stats[0],
                state[70] == 3 ? game.player.stats[1] : stats[1], state[9],
                state[69], 39, this);
          }

          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 14: {
        animated = false;

        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 14);
            }
          }
        }

        if (cycleDone) {
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 17: {
        animated = false;

        int rate;

        // Only skill level 2 hits directly. On frame 4, level 0 spawns one projectile and level 1
        // spawns three.
        if (state[6] != 0 && game.skillLevel == 2 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 17);
            }
          }
        }

        if (state[6] == 4 && game.skillLevel == 0) {
          state[44] = 14;

          if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
            planner.spawn(stats[0], stats[1], state[9], 12, 14, this);
          }
        } else if (state[6] == 4 && game.skillLevel == 1) {
          state[44] = 14;

          if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
            planner.spawn(stats[0], stats[1], state[9], 12, 15, this);
            planner.spawn(stats[0], stats[1], state[9], 12, 16, this);
            planner.spawn(stats[0], stats[1], state[9], 12, 17, this);
          }
        }

        if (cycleDone) {
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 20: {
        animated = false;

        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          // Active frames dash 10 pixels in the facing direction before testing hits.
          moveBy(10, state[9]);

          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, state[10]);
            }
          }
        }

        if (cycleDone) {
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 23: {
        animated = false;

        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 23);
            }
          }
        }

        if (cycleDone) {
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 26:
      case 29:
      case 70: {
        animated = false;

        // Action 29 is a non-damaging hold that polls canPerform. At skill level 2 the end of each
        // cycle repeats 29 while state[42] counts down and then moves to 70. For example,
        // state[42] = 1 gives 26, 29, 70 and then idle.
        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1 && state[10] != 29) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 26);
            }
          }
        }

        if (!cycleDone) {
          if (state[10] == 29) {
            canPerform(kind, state[10]);
          }

          break;
        }

        if (game.skillLevel == 2 && state[42] >= 0) {
          setAction(state[9], state[11], 29);

          state[42]--;

          if (state[42] < 0) {
            setAction(state[9], state[11], 70);
          }

          break;
        }

        setAction(state[9], state[11], 0);

        break;
      }

      case 30: {
        animated = false;

        int rate;

        // On frame 1 the buff starts: 450 half-rate ticks, with upkeep charged every 50.
        if (state[6] == 1 && ((rate = state[75] * speedFactor) < 2 || tick % rate == 0)) {
          buffed = true;
          upkeepTimer = 50;
          buffTimeLeft = 450;
        }

        if (cycleDone) {
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 31:
        animated = false;

        if (cycleDone) {
          planner.spawn(stats[0], stats[1], state[9], 12, 14, this);

          setAction(state[9], state[11], 0);
        }

        break;

      case 32:
        animated = false;

        if (cycleDone) {
          // Each nearby active object within 12 tiles (sum of axis distances), and not in action
          // 11 or 12, gets a spawned effect at its position.
          for (int i = 0; i < game.nearObjects.size(); i++) {
            Unit other = (Unit) game.nearObjects.elementAt(i);
            int distance = Math.abs(Math.abs(state[0] - other.state[0])
                + Math.abs(state[1] - other.state[1]));

            if (other.state[10] != 11 && other.state[10] != 12 && distance < 12 && !other.isInactive(true)) {
              planner.spawn(other.stats[0], other.stats[1], 0, 19, 33, this);
            }
          }

          setAction(state[9], state[11], 0);
        }

        break;

      case 33:
        animated = false;

        if (cycleDone) {
          for (int i = 0; i < game.nearObjects.size(); i++) {
            Unit other = (Unit) game.nearObjects.elementAt(i);
            int distance = Math.abs(Math.abs(state[0] - other.state[0])
                + Math.abs(state[1] - other.state[1]));

            if (other.state[10] != 11 && other.state[10] != 12 && distance < 12 && !other.isInactive(true)) {
              planner.spawn(other.stats[0], other.stats[1], 0, 20, 33, this);
            }
          }

          setAction(state[9], state[11], 0);
        }

        break;

      case 34:
        animated = false;

        if (cycleDone) {
          planner.spawn(stats[0], stats[1], state[9], 16, 14, this);
          setAction(state[9], state[11], 0);
        }

        break;

      case 35: {
        animated = false;

        int rate;

        // Tile offsets are drawn on frame 1, and a unit is added at the first offset when the cast
        // ends; the skill then waits 300 ticks.
        if (state[6] == 1 && ((rate = state[75] * speedFactor) < 2 || tick % rate == 0)) {
          pickOffsets(1);
        }

        if (cycleDone) {
          skillTimer = 300;

          game.spawner.addUnit(3, 6, 6, offsets[0][0], offsets[0][1], 57);

          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 36: {
        animated = false;

        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 36);
            }
          }
        }

        if (cycleDone) {
          skillTimer = 200;
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 37:
        animated = false;

        if (cycleDone) {
          setAction(state[9], state[11], 38);
        }

        break;

      case 38: {
        animated = false;

        int rate;

        // Frame 2 spawns an effect up to 60 pixels from the player on each axis. The action loops
        // until six have been spawned, then idles with a cooldown.
        if (state[6] > 1 && ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) && state[6] == 2) {
          planner.spawn(game.player.stats[0] + game.random(120) - 60,
              game.player.stats[1] + game.random(120) - 60, 0, 19, 33, this);

          hitCount++;
        }

        if (cycleDone) {
          if (hitCount >= 6) {
            hitCount = 0;
            skillTimer = 400;
            setAction(state[9], state[11], 0);
          } else {
            setAction(state[9], state[11], 38);
          }
        }

        break;
      }

      case 39:
        animated = false;

        if (cycleDone) {
          setAction(state[9], state[11], 40);
        }

        break;

      case 40: {
        animated = false;

        int rate;

        if (state[6] > 1 && ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) && state[6] == 2) {
          planner.spawn(game.player.stats[0] + game.random(120) - 60,
              game.player.stats[1] + game.random(120) - 60, 0, 19, 33, this);

          hitCount++;
        }

        if (cycleDone) {
          if (hitCount >= 6) {
            hitCount = 0;

            skillTimer = 200;
            setAction(state[9], state[11], 0);
          } else {
            setAction(state[9], state[11], 40);
          }
        }

        break;
      }

      case 41:
        animated = false;

        if (cycleDone) {
          for (int i = 0; i < 3; i++) {
            planner.spawn(stats[0], stats[1], 0, 18, i + 21, this);
          }

          setAction(state[9], state[11], 0);
        }

        break;

      case 42: {
        animated = false;

        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 42);
            }
          }
        }

        if (cycleDone) {
          skillTimer = 400;
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 71: {
        animated = false;

        if (cycleDone) {
          // Reappears 20 pixels to one side of the player, chosen at random, and then strikes with
          // action 72.
          switch (game.random(4)) {
            case 0:
              stats[0] = (short) (game.player.stats[0] - 20);
              stats[1] = game.player.stats[1];

              break;

            case 1:
              stats[0] = (short) (game.player.stats[0] + 20);
              stats[1] = game.player.stats[1];

              break;

            case 2:
              stats[0] = game.player.stats[0];
              stats[1] = (short) (game.player.stats[1] - 20);

              break;

            case 3:
              stats[0] = game.player.stats[0];
              stats[1] = (short) (game.player.stats[1] + 20);

              break;

            default:
              break;
          }

          setAction(state[9], state[11], 72);
        }

        break;
      }

      case 72: {
        animated = false;

        if (state[6] != 0 && (loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
          for (int i = 0; i < hitBoxes.length / 4; i++) {
            short[] box = new short[4];

            box[0] = (short) (hitBoxes[i << 2] + stats[0]);
            box[1] = (short) (hitBoxes[(i << 2) + 1] + stats[1]);
            box[2] = (short) (hitBoxes[(i << 2) + 2] + stats[0]);
            box[3] = (short) (hitBoxes[(i << 2) + 3] + stats[1]);

            int rate;

            if ((rate = state[75] * speedFactor) < 2 || tick % rate == 0) {
              attackTargets(box, 72);
            }
          }
        }

        if (cycleDone) {
          setAction(state[9], state[11], 0);
        }

        break;
      }

      case 73:
        animated = false;

        if (cycleDone) {
          for (int i = 0; i < 3; i++) {
            planner.spawn(stats[0], stats[1], 0, state[69], i + 11, this);
          }

          setAction(state[9], state[11], 0);
        }

        break;

      case 74:
        animated = false;

        // The offsets are picked on the player, which fills the player's offsets table, not this
        // unit's. Three spawns follow, and the action repeats while summonCount is below 2.
        if (cycleDone) {
          ((Unit) game.player).pickOffsets(1);

          for (int i = 0; i < 3; i++) {
            planner.spawn(stats[0], stats[1], 0, 18, i + 18, this);
          }

          if (summonCount < 2) {
            summonCount++;
            setAction(state[9], state[11], 74);
          } else {
            setAction(state[9], state[11], 0);
          }
        }

        break;

      default:
        break;
    }

    // The player hook runs only outside pending events and while statuses 9 and 11 are both
    // inactive.
    if (state[13] == 1 && !game.pendingEvent && buffTimers[9] <= 0 && buffTimers[11] <= 0) {
      onStateChanged(key, animated);
    }

    // A positive stats[2] counts down to a full reset of the unit.
    if (stats[2] > 0) {
      stats[2]--;

      if (stats[2] <= 0) {
        reset();
      }
    }

    return false;
  }

  final void attackTargets(short[] hitbox, int type) {
    // For each actor in game.actors: skip it if it is on the same team, inactive, immune in its
    // current action or outside the hitbox; roll evasion; compute damage with the critical
    // multiplier; apply type-specific scaling and side effects; then subtract and update the UI.
    byte[] dirOut = new byte[5];

    for (int i = 0; i < game.actors.size(); i++) {
      // Units other than the player can hit only while the player's cooldown is at or below 0.
      int kind = (animInfo >> 4) & 0x3F;
      Unit target;

      if (!(target = (Unit) game.actors.elementAt(i)).isInactive(true) && team() != target.team()
          && (kind == 1 || game.player.cooldown <= 0)
          && target.state[10] != 11 && target.state[10] != 12 && target.state[10] != 37
          && target.state[10] != 38 && target.state[10] != 39 && target.state[10] != 40
          && target.state[10] != 42 && target.state[10] != 71 && target.state[10] != 26
          && target.state[10] != 29
          && (target.state[10] != 13 || target.state[65] != 2) && target.overlapsRect(hitbox)) {
        // evasion roll
        if (state[64] == 0) {
          // The player evades with buffTimers[1] + stats[8] / 28, so 5 + 84 / 28 gives 8: rolls
          // below 8 miss and start the evade effect.
          int roll = game.random(100);
          int evade;

          if (target == game.player) {
            evade = game.player.buffTimers[1] + game.player.stats[8] / 28;
          } else {
            evade = target.stats[8];
          }

          if (roll < evade) {
            target.state[48] = (byte) game.data.animations[game.effectAnimIds[0][1]][2].length;
            continue;
          }
        }

        int multiplier = 10;
        int roll = game.random(100);

        // Status 11 is cleared by any hit that gets past evasion.
        target.buffTimers[11] = 0;

        // The critical threshold adds crit chance, stats[8] / 28, stats[24] / 14, bonus slot 0,
        // skill 7's level and an equipped consumable bonus. For example, 5 + 2 + 2 + 0 + 1 + 0
        // gives 10.
        int bonusCrit = 0;

        if (target != game.player && game.player.equipment[0][4] > 0
            && DataUtil.lookup(game.data.consumableTable,
                game.player.equipment[0][4] + game.player.equipmentOffset - 1, 6, 0, null, false) > 0) {
          bonusCrit = DataUtil.lookup(game.data.consumableTable,
              game.player.equipment[0][4] + game.player.equipmentOffset - 1, 6, 0, null, false);
        }

        // critical hit doubles the damage
        if (roll < critChance + stats[8] / 28 + stats[24] / 14 + buffTimers[0] + skills[7][1] + bonusCrit) {
          multiplier = 20;
        }

        if (kind == 1) {
          // The player's range is attack * 9 / 10 + 2 * stats[7] up to attack + attack * stats[8]
          // / 14 / level + 2 * stats[7]. For example, attack 100, stats[7] 10, stats[8] 28 and
          // level 4 give 110 to 170.
          stats[10] = (short) (stats[23] * 9 / 10 + (stats[7] << 1));
          stats[11] = (short) (stats[23] + stats[23] * stats[8] / 14 / stats[25] + (stats[7] << 1));

          short damage = (short) (stats[10] + game.random(stats[11] - stats[10] + 1));

          // Armor is reduced by percent slot 4 and skill 8's level. For example, a roll of 150
          // against armor 40 with 10 percent reduction gives 150 - 36 = 114. The multiplier then
          // keeps (10) or doubles (20) the result.
          target.health[2] = damage - target.stats[12] * (100 - buffTimers[4] - skills[8][1]) / 100;

          if (target.health[2] <= 0) {
            target.health[2] = 1;
          }

          if (game.player.equipment[0][4] > 0
              && DataUtil.lookup(game.data.consumableTable,
                  game.player.equipment[0][4] + game.player.equipmentOffset - 1, 4, 0, null, false) > 0) {
            int bonus = DataUtil.lookup(game.data.consumableTable,
                game.player.equipment[0][4] + game.player.equipmentOffset - 1, 4, 0, null, false);

            target.health[2] += target.health[2] * bonus / 100;
          }

          target.health[2] = target.health[2] * multiplier / 10;
        } else {
          short damage = (short) (stats[10] + game.random(stats[11] - stats[10] + 1));

          // Hits from units other than the player are reduced by the target's armor plus stats[8]
          // and stats[9], lowered by the attacker's stats[7] percent.
          target.health[2] = damage - (target.stats[12] + target.stats[8] + target.stats[9])
              * (100 - stats[7]) / 100;

          if (target.health[2] <= 0) {
            target.health[2] = 1;
          }

          target.health[2] = target.health[2] * multiplier / 10;
        }

        if (type == 3) {
          if (kind == 1) {
            // Swing animations 36 to 39 knock down any target that can be targeted. Every player
            // melee hit stops both sides briefly, unless the target is in scripted action 13 with
            // state[65] above 0.
            if (state[7] >= 36 && state[7] <= 39 && canBeTargeted(target)) {
              target.knockback = 3;
            }

            stopTimer = 0;
            stopped = true;

            if (target.state[10] != 13 || target.state[65] <= 0) {
              target.stopTimer = 0;
              target.stopped = true;
            }
          }
        } else if (type == 13) {
          // state[66] picks the side effect: 1 knocks back, while 2 to 5 each have a 30 percent
          // roll to set a status.
          target.health[2] = target.health[2] * state[63] / 10;

          switch (state[66]) {
            case 1:
              target.knockback = 3;
              break;

            case 2:
              if (game.random(100) < 30) {
                target.buffTimers[9] = 20;
              }

              break;

            case 3:
              if (game.random(100) < 30) {
                target.buffTimers[11] = 40;
              }

              break;

            case 4:
              if (game.random(100) < 30) {
                target.buffTimers[13] = 150;
              }

              break;

            case 5:
              if (game.random(100) < 30) {
                target.buffTimers[10] = 50;
              }

              break;

            default:
              break;
          }
        } else if (type == 14) {
          if (game.skillLevel == 0) {
            // Level 0 adds half plus 6 percent per skill level above 1; for example, 100 at skill
            // level 3 becomes 100 + 50 + 12 = 162.
            target.health[2] += target.health[2] / 2 + target.health[2] * (skills[2][1] - 1) * 6 / 100;
          } else if (game.skillLevel == 1) {
            target.health[2] += target.health[2] * 8 / 10 + target.health[2] * (skills[2][1] - 5) * 6
                / 100;
          } else if (game.skillLevel == 2) {
            target.health[2] = (int) (target.health[2] + (target.health[2] * 2.25 + target.health[2]
                * (skills[2][1] - 15) * 6 / 100));

            if (state[6] == 10 && canBeTargeted(target)) {
              target.knockback = 3;
            }
          }
        } else if (type == 17) {
          // Adds 190 percent plus 5 percent per skill level above 15; the stun chance is 9 plus
          // the skill level, scaled down by the target's stats[24].
          target.health[2] = (int) (target.health[2] + (target.health[2] * 1.9 + target.health[2] * (skills[3][1] - 15) * 5
              / 100));

          if (game.random(100) < (9 + skills[3][1]) * (100 - target.stats[24]) / 100) {
            target.buffTimers[9] = 20;
          }
        } else if (type == 20) {
          if (game.skillLevel == 0) {
            // At level 0 this replaces the damage with 80 percent plus 3 percent per level, with
            // an extra bonus against stunned targets.
            target.health[2] = target.health[2] * 8 / 10 + target.health[2] * (skills[4][1] - 1) * 3
                / 100;

            if (target.buffTimers[9] > 0) {
              target.health[2] += target.health[2] / 10 + target.health[2] * (skills[4][1] - 1) / 100;
            }

            if (canBeTargeted(target)) {
              target.knockback = 3;
            }
          } else if (game.skillLevel == 1) {
            target.health[2] = target.health[2] * 11 / 10 + target.health[2] * (skills[4][1] - 5) * 3
                / 100;

            if (target.buffTimers[9] > 0) {
              target.health[2] += target.health[2] * 15 / 100 + target.health[2]
                  * (skills[4][1] - 5) / 100;
            }

            if (game.random(100) < 10) {
              target.buffTimers[10] = 30;
            }

            if (canBeTargeted(target)) {
              target.knockback = 3;
            }
          } else if (game.skillLevel == 2) {
            target.health[2] += target.health[2] * 25 / 10 + target.health[2]
                * (skills[4][1] - 5) * 3 / 100;

            if (target.buffTimers[9] > 0) {
              target.health[2] += target.health[2] * 15 / 100 + target.health[2]
                  * (skills[4][1] - 5) / 100;
            }
          }
        } else if (type == 23) {
          if (game.skillLevel == 0) {
            // The shift by 2 multiplies by 4 before dividing, so each skill level above 1 adds 4
            // percent on top of 180 percent.
            target.health[2] = target.health[2] * 18 / 10
                + (target.health[2] * (skills[5][1] - 1) << 2) / 100;

            if (game.random(100) < 9 + skills[5][1]) {
              target.buffTimers[10] = 30;
            }
          } else if (game.skillLevel == 1) {
            target.health[2] = (int) (target.health[2] + (target.health[2] * 1.25
                + (target.health[2] * (skills[5][1] - 5) << 2) / 100));

            if (game.random(100) < (9 + skills[5][1] - 5) * (100 - target.stats[24]) / 100) {
              target.buffTimers[9] = 20;
            }
          } else if (game.skillLevel == 2) {
            target.health[2] = target.health[2] * 18 / 10
                + (target.health[2] * (skills[5][1] - 1) << 2) / 100;

            if (game.random(100) < 9 + skills[5][1] - 15 && canBeTargeted(target)) {
              target.knockback = 3;
            }
          }
        } else if (type == 26) {
          if (game.skillLevel == 0) {
            // For example, 100 damage at level 0 with skill level 3 becomes 100 + 225 + 50 = 375.
            target.health[2] = (int) (target.health[2] + (target.health[2] * 2.25 + target.health[2]
                * (skills[1][1] - 1) / 4));
          } else if (game.skillLevel == 1) {
            target.health[2] = (int) (target.health[2] + (target.health[2] * 3.25 + target.health[2]
                * (skills[1][1] - 5) / 4));
          } else {
            target.health[2] = (int) (target.health[2] + (target.health[2] * 4.5 + target.health[2]
                * (skills[1][1] - 10) / 4));
          }
        } else if (type == 36) {
          // This type heals the attacker by 2 percent of maximum health, capped at the maximum,
          // and mirrors the result into the player's target info.
          health[0] += (2 * health[1]) / 100;

          if (health[0] > health[1]) {
            health[0] = health[1];
          }

          game.player.targetInfo[1] = health[0];
        }

        if (buffed) {
          // An active buff adds 50 percent plus 10 percent per skill-0 level above 1.
          target.health[2] = (int) (target.health[2] + (target.health[2] * 0.5 + target.health[2]
              * (skills[0][1] - 1) / 10));
        }

        if (kind == 1) {
          // Each player hit extends the combo window to 30 and unlocks at 100 and 500 hits.
          game.player.comboCount++;
          game.player.comboTimer = 30;

          if (game.player.comboCount >= 500) {
            game.unlock(43, true);
          } else if (game.player.comboCount >= 100) {
            game.unlock(42, true);
          }
        }

        // life steal
        if (kind == 1 && game.player.buffTimers[6] > 0 && type == 3) {
          // For example, 200 damage at 10 percent lifesteal against resistance 20 heals 200 * 10 /
          // 100 * 80 / 100 = 16, with a minimum of 1, capped at maximum health.
          int drained;

          if ((drained = target.health[2] * game.player.buffTimers[6] / 100 * (100 - target.stats[24])
              / 100) <= 0) {
            drained = 1;
          }

          game.player.health[0] += drained;

          if (game.player.health[0] > game.player.health[1]) {
            game.player.health[0] = game.player.health[1];
          }
        }

        // Final damage is kept between 1 and 99,999,999.
        if (target.health[2] <= 0) {
          target.health[2] = 1;
        }

        if (target.health[2] > 99999999) {
          target.health[2] = 99999999;
        }

        if (target.state[39] == 1) {
          target.state[39] = 2;
        }

        boolean unstoppable = false;

        // Targets in these skill actions, or already knocked down by strength 3, are not
        // interrupted; their stun and status 11 are cleared instead.
        if (target.state[10] == 30 || target.state[10] == 17
            || target.state[10] == 26 || target.state[10] == 20
            || target.state[10] == 14 || target.state[10] == 23
            || target.state[10] == 35 || target.state[10] == 36
            || target.state[10] == 41 || target.state[10] == 72
            || target.state[10] == 73 || target.state[10] == 74
            || (target.state[10] == 13 && target.state[65] == 1)
            || (target.knockback == 3 && target.knockedDown)) {
          unstoppable = true;
          target.buffTimers[9] = 0;
          target.buffTimers[11] = 0;
        }

        if (!unstoppable) {
          target.measure(dirOut, stats[0], stats[1]);
          // The push goes opposite the facing direction: facing 3 gives (3 + 2) - 4 = 1, and
          // facing 0 gives 2.
          target.knockbackDir = dirOut[4] % 4 + 2 > 3
              ? (byte) (dirOut[4] % 4 - 2)
              : (byte) (dirOut[4] % 4 + 2);

          // The target turns toward the attacker and enters the hit reaction. Status chances are
          // scaled by the target's stats[24] percentage, and state[42] is zeroed to end any hold
          // loop.
          target.setAction(dirOut[4], dirOut[4], 8);

          if ((buffTimers[2] > 0 || skills[6][1] > 0) && type == 3
              && game.random(100) < (buffTimers[2] + skills[6][1]) * (100 - target.stats[24]) / 100) {
            target.buffTimers[9] = game.statusDurations[2];
          }

          if ((buffTimers[3] > 0 || game.player.equipment[0][4] > 0
              && DataUtil.lookup(game.data.consumableTable,
                  game.player.equipment[0][4] + game.player.equipmentOffset - 1, 5, 0, null, false) > 0
              && kind == 1)
              && type == 3
              && game.random(100) < (buffTimers[3] + (game.player.equipment[0][4] > 0
                  && DataUtil.lookup(game.data.consumableTable,
                      game.player.equipment[0][4] + game.player.equipmentOffset - 1, 5, 0, null, false) > 0
                  && kind == 1
                      ? DataUtil.lookup(game.data.consumableTable,
                          game.player.equipment[0][4] + game.player.equipmentOffset - 1, 5, 0, null, false)
                      : 0))
                  * (100 - target.stats[24]) / 100) {
            target.buffTimers[11] = game.statusDurations[0];
          }

          if ((buffTimers[5] > 0 || game.player.equipment[0][4] > 0
              && DataUtil.lookup(game.data.consumableTable,
                  game.player.equipment[0][4] + game.player.equipmentOffset - 1, 8, 0, null, false) > 0
              && kind == 1
              || skills[9][1] > 0)
              && type == 3
              && game.random(100) < buffTimers[5] - target.stats[9] + (game.player.equipment[0][4] > 0
                  && DataUtil.lookup(game.data.consumableTable,
                      game.player.equipment[0][4] + game.player.equipmentOffset - 1, 8, 0, null, false) > 0
                  && kind == 1
                      ? DataUtil.lookup(game.data.consumableTable,
                          game.player.equipment[0][4] + game.player.equipmentOffset - 1, 8, 0, null, false)
                      : 0)
                  + skills[9][1]) {
            target.buffTimers[13] = 150;
          }

          target.state[42] = 0;
        }

        target.health[0] -= target.health[2];

        // A hit that kills still starts the hit reaction, and the reaction turns into death.
        if (target.health[0] <= 0) {
          target.health[0] = 0;
          target.state[42] = 0;

          target.setAction(dirOut[4], dirOut[4], 8);
        }

        // Enemy categories above 1 update the player's target or boss bar and the shared target
        // info.
        if (target.state[13] > 1) {
          String[] name = { "" };
          DataUtil.lookup(game.data.unitTable, target.templateId, 0, 0, name, false);

          if (target.state[25] == 2) {
            game.player.targetBarTimer = game.player.targetBarDuration;
            target.healthBarTimer = game.player.targetBarDuration;
            game.player.targetName = name[0];
          }

          if (target.state[25] == 3) {
            target.healthBarTimer = game.player.bossBarDuration;
            game.player.bossBarShown = true;
            game.player.targetInfo[0] = target.health[1];
            game.player.targetInfo[1] = target.health[0];
            game.player.bossName = name[0];
          }

          game.player.targetInfo[2] = target.stats[25];
          game.player.targetInfo[3] = target.state[13];
          game.player.targetInfo[4] = target.state[24];
        }

        target.state[41] = state[13];

        // The lifetime comes from the frame count of the digit sheet chosen later for drawing, so
        // each number plays its sheet once.
        int[] damageText = { target.health[2],
            multiplier > 10
                ? (short) ((short[]) game.data.effectSprites.elementAt(1)).length
                : (short) ((short[]) game.data.bgSprites.elementAt(1)).length,
            multiplier };

        target.damageTexts.addElement(damageText);

        if (multiplier > 10) {
          target.state[43] = (byte) game.data.animations[game.effectAnimIds[0][1]][0].length;
          target.state[45] = 4;
        } else {
          target.state[43] = (byte) game.data.animations[game.effectAnimIds[0][0]][0].length;
          target.state[45] = 0;

          target.variant = (byte) game.random(4);
        }
      }
    }
  }

  final int loadFrame(int anim, int frame, int resultType) {
    // Clears the old hit boxes first so a frame without boxes does not reuse the previous frame's.
    for (int i = 0; i < hitBoxes.length; i++) {
      hitBoxes[i] = 0;
    }

    int info;

    if ((info = game.data.getShapeId(frames[anim][frame])) != -1) {
      int result = 0;

      // Result type 0 reads speed from bits 19 to 22. Type 1 reads hit boxes from an 11-bit index
      // in bits 8 to 18. Type 2 reads bounds from an 8-bit index. Return values 1, 2 and 4 can be
      // tested as bits; 0 means nothing was loaded.
      switch (resultType) {
        case 0:
          speedFactor = (byte) ((info >> 19) & 15);
          result = 1;

          break;

        case 1: {
          int baseIdx;

          if ((baseIdx = (info >> 8) & 2047) == 2047) {
            baseIdx = -1;
          }

          int word;

          if ((word = game.data.dataAt(baseIdx)) != 0) {
            // The top 5 bits give the box count. Each box uses a corner word and an end word
            // holding two 10-bit coordinates biased by 512, so a field of 500 gives -12. The last
            // read word starts the next box.
            int boxCount = (word >> 27) & 31;

            hitBoxes = new short[boxCount << 2];

            int offset = 1;

            for (int i = 0; i < boxCount; i++) {
              hitBoxes[i << 2] = (short) (((word >> 16) & 1023) - 512);
              hitBoxes[(i << 2) + 1] = (short) ((word & 1023) - 512);

              int corner = game.data.dataAt(baseIdx + offset++);

              hitBoxes[(i << 2) + 2] = (short) (((corner >> 16) & 1023) - 512);
              hitBoxes[(i << 2) + 3] = (short) ((corner & 1023) - 512);

              word = game.data.dataAt(baseIdx + offset++);
            }

            result = 2;
          }

          break;
        }

        case 2: {
          int baseIdx;

          if ((baseIdx = info & 255) == 255) {
            baseIdx = -1;
          }

          int word;

          if ((word = game.data.dataAt(baseIdx)) != 0) {
            // Each byte is offset by 128, so a stored byte of 0x90 becomes -112 after the signed
            // cast, then 16.
            bounds[0] = (byte) ((byte) (word >>> 24) - 128);
            bounds[1] = (byte) ((byte) (word >> 16) - 128);
            bounds[2] = (byte) ((byte) (word >> 8) - 128);
            bounds[3] = (byte) ((byte) word - 128);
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

  private void moveBy(int magnitude, int direction) {
    // All-or-nothing step: if anything blocks the destination, the unit stays where it is.
    short[] next = game.stepPosition(stats[0], stats[1], magnitude, direction);
    short nextX = next[0];
    short nextY = next[1];

    if (game.findBlocker(nextX, nextY, this, true, null, 3) == null) {
      stats[0] = nextX;
      stats[1] = nextY;

      short[] tile = game.convertPosition(stats[0], stats[1], null, true);

      state[0] = (byte) tile[0];
      state[1] = (byte) tile[1];
    }
  }

  void reset() {
    // Uses actions, damageTexts and buffTimers, which only an extended allocation creates.
    // Restores health, the pool, the delay and the move step, clears the queues and timed
    // statuses, and goes idle.
    health[0] = health[1];
    stats[4] = stats[6];
    readyToAct = false;

    path.removeAllElements();
    actions.removeAllElements();
    damageTexts.removeAllElements();

    for (int i = 0; i < 6; i++) {
      buffTimers[i + 8] = 0;
    }

    state[43] = 0;
    state[75] = state[31];
    state[22] = state[32];

    setAction(state[9], state[11], 0);

    game.dirtyFlags |= 2;
  }

  // advances a point by step along the line through (x1, y1) and (x2, y2), using the dominant axis
  public static short[] interpolatePath(int x1, int y1, int x2, int y2, int currentX, int currentY, int step) {
    // For example, from (0,0) to (10,5), current (4,2) and step 2: x dominates, so nextX = 6 and
    // nextY = (100 * -4 * -5 / -10 + 500) / 100 = 3. Steps are negated when moving toward smaller
    // coordinates.
    int nextX;
    int nextY;

    if (Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
      if (x2 < x1) {
        step = -step;
      }

      nextX = currentX + step;

      if (y1 != y2) {
        nextY = (100 * (nextX - x2) * (y1 - y2) / (x1 - x2) + y2 * 100) / 100;
      } else {
        nextY = y1;
      }
    } else {
      if (y2 < y1) {
        step = -step;
      }

      nextY = currentY + step;

      if (x1 != x2) {
        nextX = 100 * (nextY - y2) * (x1 - x2) / (y1 - y2) / 100 + x2;
      } else {
        nextX = x1;
      }
    }

    return new short[] { (short) nextX, (short) nextY };
  }

  public static boolean canBeTargeted(Unit unit) {
    // Units whose state[26] is 2 are never knocked down by attackTargets, though they still take
    // damage.
    if (unit.state[26] != 2) {
      return true;
    }

    return false;
  }

  public final void drawBuffAura(Graphics g) {
    // Draws the kind-11 aura at the player's position while this player-category unit is buffed:
    // row 0 when idle or walking, row 1 in actions 11 and 12, and row 0 otherwise. The frame is
    // half the global tick.
    int index = 0;

    if (buffed && state[13] == 1) {
      for (int i = 0; i < game.effectAnimIds[1].length; i++) {
        short spriteId = game.effectAnimIds[1][i];

        if (((game.data.spriteFlags[spriteId] >> 4) & 63) == 11) {
          index = i;

          break;
        }
      }

      int animIndex = 0;

      if (state[10] == 0 || state[10] == 1) {
        animIndex = 0;
      } else if (state[10] == 12 || state[10] == 11) {
        animIndex = 1;
      }

      game.data.drawAnimation(g, game.data.animations[game.effectAnimIds[1][index]][animIndex],
          game.player.stats[0] + game.viewRect[6], game.player.stats[1] + game.viewRect[7], game.stats[0] / 2, -1,
          null);
    }
  }
}
