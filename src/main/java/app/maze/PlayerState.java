package app.maze;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero, GameCore.player. Besides the Unit it carries the bag, the money, the
 * level progress, the HUD read-outs of the current target and the scripted tutorial flags. Its
 * input runs in onStateChanged, which Unit.update calls every frame with the held key.
 */
final class PlayerState extends Unit {
	// keys of the hotkey cells at the bottom of the screen ('2', '4', '6', '8' move, '5' acts)
	static final int[] HOTKEY_KEYS = { '1', '3', '7', '9' };

	boolean pendingReset;
	int turnTimer;
	// floating texts: pairs of String and int[] {y, colour}; GameCore scrolls them
	Vector textQueue = new Vector();
	byte targetType;
	int targetBarTimer;
	int[] targetInfo = new int[5];
	String bossName = "";
	String targetName = "";
	short targetBarDuration = 60;
	short bossBarDuration = 60;
	byte facingDir = -1;
	short[] buffCounters = new short[6];
	int comboTimer;
	int comboCount;
	// consumables then materials ([2] count); sized by GameCore.resetGame
	short[][] itemSlots;
	short[][] fruitSlots;
	short consumableCount;
	short bonusB;
	short[][] triggers;
	Vector bagEquipment = new Vector();
	short[][] equipment = new short[6][11];
	int equipmentOffset;
	int socketOffset;
	int gold;
	int souls;
	int statPoints;
	int skillPoints;
	int spiritPoints;
	boolean companionVisible;
	boolean hidden;
	boolean ready;
	boolean hasTarget;
	boolean moving;
	int rangeLimit;
	int bagSize = 60;
	int bagUsed;
	Unit partner;
	boolean comboLocked;
	int critFlashTimer;
	int[] levelExp = new int[2];
	boolean skillTutorial;
	int skillTutorialStep;
	boolean equipTutorial;
	int equipTutorialStep;
	boolean craftTutorial;
	int craftTutorialStep;
	boolean enchantTutorial;
	int enchantTutorialStep;
	boolean refineTutorial;
	int refineTutorialStep;
	boolean attributeTutorial;
	int attributeTutorialStep;
	boolean arenaTutorial;
	int arenaTutorialStep;
	boolean spiritTutorial;
	int spiritTutorialStep;
	boolean questH;
	boolean questJ;
	int rank;
	boolean forced;
	boolean unlocked;
	int stepCount;
	boolean waiting;
	byte moveStyle;
	short moveParam;
	// skill id per hotkey cell, -1 = empty
	byte[] hotkeys = { -1, -1, -1, -1 };

	PlayerState(GameCore g) {
		super(g);
		allocate(true);
		state[13] = 1;
	}

	// new game: level 1 from template row 0 (no-op until the first setup gives frames)
	void reset() {
		state[13] = 1;
		loadHero(1);
		super.reset();
	}

	// called by enterLevel after the hero is set up; loads the template the first time
	final void initState(int scene) {
		state[13] = 1;
		// not ready until the new scene's name banner has risen away
		ready = false;

		if (health[1] <= 0) {
			loadHero(stats[25] > 0 ? stats[25] : 1);
		}

		if (levelExp[1] <= 0) {
			levelExp[1] = stats[25] * 100;
		}
	}

	private void loadHero(int level) {
		stats[23] = 0;

		for (int i = 0; i < 8; i++) {
			buffTimers[i] = 0;
		}

		loadTemplate(level, 0, false);
		levelExp[1] = stats[25] * 100;
	}

	// player input: arrows walk, fire/5 acts on the object in front or attacks, hotkeys cast
	void onStateChanged(int key, boolean animated) {
		int dir = -1;

		switch (key) {
		case -1:
		case 50:
			dir = 2;
			break;
		case -2:
		case 56:
			dir = 0;
			break;
		case -3:
		case 52:
			dir = 3;
			break;
		case -4:
		case 54:
			dir = 1;
			break;
		}

		boolean fire = key == -5 || key == 53;

		// during an attack, fire again chains the next hit (attack animations 24-39, Unit.attackTargets)
		if (state[10] == 3) {
			if (fire && comboLocked && state[12] < 3) {
				state[12]++;
				comboLocked = false;
			}

			return;
		}

		if (state[10] != 0 && state[10] != 1) {
			return;
		}

		if (dir >= 0) {
			if (state[10] != 1 || state[9] != dir) {
				setAction(dir, dir, 1);
			}

			moving = true;
			return;
		}

		if (state[10] == 1) {
			setAction(state[9], state[11], 0);
			moving = false;
		}

		if (fire) {
			if (!actOnFront()) {
				state[12] = 0;
				setAction(state[9], state[11], 3);
			}

			return;
		}

		for (int i = 0; i < hotkeys.length && i < HOTKEY_KEYS.length; i++) {
			if (key == HOTKEY_KEYS[i] && hotkeys[i] >= 0) {
				castHotkey(hotkeys[i]);
				return;
			}
		}
	}

