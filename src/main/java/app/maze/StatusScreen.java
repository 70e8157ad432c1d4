package app.maze;

/**
 * Mode 6 / screen 0 "Thuộc tính": level, experience, HP, MP, gold and souls, and the four
 * attributes the combat formulas read (stats 7, 8, 9, 24); confirm spends one attribute point
 * on the attribute under the cursor.
 */
final class StatusScreen extends Menu {
	private static final int[] STATS = { 7, 8, 9, 24 };
	private static final String[] NAMES = { "Sức mạnh", "Nhanh nhẹn", "Thể chất", "Tinh thần" };
	private static final String[] TEXTS = { "Sức mạnh: tăng sức công.", "Nhanh nhẹn: tăng né tránh và bạo kích.",
			"Thể chất: tăng sức thủ.", "Tinh thần: tăng tỉ lệ bạo kích." };

	StatusScreen(GameCore g) {
		super(g);
		shapeIndex = 0;
	}

	final void build() {
		PlayerState p = game.player;
		rows = new String[] { "Cấp " + p.stats[25], "Máu " + p.health[0] + "/" + p.health[1], "Công " + (p.stats[23] + (p.stats[7] << 1)),
				"Kim tiền " + p.gold, NAMES[0], NAMES[1], NAMES[2], NAMES[3] };
		values = new String[] { "KN " + p.levelExp[0] + "/" + p.levelExp[1], "Khí " + p.stats[4] + "/" + p.stats[6], "Thủ " + p.stats[12],
				"Hồn " + p.souls, "" + p.stats[7], "" + p.stats[8], "" + p.stats[9], "" + p.stats[24] };
		listSize = 4;
		text = "Điểm thuộc tính: " + p.statPoints + "\n"
				+ (viewMode == 1 ? TEXTS[cursor] + " Xác nhận để cộng một điểm." : "Phím trái/phải đổi trang, phím xuống chọn thuộc tính.");
	}

	final void choose(int row) {
		if (game.player.statPoints > 0) {
			game.player.statPoints--;
			game.player.stats[STATS[cursor]]++;
		}
	}
}
