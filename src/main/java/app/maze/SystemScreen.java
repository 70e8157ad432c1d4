package app.maze;

/**
 * Mode 14 / screen 8 "Hệ thống": save, load, options, help, quit to the title, exit. Confirm
 * hands the row to canvas.changeState(row, 1); the canvas comes back to state 101 afterwards.
 */
final class SystemScreen extends Menu {
	private static final String[] ROWS = { "Lưu", "Tải", "Cài đặt", "Hướng dẫn", "Về màn hình chính", "Thoát" };

	SystemScreen(GameCore g) {
		super(g);
		shapeIndex = 8;
		rows = ROWS;
		listSize = (short) ROWS.length;
	}

	final void build() {
		text = "Lưu, tải trò chơi, cài đặt âm thanh và tự động bổ máu/khí, hướng dẫn, về màn hình chính hoặc thoát.";
	}

	final void choose(int row) {
		if (canvas.changeState(cursor, 1)) {
			// back at the title: the game is torn down, nothing of it is drawn again
			game.dirtyFlags = 0;
		}
	}
}
