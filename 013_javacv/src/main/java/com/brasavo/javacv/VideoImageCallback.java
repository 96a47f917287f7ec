/*
 * Receives video frames and coloured status messages from a player.
 */
package com.brasavo.javacv;

import java.awt.Color;
import java.awt.image.BufferedImage;

public interface VideoImageCallback{
		void setImg(BufferedImage img);
		void setMessage(String message,Color c);
	}
