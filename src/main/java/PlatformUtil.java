/*
 * Wraps MIDP platform calls behind static helpers: fonts looked up by index, sleeping and timing,
 * app properties, resource and stream readers, image decoding, and persistence in which each id
 * maps to its own record store holding one record. Failures are swallowed and become null or are
 * ignored, so callers must null-check returned readers, images and records. initFonts must run
 * before getFontHeight or getStringWidth.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PlatformUtil {

    static Graphics graphics;
    final static Renderer screenCanvas = new Renderer();
    static Font[] fonts;
    private static int pauseCount = 0;

    /**
     * The index is size times two, plus one for bold: 0 and 1 are small, 2 and 3 medium, 4 and 5
     * large. For example, index 3 is bold medium.
     */
    static void initFonts() {
        fonts = new Font[6];

        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public static void repaintDisplay() {
        GameCanvas.requestExit();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void vibrate(int duration) {
        PlatformMIDlet.display.vibrate(duration);
    }

    /**
     * Zero or a negative value yields instead of sleeping; an interrupt ends the sleep early
     * without an error.
     */
    public static void sleepMillis(int ms) {
        if (ms <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static String getProperty(String key) {
        return ((MIDlet) PlatformMIDlet.instance).getAppProperty(key);
    }

    public static String getVersion() {
        return ((MIDlet) PlatformMIDlet.instance).getAppProperty("MIDlet-Version");
    }

    /**
     * Stops all tasks, then hands the URL to the platform and ignores a refused request. It waits
     * 300 ms and then destroys the app either way.
     */
    public static void openUrlAndExit(String url) {
        Task.stopAll();

        try {
            ((MIDlet) PlatformMIDlet.instance).platformRequest(url);
        } catch (Exception e) {
        }
        sleepMillis(300);
        PlatformMIDlet.instance.destroyApp(true);
    }
    /**
     * Any failure while opening the connection yields null.
     */
    public static DataReader openDataStream(String id) {
        try {
            DataInputStream stream = Connector.openDataInputStream(id);
            final DataReader reader = new DataReader(stream);
            return reader;
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Returns null when the resource is absent.
     */
    public static DataReader openResource(String name) {
        InputStream iStream;
        if ((iStream = PlatformMIDlet.instance.getClass().getResourceAsStream(name)) == null) {
            return null;
        }
        return new DataReader(new DataInputStream(iStream));
    }

    /**
     * Id 3 reads store RMS3. Only record 1 is returned; a missing store, an empty store or any
     * error gives null.
     */
    public static byte[] readRecord(int id) {
        return readRecordStore("RMS" + id, 0);
    }

    /**
     * Write errors are ignored.
     */
    public static void writeRecord(int id, byte[] data, int length) {
        try {
            writeRecordStore("RMS" + id, 0, data, length);
        } catch (Exception ex) {
        }
    }

    private static byte[] readRecordStore(String name, int offset) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() < 1) {
                return null;
            }
            return store.getRecord(1);
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
        }
    }

    /**
     * Opens the store, creating it if needed. An empty store gets the data added as its first
     * record; otherwise record 1 is overwritten. In both cases only the first length bytes of data
     * are written, and the store is closed on every path.
     */
    private static void writeRecordStore(String name, int index, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int numRecords;
            if ((numRecords = store.getNumRecords()) < 1) {
                int more = 1 - numRecords - 1;
                for (int i = 0; i < more; ++i) {
                    store.addRecord(data, 0, 1);
                }
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
        }
    }

    public static Task createSoundPlayer(int format, byte[] data) {
        return new SoundPlayer(format, data);
    }

    public static Renderer getCanvas() {
        return screenCanvas;
    }

    public static int getDisplayWidth() {
        return GameCanvas.width;
    }

    public static int getDisplayHeight() {
        return GameCanvas.height;
    }

    public static Sprite createImage(byte[] data, int offset, int length) {
        Image image = Image.createImage(data, offset, length);
        return new Sprite(image);
    }
    
    /**
     * Null when the resource is missing or cannot be decoded.
     */
    public static Sprite loadImage(String name) {
        Image image;
        InputStream stream;
        if ((image = (((stream = PlatformMIDlet.instance.getClass().getResourceAsStream(name)) == null) ? null : decodeImage(stream))) == null) {
            return null;
        }
        return new Sprite(image);
    }

    /**
     * Waits 50 ms after each successful decode and always closes the stream; a decode error gives
     * null.
     */
    private static Image decodeImage(InputStream stream) {
        try {
            final Image img = Image.createImage(stream);
            sleepMillis(50);
            return img;
        } catch (Exception ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception ex2) {
            }
        }
        return null;
    }

    /**
     * Only sets a flag on GameCanvas; the repaint happens wherever that flag is read.
     */
    public static void requestRepaint() {
        GameCanvas.repaintRequested = true;
    }

    public static int getFontHeight(int fontIndex) {
        return fonts[fontIndex].getHeight();
    }

    public static int getStringWidth(int fontIndex, String text) {
        return fonts[fontIndex].stringWidth(text);
    }
    
    public static void pause() {
        pauseCount = pauseCount + 1;
    }
}
