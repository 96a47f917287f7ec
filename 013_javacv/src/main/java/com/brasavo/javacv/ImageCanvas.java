package com.brasavo.javacv;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Shows the last frame scaled to its size; toBlackBackgroud drops the frame and shows only the
 * background until clearBlackBackgroud.
 */
public class ImageCanvas extends JComponent {
	private static final long serialVersionUID = 1L;
	private volatile BufferedImage img;
	private volatile boolean black;

	public BufferedImage getImg() {
		return img;
	}

	public void setImg(BufferedImage img) {
		if (!black) {
			this.img = img;
			repaint();
		}
	}

	public void toBlackBackgroud() {
		black = true;
		img = null;
		repaint();
	}

	public void clearBlackBackgroud() {
		black = false;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		BufferedImage i = img;
		if (i != null) {
			g.drawImage(i, 0, 0, getWidth(), getHeight(), null);
		}
	}
}
