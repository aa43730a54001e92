/*
 * Builds and runs an undecorated picture window whose content is a background panel holding a
 * picture label. main must create the static frame before constructing the form, because the
 * constructor passes frame to the opacity fader and the position saver. initPosition must run
 * after the form has sized the frame, since it records that size as the big bounds. Mouse handlers
 * on the main panel drag the window, fade it on hover, toggle big and small on a left click and
 * open the popup menu on other clicks. ImagePhoto and Menu reach the static form instance to get
 * picture sizes and refresh the icon.
 */
package com.nordenia;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class MainForm {
    private JPanel mainPanel;
    private JLabel pictureLabel;
    private BackgroundPanel bg;
    private static JDialog frame;
    private static MainForm formInstance;
    private OpacityTimer opacity;
    private Menu menu;
    private PositionSaver positionSaver;
    private BoundsController boundsController;
    /**
     * Press point within the panel, used as the drag anchor; -1 before any press.
     */
    private int x;
    private int y;
    private Dimension bigSize;
    private static final int LABEL_LEFT = 10;
    private static final int LABEL_TOP = 13;

    /**
     * main polls the start flag of the shared instance, and stop clears it.
     */
    private static class Forever implements Runnable{
        public boolean start = true;

        public void run() {
            while (start) {
            }
        }
    }

    static Forever forever = new Forever();

    public MainForm() {
        $$$setupUI$$$();

        // frame must already exist here; main assigns it before constructing the form.
        opacity = new OpacityTimer(frame);
        menu = new Menu();
        x = -1;
        y = -1;
        initPanels();

        positionSaver = new PositionSaver(frame);

        mainPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the left button toggles the size; right and middle clicks both open the
                // menu.
                if (e.getButton() == MouseEvent.BUTTON1){
                    changeSize();
                } else {
                    showMenu(e);
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                x = e.getX();
                y = e.getY();
                frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                x = e.getX();
                y = e.getY();
                frame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
        mainPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Moves the frame by how far the pointer is from the press point, so the pointer
                // keeps its offset in the panel: pressed at (30,40) and dragged to (35,38), the
                // frame shifts by (5,-2).
                frame.setLocation(frame.getX() + (e.getX() - x),
                    frame.getY() + (e.getY() - y));
            }
        });
        mainPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                opacity.show();
            }
            @Override
            public void mouseExited(MouseEvent e) {
                opacity.hide();
            }
        });
    }

    private void initPanels(){
        // A saved picture is loaded only if the file exists; the second check catches a failed
        // load, which deletes the file.
        if (ImagePhoto.hasIcon()){
            ImagePhoto.load();
            if (ImagePhoto.hasIcon()){
                pictureLabel.setIcon(ImagePhoto.getBigIcon());
            }
        }
        ImageIcon background = new ImageIcon(BackgroundPanel.class.getResource("altfon.png"));
        // The window takes the background image's size, which becomes bigSize and drives
        // getBigPictureDim.
        frame.setSize(background.getIconWidth(), background.getIconHeight());
        bigSize = frame.getSize();
        // A null layout replaces the FormLayout from $$$setupUI$$$, so the size and location set
        // here take effect.
        mainPanel.setLayout(null);
        mainPanel.setSize(background.getIconWidth(), background.getIconHeight());
        pictureLabel.setSize(getBigPictureDim());
        pictureLabel.setLocation(LABEL_LEFT, LABEL_TOP);
        bg = new BackgroundPanel(mainPanel, background);
    }

    /**
     * Fixed at 100x100, the same small size initPosition gives BoundsController.
     */
    public Dimension getSmallPictureDim(){
        return new Dimension(100, 100);
    }

    public Dimension getBigPictureDim() {
        // Big window size minus the label's margin on both sides, whatever the current size.
        int width = bigSize.width - 2*LABEL_LEFT;
        // Example: a 200x272 window gives a 180x246 picture area.
        int height = bigSize.height - 2*LABEL_TOP;
        return new Dimension(width, height);
    }

    private void showMenu(MouseEvent e) {
        menu.show(frame, e.getX(), e.getY());
    }

    private void changeSize() {
        // The flag still holds the old state here, and the toggle call flips it; in the small
        // state the label fills the window with no margin.
        if (boundsController.isBig()){
            frame.setBounds(boundsController.toSmall(frame.getLocation()));
            mainPanel.setSize(getSmallPictureDim());
            pictureLabel.setSize(getSmallPictureDim());
            pictureLabel.setLocation(0, 0);
        } else {
            frame.setBounds(boundsController.toBig(frame.getLocation()));
            mainPanel.setSize(getBigPictureDim());
            pictureLabel.setSize(getBigPictureDim());
            pictureLabel.setLocation(LABEL_LEFT, LABEL_TOP);
        }
        // Shows the icon that matches the new size.
        update();
    }

    public static void main( String[] args ) {

        initLookAndFeel();
        // Created before the form, whose constructor depends on the frame.
        frame = new JDialog((Frame)null, "Picture card");
        formInstance = new MainForm();
        frame.setUndecorated(true);
        frame.setContentPane(formInstance.bg);
        frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Runs after the form has sized the frame, because the size read there becomes the big
        // bounds.
        initPosition();
        frame.setVisible(true);

        // Keeps main alive, checking once a second until stop clears the flag.
        while (forever.start){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void stop(){
        forever.start = false;
    }

    private static void initPosition() {
        Dimension big = frame.getBounds().getSize();
        Dimension small = new Dimension(100, 100);
        formInstance.boundsController = new BoundsController(big, small);
    }

    private static void initLookAndFeel() {
        try {
            // Set before any window is shown; look-and-feel failures are ignored and the default
            // stays.
            System.setProperty("sun.java2d.noddraw", "true");
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    public static Window getMainFrame(){
        return frame;
    }

    /**
     * Called by changeSize and by Menu after a picture is saved; the icons from ImagePhoto may be
     * null, which leaves the label blank.
     */
    public void update(){
        if (boundsController.isBig()){
            formInstance.pictureLabel.setIcon(ImagePhoto.getBigIcon());
        } else {
            formInstance.pictureLabel.setIcon(ImagePhoto.getSmallIcon());
        }
    }

    public static MainForm getFormInstance() {
        return formInstance;
    }


    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new FormLayout("fill:180px:noGrow", "center:246px:noGrow"));
        mainPanel.setForeground(Color.white);
        pictureLabel = new JLabel();
        pictureLabel.setText("");
        pictureLabel.setForeground(Color.white);
        mainPanel.add(pictureLabel,
                new CellConstraints(1, 1, 1, 1, CellConstraints.FILL, CellConstraints.TOP, new Insets(12, 10, 12, 10)));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
