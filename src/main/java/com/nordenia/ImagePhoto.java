/*
 * Keeps the current picture as two scaled icons in static fields and saves them with Java
 * serialization to a file named currentCardImage in the working directory. save scales a chosen
 * image to the form's big and small picture sizes, then writes the big icon and then the small
 * one. load reads them back in that same order. If a read fails, the file is deleted and an error
 * dialog is shown, so hasIcon then returns false. If a write fails after the file was opened, the
 * partial file is deleted.
 */
package com.nordenia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import sun.awt.image.ToolkitImage;

public class ImagePhoto {

    /**
     * Null until a load or save sets it, so getBigIcon and getSmallIcon can return null.
     */
    private static ImageIcon bigIcon;
    private static ImageIcon smallIcon;

    public static boolean hasIcon(){
        File f = new File("currentCardImage");
        return f.exists() && f.isFile();
    }

    public static void deleteFile(){
        File f = new File("currentCardImage");
        f.delete();
    }

    public static ImageIcon getBigIcon() {
        return bigIcon;
    }

    public static Icon getSmallIcon() {
        return smallIcon;
    }

    public static void save(ImageIcon ic){
        FileOutputStream stream = null;
        try {
            // Must run before the file is opened, since it replaces bigIcon and fills smallIcon, and a
            // picture it can't scale leaves both icons and the saved file as they were; it needs the
            // form instance and its frame to exist.
            correctSize(ic);
            stream = new FileOutputStream("currentCardImage");
            ObjectOutputStream out = new ObjectOutputStream(stream);
            out.writeObject(bigIcon);
            out.writeObject(smallIcon);
            close(stream);
        } catch (Exception e) {
            close(stream);
            // stream is null only when the failure came before the file was opened, and then any
            // existing file is kept.
            if (stream != null) {
                deleteFile();
            }
            Dialog.error("Can't use this picture");
        }
    }

    private static void correctSize(ImageIcon ic) {
        // The cast requires the icon's image to be a ToolkitImage; any other type throws
        // ClassCastException, which save catches and reports.
        BufferedImage src = ((ToolkitImage) ic.getImage()).getBufferedImage();
        bigIcon = new ImageIcon(scale(src, MainForm.getFormInstance().getBigPictureDim()));
        smallIcon = new ImageIcon(scale(src, MainForm.getFormInstance().getSmallPictureDim()));
    }

    private static BufferedImage scale(BufferedImage src, Dimension dim) {
        // Copies the source's image type; a source of custom type makes this constructor throw,
        // which save reports as an unusable picture.
        BufferedImage result = new BufferedImage((int)dim.getWidth(), (int)dim.getHeight(), src.getType());
        Graphics2D g = (Graphics2D)result.getGraphics();
        // Takes the smaller factor so the whole picture fits and keeps its aspect ratio: a 400x200
        // source into 160x220 gives min(0.4, 1.1) = 0.4, drawn as 160x80 at the top-left.
        double ratio = Math.min((double)result.getWidth()/src.getWidth(),
            (double)result.getHeight()/src.getHeight());
        AffineTransform at = AffineTransform.getScaleInstance(ratio, ratio);
        // Areas the picture doesn't cover stay white.
        g.setBackground(Color.white);
        g.clearRect(0, 0, result.getWidth(), result.getHeight());
        g.drawRenderedImage(src, at);
        return result;
    }

    public static void load(){
        FileInputStream stream = null;
        try {
            stream = new FileInputStream("currentCardImage");
            ObjectInputStream in = new ObjectInputStream(stream);
            // Reads in the order save wrote.
            bigIcon = (ImageIcon) in.readObject();
            smallIcon = (ImageIcon) in.readObject();
            close(stream);
        } catch (Exception e) {
            close(stream);
            // Deleting the bad file makes hasIcon false, which initPanels checks after load before
            // setting an icon.
            deleteFile();
            Dialog.error("Can't open saved picture. Restart application.");
        }
    }

    /**
     * Close errors are ignored, and a null stream means nothing was opened.
     */
    private static void close(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    private static void close(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
