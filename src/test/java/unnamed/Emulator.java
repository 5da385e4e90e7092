package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;
import javax.swing.SwingUtilities;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet of the suite in MicroEmulator's headless host inside the test JVM,
 * presses keys on it and runs probe methods inside the MIDlet's own class loader, where the
 * game's classes and their state live.
 */
final class Emulator {
    /**
     * Negative codes for the non-character keys; digit keys are pressed as their chars, as in
     * press('7').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the MIDlet with the suite's descriptor, where the given "Name: value" lines replace or
     * add properties. Record stores live in memory, or, when persistent, in files under the test
     * JVM's home folder (see pom.xml), which keep them across a restart.
     */
    static Emulator start(String midletClass, boolean persistent, String... properties) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("suite.jad"))) {
            boolean replaced = false;
            for (String property : properties) {
                // The prefix runs up to and including the colon, so "FASTLOGOS: 1" drops any line
                // starting "FASTLOGOS:". Each property needs a colon: without one the prefix is
                // empty and matches every line.
                replaced |= line.startsWith(property.substring(0, property.indexOf(':') + 1));
            }
            if (!replaced) {
                jad.append(line).append('\n');
            }
        }
        for (String property : properties) {
            jad.append(property).append('\n');
        }
        // The folder target must already exist.
        File file = File.createTempFile("test", ".jad", new File("target"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.toString().getBytes("UTF-8"));
        }
        // An earlier MIDlet may still be registered, so only a different one of the wanted class
        // counts as started.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        final String[] args = persistent
                ? new String[] {"--rms", "file", midletClass, "--propertiesjad", file.getPath()}
                : new String[] {"--rms", "memory", midletClass, "--propertiesjad", file.getPath()};
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // Daemon, so the host thread never keeps the test JVM alive.
        host.setDaemon(true);
        host.start();
        MIDlet midlet = null;
        // 300 polls of 50 ms give the MIDlet about 15 seconds.
        for (int i = 0; i < 300; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != previous && midlet.getClass().getName().equals(midletClass)) {
                return new Emulator(midlet);
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    /**
     * Presses and releases a key, then gives the game a few frames to act on it. Program F's canvas
     * holds one pending key until its loop takes it, and a later key would replace it: the next key
     * waits until it is taken.
     */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            // Fetched for each key, since the previous key may have changed the screen.
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(key);
            Thread.sleep(60);
            display.keyReleased(key);
            Thread.sleep(140);
            Object canvas = display.getCurrent();
            // Compared by name: the canvas class comes from the MIDlet's class loader, so a class
            // literal from the test's loader would never match.
            if (canvas != null && canvas.getClass().getName().equals("unnamed.GameCanvas")) {
                Field pending = canvas.getClass().getDeclaredField("lastKey");
                pending.setAccessible(true);
                // Waits up to 5 seconds for the loop to take the key, so it is not overwritten by
                // the next one.
                for (long end = System.currentTimeMillis() + 5000; pending.getInt(canvas) != 0 && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                }
            }
        }
    }

    /**
     * Presses the keys until the probe method returns the expected value: a busy game can miss a
     * key, or ignore it while a screen changes, so the keys are pressed again when a wait of some
     * seconds shows that they did not take. Nothing is pressed once the value is reached.
     */
    void pressUntil(int[] keys, Object expected, String className, String method, Object... args) throws Exception {
        // The value is checked before each press. Presses stop after 10 attempts of up to 3
        // seconds each.
        for (int attempt = 1; !expected.equals(probe(className, method, args)); attempt++) {
            press(keys);
            try {
                await(expected, 3000, className, method, args);
            } catch (AssertionError missed) {
                if (attempt == 10) {
                    throw missed;
                }
            }
        }
    }

    void pressUntil(int key, Object expected, String className, String method, Object... args) throws Exception {
        pressUntil(new int[] {key}, expected, className, method, args);
    }

    /** Pauses the MIDlet on the AWT thread, as the host does when its window is minimised. */
    void pause() throws Exception {
        // invokeAndWait returns once pauseApp has run, and must not be called on the AWT thread
        // itself.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(midlet).pauseApp();
            }
        });
    }

    /** Starts the paused MIDlet again on the AWT thread, as the host does when its window is restored. */
    void resume() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess(midlet).startApp();
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so they are wrapped.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Calls a static method of a probe class, loaded by the MIDlet's class loader. */
    Object probe(String className, String method, Object... args) throws Exception {
        // The test's own loader would give a separate copy of the class with its own statics, so
        // this loader is used to see the game's state.
        Class<?> probe = midlet.getClass().getClassLoader().loadClass("unnamed." + className);
        for (Method m : probe.getDeclaredMethods()) {
            // Matched by name and argument count only; the first match wins. Primitive parameters
            // take the boxed arguments.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Waits until the probe method returns the expected value; fails after the timeout. */
    void await(Object expected, long millis, String className, String method, Object... args) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object value = null;
        while (System.currentTimeMillis() < end) {
            value = probe(className, method, args);
            // Compared with equals, so the boxed types must match: Integer 7 never equals Long 7.
            if (expected.equals(value)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(className + "." + method + " is " + value + ", expected " + expected);
    }

    /** Ends the MIDlet as the host would, unless it has ended itself. */
    void stop() throws Exception {
        // The context is gone once the MIDlet has ended itself, and destroying it again is
        // skipped.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** Deletes the record stores that persistent sessions keep under the home folder. */
    static void clearStores() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first, since a folder that still holds files is not deleted.
        file.delete();
    }
}
