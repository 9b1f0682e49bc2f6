/*
 * Opens the publisher link from the main menu twice. Declining leaves the menu focused with no
 * request, and accepting with the left soft key records one platform request for publisherURL
 * before the MIDlet ends.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A link item asks, then opens its URL (platformRequest) and ends the MIDlet. */
class LinkTest {
    @Test
    void linkAsksThenRequestsTheUrlAndEnds() throws Exception {
        Game.toMainMenu("");
        Game.choose(Game.s(6));
        assertTrue(Game.text().startsWith(Game.s(103)), "the publisher link asks: " + Game.text());
        Game.answer(false);
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);
        assertTrue(Game.requestedUrls.isEmpty() && !Game.ended);

        Game.choose(Game.s(6));
        // The left soft key accepts the same question that answer(false) declined above.
        Game.press(Game.SOFT_L);
        Game.waitFor("the end of the MIDlet", () -> Game.ended);
        assertTrue(GameCore.publisherURL.startsWith("http://"), GameCore.publisherURL);
        assertEquals(Arrays.asList(GameCore.publisherURL), Game.requestedUrls);
    }
}
