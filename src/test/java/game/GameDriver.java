package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs game.MainMIDlet in MicroEmulator's headless mode, as the phone runs it, and drives it
 * through the canvas's key events. The game's classes belong to MicroEmulator's class loader:
 * their static state is read through it.
 */
public final class GameDriver
{
    /**
     * Negative, so they cannot clash with printable keys, which arrive as their character codes
     * (MenuTest presses '7').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Canvas canvas;

    /** Starts the MIDlet once per test JVM; hostArgs go before MicroEmulator's own (e.g. "--rms", "file"). */
    static synchronized Canvas start(String... hostArgs) throws Exception
    {
        // One MIDlet per JVM: later tests go on from the state earlier ones left, and hostArgs
        // count only on the first call.
        if (canvas == null)
            restart(hostArgs);
        return canvas;
    }

    /** Starts the MIDlet anew, as the phone does after the player left it: the running one is destroyed. */
    static synchronized Canvas restart(String... hostArgs) throws Exception
    {
        // Kept so the wait below can tell the new canvas from the one already showing.
        Canvas old = canvas;
        String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        // Host options first, then the JAD and, last, the MIDlet's class name.
        System.arraycopy(new String[] { "--propertiesjad", "target/game.jad", "game.MainMIDlet" }, 0, args, hostArgs.length, 3);
        Headless.main(args);
        // The wait matters because a canvas may not be current yet when main returns.
        waitFor("the game's canvas", () -> current() instanceof Canvas && current() != old);
        canvas = (Canvas) current();
        return canvas;
    }

    static Object current()
    {
        // With no MIDlet running the bridge may throw; that counts as no screen, so waitFor keeps
        // polling.
        try
        {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    static Class<?> gameClass(String name) throws Exception
    {
        // A class loaded through the test's own loader would be a separate class with its own
        // statics. Needs start() first: canvas is null before.
        return canvas.getClass().getClassLoader().loadClass("game." + name);
    }

    static Object get(String className, String field) throws Exception
    {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        // Static fields only: the receiver is null.
        return f.get(null);
    }

    static void set(String className, String field, Object value) throws Exception
    {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String className, String method, Object... args) throws Exception
    {
        for (Method m : gameClass(className).getDeclaredMethods())
        {
            // Matched by name and argument count only; the first such overload wins.
            if (m.getName().equals(method) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** A field of one of the game's objects, declared in its class or one above. */
    static Object field(Object object, String name) throws Exception
    {
        // getDeclaredField sees only a class's own fields, so each superclass is tried in turn.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            }
            catch (NoSuchFieldException e)
            {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The class name of the screen the canvas runs now. */
    static String screen() throws Exception
    {
        Object s = get("GameCanvas", "screen");
        return s == null ? null : s.getClass().getSimpleName();
    }

    /** Presses and releases a key as the phone does, giving the game a few frames to see it. */
    static void press(int keyCode) throws Exception
    {
        hold(keyCode, 150);
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) throws Exception
    {
        // getDeclaredMethod finds only methods the canvas's own class declares, not inherited
        // ones.
        Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method released = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        Thread.sleep(millis);
        released.invoke(canvas, keyCode);
        // Lets the game handle the release before the next key arrives.
        Thread.sleep(100);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits, at most 20 seconds, until the condition holds. */
    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any sleep, so one that already holds returns at once;
        // its exceptions end the wait.
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
