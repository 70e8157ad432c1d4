package app.maze;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
	private GameCore game;
	private int cameraIndex = -1;
	private static int drawX = 0, drawY = 0;
	private static int offsetX = 0;
	private static int offsetY = 0;

	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private int bufferW = 0;
	private int bufferH = 0;

	private short viewW = 0;
	private short viewH = 0;
	private static int cachedLeft, cachedRight;
	private static int cachedTop, cachedBottom;

	private static boolean firstFrame =true; 
	private static int idleCount = 0; 
	
// Hiệu ứng rung và chớp sáng
	protected short shakeTimer;
	protected byte shakeFlags;
	protected byte shakeX, shakeY;	
	protected byte flashTimer;

// Màn hình đen
	protected boolean blackout;
	protected boolean resetPending=false;

// Dải đen trên và dưới màn hình
	protected boolean fadingIn;
	protected short fadeHeight;

	public MapRenderer(GameCore g) {
		game = g;
		viewW = (short) game.screenW;
		viewH = (short) (game.viewRect[3] );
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

	public final void moveTowardTarget(Unit target) {
		int oldX = game.curX;
		int oldY = game.curY;
		int step =0,is =0;
		
		step = target.state[22] << 1;
		is = (step) / 2;
		// di chuyển màn hình dần về vị trí của target
		if ((target.stats[0]) > game.curX) {
			if (target.stats[0] - game.curX > 8)
				game.curX += step;
			else if (is > target.stats[0] - game.curX)
				game.curX += target.stats[0] - game.curX;
			else
				game.curX += is;
		} else if (target.stats[0] < game.curX) {
			if (target.stats[0] - game.curX < -8)
				game.curX -= step;
			else if (is > game.curX - target.stats[0])
				game.curX -= game.curX - target.stats[0];
			else
				game.curX -= is;
		}
		if (target.stats[1] > game.curY) {
			if (target.stats[1] - game.curY > 8)
				game.curY += step;
			else if (is > target.stats[1] - game.curY) {
				game.curY += target.stats[1] - game.curY;
			}
			else{
				game.curY += is;
			}
		} else if (target.stats[1] < game.curY) {
			if (target.stats[1] - game.curY < -8)
				game.curY -= step;
			else if (is > game.curY - target.stats[1]) {
				game.curY -= game.curY - target.stats[1];
			}
			else {
				game.curY -= is;
			}
		}
		if (target.stats[1] != oldY || target.stats[0] != oldX) {
			game.setPosition(game.curX, game.curY, false, false);
			game.dirtyFlags |= 2;
		}
		
	}
	//Vẽ sàn đất màn hình
	public final synchronized void render(Graphics g) {
		offsetX = -game.camera[6];
		offsetY = -game.camera[7];
		// create buffer when first
		if (buffer == null) {
			bufferW = ((viewW / 16 + 2) << 4);
			bufferH = ((viewH / 16 + 2) << 4);
			// tạo buffer mới
			buffer = Image.createImage(bufferW, bufferH);
			bufferGraphics = buffer.getGraphics();
		}
		if (firstFrame) {
			int mappedFrame = this.game.getFrameIndex(2, 0, false);
			if (this.cameraIndex != mappedFrame) {
				this.cameraIndex = mappedFrame;
				offsetX = -game.camera[6];
				offsetY =-game.camera[7];

			}
			drawX = offsetX;
			drawY = offsetY;
		}
		if (drawX != offsetX || drawY != offsetY ) {
			drawX = offsetX;
			drawY = offsetY;
		}
		renderBufferedTiles(g, offsetX, offsetY);
		safeDrawBuffer(g);
		g.setClip(0, 0, viewW, viewH);
		return;
	}
	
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

	private void drawBufferPart(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		g.setClip(dstX, dstY, w, h);
		g.drawImage(buffer, dstX - srcX, dstY - srcY, 0);
	}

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
			int startRow;
			int endRow;
			if (cachedLeft < left) {
				startRow = cachedRight + 1;
				endRow = right;
			} else {
				startRow = left;
				endRow = cachedLeft - 1;
			}
			// Vẽ các cột mới lộ ra
			renderTiles(bufferGraphics, startRow, top, endRow, bottom);
			cachedLeft = left;
			cachedRight = right;
		}
		// If the first visible row changed
		if (cachedTop != top) {
			int startCol;
			int endCol;

			if (cachedTop < top) {
				// camera moved down
				startCol = cachedBottom + 1;
				endCol = bottom;
			} else {
				// camera moved up
				startCol = top;
				endCol = cachedTop - 1;
			}
			// Vẽ các hàng mới lộ ra
			renderTiles(bufferGraphics, left, startCol, right, endCol);
			cachedTop = top;
			cachedBottom = bottom;
		}
	}

	private void renderTiles(Graphics g, int left, int top, int right, int bottom) {
		if (top < 0)
			top = 0;
		if (bottom > this.game.map.length - 1)
			bottom = this.game.map.length - 1;
		if (left < 0)
			left = 0;
		if (right > this.game.map[0].length - 1)
			right = this.game.map[0].length - 1;
		int layerA, layerB;
		short[] clip = new short[] { 0, 0, (short) this.bufferW, (short) this.bufferH };
		int drawY = (top << 4) % bufferH;

		for (int y = top; y <= bottom; y++) {
			int drawX = ((left << 4)) % bufferW;
			for (int x = left; x <= right; ++x) {
				// Draw ground tile
				layerA = (this.game.map[y][x] >> this.game.layout[1]) & this.game.masks[0];
				if (layerA <= 0 || (layerA << 1) > this.game.groundFrames.length) {
					// Không có ô đất hợp lệ: tô đen
					g.setClip(drawX, drawY, 16, 16);
					g.setColor(0);
					g.fillRect(drawX, drawY, 16, 16);
				
				} else
					this.game.data.drawTile(g, this.game.groundFrames[(layerA << 1) - 2], drawX + 8, drawY + 8,
							null, 0, this.bufferW, this.bufferH);

				layerB = (this.game.map[y][x] >> this.game.layout[2]) & this.game.masks[1];
				if (layerB > 0 && (((this.game.data.attributes[this.game.tileIds[0][layerB - 1]] >> 4) & 63) == 40))
					this.game.data.drawSprite(g, this.game.data.sprites[this.game.tileIds[0][layerB - 1]][0],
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

	public final void paintSprites(Graphics g) {
		if (this.game.map == null)
			return;
		int ex = game.camera[4] + 10;
		if (ex > this.game.map[0].length - 1)
			ex = this.game.map[0].length - 1;
		int cameraDepth = game.camera[3];

		this.game.updateCamera(ex, cameraDepth, this.game.camera);
		cameraDepth = this.game.camera[3];
		int centerX = this.game.camera[0] + this.game.camera[6];
		int centerY = this.game.camera[1] + this.game.camera[7];
		int row = this.game.camera[5] + 12;
		
		int limit =  this.game.camera[2] - 10;
		if (limit < 0)
			limit = 0;
		if (row > this.game.map.length)
			row = this.game.map.length;
		int halfW = this.game.layout[10]>>1;
		int halfH = this.game.layout[11]>>1;
		int spriteStart = 0;
		int endTile = 0;
		int textIndex = 0;
		int startRow;
		int tileHint;
		int startX;
		int startY;
		// Lượt 1: vật trên ô, nhân vật và hiệu ứng, vẽ từ sau ra trước
		for (int y = cameraDepth; y < row; ++y) {
			startX = centerX;
			startY = centerY;
			for (startRow = ex; startRow >= limit; --startRow) {
				boolean canSeeUnits = false;

				int xPad = 240;
				int yPad = 288;
				if ((startX + halfW) > this.game.viewRect[0] - xPad && (startY + halfH) > this.game.viewRect[1]
						&& (startX - halfW) < this.game.viewRect[2] + xPad
						&& (startY - halfH) < this.game.viewRect[3] + yPad) {
					canSeeUnits = true;
					int tileSeil = (this.game.map[y][startRow] >> this.game.layout[2]) & this.game.masks[1];

					if (tileSeil > 0 && !blackout && (flashTimer == 0 || (flashTimer % 2 == 1)) && 
							(((this.game.data.attributes[this.game.tileIds[0][tileSeil - 1]] >> 4) & 63) != 40)){
						// Vẽ sprite
						this.game.data.drawSprite(g, this.game.data.sprites[this.game.tileIds[0][tileSeil - 1]][0],
								startX, startY, this.game.spriteSizeEachType[0] / 2, -1, this.game.viewRect);
					}
				}
				// Vẽ các nhân vật đứng tại ô này
				for (; spriteStart < this.game.units.size(); ++spriteStart) {
					Unit u = (Unit) this.game.units.elementAt(spriteStart);
					if (u.state[1] > y || (u.state[1] == y) && (u.state[0] < startRow)) 
						break;

					if (canSeeUnits) {
						if (u == this.game.hero) {
							if (!this.game.hero.hide){
								 u.drawSprite(g, this.game.viewRect);
								 u.drawOverlay(g, game.viewRect);
								 
									u.drawAttackAnim(g);
								u.drawHighlight(g);
							}
						} else {
							 u.drawSprite(g, this.game.viewRect);
							 u.drawOverlay(g, game.viewRect);
								u.drawAttackAnim(g);
						}
					}
				}
				
				for (; endTile < this.game.effects.list.size(); ++endTile) {
					
					SkillEffect se = (SkillEffect) this.game.effects.list.elementAt(endTile);
					if (se.attrs[3] == -1) {
						++endTile; 
						break;
					} else {
						if (se.attrs[1] <= y && (se.attrs[1] != y || se.attrs[0] >= startRow)) {
							if (canSeeUnits)
								se.draw(g, this.game.viewRect);
							continue;
						}
					}
					break;
				}
				startX -= this.game.layout[6];
				startY += this.game.layout[7];
			}
			centerX += this.game.layout[9];
			centerY += this.game.layout[8];
		}
// ___________________________________BẮT ĐẦU VẼ LẦN 2_____________________________________________
		int i;
		int setid;
		centerX = this.game.camera[0] + this.game.camera[6];
		centerY = this.game.camera[1] + this.game.camera[7];
		for (tileHint = cameraDepth; tileHint < row; ++tileHint) {
			startX = centerX;
			startY = centerY;
			for (startRow = ex; startRow >= limit; --startRow) {
				int xPad = 144;
				int yPad = 192;
				boolean canSeeUnits = false;
				if ((startX + halfW) > this.game.viewRect[0] - xPad && (startY + halfH) > this.game.viewRect[1]
						&& (startX - halfW) < this.game.viewRect[2] + xPad
						&& (startY - halfH) < this.game.viewRect[3] + yPad)
					canSeeUnits = true;
			
				for (; textIndex < this.game.units.size(); ++textIndex) {
					Unit u = (Unit) this.game.units.elementAt(textIndex);
					if (u.state[1] > tileHint || (u.state[1] == tileHint) && (u.state[0] < startRow))
						break;
					if (canSeeUnits && (u != this.game.hero || !this.game.hero.hide))
						u.drawDamageTexts(g, this.game.viewRect);
				}
				startX -= this.game.layout[6];
				startY += this.game.layout[7];
			}
			centerX += this.game.layout[9];
			centerY += this.game.layout[8];
		}

		// Ở trạng thái 11 hero luôn được vẽ đè lên trên, ở trạng thái 12 chỉ khi không ẩn
		if (this.game.hero.state[10] == 11) {
			this.game.hero.drawSprite(g, this.game.viewRect);
			this.game.hero.drawHighlight(g);
		} else if (this.game.hero.state[10] == 12 && !this.game.hero.hide) {
			this.game.hero.drawSprite(g, this.game.viewRect);
			this.game.hero.drawHighlight(g);
		}
		if (this.game.primaryAnim > 0 || this.game.secondaryAnim > 0) {
			int animSet = 0;
			for (i = 0; i < this.game.tileIds[1].length; ++i) {
				setid = (this.game.data.attributes[this.game.tileIds[1][i]] >> 4) & 63;
				if (setid == 62) {  
					animSet = i;
					break;
				}
			}
			int frameAnim = 0 ;
			if (this.game.primaryAnim > 0) 
				frameAnim = this.game.primaryAnim - 1;
			else if (this.game.secondaryAnim < 3)
				frameAnim = this.game.secondaryAnim - 1;
			else
				frameAnim = this.game.secondaryAnim;
			
			this.game.data.drawSprite(g, this.game.data.sprites[this.game.tileIds[1][animSet]][frameAnim],
					this.game.screenW / 2, 80, this.game.spriteSizeEachType[0], -1, this.game.viewRect);
		}
	}
	
	protected final void applyShake(Graphics g){
		if (this.shakeTimer <= 0){
			this.shakeFlags = 0;
			return;
		}

		if (this.shakeTimer > 0)
			--this.shakeTimer;
		if ((this.shakeFlags & 1) == 0)
			this.shakeX = (byte) ((this.game.randomInt(3) - 1) * 3);
		if ((this.shakeFlags & 2) == 0)
			this.shakeY = (byte) ((this.game.randomInt(3) - 1) * 3);
		if (this.shakeTimer <= 0) {
			this.shakeX = 0;
			this.shakeY = 0;
		}
		g.translate(this.shakeX, this.shakeY);
		
	}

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
	
	final boolean paintBlackout(Graphics g){
		if (this.blackout){
			g.setColor(0);
			g.fillRect(0, 0, this.viewW, this.viewH);
			return true;
		}
		return false;
	}

	final void paintFade(Graphics g){
		if (this.fadingIn) {
			if (this.fadeHeight < 40){
				fadeHeight +=4;
			}
			g.setColor(0);
			g.fillRect(0, 0, this.viewW, this.fadeHeight);
			g.fillRect(0, this.game.screenH - this.fadeHeight, this.viewW, this.game.screenH);
		} else if (this.fadeHeight > 0) {
			fadeHeight-=4;
			g.setColor(0);
			g.fillRect(0, 0, this.viewW, this.fadeHeight);
			g.fillRect(0, this.game.screenH - this.fadeHeight, this.viewW, this.game.screenH);
		}
	}
	
}
