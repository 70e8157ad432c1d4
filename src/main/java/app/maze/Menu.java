package app.maze;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of the menu screens (GameCore modes 6-15 and 17). Menu.screen is the open screen
 * index (mode - 6), -1 when none; Menu.viewMode is 0 while the focus is on the tab bar and 1
 * inside the list.
 */
public abstract class Menu {
	static byte screen = -1;
	static byte viewMode;
	GameCore game;
	DataUtil canvas;
	// panel id = screen index = shape number in canvas.uiSprites; parts 1..7 are layout anchors
	byte shapeIndex;
	short cursor;
	short listSize;
	// {columns, visible rows, row spacing in pixels}
	byte[] grid = new byte[3];
	// 0 = the cursor icon bounces
	byte pulse;
	// item records short[11]: id, category, count, type, enchant, 3 sockets, refine, excellent, icon
	short[][] entries;
	byte mode;
	byte subMode;
	byte quantity;

	Menu(GameCore g) {
		game = g;
		canvas = g.data;
	}

	static void drawSoftKeys(Graphics g, String left, String right, int margin, int y, int color) {
		g.setColor(color);
		if (left.length() > 0) {
			g.drawString(left, margin, y, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right.length() > 0) {
			g.drawString(right, DataUtil.screenWidth - margin, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	void update(int key) {
		handleKey(key);
	}

	// runs every frame, key 0 too; screens end it with shapeIndex = id; game.dirtyFlags |= 1
	void handleKey(int key) {
	}

	// screens end it with game.dirtyFlags = 0
	void paint(Graphics g) {
	}

	void drawItems(Graphics g) {
		paint(g);
	}

	// closes the screen and returns to canvas.nextAction (4 play, 18 when a script opened it)
	void openMenu() {
		game.screens.removeAllElements();
		screen = -1;
		viewMode = 0;
		game.selectedSkill = -1;
		game.getStat(0, canvas.nextAction, true);
		game.dirtyFlags = 127;
		canvas.resetInput();
	}

	// left/right on the tab bar: the previous or next of the screens 0..8, wrapping
	void onSelect(int key, int self) {
		int next;
		if (key == -3 || key == 52) {
			next = self <= 0 ? 8 : self - 1;
		} else {
			next = self >= 8 ? 0 : self + 1;
		}
		game.screens.removeAllElements();
		game.getStat(0, 6 + next, true);
	}

	void drawFrame(Graphics g, int panel, int variant) {
		canvas.drawPanel(g, 0, 0, DataUtil.screenWidth, DataUtil.screenHeight, 0x130D0D, 12, 12, 1, 5, 0);
		canvas.drawShapeFromList(g, canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, panel, -1, null);
	}

	// mask bit 1: "Xác nhận" at leftX, bit 2: "Trở về" at screenWidth - leftX
	void drawFrame(Graphics g, int leftX, int y, int mask) {
		drawSoftKeys(g, (mask & 1) != 0 ? "Xác nhận" : "", (mask & 2) != 0 ? "Trở về" : "", leftX, y, 0xFFFFFF);
	}

	// distance between anchor pa of shape sa and anchor pb of shape sb (y, or x when !vertical)
	int drawRows(int sa, int pa, int sb, int pb, boolean vertical) {
		short[] a = canvas.getShapeOffset(null, canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, sa, pa);
		short[] b = canvas.getShapeOffset(null, canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, sb, pb);
		if (a == null || b == null) {
			return 0;
		}
		return vertical ? b[1] - a[1] : b[0] - a[0];
	}

	// grid move: left/right by one cell, up/down by one row of cols cells, kept within 0..last
	int moveCursorStep(int cur, int rows, int cols, int last, int key) {
		if (key == -3 || key == 52) {
			cur--;
		} else if (key == -4 || key == 54) {
			cur++;
		} else if (key == -1 || key == 50) {
			cur -= cols;
		} else if (key == -2 || key == 56) {
			cur += cols;
		}
		if (cur > last) {
			cur = last;
		}
		if (cur < 0) {
			cur = 0;
		}
		return cur;
	}

	// entries for src 1 (goods of a shop) and 3 (view): equipment and consumable rows with a
	// price (column 15); src 2: the player's sellable records
	void setupList(int src, int arg) {
		Vector list = new Vector();
		PlayerState p = game.player;
		if (src == 2) {
			for (int i = 0; i < p.rewards.size(); i++) {
				list.addElement(p.rewards.elementAt(i));
			}
			for (int i = 0; i < p.itemSlots.length; i++) {
				if (p.itemSlots[i][2] > 0 && i < p.bonusA) {
					list.addElement(new short[] { (short) i, 1, p.itemSlots[i][2], 9, 0, 0, 0, 0, 0, 0,
							(short) DataUtil.lookup(canvas.consumableTable, i, 14, 0, null, false) });
				} else if (p.itemSlots[i][2] > 0) {
					list.addElement(new short[] { (short) i, 2, p.itemSlots[i][2], 9, 0, 0, 0, 0, 0, 0,
							(short) DataUtil.lookup(canvas.extraSprites, i - p.bonusA, 6, 0, null, false) });
				}
			}
			for (int i = 0; i < p.unlockCostsSecond.length; i++) {
				if (p.unlockCostsSecond[i][2] > 0) {
					list.addElement(new short[] { (short) i, 3, p.unlockCostsSecond[i][2], 9, 0, 0, 0, 0, 0, 0,
							(short) DataUtil.lookup(canvas.panelSprites, i, 10, 0, null, false) });
				}
			}
		} else {
			for (int i = 0; i < canvas.itemTable.size() / 2 - 1; i++) {
				if (DataUtil.lookup(canvas.itemTable, i, 15, 0, null, false) > 0) {
					list.addElement(new short[] { (short) i, 0, 1, (short) DataUtil.lookup(canvas.itemTable, i, 1, 0, null, false),
							0, 0, 0, 0, 0, 0, (short) DataUtil.lookup(canvas.itemTable, i, 14, 0, null, false) });
				}
			}
			for (int i = 0; i < canvas.consumableTable.size() / 2 - 1; i++) {
				if (DataUtil.lookup(canvas.consumableTable, i, 15, 0, null, false) > 0) {
					list.addElement(new short[] { (short) i, 1, 1, 9, 0, 0, 0, 0, 0, 0,
							(short) DataUtil.lookup(canvas.consumableTable, i, 14, 0, null, false) });
				}
			}
		}
		entries = new short[list.size()][];
		list.copyInto(entries);
	}

	short countItems(int kind) {
		return (short) (entries == null ? 0 : entries.length);
	}

	// base price: column 15 of the record's data set
	int getPrice(short[] e, int unused) {
		switch (e[1]) {
		case 0:
			return DataUtil.lookup(canvas.itemTable, e[0], 15, 0, null, false);
		case 1:
			return DataUtil.lookup(canvas.consumableTable, e[0], 15, 0, null, false);
		case 2:
			return DataUtil.lookup(canvas.extraSprites, e[0] - game.player.bonusA, 15, 0, null, false);
		default:
			return DataUtil.lookup(canvas.panelSprites, e[0], 15, 0, null, false);
		}
	}

	// adds n of the record's item to the bag (addItem kinds: 0 equipment, 6 consumable, 5 material,
	// 7 kind-7; materials by table row); false when it is full
	boolean buy(short[] e, int n) {
		return game.player.addItem(e[1] == 2 ? e[0] - game.player.bonusA : e[0], e[1] == 0 ? 0 : e[1] == 1 ? 6 : e[1] == 2 ? 5 : 7, n, false);
	}

	// adds (delta > 0) or removes (delta < 0) items; equipment records are matched on all fields
	void applyReward(int id, int type, int delta, int category, int enchant, int socket1, int socket2, int socket3,
			int refine, int excellent) {
		PlayerState p = game.player;
		if (delta > 0) {
			p.addItem(category == 2 ? id - p.bonusA : id, category == 0 ? 0 : category == 1 ? 6 : category == 2 ? 5 : 7, delta, false);
			return;
		}
		if (category == 0) {
			for (int i = 0; i < p.rewards.size(); i++) {
				short[] r = (short[]) p.rewards.elementAt(i);
				if (r[0] == id && r[4] == enchant && r[5] == socket1 && r[6] == socket2 && r[7] == socket3
						&& r[8] == refine && r[9] == excellent) {
					game.spawner.adjustCount(id, type, -1, true);
					p.rewards.removeElementAt(i);
					return;
				}
			}
		} else if (category == 3) {
			p.unlockCostsSecond[id][2] = (short) Math.max(0, p.unlockCostsSecond[id][2] + delta);
		} else {
			game.spawner.adjustCount(id, type, delta, true);
			p.itemSlots[id][2] = (short) Math.max(0, p.itemSlots[id][2] + delta);
		}
	}

	// socket count: equipment column 12
	byte getSocketCount(int id) {
		return (byte) DataUtil.lookup(canvas.itemTable, id, 12, 0, null, false);
	}

	// one arena log line: the text and {reveal counter, enemy HP, pet HP}
	void logBattle(String text, int a, int b) {
		game.records.addElement(text);
		game.records.addElement(new int[] { 0, a, b });
	}
}
