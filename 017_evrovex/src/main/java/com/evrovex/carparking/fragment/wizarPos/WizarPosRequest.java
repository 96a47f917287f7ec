/*
 * Carries one transaction request for the POS terminal in public fields, with no constructor,
 * setters or checks. Every field starts null, and a caller sets only what the transaction needs.
 * The string constants list the values TransType and TransScheme are meant to hold, but nothing
 * here enforces them. Amounts, dates and times stay strings in the formats their field comments
 * give, so any numeric or date conversion happens in the caller. The flags use Boolean rather than
 * boolean, so an unset flag stays null instead of false.
 */
package com.evrovex.carparking.fragment.wizarPos;

/**
 * POS Terminal Request
 *
 */
public class WizarPosRequest {

    //Transaction Type
    public final static String Purchase = "Purchase",
                        PreAuth = "PreAuth",
                        IncrementalAuth = "IncrementalAuth",
                        AuthVoid = "AuthVoid",
                        AuthCompletion = "AuthCompletion",
                        BalanceInquiry = "BalanceInquiry",
                        Reversal = "Reversal",
                        Refund = "Refund",
                        Settle = "Settle",
                        TipAdjust = "TipAdjust",
                        ReadCard = "ReadCard",
                        QueryTransaction = "QueryTransaction",
                        PrintLast = "PrintLast",
                        PrintTotal = "PrintTotal",
                        PrintDetail = "PrintDetail",
                        PrintParameter = "PrintParameter",
                        GetPosInfo = "GetPosInfo",
                        VerifyCardPan = "VerifyCardPan";

    //TransScheme
    public final static String Scheme_Credit = "Credit",
                        Scheme_Debit = "Debit",
                        Scheme_EBT = "EBT",	//美国EBT
                        Scheme_ECS = "ECS", //防盗刷
                        Scheme_QR = "QR";

    /**
     * String Manadatory
     * 见TransType枚举说明
     */
    public String TransType;

    /**
     * String Optional
     * 见TransScheme常量
     */
    public String TransScheme;

    /**
     * String Manadatory
     */
    public String CallerName;

    /**
     * String Manadatory
     */
    public String TransIndexCode;

    /**
     * String Optional
     */
    public String BusinessNum;

    /**
     * String Optional
     */
    public String TerminalNum;

    /**
     * String Optional
     * 精度：放分单位，例如 2.02 —>"202", 最粗精度1，即2.01转为201；
     * 作为交易参与方，如果实际交易金额后面的尾数小于最粗精度，则将前面为零的尾数丢弃，否则就按最粗精度即1即四舍五入。
     */
    public String TransAmount;

    /**
     * String Optional
     * 精度要求同上
     */
    public String OtherAmount;

    /**
     * String Optional
     * 精度要求同上
     */
    public String TipAmount;

    /**
     * String Optional
     * 精度要求同上
     */
    public String TaxAmount;

    /**
     * String Optional
     * 精度要求同上
     */
    public String DutyFreeAmount;


    /**
     * Unlike the fields around it, CurrencyCode carries no mandatory or optional note. It is null
     * until set, and this class never relates it to the amount fields.
     */
    public String CurrencyCode;

    /**
     * String Optional
     * Format:YearMonthDay,	“20180813”
     * 本地交易时间
     */
    public String ReqTransDate;


    /**
     * String Optional
     * format:HourMinuteSecond, “093424”
     * 本地交易时间
     */
    public String ReqTransTime;

    /**
     * String Optional
     */
    public String OriTransIndexCode;

    /**
     * String Optional
     */
    public String OriTraceNum;


    /**
     * OriInvoiceNum, like its Ori* neighbours, is a plain string with no format check and stays
     * null unless a caller sets it.
     */
    public String OriInvoiceNum;

    /**
     * String Optional
     */
    public String OriTransId;

    /**
     * String Optional
     */
    public String OriRrn;

    /**
     * String Optional
     */
    public String OriTransDate;
    /**
     * String Optional
     */
    public String OriTransTime;

    /**
     * Boolean Optional
     */
    public Boolean EnableReceipt;
    /**
     * String Optional
     * <收据附加信息>
     * 可作为空收据打印功能：此字段不为空，且“TransType”为“QueryTransaction”或“GetPosInfo”或空时，仅打印此字段内容与所调用的Aar版本。
     */
    public String AppendingReceiptInfo;

    /**
     *Boolean Optional
     */
    public Boolean SkipConfirmProcedure;

    /**
     * Boolean Optional
     * Alipay的CancelButton
     */
    public Boolean EnableCancelInPayment;

    /**
     * String Optional
     */
    public String AdditionalInfo;

    /**
     * SkipUI, like the other Boolean flags, can be null, true or false, and toString prints null
     * for an unset flag.
     */
    public Boolean SkipUI;

    /**
     * OriAuthCode is declared after the flags rather than with the other Ori* fields, and toString
     * lists it last to match.
     */
    public String OriAuthCode;

    /**
     * Builds the text in field declaration order, so null fields show as the word null; the static
     * constants are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WizarPosRequest [TransType=");
        builder.append(TransType);
        builder.append(", TransScheme=");
        builder.append(TransScheme);
        builder.append(", CallerName=");
        builder.append(CallerName);
        builder.append(", TransIndexCode=");
        builder.append(TransIndexCode);
        builder.append(", BusinessNum=");
        builder.append(BusinessNum);
        builder.append(", TerminalNum=");
        builder.append(TerminalNum);
        builder.append(", TransAmount=");
        builder.append(TransAmount);
        builder.append(", OtherAmount=");
        builder.append(OtherAmount);
        builder.append(", TipAmount=");
        builder.append(TipAmount);
        builder.append(", TaxAmount=");
        builder.append(TaxAmount);
        builder.append(", DutyFreeAmount=");
        builder.append(DutyFreeAmount);
        builder.append(", CurrencyCode=");
        builder.append(CurrencyCode);
        builder.append(", ReqTransDate=");
        builder.append(ReqTransDate);
        builder.append(", ReqTransTime=");
        builder.append(ReqTransTime);
        builder.append(", OriTransIndexCode=");
        builder.append(OriTransIndexCode);
        builder.append(", OriTraceNum=");
        builder.append(OriTraceNum);
        builder.append(", OriInvoiceNum=");
        builder.append(OriInvoiceNum);
        builder.append(", OriTransId=");
        builder.append(OriTransId);
        builder.append(", OriRrn=");
        builder.append(OriRrn);
        builder.append(", OriTransDate=");
        builder.append(OriTransDate);
        builder.append(", OriTransTime=");
        builder.append(OriTransTime);
        builder.append(", EnableReceipt=");
        builder.append(EnableReceipt);
        builder.append(", AppendingReceiptInfo=");
        builder.append(AppendingReceiptInfo);
        builder.append(", SkipConfirmProcedure=");
        builder.append(SkipConfirmProcedure);
        builder.append(", EnableCancelInPayment=");
        builder.append(EnableCancelInPayment);
        builder.append(", AdditionalInfo=");
        builder.append(AdditionalInfo);
        builder.append(", SkipUI=");
        builder.append(SkipUI);
        builder.append(", OriAuthCode=");
        builder.append(OriAuthCode);
        builder.append("]");
        return builder.toString();
    }




}
