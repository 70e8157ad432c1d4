package app.maze;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 10 / screen 4 "Nguyên liệu": materials and kind-7 items; the item picker of event phase 13 (SCREENS §5.4).
 * For now only the common tab behaviour (SCREENS §4) and a plain paint.
 */
final class ItemScreen extends Menu {
	ItemScreen(GameCore g) {
		super(g);
		shapeIndex = 4;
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
					onSelect(key, 4);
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
		shapeIndex = 4;
		game.dirtyFlags |= 1;
	}

	final void paint(Graphics g) {
		drawFrame(g, shapeIndex, 0);
		DataUtil.drawTwoColorText("Nguyên liệu", DataUtil.screenWidth / 2, 4, g, viewMode == 0 ? 0xFFFF00 : 0xFFFFFF, 0, 17);
		drawFrame(g, 10, DataUtil.screenHeight - 4, 3);
		game.dirtyFlags = 0;
	}
}
