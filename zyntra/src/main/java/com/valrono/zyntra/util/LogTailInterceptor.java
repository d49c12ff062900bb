package com.valrono.zyntra.util;

import com.valrono.zyntra.gui.ZyntraLauncherWindow;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * Zyntra
 * Environment Type: Pre-Launch
 *
 * Tees System.out and System.err: everything is still printed, and each complete line
 * is handed to the launcher window, which shows the newest one while Minecraft loads.
 */
public final class LogTailInterceptor {

    private LogTailInterceptor() {}

    /**
     * Calling this again wraps the current tees in new ones, so every line would reach the window
     * once per install.
     */
    public static void install() {
        System.setOut(tee(System.out, "stdout"));
        System.setErr(tee(System.err, "stderr"));
    }

    private static PrintStream tee(PrintStream original, String stream) {
        // The charset the original stream encodes with: stdout.encoding from Java 19, sun.stdout.encoding before
        Charset charset = Charset.forName(System.getProperty(stream + ".encoding",
                System.getProperty("sun." + stream + ".encoding", Charset.defaultCharset().name())));
        OutputStream out = new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                // Single bytes take the array path, so line splitting and the lock live in one
                // place.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                // The original gets every byte first and unchanged, so console output never waits
                // for a complete line.
                original.write(b, off, len);
                for (int i = off; i < off + len; i++) {
                    if (b[i] != '\n') {
                        line.write(b[i]);
                        continue;
                    }
                    // stripTrailing drops the '\r' of a "\r\n" ending. Bytes after the last '\n'
                    // stay buffered until the next '\n' arrives.
                    ZyntraLauncherWindow.showLogLine(line.toString(charset).stripTrailing());
                    line.reset();
                }
            }

            @Override
            public void flush() {
                original.flush();
            }
        };
        // Autoflush makes println push through at once; flush reaches only the original, never the
        // partial line.
        return new PrintStream(out, true, charset);
    }
}
