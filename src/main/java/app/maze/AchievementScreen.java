package app.maze;

import javax.microedition.lcdui.Graphics;

public final class AchievementScreen extends Menu{
	public AchievementScreen(GameCore g){
		super(g);
		data = g.data;
	}

	final void paint(Graphics g){
		drawFrame(g, lastAction, 0);//draw panel background
		short[] dialogDimensions = data.layoutRect(null, data.panelLayout, data.screenW / 2, data.screenH / 2, lastAction, 2);
		short left = dialogDimensions[0];
		short top = dialogDimensions[1];
		dialogDimensions = data.layoutRect(null, data.panelLayout, data.screenW/2, data.screenH/2, lastAction, 3);
		data.fillRoundRect(g, left, top, data.screenW - (left << 1), dialogDimensions[1] - top, 16771517, 12, 12, 2, 5, 1);
		
		int index =(selected >= 3) ? ((selected - 3) + 1): 0;
		
		for (int i = 0; i < 3;i++){
			DataUtil.drawText(game.achievementNames[index+i], left+ 5, top + 10 + 22 * i, g, 16777215, 0, 20);
			DataUtil.drawText(game.achievementDone[index+i]==1? "Đã h.thành":"Chưa h.thành", dialogDimensions[0] - 5, top + 10 + 22 * i, g, 16777215, 0, 24);
		}

//Khung Con Trỏ
		int curX = left +25;
		int curY = top + 15 + 22 * ((selected >= 3) ? 2 : selected);
		if (curX != -1 && curY != -1 && Menu.viewMode == 1) {
			
			int anchor = 1; // Default
			
			if (pulse == 0) {
				// Lấy một nửa kích thước sprite
				int sprW = (game.spriteSizeEachType[0] / 2);
				int offsetX = (sprW % 3) + 1;
				anchor = offsetX;
			}

			data.drawIcon(g, data.cursorIcon, curX + anchor, curY + anchor, 5, 2, null);
		}
//Mũi tên lên
		if(selected >=3)
			data.drawIcon(g, data.arrowIcon, (data.screenW >> 1) - 4, top + 2, 4, 2, null);
		
//Mũi tên xuống
		if(selected != game.achievementNames.length - 1)
			data.drawIcon(g, data.arrowIcon, (data.screenW >> 1) - 4, dialogDimensions[1] - 8, 4, 3, null);
//Khung trong 		
		dialogDimensions= data.layoutRect(null, data.panelLayout , data.screenW/2, data.screenH/2, lastAction, 4);
		left = dialogDimensions[0];
		top = dialogDimensions[1];
		dialogDimensions = data.layoutRect(null, data.panelLayout, data.screenW/2, data.screenH/2, lastAction, 5);
		
// Chữ trong khung

		DataUtil.drawText("Điểm thành tựu: " + game.achievementTitle, left + 5, dialogDimensions[1] - data.lineHeight, g, 16777215, 0, 20);
		data.drawIcon(g, data.arrowIcon, data.screenW / 2, top, 17, -1, null);
		
		if (Menu.viewMode == 1) {
			int infoY;
			int wrapW = (data.screenW - (left + 5 << 1));
			String achString = game.achievementDesc[selected];
			String[] p = DataUtil.wrapText(achString, wrapW, false, 0, true);
			int height = dialogDimensions[1]- top;
			infoY = top + 5;
			for (int i = 0; i < height && i < p.length; i++, infoY += data.lineHeight){
				DataUtil.drawText(p[i],(data.screenW / 2) - ((dialogDimensions[0] - left) / 2) + 5 + 1, infoY, g, 16777215, 0, 20);
			}
		}
// Nút Back
		dialogDimensions = data.layoutRect(null,data.panelLayout, data.screenW/2, data.screenH/2, lastAction, 1);
		int right = data.screenW - dialogDimensions[0];
		drawHint(g, right, dialogDimensions[1], 2);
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
			if (Menu.viewMode == 0) { // Browse Mode
				if (keyCode == -4 || keyCode == -3 || keyCode == 52 || keyCode == 54) {
					onSelect(keyCode, lastAction);
				}
				if (keyCode == -2 || keyCode == 56) {
					Menu.viewMode = 1;
					selected = 0;
				}
			}
			else
			{
				selected = (byte) data.cycleIndex(selected, game.achievementNames.length, keyCode, 2);
			}
			data.flush();
			break;
		case -7:
		if (viewMode == 1) {
			viewMode = 0;
			data.flush();
			break;
		} else { 
			game.achievementOpen= false;
			selected = 0;
			close();
			return; // Stop processing after close
		}
		case -6:
		case -5:
		case 53:
			if (Menu.viewMode == 0) {
				Menu.viewMode = 1;
				selected = 0;
			}
			data.flush();
			break;
		}
		lastAction = 7;
		game.dirtyFlags |= 1;
	}
}
