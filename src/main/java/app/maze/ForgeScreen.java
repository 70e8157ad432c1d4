package app.maze;

/**
 * Mode 8 / screen 2 "Hợp thành": the recipes of the trigger table. A recipe is a
 * type-1 row (equipment id, amount = number of requirement rows) followed by that many type-2
 * rows (material id, count); the gold it costs is equipment column 23. Sub-menu [Hợp thành],
 * then the requirements; confirm takes them and adds the piece to the bag.
 */
final class ForgeScreen extends Menu {
	// trigger row of each list row
	private short[] recipes;

	ForgeScreen(GameCore g) {
		super(g);
		shapeIndex = 2;
	}

	final void build() {
		short[][] t = game.player.triggers;
		recipes = new short[t.length];
		listSize = 0;
		for (int i = 0; i < t.length; i++) {
			if (t[i][0] == 1) {
				recipes[listSize++] = (short) i;
			}
		}
		rows = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			rows[i] = part(canvas.itemTable, t[recipes[i]][1], 0);
		}
		text = listSize == 0 ? "Chưa có công thức hợp thành" : viewMode == 0 ? "Phím xuống chọn trang bị muốn hợp thành."
				: part(canvas.itemTable, t[recipes[cursor]][1], 1) + "\nCần: " + needs(recipes[cursor], ", ");
	}

	// the requirements of the recipe at trigger row r as "name have/need" joined by sep
	private String needs(int r, String sep) {
		PlayerState p = game.player;
		String s = "";
		for (int i = r + 1; i <= r + p.triggers[r][2]; i++) {
			s += part(canvas.materialTable, p.triggers[i][1], 0) + " " + p.itemSlots[p.consumableCount + p.triggers[i][1]][2] + "/" + p.triggers[i][2] + sep;
		}
		return s + "Kim tiền " + p.gold + "/" + DataUtil.lookup(canvas.itemTable, p.triggers[r][1], 23, 0, null, false);
	}

	final void choose(int row) {
		if (row < 0) {
			openPopup(new String[] { "Hợp thành" });
			subMode = 1;
			return;
		}
		int r = recipes[cursor];
		if (subMode == 1) {
			openPopup(DataUtil.splitString(needs(r, "\n"), '\n'));
			subMode = 2;
			return;
		}
		popup = null;
		PlayerState p = game.player;
		int fee = DataUtil.lookup(canvas.itemTable, p.triggers[r][1], 23, 0, null, false);
		for (int i = r + 1; i <= r + p.triggers[r][2]; i++) {
			if (p.itemSlots[p.consumableCount + p.triggers[i][1]][2] < p.triggers[i][2]) {
				Dialogs.get(game).show("Không đủ nguyên liệu", null, 2);
				return;
			}
		}
		if (p.gold < fee) {
			Dialogs.get(game).show(game.messages[85], null, 2);
		} else if (!p.addItem(p.triggers[r][1], 0, 1, true)) {
			Dialogs.get(game).show(game.messages[40], null, 2);
		} else {
			p.gold -= fee;
			for (int i = r + 1; i <= r + p.triggers[r][2]; i++) {
				applyReward(p.consumableCount + p.triggers[i][1], 9, -p.triggers[i][2], 2, 0, 0, 0, 0, 0, 0);
			}
		}
	}
}
