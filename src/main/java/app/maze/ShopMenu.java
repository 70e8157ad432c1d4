package app.maze;

import javax.microedition.lcdui.Graphics;

/**
 * shop realization of menu
 */
public final class ShopMenu extends Menu {
    private Dialog buyer;

    public ShopMenu(GameCore gameCore) {
        super(gameCore);
        this.assets = gameCore.canvas;
        int terminal = drawRows(menuState, 2, menuState, 3, true) - 8;
        this.itemCount = 5;
        this.layout[2] = 36;
        this.layout[1] = (byte) (terminal / this.layout[2]);
        if (this.layout[1] > this.itemCount) {
            this.layout[1] = (byte) this.itemCount;
        }
    }

    final void drawItems(Graphics graphics) {
        drawHeader(graphics, menuState, 0);
        int x = -1;
        int y = -1;
        short[] next = this.assets.getAnchor(null, this.assets.menuLayout, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, menuState, 2);
        short currentY = next[1];
        short[] bottom = this.assets.getAnchor(null, this.assets.menuLayout, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, menuState, 3);
        byte rowsVisible = this.layout[1];
        // scroll so that the cursor stays within the visible rows
        int firstRow = this.cursor - rowsVisible + 1;
        if (firstRow < 0) {
            firstRow = 0;
        }
        int displayRow = currentY + 8;
        byte spacing = this.layout[2];
        int row = 0;
        while (row < rowsVisible) {
            int itemRow = firstRow + row;
            int displayIndex = itemRow % this.itemCount;
            this.assets.drawFrame(graphics, this.assets.menuSprite, DataUtil.screenWidth / 2, displayRow + 6, 28 + displayIndex, -1, null);
            if (displayIndex == this.cursor) {
                x = DataUtil.screenWidth / 2 + 25;
                y = displayRow + 10 + 2;
            }
            displayRow += spacing;
            row++;
        }
        if (x != -1 && y != -1) {
            int offset = 1 + MapRenderer.frameCounter[0] / 2 % 3;
            this.assets.drawFrame(graphics, this.assets.menuSprite, x + offset, y + offset, 5, 2, null);
        }
        if (firstRow > 0) {
            this.assets.drawFrame(graphics, this.assets.arrowSprite, (DataUtil.screenWidth / 2) - 4, currentY, 1, 6, null);
        }
        if (this.cursor + rowsVisible < this.itemCount) {
            this.assets.drawFrame(graphics, this.assets.arrowSprite, (DataUtil.screenWidth / 2) - 4, bottom[1], 1, 5, null);
        }
        short[] price = this.assets.getAnchor(null, this.assets.menuLayout, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, menuState, 1);
        drawAt(graphics, DataUtil.screenWidth - price[0], price[1], 3);
        MapRenderer.dirtyFlags = 0;
    }

    final void handleKey(int code) {
        switch (code) {
            case -7:
                goBack();
                return;
            case -6:
            case -5:
            case 53:
                switch (this.cursor) {
                    case 0:
                        if (MapRenderer.player.purchased[25] < (short) 255 && MapRenderer.canBuy(3)) {
                            Dialogs.of(MapRenderer).show("Mua th\u00e0nh c\u00f4ng, h\u00e3y k\u1ecbp th\u1eddi l\u01b0u tr\u1eef.", null, 2);
                            if (this.assets.shopFlags[1] <= (byte) 0) {
                                this.assets.shopFlags[1] = (byte) 1;
                                this.buyer = new Dialog(MapRenderer);
                                this.buyer.save();
                                this.buyer = null;
                            }
                            for (int i = 0; i < 5; i++) {
                                MapRenderer.player.addExp(MapRenderer.player.levelExp[1] - MapRenderer.player.levelExp[0], true);
                            }
                            break;
                        } else if (MapRenderer.player.purchased[25] == (short) 255) {
                            Dialogs.of(MapRenderer).show("\u0110\u00e3 \u0111\u1ea1t t\u1edbi c\u1ea5p cao nh\u1ea5t", null, 2);
                            break;
                        }
                        break;
                    case 1:
                        if (MapRenderer.canBuy(4)) {
                            Dialogs.of(MapRenderer).show("Mua th\u00e0nh c\u00f4ng, h\u00e3y k\u1ecbp th\u1eddi l\u01b0u tr\u1eef.", null, 2);
                            if (this.assets.shopFlags[2] <= (byte) 0) {
                                this.assets.shopFlags[2] = (byte) 1;
                                this.buyer = new Dialog(MapRenderer);
                                this.buyer.save();
                                this.buyer = null;
                            }
                            MapRenderer.player.gold += 30000;
                            MapRenderer.unlock(3, true);
                            MapRenderer.unlock(4, true);
                            MapRenderer.unlock(5, true);
                            if (MapRenderer.player.gold > 99999999) {
                                MapRenderer.player.gold = 99999999;
                                break;
                            }
                        }
                        break;
                    case 2:
                        if (this.assets.shopFlags[7] == (byte) 1) {
                            Dialogs.of(MapRenderer).show("B\u1ea1n \u0111\u00e3 mua phi h\u00e0nh", null, 2);
                            break;
                        } else if (MapRenderer.player.progress == 10) {
                            Dialogs.of(MapRenderer).show("Ch\u01b0a m\u1edf ch\u1ee9c n\u0103ng phi h\u00e0nh", null, 2);
                            break;
                        } else if (MapRenderer.canBuy(2)) {
                            this.assets.shopFlags[7] = (byte) 1;
                            this.buyer = new Dialog(MapRenderer);
                            this.buyer.save();
                            this.buyer = null;
                            Dialogs.of(MapRenderer).show(MapRenderer.texts[104], null, 2);
                            break;
                        }
                        break;
                    case 3:
                        if (this.assets.shopFlags[0] == (byte) 1) {
                            Dialogs.of(MapRenderer).show("\u0110\u00e3 mua gi\u1ea3m gi\u00e1", null, 2);
                            break;
                        } else if (MapRenderer.canBuy(7)) {
                            this.assets.shopFlags[0] = (byte) 1;
                            this.buyer = new Dialog(MapRenderer);
                            this.buyer.save();
                            this.buyer = null;
                            break;
                        }
                        break;
                    case 4:
                        if (MapRenderer.canBuy(8)) {
                            Dialogs.of(MapRenderer).show("Mua th\u00e0nh c\u00f4ng, h\u00e3y k\u1ecbp th\u1eddi l\u01b0u tr\u1eef.", null, 2);
                            for (int buyHintType = 0; buyHintType < 4; buyHintType++) {
                                if (!MapRenderer.player.hasItem(buyHintType + 207, 0, 1, true)) {
                                    short[] nd = new short[5];
                                    short[] bfsResp = new short[2];
                                    int posX = (short) MapRenderer.player.position[0] + MapRenderer.scene.origins[0][0];
                                    int posY = (short) MapRenderer.player.position[1] + MapRenderer.scene.origins[0][1];
                                    nd[0] = (short) (buyHintType + 207);
                                    nd[3] = (short) 0;
                                    nd[4] = (short) 1;
                                    MapRenderer.findNearbyCell(posX, posY, bfsResp);
                                    nd[1] = bfsResp[0];
                                    nd[2] = bfsResp[1];
                                    MapRenderer.scene.items.addElement(nd);
                                }
                            }
                            break;
                        }
                        break;
                }
                this.assets.refresh();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                this.cursor = (byte) DataUtil.wrapCursor(this.cursor, 5, code, 6);
                this.assets.refresh();
                break;
        }
        menuState = 9;
        MapRenderer.dirtyFlags |= 1;
    }
}
