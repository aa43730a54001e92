/*
 * Shows blocking message boxes with no parent window and only a default button.
 */
package com.nordenia;

import javax.swing.JOptionPane;

public class Dialog {

    public static void show(String message, String title){
        JOptionPane.showConfirmDialog(null, message, title, JOptionPane.DEFAULT_OPTION);
    }

    public static void error(String message){
        show(message, "Error");
    }

}
