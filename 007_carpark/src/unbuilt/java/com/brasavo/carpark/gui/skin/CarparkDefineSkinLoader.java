/*
 * Reads the feature.skin file and fills a caller's map with named images and text constants.
 * readDefineSkin splits the file into length-prefixed records, decodeData XORs each record in
 * place, and parseImage checks its layout and stores it. A record that fails those checks aborts
 * the read with an IOException, but entries already stored stay in the map.
 */
package com.brasavo.carpark.gui.skin;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.BytesTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CarparkDefineSkinLoader {
	
	//读取皮肤文件
	public static void readFeatureSkin(Map<String,Object> loadInfoMap)throws Exception{
		// A missing skin folder or feature.skin file is not an error: the method returns and
		// leaves the map unchanged.
		File fdir = new File(PathFinder.findHomeDir(),"skin");
		if(!fdir.exists() || !fdir.isDirectory()){
			return;
		}
		File fskin = new File(fdir,"feature.skin");
		if(!fskin.exists() || !fskin.isFile()){
			return;
		}
		readDefineSkin(fskin,loadInfoMap);
	}
	
	//读取皮肤文件(名称->值(String/byte[]) 值只支持图片和常量)
	public static void readDefineSkin(File fskin,Map<String,Object> loadInfoMap)throws Exception{
		byte[] b = null;
		int bindex = 0;
		byte[] bt = new byte[1024*1024];
		// state, btLenIndex and bindex persist across read calls, so a length prefix or record
		// body may straddle two 1 MiB chunks.
		int state = 0;//0读取二进制长度，1读取二进制内容
		byte[] btLen = new byte[4];
		int btLenIndex = 0;
		FileInputStream in = new FileInputStream(fskin);
		int maxLen = 15*1024*1024;
		boolean run = true;
		try{
			int len = -1;
			while(run && (len = in.read(bt, 0, bt.length))!=-1){
				for (int j=0; j < len; j++) {
					if(state == 0){
						btLen[btLenIndex++] = bt[j];
						if(btLenIndex == btLen.length){
							int dataLen = BytesTool.bytesToInt(btLen);
							// Record bodies must be 1 byte to 15 MiB; any other length counts as a
							// damaged file.
							if(dataLen <=0 || dataLen>maxLen){
								throw new IOException("文件:feature.skin已损坏!");
							}
							state = 1;
							b = new byte[dataLen];
							bindex = 0;
						}
					}else if(state == 1){
						b[bindex++] = bt[j];
						if(bindex == b.length){
							// After a successful parse, the state resets so the next four bytes
							// are read as the next length prefix.
							b = decodeData(btLen,b);
							boolean success = parseImage(b,loadInfoMap);
							if(!success){
								throw new IOException("文件:feature.skin已损坏!");
							}else{
								b = null;
								bindex = 0;
								btLenIndex = 0;
								state = 0;
							}
						}
					}
				}
			}
		}finally{
			in.close();
		}
	}
	
	private static byte[] decodeData(byte[] lenB,byte[] data){
		// The one-byte key is the XOR of the record's four length bytes, so each record has its
		// own key.
		byte key = lenB[0];
		for (int i = 1; i < lenB.length; i++) {
			key = (byte) (key ^ lenB[i]);
		}
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (key ^ data[i]);
		}
		return data;
	}
	
	//加载
	private static boolean parseImage(byte[] data,Map<String,Object> dataMap){
		if(data.length == 0){
			return false;
		}
		int index = 0;
		// Layout: flag byte (1 image, 0 text), name length byte, UTF-8 name, 4-byte value length,
		// value ending exactly at the record end; e.g. name logo.png (8 bytes) with a 100-byte
		// value makes 1+1+8+4+100 = 114 bytes.
		byte flag = data[index++];
		if(flag != 0x01 && flag != 0x00){
			return false;
		}
		int nameLen = data[index++]&0xff;
		if(nameLen+index > data.length){
			return false;
		}
		String name;
		try {
			name = new String(data,index,nameLen,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			name = new String(data,index,nameLen);
		}
		index+=nameLen;
		if(index+4 > data.length){
			return false;
		}
		int valueLen = BytesTool.bytesToInt(data, index);
		index += 4;
		if(valueLen <= 0){
			return false;
		}
		if(index+valueLen != data.length){
			return false;
		}
		if(flag == 0x01){//图片
			try {
				byte[] picB = new byte[valueLen];
				System.arraycopy(data, index, picB, 0, valueLen);
				dataMap.put(name, picB);
				int dotIndex = name.lastIndexOf('.');
				// A name with a dot after its first character also gets its stem as a key mapping
				// to the full name, e.g. logo -> logo.png; a later record with the same key
				// replaces the earlier one.
				if(dotIndex >0){
					dataMap.put(name.substring(0,dotIndex),name);
				}
			} catch (Exception e) {
				ServiceLog.getLog().warn("无法加载图片,文件可能已损坏!");
				return false;
			}
		}else{//字符串
			String contentValue;
			try {
				contentValue = new String(data, index, valueLen, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				ServiceLog.getLog().warn("不支持UTF-8字符，请检查");
				contentValue = new String(data, index, valueLen);
			}
			dataMap.put(name, contentValue);
		}
		return true;
	}
	
	
}
