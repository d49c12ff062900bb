/*
 * Base for the game tests. Its static block makes a fresh temporary home, points user.home at it
 * and copies standard output and error into LOG, all before any test runs. startMod loads the test
 * class so its static set-up writes files first, clicks Play from a daemon thread and boots the
 * host. The helpers send text commands through Host.run, read the screen on the client thread
 * through Host.onClient and poll with await, so a test waits for a state rather than sleeping a
 * fixed time.
 */
package com.valrono.zyntra;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.valrono.zyntra.gui.DashboardScreen;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import standin.Host;

/**
 * Starts Zyntra once a JVM in the stand-in host, as the start does (Play is clicked in the launcher),
 * with a fresh home and no config; drives it with the start's commands and reads its log.
 */
abstract class ModTest {
    static final Path HOME;
    static final Path DATA;
    /**
     * StringBuffer, because printing threads append while tests read; only complete lines are
     * added.
     */
    private static final StringBuffer LOG = new StringBuffer();

    static {
        try {
            // Made under the working directory, once per JVM; the config folder is deleted so the
            // start writes the default config anew.
            HOME = Files.createTempDirectory(Path.of("").toAbsolutePath(), "home-");
            deleteTree(Path.of("config"));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set before the game boots, so the data folder the tests inspect is HOME/.zyntra.
        System.setProperty("user.home", HOME.toString());
        DATA = HOME.resolve(".zyntra");
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    @BeforeAll
    static void startMod(TestInfo test) throws Exception {
        // Loading the test class runs its static block, such as one writing servers.json, before
        // Host.boot reads those files.
        Class.forName(test.getTestClass().orElseThrow().getName()); // its static set-up, before the game starts
        // Play is clicked from another thread while boot runs on this one; as a daemon thread it
        // does not keep the JVM alive.
        Thread play = new Thread(() -> Swing.click("Play"));
        play.setDaemon(true);
        play.start();
        Host.boot();
    }

    /** Runs start commands; returns what the last one printed. */
    static String cmd(String... commands) throws Exception {
        // Commands run in order and only the last printout is kept, so text returns just the
        // output of its text command.
        String out = "";
        for (String c : commands) out = Host.run(c);
        return out;
    }

    static String text() throws Exception { return cmd("text"); }

    static String log() { return LOG.toString(); }

    /**
     * Read on the client thread; null means no screen is open.
     */
    static class_437 screen() throws Exception { return Host.onClient(() -> Host.client().field_1755); }

    static void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 100 ms for up to 20 s; a timeout fails the test with the current screen
        // text, and a condition already true returns without sleeping.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "\nScreen:\n" + text());
        }
    }

    static void awaitText(String s) throws Exception {
        await("'" + s + "' on screen", () -> call(() -> text().contains(s)));
    }

    static void awaitLog(String s) throws Exception {
        await("'" + s + "' in the log", () -> log().contains(s));
    }

    /** Opens the dashboard with Tab, pressed twice as in game. */
    static void openDashboard() throws Exception {
        // Tab is sent only when the dashboard is not already the screen; the await below covers
        // both cases.
        if (!(screen() instanceof DashboardScreen)) cmd("key 258", "key 258");
        await("the dashboard", () -> call(() -> screen() instanceof DashboardScreen));
    }

    /** Clicks the centre of the nth widget whose message is the label. */
    static void click(String label, int nth) throws Exception {
        // Widgets are listed on the client thread and matched on exact text; nth counts from 0
        // among equal labels in screen order.
        List<class_339> found = Host.onClient(() -> screen().method_25396().stream()
                .filter(w -> w.method_25369().getString().equals(label)).toList());
        if (found.size() <= nth) fail("No widget '" + label + "' #" + nth + " on screen:\n" + text());
        clickCentre(found.get(nth));
    }

    static void click(String label) throws Exception { click(label, 0); }

    /** Clicks the nth text field on screen, erases its text and types the given one. */
    static void fill(int nth, String value) throws Exception {
        class_342 field = Host.onClient(() -> screen().method_25396().stream()
                .filter(w -> w instanceof class_342).map(w -> (class_342) w).toList().get(nth));
        clickCentre(field);
        // One key 259 per character already in the field, the length read once before the loop.
        for (int i = field.method_1882().length(); i > 0; i--) cmd("key 259");
        // An empty value types nothing, leaving the field empty.
        if (!value.isEmpty()) cmd("type " + value);
    }

    private static void clickCentre(class_339 w) throws Exception {
        // Clicks 2 pixels right of and below the position given by method_46426 and method_46427.
        cmd("click " + (w.method_46426() + 2) + " " + (w.method_46427() + 2));
    }

    /**
     * Wraps checked exceptions in IllegalStateException so a Callable can serve inside await's
     * BooleanSupplier.
     */
    static <T> T call(java.util.concurrent.Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a file as an earlier run of the game left it. */
    static void write(Path file, String text) {
        try {
            // Parent folders come first, so nested paths such as servers/<id>/server.properties
            // can be written before the game has made them.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing folder is no error; in reverse order a folder's contents come before the
        // folder itself, so each folder is empty when it is deleted.
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            // Holds the bytes of the current line; on a newline they are decoded as UTF-8 and
            // added to LOG, so a multibyte character is never split, and a last line without a
            // newline never reaches LOG.
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            // Synchronized so that bytes from two threads writing to the same stream do not mix
            // inside pending.
            @Override public synchronized void write(int b) {
                original.write(b);
                pending.write(b);
                if (b == '\n') {
                    LOG.append(pending.toString(StandardCharsets.UTF_8));
                    pending.reset();
                }
            }
        }, true, StandardCharsets.UTF_8);
    }
}
