/*
 * Replaces BasicScrollBarUI's look: both arrow buttons get zero size so the track takes the whole
 * length, the track is filled in one flat colour, and the thumb is an antialiased rounded
 * rectangle. The colours and thickness are fixed when the UI is created; isDragging, kept by the
 * base class, picks the thumb colour on each paint.
 */
package com.brasavo.carpark.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Flat scroll bar without arrow buttons: a track in one colour and a round thumb in another,
 * drawn in a third colour while it is dragged. Its width follows the screen size (8 px on a
 * 768-high screen).
 */
public class SampleScrollBarUI extends BasicScrollBarUI {

	private final Color trackBackground;
	private final Color thumbBackground;
	private final Color thumbDraggingBackground;
	private final int barWidth;

	public SampleScrollBarUI(Color trackColor, Color thumbColor, Color thumbDraggingColor, Dimension screenSize) {
		this.trackBackground = trackColor;
		this.thumbBackground = thumbColor;
		this.thumbDraggingBackground = thumbDraggingColor;
		// Scaled from the screen height with a floor of 4: a 1080-high screen gives round(11.25) =
		// 11, and a 300-high screen gives round(3.125) = 3, raised to 4.
		this.barWidth = Math.max(4, (int) Math.round(screenSize.getHeight() * 8D / 768D));
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		// The same square size is returned for either orientation, so barWidth serves as the
		// thickness of both vertical and horizontal bars.
		return new Dimension(barWidth, barWidth);
	}

	@Override
	protected JButton createDecreaseButton(int orientation) {
		return createZeroButton();
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		return createZeroButton();
	}

	/**
	 * Zero preferred, minimum and maximum sizes leave the arrow buttons no room in the base
	 * layout; each call makes a new button because each end needs its own.
	 */
	private JButton createZeroButton() {
		JButton button = new JButton();
		Dimension zero = new Dimension(0, 0);
		button.setPreferredSize(zero);
		button.setMinimumSize(zero);
		button.setMaximumSize(zero);
		return button;
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		g.setColor(trackBackground);
		g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		// Nothing is drawn for an empty thumb or a disabled bar, so only the track shows.
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
			return;
		// Paints on a copy so that the antialiasing hint and colour do not leak into later
		// painting; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(isDragging ? thumbDraggingBackground : thumbBackground);
		// An arc equal to the shorter side makes the ends fully round; the thumb is inset by 1 px
		// on every side.
		int arc = Math.min(thumbBounds.width, thumbBounds.height);
		g2.fillRoundRect(thumbBounds.x + 1, thumbBounds.y + 1, thumbBounds.width - 2, thumbBounds.height - 2, arc,
				arc);
		g2.dispose();
	}
}
