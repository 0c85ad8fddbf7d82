package game;

import org.junit.Before;
import org.junit.Test;

import static game.Phone.*;
import static org.junit.Assert.*;

public class PlayTest
{
    @Before
    public void playLevelOne() throws Exception
    {
        toMenu();
        set("GameScreen", "level", 1);
        call(screen, "resetCounters");
        call(screen, "setNextState", 6);
        waitFor("play", () -> state() == 2 && get("GameScreen", "hero") != null, 10000);
    }

    @Test
    public void loadingLevelOneReachesPlay() throws Exception
    {
        Object hero = get("GameScreen", "hero");
        assertEquals((short)0, field(hero, "kind"));
        assertSame(hero, field(get("GameScreen", "camera"), "target"));
        assertEquals(960, get("TileMap", "levelWidth"));
        boolean enemy = false;
        for (Object actor : (Object[])get("GameScreen", "actors"))
            enemy |= actor != null && (Short)field(actor, "kind") == 1;
        assertTrue("level 1 has enemies", enemy);
        waitFor("the actors of the view drawn", () -> (Integer)get("GameScreen", "drawCount") > 1, 2000);
    }
}
