/*
 * The first test sets purchases, a menu entry, quest progress and a login, then saves them. It
 * waits for SaveWorker's queue to drain and loads the game's classes a second time through
 * NextStart. It then reads each value back by reflection from those fresh classes, whose static
 * fields start from the record store alone. The second test queues a save that cannot succeed
 * ahead of a good one and checks that the good one is still written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * What the game saves (the guide's progress, the login, and the lists
 * GameScreen writes through ItemLoader.save and SaveWorker when it leaves the world) is read back
 * on the next start. The next start is the game's classes loaded afresh over the same record
 * store, so nothing kept in memory is seen.
 */
public class SaveTest {
    @Test
    public void progressLoginAndListsComeBackOnTheNextStart() throws Exception {
        // Both tests need the running device, whose record store the fresh classes read later.
        TestDevice.start();
        Item.purchases.put("potion", new Integer(3));
        GameScreen.menuBuffer.put("last", "Inn");
        GameScreen.dialogState.stage = 4;
        GameScreen.dialogState.step = 2;
        // Writes stage 4 and step 2 to the record that MathUtil.read("save_1") returns below.
        GameScreen.dialogState.save();
        Credentials.user.set("ann");
        Credentials.pass.set("pw1");
        Credentials.save();
        Game.localMode = false;
        // Leaving the world queues the list writes on SaveWorker, which the loop below waits out.
        GameScreen.releaseStatic();
        // A 5000 ms deadline turns a stuck queue into a failed assert instead of a hung test.
        long end = System.currentTimeMillis() + 5000;
        while (SaveWorker.pendingSaves.size() > 0) {
            assertTrue("the saves are written", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        ClassLoader next = new NextStart();
        Class game = next.loadClass("unnamed.GameScreen");
        // Passing true runs the fresh GameScreen's static initialization, the start-up step whose
        // loading the next asserts check.
        Class.forName("unnamed.GameScreen", true, next);
        Object purchases = next.loadClass("unnamed.Item").getField("purchases").get(null);
        assertEquals(new Integer(3), call(purchases, "get", "potion"));
        assertEquals("Inn", call(game.getField("menuBuffer").get(null), "get", "last"));

        Object quest = next.loadClass("unnamed.QuestProgress").newInstance();
        // The raw record bytes are handed to a new QuestProgress's load, which parses stage and
        // step from them.
        byte[] saved = (byte[]) next.loadClass("unnamed.MathUtil").getMethod("read", String.class).invoke(null, "save_1");
        // The byte[] is wrapped in an Object[] so invoke receives it as the one argument.
        quest.getClass().getMethod("load", byte[].class).invoke(quest, new Object[] {saved});
        assertEquals(4, quest.getClass().getField("stage").getInt(quest));
        assertEquals(2, quest.getClass().getField("step").getInt(quest));

        Class credentials = next.loadClass("unnamed.Credentials");
        // prepare must report true for a stored login, and afterwards user gives back "ann".
        assertEquals(Boolean.TRUE, credentials.getMethod("prepare").invoke(null));
        assertEquals("ann", call(credentials.getField("user").get(null), "get", null));
    }

    @Test
    public void aSaveThatFailsIsDroppedAndTheSavesBehindItAreWritten() throws Exception {
        TestDevice.start();
        // A save with no bytes to write fails on every try.
        SaveWorker.pendingSaves.add(new ItemRecord("table_empty", null));
        SaveWorker.pendingSaves.add(new ItemRecord("table_after", new byte[] {7}));
        // A worker thread drains the queue while the loop below polls its size.
        new SaveWorker().start();
        long end = System.currentTimeMillis() + 5000;
        while (SaveWorker.pendingSaves.size() > 0) {
            assertTrue("the queue drains", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(7, MathUtil.read("table_after")[0]);
    }

    /**
     * Methods are looked up on the object's runtime class, because a cast would fail across
     * loaders where the same name makes two distinct types; a null arg selects the no-argument
     * overload.
     */
    private static Object call(Object target, String method, String arg) throws Exception {
        if (arg == null) {
            return target.getClass().getMethod(method).invoke(target);
        }
        return target.getClass().getMethod(method, String.class).invoke(target, arg);
    }

    /** Loads the game's classes anew; the device and its record store stay the ones running. */
    private static final class NextStart extends URLClassLoader {
        NextStart() throws Exception {
            // The test's own loader is the parent, so the JDK, JUnit and the device keep their
            // single copies.
            super(classPath(), SaveTest.class.getClassLoader());
        }

        private static URL[] classPath() throws Exception {
            List urls = new ArrayList();
            String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
            for (int i = 0; i < parts.length; i++) {
                urls.add(new File(parts[i]).toURI().toURL());
            }
            return (URL[]) urls.toArray(new URL[urls.size()]);
        }

        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Game packages skip parent-first delegation; otherwise the parent would return the
            // classes already loaded, with their static state.
            if (!name.startsWith("unnamed.") && !name.startsWith("com.silverknight.")) {
                return super.loadClass(name, resolve);
            }
            // Reusing a class this loader has defined avoids defining it twice, which the JVM
            // rejects with a LinkageError.
            Class c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
