/*
 * Starts the game on the first startApp call by creating the GameScreen canvas, showing it and
 * running it on its own thread; destroyApp clears the display before signalling destruction.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NC_MIDlet extends MIDlet{
    final long            magic = 21637987;
    Display               display;
    GameScreen         canvas;
    static NC_MIDlet      instance;
    
    @Override
    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    @Override
    protected void pauseApp() { }

    @Override
    protected void startApp() {
        // The static instance makes later startApp calls, such as after a pause, do nothing, so
        // only one canvas and thread are made.
        if (instance == null) {
            instance = this;
            canvas = new GameScreen();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }
}
