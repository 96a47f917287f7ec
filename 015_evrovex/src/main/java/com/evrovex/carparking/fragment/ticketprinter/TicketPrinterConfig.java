/*
 * Keeps the receipt printer settings as text entries in one Properties object: output device,
 * font, paper layout, and for three receipt kinds a name, title, two footer lines and on/off
 * flags. A single shared instance is created lazily from a local runtime file read through the
 * service context. storeToLocalConfig writes that shared instance back, first merging in the
 * entries of any other instance it is called on. Typed getters parse the stored text on every call
 * and fall back to a default or a range limit. Setters trim, limit or reject input before storing,
 * so a value read back can differ from the one written.
 */
package com.evrovex.carparking.fragment.ticketprinter;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;

import java.util.Properties;

public class TicketPrinterConfig {

	/**
	 * 本地打印票据配置存取文件名
	 */
	private static final String localTicketConfigFileName = "ticketPrint.conf";
	
	/**
	 * Shared instance backing the local file; stays null until the first getLocalTicketConfig
	 * call, after which that method keeps returning the same object.
	 */
	private static TicketPrinterConfig localtickConf;
	
	/**
	 * The second null test inside the lock keeps two threads that both passed the first test from
	 * each loading the file and creating an instance. Whatever Properties the service context
	 * returns becomes the live store of the shared instance; a null result becomes an empty set in
	 * the constructor.
	 */
	public static TicketPrinterConfig getLocalTicketConfig() {
		if(localtickConf == null) {
			synchronized (TicketPrinterConfig.class) {
				if(localtickConf == null) {
					Properties props = ServiceUtil.getServiceContext()
							.readLocalRuntimeData("ticket_print", localTicketConfigFileName, localTicketConfigFileName);
					localtickConf = new TicketPrinterConfig(props);
				}
			}
		}
		return localtickConf;
	}
	
	/**
	 * Always writes the shared instance's entries, never a separate set. Called on another
	 * instance, it first copies that instance's entries into the shared set, so any unsaved edits
	 * on the shared instance are written too, and the shared instance keeps the merged result
	 * afterwards.
	 */
	public void storeToLocalConfig() {
		Properties props;
		if(this != localtickConf) {
			props = getLocalTicketConfig().propConf;
			// putAll adds and overwrites but never removes, so a key missing from this instance
			// keeps its previous value in the shared set and in the file.
			props.putAll(this.getProperties());
		} else {
			props = propConf;
		}
		ServiceUtil.getServiceContext()
				.storeRuntimeDataToFile("ticket_print", localTicketConfigFileName, localTicketConfigFileName, props);
	}
	
	/**
	 * Live store for every accessor; never null after construction. getProperties returns this
	 * object itself, so changes a caller makes to it take effect here and, for the shared
	 * instance, in what storeToLocalConfig writes.
	 */
	private Properties propConf;
	
	public TicketPrinterConfig() {
		this(null);
	}
	
	public TicketPrinterConfig(Properties propConf) {
		if(propConf == null) {
			propConf = new Properties();
		}
		this.propConf = propConf;
	}
	
	/**
	 * Merges p into the current entries rather than replacing them, so keys absent from p stay.
	 * The identity check skips merging the store into itself.
	 */
	public void setProperties(Properties p) {
		if(p == null) {
			return;
		}
		if(propConf == p) {
			return;
		}
		propConf.putAll(p);
	}
	
	public Properties getProperties() {
		return propConf;
	}
	
	public String getTicketPrintDeviceName() {
		return propConf.getProperty("ticketPrintDeviceName", "");
	}
	
	public void setTicketPrintDeviceName(String name) {
		if(name == null || (name = name.trim()).length() == 0) {
			name = "";
		}
		propConf.setProperty("ticketPrintDeviceName", name);
	}
	
	public String getTicketPrintFontName() {
		// The default font applies only when the key is absent; a stored empty string, which the
		// setter writes for blank input, is returned as is. The family looked up for
		// SwingUtil.DEFAULT_FONT_NAME is used only when it is non-empty and occurs inside that
		// name; otherwise the result falls through to the empty string below.
		String fontName = propConf.getProperty("ticketPrintFontName");
		if(fontName == null){
			String defaultFontName = SwingUtil.DEFAULT_FONT_NAME;
			String family = SwingUtil.getFontFamily(defaultFontName);
			if(family != null && family.length() > 0 && defaultFontName.indexOf(family) != -1) {
				fontName = family;
			}
		}
		if(fontName == null) {
			fontName = "";
		}
		return fontName;
	}
	
	public void setTicketPrintFontName(String name) {
		if(name == null || (name = name.trim()).length() == 0) {
			name = "";
		}
		propConf.setProperty("ticketPrintFontName", name);
	}
	
