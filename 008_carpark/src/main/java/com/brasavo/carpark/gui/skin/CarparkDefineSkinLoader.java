package com.brasavo.carpark.gui.skin;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.BytesTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 自定义皮肤加载器, 从系统安装根下的 skin/feature.skin 文件读取定制的皮肤信息. feature.skin 文件由若干部分连续组成, 
 * 每部分是一个资源描述元素. 每部分格式是<br> 
 * +------------------+<br> 
 * |数据部分数据长度| 4 byte 整数 <br> 
 * +-----------------+ <br>
 * |加密后的数据体|<br>
 * +-----------------+ <br>
 *<br> 
 *其中: 加密后的<strong> 数据体</strong>, 用数据长度字段 4 个字节相互异或得到的密钥逐字节异或. 解密后为<br> 
 *+--------------------------------------+ <br>
 * |是否文件(1字节)|资源名称长度(1字节)| <br>资源名称(len)|资源数据长度(4字节)| 数据部分...  <br>
 * +--------------------------------------+ <br>
 *<br> 
 * 是否文件: 0 则为普通文本字符串, 其内容直接是utf-8字符串部分. 1 则为文件数据, 即原始文件的数据体<br> 
 *资源名称: utf-8 编码, 是后期获取资源的 key<br> 
 *资源数据长度: 数据部分长度. 只占4个字节<br> 
 */
public class CarparkDefineSkinLoader {
	
	/**
	 * Does nothing when the skin directory or feature.skin is missing, so an uncustomised install
	 * leaves the map untouched without an error.
	 */
	public static void readFeatureSkin(final Map<String, Object> loadInfoMap) throws Exception {
		File sfile = new File(PathFinder.findHomeDir(), "skin");
		if(!sfile.exists() || !sfile.isDirectory()) 
			return ;
	
		File featureSkin= new File(sfile, "feature.skin");
		if(!featureSkin.exists() || !featureSkin.isFile())
			return ;
		
		 readDefineSkin(featureSkin, loadInfoMap);
		
	}
	
	
	/**
	 * Streams the file through a 1 MiB buffer with a two-state parser, so one element may span
	 * several reads. A file that ends part-way through a length field or a data body is accepted
	 * silently, and the elements read before that point stay in the map.
	 */
	public static void  readDefineSkin(File skinFile,final Map<String, Object> loadInfoMap) throws Exception {
		int  dataIndex=0;
		byte[] data = null;	
		byte[] buf = new byte[1024*1024];
		
	    int state = 0; 
	    byte[] dataLenBytes=new byte[4];
	    int  dataLenIndex=0;
	    
	    FileInputStream in = new FileInputStream(skinFile);
	    int len = 0;
	    boolean run = true;
	    // Upper bound for one element body (15 MiB). It stops a corrupted length from forcing a
	    // huge allocation.
	    int maxLen =  15*1024*1024;
	    try {
	    while (run && (len = in.read(buf, 0, buf.length)) != -1) {			
				// state 0 读取长度字段, state 1 读取数据部分
				for (int i = 0; i < len; i++) {
					if(state == 0) {
						dataLenBytes[dataLenIndex++] = buf[i];
						if(dataLenIndex == dataLenBytes.length) {
							int dataLen = BytesTool.bytesToInt(dataLenBytes);
							// A zero, negative or oversized length means the stream is out of
							// sync, and nothing after it can be framed, so the whole file is
							// rejected.
							if (dataLen <= 0 ||  dataLen > maxLen) {
								throw new IOException("File:feature.skin is corrupted!");
							}
							state = 1;
							data=new byte[dataLen];
							dataIndex=0;
						}
					} else if(state == 1) { ///// 数据部分读取  
						data[dataIndex++] = buf[i];
						if(dataIndex == data.length) { // 数据读取完毕
							// Decoding needs the raw length bytes of this element, so dataLenBytes
							// must not be reset before this call.
							data= decodeData(dataLenBytes, data);
						 boolean success= parseImage(data, loadInfoMap);
						 if(!success) {
							 throw new IOException("File:feature.skin is corrupted!");
						 }
							data = null;
							dataIndex=0;
						  // Resetting the length index sends the next byte into a fresh 4-byte
						  // length field.
						  dataLenIndex=0;
				     		state = 0;
						}
					} 
				}
		}
		} finally {
		    in.close();
		}
	}
	

/**
 * 解码: dataLenBytes 每个字节相互异或得到密钥, 再与数据每个字节异或 .
 */
private static byte[] decodeData(byte[] dataLenBytes, byte[] data) {
	// The key is the XOR of the four length bytes, e.g. 00 00 01 2C gives 0x2D, so every element
	// has its own key.
	byte key=dataLenBytes[0];
	for (int i=1; i<dataLenBytes.length; i++) 
		key=(byte) (key^dataLenBytes[i]);
	
	// Decodes in place. The returned array is the same one that was passed in.
	for (int i=0; i<data.length; i++) 
		data[i]=(byte) (key ^data[i]);
		
	return data;
}

   /**
    * 解析解码后的数据体, 把资源名称及其数据放到资源信息map中<br> 
    * 文件类型的资源, 如 logo.png, 放到 map 中的 key 分别是: <br> 
    * key= logo.png , value= 文件数据<br> 
    * key= logo ,      value= logo.png<br> 
    * 文本类型的资源: key= 资源名称, value= 字符串内容<br> 
    * @return true: 解析成功; false: 数据不对，解析失败<br> 
    */
   private static boolean parseImage( byte[] data , Map<String,Object> dataMap) {
	   // Every check below returns false rather than throwing, so the caller turns any malformed
	   // body into a single corruption error.
	   if(data.length == 0)
		return false;   
       int index=0;
       byte flag=data[index++];
     		   
       if(flag!=1  && flag!=0) // 直接return false
	      return false;  
       
       // The name length is unsigned, so a name can take at most 255 bytes.
       int nameLen=  data[index++] & 0xFF;    
       // java 的 byte 带符号, 加上 & 0xFF 高位就不会是1了
       if(nameLen+index > data.length )
   	      return false;       
       
       String name=null;       
       try {
          name=new String(data,index,nameLen , "UTF-8"); // 我们默认是 utf-8编码
       } catch (UnsupportedEncodingException e) {
    	   name = new String(data,index,nameLen);
       }
       index=index+nameLen;
       
       if(index+4 > data.length)
       	      return false; 
       
      int valueLen= BytesTool.bytesToInt(data, index);
      index =index +4 ;
      if(valueLen <=0 )
      	return false;
      
      // The value must end exactly at the end of the body. Trailing or missing bytes mean the
      // element is corrupt.
      if( index + valueLen !=  data.length )
    	  return false;
    			  
		if (flag == 1) {
			try {
				byte[] picB = new byte[valueLen];
				System.arraycopy(data, index, picB, 0, valueLen);
				dataMap.put(name, picB);
				// The alias key is the name without its extension, e.g. "logo.png" also adds
				// "logo" -> "logo.png". A name that starts with a dot gets no alias.
				int pos = name.lastIndexOf('.');
				if (pos > 0) {
					dataMap.put(name.substring(0, pos), name);
				}
			} catch (Exception ex) {
				ServiceLog.getLog().warn("Unable to load picture, file may be corrupted!");
				return false;
			}
		} else {
			String contentValue;
			try {
				contentValue = new String(data, index, valueLen, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				ServiceLog.getLog().warn("UTF-8 characters are not supported, please check");
				contentValue = new String(data, index, valueLen);
			}
			dataMap.put(name, contentValue);
		}
       
      return true;//解码完成, 获取到了最终的数据
    }
}
