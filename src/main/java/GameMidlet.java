import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	public GameMidlet() {
		GameCanvas.midlet = this;
	}

	public final void startApp() {
		// Called from the JVM
		if (GameCanvas.canvas != null) {
			// canvas instance already exist
			Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
			GameCanvas.canvas.showNotify();
			GameCanvas.resumeGame();
			
		} else {
			// canvas instance is null - starting game for the first time
			GameCanvas.canvas = new GameCanvas(Display.getDisplay(GameCanvas.midlet));
			Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
			GameCanvas.thread = new Thread(GameCanvas.canvas);
			GameCanvas.thread.start();
		}
	}

	public final void pauseApp() {
		// Called from the JVM
		if (GameCanvas.canvas != null) {
			GameCanvas.canvas.hideNotify();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (GameCanvas.canvas != null) {
			GameCanvas.stopGame();
		}
	}

	public static void exitApp() {
		// Run the destroyApp cleanup above, then notify the JVM
		// that the MIDlet has been destroyed.
		try {
			GameCanvas.midlet.destroyApp(true);
			GameCanvas.midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public static void openLink() {
		// open the configured URL
		try {
			if (GameCanvas.linkEnabled) {
				GameCanvas.pendingState = 12;
				GameCanvas.midlet.platformRequest(GameCanvas.url);
			}
		} catch (Exception e) {
		}
	}
}