	// the end of the death action (5): the game stops and the canvas returns to the title
	void finish() {
		super.finish();
		game.stopped = true;
	}

	// K7 script of the object in front; false when there is none
	private boolean actOnFront() {
		short[] next = game.stepPosition(stats[0], stats[1], state[22] << 1, state[9]);
		short[] box = { (short) (next[0] + bounds[0]), (short) (next[1] + bounds[1]),
				(short) (next[0] + bounds[2]), (short) (next[1] + bounds[3]) };

		for (int list = 0; list < 2; list++) {
			Vector units = list == 0 ? game.nearObjects : game.hotspots;

			for (int i = 0; i < units.size(); i++) {
				Unit other = (Unit) units.elementAt(i);

				if (other != this && other.frames != null && other.inView && other.overlapsRect(box)
						&& other.hasTrigger(7)) {
					Effect effect = new Effect(other.state[8], 7, game.getFlag(-1, other.state[8], 0, false), other);

					game.effects.addElement(effect);
					game.data.nextAction = 4;
					game.getStat(0, 18, true);
					return true;
				}
			}
		}

		return false;
	}

	// a learned skill, paid with MP (skill set column 3); its type (column 1) picks the action
	private void castHotkey(int id) {
		if (id >= skills.length || skills[id][5] != 1) {
			return;
		}

		int cost = DataUtil.lookup(game.data.skillTable, id, 3, 0, null, false);

		skills[id][3] = (byte) DataUtil.lookup(game.data.skillTable, id, 1, 0, null, false);

		if (stats[4] >= cost && game.spawner.useItem(this, skills[id], state[9], 0, 0)) {
			stats[4] -= cost;
		}
	}

	/**
	 * Puts an item into the bag. Kinds: 0 equipment (a record in bagEquipment), 6 consumable (slot id),
	 * 5 material (slot consumableCount + id), 7 kind-7 item, 4 gold and 8 souls (id = amount). Returns
	 * false when the bag (spawner.adjustCount) or the stack (99) is full; the caller then drops it.
	 * show adds a floating text. A negative n takes consumables and materials away (script op 6).
	 */
	final boolean addItem(int id, int kind, int n, boolean show) {
		String[] name = { "" };

		if (n == 0) {
			n = 1;
		}

		switch (kind) {
		case 4:
			addMoney(id, show);
			return true;
		case 8:
			souls += id;
			game.unlock(44, true);

			if (show) {
				pushText("+" + id + " h\u1ed3n");
			}

			return true;
		case 0:
			for (int i = 0; i < n; i++) {
				if (!game.spawner.adjustCount(0, 0, 1, false)) {
					return false;
				}

				short[] record = new short[11];

				record[0] = (short) id;
				record[2] = 1;
				record[3] = (short) DataUtil.lookup(game.data.itemTable, id, 1, 0, null, false);
				record[10] = (short) DataUtil.lookup(game.data.itemTable, id, 14, 0, null, false);
				bagEquipment.addElement(record);
			}

			DataUtil.lookup(game.data.itemTable, id, 0, 0, name, false);
			break;
		case 5:
		case 6: {
			int slot = kind == 6 ? id : consumableCount + id;

			if (id < 0 || slot >= itemSlots.length || (kind == 6 && id >= consumableCount)
					|| itemSlots[slot][2] + n > 99) {
				return false;
			}

			int type = kind == 6 ? DataUtil.lookup(game.data.consumableTable, id, 1, 0, null, false)
					: DataUtil.lookup(game.data.materialTable, id, 2, 0, null, false);

			if (!game.spawner.adjustCount(slot, type, n, false)) {
				return false;
			}

			itemSlots[slot][2] += n;
			DataUtil.lookup(kind == 6 ? game.data.consumableTable : game.data.materialTable, id, 0, 0, name, false);
			break;
		}
		case 7:
			if (id < 0 || id >= fruitSlots.length || fruitSlots[id][2] + n > 99) {
				return false;
			}

			if (fruitSlots[id][2] <= 0 && !game.spawner.adjustCount(0, 0, 1, false)) {
				return false;
			}

			fruitSlots[id][2] += n;
			DataUtil.lookup(game.data.fruitTable, id, 0, 0, name, false);
			break;
		default:
			return false;
		}

		if (show) {
			pushText(DataUtil.splitString(name[0], '/')[0] + " x" + n);
		}

		game.dirtyFlags |= 1;
		return true;
	}

	// potion effect of consumable row slot: column 2 HP, column 3 MP; the caller takes it out
	final void consumeItem(int slot) {
		int hp = DataUtil.lookup(game.data.consumableTable, slot, 2, 0, null, false);
		int mp = DataUtil.lookup(game.data.consumableTable, slot, 3, 0, null, false);

		if (hp > 0) {
			health[0] = Math.min(health[0] + hp, health[1]);
		}

		if (mp > 0) {
			stats[4] = (short) Math.min(stats[4] + mp, stats[6]);
		}

		// red potions (rows 0-3) count for achievement 37, blue ones (4-7) for 38
		if (slot < 4) {
			game.redPotionsUsed++;
			game.unlock(37, true);
		} else if (slot < 8) {
			game.bluePotionsUsed++;
			game.unlock(38, true);
		}

		game.dirtyFlags |= 1;
	}

