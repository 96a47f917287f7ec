/*
 * Shows short-lived tip dialogs stacked downward from a fixed origin above a parent component.
 * showTip builds each dialog on the Swing thread, queues it and runs showDialog, which places the
 * live dialogs, drops disposed ones and gives focus back. Each dialog disposes itself after a
 * delay that starts when it opens, and its dispose callback removes it from the queue and lays out
 * the rest again. closeAllDialog sets a flag that stops those callbacks and then disposes
 * everything in the queue.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.MessageTipDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.internel.ServiceUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainMessgePopManager {
	public static final int PLAIN = 1;
	public static final int INFORMATION = 2;
	public static final int WARNING = 3;
	public static final int ERROR = 4;

	private int tipWidth;
	private int maxTipHeight;
	private int minX, minY;
	private Component parentComponent;

	private ConcurrentLinkedQueue<MessageTipDialog> dialogQueue = new ConcurrentLinkedQueue<MessageTipDialog>();
	private Object shwDialogLock = new Object();

	/**
	 * Once set it is never cleared, so the manager cannot be reused after closeAllDialog.
	 */
	private volatile boolean wdisposed = false;

	/**
	 * Example with minY 100, maxHeight 300 and three dialogs 120 high: the first goes at 100, the
	 * second at 228, and the third would end at 476, past 400, so it is skipped for now.
	 */
	private void showDialog() {
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				synchronized (shwDialogLock) {
					if (dialogQueue.peek() == null)
						return;
					List<MessageTipDialog> removeDialogs = null;
					int posX = minX, posY = minY;
					for (final MessageTipDialog dilaog : dialogQueue) {
						if (dilaog.isDiposed()) {
							if (removeDialogs == null)
								removeDialogs = new LinkedList<MessageTipDialog>();
							removeDialogs.add(dilaog);
							continue;
						}
						// This skips rather than stops, so a later, shorter dialog can still fit
						// below; a skipped dialog that was never shown stays hidden until space
						// frees up.
						if (posY + dilaog.getHeight() > (maxTipHeight + minY)) {
							continue;
						}
						Point p1 = dilaog.getLocation();
						if (p1 == null || p1.x != posX || p1.y != posY)
							dilaog.setLocation(new Point(posX, posY));
						posY = posY + dilaog.getHeight() + 8;
						if (dilaog.isVisible() == false && !dilaog.isDiposed())
							dilaog.setVisible(true);
					}
					if (removeDialogs != null) {
						// Removal waits until the loop ends so the queue is not changed while it
						// is being walked.
						for (MessageTipDialog g : removeDialogs)
							dialogQueue.remove(g);
					}
					MainPassConfirmDialog dialog = MainPassConfirmDialog
							.getMainPassConfirmDialog();
					// An open password-confirm dialog keeps focus ahead of the parent component.
					if (dialog != null && dialog.isVisible())
						dialog.requestFocus();
					else
						parentComponent.requestFocus();
				}

			}
		});
	}

	public void closeAllDialog() {
		// The flag is set before the disposals run, so each dialog's dispose callback returns
		// without changing the queue or laying it out again.
		wdisposed = true;
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				MessageTipDialog d;
				while ((d = dialogQueue.poll()) != null) {
					d.dispose();
				}
			}
		});

	}

	public MainMessgePopManager(Component parentComponent, int x, int y,
			int width, int maxHeight) {
		this.parentComponent = parentComponent;
		this.minX = x;
		this.minY = y;
		this.tipWidth = width;
		this.maxTipHeight = maxHeight;
	}

	public void showTip(final int messageType, final String message,
			final long delayCloseMills0) {
		SwingUtil.invokeLater(new Runnable() {
			public void run() {
				Dimension screenSize = null;
				if (parentComponent instanceof CarparkMainFrame) {
					screenSize = ((CarparkMainFrame) parentComponent)
							.getRootSize();
				}
				// The dialog gets 20 pixels less than the height limit, and a screen size only
				// when the parent is a CarparkMainFrame; otherwise it gets null.
				final MessageTipDialog dilog = MessageTipDialog.newInstance(
						parentComponent, message, messageType, tipWidth,
						maxTipHeight - 20,screenSize);
				long delayCloseMills = delayCloseMills0;
				// A zero or negative delay becomes the default of 8000 ms.
				if (delayCloseMills <= 0)
					delayCloseMills = 8 * 1000;
				dilog.setDisposeRunnabe(new Runnable() {
					public void run() {
						if (wdisposed)
							return;
						dialogQueue.remove(dilog);
						showDialog();
					}

				});
				final long delayRunTimeMills = delayCloseMills;
				dilog.addWindowListener(new WindowAdapter() {
					// The countdown starts when the dialog opens, not when it is queued, so a
					// dialog held back for space is not timed yet; the dispose runs back on the
					// Swing thread.
					public void windowOpened(WindowEvent e) {
						ScheduledFuture<?> delayCloseFuture = ServiceUtil
								.getServiceContext()
								.getScheduledExecutorService().schedule(
										new Runnable() {
											public void run() {
												SwingUtil
														.invokeLater(new Runnable() {
															public void run() {
																dilog
																		.dispose();
															}
														});
											}
										}, delayRunTimeMills,
										TimeUnit.MILLISECONDS);
						dilog.setDelayHandle(delayCloseFuture);
					}
				});
				// The dialog goes into the queue before layout, so showDialog places it after the
				// ones already showing.
				dialogQueue.offer(dilog);
				showDialog();
			}
		});
	}

}
