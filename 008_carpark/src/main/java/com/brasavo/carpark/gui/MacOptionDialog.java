/*
 * Builds alert and confirm dialogs on top of MacDialog. The static factories pick the owner window
 * and set the title, button labels and click callbacks. They then size the dialog from the message
 * text, lay it out and show it. init0 places one or two buttons at the bottom right, with a
 * read-only, wrapping text area in a scroll pane above them. Every size is scaled from the screen
 * dimensions against fixed reference resolutions, and each button disposes the dialog before
 * running its stored Runnable.
 */
package com.brasavo.carpark.gui;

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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MacOptionDialog extends MacDialog {
	
	private static final long serialVersionUID = -364059810689901455L;
	/**
	 * closeButton is added in both layouts; okButton stays null for alerts, and that null is what
	 * makes init0 lay out a single button.
	 */
	private JButton closeButton;
	private JButton okButton;
	/**
	 * Runs after the dialog is disposed when the matching button is clicked; null means no action.
	 */
	private Runnable closeRun;
	private Runnable okRun;
	/**
	 * Captured once per instance; the pixel sizes and font sizes in init0 are scaled from it.
	 */
	private Dimension screenSize = SwingUtil.getScreenSize();
	/**
	 * Message area; getContentArea exposes it so callers can change the text after the dialog is
	 * shown.
	 */
	private JTextArea console = new JTextArea();

	/**
	 * Ownerless dialog, used by the factories when no owning window is found; they set the title
	 * on titleLabel afterwards.
	 */
	public MacOptionDialog() {
	}
	
	public MacOptionDialog(Frame owner, String title, boolean modal) {
		// Passes a null title up and sets titleLabel only for a non-null title, so a null leaves
		// the label's existing text.
		super(owner, null, modal);
		if(title != null)
			titleLabel.setText(title);
	}

	public MacOptionDialog(Window owner, String title, boolean modal) {
		super(owner, null, modal);
		if(title != null)
			titleLabel.setText(title);
	}

	public MacOptionDialog(Dialog owner, String title, boolean modal) {
		super(owner, null, modal);
		if(title != null)
			titleLabel.setText(title);
	}
	
	public JTextArea getContentArea() {
		return console;
	}
	
	@Override
	protected void init0(JPanel body, Dimension bodySize, Component parentComponent) {
		body.setLayout(new XYLayout());
		this.closeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// try/finally runs the callback even if dispose throws; disposing first means the
				// callback sees the dialog already closed.
				try {
					dispose();
				} finally {
					if(closeRun != null) 
						closeRun.run();
				}
			}
		});
		// Scales 13 px at a 760-pixel-tall reference screen; at a height of 1080 this is
		// round(18.47) = 18.
		int butonfontSize = (int)Math.round(13 * 1.0/760 * screenSize.height);
		Font fontButton = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, butonfontSize);
		String closeButtonText = this.closeButton.getText();
		if(closeButtonText == null || closeButtonText.length() == 0) {
			closeButtonText = "Close";
		}
		// Appending "Close" widens the measured label so the button has room around its text; an
		// empty label has already become "Close", giving "CloseClose".
		closeButtonText = closeButtonText + "Close";//防止长度不够
		int closeButtonWidth = SwingUtil.getStringFontSize(closeButtonText, fontButton).width ;
		int okButtonWidth = closeButtonWidth;
		if(this.okButton != null) {
			String okButtonText = this.okButton.getText();
			if(okButtonText != null && okButtonText.length() > 0) {
				okButtonText = okButtonText + "Close";//防止长度不够;
				// The OK width is measured only when its padded text has a different character
				// count; otherwise it reuses the close width.
				if(okButtonText.length() != closeButtonText.length())
					okButtonWidth = SwingUtil.getStringFontSize(okButtonText, fontButton).width;
			}
		}
		
		int rightButtonHight = (int)Math.round(24 * 1.0/720 * screenSize.height);
		
		this.closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.closeButton.setFont(fontButton);
		this.closeButton.setForeground(new Color(38, 38, 38));
		this.closeButton.setBackground(new Color(239, 239, 239));
		
		int buttonButtom = (int)Math.round(16 * 1.0/720 * screenSize.height);
		int buttonRight = (int)Math.round(16 * 1.0/1024 * screenSize.width);
		
		// Buttons sit buttonButtom above the body's bottom edge, and the text area's height is
		// derived from this y.
		int rightButtonY = bodySize.height - rightButtonHight - buttonButtom;
		if(this.okButton == null) {
			int rightButtonX = bodySize.width - closeButtonWidth - buttonRight;
			body.add(this.closeButton, 
					new XYConstraints(rightButtonX, rightButtonY, closeButtonWidth, rightButtonHight));
		} else {
			this.okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.okButton.setFont(fontButton);
			this.okButton.setForeground(new Color(255, 255, 255));
			this.okButton.setBackground(new Color(20, 138, 224));
			this.okButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						dispose();
					} finally {
						if(okRun != null) 
							okRun.run();
					}
				}
			});
			// With two buttons, OK takes the right-aligned slot and Close is placed buttongrap
			// pixels to its left.
			int rightButtonX = bodySize.width - okButtonWidth - buttonRight;
			body.add(this.okButton, 
					new XYConstraints(rightButtonX, rightButtonY, okButtonWidth, rightButtonHight));
			int buttongrap = (int)Math.round(8  * 1.0/1024 * screenSize.width);
			body.add(this.closeButton, new XYConstraints(rightButtonX - closeButtonWidth - buttongrap, rightButtonY, closeButtonWidth, rightButtonHight));
		}
		
		
		// The text area and scroll pane take the body's background so the message blends into the
		// panel; with a null background they keep their defaults.
		Color cl = body.getBackground();
		if(cl != null) {
			console.setBorder(BorderFactory.createEmptyBorder());
			console.setBackground(cl);
		}
		console.setForeground(Color.decode("#2b425b"));
		int fontSize = (int)Math.round(14 * 1.0/768 * screenSize.height);
		console.setFont(new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize));
		console.setLineWrap(true);
		console.setEditable(false);
		console.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		int topx = (int)Math.round(8 * 1.0/760 * screenSize.height);
		int leftx = topx;
		JScrollPane scrollPane = new JScrollPane(this.console, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		if(cl != null) {
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.setBackground(cl);
			scrollPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		// The scroll pane fills the body width minus equal side margins and ends topx above the
		// buttons, e.g. a 400-wide body with margin 11 gives width 378.
		int widthx = bodySize.width - 2 * leftx;
		int heighty = rightButtonY - 2 * topx;
		body.add(scrollPane, 
				new XYConstraints(leftx, topx, widthx, heighty));
		scrollPane.setPreferredSize(new Dimension(widthx, heighty));
	}
	
	public static MacOptionDialog showAlertDialog(Component parentComponent, String titile, String msg, Runnable colseClick, String closeButonText) {
		return showAlertDialog(parentComponent, titile, msg, colseClick, closeButonText, null);
	}
	
	/**
	 * Estimates the dialog size from the message. Each line split on newlines is measured in the
	 * message font, and lines wider than maxContentWidth count as several wrapped lines. The
	 * summed height and widest width are then scaled by the ratio of minimum dialog size to
	 * minimum content size. Null or empty text yields the minimum size, and trailing empty lines
	 * are dropped by split and add no height.
	 */
	private static Dimension getDialogSize(String msg, Dimension screenSize) {
		int minDialogHeight = (int)Math.round(176 * 1.0/720 * screenSize.height);
		int minDialogWidth = (int)Math.round(288 * 1.0/1024 * screenSize.width);
		if(msg == null || msg.length() == 0) return new Dimension(minDialogWidth, minDialogHeight);
		int maxContentWidth = (int)Math.round(360 * 1.0/1024 * screenSize.width);
		int minContentHeight = (int)Math.round(95 * 1.0/750 * screenSize.height);
		int minContentWidth = (int)Math.round(343 * 1.0/1280 * screenSize.width);
		
		String[] ar = msg.split("\\n");
		int fontTotalHeight = 0;
		
		int fontSize = (int)Math.round(14 * 1.0/768 * screenSize.height);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.MIC_YAHEI_BOLD), Font.PLAIN, fontSize);
		// Height of one line in this font, used for blank lines, which have no text to measure.
		int oneLineHeight = SwingUtil.getStringFontSize("你", font).height;
		int fontTotalWidth = minContentWidth;
		for(int i = 0; i < ar.length; i++) {
			String str = ar[i];
			if(str.length() == 0) {
				fontTotalHeight += oneLineHeight;
			} else {
				// The trailing space makes the measured width leave a little slack at the line
				// end.
				Dimension d1 = SwingUtil.getStringFontSize(str + " ", font);
				if(d1.width <= maxContentWidth) {
					fontTotalHeight += d1.height;
					if(d1.width > fontTotalWidth) {
						fontTotalWidth = d1.width;
					}
				} else {
					// Once any line wraps, the content width is pinned at the maximum.
					if(fontTotalWidth != maxContentWidth)
						fontTotalWidth = maxContentWidth;
					// Ceiling division: at maxContentWidth 360, a 720-px line counts as 2 lines
					// and a 721-px line as 3.
					int linex = d1.width % maxContentWidth == 0 ? d1.width/maxContentWidth : d1.width/maxContentWidth + 1;
					fontTotalHeight += linex * d1.height;
				}
			}
		}
		//获取值后修改高度
		if(fontTotalHeight > minContentHeight) {
			// Keeps the minimum dialog-to-content ratio, e.g. on a 720-px-tall screen 176/91 × 182
			// gives 352; the result is capped 200 px below the screen height.
			int nHeight = (int)Math.round(((double)minDialogHeight/minContentHeight) * fontTotalHeight);
			if(nHeight > screenSize.height - 200) 
				nHeight = screenSize.height - 200;
			minDialogHeight = nHeight;
		}
		//获取值后修改宽度
		if(fontTotalWidth > minContentWidth) {
			int hWidth = (int)Math.round(((double)minDialogWidth/minContentWidth) * fontTotalWidth);
			minDialogWidth = hWidth;
		}
		return new Dimension(minDialogWidth, minDialogHeight);
	}
	
	public static MacOptionDialog showAlertDialog(Component parentComponent, String titile, String msg, Runnable colseClick, String closeButonText, Color bgColor) {
		return showAlertDialog(parentComponent, titile, msg, colseClick, closeButonText, bgColor, true);
	}
	
	/**
	 * Frame and Dialog are tested before Window because both are Windows with their own
	 * constructors; a null window fails every instanceof and falls to the ownerless branch.
	 */
	public static MacOptionDialog showAlertDialog(Component parentComponent, String titile, String msg, Runnable colseClick, String closeButonText, Color bgColor, boolean model) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);
		MacOptionDialog dialog;
		if(window instanceof Frame) {
			dialog = new MacOptionDialog((Frame)window, titile, model);
		} else if(window instanceof Dialog) {
			dialog = new MacOptionDialog((Dialog)window, titile, model);
		} else if(window instanceof Window) {
			dialog = new MacOptionDialog((Window)window, titile, model);
		} else {
			dialog = new MacOptionDialog();
			if(titile != null)
				dialog.titleLabel.setText(titile);
		}
		if(closeButonText == null || closeButonText.length() == 0) {
			closeButonText = "Close";
		}
		dialog.closeRun = colseClick;
		dialog.closeButton = new JButton(closeButonText);
		Dimension screenSize = dialog.screenSize;
		// Sizing works from the raw message string before it is placed in the text area.
		dialog.init(getDialogSize(msg, screenSize), parentComponent);
		if(msg != null)
			dialog.console.setText(msg);
		// Applied after init so it replaces the body color that init0 copied into the text area.
		if(bgColor != null) {
			dialog.console.setBackground(bgColor);
			dialog.bodyPanel.setBackground(bgColor);
		}
		// For a modal dialog, setVisible blocks until the dialog closes, so this factory returns
		// only after dismissal.
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		return dialog;
	}
	
	
	public static MacOptionDialog showConfirmDialog(Component parentComponent, String titile, String msg, Runnable cancelClick, String cancelButonText, Runnable okClick, String okButonText) {
		return showConfirmDialog(parentComponent, titile, msg, cancelClick, cancelButonText, okClick, okButonText, null);
	}
	
	/**
	 * Same flow as showAlertDialog but always modal and with an OK button, which puts init0 in its
	 * two-button layout; blank labels default to "Cancel" and "OK".
	 */
	public static MacOptionDialog showConfirmDialog(Component parentComponent, String titile, String msg, Runnable cancelClick, String cancelButonText, Runnable okClick, String okButonText, Color bgColor) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);
		MacOptionDialog dialog;
		if(window instanceof Frame) {
			dialog = new MacOptionDialog((Frame)window, titile, true);
		} else if(window instanceof Dialog) {
			dialog = new MacOptionDialog((Dialog)window, titile, true);
		} else if(window instanceof Window) {
			dialog = new MacOptionDialog((Window)window, titile, true);
		} else {
			dialog = new MacOptionDialog();
			if(titile != null)
				dialog.titleLabel.setText(titile);
		}
		if(cancelButonText == null || cancelButonText.length() == 0) {
			cancelButonText = "Cancel";
		}
		dialog.closeRun = cancelClick;
		dialog.closeButton = new JButton(cancelButonText);
		
		if(okButonText == null || okButonText.length() == 0) {
			okButonText = "OK";
		}
		dialog.okRun = okClick;
		dialog.okButton = new JButton(okButonText);
		
		Dimension screenSize = dialog.screenSize;
		dialog.init(getDialogSize(msg, screenSize), parentComponent);
		if(msg != null)
			dialog.console.setText(msg);
		if(bgColor != null) {
			dialog.console.setBackground(bgColor);
			dialog.bodyPanel.setBackground(bgColor);
		}
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		return dialog;
	}
}
