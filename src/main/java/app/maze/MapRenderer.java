/*
 * Renders the map ground into a wrap-around off-screen tile buffer, then draws objects, units and
 * skill effects row by row with columns from right to left, and supplies screen effects: shake,
 * white flash, blackout and top/bottom fade bars. Only tile columns and rows newly exposed by
 * scrolling are redrawn into the buffer, tracked by static cached bounds. The view is then copied
 * out in up to four clipped pieces. reset sets firstFrame so the next render redraws the whole
 * visible range. moveTowardTarget eases the camera point game.curX/curY toward a unit and asks the
 * game to scroll. Several fields are static, so they are shared by every instance.
 */
package app.maze;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
	private GameCore game;
	/**
	 * Scene id from game.getStat(2, 0, false) recorded on the last first-frame render; -1 until
	 * then.
	 */
	private int lastScene = -1;
	/**
	 * offsetX/offsetY are the negated view offsets viewRect[6] and viewRect[7], used as the scroll
	 * position inside the buffer.
	 */
	private static int drawX = 0, drawY = 0;
	private static int offsetX = 0;
	private static int offsetY = 0;

	/**
	 * The buffer is created lazily on the first render and kept afterwards; bufferW and bufferH
	 * are its size.
	 */
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private int bufferW = 0;
	private int bufferH = 0;

	private short viewW = 0;
	private short viewH = 0;
	/**
	 * Tile range already drawn into the buffer, compared with the current range each frame to find
	 * newly exposed columns and rows.
	 */
	private static int cachedLeft, cachedRight;
	private static int cachedTop, cachedBottom;

	/**
	 * While true, the next render draws the whole visible tile range and reinitialises the cached
	 * bounds.
	 */
	private static boolean firstFrame =true; 
	private static int idleCount = 0; 
	
// Hiệu ứng rung và chớp sáng
	protected short shakeTimer;
	/**
	 * Bit 1 keeps shakeX and bit 2 keeps shakeY from being re-randomised each frame; applyShake
	 * clears the flags once the shake is over.
	 */
	protected byte shakeFlags;
	protected byte shakeX, shakeY;	
	/**
	 * Positive values make paintFlash fill the view white on even values, and make paintSprites
	 * hide object tiles on even values. Neither method changes the timer.
	 */
	protected byte flashTimer;

// Màn hình đen
	protected boolean blackout;
	protected boolean resetPending=false;

