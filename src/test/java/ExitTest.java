/*
 * Checks the exit prompt: No returns to the main menu with the MIDlet still running, the left soft
 * key then ends it, and no platform URL is requested on the way.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Exit asks first; No stays, Yes ends the MIDlet. */
class ExitTest {
    @Test
    void exitAsksAndYesEndsTheMidlet() throws Exception {
        Game.toMainMenu("");
        Game.choose(Game.s(10));
        assertTrue(Game.text().startsWith(Game.s(97)), "Exit asks: " + Game.text());
        Game.answer(false);
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);
        assertFalse(Game.ended);
        Game.choose(Game.s(10));
        Game.press(Game.SOFT_L);
        Game.waitFor("the end of the MIDlet", () -> Game.ended);
        assertTrue(Game.requestedUrls.isEmpty());
    }
}
