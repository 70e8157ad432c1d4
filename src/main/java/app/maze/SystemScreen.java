package app.maze;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 14 / screen 8 "Hệ thống": save, load, options, help, quit to the title, exit. Confirm
 * hands the row to canvas.changeState(row, 1); the canvas comes back to state 101 afterwards.
 */
final class SystemScreen extends Menu {
	private static final String[] ROWS = { "Lưu", "Tải", "Cài đặt", "Hướng dẫn", "Về màn hình chính", "Thoát" };

	SystemScreen(GameCore g) {
		super(g);
		shapeIndex = 8;
		listSize = (short) ROWS.length;
	}

	final void handleKey(int key) {
		switch (key) {
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			if (viewMode == 0) {
				if (key == -4 || key == -3 || key == 52 || key == 54) {
					onSelect(key, 8);
				} else if (key == -2 || key == 56) {
					viewMode = 1;
					cursor = 0;
				}
			} else {
				cursor = (short) DataUtil.moveCursor(cursor, listSize, key, 2);
			}
			canvas.resetInput();
			break;
		case -6:
		case -5:
		case 53:
			canvas.resetInput();
			if (viewMode == 0) {
				viewMode = 1;
				cursor = 0;
			} else if (canvas.changeState(cursor, 1)) {
				// back at the title: the game is torn down, nothing of it is drawn again
				game.dirtyFlags = 0;
				return;
			}
			break;
		case -7:
			if (viewMode == 1) {
				viewMode = 0;
				canvas.resetInput();
				break;
			}
			openMenu();
			return;
		}
		shapeIndex = 8;
		game.dirtyFlags |= 1;
	}

	final void paint(Graphics g) {
		drawFrame(g, shapeIndex, 0);
		DataUtil.drawTwoColorText("Hệ thống", DataUtil.screenWidth / 2, 4, g, viewMode == 0 ? 0xFFFF00 : 0xFFFFFF, 0, 17);
		int step = canvas.lineHeight + 8;
		int y = (DataUtil.screenHeight - ROWS.length * step) / 2;
		for (int i = 0; i < ROWS.length; i++, y += step) {
			DataUtil.drawTwoColorText(ROWS[i], DataUtil.screenWidth / 2, y, g, viewMode == 1 && i == cursor ? 0xFFFF00 : 0xFFFFFF, 0, 17);
		}
		drawFrame(g, 10, DataUtil.screenHeight - 4, 3);
		game.dirtyFlags = 0;
	}
}
