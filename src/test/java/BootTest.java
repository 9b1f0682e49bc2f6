/*
 * Drives a first run through the Game helpers: the brand logo on black, the splash while the game
 * loads, the language menu, the sound question in the chosen language, and then the main menu with
 * the choices saved. It then checks that the language menu skips a language without a table, that
 * an image decodes from an offset in a buffer, and that the reserved sprites exist before any map
 * is loaded.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The start of a first run. */
class BootTest {
    @Test
    void firstRunShowsBrandSplashLanguageChooserSoundQuestionThenMainMenu() throws Exception {
        // Expected colors are read from the resource images first, so the screen checks compare
        // against the real artwork.
        int brand = Game.imagePixel("/br2", 60, 30), splash = Game.imagePixel("/spl", 2, 2);
        Game.start("");
        Game.waitFor("the brand logo on black", () -> Game.frame != null && Game.pixel(2, 2) == 0 && Game.pixel(120, 160) == brand);
        Game.waitFor("the splash screen", () -> Game.pixel(2, 2) == splash);
        assertEquals(1, GameCore.gameState, "the splash shows while the game still loads");

        Game.waitFor("the first menu", () -> GameCore.gameState == 2 && GameCore.focusedWidget != null);
        assertEquals(GameCore.languageCodes.length, Game.items().size(), "first run: one item per language");
        // The prompt is fetched before the language changes, so the later check can show that the
        // same string was translated.
        String english = Game.s(68);
        // Item 1 of the language menu is expected to be "de", as the next assertion checks.
        Game.choose(1);
        assertEquals("de", GameCore.languageCodes[GameCore.languageIndex]);
        assertTrue(Game.text().startsWith(Game.s(68)), "then the sound question, in the chosen language: " + Game.text());
        assertNotEquals(english, Game.s(68));

        Game.answer(true);
        assertSame(GameCore.mainMenu, GameCore.focusedWidget);
        assertTrue(GameCore.soundSettings[1] > 0, "Yes turns the sound on");
        assertEquals(1, Game.savedRecord()[7], "the language choice is saved");

        String[] codes = GameCore.languageCodes;
        GameCore.languageCodes = new String[] {"en", "de", "de"};   // as loaded when a middle language had no table
        GameCore.languageCount = 2;
        assertEquals(2, GameCore.instance.createLanguageMenu().items.size(), "one item per language that has a table");
        // The shared language codes are put back so later checks and tests see the loaded list.
        GameCore.languageCodes = codes;

        byte[] png = Files.readAllBytes(Paths.get(Game.class.getResource("/spl").toURI()));
        byte[] buffer = new byte[3 + png.length];
        // The image bytes start 3 bytes into a larger buffer, which checks that createImage honors
        // the offset and length.
        System.arraycopy(png, 0, buffer, 3, png.length);
        assertEquals(ImageIO.read(Game.class.getResourceAsStream("/spl")).getWidth(), PlatformUtil.createImage(buffer, 3, png.length).image.getWidth(),
            "an image read from the middle of a buffer");

        GameEngine.setActiveSprites(null, new GameScreen());
        assertNotNull(Sprite2.instances[0], "sprites asked for before any map is loaded: the reserved ones");
    }
}
