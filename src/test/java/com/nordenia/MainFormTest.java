package com.nordenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as a user does and works its card through the mouse, under a real display.
 */
class MainFormTest {
    private static final Preferences prefs = Preferences.userNodeForPackage(PositionSaver.class);
    private Robot robot;

    @BeforeEach
    void clean() throws Exception {
        robot = new Robot();
        prefs.clear();
        new File("currentCardImage").delete();
    }

    @AfterEach
    void close() throws Exception {
        MainForm.stop();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        robot.waitForIdle();
    }

    @Test
    void startShowsUndecoratedCardAtSavedPosition() {
        JDialog card = start();
        assertTrue(card.isUndecorated());
        assertEquals(new Rectangle(0, 0, 200, 272), card.getBounds());
    }

    private void launch() {
        new Thread(() -> MainForm.main(new String[0])).start();
    }

    private JDialog start() {
        Window old = MainForm.getMainFrame();
        launch();
        waitFor(() -> MainForm.getMainFrame() != old && MainForm.getMainFrame().isShowing());
        robot.waitForIdle();
        return (JDialog) MainForm.getMainFrame();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
