/*
 * Shows one illegal-pass record in a dialog, with its picture filling the top 80% of the body and
 * two text lines filling the rest. showDialog picks an owner window from the given component,
 * stores the record and main-window size, then calls init. The init0 override adds the close
 * button and Escape binding before init1 builds the layout. Sizes, side margins and font size
 * scale with mainSize.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class IllegalPassDetailDialog extends MacDialog implements  ActionListener {
	private static final long serialVersionUID = -2536454847101325560L;
	private Dimension mainSize;
	private CarparkIllegalPassRecord record;
	private JLabel picLabel;
	private Dimension picSize;
	private JLabel infoLabel;
	private JLabel infoLabel1;
	
	/**
	 * The constructor is chosen by the type of c's window, falling back to an ownerless dialog
	 * when c is null or no window is found. With modal true, setVisible returns only after the
	 * dialog closes.
	 */
	public static IllegalPassDetailDialog showDialog(CarparkIllegalPassRecord record, Component c, Dimension size, Dimension mainSize, boolean modal) {
		IllegalPassDetailDialog dilog;
		Window rootWidnow = null;
		if (c == null) {
			dilog = new IllegalPassDetailDialog();
		} else {
			
			Window w = SwingUtil.getWindowForComponent(c);
			if (w instanceof Frame) {
				dilog = new IllegalPassDetailDialog((Frame)w, "", modal);
				
			} else if (w instanceof Dialog) {
				dilog = new IllegalPassDetailDialog((Dialog)w, "", modal);
			} else if (w instanceof Window) {
				dilog = new IllegalPassDetailDialog(w, "", modal);
			} else {
				dilog = new IllegalPassDetailDialog();
			}
			
			rootWidnow = w;
		}
		// mainSize and record are set before init because init1 reads both.
		dilog.mainSize = mainSize;
		
		dilog.record = record;
		dilog.init(size, rootWidnow);
		dilog.setVisible(true);
		return dilog;
	}
	
	public IllegalPassDetailDialog() {
		super();
	}

	public IllegalPassDetailDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public IllegalPassDetailDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	
	}
	
	public IllegalPassDetailDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal);
	
	}
	
	/**
	 * The title bar height is 30/900 of the main height, giving 26 px for a 768 px main window.
	 */
	public int getTitileBarHeight() {
		return (int)Math.round(mainSize.getHeight() * 30 / 900);
	}
	
	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent){
		// Build errors are logged rather than thrown, so the dialog may open incomplete.
		try {
			showCloseButton(getTitileBarHeight());
			// Key code 27 is Escape, which sends "vk_esc" to actionPerformed.
			rootPanel.registerKeyboardAction(this,
					"vk_esc",
					KeyStroke.getKeyStroke(27,0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			init1(body, panelSize);
		} catch (Throwable ex) {
			GuiLog.getLog().warn(ex.getMessage(), ex);
		}
	}
		
	protected void init1(JPanel body, Dimension panelSize) {
		int marginTop, marginBottm, marginLeft, marginRight;
		int x, y, w, h;
		x  = 0;
		body.setLayout(new XYLayout());
		w = panelSize.width;
		// The picture takes 80% of the panel height, truncated, with no top or bottom margin. For
		// example, a 500 px panel gives a 400 px picture and two 50 px text lines.
		h = (int)(panelSize.height * 0.8);
		y = 0;
		picLabel = new JLabel();
		picSize = new Dimension(w, h);
		// The fifth argument, which carries a plate picture in the entry dialog's call, is null
		// here.
		PicLoadUtil.loadPic(picLabel, record.getHost_no(), record.getPic_path(), picSize, null, mainSize, false);
		body.add(picLabel, new XYConstraints(x, y, w, h));
		marginTop = 0;
		marginBottm = 0;
		marginLeft =  (int)Math.round(mainSize.getWidth() * 15 / 1024);
		marginRight = (int)Math.round(mainSize.getWidth() * 15 / 1024);
		y += (h + marginTop);
		int totalContentWidth = panelSize.width - marginLeft - marginRight;
		int totalContentHeight = panelSize.height - y - marginBottm;
		int h3 = totalContentHeight / 2;
		infoLabel = new JLabel();
		int fontSize = (int)Math.round(mainSize.getHeight() * 12 / 768);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		infoLabel.setFont(font);
		body.add(infoLabel, new XYConstraints(marginLeft, y, totalContentWidth, h3));
		y += h3;
		infoLabel1 = new JLabel();
		// The second line is top-aligned so it sits right under the first instead of centring in
		// its half.
		infoLabel1.setVerticalAlignment(JLabel.TOP);
		infoLabel1.setFont(font);
		body.add(infoLabel1, new XYConstraints(marginLeft, y, totalContentWidth, h3));
		// The format is a medium date and time in the service's date locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, 
				ServiceUtil.getServiceContext().getDateLocale());
		StringBuilder sbr = new StringBuilder(128);
		String z = ", ";
		
		// Line one holds the pass time, area, channel and description, separated by commas.
		if (record.getPass_time() != null) {
			sbr.append(df.format(record.getPass_time()));
		}
		
		sbr.append(z).append(record.getArea_name())
		.append(z).append(record.getChannel_name())
		.append(z).append(record.getDescription());
		
		infoLabel.setText(sbr.toString());
		sbr = new StringBuilder(128);
		// Line two holds the operator, the host and, when present, the plate; the value
		// "ManualPlateNumber" is left out.
		sbr.append(record.getOp_user_name());
		sbr.append(z).append(record.getHost_name());
	
		if (record.getPass_plate() != null && record.getPass_plate().length() > 0
				&& !"ManualPlateNumber".equals(record.getPass_plate())) {
			sbr.append(z).append(record.getPass_plate());
		}
		
		infoLabel1.setText(sbr.toString());
	}
	
	
	
	/**
	 * Escape disposes the dialog, and any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("vk_esc".equals(cmd)) {
			dispose();
			
			
		} 
	}
}
