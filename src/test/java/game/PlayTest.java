/*
 * JUnit tests that play level 1 through the Phone helpers. Before each test, playLevelOne starts
 * level 1 afresh and keeps the hero. Each test then presses keys, lets frames pass and reads or
 * sets game fields by name. The assertions check the hero's action codes, his positions (fixed
 * point, shifted by 8), his health and GameScreen's state numbers.
 */
package game;

import org.junit.Before;
import org.junit.Test;

import static game.Phone.*;
import static org.junit.Assert.*;

public class PlayTest
{
    Object hero;

    @Before
    public void playLevelOne() throws Exception
    {
        hero = play(1);
    }

    /**
     * Reads one numeric field of the hero by name, which the waits and assertions below need again
     * and again.
     */
    int heroInt(String name)
    {
        return number(hero, name);
    }

    @Test
    public void loadingLevelOneReachesPlay() throws Exception
    {
        // Kind 0 is the hero, and the camera's target is that same object.
        assertEquals((short)0, field(hero, "kind"));
        assertSame(hero, field(get("GameScreen", "camera"), "target"));
        // MakeResources writes level 1's map as 20 tiles of 48 pixels, which gives 960.
        assertEquals(960, get("TileMap", "levelWidth"));
        assertNotNull("level 1 has enemies", actor(1, null));
        // A draw count above 1 shows that drawing goes on after the first frame of play.
        waitFor("the actors of the view drawn", () -> (Integer)get("GameScreen", "drawCount") > 1, 2000);
    }

    @Test
    public void walkAndJumpMoveTheHeroWithinTheViewAndTheStreet() throws Exception
    {
        int x = heroInt("posX");
        hold(KEY_6, 10);
        assertTrue("6 walks right", heroInt("posX") > x);
        hold(KEY_4, 60);
        // Bit 0 of flags is set when he faces left.
        assertEquals("4 faces left", 1, heroInt("flags") & 1);
        int scroll = (Integer)field(get("GameScreen", "camera"), "scrollX");
        // Positions are 8.8 fixed point, and the hero stops 6 pixels right of the view's scroll.
        // With a scroll of 0 that is 6 << 8 = 1536.
        assertEquals("he stops at the view's edge", (scroll + 6) << 8, heroInt("posX"));
        // Key 1 jumps left, into the edge, so 3 has to send him right, and velX turns positive.
        tap(KEY_1);
        tap(KEY_3);
        assertTrue("3 at the edge jumps back off it", heroInt("velX") > 0);
        waitFor("the landing", () -> heroInt("action") == 0, 2000);
        hold(KEY_8, 40);
        // 92 << 8 = 23552: walking down stops at y 92, the street's lower edge.
        assertEquals("8 walks down to the street's edge", 92 << 8, heroInt("posY"));
        x = heroInt("posX");
        tap(KEY_3);
        // posZ is the height, so it rises above 0 once the jump leaves the ground.
        waitFor("a jump", () -> heroInt("posZ") > 0, 1000);
        waitFor("the landing", () -> heroInt("action") == 0, 2000);
        assertTrue("3 jumps right", heroInt("posX") > x);
    }

    @Test
    public void aStrikeHurtsWhatIsInFrontOnly() throws Exception
    {
        // Two different kind-1 enemies, both set to 50 health. One is placed at 20 and the other
        // at -20, on either side of the hero.
        Object front = actor(1, null), behind = actor(1, front);
        place(front, 20);
        place(behind, -20);
        setField(front, "health", 50);
        setField(behind, "health", 50);
        // face(false) turns him toward the positive offset, so front is ahead of him.
        face(false);
        tap(KEY_5);
        frames(6);
        // A bare strike takes 10 (50 to 40), and only the enemy in front counts as a hit.
        assertEquals(40, field(front, "health"));
        assertEquals(50, field(behind, "health"));
        assertEquals(1, get("GameScreen", "hitCount"));
    }

    @Test
    public void aHeldItemHitsHarderAndIsUsedUp() throws Exception
    {
        Object enemy = actor(1, null);
        place(enemy, 20);
        setField(enemy, "health", 50);
        face(false);
        set("Actor", "itemType", 0);
        set("Actor", "itemCount", 1);
        // With item type 0 held at a count of 1, the strike takes 20 (50 to 30) instead of 10.
        // Using up the last one sets itemType to -1.
        tap(KEY_5);
        frames(8);
        assertEquals(30, field(enemy, "health"));
        assertEquals(-1, get("Actor", "itemType"));
        waitFor("the end of the strike", () -> heroInt("action") == 0, 1000);
        // Type 1 has no count and stays.
        set("Actor", "itemType", 1);
        place(enemy, 20);
        tap(KEY_5);
        frames(8);
        // Type 1 takes another 20, from 30 to 10.
        assertEquals(10, field(enemy, "health"));
        assertEquals(1, get("Actor", "itemType"));
    }

    @Test
    public void blockStopsAHitFromTheFrontAndOpensACounterattack() throws Exception
    {
        Object enemy = actor(1, null);
        // At 300 the enemy is out of reach, so only the direct hurt calls touch the hero.
        place(enemy, 300);
        face(false);
        int health = heroInt("health");
        press(KEY_5);
        waitFor("a block", () -> heroInt("action") == 4, 1000);
        // Calling hurt directly lands the hit at a known moment, while the block (action 4) is on.
        call(hero, "hurt", 5, enemy);
        assertEquals("blocked", health, heroInt("health"));
        release(KEY_5);
        frames(1);
        // A strike right after a block comes out as the counterattack, action 11.
        tap(KEY_5);
        waitFor("a counterattack", () -> heroInt("action") == 11, 1000);
        waitFor("the end of the counterattack", () -> heroInt("action") == 0, 1000);
        press(KEY_5);
        waitFor("a block", () -> heroInt("action") == 4, 1000);
        // Turned away from the enemy, the same block no longer stops the 5 damage.
        face(true);
        call(hero, "hurt", 5, enemy);
        release(KEY_5);
        assertEquals("a hit from behind hurts", health - 5, heroInt("health"));
    }