	// adds exp; each full bar is one level (loadTemplate's promote path: +3 stat and skill points)
	final void gainExperience(int amount, boolean show) {
		levelExp[0] += amount;

		if (levelExp[1] <= 0) {
			levelExp[1] = stats[25] * 100;
		}

		while (levelExp[1] > 0 && levelExp[0] >= levelExp[1] && stats[25] < 255) {
			int level = stats[25];

			loadTemplate(level + 1, 0, true);

			if (stats[25] == level) {
				break;
			}

			levelExp[0] -= levelExp[1];
			levelExp[1] = stats[25] * 100;

			if (show) {
				pushText("L\u00ean c\u1ea5p " + stats[25]);
			}
		}

		game.dirtyFlags |= 1;
	}

	final void addMoney(int amount, boolean show) {
		gold += amount;

		if (gold > 99999999) {
			gold = 99999999;
		} else if (gold < 0) {
			gold = 0;
		}

		game.unlock(3, true);
		game.unlock(4, true);
		game.unlock(5, true);

		if (show) {
			pushText("Kim ti\u1ec1n +" + amount);
		}
	}

	// whether the hero holds n of an item; kinds as script op 6: 0 gold, 1 equipment, 2 consumable, 3 material
	final boolean canPay(int kind, int id, int n) {
		switch (kind) {
		case 0:
			return gold >= n;
		case 1: {
			int count = 0;

			for (int i = 0; i < bagEquipment.size(); i++) {
				if (((short[]) bagEquipment.elementAt(i))[0] == id) {
					count++;
				}
			}

			for (int i = 0; i < 6; i++) {
				if (stats[i + 15] - 1 == id) {
					count++;
				}
			}

			return count >= n;
		}
		case 2:
			return id >= 0 && id < itemSlots.length && itemSlots[id][2] >= n;
		case 3:
			return id >= 0 && consumableCount + id < itemSlots.length && itemSlots[consumableCount + id][2] >= n;
		default:
			return false;
		}
	}

	// end of interaction action 2 (script op 14); Unit then hides the partner
	final void endInteraction() {
		moveStyle = 0;
		moveParam = 0;
	}

	// HUD: HP/MP bars, level, target name, hotkey cells, floating texts
	final void drawPlayer(Graphics g) {
		int width = DataUtil.screenWidth;
		int height = DataUtil.screenHeight;

		g.setFont(DataUtil.font);
		drawBar(g, 4, 4, health[0], health[1], 0xFF0000);
		drawBar(g, 4, 11, stats[4], stats[6], 0x0000FF);
		DataUtil.drawTwoColorText("Lv." + stats[25], 90, 2, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);

		if (targetBarTimer > 0) {
			targetBarTimer--;
			DataUtil.drawTwoColorText(targetName + " Lv." + targetInfo[2], width - 4, 2, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.RIGHT);
			game.dirtyFlags |= 1;
		}

		int cell = 20;
		int left = (width - hotkeys.length * (cell + 2)) / 2;

		for (int i = 0; i < hotkeys.length && i < HOTKEY_KEYS.length; i++) {
			int x = left + i * (cell + 2);
			int y = height - cell - 4;

			g.setColor(0x202020);
			g.fillRect(x, y, cell, cell);
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, cell, cell);

			DataUtil.drawTwoColorText(String.valueOf((char) HOTKEY_KEYS[i]), x + 2, y + 1, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);

			// the skill's level in the lower right corner
			if (hotkeys[i] >= 0 && hotkeys[i] < skills.length) {
				DataUtil.drawTwoColorText(String.valueOf(skills[hotkeys[i]][1]), x + cell - 1, y + cell, g, 0xFFFF00, 0, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		for (int i = 0; i + 1 < textQueue.size(); i += 2) {
			int[] entry = (int[]) textQueue.elementAt(i + 1);
			int colour = entry[1];

			// GameCore fades an entry by writing a grey level (140-310) into [1]
			if (colour >= 0 && colour < 0x1000) {
				colour = Math.min(colour, 255);
				colour = colour << 16 | colour << 8 | colour;
			}

			DataUtil.drawTwoColorText(textQueue.elementAt(i).toString(), width / 2, entry[0], g, colour, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int colour) {
		g.setColor(0);
		g.fillRect(x, y, 82, 6);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, 81, 5);

		if (max > 0 && value > 0) {
			g.setColor(colour);
			g.fillRect(x + 1, y + 1, 80 * Math.min(value, max) / max, 4);
		}
	}

	// a floating text that starts 30 px above the bottom, one line below the previous one
	private void pushText(String text) {
		textQueue.addElement(text);
		textQueue.addElement(new int[] { DataUtil.screenHeight - 30 + textQueue.size() / 2 * game.data.lineHeight, 0xFFFFFF });
		game.dirtyFlags |= 1;
	}
}
