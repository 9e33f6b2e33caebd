/*
 * MIDlet entry point that keeps itself and the game canvas in static GameData fields. The first
 * start builds the canvas, shows it and runs it on a new thread. Later starts reshow and resume
 * that same canvas. Pause hides it, and destroy releases it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet {
	
	public M() {
		// Must be set before startApp, which gets the Display through GameData.midlet.
		GameData.midlet = this;
	}
	
	public final void startApp() {
		if(GameData.gameCanvas == null) {
			GameData.gameCanvas = new GameData(Display.getDisplay(GameData.midlet));
			Display.getDisplay(GameData.midlet).setCurrent(GameData.gameCanvas);
			GameData.gameThread = new Thread(GameData.gameCanvas);
			GameData.gameThread.start();
		} else {
			Display.getDisplay(GameData.midlet).setCurrent(GameData.gameCanvas);
			GameData.gameCanvas.showNotify();
			GameData.resume();
		}
	}
	
	public final void pauseApp() {
		if(GameData.gameCanvas != null) {
			GameData.gameCanvas.hideNotify();
		}
	}
	
	public final void destroyApp(boolean shouldPause) {
		if(GameData.gameCanvas != null) {
			GameData.release();
		}
	}

	public static void quit() {
		try {
			GameData.midlet.destroyApp(true);
			GameData.midlet.notifyDestroyed();
			return;
		} catch(Exception ex) {}
	}
}
