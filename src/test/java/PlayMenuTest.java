/*
 * Builds progress through the cheat code path, then checks the Play menu's items, its level lists,
 * the statistics text and the new-game question, and finally what Continue and New game start. All
 * steps share one game session, so each relies on the focus the previous step left, and
 * answer(false) backs out to the Play menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The Play menu once there is progress (made with the menu cheat "#11*": unlock the next level). */
class PlayMenuTest {
    static String level(int i) { return Game.s(GameEngine.levelNameIds[i]); }

    @Test
    void playMenuOffersOnlyWhatTheProgressAllows() throws Exception {
        Game.toMainMenu("");
        Game.choose(Game.s(9));
        Game.choose(Game.s(12));
        // Cheats are turned on from this page with #000*, so the #11* typed after leaving it
        // unlocks one level.
        Game.type("#000*");
        Game.press(Game.SOFT_R);
        Game.press(Game.SOFT_R);
        Game.type("#11*");
        Game.choose(Game.s(2));
        Widget play = GameCore.focusedWidget;
        assertEquals(Arrays.asList(Game.s(14), Game.s(15), Game.s(16), Game.s(17), Game.s(3)), Game.items());

        Game.choose(Game.s(16));
        assertEquals(Arrays.asList(level(0), level(1)), Game.items(), "Select level lists the unlocked levels only");
        Game.answer(false);
        Game.choose(Game.s(17));
        // This list shows levels 16 to 18 even though only levels 0 and 1 are unlocked.
        assertEquals(Arrays.asList(level(16), level(17), level(18)), Game.items());
        Game.answer(false);
        Game.choose(Game.s(3));
        assertTrue(Game.text().contains(Game.s(44)) && Game.text().contains(level(1)), "Statistics: " + Game.text());
        Game.answer(false);

        Game.choose(Game.s(15));
        assertTrue(Game.text().startsWith(Game.s(99)), "New game asks first: " + Game.text());
        Game.answer(false);
        assertSame(play, GameCore.focusedWidget);

        Game.choose(Game.s(14));
        Game.waitForLevel();
        assertEquals(1, GameEngine.currentLevel, "Continue plays the next unlocked level");
        Game.quitLevel();
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);
        GameCore.setAudioFlag(3, 1);                        // left-handed controls, as set in Settings
        GameEngine.leftHanded = true;
        Game.choose(Game.s(2));
        Game.choose(Game.s(15));
        Game.answer(true);
        Game.waitForLevel();
        assertEquals(0, GameEngine.currentLevel);
        assertTrue(GameEngine.leftHanded, "New game keeps the controls layout that Settings shows");
        // The unlocked-level count is the big-endian int at bytes 8 to 11 of the record, so byte
        // 11 is its low byte; 0 there means the unlock was cleared.
        assertEquals(0, Game.savedRecord()[11], "New game cleared the saved progress");
    }
}
