/*
 * On the first startApp the MIDlet stores itself and the display, then starts a full-screen
 * GameCanvas thread. Later calls only re-show GameCanvas.instance when another screen is current,
 * and destroyApp requests exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet {
    static Display display;
    static PlatformMIDlet instance;

    protected final void startApp() {
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            GameCanvas canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            canvas.startThread();
        } else if (display.getCurrent() != GameCanvas.instance) {
            display.setCurrent(GameCanvas.instance);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.requestExit();
    }
}
