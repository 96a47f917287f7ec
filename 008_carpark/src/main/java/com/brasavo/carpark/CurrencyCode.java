/*
 * Holds a fixed table of world currencies as CurrencyCode objects and lets callers look them up by
 * three-letter code or by numeric code. The static block runs when the class loads, builds each
 * entry with the five-argument constructor and puts it into currencyCodeMap keyed by its own code.
 * getCurrencyCodeByCode reads that map directly, getCurrencyCodeByNum scans its values, and
 * getCurrencyCodeMap hands out a read-only view of the same map. Lookups return the shared entry
 * objects themselves, so the public setters can change an entry that every later caller then sees.
 */
package com.brasavo.carpark;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 超级简单的货币伪枚举，并且现在不是线程安全的
 */
public class CurrencyCode implements Serializable{

    /**
     * Kept fixed so the serialized form stays compatible across edits to the class; changing it
     * makes objects serialized earlier fail to deserialize with an InvalidClassException. No
     * readResolve is defined, so a deserialized instance is a new object rather than the map entry
     * with the same code, and comparing it with == against a table entry gives false.
     */
    private static final long serialVersionUID = 4484453016590927697L;

    /**
     * 货币码(3个字母) 例 CNY AUD USD
     */
    private String code;

    /**
     * ISO 4217货币号码 例 156 036
     */
    private String num;

    /**
     * 小数位数 0到3（0=无小数位）例 0 2
     */
    private int digits;

    /**
     * 货币名称 例 Renminbi
     */
    private String currency;

    /**
     * 活跃国家名称 例 China
     */
    private String location;

    /**
     * 私有化的全球货币代码集合的静态常量
     */
    private static final Map<String, CurrencyCode> currencyCodeMap = new HashMap<String, CurrencyCode>();



    /**
     * Leaves code, num, currency and location null and digits 0. An instance made this way is
     * never put into currencyCodeMap, so neither lookup method can find it, whatever setters are
     * called on it later.
     */
    public CurrencyCode(){

    }

    /**
     * Stores the five values as given, with no checks on format or range. In the static block the
     * code passed here also becomes the map key, so it decides how getCurrencyCodeByCode finds the
     * object.
     */
    public CurrencyCode(String code,String num,int digits,String currency,String location){
        this.code = code;
        this.num = num;
        this.digits = digits;
        this.currency = currency;
        this.location = location;
    }

    public String getCode() {
        return code;
    }

    /**
     * Changing code on an entry taken from the table does not re-key currencyCodeMap. For example,
     * setting the CNY entry's code to RMB still lets getCurrencyCodeByCode("CNY") return it, while
     * getCurrencyCodeByCode("RMB") returns null.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getNum() {
        return num;
    }

    /**
     * getCurrencyCodeByNum compares against this field on every call. Setting num on a table entry
     * therefore changes at once which numeric string finds that entry, and the old number stops
     * matching.
     */
    public void setNum(String num) {
        this.num = num;
    }

    public int getDigits() {
        return digits;
    }

