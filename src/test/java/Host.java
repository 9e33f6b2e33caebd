import javax.microedition.lcdui.Canvas;

/** Starts AppMidlet once in the MicroEmulator host, headless, and drives it through its keys. */
final class Host {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "352", "416", "AppMidlet", "--propertiesjad", "game.jad"});
                }
            });
            host.setDaemon(true);
            host.start();
        }
        waitFor("the host's device", new Condition() {
            public boolean holds() {
                return org.microemu.device.DeviceFactory.getDevice() != null;
            }
        });
        waitFor("the title menu", new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 1 && GameCanvas.selectionShown;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 20000);
    }

    static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a device key, then lets the loop run a few frames. */
    static void press(int keyCode) throws Exception {
        GameCanvas.canvas.keyPressed(keyCode);
        GameCanvas.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses and releases a device key with no wait: taps in a row reach the same frame. */
    static void tap(int keyCode) {
        GameCanvas.canvas.keyPressed(keyCode);
        GameCanvas.canvas.keyReleased(keyCode);
    }

    /** Walks by holding a key (if ms is not 0), then FIRE on the door the marker shows; waits for the room. */
    static void toRoom(int walkKey, long ms, final int room) throws Exception {
        if (ms != 0) {
            hold(walkKey, ms);
        }
        press(Canvas.KEY_NUM5);
        waitFor("room " + room, new Condition() {
            public boolean holds() {
                return GameCanvas.currentTurn == room && GameCanvas.player.state == 0;
            }
        });
    }

    /** Walks by holding a key, then FIRE on what the marker shows; waits for the mini-game. */
    static void useObject(int walkKey, long ms, final int state) throws Exception {
        hold(walkKey, ms);
        press(Canvas.KEY_NUM5);
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        });
    }

    static void hold(int keyCode, long ms) throws Exception {
        GameCanvas.canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        GameCanvas.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Steps the title to entry n, waiting for each entry to show. */
    static void toEntry(int n) throws Exception {
        for (int k = 0; GameCanvas.selection != n; k++) {
            if (k == 5) {
                throw new AssertionError("the title does not step to entry " + n);
            }
            press(Canvas.KEY_NUM6);
            waitFor("the entry shown", new Condition() {
                public boolean holds() {
                    return GameCanvas.selectionShown;
                }
            });
        }
    }

    /** From the title, opens the entry's choices and waits until the first n are shown. */
    static void openChoices(int entry, final int n) throws Exception {
        toEntry(entry);
        press(Canvas.KEY_NUM5);
        waitFor("the choices", new Condition() {
            public boolean holds() {
                return GameCanvas.menuPhase == 2 && GameCanvas.revealCount >= n;
            }
        });
    }

    /** From the title, starts a new game in slot 1 and waits for play after the intro. */
    static void newGame() throws Exception {
        openChoices(0, 1);
        press(Canvas.KEY_NUM5);
        waitFor("play after the intro", new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 6;
            }
        });
    }
}
