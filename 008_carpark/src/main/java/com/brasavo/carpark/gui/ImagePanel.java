/*
 * Paints an optional background icon behind a Swing panel. All settings live in one mutable Entry:
 * the icon, a layout option, a source rectangle from (psx,psy) to (pdx,pdy) inside the image, and
 * the panel size at the last paint. Constructors and setters create or update that Entry, and
 * paintComponent reads it on every repaint to draw the image once, tiled on one or both axes, or
 * scaled to fill the panel.
 */
package com.brasavo.carpark.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

public class ImagePanel extends XYPanel {

	private static final long serialVersionUID = 6624987874655618101L;
	/**
	 * Stays null after the no-argument constructor until a setter runs; the getters then return
	 * null and nothing is painted.
	 */
	private Entry entry;
	
public ImagePanel() {
		
	}
	
	public ImagePanel(ImageIcon bgImg) {
		this(bgImg,BgImgOption.NO_REPEAT);
	}
	
	public ImagePanel(ImageIcon bgImg,BgImgOption bgImgOption) {
		this(bgImg,bgImgOption,0,0,0,0);
	}

	/**
	 * @param dx use image width if zero
	 * @param dy use image height if zero
	 */
	public ImagePanel(ImageIcon bgImg,BgImgOption bgImgOption, int wx, int wy,int dx,int dy) {
		// wx and wy are the top-left corner of the part of the image used. When both are zero or
		// less, the whole image is drawn at its natural size.
		entry = new Entry(bgImg,bgImgOption,wx,wy,dx,dy);
	}
	
	public ImageIcon getImageIcon() {
		Entry e = entry;
		return e == null ? null : e.bgImg;
	}

	public void setImageIcon(ImageIcon icon) {
		if(entry == null){
			entry = new Entry(icon,BgImgOption.NO_REPEAT,0,0,0,0);
		}else{
			entry.bgImg = icon;
			// Only zero edges are filled, so an edge taken from an earlier icon is kept even if
			// the new icon has a different size.
			if(entry.pdx == 0 && icon != null){
				entry.pdx = icon.getIconWidth();
			}
			if(entry.pdy == 0 && icon != null){
				entry.pdy = icon.getIconHeight();
			}
		}
	}

	public void setBgImgOption(BgImgOption op){
		if(entry == null){
			// An entry made without an icon gets zero edges; a later setImageIcon call replaces
			// them with the icon's size.
			entry = new Entry(null,op,0,0,0,0);
		}else{
			entry.bgImgOption = op;
		}
	}
	
	public BgImgOption getBgImgOption() {
		Entry e = entry;
		return e == null ? null : e.bgImgOption;
	}
	
	public enum BgImgOption{
		REPEAT,NO_REPEAT,REPEAT_X,REPEAT_Y,STRETCH
	}
	
	private static class Entry{
		private ImageIcon bgImg;
		private BgImgOption bgImgOption;
		
		private int psx;
		private int psy;
		private int pdx;
		private int pdy;
		
		/**
		 * Panel width and height recorded by paintComponent; -1 until the first paint.
		 */
		private int cx = -1,cy = -1;
		
		/**
		 * A null argument leaves the defaults: no image, no option, zero rectangle and -1 size.
		 */
		private Entry(Entry x){
			if(x != null){
				this.bgImg = x.bgImg;
				this.bgImgOption = x.bgImgOption;
				this.psx = x.psx;
				this.psy = x.psy;
				this.pdx = x.pdx;
				this.pdy = x.pdy;
				this.cx = x.cx;
				this.cy = x.cy;
			}
		}
		
		private Entry(ImageIcon bgImg,BgImgOption bgImgOption, int wx, int wy,int dx,int dy){
			this.bgImg = bgImg;
			this.bgImgOption = bgImgOption;

			// Falling back to NO_REPEAT means paintComponent always matches one branch.
			if(this.bgImgOption == null){
				this.bgImgOption = BgImgOption.NO_REPEAT;
			}
			
			this.psx = wx;
			this.psy = wy;
			this.pdx = dx;
			if(this.pdx == 0 && this.bgImg != null){
				this.pdx = this.bgImg.getIconWidth();
			}
			this.pdy = dy;
			if(this.pdy == 0 && this.bgImg != null){
				this.pdy = this.bgImg.getIconHeight();
			}
		}