    @Test
    public void aHeavyHitKnocksHimDownVibratesAndHeKicksFromTheGround() throws Exception
    {
        Object enemy = actor(1, null);
        place(enemy, 300);
        // The DeviceControl stub only counts startVibra calls, so the count shows whether the game
        // vibrated.
        int vibrations = (Integer)get("com.nokia.mid.ui.DeviceControl", "vibrations");
        set("GameScreen", "vibrationOn", false);
        // 5 damage gives the short hurt, action 5. Further down, 15 damage knocks him down to
        // lying (action 6) and vibrates once.
        call(hero, "hurt", 5, enemy);
        assertEquals("no vibration when it is off", vibrations, get("com.nokia.mid.ui.DeviceControl", "vibrations"));
        assertEquals(5, heroInt("action"));
        waitFor("the end of the hurt", () -> heroInt("action") == 0, 1000);
        set("GameScreen", "vibrationOn", true);
        call(hero, "hurt", 15, enemy);
        assertEquals(vibrations + 1, get("com.nokia.mid.ui.DeviceControl", "vibrations"));
        assertEquals("lying", 6, heroInt("action"));
        // Pressing 5 while lying gives the kick of furies, action 9.
        tap(KEY_5);
        waitFor("a kick of furies", () -> heroInt("action") == 9, 1000);
    }

    @Test
    public void skillsWorkOnlyOnceUnlocked() throws Exception
    {
        boolean[] skills = (boolean[])get("GameScreen", "skills");
        // The first pass runs with the three skills locked, the second with them unlocked. Each
        // skill move must give its plain result when locked.
        for (int unlocked = 0; unlocked < 2; unlocked++)
        {
            skills[0] = skills[1] = skills[2] = unlocked == 1;
            press(KEY_2);
            frames(1);
            press(KEY_5);
            frames(2);
            release(KEY_2);
            release(KEY_5);
            // Holding 2 and then 5 gives action 7 with the skills, and the plain strike, 3,
            // without them.
            int expected = unlocked == 1 ? 7 : 3;
            waitFor("2 then 5: " + expected, () -> heroInt("action") == expected, 1000);
            waitFor("the end of the strike", () -> heroInt("action") == 0, 1000);
            tap(KEY_7);
            // 7 gives lost judgement (action 8) only when unlocked; when locked he stays at action
            // 0.
            assertEquals("7", unlocked == 1 ? 8 : 0, heroInt("action"));
            waitFor("the end of lost judgement", () -> heroInt("action") == 0, 1000);
            // Jumps to the left keep him away from the enemies.
            tap(KEY_1);
            tap(KEY_1);
            // A second 1 in the air counts as a second jump only with the skills.
            assertEquals("jump twice", unlocked == 1 ? 2 : 1, heroInt("jumps"));
            waitFor("the landing", () -> heroInt("action") == 0, 2000);
        }
    }

    @Test
    public void deathCostsALifeAndHeGetsUpUntouchable() throws Exception
    {
        Object enemy = actor(1, null);
        place(enemy, 300);
        setField(hero, "health", 5);
        call(hero, "hurt", 5, enemy);
        // 5 damage at 5 health kills him: action 10, then getting up, action 12.
        assertEquals("dead", 10, heroInt("action"));
        waitFor("getting up", () -> heroInt("action") == 12, 2000);
        assertEquals(1, get("GameScreen", "lives"));
        int full = heroInt("health");
        assertEquals(30, full);
        call(hero, "hurt", 5, enemy);
        // While he is untouchable after getting up, a hurt of 5 leaves health at the full 30.
        assertEquals("untouchable", full, heroInt("health"));
    }

    @Test
    public void withoutLivesDeathLeadsToContinueThenYouDied() throws Exception
    {
        Object enemy = actor(1, null);
        place(enemy, 300);
        set("GameScreen", "lives", 0);
        set("GameScreen", "credits", 1);
        // 30 damage kills him from full health. With no lives left, the single credit is spent on
        // the continue screen, state 8.
        call(hero, "hurt", 30, enemy);
        waitFor("the continue screen", () -> state() == 8, 2000);
        assertEquals(0, get("GameScreen", "credits"));
        // The right soft key takes the continue: play resumes (state 2) with 2 lives and 30
        // health.
        tap(RIGHT_SOFT);
        waitFor("play again", () -> state() == 2, 2000);
        assertEquals(2, get("GameScreen", "lives"));
        assertEquals(30, heroInt("health"));
        set("GameScreen", "lives", 0);
        frames(30);
        // With no lives and no credits left, death leads to YOU DIED, state 15.
        call(hero, "hurt", 30, enemy);
        waitFor("YOU DIED without credits", () -> state() == 15, 2000);
    }

    @Test
    public void reachingTheEndShowsTheResultsThenTheNextLevel() throws Exception
    {
        // 930 is 30 pixels short of the level's 960. Walking right from there brings up the
        // results, state 7.
        walkTo(930);
        hold(KEY_6, 8);
        waitFor("the results", () -> state() == 7, 2000);
        // Pressing 5 on the results loads level 2 and returns to play, state 2.
        tap(KEY_5);
        waitFor("level 2", () -> state() == 2 && (Integer)get("GameScreen", "level") == 2, 5000);
    }
}
