package com.valrono.zyntra;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.valrono.zyntra.gui.NativeErrorDialog;
import standin.Host;

/** A second start of the game (or of the error dialog) in a child JVM, answered from inside it. */
final class ChildJvm {
    record Result(int exitCode, String output) {}

    private ChildJvm() {}

    /** Runs Main below with these arguments and standard input; returns its exit code (137 if it hung) and output. */
    static Result run(Path home, String stdin, String... args) throws Exception {
        // Uses the same java executable as this JVM, or "java" from PATH if unknown. user.home
        // keeps the child's data under the given home.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(List.of(args));
        Path out = Files.createTempFile(home, "output", ".log");
        // stdout and stderr go to one file rather than a pipe, so unread output can't block the
        // child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the child's input after the given commands.
        p.getOutputStream().close();
        // A hung child is killed, so the waitFor below returns the kill's exit code, 137.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return new Result(p.waitFor(), new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
    }

    /**
     * play | close: the start with its launcher answered; error CODE TITLE BODY button|window|headless: the error
     * dialog, closed by its button or window, or shown where no window can be made.
     */
    public static final class Main {
        public static void main(String[] args) throws Exception {
            // Answers the Swing window that the start or the dialog opens, from a separate thread
            // while main blocks.
            Thread answer = new Thread(() -> {
                switch (args[0]) {
                    case "play" -> Swing.click("Play");
                    case "close" -> Swing.close("Play");
                    default -> {
                        Swing.await("Close");
                        System.out.println("Shown: " + Swing.labels());
                        // Here args[4] is "button" or "window".
                        if (args[4].equals("button")) Swing.click("Close");
                        else Swing.close("Close");
                    }
                }
            });
            // Daemon, so a thread still waiting for a window never keeps the JVM alive.
            answer.setDaemon(true);
            // play and close pass one argument, hence the length check. Headless is set before any
            // window code runs, and the answering thread is not started because there is no window
            // to answer.
            if (args.length > 4 && args[4].equals("headless")) System.setProperty("java.awt.headless", "true");
            else answer.start();
            if (args[0].equals("error")) NativeErrorDialog.showAndExit(args[1], args[2], args[3]);
            else Host.main(new String[0]);
        }
    }
}
