import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game headless in MicroEmulator, as org.microemu.app.Headless does (240x320, record stores in memory):
 * start it, press keys, wait, and read the game's own fields (same package) or the drawn frame.
 * The game keeps its state in static fields, so each test class runs in a JVM of its own (pom: surefire
 * reuseForks=false) with one start; a test that needs a second start uses {@link #startAgain}.
 */
final class Game {
    /**
     * Game actions use negative MIDP key codes; type() passes digits, '*' and '#' as their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final int W = 240, H = 320;
    /**
     * These are written from emulator threads and read by the test thread, hence Vector and
     * volatile.
     */
    static final List<String> requestedUrls = new Vector<String>();
    static volatile boolean ended;
    static volatile MutableImage frame;
    private static Emu emu;
    /**
     * setJad appends the test's lines after these; HelpAboutTest relies on a later MIDlet-Version
     * line taking effect.
     */
    private static final String JAD = "MIDlet-1: Platform Game,,PlatformMIDlet\nMIDlet-Name: Platform Game\nMIDlet-Version: 1.0.0\n";

    /** Common with the end of a MIDlet recorded (MIDlet.notifyDestroyed lands here). */
    private static final class Emu extends Common {
        Emu(EmulatorContext c) { super(c); }
        public void notifyDestroyed(MIDletContext c) { ended = true; super.notifyDestroyed(c); }
        void setJad(String text) throws Exception {
            // Clearing first keeps the properties of an earlier launch out of a new one.
            jad.clear();
            jad.read(new ByteArrayInputStream(text.getBytes("UTF-8")));
        }
    }

    private static void init() {
        // Only one emulator per JVM, so a second launch keeps the same in-memory record stores.
        if (emu != null) return;
        EmulatorContext ctx = new EmulatorContext() {
            private final NoUiDisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Game.class.getResourceAsStream(name); }
            // Returning false tells the MIDlet it does not have to exit before the request is
            // served.
            public boolean platformRequest(String url) { requestedUrls.add(url); return false; }
        };
        emu = new Emu(ctx);
        List<String> args = new ArrayList<String>();
        args.add("--rms"); args.add("memory");
        args.add("--resizableDevice"); args.add("" + W); args.add("" + H);
        // "--rms memory" keeps record stores in memory, so they last only as long as the JVM.
        emu.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ((NoUiDisplayComponent) ctx.getDisplayComponent()).addDisplayRepaintListener(img -> frame = img);
    }

    /** Starts PlatformMIDlet as Common.startMidlet does, with these JAD application properties ("Key: value" lines). */
    static void start(String jadLines) throws Exception {
        launch(jadLines, Game.class.getClassLoader());
    }

    private static void launch(String jadLines, ClassLoader loader) throws Exception {
        init();
        emu.setJad(JAD + jadLines);
        // Reset before the start, so a second launch does not read the first run's end.
        ended = false;
        MIDletContext context = new MIDletContext();
        // The context is set on this thread only while the MIDlet is built and started, as
        // Common.startMidlet does.
        MIDletBridge.setThreadMIDletContext(context);
        // The record store manager is ready before startApp, so the game can open its store at
        // once.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        MIDlet midlet = (MIDlet) loader.loadClass("PlatformMIDlet").getDeclaredConstructor().newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        context.getMIDletAccess().startApp();
        MIDletBridge.setThreadMIDletContext(null);
    }

    /** Waits (up to 30 s) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The MIDlet ending or 30 s passing fails the test; the message lists the focused menu.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (ended) fail("MIDlet ended while waiting for: " + what);
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what + "; focused menu: " + items());
            sleep(10);
        }
    }

    /** Waits about n game ticks (the game loop runs every 71 ms). */
    static void ticks(int n) { sleep(n * 71L + 20); }

    /**
     * An interrupt is rethrown unchecked, so the test fails instead of waiting less.
     */
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    /** Presses and releases a key (MIDP code), giving the game loop time to take it. */
    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        // While a level plays (nextState 3) the key is not waited for.
        waitFor("the menus to take the key", () -> GameCore.pendingKey == 0 || GameCore.nextState == 3);
        // ticks(1) sleeps 91 ms, a little more than one 71 ms loop.
        ticks(1);
        GameCanvas.instance.keyReleased(key);
        ticks(1);
    }

    /** Holds a key down for about n ticks. */
    static void hold(int key, int n) {
        GameCanvas.instance.keyPressed(key);
        ticks(n);
        GameCanvas.instance.keyReleased(key);
        ticks(1);
    }

    /** Presses keys given as characters: digits, '*' and '#'. */
    static void type(String keys) {
        // MIDP key codes for '0'-'9', '*' and '#' equal their character codes, so each char is
        // passed as it is.
        for (int i = 0; i < keys.length(); i++) press(keys.charAt(i));
    }

    static void tap(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
        ticks(1);
        GameCanvas.instance.pointerReleased(x, y);
        ticks(2);
    }

    /** The text of a menu item as the game draws it. */
    static String label(MenuItem item) {
        // Each valueType is read as the game draws it; a type not listed, or a labelIndex out of
        // range, gives "".
        if (item.kind == 10) return "";
        if (item.valueType == 4) return (String) item.value;
        if (item.valueType == 3 && item.labelIndex >= 0 && item.labelIndex < item.labels.length) return item.labels[item.labelIndex];
        if (item.valueType == 6) return item.labels[item.hintIndex] + ": " + item.labels[((int[]) item.value)[item.selectedIndex]];
        if (item.valueType == 5) return label(((MenuItem[]) item.value)[item.selectedIndex]);
        return "";
    }

    /** Labels of the focusable items of the focused widget. */
    static List<String> items() {
        List<String> out = new ArrayList<String>();
        Widget w = GameCore.focusedWidget;
        if (w == null) return out;
        for (int i = 0; i < w.items.size(); i++) {
            MenuItem m = (MenuItem) w.items.elementAt(i);
            // Only focusable items are listed, so indices here match choose(int) and focusableAt.
            if (m.isFocusable()) out.add(label(m));
        }
        return out;
    }

    /** All text of the focused widget (title and every item). */
    static String text() {
        Widget w = GameCore.focusedWidget;
        if (w == null) return "";
        StringBuilder b = new StringBuilder(w.text);
        for (int i = 0; i < w.items.size(); i++) b.append('\n').append(label((MenuItem) w.items.elementAt(i)));
        return b.toString();
    }

    static String s(int index) { return GameCore.strings[index]; }

    static String selected() {
        Widget w = GameCore.focusedWidget;
        return w == null || w.selectedItem == null ? null : label(w.selectedItem);
    }

    /** Moves the focus to the item that shows this text (with up/down) and fires it. */
    static void choose(String label) {
        // The first item with this label is taken.
        int target = items().indexOf(label);
        if (target < 0) fail("no item '" + label + "' in " + items());
        choose(target);
    }

    /** Moves the focus to the n-th focusable item and fires it; waits until another screen has the focus. */
    static void choose(int target) {
        // The widget is taken before the press, so the wait can see the focus move; an ended
        // MIDlet (Exit) also ends the wait.
        Widget w = GameCore.focusedWidget;
        focus(target);
        press(FIRE);
        waitFor("a new screen after item " + target + " of " + items(), () -> GameCore.focusedWidget != w || ended);
    }

    /** Answers the shown question: left soft key = its default item (Yes), right soft key = its back item (No / Back). */
    static void answer(boolean yes) {
        // The widget is taken before the press, so the wait can see the focus move.
        Widget w = GameCore.focusedWidget;
        press(yes ? SOFT_L : SOFT_R);
        waitFor("a new screen after answering " + w.text, () -> GameCore.focusedWidget != w || ended);
    }

    static void focus(int target) {
        Widget w = GameCore.focusedWidget;
        // w.items indices count all items, so the target is mapped to one through focusableAt; at
        // most 20 presses are made.
        for (int i = 0; i < 20 && w.items.indexOf(w.selectedItem) != focusableAt(target); i++)
            press(w.items.indexOf(w.selectedItem) < focusableAt(target) ? DOWN : UP);
        // A target past the last focusable item maps to -1, which no selection matches, so it
        // fails here.
        if (w.items.indexOf(w.selectedItem) != focusableAt(target)) fail("cannot focus item " + target + " of " + items());
    }

    private static int focusableAt(int n) {
        Widget w = GameCore.focusedWidget;
        // n counts down only on focusable items; -1 if there are fewer than n + 1.
        for (int i = 0; i < w.items.size(); i++)
            if (((MenuItem) w.items.elementAt(i)).isFocusable() && n-- == 0) return i;
        return -1;
    }

    /** Boots a first run (empty record store): English, no sound, up to the main menu. */
    static void toMainMenu(String jadLines) throws Exception {
        start(jadLines);
        // gameState 2 with a focused widget is the language chooser; item 0 is taken.
        waitFor("the language chooser", () -> GameCore.gameState == 2 && GameCore.focusedWidget != null);
        choose(0);
        waitFor("the sound question", () -> text().startsWith(s(68)));
        answer(false);
        waitFor("the main menu", () -> GameCore.focusedWidget == GameCore.mainMenu);
    }

    /** The colour (0xRRGGBB) of a pixel of the last frame shown. */
    static int pixel(int x, int y) {
        // Masking drops the alpha byte.
        return ((BufferedImage) ((J2SEMutableImage) frame).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The colour of a pixel of one of the game's own images (a resource of the jar). */
    static int imagePixel(String name, int x, int y) throws Exception {
        return ImageIO.read(Game.class.getResourceAsStream(name)).getRGB(x, y) & 0xFFFFFF;
    }

    /** Waits until a level plays, closing its intro text with FIRE. */
    static void waitForLevel() {
        waitFor("a level playing", () -> GameCore.nextState == 3 && GameEngine.phase > 0);
        // FIRE is pressed at most 10 times.
        for (int i = 0; i < 10 && SoundManager.isShowing(); i++) press(FIRE);
        waitFor("the intro text closed", () -> !SoundManager.isShowing());
    }

    /** Pauses the level (right soft key) and quits to the main menu through the pause menu. */
    static void quitLevel() {
        press(SOFT_R);
        waitFor("the pause menu", () -> GameCore.focusedWidget == GameCore.pauseMenu);
        choose(s(22));
        answer(true);
    }

    /** Ends the running MIDlet as the emulator does when it is closed (destroyApp), and waits for its end. */
    static void close() throws Exception {
        // destroyApp(true) is unconditional: the MIDlet cannot refuse to end.
        MIDletBridge.getMIDletAccess(PlatformMIDlet.instance).destroyApp(true);
        waitFor("the end of the MIDlet", () -> ended);
    }

    /**
     * A new start of the game after the first one has ended, in a class loader of its own, as MicroEmulator loads
     * every MIDlet start (the game's static fields begin anew; the record store is the emulator's and stays).
     * Returns that loader; read the new run's fields with {@link #field}.
     */
    static ClassLoader startAgain(String jadLines) throws Exception {
        // The location of the game's compiled classes.
        URL classes = PlatformMIDlet.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, Game.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names with a dot (JDK, MIDP, MicroEmulator) come from the parent, so the
                // emulator and its record store stay shared.
                if (name.indexOf('.') >= 0) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    // Default-package classes are loaded child-first from the game's location, so
                    // each start gets fresh static fields.
                    return c != null ? c : findClass(name);
                }
            }
        };
        launch(jadLines, loader);
        return loader;
    }

    /** A static field of a game class as loaded by this loader (also private ones). */
    static Object field(ClassLoader loader, String cls, String name) {
        try {
            Field f = loader.loadClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            // null: only static fields can be read this way.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] savedRecord() throws Exception {
        // With false, a missing store is an error rather than being made empty.
        RecordStore rs = RecordStore.openRecordStore("RMS0", false);
        // The finally block closes the store even when reading the record fails.
        try { return rs.getRecord(1); } finally { rs.closeRecordStore(); }
    }

    // ---- in-level helpers ----

    static PlayerSprite player() { return (PlayerSprite) GameEngine.player; }

    /** Player position in pixels: x, feet y. */
    static int px() { return GameEngine.player.posX >> 16; }
    /**
     * Positions are 16.16 fixed point; >> 16 drops the fraction, so 72 << 16 reads as 72.
     */
    static int py() { return GameEngine.player.posY >> 16; }

    /** An entity of the level by its id (its place in the map's entity list). */
    static Actor entity(int id) { return Level2.tileMap.entities[id]; }

    /** Takes enemies out of a test (they no longer act or hit). */
    static void remove(int... ids) {
        // Mode 32 is the mode a picked-up item gets.
        for (int id : ids) { entity(id).mode = 32; entity(id).alive = false; }
    }

    /** Moves the standing player to save a long walk, and lets the camera follow. */
    static void teleport(int x, int y) {
        // The move is made only while he stands (subState 2 or 0).
        waitFor("the player standing", () -> GameEngine.player.subState == 2 || GameEngine.player.subState == 0);
        Actor p = GameEngine.player;
        // With no path and zero velocity, nothing from before the jump moves him on.
        p.pathIndex = -1; p.velX = 0; p.velY = 0; p.posX = x << 16; p.posY = y << 16;
        // 15 ticks (about 1.1 s) let the camera catch up.
        ticks(15);
    }

    /** The text id of the dialogue box shown in the level (-1: none). */
    static int shownText() {
        // A negative activeSlot means no box is shown.
        int slot = (Integer) get(SoundManager.class, null, "activeSlot");
        return slot < 0 ? -1 : ((int[]) get(SoundManager.class, null, "effectIds"))[slot];
    }

    /** A field of a game object or class (also private ones). */
    static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Enables the cheat keys with "#000*" on the About page (from the main menu, back to it). */
    static void enableCheats() {
        choose(s(9));
        choose(s(12));
        type("#000*");
        // Two Backs: out of the About page, then out of the About menu to the main menu.
        answer(false);
        answer(false);
    }

    /** Restarts the running level through the pause menu and waits until it plays again (intro closed). */
    static void restartLevel() {
        // The pause key waits while text is shown, so pressing it earlier would not open the pause
        // menu.
        waitFor("no text in the level (the pause key waits for it)", () -> !SoundManager.isShowing());
        press(SOFT_R);
        waitFor("the pause menu", () -> GameCore.focusedWidget == GameCore.pauseMenu);
        choose(s(20));
        answer(true);
        waitForLevel();
    }
}
