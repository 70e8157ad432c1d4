/*
 * Drives a Menu-based screen whose behaviour is picked by `mode`, which starts from
 * `game.merchantMode`. Modes 0 and 1 are short option menus. Modes 2–4 are paged item grids with a
 * scrolling description and quantity popups that take or add gold. Mode 5 lists opponents with
 * entry fees. Confirming one pays the fee, builds monster and companion stats, and runs the whole
 * fight at once with `runBattle`, `beastTurn` and `enemyTurn`, logging each step into
 * `game.records`. Mode 6 then reveals that log and HP bars in `paint`, and `handleKey` ends the
 * fight with `grantRewards` or a failure dialog before returning to mode 5.
 */
package app.maze;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BeastBattleScreen extends Menu {
	/**
	 * Pixel offset applied to the description lines in `paint`, with its frame counter below;
	 * `handleKey` zeroes both whenever the grid cursor moves or the list is rebuilt, so each
	 * description starts at its top.
	 */
	private short scrollPos = 0;
	private short scrollTick = 0;
	/**
	 * Number of whole text lines that fit in the description box; recomputed in every `paint` and
	 * used there to decide whether auto-scrolling is needed.
	 */
	private int linesPerPage = 0;
	/**
	 * One entry per line of `canvas.strings[13]`. Each line is split on '|': field 0 is the name,
	 * 1 the entry fee, 2–8 the monster stats, 9 the reward type and 10 the reward value.
	 */
	private String[] opponentRows;
	private String[] opponentNames;
	private short[] entryFees;
	
	/**
	 * Monster stats for the fight in progress, loaded from fields 2–8 of the chosen opponent row
	 * when mode 5 is confirmed. Bits 0–3 of the skill mask enable enemy skills 1–4.
	 */
	private int monsterHp;
	private int monsterMaxHp;
	private int monsterAttack;
	private int monsterDefense;
	private int monsterSpeed;
	private int monsterDodgeChance;
	private int monsterCritChance;
	private int monsterSkillMask;
	 
	/**
	 * Companion stats copied and derived at fight start, so the battle changes only these copies;
	 * `beastHp` and `beastMaxHp` also feed the mode 6 HP bar.
	 */
	private int beastHp;
	private int beastMaxHp;
	private int beastAttackPower;
	private int beastDefense;
	private int beastSpeed;
	private int beastDodgeChance;
	private int beastCritChance;
	private int beastSkillMask;
	
	/**
	 * Set when the monster uses its speed or dodge skill; `enemyTurn` then skips that skill, so
	 * each buff applies at most once per fight.
	 */
	private boolean speedBoosted;
	private boolean dodgeBoosted;

	/**
	 * Wrapped description lines from the latest `paint`; starts as one empty line so the scroll
	 * test in `paint` can read `.length` before any description is built.
	 */
	private String[] wrappedLines = { "" };

	/**
	 * Upper bound passed to `DataUtil.moveCursor` for the zero-based `quantity` in the two
	 * quantity popups. For the stacking purchase it is 99 minus the owned count; for the stacking
	 * sale it is the owned count.
	 */
	private byte maxQuantity;

	/**
	 * Set by `paint` in mode 6 once the log window shows its last lines; the next key press in
	 * `handleKey` then settles the fight instead of acting as a command.
	 */
	private boolean listAtEnd = false;

	public BeastBattleScreen(GameCore g) {
		super(g);
		canvas = g.data;
		// `paint` and `handleKey` read `grid[0]` as columns per row, `grid[1]` as visible rows and
		// `grid[2]` as cell spacing in pixels.
		grid[2] = 20;
		grid[1] = 2;
		grid[0] = 7;
		mode = game.merchantMode;

		// Only mode 5 parses the opponent table, so the opponent arrays stay null otherwise. The
		// mode 5 and 6 paths therefore need a screen built while `merchantMode` was 5.
		if (mode == 5 ) {
			opponentRows = DataUtil.splitString(canvas.strings[13], '\n');
			opponentNames = new String[opponentRows.length];
			entryFees = new short[opponentRows.length];
			for (int i = 0; i < opponentRows.length; i++) {

				opponentNames[i] = DataUtil.splitString(opponentRows[i], '|')[0];
				// The fee is stored as a short, so a fee above 32767 in the data would wrap when
				// cast.
				entryFees[i] = (short) Integer
						.parseInt(DataUtil.splitString(opponentRows[i], '|')[1]);
			}
		} 
	}

	/**
	 * Draws the current mode, then any popup, cursor arrow and soft keys, and finally clears
	 * `game.dirtyFlags` so the frame is not redrawn until `handleKey` sets bit 1 again.
	 */
	final void paint(Graphics g) {
		int startX = 0, startY = 0, arrowX = -1, arrowY = -1, optionCount = 0;
		int animFrame = 0;
		int count = 0;
		int numRows = 0;
		int numCols = grid[0], spacing = grid[2];
		switch (mode) {
		case 0:
		case 1:
			optionCount = 3;
			if (mode == 1) {
				optionCount = 2;
			}
			// Centres a 106-pixel-wide panel. For example, a 240×320 screen with 3 options gives
			// startX = (240−106)/2 = 67 and startY = (320−81−12)/2 = 113.
			startX = (short) ((DataUtil.screenWidth - 106) / 2);
			startY = (short) ((DataUtil.screenHeight - (optionCount * 27) - 12) / 2);

			canvas.drawPanel(g, startX, startY,
					DataUtil.screenWidth - (startX << 1), 20
							+ (DataUtil.screenHeight - (startY << 1)), 0xffe9bd, 16, 16,
					1, 5, 3);
			// Options are 27 pixels apart, and option n uses icon frame 10+n. The arrow position
			// is remembered for the selected row and drawn after the switch.
			for (count = 0; count < optionCount; count++) {
				canvas.drawShapeFromList(g, canvas.iconSprites, DataUtil.screenWidth / 2,
						startY + 8 + 27 * count + 5, 22, 10 + count, null);
				if (count == cursor) {
					arrowX = DataUtil.screenWidth / 2 + 8;
					arrowY = startY + 8 + 27 * count + 10;
				}
			}
			drawSoftKeyLabels(g, startX + 5, 20 + (DataUtil.screenHeight - startY), 3);
			break;

		case 2:
		case 3:
		case 4: {
			drawFrame(g, shapeIndex, 0);
			short[] listTopLeft = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 2);
			short x = listTopLeft[0], y = listTopLeft[1];
			short[] listBottomRight = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 3);
			// This is ceil(listSize / numCols). For 15 items in 7 columns: 15/7 = 2 plus (1+6)/7 =
			// 1 gives 3 rows, while 14 items give 2 + (0+6)/7 = 2.
			int rowCount = listSize / numCols
					+ ((listSize % numCols) + (numCols - 1)) / numCols;
			// `dx` and `dy` centre the grid of 16-pixel cells inside the panel corners read from
			// shape points 2 and 3; `dy` is then raised by 10 pixels.
			int dx = (listBottomRight[0] - x - spacing * (numCols - 1) - 16) / 2, dy = (listBottomRight[1]
					- y - spacing * (grid[1] - 1) - 16) / 2 - 10;
			// Visible rows are at least 1 and at most `grid[1]`, so one page holds
			// `numRows*numCols` cells.
			numRows = Math.max(rowCount, 1);
			if (rowCount > grid[1]) {
				numRows = grid[1];
			}
			// Rounds the cursor down to the first index of its page. With 14 cells per page,
			// cursor 17 gives pageStart 14.
			int pageStart = ((cursor / (numRows * numCols)) * (numRows * numCols));
			int rowY = y + dy;
			int itemIndex = 0;
			for (int row = 0; row < numRows; row++) {
				for (int col = 0; col < numCols; col++) {
					itemIndex = ((row * numCols) + col) + pageStart;
					int cellX = x + (spacing * col) + dx;
					// Stops the row at the first index past the list end; the same test after the
					// inner loop ends drawing of the last, partly filled row.
					if (itemIndex >= listSize) {
						break;
					}
					canvas.drawShapeFromList(g, canvas.uiFrames, cellX + 8, (rowY + 8),
							4, 4, null);

					if (entries != null && itemIndex < entries.length) {
						canvas.drawShapeFromList(g, canvas.iconSprites, cellX + 1,
								(rowY + 1), 9, entries[itemIndex][10], null);
						// Only mode 3 draws the count from column 2 over the icon. Numbers above 9
						// start 5 pixels further left so both digits fit.
						if (mode == 3) {
							if (entries[itemIndex][2] > 9) {
								game.data.drawTextSprites(g, cellX + 6, rowY + 7,
										entries[itemIndex][2] + "",
										false, null, 6, 5);
							} else
								game.data.drawTextSprites(g, cellX + 11, rowY + 7,
										entries[itemIndex][2] + "",
										false, null, 6, 5);
						}
					}
					if (itemIndex == cursor) {
						arrowX = cellX + 8;
						arrowY = rowY + 8;
					}
				}
				if (itemIndex >= listSize) {
					break;
				}
				rowY += spacing;
			}
			// Up indicator when the cursor is past the first page. The down indicator shows while
			// the cursor is before the start of the last page: with 20 items and 14 per page, that
			// start is 19/14*14 = 14.
			if (cursor >= numRows * numCols) {
				canvas.drawShapeFromList(g, canvas.uiFrames, listBottomRight[0] - 11,
						y + 13, 4, 2, null);
			}
			if (cursor < (listSize - 1) / (numRows * numCols) * (numRows * numCols)) {
				canvas.drawShapeFromList(g, canvas.uiFrames, listBottomRight[0] - 11,
						y + 34, 4, 3, null);
			}
			if (mode == 2 || mode == 3 || mode == 4) {
				canvas.drawShapeFromList(g, canvas.iconSprites, x + 11, listBottomRight[1]
						- 24, 21, 0, null);
				game.data.drawTextSprites(g, x + 30, listBottomRight[1] - 19, game.player.gold
						+ "", false, null, 14, 6);
				
				if (mode == 2) {
					// Animation frame 0–14 derived from `game.stats[0]`, changing every two counts
					// and shown as icon frame 33+count.
					count = (game.stats[0] / 2 % 15);
					canvas.drawShapeFromList(g, canvas.iconSprites, x + 101, listBottomRight[1]
							- 24, count + 33, -1, null);
					canvas.drawShapeFromList(g, canvas.iconSprites, x + 118, listBottomRight[1]
							- 20, 16, 22, null);
					canvas.drawShapeFromList(g, canvas.iconSprites, x + 118, listBottomRight[1]
							- 20, 16, 26, null);
				}
			}

			short nameLineY = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 6)[1];
			short descTop = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 7)[1];
			short[] namePanel = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 4);
			short itemNameX = namePanel[0], itemNameY = namePanel[1];
			short[] descPanel = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 5);
			short descX = descPanel[0], descY = descPanel[1];
			canvas.drawShapeFromList(g, canvas.uiFrames, DataUtil.screenWidth / 2,
					itemNameY, 17, -1, null);
			if (entries != null && cursor < entries.length) {
				String label = getItemLabel(cursor, 0);
				int quality = 0;
				// Quality comes from column 13 of the item or consumable table (categories 0 and
				// 1) or column 4 of the fruit table (category 3); other categories stay 0. A value
				// outside 0–6 leaves the graphics colour unchanged.
				if (entries[cursor][1] < 2) {
					quality = DataUtil.lookup(entries[cursor][1] == 0 ? canvas.itemTable
							: canvas.consumableTable, entries[cursor][0], 13, 0, null, false);
				}
				if (entries[cursor][1] == 3) {
					quality = DataUtil.lookup(canvas.fruitTable,
							entries[cursor][0], 4, 0, null, false);
				}
				switch (quality) {
				case 0:
				case 1:
					g.setColor(0xffffff);
					break;
				case 2:
					g.setColor(0x00ff00);
					break;
				case 3:
					g.setColor(0x39e7ef);
					break;
				case 4:
					g.setColor(0xc100d8);
					break;
				case 5:
					g.setColor(0xee3e00);
					break;
				case 6:
					g.setColor(0xff0000);
					break;
				}
				g.drawString(label, DataUtil.screenWidth / 2, nameLineY + 2, Graphics.TOP | Graphics.HCENTER);
			}
			if (mode == 2 || mode == 3) {
				if (entries != null && cursor < entries.length) {
					g.setColor(0);
					int price = getPrice(entries[cursor], 0);
					// Mode 2 divides the base price by 1 + `skillKeys[0]`, and mode 3 pays a
					// tenth. For a base price of 300 with `skillKeys[0]` = 1, mode 2 shows 150 and
					// mode 3 shows 30.
					if (mode == 2) {
						price /= 1 + canvas.skillKeys[0];
					}
					if (mode == 3) {
						price /= 10;
					}
					String priceText;
					if (price != 1) {
						priceText = "Gi\u00e1 c\u1ea3:" + price + "\n";
					} else {
						priceText = "Gi\u00e1 c\u1ea3:" + price + "\n";
					}
					String extra = "";
					// For type-1 entries, column 4 holds a consumable id that is offset by
					// `equipmentOffset` − 1 to read its name from field 1; 0 shows the fixed
					// placeholder word instead.
					if (entries[cursor][3] == 1) {
						String[] part = { "" };
						if (entries[cursor][4] > 0) {
							DataUtil.lookup(canvas.consumableTable, entries[cursor][4]
									+ game.player.equipmentOffset - 1, 0, 0, part, false);
							part[0] = DataUtil.splitString(part[0], '/')[1];
						} else {
							part[0] = "v\u00f4";
						}
						extra = extra + "\nPh\u1ee5 ma:" + part[0];
					}
					byte sockets;
					// Entries with type below 9 and at least one socket list each socket. Socket i
					// reads its id from column 5+i, offset by `socketOffset` − 1.
					if (entries[cursor][3] < 9
							&& (sockets = getSocketCount(entries[cursor][0])) > 0) {
						for (int i = 0; i < sockets; i++) {
							String[] part = { "" };
							if (entries[cursor][i + 5] > 0) {
								DataUtil.lookup(canvas.consumableTable, entries[cursor][i + 5]
										+ game.player.socketOffset - 1, 0, 0, part, false);
								part[0] = DataUtil.splitString(part[0], '/')[1];
							} else {
								part[0] = "v\u00f4";
							}
							extra = extra + "\nL\u1ed7" + (i + 1) + ":" + part[0];
						}
					}
					// Column 8 is the refine level. The bonus is column 13 of the item table times
					// the level, or times `GameCore.triangularSum(level)` for type 1, where it is
					// also tripled and labelled as attack. For example, a base of 2 and level 3 on
					// another type gives 6 defence.
					if (entries[cursor][8] > 0) {
						String refineText = extra + "\nTinh luy\u1ec7n:+";
						int bonus = DataUtil.lookup(canvas.itemTable, entries[cursor][0], 13, 0, null, false)
								* (entries[cursor][3] == 1 ? GameCore.triangularSum(entries[cursor][8])
										: entries[cursor][8]);
						refineText = refineText + (entries[cursor][3] == 1 ? bonus * 3 : bonus);
						extra = refineText + (entries[cursor][3] == 1 ? "C\u00f4ng k\u00edch" : "Ph\u00f2ng ng\u1ef1");
					}
					// item description text from the second (or third) '/' field
					String[] desc = { "" };
					// Material ids are stored after the consumable range, so `consumableCount` is
					// subtracted to index the material table. Items whose column 9 is positive
					// take their description from field 2 instead of field 1.
					if ((mode == 2 || mode == 3 || mode == 4) && entries != null
							&& cursor < entries.length) {
						if (entries[cursor][1] == 3) {
							DataUtil.lookup(canvas.fruitTable, entries[cursor][0],
									0, 0, desc, false);
							desc[0] = DataUtil.splitString(desc[0], '/')[1];
						} else if (entries[cursor][1] == 2) {
							DataUtil.lookup(canvas.materialTable, entries[cursor][0]
									- game.player.consumableCount, 0, 0, desc, false);
							desc[0] = DataUtil.splitString(desc[0], '/')[1];
						} else if (entries[cursor][1] == 1) {
							DataUtil.lookup(canvas.consumableTable, entries[cursor][0],
									0, 0, desc, false);
							desc[0] = DataUtil.splitString(desc[0], '/')[1];
						} else if (entries[cursor][1] == 0) {
							if (entries[cursor][9] > 0) {
								DataUtil.lookup(canvas.itemTable, entries[cursor][0],
										0, 0, desc, false);
								desc[0] = DataUtil.splitString(desc[0], '/')[2];
							} else {
								DataUtil.lookup(canvas.itemTable, entries[cursor][0],
										0, 0, desc, false);
								desc[0] = DataUtil.splitString(desc[0], '/')[1];
							}
						}
					}
					// Price, description and extra lines are wrapped as one text to the panel
					// width minus 40, and the wrapped result is kept for the scroll logic below.
					wrappedLines = DataUtil.wrapText(priceText + desc[0] + extra,
							descX - itemNameX - 40, false, 0, true);
					// The clip keeps lines shifted up by `scrollPos` inside the description box.
					g.setClip(DataUtil.screenWidth / 2 - (descX - itemNameX) / 2 + 5, descTop + 2,
							descX - itemNameX - 10, descY - descTop - 5);
					// `lineY` starts at half the space left after whole lines, centring them
					// vertically. The loop also ends at the last wrapped line.
					linesPerPage = (descY - descTop) / canvas.lineHeight;
					int lineLimit = descY - itemNameY;
					int lineY = (descY - descTop - canvas.lineHeight * linesPerPage) / 2;
					for (int i = 0; i < lineLimit; i++) {
						if (i >= wrappedLines.length) {
							break;
						}
						DataUtil.drawTwoColorText(wrappedLines[i], DataUtil.screenWidth / 2
								- (descX - itemNameX) / 2 + 20, descTop + lineY - scrollPos, g,
								0xffffff, 0, Graphics.TOP | Graphics.LEFT);
						lineY += canvas.lineHeight;
					}
				}
				// slowly scroll descriptions that do not fit
				if (wrappedLines.length > linesPerPage && subMode == 0) {
					// With line height h, ticks 1..h pause, ticks h+1..2h move one pixel each, and
					// the next tick resets the counter. The text therefore moves one line per 2h+1
					// frames; with h = 12, frames 13–24 move it 12 pixels.
					scrollTick++;
					if (scrollTick > canvas.lineHeight) {
						if (scrollTick <= canvas.lineHeight << 1) {
							scrollPos++;
						} else {
							scrollTick = 0;
						}
					}
					// Once the text has moved past its overflow (lines beyond the page times line
					// height), it jumps back to the top.
					if (scrollPos > (wrappedLines.length - linesPerPage) * canvas.lineHeight) {
						scrollTick = 0;
						scrollPos = 0;
					}
				}
				// Grid arrow alternates between frames 11 and 12 every four counts of
				// `game.stats[0]`.
				if (arrowX != -1 && arrowY != -1) {
					animFrame = game.stats[0] / 4 % 2;
					canvas.drawShapeFromList(g, canvas.uiFrames, arrowX, arrowY,
							animFrame + 11, -1, null);
				}
			}
			// Quantity popup for a stacking purchase. `quantity` is zero-based, so the shown count
			// and total use `quantity`+1, and the side arrows bounce 1–3 pixels outward in step
			// with the frame counter.
			if (subMode == 1) {
				canvas.drawPanel(g, DataUtil.screenWidth / 2 - 56 - 5, DataUtil.screenHeight / 2 - 60,
						122, 120, 0xffe9bd, 16, 16, 1, 5, 3);
				int boxX = DataUtil.screenWidth / 2 - 56 + 25;
				int boxY = DataUtil.screenHeight / 2 - 60 + 28;
				canvas.drawShapeFromList(g, canvas.uiFrames, boxX, boxY, 4, 4, null);
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX - 7, boxY - 7, 9,
						entries[cursor][10], null);
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX + 15, boxY - 5, 6, 13, null);
				int bounce = game.stats[0] / 2 % 3 + 1;
				canvas.drawShapeFromList(g, canvas.uiFrames, boxX + 41 - bounce, boxY, 4, 0, null);
				canvas.drawShapeFromList(g, canvas.uiFrames, boxX + 51 + bounce, boxY, 4, 1, null);
				if (quantity + 1 > 9) {
					game.data.drawTextSprites(g, boxX + 42, boxY - 3, (quantity + 1) + "",
							false, null, 14, 5);
				} else {
					game.data.drawTextSprites(g, boxX + 44, boxY - 3, (quantity + 1) + "",
							false, null, 14, 5);
				}
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX + 5, boxY + 16, 22, 13, null);
				// Uses the same discount as mode 2. For example, a unit price of 150 with
				// `quantity` 2 shows 450.
				int unitPrice = getPrice(entries[cursor], 0) / (1 + canvas.skillKeys[0]);
				game.data.drawTextSprites(g, boxX + DataUtil.font.stringWidth("Gi\u00e1 c\u1ea3:") - 7,
						boxY + 20, unitPrice * (quantity + 1) + "", false, null, 14, 6);
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX + 5, boxY + 41, 22, 14, null);
				game.data.drawTextSprites(g, boxX + DataUtil.font.stringWidth("Ti\u1ec1n:") - 7,
						boxY + 45, game.player.gold + "", false, null, 14, 6);
				drawSoftKeyLabels(g, DataUtil.screenWidth / 2 - 56, DataUtil.screenHeight / 2 + 60, 3);
			}
			// Quantity popup for a stacking sale. The per-unit value is rounded down before
			// multiplying, so a price of 95 sold three times shows 9*3 = 27.
			if (subMode == 2) {
				canvas.drawPanel(g, DataUtil.screenWidth / 2 - 56 - 5, DataUtil.screenHeight / 2 - 60,
						122, 120, 0xffe9bd, 16, 16, 1, 5, 3);
				int boxX = DataUtil.screenWidth / 2 - 56 + 25;
				int boxY = DataUtil.screenHeight / 2 - 60 + 28;
				canvas.drawShapeFromList(g, canvas.uiFrames, boxX, boxY, 4, 4, null);
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX - 7, boxY - 7, 9,
						entries[cursor][10], null);
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX + 15, boxY - 5, 6, 13, null);
				int bounce = game.stats[0] / 2 % 3 + 1;
				canvas.drawShapeFromList(g, canvas.uiFrames, boxX + 41 - bounce, boxY, 4, 0, null);
				canvas.drawShapeFromList(g, canvas.uiFrames, boxX + 51 + bounce, boxY, 4, 1, null);
				if (quantity + 1 > 9) {
					game.data.drawTextSprites(g, boxX + 42, boxY - 3, (quantity + 1) + "",
							false, null, 14, 5);
				} else {
					game.data.drawTextSprites(g, boxX + 44, boxY - 3, (quantity + 1) + "",
							false, null, 14, 5);
				}
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX + 5, boxY + 16, 22, 13, null);
				int price = getPrice(entries[cursor], 0);
				game.data.drawTextSprites(g, boxX + DataUtil.font.stringWidth("Gi\u00e1 c\u1ea3:") - 7,
						boxY + 20, price / 10 * (quantity + 1) + "", false, null, 14, 6);
				canvas.drawShapeFromList(g, canvas.iconSprites, boxX + 5, boxY + 41, 22, 14, null);
				game.data.drawTextSprites(g, boxX + DataUtil.font.stringWidth("Ti\u1ec1n:") - 7,
						boxY + 45, game.player.gold + "", false, null, 14, 6);
				drawSoftKeyLabels(g, DataUtil.screenWidth / 2 - 56, DataUtil.screenHeight / 2 + 60, 3);
			}
			break;
		}

		case 5: {
			drawFrame(g, shapeIndex, 1);
			short[] topLeft = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 2);
			int listX = topLeft[0], listY = topLeft[1];
			short[] bottomRight = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 5);
			int listBottom = bottomRight[1];

			// Keeps the cursor on the last of six visible rows. Cursor 8 gives firstRow 3, so rows
			// 3–8 are shown with the highlight on the sixth slot. Drawing always reads six rows,
			// so the table needs at least six opponents.
			int firstRow = cursor >= 6 ? cursor - 6 + 1 : 0;
			DataUtil.drawTwoColorText("Kim ti\u1ec1n", listX + 105,
					listY + 2, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < 6; i++) {
				DataUtil.drawTwoColorText(opponentNames[i + firstRow],listX + 30,
						listY + 22 + 25 * i, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
				game.data.drawTextSprites(g, listX + 105, listY + 27 + 25 * i, String
						.valueOf(entryFees[i + firstRow]), false,
						null, 14, 6);
			}
			canvas.drawShapeFromList(g, canvas.iconSprites, listX + 98, listY + 21
					+ 150, 21, 0, null);
			game.data.drawTextSprites(g, listX + 115, listY + 26 + 150, game.player.gold
					+ "", false, null, 14, 6);
			canvas.drawShapeFromList(g, canvas.uiFrames, listX + 10, listY + 31
					+ 25 * (cursor >= 6 ? 5 : cursor), 4, 1, null);

			
			g.setColor(0xffff00);
			g.drawRoundRect(listX + 25, listY + 21
					+ 25 * (cursor >= 6 ? 5 : cursor), 125, canvas.lineHeight,
					10, 10);

			// Up indicator once the list has scrolled; the down indicator shows unless the cursor
			// is on the last opponent.
			if (cursor >= 6) {
				canvas.drawShapeFromList(g, canvas.uiFrames,
						(DataUtil.screenWidth >> 1) - 4, listY + 8, 4, 2, null);
			}
			if (cursor != opponentRows.length - 1) {
				canvas.drawShapeFromList(g, canvas.uiFrames,
						(DataUtil.screenWidth >> 1) - 4, listBottom + 4 - 22, 4, 3, null);
			}
			break;
		}
		// Battle log view. `game.records` holds pairs: element 2k is the line text, and element
		// 2k+1 is an int[] with [0] a reveal value, [1] companion HP and [2] monster HP after that
		// line. The first pair's [0] works as overall progress, and each 10 units reveals one more
		// line.
		case 6: {
			drawFrame(g, shapeIndex, 1);
			short[] topLeft = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 2);
			int panelX = topLeft[0], panelY = topLeft[1];
			short[] bottomRight = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 5);
			int panelRight = bottomRight[0], panelBottom = bottomRight[1];

			int[] firstEntry = (int[]) game.records.elementAt(1);
			// Keeps the newest revealed line at the bottom of five rows. Progress 73 gives 7 − 5 +
			// 1 = 3, so rows 3–7 are shown.
			int firstRow = firstEntry[0] >= 50 ? firstEntry[0] / 10 - 5 + 1 : 0;
			// With at least five lines, the window stops at the last page and marks the log
			// finished. With fewer, the next test marks it finished once progress reaches the last
			// line.
			if (firstRow >= game.records.size() / 2 - 5
					&& game.records.size() / 2 - 5 >= 0) {
				firstRow = game.records.size() / 2 - 5;
				listAtEnd = true;
			}
			if (game.records.size() / 2 - 5 < 0
					&& firstEntry[0] / 10 + 1 >= game.records.size() / 2) {
				firstRow = 0;
				listAtEnd = true;
			}
			for (int i = 0; i < 5; i++) {
				// With fewer than five lines in total, drawing stops after the last one.
				if (5 > game.records.size() / 2 && i == game.records.size() / 2) {
					break;
				}
				
				int[] row = (int[]) game.records.elementAt(((firstRow + i) << 1) + 1);
				// A line is drawn only once its own reveal value has reached its row threshold of
				// row*10.
				if (row[0] >= (i + firstRow) * 10) {
					DataUtil.drawTwoColorText(game.records
							.elementAt((firstRow + i) << 1).toString(), DataUtil.screenWidth
							/ 2 - (panelRight - panelX) / 2 + 6, panelY + 40 + i
							* 25, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
				}
			}

			// HP bars use the values logged with the line that progress has reached, clamped to
			// the last line.
			int shownRow = firstEntry[0] / 10;
			if (shownRow >= game.records.size() / 2 - 1) {
				shownRow = game.records.size() / 2 - 1;
			}
			int[] record = (int[]) game.records.elementAt((shownRow << 1) + 1);
			int loggedBeastHp = record[1];
			int loggedMonsterHp = record[2];

			// `cursor` still holds the opponent chosen in mode 5, because entering mode 6 does not
			// change it.
			DataUtil.drawTwoColorText(opponentNames[cursor], panelX + 95,
					panelY + 10, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
			canvas.drawShapeFromList(g, canvas.iconSprites, panelX + 15,
					panelY + 15, 16, 2, null);

			// Bars scale HP to 55 pixels. For example, 300 of 1200 gives 13 pixels. The max HP
			// values are set when the fight starts, before mode 6 is entered.
			int monsterBarWidth = loggedMonsterHp * 55 / monsterMaxHp;
			g.setColor(0);
			g.drawRect(panelX + 27, panelY + 17, 56, 4);
			g.setColor(0xff0000);
			g.fillRect(panelX + 28, panelY + 18, monsterBarWidth, 3);

			DataUtil.drawTwoColorText("Aimo", panelX + 10, panelBottom - 30, g,
					0xffffff, 0, Graphics.TOP | Graphics.LEFT);

			canvas.drawShapeFromList(g, canvas.iconSprites, panelX + 70,
					panelBottom - 25, 16, 2, null);
			int beastBarWidth = loggedBeastHp * 55 / beastMaxHp;
			g.setColor(0);
			g.drawRect(panelX + 82, panelBottom - 23, 56, 4);
			g.setColor(0xff0000);
			g.fillRect(panelX + 83, panelBottom - 22, beastBarWidth, 3);

			break;
		}

		}
		// Option-menu arrow drawn only in modes 0 and 1, shifted diagonally by 1–3 pixels as the
		// frame counter advances.
		if (arrowX != -1 && arrowY != -1 && mode < 2) {
			animFrame = (game.stats[0] / 2 % 3 + 1);
			canvas.drawShapeFromList(g, canvas.iconSprites, arrowX + animFrame,
					arrowY + animFrame, 5, 2, null);
		}
		// List, opponent and log modes place soft-key labels at shape point 1 mirrored from the
		// right edge; mode 6 uses label set 2, the others set 3.
		if (mode >= 2) {
			short[] frameOffset = canvas.getShapeOffset(null, canvas.uiSprites,
					DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, shapeIndex, 1);
			int softKeyX = frameOffset[0], softKeyY = frameOffset[1];
			if(mode==6){
				drawSoftKeyLabels(g, DataUtil.screenWidth - softKeyX, softKeyY, 2);
			}else
			drawSoftKeyLabels(g, DataUtil.screenWidth - softKeyX, softKeyY, 3);
		}
		game.dirtyFlags = 0;
	}

	/**
	 * Processes one key code. On the first press after the log is finished, it resolves the fight
	 * and returns to mode 5. Setting `key` to 0 stops that same press from also running a command.
	 */
	final void handleKey(int key) {
		if (mode == 6 && listAtEnd == true) {
			listAtEnd = false;
			if (checkBattleOver() == 1) {
				Dialogs.get(game).show("Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i, xin ti\u1ebfp t\u1ee5c c\u1ed1 g\u1eafng",
						null, 2);
			} else {
				grantRewards();
			}
			mode = 5;
			key = 0;
		}
		switch (key) {

		// Back key. It first closes any quantity popup; otherwise it leaves the screen or steps
		// back to the parent menu. Returning early skips the `shapeIndex` update at the end.
		case -7:

			if (subMode == 1) {
				subMode = 0;
				quantity = 0;
			} else if (subMode == 2) {
				subMode = 0;
				quantity = 0;
			} else
				switch (mode) {
				case 0:
				case 1:
				case 5:

					closeScreen();
					return;

				// Grid modes 2 and 3 return to the first option menu, and mode 4 returns to the
				// second; each clears scrolling and requests a repaint.
				case 2:
				case 3:
					scrollPos = 0;
					scrollTick = 0;

					mode = 0;
					cursor = 0;
					shapeIndex = -1;
					game.dirtyFlags |= 1;
					canvas.resetInput();
					return;
					
				case 4:
					scrollPos = 0;
					scrollTick = 0;

					mode = 1;
					cursor = 0;
					shapeIndex = -1;
					game.dirtyFlags |= 1;
					canvas.resetInput();
					return;
				// Skips the rest of the log by raising every reveal value by 100000, then resolves
				// the fight exactly as when the log is finished.
				case 6:
					for (int j = 0; j < game.records.size() / 2; j++) {
						int[] vals = (int[]) game.records
								.elementAt((j << 1) + 1);
						vals[0] += 100000;

					}
					if (checkBattleOver() == 1) {
						Dialogs.get(game).show("Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i, xin ti\u1ebfp t\u1ee5c c\u1ed1 g\u1eafng",
								null, 2);
					} else {
						grantRewards();
					}
					mode = 5;
					canvas.resetInput();
					return;

				}
			canvas.resetInput();
			break;

		// Confirm keys; 53 is the keypad '5' code.
		case -6:
		case -5:
		case 53:
			switch (mode) {
			case 0:
				switch (cursor) {
				case 0:
					mode = 2;
					cursor = 0;
					// After `setupList`, the grid size comes from `entries` in modes 2 and 4, but
					// from `countItems(0)` in mode 3.
					setupList(1, 0);

					listSize = (short) entries.length;
					break;
				case 1:
					mode = 3;
					cursor = 0;
					setupList(2, 10);
					listSize = countItems(0);
					break;
				case 2:
					closeScreen();
					return;
				}
				break;
			case 1:
				switch (cursor) {
				case 0:
					mode = 4;
					cursor = 0;
					setupList(3, 0);

					listSize = (short) entries.length;
					break;
				case 1:
					closeScreen();
					return;
				}
				break;
			case 2:
				if (subMode == 0) {
					int prize = (getPrice(entries[cursor], 0) / (1 + canvas.skillKeys[0]));
					
					// Entries with type below 9 are bought one at a time, and gold is taken only
					// when `buy` returns true. Other entries open the quantity popup limited to 99
					// minus the owned count. For example, owning 40 sets the limit to 59; owning
					// 99 shows a message instead.
					if (entries[cursor][3] < 9) {
						if (game.player.gold >= prize) {
						if (buy(entries[cursor], 1)) {

							game.player.gold -= prize;
							Dialogs.get(game).show("Mua th\u00e0nh c\u00f4ng"
									+ getItemLabel(cursor, 0), null, 2);
						}
						}else Dialogs.get(game).show(game.messages[85],null,2);

					} else {
						maxQuantity = getOwnedCount(entries[cursor][0],
								entries[cursor][1]);
						maxQuantity = (byte) (99 - maxQuantity);
						if (maxQuantity == 0) {
							Dialogs.get(game).show(
									game.messages[40]
											+ ", kh\u00f4ng th\u1ec3 mua",
									null, 2);
						} else
							subMode = 1;
					}
				}

				else if (subMode == 1) {
					// The total is the discounted unit price times `quantity`+1. When gold is
					// short, the message is shown and the popup closes.
					int unitPrice = (getPrice(entries[cursor], 0) / (1 + canvas.skillKeys[0]));
					
					if (game.player.gold >= unitPrice * (quantity + 1)) {
						if (buy(entries[cursor], quantity + 1)) {

							game.player.gold -= unitPrice * (quantity + 1);

							Dialogs.get(game).show("Mua th\u00e0nh c\u00f4ng"+ getItemLabel(cursor, 0), null, 2);
							subMode = 0;
							quantity = 0;
						}

					} else{ 
						Dialogs.get(game).show(game.messages[85],null,2);
						subMode = 0;
						quantity = 0;
					}

				}
				break;
			case 3:
				if (subMode == 0) {
					if (entries != null && cursor < entries.length) {
						if (entries[cursor][3] < 9) {
							int price = getPrice(entries[cursor], 0);
							// Adds a tenth of the base price, capped at 99,999,999. `applyReward`
							// then receives the entry's fields with a count of −1, and the list is
							// rebuilt from the inventory.
							game.player.gold += (price / 10);
							if (game.player.gold > 99999999) {
								game.player.gold = 99999999;
							}
							game.unlock(3, true);
							game.unlock(4, true);
							game.unlock(5, true);
							applyReward(entries[cursor][0],
									entries[cursor][3], -1,
									entries[cursor][1], entries[cursor][4],
									entries[cursor][5], entries[cursor][6],
									entries[cursor][7], entries[cursor][8],
									entries[cursor][9]);
							Dialogs.get(game).show(
									game.messages[86] + (price / 10), null, 2);
							setupList(2, 10);
							scrollPos = 0;
							scrollTick = 0;
						} else {
							// Stacking entries open the sale popup, bounded by the owned count.
							maxQuantity = getOwnedCount(entries[cursor][0],
									entries[cursor][1]);
							subMode = 2;
						}
					}
				} else if (subMode == 2) {
					// Sells `quantity`+1 units at a tenth of the price each, rounded down per
					// unit, with the same cap and list rebuild as a single sale.
					int price = getPrice(entries[cursor], 0);
					game.player.gold += (price / 10 * (quantity + 1));

					if (game.player.gold > 99999999)
						game.player.gold = 99999999;

					game.unlock(3, true);
					game.unlock(4, true);
					game.unlock(5, true);

					applyReward(entries[cursor][0], entries[cursor][3],
							-(quantity + 1), entries[cursor][1],
							entries[cursor][4], entries[cursor][5],
							entries[cursor][6], entries[cursor][7],
							entries[cursor][8], entries[cursor][9]);

					Dialogs.get(game).show(
							game.messages[86] + (price / 10 * (quantity + 1)),
							null, 2);
					setupList(2, 10);
					scrollPos = 0;
					scrollTick = 0;
					subMode = 0;
					quantity = 0;

				}
				break;
			case 5:

				// The fee is paid before any fight setup; a short purse shows message 85 and the
				// mode stays 5.
				int price = entryFees[cursor];
				if (game.player.gold >= price) {
					game.player.gold -= price;

					int[] monster = new int[7];

					// Monster stats come from fields 2–8 of the row in this order: HP, attack,
					// defence, speed, dodge %, crit % and skill mask.
					for (int m = 0; m < 7; m++) {
						monster[m] = Integer.parseInt(DataUtil.splitString(
								opponentRows[cursor], '|')[2 + m]);

					}
					monsterHp = monsterMaxHp = monster[0];

					monsterAttack = monster[1];
					monsterDefense = monster[2];
					monsterSpeed = monster[3];
					monsterDodgeChance = monster[4];
					monsterCritChance = monster[5];
					monsterSkillMask = monster[6];
					speedBoosted = false;
					dodgeBoosted = false;

					beastHp = beastMaxHp = game.companion.health[1];
					// Attack is `stats[10]` plus twice `stats[7]`, and defence is the sum of stats
					// 12, 8 and 9. For example, with stats[7] = 20 and stats[10] = 60, attack is
					// 100.
					beastAttackPower = game.companion.stats[10]
							+ (game.companion.stats[7] << 1);
					beastDefense = game.companion.stats[12] + game.companion.stats[8]
							+ game.companion.stats[9];
					beastSpeed = game.companion.stats[8];
					// `stats[8]` also adds 1 point of dodge and 1 of crit per 28. `stats[24]` adds
					// 1 crit per 14, and `buffTimers` 1 and 0 add dodge and crit directly. For
					// example, `stats[8]` = 56 gives +2 to each.
					beastDodgeChance = game.companion.buffTimers[1]
							+ game.companion.stats[8] / 28;
					beastCritChance = game.companion.critChance
							+ (game.companion.stats[8] / 28)
							+ (game.companion.stats[24] / 14) + game.companion.buffTimers[0];

					// Bit m is set when player skill 10+m has a positive level, so only bits 0–3
					// can be set and only companion skills 1–4 can occur.
					beastSkillMask = 0;
					for (int m = 0; m < 4; m++) {
						if (game.player.skills[10 + m][1] > 0) {
							switch (m) {
							case 0:
								beastSkillMask += 1;
								break;
							case 1:
								beastSkillMask += 2;
								break;
							case 2:
								beastSkillMask += 4;
								break;
							case 3:
								beastSkillMask += 8;
								break;
							}
						}
					}
					// The log is cleared before the fight so record pair 0 is this fight's first
					// line. `runBattle` completes the whole fight before `paint` starts revealing
					// it.
					game.records.removeAllElements();
					listAtEnd = false;
					mode = 6;
					runBattle();

					// Two closing lines record the death and the overall result. The mode 6 key
					// handling repeats the same `checkBattleOver` test to choose the reward or
					// failure dialog.
					if (checkBattleOver() == 1) {
						logBattle("Th\u00fa c\u01b0ng t\u1eed vong", beastHp, monsterHp);
						logBattle("Th\u00fa c\u01b0ng khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i",
								beastHp, monsterHp);
					} else {
						logBattle("Qu\u00e1i v\u1eadt t\u1eed vong", beastHp, monsterHp);
						logBattle("Th\u00fa c\u01b0ng khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng.",
								beastHp, monsterHp);
					}

				} else {

					Dialogs.get(game).show(game.messages[85], null, 2);
				}
				break;

			}
			canvas.resetInput();
			break;

		// Direction keys; 50, 52, 54 and 56 are the keypad codes for 2, 4, 6 and 8.
		case -4:
		case -3:
		case -2:
		case -1:
		case 50:
		case 52:
		case 54:
		case 56:
			switch (mode) {
			case 0:
				cursor = (byte) DataUtil.moveCursor(cursor, 3, key, 2);
				break;

			case 1:
				cursor = (byte) DataUtil.moveCursor(cursor, 2, key, 2);
				break;

			case 2:
			case 3:
			case 4:

				if (subMode == 0) {
					scrollPos = 0;
					scrollTick = 0;

					// Uses the same ceiling row count as `paint`, and the cursor is limited to
					// `listSize` − 1.
					int rowCount = (listSize / grid[0])
							+ (((listSize % grid[0]) + (grid[0] - 1)) / grid[0]);
					cursor = (short) moveCursorStep(cursor, rowCount, grid[0],
							listSize - 1, key);
				}

				else if (subMode == 1) {
					// In either popup, arrows change only the zero-based quantity, within
					// `maxQuantity`.
					quantity = (byte) DataUtil.moveCursor(quantity, maxQuantity, key, 5);
				}

				else if (subMode == 2) {
					quantity = (byte) DataUtil.moveCursor(quantity, maxQuantity, key, 5);
				}
				break;
			case 5:
				cursor = (byte) DataUtil.moveCursor(cursor, opponentRows.length, key, 2);
				break;

			}
			canvas.resetInput();

			break;
		// Key '0' in the purchase grid shows one of two messages depending on whether
		// `skillKeys[0]` equals 1.
		case 48:
			if (mode == 2) {
				if (canvas.skillKeys[0] == 1)
					Dialogs.get(game).show("\u0110\u00e3 mua gi\u1ea3m gi\u00e1",null,2);
					else Dialogs.get(game).show("H\u00e3y nh\u1ea5n n\u00fat m\u1ec1m ph\u1ea3i, v\u00e0o c\u1eeda h\u00e0ng mua Phi\u1ebfu gi\u1ea3m gi\u00e1",null,2);
			}
			canvas.resetInput();
			break;
		}

		// Every key that reaches this point sets the frame shape to 10 and requests a repaint.
		shapeIndex = 10;
		game.dirtyFlags |= 1;
	}

	/**
	 * Scans the fruit slots (category 3) or item slots (other categories) for the slot whose index
	 * equals `id`, and returns column 2 as a byte. An `id` outside the array yields 0.
	 */
	private byte getOwnedCount(int id, int category) {
		byte count = 0;

		if (category == 3) {
			for (int i = 0; i < game.player.fruitSlots.length; i++) {
				if (i == id) {
					count = (byte) game.player.fruitSlots[i][2];
				}
			}
		} else {
			for (int i = 0; i < game.player.itemSlots.length; i++) {
				if (i == id) {
					count = (byte) game.player.itemSlots[i][2];
				}
			}
		}

		return count;
	}

	/**
	 * Returns field 0 of the table row chosen by `entries[index][1]`. Category-0 items get a
	 * prefix word when column 9 is positive and "+level" when column 8 is positive; refine level 3
	 * gives "+3" before the name. Outside modes 2–4 or with a bad index, it returns an empty
	 * string.
	 */
	private String getItemLabel(int index, int entry) {
		String[] value = { "" };

		if ((mode == 2 || mode == 3 || mode == 4) && entries != null
				&& index < entries.length) {
			if (entries[index][1] == 3) {
				DataUtil.lookup(canvas.fruitTable, entries[index][0],
						0, 0, value, false);
				value[0] = DataUtil.splitString(value[0], '/')[0];
			}
			else if (entries[index][1] == 2) {
				DataUtil.lookup(canvas.materialTable, entries[index][0]
						- game.player.consumableCount, 0, 0, value, false);
				value[0] = DataUtil.splitString(value[0], '/')[0];
			}
			else if (entries[index][1] == 1) {
				DataUtil.lookup(canvas.consumableTable, entries[index][0],
						0, 0, value, false);
				value[0] = DataUtil.splitString(value[0], '/')[0];
			}
             else if (entries[index][1] == 0) {
				DataUtil.lookup(canvas.itemTable, entries[index][0], 0, 0, value, false);
				value[0] = DataUtil.splitString(value[0], '/')[0];				
				if (entries[index][9] > 0) {
					value[0] = "Tr\u00e1c tuy\u1ec7t" +value[0];
				} 
				if (entries[index][8] > 0){
					
					value[0] = "+"+entries[index][8]+value[0];
					
				}

				
			}
		}
		return value[0];
	}

	/**
	 * Plays rounds until a side reaches 0 HP. The faster side acts first, and ties go to the
	 * companion. A side whose speed is more than double the other's acts twice. For example,
	 * companion speed 50 against 20 gives two companion turns and then one monster turn. Each turn
	 * is followed by an end check.
	 */
	private void runBattle() {

		while (true) {
			int outcome = checkBattleOver();

			if (outcome != 0)
				return;

			if (beastSpeed >= monsterSpeed) {

				beastTurn();
				outcome = checkBattleOver();
				if (outcome > 0)
					break;


				if (beastSpeed > monsterSpeed << 1) {
					beastTurn();
					outcome = checkBattleOver();
					if (outcome > 0)
						break;
				}

				enemyTurn();

				outcome = checkBattleOver();
				if (outcome > 0)
					break;

			} else {
				enemyTurn();

				outcome = checkBattleOver();
				if (outcome > 0)
					break;

				if (monsterSpeed > beastSpeed << 1) {

					enemyTurn();

					outcome = checkBattleOver();
					if (outcome > 0)
						break;
				}

				beastTurn();
				outcome = checkBattleOver();
				if (outcome > 0)
					break;

			}

		}

	}

	/**
	 * Each enabled bit from 0 upward gets a 20% roll, and the first success selects skill bit+1;
	 * with no success, a plain attack is made. Skills cannot miss, while a plain attack misses
	 * when the roll is not below 100 minus the monster's dodge.
	 */
	private void beastTurn() {
		int beastSkill = 0;
		for (int i = 0; i < 6; i++) {
			if ((beastSkillMask >> i & 1) == 1) {
				if (game.random(100) < 20) {
					beastSkill = i + 1;
					break;
				}
			}
		}
		String critText="";
		int damage;
		switch (beastSkill) {
		case 0:
			if (game.random(100) < 100 - monsterDodgeChance) {

				damage = beastAttackPower - monsterDefense;
				
				// A critical hit doubles damage before the clamp. Attack 120 against defence 40
				// deals 80, or 160 on a crit.
				if (game.random(100) < beastCritChance) {
					damage <<= 1;
					critText = "B\u1ea1o k\u00edch";
					System.out.println("Th\u00fa c\u01b0ng b\u1ea1o k\u00edch");
				} 
				// Negative damage is clamped to 0 so a weak attack never heals the monster.
				if (damage < 0)
					damage = 0;
				monsterHp -= damage;
				if (monsterHp < 0)
					monsterHp = 0;
				logBattle("Th\u00fa c\u01b0ng c\u00f4ng k\u00edch", beastHp, monsterHp);
				logBattle("T\u1ea1o th\u00e0nh" + damage + " \u0111i\u1ec3m" + critText + "T\u1ed5n th\u01b0\u01a1ng", beastHp,
						monsterHp);
				System.out.println("Ph\u00e1 m\u00e1u =" + monsterHp);
			} else {
				logBattle("Th\u00fa c\u01b0ng c\u00f4ng k\u00edch kh\u00f4ng m\u1ec7nh trung", beastHp, monsterHp);
				System.out.println("Th\u00fa c\u01b0ng kh\u00f4ng c\u00f3 \u0111\u00e1nh tr\u00fang qu\u00e1i v\u1eadt");
			}
			break;
		case 1:
			damage = beastAttackPower - monsterDefense;
			// Skill 1 multiplies the base damage by 1.2 with integer rounding down; for example,
			// 80 becomes 96.
			damage = (damage * 12) / 10;
			System.out.println("Th\u00fa c\u01b0ng bu\u00f4ng th\u1ea3 phong gi\u1eadn");
			if (game.random(100) < beastCritChance) {

				damage <<= 1;
				critText = "B\u1ea1o k\u00edch";
				System.out.println("Th\u00fa c\u01b0ng b\u1ea1o k\u00edch");

			}
			if (damage < 0) {
				damage = 0;
			}
			monsterHp -= damage;
			if (monsterHp < 0)
				monsterHp = 0;

			logBattle("Th\u00fa c\u01b0ng s\u1eed d\u1ee5ng phong gi\u1eadn", beastHp, monsterHp);
			logBattle("T\u1ea1o th\u00e0nh" + damage + " \u0111i\u1ec3m" + critText + "T\u1ed5n th\u01b0\u01a1ng", beastHp,
					monsterHp);
			System.out.println("Ph\u00e1 m\u00e1u =" + monsterHp);
			break;

		case 2:
			damage = beastAttackPower - monsterDefense;
			// Skill 2 deals 1.5 times the base damage; 80 becomes 120 before any crit.
			damage = (damage * 15) / 10;
			System.out.println("Th\u00fa c\u01b0ng bu\u00f4ng th\u1ea3 l\u00f4i b\u1ea1o");
			if (game.random(100) < beastCritChance) {
				damage <<= 1;
				critText = "B\u1ea1o k\u00edch";
				System.out.println("Th\u00fa c\u01b0ng b\u1ea1o k\u00edch");

			} 
			if (damage < 0) {
				damage = 0;
			}
			monsterHp -= damage;
			if (monsterHp < 0)
				monsterHp = 0;
			logBattle("Th\u00fa c\u01b0ng s\u1eed d\u1ee5ng l\u00f4i b\u1ea1o", beastHp, monsterHp);
			logBattle("T\u1ea1o th\u00e0nh" + damage + " \u0111i\u1ec3m" + critText + "T\u1ed5n th\u01b0\u01a1ng", beastHp,
					monsterHp);
			System.out.println("Ph\u00e1 m\u00e1u =" + monsterHp);
			break;
		case 3:

			damage = beastAttackPower - monsterDefense;
			// Skill 3 doubles the base damage; 80 becomes 160, or 320 with a crit.
			damage = (damage * 20) / 10;
			System.out.println("Th\u00fa c\u01b0ng bu\u00f4ng th\u1ea3 n\u1ed9i h\u1ea1ch b\u1ea1o");
			if (game.random(100) < beastCritChance) {
				damage <<= 1;
				critText = "B\u1ea1o k\u00edch";
				System.out.println("Th\u00fa c\u01b0ng b\u1ea1o k\u00edch");
			}
			if (damage < 0) {
				damage = 0;
			}
			monsterHp -= damage;
			if (monsterHp < 0)
				monsterHp = 0;
			logBattle("Th\u00fa c\u01b0ng s\u1eed d\u1ee5ng n\u1ed9i h\u1ea1ch b\u1ea1o", beastHp, monsterHp);
			logBattle("T\u1ea1o th\u00e0nh" + damage + " \u0111i\u1ec3m" + critText + "T\u1ed5n th\u01b0\u01a1ng", beastHp,
					monsterHp);
			System.out.println("Ph\u00e1 m\u00e1u =" + monsterHp);
			break;
		case 4:
			damage = beastAttackPower - monsterDefense;
			// Skill 4 uses the same 1.2 multiplier as skill 1.
			damage = (damage * 12) / 10;
			System.out.println("Th\u00fa c\u01b0ng bu\u00f4ng th\u1ea3 phong linh phi \u0111ao");
			if (game.random(100) < beastCritChance) {
				damage <<= 1;

				critText = "B\u1ea1o k\u00edch";
				System.out.println("Th\u00fa c\u01b0ng b\u1ea1o k\u00edch");
			}
			if (damage < 0) {
				damage = 0;
			}
			monsterHp -= damage;
			if (monsterHp < 0)
				monsterHp = 0;
			logBattle("Th\u00fa c\u01b0ng s\u1eed d\u1ee5ng phong linh phi \u0111ao", beastHp, monsterHp);
			logBattle("T\u1ea1o th\u00e0nh" + damage + " \u0111i\u1ec3m" + critText + "T\u1ed5n th\u01b0\u01a1ng", beastHp,
					monsterHp);
			System.out.println("Ph\u00e1 m\u00e1u =" + monsterHp);
			break;
		}
	}

	/**
	 * Each enabled bit from 0 upward gets a 20% roll, but bits 1 and 3 are skipped once their buff
	 * has been used. The first success selects skill bit+1, otherwise a plain attack is made.
	 */
	private void enemyTurn() {
		int enemySkill = 0;
		for (int i = 0; i < 4; i++) {
			if ((monsterSkillMask >> i & 1) == 1) {

				if ((i == 1 && speedBoosted == true) || (i == 3 && dodgeBoosted == true)) {

				} else {
					if (game.random(100) < 20) {
						enemySkill = i + 1;
						break;
					}
				}
			}
		}
		String critText="";
		int damage;
		switch (enemySkill) {
		case 0:
			if (game.random(100) < 100 - beastDodgeChance) {
				damage = monsterAttack - beastDefense;
				// Monster hits deal at least 20 before the crit doubling, so a critical hit deals
				// at least 40 even against high defence.
				if (damage < 20)
					damage = 20;
				
				if (game.random(100) < monsterCritChance) {
					damage <<= 1;
					critText = "B\u1ea1o k\u00edch";
				} 
				
				beastHp -= damage;
				if (beastHp < 0)
					beastHp = 0;
				logBattle("Qu\u00e1i v\u1eadt c\u00f4ng k\u00edch", beastHp, monsterHp);
				logBattle("T\u1ea1o th\u00e0nh" + damage + " \u0111i\u1ec3m" + critText + "T\u1ed5n th\u01b0\u01a1ng", beastHp,
						monsterHp);
				System.out.println("c\u01b0ng ch\u00ecu m\u00e1u =" + beastHp);
			} else {
				logBattle("Qu\u00e1i v\u1eadt c\u00f4ng k\u00edch kh\u00f4ng m\u1ec7nh trung", beastHp, monsterHp);
				System.out.println("Qu\u00e1i v\u1eadt kh\u00f4ng c\u00f3 \u0111\u00e1nh tr\u00fang th\u00fa c\u01b0ng");
			}

			break;
		case 1:
			// Skill 1 doubles attack before subtracting defence; attack 60 against defence 50
			// gives 70. It cannot miss.
			damage = (monsterAttack << 1) - beastDefense;
			if (damage < 20)
				damage = 20;
			System.out.println("Qu\u00e1i v\u1eadt g\u1ea5p \u0111\u00f4i c\u00f4ng k\u00edch");

			if (game.random(100) < monsterCritChance) {
				damage <<= 1;
				critText = "B\u1ea1o k\u00edch";
				System.out.println("Qu\u00e1i v\u1eadt b\u1ea1o k\u00edch");
			} 

			beastHp -= damage;
			if (beastHp < 0)
				beastHp = 0;

			logBattle("Qu\u00e1i v\u1eadt s\u1eed d\u1ee5ng \u0111\u00f2n nghi\u00eam tr\u1ecdng", beastHp, monsterHp);
			logBattle("T\u1ea1o th\u00e0nh" + damage + " \u0111i\u1ec3m" + critText + "T\u1ed5n th\u01b0\u01a1ng", beastHp,
					monsterHp);
			System.out.println("c\u01b0ng ch\u00ecu m\u00e1u =" + beastHp);
			break;

		case 2:
			// Skill 2 doubles speed once per fight, which can change turn order and extra turns in
			// later rounds of `runBattle`.
			monsterSpeed <<= 1;
			speedBoosted = true;
			logBattle("Qu\u00e1i v\u1eadt s\u1eed d\u1ee5ng gia t\u1ed1c", beastHp, monsterHp);
			logBattle("T\u0103ng t\u1ed1c", beastHp, monsterHp);
			System.out.println("Gia t\u1ed1c");
			break;
		case 3:
			// Skill 3 heals a tenth of max HP, capped at max. For example, 1000 max HP restores
			// 100.
			monsterHp += monsterMaxHp / 10;
			if (monsterHp > monsterMaxHp)
				monsterHp = monsterMaxHp;
			logBattle("Qu\u00e1i v\u1eadt s\u1eed d\u1ee5ng tr\u1ecb li\u1ec7u", beastHp, monsterHp);
			logBattle("Kh\u00f4i ph\u1ee5c 10% th\u1ec3 l\u1ef1c", beastHp, monsterHp);
			System.out.println("Th\u00eam m\u00e1u, tr\u00e1ch m\u00e1u =" + monsterHp);
			break;
		case 4:
			// Skill 4 raises the chance that companion plain attacks miss by 10 points, once per
			// fight.
			monsterDodgeChance += 10;
			dodgeBoosted = true;
			logBattle("Qu\u00e1i v\u1eadt s\u1eed d\u1ee5ng linh x\u1ea3o", beastHp, monsterHp);
			logBattle("N\u00e9 tr\u00e1nh +", beastHp, monsterHp);
			System.out.println("N\u00e9 tr\u00e1nh +");
			break;
		}
	}

	/**
	 * Returns 1 when the companion is at 0 HP, 2 when the monster is, and 0 otherwise. The
	 * companion is tested first, so if both reached 0 the result counts as a loss.
	 */
	private int checkBattleOver() {
		if (beastHp <= 0) {
			return 1;
		} else if (monsterHp <= 0) {
			return 2;
		}
		return 0;

	}

	/**
	 * Reads reward type (field 9) and value (field 10) from the opponent row still under the
	 * cursor, grants it through `game.player.addItem`, and shows a dialog naming what was granted.
	 * The stack size `game.random(3)`+1 applies to types 2, 3 and 5.
	 */
	private void grantRewards() {

		Vector results = new Vector();

		String[] value = { "" };

		int rewardType = Integer.parseInt(DataUtil.splitString(
				opponentRows[cursor], '|')[9]);

		int rewardVal = Integer.parseInt(DataUtil.splitString(
				opponentRows[cursor], '|')[10]);
		int rewardAmount = game.random(3) + 1;

		switch (rewardType) {
		case 1:
			game.player.addItem(rewardVal, 0, 1, false);
			DataUtil.lookup(game.data.itemTable, rewardVal, 0, 0, value, false);
			value[0] = DataUtil.splitString(value[0], '/')[0];
			results.addElement(value[0] + " X" + 1);
			break;

		case 2:
		
			// Collects material ids whose column-4 value has the same tens digit as the reward
			// value. A reward ones digit of 0 accepts any ones digit; otherwise it must match. For
			// example, 30 accepts 30–39, while 32 accepts only 32. One candidate is then picked at
			// random.
			Vector candidates = new Vector();
			for (int i = 0; i <= canvas.materialTable.size() / 2 - 2; i++) {
				int order = DataUtil.lookup(canvas.materialTable, i, 4, 0, null,false);
				if (order / 10 == rewardVal / 10) {
					if (rewardVal % 10 == 0) {
						candidates.addElement("" + i);
					} else if (order % 10 == rewardVal % 10) {
						candidates.addElement("" + i);
					}
				}
			}
			if (candidates.size() > 0) {
				byte rndIndex = (byte) game.random(candidates.size());
				byte itemId = (byte) Integer.parseInt(candidates.elementAt(rndIndex).toString());
				game.player.addItem(itemId, 5, rewardAmount, false);
				DataUtil.lookup(game.data.materialTable,itemId, 0, 0, value, false);

				value[0] = DataUtil.splitString(value[0], '/')[0];
				results.addElement(value[0] + " X" + rewardAmount);
			}

			break;
		case 3:
			game.player.addItem(rewardVal, 6, rewardAmount, false);
			DataUtil.lookup(game.data.consumableTable, rewardVal, 0, 0, value, false);
			value[0] = DataUtil.splitString(value[0], '/')[0];
			results.addElement(value[0] + " X" + rewardAmount);
			break;
		case 4:
			
			// Gold varies by `rand` percent, where `rand` is `game.random(41)` − 20, and the
			// division truncates. For example, a value of 500 with `rand` −10 grants 450.
			int edge = 20;
			int rand = game.random(2 * edge + 1) - edge;
			game.player.addItem(rewardVal + ((rewardVal * rand) / 100), 4, 0, false);
			results.addElement("Kim ti\u1ec1n" +( rewardVal + ((rewardVal * rand) / 100) ));
			

			break;
		case 5:
			game.player.addItem(rewardVal, 7, rewardAmount, false);
			DataUtil.lookup(game.data.fruitTable, rewardVal, 0, 0, value, false);
			value[0] = DataUtil.splitString(value[0], '/')[0];
			results.addElement(value[0] + " X" + rewardAmount);
			break;
		}

		// Joins up to three granted entries with commas. When the material case finds no
		// candidate, nothing is added and the plain success message is shown.
		if (results.size() > 0) {
			String rs2 = "", rs3 = "";
			String rs1 = results.elementAt(0).toString();
			if (results.size() > 1)
				rs2 = "," + results.elementAt(1).toString();
			if (results.size() > 2)
				rs3 = "," + results.elementAt(2).toString();
			Dialogs.get(game)
					.show("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c "
							+ rs1 + rs2 + rs3, null, 2);
		} else
			Dialogs.get(game).show("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng", null, 2);

	}


}
