/*
 * Runs the game loop on its own thread and passes MIDP canvas callbacks to the game. Key codes are
 * turned into action numbers before reaching GameMenuScreen or GameCore, pointer events go to
 * GameMenuScreen, and hide and show notifications pause and resume the game. Each loop pass ticks
 * the game, draws through renderFrame when repaintRequested is set, then sleeps to pace frames.
 * renderFrame and paint share the painting flag: paint draws only while it is set, and renderFrame
 * waits for paint to clear it. The loop ends once requestExit sets state to 1, and the MIDlet is
 * then destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance = null;
    private static volatile int state;    // 0=GAME_RUNNING, 1=GAME_EXIT
    private static Thread thread;
    public static int width
            , height;
    private volatile boolean visible;  // canvas is shown
    private volatile boolean hidden;   // set by hideNotify, cleared by the game loop once it has paused
    static boolean repaintRequested = true;
    private static GameMenuScreen game;
    private long lastFrameTime;
    private static volatile boolean painting;

    public GameCanvas() {
        instance = this;
    }

    /**
     * Sets state to running before the thread starts, so run's loop begins even after an earlier
     * requestExit.
     */
    public final void startThread() {
        state = 0;
        (thread = new Thread(this)).start();
    }

    /**
     * The loop reads state once per pass, so the exit takes effect only after the current tick and
     * sleep.
     */
    public static void requestExit() {
        state = 1;
        Task.stopAll();
    }

    public final void showNotify() {
        visible = true;
    }

    /**
     * Sounds stop at once; the game itself is paused later by the loop when it sees hidden.
     */
    public final void hideNotify() {
        hidden = true;
        visible = false;

        SoundPlayer2.stopAll();
    }

    /**
     * Any exception leaves the loop and the MIDlet is destroyed, just as on a normal exit.
     */
    public final void run() {
        try {
            if (PlatformMIDlet.display.getCurrent() != this) {
                PlatformMIDlet.display.setCurrent(this);
            }

            width = getWidth();
            height = getHeight();

            PlatformUtil.initFonts();
            game = new GameMenuScreen();

            while (state != 1) {
                // Pauses the game, then waits in 100 ms steps until the canvas is shown again; the
                // outer while repeats the wait if hideNotify set hidden again during it.
                if (hidden) {
                    game.pauseGame();
                    while (hidden) {
                        hidden = false;
                        do
                            PlatformUtil.sleepMillis(100);
                        while (!visible);
                    }
                    game.resumeGame();
                    PlatformUtil.pause();
                }

                game.tick();

                // A frame is drawn only when something set repaintRequested, and renderFrame
                // blocks until paint has finished.
                if (repaintRequested) {
                    repaintRequested = false;
                    renderFrame();
                }

                // Pads each pass to about 71 ms from the end of the previous sleep: if 30 ms have
                // passed, delay is 41 and the loop sleeps 41 ms; after 80 ms it sleeps 0.
                int delay = 71 - (int) (PlatformUtil.currentTimeMillis() - lastFrameTime);
                if (delay > 0) {
                    PlatformUtil.sleepMillis(Math.min(71, delay));
                } else PlatformUtil.sleepMillis(0);

                lastFrameTime = PlatformUtil.currentTimeMillis();
            }
        } catch (Exception e) {}
        ((MIDlet) PlatformMIDlet.instance).notifyDestroyed();
    }

    public final void keyPressed(int key) {
        key = keyToAction(key);

        game.handleKey(key);
    }

    public final void keyReleased(int key) {
        key = keyToAction(key);

        GameCore.dispatchKey(key);
    }

    /**
     * Digit keys 0 to 9 become 1 to 10 (KEY_NUM4 gives 1 + 4 = 5), star becomes 11, pound 12, and
     * the listed negative codes become 14 to 20; any other key yields -1.
     */
    private static int keyToAction(int key) {
        switch (key) {
            case -5:
                return 16;

            case -1:
                return 17;

            case -2:
                return 18;

            case -3:
                return 19;

            case -4:
                return 20;

            case -6:
                return 14;

            case -7:
                return 15;

            case KEY_STAR:
                return 11;

            case KEY_POUND:
                return 12;

            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return 1 + (key - KEY_NUM0);
        }

        return -1;
    }

    public final void pointerPressed(int x, int y) {
        game.handlePress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        game.handleRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        GameMenuScreen.forwardDrag(x, y);
    }

    /**
     * Draws only while renderFrame has set painting, so repaints started by the system draw
     * nothing; width and height are refreshed on every frame.
     */
    public final synchronized void paint(Graphics graphics) {
        // Guard: skip spurious paint if not requested by renderFrame
        if (!painting) return;

        PlatformUtil.graphics = graphics;
        PlatformUtil.screenCanvas.graphics = graphics;

        width = getWidth();
        height = getHeight();

        try {
            Graphics currentGraphics;
            if ((currentGraphics = PlatformUtil.graphics) == null) {
                return;
            }

            // Moves any translation left on the Graphics back to the origin, so game.render starts
            // from screen coordinates.
            currentGraphics.translate(-currentGraphics.getTranslateX(), -currentGraphics.getTranslateY());

            game.render();
        } catch (Exception e) {}
        painting = false;
    }

    /**
     * Sets painting, requests a repaint and forces it with serviceRepaints, then polls every 5 ms
     * until paint clears the flag or the canvas stops being shown, so the loop waits for the
     * frame.
     */
    public static void renderFrame() {
        painting = true;
        Canvas canvas;
        (canvas = GameCanvas.instance).repaint();
        canvas.serviceRepaints();
        // Wait for paint() to complete so rendering stays synchronized
        while (painting && canvas.isShown()) {
            PlatformUtil.sleepMillis(5);
        }
    }

    /**
     * Repaints without setting painting, so paint returns at its guard unless a renderFrame is in
     * progress.
     */
    public static void flush() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Ignored until run has created the game.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        if (game != null) {
            game.onResize(newWidth, newHeight);
        }
    }
}