	/**
	 * Default 9. Unlike the layout values below, an unparsable, zero, negative or above-700 entry
	 * is not limited to the range but replaced by 9, so a stored 800 reads as 9, not 700.
	 */
	public int getTicketPrintFontSize() {
		String value = propConf.getProperty("ticketPrintFontSize");
		if(value == null || value.length() == 0) {
			return 9;
		}
		try {
			int size = Integer.parseInt(value);
			if(size <= 0) {
				return 9;
			}
			if(size > 700) {
				return 9;
			}
			return size;
		}catch(Exception ex) {
			
		}
		return 9;
	}
	
	/**
	 * Out-of-range or unparsable input is dropped and the previous value kept, with no error. The
	 * blank check trims, but parseInt receives the untrimmed text, so input such as " 12" throws
	 * and is dropped as well.
	 */
	public void setTicketPrintFontSize(String fontSize) {
		if(fontSize == null || fontSize.trim().length() <= 0) {
			return;
		}
		try {
			int value = Integer.parseInt(fontSize);
			if(value <= 0 || value > 700) {
				return;
			}
			propConf.setProperty("ticketPrintFontSize", String.valueOf(value));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Default 136 when absent or unparsable; parsed values are limited to 50..2048, e.g. a stored
	 * 30 reads as 50 and 5000 as 2048. getTicketPrintMarginLR checks its margin against this
	 * result.
	 */
	public int getTicketPrintPaperWidth() {
		String value = propConf.getProperty("ticketPrintPaperWidth");
		if(value == null || value.length() == 0) {
			return 136;
		}
		try {
			int width = Integer.parseInt(value);
			if(width < 50) {
				return 50;
			}
			if(width > 2048) {
				return 2048;
			}
			return width;
		}catch(Exception ex) {
			
		}
		return 136;
	}
	
	/**
	 * Stores the value already limited to 50..2048, so a later read returns exactly what was
	 * stored; unparsable input leaves the old entry.
	 */
	public void setTicketPrintPaperWidth(String width) {
		if(width == null || width.trim().length() <= 0) {
			return;
		}
		try {
			int value = Integer.parseInt(width);
			if(value < 50) {
				value = 50;
			}else if(value > 2048) {
				value = 2048;
			}
			propConf.setProperty("ticketPrintPaperWidth", String.valueOf(value));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Default 5 when absent or unparsable; values are limited to 0..100, e.g. -3 reads as 0 and
	 * 150 as 100.
	 */
	public int getTicketPrintLineMarginHeight() {
		String value = propConf.getProperty("ticketPrintLineMarginHeight");
		if(value == null || value.length() == 0) {
			return 5;
		}
		try {
			int height = Integer.parseInt(value);
			if(height < 0) {
				return 0;
			}
			if(height > 100) {
				return 100;
			}
			return height;
		}catch(Exception ex) {
			
		}
		return 5;
	}
	
	/**
	 * Limits the value the same way as the getter before storing it.
	 */
	public void setTicketPrintLineMarginHeight(String lineMarginHeight) {
		if(lineMarginHeight == null || lineMarginHeight.trim().length() <= 0) {
			return;
		}
		try {
			int value = Integer.parseInt(lineMarginHeight);
			if(value < 0) {
				value = 0;
			}else if(value > 100) {
				value = 100;
			}
			propConf.setProperty("ticketPrintLineMarginHeight", String.valueOf(value));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * A margin counts only when it is non-negative and smaller than the current paper width;
	 * anything else reads as 0 instead of being limited. With width 136, a stored 40 reads as 40
	 * but 136 reads as 0. Lowering the width to 50 later also makes a stored 60 read as 0.
	 */
	public int getTicketPrintMarginLR() {
		String value = propConf.getProperty("ticketPrintMarginLR");
		if(value == null || value.length() == 0) {
			return 0;
		}
		try {
			int maxWidth = getTicketPrintPaperWidth();
			int margin = Integer.parseInt(value);
			if(margin < 0) {
				return 0;
			}
			if(margin >= maxWidth) {
				return 0;
			}
			return margin;
		}catch(Exception ex) {
			
		}
		return 0;
	}
	
	/**
	 * Checks against the width stored at call time. When both values change, setting the paper
	 * width first keeps a margin that is valid for the new width from being reset to 0 against the
	 * old one.
	 */
	public void setTicketPrintMarginLR(String marginLR) {
		if(marginLR == null || marginLR.trim().length() <= 0) {
			return;
		}
		try {
			int value = Integer.parseInt(marginLR);
			int maxWidth = getTicketPrintPaperWidth();
			if(value < 0) {
				value = 0;
			}else if(value >= maxWidth) {
				value = 0;
			}
			propConf.setProperty("ticketPrintMarginLR", String.valueOf(value));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Default 0 when absent or unparsable; values are limited to 0..20, e.g. 25 reads as 20.
	 */
	public int getTicketPrintTailLineCount() {
		String value = propConf.getProperty("ticketPrintTailLineCount");
		if(value == null || value.length() == 0) {
			return 0;
		}
		try {
			int count = Integer.parseInt(value);
			if(count < 0) {
				return 0;
			}
			if(count >= 20) {
				return 20;
			}
			return count;
		}catch(Exception ex) {
			
		}
		return 0;
	}
	
	public void setTicketPrintTailLineCount(String tailLineCount) {
		if(tailLineCount == null || tailLineCount.trim().length() <= 0) {
			return;
		}
		try {
			int value = Integer.parseInt(tailLineCount);
			if(value < 0) {
				value = 0;
			}else if(value >= 20) {
				value = 20;
			}
			propConf.setProperty("ticketPrintTailLineCount", String.valueOf(value));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The localized default name applies only while the key is absent. The setter turns null into
	 * an empty string, so once a name has been set it never falls back to the default again. The
	 * month and shift names below follow the same rule.
	 */
	public String getTempFeeTicketName() {
		String value = propConf.getProperty("tempFeeTicketName"); 
		if(value == null) {
			value = L.get("labelTemporaryParkingReceipt");
		}
		return value;
	}
	
	public void setTempFeeTicketName(String tempFeeTicketName) {
		if(tempFeeTicketName == null) {
			tempFeeTicketName = "";
		}
		propConf.setProperty("tempFeeTicketName", tempFeeTicketName);
	}
	
	/**
	 * Without a stored title, the car park name is fetched from the service context on every call,
	 * so it follows changes there until a title is stored.
	 */
	public String getTempFeeTicketTitle() {
		String value = propConf.getProperty("tempFeeTicketTitle"); 
		if(value == null) {
			value = ServiceUtil.getServiceContext().getCarpark().getCarpark_name();
		}
		return value;
	}
	
	public void setTempFeeTicketTitle(String title) {
		if(title == null) {
			title = "";
		}
		propConf.setProperty("tempFeeTicketTitle", title);
	}
	
	public String getTempFeeTicketFootTxt1() {
		String value = propConf.getProperty("tempFeeTicketFootTxt1", ""); 
		return value;
	}
	
	public void setTempFeeTicketFootTxt1(String txt1) {
		if(txt1 == null) {
			txt1 = "";
		}
		propConf.setProperty("tempFeeTicketFootTxt1", txt1);
	}
	
	public String getTempFeeTicketFootTxt2() {
		String value = propConf.getProperty("tempFeeTicketFootTxt2", ""); 
		return value;
	}
	
	public void setTempFeeTicketFootTxt2(String txt2) {
		if(txt2 == null) {
			txt2 = "";
		}
		propConf.setProperty("tempFeeTicketFootTxt2", txt2);
	}
	
	/**
	 * Kept as text with default "1"; neither the getter nor the setter checks that it is a number.
	 */
	public String getTempNumPrintPages() {
		String value = propConf.getProperty("tempNumPrintPages", "1"); 
		return value;
	}
	
	public void setTempNumPrintPages(String pages) {
		if(pages == null) {
			pages = "1";
		}
		propConf.setProperty("tempNumPrintPages", pages);
	}
	
	/**
	 * Flags are stored as Constants.YES_STR or NO_STR; any other stored text, and a missing key,
	 * reads as false. The remaining is/set pairs use the same encoding.
	 */
	public boolean isTempFeeTicketCash() {
		String value = propConf.getProperty("tempFeeTicketCash", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setTempFeeTicketCash(boolean enable) {
		propConf.setProperty("tempFeeTicketCash", enable ? Constants.YES_STR : Constants.NO_STR);
	}
	
	public boolean isTempFeeTicketScanPay() {
		String value = propConf.getProperty("tempFeeTicketScanPay", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setTempFeeTicketScanPay(boolean enable) {
		propConf.setProperty("tempFeeTicketScanPay", enable ? Constants.YES_STR : Constants.NO_STR);
	}
	
	public boolean isTempFeeTicketCenterPay() {
		String value = propConf.getProperty("tempFeeTicketCenterPay", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setTempFeeTicketCenterPay(boolean enable) {
		propConf.setProperty("tempFeeTicketCenterPay", enable ? Constants.YES_STR : Constants.NO_STR);
	}
	
	public boolean isTempFeeTicketSelfPay() {
		String value = propConf.getProperty("tempFeeTicketSelfPay", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setTempFeeTicketSelfPay(boolean enable) {
		propConf.setProperty("tempFeeTicketSelfPay", enable ? Constants.YES_STR : Constants.NO_STR);
	}
	
	public boolean isTempFeeTicketNosensePay() {
		String value = propConf.getProperty("tempFeeTicketNosensePay", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setTempFeeTicketNosensePay(boolean enable) {
		propConf.setProperty("tempFeeTicketNosensePay", enable ? Constants.YES_STR : Constants.NO_STR);
	}
	
	public boolean isTempFeeTicketDecutPay() {
		String value = propConf.getProperty("tempFeeTicketDecutPay", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setTempFeeTicketDecutPay(boolean enable) {
		propConf.setProperty("tempFeeTicketDecutPay", enable ? Constants.YES_STR : Constants.NO_STR);
	}
	
	public String getMonthTicketName() {
		String value = propConf.getProperty("monthTicketName"); 
		if(value == null) {
			value = L.get("labelRechargeReceipt");
		}
		return value;
	}
	
	public void setMonthTicketName(String monthTicketName) {
		if(monthTicketName == null) {
			monthTicketName = "";
		}
		propConf.setProperty("monthTicketName", monthTicketName);
	}
	
	public String getMonthTicketTitle() {
		String value = propConf.getProperty("monthTicketTitle"); 
		if(value == null) {
			value = ServiceUtil.getServiceContext().getCarpark().getCarpark_name();
		}
		return value;
	}
	
	public void setMonthTicketTitle(String title) {
		if(title == null) {
			title = "";
		}
		propConf.setProperty("monthTicketTitle", title);
	}
	
	public String getMonthTicketFootTxt1() {
		String value = propConf.getProperty("monthTicketFootTxt1", ""); 
		return value;
	}
	
	public void setMonthTicketFootTxt1(String txt1) {
		if(txt1 == null) {
			txt1 = "";
		}
		propConf.setProperty("monthTicketFootTxt1", txt1);
	}
	
	public String getMonthTicketFootTxt2() {
		String value = propConf.getProperty("monthTicketFootTxt2", ""); 
		return value;
	}
	
	public void setMonthTicketFootTxt2(String txt2) {
		if(txt2 == null) {
			txt2 = "";
		}
		propConf.setProperty("monthTicketFootTxt2", txt2);
	}
	
	public boolean isMonthPrintEnable() {
		String value = propConf.getProperty("monthPrintEnable", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setMonthPrintEnable(boolean enable) {
		propConf.setProperty("monthPrintEnable", enable ? Constants.YES_STR : Constants.NO_STR);
	}

	/**
	 * The localized label applies only while the key is absent, as with the other receipt names.
	 */
	public String getShiftTicketName() {
		String value = propConf.getProperty("shiftTicketName");
		if(value == null) {
			value = L.get("labelShiftReceipt");
		}
		return value;
	}
	
	public void setShiftTicketName(String shiftTicketName) {
		if(shiftTicketName == null) {
			shiftTicketName = "";
		}
		propConf.setProperty("shiftTicketName", shiftTicketName);
	}
	
	public String getShiftTicketTitle() {
		String value = propConf.getProperty("shiftTicketTitle"); 
		if(value == null) {
			value = ServiceUtil.getServiceContext().getCarpark().getCarpark_name();
		}
		return value;
	}
	
	public void setShiftTicketTitle(String title) {
		if(title == null) {
			title = "";
		}
		propConf.setProperty("shiftTicketTitle", title);
	}
	
	public String getShiftTicketFootTxt1() {
		String value = propConf.getProperty("shiftTicketFootTxt1", ""); 
		return value;
	}
	
	public void setShiftTicketFootTxt1(String txt1) {
		if(txt1 == null) {
			txt1 = "";
		}
		propConf.setProperty("shiftTicketFootTxt1", txt1);
	}
	
	public String getShiftTicketFootTxt2() {
		String value = propConf.getProperty("shiftTicketFootTxt2", ""); 
		return value;
	}
	
	public void setShiftTicketFootTxt2(String txt2) {
		if(txt2 == null) {
			txt2 = "";
		}
		propConf.setProperty("shiftTicketFootTxt2", txt2);
	}
	
	public boolean isShiftPrintEnable() {
		String value = propConf.getProperty("shiftPrintEnable", Constants.NO_STR);
		return Constants.YES_STR.equals(value);
	}
	
	public void setShiftPrintEnable(boolean enable) {
		propConf.setProperty("shiftPrintEnable", enable ? Constants.YES_STR : Constants.NO_STR);
	}
	
}
