package com.nordenia;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Paints an icon from its top-left corner behind the given panel, which it stretches over itself.
 */
public class BackgroundPanel extends JPanel {
    private Icon icon;

    public BackgroundPanel(JPanel panel, Icon icon) {
        super(new BorderLayout());
        this.icon = icon;
        // The panel must not paint over the background around its content.
        panel.setOpaque(false);
        add(panel);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Painted after super's fill and before the children, so the icon shows under the panel's
        // transparent content.
        icon.paintIcon(this, g, 0, 0);
    }
}
