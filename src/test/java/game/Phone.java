package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Boots the real MIDlet in MicroEmulator's headless mode, once a JVM, and reaches the game's
 * classes, which live in MicroEmulator's class loader, by reflection.
 */
class Phone
{
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_8 = 56,
            LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ClassLoader loader;
    static Object screen;

    /** Boots the phone and waits for the splash; the frame loop then runs as on a phone. */
    static synchronized void boot() throws Exception
    {
        if (loader != null)
            return;
        Headless.main(new String[] { "game.NC_MIDlet" });
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.NC_MIDlet"), 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the screen exists", () -> get("GameScreen", "instance") != null, 10000);
        screen = get("GameScreen", "instance");
    }

    /** Boots, waits for the splash and the legal text to end, and opens the main menu. */
    static void toMenu() throws Exception
    {
        boot();
        set("GameScreen", "frameDelay", 25);
        waitFor("the startup", () -> menu() != null, 20000);
        set("GameScreen", "playing", false);
        if (state() != 0)
            call(screen, "setNextState", 0);
        waitFor("the main menu", () -> state() == 0 && (Boolean)call(menu(), "isActive"), 20000);
        call(menu(), "open", 2);
    }

    /** Starts the level from the main menu with a fresh session, and returns the hero. */
    static Object play(int level) throws Exception
    {
        toMenu();
        call(screen, "resetSession");
        call(screen, "showNotify");
        set("GameScreen", "level", level);
        call(screen, "setNextState", 6);
        waitFor("play", () -> state() == 2 && get("GameScreen", "hero") != null, 10000);
        frames(2);
        return get("GameScreen", "hero");
    }

    /** The first active actor of that kind whose record comes after the one given. */
    static Object actor(int kind, Object after)
    {
        boolean passed = after == null;
        for (Object actor : (Object[])get("GameScreen", "actors"))
        {
            if (actor != null && (Short)field(actor, "kind") == kind && (Boolean)call(actor, "isActive") && passed)
                return actor;
            passed |= actor == after;
        }
        throw new AssertionError("no actor of kind " + kind);
    }

    static int number(Object target, String name)
    {
        return (Integer)field(target, name);
    }

    /**
     * Puts the actor dx pixels to the right of the hero, on his line, holding back its strikes.
     * The game thread writes these fields too, so they are written until they stay.
     */
    static void place(Object actor, int dx) throws InterruptedException
    {
        Object hero = get("GameScreen", "hero");
        do
        {
            setField(actor, "cooldown", 1000);
            setField(actor, "posX", number(hero, "posX") + (dx << 8));
            setField(actor, "posY", field(hero, "posY"));
            frames(1);
        } while (Math.abs(number(actor, "posX") - number(hero, "posX") - (dx << 8)) > 512 || number(actor, "cooldown") < 900);
    }

    /** Takes the view and the hero to x, as walking there would. */
    static void walkTo(int x) throws InterruptedException
    {
        Object hero = get("GameScreen", "hero");
        setField(get("GameScreen", "camera"), "minScroll", x - 51);
        do
        {
            setField(hero, "posX", x << 8);
            frames(1);
        } while (Math.abs(number(hero, "posX") - (x << 8)) > (8 << 8));
    }

    static void face(boolean left)
    {
        Object hero = get("GameScreen", "hero");
        int flags = (Integer)field(hero, "flags");
        setField(hero, "flags", left ? flags | 1 : flags & ~1);
    }

    /** Moves the menu's highlight to the entry with that label, as a player would, and selects it. */
    static void choose(String label) throws InterruptedException
    {
        String[] labels = (String[])get("GameScreen", "menuLabels");
        int[] entries = (int[])call(menu(), "menuEntries");
        int index = 0;
        while (!labels[entries[index]].equals(label))
            index++;
        while ((Integer)field(menu(), "selected") != index)
            tap(KEY_8);
        tap(KEY_5);
    }

    static Object menu()
    {
        return get("GameScreen", "menu");
    }

    static int state()
    {
        return (Integer)field(screen, "state");
    }

    static Class<?> type(String name)
    {
        try
        {
            return Class.forName(name.contains(".") ? name : "game." + name, true, loader);
        } catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    static Field find(Class<?> type, String name) throws NoSuchFieldException
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String type, String name)
    {
        try
        {
            return find(type(type), name).get(null);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(String type, String name, Object value)
    {
        try
        {
            find(type(type), name).set(null, value);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static Object field(Object target, String name)
    {
        try
        {
            return find(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void setField(Object target, String name, Object value)
    {
        try
        {
            find(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of an object, or a static one when target is a class name. */
    static Object call(Object target, String name, Object... args)
    {
        Class<?> type = target instanceof String ? type((String)target) : target.getClass();
        for (Method m : type.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                try
                {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (ReflectiveOperationException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void press(int key)
    {
        call(screen, "keyPressed", key);
    }

    static void release(int key)
    {
        call(screen, "keyReleased", key);
    }

    /** Waits for that many frames to be painted, while the game runs. */
    static void frames(int count) throws InterruptedException
    {
        for (int i = 0; i < count; i++)
        {
            int ticks = (Integer)get("GameScreen", "stateTicks");
            waitFor("a frame", () -> (Integer)get("GameScreen", "stateTicks") != ticks || !(Boolean)get("GameScreen", "running"),
                    2000);
        }
    }

    static void tap(int key) throws InterruptedException
    {
        // Two frames, since a press that lands between a frame's key read and its tick is first
        // seen by the frame after.
        press(key);
        frames(2);
        release(key);
        frames(1);
    }

    static void hold(int key, int frameCount) throws InterruptedException
    {
        press(key);
        frames(frameCount);
        release(key);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
