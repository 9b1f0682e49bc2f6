/*
 * Checks that the cheat code works only from the About page: typed at the main menu it adds no
 * CHEATS item to Help, while on About it sets debugMode.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** "#000*" on the About page enables cheats; the menu cheat ALL LVLS unlocks every level. */
class CheatsTest {
    @Test
    void aboutPageCodeEnablesCheatsAndAllLevelsUnlocks() throws Exception {
        Game.toMainMenu("");
        Game.type("#000*");
        Game.choose(Game.s(8));
        assertFalse(Game.items().contains("CHEATS"), "no cheats before the code: " + Game.items());
        Game.answer(false);

        Game.choose(Game.s(9));
        Game.choose(Game.s(12));
        Game.type("#000*");
        assertTrue(GameMenuScreen.debugMode, "the code on the About page turns cheats on");
        Game.answer(false);
        Game.answer(false);
        Game.choose(Game.s(8));
        Game.choose("CHEATS");
        Game.choose("ALL LVLS");
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);
        // Reads record 1 of the emulator's in-memory store RMS0, so the unlock is checked as saved
        // and not only as held in fields.
        byte[] saved = Game.savedRecord();
        assertEquals(15, saved[11], "all levels unlocked and saved");
        assertEquals(1, saved[16]);

        Game.choose(Game.s(2));
        Game.choose(Game.s(16));
        // After the unlock the level select must list all 16 main levels.
        assertEquals(16, Game.items().size(), "Select level lists every main level: " + Game.items());
    }
}
