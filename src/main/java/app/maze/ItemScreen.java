package app.maze;

/**
 * Mode 10 / screen 4 "Đạo cụ": the materials and the kind-7 items (spirit fruit)
 * in the bag with their descriptions. While game.selectedItem != -1 (event phase 13) it is the
 * item picker of a quest: confirm hands the chosen item over, back refuses; both end the pick.
 */
final class ItemScreen extends Menu {
	ItemScreen(GameCore g) {
		super(g);
		shapeIndex = 4;
		if (game.selectedItem != -1) {
			viewMode = 1;
		}
	}

	final void build() {
		PlayerState p = game.player;
		int materials = p.itemSlots.length - p.consumableCount;
		entries = new short[materials + p.fruitSlots.length][];
		listSize = 0;
		for (int i = 0; i < entries.length; i++) {
			short count = i < materials ? p.itemSlots[p.consumableCount + i][2] : p.fruitSlots[i - materials][2];
			if (count > 0) {
				entries[listSize++] = new short[] { (short) (i < materials ? i : i - materials), (short) (i < materials ? 2 : 3), count };
			}
		}
		rows = new String[listSize];
		values = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			rows[i] = part(entries[i][1] == 2 ? canvas.materialTable : canvas.fruitTable, entries[i][0], 0);
			values[i] = "x" + entries[i][2];
		}
		text = listSize == 0 ? "Chưa có nguyên liệu hay đạo cụ" : viewMode == 0 ? "Phím xuống xem nguyên liệu và đạo cụ."
				: part(entries[cursor][1] == 2 ? canvas.materialTable : canvas.fruitTable, entries[cursor][0], 1);
		if (game.selectedItem != -1) {
			text = "Chọn vật phẩm để giao. " + text;
		}
	}

	final void handleKey(int key) {
		if (key == -7 && game.selectedItem != -1) {
			game.selectedItem = -1;
			closeScreen();
			return;
		}
		super.handleKey(key);
	}

	final void choose(int row) {
		if (game.selectedItem != -1) {
			game.selectedItem = -1;
			closeScreen();
		}
	}
}
