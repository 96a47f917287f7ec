/*
 * Builds, sends and checks payment calls for a vehicle plate. A plate and a time become an order
 * id. A plate query or a charge request is encrypted and posted, and its JSON reply is
 * signature-checked. queryContract and deduct share one path: check the config map (branch_id,
 * merchant_id, pos_id, and a publicKey of at least 30 characters) and the inputs, fill an ordered
 * request map, pass it to getPostMap, POST the result, parse the reply, then call checkSign on a
 * fixed list of fields. Each outcome comes back as a KeyValueEntry whose key is a status code and
 * whose value is a message or the parsed reply map. All methods are static and share no state.
 */
package com.brasavo.carpark.senseless.pay;

import COM.CCB.EnDecryptAlgorithm.MCipherEncryptor;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.http.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.Security;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import netpay.merchant.crypto.ABAProvider;
import netpay.merchant.crypto.RSAPubKey;

/**
 * 建行生态圈无感支付查询和扣款实现
 */
public class CcbSenselessPayer {
	/**
	 * 根据车牌号和时间获取交易订单号.
	 * <p>
	 * 订单号由 车牌第一个字符的GBK编码16进制表示  +从车牌第2位到倒数第二位的字符+最后一位字符(多字节时为GBK编码16进制表示)+时间的yyyyMMddHHmmss 组成.
	 * </p>
	 * @param carplate 车牌号码
	 * @param now 时间
	 * @return 返回交易订单号
	 */
	public static String getOrderId(String carplate,Date now){
		byte[] firstword=null;
		try {
			// The first character is taken as GBK bytes so that a multi-byte character becomes hex
			// text. If GBK is unsupported, the platform default charset is used instead. A plate
			// shorter than 2 characters makes the later substring calls throw.
			firstword = carplate.substring(0,1).getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			firstword = carplate.substring(0,1).getBytes();
		}
		// For example, plate AB123 gives the uppercased hex of A, then B12, which runs from index
		// 1 up to but not including the last character.
		String orderId =BytesTool.byteArrayToHexString(firstword).toUpperCase()+carplate.substring(1,carplate.length()-1);
		String lastWord=carplate.substring(carplate.length()-1,carplate.length());	
		try {
			// The last character is hex-encoded only when GBK needs more than one byte for it, so
			// a plain digit or letter such as 3 stays as it is. On a charset error it is left
			// unchanged.
			byte[] bts = lastWord.getBytes("GBK");
			if(bts.length>1){
				lastWord=BytesTool.byteArrayToHexString(bts).toUpperCase();
			}
		} catch (UnsupportedEncodingException e) {
		}
		orderId+=lastWord;
		// A new SimpleDateFormat is made per call because that class is not thread-safe. It
		// formats in the default time zone, and its 14 digits end the id.
		SimpleDateFormat kdfmt = new SimpleDateFormat("yyyyMMddHHmmss");
		orderId+=kdfmt.format(now);
		return orderId;
	}
	/**
	 * 根据参数数据生成提交参数。
	 * <p>
	 * 明文dataMap中需要有MERCHANTID BRANCHID POSID参数
	 * 先用MCipherEncryptor加密dataMap中的全部参数，放入返回Map的ccbParam项中。加密密钥取公钥的最后30位。
	 * 生成的post_data参数从dataMap中取；
	 * </p>
	 * @param dataMap 明文参数。
	 * @param publicKey 参数加密的公钥
	 * @return 返回提交给建行的密文和参数数据
	 * @throws Exception
	 */
	public static Map<String, String> getPostMap(Map<String, String> dataMap, String publicKey)
			throws Exception {
		// The cipher key is the last 30 characters of publicKey. A shorter key throws here, which
		// is why both callers reject such keys first.
		String strKey = publicKey.substring(publicKey.length() - 30, publicKey.length());
		MCipherEncryptor ccb = new MCipherEncryptor(strKey);
		StringBuilder sbr =new StringBuilder(128);
		// The plaintext is key=value pairs joined by & in the map's iteration order, with no
		// escaping. For the LinkedHashMaps built by the callers this is insertion order, e.g.
		// MERFLAG=1&MERCHANTID=...&TXCODE=WGZF01.
		for(Map.Entry<String, String> entry :dataMap.entrySet()){
			if(sbr.length()>0){
				sbr.append('&');
			}
			sbr.append(entry.getKey()).append('=').append(entry.getValue());
		}
		String ccbParam = ccb.doEncrypt(sbr.toString());
		// Only the three ids travel in clear beside the ciphertext. Any of them missing from
		// dataMap is put as null.
		Map<String, String> postMap = new LinkedHashMap<String, String>();
		postMap.put("MERCHANTID", dataMap.get("MERCHANTID"));
		postMap.put("POSID", dataMap.get("POSID"));
		postMap.put("BRANCHID", dataMap.get("BRANCHID"));
		postMap.put("ccbParam", ccbParam);
		return postMap;
	}
	/**
	 * 验证响应签名
	 * @param responseMap 响应数据
	 * @param publicKey 16进制公钥
	 * @param signOrderKey 参与签名的字段,按签名顺序
	 * @return 签名校验通过返回true
	 */
	public static boolean checkSign(Map<?,?> responseMap, String publicKey, String[] signOrderKey) {
		try {
			// The cast assumes SIGN is a string. A missing or empty signature is only logged here;
			// verification still runs, and any exception it throws is caught below, so the method
			// returns false.
			String sign =(String) responseMap.get("SIGN");
			if (sign == null || sign.length() == 0){
				ServiceLog.getLog().warn("建行校验签名异常: 缺少签名字段"+responseMap);
			}
			StringBuilder sbr = new StringBuilder(128);
			// The signed content is key=value pairs in signOrderKey order joined by &, with null
			// fields as empty text, e.g. AUTHNO=x&AUTHSTATUS=y&TRACEID=z. It must match the order
			// the server signed in.
			for (String key : signOrderKey) {				
				Object val = responseMap.get(key);
				String _val = val == null ? "" : val.toString();
				if(sbr.length()>0){
					sbr.append('&');
				}
				sbr.append(key).append('=').append(_val);
			}
			String content = sbr.toString();
			// Security.addProvider does not add a provider whose name is already installed, so
			// calling it on every check does not stack providers.
			Security.addProvider(new ABAProvider());
			Signature sig = Signature.getInstance("MD5withRSA", "ABA");
			// Both publicKey and SIGN are hex text decoded to raw bytes, and the content is fed to
			// the verifier as UTF-8 bytes.
			byte[] pubbytes = BytesTool.hexStringToByteArray(publicKey);
			sig.initVerify(new RSAPubKey(pubbytes));
			sig.update(content.getBytes("UTF-8"));
			byte[] sign_bytes = BytesTool.hexStringToByteArray(sign);
			return sig.verify(sign_bytes);
		} catch (Exception e) {
			// Every failure, from a bad key to a malformed signature, ends as false after this log
			// line.
			ServiceLog.getLog().warn("建行校验签名异常: "+e.getMessage());
		}
		return false;
	}
	
