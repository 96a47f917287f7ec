/*
 * Runnable that creates and shows the application's main CarparkMainFrame. When the saved
 * fullScreenValue setting is not "0", the frame is built directly at the given size or the screen
 * size. Otherwise a maximized, decorated placeholder JFrame is shown, and once it opens,
 * MainFrameDialogOpenedListener and MainFrameCreator build the main frame from the placeholder's
 * measured size. Any failure is logged and shown in an alert whose action, ExitSystemTask, exits
 * the system.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.gui.DateTimePicker;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.internel.ServiceUtil;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;

class CarparkMainFrameStarter implements Runnable
{
    private final Dimension size;
    private final boolean realExitSystem;
    private final WindowListener windowListener;

    CarparkMainFrameStarter(Dimension dimension, boolean realExitSystem, WindowListener windowListener)
    {
        this.size = dimension;
        this.realExitSystem = realExitSystem;
        this.windowListener = windowListener;
    }

    public void run()
    {
        try
        {
            Dimension size1 = size;
            // Without a given size the screen size is used; on macOS 73 pixels are taken off the
            // height.
            if (size1 == null)
            {
                size1 = SwingUtil.getScreenSize();
                if (OSUtil.isMAC()) size1.setSize(size1.getWidth(), size1.getHeight() - 73);
            }

            Properties conf = CarparkMainFrame.getCarparkMainFrameConfig();
            // A missing setting defaults to "1"; only the exact value "0" turns full screen off,
            // and any other value leaves it on.
            String fullScreenValue = conf.getProperty("fullScreenValue", "1");
            boolean fullScreen;
            if ("0".equals(fullScreenValue))
            {
                fullScreen = false;
            }
            else
            {
                fullScreen = true;
            }

            if (fullScreen)
            {
                CarparkMainFrame mainFrame = new CarparkMainFrame(size1, realExitSystem, true);//是否是全屏
                mainFrame.setSize(size1);
                ServiceUtil.getServiceContext().setMainFrame(mainFrame);

                if (windowListener != null)
                {
                    mainFrame.addWindowListener(windowListener);
                }

                // On macOS the frame is placed at y = 22 rather than at the top edge.
                if (OSUtil.isMAC()) mainFrame.setLocation(0, 22);

                // Calls doWindowOpened on the frame once it opens.
                mainFrame.addWindowListener(new MainFrameOpenedListener(this));

                mainFrame.toFront();
                mainFrame.setVisible(true);
                mainFrame.requestFocus();

                // In this branch the shared root sizes are set only after the frame is visible,
                // whereas MainFrameCreator sets them before building its frame.
                DateTimePicker.setRootSize(size1);
                PlateInputPanel.setRootSize(size1);//车牌输入框的尺寸
            }
            else
            {
                JFrame frame = new JFrame();
                frame.setResizable(true);
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);//随着屏幕变化而变化
                frame.setUndecorated(false);//是否带标题栏

                JPanel prepayPanel = new JPanel();
                frame.getContentPane().add(prepayPanel);

                // The placeholder's empty panel is measured later, once the maximized frame has
                // opened, to size the main frame.
                WindowAdapter listener = new MainFrameDialogOpenedListener(this, prepayPanel, realExitSystem, frame, windowListener);
                frame.addWindowListener(listener);

                frame.setVisible(true);
            }
        }
        catch (Throwable ex)
        {
            GuiLog.getLog().warn(ex.getMessage(), ex);
            MacOptionDialog.showAlertDialog(null, "系统异常", new StringBuilder("系统监控窗体异常！原因:").append(ex.getMessage()).toString(), new ExitSystemTask(this), null);
        }
    }
}
