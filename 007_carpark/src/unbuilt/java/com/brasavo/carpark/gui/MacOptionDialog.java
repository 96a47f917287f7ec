/*
 * Builds a modal-capable message dialog on top of MacDialog, with a read-only wrapping text area
 * and either one close button (alert) or a close plus an OK button (confirm). The static show
 * methods pick an owner window and create the buttons and their callbacks. They size the dialog
 * from the message text through getDialogSize, call init and then fill in the text. init0 lays out
 * the body with absolute XYConstraints, scaling every size from the screen size captured at
 * construction. Each button disposes the dialog first and then runs its stored Runnable.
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
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MacOptionDialog extends MacDialog {

	private static final long serialVersionUID = -364059810689901455L;
	/**
	 * okButton stays null for alerts, and init0 uses that null to choose the single-button layout;
	 * closeButton has no null check in init0.
	 */
	public JButton closeButton, okButton;
	/**
	 * Callbacks run after dispose, inside a finally block, so they still fire if dispose throws;
	 * either may be null.
	 */
	private Runnable closeRun, okRun;
	/**
	 * Captured when the instance is built; every pixel size in init0 and getDialogSize is this
	 * size scaled by a ratio to a reference screen.
	 */
	private Dimension screenSize = SwingUtil.getScreenSize();
	private JTextArea console = new JTextArea();

	/**
	 * Used by the show methods when the parent has no owning window; the caller then sets the
	 * title itself.
	 */
	public MacOptionDialog() {

	}

	public MacOptionDialog(Frame owner, String title, boolean modal) {
		// The base class gets a null title and the label is set afterwards, so a null title leaves
		// the label as the base class set it.
		super(owner, null, modal);
		if (title != null)
			this.titleLabel.setText(title);
	}

	public MacOptionDialog(Window owner, String title, boolean modal) {
		super(owner, null, modal);
		if (title != null)
			this.titleLabel.setText(title);
	}

	public MacOptionDialog(Dialog owner, String title, boolean modal) {
		super(owner, null, modal);
		if (title != null)
			this.titleLabel.setText(title);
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
				try {
					MacOptionDialog.this.dispose();
				} finally {
					if (MacOptionDialog.this.closeRun != null)
						MacOptionDialog.this.closeRun.run();
				}
			}
		});

		// Scales 11 pt at 760 px screen height, e.g. a 900 px tall screen gives round(13.03) = 13.
		int butonfontSize = (int) Math.round(11 * 1.0 / 760 * screenSize.height);
		Font fontButton = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
				butonfontSize);

		// padding text added to the label so the measured button width leaves room around it
		String closeButtonText = this.closeButton.getText();
		// An empty label falls back to a default, so the measured width is never just the padding.
		if (closeButtonText == null || closeButtonText.length() == 0)
			closeButtonText = "关闭";
		closeButtonText += "你好你好好";
		int closeButtonWidth = SwingUtil.getStringFontSize(closeButtonText, fontButton).width;
		int okButtonWidth = closeButtonWidth;

		if (this.okButton != null) {
			String okButtonText = this.okButton.getText();
			if (okButtonText != null && okButtonText.length() > 0) {
				okButtonText += "你好你好好";
				// When both padded labels have the same character count, the OK button reuses the
				// close width instead of measuring again.
				if (okButtonText.length() != closeButtonText.length())
					okButtonWidth = SwingUtil.getStringFontSize(okButtonText, fontButton).width;
			}
		}

		
		// Button height is 25 px on a 900 px tall screen, scaled proportionally.
		int rightButtonHight = (int) Math.round(25 * 1.0 / 900 * screenSize.height);
		this.closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.closeButton.setFont(fontButton);
		this.closeButton.setForeground(new Color(38, 38, 38));
		this.closeButton.setBackground(new Color(239, 239, 239));
		this.closeButton.setRolloverEnabled(false);

		int buttonButtom = (int) Math.round(20 * 1.0 / 900 * screenSize.height);
		int buttonRight = (int) Math.round(16 * 1.0 / 1024 * screenSize.width);
		// Buttons sit a scaled bottom margin above the body's lower edge; this y also bounds the
		// text area height below.
		int rightButtonY = bodySize.height - rightButtonHight - buttonButtom;

		if (this.okButton == null) {
			// With one button, it is right-aligned, inset by the scaled right margin.
			int rightButtonX = bodySize.width - closeButtonWidth - buttonRight;
			body.add(this.closeButton, new XYConstraints(rightButtonX, rightButtonY, closeButtonWidth, rightButtonHight));
		} else {
			this.okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.okButton.setFont(fontButton);
			this.okButton.setForeground(new Color(255, 255, 255));
			this.okButton.setBackground(new Color(20, 138, 224));
			this.okButton.setRolloverEnabled(false);
			this.okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						MacOptionDialog.this.dispose();
					} finally {
						if (MacOptionDialog.this.okRun != null)
							MacOptionDialog.this.okRun.run();
					}
				}
			});

			// OK takes the rightmost slot; close is placed to its left, separated by a scaled gap
			// of 8 px per 1024 px of screen width.
			int rightButtonX = bodySize.width - okButtonWidth - buttonRight;
			body.add(this.okButton, new XYConstraints(rightButtonX, rightButtonY, okButtonWidth, rightButtonHight));
			int buttongrap = (int) Math.round(8 * 1.0 / 1024 * screenSize.width);
			body.add(this.closeButton, new XYConstraints(rightButtonX - closeButtonWidth - buttongrap, rightButtonY,
					closeButtonWidth, rightButtonHight));
		}

		Color cl = body.getBackground();
		// Border and background are only matched to the body when the body reports a color.
		if (cl != null) {
			console.setBorder(BorderFactory.createEmptyBorder());
			console.setBackground(cl);
		}
		// 43,66,91
		console.setForeground(Color.decode("#2b425b"));

		int fontSize = (int) Math.round(13 * 1.0 / 768 * screenSize.height);
		console.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
		console.setLineWrap(true);
		console.setEditable(false);
		console.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// One scaled margin is used for both top and left, and is applied again on the right and
		// bottom of the text area.
		int topx = (int) Math.round(8 * 1.0 / 760 * screenSize.height);
		int leftx = topx;

		// Horizontal scrolling is disabled because the text area wraps lines; only vertical
		// overflow scrolls.
		JScrollPane scrollPane = new JScrollPane(console, javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		if (cl != null) {
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.setBackground(cl);
			scrollPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
			scrollBar.setUI(new SampleScrollBarUI(this.getBackground(), Color.decode("#DBD9DB"), Color.decode("#FAFAFA"),
					this.screenSize));
		}

		int widthx = bodySize.width - 2 * leftx;
		// The text area height ends one margin above the button row.
		int heighty = rightButtonY - 2 * topx;
		body.add(scrollPane, new XYConstraints(leftx, topx, widthx, heighty));
		scrollPane.setPreferredSize(new Dimension(widthx, heighty));

	}

	public static MacOptionDialog showAlertDialog(final Component parentComponent, final String titile, final String msg,
			final Runnable colseClick, String closeButonText) {
		return showAlertDialog(parentComponent, titile, msg, colseClick, closeButonText, null);
	}

	/**
	 * Estimates a dialog size large enough for msg, never smaller than a minimum of 360x220 on a
	 * 1280x900 screen (scaled), growing by the ratio of dialog size to content size.
	 */
	private static Dimension getDialogSize(final String msg, Dimension screenSize) {

		int minDialogHeight = (int) Math.round(220 * 1.0 / 900 * screenSize.height);
		int minDialogWidth = (int) Math.round(360 * 1.0 / 1280 * screenSize.width);

		if (msg == null || msg.length() == 0) {
			return new Dimension(minDialogWidth, minDialogHeight);
		}

		int maxContentWidth = (int) Math.round(450 * 1.0 / 1280 * screenSize.width);

		int minContentHeight = (int) Math.round(114 * 1.0 / 900 * screenSize.height);

		int minContentWidth = (int) Math.round(343 * 1.0 / 1280 * screenSize.width);

		// Each newline-separated line is measured on its own; an empty line adds one line height
		// measured from a single glyph.
		String[] ar = msg.split("\\n");

		int fontSize = (int) Math.round(13 * 1.0 / 768 * screenSize.height);
		Font font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize);
		int oneLineHeight = SwingUtil.getStringFontSize("你", font).height;
		int fontTotalHeight = 0, fontTotalWidth = minContentWidth;
		for (int i = 0; i < ar.length; i++) {
			String str = ar[i];
			if (str.length() == 0)
				fontTotalHeight += oneLineHeight;
			else {
				// A trailing space is added before measuring each line.
				Dimension d1 = SwingUtil.getStringFontSize(str + " ", font);
				if (d1.width <= maxContentWidth) {
					fontTotalHeight += d1.height;
					if (d1.width > fontTotalWidth)
						fontTotalWidth = d1.width;
				} else {
					// A line wider than the maximum content width pins the width to that maximum
					// and counts the wrapped rows.
					if (fontTotalWidth != maxContentWidth)
						fontTotalWidth = maxContentWidth;
					// Ceiling division, e.g. width 1000 with max 450 gives 2 remainder 100, so 3
					// rows.
					int linex = d1.width % maxContentWidth == 0 ? d1.width / maxContentWidth
							: d1.width / maxContentWidth + 1;
					fontTotalHeight += linex * d1.height;
				}
			}
		}

		// Height grows in proportion, e.g. on 1280x900 content of 228 px gives round(220/114*228)
		// = 440, capped 200 px below the screen height.
		if (fontTotalHeight > minContentHeight) {
			int nHeight = (int) Math.round((1.0 * minDialogHeight / minContentHeight) * fontTotalHeight);
			if (nHeight > screenSize.height - 200)
				nHeight = screenSize.height - 200;
			minDialogHeight = nHeight;
		}
		if (fontTotalWidth > minContentWidth) {
			// E.g. on 1280x900 content of width 450 gives round(360/343*450) = 472; width has no
			// cap.
			int hWidth = (int) Math.round((1.0 * minDialogWidth / minContentWidth) * fontTotalWidth);
			minDialogWidth = hWidth;
		}

		return new Dimension(minDialogWidth, minDialogHeight);
	}
	

	public static MacOptionDialog showAlertDialog(final Component parentComponent, final String titile, final String msg,
			final Runnable colseClick, String closeButonText, Color bgColor) {
		return showAlertDialog(parentComponent, titile, msg, colseClick, closeButonText, bgColor, true);
	}

	/**
	 * Picks the owning window from the parent, sets up the close button and callback, sizes and
	 * initialises the dialog, then shows it on top.
	 */
	public static MacOptionDialog showAlertDialog(final Component parentComponent, final String titile, final String msg,
			final Runnable colseClick, String closeButonText, Color bgColor, boolean model) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);

		final MacOptionDialog dialog;
		if (window instanceof Frame)
			dialog = new MacOptionDialog((Frame) window, titile, model);
		else if (window instanceof Dialog)
			dialog = new MacOptionDialog((Dialog) window, titile, model);
		else if (window instanceof Window)
			dialog = new MacOptionDialog(window, titile, model);
		else {
			dialog = new MacOptionDialog();
			if (titile != null)
				dialog.titleLabel.setText(titile);
		}

		// An empty label falls back to a default.
		if (closeButonText == null || closeButonText.length() == 0)
			closeButonText = "关闭";

		dialog.closeRun = colseClick;
		dialog.closeButton = new JButton(closeButonText);
		dialog.closeButton.setBackground(Color.decode("#FAFAFA"));
		dialog.closeButton.setRolloverEnabled(false);

		Dimension screenSize = dialog.screenSize;

		// The text is set after init, so layout sizing depends only on getDialogSize's estimate.
		dialog.init(getDialogSize(msg, screenSize), parentComponent);

		if (msg != null)
			dialog.console.setText(msg);
		// A given color overrides the body and text backgrounds after init0 has applied the body's
		// own color.
		if (bgColor != null) {
			dialog.console.setBackground(bgColor);
			dialog.bodyPanel.setBackground(bgColor);
		}
		dialog.setAlwaysOnTop(true);
		// For a modal dialog, setVisible blocks until the dialog is closed, so the reference is
		// returned only afterwards.
		dialog.setVisible(true);
		return dialog;
	}

	public static MacOptionDialog showConfirmDialog(final Component parentComponent, final String titile, final String msg,
			final Runnable cancelClick, String cancelButonText, final Runnable okClick, String okButonText) {
		return showConfirmDialog(parentComponent, titile, msg, cancelClick, cancelButonText, okClick, okButonText, null);
	}

	/**
	 * Same flow as showAlertDialog, but always modal, and it adds an OK button whose presence
	 * switches init0 to the two-button layout.
	 */
	public static MacOptionDialog showConfirmDialog(final Component parentComponent, final String titile, final String msg,
			final Runnable cancelClick, String cancelButonText, final Runnable okClick, String okButonText,
			final Color bgColor) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);

		final MacOptionDialog dialog;
		if (window instanceof Frame)
			dialog = new MacOptionDialog((Frame) window, titile, true);
		else if (window instanceof Dialog)
			dialog = new MacOptionDialog((Dialog) window, titile, true);
		else if (window instanceof Window)
			dialog = new MacOptionDialog(window, titile, true);
		else {
			dialog = new MacOptionDialog();
			if (titile != null)
				dialog.titleLabel.setText(titile);
		}

		if (cancelButonText == null || cancelButonText.length() == 0)
			cancelButonText = "取消";

		dialog.closeRun = cancelClick;
		dialog.closeButton = new JButton(cancelButonText);
		dialog.closeButton.setBackground(Color.decode("#FAFAFA"));
		dialog.closeButton.setRolloverEnabled(false);

		if (okButonText == null || okButonText.length() == 0)
			okButonText = "确定";

		// Runs after the dialog is disposed when OK is clicked.
		dialog.okRun = okClick;
		dialog.okButton = new JButton(okButonText);
		// 56, 160, 244
		dialog.okButton.setBackground(Color.decode("#38A0F4"));
		dialog.okButton.setForeground(Color.WHITE);
		dialog.okButton.setRolloverEnabled(false);

		Dimension screenSize = dialog.screenSize;

		dialog.init(getDialogSize(msg, screenSize), parentComponent);

		if (msg != null)
			dialog.console.setText(msg);
		if (bgColor != null) {
			dialog.console.setBackground(bgColor);
			dialog.bodyPanel.setBackground(bgColor);
		}

		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		return dialog;
	}

}
