/*
 * MIDlet entry point that creates the shared DataUtil canvas, loads Urls and shows the canvas. It
 * forwards startApp to showNotify only when DataUtil.state is 102, and pauseApp to hideNotify only
 * when it isn't.
 */
package app.maze;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Urls;

public class MainMIDlet extends MIDlet {
	public MainMIDlet() {		
		if(canvas==null) canvas=new DataUtil();
		instance = this;
		
		Urls.load();
		if(Urls.url.length()==0) hasSave = false;
		else hasSave = true;
		hasSave = false;
		
		canvas.progressDone = true;
        Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp(){
		if(canvas!= null && DataUtil.state==102)
			canvas.showNotify();
	}

	public void pauseApp(){
		if(canvas!=null && DataUtil.state!=102)
			canvas.hideNotify();
	}
	
	public void destroyApp(boolean unConditional) {}
	
	
	public static MainMIDlet instance;
	public static DataUtil canvas;

	public static boolean hasSave;
	/**
	 * instance is nulled after notifyDestroyed, so a second call would fail; exit is meant to run
	 * once.
	 */
	public static void exit(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
