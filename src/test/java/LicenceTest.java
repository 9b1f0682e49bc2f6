/*
 * Starts the game with the licence check on, against a server run as a separate JVM on the port
 * that the /lang resource names. It checks that the refusal notice appears, waits for a key and
 * then ends the MIDlet without showing a menu. The server is started before the game so the
 * request finds it, and it is destroyed in finally whatever the outcome.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** With JAD EnableMRC: ON the game asks the licence server (the stand-in answers "refused"), shows the refusal and ends. */
class LicenceTest {
    @Test
    void refusedLicenceIsShownThenTheGameEnds() throws Exception {
        // The \A delimiter makes next() return the whole resource as one token, and ISO-8859-1
        // maps each byte to one char.
        String lang = new Scanner(Game.class.getResourceAsStream("/lang"), "ISO-8859-1").useDelimiter("\\A").next();
        Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)/mrc").matcher(lang);
        assertTrue(port.find(), "/lang names the licence server on 127.0.0.1");
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java", port.group(1)).redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
            boolean ours = log.readLine().contains("listening"); // else the port is taken, by a stand-in started by hand
            Game.start("EnableMRC: ON\nCarrierDeviceId: 4711\n");
            // Read only when this process owns the port; otherwise no request reaches this log and
            // readLine would block.
            if (ours) assertTrue(log.readLine().contains("subNo=4711"), "the request names the device");
            Game.waitFor("the licence notice (white screen)", () -> Game.frame != null && Game.pixel(2, 2) == 0xFFFFFF);
            Game.ticks(5);
            assertArrayEquals(new String[] {"License: refused"}, (String[]) Game.field(GameCore.class.getClassLoader(), "GameCore", "aboutLines"));
            assertFalse(Game.ended, "the notice waits for a key");
            GameCanvas.instance.keyPressed(Game.FIRE);
            Game.waitFor("the end of the MIDlet after OK", () -> Game.ended);
            assertNull(GameCore.focusedWidget, "no menu was shown");
        } finally {
            server.destroy();
        }
    }
}