// Dải đen trên và dưới màn hình
	protected boolean fadingIn;
	/**
	 * Height in pixels of each black bar; paintFade steps it by 4 up to 40 while fadingIn, then
	 * back down to 0.
	 */
	protected short fadeHeight;

	public MapRenderer(GameCore g) {
		game = g;
		viewW = (short) DataUtil.screenWidth;
		// The view height is taken from game.bounds[3], which paintSprites also uses as the bottom
		// edge of the drawing area.
		viewH = game.bounds[3];
	}

	public final void reset() {
		firstFrame = true;
// Hiệu ứng chớp sáng
		flashTimer = 0;
		blackout = false;
// Hiệu ứng rung
		shakeTimer = 0;
		shakeFlags = 0;
		shakeY = 0;
		shakeX = 0;
		// bỏ hiệu ứng dải đen
		fadingIn = false;
		fadeHeight = 0; 
	}

	/**
	 * On each axis the camera moves toward target.stats: a full step of twice target.state[22]
	 * when more than 8 pixels away, a snap when the gap is under half a step, otherwise half a
	 * step. For example, state[22]=3 gives step 6 and halfStep 3: a gap of 10 moves 6, a gap of 2
	 * snaps, and a gap of 5 moves 3.
	 */
	public final void moveTowardTarget(Unit target) {
		int oldX = game.curX;
		int oldY = game.curY;
		int step =0,halfStep =0;
		
		step = target.state[22] << 1;
		halfStep = (step) / 2;
		// di chuyển màn hình dần về vị trí của target
		if ((target.stats[0]) > game.curX) {
			if (target.stats[0] - game.curX > 8)
				game.curX += step;
			else if (halfStep > target.stats[0] - game.curX)
				game.curX += target.stats[0] - game.curX;
			else
				game.curX += halfStep;
		} else if (target.stats[0] < game.curX) {
			if (target.stats[0] - game.curX < -8)
				game.curX -= step;
			else if (halfStep > game.curX - target.stats[0])
				game.curX -= game.curX - target.stats[0];
			else
				game.curX -= halfStep;
		}
		if (target.stats[1] > game.curY) {
			if (target.stats[1] - game.curY > 8)
				game.curY += step;
			else if (halfStep > target.stats[1] - game.curY) {
				game.curY += target.stats[1] - game.curY;
			}
			else{
				game.curY += halfStep;
			}
		} else if (target.stats[1] < game.curY) {
			if (target.stats[1] - game.curY < -8)
				game.curY -= step;
			else if (halfStep > game.curY - target.stats[1]) {
				game.curY -= game.curY - target.stats[1];
			}
			else {
				game.curY -= halfStep;
			}
		}
		// The test uses the camera position from before the move, so any difference from the
		// target triggers scrollView and dirty bit 2.
		if (target.stats[1] != oldY || target.stats[0] != oldX) {
			game.scrollView(game.curX, game.curY, false, false);
			game.dirtyFlags |= 2;
		}
		
	}
	//Vẽ sàn đất màn hình
	public final synchronized void render(Graphics g) {
		// The scroll position is recomputed from viewRect on every call, before the buffer is
		// used.
		offsetX = -game.viewRect[6];
		offsetY = -game.viewRect[7];
		// create buffer when first
		if (buffer == null) {
			// The buffer is rounded to whole 16-pixel tiles with two spare tiles per axis, so
			// partly visible edge tiles fit without overlapping. For example, a 240-pixel view
			// gives (15+2)*16 = 272.
			bufferW = ((viewW / 16 + 2) << 4);
			bufferH = ((viewH / 16 + 2) << 4);
			// tạo buffer mới
			buffer = Image.createImage(bufferW, bufferH);
			bufferGraphics = buffer.getGraphics();
		}
		// On a first frame, a change of scene is recorded in lastScene; the offsets come out the
		// same either way.
		if (firstFrame) {
			int scene = this.game.getStat(2, 0, false);
			if (this.lastScene != scene) {
				this.lastScene = scene;
				offsetX = -game.viewRect[6];
				offsetY =-game.viewRect[7];

			}
			drawX = offsetX;
			drawY = offsetY;
		}
		if (drawX != offsetX || drawY != offsetY ) {
			drawX = offsetX;
			drawY = offsetY;
		}
		// Tiles must be brought up to date in the buffer before it is copied out. The final
		// setClip restores the full view for the sprite drawing that follows.
		renderBufferedTiles(g, offsetX, offsetY);
		safeDrawBuffer(g);
		g.setClip(0, 0, viewW, viewH);
	}
	
	/**
	 * x1,y1 is where the view's top-left falls in the buffer, and x2,y2 is where its far edge
	 * falls. x2 <= x1 means the view wraps past the buffer's right edge and is copied as two
	 * strips split at the wrap; y is handled the same way, and four pieces are needed when both
	 * wrap. For example, with bufferW 272, viewW 240 and offsetX 100, x1=100 and x2=340%272=68. So
	 * 172 pixels come from buffer x 100 to 271, and 68 pixels from x 0 to 67.
	 */
	private void safeDrawBuffer(Graphics g) {
		// vị trí khung nhìn trong buffer vòng
		int x1 = offsetX% bufferW ;
		int y1 = offsetY % bufferH ;
		int x2 = (offsetX+viewW) % bufferW ;
		int y2 = (offsetY +viewH)% bufferH;
		int destX = 0;
		int destY = 0;

		// CASE 1: Khung nhìn nằm gọn trong Buffer (Chỉ cần 1 lần vẽ)
		if (x2 > x1 ) {
			if (y2 > y1 ) {
					drawBufferPart(g, x1, y1,viewW, viewH, 0, 0);
			} 
			// CASE 2: Tràn y màn hình (Chia 2 phần trên dưới)
			else {
				drawBufferPart(g, x1, y1, viewW,viewH - y2, destX ,destY);
				drawBufferPart(g, x1, 0, viewW, y2, destX, destY + viewH - y2);
			}

		} 

		 else {
			// CASE 3: Tràn x nhưng y ko (Chia 2 phần trái phải )
			if (y2 > y1 ) {
				drawBufferPart(g, x1, y1, viewW - x2, viewH, destX ,destY );
				drawBufferPart(g, 0, y1, x2, viewH, destX + viewW - x2, destY);
			}

			// CASE 4: Tràn cả x và y (Chia 4 phần)
			else {
				drawBufferPart(g, x1, y1, viewW - x2, viewH - y2, 0, 0);
				drawBufferPart(g, x1, 0, viewW - x2, y2, 0,0 + viewH - y2);
				drawBufferPart(g, 0, y1, x2, viewH - y2, viewW - x2,0);
				drawBufferPart(g, 0, 0, x2, y2, viewW - x2, 0 + viewH - y2);
			}
		}
	}

	/**
	 * Clips to the destination rectangle and places the whole buffer so that the source point
	 * lands on the destination point; only the clipped piece shows.
	 */
	private void drawBufferPart(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		g.setClip(dstX, dstY, w, h);
		g.drawImage(buffer, dstX - srcX, dstY - srcY, 0);
	}

	/**
	 * The visible tile range is offset/16 for the first column and row, extended by the view size
	 * in tiles plus one. For example, offsetX 100 and viewW 240 give left 6 and right 6+15+1 = 22.
	 */
	private void renderBufferedTiles(Graphics g, int offsetX, int offsetY) {
		// Calculate min-max row & col of world
		int left = ((offsetX) / 16);
		int right = (left + viewW / 16) + 1;
		int top = ((offsetY) / 16);
		int bottom = (top +(viewH / 16)) + 1;

		// First frame: render the whole visible area
		if (firstFrame) {
			firstFrame = false;
			renderTiles(bufferGraphics, left, top, right, bottom);
			cachedLeft = left;
			cachedTop = top;
			cachedRight = right;
			cachedBottom = bottom;
		}
		// If the first visible column changed
		if (cachedLeft != left) {
			int startCol;
			int endCol;
			if (cachedLeft < left) {
				startCol = cachedRight + 1;
				endCol = right;
			} else {
				startCol = left;
				endCol = cachedLeft - 1;
			}
			// Vẽ các cột mới lộ ra
			renderTiles(bufferGraphics, startCol, top, endCol, bottom);
			cachedLeft = left;
			cachedRight = right;
		}
		// If the first visible row changed
		if (cachedTop != top) {
			int startRow;
			int endRow;

			if (cachedTop < top) {
				// camera moved down
				startRow = cachedBottom + 1;
				endRow = bottom;
			} else {
				// camera moved up
				startRow = top;
				endRow = cachedTop - 1;
			}
			// Vẽ các hàng mới lộ ra
			renderTiles(bufferGraphics, left, startRow, right, endRow);
			cachedTop = top;
			cachedBottom = bottom;
		}
	}

	/**
	 * Clamps the range to the layout grid. For each cell it draws the ground tile from the layerA
	 * bits, or fills the cell black when that index is 0 or beyond tileCollision. Objects whose
	 * animation type is 40 are also baked in here, at the cell's wrapped buffer position.
	 */
	private void renderTiles(Graphics g, int left, int top, int right, int bottom) {
		if (top < 0)
			top = 0;
		if (bottom > this.game.layout.length - 1)
			bottom = this.game.layout.length - 1;
		if (left < 0)
			left = 0;
		if (right > this.game.layout[0].length - 1)
			right = this.game.layout[0].length - 1;
		int layerA, layerB;
		short[] clip = new short[] { 0, 0, (short) this.bufferW, (short) this.bufferH };
		// Rows wrap by tile: row y starts at y*16 modulo bufferH. For example, row 20 with bufferH
		// 272 lands at 320-272 = 48. Columns wrap the same way.
		int drawY = (top << 4) % bufferH;

		for (int y = top; y <= bottom; y++) {
			int drawX = ((left << 4)) % bufferW;
			for (int x = left; x <= right; ++x) {
				// Draw ground tile
				layerA = (this.game.layout[y][x] >> this.game.levelInfo[1]) & this.game.layerMasks[0];
				if (layerA <= 0 || (layerA << 1) > this.game.tileCollision.length) {
					// Không có ô đất hợp lệ: tô đen
					g.setClip(drawX, drawY, 16, 16);
					g.setColor(0);
					g.fillRect(drawX, drawY, 16, 16);
				
				} else
					this.game.data.drawPart(g, this.game.tileCollision[(layerA << 1) - 2], drawX + 8, drawY + 8,
							null, 0, this.bufferW, this.bufferH);

				layerB = (this.game.layout[y][x] >> this.game.levelInfo[2]) & this.game.layerMasks[1];
				// The animation type is bits 4 to 9 of spriteFlags. Type 40 objects go into the
				// ground buffer, and paintSprites skips them.
				if (layerB > 0 && (((this.game.data.spriteFlags[this.game.effectAnimIds[0][layerB - 1]] >> 4) & 63) == 40))
					this.game.data.drawAnimation(g, this.game.data.animations[this.game.effectAnimIds[0][layerB - 1]][0],
							drawX + 8 , drawY + 8 , 0, -1, clip);
				// Increase drawX in each loop
				drawX += 16;
				// wrap around the buffer width
				if (drawX >= this.bufferW)
					drawX -= this.bufferW;
			}
			// increase drawY in each loop
			drawY += 16;
			// wrap around the buffer height
			if (drawY >= this.bufferH)
				drawY -= this.bufferH;
		}
	}

	/**
	 * Draws everything above the ground in two passes over rows, with columns from right to left.
	 * Pass one draws object tiles, then the actors and skill effects whose cells have been
	 * reached. Both lists are walked with running indexes, so they must be ordered by row and then
	 * by column descending, matching the traversal. Pass two draws actors' hit effects in the same
	 * order, then the player on top in states 11 and 12, then a top-centre overlay animation.
	 */
	public final void paintSprites(Graphics g) {
		if (this.game.layout == null)
			return;
		int lastCol = game.viewRect[4] + 10;
		if (lastCol > this.game.layout[0].length - 1)
			lastCol = this.game.layout[0].length - 1;
		int firstRow = game.viewRect[3];

		// toPixel rewrites viewRect from the last column and the first row. The start cell's
		// screen position is then viewRect[0..1] plus the view offsets in viewRect[6..7].
		this.game.toPixel(lastCol, firstRow, this.game.viewRect);
		firstRow = this.game.viewRect[3];
		int centerX = this.game.viewRect[0] + this.game.viewRect[6];
		int centerY = this.game.viewRect[1] + this.game.viewRect[7];
		int endRow = this.game.viewRect[5] + 12;
		
		int firstCol =  this.game.viewRect[2] - 10;
		if (firstCol < 0)
			firstCol = 0;
		if (endRow > this.game.layout.length)
			endRow = this.game.layout.length;
		// Half the cell size from levelInfo[10] and levelInfo[11], used as the cell's extent in
		// the visibility test.
		int halfW = this.game.levelInfo[10]>>1;
		int halfH = this.game.levelInfo[11]>>1;
		int actorIndex = 0;
		int agentIndex = 0;
		int highlightIndex = 0;
		int col;
		int row;
		int startX;
		int startY;
		// Lượt 1: vật trên ô, nhân vật và hiệu ứng, vẽ từ sau ra trước
		for (int y = firstRow; y < endRow; ++y) {
			startX = centerX;
			startY = centerY;
			for (col = lastCol; col >= firstCol; --col) {
				boolean canSeeUnits = false;

				// A cell counts as visible if its box overlaps bounds widened by 240 left and
				// right and by 288 downward. Units on cells that aren't visible are still consumed
				// from the list, just not drawn.
				int xPad = 240;
				int yPad = 288;
				if ((startX + halfW) > this.game.bounds[0] - xPad && (startY + halfH) > this.game.bounds[1]
						&& (startX - halfW) < this.game.bounds[2] + xPad
						&& (startY - halfH) < this.game.bounds[3] + yPad) {
					canSeeUnits = true;
					int objectTile = (this.game.layout[y][col] >> this.game.levelInfo[2]) & this.game.layerMasks[1];

					// Object tiles are hidden during blackout and on even flash values. Type 40
					// objects are skipped because renderTiles already put them in the buffer.
					if (objectTile > 0 && !blackout && (flashTimer == 0 || (flashTimer % 2 == 1)) && 
							(((this.game.data.spriteFlags[this.game.effectAnimIds[0][objectTile - 1]] >> 4) & 63) != 40)){
						// Vẽ sprite
						this.game.data.drawAnimation(g, this.game.data.animations[this.game.effectAnimIds[0][objectTile - 1]][0],
								startX, startY, this.game.stats[0] / 2, -1, this.game.bounds);
					}
				}
				// Vẽ các nhân vật đứng tại ô này
				for (; actorIndex < this.game.actors.size(); ++actorIndex) {
					Unit u = (Unit) this.game.actors.elementAt(actorIndex);
					// The loop stops at the first actor beyond this cell: one in a later row, or
					// in the same row with a smaller column, since columns run right to left.
					if (u.state[1] > y || (u.state[1] == y) && (u.state[0] < col)) 
						break;

					if (canSeeUnits) {
						// The player is skipped while hidden and is the only unit that also gets
						// its buff aura here.
						if (u == this.game.player) {
							if (!this.game.player.hidden){
								 u.drawSprite(g, this.game.bounds);
								 u.drawOverlay(g, game.bounds);
								 
									u.drawAttackAnim(g);
								u.drawBuffAura(g);
							}
						} else {
							 u.drawSprite(g, this.game.bounds);
							 u.drawOverlay(g, game.bounds);
								u.drawAttackAnim(g);
						}
					}
				}
				
				for (; agentIndex < this.game.spawner.agents.size(); ++agentIndex) {
					
					SkillEffect se = (SkillEffect) this.game.spawner.agents.elementAt(agentIndex);
					// An effect with attrs[3] of -1 ends this cell's run of effects; it is
					// consumed without being drawn.
					if (se.attrs[3] == -1) {
						++agentIndex; 
						break;
					} else {
						// Effects at or before this cell in traversal order are drawn if visible
						// and consumed. The first later one stays for a later cell.
						if (se.attrs[1] <= y && (se.attrs[1] != y || se.attrs[0] >= col)) {
							if (canSeeUnits)
								se.draw(g, this.game.bounds);
							continue;
						}
					}
					break;
				}
				// Each step one column left shifts the screen position by -levelInfo[6] and
				// +levelInfo[7]. Each new row starts from the previous row's start moved by
				// levelInfo[9] and levelInfo[8].
				startX -= this.game.levelInfo[6];
				startY += this.game.levelInfo[7];
			}
			centerX += this.game.levelInfo[9];
			centerY += this.game.levelInfo[8];
		}
// ___________________________________BẮT ĐẦU VẼ LẦN 2_____________________________________________
		int i;
		int spriteType;
		centerX = this.game.viewRect[0] + this.game.viewRect[6];
		centerY = this.game.viewRect[1] + this.game.viewRect[7];
		for (row = firstRow; row < endRow; ++row) {
			startX = centerX;
			startY = centerY;
			for (col = lastCol; col >= firstCol; --col) {
				// Pass two uses a narrower margin than pass one: 144 sideways and 192 downward.
				int xPad = 144;
				int yPad = 192;
				boolean canSeeUnits = false;
				if ((startX + halfW) > this.game.bounds[0] - xPad && (startY + halfH) > this.game.bounds[1]
						&& (startX - halfW) < this.game.bounds[2] + xPad
						&& (startY - halfH) < this.game.bounds[3] + yPad)
					canSeeUnits = true;
			
				for (; highlightIndex < this.game.actors.size(); ++highlightIndex) {
					Unit u = (Unit) this.game.actors.elementAt(highlightIndex);
					if (u.state[1] > row || (u.state[1] == row) && (u.state[0] < col))
						break;
					if (canSeeUnits && (u != this.game.player || !this.game.player.hidden))
						u.drawHitEffects(g, this.game.bounds);
				}
				startX -= this.game.levelInfo[6];
				startY += this.game.levelInfo[7];
			}
			centerX += this.game.levelInfo[9];
			centerY += this.game.levelInfo[8];
		}

		// Ở trạng thái 11 hero luôn được vẽ đè lên trên, ở trạng thái 12 chỉ khi không ẩn
		if (this.game.player.state[10] == 11) {
			this.game.player.drawSprite(g, this.game.bounds);
			this.game.player.drawBuffAura(g);
		} else if (this.game.player.state[10] == 12 && !this.game.player.hidden) {
			this.game.player.drawSprite(g, this.game.bounds);
			this.game.player.drawBuffAura(g);
		}
		// The overlay uses the first set in effectAnimIds[1] with type 62, falling back to index
		// 0. Its frame is primaryAnim-1 when primaryAnim is set. Otherwise it is questFlagAux-1
		// for 1 and 2, and questFlagAux itself from 3 on, so questFlagAux 3 picks frame 3 and 2
		// picks frame 1.
		if (this.game.primaryAnim > 0 || this.game.questFlagAux > 0) {
			int animSet = 0;
			for (i = 0; i < this.game.effectAnimIds[1].length; ++i) {
				spriteType = (this.game.data.spriteFlags[this.game.effectAnimIds[1][i]] >> 4) & 63;
				if (spriteType == 62) {  
					animSet = i;
					break;
				}
			}
			int frameAnim = 0 ;
			if (this.game.primaryAnim > 0) 
				frameAnim = this.game.primaryAnim - 1;
			else if (this.game.questFlagAux < 3)
				frameAnim = this.game.questFlagAux - 1;
			else
				frameAnim = this.game.questFlagAux;
			
			this.game.data.drawAnimation(g, this.game.data.animations[this.game.effectAnimIds[1][animSet]][frameAnim],
					DataUtil.screenWidth / 2, 80, this.game.stats[0], -1, this.game.bounds);
		}
	}
	
	/**
	 * While shakeTimer is positive, it counts down one per call and translates g by
	 * (random(3)-1)*3 on each axis whose flag bit is clear. For example, random 2 gives 3 and
	 * random 0 gives -3. On the call where the timer reaches 0 the offset becomes 0. translate
	 * adds to g's existing translation.
	 */
	protected final void applyShake(Graphics g){
		if (this.shakeTimer <= 0){
			this.shakeFlags = 0;
			return;
		}

		if (this.shakeTimer > 0)
			--this.shakeTimer;
		if ((this.shakeFlags & 1) == 0)
			this.shakeX = (byte) ((this.game.random(3) - 1) * 3);
		if ((this.shakeFlags & 2) == 0)
			this.shakeY = (byte) ((this.game.random(3) - 1) * 3);
		if (this.shakeTimer <= 0) {
			this.shakeX = 0;
			this.shakeY = 0;
		}
		g.translate(this.shakeX, this.shakeY);
		
	}

	/**
	 * Returns true only when it painted, which happens when flashTimer is positive and even.
	 */
	final boolean paintFlash(Graphics g){
			if (this.flashTimer <= 0)return false;
			else {
				if (this.flashTimer % 2 == 0) {
					g.setColor(16777215);
					g.fillRect(0, 0, this.viewW, this.viewH);
					return true;
				}
	// chỉ các khung chẵn mới tô trắng
				return false;
	}}
	
	/**
	 * Returns whether it filled the view black.
	 */
	final boolean paintBlackout(Graphics g){
		if (this.blackout){
			g.setColor(0);
			g.fillRect(0, 0, this.viewW, this.viewH);
			return true;
		}
		return false;
	}

	/**
	 * The bars grow 4 pixels per call up to 40 while fadingIn, then shrink 4 per call to 0.
	 * Starting from 0, ten calls reach 40. The bottom bar starts at screenHeight minus fadeHeight.
	 */
	final void paintFade(Graphics g){
		if (this.fadingIn) {
			if (this.fadeHeight < 40){
				fadeHeight +=4;
			}
			g.setColor(0);
			g.fillRect(0, 0, this.viewW, this.fadeHeight);
			g.fillRect(0, DataUtil.screenHeight - this.fadeHeight, this.viewW, DataUtil.screenHeight);
		} else if (this.fadeHeight > 0) {
			fadeHeight-=4;
			g.setColor(0);
			g.fillRect(0, 0, this.viewW, this.fadeHeight);
			g.fillRect(0, DataUtil.screenHeight - this.fadeHeight, this.viewW, DataUtil.screenHeight);
		}
	}
	
}
