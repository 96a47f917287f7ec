/*
 * Draws a placeholder on an AWT canvas, either a centred message or an image, with the message
 * taking precedence. The disCont counter controls when the placeholder is drawn. At 0, the next
 * paint is skipped and the one after draws. At 1, the next paint draws. At 2 or more, only the
 * canvas's own paint runs. Passing null or empty input to a setter sets 3, which turns the
 * placeholder off but keeps the previous value.
 */
package com.brasavo.carpark.gui;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

public class VideoCanvas extends Canvas {

	private static final long serialVersionUID = -3169074233896137599L;
	
	public VideoCanvas() {
		super();
	}

	private String noVideoMessage;
	private int disCont = 0;
	private Image noVideoImageImage;
	
	public void setNoVideoMessage(String message){
		if(message==null || message.length()<=0){
			disCont = 3;
		}else{
			this.noVideoMessage = message;
			disCont = 0;
		}
	}
	
	public void setNoVideoImage(Image image){
		if(image==null){
			disCont = 3;
		}else{
			this.noVideoImageImage = image;
			disCont = 0;
		}
	}
	
	/**
	 * Sets 1, so the placeholder is drawn on the very next paint.
	 */
	public void resetCount(){
		disCont = 1;
	}
	
	/**
	 * Trace from 0: the first paint raises the counter to 1 and returns; the second raises it to 2
	 * and draws; later paints only run Canvas.paint, which clears the canvas to its background
	 * colour.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		
		if(disCont<2){
			disCont++;
			if(disCont==1) return;
			//得到Graphics2D 对象
			if(noVideoMessage!=null && noVideoMessage.length()>0){
				Graphics2D g2 = (Graphics2D)g;
	
				int width = getWidth();
				int height = getHeight();
				// When the canvas has no size yet, the preferred size is used, and failing that
				// the parent's size.
				if(width==0 || height==0){
					Dimension d = getPreferredSize();
					if(d!=null && d.width>0 && d.height>0){
						width = d.width;
						height = d.height;
					}else{
						Component c = getParent();
						if(c!=null){
							width = c.getWidth();
							height = c.getHeight();
						}
					}
				}
				Font font = getFont();
				if(font==null) font = new Font(Font.DIALOG,Font.PLAIN, 16);
				int messageWith = SwingUtil.getStringFontSize(noVideoMessage, font).width;
				// For example, a canvas of 400 by 300, a message 120 wide and a 16-point font give
				// x = 140 and y = 142. Negative results are clamped to 0.
				int x = (width-messageWith)/2;
					
				int y = (height-font.getSize())/2;
				if(x<0) x=0;
				if(y<=0) y=0;
				g2.drawString(noVideoMessage, x, y);
			}else if(noVideoImageImage!=null){
				int width = getWidth();
				int height = getHeight();
				if(width==0 || height==0){
					Dimension d = getPreferredSize();
					if(d!=null && d.width>0 && d.height>0){
						width = d.width;
						height = d.height;
					}else{
						Component c = getParent();
						if(c!=null){
							width = c.getWidth();
							height = c.getHeight();
						}
					}
				}
				// The image is drawn at the origin at its natural size.
				g.drawImage(noVideoImageImage, 0, 0, null);
			}
		}
	}

}
