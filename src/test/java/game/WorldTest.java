/*
 * Tests the level content and how actors behave. The cases cover each of the six levels at load,
 * enemies that approach and strike, enemies that die and drop balls, boxes that give items, each
 * ball's effect, texts near the hero, the boss ending the game, and difficulty scaling. Each test
 * boots or plays a level, places actors through the Phone helpers, and asserts on fields read by
 * name.
 */
package game;

import java.util.Random;

import org.junit.Test;

import static game.Phone.*;
import static org.junit.Assert.*;

public class WorldTest
{
    @Test
    public void eachLevelShowsItsNameAndHoldsEnemiesBoxesAndBalls() throws Exception
    {
        boot();
        // The map bytes are a big-endian width of 200 and height of 1, then 200 tiles, with tile
        // 199 at index 4 + 199 = 203.
        byte[] wide = new byte[4 + 200];
        wide[1] = (byte)200;
        wide[3] = 1;
        wide[203] = 5;
        Object map = type("TileMap").getConstructor(short[].class, byte[].class).newInstance(new short[] { 48, 96 }, wide);
        // (byte)200 is -56 as a signed byte, so tile 199 gives 5 only if the width is read as 200.
        assertEquals("the last tile of a map 200 wide", 5, call(map, "getTile", 199, 0));
        String[] names = (String[])get("GameScreen", "levelNames");
        for (int level = 1; level <= 6; level++)
        {
            play(level);
            // Actor slot 29 holds the level-name banner; MakeResources lists slots 29 and 30 as
            // banners.
            Object banner = ((Object[])get("GameScreen", "actors"))[29];
            assertEquals(names[level], field(banner, "label"));
            int enemies = 0, boxes = 0, balls = 0;
            for (Object actor : (Object[])get("GameScreen", "actors"))
            {
                // An empty slot counts as kind -1 and so matches none of the counts.
                int kind = actor == null ? -1 : (Short)field(actor, "kind");
                // Kinds 1, 2 and 12 are the enemies.
                enemies += kind == 1 || kind == 2 || kind == 12 ? 1 : 0;
                boxes += kind == 4 ? 1 : 0;
                balls += kind == 10 ? 1 : 0;
            }
            assertTrue("enemies in level " + level, enemies >= 3);
            assertTrue("a box in level " + level, boxes >= 1);
            assertTrue("red balls in level " + level, balls >= 1);
        }
        // The loop ends on level 6, where the boss (kind 16) starts with 100 health.
        assertEquals("the boss ends level 6", 100, number(actor(16, null), "health"));
        waitFor("the banner goes", () -> !(Boolean)call(((Object[])get("GameScreen", "actors"))[29], "isActive"), 3000);
    }

    @Test
    public void anEnemyComesAtTheHeroAndStrikesHim() throws Exception
    {
        Object hero = play(1);
        Object enemy = actor(1, null);
        place(enemy, 70);
        // A cooldown of 0 lets the enemy strike as soon as it is in reach.
        setField(enemy, "cooldown", 0);
        int health = number(hero, "health");
        waitFor("the enemy's strike", () -> number(hero, "health") < health, 3000);
        // posX is 8.8 fixed point, so 60 << 8 is 60 pixels.
        assertTrue("it came at him", number(enemy, "posX") < number(hero, "posX") + (60 << 8));
    }

    @Test
    public void anEnemyDiesFromStrikesCountsTheHitAndDropsARedBall() throws Exception
    {
        Object hero = play(1);
        Object enemy = actor(1, null);
        place(enemy, 20);
        setField(enemy, "health", 30);
        face(false);
        // The first draw of this seed is even, so the red ball drops.
        set("GameScreen", "random", new Random(0));
        // At 10 per strike, 30 health lasts three strikes; the enemy is put back 20 ahead before
        // each one.
        for (int i = 0; i < 3; i++)
        {
            tap(KEY_5);
            waitFor("the end of the strike", () -> number(hero, "action") == 0, 1000);
            place(enemy, 20);
        }
        assertEquals("dying after 3 strikes", 6, number(enemy, "action"));
        assertEquals(3, get("GameScreen", "hitCount"));
        waitFor("the enemy is gone", () -> !(Boolean)call(enemy, "isActive"), 1000);
        // Pool group 0 holds the red balls and takes the first shared slots, so slot 0 is a red
        // ball.
        Object ball = ((Object[])get("GameScreen", "actors"))[0];
        assertTrue("a red ball from pool group 0", (Boolean)call(ball, "isActive"));
    }

