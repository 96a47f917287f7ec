/*
 * Runs after the maximized placeholder frame opens. It builds a non-resizable CarparkMainFrame
 * sized from that placeholder, centred horizontally at the top of the screen, and registers it
 * with the service context. A OneShotOpenedListener then calls doWindowOpened on the first open
 * and disposes the placeholder.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.gui.DateTimePicker;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.internel.ServiceUtil;

import java.awt.Dimension;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

class MainFrameCreator implements Runnable
{
    final MainFrameDialogOpenedListener openedListener;

    private final JPanel prepayPanel;
    private final boolean realExitSystem;
    private final JFrame frame;
    private final WindowListener windowListener;

    MainFrameCreator(MainFrameDialogOpenedListener o, JPanel panel, boolean b, JFrame frame, WindowListener listener)
    {
        openedListener = o;
        prepayPanel = panel;
        realExitSystem = b;
        this.frame = frame;
        windowListener = listener;
    }

    public void run()
    {
        int width = prepayPanel.getWidth();
        int height = prepayPanel.getHeight();

        Dimension bodySize;
        // A panel with a positive size has been laid out inside the placeholder; otherwise the
        // screen size, minus 73 pixels on macOS, is used.
        if (width > 0 && height > 0)
        {
            bodySize = new Dimension(width, height);
        }
        else
        {
            bodySize = SwingUtil.getScreenSize();
            if (OSUtil.isMAC()) bodySize.setSize(bodySize.getWidth(), bodySize.getHeight() - 73);
        }

        // Root sizes are set before the main frame is constructed.
        DateTimePicker.setRootSize(bodySize);
        PlateInputPanel.setRootSize(bodySize);

        CarparkMainFrame mainFrame = new CarparkMainFrame(bodySize, realExitSystem, false);//主控页面
        mainFrame.setResizable(false);
        ServiceUtil.getServiceContext().setMainFrame(mainFrame);
        // The main frame is 8 pixels narrower and shorter than the placeholder frame.
        mainFrame.setSize(frame.getSize().width - 8, frame.getSize().height - 8);

        Dimension screenSize = SwingUtil.getScreenSize();
        // 水平居中，超出屏幕宽度时靠左
        int x = ((int) screenSize.getWidth() - mainFrame.getSize().width) / 2;
        int y = 0;
        if (x < 0) x = 0;

        mainFrame.setLocation(x, y);

        if (windowListener != null)
        {
            mainFrame.addWindowListener(windowListener);
        }

        mainFrame.addWindowListener(new OneShotOpenedListener(this, frame));

        mainFrame.toFront();
        mainFrame.setVisible(true);
        mainFrame.requestFocus();
    }
}
