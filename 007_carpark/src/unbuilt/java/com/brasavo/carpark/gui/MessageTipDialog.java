/*
 * Shows an undecorated, rounded, colored tip window holding a single wrapped line of message text
 * and a close icon. newInstance attaches it to the parent's window, and init sizes it from the
 * measured text width, clamped to an optional maximum height. The background color is chosen by
 * message type. dispose runs at most once: it cancels any scheduled delay task handed in through
 * setDelayHandle, disposes the window and then runs the dispose callback once.
 */
package com.brasavo.carpark.gui;

import com.sun.awt.AWTUtilities;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class MessageTipDialog extends JDialog {
	private static final long serialVersionUID = -8755439957248916446L;
	/**
	 * Message type codes that getBgColor maps to a background color.
	 */
	public final static int PLAIN = 1;
	private static Color planBgColor = new Color(106, 181, 241);
	public final static int INFORMATION = 2;
	private static Color infoBgColor = new Color(27, 199, 220);
	public final static int WARNING = 3;
	private static Color warnBgColor = new Color(213, 166, 96);
	public final static int ERROR = 4;
	private static Color errorBgColor = new Color(237, 120, 118);
	private Dimension screenSize;
	/**
	 * Guards dispose so its cleanup and callback run only for the first call, even across threads.
	 */
	private AtomicBoolean disposed = new AtomicBoolean(false);
	private static Icon closeIcon;
	/**
	 * Scheduled task handed in from outside; dispose cancels it.
	 */
	private ScheduledFuture<?> delayHandler;
	private Runnable disposeRunnabe;

	/**
	 * A null screenSize is replaced in init by the current screen size; maxHeight of zero or less
	 * means no height limit.
	 */
	public static MessageTipDialog newInstance(Component parentComponent, String message, int messageType, int width,
			int maxHeight, Dimension screenSize) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);
		MessageTipDialog dialog;
		if (window instanceof Frame)
			dialog = new MessageTipDialog((Frame) window, "", false);
		else
			dialog = new MessageTipDialog((Dialog) window, "", false);

		dialog.screenSize = screenSize;
		dialog.setUndecorated(true);
		dialog.setResizable(false);
		dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		dialog.init(message, messageType, width, maxHeight);
		return dialog;
	}

	public Runnable getDisposeRunnabe() {
		return disposeRunnabe;
	}

	public void setDisposeRunnabe(Runnable disposeRunnabe) {
		this.disposeRunnabe = disposeRunnabe;
	}

	public MessageTipDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);

	}

	public MessageTipDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);

	}

	/**
	 * Unknown type codes fall back to the plain color.
	 */
	public static Color getBgColor(int messageType) {
		Color c;
		switch (messageType) {
		case PLAIN:
			c = planBgColor;
			break;
		case INFORMATION:
			c = infoBgColor;
			break;
		case WARNING:
			c = warnBgColor;
			break;
		case ERROR:
			c = errorBgColor;
			break;
		default:
			c = planBgColor;
		}

		return c;
	}

	/**
	 * Every message type uses white text.
	 */
	public static Color getFontColor(int messageType) {
		return Color.WHITE;
	}

	@Override
	public void dispose() {
		if (disposed.compareAndSet(false, true)) {
			try {
				if (delayHandler != null) {
					// Cancels with interruption, so a running delayed task is interrupted as well
					// as one that has not started.
					delayHandler.cancel(true);
					delayHandler = null;
				}
			} finally {
				try {
					super.dispose();
				} finally {
					// Runs in a finally block, so the callback fires even if disposing the window
					// throws, and is cleared so it cannot run twice.
					if (disposeRunnabe != null) {
						disposeRunnabe.run();
						disposeRunnabe = null;
					}
				}
			}
		}
	}

	public boolean isDiposed() {
		return disposed.get();
	}

	public void setDelayHandle(ScheduledFuture<?> delayHandler) {
		this.delayHandler = delayHandler;
	}

	private void init(String message, int messageType, int width, int maxHeight) {

		if (screenSize == null)
			screenSize = SwingUtil.getScreenSize();

		if (message == null)
			message = "";

		// Newlines are removed so the text measures as one line, which the wrap count below
		// divides by the available width.
		message = message.replaceAll("\\n", "");

		int roudSize = (int) Math.round((screenSize.getHeight() * 18 / 768));
		int topHeight = (int) Math.round((screenSize.getHeight() * 25 / 768));
		int marglr = (int) Math.round((screenSize.getWidth() * 8 / 1024));
		int fontSize = (int) Math.round((screenSize.getHeight() * 13 / 768));

		Font font = new Font("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体", Font.BOLD, fontSize);
		Dimension fontDimension = SwingUtil.getStringFontSize(message, font);

		int textWidth = width - 2 * marglr;

		// Guards the division below when the margins use up the whole width.
		if (textWidth <= 0)
			textWidth = 1;
		// Ceiling division, e.g. text 600 px wide in 284 px gives 2 remainder 32, so 3 lines.
		int textLines = fontDimension.width % textWidth == 0 ? fontDimension.width / textWidth
				: fontDimension.width / textWidth + 1;

		int onelineHeight = fontDimension.height;
		int lineHeight = textLines * onelineHeight;
		int widowHeight = 2 * topHeight + lineHeight;

		// A positive maxHeight is never below one text line plus top and bottom bands; zero means
		// no limit.
		if (maxHeight > 0 && maxHeight < 2 * topHeight + onelineHeight)
			maxHeight = 2 * topHeight + onelineHeight;

		if (maxHeight > 0 && widowHeight > maxHeight)
			widowHeight = maxHeight;

		this.setSize(width, widowHeight);

		RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.0D, 0.0D, this.getWidth(), this.getHeight(), roudSize,
				roudSize);

		// Clips the window to a rounded rectangle matching its final size, so it must follow
		// setSize.
		AWTUtilities.setWindowShape(this, shape);

		Color bgColor = MessageTipDialog.getBgColor(messageType);
		Color fontColor = MessageTipDialog.getFontColor(messageType);

		JPanel rootPanel = new JPanel();

		rootPanel.setBackground(bgColor);

		rootPanel.setLayout(new XYLayout());

		getContentPane().add(rootPanel);

		JTextArea console = new JTextArea();

		console.setBackground(rootPanel.getBackground());

		console.setText(message);
		console.setFont(font);

		console.setEditable(false);
		console.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		console.setForeground(fontColor);

		console.setLineWrap(true);
		console.setBorder(BorderFactory.createEmptyBorder());

		// The text area fills the height between the top and bottom bands plus 6 px.
		rootPanel.add(console, new XYConstraints(marglr, topHeight, textWidth, widowHeight - 2 * topHeight + 6));

		// The icon is cached statically, so its size is fixed by the screen size of the first
		// dialog built.
		if (MessageTipDialog.closeIcon == null) {
			int coloseIconSize = (int) Math.round((screenSize.getHeight() * 14 / 768));
			MessageTipDialog.closeIcon = new ImageIcon(SwingUtil.resizeImage(
					CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("crossWhite"), coloseIconSize, coloseIconSize));
		}

		JLabel closeLabel = new JLabel();
		closeLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeLabel.setIcon(MessageTipDialog.closeIcon);

		// The close icon sits 8 px from the right edge and is centred vertically in the top band.
		rootPanel.add(closeLabel,
				new XYConstraints(width - MessageTipDialog.closeIcon.getIconWidth() - 8,
						(topHeight - MessageTipDialog.closeIcon.getIconHeight()) / 2,
						MessageTipDialog.closeIcon.getIconWidth(), MessageTipDialog.closeIcon.getIconHeight()));

		closeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				MessageTipDialog.this.dispose();
			}
		});

	}
}
