/*
 * Popup menu with two actions: choose a picture file, which ImagePhoto scales and saves before the
 * form refreshes its icon, and exit the JVM.
 */
package com.nordenia;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class Menu extends JPopupMenu {

    public Menu() {
        add(new JMenuItem(new AbstractAction("Select picture") {
            public void actionPerformed(ActionEvent e) {
                selectPhotoFile();
            }
        }));
        add(new JMenuItem(new AbstractAction("Close the program") {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        }));
    }

    private static File chooseFile() {
        JFileChooser f = new JFileChooser();
        // Any result other than approval, such as cancel or an error, returns null, and
        // selectPhotoFile then does nothing.
        if (f.showDialog(null, "Select picture") != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return f.getSelectedFile();
    }

    private void selectPhotoFile() {
        File image = chooseFile();
        if (image != null) {
            // update runs even when save reports an unusable picture, and then redisplays
            // whichever icons ImagePhoto still holds.
            ImageIcon icon = new ImageIcon(image.getAbsolutePath());
            ImagePhoto.save(icon);
            MainForm.getFormInstance().update();
        }
    }
}
