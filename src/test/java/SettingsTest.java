/*
 * Checks the settings menu from the main menu, then a restart. Each of its four items is cycled
 * through all its values and must wrap back to the start, then set to a known value. Those values
 * must show in GameCore, in the saved record after leaving, and in the second start's fields.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Settings values cycle, apply, are saved, and a new start reads them back from the record store. */
class SettingsTest {
    @Test
    void settingsCycleAreSavedAndReadBackOnTheNextStart() throws Exception {
        Game.toMainMenu("");
        Game.choose(Game.s(7));
        List<String> items = Game.items();
        assertEquals(4, items.size(), "Sound, Difficulty, Controls layout, Language: " + items);
        for (int i = 0; i < items.size(); i++) {
            Game.focus(i);
            // The focused item's value array gives how many values that item can show.
            int values = ((int[]) GameCore.focusedWidget.selectedItem.value).length;
            Set<String> seen = new HashSet<String>();
            // Pressing RIGHT once per value should visit every value once, so the set must reach
            // that count.
            for (int k = 0; k < values; k++) {
                seen.add(Game.selected());
                Game.press(Game.RIGHT);
            }
            assertEquals(values, seen.size(), "every value of " + items.get(i) + " shows: " + seen);
            // After a full cycle the selection is back where it began, matching the item's label
            // in the list.
            assertEquals(Game.items().get(i), Game.selected(), "and it wraps round");
        }
        assertTrue(new MenuItem(0, new int[] {47, 53}).getWidth() > 0, "a value list with no caption is as wide as its value");
        // Sound is pressed twice and the other three once, giving the expected {2, 1, 1, 1}.
        Game.focus(0); Game.press(Game.RIGHT); Game.press(Game.RIGHT);
        Game.focus(1); Game.press(Game.RIGHT);
        Game.focus(2); Game.press(Game.RIGHT);
        Game.focus(3); Game.press(Game.RIGHT);
        assertArrayEquals(new int[] {2, 1, 1, 1}, new int[] {GameCore.soundSettings[1], GameCore.soundSettings[4], GameCore.soundSettings[3], GameCore.languageIndex});
        assertTrue(GameEngine.leftHanded, "left-handed controls are applied");

        Game.answer(false);
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);
        byte[] saved = Game.savedRecord();
        // The record keeps the same values at bytes 1, 4, 3 and 7.
        assertArrayEquals(new int[] {2, 1, 1, 1}, new int[] {saved[1], saved[4], saved[3], saved[7]});

        Game.close();
        ClassLoader run2 = Game.startAgain("");
        // From here fields are read by name through run2's class loader, not through the GameCore
        // referenced above.
        Game.waitFor("the second start's first menu", () -> (Integer) Game.field(run2, "GameCore", "gameState") == 2);
        byte[] settings = (byte[]) Game.field(run2, "GameCore", "soundSettings");
        assertEquals((byte) 2, Game.field(run2, "GameCore", "menuSound"), "the saved sound level (kept while the sound question shows)");
        assertArrayEquals(new int[] {1, 1, 1}, new int[] {settings[4], settings[3], (Integer) Game.field(run2, "GameCore", "languageIndex")});
        assertTrue((Boolean) Game.field(run2, "GameEngine", "leftHanded"));
    }
}