    /**
     * Nothing limits the value here. The entries in the static block use only 0, 2 and 3, for
     * example JPY 0, CNY 2 and BHD 3.
     */
    public void setDigits(int digits) {
        this.digits = digits;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Like the other setters, this changes the shared table entry when called on an object
     * returned by a lookup, and every later lookup of that code sees the new name.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * 私有的不可变的货币码集合
     */
    private static Map<String, CurrencyCode> unmdifyMap = null;

    /**
     * 获取不可变的货币码集合
     * @return 全球货币代码集合
     */
    public static Map<String,CurrencyCode> getCurrencyCodeMap(){
        // The view is created on the first call and stored, and once unmdifyMap is set, later
        // calls return that same object. Collections.unmodifiableMap wraps the map rather than
        // copying it, so the view always shows whatever currencyCodeMap currently holds.
        if(unmdifyMap == null){
            // Any put, remove or clear through the returned map throws
            // UnsupportedOperationException. The CurrencyCode values inside are still the live
            // entries, though, and their setters still work.
            unmdifyMap = Collections.unmodifiableMap(currencyCodeMap);
        }
        // The returned map is read-only as a map, but the objects it contains are not read-only.
        return unmdifyMap;
    }

    /**
     * 根据货币码换取货币码对象
     * @param code 字母码
     * @return 货币码对象
     */
    public static CurrencyCode getCurrencyCodeByCode(String code){
        // Null and empty input return null before the map is touched. An unknown code also returns
        // null, so callers cannot tell the two cases apart from the result.
        if(null == code || code.length() == 0){
            return null;
        }
        // Keys are the upper-case codes from the static block, and the match is exact and
        // case-sensitive. "USD" returns the United States dollar entry, while "usd" or " USD" with
        // a leading space return null.
        return currencyCodeMap.get(code);
    }

    /**
     * 根据数字码换取货币码对象
     * @param num 数字代码
     * @return 货币码对象
     */
    public static CurrencyCode getCurrencyCodeByNum(String num){
        // Null or empty num returns null at once, the same result an unknown number gives after
        // the full scan.
        if(null == num || num.length() == 0){
            return null;
        }
        // There is no index by number, so each call walks the values in HashMap iteration order
        // until one matches. If two entries ever held the same num, which one came back would
        // depend on that order, not on the order of the static block.
        for(CurrencyCode code : currencyCodeMap.values()){
            // This is string equality, not numeric equality. "036" finds AUD, but "36" does not,
            // because the table keeps the leading zeros of every three-digit number.
            if(code.num.equals(num)){
                return code;
            }
        }
        // Reached when no entry's num equals the argument, for example "999", which no entry in
        // the static block uses.
        return null;
    }

    static{
        //加载currencyCodeMap

        CurrencyCode AED = new CurrencyCode(
            "AED","784",2,"United Arab Emirates dirham","United Arab Emirates"
        );
        // Each entry is keyed by its own code field, and a second put with a key already present
        // would replace the first, so the code strings in this block are what
        // getCurrencyCodeByCode relies on. currencyCodeMap is declared above this block, and
        // static initializers run in textual order, so the map already exists when these puts run.
        currencyCodeMap.put(AED.code, AED);

        CurrencyCode AFN = new CurrencyCode(
            "AFN","971",2,"Afghan afghani","Afghanistan"
        );
        currencyCodeMap.put(AFN.code, AFN);

        CurrencyCode ALL = new CurrencyCode(
            "ALL","008",2,"Albanian lek","Albania"
        );
        currencyCodeMap.put(ALL.code, ALL);
        
        CurrencyCode AMD = new CurrencyCode(
            "AMD","051",2,"Armenian dram","Armenia"
        );
        currencyCodeMap.put(AMD.code, AMD);

        CurrencyCode AOA = new CurrencyCode(
            "AOA","973",2,"Angolan kwanza","Angola"
        );
        currencyCodeMap.put(AOA.code, AOA);

        CurrencyCode ARS = new CurrencyCode(
            "ARS","032",2,"Argentine peso","Argentina"
        );
        currencyCodeMap.put(ARS.code, ARS);

        // Australia dollar
        CurrencyCode AUD = new CurrencyCode(
            "AUD","036",2,"Australian dollar",
            "Australia, Christmas lsland (CX), Cocos (Keeling) lslands (Cc), Heard lsland and McDonaldIslands (HM), Kiribati (Kl), Nauru (NR), Norfolk lsland (NF), Tuvalu (TV)"
        );
        // The location field is free text and can list several territories with their two-letter
        // codes in brackets. No method parses or searches it.
        currencyCodeMap.put(AUD.code, AUD);

        CurrencyCode AWG = new CurrencyCode(
            "AWG","533",2,"Aruban florin","Aruba"
        );
        currencyCodeMap.put(AWG.code, AWG);

        CurrencyCode AZN = new CurrencyCode(
            "AZN","944",2,"Azerbaijani manat","Azerbaijan"
        );
        currencyCodeMap.put(AZN.code, AZN);

        CurrencyCode BAM = new CurrencyCode(
            "BAM","977",2,"Bosnia and Herzegovina convertible mark","Bosnia and Herzegovina"
        );
        currencyCodeMap.put(BAM.code, BAM);

        CurrencyCode BBD = new CurrencyCode(
            "BBD","052",2,"Barbados dollar","Barbados"
        );
        currencyCodeMap.put(BBD.code, BBD);

        CurrencyCode BDT = new CurrencyCode(
            "BDT","050",2,"Bangladeshi taka","Bangladesh"
        );
        currencyCodeMap.put(BDT.code, BDT);

        CurrencyCode BGN = new CurrencyCode(
            "BGN","975",2,"Bulgarian lev","Bulgaria"
        );
        currencyCodeMap.put(BGN.code, BGN);

        CurrencyCode BHD = new CurrencyCode(
            "BHD","048",3,"Bahraini dinar","Bahrain"
        );
        // digits 3 marks a currency with three decimal places, the top of the field's stated range
        // of 0 to 3.
        currencyCodeMap.put(BHD.code, BHD);

        CurrencyCode BIF = new CurrencyCode(
            "BIF","108",0,"Burundian franc","Burundi"
        );
        // digits 0 marks a currency with no decimal places, the bottom of that range.
        currencyCodeMap.put(BIF.code, BIF);

        CurrencyCode BMD = new CurrencyCode(
            "BMD","060",2,"Bermudian dollar","Bermuda (pegged to UsD 1:1)"
        );
        currencyCodeMap.put(BMD.code, BMD);

        CurrencyCode BND = new CurrencyCode(
            "BND","096",2,"Brunei dollar","Brunei"
        );
        currencyCodeMap.put(BND.code, BND);

        CurrencyCode BOB = new CurrencyCode(
            "BOB","068",2,"Boliviano","Bolivia"
        );
        currencyCodeMap.put(BOB.code, BOB);

        CurrencyCode BRL = new CurrencyCode(
            "BRL","986",2,"Brazilian real","Brazil"
        );
        currencyCodeMap.put(BRL.code, BRL);

        CurrencyCode BSD = new CurrencyCode(
            "BSD","044",2,"Bahamian dollar","Bahamas (pegged to UsD 1:1)"
        );
        currencyCodeMap.put(BSD.code, BSD);

        CurrencyCode BTN = new CurrencyCode(
            "BTN","064",2,"Bhutanese ngultrum","Bhutan"
        );
        currencyCodeMap.put(BTN.code, BTN);

        CurrencyCode BWP = new CurrencyCode(
            "BWP","072",2,"Botswana pula","Botswana"
        );
        currencyCodeMap.put(BWP.code, BWP);

        CurrencyCode BYN = new CurrencyCode(
            "BYN","933",2,"Belarusian ruble","Belarus"
        );
        currencyCodeMap.put(BYN.code, BYN);

        CurrencyCode BZD = new CurrencyCode(
            "BZD","084",2,"Belize dollar","Belize"
        );
        currencyCodeMap.put(BZD.code, BZD);

        // 加拿大dollar
        CurrencyCode CAD = new CurrencyCode(
            "CAD","124",2,"Canadian dollar","Canada"
        );
        currencyCodeMap.put(CAD.code, CAD);

        CurrencyCode CDF = new CurrencyCode(
            "CDF","976",2,"Congolese franc","Democratic Republic ofthe Congo"
        );
        currencyCodeMap.put(CDF.code, CDF);

        CurrencyCode CHE = new CurrencyCode(
            "CHE","947",2,"WlR euro (complementary currency)","Switzerland"
        );
        // CHE and CHW give Switzerland as location, as CHF does. Location is not unique, and
        // nothing looks entries up by it, so the three sit side by side under different codes and
        // numbers.
        currencyCodeMap.put(CHE.code, CHE);

        CurrencyCode CHF = new CurrencyCode(
            "CHF","756",2,"Swiss franc","Switzerland, Liechtenstein (Ll)"
        );
        currencyCodeMap.put(CHF.code, CHF);

        CurrencyCode CHW = new CurrencyCode(
            "CHW","948",2,"WlR franc (complementary currency)","Switzerland"
        );
        currencyCodeMap.put(CHW.code, CHW);

        CurrencyCode CLP = new CurrencyCode(
            "CLP","152",0,"Chilean peso","Chile"
        );
        currencyCodeMap.put(CLP.code, CLP);

        // 中国 人民币
        CurrencyCode CNY = new CurrencyCode(
            "CNY","156",2,"Renminbi","China"
        );
        // This is the entry the field comments use as their example: code CNY, number 156, two
        // decimal places, location China.
        currencyCodeMap.put(CNY.code, CNY);

        CurrencyCode COP = new CurrencyCode(
            "COP","170",2,"Colombian peso","Colombia"
        );
        currencyCodeMap.put(COP.code, COP);

        CurrencyCode CRC = new CurrencyCode(
            "CRC","188",2,"Costa Rican colon","Costa Rica"
        );
        currencyCodeMap.put(CRC.code, CRC);

        CurrencyCode CUP = new CurrencyCode(
            "CUP","192",2,"Cuban peso","Cuba"
        );
        currencyCodeMap.put(CUP.code, CUP);

        CurrencyCode CVE = new CurrencyCode(
            "CVE","132",2,"Cape Verdean escudo","Cape Verde"
        );
        currencyCodeMap.put(CVE.code, CVE);

        CurrencyCode CZK = new CurrencyCode(
            "CZK","203",2,"Czech koruna","Czech Republic"
        );
        currencyCodeMap.put(CZK.code, CZK);

        CurrencyCode DJF = new CurrencyCode(
            "DJF","262",0,"Djiboutian franc","Djibouti"
        );
        currencyCodeMap.put(DJF.code, DJF);

        CurrencyCode DKK = new CurrencyCode(
            "DKK","208",2,"Danish krone","Denmark, Faroe lslands (Fo), Greenland (GL)"
        );
        currencyCodeMap.put(DKK.code, DKK);

        CurrencyCode DOP = new CurrencyCode(
            "DOP","214",2,"Dominican peso","Dominican Republic"
        );
        currencyCodeMap.put(DOP.code, DOP);

        CurrencyCode DZD = new CurrencyCode(
            "DZD","012",2,"Algerian dinar","Algeria"
        );
        currencyCodeMap.put(DZD.code, DZD);

        CurrencyCode EGP = new CurrencyCode(
            "EGP","818",2,"Egyptian pound","Egypt"
        );
        currencyCodeMap.put(EGP.code, EGP);

        CurrencyCode ERN = new CurrencyCode(
            "ERN","232",2,"Eritrean nakfa","Eritrea"
        );
        currencyCodeMap.put(ERN.code, ERN);

        CurrencyCode ETB = new CurrencyCode(
            "ETB","230",2,"Ethiopian birr","Ethiopia"
        );
        currencyCodeMap.put(ETB.code, ETB);

        // euro
        CurrencyCode EUR = new CurrencyCode(
            "EUR","978",2,"Euro",
            "Eurozone, Andorra (AD), Kosovo (XK), Monaco (MC), Montenegro (ME), San Marino (SM), Vatican City (VA)"
        );
        currencyCodeMap.put(EUR.code, EUR);

        CurrencyCode FJD = new CurrencyCode(
            "FJD","242",2,"Fiji dollar","Fiji"
        );
        currencyCodeMap.put(FJD.code, FJD);

        CurrencyCode FKP = new CurrencyCode(
            "FKP","238",2,"Falkland lslands pound","Falkland lslands (pegged to GBP 1:1)"
        );
        currencyCodeMap.put(FKP.code, FKP);

        // GBP pound sterling
        CurrencyCode GBP = new CurrencyCode(
            "GBP","826",2,"Pound sterling",
            "United kingdom, lsle of Man (lM, see Manx pound), Jersey (JE, see Jersey pound), Guernsey (GG, see Guernsey pound), Tristan da Cunha (SH-TA)"
        );
        currencyCodeMap.put(GBP.code, GBP);

        CurrencyCode GEL = new CurrencyCode(
            "GEL","981",2,"Georgian lari","Georgia"
        );
        currencyCodeMap.put(GEL.code, GEL);

        CurrencyCode GHS = new CurrencyCode(
            "GHS","936",2,"Ghanaian cedi","Ghana"
        );
        currencyCodeMap.put(GHS.code, GHS);

        CurrencyCode GIP = new CurrencyCode(
            "GIP","292",2,"Gibraltar pound","Gibraltar (pegged to GBP 1:1)"
        );
        currencyCodeMap.put(GIP.code, GIP);

        CurrencyCode GMD = new CurrencyCode(
            "GMD","270",2,"Gambian dalasi","Gambia"
        );
        currencyCodeMap.put(GMD.code, GMD);

        CurrencyCode GNF = new CurrencyCode(
            "GNF","324",0,"Guinean franc","Guinea"
        );
        currencyCodeMap.put(GNF.code, GNF);

        CurrencyCode GTQ = new CurrencyCode(
            "GTQ","320",2,"Guatemalan quetzal","Guatemala"
        );
        currencyCodeMap.put(GTQ.code, GTQ);

        CurrencyCode GYD = new CurrencyCode(
            "GYD","328",2,"Guyanese dollar","Guyana"
        );
        currencyCodeMap.put(GYD.code, GYD);

        // 香港
        CurrencyCode HKD = new CurrencyCode(
            "HKD","344",2,"Hong Kong dollar","Hong Kong"
        );
        currencyCodeMap.put(HKD.code, HKD);

        CurrencyCode HNL = new CurrencyCode(
            "HNL","340",2,"Honduran lempira","Honduras"
        );
        currencyCodeMap.put(HNL.code, HNL);

        CurrencyCode HTG = new CurrencyCode(
            "HTG","332",2,"Haitian gourde","Haiti"
        );
        currencyCodeMap.put(HTG.code, HTG);

        CurrencyCode HUF = new CurrencyCode(
            "HUF","348",2,"Hungarian forint","Hungary"
        );
        currencyCodeMap.put(HUF.code, HUF);

        CurrencyCode IDR = new CurrencyCode(
            "IDR","360",2,"Indonesian rupiah","Indonesia"
        );
        currencyCodeMap.put(IDR.code, IDR);

        CurrencyCode ILS = new CurrencyCode(
            "ILS","376",2,"Israeli new shekel","lsrael"
        );
        currencyCodeMap.put(ILS.code, ILS);

        CurrencyCode INR = new CurrencyCode(
            "INR","356",2,"Indian rupee","India, Bhutan (BT)"
        );
        // INR lists Bhutan in its location while BTN also names Bhutan. Because location is only
        // text, this overlap has no effect on either lookup.
        currencyCodeMap.put(INR.code, INR);

        CurrencyCode IQD = new CurrencyCode(
            "IQD","368",3,"lragi dinar","lraq"
        );
        currencyCodeMap.put(IQD.code, IQD);

        CurrencyCode IRR = new CurrencyCode(
            "IRR","364",2,"lranian rial","lran"
        );
        currencyCodeMap.put(IRR.code, IRR);

        CurrencyCode ISK = new CurrencyCode(
            "ISK","352",0,"Icelandic Krona","lceland"
        );
        currencyCodeMap.put(ISK.code, ISK);

        CurrencyCode JMD = new CurrencyCode(
            "JMD","388",2,"Jamaican dollar","Jamaica"
        );
        currencyCodeMap.put(JMD.code, JMD);

        CurrencyCode JOD = new CurrencyCode(
            "JOD","400",3,"Jordanian dinar","Jordan"
        );
        currencyCodeMap.put(JOD.code, JOD);

        //JPY 日本Japanese yen
        CurrencyCode JPY = new CurrencyCode(
            "JPY","392",0,"Japanese yen","Japan"
        );
        // JPY has digits 0, so an amount in this currency carries no fractional part.
        currencyCodeMap.put(JPY.code, JPY);

        CurrencyCode KES = new CurrencyCode(
            "KES","404",2,"Kenyan shilling","Kenya"
        );
        currencyCodeMap.put(KES.code, KES);

        CurrencyCode KGS = new CurrencyCode(
            "KGS","417",2,"Kyrgyzstani som","Kyrgyzstan"
        );
        currencyCodeMap.put(KGS.code, KGS);

        CurrencyCode KHR = new CurrencyCode(
            "KHR","116",2,"Cambodian riel","Cambodia"
        );
        currencyCodeMap.put(KHR.code, KHR);

        CurrencyCode KMF = new CurrencyCode(
            "KMF","174",0,"Comoro franc","Comoros"
        );
        currencyCodeMap.put(KMF.code, KMF);

        CurrencyCode KPW = new CurrencyCode(
            "KPW","408",2,"North Korean won","North Korea"
        );
        currencyCodeMap.put(KPW.code, KPW);

        CurrencyCode KRW = new CurrencyCode(
            "KRW","410",0,"South Korean won","South Korea"
        );
        currencyCodeMap.put(KRW.code, KRW);

        CurrencyCode KWD = new CurrencyCode(
            "KWD","414",3,"Kuwaiti dinar","Kuwait"
        );
        // The entries with digits 3 are BHD, IQD, JOD, KWD, LYD, OMR and TND. Every other entry
        // uses 0 or 2.
        currencyCodeMap.put(KWD.code, KWD);

        CurrencyCode KYD = new CurrencyCode(
            "KYD","136",2,"Cayman lslands dollar","Cayman lslands"
        );
        currencyCodeMap.put(KYD.code, KYD);

        CurrencyCode KZT = new CurrencyCode(
            "KZT","398",2,"Kazakhstani tenge","Kazakhstan"
        );
        currencyCodeMap.put(KZT.code, KZT);

        CurrencyCode LAK = new CurrencyCode(
            "LAK","418",2,"Lao kip","Laos"
        );
        currencyCodeMap.put(LAK.code, LAK);

        CurrencyCode LBP = new CurrencyCode(
            "LBP","422",2,"Lebanese pound","Lebanon"
        );
        currencyCodeMap.put(LBP.code, LBP);

        CurrencyCode LKR = new CurrencyCode(
            "LKR","144",2,"Sri Lankan rupee","Sri Lanka"
        );
        currencyCodeMap.put(LKR.code, LKR);

        CurrencyCode LRD = new CurrencyCode(
            "LRD","430",2,"Liberian dollar","Liberia"
        );
        currencyCodeMap.put(LRD.code, LRD);

        CurrencyCode LSL = new CurrencyCode(
            "LSL","426",2,"Lesotho loti","Lesotho"
        );
        currencyCodeMap.put(LSL.code, LSL);

        CurrencyCode LYD = new CurrencyCode(
            "LYD","434",3,"Libyan dinar","Libya"
        );
        currencyCodeMap.put(LYD.code, LYD);

        CurrencyCode MAD = new CurrencyCode(
            "MAD","504",2,"Moroccan dirham","Morocco, Western Sahara (EH)"
        );
        currencyCodeMap.put(MAD.code, MAD);

        CurrencyCode MDL = new CurrencyCode(
            "MDL","498",2,"Moldovan leu","Moldova"
        );
        currencyCodeMap.put(MDL.code, MDL);

        CurrencyCode MGA = new CurrencyCode(
            "MGA","969",2,"Malagasy ariary","Madagascar"
        );
        currencyCodeMap.put(MGA.code, MGA);

        CurrencyCode MKD = new CurrencyCode(
            "MKD","807",2,"Macedonian denar","North Macedonia"
        );
        currencyCodeMap.put(MKD.code, MKD);

        CurrencyCode MMK = new CurrencyCode(
            "MMK","104",2,"Myanmar kyat","Myanmar"
        );
        currencyCodeMap.put(MMK.code, MMK);

        CurrencyCode MNT = new CurrencyCode(
            "MNT","496",2,"Mongolian togrog","Mongolia"
        );
        currencyCodeMap.put(MNT.code, MNT);

        CurrencyCode MOP = new CurrencyCode(
            "MOP","446",2,"Macanese pataca","Macau"
        );
        currencyCodeMap.put(MOP.code, MOP);

        CurrencyCode MRU = new CurrencyCode(
            "MRU","929",2,"Mauritanian ouguiya","Mauritania"
        );
        currencyCodeMap.put(MRU.code, MRU);

        CurrencyCode MUR = new CurrencyCode(
            "MUR","480",2,"Mauritian rupee","Mauritius"
        );
        currencyCodeMap.put(MUR.code, MUR);

        CurrencyCode MVR = new CurrencyCode(
            "MVR","462",2,"Maldivian rufiyaa","Maldives"
        );
        currencyCodeMap.put(MVR.code, MVR);

        CurrencyCode MWK = new CurrencyCode(
            "MWK","454",2,"Malawian kwacha","Malawi"
        );
        currencyCodeMap.put(MWK.code, MWK);

        CurrencyCode MXN = new CurrencyCode(
            "MXN","484",2,"Mexican peso","Mexico"
        );
        currencyCodeMap.put(MXN.code, MXN);

        CurrencyCode MYR = new CurrencyCode(
            "MYR","458",2,"Malaysian ringgit","Malaysia"
        );
        currencyCodeMap.put(MYR.code, MYR);

        CurrencyCode MZN = new CurrencyCode(
            "MZN","943",2,"Mozambican metical","Mozambique"
        );
        currencyCodeMap.put(MZN.code, MZN);

        CurrencyCode NAD = new CurrencyCode(
            "NAD","516",2,"Namibian dollar","Namibia (pegged to ZAR 1:1)"
        );
        // Notes such as pegged to ZAR 1:1 live only in the location text. No exchange rate is
        // stored or computed from them.
        currencyCodeMap.put(NAD.code, NAD);

        CurrencyCode NGN = new CurrencyCode(
            "NGN","566",2,"Nigerian naira","Nigeria"
        );
        currencyCodeMap.put(NGN.code, NGN);

        CurrencyCode NIO = new CurrencyCode(
            "NIO","558",2,"Nicaraguan cordoba","Nicaragua"
        );
        currencyCodeMap.put(NIO.code, NIO);

        CurrencyCode NOK = new CurrencyCode(
            "NOK","578",2,"Norwegian krone",
            "HNorway, Svalbard and Jan Mayen (SJ), Bouvet lsland (BV)"
        );
        currencyCodeMap.put(NOK.code, NOK);

        CurrencyCode NPR = new CurrencyCode(
            "NPR","524",2,"Nepalese rupee","Nepal"
        );
        currencyCodeMap.put(NPR.code, NPR);

        // 新西兰dollar
        CurrencyCode NZD = new CurrencyCode(
            "NZD","554",2,"New Zealand dollar",
            "New Zealand, Cook lslands (Ck),Niue (NU), Pitcairn lslands (PN, see also Pitcairn lslands dollar), Tokelau (TK)"
        );
        currencyCodeMap.put(NZD.code, NZD);

        CurrencyCode OMR = new CurrencyCode(
            "OMR","512",3,"Omani rial","Oman"
        );
        currencyCodeMap.put(OMR.code, OMR);

        CurrencyCode PAB = new CurrencyCode(
            "PAB","590",2,"Panamanian balboa","Panama (pegged to UsD 1:1)"
        );
        currencyCodeMap.put(PAB.code, PAB);

        CurrencyCode PEN = new CurrencyCode(
            "PEN","604",2,"Peruvian sol","Peru"
        );
        currencyCodeMap.put(PEN.code, PEN);

        CurrencyCode PGK = new CurrencyCode(
            "PGK","598",2,"Papua New Guinean kina","Papua New Guinea"
        );
        currencyCodeMap.put(PGK.code, PGK);

        CurrencyCode PHP = new CurrencyCode(
            "PHP","608",2,"Philippine peso","Philippines"
        );
        currencyCodeMap.put(PHP.code, PHP);

        CurrencyCode PKR = new CurrencyCode(
            "PKR","586",2,"Pakistani rupee","Pakistan"
        );
        currencyCodeMap.put(PKR.code, PKR);

        CurrencyCode PLN = new CurrencyCode(
            "PLN","985",2,"Polish ztoty","Poland"
        );
        currencyCodeMap.put(PLN.code, PLN);

        CurrencyCode PYG = new CurrencyCode(
            "PYG","600",0,"Paraguayan guarani","Paraguay"
        );
        currencyCodeMap.put(PYG.code, PYG);

        CurrencyCode QAR = new CurrencyCode(
            "QAR","634",2,"QaItari riyal","Qatar"
        );
        currencyCodeMap.put(QAR.code, QAR);

        CurrencyCode RON = new CurrencyCode(
            "RON","946",2,"Romanian leu","Romania"
        );
        currencyCodeMap.put(RON.code, RON);

        CurrencyCode RSD = new CurrencyCode(
            "RSD","941",2,"Serbian dinar","Serbia"
        );
        currencyCodeMap.put(RSD.code, RSD);

        CurrencyCode RUB = new CurrencyCode(
            "RUB","643",2,"Russian ruble","Russia"
        );
        currencyCodeMap.put(RUB.code, RUB);

        CurrencyCode RWF = new CurrencyCode(
            "RWF","646",0,"Rwandan franc","Rwanda"
        );
        currencyCodeMap.put(RWF.code, RWF);

        CurrencyCode SAR = new CurrencyCode(
            "SAR","682",2,"Saudi riyal","Saudi Arabia"
        );
        currencyCodeMap.put(SAR.code, SAR);

        CurrencyCode SBD = new CurrencyCode(
            "SBD","090",2,"Solomon lslands dollar","Solomon lslands"
        );
        currencyCodeMap.put(SBD.code, SBD);

        CurrencyCode SCR = new CurrencyCode(
            "SCR","690",2,"Seychelles rupee","Seychelles"
        );
        currencyCodeMap.put(SCR.code, SCR);

        CurrencyCode SDG = new CurrencyCode(
            "SDG","938",2,"Sudanese pound","Sudan"
        );
        currencyCodeMap.put(SDG.code, SDG);

        CurrencyCode SEK = new CurrencyCode(
            "SEK","752",2,"Swedish krona","Sweden"
        );
        currencyCodeMap.put(SEK.code, SEK);

        CurrencyCode SGD = new CurrencyCode(
            "SGD","702",2,"Singapore dollar","Singapore"
        );
        currencyCodeMap.put(SGD.code, SGD);

        CurrencyCode SHP = new CurrencyCode(
            "SHP","654",2,"Saint Helena pound","Saint Helena (SH-HL), Ascension lsland (SH-AC)"
        );
        currencyCodeMap.put(SHP.code, SHP);

        CurrencyCode SLE = new CurrencyCode(
            "SLE","925",2,"Sierra Leonean leone (newleone)","Sierra Leone"
        );
        currencyCodeMap.put(SLE.code, SLE);

        CurrencyCode SOS = new CurrencyCode(
            "SOS","706",2,"Somalian shilling","Somalia"
        );
        currencyCodeMap.put(SOS.code, SOS);

        CurrencyCode SRD = new CurrencyCode(
            "SRD","968",2,"Surinamese dollar","Suriname"
        );
        currencyCodeMap.put(SRD.code, SRD);

        CurrencyCode SSP = new CurrencyCode(
            "SSP","728",2,"South Sudanese pound","South Sudan"
        );
        currencyCodeMap.put(SSP.code, SSP);

        CurrencyCode STN = new CurrencyCode(
            "STN","930",2,"Sao Tom\u00e9 and Principe dobra","Sao Tom\u00e9 and Principe"
        );
        currencyCodeMap.put(STN.code, STN);

        CurrencyCode SVC = new CurrencyCode(
            "SVC","222",2,"Salvadoran col\u00f3n","El Salvador"
        );
        currencyCodeMap.put(SVC.code, SVC);

        CurrencyCode SYP = new CurrencyCode(
            "SYP","760",2,"Syrian pound","Syria"
        );
        currencyCodeMap.put(SYP.code, SYP);

        CurrencyCode SZL = new CurrencyCode(
            "SZL","748",2,"Swazi lilangeni","Eswatini"
        );
        currencyCodeMap.put(SZL.code, SZL);

        CurrencyCode THB = new CurrencyCode(
            "THB","764",2,"Thai baht","Thailand"
        );
        currencyCodeMap.put(THB.code, THB);

        CurrencyCode TJS = new CurrencyCode(
            "TJS","972",2,"Tajikistani somoni","Tajikistan"
        );
        currencyCodeMap.put(TJS.code, TJS);

        CurrencyCode TMT = new CurrencyCode(
            "TMT","934",2,"Turkmenistan manat","Turkmenistan"
        );
        currencyCodeMap.put(TMT.code, TMT);

        CurrencyCode TND = new CurrencyCode(
            "TND","788",3,"Tunisian dinar","Tunisia"
        );
        currencyCodeMap.put(TND.code, TND);

        CurrencyCode TOP = new CurrencyCode(
            "TOP","776",2,"Tongan pa'anga","Tonga"
        );
        currencyCodeMap.put(TOP.code, TOP);

        CurrencyCode TRY = new CurrencyCode(
            "TRY","949",2,"Turkish lira","Turkey"
        );
        currencyCodeMap.put(TRY.code, TRY);

        CurrencyCode TTD = new CurrencyCode(
            "TTD","780",2,"Trinidad and Tobago dollar","Trinidad and Tobago"
        );
        currencyCodeMap.put(TTD.code, TTD);

        CurrencyCode TWD = new CurrencyCode(
            "TWD","901",2,"New Taiwan dollar","Taiwan"
        );
        currencyCodeMap.put(TWD.code, TWD);

        CurrencyCode TZS = new CurrencyCode(
            "TZS","834",2,"Tanzanian shilling","Tanzania"
        );
        currencyCodeMap.put(TZS.code, TZS);

        CurrencyCode UAH = new CurrencyCode(
            "UAH","980",2,"Ukrainian hryvnia","Ukraine"
        );
        currencyCodeMap.put(UAH.code, UAH);

        CurrencyCode UGX = new CurrencyCode(
            "UGX","800",0,"Ugandan shilling","Uganda"
        );
        currencyCodeMap.put(UGX.code, UGX);

        // 美国 USD
        CurrencyCode USD = new CurrencyCode(
            "USD","840",2,"United States dollar","United States"
        );
        // getCurrencyCodeByCode("USD") and getCurrencyCodeByNum("840") both reach this one object,
        // so a change made through either result is seen by the other.
        currencyCodeMap.put(USD.code, USD);

        CurrencyCode UYU = new CurrencyCode(
            "UYU","858",2,"Uruguayan peso","Uruguay"
        );
        currencyCodeMap.put(UYU.code, UYU);

        CurrencyCode UZS = new CurrencyCode(
            "UZS","860",2,"Uzbekistani sum","Uzbekistan"
        );
        currencyCodeMap.put(UZS.code, UZS);

        CurrencyCode VED = new CurrencyCode(
            "VED","926",2,"Venezuelan digital bolivar","Venezuela"
        );
        // VED and VES both name Venezuela as their location but have their own codes and numbers.
        // A lookup by "VED" or "926" therefore finds this entry, not VES.
        currencyCodeMap.put(VED.code, VED);

        CurrencyCode VES = new CurrencyCode(
            "VES","928",2,"Venezuelan sovereign bol\u00edvar","Venezuela"
        );
        // The accented character is written as a Unicode escape, so the source stays plain ASCII
        // while the stored string holds the accented letter. The same applies to the STN and SVC
        // names above.
        currencyCodeMap.put(VES.code, VES);

        CurrencyCode VND = new CurrencyCode(
            "VND","704",0,"Vietnamese dong","Vietnam"
        );
        currencyCodeMap.put(VND.code, VND);

        CurrencyCode VUV = new CurrencyCode(
            "VUV","548",0,"Vanuatu vatu","Vanuatu"
        );
        currencyCodeMap.put(VUV.code, VUV);

        CurrencyCode WST = new CurrencyCode(
            "WST","882",2,"Samoan tala","Samoa"
        );
        currencyCodeMap.put(WST.code, WST);

        CurrencyCode XAD = new CurrencyCode(
            "XAD","396",2,"Arab Accounting Dinar","Arab Monetary Fund"
        );
        // Location here names an institution rather than a country. The class treats it the same
        // as any other location text.
        currencyCodeMap.put(XAD.code, XAD);

        CurrencyCode XAF = new CurrencyCode(
            "XAF","950",0,"CFA franC BEAC",
            "Cameroon (CM), Central African Republic (CF), Republic of the Congo (CG), chad (TD), Equatorial Guinea(GQ), Gabon (GA)"
        );
        // XAF and XOF are separate entries, each with digits 0 and each found only by its own code
        // or number, even though both names describe a CFA franc.
        currencyCodeMap.put(XAF.code, XAF);

        CurrencyCode XCD = new CurrencyCode(
            "XCD","951",2,"East Caribbean dollar","Anguilla (Al),Antigua and Barbuda (AG),Dominica (DM), Grenada(GD), Montserrat(MS), Saint Kitts and Nevis (KN), Saint Lucia(LC), Saint Vincent and the Grenadines (VC)"
        );
        currencyCodeMap.put(XCD.code, XCD);

        CurrencyCode XCG = new CurrencyCode(
            "XCG","532",2,"Caribbean guilder","Curacao (cw), pSint Maarten (SX)"
        );
        currencyCodeMap.put(XCG.code, XCG);

        CurrencyCode XOF = new CurrencyCode(
            "XOF","952",0,"CFA franc BCEAO",
            "Benin (BJ),Burkina Faso (BF),Ivory Coast(CI),Guinea-Bissau(GW),Mali (ML),Niger(NE),Senegal (SN),Togo (TG)"
        );
        currencyCodeMap.put(XOF.code, XOF);

        CurrencyCode XPF = new CurrencyCode(
            "XPF","953",0,"CFP franc (franc Pacifique)", 
            "French territories of the Pacific Ocean, FrenchPolynesia (PF), New Caledonia (NC), Wallisand Futuna (WF)"
        );
        currencyCodeMap.put(XPF.code, XPF);

        CurrencyCode YER = new CurrencyCode(
            "YER","886",2,"Yemeni rial","Yemen"
        );
        currencyCodeMap.put(YER.code, YER);

        CurrencyCode ZAR = new CurrencyCode(
            "ZAR","710",2,"South African rand",
            "South Africa, Eswatini(SZ), Lesotho (LS), Namibia (NA)"
        );
        // ZAR's location lists Eswatini, Lesotho and Namibia, which also have their own SZL, LSL
        // and NAD entries. Each code still maps to exactly one object.
        currencyCodeMap.put(ZAR.code, ZAR);

        CurrencyCode ZMW = new CurrencyCode(
            "ZMW","967",2,"Zambian kwacha","Zambia"
        );
        currencyCodeMap.put(ZMW.code, ZMW);

        CurrencyCode ZWG = new CurrencyCode(
            "ZWG","924",2,"Zimbabwe Gold","Zimbabwe"
        );
        // This is the last entry. When the block finishes, the map is full, and the JVM completes
        // class initialization before any static method of this class can run, so callers of the
        // lookup methods see the whole table.
        currencyCodeMap.put(ZWG.code, ZWG);
    }


}
