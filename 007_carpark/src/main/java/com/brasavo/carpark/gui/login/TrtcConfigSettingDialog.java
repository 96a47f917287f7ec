/*
 * Shows a dialog that switches the lane call answering feature on or off in the service context's
 * TRTC cloud context. showConfirmDialog keeps a single static instance, picks the owner type from
 * the parent's window, and sets rootSize before init because init0 scales every size from it. The
 * combo box starts on the context's current setting. OK writes the chosen Boolean back through
 * doSave and closes the dialog, while cancel closes it without any change.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*** 车道呼叫接听设置框 */
public class TrtcConfigSettingDialog extends MacDialog implements ActionListener {
    private static final long serialVersionUID = 5691990580245050672L;
    private static TrtcConfigSettingDialog instance;

    public static void closeIfShow() {
        // Reading into a local variable means the visibility check and the dispose call act on the
        // same object.
        TrtcConfigSettingDialog d = instance;
        if (d != null && d.isVisible()) {
            d.dispose();
        }
    }

    /**
     * 弹出车道呼叫接听设置框，已显示时置前
     */
    public static void showConfirmDialog(Component parentComponent, Dimension rootSize, boolean modal, Dimension dialogSize) {
        if (instance != null && instance.isVisible()) {//已经显示了
            instance.toFront();
            return;
        }
        TrtcConfigSettingDialog dialog;
        Window window = SwingUtil.getWindowForComponent(parentComponent);//组件所在窗口
        // With no window, for example when parentComponent is null or not in a window, the dialog
        // is created without an owner.
        if (window != null) {
            if (window instanceof Frame) {
                dialog = new TrtcConfigSettingDialog((Frame) window, "车道呼叫接听设置", modal);
            } else if (window instanceof Dialog) {
                dialog = new TrtcConfigSettingDialog((Dialog) window, "车道呼叫接听设置", modal);
            } else {
                dialog = new TrtcConfigSettingDialog(window, "车道呼叫接听设置", modal);
            }
        } else {
            dialog = new TrtcConfigSettingDialog();
        }
        
        if (rootSize == null) {
            rootSize = SwingUtil.getScreenSize();
        }
        
        // The size scales from the root height against 768: height 768 gives 380x250, and height
        // 1080 gives 534x352.
        if (dialogSize == null) {
			int width = (int) Math.round((rootSize.getHeight() * 380) / 768);
			int height = (int) Math.round((rootSize.getHeight() * 250) / 768);
			dialogSize = new Dimension(width, height);
		}
        
        // rootSize must be set before init, since init0 reads it for every size.
        dialog.rootSize = rootSize;
        dialog.init(dialogSize, parentComponent);
        // The instance is recorded before setVisible, so a call that arrives while the dialog is
        // open only brings it to the front. A modal setVisible blocks until the dialog closes.
        instance = dialog;
        dialog.setVisible(true);
    }

    private Dimension rootSize;

    public TrtcConfigSettingDialog() {
    }

    public TrtcConfigSettingDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public TrtcConfigSettingDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public TrtcConfigSettingDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The static reference is cleared only if it points at this dialog.
        if (instance == this) {
            instance = null;
        }
    }

    private JComboBox<ComboBoxEntry<Boolean>> enableTrtcAcceptTypeSelect;

    @Override
    protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
        body.setLayout(new XYLayout());
        setTitleInfo("车道呼叫接听设置");
        // 字体
        int font13Size = (int) Math.round((rootSize.getHeight() * 13) / 768);
        Font font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font13Size);
        // 下面按钮
        int buttonW = (int) Math.round((rootSize.getHeight() * 80) / 768);
        int buttonH = (int) Math.round((rootSize.getHeight() * 25) / 768);
        int marginBootom = (int) Math.round((rootSize.getHeight() * 30) / 768);
        JButton cancelButton = new JButton("取消");
        cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        cancelButton.setFont(font13);
        cancelButton.setForeground(new Color(38, 38, 38));
        cancelButton.setBackground(new Color(239, 239, 239));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        JButton okButton = new JButton("确定");
        okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        okButton.setFont(font13);
        okButton.setForeground(new Color(255, 255, 255));
        okButton.setBackground(new Color(20, 138, 224));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        // 布局
        int butGrap = (panelSize.width - buttonW - buttonW) / 3;
        int x = butGrap, w = buttonW, h = buttonH, y = panelSize.height - marginBootom - h;
        h = buttonH;
        body.add(cancelButton, new XYConstraints(x, y, w, h));
        x += w + butGrap;
        w = buttonW;
        body.add(okButton, new XYConstraints(x, y, w, h));
        
        // Index 0 holds FALSE and index 1 holds TRUE, and the preselection below relies on this
        // order.
        Vector<ComboBoxEntry<Boolean>> sl = new Vector<ComboBoxEntry<Boolean>>(2);
        sl.add(new ComboBoxEntry<Boolean>(Boolean.FALSE, "关闭"));
        sl.add(new ComboBoxEntry<Boolean>(Boolean.TRUE, "启用"));
        enableTrtcAcceptTypeSelect = new JComboBox<ComboBoxEntry<Boolean>>(sl);
        enableTrtcAcceptTypeSelect.setFont(font13);
        enableTrtcAcceptTypeSelect.setBackground(Color.WHITE);
        if(ServiceUtil.getServiceContext().getTRTCCloudContext().isEnableTrtcCallAccept()) {
			enableTrtcAcceptTypeSelect.setSelectedIndex(1);
		}else {
			enableTrtcAcceptTypeSelect.setSelectedIndex(0);
		}
        JLabel label = new JLabel("管理车道呼叫接听功能: ");
		label.setFont(font13);
		int fontWith = SwingUtil.getStringFontSize(label.getText()+"  ", font13).width;
		// This margin scales from the root width against 1280, unlike the other sizes, which scale
		// from the height.
		int marginLR = (int)Math.round((rootSize.getWidth() *15)/1280);
		x = marginLR;
		w = fontWith;
		h = (int)Math.round((rootSize.getHeight() *30)/768);
		y = (int)Math.round((rootSize.getHeight() *30)/768);
		body.add(label, new XYConstraints(x, y, w, h));
		x += w;
		// The combo box fills the width left after the label and the right margin.
		w = panelSize.width - x - marginLR;
		body.add(enableTrtcAcceptTypeSelect, new XYConstraints(x, y, w, h));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("cancel".equals(cmd)) {
            dispose();
        } else if ("ok".equals(cmd)) {
            // The setting is applied at once, and the dialog then closes.
            doSave();
            dispose();
        }
    }

    private void doSave() {
        ComboBoxEntry<?> entry = (ComboBoxEntry<?>) enableTrtcAcceptTypeSelect.getSelectedItem();
        // The entry's key is cast back to the Boolean it was built with.
        ServiceUtil.getServiceContext().getTRTCCloudContext().enableTrtcCallAccept((Boolean)entry.getKey());
    }
}
