package com.valrono.zyntra;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Finds the mod's Swing windows and acts on them as a person would. */
final class Swing {
    private Swing() {}

    /** Waits for a showing window that has a button with this text, and clicks it. */
    static void click(String buttonText) {
        AbstractButton button = await(buttonText);
        // Clicks on the event thread and returns once the click's listeners have run.
        run(button::doClick);
    }

    /** Waits for a showing window with this button, then sends it the close request a window manager sends. */
    static void close(String buttonText) {
        Window w = SwingUtilities.getWindowAncestor(await(buttonText));
        // WINDOW_CLOSING goes through the window's listeners, as a window manager's close does.
        run(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    /** The texts of the labels of the showing windows. */
    static List<String> labels() {
        List<String> texts = new ArrayList<>();
        for (Window w : Window.getWindows()) if (w.isShowing()) collect(w, texts);
        return texts;
    }

    static boolean anyShowing() {
        for (Window w : Window.getWindows()) if (w.isShowing()) return true;
        return false;
    }

    static AbstractButton await(String text) {
        // Polls every 100 ms for up to 30 s, skipping windows that are not showing.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w.isShowing() ? find(w, text) : null;
                if (b != null) return b;
            }
            sleep();
        }
        throw new IllegalStateException("No window with a button '" + text + "'");
    }

    private static AbstractButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton b && text.equals(b.getText())) return b;
            // Depth-first: the first match in component order is returned.
            if (child instanceof Container inner && find(inner, text) != null) return find(inner, text);
        }
        return null;
    }

    private static void collect(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            // A JLabel is also a Container, so its children are scanned too.
            if (child instanceof JLabel l) texts.add(l.getText());
            if (child instanceof Container inner) collect(inner, texts);
        }
    }

    private static void run(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
