package com.nokia.mid.ui;

/** Stand-in for the phone maker's graphics extension: only the polygon fill the intro uses. */
public interface DirectGraphics {
	void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb);
}
