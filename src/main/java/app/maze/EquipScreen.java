package app.maze;

import java.util.Vector;

/**
 * Mode 7 / screen 1 "Vật phẩm": a grid of 7 columns, row 0 the six equipped
 * pieces (weapon first), then the bag: equipment records, then consumable stacks. A bag piece is
 * equipped, a potion used; an equipped piece is refined with a stone (consumable type 11),
 * taken off, or enchanted with a scroll (type 10).
 */
final class EquipScreen extends Menu {
	// bag slots offered by the stone or scroll sub-menu
	private short[] picks;

	EquipScreen(GameCore g) {
		super(g);
		shapeIndex = 1;
		grid[0] = 7;
	}

	final void build() {
		PlayerState p = game.player;
		Vector list = new Vector();
		for (int i = 0; i < 6; i++) {
			list.addElement(p.equipment[i][0] > 0 ? p.equipment[i] : new short[11]);
		}
		list.addElement(null);
		for (int i = 0; i < p.bagEquipment.size(); i++) {
			list.addElement(p.bagEquipment.elementAt(i));
		}
		for (int i = 0; i < p.consumableCount; i++) {
			if (p.itemSlots[i][2] > 0) {
				list.addElement(new short[] { (short) i, 1, p.itemSlots[i][2], (short) DataUtil.lookup(canvas.consumableTable, i, 1, 0, null, false),
						0, 0, 0, 0, 0, 0, (short) DataUtil.lookup(canvas.consumableTable, i, 14, 0, null, false) });
			}
		}
		entries = new short[list.size()][];
		list.copyInto(entries);
		listSize = (short) entries.length;
		text = "";
		short[] e = cursor < listSize ? entries[cursor] : null;
		if (viewMode == 0) {
			text = "Phím xuống chọn vật phẩm: trang bị, dùng thuốc, tinh luyện, phụ ma.";
		} else if (e == null || e[2] <= 0) {
			text = cursor < 6 ? "Ô trang bị trống" : "";
		} else if (e[1] == 1) {
			text = part(canvas.consumableTable, e[0], 0) + " x" + e[2] + "\n" + part(canvas.consumableTable, e[0], 1);
		} else {
			int id = cursor < 6 ? e[0] - 1 : e[0];
			text = part(canvas.itemTable, id, 0) + "\n" + part(canvas.itemTable, id, 1) + "\nPhụ ma: "
					+ (e[4] > 0 ? part(canvas.consumableTable, e[4] + p.equipmentOffset - 1, 0) : "không") + "\nTinh luyện:+" + e[8];
		}
	}

	final void choose(int row) {
		PlayerState p = game.player;
		short[] e = entries[cursor];
		if (row < 0) {
			if (e == null || e[2] <= 0) {
				return;
			}
			subMode = (byte) (cursor < 6 ? 3 : e[1] == 0 ? 1 : 2);
			if (subMode == 2 && e[3] != 9) {
				// scrolls and stones are used from an equipped piece's sub-menu
				return;
			}
			openPopup(subMode == 1 ? new String[] { "Trang bị" } : subMode == 2 ? new String[] { "Dùng" }
					: new String[] { "Tinh luyện", "Tháo", "Phụ ma" });
			return;
		}
		popup = null;
		switch (subMode) {
		case 1:
			// the bag piece goes into its slot; a piece already there goes back to the bag
			int slot = e[3];
			p.bagEquipment.removeElement(e);
			if (p.equipment[slot][0] > 0) {
				short[] old = p.equipment[slot];
				wear(old, slot, -1);
				old[0]--;
				p.bagEquipment.addElement(old);
			} else {
				game.spawner.adjustCount(0, 0, -1, true);
			}
			e[0]++;
			p.equipment[slot] = e;
			p.stats[15 + slot] = e[0];
			wear(e, slot, 1);
			break;
		case 2:
			p.consumeItem(e[0]);
			applyReward(e[0], e[3], -1, 1, 0, 0, 0, 0, 0, 0);
			break;
		case 3:
			if (row == 1) {
				if (!game.spawner.adjustCount(0, 0, 1, false)) {
					Dialogs.get(game).show(game.messages[40], null, 2);
					return;
				}
				wear(e, cursor, -1);
				e[0]--;
				p.bagEquipment.addElement(e);
				p.equipment[cursor] = new short[11];
				p.stats[15 + cursor] = 0;
				return;
			}
			// the stones (row 0) or scrolls (row 2) in the bag
			int type = row == 0 ? 11 : 10;
			Vector names = new Vector();
			picks = new short[p.consumableCount];
			for (int i = 0; i < p.consumableCount; i++) {
				if (p.itemSlots[i][2] > 0 && DataUtil.lookup(canvas.consumableTable, i, 1, 0, null, false) == type) {
					picks[names.size()] = (short) i;
					names.addElement(part(canvas.consumableTable, i, 0) + " x" + p.itemSlots[i][2]);
				}
			}
			if (names.size() == 0) {
				Dialogs.get(game).show(row == 0 ? "Không có Tinh luyện thạch" : "Không có quyển trục", null, 2);
				return;
			}
			String[] options = new String[names.size()];
			names.copyInto(options);
			openPopup(options);
			subMode = (byte) (row == 0 ? 4 : 5);
			break;
		case 4:
			// refine: one level more, paid with the stone
			wear(e, cursor, -1);
			e[8]++;
			wear(e, cursor, 1);
			applyReward(picks[row], 11, -1, 1, 0, 0, 0, 0, 0, 0);
			break;
		case 5:
			// the scroll is picked; a second confirm applies it
			picks[0] = picks[row];
			openPopup(new String[] { "Phụ ma: " + part(canvas.consumableTable, picks[0], 0) });
			subMode = 6;
			break;
		case 6:
			e[4] = (short) (picks[0] - p.equipmentOffset + 1);
			applyReward(picks[0], 10, -1, 1, 0, 0, 0, 0, 0, 0);
			break;
		}
	}

	// adds (sign 1) or takes away (-1) what the equipped piece e in slot gives: its table bonuses as
	// Unit.loadTemplate adds them, and its refining (weapon: attack, other pieces: armour, as BBS shows it)
	private void wear(short[] e, int slot, int sign) {
		PlayerState p = game.player;
		Vector t = canvas.itemTable;
		int id = e[0] - 1;
		int quality = DataUtil.lookup(t, id, 13, 0, null, false);
		p.stats[12] += sign * (DataUtil.lookup(t, id, 7, 0, null, false) + (slot == 0 ? 0 : quality * e[8]));
		p.stats[23] += sign * (DataUtil.lookup(t, id, 6, 0, null, false) + (slot == 0 ? quality * GameCore.triangularSum(e[8]) * 3 : 0));
		int mask = DataUtil.lookup(t, id, 2, 0, null, false);
		for (int j = 0, column = 3; j < 5; j++) {
			if ((mask >> j & 1) == 1) {
				int bonus = sign * DataUtil.lookup(t, id, column++, 0, null, false);
				p.stats[j + 5] += bonus;
				if (j == 0) {
					p.health[1] += bonus;
				}
			}
		}
		mask = DataUtil.lookup(t, id, 8, 0, null, false);
		for (int j = 0, column = 9; j < 8; j++) {
			if ((mask >> j & 1) == 1) {
				p.buffTimers[j] += sign * DataUtil.lookup(t, id, column++, 0, null, false);
			}
		}
	}
}
