package com.brasavo.carpark.internel;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.StrategyDefineAdapter;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.equipment.ProductDrivers;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the list of configurable carpark strategy entries, each with its key,
 * label, default value, description and selectable options.
 */
public class DefaultStrategyDefine extends StrategyDefineAdapter {

	/**
	 * Returns one entry per strategy key, each with key, label, default value, description and
	 * option list (null means free text). Order of additions is the order callers receive;
	 * YELLOW_PLATE_CAR_TYPE appears only when the car type cache has entries.
	 */
	@Override
	public List<DesKeyValueEntry<String, String>> newCarparkStrategyList() {
		List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
		
		// Capacity is sized from the full driver map even though only the selected subset may be
		// added.
		List<KeyValueEntry<String, String>> defaultAddEqList = new ArrayList<KeyValueEntry<String, String>>(ProductDrivers.getProductDriverMap().size());
		Map<String, ProductDrivers.DriverName[]> pvMap = ProductDrivers.getProductDriverMap();
		Map<String, ProductDrivers.DriverName[]> selectMap = new LinkedHashMap<String, ProductDrivers.DriverName[]>();
		
		// Comma-separated list of product names that limits which device series are offered; names
		// not in the driver map are skipped silently.
		String selectNames = ServiceUtil.getServiceContext().getConfig().getProperty("show.select.eqtypes");
		
		if (selectNames != null && selectNames.length() > 0) {
			String[] sxt = selectNames.split(",");
			for (String s : sxt) {
				s = s.trim();
				// Trimming first lets " a, b " work; blank pieces such as from "a,,b" or a
				// trailing comma are dropped.
				if (s.length() > 0 && pvMap.containsKey(s)) {
					selectMap.put(s, pvMap.get(s));
				}
			}
		}
		// An unset, empty or fully unmatched property falls back to offering every known product.
		if (selectMap.isEmpty()) {
			selectMap.putAll(pvMap);
		} else {
			// When a subset is configured, the default product is appended so the entry's default
			// value stays among its options; it is only added if it exists in the driver map.
			String defaultV = ProductDrivers.getDefaultProductName();
			if (defaultV != null && !selectMap.containsKey(defaultV) && pvMap.containsKey(defaultV)) {
				selectMap.put(defaultV, pvMap.get(defaultV));
			}
		}
		// LinkedHashMap keeps the configured order, with the default product last if it was
		// appended above.
		for (String name : selectMap.keySet()) {
			// An empty alias property falls through to the product name itself, so the label is
			// never blank.
			String t = ServiceUtil.getServiceContext().getConfig().getProperty(name + ".alias", name);
			String m;
			if (t != null && t.length() > 0) {
				m = t;
			} else {
				m = name;
			}
			defaultAddEqList.add(new KeyValueEntry<String, String>(name, m + " 设备系列"));
		}
		
		// The default value is read again here rather than reused from above; it may be null when
		// no default product exists.
		returnList.add(new DesKeyValueEntry<String, String>( 
				"DEFAULT_DQ_TYPES",
				"默认设备系列",
				ProductDrivers.getDefaultProductName(),
				"当新增通道时，默认新增的设备类型与驱动型号，简化配置用", defaultAddEqList));
		
		List<KeyValueEntry<String, String>> selectlist0 = new LinkedList<KeyValueEntry<String, String>>();
		selectlist0.add(new KeyValueEntry<String, String>("1", "车牌类型场内智能升降级"));
		selectlist0.add(new KeyValueEntry<String, String>("2", "以入场时系统判别的车牌类型为准"));
		returnList.add(new DesKeyValueEntry<String, String>( "ONESPACE_MUTICARS",
				"一(多)位多车策略",
				"1",
				"假设场内同时存在两辆车(第一辆车为月卡车|第二辆为子母车)，智能升降级是指月卡离场，子母车计算(月卡离场时间-子母车入场时间)的费用(占用临停车位费用,子母车离场时结算)，同时在场子母车升级为月卡车。另外一种策略则不自动升降级，入场是啥，出场就是啥(月卡车离场还是月卡，子母车一直计费直到离场)",
				selectlist0));
		// Options 1 to 7 as both key and label, matching the default of "7".
		selectlist0 = new ArrayList<KeyValueEntry<String, String>>(7);
		for(int i =1;i<=7;i++){
			selectlist0.add(new KeyValueEntry<String, String>(String.valueOf(i), String.valueOf(i)));
		}
		returnList.add(new DesKeyValueEntry<String, String>( "MIN_PLATE_CHAR_LENGTH",
				"车牌最小字符长度限制",
				"7",
				"这里主要是配合人工输入车牌校验使用, 如果有港澳牌可以将其改小",
				selectlist0));
		
		selectlist0 = new LinkedList<KeyValueEntry<String, String>>();
		selectlist0.add(new KeyValueEntry<String, String>("0", "以查费时间重新计费"));
		selectlist0.add(new KeyValueEntry<String, String>("1", "优先车道费用订单"));
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_QUERY_FEE_TIME",
				"场内查费订单策略",
				"0",
				"用于APP以及场内缴费或第三方接口查费时使用，当查费时不指定查费截至时间，默认以系统当前时间重新查费并生成订单。如果选择优先车道费用订单，那么优先查询所有离场车道是否存在相同车牌收费订单(以车牌识别识别时间为准5分钟内订单有效)，如果存在订单，优先返回不重新计费，如果不存在则重新计费。",
				selectlist0));
		
		// Free-text entry: values of 0 or below mean occupied temporary spaces are never released.
		returnList.add(new DesKeyValueEntry<String, String>("TEMP_SPACE_TAKE_DAYS", "临停车位被占用天数", "0", "天,由于车牌识别错误率问题，时间长久导致错误车一直停留场内占用车位，小于等于0表示永不释放，大于0表示停车时长超过指定天数将自动释放车位，但不删除记录", null));

		returnList.add(new DesKeyValueEntry<String, String>("DEFAULT_PLATE_PREFIX", "默认车牌前缀", "粤B", "当车牌补录，默认文字。根据当地地域设置，比如深圳设置为粤B,武汉:鄂A等", null));
		returnList.add(new DesKeyValueEntry<String, String>("MAXSTAY_TIME_LENGTH", "场内缴费后最大停留时间", "15", "分钟, 场内集中收费或者自助缴费后，场内的最大停留时间。", null));

		List<KeyValueEntry<String, String>> selectList1 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList1.add(new KeyValueEntry<String, String>("0", "否"));
		selectList1.add(new KeyValueEntry<String, String>("1", "是"));
		returnList.add(new DesKeyValueEntry<String, String>("FREESECT_PAYMENT_CONFIRM", "ETC/无感支付后岗亭是否还需确认开闸", "0", "无感支付后，出口岗亭是否还需确认开闸。否：自动放行，是:弹框确认", selectList1));

		selectList1 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList1.add(new KeyValueEntry<String, String>("0", "显示收费窗口前"));
		selectList1.add(new KeyValueEntry<String, String>("1", "显示收费窗口后"));
		returnList.add(new DesKeyValueEntry<String, String>("FREESECT_PAYMENT_ACTION", "ETC/无感支付调用时序", "0", "如果有开通了ETC或互联网无感支付，是在显示收费窗口前还是后调用，显示收费前调用: 先调用无感支付，如果扣费失败再显示请缴费多少钱; 如果是后调用，先提示请缴费多少钱，然后同时尝试请求无感支付。", selectList1));

		// Car type options come from the DB config cache, so this entry reflects whatever types
		// are cached when the list is built.
		Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		if (carTypeMap != null && !carTypeMap.isEmpty()) {
			List<KeyValueEntry<String, String>> selectlistx = new LinkedList<KeyValueEntry<String, String>>();
			// Default "0" is the added "system default" option, which always comes first ahead of
			// the cached types.
			String fisrt = "0";
			selectlistx.add(new KeyValueEntry<String, String>("0", "系统默认"));
			for (Map.Entry<String, CarparkCarType> c : carTypeMap.entrySet()) {
				selectlistx.add(new KeyValueEntry<String, String>(c.getKey(), c.getValue().getCar_type_name()));
			}
			returnList.add(new DesKeyValueEntry<String, String>("YELLOW_PLATE_CAR_TYPE", "黄牌车默认车型", fisrt,  "定义车牌颜色为黄色的车牌车辆类型, 建议默认, 如果有需要到车型绑定菜单中设置，比如有些教练车也是黄牌，但是小车", selectlistx));
		}

		// Initial capacity of 2 is below the 10 items added, so the list simply grows.
		List<KeyValueEntry<String, String>> selectList891 = new ArrayList<KeyValueEntry<String, String>>(2);
		// Keys 1 to 10; the label appends the count suffix, e.g. key "3" shows "3次".
		for(int i = 1;i<=10;i++){
			selectList891.add(new KeyValueEntry<String, String>(String.valueOf(i), i+"次"));
		}
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_DISCOUT_T_ACARAPARK",
				"同一辆车最多打折次数",
				"1",
				"指在一次停车中同一辆车最多允许被打折次数。1：表示最多只能打折1次，以此类推，如允许多次打折，优惠叠加",
				selectList891));

		List<KeyValueEntry<String, String>> selectList89 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList89.add(new KeyValueEntry<String, String>("0", "同一个商户可优惠多次"));
		selectList89.add(new KeyValueEntry<String, String>("1", "同一个商户仅可优惠1次"));
		// Default "1" limits each merchant to one discount per stay; it only matters when the
		// discount count above is not 1.
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_DISCOUT_MER_STRATE",
				"商户打折/优惠策略",
				"1",
				"这里是指在1次停车过程中同一商户对同一辆车可打折/优惠几次，与上面的最多打折次数配合使用,当最多打折次数不等于1时，本设置才有意义",
				selectList89));

		List<KeyValueEntry<String, String>> selectList99 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList99.add(new KeyValueEntry<String, String>("0", "禁用"));
		selectList99.add(new KeyValueEntry<String, String>("1", "启用"));
		returnList.add(new DesKeyValueEntry<String, String>("ENTER_PAY_ENABLE", "入场收费功能", "0", "需要入场收费插件支持,否则设置无效", selectList99));

		List<KeyValueEntry<String, String>> selectList19 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList19.add(new KeyValueEntry<String, String>("0", "证件抓拍后免费"));
		selectList19.add(new KeyValueEntry<String, String>("1", "只做凭证不免费"));
		returnList.add(new DesKeyValueEntry<String, String>("ZHENGJIAN_CAPTURE", "证件抓拍策略", "0", "离场时证件抓拍后，是否免费。岗亭电脑需要配USB相机(像QQ聊天那种即可)", selectList19));
		returnList.add(new DesKeyValueEntry<String, String>("SERVER_RECORD_MAX_DAY", "服务器历史记录保存天数", "730", "天, 服务器历史出入、收费、日志等记录最大保存天数。", null));
		
		returnList.add(new DesKeyValueEntry<String, String>("SERVER_PICTURE_MAX_DAY", "服务器历史图片保存天数", "365", "天, 服务器图片保存最大保存天数。建议根据实际硬盘大小定义。", null));

		returnList.add(new DesKeyValueEntry<String, String>("CLIENT_RECORD_MAX_DAY", "岗亭电脑历史记录保存天数", "730", "天, 岗亭客户端历史出入、收费、日志等记录最大保存天数。", null));
		returnList.add(new DesKeyValueEntry<String, String>("CLIENT_PICTURE_MAX_DAY", "岗亭电脑历史图片保存天数", "365", "天, 岗亭客户端图片保存最大保存天数。建议根据实际硬盘大小定义。", null));

		List<KeyValueEntry<String, String>> lo = new LinkedList<KeyValueEntry<String, String>>();
		lo.add(new KeyValueEntry<String, String>(Constants.YES_STR, "允许取消操作"));
		lo.add(new KeyValueEntry<String, String>(Constants.NO_STR, "禁止取消操作"));
		// Keys here are the YES/NO constants rather than "0"/"1", so readers of this setting must
		// compare against those constants.
		returnList.add(new DesKeyValueEntry<String, String>("CARPARK_DIALOG_EXIT_CANCEL_STRATEGY","出口收费框是否允许取消", Constants.YES_STR, "当识别到车牌出现弹出框后是否允许取消操作",lo));
		returnList.add(new DesKeyValueEntry<String, String>("MEND_CAR_TYPE_MERMERY_DAYS", "人工修改车辆类型记忆时间", "180", "单位天，范围: 0-365天，当为0时，表示关闭此功能,    当临停车辆入场或离场时，车辆类型经过人工修改(后台修改或弹框修改)，系统保存此车牌的车辆类型一段时间，车牌再次入场时默认为修改过的车辆类型", null));

		//CROSS_SEGMENT_CHARGE_STRATEGY
		List<KeyValueEntry<String, String>> selectList9 = new ArrayList<KeyValueEntry<String, String>>(4);
		// With a 60-minute unit, a day rate of 10 and a night rate of 2 per unit, a first unit
		// crossing segments costs 10 under "highest", 2 under "lowest", and the entry segment's or
		// next segment's rate under options 3 and 2.
		selectList9.add(new KeyValueEntry<String, String>("0", "按两段中单元最高金额计费"));
		selectList9.add(new KeyValueEntry<String, String>("1", "按两段中单元最低金额计费"));
		selectList9.add(new KeyValueEntry<String, String>("2", "按下段单元金额计费"));
		selectList9.add(new KeyValueEntry<String, String>("3", "按本段单元金额计费"));
		returnList.add(new DesKeyValueEntry<String, String>("CROSS_SEGMENT_CHARGE_STRATEGY","第一个计费单元跨段计费策略", "0", "用于分时段按时间间隔周期计费(一般为首小时10元，以后每小时收2元)，入场时间开始的一个计费单元落在哪段则为前段(本段)，跨过的为下段，一般命名为白天时段，夜间时段。假设计费单元是60分钟，当车辆停车的第一个60分钟如果跨段(白天入场)，这60分钟是按照白天10元还是取夜间2元, 按本段取10元，按下段取2元，如果夜间入场，按本段取2元，按下段取10元。按最高则不论白跨夜还是夜跨白，都取10，按最低都取2", selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "当首段与尾段属于同规则时合并时段计算"));
		selectList9.add(new KeyValueEntry<String, String>("1", "当首段与尾段属于同规则时分开时段计算"));
		// Worked case from the description: 6:00 to 23:00 with night 5 and day 10 gives 15 merged
		// (one night span plus day) or 20 split (5 + 10 + 5).
		returnList.add(new DesKeyValueEntry<String, String>("SEGMENTED_CHARGE_PERIOD_STRATEGY", "分段计费时段策略", "0", "用于分时段计费。假设白天时段8:00-20:00收10元,夜间时段:20:00-8:00为夜间时段收5元，车辆停车从6:00-23:00。 首时段是6-8点2小时，8-20点12小时，尾段：20-23点3小时。由于首段和尾段都属于夜间。合并算法则算夜间5小时，白天12小时，收费15。分开算法：首2小时5元+白天10元+尾3小时5元，合计20元 ", selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "减免时长后剩余时长重新计费"));
		selectList9.add(new KeyValueEntry<String, String>("1", "直接优惠时长对应金额(入场时间开始)"));
		// Worked case: 1 per hour, capped at 10, 12 hours parked, 2 hours off gives discount 0 and
		// charge 10 under "0", and discount 2 and charge 8 under "1".
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_TIME_LEN_DISCOUNT_CHARGESTRATEGY",
				"按时长折扣计费策略",
				"0",
				"2种策略不同在于一种是先减去免费时长,剩余时长重新计费,总金额(应收)-剩余时长计费金额(实收)=优惠金额；一种是计算总停车金额(应收)-(入场时间+优惠时长截止时间)对应停车费金额(优惠)=实收金额。假设计费规则每小时1元,24小时内封顶10元,10小时则达到最高收费10元。如果停车12小时(10元封顶)，优惠2小时。减免时长后剩余时长计费策略: 优惠0元，收10元; 直接优惠时长对应金额策略: 优惠2元,收费8元",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "不再享有"));
		selectList9.add(new KeyValueEntry<String, String>("1", "继续享有"));
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_TIME_LEN_DISCOUNT_FREE_TIME",
				"按时长打折优惠后免费时长",
				"0",
				"如果使用了按时长优惠后, 是否继续享有计费规则中的免费时间, 该策略只适用于减免时长后剩余时长重新计费策略",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "不再计算首段"));
		selectList9.add(new KeyValueEntry<String, String>("1", "需要计算首段"));
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_TIME_LEN_DISCOUNT_FIRST_TIME",
				"按时长打折优惠后计算首段",
				"0",
				"如果使用了按时长优惠后,是否需要计算首段金额，这个主要用在按时间间隔周期计费, 该策略只适用于减免时长后剩余时长计费策略",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "向前取舍,丢弃秒数"));
		selectList9.add(new KeyValueEntry<String, String>("1", "向后取舍,超过进一"));
		// 30 min 01 s counts as 30 minutes under "0" and 31 minutes under "1".
		returnList.add(new DesKeyValueEntry<String, String>( "DURATION_SECONS_TO_MINUTES",
				"时长秒换算分钟策略",
				"0",
				"多用在计费,停车时长换算。比如停车30分钟01秒,如果向前取舍，那么算30分钟，如果向后取舍, 那么算31分钟。",
				selectList9));
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "不计费,免费"));
		selectList9.add(new KeyValueEntry<String, String>("1", "按1分钟计费"));
		// Applies only when seconds are dropped per the previous entry; otherwise any stay under a
		// minute already rounds up to 1.
		returnList.add(new DesKeyValueEntry<String, String>( "PARKING_LESS_THRAN_A_MINS",
				"停车不足一分钟策略",
				"0",
				"当计费时长秒数向前取舍, 当车辆停车时长少于1分钟离场时，是否计费",
				selectList9));
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		// Option "1" is listed before "0" so the default appears first; with 15-minute units at 2
		// each, 17 minutes costs 4 under "1" and 2 under "0".
		selectList9.add(new KeyValueEntry<String, String>("1", "按一个计费单元计费"));
		selectList9.add(new KeyValueEntry<String, String>("0", "不计费"));
		returnList.add(new DesKeyValueEntry<String, String>( "LESS_THAN_A_UNIT_CHARGE_STRATEGY",
				"不足一个计费单元计费策略",
				"1",
				"用于按时间隔单元计费，假设每15分钟(计费单元为15分钟)收2元,当停车17分钟时,如果是按一个计费单元计费,那么收30分钟4元；否则收2元。",
				selectList9));
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "以最大免费时间为准"));
		selectList9.add(new KeyValueEntry<String, String>("1", "以最新打折记录为准"));
		returnList.add(new DesKeyValueEntry<String, String>( "FREE_PARKING_TIME_MUTI_STR",
				"出现多笔免费到指定时间打折",
				"0",
				"当允许多次打折，同一辆车进行了多次免费到指定到截止时间, 计费时的判断标准。",
				selectList9));

		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "使用外场离场时间"));
		selectList9.add(new KeyValueEntry<String, String>("1", "丢弃内场进场记录"));
		returnList.add(new DesKeyValueEntry<String, String>( "PARKING_INNER_UNEXIT_RECORD",
				"计费时内场记录有入场无离场数据策略",
				"0",
				"当车辆离开外场计费时，如果只有内场进场时间，没有对应的内场离场时间的处理方式。"
				+ "使用外场离场时间：系统默认为当前时间离开内场。 丢弃内场记录：系统将不考虑该车进了内场。常用与内外场收费不一致的情况。比如地面收费，地库免费的情况。",
				selectList9));

		// Free-text rule string: "0" disables it; otherwise groups are separated by ";", each
		// holding comma-separated prefixes, then ":" and the plate type.
		returnList.add(new DesKeyValueEntry<String, String>("PARKING_PLATE_PREFIX_TYPE_BIND", "未登记车牌前缀类型绑定", "0",
				"为指定车牌前缀开头的临停车绑定车牌/卡类型，比如:以粤BXH,粤CX92,粤C16开头的车牌定义成出租车(可在车牌卡类型添加出租车)，可输入: 粤BXH,粤CX92,粤C16:出租车 。输入规则如下: 0表示关闭功能，车牌前缀a1,车牌前缀a2,...车牌前缀an:车牌类型; 车牌前缀b1,车牌前缀b2,...车牌前缀bn:车牌类型; ... 注意：绑定的自定义车牌/卡类型必须是临停类型，且不开启一位多车", null));
		
		selectList9 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectList9.add(new KeyValueEntry<String, String>("0", "关闭"));
		selectList9.add(new KeyValueEntry<String, String>("1", "开启"));
		returnList.add(new DesKeyValueEntry<String, String>( "CAR_OWNER_ACCOUNT_BALANCE",
				"车主账户余额功能",
				"0",
				"如果启用，车主管理将多一个账户余额，其名下所有储值类型的车辆可共享此余额扣费。"
				+ "该余额暂时只能用于储值类型车辆扣费使用。另请参考车牌类型策略-储值类策略。",
				selectList9));
		
		// The same on/off option list object is shared by both entries below.
		List<KeyValueEntry<String, String>> selectListx1 = new ArrayList<KeyValueEntry<String, String>>(2);
		selectListx1.add(new KeyValueEntry<String, String>("0", "关闭"));
		selectListx1.add(new KeyValueEntry<String, String>("1", "开启"));
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_ENTER_COLLECTION_FEE",
				"入场追缴逃费功能",
				"0",
				"开启后，系统将在入口进行追缴上次离场未缴费车(系统判断为逃费车辆)的费用，如果存在逃费，入口将收取完上次费用再开闸入场。"
				+ "注意：1.还需在车牌/卡类型策略中单独开启逃费追缴功能。  2.该功能与入场缴费功能冲突，如果入场缴费功能开启，就不要开启此功能, 3.入场只追缴本车场车辆最后一次未缴费订单, 如需多笔欠费订单同时追缴需要平台开通离场追缴功能",
	selectListx1));
		
		returnList.add(new DesKeyValueEntry<String, String>( "CARPARK_BLACKWHITELIST_FUN", "黑白名单同步到相机功能", "0", "是否开启黑白名单数据同步到相机功能。关闭意味着系统不会主动下发，也不会清空相机内已存在的黑白名单；开启后，车场所有通道将默认自动同步数据，也可通过【通道策略】(相机黑白名单)进行更多操作。白名单默认定义是所有月租车，所有免费/固定车；如果有特殊定义，请到【放行策略】-根据不同的通道定义不同的车牌类型是否为白名单。黑名单: 只要车牌/卡类型名称 以 【黑名单】开头，(有需要可自行添加)比如黑名单,黑名单车 ... 或者注册车牌状态为黑名单都归类为黑名单。该设置更改后1分钟左右生效", selectListx1));
		// Default "0" is stored as the key value; the description asks for 16 to 32 characters
		// once configured.
		returnList.add(new DesKeyValueEntry<String, String>( "THIRD_INVOKE_API_SIGN_KEY", "第三方程序调用API签名秘钥", "0", "第三方程序调用车场API接口通信使用,字符长度为16-32之间。任意字符，一般为英文或数字, 配置完成，发送给第三方调用人员", null));
		// "0" allows any host that holds the key; otherwise a comma-separated IP list.
		returnList.add(new DesKeyValueEntry<String, String>( "THIRD_INVOKE_API_AUTH_HOSTS", "第三方程序调用API授权主机", "0", "0:表示拥有API秘钥的任何主机可调用，或者指定ip，比如:192.168.10.5，表示只允许主机地址为192.168.10.5主机调用，授权多个主机使用英文,隔开", null));
		return returnList;
	}
}
