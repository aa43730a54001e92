/*
 * Restores a window's location from user preferences when constructed, and stores it again when
 * the window closes, is closing or is deactivated.
 */
package com.nordenia;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.prefs.Preferences;

public class PositionSaver {
    private Window window;

    public PositionSaver(Window window) {
        this.window = window;
        registerWindow();
        loadPosition();
    }

    private void registerWindow() {
        window.addWindowListener(new WindowListener() {
            public void windowActivated(WindowEvent e) {}
            // Closing and deactivation all save, so the stored position is also updated at times
            // other than closing.
            public void windowClosed(WindowEvent e) {savePosition();}
            public void windowClosing(WindowEvent e) {savePosition();}
            public void windowDeactivated(WindowEvent e) {savePosition();}
            public void windowDeiconified(WindowEvent e) {}
            public void windowIconified(WindowEvent e) {}
            public void windowOpened(WindowEvent e) {}
        });
    }

    private void savePosition() {
        prefs().putInt("x", window.getX());
        prefs().putInt("y", window.getY());
    }

    private void loadPosition() {
        // Missing keys default to 0, which places the window at the screen's top-left on the first
        // run.
        int x = prefs().getInt("x", 0);
        int y = prefs().getInt("y", 0);
        window.setLocation(x, y);
    }

    /**
     * Looked up on each call; the node is the current user's node for PositionSaver's package.
     */
    private Preferences prefs() {
        return Preferences.userNodeForPackage(PositionSaver.class);
    }

}
