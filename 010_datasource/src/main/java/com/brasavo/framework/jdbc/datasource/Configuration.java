/*
 * Parses an XML description of JDBC data sources into one DataSourceConfig per dbid, and answers
 * setting lookups by dbid and user name through reflection on getter methods. Parsing makes a
 * single pass over StAX events. A stack of open container names (dynamic, dataSource, Auth,
 * properties) decides where each child element belongs, while dnc, ccc and pop hold the data
 * source, user and Properties currently being filled. A lookup tries the matching DBUserConfig
 * first, then the DataSourceConfig, then the caller's default, and the typed overloads parse that
 * string. Getter Method objects are cached per class in a static map that all instances share.
 */
package com.brasavo.framework.jdbc.datasource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * DataSouce的配置信息
 */
public class Configuration implements ConfigAtrributeHolder{
	/**
	 * Maps a config class to its cache from field name to public getter. It is filled lazily by
	 * getFieldValue and shared by every Configuration, hence the concurrent maps.
	 */
	private static Map<Class<?>,Map<String,Method>> getMethodMap = new ConcurrentHashMap<Class<?>,Map<String,Method>>();
	/**
	 * 获取dbid的java类全名。
	 */
	private String dbidGetClass;
	/**
	 * 获取dbid的方法(静态方法)名称
	 */
	private String dbidStaticMethd;
	/**
	 * &lt;dynamic&gt; 元素的 timeoutPools 属性值
	 */
	private String timeoutPools;
	/**
	 * 记录第一个DBID，以便需要时使用。
	 */
	private String fistDbid;
	/**
	 * 记录dbid的Class
	 */
	private Class<?> dbidClass;
	/**
	 * Keyed by dbid and filled by parse, by merged include files and by addDataSourceConfig.
	 * ConcurrentHashMap throws NullPointerException on a null key or value.
	 */
	final Map<String, DataSourceConfig> dataSouceConfigMap = new ConcurrentHashMap<String, DataSourceConfig>();
	/**
	 * Read once per instance, so changing the log level later does not affect this object's debug
	 * output.
	 */
	private final boolean ISDEBUG = LogUtil.getLog().isDebugEnabled();
	
	private Configuration() {
	}
	
	/**
	 * Parsing runs inside the constructor, so a malformed document makes newConfiguration throw
	 * rather than return a partly filled object.
	 */
	private Configuration(Reader reader) throws XMLStreamException {
		this();
		parse(reader);
	}
	
	/**
	 * Unlike parse, this silently replaces an existing entry with the same dbid.
	 */
	public void addDataSourceConfig(String dbid, DataSourceConfig config){
		this.dataSouceConfigMap.put(dbid, config);
	}

	public static Configuration newConfiguration(Reader reader) throws XMLStreamException{
		return new Configuration(reader);
	}
	
	public static Configuration newConfiguration(){
		return new Configuration();
	}

