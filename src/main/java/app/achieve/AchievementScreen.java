package app.achieve;

import javax.microedition.lcdui.Graphics;

public final class AchievementScreen extends BaseScreen {

    public AchievementScreen(GameCore gameCore) {
        super(gameCore);
        gameCanvas = gameCore.canvas;
    }

    final void drawAchievements(Graphics graphics) {
        drawFrame(graphics, flags, 0);
        short[] frameBounds;

        short centerX;
        short headerY = (centerX = (frameBounds = gameCanvas.frameBounds(null,
                gameCanvas.uiSprites, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, flags, 2))[0]);
        short centerY = frameBounds[1];
        short[] frameBounds1 = gameCanvas.frameBounds(null, gameCanvas.uiSprites,
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, flags,
                3);
        gameCanvas.drawPanel(graphics, headerY, centerY,
                GameCanvas.screenWidth - (headerY << 1),
                frameBounds1[1] - centerY, 16771517, 12, 12, 2, 5, 1);
        // scroll the three visible rows so the selection stays on screen
        int startIndex = selectedIndex >= 3 ? selectedIndex - 3 + 1 : 0;

        int rowY;
        for (int idx = 0; idx < 3; idx++) {
            rowY = centerY + 10 + idx * 22;
            GameCanvas.drawTwoColorText(data.titles[idx + startIndex],
                    centerX + 5, rowY, graphics, 16777215, 0, 20);
            String statusLabel;
            if (data.done[idx + startIndex] == 1) {
                statusLabel = "Đã hoàn thành";
            } else {
                statusLabel = "Chưa hoàn thành";
            }

            GameCanvas.drawTwoColorText(statusLabel, frameBounds1[0] - 5, rowY,
                    graphics, 16777215, 0, 24);
        }

        int cursorX = centerX + 25;
        rowY = centerY
                + 15
                + 22
                * (selectedIndex >= 3 ? (short) 2 : selectedIndex);
        if (cursorX != -1 && rowY != -1 && mode == 1) {
            int damping = 1;
            if (pulse == 0) {
                damping = 1 + data.timer[0] / 2 % 3;
            }
            gameCanvas.drawShape(graphics, gameCanvas.iconSprites, cursorX
                    + damping, rowY + damping, 5, 2, null);
        }

            if (selectedIndex >= 3) {
                gameCanvas.drawShape(graphics, gameCanvas.uiFrames, (GameCanvas.screenWidth >> 1) - 4, centerY + 2, 4, 2, null);
            }

        if (selectedIndex != data.titles.length - 1) {
            gameCanvas.drawShape(graphics, gameCanvas.uiFrames, (GameCanvas.screenWidth >> 1) - 4, frameBounds1[1] - 8, 4, 3, null);
        }


        short headerY2 = (frameBounds = gameCanvas.frameBounds(null,
                gameCanvas.uiSprites, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, flags, 4))[0];
        short bodyY2 = frameBounds[1];
        frameBounds1 = gameCanvas.frameBounds(null, gameCanvas.uiSprites,
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, flags,
                5);
        GameCanvas.drawTwoColorText(
                String.valueOf(new StringBuffer("Điểm thành tựu: ").append(data.count)),
                headerY2 + 5,
                frameBounds1[1] - gameCanvas.lineHeight, graphics, 16777215, 0,
                20);
        gameCanvas.drawShape(graphics, gameCanvas.uiFrames,
                GameCanvas.screenWidth / 2, bodyY2, 17, -1, null);
        if (mode == 1) {
            int maxLines = frameBounds1[1] - bodyY2;
            int currentY = bodyY2 + 5;
            int paddingX = 5;
            String descriptionText = data.descriptions[selectedIndex];
            String[] wrappedText = GameCanvas.wrapText(descriptionText,
                    GameCanvas.screenWidth - (headerY2 + paddingX << 1),
                    false, 0, true);

            for (int lineIdx = 0; lineIdx < maxLines && lineIdx < wrappedText.length; lineIdx++) {
                GameCanvas.drawTwoColorText(
                        wrappedText[lineIdx],
                        GameCanvas.screenWidth / 2
                                - (frameBounds1[0] - headerY2) / 2
                                + paddingX + 1, currentY, graphics, 16777215, 0, 20);
                currentY += gameCanvas.lineHeight;
            }
        }


        short[] okButtonBounds = gameCanvas.frameBounds(null,
                gameCanvas.uiSprites, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, flags, 1);
        drawButton(graphics, GameCanvas.screenWidth - okButtonBounds[0],
                okButtonBounds[1], 2);
        data.nextAction = 0;
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:

                if (mode == 0) {
                    mode = 1;
                    selectedIndex = 0;
                }

                gameCanvas.resetInput();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:

            if (mode == 0) {
                if (keyCode == -4 || keyCode == -3
                        || keyCode == 52 || keyCode == 54) {
                    sendCommand(keyCode, flags);
                }

                if (keyCode == -2 || keyCode == 56) {
                    mode = 1;
                    selectedIndex = 0;
                }
            } else {
                selectedIndex = (byte) GameCanvas.moveCursor(
                        selectedIndex, data.titles.length, keyCode, 2);
            }

                gameCanvas.resetInput();
                break;
            case -7:

                if (mode == 1) {
                    mode = 0;
                    gameCanvas.resetInput();
                    break;
                }

                data.running = false;
                selectedIndex = 0;
                close();
                return;
            default:
                break;
        }

        flags = 7;
        data.nextAction |= 1;
    }

}
