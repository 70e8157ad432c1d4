/*
 * One particle of a screen-wide effect. The same type must be passed to the constructor, update
 * and paint, because each switches on it. Types 1 to 3 fall every second update at a random speed
 * and, once past the bottom, restart above the top with fresh random values; paint draws them as
 * dots (type 1) or short slanted lines (types 2 and 3). Type 4 drifts one pixel left per update
 * and restarts to the right. Types 4 and 5 draw frame 0 of the first animation of type 31 or 30 in
 * effectAnimIds[1], type 5 anchored at the screen's top-right corner.
 */
package app.maze;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
	private GameCore owner;
	private int size,y,spd,sway,offsetX;
	private boolean dropping = true;
	private int screenW = DataUtil.screenWidth;
	private int screenH =DataUtil.screenHeight;
	
	private int period = 0;
	private int counter = 0;
	private int baseX = 0;
	private int baseY = 0;
	
	private static Random random = new Random();
	
	public ParticleEffect(int x,int y,GameCore game,int type){
		this.owner = game;
		switch (type){
		case 1:
		case 2:
		case 3:
			this.period = 2;
			this.size = 16;
			this.offsetX=randomInt(screenW<<1);
			
			// Speed falls between size/2 and size, so 8 to 16 for size 16.
			this.spd = randomInt(size/2)+size/2;
			// giá trị ngẫu nhiên đầu tiên bị bỏ qua
			randomInt(size);
			// For size 16, sway starts between 26 and 42.
			sway = randomInt(size) + size + 10;
			// The starting y lies between -screenH/2 and screenH, so particles begin spread over
			// and above the screen; screenH 320 gives -160 to 320.
			this.y= -randomInt((screenH+(screenH/2)))+screenH;
			this.dropping=false;
			break;
		case 4:
			this.offsetX=randomInt(480);
			this.y=randomInt(480);
			break;
		case 5:
			break;
}
		
	}
	
	/**
	 * Returns 0 to max inclusive: the remainder of nextInt by max+1 ranges from -max to max, and
	 * abs folds negative values. For max 3, a remainder of -2 becomes 2.
	 */
	private static int randomInt(int max){
		return Math.abs(random.nextInt()%(max+1));
	}
	
	public final void update(int type){
		switch (type){
		// hạt rơi
		case 1:
		case 2:
		case 3:
			this.counter++;
			// Movement happens only once every period calls: with period 2, counter 1 returns
			// early and counter 2 resets and moves.
			if(this.counter!=this.period)
				return;
			this.counter = 0;
			this.y+=spd;
			// Past screenH-3, the particle restarts up to half a screen above the top with new
			// speed and sway.
			if(this.y>screenH-3)
			{
				this.offsetX=randomInt(screenW<<1);
				this.y=-randomInt((this.screenH/2));
				this.spd = randomInt(this.size/2)+ (this.size/2);
				randomInt(this.size);
				this.sway = randomInt(this.size) + size + 10;
				
				if(randomInt(1)==0)
					this.dropping=false;
				else
					this.dropping = true;
				this.dropping=false;
			}
			// sway is part of the drawn x, so a particle that isn't dropping moves 8 pixels left
			// per step.
			if (this.dropping)this.sway++;
			else this.sway-=8;
			return;
		case 4: // trôi sang trái, ra khỏi màn hình thì đặt lại vị trí
			this.offsetX--;
			// Once 195 pixels past the left edge, the particle restarts at x =
			// viewRect[10]*tileSize[0] plus 0 to 100, at a random y up to
			// viewRect[11]*tileSize[1].
			if(this.offsetX<-195)
			{
				this.offsetX=owner.viewRect[10]*owner.tileSize[0]+randomInt(100);
				this.y=randomInt((owner.viewRect[11]*owner.tileSize[1]));

			}
			break;
		}
	}
	
	public final void paint(Graphics g,int type){
		g.setClip(0,0,screenW,screenH);
		switch (type){
		case 1:
					g.setColor(16777215);
					// Particles faster than size/2 are drawn 2x2; the slowest are drawn 1x1.
					if (this.spd>(this.size/2)){
						g.fillRect(baseX+this.offsetX + this.sway, baseY+ this.y, 2, 2);
					}else{
						g.fillRect(baseX+this.offsetX + this.sway, baseY+ this.y, 1, 1);
					}
					return;
		case 2:
					g.setColor(12171701);
					g.drawLine(baseX+this.offsetX + this.sway, baseY+ this.y, baseX+this.offsetX + this.sway-4, baseY+ this.y+8);
					return;
		case 3:
					g.setColor(8096108);
					g.drawLine(baseX+this.offsetX + this.sway, baseY+ this.y, baseX+this.offsetX + this.sway-4, baseY+ this.y+8);
					return;
		case 4: 
			int driftIndex=0;
			for (int i = 0; i < owner.effectAnimIds[1].length; ++i) {
				int id = owner.effectAnimIds[1][i];
				int setId = (owner.data.spriteFlags[id] >> 4 ) & 63;
				if(setId ==31)
				{
					driftIndex =i;
					break;
				}
			}
			owner.data.drawAnimation(g, owner.data.animations[ owner.effectAnimIds[ 1][driftIndex] ][0], offsetX +owner.viewRect[6] , y + owner.viewRect[7], owner.stats[0], -1,owner.bounds);
			break;
		case 5:
			int cornerIndex =0;
			for (int i = 0; i < owner.effectAnimIds[1].length; ++i) {
				int id = owner.effectAnimIds[1][i];
				int setId = (owner.data.spriteFlags[id] >> 4 ) & 63;
				if(setId ==30)
				{
					cornerIndex =i;
					break;
				}
			}
			owner.data.drawAnimation(g, owner.data.animations[owner.effectAnimIds[1][cornerIndex]][0],DataUtil.screenWidth,0, owner.stats[0], -1,owner.bounds);
			return;

		}
	}
}
