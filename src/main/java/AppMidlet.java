/*
 * Ties the MIDlet lifecycle to static state in GameCanvas. The constructor publishes the instance,
 * the first startApp builds the canvas and starts its game thread, and later starts only resume
 * it. pauseApp hides the canvas, destroyApp stops the game, and numeric commands route to exit,
 * sound, menu or a link.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class  AppMidlet extends MIDlet
{
  public AppMidlet() {
		GameCanvas.midlet = this;
	}

  public final void startApp() {
    // A null canvas marks the first start; any later start takes the resume branch.
    if (GameCanvas.canvas == null) {
       GameCanvas.canvas = new GameCanvas(Display.getDisplay(GameCanvas.midlet));
       Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
       GameCanvas.gameThread = new Thread(GameCanvas.canvas);
       GameCanvas.gameThread.start();
    } else {
      Display.getDisplay(GameCanvas.midlet).setCurrent(GameCanvas.canvas);
      // On resume, showNotify is called directly before the game resumes.
      GameCanvas.canvas.showNotify();
      GameCanvas.resumeGame();
    }
  }

  public final void pauseApp()
  {
    if (GameCanvas.canvas != null) {
      GameCanvas.canvas.hideNotify();
    }
  }

  public final void destroyApp(boolean unconditional)
  {
    if (GameCanvas.canvas != null) {
      GameCanvas.stopGame();
    }
  }

  public static void exitApp()
  {
    try {
      // Exceptions from shutdown are swallowed.
      GameCanvas.midlet.destroyApp(true);
      GameCanvas.midlet.notifyDestroyed();
    } catch (Exception e) {
    }
  }

  // 0 = exit, 1 = sound on, 2 = sound off, 3 = menu, 4 = open link
  public static void handleCommand(int cmd) {
    // Codes outside 0–4 are ignored.
    switch (cmd) {
      case 0:
        exitApp();
        return;
      case 1:
        GameCanvas.setSoundEnabled(true);
        return;
      case 2:
        GameCanvas.setSoundEnabled(false);
        return;
      case 3:
        GameCanvas.showMenu();
        return;
      case 4:
        openLink(); return;
    }
  }

  public static void openLink()
  {
    try {
      GameCanvas.midlet.
        platformRequest(GameCanvas.linkUrl);
    } catch (Exception e) { }
    // Exits even when platformRequest throws.
    exitApp();

  }

}