		/**
		 * Combines exactly the fields that equals compares, so equal entries hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((bgImg == null) ? 0 : bgImg.hashCode());
			result = prime * result
					+ ((bgImgOption == null) ? 0 : bgImgOption.hashCode());
			result = prime * result + cx;
			result = prime * result + cy;
			result = prime * result + pdx;
			result = prime * result + pdy;
			result = prime * result + psx;
			result = prime * result + psy;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Entry other = (Entry) obj;
			if (bgImg == null) {
				if (other.bgImg != null)
					return false;
			} else if (!bgImg.equals(other.bgImg))
				return false;
			if (bgImgOption != other.bgImgOption)
				return false;
			if (cx != other.cx)
				return false;
			if (cy != other.cy)
				return false;
			if (pdx != other.pdx)
				return false;
			if (pdy != other.pdy)
				return false;
			if (psx != other.psx)
				return false;
			if (psy != other.psy)
				return false;
			return true;
		}
		
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);		
		
		if(entry != null && entry.bgImg != null){
			
			entry.cx = getWidth();
			entry.cy = getHeight();
			
			// The source rectangle size is also the tile step; for example psx 10 and pdx 60 give
			// 50-pixel-wide tiles.
			int pw = entry.pdx - entry.psx;
			int ph = entry.pdy - entry.psy;
			if(entry.bgImgOption == BgImgOption.NO_REPEAT){
				if(entry.psx <= 0 && entry.psy <= 0){
					g.drawImage(entry.bgImg.getImage(), 0, 0, null);
				}else{
					// Copies only the source rectangle into a pw by ph area at the origin.
					g.drawImage(entry.bgImg.getImage(), 0, 0, pw, ph, entry.psx, entry.psy, entry.pdx, entry.pdy, null);
				}
			}else if(entry.bgImgOption == BgImgOption.REPEAT){
				// Tiles start at 0 and step by pw, so a 130-pixel-wide panel with 50-pixel tiles
				// gets tiles at 0, 50 and 100, and the last one is clipped.
				for(int i=0; i<entry.cx; i+=pw){
					for(int j=0; j<entry.cy; j+=ph){
						if(entry.psx <= 0 && entry.psy <= 0){
							g.drawImage(entry.bgImg.getImage(), i, j, null);
						}else{
							g.drawImage(entry.bgImg.getImage(), i, j, i+pw, j+ph, entry.psx, entry.psy, entry.pdx, entry.pdy, null);
						}
					}
				}
			}else if(entry.bgImgOption == BgImgOption.REPEAT_X){
				// Tiles along the top row only, one tile high.
				for(int wi=0; wi<entry.cx; wi+=entry.pdx - entry.psx){
					if(entry.psx <= 0 && entry.psy <= 0){
						g.drawImage(entry.bgImg.getImage(), wi, 0, null);
					}else{
						g.drawImage(entry.bgImg.getImage(), wi, 0, wi+pw, entry.pdy - entry.psy, entry.psx, entry.psy, entry.pdx, entry.pdy, null);
					}
				}
			}else if(entry.bgImgOption == BgImgOption.REPEAT_Y){
				// Tiles down the left column only, one tile wide.
				for(int wj=0; wj<entry.cy; wj+=entry.pdy - entry.psy){
					if(entry.psx <= 0 && entry.psy <= 0){
						g.drawImage(entry.bgImg.getImage(), 0, wj, null);
					}else{
						g.drawImage(entry.bgImg.getImage(), 0, wj, entry.pdx - entry.psx, wj+ph, entry.psx, entry.psy, entry.pdx, entry.pdy, null);
					}
				}
			}else if(entry.bgImgOption == BgImgOption.STRETCH){
				
				// Floats keep the scale division below from being integer division. This mode
				// ignores the source rectangle and uses the whole icon.
				float wid = entry.cx;
				float hei = entry.cy;
				int iconWid = entry.bgImg.getIconWidth();
				int iconHei = entry.bgImg.getIconHeight();

				// Drawing on a copy keeps the scale and the hint from affecting later painting;
				// the copy is disposed after use.
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				// Scales the whole icon to the panel; for example a 100x50 icon in a 200x200 panel
				// scales by 2 and 4. The scale applies only to a copy of this Graphics.
				g2d.scale(wid/iconWid, hei/iconHei);
				g2d.drawImage(entry.bgImg.getImage(), 0, 0, this);
				g2d.dispose();
			}
		}
	}
	
}
