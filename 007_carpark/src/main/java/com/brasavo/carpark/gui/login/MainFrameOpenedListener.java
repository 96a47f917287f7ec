/*
 * Opened listener for the full-screen path: it casts the opened window to CarparkMainFrame and
 * calls its doWindowOpened, so it must only be added to that frame type.
 */
package com.brasavo.carpark.gui.login;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainFrameOpenedListener extends WindowAdapter
{
    final CarparkMainFrameStarter starter;

    MainFrameOpenedListener(CarparkMainFrameStarter o)
    {
        starter = o;
    }

    public void windowOpened(WindowEvent e)
    {
        ((CarparkMainFrame)e.getWindow()).doWindowOpened();
    }
}
