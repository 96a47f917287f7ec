/*
 * Reads typed values from the java.util.logging LogManager configuration, finds the application
 * home directory, and loads a logging configuration. The configuration comes from a stream, from
 * conf/log.properties under the home directory, or from the bundled log.properties resource as a
 * fallback. The static initializer runs once, when the class is first used. It sets the
 * commons-logging implementation property and makes sure the system class loader can see
 * AsynDailyFileHandler, adding this code's location to that loader by reflection when it cannot.
 * The home directory and default log directory are computed once and cached in static fields.
 */
package com.brasavo.framework.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogManagerUtil {
	static {
		// Set in the static block so that later commons-logging lookups pick its java.util.logging
		// adapter.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");
		//确保 引用到 LogManagerUtil 时，AsynDailyFileHandler 能通过系统 classpath 寻找到
		loadLogClass();
	}
	/**
	 * Returns defaultValue when the key is absent or Level.parse rejects the trimmed text; for
	 * example " FINE " yields Level.FINE, while "loud" yields defaultValue.
	 */
	public static Level getLevelProperty(String name, Level defaultValue) {
		  String val = LogManager.getLogManager().getProperty(name);
	      if (val == null) {
	            return defaultValue;
	        }
	        try {
	            return Level.parse(val.trim());
	        } catch (Exception ex) {
	            return defaultValue;
	        }
	  }
	  
	  /**
	   * Creates the named class through the system class loader with its no-arg constructor. A
	   * missing key, unknown class, wrong type or failing constructor each return defaultValue.
	   */
	  public static Filter getFilterProperty(String name, Filter defaultValue) {
		  String val = LogManager.getLogManager().getProperty(name);
		  try {
	            if (val == null) {
	                return defaultValue;
	            }
	            Class<?> clz = ClassLoader.getSystemClassLoader().loadClass(val);
	            return (Filter) clz.newInstance();
	        } catch (Exception e) {
	            return defaultValue;
	        }
	  }

	  /**
	   * Same lookup as getFilterProperty, but the instance must be a Formatter.
	   */
	  public static Formatter getFormatterProperty(String name, Formatter defaultValue) {
		  String val = LogManager.getLogManager().getProperty(name);
		  try {
	            if (val == null) {
	                return defaultValue;
	            }
	            Class<?> clz = ClassLoader.getSystemClassLoader().loadClass(val);
	            return (Formatter) clz.newInstance();
	        } catch (Exception e) {
	            return defaultValue;
	        }
	  }

	  /**
	   * Returns the trimmed text without parsing it.
	   */
	  public static String getStringProperty(String name, String defaultValue) {
		  String val = LogManager.getLogManager().getProperty(name);
		  if (val == null) {
	            return defaultValue;
	        }
	        return val.trim();
	  }
	  
	  public static int getIntProperty(String name, int defaultValue) {
		  String val = LogManager.getLogManager().getProperty(name);
	      if (val == null) {
	            return defaultValue;
	        }
	        int h = defaultValue;
	        // The value is not trimmed here, so "5 " fails to parse and defaultValue is returned.
	        try {
	             h = Integer.parseInt(val);
	        }catch(NumberFormatException ex) {
	        }
	        return h;
	  }
	  
	  /**
	   * Scans every logger name known to the LogManager and returns the first logger whose
	   * handlers include this exact instance, compared by reference; returns null if no logger
	   * holds it.
	   */
	  public static Logger getLoggerByHandler(Handler handler) {
		  Enumeration<String> longgerNames = LogManager.getLogManager().getLoggerNames();
		  while(longgerNames.hasMoreElements()) {
			  String name = longgerNames.nextElement();
			  Logger logger = LogManager.getLogManager().getLogger(name);
			  // A name can still be listed after its logger was garbage-collected, in which case
			  // getLogger returns null.
			  if(logger == null) {
				  continue;
			  }
			  Handler[] handlers = logger.getHandlers();
			  if(handlers == null) {
				  continue;
			  }
			  for(Handler h:handlers) {
				  if(h == handler) {
					  return logger;
				  }
			  }
		  }
		  return null;
	  }
	  /**
	   * Cached home directory; once findHomeDir sets it, it is reused and never recomputed.
	   */
	  private static File startupDir;
	  
	/**
	 * Uses CARPARK_HOME when it names an existing directory, otherwise derives the directory from
	 * the URL of this class's code source. A null result from a missing domain, code source or
	 * location is not cached, so later calls try again.
	 */
	public static File findHomeDir() {
		if(startupDir == null) {
			String path = System.getProperty("CARPARK_HOME");
			if(path!=null){
				File f1 = new File(path);
				if(f1.exists()&&f1.isDirectory()){
					startupDir = f1;
					return startupDir;
				}
			}
			String dev = System.getProperty("CARPARK_DEV_MODE", "true");
			boolean isDev = Boolean.valueOf(dev);
			ProtectionDomain pd = LogManagerUtil.class.getProtectionDomain();
			if (pd == null) {
				return null;
			}
			CodeSource cs = pd.getCodeSource();
			if (cs == null) {
				return null;
			}
			URL url = cs.getLocation();
			if (url == null) {
				return null;
			}
			// Code Source URL is a directory or jar (file or http) URL
			String result = url.toString();
			// For a class directory, a trailing slash and then a final /bin are stripped. After
			// that, one path segment is always dropped, and one more outside dev mode;
			// file:/app/lib/log.jar gives file:/app/lib in dev mode and file:/app otherwise.
			if (!result.endsWith(".jar")) {
				if (result.endsWith("/")) {
					result = result.substring(0, result.length() - 1);
				}
				if (result.endsWith("/bin")) {
					result = result.substring(0, result.lastIndexOf('/'));
				}
			}
			result = result.substring(0, result.lastIndexOf('/'));
			if (!isDev) {
				result = result.substring(0, result.lastIndexOf('/'));
			}
			if (result == null) {
				throw new RuntimeException("Can not find the app boot path.");
			}
			// Only the first character is lowercased, so an upper-case scheme such as FILE:/app
			// becomes file:/app.
			if (Character.isUpperCase(result.charAt(0))) {
				char[] chars = result.toCharArray();
				chars[0] = Character.toLowerCase(chars[0]);
				result = new String(chars);
			}
			try {
				// new File(URI) accepts only an absolute hierarchical file: URI and throws
				// IllegalArgumentException for any other.
				startupDir = new File(new URI(result));
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		return startupDir;
	}
   /**
    * Returns the directory given to setLogDirectory if any; otherwise builds <home>/local/logs/
    * with a trailing separator and caches it, which needs findHomeDir to return non-null.
    */
   public static  String getDefualtLogDir(){
    	String logfile = logDirectory;
		if(logfile == null){
			File bootPath = findHomeDir();
			String bootAbsolutePath = bootPath.getAbsolutePath()+File.separator;
    		logfile = bootAbsolutePath+"local"+File.separator+PROP_LOG_DIRNAME+File.separator;
			logDirectory = logfile;
		}
    	return logfile;
    }
   private static final String PROP_LOG_DIRNAME = "logs";
   private static  String logDirectory ;
   /**
    * Passing null makes the next getDefualtLogDir call rebuild the path from the home directory.
    */
   public static void setLogDirectory(String dir) {
		logDirectory = dir;
	}
   /**
    * Does nothing when the system class loader already sees AsynDailyFileHandler. Otherwise it
    * adds the jar this class came from. When the class is instead served through a bundleresource
    * URL, it adds the output folder named by the output.. key of build.properties, which defaults
    * to bin/.
    */
   public static void loadLogClass() {
	   ClassLoader system = ClassLoader.getSystemClassLoader();
	   try {
		   system.loadClass(AsynDailyFileHandler.class.getName());
	   } catch (ClassNotFoundException ex) {
		   Set<URL> urlset = new HashSet<URL>();
		   ProtectionDomain pd = LogManagerUtil.class.getProtectionDomain();
		   CodeSource cs = pd.getCodeSource();
		   URL url = cs.getLocation();
		   // Code Source URL is a directory or jar (file or http) URL
		   String result = url.toString();
		   if (result.endsWith(".jar")) {
			   urlset.add(url);
			   loadClass(urlset);
			   return;
		   }
		  
		   try {
			   URL resource = LogManagerUtil.class.getResource("LogManagerUtil.class");
			   if("bundleresource".equals(resource.getProtocol())) {
				   Properties p = new Properties();
				   FileInputStream stream = null;
				   try {

					   stream = new FileInputStream(
							   new File(new File(new URI(result)), 
									   "build.properties"));
					   p.load(stream);
					   String bin = p.getProperty("output..");
					   if(bin == null) {
						   bin = "bin/";
					   }
					   // The folder is appended directly to the code source URL string, so
					   // file:/ws/plugin/ with the default gives file:/ws/plugin/bin/.
					   String dir = result+bin;
					   urlset.add(new URL(dir));
					   loadClass(urlset);
					   return;
				   } catch (Exception e1) {
				   } finally {
					   if(stream!=null) {
						   stream.close();
					   }
				   }

			   }
		   } catch (Exception e) {
			   
		   }
	   }
   }

   /**
    * Adds each URL to the system class loader's search path by calling URLClassLoader.addURL
    * reflectively, which can only succeed while that loader is a URLClassLoader. A failure for one
    * URL is printed and the loop goes on to the next.
    */
   public static void loadClass(Set<URL> urlset) {
	   Class sysclz = URLClassLoader.class;
	   
	   Method addURLMethod = null;
	   try {
		   addURLMethod = sysclz.getDeclaredMethod("addURL", URL.class);
		   addURLMethod.setAccessible(true);
	   } catch (Exception e) {
		   e.printStackTrace();
		   return;
	   }
	   for (URL url : urlset) {
		   try {
			   addURLMethod.invoke(ClassLoader.getSystemClassLoader(), url);
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
	   }
   
	   
   }


	
	
	/**
	 * Closes the stream only when closeInputStream is true; a null stream or an IOException falls
	 * back to loadDefault. readConfiguration resets the LogManager first, replacing handlers
	 * configured earlier.
	 */
	public static void loadLog(InputStream logProtertiesInputStream,boolean closeInputStream) {
        boolean success = false;
        if (logProtertiesInputStream != null) {
            try {
                LogManager.getLogManager().readConfiguration(logProtertiesInputStream);
                success = true;
            } catch (IOException ex) {
            	success = false;
            } finally {
                try {
                	if(closeInputStream) {
                		logProtertiesInputStream.close();
                	}
                } catch (IOException ex) {
                }
            }
        }
        if(!success) {
        	loadDefault();
        }
       	
    }

    /**
     * Reads log.properties from this class's package on the classpath; errors are logged as SEVERE
     * on the root logger rather than thrown.
     */
    private static void loadDefault() {
        InputStream in = null;
        try {
        	in = LogManagerUtil.class.getResourceAsStream("log.properties");
        	LogManager.getLogManager().readConfiguration(in);
        	LogManager.getLogManager().getLogger("").info("use defualt log.properties!");
        } catch (Exception ex) {
            LogManager.getLogManager().getLogger("").log(Level.SEVERE, "load log.properties error!", ex);
        } finally {
        	if(in!=null) {
        		try {
					in.close();
				} catch (IOException ex) {
					LogManager.getLogManager().getLogger("").log(Level.SEVERE, "close log.properties inputstream error!", ex);
				}
        	}
        }
    }

	/**
	 * Needs findHomeDir to return non-null; the file path is <home>/conf/log.properties.
	 */
	public static void loadLog() {
		File bootPath = findHomeDir();
	       
			String bootAbsolutePath = bootPath.getAbsolutePath()+File.separator;
			String logProterties = bootAbsolutePath+"conf"+File.separator+"log.properties";
			loadLog(logProterties);
	}
	
	/**
	 * Dev mode is the default; only a CARPARK_DEV_MODE value other than true (any case) turns it
	 * off.
	 */
	public static boolean isDevEnvironment() {
		return Boolean.valueOf(System.getProperty("CARPARK_DEV_MODE", "true"));
	}
	
	/**
	 * In dev mode the file is never read and the bundled defaults load; outside dev mode the
	 * defaults load only if the file cannot be opened or read.
	 */
	public static void loadLog(String logProterties) {
		boolean success = false;
		if (!isDevEnvironment()) {
			File f = new File(logProterties);
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				LogManager.getLogManager().readConfiguration(in);
				success = true;
			} catch (IOException ex) {
				success = false;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
				}
			}
		}
		if (!success) {
			System.out.println("use default!");
			loadDefault();
		}
	}
}
