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
	// tab names of the screens 0..8
	static final String[] TITLES = { "Thuộc tính", "Vật phẩm", "Hợp thành", "Kỹ năng", "Đạo cụ", "Nhiệm vụ", "Tinh Linh",
			"Thành tựu", "Hệ thống" };
	// what the tab screens show, rebuilt by build() every frame: list rows (leading rows beyond
	// listSize are headers the cursor skips), right-aligned values, the text box
	String[] rows = {};
	String[] values;
	String text = "";
	// the open sub-menu, null when none, and its cursor
	String[] popup;
	byte popupCursor;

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
		build();
		handleKey(key);
	}

	// the tab screens' content from the player's data: rows, values, text, listSize
	void build() {
	}

	// the tab screens' action: row -1 = the list row under the cursor confirmed, else the sub-menu row chosen
	void choose(int row) {
	}

	// runs every frame, key 0 too; screens end it with shapeIndex = id; game.dirtyFlags |= 1.
	// The tab screens keep this one: an open sub-menu takes the keys, else the tab keys.
	void handleKey(int key) {
		if (cursor >= listSize && listSize > 0) {
			cursor = (short) (listSize - 1);
		}
		if (popup != null) {
			int row = -1;
			switch (key) {
			case -2:
			case -1:
			case 50:
			case 56:
				popupCursor = (byte) DataUtil.moveCursor(popupCursor, popup.length, key, 2);
				break;
			case -6:
			case -5:
			case 53:
				row = popupCursor;
				break;
			case -7:
				popup = null;
				break;
			default:
				return;
			}
			canvas.resetInput();
			game.dirtyFlags |= 1;
			if (row >= 0) {
				choose(row);
			}
			return;
		}
		switch (key) {
		case -4:
		case -3:
		case 52:
		case 54:
			if (viewMode == 0) {
				switchTab(key, shapeIndex);
				break;
			}
			// in the list: a grid moves sideways
		case -2:
		case -1:
		case 50:
		case 56:
			if (viewMode == 1) {
				cursor = (short) (grid[0] > 1 ? moveCursorStep(cursor, 0, grid[0], listSize - 1, key)
						: DataUtil.moveCursor(cursor, listSize, key, 2));
			} else if (key == -2 || key == 56) {
				viewMode = 1;
				cursor = 0;
			}
			break;
		case -6:
		case -5:
		case 53:
			canvas.resetInput();
			game.dirtyFlags |= 1;
			if (viewMode == 0) {
				viewMode = 1;
				cursor = 0;
			} else if (cursor < listSize) {
				choose(-1);
			}
			return;
		case -7:
			if (viewMode == 0) {
				closeScreen();
				return;
			}
			viewMode = 0;
			break;
		default:
			game.dirtyFlags |= 1;
			return;
		}
		canvas.resetInput();
		game.dirtyFlags |= 1;
	}

	void openPopup(String[] options) {
		popup = options;
		popupCursor = 0;
	}

	// field n of a table row's "name/desc/..." text, "" when missing
	static String part(Vector table, int row, int n) {
		String[] s = { "" };
		DataUtil.lookup(table, row, 0, 0, s, false);
		String[] parts = DataUtil.splitString(s[0], '/');
		return n < parts.length ? parts[n] : "";
	}

	short[] anchor(int part) {
		return canvas.getShapeOffset(null, canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, part);
	}

	// screens end it with game.dirtyFlags = 0. The tab screens keep this one: the frame, the tab
	// name (between arrows while the tab bar has the focus), the list box (a grid of entries when
	// grid[0] > 1), the text box, the open sub-menu and the soft-key hints.
	void paint(Graphics g) {
		int w = DataUtil.screenWidth;
		int line = canvas.lineHeight;
		drawFrame(g, shapeIndex, 0);
		DataUtil.drawTwoColorText(viewMode == 0 ? "< " + TITLES[shapeIndex] + " >" : TITLES[shapeIndex], w / 2, 3, g,
				viewMode == 0 ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
		short[] a = anchor(2);
		short[] b = anchor(3);
		canvas.drawPanel(g, a[0], a[1], b[0] - a[0], b[1] - a[1], 0, 12, 12, 2, 5, 1);
		int mark = -1;
		int markY = 0;
		if (grid[0] > 1) {
			int size = 24;
			int left = (w - grid[0] * size) / 2;
			int first = cursor / grid[0] / 5 * 5 * grid[0];
			for (int i = first; i < listSize && i < first + 5 * grid[0]; i++) {
				int x = left + i % grid[0] * size;
				int y = a[1] + 8 + (i - first) / grid[0] * size;
				if (entries[i] == null) {
					continue;
				}
				g.setColor(i < grid[0] ? 0x5A4A2A : 0x3A3A3A);
				g.fillRect(x + 1, y + 1, size - 2, size - 2);
				if (entries[i][2] > 0) {
					canvas.drawShapeFromList(g, canvas.iconSprites, x + size / 2, y + size / 2, 9, entries[i][10], null);
					if (entries[i][3] >= 9) {
						DataUtil.drawTwoColorText("" + entries[i][2], x + size - 2, y + size, g, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
				if (i == cursor && viewMode == 1) {
					g.setColor(0xFFFF00);
					g.drawRect(x, y, size - 1, size - 1);
				}
			}
		} else {
			int head = rows.length - listSize;
			int visible = (b[1] - a[1] - 10) / (line + 1);
			int first = Math.max(0, head + cursor - visible + 1);
			for (int i = first, y = a[1] + 8; i < rows.length && i < first + visible; i++, y += line + 1) {
				boolean on = viewMode == 1 && i == head + cursor;
				DataUtil.drawTwoColorText(rows[i], a[0] + 22, y, g, on ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
				if (values != null && values[i] != null) {
					DataUtil.drawTwoColorText(values[i], b[0] - 6, y, g, on ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.RIGHT);
				}
				if (on) {
					mark = a[0] + 12;
					markY = y + line / 2;
				}
			}
		}
		if (mark >= 0) {
			int bounce = pulse == 0 ? 1 + game.stats[0] / 2 % 3 : 1;
			canvas.drawShapeFromList(g, canvas.iconSprites, mark - bounce, markY, 5, 2, null);
		}
		a = anchor(4);
		b = anchor(5);
		canvas.drawShapeFromList(g, canvas.uiFrames, w / 2, a[1], 17, -1, null);
		String[] lines = DataUtil.wrapText(text, b[0] - a[0] - 10, false, 0, true);
		for (int i = 0, y = a[1] + 6; i < lines.length && y + line <= b[1]; i++, y += line) {
			DataUtil.drawTwoColorText(lines[i], a[0] + 5, y, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (popup != null) {
			int pw = 150;
			int ph = popup.length * (line + 4) + 12;
			int px = (w - pw) / 2;
			int py = (DataUtil.screenHeight - ph) / 2;
			canvas.drawPanel(g, px, py, pw, ph, 0x130D0D, 12, 12, 0, 5, 1);
			for (int i = 0; i < popup.length; i++) {
				DataUtil.drawTwoColorText(popup[i], w / 2, py + 6 + i * (line + 4), g, i == popupCursor ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
			}
		}
		a = anchor(1);
		drawSoftKeyLabels(g, w - a[0], a[1], 3);
		game.dirtyFlags = 0;
	}

	void drawItems(Graphics g) {
		paint(g);
	}

	// closes the screen and returns to canvas.nextAction (4 play, 18 when a script opened it)
	void closeScreen() {
		game.screens.removeAllElements();
		screen = -1;
		viewMode = 0;
		game.offeredQuest = -1;
		game.getStat(0, canvas.nextAction, true);
		game.dirtyFlags = 127;
		canvas.resetInput();
	}

	// left/right on the tab bar: the previous or next of the screens 0..8, wrapping
	void switchTab(int key, int self) {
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
	void drawSoftKeyLabels(Graphics g, int leftX, int y, int mask) {
		drawSoftKeys(g, (mask & 1) != 0 ? "Xác nhận" : "", (mask & 2) != 0 ? "Trở về" : "", leftX, y, 0xFFFFFF);
	}

	// distance between anchor pa of shape sa and anchor pb of shape sb (y, or x when !vertical)
	int anchorDistance(int sa, int pa, int sb, int pb, boolean vertical) {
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
			for (int i = 0; i < p.bagEquipment.size(); i++) {
				list.addElement(p.bagEquipment.elementAt(i));
			}
			for (int i = 0; i < p.itemSlots.length; i++) {
				if (p.itemSlots[i][2] > 0 && i < p.consumableCount) {
					list.addElement(new short[] { (short) i, 1, p.itemSlots[i][2], 9, 0, 0, 0, 0, 0, 0,
							(short) DataUtil.lookup(canvas.consumableTable, i, 14, 0, null, false) });
				} else if (p.itemSlots[i][2] > 0) {
					list.addElement(new short[] { (short) i, 2, p.itemSlots[i][2], 9, 0, 0, 0, 0, 0, 0,
							(short) DataUtil.lookup(canvas.materialTable, i - p.consumableCount, 6, 0, null, false) });
				}
			}
			for (int i = 0; i < p.fruitSlots.length; i++) {
				if (p.fruitSlots[i][2] > 0) {
					list.addElement(new short[] { (short) i, 3, p.fruitSlots[i][2], 9, 0, 0, 0, 0, 0, 0,
							(short) DataUtil.lookup(canvas.fruitTable, i, 10, 0, null, false) });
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

	// cells of the sell grid: the whole bag (bagSize); the merchant keeps this size after a sale
	// and draws and sells only the cells below entries.length
	short countItems(int kind) {
		return (short) game.player.bagSize;
	}

	// base price: column 15 of the record's data set
	int getPrice(short[] e, int unused) {
		switch (e[1]) {
		case 0:
			return DataUtil.lookup(canvas.itemTable, e[0], 15, 0, null, false);
		case 1:
			return DataUtil.lookup(canvas.consumableTable, e[0], 15, 0, null, false);
		case 2:
			return DataUtil.lookup(canvas.materialTable, e[0] - game.player.consumableCount, 15, 0, null, false);
		default:
			return DataUtil.lookup(canvas.fruitTable, e[0], 15, 0, null, false);
		}
	}

	// adds n of the record's item to the bag (addItem kinds: 0 equipment, 6 consumable, 5 material,
	// 7 kind-7; materials by table row); false with the bag-full message when it is full
	boolean buy(short[] e, int n) {
		if (game.player.addItem(e[1] == 2 ? e[0] - game.player.consumableCount : e[0], e[1] == 0 ? 0 : e[1] == 1 ? 6 : e[1] == 2 ? 5 : 7, n, false)) {
			return true;
		}
		Dialogs.get(game).show(game.messages[40], null, 2);
		return false;
	}

	// adds (delta > 0) or removes (delta < 0) items; equipment records are matched on all fields
	void applyReward(int id, int type, int delta, int category, int enchant, int socket1, int socket2, int socket3,
			int refine, int excellent) {
		PlayerState p = game.player;
		if (delta > 0) {
			p.addItem(category == 2 ? id - p.consumableCount : id, category == 0 ? 0 : category == 1 ? 6 : category == 2 ? 5 : 7, delta, false);
			return;
		}
		if (category == 0) {
			for (int i = 0; i < p.bagEquipment.size(); i++) {
				short[] r = (short[]) p.bagEquipment.elementAt(i);
				if (r[0] == id && r[4] == enchant && r[5] == socket1 && r[6] == socket2 && r[7] == socket3
						&& r[8] == refine && r[9] == excellent) {
					game.spawner.adjustCount(id, type, -1, true);
					p.bagEquipment.removeElementAt(i);
					return;
				}
			}
		} else if (category == 3) {
			// a kind-7 stack takes one bag cell (PlayerState.addItem), freed when it is used up
			if (p.fruitSlots[id][2] + delta <= 0) {
				game.spawner.adjustCount(0, 0, -1, true);
			}
			p.fruitSlots[id][2] = (short) Math.max(0, p.fruitSlots[id][2] + delta);
		} else {
			game.spawner.adjustCount(id, type, delta, true);
			p.itemSlots[id][2] = (short) Math.max(0, p.itemSlots[id][2] + delta);
		}
	}

	// socket count: equipment column 12
	byte getSocketCount(int id) {
		return (byte) DataUtil.lookup(canvas.itemTable, id, 12, 0, null, false);
	}

	// one arena log line: the text and {reveal counter, pet HP, arena monster HP} (BBS passes
	// enemyHp = the pet's, hp = the monster's); GameCore counts the counters up every dirty frame
	void logBattle(String text, int petHp, int monsterHp) {
		game.records.addElement(text);
		game.records.addElement(new int[] { 0, petHp, monsterHp });
	}
}
