package com.brasavo.carpark.gui.skin;

import java.io.InputStream;

public class NoLogoGuiSkin  extends  DefaultCarparkGuiSkin  {
	private final  String logoname = "logo";
	public NoLogoGuiSkin() {
	}
	
	// logo 图片用透明的图片代替
	@Override
	protected String getImageRealName(String imageName) {
		// Only the exact name "logo" is redirected. "logo.png" is not.
		if(imageName != null && imageName.length() > 0   && logoname.equals(imageName))
			return "transent_logo";
		return imageName;
	}
	
	/**
	 * Left empty, so defineSkinInfo stays null and the getters fall back to their defaults.
	 */
	@Override
	protected void loadFromDefineSkinIfNot() {
	}
	
	/**
	 * Returning null always sends image lookups to the classpath.
	 */
	@Override
	protected InputStream readFromDefineSkin(String imgName, StringBuilder out) {
		return null;
	}
	
	@Override
	public String getSystemName() {
		
		return "Parking System";

	}
	
	@Override
	public String getCopyrightCompany() {					
		return " ";
	}
	
}
