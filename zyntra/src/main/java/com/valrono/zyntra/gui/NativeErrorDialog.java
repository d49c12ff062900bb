/*
 * Shows a small, fixed-size dark Swing window that reports a launch error, then ends the process.
 * showAndExit plays an error sound, sets the system look and feel, and schedules buildAndShow on
 * the Swing event thread. The calling thread waits on a shared lock. The Close button, the
 * window's close control or a failure while building the window each set the shared closed flag
 * and wake it. After that wait the JVM is halted with status 1.
 */
package com.valrono.zyntra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Minimal Swing error dialog.
 * No external dependencies — just AWT/Swing which is always available on desktop JVMs.
 * Plays the Windows error sound via powershell on Windows so the user knows something went wrong.
 */
public final class NativeErrorDialog {

    // Dark style
    private static final Color BG        = new Color(0x0a, 0x0a, 0x0a);
    private static final Color ICON_BG   = new Color(0xcc, 0x11, 0x11); // red circle
    private static final Color TITLE_FG  = Color.WHITE;
    private static final Color BODY_FG   = new Color(0xcc, 0xcc, 0xcc);
    /**
     * BTN_BG fills the button normally and BTN_HOV while the mouse is over it.
     */
    private static final Color BTN_BG    = new Color(0xe8, 0xe8, 0xe8);
    private static final Color BTN_HOV   = Color.WHITE;
    private static final Color BTN_FG    = new Color(0x11, 0x11, 0x11);

    private NativeErrorDialog() {}

    /**
     * Shows the error dialog on the EDT, blocks the calling thread until dismissed, then halts the JVM.
     */
    public static void showAndExit(String errorCode, String titleLine, String bodyLine) {
        // Play Windows error sound via PowerShell
        playWindowsErrorSound();

        // Apply system look-and-feel
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}

        final Object lock = new Object();
        // A one-element array so the onClose lambda can set it; it is read and written only while
        // holding lock.
        final boolean[] closed = {false};

        // Every way out of the dialog runs this, from whichever thread, and it is the only thing
        // that lets the waiting thread move on.
        Runnable onClose = () -> {
            synchronized (lock) { closed[0] = true; lock.notifyAll(); }
        };

        SwingUtilities.invokeLater(() -> {
            try {
                buildAndShow(errorCode, titleLine, bodyLine, onClose);
            } catch (RuntimeException | Error e) {
                onClose.run(); // no window to dismiss: halt now
                // The error is still rethrown so the event thread's handler sees it, after the
                // waiter has been released.
                throw e;
            }
        });

        // Must not be called on the Swing event thread: waiting there keeps the scheduled
        // buildAndShow from running, so closed would never be set. The loop re-checks closed to
        // cover spurious wake-ups and a close that lands before wait starts.
        synchronized (lock) {
            while (!closed[0]) {
                // Interrupts are swallowed, so only the close signal ends this wait.
                try { lock.wait(); } catch (InterruptedException e) { /* ignore */ }
            }
        }

        // halt skips shutdown hooks, including any registered elsewhere in the mod.
        Runtime.getRuntime().halt(1);
    }

    /**
     * Uses absolute positions on a 560 by 220 frame; the button position and label widths are
     * computed from W and H.
     */
    private static void buildAndShow(String errorCode, String titleLine, String bodyLine, Runnable onClose) {
        int W = 560, H = 220;

        JFrame frame = new JFrame("Zyntra \u2014 Error for Launching Zyntra Mod");
        // The close control does nothing by itself; the windowClosing listener below disposes the
        // frame and signals the waiter.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setSize(W, H);
        frame.setLocationRelativeTo(null);
        frame.setResizable(false);
        frame.setAlwaysOnTop(true);

        // Root panel
        JPanel root = new JPanel(null); // absolute layout for precise control
        root.setBackground(BG);
        frame.setContentPane(root);

        // Icon circle (painted)
        JComponent icon = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(ICON_BG);
                g2.fillOval(0, 0, getWidth(), getHeight());
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // For the 48-pixel icon pad is 12, so the cross runs from (12,12) to (36,36).
                int pad = getWidth() / 4;
                // ×
                g2.drawLine(pad, pad, getWidth() - pad, getHeight() - pad);
                g2.drawLine(getWidth() - pad, pad, pad, getHeight() - pad);
                g2.dispose();
            }
        };
        icon.setOpaque(false);
        icon.setBounds(20, 16, 48, 48);
        root.add(icon);

        // The text column starts at 80: the icon's left edge of 20, plus its width of 48, plus a
        // 12-pixel gap.
        int textX = 80;

        // Title
        JLabel title = new JLabel("Error for Launching Zyntra Mod");
        title.setForeground(TITLE_FG);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        // Width 464 = 560 - 80 - 16, stopping 16 pixels short of the right edge.
        title.setBounds(textX, 18, W - textX - 16, 20);
        root.add(title);

        // Error code
        JLabel code = new JLabel(errorCode);
        code.setForeground(TITLE_FG);
        code.setFont(code.getFont().deriveFont(Font.PLAIN, 13f));
        code.setBounds(textX, 40, 200, 18);
        root.add(code);

        // Body line 1
        JLabel line1 = new JLabel(titleLine);
        line1.setForeground(TITLE_FG);
        line1.setFont(line1.getFont().deriveFont(Font.BOLD, 13f));
        line1.setBounds(20, 92, W - 40, 18);
        root.add(line1);

        // Body line 2
        JLabel line2 = new JLabel(bodyLine);
        line2.setForeground(BODY_FG);
        line2.setFont(line2.getFont().deriveFont(Font.PLAIN, 13f));
        line2.setBounds(20, 114, W - 40, 18);
        root.add(line2);

        // Close button
        int btnW = 80, btnH = 24;
        JButton close = new JButton("Close") {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                // The background is filled by hand because content-area filling is turned off
                // below; super then paints the label on top.
                g2.setColor(getModel().isRollover() ? BTN_HOV : BTN_BG);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
        };
        close.setForeground(BTN_FG);
        close.setFocusPainted(false);
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setOpaque(false);
        // With W=560 and H=220, this puts the button at x 464, y 156.
        close.setBounds(W - btnW - 16, H - btnH - 40, btnW, btnH);
        // The frame is disposed before signalling, because the waiter halts the JVM as soon as it
        // wakes.
        close.addActionListener(e -> { frame.dispose(); onClose.run(); });
        root.add(close);

        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                frame.dispose(); onClose.run();
            }
        });

        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
    }

    private static void playWindowsErrorSound() {
        // The empty default avoids a null when the property is unset; any OS name containing "win"
        // takes the PowerShell path.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            try {
                ProcessBuilder pb = new ProcessBuilder(
                    "powershell", "-NoProfile", "-WindowStyle", "Hidden", "-Command",
                    "[System.Media.SystemSounds]::Hand.Play(); Start-Sleep -Milliseconds 400"
                );
                pb.redirectErrorStream(true);
                // Blocks until PowerShell exits, including its 400 ms sleep, so the sound can
                // finish before the dialog opens.
                pb.start().waitFor();
                return;
            } catch (Exception ignored) {}
        }
        // Reached on non-Windows systems, or when starting or waiting on PowerShell throws.
        Toolkit.getDefaultToolkit().beep();
    }
}
