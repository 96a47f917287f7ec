/*
 * Shows an undecorated, non-modal notice with rounded corners, coloured by message type, with
 * wrapped white bold text and a close icon at the top right. newInstance builds it on the parent's
 * window, and init sizes it from the measured text, clamped to maxHeight. An atomic flag lets
 * dispose do its work only once. That work cancels any future set through setDelayHandle, disposes
 * the window, then runs and clears the dispose callback.
 */
package com.brasavo.carpark.gui;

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
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class MessageTipDialog extends JDialog {
	private static final long serialVersionUID = -8755439957248916446L;
	public static final int PLAIN = 1;
	/**
	 * The background colour per type; getBgColor falls back to the plain colour for unknown types.
	 */
	private static Color planBgColor = new Color(106, 181, 241);
	public static final int INFORMATION = 2;
	private static Color infoBgColor = new Color(27, 199, 220);
	public static final int WARNING = 3;
	private static Color warnBgColor = new Color(213, 166, 96);
	public static final int ERROR = 4;
	private static Color errorBgColor = new Color(237, 120, 118);
	private Dimension screenSize;
	private AtomicBoolean disposed = new AtomicBoolean(false);
	/**
	 * Static and built on first use, so the icon size comes from the first dialog's screen size
	 * and is shared by all later dialogs.
	 */
	private static ImageIcon closeIcon;

	private ScheduledFuture<?> delayHandler;
	private Runnable disposeRunnabe; 
	
	/**
	 * Any owner window that is not a Frame is cast to Dialog. screenSize may be null, in which
	 * case init reads it from SwingUtil.
	 */
	public  static MessageTipDialog  newInstance(Component parentComponent, String message, int messageType, int width, int maxHeight, Dimension screenSize) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);
		MessageTipDialog dialog;
		if(window instanceof Frame) {
			dialog = new MessageTipDialog((Frame)window, "", false);
		} else {
			dialog = new MessageTipDialog((Dialog)window, "", false);
		}
		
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
			break;
		}
		return c;
	}

	public static Color getFontColor(int messageType) {
		return Color.WHITE;
	}
	
	@Override
	public void dispose() {
		// compareAndSet lets only the first caller, from any thread, run the teardown; later calls
		// do nothing.
		if ( disposed.compareAndSet(false, true)) {
			try {
				if(delayHandler != null) {
					// cancel(true) may interrupt the scheduled task if it is already running.
					delayHandler.cancel(true);
					delayHandler = null;
				}
			} finally {
				// The nested finally blocks make the window dispose and the callback run even if
				// cancelling throws.
				try {
					super.dispose();
				} finally {
					if(disposeRunnabe != null) {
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
		if (screenSize == null) {
			screenSize = SwingUtil.getScreenSize();
		}

		if (message == null) {
			message = "";
		} 
		// Newlines are removed so the message is measured as one line and wrapped only by width.
		message = message.replaceAll("\\n", "");
		
		int roudSize = (int) Math.round(screenSize.getHeight() * 18.0 / 768);
		
		int topHeight = (int) Math.round(screenSize.getHeight() * 25.0 / 768);
		int marglr = (int)Math.round(screenSize.getWidth() * 8.0 / 1024);
		
		int fontSize = (int)Math.round(screenSize.getHeight() * 13.0 / 768);
		
		Font font = new Font(SwingUtil.MIC_YAHEI_BOLD, Font.BOLD, fontSize);
		
		Dimension fontDimension = SwingUtil.getStringFontSize(message, font);
		
		int textWidth = width - 2 * marglr;
		// Keeps the division below valid when the width is no wider than both margins.
		if(textWidth <= 0) textWidth = 1;
		
		// Ceiling division: 500 px of text in a 200 px column gives 500 % 200 = 100, so 2 + 1 = 3
		// lines.
		int textLines = fontDimension.width%textWidth == 0 ? fontDimension.width/textWidth : (fontDimension.width/textWidth + 1);
		
		int onelineHeight = fontDimension.height;
		
		int lineHeight = textLines * onelineHeight;
		
		int widowHeight = 2 * topHeight  + lineHeight;
		
		
		
		// maxHeight is raised to fit at least one line plus both margins, so a zero or negative
		// value still allows one line.
		if(maxHeight < 2 * topHeight + onelineHeight) {
			maxHeight = 2 * topHeight + onelineHeight;
		}
		
		if(maxHeight > 0 && widowHeight > maxHeight) {
			widowHeight = maxHeight;
		}
		
		// The size is set before the shape because the rounded rectangle reads getWidth and
		// getHeight.
		setSize(width, widowHeight);

		RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0,
				getWidth(), getHeight(), roudSize, roudSize);
		this.setShape(shape);

		Color bgColor = getBgColor(messageType);
		Color fontColor = getFontColor(messageType);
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
		rootPanel.add(console,
				new XYConstraints(marglr, topHeight, textWidth, widowHeight - 2 * topHeight + 6));
		if(closeIcon == null) {
			int coloseIconSize = (int) Math.round(screenSize.getHeight()
					* 14.0 / 768);
			closeIcon = new ImageIcon(SwingUtil.resizeImage(
					CarparkGuiSkinUtil.getCarparkGuiSkin().newImage("crossWhite"), coloseIconSize,
					coloseIconSize));
		}
		JLabel closeLabel = new JLabel();
		closeLabel.setIcon(closeIcon);
		closeLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The close icon sits 8 px from the right edge, centred vertically in the top margin.
		rootPanel.add(closeLabel,
				new XYConstraints(width - closeIcon.getIconWidth() - 8,
						(topHeight - closeIcon.getIconHeight()) / 2,
						closeIcon.getIconWidth(), closeIcon.getIconHeight()));
		// A click goes through dispose, so the once-only guard, the cancellation and the callback
		// all apply.
		closeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				dispose();
			}
		});
	}
}
