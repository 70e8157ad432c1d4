package app.maze;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class Effect
{
    private GameCore game;
    private DataUtil progress;
    private Dialog dialog;

    int pc; // index of the next op to run
    int scriptIndex;
    int value;
    int nextState;

    private int opKind;
    Unit owner;
    private int storedValue;
    private boolean autoRun;
    private boolean done;


    public Effect(GameCore g)
    {
        this.game = g;
        this.progress = g.canvas;
    }


    public Effect(int scriptId, int kind, int val, Unit actor)
    {
        this(scriptId, kind, val, actor, false);
    }

    public Effect(int scriptId, int kind, int val, Unit actor, boolean auto)
    {
        owner = actor;
        this.scriptIndex = scriptId;
        this.opKind = kind;
        this.value = val;
        this.autoRun = auto;
    }

    public final void complete()
    {
        if (autoRun && !done && owner != null)
        {
            value = MainMIDlet.canvas.game.setSlot(-1, owner.vars[8], 0, false);
        }
        done = true;
    }


    boolean run(Effect sno)
    {
        if (game.scripts[sno.scriptIndex] == null || sno.value == 16)
        {
            game.scriptRunners.removeElement(sno);
            return false;
        }

        boolean result = false;
        int i = sno.pc;
        breakLoop:
        while (i < game.scripts[sno.scriptIndex].length)
        {
            nextOp:
            {
                if (((game.scripts[sno.scriptIndex][i] >> 28) & 0xf) == sno.opKind) // op kind
                {
                    if (((game.scripts[sno.scriptIndex][i] >> 24) & 0xf) == 0 || ((game.scripts[sno.scriptIndex][i] >> 24) & 0xf) == sno.value)
                    {
                        if (sno.opKind == 4)
                        {
                            // stop hero to execute
                            if (game.hero.path.size() == 0 && game.hero.vars[10] != 2)
                            {
                                if (!Settings.fastMode)
                                {
                                    game.hero.vars[75] = game.hero.vars[31];
                                    game.hero.vars[22] = game.hero.vars[32];
                                    game.hero.setAction(game.hero.vars[9], game.hero.vars[11], 0);
                                }
                                else
                                {
                                    game.hero.setAction(game.hero.vars[9], game.hero.vars[11], 12);
                                }
                            }
                            progress.resetInput();
                            result = true;
                        }

                        switch ((game.scripts[sno.scriptIndex][i] >> 20) & 0xf)
                        {
                            case 0: /* text message */
                            {
                                int a = (game.scripts[sno.scriptIndex][i] >> 14) & 0x3f;
                                int b = (game.scripts[sno.scriptIndex][i] >> 10) & 0xf;
                                int c = (game.scripts[sno.scriptIndex][i] >> 4) & 0x3f;
                                int d = (game.scripts[sno.scriptIndex][i]) & 0xf;
                                game.messageId = a;
                                game.messageKind = b;
                                game.messageOffset = 0;
                                game.messageArg = c;
                                game.messageMode = d;
                                sno.nextState = 8;
                                break breakLoop;
                            }

                            case 1:
                            {
                                int type = (game.scripts[sno.scriptIndex][i] >> 18) & 0x3;
                                int a = (game.scripts[sno.scriptIndex][i] >> 10) & 0xff;
                                int b = (game.scripts[sno.scriptIndex][i] >> 2) & 0xff;
                                int c = (game.scripts[sno.scriptIndex][i]) & 0x3;
                                if (type == 0)
                                {
                                    storedValue = a;
                                    break nextOp;
                                }
                                if (type == 1)
                                {
                                    final int rs = storedValue;
                                    final int sm = a;
                                    final int mid = b;
                                    final int m2 = c;

                                    game.inTransit = true;
                                    game.loadMapAt(rs, sm, mid, m2, false);

                                    // turn dir
                                    final short[] pp = new short[2];
                                    game.toPixel(sm + GameCore.dirOffsets[game.hero.vars[9]][0],
                                            mid + GameCore.dirOffsets[game.hero.vars[9]][1], pp);
                                    game.targetX = pp[0];
                                    game.targetY = pp[1];

                                    game.centerOn(game.targetX, game.targetY, false, false);
                                    game.pathNodes.removeAllElements();
                                    game.placeActor(game.hero);

                                    game.nextAction = 127;
                                    game.scriptRunners.removeAllElements();
                                    return true;
                                }
                            }
                            break;

                            case 2:
                                break;

                            case 3: /* set slot */
                            {
                                int a = (game.scripts[sno.scriptIndex][i] >> 12) & 0xff;
                                int b = (game.scripts[sno.scriptIndex][i] >> 5) & 0x7f;
                                int c = (game.scripts[sno.scriptIndex][i]) & 0x1f;
                                game.setSlot(a, b, c, true);
                                break nextOp;
                            }

                            case 4: /* system operations */
                            {
                                int option = (game.scripts[sno.scriptIndex][i] >> 17) & 0x7;
                                int b = (game.scripts[sno.scriptIndex][i] >> 10) & 0x7f;
                                int c = (game.scripts[sno.scriptIndex][i] >> 5) & 0x1f;
                                int d = ((game.scripts[sno.scriptIndex][i]) & 0x1f) - 15;

                                switch (option)
                                {
                                    case 0:
                                    {
                                        if (c == 1)
                                        {
                                            game.timerValue = b * 600;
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
                                            if (game.timerValue > 0)
                                            {
                                                sno.opKind = 9;
                                            }
                                            else
                                            {
                                                sno.opKind = 10;
                                            }
                                        }
                                        else if (c == 4)
                                        {
                                            game.timerValue = 0;
                                        }
                                    }
                                    break;

                                    case 1:
                                    {
                                        game.switchScene(0, 17, true);
                                        game.saveX = (byte) c;
                                        game.saveY = (byte) b;
                                        game.screens.removeAllElements();
                                        game.screens.trimToSize();
                                        progress.nextAction = 4;
                                    }
                                    break;

                                    case 2:
                                        if (b == 1)
                                        {
                                            if (progress.skillKeys[6] > 0)
                                            {
                                                if (progress.skillKeys[7] == 0)
                                                {
                                                    Settings.fastMode = false;
                                                }
                                                sno.opKind = 9;
                                            }
                                            else if (game.hasItem(0))
                                            {
                                                Settings.fastMode = false;
                                                progress.skillKeys[6] = 1;
                                                dialog = new Dialog(game);
                                                dialog.show();
                                                dialog = null;
                                                sno.opKind = 9;
                                            }
                                        }
                                        else if (b == 2)
                                        {
                                            if (progress.skillKeys[6] == 0)
                                            {
                                                Dialogs.of(game).say("Chưa mở kịch tình nên vật phẩm bị phong ấn", null, 2);
                                            }
                                            else
                                            {
                                                if (progress.skillKeys[3] == 1 || game.hasItem(5))
                                                {
                                                    progress.skillKeys[3] = 1;
                                                    dialog = new Dialog(game);
                                                    dialog.show();
                                                    dialog = null;
                                                    sno.opKind = 9;
                                                }
                                            }
                                        }
                                        else if (b == 3)
                                        {
                                            if (progress.skillKeys[6] == 0)
                                            {
                                                Dialogs.of(game).say("Chưa mở kịch tình nên vật phẩm bị phong ấn", null, 2);
                                            }
                                            else
                                            {
                                                if (progress.skillKeys[4] == 0)
                                                {
                                                    Dialogs.of(game).say("Bảo rương đã khóa", null, 2);
                                                }
                                                if (progress.skillKeys[4] == 1 || game.hasItem(6))
                                                {
                                                    progress.skillKeys[4] = 1;
                                                    dialog = new Dialog(game);
                                                    dialog.show();
                                                    dialog = null;
                                                    sno.opKind = 9;
                                                }
                                            }
                                        }
                                        else if (b == 4)
                                        {
                                            game.hero.questA = true;
                                            game.switchScene(0, 9, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            progress.nextAction = 4;
                                        }
                                        else if (b == 5)
                                        {
                                            game.hero.questB = true;
                                            game.switchScene(0, 7, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            progress.nextAction = 4;
                                        }
                                        else if (b == 6)
                                        {
                                            game.hero.questC = true;
                                            game.switchScene(0, 8, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            progress.nextAction = 4;
                                        }
                                        else if (b == 7)
                                        {
                                            game.hero.questD = true;
                                            game.switchScene(0, 7, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            progress.nextAction = 4;
                                        }
                                        else if (b == 8)
                                        {
                                            game.hero.questE = true;
                                            game.switchScene(0, 7, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            progress.nextAction = 4;
                                        }
                                        else if (b == 9)
                                        {
                                            game.hero.questF = true;
                                            game.switchScene(0, 6, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            progress.nextAction = 4;
                                        }
                                        else if (b == 10) // reset rank
                                        {
                                            game.hero.rank = 0;
                                        }
                                        else if (b == 11)
                                        {
                                            game.hero.questG = true;
                                        }
                                        else if (b == 12)
                                        {
                                            game.hero.questH = true;
                                        }
                                        else if (b == 13)
                                        {
                                            if (game.idleTimer == 0)
                                            {
                                                game.idleTimer = 1;
                                            }
                                            game.refresh();
                                        }
                                        else if (b == 14)
                                        {
                                            game.hero.tryAction(0, 7, 1, false);
                                            game.hero.tryAction(1, 7, 1, false);
                                            game.switchScene(0, 12, true);
                                            game.screens.removeAllElements();
                                            game.screens.trimToSize();
                                            progress.nextAction = 4;
                                            game.hero.questI = true;
                                        }
                                        else if (b == 15)
                                        {
                                            progress.shopEnabled = true;
                                        }
                                        break;

                                    case 3:
                                    {
                                        if (b == 0)
                                        {
                                            game.hero.questJ = true;
                                        }
                                        else if (b == 1)
                                        {
                                            Settings.fastMode = false;
                                        }
                                    }
                                    break;

                                    case 4:
                                        game.cellData[b][c] += d;
                                        break;

                                    case 5: /* global counters */
                                        if (b == 0)
                                        {
                                            game.counters[c - 1] = (byte) d;
                                        }
                                        else if (b == 1)
                                        {
                                            game.counters[c - 1] += d;
                                        }
                                        break;

                                    case 6: /* branch on counters */
                                    {
                                        if (b == 0)
                                        {
                                            if (game.branchFlag)
                                            {
                                                sno.opKind = 10;
                                            }
                                            else
                                            {
                                                sno.opKind = 9;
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
                                            game.hero.health[0] = game.hero.health[1];
                                            game.hero.pixelPos[4] = game.hero.pixelPos[6];

                                            if (Dialogs.of(game).confirm(progress.getString(4, 9), 0))
                                            {
                                                progress.menu = new Dialog(game);
                                                progress.returnState = DataUtil.state;
                                                DataUtil.state = 103;
                                                progress.menuOpen = true;
                                            }
                                        }
                                        else if (c == 1)
                                        {
                                            game.setFlag(b, true);
                                        }
                                        else if (c == 2) // check money
                                        {
                                            if (game.gold < b)
                                            {
                                                sno.opKind = 10;
                                            }
                                            else
                                            {
                                                sno.opKind = 9;
                                            }
                                        }
                                        else if (c == 3) // learn skill
                                        {
                                            game.hero.skills[b][5] = 1;
                                        }
                                    }
                                    break;

                                    default:
                                        break;
                                }
                                break nextOp;
                            }

                            case 5:
                                if (sno.owner != null)
                                {
                                    int a = (game.scripts[sno.scriptIndex][i] >> 14) & 0x3f;
                                    int b = (game.scripts[sno.scriptIndex][i] >> 13) & 0x1;
                                    int c = (game.scripts[sno.scriptIndex][i] >> 2) & 0x7ff;
                                    int d = (game.scripts[sno.scriptIndex][i]) & 0x3;
                                    sno.owner.vars[13] = (byte) a;
                                    sno.owner.setMoveMode(b, c, false);
                                    sno.owner.setAction(d, d, 0);
                                }
                                break nextOp;

                            case 6: /* give item, drop it when it does not fit */
                            {
                                int kind = (game.scripts[sno.scriptIndex][i] >> 18) & 0x3;
                                int b = (game.scripts[sno.scriptIndex][i] >> 10) & 0xff;
                                int c = ((game.scripts[sno.scriptIndex][i]) & 0x3ff) - 500;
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
                                if (!game.hero.tryAction(b, slot, c, true))
                                {
                                    short[] drop = new short[5];
                                    short[] pp = new short[2];
                                    int x = (short) game.hero.vars[0] + game.objects.offsets[0][0];
                                    int y = (short) game.hero.vars[1] + game.objects.offsets[0][1];
                                    drop[0] = (short) b;
                                    drop[3] = (short) slot;
                                    drop[4] = (short) c;
                                    game.toPixel(x, y, pp);
                                    drop[1] = pp[0];
                                    drop[2] = pp[1];
                                    game.objects.drops.addElement(drop);
                                }
                                break nextOp;
                            }

                            case 7:
                            {
                                int kind = (game.scripts[sno.scriptIndex][i] >> 17) & 0x7;
                                int amount = (game.scripts[sno.scriptIndex][i]) & 0x1ffff;
                                if (kind == 0)
                                {
                                    game.hero.addMoney(amount, true);
                                    break nextOp;
                                }
                                if (kind == 1)
                                {
                                    game.hero.experience += amount;
                                    break nextOp;
                                }
                                if (kind == 2)
                                {
                                    game.hero.points += amount;
                                }
                                break nextOp;
                            }

                            case 8: /* state updates for events */
                            {
                                int srcMapIndex = game.switchScene(2, 0, false);

                                int a = (game.scripts[sno.scriptIndex][i] >> 12) & 0xff;
                                int b = (game.scripts[sno.scriptIndex][i] >> 5) & 0x7f;
                                int c = (game.scripts[sno.scriptIndex][i]) & 0x1f;

                                if (game.cellData[a] != null)
                                {
                                    if (c > 0)
                                    {
                                        game.cellData[a][b] = (byte) c;
                                    }

                                    if (a == srcMapIndex)
                                    {
                                        for (int k = 0; k < game.actors.size(); k++)
                                        {
                                            Unit a2 = (Unit) game.actors.elementAt(k);
                                            if (a2.vars[8] == b)
                                            {
                                                a2.vars[7] = -1;
                                            }
                                        }
                                    }
                                }
                                break nextOp;
                            }

                            case 9: /* movement and fx control */
                            {
                                int kind = (game.scripts[sno.scriptIndex][i] >> 17) & 0x7;
                                int b = (game.scripts[sno.scriptIndex][i] >> 12) & 0x1f;
                                int c = (game.scripts[sno.scriptIndex][i] >> 6) & 0x3f;
                                int d = (game.scripts[sno.scriptIndex][i]) & 0x3f;

                                Unit actor = null;
                                if (b > 1)
                                {
                                    for (int j = 0; j < game.actors.size(); j++)
                                    {
                                        if (((Unit) game.actors.elementAt(j)).frames != null
                                                && ((Unit) game.actors.elementAt(j)).vars[13] == b)
                                        {
                                            actor = (Unit) game.actors.elementAt(j);
                                            break;
                                        }
                                    }
                                }
                                else if (b == 1)
                                {
                                    actor = game.hero;
                                }
                                switch (kind)
                                {
                                    case 0:
                                        if (actor.vars[13] == 1 && actor.vars[10] == 12)
                                        {
                                            game.hero.unlocked = true;
                                        }
                                        game.frozen = true;
                                        game.events.trigger(actor, (byte) c, (byte) d);
                                        break;

                                    case 1:
                                        game.frozen = true;
                                        if (b > 1)
                                        {
                                            game.hasPendingMove = true;
                                            actor.attackPending = true;
                                        }
                                        sno.nextState = 10;
                                        break breakLoop;

                                    case 2:
                                        if (actor != null)
                                        {
                                            game.frozen = true;
                                            game.waitingInput = true;
                                            actor.moved = false;
                                            actor.setAction(c, c, d);
                                            game.waitDone = false;
                                            game.waitActor = actor;
                                            game.waitOp = d;
                                            sno.nextState = 11;
                                            break breakLoop;
                                        }
                                        break;

                                    case 3: /* create fx object */
                                    {
                                        final short[] pp2 = new short[2];
                                        game.toPixel(c, d, pp2);
                                        game.objects.spawn(pp2[0], pp2[1], 0, b, 80, null);
                                    }
                                    break;

                                    case 4:
                                        if (actor != null)
                                        {
                                            actor.setAction(c, c, d);
                                            if (d == 11)
                                            {
                                                Settings.fastMode = true;
                                            }
                                            actor.moved = false;

                                            if (actor.vars[10] == 5)
                                            {
                                                actor.vars[46] = 7;
                                                Unit.dirtyMap = true;
                                            }
                                        }
                                        break;

                                    case 5: /* camera and screen controls */
                                        if (b == 0)
                                        {
                                            game.camera.camX = (byte) c;
                                            game.camera.camY = (byte) d;
                                            break;
                                        }
                                        if (b == 1)
                                        {
                                            if (c == 1)
                                            {
                                                game.camera.locked = true;
                                                break;
                                            }
                                            game.camera.locked = false;
                                            break;
                                        }
                                        if (b == 2)
                                        {
                                            if (c == 1)
                                            {
                                                game.hero.vars[75] = game.hero.vars[31];
                                                game.hero.forced = true;
                                                game.camera.tracking = true;
                                                game.camera.step = 0;
                                                game.camera.moving = false;
                                                sno.nextState = 6;
                                                break breakLoop;
                                            }
                                            game.hero.forced = false;
                                            game.camera.tracking = false;
                                            sno.nextState = 6;
                                            break breakLoop;
                                        }
                                        if (b == 3) // shake screen
                                        {
                                            game.shakeTick = 0;
                                            game.shakeAmount = c * 10;
                                            if (d == 1)
                                            {
                                                game.shakeOn = true;
                                            }
                                            else
                                            {
                                                game.shakeOn = false;
                                            }
                                            sno.nextState = 9;
                                            break breakLoop;
                                        }
                                        if (b == 4)
                                        {
                                            if (c == 1)
                                            {
                                                progress.snapshotMode = true;
                                                break;
                                            }
                                            progress.snapshotMode = false;
                                            break;
                                        }
                                        if (b == 5) // scroll to cell
                                        {
                                            final short[] pp2 = new short[2];
                                            game.toPixel(c, d, pp2);
                                            game.scrollX = pp2[0];
                                            game.scrollY = pp2[1];
                                            game.frozen = true;
                                            sno.nextState = 7;
                                            break breakLoop;
                                        }
                                        if (b == 6)
                                        {
                                            if (c == 1)
                                            {
                                                game.camera.camX = 30000;
                                                game.camera.camY = (byte) d;
                                                break;
                                            }
                                            game.camera.camX = 0;
                                            game.camera.camY = (byte) d;
                                            break;
                                        }
                                        if (b == 7) // equip item
                                        {
                                            game.hero.items[c][0] = (short) d;
                                            game.hero.items[c][10] = (short) DataUtil.getFrameValue(progress.tileSprites, d - 1, 14, 0, null, false);
                                            game.hero.pixelPos[c + 15] = (short) d;
                                        }
                                        break;

                                    case 6:
                                        if (b == 0)
                                        {
                                            if (c == 1)
                                            {
                                                game.hero.hidden = true;
                                            }
                                            else
                                            {
                                                game.hero.hidden = false;
                                            }

                                            if (d == 1)
                                            {
                                                game.hero.forced = true;
                                                break;
                                            }
                                            game.hero.forced = false;
                                            break;
                                        }
                                        if (b == 1)
                                        {
                                            game.stopped = true;
                                            game.scriptRunners.removeAllElements();
                                            return false;
                                        }
                                        break;

                                    case 7:
                                        if (b == 0)
                                        {
                                            progress.playMusic(c - 1, d - 1);
                                            break;
                                        }
                                        if (b == 1) // make minions
                                        {
                                            int x = game.random(10);

                                            if (c > 0 && x < d)
                                            {
                                                game.minionKind = (byte) c;

                                                switch (game.minionKind)
                                                {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                        game.minions = new ParticleEffect[100];
                                                        break;

                                                    case 4:
                                                        game.minions = new ParticleEffect[5];
                                                        break;

                                                    case 5:
                                                        game.minions = new ParticleEffect[1];
                                                        break;

                                                    default:
                                                        break;
                                                }

                                                for (int j = 0; j < game.minions.length; j++)
                                                {
                                                    game.minions[j] = new ParticleEffect(16, 2, game, game.minionKind);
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
                                int action = (game.scripts[sno.scriptIndex][i] >> 16) & 0xf;
                                int b = (game.scripts[sno.scriptIndex][i] >> 10) & 0x3f;
                                int c = (game.scripts[sno.scriptIndex][i] >> 2) & 0xff;
                                int d = (game.scripts[sno.scriptIndex][i]) & 0x3;
                                updateProgress:
                                {
                                    switch (action)
                                    {
                                        case 1:
                                            if (c == 1)
                                            {
                                                game.menuSel = (byte) b;
                                                game.menuIdx = -1;

                                                progress.nextAction = 18;

                                                if (game.screens.size() == 0)
                                                {
                                                    Menu.screenId = 5;
                                                    Menu.subId = 1;
                                                    QuestScreen sub = new QuestScreen(game);
                                                    game.screens.addElement(sub);
                                                }

                                                game.pendingId = b;
                                                sno.nextState = 12;
                                                break breakLoop;
                                            }
                                            game.states[b][0] = (byte) c;
                                            break nextOp;

                                        case 2:
                                            if (c == 1)
                                            {
                                                if (game.states[b][0] != c && game.states[b][0] != 2)
                                                {
                                                    sno.opKind = 10;
                                                    break updateProgress;
                                                }
                                                sno.opKind = 9;
                                                break updateProgress;
                                            }
                                            if (game.states[b][0] == c)
                                            {
                                                sno.opKind = 9;
                                                break updateProgress;
                                            }
                                            sno.opKind = 10;
                                            break updateProgress;

                                        case 3:
                                            break updateProgress;

                                        case 4: /* eval progress */
                                            if (game.states[b][1] != 1 && game.states[b][1] != 3)
                                            {
                                                if (game.states[b][4] >= game.states[b][3])
                                                {
                                                    sno.opKind = 9;
                                                    break;
                                                }
                                                sno.opKind = 10;
                                                break;
                                            }
                                            if (game.hero.canPay(d, c, game.states[b][3]))
                                            {
                                                sno.opKind = 9;
                                                break;
                                            }
                                            sno.opKind = 10;
                                            break;

                                        case 5:
                                            break;

                                        default:
                                            game.objects.runCommand(action, b, c);
                                            break nextOp;
                                    }

                                    // set the layer of the hero or of the actor with this flag index
                                    if (b == 1)
                                    {
                                        if (c > 0)
                                        {
                                            game.hero.layer = (byte) c;
                                        }
                                        break nextOp;
                                    }

                                    for (int j = 0; j < game.actors.size(); j++)
                                    {
                                        Unit a2 = (Unit) game.actors.elementAt(j);
                                        if (a2.frames != null && a2.vars[8] == b)
                                        {
                                            if (c > 0)
                                            {
                                                a2.layer = (byte) c;
                                            }
                                            break;
                                        }
                                    }
                                    break nextOp;
                                }
                                if (game.states[b][0] != 1 && game.states[b][0] != 2)
                                {
                                    break nextOp;
                                }
                                game.states[b][4] += c;
                                game.updateQuest(b);
                                break nextOp;
                            }

                            case 11: /* confirm dialog */
                            {
                                int id = (game.scripts[sno.scriptIndex][i] >> 17) & 0x7;
                                int a = (game.scripts[sno.scriptIndex][i] >> 15) & 0x3;
                                int b = (game.scripts[sno.scriptIndex][i] >> 7) & 0xff;
                                int c = (game.scripts[sno.scriptIndex][i]) & 0x7f;

                                if (c > 0 && !game.hero.canPay(a, b, c))
                                {
                                    game.switchScene(0, 18, true);
                                    sno.nextState = 3;
                                    break breakLoop;
                                }
                                if (Dialogs.of(game).confirm(game.texts[sno.scriptIndex][id], 0))
                                {
                                    game.switchScene(0, 18, true);
                                    sno.nextState = 1;
                                    break breakLoop;
                                }
                                game.switchScene(0, 18, true);
                                sno.nextState = 2;
                                break breakLoop;
                            }

                            case 12: /* choice dialog */
                            {
                                int a = (game.scripts[sno.scriptIndex][i] >> 14) & 0x3f;
                                int b = (game.scripts[sno.scriptIndex][i] >> 8) & 0x3f;

                                final String[] tokens = DataUtil.splitString(game.texts[sno.scriptIndex][a], '\n');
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
                                        answer = Dialogs.of(game).choose(question, options, false);
                                    }
                                    else
                                    {
                                        answer = Dialogs.of(game).choose(question, options, true);
                                    }
                                    sno.value = answer + 1;
                                }
                                game.switchScene(0, 18, true);
                                sno.nextState = 5;
                                break breakLoop;
                            }

                            case 13: /* place objects on grid */
                            {
                                int a = (game.scripts[sno.scriptIndex][i] >> 16) & 0xf;
                                int b = (game.scripts[sno.scriptIndex][i] >> 14) & 0x3;
                                int c = (game.scripts[sno.scriptIndex][i] >> 7) & 0x7f;
                                int d = (game.scripts[sno.scriptIndex][i]) & 0x7f;

                                Unit actor = null;
                                if (a > 1)
                                {
                                    for (int j = 0; j < game.actors.size(); j++)
                                    {
                                        if (((Unit) game.actors.elementAt(j)).frames != null
                                                && ((Unit) game.actors.elementAt(j)).vars[13] == a)
                                        {
                                            actor = (Unit) game.actors.elementAt(j);
                                            break;
                                        }
                                    }
                                }
                                else if (a == 1)
                                {
                                    actor = game.hero;
                                }

                                switch (b)
                                {
                                    case 0:
                                        game.hero.vars[0] = (byte) c;
                                        game.hero.vars[1] = (byte) d;
                                        game.toPixel(c, d, game.hero.pixelPos);
                                        break;

                                    case 1: /* create a new actor */
                                    {
                                        final Unit newActor = new Unit(game);
                                        final short spriteID = game.spriteIndex[1][a];
                                        final int entry = progress.entryIds[spriteID];
                                        final short actorData[][] = progress.spriteDefs[spriteID];

                                        if (actorData != null && ((entry >> 4) & 0x3f) != 50)
                                        {
                                            newActor.setActive(true);
                                        }
                                        else
                                        {
                                            newActor.setActive(false);
                                        }

                                        newActor.init(0, 0, actorData, entry, 0, spriteID);
                                        game.actors.addElement(newActor);
                                        newActor.vars[8] = (byte) d;
                                        newActor.vars[13] = (byte) c;
                                    }
                                    break;

                                    case 2: /* relocate an actor */
                                    {
                                        actor.vars[0] = actor.vars[2] = (byte) c;
                                        actor.vars[1] = actor.vars[3] = (byte) d;
                                        game.toPixel(c, d, actor.pixelPos);
                                    }
                                    break;

                                    case 3:
                                        actor.setMoveMode(1, d, false);
                                        actor.setAction(c, c, 0);
                                        break;

                                    default:
                                        break;
                                }
                                break nextOp;
                            }

                            case 14: /* hero follows the owner */
                            {
                                int mode = (game.scripts[sno.scriptIndex][i] >> 17) & 0x7;
                                int b = (game.scripts[sno.scriptIndex][i] >> 5) & 0xfff;
                                final byte[] value = new byte[5];
                                game.hero.measure(value, sno.owner.pixelPos[0], sno.owner.pixelPos[1]);

                                if (mode == 0)
                                {
                                    game.hero.moveStyle = (byte) (game.random(3) + 1);
                                }
                                else
                                {
                                    game.hero.moveStyle = (byte) mode;
                                }
                                game.hero.moveParam = (short) b;
                                game.hero.followTarget = sno.owner;
                                game.hero.setAction(value[0], value[0], 2);
                                break nextOp;
                            }

                            default:
                                break nextOp;
                        }

                        int argPos = game.scripts[sno.scriptIndex][i] & 0xfffff;
                        if (sno.owner != null)
                        {
                            sno.owner.pixelPos[2] = (short) argPos;
                        }
                        else if (game.scripts[sno.scriptIndex] == game.scripts[0])
                        {
                            game.switchScene(5, argPos, true);
                        }
                        else
                        {
                            game.switchScene(4, argPos, true);
                        }
                    }
                }
            }
            i++;
            sno.pc = i;
        }

        if (sno.pc == game.scripts[sno.scriptIndex].length)
        {
            game.scriptRunners.removeElement(sno);
            game.scriptRunners.size();
        }

        return result;
    }

    public final void schedule(int kind, boolean auto)
    {
        int currentMap = game.switchScene(1, 0, false);

        if (auto)
        {
            if (game.scripts != null)
            {
                Effect sno = new Effect(0, kind, currentMap, null);
                game.switchScene(0, 18, true);
                run(sno);
            }
        }
        else
        {
            game.scripts = new int[1][];
            game.scripts[0] = progress.stringOffsets;

            Effect sno = new Effect(0, kind, currentMap, null);
            game.switchScene(0, 18, true);
            run(sno);
        }
    }

    final void resetView(boolean leaveCenter, boolean lockPos)
    {
        game.hero.turnCount = 0;
        game.hero.stepCount = 0;
        game.hero.waiting = false;
        game.hero.resetAnim(0);

        if (!lockPos)
        {
            if (game.hero.canRetreat && !game.hero.hidden)
            {
                game.animator.resetAnim(0);
            }

            game.clearLayer(0);
            game.refreshScene();
        }

        if (leaveCenter)
        {
            game.centerOn(game.targetX, game.targetY, false, false);
        }
        else if (!game.hasPendingMove)
        {
            game.camera.follow(game.hero);
        }

        game.pathNodes.removeAllElements();
        game.placeActor(game.hero);

        for (int i = 0; i < game.actors.size(); i++)
        {
            game.placeActor((Unit) game.actors.elementAt(i));
        }

        game.tickCounts[0]++;
    }

    // moves the view 8 pixels toward the target; true once it is reached
    final boolean moveTowards(short ox, short oy, short nx, short ny, int delay)
    {
        int stepX = 0;
        if (Math.abs(nx - ox) > 0)
        {
            stepX = (nx - ox) / Math.abs(nx - ox) << 3;
        }

        int stepY = 0;
        if (Math.abs(ny - oy) > 0)
        {
            stepY = (ny - oy) / Math.abs(ny - oy) << 3;
        }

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

            game.targetX = (short) x;
            game.targetY = (short) y;
            resetView(true, true);
            return false;
        }

        return true;
    }

    final boolean isIdle()
    {
        boolean busy = false;

        for (int i = 0; i < game.actors.size(); i++)
        {
            Unit actor = (Unit) game.actors.elementAt(i);
            if (actor.frames != null && (actor.path.size() != 0 || actor.vars[10] == 1))
            {
                busy = true;
                break;
            }
        }

        if (game.hero.path.size() == 0)
        {
            if (game.hero.vars[10] == 1)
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

    final boolean isTargetReached()
    {
        if ((game.waitActor.vars[10] == game.waitOp && !game.waitActor.moved) || !game.waitDone)
        {
            game.waitDone = true;
            game.events.resume(true, false);
            return false;
        }

        return true;
    }


    public final void updateAi(Unit a, int type, int vcond, int style)
    {
        if (a.frames == null || style == 50 || style == 49 || style == 48)
            return;

        if (a.vars[7] < 0)
        {
            return;
        }

        final byte info[] = new byte[5];
        switch (style)
        {
            case 0:
            {
                a.setAction(a.vars[9], a.vars[11], 0);
                return;
            }

            case 47:
            {
                if (game.frozen)
                {
                    if ((vcond & 0x1) != 0)
                    {
                        a.vars[27] = -1;
                        a.vars[28] = -1;
                        a.path.removeAllElements();
                        a.setAction(a.vars[9], a.vars[11], 0);
                    }
                    return;
                }

                final int dist = Math.abs(Math.abs(a.vars[0] - game.hero.vars[0])
                        + Math.abs(a.vars[1] - game.hero.vars[1]));

                if (dist <= 6)
                {
                    if (a.vars[38] > 0)
                    {
                        a.vars[38]--;
                        if (game.random(10) >= 4)
                        {
                            a.setAction(a.vars[11], a.vars[11], 0);
                            return;
                        }
                        chooseDirection(a, dist, 0);
                        return;
                    }

                    boolean found = false;
                    for (int i = 0; i < game.actors.size(); i++)
                    {
                        Unit b = (Unit) game.actors.elementAt(i);
                        final int dist2 = Math.abs(Math.abs(a.vars[0] - b.vars[0])
                                + Math.abs(a.vars[1] - b.vars[1]));

                        if (game.hero.vars[10] != 11 && game.hero.vars[10] != 12
                                && dist2 < 8 && b != a && !b.isBusy(true))
                        {
                            found = true;
                            int action = game.random(4);

                            if (game.hero.skills[action + 10][1] > 0)
                            {
                                a.measure(info, b.pixelPos[0], b.pixelPos[1]);
                                a.setAction(info[4], info[4], action + 31);
                                a.vars[38] = 10;
                            }
                        }
                    }
                    if (!found && game.random(10) < 3)
                    {
                        chooseDirection(a, dist, 0);
                        return;
                    }
                    break;
                }
                chooseDirection(a, dist, 0);
                return;
            }

            default:
            {
                if (game.frozen)
                {
                    if ((vcond & 0x1) != 0)
                    {
                        a.vars[27] = -1;
                        a.vars[28] = -1;
                        a.path.removeAllElements();
                        a.setAction(a.vars[9], a.vars[11], 0);
                    }
                    return;
                }

                if (!a.aggressive || a.timers[9] > 0 || a.timers[11] > 0)
                    break;

                int dist = Math.abs(Math.abs(a.vars[0] - game.hero.vars[0])
                        + Math.abs(a.vars[1] - game.hero.vars[1]));

                if (game.hero.vars[10] == 11 || game.hero.vars[10] == 12)
                {
                    dist = 500;
                }
                else if (game.hero.stunTimer > 0)
                {
                    dist = 500;
                }

                if (a.vars[38] > 0)
                {
                    a.vars[38]--;
                    if (game.random(10) >= 6)
                    {
                        a.setAction(a.vars[11], a.vars[11], 0);
                        return;
                    }
                    else
                    {
                        if (dist < a.vars[74] + 1)
                        {
                            chooseDirection(a, dist, 0);
                        }
                        return;
                    }
                }

                switch (a.vars[29])
                {
                    case 0:
                    {
                        if (dist < a.vars[74] && a.vars[39] >= 2)
                        {
                            a.vars[29] = 3;
                            clearPath(a);
                            return;
                        }
                        else if (dist < a.vars[74] + 1 && a.vars[39] >= 2)
                        {
                            a.vars[29] = 2;
                            a.vars[4] = a.vars[30];
                            a.measure(info, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                            a.setAction(info[4], info[4], 4);
                            clearPath(a);
                            return;
                        }
                        else if (a.vars[4] <= 0 && (type == 0 || type == 7))
                        {
                            if (a.vars[23] != 3)
                            {
                                a.vars[75] = (byte) (a.vars[31] + 1);
                                a.vars[22] = (byte) (a.vars[32] - 1);
                            }

                            // random cell around the home cell
                            a.vars[27] = (byte) (game.random(a.vars[74] << 1) + a.vars[2] - a.vars[74]);
                            a.vars[28] = (byte) (game.random(a.vars[74] << 1) + a.vars[3] - a.vars[74]);

                            if (a.vars[27] >= 0 && a.vars[27] < game.collision[0].length - 1
                                    && a.vars[28] >= 0 && a.vars[28] < game.collision.length - 1)
                            {
                                if (Math.abs(a.vars[27] - a.vars[0]) > Math.abs(a.vars[28] - a.vars[1]))
                                {
                                    a.vars[28] = a.vars[1];
                                }
                                else
                                {
                                    a.vars[27] = a.vars[0];
                                }
                                moveTo(a, (short) a.vars[27], (short) a.vars[28]);
                                return;
                            }
                            a.vars[4] = (byte) (game.random(5) + 5);
                            a.setAction(a.vars[9], a.vars[11], 0);
                            return;
                        }
                        else if (type == 0)
                        {
                            if (game.random(10) <= 2 && a.vars[23] != 3)
                            {
                                a.vars[11]++;
                                if (game.random(10) >= 5)
                                {
                                    a.vars[11] -= 2;
                                    if (a.vars[11] == -1)
                                    {
                                        a.vars[11] = 3;
                                    }
                                }

                                a.setAction(a.vars[11] % 4, a.vars[11] % 4, 7);
                                return;
                            }
                        }
                        else if (type == 1 && (vcond & 0x3) != 0)
                        {
                            a.vars[27] = -1;
                            a.vars[28] = -1;
                            a.vars[4] = (byte) (game.random(10) + 5);
                            a.setAction(a.vars[11], a.vars[11], 0);
                            return;
                        }
                    }
                    break;

                    case 1:
                    {
                        if (dist < a.vars[74] && a.vars[39] >= 2)
                        {
                            a.vars[29] = 3;
                            clearPath(a);
                            return;
                        }
                        else if (dist < a.vars[74] + 1 && a.vars[39] >= 2)
                        {
                            a.vars[29] = 2;
                            a.vars[4] = a.vars[30];
                            a.measure(info, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                            a.setAction(info[4], info[4], 4);
                            clearPath(a);
                            return;
                        }
                        else if (a.vars[4] <= 0 && (type == 0 || type == 7))
                        {
                            return;
                        }
                        else if (type == 0)
                        {
                            if (game.random(10) <= 2 && a.vars[23] != 3)
                            {
                                a.vars[11]++;
                                if (game.random(10) >= 5)
                                {
                                    a.vars[11] -= 2;
                                    if (a.vars[11] == -1)
                                    {
                                        a.vars[11] = 3;
                                    }
                                }

                                a.setAction(a.vars[11] % 4, a.vars[11] % 4, 7);
                                return;
                            }
                        }
                        else if (type == 1 && (vcond & 0x3) != 0)
                        {
                            a.path.removeAllElements();
                            a.vars[4] = (byte) (game.random(10) + 5);
                            a.setAction(a.vars[9], a.vars[11], 0);
                            return;
                        }
                    }
                    break;

                    case 2:
                    {
                        a.vars[75] = a.vars[31];
                        a.vars[22] = a.vars[32];

                        if (dist < a.vars[74])
                        {
                            a.vars[29] = 3;
                            clearPath(a);
                            return;
                        }
                        else if (dist < a.vars[74] + 1)
                        {
                            a.vars[4]--;
                            if (a.vars[4] < 0)
                            {
                                a.vars[29] = 3;
                                clearPath(a);
                                return;
                            }
                            break;
                        }
                        resetAi(a);
                        return;
                    }

                    case 3:
                    {
                        nextWaypoint(a);
                        if (dist < a.vars[74] + 1)
                        {
                            if ((vcond & 0x3) != 0)
                            {
                                a.vars[40] = 0;
                            }

                            if (a.actions != null && a.actions.size() == 0) // if no action queued
                            {
                                int num = 0;
                                int trans = -1;

                                if (a.vars[40] != 1)
                                {
                                    if (a.vars[38] <= 0)
                                    {
                                        // pick the rule with the highest score
                                        for (int i = 0; i < a.rules.length; i++)
                                        {
                                            switch (a.rules[i][0])
                                            {
                                                case 1:
                                                {
                                                    int r = game.random(100);
                                                    if ((a.rules[i][2] == 0 && dist <= a.rules[i][1]
                                                            || a.rules[i][2] > 0 && (Math.abs(a.pixelPos[0] - game.hero.pixelPos[0]) <= 20
                                                            || Math.abs(a.pixelPos[1] - game.hero.pixelPos[1]) <= 20)
                                                            && dist <= a.rules[i][1])
                                                            && r < a.rules[i][3] && a.rules[i][4] > num)
                                                    {
                                                        trans = i;
                                                        num = a.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 2:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= a.rules[i][1] && r <= a.rules[i][3]
                                                            && a.lockTimer == 0 && a.rules[i][4] > num)
                                                    {
                                                        trans = i;
                                                        num = a.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 3:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= a.rules[i][1] && r <= a.rules[i][3]
                                                            && a.lockTimer == 0 && a.health[0] * 100 / a.health[1] < 75
                                                            && a.rules[i][4] > num)
                                                    {
                                                        trans = i;
                                                        num = a.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 4:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= a.rules[i][1] && r <= a.rules[i][3]
                                                            && a.lockTimer == 0 && a.health[0] * 100 / a.health[1] < 75
                                                            && a.rules[i][4] > num)
                                                    {
                                                        trans = i;
                                                        num = a.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 5:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= a.rules[i][1] && r <= a.rules[i][3]
                                                            && a.lockTimer == 0 && a.health[0] * 100 / a.health[1] < 75
                                                            && a.rules[i][4] > num)
                                                    {
                                                        trans = i;
                                                        num = a.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 6:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= a.rules[i][1] && r <= a.rules[i][3]
                                                            && a.rules[i][4] > num)
                                                    {
                                                        trans = i;
                                                        num = a.rules[i][4];
                                                    }
                                                }
                                                break;

                                                case 7:
                                                {
                                                    int r = game.random(100);
                                                    if (dist <= a.rules[i][1] && r <= a.rules[i][3]
                                                            && a.lockTimer == 0 && a.health[0] * 100 / a.health[1] < 50
                                                            && a.rules[i][4] > num)
                                                    {
                                                        trans = i;
                                                        num = a.rules[i][4];
                                                    }
                                                }
                                                break;

                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                    int chance;
                                    switch (type)
                                    {
                                        case 8:
                                            chance = 9;
                                            a.vars[40] = 0;
                                            if (a.vars[25] == 2)
                                            {
                                                if (a.vars[26] == 1)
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
                                            if (a.vars[25] == 2)
                                            {
                                                if (a.vars[26] == 1)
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

                                    if (trans >= 0)
                                    {
                                        if (game.random(10) <= chance)
                                        {
                                            byte data[] = new byte[15];
                                            data[0] = a.rules[trans][0];
                                            data[1] = a.rules[trans][5];
                                            data[2] = a.rules[trans][6];
                                            data[3] = a.rules[trans][7];
                                            data[4] = a.rules[trans][8];
                                            data[5] = a.rules[trans][9];
                                            data[6] = a.rules[trans][10];
                                            data[7] = a.rules[trans][11];
                                            data[8] = a.rules[trans][2];
                                            data[9] = a.rules[trans][12];
                                            data[10] = a.rules[trans][13];
                                            data[11] = a.rules[trans][14];
                                            data[12] = a.rules[trans][15];
                                            data[13] = a.rules[trans][16];
                                            data[14] = a.rules[trans][17];
                                            a.actions.addElement(data);
                                            nextWaypoint(a);
                                            break;
                                        }
                                        chooseDirection(a, dist, 1);
                                        break;
                                    }
                                }
                                chooseDirection(a, dist, 0);
                                return;
                            }
                            break;
                        }
                        resetAi(a);
                    }
                    break;

                    default:
                        break;
                }
            }
            break;
        }
    }

    private static void clearPath(Unit a)
    {
        a.path.removeAllElements();
        a.vars[27] = -1;
        a.vars[28] = -1;
    }

    private void chooseDirection(Unit a, int dist, int force)
    {
        byte info[] = new byte[5];

        if (a.vars[23] == 4)
        {
            return;
        }

        if (a.vars[25] == 2)
        {
            if (a.vars[26] == 2)
            {
                if (a.vars[40] == 0)
                {
                    if (dist <= 2 && game.random(10) <= 8)
                    {
                        a.vars[40] = 1;
                    }
                    else if (force == 0 && game.random(10) < 3)
                    {
                        a.vars[40] = 1;
                        wander(a, 2, true);
                    }
                    else if (dist >= 2 && game.random(10) < 7)
                    {
                        a.vars[27] = game.hero.vars[0];
                        a.vars[28] = game.hero.vars[1];
                        if (a.vars[10] != 1)
                        {
                            a.measure(info, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                            a.setAction(info[0], info[4], 1);
                            a.vars[7] = (byte) (info[4] + 4);
                        }
                    }
                }
            }
            else if (a.path.size() == 0 && a.vars[40] == 0)
            {
                if (force == 0 && game.random(10) < 2)
                {
                    a.vars[40] = 1;
                    wander(a, 1, true);
                }
                else if (game.random(10) < 7)
                {
                    a.vars[27] = game.hero.vars[0];
                    a.vars[28] = game.hero.vars[1];

                    if (a.vars[10] != 1)
                    {
                        a.measure(info, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                        a.setAction(info[0], info[4], 1);
                        a.vars[7] = (byte) (info[4] + 4);
                    }
                }
            }
        }
        else
        {
            a.vars[27] = game.hero.vars[0];
            a.vars[28] = game.hero.vars[1];
            if (a.vars[10] != 1)
            {
                a.measure(info, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                a.setAction(info[0], info[4], 1);
                a.vars[7] = (byte) (info[4] + 4);
            }
        }

        // move along one axis only
        if (Math.abs(a.vars[27] - a.vars[0]) > Math.abs(a.vars[28] - a.vars[1]))
        {
            a.vars[28] = a.vars[1];
        }
        else
        {
            a.vars[27] = a.vars[0];
        }
        if (a.vars[10] != 1)
        {
            a.vars[10] = 1;
        }
    }


    private void wander(Unit a, int maxDist, boolean chance)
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
        a.measure(info, game.hero.pixelPos[0], game.hero.pixelPos[1]);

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

        rx += game.hero.vars[0];
        ry += game.hero.vars[1];

        if (rx < 0)
        {
            rx = 0;
        }
        else if (rx > game.collision[0].length - 1)
        {
            rx = (byte) (game.collision[0].length - 1);
        }

        if (ry < 0)
        {
            ry = 0;
        }
        else if (ry > game.collision.length - 1)
        {
            ry = (byte) (game.collision.length - 1);
        }

        a.vars[27] = rx;
        a.vars[28] = ry;

        if (a.vars[10] != 1)
        {
            a.vars[10] = 1;
        }
    }


    private void nextWaypoint(Unit a)
    {
        if (a.actions != null && a.actions.size() > 0)
        {
            byte value[] = new byte[5];

            byte data[] = (byte[]) a.actions.firstElement();

            a.vars[61] = data[2];
            a.vars[62] = data[3];
            a.vars[63] = data[4];
            a.vars[64] = data[5];
            a.vars[65] = data[6];
            a.vars[66] = data[7];
            a.vars[67] = data[8];
            a.vars[68] = data[9];
            a.vars[69] = data[10];
            a.vars[70] = data[11];
            a.vars[71] = data[12];
            a.vars[72] = data[13];
            a.vars[73] = data[14];

            switch (data[0])
            {
                case 0:
                    a.setAction(a.vars[9], a.vars[11], 0);
                    a.vars[38] = data[1];
                    break;

                case 1:
                    a.measure(value, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                    a.setAction(value[4], value[4], 13);
                    a.vars[38] = data[1];
                    break;

                case 2:
                    a.measure(value, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                    a.setAction(value[4], value[4], 35);
                    a.vars[38] = data[1];
                    break;

                case 3:
                    a.measure(value, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                    a.setAction(value[4], value[4], 36);
                    a.vars[38] = data[1];
                    break;

                case 4:
                    a.measure(value, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                    a.setAction(value[4], value[4], 37);
                    a.vars[38] = data[1];
                    break;

                case 5:
                    a.measure(value, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                    a.setAction(value[4], value[4], 39);
                    a.vars[38] = data[1];
                    break;

                case 6:
                    a.measure(value, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                    a.setAction(value[4], value[4], 41);
                    a.vars[38] = data[1];
                    break;

                case 7:
                    a.measure(value, game.hero.pixelPos[0], game.hero.pixelPos[1]);
                    a.setAction(value[4], value[4], 42);
                    a.vars[38] = data[1];
                    break;

                default:
                    break;
            }
            a.actions.removeElementAt(0);
        }
    }

    private static void resetAi(Unit a)
    {
        a.vars[38] = 0;
        a.actions.removeAllElements();
        a.path.removeAllElements();
        a.vars[27] = -1;
        a.vars[28] = -1;
        a.vars[39] = a.vars[24];
        a.vars[40] = 0;
        a.vars[29] = 0;
        if (a.vars[23] != 3)
        {
            a.vars[75] = (byte) (a.vars[31] + 1);
            a.vars[22] = (byte) (a.vars[32] - 1);
        }

        a.setAction(a.vars[11], a.vars[11], 0);
    }

    final void checkStuck(Unit a)
    {
        if (a.vars[34] == a.vars[0] && a.vars[35] == a.vars[1])
        {
            a.vars[33]++;
        }
        else
        {
            a.vars[33] = 0;
        }

        if (a.vars[33] >= 10)
        {
            // re-calc move action
            resetAi(a);
            a.vars[40] = 0;
            a.vars[33] = 0;
        }
        a.vars[34] = a.vars[0];
        a.vars[35] = a.vars[1];
    }

    private void moveTo(Unit a, short x, short y)
    {
        if (a.vars[23] == 4)
        {
            return;
        }

        byte info[] = new byte[5];

        final short pos[] = new short[2];
        game.toPixel(x, y, pos);
        a.measure(info, pos[0], pos[1]);
        a.setAction(info[0], info[4], 1);
        a.vars[7] = (byte) (info[4] + 4);
    }

    private void setPath(Unit a, byte x, byte y)
    {
        if (game.route != null)
        {
            if (a == game.hero)
            {
                for (int i = 0; i < game.actors.size(); i++)
                {
                    Unit b;
                    if ((b = (Unit) game.actors.elementAt(i)).frames != null)
                    {
                        game.route.blockCell(b.vars[0], b.vars[1]);
                    }
                }
            }
            else
            {
                game.route.blockCell(game.hero.vars[0], game.hero.vars[1]);
            }

            game.route.findPath(a.vars[0], a.vars[1], x, y, GameCore.dirOffsets);
            a.path = new Vector();
            for (int i = 0; i < game.route.steps.size(); i++)
            {
                a.path.addElement(game.route.steps.elementAt(i));
            }

            final PathGrid r = game.route;
            r.open.removeAllElements();
            r.open.trimToSize();

            r.closed.removeAllElements();
            r.closed.trimToSize();

            r.steps.removeAllElements();
            r.steps.trimToSize();

            if (a == game.hero)
            {
                for (int i = 0; i < game.actors.size(); i++)
                {
                    Unit b;
                    if ((b = (Unit) game.actors.elementAt(i)).frames != null)
                    {
                        game.route.unblockCell(b.vars[0], b.vars[1]);
                    }
                }
            }
            else
            {
                game.route.unblockCell(game.hero.vars[0], game.hero.vars[1]);
            }

            if (a.path.size() != 0)
            {
                moveTo(a, ((short[]) a.path.firstElement())[0], ((short[]) a.path.firstElement())[1]);
            }
            else
            {
                a.setAction(a.vars[9], a.vars[11], 0);
            }
        }
    }


    public Effect()
    {
    }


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