	/**
	 * 查询车牌是否签约
	 * @param carplate 车牌号码
	 * @param ccbConfig 建行配置参数
	 * @return 返回建行查询结果和服务信息
	 */
	public static KeyValueEntry<String,Object> queryContract(String carplate,Map<String, String> ccbConfig) {
		String branch_id = ccbConfig.get("branch_id");     
		String merchant_id = ccbConfig.get("merchant_id");
		String pos_id = ccbConfig.get("pos_id");
		String publicKey = ccbConfig.get("publicKey");
		
		// All four settings are required, and publicKey needs at least 30 characters for
		// getPostMap's key slice.
		if(branch_id==null || branch_id.length()==0
				|| merchant_id==null || merchant_id.length()==0
				|| pos_id==null || pos_id.length()==0
				|| publicKey==null || publicKey.length()<30){
			return new KeyValueEntry<String,Object>("CONFIG_ERROR", "建行配置参数错误");
		}	
		if(carplate==null || carplate.length()==0){
			return new KeyValueEntry<String,Object>("PARAM_ERROR", "扣款车牌不能为空");
		}
		// Insertion order here fixes the order of pairs in the encrypted plaintext.
		Map<String, String> requestMap = new LinkedHashMap<String,String>();
		requestMap.put("MERFLAG", "1");
		requestMap.put("MERCHANTID", merchant_id);
		requestMap.put("POSID", pos_id);
		requestMap.put("BRANCHID", branch_id);
		requestMap.put("AUTHNO", carplate); 
		requestMap.put("TXCODE", "WGZF01");
		
		Map<String, String> postParam = null;
		try {
			postParam = getPostMap(requestMap, publicKey);
		} catch (Exception e) {
			ServiceLog.getLog().warn("请求建行无感支付查询车牌是否签约异常! 车牌号:"+carplate+"秘钥错误! 加密异常! "+e.getMessage());
			return new KeyValueEntry<String,Object>("CONFIG_ERROR", "秘钥错误,数据加密异常");
		} 
		String respnoseStr = null;
		try {
			// Posts the form fields with the fixed timeout values 7000 and 10000, and reads the
			// body back as a string. Any exception becomes REQUEST_ERROR.
			respnoseStr = (String)HttpUtil.doRequest("https://ibsbjstar.ccb.com.cn/CCBIS/B2CMainPlat_00_ENPAY", null, postParam, 
					null, null,HttpUtil.createSimpleStringCallback(), 7000, 10000);
		} catch (Exception e) {
			ServiceLog.getLog().warn("请求建行无感支付查询车牌是否签约异常! 车牌号:"+carplate+e.getMessage());
			return new KeyValueEntry<String,Object>("REQUEST_ERROR", "请求建行服务器错误，请检查网络或配置");
		}
		if(respnoseStr==null || respnoseStr.length()==0) {
			ServiceLog.getLog().warn("请求建行无感支付查询车牌是否签约异常! 车牌号:"+carplate+"返回空数据");
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，响应数据为空");
		}
		Map<?,?> responseMap = null;
		try {
			// The reply is parsed into a LinkedHashMap, and a parse failure is reported as
			// RESPONSE_ERROR with the raw body logged.
			responseMap = GsonBuilder.create().fromJson(respnoseStr,LinkedHashMap.class);
		}catch (Exception e) {
			ServiceLog.getLog().warn("请求建行无感支付查询车牌是否签约异常! 车牌号:"+carplate+"返回不是有效json,返回数据: "+respnoseStr);
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，响应数据不是有效的JSON");
		}
		// All three signed fields must be present before the check, since checkSign would
		// otherwise sign empty text for the missing ones.
		if(responseMap.get("AUTHNO")==null
				|| responseMap.get("AUTHSTATUS")==null
				|| responseMap.get("TRACEID")==null) {
			ServiceLog.getLog().warn("请求建行无感支付查询车牌是否签约异常! 车牌号:"+carplate+"缺少签名字段,返回数据: "+respnoseStr);
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，缺少签名字段");
		}else{
			boolean boolean1 = checkSign(responseMap, publicKey, new String[]{
				"AUTHNO","AUTHSTATUS","TRACEID"});
			if(!boolean1) {
				ServiceLog.getLog().warn("请求建行无感支付查询车牌是否签约异常! 车牌号:"+carplate+"签名校验失败,返回数据: "+respnoseStr);
				return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，校验响应数据签名失败");
			}
		}
		// On success the value is the whole reply map, AUTHSTATUS included, for the caller to
		// read.
		return new KeyValueEntry<String,Object>("SUCCESS", (Object)responseMap);
	}
    /**
	 * 扣费请求
	 * @param carplate 车牌
	 * @param money 扣款金额
	 * @param orderId 交易订单号
	 * @param ccbConfig 建行配置参数
	 * @return 返回建行扣费结果和服务信息
	 */
	public static KeyValueEntry<String,Object> deduct(String carplate, BigDecimal money,String orderId,Map<String, String> ccbConfig) {
		
		String branch_id = ccbConfig.get("branch_id");     
		String merchant_id = ccbConfig.get("merchant_id");
		String pos_id = ccbConfig.get("pos_id");
		String publicKey = ccbConfig.get("publicKey");
		
		if(branch_id==null || branch_id.length()==0
				|| merchant_id==null || merchant_id.length()==0
				|| pos_id==null || pos_id.length()==0
				|| publicKey==null || publicKey.length()<30){
			return new KeyValueEntry<String,Object>("CONFIG_ERROR", "建行配置参数错误");
		}
		
		// Rounds to cents half-up before the check, so 3.115 becomes 3.12 and 0.004 becomes 0.00,
		// which is then rejected as not above zero.
		money = money.setScale(2,BigDecimal.ROUND_HALF_UP);
		
		if(money.doubleValue()<=0){
			return new KeyValueEntry<String,Object>("PARAM_ERROR", "扣款金额必须大于0");
		}		
		if(carplate==null || carplate.length()==0){
			return new KeyValueEntry<String,Object>("PARAM_ERROR", "扣款车牌不能为空");
		}
		
		Map<String, String> requestMap = new LinkedHashMap<String,String>();
		requestMap.put("MERFLAG", "1");
		requestMap.put("MERCHANTID", merchant_id);
		requestMap.put("POSID", pos_id);
		requestMap.put("BRANCHID", branch_id);
		// orderId is passed through without any check; getOrderId is one way to build it.
		requestMap.put("ORDERID", orderId);
		requestMap.put("AUTHNO", carplate);
		// At scale 2 the amount text carries two decimals, e.g. 3.1 is sent as 3.10.
		requestMap.put("AMOUNT", money.toString());
		requestMap.put("TXCODE", "WGZF00");
		Map<String, String> postParam = null;
		try {
			postParam = getPostMap(requestMap, publicKey);
		} catch (Exception e) {
			ServiceLog.getLog().warn("请求建行无感支付扣费异常!车牌号:"+carplate+"秘钥错误! 加密异常! "+e.getMessage());
			return new KeyValueEntry<String,Object>("CONFIG_ERROR", "秘钥错误,数据加密异常");
		} 
		String respnoseStr = null;
		try {
			respnoseStr = (String)HttpUtil.doRequest("https://ibsbjstar.ccb.com.cn/CCBIS/B2CMainPlat_00_ENPAY", null, postParam, 
					null, null,HttpUtil.createSimpleStringCallback(), 7000, 10000);
		} catch (Exception e) {
			ServiceLog.getLog().warn("请求建行无感支付扣费异常! "+e.getMessage());
			return new KeyValueEntry<String,Object>("REQUEST_ERROR", "请求建行服务器错误，请检查网络或配置");
		}
		if(respnoseStr==null || respnoseStr.length()==0) {
			ServiceLog.getLog().warn("请求建行无感支付扣费异常! 车牌号:"+carplate+"返回空数据");
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，响应数据为空");
		}
		Map<?,?> responseMap = null;
		try {
			responseMap = GsonBuilder.create().fromJson(respnoseStr,LinkedHashMap.class);
		}catch (Exception e) {
			ServiceLog.getLog().warn("请求建行无感支付扣费异常! 车牌号:"+carplate+"返回不是有效json,返回数据: "+respnoseStr);
			return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，响应数据不是有效的JSON");
		}
		// The signature is checked only when RESULT is Y. Any other reply is returned under
		// SUCCESS without verification, so that key means a parsed reply, and callers must read
		// RESULT themselves.
		if("Y".equals(responseMap.get("RESULT"))){
			if(responseMap.get("RESULT")==null 
					|| responseMap.get("ORDERID")==null 
					|| responseMap.get("AMOUNT")==null 
					|| responseMap.get("TRACEID")==null) {
				ServiceLog.getLog().warn("请求建行无感支付扣费异常! 车牌号:"+carplate+"缺少签名字段,返回数据: "+respnoseStr);
				return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，缺少签名字段");
			}else{
				// The signed fields are RESULT, ORDERID, AMOUNT and TRACEID, in that order.
				boolean boolean1 = checkSign(responseMap, publicKey, new String[]{
						"RESULT","ORDERID", "AMOUNT","TRACEID"});
				if(!boolean1) {
					ServiceLog.getLog().warn("请求建行无感支付扣费异常! 车牌号:"+carplate+" 签名校验失败,返回数据: "+respnoseStr);
					return new KeyValueEntry<String,Object>("RESPONSE_ERROR", "请求建行服务器响应错误，校验响应数据签名失败");
				}
			}
		}
		return new KeyValueEntry<String,Object>("SUCCESS", (Object)responseMap);
	}	
	/**
	 * Verifies a fixed sample reply against a fixed key and prints the outcome. It then prints the
	 * map that getPostMap builds for a sample charge request.
	 */
	public static void main(String []args) throws Exception {
		String respnoseStr = "{\"RESULT\":\"Y\",\"ORDERID\":\"CDEER1847020200630180412\",\"AMOUNT\":\"0.01\",\"YHAMOUNT\":\"0.00\",\"TRACEID\":\"1010114501593511583462269\",\"ERRORCODE\":\"\",\"ERRORMSG\":\"\",\"SIGN\":\"4d6e28185c5d93b30a50abfedc4755eb56b3ca76309eb99acb9f47e76537c42c3bfe2ef3c09c32fd982e19211af188cd19befde6025bb4e88195cb4743b077a7f129ab4050bcb34744e397df6705307c858948c1a5136902e6303a97e018412ded3f04ac3f8d724ec05d658a31f07d8c7e9b296c082fc9df78a9dc96ca399369\"}";
		String [] checkKEys = new String[]{
				"RESULT","ORDERID", "AMOUNT","TRACEID"};
		Map<?,?> responseMap =GsonBuilder.create().fromJson(respnoseStr,LinkedHashMap.class);
		String publicKey = "30819c300d06092a864886f70d010101050003818a003081860281807d67862b90ff2d345e4cfb55418974d166d084b96f11bc5642cad07f073d4db4d060e778d01fb48fc0ae5d612cf7dac7d0ffba93a75a3c6bd63bf04bbf78a64c7f70b74901b1a909217a08b8201568f67f324e6d5568871e8e91164424faa00d314f77b468228a9726a979d8231b0dfb5b6602f51b31eccd4761808d07d48521020111";
		boolean checkSign = checkSign(responseMap, publicKey, checkKEys);
		System.out.println(checkSign);;
		Map<String, String> requestMap = new LinkedHashMap<String,String>();
		requestMap.put("MERFLAG", "1");
		requestMap.put("MERCHANTID", "10010");
		requestMap.put("POSID", "1983");
		requestMap.put("BRANCHID", "1123");
		requestMap.put("ORDERID", "121212121212");
		requestMap.put("AUTHNO", "粤B12345");
		requestMap.put("AMOUNT", "3.11");
		requestMap.put("TXCODE", "WGZF00");
		
		Map<String, String> vmap = getPostMap(requestMap, publicKey);
		System.out.println(vmap);
	}

}
