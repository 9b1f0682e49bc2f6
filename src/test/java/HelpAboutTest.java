/*
 * Walks the Help and About submenus and back out: each page must show its text, and each Back must
 * return to the exact widget it came from, ending at the main menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The Help and About pages open, and Back returns. */
class HelpAboutTest {
    @Test
    void helpAndAboutPagesOpenAndBackReturns() throws Exception {
        // This JAD line sets MIDlet-Version, which the About page must show after its version
        // label.
        Game.toMainMenu("MIDlet-Version: 3.1.4\n");
        Game.choose(Game.s(8));
        Widget help = GameCore.focusedWidget;
        Game.choose(Game.s(27));
        // Only the first 12 characters of the help string are looked for in the page.
        assertTrue(Game.text().contains(Game.s(227).substring(0, 12)), "Instructions show the help text: " + Game.text());
        Game.answer(false);
        assertSame(help, GameCore.focusedWidget);
        Game.choose(Game.s(23));
        assertSame(GameCore.controlsDialog, GameCore.focusedWidget, "Controls show the controls page");
        Game.answer(false);
        assertSame(help, GameCore.focusedWidget);
        Game.answer(false);
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);

        Game.choose(Game.s(9));
        Widget about = GameCore.focusedWidget;
        Game.choose(Game.s(12));
        assertTrue(Game.text().contains(Game.s(94)) && Game.text().contains(Game.s(96) + ": 3.1.4"), "About page with the JAD's version: " + Game.text());
        Game.answer(false);
        assertSame(about, GameCore.focusedWidget);
        Game.answer(false);
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);
    }
}
