package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Stand-in for the phone maker's graphics extension: fills polygons as triangle fans, without alpha. */
public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
				g.setColor(argb & 0xFFFFFF);
				for (int i = 2; i < n; i++)
					g.fillTriangle(xs[xOff] , ys[yOff], xs[xOff + i - 1], ys[yOff + i - 1], xs[xOff + i], ys[yOff + i]);
			}
		};
	}
}
