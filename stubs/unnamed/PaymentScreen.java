package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's payment screen. There is no billing here: every purchase is
 * answered unpaid at once, and the screen hands the display back to the one it came from.
 */
public class PaymentScreen extends Canvas {
	private final MIDlet midlet;
	private final Displayable back;

	public PaymentScreen(MIDlet midlet, Displayable back, String a, String b, String c, String d, int amount, String title, String desc, String contact) {
		this.midlet = midlet;
		this.back = back;
	}

	public void setCallback(Callback callback) {
		callback.onResult(false);
	}

	protected void showNotify() {
		Display.getDisplay(midlet).setCurrent(back);
	}

	protected void paint(Graphics g) {
	}
}
