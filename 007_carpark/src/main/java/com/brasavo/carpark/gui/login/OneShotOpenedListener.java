package com.brasavo.carpark.gui.login;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Completes windowed startup: the first open runs the main frame's handler and disposes the
 * placeholder frame.
 */
class OneShotOpenedListener extends WindowAdapter
{
    final MainFrameCreator creator;
    private final JFrame frame;
    /**
     * Guards against repeat open events running the handler or disposing the placeholder twice.
     */
    private boolean initOpen;  // this'll be inited as 'false'

    OneShotOpenedListener(MainFrameCreator o, JFrame frame)
    {
        creator = o;
        this.frame = frame;
    }

    public void windowOpened(WindowEvent e)
    {
        // Force this to be one-shot.  Equivalent to removing the
        // listener after it's called.
        if (!initOpen)
        {
            initOpen = true;

            ((CarparkMainFrame)e.getWindow()).doWindowOpened();
            frame.dispose();//关闭对话框
        }
    }
}
