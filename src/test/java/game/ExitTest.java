/*
 * Checks that choosing EXIT on the main menu clears GameScreen.running and that the MIDlet is then
 * gone within five seconds.
 */
package game;

import org.junit.Test;

import static game.Phone.*;
import static org.junit.Assert.*;

public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        toMenu();
        choose("EXIT");
        assertFalse((Boolean)get("GameScreen", "running"));
        waitFor("the MIDlet is destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() == null
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.NC_MIDlet"), 5000);
    }
}
