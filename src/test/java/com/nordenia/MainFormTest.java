/*
 * Runs the whole program through a java.awt.Robot. Each test launches MainForm on its own thread
 * and waits for the card dialog to show. It then moves, presses and releases the real pointer, and
 * polls window state until the expected condition holds or ten seconds pass. Helpers find showing
 * components by walking each window's component tree, write picture files with ImageIO, and read
 * back the serialized icons. The preferences node, the saved file and the pointer are shared with
 * the program, so they are reset before each test and all windows are disposed after it.
 */
package com.nordenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Starts the program as a user does and works its card through the mouse, under a real display.
 */
class MainFormTest {
    /**
     * userNodeForPackage keys the node by package, so this is the node PositionSaver reads and
     * writes; tests seed its "x" and "y" keys.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(PositionSaver.class);
    /**
     * A relative path, resolved against the working directory, holding two serialized ImageIcons:
     * the big copy, then the small one.
     */
    private static final File saved = new File("currentCardImage");
    private Robot robot;

    @BeforeEach
    void clean() throws Exception {
        robot = new Robot();
        // With no stored position the card is expected at 0,0, which the geometry and pointer
        // coordinates below rely on.
        prefs.clear();
        saved.delete();
    }

    @AfterEach
    void close() throws Exception {
        // The program is stopped first; then every window, including leftover menus and dialogs,
        // is disposed on the event thread.
        MainForm.stop();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        // Drains pending events so the disposal has finished before the next test starts.
        robot.waitForIdle();
    }

    @Test
    void startShowsUndecoratedCardAtSavedPosition() {
        JDialog card = start();
        assertTrue(card.isUndecorated());
        assertEquals(new Rectangle(0, 0, 200, 272), card.getBounds());
    }

