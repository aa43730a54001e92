/*
 * Fades a window's alpha with a Swing timer that ticks every 30 ms and moves alpha by step on each
 * tick, within 0.5 to 1. show and hide only set the direction and start the timer, so a call
 * during a fade reverses it from the current alpha.
 */
package com.nordenia;

import com.sun.jna.platform.WindowUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

public class OpacityTimer {
    private Timer timer;
    private Window window;
    private float step;
    /**
     * Starts fully opaque and carries the alpha between ticks, since the window's value is never
     * read back.
     */
    private float accum = 1f;
    private static final int DELAY = 30;

    public OpacityTimer(Window w) {
        window = w;
        timer = new Timer(DELAY, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                accum += step;
                if (accum >= 1f){
                    accum = 1f;
                    timer.stop();
                }

                // A full fade from 1 to 0.5 takes 17 ticks of 0.03, about half a second.
                if (accum <= 0.5){
                    accum = 0.5f;
                    timer.stop();
                }
                // Applied after clamping, so the last tick shows the end value.
                WindowUtils.setWindowAlpha(window, accum);
            }
        });
    }

    public void show(){
        step = 0.03f;
        timer.start();
    }

    public void hide(){
        step = -0.03f;
        timer.start();
    }
}
