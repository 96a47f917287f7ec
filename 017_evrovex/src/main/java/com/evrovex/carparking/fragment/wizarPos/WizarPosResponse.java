package com.evrovex.carparking.fragment.wizarPos;

/**
 * Reply from the terminal; the field names match the JSON keys. TransResult true does not mean the
 * payment went through: read RespCode too.
 */
public class WizarPosResponse {
	// <POS TERMINAL RESPONSE>
	
	/**
	 * String SVC_MANDATORY
	 * 见TransType枚举说明
	 */
	public String TransType;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String TransScheme;
	
	/**
	 * String SVC_MANDATORY
	 * 对应“交易请求”的 CallerName 字段
	 */
	public String CallerName;
	
	/**
	 * String SVC_MANDATORY
	 * 对应“交易请求”的 TransIndexCode 字段
	 */
	public String TransIndexCode;
	
	/**
	 * Boolean SVC_MANDATORY
	 * 交易是否成功（也不一定总是成功），reason 写在 RespDesc 字段
	 * true:交易结果正确，如成功、失败或取消。
	 * false:出错，请看 RespDesc 有无错误信息
	 */
	public Boolean TransResult;
	
	/**
	 * String SVC_MANDATORY
	 */
	public String RespCode;
	
	/**
	 * String SVC_MANDATORY
	 */
	public String RespDesc;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String ApprovalCode;	//授权码 
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String CardNum;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String CardUniqueId;
	
	/**
	 * Integer SVC_OPTIONAL
	 * 0=Swipe, 1=Manual Input, 2=Keyboard Input, 3=Key Inject, 4=Fallback Input, 5=Contactless Magnetic, 6=Contactless IC
	 */
	public Integer EntryMode;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String ExpiryDate;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String CardBrand;
	
	/**
	 * String SVC_OPTIONAL
	 * 精度：放分单位，例如 2.02 —>"202", 最粗精度1，即2.01转为201；
	 * 作为交易参与方，如果实际交易金额后面的尾数小于最粗精度，则将前面为零的尾数丢弃，否则就按最粗精度即1即四舍五入。
	 */
	public String TransAmount;
	
	/**
	 * String SVC_OPTIONAL
	 * 精度要求同上
	 */
	public String OtherAmount;
	
	/**
	 * String SVC_OPTIONAL
	 * 精度要求同上
	 */
	public String TipAmount;
	
	/**
	 * String SVC_OPTIONAL
	 * 精度要求同上 
	 */
	public String Balance;	//余额

	/**
	 * String SVC_OPTIONAL
	 * 精度要求同上
	 */
	public String TaxAmount;
	
	/**
	 * String SVC_OPTIONAL
	 * 精度要求同上
	 */
	public String DutyFreeAmount;
	
	/**
	 * Currency code of the amounts in this reply; no format is set here.
	 */
	public String CurrencyCode;

	/**
	 * String SVC_OPTIONAL
	 */
	public String DccOriCurrencyCode;
	/**
	 * DCC values are kept as the terminal sent them, as strings.
	 */
	public String DccOriAmount;
	public String DccFee;
	public String DccExchangeRate;
	public String DccMarkUp;
	public String DccFooterText;
	
	/**
	 * String SVC_OPTIONAL
	 * Format:YearMonthDay,	“20180813”
	 */
	public String TransDate;	//当地交易日期
	
	/**
	 * String SVC_OPTIONAL
	 * Format:HourMinuteSecond, “093424”
	 */
	public String TransTime;	//当地交易时间
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String CountryCode;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String MID;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String TID;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String MerchantName;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String MerchantAddress;
	
	/**
	 * String SVC_OPTIONAL
	 * 6位数字
	 */
	public String TraceNum;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String TransID;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String InvoiceNum;
	
	/**
	 * Reference number from the terminal, shown as RRN in toString.
	 */
	public String RRN;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String AuthCode;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String OriTransIndexCode;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String OriInvoiceNum;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String OriTransId;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String OriRrn;
		
