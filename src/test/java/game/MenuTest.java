/*
 * Drives the real menu through key taps and checks GameScreen's statics. The @Before step opens
 * the main menu, and each test picks entries with choose and waits on the screen state. The tests
 * cover new game with a difficulty, the sound and vibration toggles, the help and credits screens,
 * continue, and the pause list during play with its freeze, resume and return to the main menu.
 */
package game;

import org.junit.Before;
import org.junit.Test;

import static game.Phone.*;
import static org.junit.Assert.*;

public class MenuTest
{
    @Before
    public void mainMenu() throws Exception
    {
        toMenu();
    }

    static boolean playing()
    {
        return (Boolean)get("GameScreen", "playing");
    }

    @Test
    public void newGameAsksTheDifficultyThenShowsTheStoryAndPlays() throws Exception
    {
        set("GameScreen", "level", 4);
        choose("NEW GAME");
        choose("HARD");
        waitFor("the intro story", () -> state() == 4, 2000);
        assertEquals(2, get("GameScreen", "difficulty"));
        assertEquals("the session starts again", 1, get("GameScreen", "level"));
        // Waits between the taps let each story page take its tap.
        frames(16);
        tap(KEY_5);
        frames(11);
        tap(KEY_5);
        waitFor("play", () -> state() == 2 && get("GameScreen", "hero") != null, 5000);
        // On hard the hero's full health is two thirds of 30.
        assertEquals(20, field(get("GameScreen", "hero"), "health"));
        waitFor("the menu closes in play", () -> !(Boolean)call(menu(), "isActive"), 1000);
    }

    @Test
    public void soundAndVibrationToggle() throws Exception
    {
        choose("SOUND : ON");
        assertFalse((Boolean)get("GameScreen", "soundOn"));
        Object[] sounds = (Object[])get("GameScreen", "sounds");
        assertEquals("the sounds stop", 1, call(sounds[12], "getState"));
        choose("SOUND : OFF");
        assertTrue((Boolean)get("GameScreen", "soundOn"));
        choose("VIB : ON");
        assertFalse((Boolean)get("GameScreen", "vibrationOn"));
        choose("VIB : OFF");
        assertTrue((Boolean)get("GameScreen", "vibrationOn"));
    }

    @Test
    public void controlsPagesAndBackToTheMainMenu() throws Exception
    {
        choose("CONTROLS");
        waitFor("the controls help", () -> state() == 11, 2000);
        frames(4);
        tap(KEY_5);
        assertEquals(1, get("GameScreen", "subState"));
        tap(LEFT_SOFT);
        waitFor("the main menu", () -> state() == 0, 2000);
    }

    @Test
    public void aboutShowsTheCredits() throws Exception
    {
        choose("ABOUT");
        waitFor("the credits", () -> state() == 12, 2000);
    }

    @Test
    public void continueLoadsTheLevelReachedWithFreshCounters() throws Exception
    {
        set("GameScreen", "introDone", false);
        // Without introDone the main list has 6 entries; CONTINUE makes 7.
        assertEquals("no CONTINUE before a game", 6, ((int[])call(menu(), "menuEntries")).length);
        set("GameScreen", "introDone", true);
        set("GameScreen", "level", 3);
        set("GameScreen", "coins", 7);
        choose("CONTINUE");
        waitFor("play", () -> state() == 2 && get("GameScreen", "hero") != null, 5000);
        assertEquals(3, get("GameScreen", "level"));
        assertEquals(0, get("GameScreen", "coins"));
    }

    @Test
    public void pauseMenuFreezesTheGameAndLeadsToHelpResumeAndMainMenu() throws Exception
    {
        set("GameScreen", "level", 1);
        call(screen, "setNextState", 6);
        waitFor("play", () -> state() == 2 && get("GameScreen", "hero") != null, 5000);
        frames(3);
        tap(LEFT_SOFT);
        // While the pause list is open, the playing flag is true.
        assertTrue("the left soft key pauses", playing());
        Object hero = get("GameScreen", "hero");
        int x = (Integer)field(hero, "posX");
        hold(KEY_6, 5);
        // With the pause list open, holding a key for 5 frames must leave the hero where he was.
        assertEquals("the hero is frozen", x, field(hero, "posX"));

        choose("CONTROLS");
        waitFor("help over the game", () -> state() == 11, 2000);
        tap(LEFT_SOFT);
        waitFor("the pause menu again", () -> state() == 2 && (Boolean)call(menu(), "isActive"), 2000);
        // Leaving help returns to the pause list, state 1, not the main menu.
        assertEquals(1, field(menu(), "state"));

        choose("RESUME");
        // RESUME clears playing, so keys move the hero again.
        assertFalse(playing());
        hold(KEY_6, 5);
        assertTrue("the hero walks again", (Integer)field(hero, "posX") > x);

        // A hidden screen pauses too.
        call(screen, "hideNotify");
        frames(3);
        assertTrue(playing());
        choose("MAIN MENU");
        waitFor("the main menu", () -> state() == 0, 2000);
        assertFalse(playing());
    }
}
