/*
 * Starts the launcher by turning off bold Metal fonts, then building and showing the main window
 * on the Swing event thread.
 */
package com.dorvatra.launcher;

import com.dorvatra.launcher.ui.LauncherWindow;

import javax.swing.SwingUtilities;

/**
 * 独立启动器入口。
 */
public class LauncherMain {
    public static void main(String[] args) {
        System.setProperty("swing.boldMetal", "false");
        SwingUtilities.invokeLater(() -> new LauncherWindow().setVisible(true));
    }
}
