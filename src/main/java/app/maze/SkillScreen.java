package app.maze;

/**
 * Mode 9 / screen 3 "Kỹ năng": the learned skills (the spirit's 10-13 are left to
 * SpiritScreen) with level and MP cost. Sub-menu [Thêm điểm, Phím tắt]: a skill point raises the
 * level; a hotkey cell (keys PlayerState.HOTKEY_KEYS) then casts the skill in play.
 */
final class SkillScreen extends Menu {
	// skill id of each list row
	private byte[] ids = new byte[game.player.skills.length];

	SkillScreen(GameCore g) {
		super(g);
		shapeIndex = 3;
	}

	final void build() {
		PlayerState p = game.player;
		listSize = 0;
		for (int i = 0; i < p.skills.length; i++) {
			if (p.skills[i][5] == 1 && (i < 10 || i > 13)) {
				ids[listSize++] = (byte) i;
			}
		}
		rows = new String[listSize];
		values = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			rows[i] = part(canvas.skillTable, ids[i], 0) + " Lv." + p.skills[ids[i]][1];
			values[i] = DataUtil.lookup(canvas.skillTable, ids[i], 3, 0, null, false) + " khí";
			for (int k = 0; k < p.hotkeys.length; k++) {
				if (p.hotkeys[k] == ids[i]) {
					values[i] = "[" + (char) PlayerState.HOTKEY_KEYS[k] + "] " + values[i];
				}
			}
		}
		text = "Điểm kỹ năng: " + p.skillPoints + "\n"
				+ (listSize == 0 ? "Chưa học kỹ năng nào" : viewMode == 1 ? part(canvas.skillTable, ids[cursor], 1) : "Phím xuống chọn kỹ năng.");
	}

	final void choose(int row) {
		PlayerState p = game.player;
		if (row < 0) {
			openPopup(new String[] { "Thêm điểm", "Phím tắt" });
			subMode = 1;
		} else if (subMode == 1 && row == 0) {
			popup = null;
			if (p.skillPoints > 0) {
				p.skillPoints--;
				p.skills[ids[cursor]][1]++;
			}
		} else if (subMode == 1) {
			String[] keys = new String[p.hotkeys.length];
			for (int k = 0; k < keys.length; k++) {
				keys[k] = "Phím " + (char) PlayerState.HOTKEY_KEYS[k];
			}
			openPopup(keys);
			subMode = 2;
		} else {
			popup = null;
			p.hotkeys[row] = ids[cursor];
		}
	}
}
