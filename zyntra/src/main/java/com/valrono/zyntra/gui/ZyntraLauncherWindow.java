package com.valrono.zyntra.gui;

import com.valrono.zyntra.ZyntraMod;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Zyntra
 * Environment Type: Pre-Launch
 *
 * Launcher window shown before Minecraft starts, in the dark style of {@link NativeErrorDialog}.
 * Play lets the game start; the window then shows the newest log line until Minecraft is ready.
 */
public final class ZyntraLauncherWindow {

    // Dark style
    private static final Color BG       = new Color(0x0a, 0x0a, 0x0a);
    private static final Color ACCENT   = new Color(0x00, 0xbf, 0xff);
    private static final Color BODY_FG  = new Color(0xcc, 0xcc, 0xcc);
    private static final Color BTN_BG   = new Color(0xe8, 0xe8, 0xe8);
    private static final Color BTN_FG   = new Color(0x11, 0x11, 0x11);

    /**
     * Written on the event thread and read from other threads, hence volatile.
     */
    private static volatile JFrame frame;
    private static volatile JLabel status;

    private ZyntraLauncherWindow() {}

    /**
     * Shows the window and blocks until Play is clicked (true) or the window is closed (false).
     */
    public static boolean showAndWaitForPlay() throws InterruptedException {
        // Completed on the event thread: true on Play, false on close, and exceptionally if
        // building the window fails.
        CompletableFuture<Boolean> choice = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                buildAndShow(choice);
            } catch (RuntimeException e) {
                choice.completeExceptionally(e);
            }
        });
        try {
            // Blocks the caller until a choice is made. This must not run on the event thread, or
            // the queued build never runs.
            return choice.get();
        } catch (ExecutionException e) {
            // The build failure's own cause is passed on rather than the ExecutionException
            // wrapper.
            throw new IllegalStateException("Cannot show the Zyntra launcher", e.getCause());
        }
    }

    /** Shows a log line under the Play button while Minecraft loads. */
    public static void showLogLine(String line) {
        // The local copy stops a concurrent notifyMinecraftReady from clearing the field between
        // the check and the use. line must not be null. Blank lines are skipped so the label keeps
        // the last useful text.
        JLabel label = status;
        if (label != null && !line.isBlank()) SwingUtilities.invokeLater(() -> label.setText(line));
    }

    /** Closes the window: Minecraft is ready. */
    public static void notifyMinecraftReady() {
        // Cleared first so later log lines stop reaching the label before the frame is disposed.
        status = null;
        SwingUtilities.invokeLater(() -> {
            if (frame != null) frame.dispose();
            frame = null;
        });
    }

    private static void buildAndShow(CompletableFuture<Boolean> choice) {
        int W = 420, H = 220;

        JFrame f = new JFrame("Zyntra \u2014 Launcher");
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.setSize(W, H);
        f.setLocationRelativeTo(null);
        f.setResizable(false);

        JPanel root = new JPanel(null);
        root.setBackground(BG);
        f.setContentPane(root);

        JLabel title = new JLabel("ZYNTRA");
        title.setForeground(ACCENT);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 26f));
        title.setBounds(24, 18, W - 48, 32);
        root.add(title);

        JLabel version = new JLabel("v" + ZyntraMod.VERSION + " \u2014 " + ZyntraMod.DEVELOPER);
        version.setForeground(BODY_FG);
        version.setFont(version.getFont().deriveFont(Font.PLAIN, 12f));
        version.setBounds(24, 52, W - 48, 18);
        root.add(version);

        JLabel log = new JLabel("Ready to play.");
        log.setForeground(BODY_FG);
        log.setFont(log.getFont().deriveFont(Font.PLAIN, 11f));
        log.setBounds(24, H - 64, W - 48, 18);
        root.add(log);

        JButton play = new JButton("Play");
        play.setBackground(BTN_BG);
        play.setForeground(BTN_FG);
        play.setFont(play.getFont().deriveFont(Font.BOLD, 14f));
        play.setFocusPainted(false);
        play.setBorderPainted(false);
        play.setOpaque(true);
        play.setBounds(24, 86, 120, 32);
        // Disabled after one click. status is set only here, so log lines appear only after Play.
        play.addActionListener(e -> {
            play.setEnabled(false);
            log.setText("Starting Minecraft...");
            status = log;
            choice.complete(true);
        });
        root.add(play);

        f.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // Closing before Play makes the wait return false. After Play the future is
                // already complete, so closing only disposes the window.
                f.dispose();
                choice.complete(false);
            }
        });

        // Stored before showing so notifyMinecraftReady can dispose it.
        frame = f;
        f.setVisible(true);
        f.toFront();
    }
}
