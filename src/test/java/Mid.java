import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: the real MIDlet in a display-less MicroEmulator (a fresh class loader, so fresh
 * statics, per launch), driven through Game's own key and pointer handlers. Game's classes are
 * reached by reflection only: "name" is a Game field, "Class.name" another class's static.
 */
final class Mid implements AutoCloseable {
    /**
     * Key codes handed straight to the display's key handlers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    final ClassLoader cl;
    final Class<?> game;
    private final Object canvas;
    private final Thread loop;
    private final DisplayAccess display;

    static {
        // Every launch uses this shared home unless home() points elsewhere first.
        home(new File("target/microemu-home"));
    }

    private Mid(MIDlet midlet, Thread loop) throws Exception {
        cl = midlet.getClass().getClassLoader();
        game = cl.loadClass("Game");
        // Game's instance methods are called on this object.
        canvas = get("GloftMUM3.mainScreen");
        this.loop = loop;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Where MicroEmulator keeps its configuration and "--rms file" stores, for the launches that follow. */
    static void home(File dir) {
        try {
            Field f = org.microemu.app.Config.class.getDeclaredField("meHome");
            f.setAccessible(true);
            f.set(null, dir.getAbsoluteFile());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet (480x800, game.jad, memory RMS unless `extra` says otherwise), frames flat out. */
    static Mid launch(String... extra) throws Exception {
        // Snapshots taken before launching, so a MIDlet or game thread from an earlier launch in
        // this JVM is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Set<Thread> old = Thread.getAllStackTraces().keySet();
        // Seven base arguments, then extra, then the MIDlet class last: with "--rms", "file" that
        // makes ten.
        String[] args = new String[8 + extra.length];
        String[] base = {"--appclasspath", new File("target/classes").getAbsolutePath(),
            "--propertiesjad", new File("game.jad").getAbsolutePath(), "--resizableDevice", "480", "800"};
        System.arraycopy(base, 0, args, 0, 7);
        System.arraycopy(extra, 0, args, 7, extra.length);
        args[args.length - 1] = "GloftMUM3";
        org.microemu.app.Headless.main(args);
        // Polls every 10 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Thread loop = m == before || m == null || !m.getClass().getName().equals("GloftMUM3") ? null : gameLoop(old);
            if (loop != null) {
                Mid mid = new Mid(m, loop);
                // frameStep 0 lets frames follow each other without sleeping; freeze and thaw work
                // by changing it.
                mid.set("frameStep", 0); // no test here needs real time
                return mid;
            }
        }
        throw new AssertionError("MIDlet did not start");
    }

    /** The new thread running Game.run(). */
    private static Thread gameLoop(Set<Thread> old) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // Only a thread that did not exist before the launch and has Game.run on its
                // stack.
                if (!old.contains(t) && e.getClassName().equals("Game") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Launched and booted: everything loaded, at the sound question (state 2). */
    static Mid booted() throws Exception {
        Mid m = launch();
        m.waitState(2);
        return m;
    }

    /** Booted, sound "No", past the title: the main menu (state 6). */
    static Mid toMenu(String... extra) throws Exception {
        Mid m = launch(extra);
        m.waitState(2);
        m.press(FIRE);
        m.waitState(3);
        m.press(FIRE);
        m.waitState(6);
        return m;
    }

    /** New game (no save), difficulty as offered: level 0 in play (state 5). */
    static Mid toPlay() throws Exception {
        Mid m = toMenu();
        m.choose(1022);
        m.waitState(21);
        m.press(FIRE);
        m.waitState(5);
        return m;
    }

    /** From the main menu, level n loaded as Continue loads it, in play (state 5). */
    static Mid toLevel(int n) throws Exception {
        Mid m = toMenu();
        m.freeze();
        m.set("levelIndex", n);
        m.call("startState", 5);
        m.thaw();
        m.waitState(5);
        return m;
    }

    /** The pipe puzzle from the main menu, at its intro (state 9). */
    static Mid toPuzzle() throws Exception {
        Mid m = toMenu();
        m.choose(1059);
        m.waitState(9);
        return m;
    }

    /** Moves the menu cursor to the entry with text `id` and confirms it. */
    void choose(int id) throws Exception {
        short[] items = items();
        int i = 0;
        // An id not in the menu runs past the end with ArrayIndexOutOfBoundsException.
        while (items[i] != id) {
            i++;
        }
        while (i("cursor") != i) {
            // One step at a time; each press waits two frames, so the cursor read next is current.
            press(i("cursor") < i ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Pages the puzzle intro with FIRE until the timed board (stage 1) runs. */
    void startBoard() throws Exception {
        // At most 20 pages; the assert fails if the board has not started by then.
        for (int n = 0; n < 20 && i("boardStage") == 0; n++) {
            press(FIRE);
        }
        assertEquals("boardStage", 1, i("boardStage"));
    }

    // ------------------------------------------------------------------ fields and methods

    private Field field(String name) throws Exception {
        int dot = name.indexOf('.');
        // With no dot, dot is -1 and substring(0) keeps the whole name.
        Class<?> c = dot > 0 ? cl.loadClass(name.substring(0, dot)) : game;
        Field f = c.getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(null);
    }

    int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean z(String name) throws Exception {
        return (Boolean) get(name);
    }

    void set(String name, Object value) throws Exception {
        Field f = field(name);
        f.set(null, f.getType() == long.class ? ((Number) value).longValue() : value);
    }

    /** An instance field of a game object (its own class's or a superclass's). */
    static Field field(Object o, String name) throws Exception {
        // Stops at the class just below Object, rethrowing NoSuchFieldException there.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == Object.class) {
                    throw e;
                }
            }
        }
    }

    static int of(Object o, String name) throws Exception {
        // Any Number field is read as an int; a long is truncated.
        return ((Number) field(o, name).get(o)).intValue();
    }

    static void put(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    /** The player (Entity.player). */
    Object player() throws Exception {
        return get("Entity.player");
    }

    /** Puts the player's feet at (x, y) px, the camera on him (only what is near it moves). */
    void teleport(int x, int y) throws Exception {
        freeze();
        // Positions are fixed point with 8 bits of fraction: 583 px is stored as 149248.
        put(player(), "posX", x << 8);
        put(player(), "posY", y << 8);
        // Frozen so the loop cannot move the player between the two writes and the camera move.
        call("centerCamera");
        thaw();
    }

    /** Waits until the level's opening cutscene, which starts on its first frames, has played. */
    void endOfIntro() throws Exception {
        frames(3);
        // flagF stays set while the cutscene runs; after 500 frames GameState.lockMask must still
        // be 0.
        for (int n = 0; n < 500 && z("flagF"); n++) {
            frames(1);
        }
        assertEquals(0, i("GameState.lockMask"));
    }

    /** Sets a field the loop changes every frame (a timer) between two frames, so the write is not lost. */
    void setBetweenFrames(String name, Object value) throws Exception {
        freeze();
        set(name, value);
        thaw();
    }

    /** Calls a Game method by name and argument count; instance methods on the canvas. */
    Object call(String name, Object... args) throws Exception {
        return callOn(canvas, name, args);
    }

    /**
     * Through method handles: after a few reflective calls the JDK would define an accessor
     * class in the MIDlet's class loader, which that loader cannot link.
     */
    Object callOn(Object target, String name, Object... args) throws Exception {
        // The first declared method with this name and argument count; overloads of one count are
        // not told apart.
        for (Method m : (target == canvas ? game : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                try {
                    return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
                } catch (Error | Exception e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object newSprite() throws Exception {
        java.lang.reflect.Constructor<?> c = cl.loadClass("Sprite").getDeclaredConstructor();
        c.setAccessible(true);
        try {
            // A method handle for the same reason as in callOn.
            return MethodHandles.lookup().unreflectConstructor(c).invoke();
        } catch (Error | Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The menu shown (text ids). */
    short[] items() throws Exception {
        return (short[]) get("activeKeyMap");
    }

    int[] scores() throws Exception {
        return (int[]) get("highScores");
    }

    String text(int id) throws Exception {
        return (String) call("getText", id);
    }

    // ------------------------------------------------------------------ input and time

    /**
     * Keys and taps go, as on the device, through MicroEmulator's event thread (which also
     * paints) to Game's handlers; each method returns once they are handled.
     */
    void down(int key) throws Exception {
        // No frames waited: down and up leave a key held across frames.
        display.keyPressed(key);
        sync();
    }

    void up(int key) throws Exception {
        display.keyReleased(key);
        sync();
    }

    /** Pressed and released between two frames, then two frames to see it. */
    void press(int key) throws Exception {
        display.keyPressed(key);
        display.keyReleased(key);
        sync();
        frames(2);
    }

    void press(int key, int times) throws Exception {
        for (int n = 0; n < times; n++) {
            press(key);
        }
    }

    /** A tap at (x, y) of the 480x800 screen; paint turns it into keys, so three frames follow. */
    void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        sync();
        // One frame between press and release, so paint sees the pointer down.
        frames(1);
        display.pointerReleased(x, y);
        sync();
        frames(3);
    }

    /** Calls a Game method on the event thread, as the device calls hideNotify and showNotify. */
    void onEventThread(String method) throws Exception {
        // The lambda cannot throw a checked exception; the failure is carried out and rethrown
        // here after sync.
        Exception[] failed = {null};
        display.getDisplay().callSerially(() -> {
            try {
                call(method);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        sync();
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    /** A short interruption (a call, a notice): hideNotify and showNotify between two frames. */
    void interrupt() throws Exception {
        freeze();
        onEventThread("hideNotify");
        onEventThread("showNotify");
        thaw();
    }

    private void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs tasks in order, so this one runs only after the events queued before
        // it.
        display.getDisplay().callSerially(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            fail("the event thread is stuck");
        }
    }

    /** Waits until n more frames have started (frameCounter counts once per frame). */
    void frames(int n) throws Exception {
        int target = i("frameCounter") + n;
        // Deadline 5 s plus 200 ms a frame: 15 frames may take 8 s.
        for (long end = System.currentTimeMillis() + 5000 + n * 200L; i("frameCounter") < target; Thread.sleep(1)) {
            if (System.currentTimeMillis() > end) {
                fail("the game loop stopped at frame " + i("frameCounter"));
            }
        }
    }

    void waitState(int state) throws Exception {
        waitFor("screenState", state);
    }

    /** Waits up to 15 s for a Game int field to take a value. */
    void waitFor(String name, int value) throws Exception {
        // On timeout the assert reports the field's last value.
        for (long end = System.currentTimeMillis() + 15000; i(name) != value && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        assertEquals(name, value, i(name));
    }

    /**
     * Holds the loop still between two frames, so shared statics can be used from the test: a
     * long frame budget puts it to sleep after its paint. (Game.paused would not do: the loop then
     * spins on fields it never reads again.)
     */
    void freeze() throws Exception {
        set("frameStep", 1500);
        // The loop must be seen asleep for 30 ms without a break; any other sighting restarts the
        // count.
        for (long asleep = System.currentTimeMillis(); System.currentTimeMillis() - asleep < 30; Thread.sleep(1)) {
            StackTraceElement[] top = loop.getStackTrace();
            if (loop.getState() != Thread.State.TIMED_WAITING || top.length == 0 || !top[0].getMethodName().equals("sleep")) {
                asleep = System.currentTimeMillis();
            }
        }
    }

    void thaw() throws Exception {
        set("frameStep", 0);
        // Wakes the loop from the long sleep freeze put it in.
        loop.interrupt();
    }

    /** GloftMUM3.destroyApp has run. */
    boolean ended() throws Exception {
        return get("GloftMUM3.instance") == null;
    }

    /** Ends the loop (exitRequested), which destroys the MIDlet. */
    @Override
    public void close() throws Exception {
        if (!ended()) {
            set("exitRequested", true);
            thaw();
        }
        // Waits up to 5 s; returns without failing if the MIDlet has not ended.
        for (long end = System.currentTimeMillis() + 5000; !ended() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }
}
