package unnamed;

import javax.microedition.lcdui.Image;

/** Stand-in for the portal SDK's splash resources: one blank 1x1 image shown for one frame. */
public final class AppResources {
	public static Image[] splashImages = { Image.createImage(1, 1) };
	public static int[] splashColors = { 0 };
	public static int splashIndex, splashDuration = 1;
	public static String linkUrl = "";
}