    @Test
    void selectPictureSavesBothCopiesOnWhiteAndShowsTheCurrentOne() throws Exception {
        JDialog card = start();
        select(card, file("jpg", red(400, 300)));
        // The full-size card shows the big copy, whose width is 180.
        assertEquals(180, label(card).getIcon().getIconWidth());
        ImageIcon[] copies = copies();
        // The picture keeps its aspect ratio in the 180x246 copy: scaled by 180/400 it is 135 rows
        // high, so row 60 lies on it and row 200 on the white fill.
        assertNotEquals(Color.white, pixel(copies[0], 90, 60));
        assertEquals(Color.white, pixel(copies[0], 90, 200));
        // Scaled by 100/400 the picture is 100x75 in the 100x100 copy, leaving row 90 on white.
        assertEquals(Color.white, pixel(copies[1], 50, 90));

        // Chosen on the thumbnail, a transparent picture still gets a big copy of the card's size.
        click(card, InputEvent.BUTTON1_DOWN_MASK);
        // A fully transparent image; flattened onto white, both copies read white even where a
        // 300x200 picture would lie.
        select(card, file("png", new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB)));
        // In thumbnail state the card shows the small copy.
        assertEquals(100, label(card).getIcon().getIconWidth());
        copies = copies();
        assertEquals(Color.white, pixel(copies[0], 90, 60));
        assertEquals(Color.white, pixel(copies[1], 50, 50));
    }

    @Test
    void startLoadsTheSavedPicture() throws Exception {
        // Written in the same order copies() reads them back.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved))) {
            out.writeObject(new ImageIcon(red(180, 246)));
            out.writeObject(new ImageIcon(red(100, 100)));
        }
        ImageIcon shown = (ImageIcon) label(start()).getIcon();
        assertEquals(180, shown.getIconWidth());
        // Red at row 200 shows the big copy is displayed as saved, since red fills all 180x246
        // pixels.
        assertEquals(Color.red, pixel(shown, 90, 200));
    }

    @Test
    void cancelledOrUnusablePicturesLeaveNoSavedFile() throws Exception {
        JDialog card = start();
        JFileChooser chooser = chooser(card);
        File picture = file("jpg", red(400, 300));
        // A file is set before cancelling, so the test checks that cancellation alone decides the
        // outcome.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(picture.getAbsoluteFile());
            chooser.cancelSelection();
        });
        robot.waitForIdle();
        assertNull(label(card).getIcon());

        // A file ImageIO cannot read as a picture.
        File text = new File("notes.txt");
        Files.writeString(text.toPath(), "no picture");
        select(card, text);
        assertEquals("Can't use this picture", closeError());
        assertFalse(saved.exists());

        // The first instance is shut down by hand so the program can be relaunched against a
        // corrupt saved file.
        close();
        // Not an object stream, so reading it back at start-up fails.
        Files.writeString(saved.toPath(), "broken");
        // launch rather than start: the error message must be dismissed first, and only then is
        // the main frame awaited.
        launch();
        assertEquals("Can't open saved picture. Restart application.", closeError());
        assertFalse(saved.exists());
        waitFor(() -> MainForm.getMainFrame().isShowing());
        assertNull(label((JDialog) MainForm.getMainFrame()).getIcon());
    }

    @Test
    void leftClickTogglesThumbnailKeepingBottomRightCorner() {
        prefs.putInt("x", 50);
        prefs.putInt("y", 50);
        JDialog card = start();
        click(card, InputEvent.BUTTON1_DOWN_MASK);
        // The bottom-right corner stays at 250,322 (50+200, 50+272), so the 100x100 thumbnail sits
        // at 150,222.
        waitFor(() -> card.getBounds().equals(new Rectangle(150, 222, 100, 100)));
        click(card, InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> card.getBounds().equals(new Rectangle(50, 50, 200, 272)));
    }

    @Test
    void dragMovesCardByPointerTravel() {
        JDialog card = start();
        // Inside the card, which spans 0,0 to 200,272.
        robot.mouseMove(100, 100);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Ten steps of 6 by 4 move the pointer 60 right and 40 down in all; waiting after each
        // step lets every drag event be delivered.
        for (int i = 1; i <= 10; i++) {
            robot.mouseMove(100 + 6 * i, 100 + 4 * i);
            robot.waitForIdle();
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> card.getLocation().equals(new Point(60, 40)));
    }

    @Test
    void pointerFadesCardToHalfAndBackToFull() {
        JDialog card = start();
        robot.mouseMove(100, 100);
        robot.mouseMove(400, 400);
        // 0x80000000 is half of the 32-bit cardinal range 0xFFFFFFFF; -1 means the window carries
        // no opacity property at all.
        waitFor(() -> opacity(card) == 0x80000000L);
        robot.mouseMove(100, 100);
        waitFor(() -> opacity(card) == -1);
    }

    @Test
    void positionIsKeptWhenCardClosesAndRestored() throws Exception {
        JDialog card = start();
        // Moving and closing in one event-thread task ensures the close sees the new location.
        SwingUtilities.invokeAndWait(() -> {
            card.setLocation(70, 80);
            card.dispatchEvent(new WindowEvent(card, WindowEvent.WINDOW_CLOSING));
        });
        // A fresh dialog with its own PositionSaver reads back what the closing card stored.
        JDialog next = new JDialog();
        new PositionSaver(next);
        assertEquals(new Point(70, 80), next.getLocation());
    }

    /** Reads the window's _NET_WM_WINDOW_OPACITY from the X server; -1 when it has none. */
    private static long opacity(Window window) {
        X11 x11 = X11.INSTANCE;
        // A null name opens the display named by the DISPLAY environment variable.
        X11.Display display = x11.XOpenDisplay(null);
        NativeLongByReference items = new NativeLongByReference();
        PointerByReference data = new PointerByReference();
        // Asks for at most one 32-bit item starting at offset 0.
        x11.XGetWindowProperty(display, new X11.Window(Native.getWindowID(window)),
            x11.XInternAtom(display, "_NET_WM_WINDOW_OPACITY", false), new NativeLong(0), new NativeLong(1), false,
            X11.XA_CARDINAL, new X11.AtomByReference(), new IntByReference(), items, new NativeLongByReference(), data);
        // Xlib returns format-32 data in native longs, so only the low 32 bits are kept.
        long value = items.getValue().longValue() == 0 ? -1 : data.getValue().getNativeLong(0).longValue() & 0xFFFFFFFFL;
        x11.XFree(data.getValue());
        x11.XCloseDisplay(display);
        return value;
    }

    private static BufferedImage red(int width, int height) {
        // TYPE_INT_RGB has no alpha, so the image is fully opaque red.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static File file(String type, BufferedImage image) throws Exception {
        // A fixed name in the working directory, overwritten by each call.
        File file = new File("picture." + type);
        ImageIO.write(image, type, file);
        return file;
    }

    private JFileChooser chooser(JDialog card) {
        // A right click opens the card's popup menu, whose "Select picture" item opens the
        // chooser.
        click(card, InputEvent.BUTTON3_DOWN_MASK);
        click(showing(JMenuItem.class, item -> item.getText().equals("Select picture")),
            InputEvent.BUTTON1_DOWN_MASK);
        return showing(JFileChooser.class, c -> true);
    }

    private void select(JDialog card, File file) {
        JFileChooser chooser = chooser(card);
        // invokeLater keeps the test thread free when approval leads to a modal error message, as
        // with the text file, which invokeAndWait would block on.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file.getAbsoluteFile());
            chooser.approveSelection();
        });
        robot.waitForIdle();
    }

    private String closeError() throws Exception {
        JOptionPane pane = showing(JOptionPane.class, p -> true);
        // The pane keeps its message after its dialog is disposed.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return (String) pane.getMessage();
    }

    /** Reads the big and the small copy from the saved file, checking their sizes. */
    private static ImageIcon[] copies() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
            ImageIcon[] icons = {(ImageIcon) in.readObject(), (ImageIcon) in.readObject()};
            // Rectangle serves as a width and height pair, so a failure shows both numbers.
            assertEquals(new Rectangle(180, 246), new Rectangle(icons[0].getIconWidth(), icons[0].getIconHeight()));
            assertEquals(new Rectangle(100, 100), new Rectangle(icons[1].getIconWidth(), icons[1].getIconHeight()));
            return icons;
        }
    }

    private static Color pixel(ImageIcon icon, int x, int y) {
        // A new TYPE_INT_RGB image starts black, so a white reading comes from the icon itself and
        // not from this background.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(icon.getImage(), 0, 0, null);
        return new Color(image.getRGB(x, y));
    }

    private static JLabel label(JDialog card) {
        // The first showing label in component order.
        return all(card, JLabel.class).get(0);
    }

    /** Waits for a showing component of the type, in any window, that matches. */
    private static <T> T showing(Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                all(w, type).stream().filter(match).forEach(found::add);
            }
            return !found.isEmpty();
        });
        // The first match, in window order, found on the first poll that finds any.
        return found.get(0);
    }

    private static <T> List<T> all(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Hidden components are skipped but still searched for children.
        if (type.isInstance(component) && component.isShowing()) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component c : ((Container) component).getComponents()) {
                found.addAll(all(c, type));
            }
        }
        return found;
    }

    private void click(Component component, int buttons) {
        // Clicks the centre of the component on screen.
        Rectangle r = new Rectangle(component.getLocationOnScreen(), component.getSize());
        robot.mouseMove((int) r.getCenterX(), (int) r.getCenterY());
        robot.mousePress(buttons);
        robot.mouseRelease(buttons);
        robot.waitForIdle();
    }

    private void launch() {
        // main runs on a separate thread so the test goes on whatever main does after showing the
        // card.
        new Thread(() -> MainForm.main(new String[0])).start();
    }

    private JDialog start() {
        // Keeping the old frame stops a frame from an earlier run being taken for the new one.
        Window old = MainForm.getMainFrame();
        launch();
        waitFor(() -> MainForm.getMainFrame() != old && MainForm.getMainFrame().isShowing());
        robot.waitForIdle();
        return (JDialog) MainForm.getMainFrame();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 50 ms; after ten seconds the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Turned into an unchecked exception because waitFor declares none.
                throw new IllegalStateException(e);
            }
        }
    }
}
