/*
 * Boots the game and walks the start sequence: the splash (state 16) with its logo, then the legal
 * text (subState 1), then loading and the main menu (state 0). It then checks what loading left
 * behind: 29 templates, 13 sounds, the title scene and menu actors, their images, and the title
 * scene's animation.
 */
package game;

import org.junit.Test;

import static game.Phone.*;
import static org.junit.Assert.*;

public class StartTest
{
    @Test
    public void startShowsSplashLegalTextLoadingAndTheMainMenu() throws Exception
    {
        boot();
        waitFor("the splash logo", () -> state() == 16 && field(screen, "logoImage") != null, 10000);
        tap(KEY_5);
        waitFor("the legal text", () -> (Integer)get("GameScreen", "subState") == 1, 5000);
        tap(KEY_5);
        waitFor("the main menu", () -> state() == 0 && get("GameScreen", "menuScene") != null, 20000);
        // The LOADING bar went through the 29 templates.
        assertEquals(29, get("GameScreen", "progressDone"));
        Object[] templates = (Object[])get("Actor", "templates");
        for (int kind = 0; kind < 29; kind++)
            assertNotNull("template " + kind, templates[kind]);
        // 13 sounds, one for each tone that MakeResources writes into sound.bin.
        assertEquals(13, ((Object[])get("GameScreen", "sounds")).length);
        Object scene = get("GameScreen", "menuScene");
        // Kind 25 is the title scene and kind 28 the menu actor.
        assertEquals((short)25, field(scene, "kind"));
        assertEquals((short)28, field(menu(), "kind"));
        short[][] sprites = (short[][])get("GameScreen", "sprites");
        assertNotNull("the HUD image", sprites[0]);
        assertNotNull("the title scene's image", sprites[9]);
        // The title scene animates.
        int frame = (Integer)field(scene, "frame");
        waitFor("the next frame of the title scene", () -> (Integer)field(scene, "frame") != frame, 2000);
    }
}
