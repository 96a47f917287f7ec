/*
 * Converts CommonParam beans and query result lists to and from an XML text format in which every
 * value carries its Java class name, so the reader can rebuild the same types. Writing walks a
 * bean's getters through JavaBeanUtil and turns each non-null property into a field element whose
 * text comes from toStringObject. Reading parses with DOM, finds CommonParam setters by the
 * field's name attribute, resolves the type attribute with getClassType and converts the text back
 * with toObject. Collection properties hold key/value entries or bare values, each typed
 * separately, and the literal NULL type marks a null. Scalars outside the built-in numeric,
 * boolean, string, decimal and date types travel as ClassSerialize bytes packed into a string by
 * BytesTool, and class lookups share one static cache and an optional static class loader.
 */
package com.brasavo.carpark;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.KeyValue;
import com.brasavo.framework.rpc.impl.ClassSerialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CommonParamSerializeTool{
	/**
	 * Element and attribute names shared by the writers and the readers; changing one changes the
	 * wire format in both directions at once.
	 */
	public static final String NODENAME_FILED = "field";
	public static final String NODENAME_KV = "kv";
	public static final String NODENAME_V = "v"; 
	public static final String NODENAME_VALUE = "value";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_TYPE_NULL = "NULL";
	/**
	 * Maps type attribute text to the loaded Class; only getClassType fills it and nothing removes
	 * entries, so each name is resolved once per process, and ConcurrentHashMap lets parallel
	 * deserialize calls share it.
	 */
	private static Map<String,Class<?>> classMap = new ConcurrentHashMap<String,Class<?>>();
	/**
	 * Optional loader for type names; null means Class.forName with the default loader. Because of
	 * the cache, changing it affects only names that have not been looked up yet.
	 */
	private static ClassLoader classLoader;
	private static final String emptryStr = "";
	
	public static ClassLoader getClassLoader(){
		return classLoader;
	}
	
	public static void setClassLoader(ClassLoader loader){
		classLoader = loader;
	}
	
	/**
	 * Concatenates one commonParam element per param in iteration order, with no declaration or
	 * root; serialize(Collection) adds those. An empty collection gives an empty string.
	 */
	public static String toXml(Collection<CommonParam> params) throws Exception{
		StringBuilder returnStr = new StringBuilder(1024);
		for(CommonParam p : params){
			returnStr.append(toXml(p));
		}
		return returnStr.toString();
	}
	 /**
	  * Builds one commonParam element from every readable, non-null property of the param's
	  * runtime class. Null properties are left out entirely, so on reading their setters are
	  * simply not called. Exceptions thrown by a getter propagate through Method.invoke.
	  */
	 public static String toXml(CommonParam param) throws Exception{
		 StringBuilder returnStr = new StringBuilder(1024);
		 returnStr.append("<commonParam>");
			// One empty argument array reused for every no-argument getter call.
			Object[] invokeParam = new Object[0];
			Map<String, JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(param.getClass());
			for (Map.Entry<String, JavaBeanUtil.GetSetMethod> entry : methodsMap.entrySet() ) {
				if(entry.getValue().getGetMethod() == null){
					continue;
				}
				Object obj = entry.getValue().getGetMethod().invoke(param, invokeParam);
				if(obj == null){
					continue;
				}
				// The type attribute records the value's concrete runtime class, such as
				// java.util.ArrayList rather than the declared type, so deserialize can
				// instantiate that same class.
				returnStr.append("<field name=\"").append(entry.getKey()).append('"').append(" type=\"").append(obj.getClass().getName()).append("\">");
				// Each collection item becomes one child: a KeyValue item becomes a kv element and
				// anything else a v element. Item order follows the collection's iterator, and
				// deserialize keeps it by appending in document order.
				if(obj instanceof Collection<?>){
					Collection<?> list = (Collection<?>)obj;
					for( Object listItem : list){
						if(listItem instanceof KeyValue<?,?>){
						KeyValue<?,?> kv = ((KeyValue<?,?>)listItem);
							returnStr.append("<kv name=\"").append(kv.getKey()).append('"');
							// A null entry value is written as a self-closing kv with type NULL,
							// which the reader turns back into a KeyValue holding null.
							if(kv.getValue() == null){
								returnStr.append(" type=\"").append(ATTR_TYPE_NULL).append("\"/>");
								continue;
							}
							returnStr.append(" type=\"").append(kv.getValue().getClass().getName()).append("\">");
							
							// A collection value nests one value element per element, each with
							// its own type so mixed element classes survive; a collection inside
							// that collection is not expanded further and goes through
							// toStringObject as a whole.
							if(kv.getValue() instanceof Collection){
								Collection<?> valueList = (Collection<?>)kv.getValue();
								for(Object elem : valueList){
									if(elem == null){
										returnStr.append("<value type=\"").append(ATTR_TYPE_NULL).append("\"/>");
									}else{
										returnStr.append("<value type=\"").append(elem.getClass().getName()).append("\">");
										// Only non-empty Strings and Dates are wrapped in CDATA;
										// an empty String produces an element with no text, which
										// the reader accepts because String targets allow empty
										// text.
										if((elem instanceof String && ((String)elem).length() > 0) ||
												elem instanceof Date){
											returnStr.append("<![CDATA[")
											 .append(toStringObject(elem))
											 .append("]]>");
										}else{
											returnStr.append(toStringObject(elem));
										}
										returnStr.append("</value>");
									}
								}
							}else{
								if((kv.getValue() instanceof String && ((String)kv.getValue()).length() > 0 )
										|| kv.getValue() instanceof Date){
									returnStr.append("<![CDATA[")
									 .append(toStringObject(kv.getValue()))
									 .append("]]>");
								}else{
									returnStr.append(toStringObject(kv.getValue()));
								}
							}
							returnStr.append("</kv>");
						}else{
							// A null bare item keeps its position as a v element of type NULL, so
							// the reader adds null at the same index.
							if(listItem == null){
								returnStr.append("<v type=\"").append(ATTR_TYPE_NULL).append("\"/>");
								continue;
							}
							returnStr.append("<v type=\"").append(listItem.getClass().getName()).append("\">");
							if((listItem instanceof String && ((String)listItem).length() > 0) || listItem instanceof Date){
								returnStr.append("<![CDATA[")
								 .append(toStringObject(listItem))
								 .append("]]>");
							}else{
								returnStr.append(toStringObject(listItem));
							}
							returnStr.append("</v>");
						}
						
					}
					
				}else{
					// A non-collection property always goes inside CDATA, even an empty String;
					// for example an Integer of 10 becomes the text 10 under type
					// java.lang.Integer.
					returnStr.append("<![CDATA[").append(toStringObject(obj)).append("]]>");
				}
				returnStr.append("</field>");
			}
		 returnStr.append("</commonParam>");
		return returnStr.toString();
	}
	 /**
	  * Wraps a single param in the XML declaration and the xml root; deserialize reads the
	  * document's first child as exactly this root.
	  */
	 public static String serialize(CommonParam param) throws Exception{
		 StringBuilder returnStr = new StringBuilder(1024);
		 returnStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		 returnStr.append("<xml>");
		 returnStr.append(toXml(param));
		 returnStr.append("</xml>");
		return returnStr.toString();
	}
	 
	 /**
	  * Same envelope for several params; the reader returns them in the same order they were
	  * written.
	  */
	 public static String serialize(Collection<CommonParam> params) throws Exception{
		 StringBuilder returnStr = new StringBuilder(1024);
		 returnStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		 returnStr.append("<xml>");
		 returnStr.append(toXml(params));
		 returnStr.append("</xml>");
		return returnStr.toString();
	}
	/**
	 * Resolves a type attribute to a Class, checking the cache first. A name that fails to load
	 * throws ClassNotFoundException and is not cached, so it is tried again on the next call. With
	 * a loader set, the class is initialized through that loader.
	 */
	private static Class<?> getClassType(String classTypeName) throws ClassNotFoundException{
		 Class<?> cl = classMap.get(classTypeName);
		   if(cl == null){
			   if(classLoader == null){
				   cl = Class.forName(classTypeName); 
			   }else{
				   cl = Class.forName(classTypeName, true, classLoader);
			   }
			   
			   classMap.put(classTypeName, cl);
		   }
		   return cl;
	}
	/**
	 * Parses the format written by serialize into one CommonParam per child of the root element.
	 * Field names are matched against CommonParam's own setters, not against the runtime class
	 * recorded in the XML. Missing name or type attributes, and empty text for any non-String
	 * type, throw an Exception that names the offending element path.
	 */
	public static List<CommonParam> deserialize(Reader reader) throws Exception{
		   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		   //reject DOCTYPE declarations so no external entities are resolved
		   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		   DocumentBuilder builder = factory.newDocumentBuilder();
		   Document document = builder.parse(new InputSource(reader));
		   
		   // The setter lookup is computed once for CommonParam and reused for every field of
		   // every param.
		   Map<String,JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(CommonParam.class);
		   
		   // Taken as the xml root written by serialize; DOCTYPE nodes cannot precede it because
		   // the parser rejects them.
		   Node firstChild = document.getFirstChild();//xml
		   NodeList commonParamNodeList = firstChild.getChildNodes();
		   if(commonParamNodeList ==null || commonParamNodeList.getLength() == 0){
			   return new ArrayList<CommonParam>(0);
		   }
		   int paramCount = commonParamNodeList.getLength();
		   List<CommonParam> returnList = new ArrayList<CommonParam>(paramCount);
		   for(int paramIndex = 0 ; paramIndex < paramCount ; paramIndex++ ){
			   Node commonParamNode = commonParamNodeList.item(paramIndex);
			   // The param is added before its fields are filled, so the list order matches
			   // document order.
			   CommonParam commonParam = new CommonParam();
			   returnList.add(commonParam);
			   NodeList fieldNodes = commonParamNode.getChildNodes();
			   int fieldCount = fieldNodes.getLength();
			   for(int fieldIndex = 0 ; fieldIndex < fieldCount ;fieldIndex++){
				   Node fieldNode = fieldNodes.item(fieldIndex);
				   // Only field children are read; any other node under a commonParam is ignored.
				   if(!NODENAME_FILED.equals(fieldNode.getNodeName())){
					   continue;
				   }
				   NamedNodeMap fieldAttrMap = fieldNode.getAttributes();
				   if(fieldAttrMap == null){
					   continue;//不应该到这里，校验严格模式可以抛出异常
				   }
				   // Attributes are found by name in a scan, so their order in the element does
				   // not matter.
				   String fieldName =  null;
				   String fieldType =  null;
				   //查找属性值
				   for(int i = 0 ;i < fieldAttrMap.getLength(); i++){
					   Node attribute = fieldAttrMap.item(i);
					   String attrName = attribute.getNodeName();
					   if(ATTR_NAME.equals(attrName)){
						   fieldName =  attribute.getNodeValue();
					   }else if(ATTR_TYPE.equals(attrName)){
						   fieldType =  attribute.getNodeValue();
					   }
				   }
				   if(fieldName == null || fieldName.length() == 0){
					   throw new Exception(NODENAME_FILED + " attr "+ATTR_NAME+" value is null or emptry!");
				   }
				   if(fieldType == null || fieldType.length() == 0){
					   throw new Exception(NODENAME_FILED + " attr "+ATTR_TYPE+" value is null or emptry!");
				   }
				   JavaBeanUtil.GetSetMethod m = methodsMap.get(fieldName);
				   // Names without a CommonParam setter are skipped after validation, so extra or
				   // read-only fields do not stop the parse.
				   if(m== null || m.getSetMethod()  == null){
					   continue;
				   }
				   // toXml never writes a NULL-typed field because it omits nulls, but one is
				   // accepted here and simply leaves the setter uncalled.
				   if( !ATTR_TYPE_NULL.equals( fieldType ) ){
						Class<?> cl = getClassType(fieldType);
						// A collection type is rebuilt as a new instance of the recorded class; an
						// interface, or a class whose no-argument constructor cannot be called,
						// falls back to ArrayList.
						if(Collection.class.isAssignableFrom(cl)){
							List<Object> fieldList;
							if(cl.isInterface()){
								fieldList = new ArrayList<Object>();
							}else{
								try{
									fieldList = (List<Object>)cl.newInstance();
								}catch(ReflectiveOperationException e){
									fieldList = new ArrayList<Object>();
								}
							}
							// The setter receives the list before any item is added; the loop
							// below fills that same list object.
							m.getSetMethod().invoke(commonParam, fieldList);
							NodeList kvVNodesList = fieldNode.getChildNodes();
							if(kvVNodesList ==null || kvVNodesList.getLength() == 0){
								 throw new Exception(NODENAME_FILED + " is List node, but "+NODENAME_KV+" or "+NODENAME_V+" node not found!");
							}
							 int kvVCount = kvVNodesList.getLength();
							 // Each child must be a kv or v element, and the two kinds may be
							 // mixed in one list; any other node name throws.
							 for(int kvVIndex = 0 ; kvVIndex < kvVCount ;kvVIndex++){
								   Node kvVNode = kvVNodesList.item(kvVIndex);
								   String kvVNodeName = kvVNode.getNodeName();
								   if(!NODENAME_KV.equals(kvVNodeName)) { 
									   if(NODENAME_V.equals(kvVNodeName)){//field is List child is V
											String vType =  null;
											NamedNodeMap attrMapv = kvVNode.getAttributes();
											//查找属性值
											for(int i = 0 ;i < attrMapv.getLength(); i++){
											   Node attribute = attrMapv.item(i);
											   String attrName = attribute.getNodeName();
											   if(ATTR_TYPE.equals(attrName)){
												   vType =  attribute.getNodeValue();
												   break;
											   }
											}
										  // The type attribute is required even for a null item;
										  // NULL adds a null placeholder at this position so later
										  // indexes stay aligned.
										  if(vType == null || vType.length() == 0){
											   throw new Exception(NODENAME_FILED+"/"+NODENAME_V + " attr "+ATTR_TYPE+" value is null or emptry!");
										   }
										  if( ATTR_TYPE_NULL.equals( vType ) ){
											  fieldList.add(null);
											  continue;
										  }
											Class<?> vClass = getClassType(vType);
											String value = kvVNode.getTextContent();
											// String items accept empty text while every other
											// type needs some; for example a v of type
											// java.lang.Long with text 5 becomes Long 5 through
											// toObject.
											if(String.class.equals(vClass)){
												if(value == null){
													value =emptryStr;
												}
											}else if(value == null || value.length() == 0){
												throw new Exception(NODENAME_FILED+"/"+NODENAME_V+" node text "
														+ "is null or emptry!");
											}
											Object object = toObject(value,vClass);
										   fieldList.add(object);
									   }else{
										   throw new Exception("unkonwn node :" + kvVNodeName + ", parent: "+fieldNode.getNodeName());
									   }
									   continue;
								   } 
								   String kvName = null;
								   String kvType = null;
								   NamedNodeMap attrMapkv = kvVNode.getAttributes();
								   //查找属性值
								   for(int i = 0 ;i < attrMapkv.getLength(); i++){
									   Node attribute = attrMapkv.item(i);
									   String attrName = attribute.getNodeName();
									   if(ATTR_NAME.equals(attrName)){
										   kvName =  attribute.getNodeValue();
									   }else if(ATTR_TYPE.equals(attrName)){
										   kvType =  attribute.getNodeValue();
									   }
								   }
								   if(kvName == null || kvName.length() == 0){
									   throw new Exception(NODENAME_FILED+"/"+NODENAME_KV + " attr "+ATTR_NAME+" value is null or emptry!");
								   }
								   if(kvType == null || kvType.length() == 0){
									   throw new Exception(NODENAME_FILED+"/"+NODENAME_KV + " attr "+ATTR_TYPE+" value is null or emptry!");
								   }
								   // Keys are always read back as Strings whatever class the
								   // written key had, since the name attribute is plain text.
								   KeyValue<String,Object> keyValue = new KeyValue<String,Object>();
								   keyValue.setKey(kvName);
								   
								   if( ATTR_TYPE_NULL.equals( kvType ) ){
									   keyValue.setValue( null );
								   }else{
									   Class<?> kvClass = getClassType(kvType);
									   // A collection-valued entry is rebuilt like a collection
									   // field, falling back to ArrayList for interfaces or
									   // classes without a usable no-argument constructor, and is
									   // set on the KeyValue before it is filled.
									   if(Collection.class.isAssignableFrom(kvClass)){
										   Collection<Object> kvList;
										   if(kvClass.isInterface()){
											   kvList = new ArrayList<Object>();
										   }else{
											   try{
												   kvList = (Collection<Object>)kvClass.newInstance();
											   }catch(ReflectiveOperationException e){
												   kvList = new ArrayList<Object>();
											   }
										   }
										   keyValue.setValue(kvList);
										   NodeList valueNodesList = kvVNode.getChildNodes();
										   if(valueNodesList ==null || valueNodesList.getLength() == 0){
											   throw new Exception(NODENAME_FILED+"/"+NODENAME_KV+" is List node, but "+NODENAME_VALUE+" node not found!");
										   }
										   int valueCount = valueNodesList.getLength();
										   // Every child here must be a value element; a NULL type
										   // adds null so the element count matches what was
										   // written.
										   for(int valueIndex = 0 ; valueIndex < valueCount ;valueIndex++){
											   Node valueNode = valueNodesList.item(valueIndex);
											   if(!NODENAME_VALUE.equals(valueNode.getNodeName())) { 
												   throw new Exception("unkonwn node :" + valueNode.getNodeName()
												   + ", parent: "+NODENAME_KV+"/"+fieldNode.getNodeName());
											   }
											   String vType =  null;
											   NamedNodeMap attrMapv = valueNode.getAttributes();
											   //查找属性值
											   for(int i = 0 ;i < attrMapv.getLength(); i++){
												   Node attribute = attrMapv.item(i);
												   String attrName = attribute.getNodeName();
												   if(ATTR_TYPE.equals(attrName)){
													   vType =  attribute.getNodeValue();
													   break;
												   }
											   }
											   if(vType == null || vType.length() == 0){
												   throw new Exception(NODENAME_FILED+"/"+NODENAME_KV+"/"+NODENAME_VALUE + " attr "+ATTR_TYPE+" value is null or emptry!");
											   }
											   if(ATTR_TYPE_NULL.equals(vType)){
												   kvList.add(null);
												   continue;
											   }
											   String value =  valueNode.getTextContent();//可能是空串
											   Class<?> vClass = getClassType(vType);
											   if(String.class.equals(vClass)){
												   if(value == null){
														value =emptryStr;
													}
											   }else if(value == null || value.length() == 0){
												   throw new Exception(NODENAME_FILED+"/"+NODENAME_KV+"/"+NODENAME_VALUE+" node "
															+ "text is null or emptry!");
													}
											   Object object = toObject(value,vClass);
											   kvList.add(object);
										   }
									   }else{
										   // A scalar entry value follows the same empty-text rule
										   // as the other readers, then toObject converts it by
										   // kvClass.
										   String value =  kvVNode.getTextContent();//可能是空串
										   if(String.class.equals(kvClass)){
												if(value == null){
													value =emptryStr;
												}
											}else if(value == null || value.length() == 0){
												throw new Exception(NODENAME_FILED+"/"+NODENAME_KV+" node"
													+ " text is null or emptry!");
											}
										   ((KeyValue<String,Object>)keyValue).setValue(toObject(value,kvClass));
									   }
								   }
								   fieldList.add(keyValue);
						   }
						}else{//非集合
							// getTextContent joins all text beneath the element, so the CDATA
							// wrapper written by toXml comes back as plain text here.
							String value = fieldNode.getTextContent();//可能是空串
							if(String.class.equals(cl)){
								if(value == null){
									value =emptryStr;
								}
							}else if(value == null || value.length() == 0){
								throw new Exception(NODENAME_FILED+" node text is null or emptry!");
							}
							Object object = toObject(value,cl);
							// The converted value goes straight to the setter; a class that does
							// not match the setter's parameter makes Method.invoke throw.
							m.getSetMethod().invoke(commonParam, object);
						} 
				   }
			   }
		   }
		   return returnList;
	 }
	/**
	 * Convenience overload for XML already held in memory.
	 */
	public static List<CommonParam> deserialize(String paramXml) throws Exception{
		return deserialize(new StringReader(paramXml));
	}
	
	/**
	 * Writes query rows as records; each map becomes a record whose child elements are named by
	 * the map keys, so keys must be usable as XML element names. Null or empty keys are skipped,
	 * null values become a self-closing element of type NULL, and a null or empty list gives
	 * records with size 0. recordsCount is written only when the count is non-null.
	 */
	public static String serializeQueryResultList(List<Map<String,Object>> resultList,Long recordsCount){
		 StringBuilder returnStr = new StringBuilder(1024);
		 returnStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		 returnStr.append("<xml>");
			if(recordsCount != null){
				returnStr.append("<recordsCount>")
				.append(recordsCount)
				.append("</recordsCount>");
			}
			if(resultList != null && !resultList.isEmpty()){
				returnStr.append("<records size=\"").append(resultList == null ? 0 : resultList.size()).append('"').append('>');
				// Column order inside a record follows the map's iteration order;
				// deserializeQueryResult reads into a LinkedHashMap so that order is kept.
				for(Map<String,Object> m : resultList){
					returnStr.append("<record>");
					for(Map.Entry<String, Object> entry : m.entrySet()){
						if(entry.getKey() == null || entry.getKey().length() <= 0){
							continue;
						}
						if(entry.getValue() != null){
							returnStr.append('<')
									.append(entry.getKey())
									.append(' ')
									.append(ATTR_TYPE)
									.append('=')
									.append('"')
									.append(entry.getValue().getClass().getName())
									.append('"')
									.append('>');
							if( (entry.getValue() instanceof String && ((String)entry.getValue()).length() > 0) ||
									entry.getValue() instanceof Date){
								returnStr.append("<![CDATA[")
								 .append(toStringObject(entry.getValue()))
								 .append("]]>");
							}else{
								returnStr.append(toStringObject(entry.getValue()));
							}
							returnStr.append('<')
									.append('/')
									.append(entry.getKey())
									.append('>');
						}else{
							returnStr.append('<')
									.append(entry.getKey())
									.append(' ')
									.append(ATTR_TYPE)
									.append('=')
									.append('"')
									.append(ATTR_TYPE_NULL)
									.append('"')
									.append('/')
									.append('>');
						}
					}
					returnStr.append("</record>");
				}
				returnStr.append("</records>");
			}else{
				returnStr.append("<records size=\"0\"/>");
			}
		 returnStr.append("</xml>");
		 return returnStr.toString();
	}
	
	
	/**
	 * Reverses serializeQueryResultList, returning the rows as the key and the count as the value
	 * of a KeyValue. Root children other than recordsCount and records are ignored. If records is
	 * missing or has no children the key ends up an empty list, and if recordsCount is missing
	 * setValue is never called.
	 */
	public static KeyValue<List<Map<String,Object>>,Long> deserializeQueryResult(String resultXml) throws Exception{
		 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 //reject DOCTYPE declarations so no external entities are resolved
		 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		 DocumentBuilder builder = factory.newDocumentBuilder();
		 Document document = builder.parse(new InputSource(new StringReader(resultXml)));
		 NodeList allNodes = document.getFirstChild().getChildNodes();
		 if(allNodes == null || allNodes.getLength() == 0){
			throw new Exception("<recordsCount> or <records> not Found!");
		 }
		 final String nodeNamerecordsCount = "recordsCount";
		 final String nodeNamerecords = "records";
		 KeyValue<List<Map<String,Object>>,Long> entry = new KeyValue<List<Map<String,Object>>,Long>();
		 for(int i = 0 ;i < allNodes.getLength();i++){
			 Node node = allNodes.item(i);
			 if(nodeNamerecordsCount.equals(node.getNodeName())){
				 String value = node.getTextContent();
				 if(value == null || value.length() == 0){
					 throw new Exception(nodeNamerecordsCount+" node text is null or emptry!");
				 }
				 // Text 120 gives 120L; non-numeric text throws NumberFormatException.
				 entry.setValue(Long.valueOf(value));
			 }else if(nodeNamerecords.equals(node.getNodeName())){
				 NodeList recordNodeList = node.getChildNodes();
				 if(recordNodeList ==null || recordNodeList.getLength() <= 0){
					 continue;
				 }
				 int size = recordNodeList.getLength();
				 List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>(size);
				 entry.setKey(resultList);
				 for(int recordIndex = 0 ;recordIndex < size ; recordIndex++){
					// Every child of records is read as a record, and every child of a record as
					// one column whose element name becomes the map key.
					Node recordNode = recordNodeList.item(recordIndex);
					Map<String,Object> dataMap = new LinkedHashMap<String,Object>();
					resultList.add(dataMap);
					NodeList dataNodeList = recordNode.getChildNodes();
					 int dataLen = dataNodeList.getLength();
					 for(int dataIndex = 0; dataIndex < dataLen; dataIndex++){
						 Node dataNode = dataNodeList.item(dataIndex);
						 String vType =  null;
						 NamedNodeMap attrMapv = dataNode.getAttributes();
						 //查找属性值
						 for(int attrIndex = 0; attrIndex < attrMapv.getLength(); attrIndex++){
							   Node attribute = attrMapv.item(attrIndex);
							   String attrName = attribute.getNodeName();
							   if(ATTR_TYPE.equals(attrName)){
								   vType =  attribute.getNodeValue();
								   break;
							   }
						 }
						 if(vType == null || vType.length() == 0){
							   throw new Exception("records"+"/"+"record"+"/"
									   +dataNode.getNodeName()  + " attr "+ATTR_TYPE+" value is null or emptry!");
						   } 
						 // A NULL type still stores the key with a null value, so containsKey
						 // reports the column.
						 if( ATTR_TYPE_NULL.equals( vType ) ){
							 dataMap.put(dataNode.getNodeName(), null);
							 continue;
						 }
						 String value =  dataNode.getTextContent();//可能是空串
						 Class<?> vClass = getClassType(vType);
						 if(String.class.equals(vClass)){
							 if(value == null){
								 value =emptryStr;
							 }
						 }else if(value == null || value.length() == 0){
							 throw new Exception("records"+"/"+"record"+"/"
									   +dataNode.getNodeName()  +" node text is null or emptry!");
						 }
						 dataMap.put(dataNode.getNodeName(), toObject(value,vClass));
					 }
				 }
			 }
		 }
		 // Gives callers a non-null row list even when no records element had children.
		 if(entry.getKey() == null){
			 entry.setKey(new ArrayList<Map<String,Object>>(0));
		 }
		 return entry;
	  }
	/**
	 * Picks the date pattern by runtime type, testing java.sql.Date and Time before java.util.Date
	 * because both extend it; a Timestamp, also a java.util.Date, takes the full date-time pattern
	 * and its fractional seconds are not written. A new formatter per call means no
	 * SimpleDateFormat instance is shared between threads.
	 */
	public static String toStringObject(Object value){
		if(value == null){
			return null;
		}
		SimpleDateFormat df = null;
		if (value instanceof java.sql.Date) {
			df = new SimpleDateFormat("yyyy-MM-dd");
		} else if (value instanceof java.sql.Time) {
			df = new SimpleDateFormat("HH:mm:ss");
		} else if (value instanceof java.util.Date) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		 return toStringObject(value,df);       
	}
	/**
	 * Formats Dates with df, uses toString for String, the boxed integer and floating types,
	 * BigDecimal and Boolean, and otherwise serializes the object with ClassSerialize and packs
	 * the bytes into a string with BytesTool.compressBytes; any failure there is rethrown as
	 * RuntimeException. toObject reverses that last case with BytesTool.unCompress.
	 */
	public static String toStringObject(Object value,SimpleDateFormat df) {
		if(value == null){
			return null;
		}
		String v;
		if (value instanceof java.util.Date) {
            v = df.format((java.util.Date) value);  
        }else if((value instanceof String) || (value instanceof Byte) 
        		|| (value instanceof Short) || (value instanceof Integer) || (value instanceof Long)
        		|| (value instanceof Float) || (value instanceof Double) || (value instanceof BigDecimal)
        		|| (value instanceof Boolean)){
            v = value.toString();  
        }else{
			try {
				byte[] data = ClassSerialize.getInstance().toBytes(value);
				v = BytesTool.compressBytes(data);
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(),ex);
			}  
        }
        return v;  
    }  
	/**
	 * Converts text back to classType. Null or empty text gives the zero value for primitives but
	 * null for wrappers, BigDecimal and dates, while String returns the text unchanged; for
	 * example empty text with int.class gives 0, with Integer.class gives null, and 42 with
	 * long.class gives Long 42. Malformed numbers throw NumberFormatException and date parse
	 * errors are rethrown as RuntimeException.
	 */
	public static Object toObject(String value, Class<?> classType ){
		if(classType == null){
			throw new NullPointerException("classType  can not be null");
		}
		if(int.class.equals(classType) || Integer.class.equals(classType)){
			if(value == null||value.length() == 0){
				if(int.class.equals(classType)){
					return 0;
				}
				return null;
			}else{
				return Integer.valueOf(value);
			}
			
		}else if(long.class.equals(classType) || Long.class.equals(classType)){
			if(value == null||value.length() == 0){
				if(long.class.equals(classType)){
					return 0L;
				}
				return null;
			}else{
				return Long.valueOf(value);
			}
		}else if(byte.class.equals(classType) || Byte.class.equals(classType)){
			if(value == null||value.length() == 0){
				if(byte.class.equals(classType)){
					return (byte) 0;
				}
				return null;
			}else{
				return Byte.valueOf(value);
			}
		}else if(short.class.equals(classType) || Short.class.equals(classType)){
			if(value == null||value.length() == 0){
				if(short.class.equals(classType)){
					return (short) 0;
				}
				return null;
			}else{
				return Short.valueOf(value);
			}
		}else if(float.class.equals(classType)|| Float.class.equals(classType)){
			if(value == null||value.length() == 0){
				if(float.class.equals(classType)){
					return 0f;
				}
				return null;
			}else{
				return  Float.valueOf(value);
			}
		}else if(double.class.equals(classType)|| Double.class.equals(classType)){
			if(value == null||value.length() == 0){
				if(double.class.equals(classType)){
					return 0.00d;
				}
				return null;
			}else{
				return  Double.valueOf(value);
			}
		}else if(boolean.class.equals(classType)|| Boolean.class.equals(classType)){
			if(value == null||value.length() == 0){
				if(boolean.class.equals(classType)){
					return false;
				}
				return null;
			}else{
				// Any text other than true, ignoring case, gives false rather than an error.
				return  Boolean.valueOf(value);
			}
		}else if(String.class.equals(classType)){
			return value;
		}else if(BigDecimal.class.equals(classType)){
			if(value == null||value.length() == 0){
				return null;
			}
			return  new BigDecimal(value);
		}else{
			// These patterns match the ones chosen in toStringObject, so text it produced parses
			// back; java.util.Date expects the full date-time pattern.
			if(java.sql.Date.class.equals(classType)){
				if(value == null||value.length() == 0){
					return null;
				}
				try {
					long c = new SimpleDateFormat("yyyy-MM-dd").parse(value).getTime();
					return new java.sql.Date(c);
				} catch (ParseException e) {
					throw new RuntimeException(e.getMessage(),e);
				}
			}else if(java.sql.Time.class.equals(classType)){
				if(value == null||value.length() == 0){
					return null;
				}
				try {
						long c = new SimpleDateFormat("HH:mm:ss").parse(value).getTime();
						return new Time(c);
				} catch (ParseException e) {
					throw new RuntimeException(e.getMessage(),e);
				}
			}else if(java.sql.Timestamp.class.equals(classType)){
				if(value == null||value.length() == 0){
					return null;
				}
				try {
						long c = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime();
						return new Timestamp(c);
				} catch (ParseException e) {
					throw new RuntimeException(e.getMessage(),e);
				}
			}else if(java.util.Date.class.equals(classType)){//当作timestamp 还是 yyyy-MM-dd
				 if(value == null||value.length() == 0){
					return null;
				}
				try {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
				} catch (ParseException e) {
					throw new RuntimeException(e.getMessage(),e);
				}
			}
			
			// Every other class is read as the compressed ClassSerialize form written by
			// toStringObject; the object readObject builds is returned without being checked
			// against classType.
			if(value == null||value.length() == 0){
				return null;
			}
			byte[] data = BytesTool.unCompress(value);
			try {
				return ClassSerialize.getInstance().readObject(new ByteArrayInputStream(data));
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(),e);
			}
		}
	}

}
