package unnamed;

import javax.microedition.midlet.MIDlet;

/** Stand-in for the SMS billing SDK's fee table: no fees are configured, every price is 0. */
public final class FeeTable {
	public static int ix;
	public static int[] prices = new int[9];
	public static String[] v = { " ", " ", " ", " ", " ", " ", " ", " ", " " };
	public static String[] vv = v;

	public static void mread(MIDlet midlet) {
	}
}
