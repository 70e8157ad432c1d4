package app.maze;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 6 / screen 0 "Thuộc tính": attributes and status, spending attribute points (SCREENS §5.0).
 * For now only the common tab behaviour (SCREENS §4) and a plain paint.
 */
final class StatusScreen extends Menu {
	StatusScreen(GameCore g) {
		super(g);
		shapeIndex = 0;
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
					onSelect(key, 0);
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
			if (viewMode == 0) {
				viewMode = 1;
				cursor = 0;
			}
			canvas.resetInput();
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
		shapeIndex = 0;
		game.dirtyFlags |= 1;
	}

	final void paint(Graphics g) {
		drawFrame(g, shapeIndex, 0);
		DataUtil.drawTwoColorText("Thuộc tính", DataUtil.screenWidth / 2, 4, g, viewMode == 0 ? 0xFFFF00 : 0xFFFFFF, 0, 17);
		drawFrame(g, 10, DataUtil.screenHeight - 4, 3);
		game.dirtyFlags = 0;
	}
}
