/*
 * Shows a five-entry shop list and carries out its purchases. The constructor works out how many
 * rows fit from the distance between two anchors of frame shape 9. drawItems scrolls a window of
 * those rows so the cursor stays on screen, then draws one icon per row, a moving pointer, scroll
 * arrows and soft-key labels. handleKey either moves the cursor or, on a select key, runs the
 * purchase for the entry under the cursor. handleKey sets bit 1 of game.dirtyFlags and drawItems
 * clears the flags, so each handled key is followed by a redraw.
 */
package app.maze;

import javax.microedition.lcdui.Graphics;

/**
 * shop realization of menu
 */
public final class ShopMenu extends Menu {
    /**
     * Holds a Dialog only for the length of one save call and is set back to null right after it.
     */
    private Dialog buyer;

    public ShopMenu(GameCore gameCore) {
        super(gameCore);
        this.canvas = gameCore.data;
        this.shapeIndex = 9;
        // Rows fit between anchors 2 and 3 of the shape, less an 8-pixel margin; e.g. a distance
        // of 200 gives 192, and 192 / 36 gives 5 rows, which the cap below keeps at most listSize.
        int listHeight = anchorDistance(shapeIndex, 2, shapeIndex, 3, true) - 8;
        this.listSize = 5;
        // Row spacing in pixels; grid[1] below holds the visible row count.
        this.grid[2] = 36;
        this.grid[1] = (byte) (listHeight / this.grid[2]);
        if (this.grid[1] > this.listSize) {
            this.grid[1] = (byte) this.listSize;
        }
    }

    final void drawItems(Graphics graphics) {
        drawFrame(graphics, shapeIndex, 0);
        int x = -1;
        int y = -1;
        short[] listTop = this.canvas.getShapeOffset(null, this.canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 2);
        short currentY = listTop[1];
        short[] bottom = this.canvas.getShapeOffset(null, this.canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 3);
        byte rowsVisible = this.grid[1];
        // scroll so that the cursor stays within the visible rows
        int firstRow = this.cursor - rowsVisible + 1;
        // Example: cursor 4 with 3 visible rows gives firstRow 2, so rows 2 to 4 are drawn; a
        // cursor below rowsVisible - 1 gives a negative start, which is clamped to 0.
        if (firstRow < 0) {
            firstRow = 0;
        }
        int rowY = currentY + 8;
        byte spacing = this.grid[2];
        int row = 0;
        while (row < rowsVisible) {
            int itemRow = firstRow + row;
            // The modulo keeps the icon index within 0 to listSize - 1, and icons are taken from
            // frame 28 onward of iconSprites.
            int displayIndex = itemRow % this.listSize;
            this.canvas.drawShapeFromList(graphics, this.canvas.iconSprites, DataUtil.screenWidth / 2, rowY + 6, 28 + displayIndex, -1, null);
            // Only the row matching the cursor records the pointer position; if none matches, x
            // and y stay -1 and no pointer is drawn.
            if (displayIndex == this.cursor) {
                x = DataUtil.screenWidth / 2 + 25;
                y = rowY + 10 + 2;
            }
            rowY += spacing;
            row++;
        }
        if (x != -1 && y != -1) {
            // For a non-negative stats[0], the offset cycles 1, 2, 3 and changes every two steps;
            // e.g. 7 / 2 = 3, 3 % 3 = 0, offset 1.
            int offset = 1 + game.stats[0] / 2 % 3;
            this.canvas.drawShapeFromList(graphics, this.canvas.iconSprites, x + offset, y + offset, 5, 2, null);
        }
        if (firstRow > 0) {
            this.canvas.drawShapeFromList(graphics, this.canvas.uiFrames, (DataUtil.screenWidth / 2) - 4, currentY, 1, 6, null);
        }
        // Example: cursor 1 with 3 rows gives 4 < 5, so the lower arrow is drawn.
        if (this.cursor + rowsVisible < this.listSize) {
            this.canvas.drawShapeFromList(graphics, this.canvas.uiFrames, (DataUtil.screenWidth / 2) - 4, bottom[1], 1, 5, null);
        }
        short[] softKeyAnchor = this.canvas.getShapeOffset(null, this.canvas.uiSprites, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 1);
        drawSoftKeyLabels(graphics, DataUtil.screenWidth - softKeyAnchor[0], softKeyAnchor[1], 3);
        // Clearing every flag marks the frame as drawn until handleKey sets bit 1 again.
        game.dirtyFlags = 0;
    }

