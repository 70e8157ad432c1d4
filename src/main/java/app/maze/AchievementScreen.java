/*
 * Draws and drives a scrollable achievement list. paint lays out an outer panel from shape parts
 * and shows three rows of names, each with its collected flag. It adds a bouncing cursor, up and
 * down arrows, the achievement points total and, in view mode 1, the wrapped text for the selected
 * entry. handleKey switches between browse mode (viewMode 0), where left and right change tab, and
 * view mode (viewMode 1), where the direction keys move the cursor. Every key that doesn't close
 * the screen ends by setting shapeIndex to 7 and dirty bit 1, and paint clears dirtyFlags when it
 * finishes.
 */
package app.maze;

import javax.microedition.lcdui.Graphics;

public final class AchievementScreen extends Menu{
	public AchievementScreen(GameCore g){
		super(g);
		canvas = g.data;
	}

	final void paint(Graphics g){
		drawFrame(g, shapeIndex, 0);//draw panel background
		// Shape parts 2 and 3 of the current shape, centred on screen, give the list panel's
		// top-left and bottom-right corners. The panel's width leaves the same left margin on both
		// sides.
		short[] point = canvas.getShapeOffset(null, canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 2);
		short left = point[0];
		short top = point[1];
		point = canvas.getShapeOffset(null, canvas.uiSprites, DataUtil.screenWidth/2, DataUtil.screenHeight/2, shapeIndex, 3);
		canvas.drawPanel(g, left, top, DataUtil.screenWidth - (left << 1), point[1] - top, 16771517, 12, 12, 2, 5, 1);
		
		// The window shows three rows. From cursor 3 onward it scrolls so the cursor sits in the
		// last row: cursor 5 gives firstRow 3, showing entries 3, 4 and 5. The loop reads three
		// entries, so the name and flag arrays need at least three.
		int firstRow =(cursor >= 3) ? ((cursor - 3) + 1): 0;
		
		for (int i = 0; i < 3;i++){
			DataUtil.drawTwoColorText(game.achievementNames[firstRow+i], left+ 5, top + 10 + 22 * i, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
			DataUtil.drawTwoColorText(game.collectedFlags[firstRow+i]==1? "Đã h.thành":"Chưa h.thành", point[0] - 5, top + 10 + 22 * i, g, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
		}

//Khung Con Trỏ
		int curX = left +25;
		// While scrolling, the cursor is pinned to the third slot, matching firstRow above.
		int curY = top + 15 + 22 * ((cursor >= 3) ? 2 : cursor);
		if (curX != -1 && curY != -1 && Menu.viewMode == 1) {
			
			int bounce = 1; // Default
			
			if (pulse == 0) {
				// When pulse is 0, the offset cycles 1, 2, 3 and advances every two ticks of
				// stats[0]. For example, stats[0]=7 gives 7/2=3, 3%3=0, so bounce is 1.
				bounce = (game.stats[0] / 2) % 3 + 1;
			}

			canvas.drawShapeFromList(g, canvas.iconSprites, curX + bounce, curY + bounce, 5, 2, null);
		}
//Mũi tên lên
		if(cursor >=3)
			canvas.drawShapeFromList(g, canvas.uiFrames, (DataUtil.screenWidth >> 1) - 4, top + 2, 4, 2, null);
		
//Mũi tên xuống
		if(cursor != game.achievementNames.length - 1)
			canvas.drawShapeFromList(g, canvas.uiFrames, (DataUtil.screenWidth >> 1) - 4, point[1] - 8, 4, 3, null);
//Khung trong 		
		point= canvas.getShapeOffset(null, canvas.uiSprites , DataUtil.screenWidth/2, DataUtil.screenHeight/2, shapeIndex, 4);
		// Parts 4 and 5 give the corners of the inner description box, replacing the list panel's
		// corners.
		left = point[0];
		top = point[1];
		point = canvas.getShapeOffset(null, canvas.uiSprites, DataUtil.screenWidth/2, DataUtil.screenHeight/2, shapeIndex, 5);
		
// Chữ trong khung

		DataUtil.drawTwoColorText("Điểm thành tựu: " + game.achievementPoints, left + 5, point[1] - canvas.lineHeight, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
		canvas.drawShapeFromList(g, canvas.uiFrames, DataUtil.screenWidth / 2, top, 17, -1, null);
		
		if (Menu.viewMode == 1) {
			int infoY;
			int wrapW = (DataUtil.screenWidth - (left + 5 << 1));
			String[] lines = DataUtil.wrapText(game.achievementTexts[cursor], wrapW, false, 0, true);
			// Only as many lines as fit the inner box height, minus one, are drawn; further
			// wrapped lines are dropped.
			int maxLines = (point[1]- top) / canvas.lineHeight - 1;
			infoY = top + 5;
			for (int i = 0; i < maxLines && i < lines.length; i++, infoY += canvas.lineHeight){
				DataUtil.drawTwoColorText(lines[i],(DataUtil.screenWidth / 2) - ((point[0] - left) / 2) + 5 + 1, infoY, g, 16777215, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
// Nút Back
		point = canvas.getShapeOffset(null,canvas.uiSprites, DataUtil.screenWidth/2, DataUtil.screenHeight/2, shapeIndex, 1);
		int right = DataUtil.screenWidth - point[0];
		drawSoftKeyLabels(g, right, point[1], 2);
		// All dirty flags are cleared after a full paint; handleKey sets bit 1 to ask for the next
		// one.
		game.dirtyFlags = 0;
	}

	final void handleKey(int keyCode) {
		switch (keyCode) {
		// phím điều hướng và phím số 2/4/6/8
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			// In browse mode, left or right (and 4 or 6) switch tab, and down (or 8) enters view
			// mode at the first entry. Up and 2 do nothing here.
			if (Menu.viewMode == 0) { // Browse Mode
				if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
					switchTab(keyCode, shapeIndex);
				}
				if (keyCode == -2 || keyCode == 56) {
					Menu.viewMode = 1;
					cursor = 0;
				}
			}
			else
			{
				// In view mode, all eight direction keys are passed to moveCursor together with
				// the list length.
				cursor = (byte) DataUtil.moveCursor(cursor, game.achievementNames.length, keyCode, 2);
			}
			canvas.resetInput();
			break;
		case -7:
		// The first press leaves view mode. A press while browsing closes the screen and returns
		// before the repaint request below.
		if (viewMode == 1) {
			viewMode = 0;
			canvas.resetInput();
			break;
		} else { 
			game.achievementOpen= false;
			cursor = 0;
			closeScreen();
			return; // Stop processing after close
		}
		// These keys enter view mode from browse mode at entry 0. In view mode they only clear
		// input.
		case -6:
		case -5:
		case 53:
			if (Menu.viewMode == 0) {
				Menu.viewMode = 1;
				cursor = 0;
			}
			canvas.resetInput();
			break;
		}
		// Every key that doesn't close the screen resets shapeIndex to 7, so paint always reads
		// shape 7's parts afterwards.
		shapeIndex = 7;
		game.dirtyFlags |= 1;
	}
}
