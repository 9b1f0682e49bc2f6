import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Demo mode (JAD DemoMode: ON): the Buy item asks with the demo message; the demo stops after two levels.
 * The levels are won with GameEngine.handleCheat('f') (the game's own "win level" routine), standing in for playing them.
 */
class DemoTest {
    static void winLevel() {
        Game.waitForLevel();
        GameEngine.handleCheat('f');
        // Gives up after 40 rounds: FIRE closes any shown text, otherwise it waits 3 ticks, until
        // a widget has the focus.
        for (int i = 0; i < 40 && GameCore.focusedWidget == null; i++) {
            if (SoundManager.isShowing()) Game.press(Game.FIRE); else Game.ticks(3);
        }
        Game.waitFor("the end-of-level screen", () -> GameCore.nextState == 2 && GameCore.focusedWidget != null);
    }

    @Test
    void demoHasBuyItemAndEndsAfterTwoLevels() throws Exception {
        Game.toMainMenu("DemoMode: ON\n");
        assertEquals(Game.s(4), Game.items().get(1), "Buy follows Play: " + Game.items());
        Game.choose(Game.s(4));
        assertTrue(Game.text().startsWith(GameCore.demoMessages[0]), "Buy asks with the demo message: " + Game.text());
        Game.answer(false);
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);

        Game.choose(Game.s(2));
        winLevel();
        // The left soft key on the end-of-level screen goes on to the second level.
        Game.press(Game.SOFT_L);
        winLevel();
        // Read after the second win: the flag and the progress must already be on the saved
        // record.
        byte[] saved = Game.savedRecord();
        assertEquals(1, saved[6], "the demo-over flag is saved");
        assertEquals(1, saved[11], "progress stops at the second level");
        Game.answer(true);
        assertTrue(Game.text().startsWith(GameCore.demoMessages[0]), "Continue shows the demo-over panel: " + Game.text());
        // The panel must stay, and it must not lead into a third level after a few ticks.
        Game.ticks(5);
        assertTrue(Game.text().startsWith(GameCore.demoMessages[0]), "and it stays: " + Game.text());
        assertEquals(0, GameEngine.phase, "no third level starts");
    }
}
