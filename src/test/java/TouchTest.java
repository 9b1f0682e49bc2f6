/*
 * Tapping a menu item activates it: the Settings row is found by adding up item heights, tapped,
 * then Back is tapped. A press arriving with no focused widget must not throw.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Tapping a menu item activates it; the bottom right corner is Back. */
class TouchTest {
    @Test
    void tappingAMenuItemActivatesIt() throws Exception {
        Game.toMainMenu("");
        Widget menu = GameCore.focusedWidget;
        int y = menu.posY;
        // Adds each earlier item's height plus spacing, giving the Settings row's top; the tap at
        // y + 8 lands inside it.
        for (int i = 0; !Game.label((MenuItem) menu.items.elementAt(i)).equals(Game.s(7)); i++)
            y += ((MenuItem) menu.items.elementAt(i)).getHeight() + menu.spacing;
        Game.tap(menu.posX, y + 8);
        assertSame(GameCore.settingsMenu, GameCore.focusedWidget, "the tapped item (Settings) opened");
        Game.tap(Game.W - 10, Game.H - 10);
        Game.waitFor("the main menu again", () -> GameCore.focusedWidget == GameCore.mainMenu);

        // The test fails if pointerPressed throws while no widget is focused; the menu is put back
        // afterwards.
        GameCore.focusedWidget = null;                      // between two screens
        GameCanvas.instance.pointerPressed(menu.posX, y + 8);
        GameCore.focusedWidget = menu;
    }
}