	private void parse(Reader reader) throws XMLStreamException{		
		XMLInputFactory xf = XMLInputFactory.newInstance();
		// External entity references in the document are not resolved.
		xf.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlReader= null;
		try {
			// create event reader. 
			xmlReader = xf.createXMLStreamReader(reader);
			// read through event stream.
			ArrayDeque<String> elementsStack = new ArrayDeque<String>();
			// Context holders: the current data source, Auth user and Properties. Each is cleared
			// when its container element ends.
			DataSourceConfig dnc = null;
			DBUserConfig ccc = null;
			Properties pop = null;
			while (xmlReader.hasNext()) {
				int event = xmlReader.next();
				switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					String elementName = xmlReader.getLocalName();
					// timeoutPools is kept only when non-blank. dynamic is pushed so that dbidGet
					// and include can check that they sit directly inside it.
					if("dynamic".equals(elementName)){
						String v = xmlReader.getAttributeValue(null, "timeoutPools");
						if(v!=null && (v=v.trim()).length()>0)
							this.timeoutPools = v;												
						elementsStack.push("dynamic");
					}else if("dbidGet".equals(elementName)){
						// peek returns the innermost open container, or null when none is open.
						// dbidGet is never pushed, so it needs no pop in END_ELEMENT.
						if(!"dynamic".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<dbidGet> in a wrong location :"+elementsStack.peek());
						String v = xmlReader.getAttributeValue(null, "class");
						if(v== null || (v=v.trim()).length()==0)
							throw new XMLStreamException("element<dbidGet> 's attribute <class> is null or empty!");
						this.dbidGetClass = v;
						v = xmlReader.getAttributeValue(null, "staticMethod");
						if(v== null || (v=v.trim()).length()==0)
							throw new XMLStreamException("element<dbidGet> 's attribute <staticMethod> is null or empty!");
						this.dbidStaticMethd = v;						
					}else if("dataSource".equals(elementName)){
						String v = xmlReader.getAttributeValue(null, "dbid");
						if(v== null || (v=v.trim()).length()==0)
							throw new XMLStreamException("element<dataSource> 's attribute <dbid> is null or empty!");
						// A dbid repeated within this document is rejected. The config is
						// registered before its children are read, and the first dbid seen is
						// remembered.
						if(this.dataSouceConfigMap.get(v)!=null)
							throw new XMLStreamException("Repeat dbid : "+v);
						dnc = new DataSourceConfig();
						dataSouceConfigMap.put(v, dnc);
						dnc.setDbid(v);
						elementsStack.push("dataSource");
						// 记录第一个DBID，以便需要时使用。
						if(this.fistDbid==null)
							this.fistDbid = v;
						
						// type is optional. A blank or missing value leaves the config's own
						// default unchanged.
						v = xmlReader.getAttributeValue(null, "type");
						if(v!=null && (v=v.trim()).length()>0){
							dnc.setType(v);
						}
						
						
					}else if("driverClass".equals(elementName)){
						// getElementText consumes everything up to this element's END_ELEMENT, so
						// leaf elements read this way never reach the END_ELEMENT branch below.
						String v = xmlReader.getElementText().trim();
						if(v== null || (v=v.trim()).length()==0)
							throw new XMLStreamException("element <driverClass> 's elementText is null or empty ");
						if(dnc == null || !"dataSource".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<driverClass> in a wrong location!");
						dnc.setDriverClass(v);
					}else if("jdbcUrl".equals(elementName)){
						String v = xmlReader.getElementText().trim();
						if(v== null || (v=v.trim()).length()==0)
							throw new XMLStreamException("element <jdbcUrl> 's elementText is null or empty ");
						if(dnc == null || !"dataSource".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<jdbcUrl> in a wrong location!");
						dnc.setJdbcUrl(v);
					}else if("jdbcUrl".equals(elementName)){
						String v = xmlReader.getElementText().trim();
						if(v== null || (v=v.trim()).length()==0)
							throw new XMLStreamException("element <jdbcUrl> 's elementText is null or empty ");
						if(dnc == null || !"dataSource".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<jdbcUrl> in a wrong location!"+elementsStack.peek());
						dnc.setJdbcUrl(v);
					}else if("user".equals(elementName)){
						// Unlike driverClass and jdbcUrl, an empty user text is accepted and
						// stored as an empty string.
						String v = xmlReader.getElementText().trim();
						if(v!=null)
							v = v.trim();
						if(dnc == null || !"dataSource".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<user> in a wrong location!"+elementsStack.peek());
						dnc.setUser(v);
					}else if("password".equals(elementName)){
						String v;
						// A value attribute takes precedence over element text. For example,
						// <password value="a"/> stores "a", and <password>b</password> stores "b".
						if(xmlReader.getAttributeCount()>0)
							v = xmlReader.getAttributeValue(null, "value");
						else 
							v = null;
						if(v==null){
							v = xmlReader.getElementText().trim();
							if(v!=null)
								v = v.trim();
						}
						dnc.setPassword(v);
					}else if("Auth".equals(elementName)){
						if(dnc == null || !"dataSource".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<Auth> in a wrong location!"+elementsStack.peek());
						String v = xmlReader.getAttributeValue(null, "user");
						if(v== null)
							throw new XMLStreamException("the element<Auth> 's attribute <user> is null!"+elementsStack.peek());
						ccc = new DBUserConfig();
						// An Auth user may not equal the data source's own user. A non-null result
						// from addDBUserConfig is treated as a repeat. The user comparison only
						// works when <user> appears before <Auth>.
						if(v.equals(dnc.getUser()) || dnc.addDBUserConfig(v, ccc)!=null)
							throw new XMLStreamException("Repeat user!"+elementsStack.peek());
						ccc.setUser(v);
						v = xmlReader.getAttributeValue(null, "password");
						ccc.setPassword(v);
						elementsStack.push("Auth");
					}else if("properties".equals(elementName)){
						// properties attaches a fresh Properties to whichever container is
						// innermost. A second properties block in the same container replaces the
						// first.
						if("dataSource".equals(elementsStack.peek())){
							pop = new Properties();
							dnc.setProperties(pop);
							elementsStack.push("properties");
						}else if("Auth".equals(elementsStack.peek())){
							pop = new Properties();
							ccc.setProperties(pop);
							elementsStack.push("properties");
						}else{
							throw new XMLStreamException("the element<properties> in a wrong location!"+elementsStack.peek());
						}
					}else if("property".equals(elementName)){
						if(pop == null || !"properties".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<property> in a wrong location!"+elementsStack.peek());
						// Properties.put throws NullPointerException when key or value is missing.
						// That is a runtime exception, not an XMLStreamException.
						pop.put(xmlReader.getAttributeValue(null, "key"), xmlReader.getAttributeValue(null, "value"));
					}else if("maxPoolSize".equals(elementName)){
						// Each pool setting is stored as trimmed text on the data source or on the
						// Auth user, depending on the innermost container. The typed getAtrribute
						// overloads convert the text later.
						if("dataSource".equals(elementsStack.peek()))
							dnc.setMaxPoolSize(xmlReader.getElementText().trim());
						else if("Auth".equals(elementsStack.peek()))
							ccc.setMaxPoolSize(xmlReader.getElementText().trim());
						else 
							throw new XMLStreamException("the element<maxPoolSize> in a wrong location!"+elementsStack.peek());
					}else if("minPoolSize".equals(elementName)){
						if("dataSource".equals(elementsStack.peek()))
							dnc.setMinPoolSize(xmlReader.getElementText().trim());
						else if("Auth".equals(elementsStack.peek()))
							ccc.setMinPoolSize(xmlReader.getElementText().trim());
						else 
							throw new XMLStreamException("the element<maxPoolSize> in a wrong location!"+elementsStack.peek());
					}else if("maxIdleTime".equals(elementName)){
						if("dataSource".equals(elementsStack.peek()))
							dnc.setMaxIdleTime(xmlReader.getElementText().trim());
						else if("Auth".equals(elementsStack.peek()))
							ccc.setMaxIdleTime(xmlReader.getElementText().trim());
						else 
							throw new XMLStreamException("the element<maxIdleTime> in a wrong location!"+elementsStack.peek());
					}else if("checkoutTimeout".equals(elementName)){
						if("dataSource".equals(elementsStack.peek()))
							dnc.setCheckoutTimeout(xmlReader.getElementText().trim());
						else if("Auth".equals(elementsStack.peek()))
							ccc.setCheckoutTimeout(xmlReader.getElementText().trim());
						else 
							throw new XMLStreamException("the element<checkoutTimeout> in a wrong location!"+elementsStack.peek());
					}else if("maxUsedAge".equals(elementName)){
						if("dataSource".equals(elementsStack.peek()))
							dnc.setMaxUsedAge(xmlReader.getElementText().trim());
						else if("Auth".equals(elementsStack.peek()))
							ccc.setMaxUsedAge(xmlReader.getElementText().trim());
						else 
							throw new XMLStreamException("the element<maxUsedAge> in a wrong location!"+elementsStack.peek());
					}else if("automaticTestTable".equals(elementName)){
						if("dataSource".equals(elementsStack.peek()))
							dnc.setAutomaticTestTable(xmlReader.getElementText().trim());
						else if("Auth".equals(elementsStack.peek()))
							ccc.setAutomaticTestTable(xmlReader.getElementText().trim());
						else 
							throw new XMLStreamException("the element<automaticTestTable> in a wrong location!"+elementsStack.peek());
					}else if("preferredTestQuery".equals(elementName)){
						if("dataSource".equals(elementsStack.peek()))
							dnc.setPreferredTestQuery(xmlReader.getElementText().trim());
						else if("Auth".equals(elementsStack.peek()))
							ccc.setPreferredTestQuery(xmlReader.getElementText().trim());
						else 
							throw new XMLStreamException("the element<preferredTestQuery> in a wrong location!"+elementsStack.peek());
					}else if("include".equals(elementName)){
						// include must sit directly in dynamic. The referenced text is parsed as
						// an independent Configuration, and only its data sources are merged. Its
						// dbidGet, timeoutPools and first dbid are dropped.
						if(!"dynamic".equals(elementsStack.peek()))
							throw new XMLStreamException("the element<include> in a wrong location!"+elementsStack.peek());
						// 单独获得 DataSouceConfig
						String v = xmlReader.getAttributeValue(null, "src");
						if(v==null || (v=v.trim()).length()==0)
							throw new XMLStreamException("element<include> 's attribute 'src' is null or empty!");
						try {
							StringBuffer buf = DynamicDataSource.getReaderBufer(v);
							if(buf!=null){
								Configuration con = Configuration.newConfiguration(new StringReader(buf.toString()));
								if(con!=null){
									this.dataSouceConfigMap.putAll(con.dataSouceConfigMap);
								}
							}
						}catch (IOException e) {
							// I/O failures while loading the included source are wrapped so parse
							// keeps its single exception type.
							throw new XMLStreamException(e);
						}
					}
					break;
				// Pops mirror the pushes for the four container elements only, and the matching
				// holder is cleared. After </Auth>, a pool element therefore resolves to the
				// enclosing dataSource again.
				case XMLStreamConstants.END_ELEMENT:
					elementName = xmlReader.getLocalName();
					if("dataSource".equals(elementName)){
						elementsStack.pop();
						dnc = null;
					}else if("dynamic".equals(elementName)){
						elementsStack.pop();
						
					}else if("Auth".equals(elementName)){
						elementsStack.pop();
						ccc = null;
					}else if("properties".equals(elementName)){
						elementsStack.pop();
						pop = null;
					}
					break;
				}
			}
		} finally {
			if (xmlReader!= null) {
				// Closing the XMLStreamReader releases parser resources; the caller's Reader is
				// left open.
				xmlReader.close();
			}
		}
	}
	
	public Collection<DataSourceConfig> getAllDataSourceConfig(){
		// A read-only live view: data sources added later appear in it.
		return Collections.unmodifiableCollection(this.dataSouceConfigMap.values());
	}
	
	public DataSourceConfig getDataSourceConfig(String dbid){
		return this.dataSouceConfigMap.get(dbid);
	}
	
	@Override
	public String getAtrribute(String dbid, String userName, String name,String defualtValue) {
		try {
			if(dbid !=null){
				DataSourceConfig config = this.dataSouceConfigMap.get(dbid);
				if(config == null){
					if(ISDEBUG)
						LogUtil.getLog().debug("无效的dbid ："+dbid);
					return defualtValue;
				}
				DBUserConfig dbc = config.getDBUserConfig(userName);
				if(dbc!=null){
					// Failures at the user level are swallowed so that lookup falls through to the
					// data-source level.
					try {
						Object v  = this.getFieldValue(dbc, name);
						if(v!=null){
							return v.toString();
						}
					} catch (Exception e) { }
				}
				Object v = this.getFieldValue(config, name);
				if(v!=null){
					return v.toString();
				}
			}
			return defualtValue;
		} catch (Exception ex) {
			// 忽略
			if(ISDEBUG)
				LogUtil.getLog().debug("Get Property ："+name+" error!",ex);
			return defualtValue;
		}
	}

	@Override
	public int getAtrribute(String dbid, String userName, String name,
			int defualtValue) {
		try {
			// The (String) cast selects the String overload. For example, "20" parses to 20, while
			// "abc" throws NumberFormatException, which is caught and returns defualtValue.
			String v = this.getAtrribute(dbid, userName, name, (String)null);
			if(v==null)
				return defualtValue;
			else {
				return Integer.parseInt(v);
			}
		} catch (Exception ex) {
			// 忽略
			if(ISDEBUG)
				LogUtil.getLog().debug("Get Property ："+name+" error!",ex);
			return defualtValue;
		}
	}
	
	@Override
	public long getAtrribute(String dbid, String userName, String name,
			long defualtValue) {
		try {
			// Same pattern as the int overload, with a long result.
			String v = this.getAtrribute(dbid, userName, name, (String)null);
			if(v==null)
				return defualtValue;
			else {
				return Long.parseLong(v);
			}
		} catch (Exception ex) {
			// 忽略
			if(ISDEBUG)
				LogUtil.getLog().debug("Get Property ："+name+" error!",ex);
			return defualtValue;
		}
	}
	
	@Override
	public double getAtrribute(String dbid, String userName, String name,
			double defualtValue) {
		try {
			// Same pattern, parsed with Double.parseDouble.
			String v = this.getAtrribute(dbid, userName, name, (String)null);
			if(v==null)
				return defualtValue;
			else {
				return Double.parseDouble(v);
			}
		} catch (Exception ex) {
			// 忽略
			if(ISDEBUG)
				LogUtil.getLog().debug("Get Property ："+name+" error!",ex);
			return defualtValue;
		}
	}
	
	@Override
	public float getAtrribute(String dbid, String userName, String name,
			float defualtValue) {
		try {
			// Same pattern, parsed with Float.parseFloat.
			String v = this.getAtrribute(dbid, userName, name, (String)null);
			if(v==null)
				return defualtValue;
			else {
				return Float.parseFloat(v);
			}
		} catch (Exception ex) {
			// 忽略
			if(ISDEBUG)
				LogUtil.getLog().debug("Get Property ："+name+" error!",ex);
			return defualtValue;
		}
	}
	
	/**
	 * Derives the getter name by upper-casing the first character, so "maxPoolSize" becomes
	 * "getMaxPoolSize". getMethod finds only public methods. An empty fieldName throws
	 * StringIndexOutOfBoundsException.
	 */
	private Object getFieldValue(Object obj,String fieldName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException{
		Class<?> cl = obj.getClass();
		Map<String,Method> getMap = getMethodMap.get(cl);
		if(getMap ==null){
			// Double-checked creation under a lock on the Class object, so two threads cannot
			// install different per-class maps for the same class.
			synchronized(cl){
				getMap = getMethodMap.get(cl);
				if(getMap ==null){
					getMap = new ConcurrentHashMap<String,Method>();
					getMethodMap.put(cl, getMap);
				}
			}
		}
		Method method = getMap.get(fieldName);
		if(method ==null){
			method = cl.getMethod(new StringBuilder("get")
						.append(String.valueOf(fieldName.charAt(0)).toUpperCase())
						.append(fieldName.substring(1)).toString());
			// A lookup that fails throws before anything is cached, so only found getters are
			// stored.
			getMap.put(fieldName, method);
		}
		return method.invoke(obj);
	}

	@Override
	public Properties getConnectionProperties(String dbid,String userName, String password) {
		
		DataSourceConfig config = this.dataSouceConfigMap.get(dbid);
		if(config !=null){
			return config.getProperties(userName,password);
		}else {
			Properties p = new Properties();
			if(userName!=null)
				p.setProperty("user", userName);
			if(password!=null)
				p.setProperty("password", password);
			return p;
		}
	}
	
	@Override
	public Properties getConnectionProperties(String dbid) {
		
		// An unknown dbid yields an empty, new Properties.
		DataSourceConfig config = this.dataSouceConfigMap.get(dbid);
		if(config !=null){
			return config.getProperties();
		}else {
			Properties p = new Properties();
			return p;
		}
	}
	
	/**
	 * 获得 getDbidGetClass
	 * @return dbidGetClass 字段的值
	 *
	 */
	public String getDbidGetClass() {
		return dbidGetClass;
	}
	/**
	 * 设置  dbidGetClass 字段的值
	 *
	 */
	public void setDbidGetClass(String dbidGetClass) {
		this.dbidGetClass = dbidGetClass;
	}
	/**
	 * 获得 getDbidStaticMethd
	 * @return dbidStaticMethd 字段的值
	 *
	 */
	public String getDbidStaticMethd() {
		return dbidStaticMethd;
	}
	/**
	 * 设置  dbidStaticMethd 字段的值
	 *
	 */
	public void setDbidStaticMethd(String dbidStaticMethd) {
		this.dbidStaticMethd = dbidStaticMethd;
	}

	/**
	 * 获得 getFistDbid
	 * @return fistDbid 字段的值
	 *
	 */
	public String getFistDbid() {
		return fistDbid;
	}

	/**
	 * 设置  fistDbid 字段的值
	 *
	 */
	public void setFistDbid(String fistDbid) {
		this.fistDbid = fistDbid;
	}

	/**
	 * 获得 getDbidClass
	 * @return dbidClass 字段的值
	 *
	 */
	public Class<?> getDbidClass() {
		return dbidClass;
	}

	/**
	 * 设置  dbidClass 字段的值
	 *
	 */
	public void setDbidClass(Class<?> dbidClass) {
		// parse never sets dbidClass; only this setter does.
		this.dbidClass = dbidClass;
	}

	/**
	 * Compares this Configuration's own property, read through its getter, with value. Both null
	 * counts as equal. For example, propertyEquals("timeoutPools", null) is true when no
	 * timeoutPools was given. Any reflection failure returns false.
	 */
	public boolean propertyEquals(String propetryName,Object value){
		Object v ;
		try {
			v = getMethodValue(propetryName,value);
		}catch (Exception ex) {
			return false;
		}
		if(v==null && value ==null){
			return true;
		}else if(v!=null && value==null){
			return false;
		}else if(v==null && value!=null){
			return false;
		}else {
			return v.equals(value);
		}
	}
	
	public Object getMethodValue(String propetryName,Object value) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		
		// Builds the getter name in the same way as getFieldValue, but looks it up on this object
		// each time without caching.
		String getMethod = new StringBuilder("get")
							.append(String.valueOf(propetryName.charAt(0))
							.toUpperCase())
							.append(propetryName.substring(1))
							.toString();
		Method method = this.getClass().getMethod(getMethod);
		return  method.invoke(this);
	}

	/**
	 * 获得 getTimeoutPools
	 * @return timeoutPools 字段的值
	 */
	public String getTimeoutPools() {
		return timeoutPools;
	}

	/**
	 * 设置  timeoutPools 字段的值
	 */
	public void setTimeoutPools(String timeoutPools) {
		this.timeoutPools = timeoutPools;
	}
}
