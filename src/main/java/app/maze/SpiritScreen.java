package app.maze;

/**
 * Mode 12 / screen 6 "Tinh Linh": row 0 summons or dismisses the companion
 * (game.companion), rows 1-4 raise its four attributes with spirit points, the rows after them
 * are the spirit fruit (kind-7 items): eating one gives the spirit points of its column 1.
 */
final class SpiritScreen extends Menu {
	private static final int[] STATS = { 7, 8, 9, 24 };
	private static final String[] NAMES = { "Sức mạnh", "Nhanh nhẹn", "Thể chất", "Tinh thần" };
	// kind-7 item of each fruit row
	private byte[] fruit;

	SpiritScreen(GameCore g) {
		super(g);
		shapeIndex = 6;
	}

	final void build() {
		PlayerState p = game.player;
		fruit = new byte[p.fruitSlots.length];
		int n = 0;
		for (int i = 0; i < fruit.length; i++) {
			if (p.fruitSlots[i][2] > 0) {
				fruit[n++] = (byte) i;
			}
		}
		listSize = (short) (5 + n);
		rows = new String[listSize + 1];
		values = new String[listSize + 1];
		rows[0] = "Điểm Tinh Linh";
		values[0] = "" + p.spiritPoints;
		rows[1] = p.companionVisible ? "Giải tán Tinh Linh" : "Gọi Tinh Linh";
		for (int i = 0; i < 4; i++) {
			rows[i + 2] = NAMES[i];
			values[i + 2] = "" + game.companion.stats[STATS[i]];
		}
		for (int i = 0; i < n; i++) {
			rows[i + 6] = part(canvas.fruitTable, fruit[i], 0);
			values[i + 6] = "x" + p.fruitSlots[fruit[i]][2];
		}
		text = viewMode == 0 ? "Phím xuống chọn: gọi Tinh Linh, cộng thuộc tính, dùng Tinh Linh quả."
				: p.targetType == 0 ? "Hãy gọi Tinh Linh trước." : cursor == 0 ? "Tinh Linh đồng hành và chiến đấu cùng bạn."
						: cursor < 5 ? "Xác nhận để cộng một điểm Tinh Linh vào " + NAMES[cursor - 1] + "."
								: cursor < listSize ? part(canvas.fruitTable, fruit[cursor - 5], 1) : "";
	}

	final void choose(int row) {
		PlayerState p = game.player;
		BonusPanel spirit = game.companion;
		if (cursor == 0) {
			p.companionVisible = !p.companionVisible;
			if (!p.companionVisible) {
				return;
			}
			// the first summon records the spirit's sprite type, which enterLevel then places on every scene
			if (p.targetType == 0) {
				p.targetType = 47;
			}
			short sprite = game.effectAnimIds[1][0];
			for (int i = 0; i < game.effectAnimIds[1].length; i++) {
				if ((canvas.spriteFlags[game.effectAnimIds[1][i]] >> 4 & 0x3f) == p.targetType) {
					sprite = game.effectAnimIds[1][i];
					break;
				}
			}
			spirit.setup(p.state[0], p.state[1], canvas.animations[sprite], canvas.spriteFlags[sprite], 0, sprite);
			if (spirit.health[1] <= 0) {
				spirit.reset();
			}
			spirit.setAction(p.state[9], p.state[9], 0);
			game.dirtyFlags |= 2;
		} else if (cursor < 5) {
			if (p.targetType > 0 && p.spiritPoints > 0) {
				p.spiritPoints--;
				spirit.stats[STATS[cursor - 1]]++;
			}
		} else {
			p.spiritPoints += DataUtil.lookup(canvas.fruitTable, fruit[cursor - 5], 1, 0, null, false);
			applyReward(fruit[cursor - 5], 9, -1, 3, 0, 0, 0, 0, 0, 0);
		}
	}
}