    /**
     * HEX 字符串  like "A000000333010102"
	 * String SVC_OPTIONAL
	 */
	public String EmvAid;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String EmvAppName;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String EmvCryptogram;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String EmvTVR;
	
	/**
	 * String SVC_OPTIONAL
	 */
	public String AdditionalInfo;	//附加信息
	
	/**
	 * Boolean SVC_OPTIONAL
	 */
	public Boolean cancelled;

	/**
	 * Prints CardNum and the EMV fields as they are, so log lines built from it hold card data;
	 * the cancelled field is left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WizarPosResponse [TransType=");
		builder.append(TransType);
		builder.append(", TransScheme=");
		builder.append(TransScheme);
		builder.append(", CallerName=");
		builder.append(CallerName);
		builder.append(", TransIndexCode=");
		builder.append(TransIndexCode);
		builder.append(", TransResult=");
		builder.append(TransResult);
		builder.append(", RespCode=");
		builder.append(RespCode);
		builder.append(", RespDesc=");
		builder.append(RespDesc);
		builder.append(", ApprovalCode=");
		builder.append(ApprovalCode);
		builder.append(", CardNum=");
		builder.append(CardNum);
		builder.append(", CardUniqueId=");
		builder.append(CardUniqueId);
		builder.append(", EntryMode=");
		builder.append(EntryMode);
		builder.append(", ExpiryDate=");
		builder.append(ExpiryDate);
		builder.append(", CardBrand=");
		builder.append(CardBrand);
		builder.append(", TransAmount=");
		builder.append(TransAmount);
		builder.append(", OtherAmount=");
		builder.append(OtherAmount);
		builder.append(", TipAmount=");
		builder.append(TipAmount);
		builder.append(", Balance=");
		builder.append(Balance);
		builder.append(", TaxAmount=");
		builder.append(TaxAmount);
		builder.append(", DutyFreeAmount=");
		builder.append(DutyFreeAmount);
		builder.append(", CurrencyCode=");
		builder.append(CurrencyCode);
		builder.append(", DccOriCurrencyCode=");
		builder.append(DccOriCurrencyCode);
		builder.append(", DccOriAmount=");
		builder.append(DccOriAmount);
		builder.append(", DccFee=");
		builder.append(DccFee);
		builder.append(", DccExchangeRate=");
		builder.append(DccExchangeRate);
		builder.append(", DccMarkUp=");
		builder.append(DccMarkUp);
		builder.append(", DccFooterText=");
		builder.append(DccFooterText);
		builder.append(", TransDate=");
		builder.append(TransDate);
		builder.append(", TransTime=");
		builder.append(TransTime);
		builder.append(", CountryCode=");
		builder.append(CountryCode);
		builder.append(", MID=");
		builder.append(MID);
		builder.append(", TID=");
		builder.append(TID);
		builder.append(", MerchantName=");
		builder.append(MerchantName);
		builder.append(", MerchantAddress=");
		builder.append(MerchantAddress);
		builder.append(", TraceNum=");
		builder.append(TraceNum);
		builder.append(", TransID=");
		builder.append(TransID);
		builder.append(", InvoiceNum=");
		builder.append(InvoiceNum);
		builder.append(", RRN=");
		builder.append(RRN);
		builder.append(", AuthCode=");
		builder.append(AuthCode);
		builder.append(", OriTransIndexCode=");
		builder.append(OriTransIndexCode);
		builder.append(", OriInvoiceNum=");
		builder.append(OriInvoiceNum);
		builder.append(", OriTransId=");
		builder.append(OriTransId);
		builder.append(", OriRrn=");
		builder.append(OriRrn);
		builder.append(", EmvAid=");
		builder.append(EmvAid);
		builder.append(", EmvAppName=");
		builder.append(EmvAppName);
		builder.append(", EmvCryptogram=");
		builder.append(EmvCryptogram);
		builder.append(", EmvTVR=");
		builder.append(EmvTVR);
		builder.append(", AdditionalInfo=");
		builder.append(AdditionalInfo);
		builder.append("]");
		return builder.toString();
	}
	
}
