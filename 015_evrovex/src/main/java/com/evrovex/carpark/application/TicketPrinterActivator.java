/*
 * Sets up the ticket printer feature when the carpark service starts and shuts it down when it
 * stops. On start, translated strings are read from text files in the bundle into the "carpark"
 * language factories, a config item is added to the main UI's "more" menu, and the printer action
 * is started. A pass filter and a change-shifts listener are then registered only if no instance
 * of their class is already present, so a repeated start does not add duplicates.
 */
package com.evrovex.carpark.application;

import com.evrovex.carparking.fragment.ticketprinter.TicketPinterPassFilter;
import com.evrovex.carparking.fragment.ticketprinter.TicketPrinterAction;
import com.evrovex.carparking.fragment.ticketprinter.TicketPrinterChangeShiftsListener;
import com.evrovex.carparking.fragment.ticketprinter.TicketPrinterConfigItemUI;
import com.evrovex.framework.language.Lanauage;
import com.evrovex.framework.language.LanauageFactory;
import com.evrovex.framework.language.LanauageFactoryManager;
import com.brasavo.carpark.ChangeShiftsListener;
import com.brasavo.carpark.ServiceStartActivator;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ServiceContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import org.osgi.framework.Bundle;

public class TicketPrinterActivator implements ServiceStartActivator{
	
	public void onLoadDataBefore(ServiceContext context) {

	}

	@SuppressWarnings("unchecked")
	public void onStart(ServiceContext context) {
		//加载语言
		this.loadLanguage(context, "com.evrovex.carparking.fragment.ticketprinter.language", "TicketPrinterLanguage_", ".txt");
		context.getMainUIPluginManager().addMainMoreItemUI(new TicketPrinterConfigItemUI());
		TicketPrinterAction.Start();
		
		// Scan the existing chain first so a second start does not add another filter of this
		// type.
		boolean ticketFilter = false;
		Enumeration<PassFilter> enumeration = context.getPassFilterChain().getPassFilters();
		while(enumeration.hasMoreElements()){
			PassFilter filter = enumeration.nextElement();
			if(filter instanceof TicketPinterPassFilter){
				ticketFilter = true;
				break;
			}
		}
		if(!ticketFilter){
			context.getPassFilterChain().addPassFilter(new TicketPinterPassFilter());
		}
		
		boolean ticketListener = false;
		ApplicationService applicationService = context.getService(ApplicationService.class);
		Collection<ChangeShiftsListener> listeners = applicationService.getChangeShiftsListeners();
		// A null or empty listener collection counts as "not present", so the listener gets added.
		if(listeners != null && !listeners.isEmpty()){
			for(Iterator<ChangeShiftsListener> iterator = listeners.iterator(); iterator.hasNext(); ){
				ChangeShiftsListener listener = iterator.next();
				if(listener instanceof TicketPrinterChangeShiftsListener){
					ticketListener = true;
					break;
				}
			}
		}
		if(!ticketListener){
			applicationService.addChangeShiftsListener(new TicketPrinterChangeShiftsListener());
		}
		
	}

	public void onStop(ServiceContext context) {
		TicketPrinterAction.stop();
	}
	
	private static void loadLanguage(ServiceContext serviceContext, String packageName, String languageNamePrefix, String languageNamePostfix){
		// Language data is merged only into the manager registered under "carpark"; without one,
		// nothing is loaded.
		LanauageFactoryManager manager = (LanauageFactoryManager) serviceContext.getLanauageService().getLanauageFactoryManagers().get("carpark");
		if(manager == null){
			return;
		}
		Bundle bundle = serviceContext.getBundleContext().getBundle();
		// Searches the whole bundle recursively for entries ending in the postfix; findEntries
		// gives null when there are none.
		Enumeration<URL> enumeration = bundle.findEntries("/", "*" + languageNamePostfix, true);
		if(enumeration == null){
			return;
		}
		while(enumeration.hasMoreElements()){
			URL url = enumeration.nextElement();
			// Slashes become dots so the package name can be matched, e.g.
			// ".../ticketprinter/language/TicketPrinterLanguage_zh_CN.txt" leaves file
			// "TicketPrinterLanguage_zh_CN.txt", the extra 1 skipping the dot after the package.
			String path = url.getPath().replace('/', '.');
			int index = path.indexOf(packageName);
			if(index == -1){
				continue;
			}
			String file = path.substring(index + packageName.length() + 1);
			if(!file.startsWith(languageNamePrefix) || !file.endsWith(languageNamePostfix)){
				continue;
			}
			String countryCode = file.substring(languageNamePrefix.length(), file.length() - languageNamePostfix.length());

			Locale locale = null;
			try {
				// Splits at the first underscore: "zh_CN" gives Locale("zh", "CN"), while "en"
				// gives Locale("en", "").
				int countryIndex = countryCode.indexOf('_');
				if(countryIndex == -1){
					locale = new Locale(countryCode, "");
				} else {
					locale = new Locale(countryCode.substring(0, countryIndex), countryCode.substring(countryIndex + 1));
				}
			} catch (Exception ex){}
			if(locale == null){
				continue;
			}
			// Files whose locale has no factory or no carpark language are skipped.
			LanauageFactory factory = manager.getLanauageFactory(locale);
			if(factory == null){
				continue;
			}
			Lanauage lanauage = factory.getCarparkLanauage();
			if(lanauage == null){
				continue;
			}
			BufferedReader bufferedReader = null;
			try{
				bufferedReader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
				String line;
				String commentChar = "#";
				char splitChar = '=';
				// Each line is "key=value" split at the first '=', so values may contain '='.
				// Blank lines, '#' comment lines, lines with no '=' and entries with an empty key
				// or value are dropped.
				while((line = bufferedReader.readLine()) != null){
					line = line.trim();
					if(line.length() == 0 || line.startsWith(commentChar)){
						continue;
					}
					index = line.indexOf(splitChar);
					if(index == -1){
						continue;
					}
					String key = line.substring(0, index).trim();
					String value = line.substring(index + 1).trim();
					if(key.length() == 0 || value.length() == 0){
						continue;
					}
					lanauage.put(key, value);
				}
			} catch (Exception ex){
				ServiceLog.getLog().error("load language error: " + file, ex);
			} finally {
				// Close failures are ignored so they cannot stop the remaining files from loading.
				try {
					if(bufferedReader != null){
						bufferedReader.close();
						bufferedReader = null;
					}
				} catch (Exception ex){}
			}
		}
	}

}