    @Test
    public void aStruckBoxGivesItsItem() throws Exception
    {
        Object hero = play(1);
        Object box = actor(4, null);
        place(box, 20);
        face(false);
        tap(KEY_5);
        frames(4);
        assertFalse("the box breaks", (Boolean)call(box, "isActive"));
        Object item = actor(5, null);
        // The item carries parameter 0, which becomes itemType 0 with a count of 10 once the hero
        // touches it.
        assertEquals((byte)0, field(item, "param"));
        place(item, 0);
        frames(3);
        assertEquals(0, get("Actor", "itemType"));
        assertEquals(10, get("Actor", "itemCount"));
        assertFalse((Boolean)call(item, "isActive"));
    }

    @Test
    public void eachBallDoesItsJob() throws Exception
    {
        Object hero = play(1);
        set("GameScreen", "coins", 9);
        // findIdleActor(0) takes an unused red ball from pool group 0, and placing it on the hero
        // picks it up.
        place(call("GameScreen", "findIdleActor", 0), 0);
        frames(3);
        assertEquals(10, get("GameScreen", "coins"));
        // 9 coins plus this ball make 10, which turns into an extra life, giving 3.
        assertEquals("10 coins make a life", 3, get("GameScreen", "lives"));

        setField(hero, "health", 5);
        place(call("GameScreen", "findIdleActor", 1), 0);
        frames(3);
        assertEquals("the yellow ball restores health", 30, number(hero, "health"));

        boolean[] skills = (boolean[])get("GameScreen", "skills");
        skills[0] = true;
        // Pool group 3 holds the blue balls. With skill 0 already on, the ball unlocks skill 1 and
        // leaves skill 2 locked.
        place(call("GameScreen", "findIdleActor", 3), 0);
        frames(3);
        assertTrue("the blue ball gives the next skill", skills[1]);
        assertFalse(skills[2]);
        Object banner = ((Object[])get("GameScreen", "actors"))[30];
        // Banner slot 30 shows tutorial text 8 for the new skill.
        assertEquals(((String[])get("GameScreen", "tutorialTexts"))[8], field(banner, "label"));
    }

    @Test
    public void aTextShowsWhileTheHeroIsNear() throws Exception
    {
        play(1);
        // Level 1's first text stands at x 60 near the hero's start at 30, and the next one at
        // 150. Only the near one turns to state 1.
        Object near = actor(14, null), far = actor(14, near);
        frames(2);
        assertEquals(1, number(near, "state"));
        assertEquals(0, number(far, "state"));
    }

    @Test
    public void killingTheBossEndsTheGameWithTheEnding() throws Exception
    {
        Object hero = play(6);
        // 880 brings the hero close to the boss, which level 6 places at 900.
        walkTo(880);
        Object boss = actor(16, null);
        place(boss, 20);
        setField(boss, "health", 1);
        face(false);
        tap(KEY_5);
        waitFor("the results", () -> state() == 7, 3000);
        tap(KEY_5);
        waitFor("the ending", () -> state() == 5, 2000);
    }

    @Test
    public void difficultyScalesTheEnemiesAndTheirStrongerVariants() throws Exception
    {
        boot();
        set("GameScreen", "difficulty", 2);
        play(5);
        // Difficulty goes back to 1 after the level loads, so the health checked is the value set
        // at creation.
        Object plain = actor(2, null), strong = actor(12, null);
        set("GameScreen", "difficulty", 1);
        // 45 on hard gives 67, which is 45 × 1.5 = 67.5 rounded down.
        assertEquals("45 on hard", 67, number(plain, "health"));
        // The variant's 20 doubled is 40, and 40 × 1.5 on hard is 60.
        assertEquals("20, doubled for the variant, on hard", 60, number(strong, "health"));
    }
}