    final void handleKey(int code) {
        switch (code) {
            // Returns at once, so the shapeIndex reset and dirty flag at the end are skipped for
            // this key.
            case -7:
                closeScreen();
                return;
            // 53 is the '5' key in the Canvas key codes and shares the select action with -6 and
            // -5.
            case -6:
            case -5:
            case 53:
                switch (this.cursor) {
                    case 0:
                        // Because of the && order, canBuy(3) is only called while stats[25] is
                        // below 255; at 255 a message is shown instead, and a failed canBuy shows
                        // nothing here.
                        if (game.player.stats[25] < (short) 255 && game.canBuy(3)) {
                            Dialogs.get(game).show("Mua th\u00e0nh c\u00f4ng, h\u00e3y k\u1ecbp th\u1eddi l\u01b0u tr\u1eef.", null, 2);
                            // The first purchase of this entry sets its skillKeys flag and saves
                            // through a temporary Dialog; later purchases skip the save.
                            if (this.canvas.skillKeys[1] <= (byte) 0) {
                                this.canvas.skillKeys[1] = (byte) 1;
                                this.buyer = new Dialog(game);
                                this.buyer.save();
                                this.buyer = null;
                            }
                            // Five passes, each granting the gap between levelExp[1] and
                            // levelExp[0] as read at that pass.
                            for (int i = 0; i < 5; i++) {
                                game.player.gainExperience(game.player.levelExp[1] - game.player.levelExp[0], true);
                            }
                            break;
                        } else if (game.player.stats[25] == (short) 255) {
                            Dialogs.get(game).show("\u0110\u00e3 \u0111\u1ea1t t\u1edbi c\u1ea5p cao nh\u1ea5t", null, 2);
                            break;
                        }
                        break;
                    case 1:
                        if (game.canBuy(4)) {
                            Dialogs.get(game).show("Mua th\u00e0nh c\u00f4ng, h\u00e3y k\u1ecbp th\u1eddi l\u01b0u tr\u1eef.", null, 2);
                            if (this.canvas.skillKeys[2] <= (byte) 0) {
                                this.canvas.skillKeys[2] = (byte) 1;
                                this.buyer = new Dialog(game);
                                this.buyer.save();
                                this.buyer = null;
                            }
                            // Gold is clamped after the grant; e.g. 99990000 + 30000 becomes
                            // 99999999.
                            game.player.gold += 30000;
                            game.unlock(3, true);
                            game.unlock(4, true);
                            game.unlock(5, true);
                            if (game.player.gold > 99999999) {
                                game.player.gold = 99999999;
                                break;
                            }
                        }
                        break;
                    case 2:
                        // Checks run in order: already owned, then a rangeLimit of 10 blocks the
                        // purchase, and only after those is canBuy(2) tried.
                        if (this.canvas.skillKeys[7] == (byte) 1) {
                            Dialogs.get(game).show("B\u1ea1n \u0111\u00e3 mua phi h\u00e0nh", null, 2);
                            break;
                        } else if (game.player.rangeLimit == 10) {
                            Dialogs.get(game).show("Ch\u01b0a m\u1edf ch\u1ee9c n\u0103ng phi h\u00e0nh", null, 2);
                            break;
                        } else if (game.canBuy(2)) {
                            this.canvas.skillKeys[7] = (byte) 1;
                            this.buyer = new Dialog(game);
                            this.buyer.save();
                            this.buyer = null;
                            Dialogs.get(game).show(game.messages[104], null, 2);
                            break;
                        }
                        break;
                    case 3:
                        // A one-time purchase: once skillKeys[0] is 1, later selects only show a
                        // message, and a successful buy saves right away.
                        if (this.canvas.skillKeys[0] == (byte) 1) {
                            Dialogs.get(game).show("\u0110\u00e3 mua gi\u1ea3m gi\u00e1", null, 2);
                            break;
                        } else if (game.canBuy(7)) {
                            this.canvas.skillKeys[0] = (byte) 1;
                            this.buyer = new Dialog(game);
                            this.buyer.save();
                            this.buyer = null;
                            break;
                        }
                        break;
                    case 4:
                        if (game.canBuy(8)) {
                            Dialogs.get(game).show("Mua th\u00e0nh c\u00f4ng, h\u00e3y k\u1ecbp th\u1eddi l\u01b0u tr\u1eef.", null, 2);
                            // Tries to add one each of items 207 to 210; any item that addItem
                            // refuses is pushed to spawner.drops instead, as a five-short record:
                            // id, pixel x, pixel y, 0, 1.
                            for (int buyHintType = 0; buyHintType < 4; buyHintType++) {
                                if (!game.player.addItem(buyHintType + 207, 0, 1, true)) {
                                    short[] nd = new short[5];
                                    short[] bfsResp = new short[2];
                                    // The player's cell plus the first spawner offset is turned
                                    // into pixel coordinates by toPixel, which writes them into
                                    // bfsResp.
                                    int posX = (short) game.player.state[0] + game.spawner.offsets[0][0];
                                    int posY = (short) game.player.state[1] + game.spawner.offsets[0][1];
                                    nd[0] = (short) (buyHintType + 207);
                                    nd[3] = (short) 0;
                                    nd[4] = (short) 1;
                                    game.toPixel(posX, posY, bfsResp);
                                    nd[1] = bfsResp[0];
                                    nd[2] = bfsResp[1];
                                    game.spawner.drops.addElement(nd);
                                }
                            }
                            break;
                        }
                        break;
                }
                // Input is reset after any select key, whether or not a purchase went through.
                this.canvas.resetInput();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                // moveCursor receives the five-entry list size along with the key code, and its
                // result is narrowed to a byte.
                this.cursor = (byte) DataUtil.moveCursor(this.cursor, 5, code, 6);
                this.canvas.resetInput();
                break;
        }
        // Restores frame shape 9 and requests a redraw after every key except -7.
        shapeIndex = 9;
        game.dirtyFlags |= 1;
    }
}
