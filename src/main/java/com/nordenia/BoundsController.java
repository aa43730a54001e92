/*
 * Switches a window between two fixed sizes while keeping its bottom-right corner in place, by
 * shifting the top-left corner by the size difference and recording which size is current.
 */
package com.nordenia;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class BoundsController {
    private Dimension big;
    private Dimension small;
    private boolean isBig = true;

    public BoundsController(Dimension big, Dimension small) {
        this.big = big;
        this.small = small;
    }

    /**
     * toSmall expects the top-left of a big window, and toBig expects that of a small one.
     * Example: big 200x272, small 100x100, top-left (50,40) gives (150,212), so the right edge
     * stays at 250 and the bottom stays at 312.
     */
    public Rectangle toSmall(Point position){
        isBig = false;
        int x = (int) (position.getX() + big.getWidth() - small.getWidth());
        int y = (int) (position.getY() + big.getHeight() - small.getHeight());
        return new Rectangle(new Point(x, y), small);
    }

    public Rectangle toBig(Point position){
        isBig = true;
        int x = (int) (position.getX() - big.getWidth() + small.getWidth());
        int y = (int) (position.getY() - big.getHeight() + small.getHeight());
        return new Rectangle(new Point(x, y), big);
    }

    public boolean isBig() {
        return isBig;
    }
}
