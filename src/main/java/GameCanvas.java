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
    private volatile boolean hidden;   // canvas is hidden
    static boolean firstFrame = true;
    private static GameMenuScreen level;
    private long lastFrameTime;
    private static volatile boolean painting;

    public GameCanvas() {
        instance = this;
    }

    public final void startThread() {
        state = 0;
        (thread = new Thread(this)).start();
    }

    public static void requestExit() {
        state = 1;
        Task.updateAll();
    }

    public final void showNotify() {
        visible = true;
    }

    public final void hideNotify() {
        hidden = true;
        visible = false;

        SoundPlayer2.stopAll();
    }

    public final void run() {
        try {
            GameCanvas mainCanvas = this;
            if (PlatformMIDlet.display.getCurrent() != mainCanvas) {
                PlatformMIDlet.display.setCurrent(mainCanvas);
            }

            width = mainCanvas.getWidth();
            height = mainCanvas.getHeight();

            PlatformUtil.initFonts();
            level = new GameMenuScreen();

            while (state != 1) {
                GameCanvas canvas = mainCanvas;
                if (mainCanvas.hidden) {
                    level.pauseGame();
                    while (canvas.hidden) {
                        canvas.hidden = false;
                        do
                            PlatformUtil.sleepMillis(100);
                        while (!canvas.visible);
                    }
                    level.requestExit();
                    PlatformUtil.pause();
                }

                level.tick();

                if (firstFrame) {
                    firstFrame = false;
                    renderFrame();
                }

                int delay = 71 - (int) (PlatformUtil.currentTimeMillis() - mainCanvas.lastFrameTime);
                if (delay > 0) {
                    PlatformUtil.sleepMillis(Math.min(71, delay));
                } else PlatformUtil.sleepMillis(0);

                mainCanvas.lastFrameTime = PlatformUtil.currentTimeMillis();
            }
        } catch (Exception e) {}
        ((MIDlet) PlatformMIDlet.instance).notifyDestroyed();
    }

    public final void keyPressed(int key) {
        key = keyToAction(key);

        level.handleKey(key);
    }

    public final void keyReleased(int key) {
        key = keyToAction(key);

        GameCore.dispatchKey(key);
    }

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

            case 42:
                return 11;

            case 35:
                return 12;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 1 + (key - 48);
        }

        return -1;
    }

    public final void pointerPressed(int x, int y) {
        level.handlePress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        level.handleRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        GameMenuScreen.forwardDrag(x, y);
    }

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

            currentGraphics.translate(-currentGraphics.getTranslateX(), -currentGraphics.getTranslateY());

            level.render();
        } catch (Exception e) {}
        painting = false;
    }

    public static void renderFrame() {
        painting = true;
        Canvas instance;
        (instance = GameCanvas.instance).repaint();
        instance.serviceRepaints();
        // Wait for paint() to complete so rendering stays synchronized
        while (painting && instance.isShown()) {
            PlatformUtil.sleepMillis(5);
        }
    }

    public static void flush() {
        instance.repaint();
        instance.serviceRepaints();
    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        if (level != null) {
            level.onResize(newWidth, newHeight);
        }
    }
}
