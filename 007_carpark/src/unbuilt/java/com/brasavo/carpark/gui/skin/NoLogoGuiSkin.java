/*
 * A skin variant that ignores feature.skin: images come only from the classpath, logo is looked up
 * as transent_logo, and the system name and company are fixed.
 */
package com.brasavo.carpark.gui.skin;

import java.io.InputStream;

public class NoLogoGuiSkin extends DefaultCarparkGuiSkin{
	private final String logoname = "logo";

	@Override
	protected String getImageRealName(String imageName) {
		if(imageName == null || imageName.length() <=0){
			return imageName;
		}else if(logoname.equals(imageName)){
			return "transent_logo";
		}else{
			return imageName;
		}
	}

	/**
	 * defineSkinInfo stays null, so getManageBrandtext falls back to its default.
	 */
	@Override
	protected void loadFromDefineSkinIfNot() {
		//do nothing!
		return;
	}

	@Override
	protected InputStream readFromDefineSkin(String imgName, StringBuilder ext) {
		return null;
	}

	@Override
	public String getSystemName() {
		return "车牌识别·智能停车系统";
	}

	@Override
	public String getCopyrightCompany() {
		return " ";
	}
	
	
}
