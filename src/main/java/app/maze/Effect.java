/*
 * Interprets the packed int event scripts in game.scripts and runs the per-frame behaviour of
 * non-player units. A runner built with a GameCore executes events; events built with a script id,
 * op kind and value are the queued items in game.effects that run walks from their counter. Each
 * op runs only when its top nibble equals the event's opKind and its second nibble is 0 or equals
 * its value, so ops that set opKind to 9 or 10 choose which later branch runs. Ops that need
 * frames to finish stop the walk, leave phase set and keep counter on that op. dispatch,
 * chooseDirection, wander, startQueuedAction and resetAi form a unit state machine over Unit.state
 * slots, and resetView, stepViewToward, isIdle and isActionDone serve the waiting phases.
 */
package app.maze;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class Effect
{
    private GameCore game;
    private DataUtil canvas;
    /**
     * Temporary Dialog used only to write the settings record after an unlock; it is set back to
     * null at once.
     */
    private Dialog dialog;

    int counter; // index of the next op to run
    /**
     * Row of game.scripts this event walks; row 0 also decides where the argument step after the
     * op switch sends its value.
     */
    int scriptIndex;
    /**
     * Compared with the second nibble of each op, where nibble 0 matches any value; run drops the
     * event at once when this is 16, and a choice op overwrites it with the chosen option + 1.
     */
    int value;
    /**
     * Reason the last run stopped: 1 confirmed, 2 declined, 3 cannot pay, 5 choice made, 6 fade, 7
     * view scroll, 8 text message, 9 pause, 10 move started, 11 waiting for an action, 12 quest
     * offer.
     */
    int phase;

    /**
     * Op kind matched against the top nibble; branch ops set it to 9 or 10, so only later ops of
     * that kind run for this event.
     */
    private int opKind;
    /**
     * Unit the script belongs to, or null for scene scripts; several ops read its stats or state
     * and need it to be set.
     */
    Unit owner;
    /**
     * Scene id remembered by op 1 type 0 for the next type 1 transfer; it lives on the runner, so
     * the two ops pair up even across different events, and a transfer with no earlier type 0 uses
     * scene 0.
     */
    private int storedScene;
    private boolean autoRun;
    private boolean done;


    /**
     * Runner constructor and the only one that sets game and canvas, so run, dispatch and the
     * other instance methods must be called on a runner, never on a queued event.
     */
    public Effect(GameCore game)
    {
        this.game = game;
        this.canvas = game.data;
    }


    public Effect(int scriptId, int kind, int val, Unit actor)
    {
        this(scriptId, kind, val, actor, false);
    }

    /**
     * Event constructor; game and canvas stay null, and the event is only data for the runner's
     * run.
     */
    public Effect(int scriptId, int kind, int val, Unit actor, boolean auto)
    {
        owner = actor;
        this.scriptIndex = scriptId;
        this.opKind = kind;
        this.value = val;
        this.autoRun = auto;
    }

    /**
     * On its first call for an auto event with an owner, reloads value from the game flag for the
     * owner's state[8], reached through the static MainMIDlet canvas because an event has no game
     * of its own; later calls only keep done set.
     */
    public final void complete()
    {
        if (autoRun && !done && owner != null)
        {
            value = MainMIDlet.canvas.game.getFlag(-1, owner.state[8], 0, false);
        }
        done = true;
    }


    /**
     * Walks the ops of event.scriptIndex from event.counter and decodes each int as bits 28-31 op
     * kind, 24-27 value filter, 20-23 op code and the low 20 bits as arguments. It returns true
     * when a kind-4 op matched or a scene transfer ran, and false otherwise.
     */
    boolean run(Effect event)
    {
        // A missing script row or a value of 16 ends the event at once, without running any op.
        if (game.scripts[event.scriptIndex] == null || event.value == 16)
        {
            game.effects.removeElement(event);
            return false;
        }

        boolean result = false;
        // Resumes where the previous call left counter; for a new event that is 0.
        int i = event.counter;
        breakLoop:
        while (i < game.scripts[event.scriptIndex].length)
        {
            nextOp:
            {
                if (((game.scripts[event.scriptIndex][i] >> 28) & 0xf) == event.opKind) // op kind
                {
                    // A filter nibble of 0 runs for any value; a filter of 3, for example, runs
                    // only when value is 3, such as after choosing the third option of a choice
                    // op.
                    if (((game.scripts[event.scriptIndex][i] >> 24) & 0xf) == 0 || ((game.scripts[event.scriptIndex][i] >> 24) & 0xf) == event.value)
                    {
                        // Kind-4 ops stop the hero first: with an empty path and state[10] not 2,
                        // the hero gets action 0 facing state[9]/state[11], or action 12 while
                        // ActionPlanner.swapped is set; input is then cleared and run reports
                        // true.
                        if (event.opKind == 4)
                        {
                            // stop hero to execute
                            if (game.player.path.size() == 0 && game.player.state[10] != 2)
                            {
                                if (!ActionPlanner.swapped)
                                {
                                    game.player.state[75] = game.player.state[31];
                                    game.player.state[22] = game.player.state[32];
                                    game.player.setAction(game.player.state[9], game.player.state[11], 0);
                                }
                                else
                                {
                                    game.player.setAction(game.player.state[9], game.player.state[11], 12);
                                }
                            }
                            canvas.resetInput();
                            result = true;
                        }

                        switch ((game.scripts[event.scriptIndex][i] >> 20) & 0xf)
                        {
                            // Stores the message fields in game for the text display and stops
                            // with phase 8. For example, a 3, b 1, c 10 and d 5 pack into the low
                            // bits as 3<<14 | 1<<10 | 10<<4 | 5 = 50341.
                            case 0: /* text message */
                            {
                                int a = (game.scripts[event.scriptIndex][i] >> 14) & 0x3f;
                                int b = (game.scripts[event.scriptIndex][i] >> 10) & 0xf;
                                int c = (game.scripts[event.scriptIndex][i] >> 4) & 0x3f;
                                int d = (game.scripts[event.scriptIndex][i]) & 0xf;
                                game.dialogRow = a;
                                game.dialogMode = b;
                                game.dialogLine = 0;
                                game.mapRows = c;
                                game.mapCols = d;
                                event.phase = 8;
                                break breakLoop;
                            }

                            case 1:
                            {
                                // type is 2 bits at 18, a and b are 8-bit cell coordinates at 10
                                // and 2, and c is a 2-bit facing.
                                int type = (game.scripts[event.scriptIndex][i] >> 18) & 0x3;
                                int a = (game.scripts[event.scriptIndex][i] >> 10) & 0xff;
                                int b = (game.scripts[event.scriptIndex][i] >> 2) & 0xff;
                                int c = (game.scripts[event.scriptIndex][i]) & 0x3;
                                // Type 0 only remembers the scene and moves on; types 2 and 3 do
                                // nothing here and fall through to the argument step after the
                                // switch.
                                if (type == 0)
                                {
                                    storedScene = a;
                                    break nextOp;
                                }
                                if (type == 1)
                                {
                                    final int scene = storedScene;
                                    final int x = a;
                                    final int y = b;
                                    final int direction = c;

                                    // Moves to storedScene at cell (a, b) facing c, with the
                                    // loading flag raised before enterLevel.
                                    game.loading = true;
                                    game.enterLevel(scene, x, y, direction, false);

                                    // turn dir
                                    final short[] pixel = new short[2];
                                    // Puts the view cursor on the pixel of the cell one step ahead
                                    // of the hero, using DIRECTIONS for its facing state[9], and
                                    // centres the view there.
                                    game.toPixel(x + GameCore.DIRECTIONS[game.player.state[9]][0],
                                            y + GameCore.DIRECTIONS[game.player.state[9]][1], pixel);
                                    game.curX = pixel[0];
                                    game.curY = pixel[1];

                                    game.scrollView(game.curX, game.curY, false, false);
                                    // The unit draw list is rebuilt with only the hero, dirtyFlags
                                    // 127 sets the low seven dirty bits, and every queued event is
                                    // dropped, this one included, so the rest of this script does
                                    // not run.
                                    game.actors.removeAllElements();
                                    game.insertSorted(game.player);

                                    game.dirtyFlags = 127;
                                    game.effects.removeAllElements();
                                    return true;
                                }
                            }
                            break;

                            // Op 2 has no action of its own; only the argument step after the
                            // switch applies to it.
                            case 2:
                                break;

                            case 3: /* set slot */
                            {
                                // a is 8 bits at 12, b is 7 bits at 5 and c is the low 5 bits;
                                // they go to getFlag with true, and the argument step is skipped.
                                int a = (game.scripts[event.scriptIndex][i] >> 12) & 0xff;
                                int b = (game.scripts[event.scriptIndex][i] >> 5) & 0x7f;
                                int c = (game.scripts[event.scriptIndex][i]) & 0x1f;
                                game.getFlag(a, b, c, true);
                                break nextOp;
                            }

                            case 4: /* system operations */
                            {
                                // option is 3 bits at 17, b 7 bits at 10, c 5 bits at 5, and d is
                                // the low 5 bits minus 15, so d runs from -15 to 16; a raw value
                                // of 20 gives d = 5.
                                int option = (game.scripts[event.scriptIndex][i] >> 17) & 0x7;
                                int b = (game.scripts[event.scriptIndex][i] >> 10) & 0x7f;
                                int c = (game.scripts[event.scriptIndex][i] >> 5) & 0x1f;
                                int d = ((game.scripts[event.scriptIndex][i]) & 0x1f) - 15;

                                switch (option)
                                {
                                    case 0:
                                    {
                                        if (c == 1)
                                        {
                                            // b counts in units of 600; b = 2 sets idleTimer to
                                            // 1200.
                                            game.idleTimer = b * 600;
                                        }
                                        else if (c == 2)
                                        {
                                            if (b == 0)
                                            {
                                                game.introFlag = true;
                                            }
                                            else if (b == 1)
                                            {
                                                game.introFlag = false;
                                            }
                                        }
                                        else if (c == 3)
                                        {
                                            // Branch on the timer: opKind 9 while idleTimer is
                                            // still positive, otherwise 10, so the next ops of
                                            // that kind decide what follows.
                                            if (game.idleTimer > 0)
                                            {
                                                event.opKind = 9;
                                            }
                                            else
                                            {
                                                event.opKind = 10;
                                            }
                                        }
                                        else if (c == 4)
                                        {
                                            game.idleTimer = 0;
                                        }
                                    }
                                    break;

                                    case 1:
                                    {
                                        // Opens a merchant view: c and b are stored for it, the
                                        // screen stack is emptied and trimToSize releases its
                                        // storage, and canvas.nextAction is set to 4.
                                        game.getStat(0, 17, true);
                                        game.merchantMode = (byte) c;
                                        game.sceneParam = (byte) b;
                                        game.screens.removeAllElements();
                                        game.screens.trimToSize();
                                        canvas.nextAction = 4;
                                    }
                                    break;

                                    case 2:
                                        // With skillKeys[6] already non-zero the branch takes 9,
                                        // clearing swapped if skillKeys[7] is 0; otherwise a
                                        // successful canBuy(0) sets skillKeys[6], writes the
                                        // settings record through a temporary Dialog so the flag
                                        // persists, and takes 9. A failed purchase leaves opKind
                                        // unchanged.
                                        if (b == 1)
                                        {
                                            if (canvas.skillKeys[6] > 0)
                                            {
                                                if (canvas.skillKeys[7] == 0)
                                                {
                                                    ActionPlanner.swapped = false;
                                                }
                                                event.opKind = 9;
                                            }
                                            else if (game.canBuy(0))
                                            {
                                                ActionPlanner.swapped = false;
                                                canvas.skillKeys[6] = 1;
                                                dialog = new Dialog(game);
                                                dialog.save();
                                                dialog = null;
                                                event.opKind = 9;
                                            }
                                        }
                                        else if (b == 2)
                                        {
                                            // Requires skillKeys[6]; without it a blocking message
                                            // is shown and opKind is unchanged. With skillKeys[3]
                                            // set or canBuy(5) succeeding, the flag is saved to
                                            // the settings record and the branch takes 9.
                                            if (canvas.skillKeys[6] == 0)
                                            {
                                                Dialogs.get(game).show("Chưa mở kịch tình nên vật phẩm bị phong ấn", null, 2);
                                            }
                                            else
                                            {
                                                if (canvas.skillKeys[3] == 1 || game.canBuy(5))
                                                {
                                                    canvas.skillKeys[3] = 1;
                                                    dialog = new Dialog(game);
                                                    dialog.save();
                                                    dialog = null;
                                                    event.opKind = 9;
                                                }
                                            }
                                        }
                                        else if (b == 3)
                                        {
                                            if (canvas.skillKeys[6] == 0)
                                            {
                                                Dialogs.get(game).show("Chưa mở kịch tình nên vật phẩm bị phong ấn", null, 2);
                                            }
                                            else
                                            {
                                                // The message is shown whenever skillKeys[4] is 0,
                                                // before canBuy(6) is tried; a purchase that
                                                // succeeds still sets the flag, saves the settings
                                                // record and takes 9.
                                                if (canvas.skillKeys[4] == 0)
                                                {
                                                    Dialogs.get(game).show("Bảo rương đã khóa", null, 2);
                                                }
                                                if (canvas.skillKeys[4] == 1 || game.canBuy(6))
                                                {
                                                    canvas.skillKeys[4] = 1;
                                                    dialog = new Dialog(game);
                                                    dialog.save();
                                                    dialog = null;
                                                    event.opKind = 9;
                                                }
                                            }
                                        }
                                        else if (b == 4)
                                        {
                                            // Cases b 4 to 9 and 14 share one pattern: set a
                                            // tutorial flag (saved later by Dialog.writeGame),
                                            // call getStat(0, n, true) with a value per case,
                                            // empty the screen stack and set canvas.nextAction to
                                            // 4.
                                            game.player.skillTutorial = true;
                                            game.getStat(0, 9, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            canvas.nextAction = 4;
                                        }
                                        else if (b == 5)
                                        {
                                            game.player.equipTutorial = true;
                                            game.getStat(0, 7, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            canvas.nextAction = 4;
                                        }
                                        else if (b == 6)
                                        {
                                            game.player.craftTutorial = true;
                                            game.getStat(0, 8, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            canvas.nextAction = 4;
                                        }
                                        else if (b == 7)
                                        {
                                            game.player.enchantTutorial = true;
                                            game.getStat(0, 7, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            canvas.nextAction = 4;
                                        }
                                        else if (b == 8)
                                        {
                                            game.player.refineTutorial = true;
                                            game.getStat(0, 7, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            canvas.nextAction = 4;
                                        }
                                        else if (b == 9)
                                        {
                                            game.player.attributeTutorial = true;
                                            game.getStat(0, 6, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            canvas.nextAction = 4;
                                        }
                                        else if (b == 10) // reset rank
                                        {
                                            game.player.rank = 0;
                                        }
                                        else if (b == 11)
                                        {
                                            game.player.arenaTutorial = true;
                                        }
                                        else if (b == 12)
                                        {
                                            game.player.questH = true;
                                        }
                                        else if (b == 13)
                                        {
                                            // A minimap mode of 0 is raised to 1 before
                                            // updateZoom, and any other mode is kept.
                                            if (game.minimapMode == 0)
                                            {
                                                game.minimapMode = 1;
                                            }
                                            game.updateZoom();
                                        }
                                        else if (b == 14)
                                        {
                                            // Adds two items with slot 7 before opening the view
                                            // and marking spiritTutorial.
                                            game.player.addItem(0, 7, 1, false);
                                            game.player.addItem(1, 7, 1, false);
                                            game.getStat(0, 12, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            canvas.nextAction = 4;
                                            game.player.spiritTutorial = true;
                                        }
                                        else if (b == 15)
                                        {
                                            canvas.shopEnabled = true;
                                        }
                                        break;

                                    case 3:
                                    {
                                        if (b == 0)
                                        {
                                            game.player.questJ = true;
                                        }
                                        else if (b == 1)
                                        {
                                            ActionPlanner.swapped = false;
                                        }
                                    }
                                    break;

                                    case 4:
                                        // Adds the signed d (from -15 to 16) to one cell of
                                        // flagTable, with b as the row and c as the column.
                                        game.flagTable[b][c] += d;
                                        break;

                                    case 5: /* global counters */
                                        if (b == 0)
                                        {
                                            // c counts from 1: c = 1 addresses counters[0]. b 0
                                            // sets the counter to d and b 1 adds d to it.
                                            game.counters[c - 1] = (byte) d;
                                        }
                                        else if (b == 1)
                                        {
                                            game.counters[c - 1] += d;
                                        }
                                        break;

                                    case 6: /* branch on counters */
                                    {
                                        // Tests with b from 1 to 31 only ever set branchFlag, and
                                        // a later op with b 0 turns it into opKind 10 when any
                                        // test passed and 9 when none did, then clears it, so
                                        // consecutive tests combine as OR. Example: counters[2] =
                                        // 4 and a test b 3, c 1, d 5 fails since 4 < 5, so the
                                        // closing op gives 9.
                                        if (b == 0)
                                        {
                                            if (game.branchFlag)
                                            {
                                                event.opKind = 10;
                                            }
                                            else
                                            {
                                                event.opKind = 9;
                                            }
                                            game.branchFlag = false;
                                        }
                                        else
                                        {
                                            if (b > 0 && b <= 31)
                                            {
                                                if (c == 0)
                                                {
                                                    // <
                                                    if (game.counters[b - 1] < d)
                                                    {
                                                        game.branchFlag = true;
                                                    }
                                                }
                                                else if (c == 1)
                                                {
                                                    // >=
                                                    if (game.counters[b - 1] >= d)
                                                    {
                                                        game.branchFlag = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;

                                    case 7:
                                    {
                                        if (c == 0)
                                        {
                                            // Refills health[0] from health[1] and stats[4] from
                                            // stats[6], then asks with a blocking confirm; a yes
                                            // opens the slot list as state 103 in save mode and
                                            // remembers the current state in returnState for the
                                            // return.
                                            game.player.health[0] = game.player.health[1];
                                            game.player.stats[4] = game.player.stats[6];

                                            if (Dialogs.get(game).confirm(canvas.getString(4, 9), 0))
                                            {
                                                canvas.menu = new Dialog(game);
                                                canvas.returnState = DataUtil.state;
                                                DataUtil.state = 103;
                                                canvas.saving = true;
                                            }
                                        }
                                        else if (c == 1)
                                        {
                                            game.unlock(b, true);
                                        }
                                        else if (c == 2) // check money
                                        {
                                            // Branch on money: 10 when gold is below b (at most
                                            // 127), otherwise 9.
                                            if (game.player.gold < b)
                                            {
                                                event.opKind = 10;
                                            }
                                            else
                                            {
                                                event.opKind = 9;
                                            }
                                        }
                                        else if (c == 3) // learn skill
                                        {
                                            game.player.skills[b][5] = 1;
                                        }
                                    }
                                    break;

                                    default:
                                        break;
                                }
                                // Every system op skips the argument step.
                                break nextOp;
                            }

                            case 5:
                                // Ignored for events without an owner. a (6 bits) goes to
                                // state[13], b (1 bit) and c (11 bits) select the template, and d
                                // (2 bits) sets both facing values with action 0.
                                if (event.owner != null)
                                {
                                    int a = (game.scripts[event.scriptIndex][i] >> 14) & 0x3f;
                                    int b = (game.scripts[event.scriptIndex][i] >> 13) & 0x1;
                                    int c = (game.scripts[event.scriptIndex][i] >> 2) & 0x7ff;
                                    int d = (game.scripts[event.scriptIndex][i]) & 0x3;
                                    event.owner.state[13] = (byte) a;
                                    event.owner.loadTemplate(b, c, false);
                                    event.owner.setAction(d, d, 0);
                                }
                                break nextOp;

                            case 6: /* give item, drop it when it does not fit */
                            {
                                // kind is 2 bits, so slot is 4, 0, 6 or 5 for kinds 0 to 3. c is
                                // the low 10 bits minus 500, from -500 to 523, and for kind 0 b
                                // becomes c * 10; for example, c 3 gives b 30.
                                int kind = (game.scripts[event.scriptIndex][i] >> 18) & 0x3;
                                int b = (game.scripts[event.scriptIndex][i] >> 10) & 0xff;
                                int c = ((game.scripts[event.scriptIndex][i]) & 0x3ff) - 500;
                                int slot = 0;
                                switch (kind)
                                {
                                    case 0:
                                        slot = 4;
                                        break;
                                    case 1:
                                        slot = 0;
                                        break;
                                    case 2:
                                        slot = 6;
                                        break;
                                    case 3:
                                        slot = 5;
                                        break;
                                    case 4:
                                        slot = 7;
                                        break;
                                    default:
                                        break;
                                }
                                if (kind == 0)
                                {
                                    b = c * 10;
                                }
                                // When addItem refuses, a drop record {b, pixel x, pixel y, slot,
                                // c} is queued on the spawner at the hero's cell shifted by
                                // spawner.offsets[0].
                                if (!game.player.addItem(b, slot, c, true))
                                {
                                    short[] drop = new short[5];
                                    short[] pixel = new short[2];
                                    int x = game.player.state[0] + game.spawner.offsets[0][0];
                                    int y = game.player.state[1] + game.spawner.offsets[0][1];
                                    drop[0] = (short) b;
                                    drop[3] = (short) slot;
                                    drop[4] = (short) c;
                                    game.toPixel(x, y, pixel);
                                    drop[1] = pixel[0];
                                    drop[2] = pixel[1];
                                    game.spawner.drops.addElement(drop);
                                }
                                break nextOp;
                            }

                            case 7:
                            {
                                // kind is 3 bits and amount the low 17 bits (0 to 131071): kind 0
                                // goes through addMoney, kind 1 adds to levelExp[0], kind 2 adds
                                // to souls, and other kinds do nothing.
                                int kind = (game.scripts[event.scriptIndex][i] >> 17) & 0x7;
                                int amount = (game.scripts[event.scriptIndex][i]) & 0x1ffff;
                                if (kind == 0)
                                {
                                    game.player.addMoney(amount, true);
                                    break nextOp;
                                }
                                if (kind == 1)
                                {
                                    game.player.levelExp[0] += amount;
                                    break nextOp;
                                }
                                if (kind == 2)
                                {
                                    game.player.souls += amount;
                                }
                                break nextOp;
                            }

                            case 8: /* state updates for events */
                            {
                                // Index of the current map's flag table, compared with a below to
                                // know whether nearby units must react at once.
                                int srcMapIndex = game.getStat(2, 0, false);

                                int a = (game.scripts[event.scriptIndex][i] >> 12) & 0xff;
                                int b = (game.scripts[event.scriptIndex][i] >> 5) & 0x7f;
                                int c = (game.scripts[event.scriptIndex][i]) & 0x1f;

                                if (game.flagTable[a] != null)
                                {
                                    // c is 5 bits and only values above 0 are written, so this op
                                    // cannot clear a flag to 0.
                                    if (c > 0)
                                    {
                                        game.flagTable[a][b] = (byte) c;
                                    }

                                    // On the current map, units whose state[8] equals b get
                                    // state[7] = -1, and dispatch then returns early for them.
                                    if (a == srcMapIndex)
                                    {
                                        for (int k = 0; k < game.nearObjects.size(); k++)
                                        {
                                            Unit unit = (Unit) game.nearObjects.elementAt(k);
                                            if (unit.state[8] == b)
                                            {
                                                unit.state[7] = -1;
                                            }
                                        }
                                    }
                                }
                                break nextOp;
                            }

                            case 9: /* movement and fx control */
                            {
                                // b selects the unit: 1 is the hero, above 1 the first nearby unit
                                // with frames whose state[13] equals b, and 0 none. kind is 3
                                // bits, and c and d are 6 bits each.
                                int kind = (game.scripts[event.scriptIndex][i] >> 17) & 0x7;
                                int b = (game.scripts[event.scriptIndex][i] >> 12) & 0x1f;
                                int c = (game.scripts[event.scriptIndex][i] >> 6) & 0x3f;
                                int d = (game.scripts[event.scriptIndex][i]) & 0x3f;

                                Unit actor = null;
                                if (b > 1)
                                {
                                    for (int j = 0; j < game.nearObjects.size(); j++)
                                    {
                                        if (((Unit) game.nearObjects.elementAt(j)).frames != null
                                                && ((Unit) game.nearObjects.elementAt(j)).state[13] == b)
                                        {
                                            actor = (Unit) game.nearObjects.elementAt(j);
                                            break;
                                        }
                                    }
                                }
                                else if (b == 1)
                                {
                                    actor = game.player;
                                }
                                switch (kind)
                                {
                                    case 0:
                                        // The hero's unlocked flag is set when the moved unit has
                                        // state[13] 1 and state[10] 12. The runner then paths the
                                        // unit to cell (c, d) with pendingEvent raised, which
                                        // freezes units in dispatch.
                                        if (actor.state[13] == 1 && actor.state[10] == 12)
                                        {
                                            game.player.unlocked = true;
                                        }
                                        game.pendingEvent = true;
                                        game.eventRunner.setPath(actor, (byte) c, (byte) d);
                                        break;

                                    case 1:
                                        // Stops with phase 10; for a nearby unit (b above 1) it
                                        // also flags the battle and marks that unit ready to act.
                                        game.pendingEvent = true;
                                        if (b > 1)
                                        {
                                            game.inBattle = true;
                                            actor.readyToAct = true;
                                        }
                                        event.phase = 10;
                                        break breakLoop;

                                    case 2:
                                        // Starts action d on the unit and stops with phase 11,
                                        // recording the unit and d so isActionDone can wait for
                                        // it; with no matching unit the op is skipped.
                                        if (actor != null)
                                        {
                                            game.pendingEvent = true;
                                            game.inputLocked = true;
                                            actor.finished = false;
                                            actor.setAction(c, c, d);
                                            game.waitDone = false;
                                            game.activeObject = actor;
                                            game.waitOp = d;
                                            event.phase = 11;
                                            break breakLoop;
                                        }
                                        break;

                                    case 3: /* create fx object */
                                    {
                                        final short[] pixel = new short[2];
                                        // Spawns effect b at the pixel of cell (c, d), with 80 as
                                        // the spawn's fifth argument.
                                        game.toPixel(c, d, pixel);
                                        game.spawner.spawn(pixel[0], pixel[1], 0, b, 80, null);
                                    }
                                    break;

                                    case 4:
                                        if (actor != null)
                                        {
                                            // Action d 11 also sets ActionPlanner.swapped; when
                                            // the unit's state[10] becomes 5, state[46] is set to
                                            // 7 and the static Unit.gameOver is raised.
                                            actor.setAction(c, c, d);
                                            if (d == 11)
                                            {
                                                ActionPlanner.swapped = true;
                                            }
                                            actor.finished = false;

                                            if (actor.state[10] == 5)
                                            {
                                                actor.state[46] = 7;
                                                Unit.gameOver = true;
                                            }
                                        }
                                        break;

                                    case 5: /* camera and screen controls */
                                        // b selects the screen control: 0 shake with timer c and
                                        // flags d, 1 blackout on when c is 1, 4 grayscale on when
                                        // c is 1.
                                        if (b == 0)
                                        {
                                            game.renderer.shakeTimer = (byte) c;
                                            game.renderer.shakeFlags = (byte) d;
                                            break;
                                        }
                                        if (b == 1)
                                        {
                                            if (c == 1)
                                            {
                                                game.renderer.blackout = true;
                                                break;
                                            }
                                            game.renderer.blackout = false;
                                            break;
                                        }
                                        if (b == 2)
                                        {
                                            // Fade: c 1 starts a fade-in from height 0 with the
                                            // hero forced, and any other c ends it; both stop the
                                            // run with phase 6.
                                            if (c == 1)
                                            {
                                                game.player.state[75] = game.player.state[31];
                                                game.player.forced = true;
                                                game.renderer.fadingIn = true;
                                                game.renderer.fadeHeight = 0;
                                                game.renderer.resetPending = false;
                                                event.phase = 6;
                                                break breakLoop;
                                            }
                                            game.player.forced = false;
                                            game.renderer.fadingIn = false;
                                            event.phase = 6;
                                            break breakLoop;
                                        }
                                        if (b == 3) // pause for c * 10 frames
                                        {
                                            game.pauseFrame = 0;
                                            // For example, c 5 gives a pause of 50 frames; d 1
                                            // sets autoMove during it.
                                            game.pauseLength = c * 10;
                                            if (d == 1)
                                            {
                                                game.autoMove = true;
                                            }
                                            else
                                            {
                                                game.autoMove = false;
                                            }
                                            event.phase = 9;
                                            break breakLoop;
                                        }
                                        if (b == 4)
                                        {
                                            if (c == 1)
                                            {
                                                canvas.grayscale = true;
                                                break;
                                            }
                                            canvas.grayscale = false;
                                            break;
                                        }
                                        if (b == 5) // scroll to cell
                                        {
                                            final short[] pixel = new short[2];
                                            // Sets the view target to the pixel of cell (c, d) and
                                            // stops with phase 7; stepViewToward then moves the
                                            // view 8 pixels per call toward it.
                                            game.toPixel(c, d, pixel);
                                            game.viewTargetX = pixel[0];
                                            game.viewTargetY = pixel[1];
                                            game.pendingEvent = true;
                                            event.phase = 7;
                                            break breakLoop;
                                        }
                                        if (b == 6)
                                        {
                                            // c 1 starts a shake with timer 30000 and c 0 stops
                                            // it; both keep d as the flags.
                                            if (c == 1)
                                            {
                                                game.renderer.shakeTimer = 30000;
                                                game.renderer.shakeFlags = (byte) d;
                                                break;
                                            }
                                            game.renderer.shakeTimer = 0;
                                            game.renderer.shakeFlags = (byte) d;
                                            break;
                                        }
                                        if (b == 7) // equip item
                                        {
                                            // Equips item d in equipment row c: column 0 gets the
                                            // id, column 10 gets the itemTable lookup for row d -
                                            // 1, and stats[c + 15] mirrors the id.
                                            game.player.equipment[c][0] = (short) d;
                                            game.player.equipment[c][10] = (short) DataUtil.lookup(canvas.itemTable, d - 1, 14, 0, null, false);
                                            game.player.stats[c + 15] = (short) d;
                                        }
                                        break;

                                    case 6:
                                        if (b == 0)
                                        {
                                            // c 1 hides the hero and d 1 forces it; any other
                                            // value clears that flag.
                                            if (c == 1)
                                            {
                                                game.player.hidden = true;
                                            }
                                            else
                                            {
                                                game.player.hidden = false;
                                            }

                                            if (d == 1)
                                            {
                                                game.player.forced = true;
                                                break;
                                            }
                                            game.player.forced = false;
                                            break;
                                        }
                                        if (b == 1)
                                        {
                                            // Stops the game, drops every queued event and returns
                                            // false, so no further op runs.
                                            game.stopped = true;
                                            game.effects.removeAllElements();
                                            return false;
                                        }
                                        break;

                                    case 7:
                                        if (b == 0)
                                        {
                                            // c and d are stored one higher than the values
                                            // playMusic receives.
                                            canvas.playMusic(c - 1, d - 1);
                                            break;
                                        }
                                        if (b == 1) // start the screen particles
                                        {
                                            int roll = game.random(10);

                                            // Particles start only when c is above 0 and
                                            // game.random(10) is below d, so d 0 never starts
                                            // them.
                                            if (c > 0 && roll < d)
                                            {
                                                game.effectPhase = (byte) c;

                                                // Phases 1 to 3 allocate 100 particles, 4 allocates
                                                // 5 and 5 allocates 1; any other c refills the
                                                // existing array.
                                                switch (game.effectPhase)
                                                {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                        game.visualEffects = new ParticleEffect[100];
                                                        break;

                                                    case 4:
                                                        game.visualEffects = new ParticleEffect[5];
                                                        break;

                                                    case 5:
                                                        game.visualEffects = new ParticleEffect[1];
                                                        break;

                                                    default:
                                                        break;
                                                }

                                                for (int j = 0; j < game.visualEffects.length; j++)
                                                {
                                                    game.visualEffects[j] = new ParticleEffect(16, 2, game, game.effectPhase);
                                                }
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break nextOp;
                            }

                            case 10:
                            {
                                // action is 4 bits at 16, b is a 6-bit quest index, c 8 bits and d
                                // 2 bits.
                                int action = (game.scripts[event.scriptIndex][i] >> 16) & 0xf;
                                int b = (game.scripts[event.scriptIndex][i] >> 10) & 0x3f;
                                int c = (game.scripts[event.scriptIndex][i] >> 2) & 0xff;
                                int d = (game.scripts[event.scriptIndex][i]) & 0x3;
                                updateProgress:
                                {
                                    switch (action)
                                    {
                                        case 1:
                                            // c 1 offers quest b: it sets up the offer, pushes a
                                            // QuestScreen when no screen is open, and stops with
                                            // phase 12. Any other c writes c into the quest's
                                            // state column 0.
                                            if (c == 1)
                                            {
                                                game.offeredQuest = (byte) b;
                                                game.selectedItem = -1;

                                                canvas.nextAction = 18;

                                                if (game.screens.size() == 0)
                                                {
                                                    Menu.screen = 5;
                                                    Menu.viewMode = 1;
                                                    QuestScreen sub = new QuestScreen(game);
                                                    game.screens.addElement(sub);
                                                }

                                                game.questIndex = b;
                                                event.phase = 12;
                                                break breakLoop;
                                            }
                                            game.questStates[b][0] = (byte) c;
                                            break nextOp;

                                        case 2:
                                            if (c == 1)
                                            {
                                                // For c 1 the test passes (9) when the state is 1 or
                                                // 2; for any other c it passes only when the state
                                                // equals c. For example, state 2 with c 1 gives 9,
                                                // and state 0 with c 1 gives 10.
                                                if (game.questStates[b][0] != c && game.questStates[b][0] != 2)
                                                {
                                                    event.opKind = 10;
                                                    break nextOp;
                                                }
                                                event.opKind = 9;
                                                break nextOp;
                                            }
                                            if (game.questStates[b][0] == c)
                                            {
                                                event.opKind = 9;
                                                break nextOp;
                                            }
                                            event.opKind = 10;
                                            break nextOp;

                                        case 3:
                                            // Leaves the labelled block to reach the progress
                                            // update after it.
                                            break updateProgress;

                                        case 4: /* eval progress */
                                            // When column 1 is neither 1 nor 3, the test compares
                                            // progress column 4 with target column 3 (5 of 5 gives
                                            // 9); otherwise it asks canPay with d, c and the
                                            // target.
                                            if (game.questStates[b][1] != 1 && game.questStates[b][1] != 3)
                                            {
                                                if (game.questStates[b][4] >= game.questStates[b][3])
                                                {
                                                    event.opKind = 9;
                                                    break nextOp;
                                                }
                                                event.opKind = 10;
                                                break nextOp;
                                            }
                                            if (game.player.canPay(d, c, game.questStates[b][3]))
                                            {
                                                event.opKind = 9;
                                                break nextOp;
                                            }
                                            event.opKind = 10;
                                            break nextOp;

                                        case 5:
                                            // Falls out of the switch to the unit update below,
                                            // which sets animStep to c on the hero (b 1) or on the
                                            // first nearby unit whose state[8] is b; a c of 0
                                            // leaves the value unchanged.
                                            break;

                                        default:
                                            // Actions 0 and 6 to 15 go to the spawner's target
                                            // update.
                                            game.spawner.updateTargets(action, b, c);
                                            break nextOp;
                                    }

                                    // set the layer of the hero or of the actor with this flag index
                                    if (b == 1)
                                    {
                                        if (c > 0)
                                        {
                                            game.player.animStep = (byte) c;
                                        }
                                        break nextOp;
                                    }

                                    for (int j = 0; j < game.nearObjects.size(); j++)
                                    {
                                        Unit unit = (Unit) game.nearObjects.elementAt(j);
                                        if (unit.frames != null && unit.state[8] == b)
                                        {
                                            if (c > 0)
                                            {
                                                unit.animStep = (byte) c;
                                            }
                                            break;
                                        }
                                    }
                                    break nextOp;
                                }
                                // Progress only counts while the quest's state is 1 or 2; then c
                                // is added to column 4 and checkQuestDone decides completion.
                                if (game.questStates[b][0] != 1 && game.questStates[b][0] != 2)
                                {
                                    break nextOp;
                                }
                                game.questStates[b][4] += c;
                                game.checkQuestDone(b);
                                break nextOp;
                            }

                            case 11: /* confirm dialog */
                            {
                                // id (3 bits) picks the prompt from this script's tileTexts, and
                                // a, b, c (2, 8 and 7 bits) are a cost; with c above 0 and the
                                // cost unpayable the run stops with phase 3 without asking.
                                int id = (game.scripts[event.scriptIndex][i] >> 17) & 0x7;
                                int a = (game.scripts[event.scriptIndex][i] >> 15) & 0x3;
                                int b = (game.scripts[event.scriptIndex][i] >> 7) & 0xff;
                                int c = (game.scripts[event.scriptIndex][i]) & 0x7f;

                                if (c > 0 && !game.player.canPay(a, b, c))
                                {
                                    game.getStat(0, 18, true);
                                    event.phase = 3;
                                    break breakLoop;
                                }
                                // confirm blocks until answered; yes stops with phase 1 and no
                                // with phase 2, and each path calls getStat(0, 18, true) first.
                                if (Dialogs.get(game).confirm(game.tileTexts[event.scriptIndex][id], 0))
                                {
                                    game.getStat(0, 18, true);
                                    event.phase = 1;
                                    break breakLoop;
                                }
                                game.getStat(0, 18, true);
                                event.phase = 2;
                                break breakLoop;
                            }

                            case 12: /* choice dialog */
                            {
                                int a = (game.scripts[event.scriptIndex][i] >> 14) & 0x3f;
                                int b = (game.scripts[event.scriptIndex][i] >> 8) & 0x3f;

                                // The text is split on newlines into the question and the options;
                                // with a single line no dialog is shown and value is left
                                // unchanged.
                                final String[] tokens = DataUtil.splitString(game.tileTexts[event.scriptIndex][a], '\n');
                                if (tokens.length > 1)
                                {
                                    final String question = tokens[0];
                                    final String[] options = new String[tokens.length - 1];
                                    for (int j = 0; j < options.length; j++)
                                    {
                                        options[j] = tokens[j + 1];
                                    }

                                    int answer;
                                    if (b == 0)
                                    {
                                        // b 0 offers no cancel; otherwise -7 cancels and choose
                                        // returns -1.
                                        answer = Dialogs.get(game).choose(question, options, false);
                                    }
                                    else
                                    {
                                        answer = Dialogs.get(game).choose(question, options, true);
                                    }
                                    // The first option sets value 1, matching ops with filter
                                    // nibble 1; a cancel sets 0, which only unfiltered ops match.
                                    event.value = answer + 1;
                                }
                                game.getStat(0, 18, true);
                                event.phase = 5;
                                break breakLoop;
                            }

                            case 13: /* place objects on grid */
                            {
                                // a (4 bits) selects the unit as in op 9 (1 hero, above 1 by
                                // state[13]), b (2 bits) the action, and c and d (7 bits) a cell
                                // or ids.
                                int a = (game.scripts[event.scriptIndex][i] >> 16) & 0xf;
                                int b = (game.scripts[event.scriptIndex][i] >> 14) & 0x3;
                                int c = (game.scripts[event.scriptIndex][i] >> 7) & 0x7f;
                                int d = (game.scripts[event.scriptIndex][i]) & 0x7f;

                                Unit actor = null;
                                if (a > 1)
                                {
                                    for (int j = 0; j < game.nearObjects.size(); j++)
                                    {
                                        if (((Unit) game.nearObjects.elementAt(j)).frames != null
                                                && ((Unit) game.nearObjects.elementAt(j)).state[13] == a)
                                        {
                                            actor = (Unit) game.nearObjects.elementAt(j);
                                            break;
                                        }
                                    }
                                }
                                else if (a == 1)
                                {
                                    actor = game.player;
                                }

                                switch (b)
                                {
                                    case 0:
                                        // Moves the hero to cell (c, d) and writes its pixel into
                                        // stats[0] and stats[1], the pair measure later reads.
                                        game.player.state[0] = (byte) c;
                                        game.player.state[1] = (byte) d;
                                        game.toPixel(c, d, game.player.stats);
                                        break;

                                    case 1: /* create a new actor */
                                    {
                                        final Unit newActor = new Unit(game);
                                        // The sprite comes from effectAnimIds[1][a], and the unit
                                        // is allocated with true only when animation data exists
                                        // and bits 4-9 of its flags are not 50.
                                        final short spriteID = game.effectAnimIds[1][a];
                                        final int entry = canvas.spriteFlags[spriteID];
                                        final short actorData[][] = canvas.animations[spriteID];

                                        if (actorData != null && ((entry >> 4) & 0x3f) != 50)
                                        {
                                            newActor.allocate(true);
                                        }
                                        else
                                        {
                                            newActor.allocate(false);
                                        }

                                        newActor.setup(0, 0, actorData, entry, 0, spriteID);
                                        game.nearObjects.addElement(newActor);
                                        // The new unit is placed at 0,0 and tagged with state[8] =
                                        // d and state[13] = c, so later ops can find it by either
                                        // index.
                                        newActor.state[8] = (byte) d;
                                        newActor.state[13] = (byte) c;
                                    }
                                    break;

                                    case 2: /* relocate an actor */
                                    {
                                        // Sets both the current cell and state[2]/state[3], which
                                        // dispatch uses as the centre of its random walks.
                                        actor.state[0] = actor.state[2] = (byte) c;
                                        actor.state[1] = actor.state[3] = (byte) d;
                                        game.toPixel(c, d, actor.stats);
                                    }
                                    break;

                                    case 3:
                                        actor.loadTemplate(1, d, false);
                                        actor.setAction(c, c, 0);
                                        break;

                                    default:
                                        break;
                                }
                                break nextOp;
                            }

                            case 14: /* hero follows the owner */
                            {
                                // mode 0 picks game.random(3) + 1; b (12 bits) goes to moveParam.
                                // The hero is linked to the owner and set to action 2 facing it,
                                // so this op needs an owner.
                                int mode = (game.scripts[event.scriptIndex][i] >> 17) & 0x7;
                                int b = (game.scripts[event.scriptIndex][i] >> 5) & 0xfff;
                                final byte[] info = new byte[5];
                                game.player.measure(info, event.owner.stats[0], event.owner.stats[1]);

                                if (mode == 0)
                                {
                                    game.player.moveStyle = (byte) (game.random(3) + 1);
                                }
                                else
                                {
                                    game.player.moveStyle = (byte) mode;
                                }
                                game.player.moveParam = (short) b;
                                game.player.partner = event.owner;
                                game.player.setAction(info[0], info[0], 2);
                                break nextOp;
                            }

                            default:
                                break nextOp;
                        }

                        // Only op 1 types 2 and 3 and op 2 reach this step. The low 20 bits go to
                        // the owner's stats[2], or to getStat 5 for row 0 and getStat 4 for other
                        // rows.
                        int argPos = game.scripts[event.scriptIndex][i] & 0xfffff;
                        if (event.owner != null)
                        {
                            event.owner.stats[2] = (short) argPos;
                        }
                        else if (game.scripts[event.scriptIndex] == game.scripts[0])
                        {
                            game.getStat(5, argPos, true);
                        }
                        else
                        {
                            game.getStat(4, argPos, true);
                        }
                    }
                }
            }
            i++;
            // counter is saved after each finished op, so the next call starts after it; an op
            // that stops the walk leaves counter on itself.
            event.counter = i;
        }

        // An event is dequeued only once every op is consumed; an event stopped by breakLoop stays
        // in game.effects.
        if (event.counter == game.scripts[event.scriptIndex].length)
        {
            game.effects.removeElement(event);
        }

        return result;
    }

    public final void runSceneScript(int kind, boolean auto)
    {
        // The current map index becomes the event value, so ops filter by map; a map index of 16
        // makes run end before any op runs.
        int currentMap = game.getStat(1, 0, false);

        if (auto)
        {
            // auto runs row 0 of the loaded scripts, while a non-auto call replaces game.scripts
            // with a single row holding the global script. Neither event is queued in
            // game.effects.
            if (game.scripts != null)
            {
                Effect event = new Effect(0, kind, currentMap, null);
                game.getStat(0, 18, true);
                run(event);
            }
        }
        else
        {
            game.scripts = new int[1][];
            game.scripts[0] = canvas.globalScript;

            Effect event = new Effect(0, kind, currentMap, null);
            game.getStat(0, 18, true);
            run(event);
        }
    }

    final void resetView(boolean leaveCenter, boolean lockPos)
    {
        // Clears the hero's turn and step state and updates it once; lockPos skips the companion,
        // nearby units and monsters.
        game.player.turnTimer = 0;
        game.player.stepCount = 0;
        game.player.waiting = false;
        game.player.update(0);

        if (!lockPos)
        {
            if (game.player.companionVisible && !game.player.hidden)
            {
                game.companion.update(0);
            }

            game.updateNearObjects(0);
            game.updateMonsters();
        }

        // leaveCenter keeps the view on curX/curY, as needed while scrolling; otherwise the view
        // follows the hero unless a battle is on.
        if (leaveCenter)
        {
            game.scrollView(game.curX, game.curY, false, false);
        }
        else if (!game.inBattle)
        {
            game.renderer.moveTowardTarget(game.player);
        }

        // The draw list is rebuilt with the hero first and each nearby unit inserted through
        // insertSorted.
        game.actors.removeAllElements();
        game.insertSorted(game.player);

        for (int i = 0; i < game.nearObjects.size(); i++)
        {
            game.insertSorted((Unit) game.nearObjects.elementAt(i));
        }

        // Advances game.stats[0], which Dialogs.draw passes to drawAnimation as its frame count.
        game.stats[0]++;
    }

    // moves the view 8 pixels toward the target; true once it is reached
    final boolean stepViewToward(short ox, short oy, short nx, short ny, int delay)
    {
        int stepX = 0;
        if (Math.abs(nx - ox) > 0)
        {
            // The step is the sign of the distance times 8: ox 100 and nx 125 give +8, so the view
            // moves to 108.
            stepX = (nx - ox) / Math.abs(nx - ox) << 3;
        }

        int stepY = 0;
        if (Math.abs(ny - oy) > 0)
        {
            stepY = (ny - oy) / Math.abs(ny - oy) << 3;
        }

        // When both remaining distances are under 8, it returns true without writing curX/curY;
        // for example, at ox 120 and nx 125 the view stays 5 pixels short unless the other axis
        // still moves, in which case x snaps to nx.
        if (Math.abs(ox - nx) >= Math.abs(stepX) && stepX != 0
                || Math.abs(oy - ny) >= Math.abs(stepY) && stepY != 0)
        {
            int x;
            if (Math.abs(ox - nx) >= Math.abs(stepX))
            {
                x = ox + stepX;
            }
            else
            {
                x = nx;
            }

            int y;
            if (Math.abs(oy - ny) >= Math.abs(stepY))
            {
                y = oy + stepY;
            }
            else
            {
                y = ny;
            }

            game.curX = (short) x;
            game.curY = (short) y;
            resetView(true, true);
            return false;
        }

        return true;
    }

    /**
     * Busy means any nearby unit with frames, or the hero, has a path or state[10] 1, the value
     * chooseDirection and wander set; while busy the view is refreshed and false returned.
     */
    final boolean isIdle()
    {
        boolean busy = false;

        for (int i = 0; i < game.nearObjects.size(); i++)
        {
            Unit actor = (Unit) game.nearObjects.elementAt(i);
            if (actor.frames != null && (actor.path.size() != 0 || actor.state[10] == 1))
            {
                busy = true;
                break;
            }
        }

        if (game.player.path.size() == 0)
        {
            if (game.player.state[10] == 1)
            {
                busy = true;
            }
        }
        else
        {
            busy = true;
        }

        if (busy)
        {
            resetView(false, false);
            return false;
        }
        return true;
    }

    final boolean isActionDone()
    {
        // The first call after op 9 kind 2 always returns false because waitDone starts false;
        // later calls return false while the unit is still in action waitOp and not finished.
        if ((game.activeObject.state[10] == game.waitOp && !game.activeObject.finished) || !game.waitDone)
        {
            game.waitDone = true;
            game.eventRunner.resetView(true, false);
            return false;
        }

        return true;
    }


    /**
     * Per-frame behaviour of one unit; kind picks the branch, actionState and moveFlags report the
     * unit's current action and movement result, and kinds 48 to 50 or a unit without frames do
     * nothing.
     */
    public final void dispatch(Unit actor, int actionState, int moveFlags, int kind)
    {
        if (actor.frames == null || kind == 50 || kind == 49 || kind == 48)
            return;

        // state[7] below 0, set by script op 8, freezes the unit.
        if (actor.state[7] < 0)
        {
            return;
        }

        final byte info[] = new byte[5];
        switch (kind)
        {
            case 0:
            {
                actor.setAction(actor.state[9], actor.state[11], 0);
                return;
            }

            case 47:
            {
                // During a script event the unit only stops when moveFlags bit 0 is set, clearing
                // its target and path; otherwise it is left alone.
                if (game.pendingEvent)
                {
                    if ((moveFlags & 0x1) != 0)
                    {
                        actor.state[27] = -1;
                        actor.state[28] = -1;
                        actor.path.removeAllElements();
                        actor.setAction(actor.state[9], actor.state[11], 0);
                    }
                    return;
                }

                // Cell distance is |dx| + |dy|; for example, (3,4) and (6,2) give 3 + 2 = 5.
                final int dist = Math.abs(Math.abs(actor.state[0] - game.player.state[0])
                        + Math.abs(actor.state[1] - game.player.state[1]));

                if (dist <= 6)
                {
                    // While the state[38] cooldown runs, each call decrements it and either holds
                    // action 0 or moves toward the hero.
                    if (actor.state[38] > 0)
                    {
                        actor.state[38]--;
                        if (game.random(10) >= 4)
                        {
                            actor.setAction(actor.state[11], actor.state[11], 0);
                            return;
                        }
                        chooseDirection(actor, dist, 0);
                        return;
                    }

                    boolean found = false;
                    for (int i = 0; i < game.nearObjects.size(); i++)
                    {
                        Unit other = (Unit) game.nearObjects.elementAt(i);
                        final int dist2 = Math.abs(Math.abs(actor.state[0] - other.state[0])
                                + Math.abs(actor.state[1] - other.state[1]));

                        // Every other nearby unit within 8 cells that is active, while the hero's
                        // state[10] is not 11 or 12, may be targeted; a random skill slot 10 to 13
                        // must be learned by the hero, and the last unit that passes sets the
                        // action (slot + 31) and a cooldown of 10.
                        if (game.player.state[10] != 11 && game.player.state[10] != 12
                                && dist2 < 8 && other != actor && !other.isInactive(true))
                        {
                            found = true;
                            int action = game.random(4);

                            if (game.player.skills[action + 10][1] > 0)
                            {
                                actor.measure(info, other.stats[0], other.stats[1]);
                                actor.setAction(info[4], info[4], action + 31);
                                actor.state[38] = 10;
                            }
                        }
                    }
                    if (!found && game.random(10) < 3)
                    {
                        chooseDirection(actor, dist, 0);
                        return;
                    }
                    break;
                }
                // Beyond 6 cells the unit heads for the hero.
                chooseDirection(actor, dist, 0);
                return;
            }

            default:
            {
                if (game.pendingEvent)
                {
                    if ((moveFlags & 0x1) != 0)
                    {
                        actor.state[27] = -1;
                        actor.state[28] = -1;
                        actor.path.removeAllElements();
                        actor.setAction(actor.state[9], actor.state[11], 0);
                    }
                    return;
                }

                // Units out of view, or with buff timers 9 or 11 running, do nothing this frame.
                if (!actor.inView || actor.buffTimers[9] > 0 || actor.buffTimers[11] > 0)
                    break;

                int dist = Math.abs(Math.abs(actor.state[0] - game.player.state[0])
                        + Math.abs(actor.state[1] - game.player.state[1]));

                // A distance of 500 fails every range test, so hostile units stop engaging while
                // the hero is in state 11 or 12 or has a cooldown.
                if (game.player.state[10] == 11 || game.player.state[10] == 12)
                {
                    dist = 500;
                }
                else if (game.player.cooldown > 0)
                {
                    dist = 500;
                }

                if (actor.state[38] > 0)
                {
                    actor.state[38]--;
                    if (game.random(10) >= 6)
                    {
                        actor.setAction(actor.state[11], actor.state[11], 0);
                        return;
                    }
                    else
                    {
                        if (dist < actor.state[74] + 1)
                        {
                            chooseDirection(actor, dist, 0);
                        }
                        return;
                    }
                }

                // state[29] is the mode: 0 and 1 idle, 2 hold at range and 3 engage. state[74] is
                // the range r, and state[39] must be at least 2 before the unit engages.
                switch (actor.state[29])
                {
                    case 0:
                    {
                        // dist below r enters mode 3; dist below r + 1 after that fails means dist
                        // equals r and enters mode 2, taking its countdown from state[30]. For
                        // example, with r 3, dist 2 engages and dist 3 holds.
                        if (dist < actor.state[74] && actor.state[39] >= 2)
                        {
                            actor.state[29] = 3;
                            clearPath(actor);
                            return;
                        }
                        else if (dist < actor.state[74] + 1 && actor.state[39] >= 2)
                        {
                            actor.state[29] = 2;
                            actor.state[4] = actor.state[30];
                            actor.measure(info, game.player.stats[0], game.player.stats[1]);
                            actor.setAction(info[4], info[4], 4);
                            clearPath(actor);
                            return;
                        }
                        else if (actor.state[4] <= 0 && (actionState == 0 || actionState == 7))
                        {
                            if (actor.state[23] != 3)
                            {
                                actor.state[75] = (byte) (actor.state[31] + 1);
                                actor.state[22] = (byte) (actor.state[32] - 1);
                            }

                            // random cell around the home cell
                            actor.state[27] = (byte) (game.random(actor.state[74] << 1) + actor.state[2] - actor.state[74]);
                            actor.state[28] = (byte) (game.random(actor.state[74] << 1) + actor.state[3] - actor.state[74]);

                            if (actor.state[27] >= 0 && actor.state[27] < game.layout[0].length - 1
                                    && actor.state[28] >= 0 && actor.state[28] < game.layout.length - 1)
                            {
                                // Only the axis with the larger offset is kept, so the walk is a
                                // straight line.
                                if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1]))
                                {
                                    actor.state[28] = actor.state[1];
                                }
                                else
                                {
                                    actor.state[27] = actor.state[0];
                                }
                                moveTo(actor, actor.state[27], actor.state[28]);
                                return;
                            }
                            actor.state[4] = (byte) (game.random(5) + 5);
                            actor.setAction(actor.state[9], actor.state[11], 0);
                            return;
                        }
                        else if (actionState == 0)
                        {
                            if (game.random(10) <= 2 && actor.state[23] != 3)
                            {
                                // Turns one step, or with a second roll one step the other way,
                                // with -1 wrapping to 3; for example, state[11] 3 becomes 4 and %
                                // 4 faces 0, while the stored 4 is kept.
                                actor.state[11]++;
                                if (game.random(10) >= 5)
                                {
                                    actor.state[11] -= 2;
                                    if (actor.state[11] == -1)
                                    {
                                        actor.state[11] = 3;
                                    }
                                }

                                actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                                return;
                            }
                        }
                        else if (actionState == 1 && (moveFlags & 0x3) != 0)
                        {
                            actor.state[27] = -1;
                            actor.state[28] = -1;
                            actor.state[4] = (byte) (game.random(10) + 5);
                            actor.setAction(actor.state[11], actor.state[11], 0);
                            return;
                        }
                    }
                    break;

                    // Mode 1 enters modes 3 and 2 like mode 0 but never starts a random walk; a
                    // blocked move only clears the path.
                    case 1:
                    {
                        if (dist < actor.state[74] && actor.state[39] >= 2)
                        {
                            actor.state[29] = 3;
                            clearPath(actor);
                            return;
                        }
                        else if (dist < actor.state[74] + 1 && actor.state[39] >= 2)
                        {
                            actor.state[29] = 2;
                            actor.state[4] = actor.state[30];
                            actor.measure(info, game.player.stats[0], game.player.stats[1]);
                            actor.setAction(info[4], info[4], 4);
                            clearPath(actor);
                            return;
                        }
                        else if (actor.state[4] <= 0 && (actionState == 0 || actionState == 7))
                        {
                            return;
                        }
                        else if (actionState == 0)
                        {
                            if (game.random(10) <= 2 && actor.state[23] != 3)
                            {
                                actor.state[11]++;
                                if (game.random(10) >= 5)
                                {
                                    actor.state[11] -= 2;
                                    if (actor.state[11] == -1)
                                    {
                                        actor.state[11] = 3;
                                    }
                                }

                                actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                                return;
                            }
                        }
                        else if (actionState == 1 && (moveFlags & 0x3) != 0)
                        {
                            actor.path.removeAllElements();
                            actor.state[4] = (byte) (game.random(10) + 5);
                            actor.setAction(actor.state[9], actor.state[11], 0);
                            return;
                        }
                    }
                    break;

                    case 2:
                    {
                        // Restores state[75]/state[22] from state[31]/state[32], reversing the
                        // offsets resetAi applies.
                        actor.state[75] = actor.state[31];
                        actor.state[22] = actor.state[32];

                        if (dist < actor.state[74])
                        {
                            actor.state[29] = 3;
                            clearPath(actor);
                            return;
                        }
                        else if (dist < actor.state[74] + 1)
                        {
                            actor.state[4]--;
                            if (actor.state[4] < 0)
                            {
                                actor.state[29] = 3;
                                clearPath(actor);
                                return;
                            }
                            break;
                        }
                        resetAi(actor);
                        return;
                    }

                    case 3:
                    {
                        // Starts any queued rule action before deciding anything new.
                        startQueuedAction(actor);
                        if (dist < actor.state[74] + 1)
                        {
                            if ((moveFlags & 0x3) != 0)
                            {
                                actor.state[40] = 0;
                            }

                            // A new rule is picked only when the queue is empty, state[40] is not
                            // 1 and the state[38] cooldown has run out.
                            if (actor.actions != null && actor.actions.size() == 0) // if no action queued
                            {
                                int bestScore = 0;
                                int bestRule = -1;

                                if (actor.state[40] != 1)
                                {
                                    if (actor.state[38] <= 0)
                                    {
                                        // pick the rule with the highest score
                                        for (int i = 0; i < actor.rules.length; i++)
                                        {
                                            // Rule rows hold [0] type, [1] range in cells, [2] a
                                            // condition flag, [3] chance against game.random(100)
                                            // and [4] score; a strictly higher score wins, so ties
                                            // keep the earlier rule. Types 3 to 5 need health
                                            // below 75 percent (30 of 40 is exactly 75 and fails),
                                            // type 7 below 50 percent, and type 1 with [2] above 0
                                            // needs the hero within 20 pixels on either axis.
                                            switch (actor.rules[i][0])
                                            {
                                                case 1:
                                                {
                                                    int r = game.random(100);
                                                    if ((actor.rules[i][2] == 0 && dist <= actor.rules[i][1]
                                                            || actor.rules[i][2] > 0 && (Math.abs(actor.stats[0] - game.player.stats[0]) <= 20
                                                            || Math.abs(actor.stats[1] - game.player.stats[1]) <= 20)
                                                            && dist <= actor.rules[i][1])
                                                            && r < actor.rules[i][3] && actor.rules[i][4] > bestScore)
                                                    {
                                                        bestRule = i;
                                                        bestScore = actor.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 2:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= actor.rules[i][1] && r <= actor.rules[i][3]
                                                            && actor.skillTimer == 0 && actor.rules[i][4] > bestScore)
                                                    {
                                                        bestRule = i;
                                                        bestScore = actor.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 3:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= actor.rules[i][1] && r <= actor.rules[i][3]
                                                            && actor.skillTimer == 0 && actor.health[0] * 100 / actor.health[1] < 75
                                                            && actor.rules[i][4] > bestScore)
                                                    {
                                                        bestRule = i;
                                                        bestScore = actor.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 4:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= actor.rules[i][1] && r <= actor.rules[i][3]
                                                            && actor.skillTimer == 0 && actor.health[0] * 100 / actor.health[1] < 75
                                                            && actor.rules[i][4] > bestScore)
                                                    {
                                                        bestRule = i;
                                                        bestScore = actor.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 5:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= actor.rules[i][1] && r <= actor.rules[i][3]
                                                            && actor.skillTimer == 0 && actor.health[0] * 100 / actor.health[1] < 75
                                                            && actor.rules[i][4] > bestScore)
                                                    {
                                                        bestRule = i;
                                                        bestScore = actor.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 6:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= actor.rules[i][1] && r <= actor.rules[i][3]
                                                            && actor.rules[i][4] > bestScore)
                                                    {
                                                        bestRule = i;
                                                        bestScore = actor.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 7:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= actor.rules[i][1] && r <= actor.rules[i][3]
                                                            && actor.skillTimer == 0 && actor.health[0] * 100 / actor.health[1] < 50
                                                            && actor.rules[i][4] > bestScore)
                                                    {
                                                        bestRule = i;
                                                        bestScore = actor.rules[i][4];
                                                    }
                                                }
                                                break;

                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    int chance;
                                    // chance is the highest game.random(10) roll that still acts.
                                    // actionState 8 uses 9, or for state[25] 2: 5 when state[26]
                                    // is 1, dist itself within 2 cells, else 7. Other states use
                                    // 9, or for state[25] 2: 9, 3 within 1 cell, else 8.
                                    switch (actionState)
                                    {
                                        case 8:
                                            chance = 9;
                                            actor.state[40] = 0;
                                            if (actor.state[25] == 2)
                                            {
                                                if (actor.state[26] == 1)
                                                {
                                                    chance = 5;
                                                }
                                                else if (dist <= 2)
                                                {
                                                    chance = dist;
                                                }
                                                else
                                                {
                                                    chance = 7;
                                                }
                                            }
                                            break;

                                        default:
                                            chance = 9;
                                            if (actor.state[25] == 2)
                                            {
                                                if (actor.state[26] == 1)
                                                {
                                                    chance = 9;
                                                }
                                                else if (dist <= 1)
                                                {
                                                    chance = 3;
                                                }
                                                else
                                                {
                                                    chance = 8;
                                                }
                                            }
                                            break;
                                    }

                                    if (bestRule >= 0)
                                    {
                                        if (game.random(10) <= chance)
                                        {
                                            // Packs the rule's fields into the 15-byte action
                                            // record that startQueuedAction reads, with rule[2]
                                            // placed at data[8].
                                            byte data[] = new byte[15];
                                            data[0] = actor.rules[bestRule][0];
                                            data[1] = actor.rules[bestRule][5];
                                            data[2] = actor.rules[bestRule][6];
                                            data[3] = actor.rules[bestRule][7];
                                            data[4] = actor.rules[bestRule][8];
                                            data[5] = actor.rules[bestRule][9];
                                            data[6] = actor.rules[bestRule][10];
                                            data[7] = actor.rules[bestRule][11];
                                            data[8] = actor.rules[bestRule][2];
                                            data[9] = actor.rules[bestRule][12];
                                            data[10] = actor.rules[bestRule][13];
                                            data[11] = actor.rules[bestRule][14];
                                            data[12] = actor.rules[bestRule][15];
                                            data[13] = actor.rules[bestRule][16];
                                            data[14] = actor.rules[bestRule][17];
                                            actor.actions.addElement(data);
                                            startQueuedAction(actor);
                                            // This break and the next one leave the mode switch,
                                            // so the chooseDirection call with force 0 below only
                                            // runs when no rule was picked or state[40] is 1.
                                            break;
                                        }
                                        // Force 1 rules out the random side-step in
                                        // chooseDirection.
                                        chooseDirection(actor, dist, 1);
                                        break;
                                    }
                                }
                                // Without a new rule the unit keeps closing in on the hero.
                                chooseDirection(actor, dist, 0);
                                return;
                            }
                            break;
                        }
                        // Out of range in mode 3, the unit returns to mode 0.
                        resetAi(actor);
                    }
                    break;

                    default:
                        break;
                }
            }
            break;
        }
    }

    private static void clearPath(Unit actor)
    {
        actor.path.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
    }

    /**
     * Sets the target cell state[27]/state[28] for the next move. Units with state[23] 4 never
     * move, and other units head for the hero's cell unless state[25] 2 rolls a side-step through
     * wander or none of its tests pass.
     */
    private void chooseDirection(Unit actor, int dist, int force)
    {
        byte info[] = new byte[5];

        if (actor.state[23] == 4)
        {
            return;
        }

        if (actor.state[25] == 2)
        {
            if (actor.state[26] == 2)
            {
                if (actor.state[40] == 0)
                {
                    // state[40] set to 1 blocks new choices until resetAi, track or mode 3 clears
                    // it.
                    if (dist <= 2 && game.random(10) <= 8)
                    {
                        actor.state[40] = 1;
                    }
                    else if (force == 0 && game.random(10) < 3)
                    {
                        actor.state[40] = 1;
                        wander(actor, 2, true);
                    }
                    else if (dist >= 2 && game.random(10) < 7)
                    {
                        actor.state[27] = game.player.state[0];
                        actor.state[28] = game.player.state[1];
                        if (actor.state[10] != 1)
                        {
                            actor.measure(info, game.player.stats[0], game.player.stats[1]);
                            actor.setAction(info[0], info[4], 1);
                            // state[7] stores the facing info[4] plus 4.
                            actor.state[7] = (byte) (info[4] + 4);
                        }
                    }
                }
            }
            else if (actor.path.size() == 0 && actor.state[40] == 0)
            {
                if (force == 0 && game.random(10) < 2)
                {
                    actor.state[40] = 1;
                    wander(actor, 1, true);
                }
                else if (game.random(10) < 7)
                {
                    actor.state[27] = game.player.state[0];
                    actor.state[28] = game.player.state[1];

                    if (actor.state[10] != 1)
                    {
                        actor.measure(info, game.player.stats[0], game.player.stats[1]);
                        actor.setAction(info[0], info[4], 1);
                        actor.state[7] = (byte) (info[4] + 4);
                    }
                }
            }
        }
        else
        {
            actor.state[27] = game.player.state[0];
            actor.state[28] = game.player.state[1];
            if (actor.state[10] != 1)
            {
                actor.measure(info, game.player.stats[0], game.player.stats[1]);
                actor.setAction(info[0], info[4], 1);
                actor.state[7] = (byte) (info[4] + 4);
            }
        }

        // move along one axis only
        if (Math.abs(actor.state[27] - actor.state[0]) > Math.abs(actor.state[28] - actor.state[1]))
        {
            // For example, an actor at (5,5) with target (9,7) keeps x 9 and drops the y change,
            // moving to (9,5).
            actor.state[28] = actor.state[1];
        }
        else
        {
            actor.state[27] = actor.state[0];
        }
        // state[10] 1 marks the unit as moving, which isIdle treats as busy.
        if (actor.state[10] != 1)
        {
            actor.state[10] = 1;
        }
    }


    /**
     * Picks a target cell near the hero on the side the actor is on, at least maxDist away on the
     * axis that measure's info[0] names.
     */
    private void wander(Unit actor, int maxDist, boolean chance)
    {
        byte rx, ry;

        byte rdx = (byte) (game.random(3) - 1);
        byte rdy = (byte) (game.random(3) - 1);

        // randomize direction
        if (game.random(2) == 1)
        {
            rx = (byte) (rdx + (game.random(2) + 1));
            ry = (byte) (rdy + (game.random(2) + 1));
        }
        else
        {
            rx = (byte) (rdx - (game.random(2) + 1));
            ry = (byte) (rdy - (game.random(2) + 1));
        }

        // keep the target on the side of the hero the actor comes from
        byte info[] = new byte[5];
        actor.measure(info, game.player.stats[0], game.player.stats[1]);

        // info[0] 0 forces ry negative, 1 forces rx negative, 2 forces ry positive and any other
        // value forces rx positive; the forced size is game.random(2) + maxDist.
        if (info[0] == 0)
        {
            if (ry >= 0)
            {
                ry = (byte) -(game.random(2) + maxDist);
            }
        }
        else if (info[0] == 1)
        {
            if (rx >= 0)
            {
                rx = (byte) -(game.random(2) + maxDist);
            }
        }
        else if (info[0] == 2)
        {
            if (ry <= 0)
            {
                ry = (byte) (game.random(2) + maxDist);
            }
        }
        else
        {
            if (rx <= 0)
            {
                rx = (byte) (game.random(2) + maxDist);
            }
        }

        // The offset is applied to the hero's cell and clamped to columns 0 to layout[0].length -
        // 1 and rows 0 to layout.length - 1.
        rx += game.player.state[0];
        ry += game.player.state[1];

        if (rx < 0)
        {
            rx = 0;
        }
        else if (rx > game.layout[0].length - 1)
        {
            rx = (byte) (game.layout[0].length - 1);
        }

        if (ry < 0)
        {
            ry = 0;
        }
        else if (ry > game.layout.length - 1)
        {
            ry = (byte) (game.layout.length - 1);
        }

        actor.state[27] = rx;
        actor.state[28] = ry;

        if (actor.state[10] != 1)
        {
            actor.state[10] = 1;
        }
    }


    /**
     * Applies only the head of the queue: data[2..14] go to state[61..73], data[1] becomes the
     * state[38] cooldown, and type 0 keeps action 0 while types 1 to 7 face the hero with actions
     * 13, 35, 36, 37, 39, 41 and 42.
     */
    private void startQueuedAction(Unit actor)
    {
        if (actor.actions != null && actor.actions.size() > 0)
        {
            byte info[] = new byte[5];

            byte data[] = (byte[]) actor.actions.firstElement();

            actor.state[61] = data[2];
            actor.state[62] = data[3];
            actor.state[63] = data[4];
            actor.state[64] = data[5];
            actor.state[65] = data[6];
            actor.state[66] = data[7];
            actor.state[67] = data[8];
            actor.state[68] = data[9];
            actor.state[69] = data[10];
            actor.state[70] = data[11];
            actor.state[71] = data[12];
            actor.state[72] = data[13];
            actor.state[73] = data[14];

            switch (data[0])
            {
                case 0:
                    actor.setAction(actor.state[9], actor.state[11], 0);
                    actor.state[38] = data[1];
                    break;

                case 1:
                    actor.measure(info, game.player.stats[0], game.player.stats[1]);
                    actor.setAction(info[4], info[4], 13);
                    actor.state[38] = data[1];
                    break;

                case 2:
                    actor.measure(info, game.player.stats[0], game.player.stats[1]);
                    actor.setAction(info[4], info[4], 35);
                    actor.state[38] = data[1];
                    break;

                case 3:
                    actor.measure(info, game.player.stats[0], game.player.stats[1]);
                    actor.setAction(info[4], info[4], 36);
                    actor.state[38] = data[1];
                    break;

                case 4:
                    actor.measure(info, game.player.stats[0], game.player.stats[1]);
                    actor.setAction(info[4], info[4], 37);
                    actor.state[38] = data[1];
                    break;

                case 5:
                    actor.measure(info, game.player.stats[0], game.player.stats[1]);
                    actor.setAction(info[4], info[4], 39);
                    actor.state[38] = data[1];
                    break;

                case 6:
                    actor.measure(info, game.player.stats[0], game.player.stats[1]);
                    actor.setAction(info[4], info[4], 41);
                    actor.state[38] = data[1];
                    break;

                case 7:
                    actor.measure(info, game.player.stats[0], game.player.stats[1]);
                    actor.setAction(info[4], info[4], 42);
                    actor.state[38] = data[1];
                    break;

                default:
                    break;
            }
            // The head is removed even for an unknown type, so a bad record cannot stall the
            // queue.
            actor.actions.removeElementAt(0);
        }
    }

    /**
     * Returns the unit to mode 0: it clears the cooldown, queue, path, target and state[40], and
     * reloads state[39] from state[24].
     */
    private static void resetAi(Unit actor)
    {
        actor.state[38] = 0;
        actor.actions.removeAllElements();
        actor.path.removeAllElements();
        actor.state[27] = -1;
        actor.state[28] = -1;
        actor.state[39] = actor.state[24];
        actor.state[40] = 0;
        actor.state[29] = 0;
        if (actor.state[23] != 3)
        {
            actor.state[75] = (byte) (actor.state[31] + 1);
            actor.state[22] = (byte) (actor.state[32] - 1);
        }

        actor.setAction(actor.state[11], actor.state[11], 0);
    }

    /**
     * Counts calls without a cell change in state[33], against the last cell kept in
     * state[34]/state[35]; after 10 such calls in a row the unit's AI is reset.
     */
    final void track(Unit actor)
    {
        if (actor.state[34] == actor.state[0] && actor.state[35] == actor.state[1])
        {
            actor.state[33]++;
        }
        else
        {
            actor.state[33] = 0;
        }

        if (actor.state[33] >= 10)
        {
            // re-calc move action
            resetAi(actor);
            actor.state[40] = 0;
            actor.state[33] = 0;
        }
        actor.state[34] = actor.state[0];
        actor.state[35] = actor.state[1];
    }

    /**
     * Starts a walk toward the pixel of cell (x, y), facing info[0]; units with state[23] 4 never
     * move.
     */
    private void moveTo(Unit actor, short x, short y)
    {
        if (actor.state[23] == 4)
        {
            return;
        }

        byte info[] = new byte[5];

        final short pos[] = new short[2];
        game.toPixel(x, y, pos);
        actor.measure(info, pos[0], pos[1]);
        actor.setAction(info[0], info[4], 1);
        actor.state[7] = (byte) (info[4] + 4);
    }

    private void setPath(Unit actor, byte x, byte y)
    {
        // Without a route grid nothing happens and the unit keeps its path.
        if (game.route != null)
        {
            // For the hero every nearby unit's cell is blocked, and for any other unit the hero's
            // cell; the same cells are unblocked after the search, so the grid is left as it was.
            if (actor == game.player)
            {
                for (int i = 0; i < game.nearObjects.size(); i++)
                {
                    Unit other;
                    if ((other = (Unit) game.nearObjects.elementAt(i)).frames != null)
                    {
                        game.route.blockCell(other.state[0], other.state[1]);
                    }
                }
            }
            else
            {
                game.route.blockCell(game.player.state[0], game.player.state[1]);
            }

            game.route.findPath(actor.state[0], actor.state[1], x, y, GameCore.DIRECTIONS);
            // The path is copied into a new Vector before the shared route lists are cleared and
            // trimmed for the next search.
            actor.path = new Vector();
            for (int i = 0; i < game.route.path.size(); i++)
            {
                actor.path.addElement(game.route.path.elementAt(i));
            }

            final PathGrid r = game.route;
            r.openList.removeAllElements();
            r.openList.trimToSize();

            r.closedList.removeAllElements();
            r.closedList.trimToSize();

            r.path.removeAllElements();
            r.path.trimToSize();

            if (actor == game.player)
            {
                for (int i = 0; i < game.nearObjects.size(); i++)
                {
                    Unit other;
                    if ((other = (Unit) game.nearObjects.elementAt(i)).frames != null)
                    {
                        game.route.unblockCell(other.state[0], other.state[1]);
                    }
                }
            }
            else
            {
                game.route.unblockCell(game.player.state[0], game.player.state[1]);
            }

            // An empty result leaves the unit standing with action 0; otherwise it heads for the
            // first step.
            if (actor.path.size() != 0)
            {
                moveTo(actor, ((short[]) actor.path.firstElement())[0], ((short[]) actor.path.firstElement())[1]);
            }
            else
            {
                actor.setAction(actor.state[9], actor.state[11], 0);
            }
        }
    }


    public Effect()
    {
    }


    /**
     * Sums per-character widths from the font; an empty string gives 0.
     */
    public static int stringWidth(String str, Font f)
    {
        int result = 0;
        for (int i = 0; i < str.length(); i++)
        {
            result += f.charWidth(str.charAt(i));
        }
        return result;
    }
}
