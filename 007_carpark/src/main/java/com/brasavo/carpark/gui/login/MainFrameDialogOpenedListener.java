/*
 * Listens on the maximized placeholder frame. When it opens, MainFrameCreator is queued with
 * invokeLater instead of running inside the event, so the placeholder's panel is measured in a
 * later event-queue task.
 */
package com.brasavo.carpark.gui.login;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class MainFrameDialogOpenedListener extends WindowAdapter
{
    final CarparkMainFrameStarter starter;

    private final JPanel prepayPanel;
    private final boolean realExitSystem;
    private final JFrame frame;
    private final WindowListener windowListener;

    MainFrameDialogOpenedListener(CarparkMainFrameStarter o, JPanel panel, boolean b, JFrame frame, WindowListener listener)
    {
        starter = o;
        prepayPanel = panel;
        realExitSystem = b;
        this.frame = frame;
        windowListener = listener;
    }

    public void windowOpened(WindowEvent e)
    {
        SwingUtilities.invokeLater(new MainFrameCreator(this, prepayPanel, realExitSystem, frame, windowListener));
    }
}
