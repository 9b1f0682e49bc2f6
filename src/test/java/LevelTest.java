/*
 * Plays level 0 after one boot with cheats enabled, covering walking, jumping, climbing, enemies,
 * pickups, the lever script, death and respawn, cheats, the touch pad and pausing. Tests write
 * entities' 16.16 positions directly and remove enemies they do not need, so each check happens at
 * a known spot. JUnit runs the tests by Order. The first enters the level from the main menu and
 * watches it load. Every later test calls freshLevel, which restarts the running level or starts
 * it anew from whatever screen the previous test left.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Play, in-game cheats and the pad on the platform level 0 (/a0; entity ids and places as DataGen writes them).
 * One start with cheats enabled;
 * every test after the first begins with a fresh level 0 (pause menu > Restart level).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelTest {
    /**
     * Runs once; the cheats it enables stay on for every test.
     */
    @BeforeAll
    static void boot() throws Exception {
        Game.toMainMenu("");
        Game.enableCheats();
    }

    /** Level 0 from its start: from the main menu (Play) or by restarting the running level. */
    static void freshLevel() {
        // Cleared so that no test inherits immortality from the one before it.
        GameEngine.immortal = false;
        // While a level runs, waits until any dialogue closes or text 175 shows; in the latter
        // case FIRE and No leave its results screen.
        if (GameCore.nextState == 3) Game.waitFor("no text or the outro", () -> !SoundManager.isShowing() || Game.shownText() == 175);
        if (GameCore.nextState == 3 && Game.shownText() == 175) {
            Game.press(Game.FIRE);
            Game.waitFor("the results", () -> Game.text().contains(Game.s(107)));
            Game.answer(false);
        }
        // A level still playing is restarted through the pause menu. Otherwise Play is chosen, and
        // if the level-select item appears, the first listed level is picked.
        if (GameCore.nextState == 3 && GameEngine.phase > 0) Game.restartLevel();
        else {
            Game.choose(Game.s(2));
            if (Game.items().contains(Game.s(16))) {
                Game.choose(Game.s(16));
                Game.choose(0);
            }
            Game.waitForLevel();
        }
        assertEquals(0, GameEngine.currentLevel);
    }

    @Test @Order(1)
    void levelLoadsWithProgressThenTheIntroShowsAndCloses() {
        // Starts level 0 straight from the main menu left by boot.
        Game.choose(Game.s(2));
        List<Integer> steps = new ArrayList<Integer>();
        int tip = -1;
        // While nextState is 4, records each new loadStep and the first dialogue id. A 5 ms poll
        // can miss steps, so the checks only ask for rising order, at least four samples and a
        // last step of 11 or more.
        while (GameCore.nextState != 3) {
            if (GameCore.nextState == 4) {
                if (steps.isEmpty() || steps.get(steps.size() - 1) != GameCore.loadStep) steps.add(GameCore.loadStep);
                if (tip < 0) tip = Game.shownText();
            }
            Game.sleep(5);
            if (steps.size() > 100) fail("loading never ends: " + steps);
        }
        assertTrue(tip >= 143 && tip <= 147, "a loading tip shows while the level loads: " + tip);
        for (int i = 1; i < steps.size(); i++) assertTrue(steps.get(i) > steps.get(i - 1), "loading only advances: " + steps);
        assertTrue(steps.size() >= 4 && steps.get(steps.size() - 1) >= 11, "the loading steps run to the end: " + steps);

        Game.waitFor("the level playing", () -> GameEngine.phase > 0);
        assertEquals(0, GameEngine.currentLevel);
        assertEquals(174, Game.shownText(), "the intro dialogue shows first");
        assertFalse(GameEngine.player.active, "the player waits while it shows");
        // The intro holds the player: RIGHT neither closes the dialogue nor moves him from the
        // start x 72; FIRE closes it and sets phase 1.
        Game.press(Game.RIGHT);
        assertEquals(174, Game.shownText(), "RIGHT does not close it");
        assertEquals(72, Game.px());
        Game.press(Game.FIRE);
        Game.waitFor("the intro closed", () -> !SoundManager.isShowing());
        assertEquals(1, GameEngine.phase);
        assertTrue(GameEngine.player.active);
        Game.hold(Game.RIGHT, 3);
        assertTrue(Game.px() > 72, "the player moves once the intro is closed");
    }

    @Test @Order(2)
    void playerWalksJumpsClimbsAndWallsStopHim() {
        freshLevel();
        PlayerSprite p = Game.player();
        // Feet y 324 is the floor. Holding RIGHT for four ticks must carry him past x 100 from the
        // start at 72.
        Game.hold(Game.RIGHT, 4);
        int x = Game.px();
        assertTrue(x > 100 && Game.py() == 324, "RIGHT walks right on the floor: " + x);
        // The first sample may still include sliding, so only the second sample, four ticks later,
        // must equal it.
        Game.ticks(4);
        int stop = Game.px();
        Game.ticks(4);
        assertEquals(stop, Game.px(), "no key: he stands");
        // Twenty ticks of LEFT reach the left wall, and six more must not change x.
        Game.hold(Game.LEFT, 20);
        int edge = Game.px();
        assertTrue(edge < x, "LEFT walks left");
        Game.hold(Game.LEFT, 6);
        assertEquals(edge, Game.px(), "the wall at the left end stops him");

        // UP is held about 1.2 s (60 polls of 20 ms) while the lowest feet y is kept; y below 250
        // means a rise of more than 74 pixels.
        GameCanvas.instance.keyPressed(Game.UP);
        int top = 324;
        for (int i = 0; i < 60; i++) { Game.sleep(20); top = Math.min(top, Game.py()); }
        GameCanvas.instance.keyReleased(Game.UP);
        Game.waitFor("the landing", () -> Game.py() == 324 && (p.subState == 0 || p.subState == 2));
        assertTrue(top < 250, "UP jumps: highest feet y " + top);
        assertEquals(324, Game.py(), "and he lands on the floor again");
        assertEquals(edge, Game.px(), "straight up");

        // At x 500 one UP press enters climbing sub-state 11, and 45 ticks of UP bring his feet to
        // the upper floor at y 180.
        Game.teleport(500, 324);
        Game.press(Game.UP);
        assertEquals(11, p.subState, "UP at the ladder (col 14) takes it");
        Game.hold(Game.UP, 45);
        assertEquals(180, Game.py(), "holding UP climbs to the upper floor");
        assertEquals(2, p.subState, "and he stands there");

        // Enemies 5, 9, 10 and 11 are removed so nothing hits him near the step.
        Game.remove(5, 9, 10, 11);
        Game.teleport(1440, 324);
        // Ten ticks of RIGHT from x 1440 reach the step; the x reached must lie between 1470 and
        // 1512 and stay put through six more ticks.
        Game.hold(Game.RIGHT, 10);
        int wall = Game.px();
        Game.hold(Game.RIGHT, 6);
        assertTrue(wall < 1512 && wall > 1470 && Game.px() == wall && Game.py() == 324,
            "the solid step (cols 42-43) stops him on the floor: " + wall + " " + Game.px());
    }

    @Test @Order(3)
    void enemiesFallToAStompTheCarAndTheStruggle() {
        freshLevel();
        // Immortal so enemy hits do not end the run while stomps and throws are checked.
        GameEngine.immortal = true;
        EnemyActor brawler = (EnemyActor) Game.entity(5);

        // The brawler is placed at 850 and moved to 860 once he walks off the upper floor's edge
        // past x 830; the wait also ends if it dies first.
        Game.remove(9);
        brawler.posX = 850 << 16;
        Game.teleport(800, 180);
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the edge of the upper floor", () -> Game.px() > 830);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        brawler.posX = 860 << 16;
        Game.waitFor("the player landed", () -> Game.py() == 324 || brawler.health <= 0);
        assertTrue(brawler.health <= 0, "jumping down onto the brawler stomps it: hp " + brawler.health);
        assertEquals(1, GameEngine.levelStats[1], "one enemy defeated");

        Game.restartLevel();
        GameEngine.immortal = true;
        Game.remove(5, 9, 10);
        EnemyActor grenadier = (EnemyActor) Game.entity(11);
        // At x 1499 he must already hold the car; up to four throws are made, each waiting for the
        // car back in his hands and then for the grenadier to lose health.
        Game.teleport(1499, 324);
        assertNotEquals(0, Game.player().animator.maskIndex, "he holds the car");
        for (int i = 0; i < 4 && grenadier.health > 0; i++) {
            Game.waitFor("the car in his hands", () -> Game.player().animator.maskIndex != 0 && Game.player().subState == 2);
            int hp = grenadier.health;
            Game.press(Game.FIRE);
            Game.waitFor("the car hits", () -> grenadier.health < hp);
        }
        assertTrue(grenadier.health <= 0, "thrown cars defeat the grenadier on the step");
        assertEquals(1, GameEngine.levelStats[1]);

        Game.restartLevel();
        Game.remove(9);
        EnemyActor grabber = (EnemyActor) Game.entity(5);
        grabber.posX = 760 << 16;
        Game.teleport(700, 324);
        // The grabber starts at 760, 60 pixels to his right; sub-state 15 marks the grab.
        Game.waitFor("the grabber grabs him", () -> Game.player().subState == 15);
        assertSame(grabber, Game.player().grabbed);
        int hp = Game.player().health;
        // Maps each prompt value to a key: 2 FIRE, 4 LEFT, 8 RIGHT, 16 UP; 32 lies past the
        // table's end and is sent as DOWN.
        int[] keys = {0, 0, Game.FIRE, 0, Game.LEFT, 0, 0, 0, Game.RIGHT, 0, 0, 0, 0, 0, 0, 0, Game.UP};
        // Up to 200 rounds; a prompt is answered only once the state timer passes 6, otherwise the
        // loop sleeps 20 ms. Health must be unchanged afterwards, so every answer has to be right.
        for (int i = 0; i < 200 && grabber.health > 0; i++) {
            int key = (Integer) Game.get(PlayerSprite.class, Game.player(), "promptKey");
            if (Game.player().stateTimer > 6 && key > 0) Game.press(key == 32 ? Game.DOWN : keys[key]);
            else Game.sleep(20);
        }
        assertTrue(grabber.health <= 0, "the prompted keys beat him in the struggle");
        assertEquals(hp, Game.player().health, "right keys only: no damage");
        assertEquals(1, GameEngine.levelStats[1]);
    }

    @Test @Order(4)
    void pickupsChangeHealthKeysAndPowerAndTheLeverRunsItsScript() {
        freshLevel();
        PlayerSprite p = Game.player();
        // Health 100, below the 200 seen as full after a respawn, so the +25 from the pickup
        // shows.
        p.health = 100;
        // RIGHT is held until the jump prompt (text 176) shows, passing key 1 at x 200; keysOwned
        // then holds 1 in slot 2.
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the jump prompt", () -> Game.shownText() == 176);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        assertArrayEquals(new int[] {0, 0, 1, 0, 0}, GameEngine.keysOwned, "key 1 (x 200) picked up on the way");
        // After the jump he walks back left past the health at x 250 and the power at x 300;
        // stopping below x 230 means both were crossed.
        Game.press(Game.UP);
        Game.waitFor("landed", () -> Game.py() == 324 && p.subState == 2);
        GameCanvas.instance.keyPressed(Game.LEFT);
        Game.waitFor("back at the health", () -> Game.px() < 230);
        GameCanvas.instance.keyReleased(Game.LEFT);
        assertEquals(125, p.health, "health (x 250) gives 25");
        assertEquals(1, GameEngine.powerLevel, "power (x 300)");
        assertEquals(32, Game.entity(2).mode, "a picked item is gone");
        // From x 620 on the upper floor, RIGHT is held past x 710 to cross the extra life at 700.
        Game.teleport(620, 180);
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the life", () -> Game.px() > 710);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        assertEquals(1, GameEngine.livesLeft, "the life on the upper floor (x 700)");

        // With enemies 15, 17 and 19 removed, DOWN at x 2790 starts the lever zone's script
        // (sub-state 17, text 180), which brings him to x 2826 with no key held.
        Game.remove(15, 17, 19);
        Game.teleport(2790, 324);
        Actor gate = Game.entity(21);
        Game.press(Game.DOWN);
        Game.waitFor("the lever zone's script", () -> p.subState == 17);
        assertEquals(180, Game.shownText(), "its text");
        Game.waitFor("at the lever", () -> Game.px() == 2826);
        assertEquals(0, gate.animator.getAnimIndex());
        // FIRE pulls the lever; gate entity 21 must switch from animation 0 to 1, and walking past
        // x 2885 shows the gate's place at 2868 no longer blocks him.
        Game.press(Game.FIRE);
        Game.waitFor("the gate opening", () -> gate.animator.getAnimIndex() == 1);
        assertEquals(178, Game.shownText(), "the script's text: the gate is open");
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitFor("him walking past the closed gate's place (x 2868)", () -> Game.px() > 2885);
        GameCanvas.instance.keyReleased(Game.RIGHT);
    }

    @Test @Order(5)
    void deathRespawnsAtTheCheckpointOrAsksToTryAgain() {
        freshLevel();
        // From x 1250, five ticks of RIGHT cross the checkpoint zone, which stores respawn x 1321
        // and y 324.
        Game.remove(5);
        Game.teleport(1250, 324);
        Game.hold(Game.RIGHT, 5);
        assertEquals(Arrays.asList(1321, 324), Arrays.asList(GameEngine.respawnX, GameEngine.respawnY), "the checkpoint zone (col 36) sets it");
        // The crate (entity 4) is moved to 600 so the respawn can be seen putting it back at 420;
        // with health 10 the gunman's shots kill him, and sub-state 16 marks the death.
        Game.entity(4).posX = 600 << 16;
        Game.player().health = 10;
        Game.waitFor("the gunman's shots", () -> Game.player().subState == 16);
        Game.waitFor("the respawn", () -> Game.player().subState != 16);
        // After the respawn he stands at the checkpoint with 200 health, and the level keeps
        // playing (nextState 3).
        assertEquals(Arrays.asList(1321, 324, 200), Arrays.asList(Game.px(), Game.py(), (int) Game.player().health), "back at the checkpoint, full health");
        assertEquals(420 << 16, Game.entity(4).posX, "the crate is back in its place");
        assertEquals(3, GameCore.nextState);

        Game.restartLevel();
        // With respawnX reset to -1, the same death has no checkpoint, so the try-again question
        // (string 148) shows and Yes restarts at x 72 with 200 health.
        assertEquals(-1, GameEngine.respawnX, "a restart forgets the checkpoint");
        Game.remove(5);
        Game.teleport(1250, 324);
        Game.player().health = 10;
        Game.waitFor("the try-again question", () -> Game.text().startsWith(Game.s(148)));
        Game.answer(true);
        Game.waitForLevel();
        assertEquals(Arrays.asList(0, 72, 200), Arrays.asList(GameEngine.currentLevel, Game.px(), (int) Game.player().health), "Yes plays the level again");
    }

    @Test @Order(6)
    void inGameCheatsAct() {
        freshLevel();
        // Cheat codes are typed as keys during play; #44* toggles, so typing it twice leaves
        // immortality off for the later tests.
        Game.type("#45*");
        assertArrayEquals(new int[] {0, 0, 1, 2, 3}, GameEngine.keysOwned, "#45* gives all keys");
        Game.type("#44*");
        assertTrue(GameEngine.immortal, "#44* immortality");
        Game.remove(5);
        // Health 10 at x 1250 is the setup that killed him in the death test; here 20 ticks there
        // must leave it at 10.
        Game.player().health = 10;
        Game.teleport(1250, 324);
        Game.ticks(20);
        assertEquals(10, Game.player().health, "the gunman's shots do nothing");
        Game.type("#44*");
        assertFalse(GameEngine.immortal, "and again: off");
    }

    @Test @Order(7)
    void thePadMovesThePlayer() {
        freshLevel();
        Game.remove(5);
        // Pad presses are pointer events on the canvas: (60, 254) is the right arrow, (12, 254)
        // the left one and (36, 206) up.
        Game.teleport(600, 324);
        int x = Game.px();
        GameCanvas.instance.pointerPressed(60, 254);
        Game.ticks(5);
        GameCanvas.instance.pointerReleased(60, 254);
        assertTrue(Game.px() > x + 20, "the pad's right arrow walks right: " + x + " -> " + Game.px());
        // Ten ticks after release x is read twice, three ticks apart, and must not change.
        Game.ticks(10);
        int stop = Game.px();
        Game.ticks(3);
        assertEquals(stop, Game.px(), "releasing it stops him");
        GameCanvas.instance.pointerPressed(12, 254);
        Game.ticks(5);
        GameCanvas.instance.pointerReleased(12, 254);
        assertTrue(Game.px() < stop, "the left arrow walks left");
        Game.ticks(4);
        GameCanvas.instance.pointerPressed(36, 206);
        int top = 324;
        // Ten single-tick polls keep the lowest feet y; below 280 means a rise of more than 44
        // pixels from the floor at 324.
        for (int i = 0; i < 10; i++) { Game.ticks(1); top = Math.min(top, Game.py()); }
        GameCanvas.instance.pointerReleased(36, 206);
        assertTrue(top < 280, "the up arrow jumps: " + top);
    }

    @Test @Order(8)
    void pauseResumeRestartQuitAndHiding() {
        freshLevel();
        Game.hold(Game.RIGHT, 4);
        int x = Game.px();
        Game.press(Game.SOFT_R);
        Game.waitFor("the pause menu", () -> GameCore.focusedWidget == GameCore.pauseMenu);
        // In order: Resume (19), string 21, Restart (20), strings 7 and 8, and Quit (22).
        assertEquals(Arrays.asList(Game.s(19), Game.s(21), Game.s(20), Game.s(7), Game.s(8), Game.s(22)), Game.items());
        Game.ticks(5);
        assertEquals(x, Game.px(), "the level stands still");
        Game.choose(Game.s(19));
        Game.waitFor("play again", () -> GameCore.nextState == 3 && GameCore.gameState == 3);
        Game.hold(Game.RIGHT, 3);
        assertTrue(Game.px() > x, "Resume: the same level goes on");

        // Hiding and showing the canvas must bring back the pause menu rather than resume play.
        GameCanvas.instance.hideNotify();
        Game.ticks(3);
        GameCanvas.instance.showNotify();
        Game.waitFor("the pause menu after hiding", () -> GameCore.focusedWidget == GameCore.pauseMenu);
        Display display = Display.getDisplay(PlatformMIDlet.instance);
        display.setCurrent(new Form("call"));               // another screen in front, as for an incoming call
        Game.waitFor("the canvas hidden", () -> !GameCanvas.instance.isShown());
        // assertTimeoutPreemptively runs renderFrame on another thread and fails if it takes more
        // than 3 s while the canvas is not shown.
        assertTimeoutPreemptively(Duration.ofSeconds(3), GameCanvas::renderFrame, "a frame asked for while hidden is not waited for");
        display.setCurrent(GameCanvas.instance);
        Game.waitFor("the pause menu when shown again", () -> GameCanvas.instance.isShown() && GameCore.focusedWidget == GameCore.pauseMenu);
        // Restart asks with the same prompt string (97) as Exit, and Yes reloads level 0 at x 72.
        Game.choose(Game.s(20));
        assertTrue(Game.text().startsWith(Game.s(97)), "Restart asks first");
        Game.answer(true);
        Game.waitForLevel();
        assertEquals(Arrays.asList(0, 72), Arrays.asList(GameEngine.currentLevel, Game.px()), "Restart: level 0 from its start");

        // Quitting must leave phase 0, so no level is running afterwards.
        Game.quitLevel();
        assertSame(GameCore.mainMenu, GameCore.focusedWidget, "Quit: the main menu");
        assertEquals(0, GameEngine.phase);
    }
}
