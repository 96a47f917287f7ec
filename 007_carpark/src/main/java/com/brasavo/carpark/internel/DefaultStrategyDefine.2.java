package com.brasavo.carpark.internel;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.StrategyDefineAdapter;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 缺省实现的策略定义。
 */
public class DefaultStrategyDefine extends StrategyDefineAdapter {

	/**
	 * 按车辆类型编号返回该类型的附加策略定义列表。
	 * 编号为空、类型配置缓存为空或类型不存在时返回 null。
	 */
	@Override
	public List<DesKeyValueEntry<String, String>> newPassportTypeStrategyList(String passportTypeNo) {
		// A null type number yields null rather than an empty list, so callers must tell "no such
		// type" apart from "type with no extra settings".
		if (passportTypeNo == null) return null;
		Map<String, CarparkPassportType> map = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		if (map == null) return null;
		CarparkPassportType type = map.get(passportTypeNo);
		// 直接返回空 ，表示这个类型下没有定义指定的参数
		if (type == null) return null;

		// passport_type_number 为 0 的类型作为默认计费类型
		CarparkPassportType defaultType = null;
		// The first type whose passport_type_number is 0 is taken as the default; if several have
		// 0, map iteration order decides which one wins, and if none has it, defaultType stays
		// null and the defaults below fall back to "0".
		for (CarparkPassportType of : map.values()) {
			if (of.getPassport_type_number() == 0) {
				defaultType = of;
				break;
			}
		}

		List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();

		// The settings offered depend on pass_type: 2 gets validity-period settings, 1 gets
		// balance settings, 0 and 5 get a default billing rule; any other value adds only the
		// common settings that follow.
		if (type.getPass_type() == 2) {

			returnList.add(new DesKeyValueEntry<String, String>("REMIND_PERIOD_DAYS", "有效期快到期提醒天数",
					"7",
					"当有效期小于等于指定天数时，提醒车主需要续费延期。0或负数表示关闭提醒", null));

			List<KeyValueEntry<String, String>> selectList008 = new LinkedList<KeyValueEntry<String, String>>();
			selectList008.add(new KeyValueEntry<String, String>(Constants.NO_STR, "当剩余天数不足时提醒"));
			selectList008.add(new KeyValueEntry<String, String>(Constants.YES_STR, "每次出入都提醒剩余天数"));
			returnList.add(new DesKeyValueEntry<String, String>("PLAY_REMIND_PERIOD_DAYS", "剩余有效天数播报方式",
					Constants.NO_STR,
					"播报剩余天数策略", selectList008));

			// Option "0" means ignore expiry; every other type except this one is listed as a
			// billing rule to fall back on after expiry.
			List<KeyValueEntry<String, String>> expirelist = new LinkedList<KeyValueEntry<String, String>>();
			expirelist.add(new KeyValueEntry<String, String>("0", "不考虑，忽略"));
			// The option order follows the map's iteration order, so it is only stable if the
			// cached map keeps a fixed order.
			for (CarparkPassportType of : map.values()) {
				if (of.getPassport_type_no().equals(passportTypeNo)) continue;
				expirelist.add(new KeyValueEntry<String, String>(of.getPassport_type_no(), "以" + of.getPassport_type_name()
						+ "计费规则计费"));
			}

			// The default points at the type numbered 0 when one exists, so expired cars are
			// billed by it unless the operator changes the setting.
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_EXPIRE_CHARGE_PASSTYPENO", "有效期过期处理",
					defaultType == null ? "0" : defaultType.getPassport_type_no(),
					"过期后是否收取临时费用", expirelist));

			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_ALLOW_EXPIRE_DAYS", "有效期过期允许天数",
					"0",
					"0表示过期立即计费，大于0表示过指定天数后再计费，"
							+ "上面必须开启过期临停计费才有意义",
					null));

			List<KeyValueEntry<String, String>> selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "办理延期当天日期"));
			selectList001.add(new KeyValueEntry<String, String>("1", "接着上次的截止日期"));
			returnList.add(new DesKeyValueEntry<String, String>("DELAYED_START_TIME", "过期延期默认开始日期", "0",
					"办理延期当天日期:如果车在场内，(如果入场日期在有效期结束日期后,则为入场日期,否则接着上次结束日期)；不在场，则为办理业务当天日期。"
							+ "接着上次的截止日期：有效截止1"
							+ "5号，16号过期，20号延期，默认开始日期还是16开始",
					selectList001));

			// The list is rebuilt rather than cleared, because the previous list is still held by
			// the entry just added.
			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "车辆在场则起始时间为入场日期0点"));
			selectList001.add(new KeyValueEntry<String, String>("1", "不论车辆是否在场则为办理当天0点"));
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_DELAYED_START_TIME_IGNOLENTER", "过期延期(办理延期当天日期)策略", "0",
					"当过期延期默认开始日期为办理延期当天日期时，是否考虑在场车辆。只针对平台WEB或软件延期有意义，自助延期本设置无效, "
							+ "在场车辆过期延期一定为入场开始日期",
					selectList001));
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_EXPIREd_AUTO_DEL_DAYS", "自动注销已过期车牌天数",
					"0",
					"当此类型下的车牌过期后超过指定天数，系统将自动注销此车牌，比如希望过期后60天未进行延期的车牌自动删除，可输入60。0或负数表示永不删除",
					null));

			// 插入 在线最大延期日期
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_DATEMAX_ONLNE_DATE", "线上延期最大截止日期",
					"2099-12-31",
					"车主自助在线(微信/支付宝)延期时的最大截止日期，格式为yyyy-MM-dd,比如值为:2019-09-08,假设车主有效期为2019-08-20, "
							+ "车主选择延期1个月，那么延期后效期为 2019-09-20, 大于2019-09-08，所以不能在线延期，只能到管理处延期。"
							+ "  非日期值表示不限制",
					null));

			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "不显示临停费"));
			selectList001.add(new KeyValueEntry<String, String>("1", "显示临停费"));
			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_RECHARGE_SHOW_TEMPMONEY",
					"场内车辆过期延期时临停费显示", "0",
					"当在场已过期车辆来办理延期, 延期弹出框是否显示在场车辆当前的临停费用, 这里只做提醒，是否需要先收临停费再续费，系统不考虑，也不记账，如果要记账"
							+ "，可以使用场内支付码让车主先付临停费。",
					selectList001));

		} else if (type.getPass_type() == 1) {

			returnList.add(new DesKeyValueEntry<String, String>("REMIND_BLANCE_MONEY", "余额不足提醒金额",
					"0",
					"单位元，当余额小于等于指定金额时，提醒车主需要充值。填入正实数，0或负数表示关闭提醒", null));

			List<KeyValueEntry<String, String>> selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>(Constants.NO_STR, "当余额不足时提醒"));
			selectList001.add(new KeyValueEntry<String, String>(Constants.YES_STR, "每次出入都播报余额"));
			returnList.add(new DesKeyValueEntry<String, String>("PLAY_BLANCE_STRATEGY", "余额播报方式",
					Constants.NO_STR, "播报余额策略",
					selectList001));

			// 扣费账户：0 车辆账户，1 车主账户
			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "车辆账户扣费"));
			selectList001.add(new KeyValueEntry<String, String>("1", "车主账户扣费"));
			returnList.add(new DesKeyValueEntry<String, String>("STOREAGE_DECUNT_AOUHNT", "扣费账户", "0",
					"如果选择车主账户扣费，请在停车场策略开启车主账户功能，该功能默认是关闭的。车主"
							+ "账户其名下多个车可以共享余额， "
							+ "还有就是如果希望储值车也有子母车功能，需要启用车主账户功能才能生效",
					selectList001));

			// 储值车子母车功能，默认关闭
			selectList001 = new LinkedList<KeyValueEntry<String, String>>();
			selectList001.add(new KeyValueEntry<String, String>("0", "关闭"));
			selectList001.add(new KeyValueEntry<String, String>("1", "启用"));
			returnList.add(new DesKeyValueEntry<String, String>("STOREAGE_MUIT_SPACE_CAR", "子母车功能", "0",
					"一(多)位多车功能，默认储值类型是不支持，如果开启，上面扣费账户必须选择车主账户，否则不生效，与支持一卡多车(一个车主下多辆车)的临停类型(子母车)可实现先进场车辆为储值类型，后进场为临停类型。注意：一个车主下的多辆车必须只有储值类型和子母类临停车才行，如果出现月卡，免费类型，优先月卡子母车。储值车子母车功能将失效",
					selectList001));

			// 余额不足时改用的计费类型
			List<KeyValueEntry<String, String>> expirelist = new LinkedList<KeyValueEntry<String, String>>();
			// Here "0" means keep billing as this stored-value type, unlike the expiry list where
			// "0" means ignore; both lists skip the type itself.
			expirelist.add(new KeyValueEntry<String, String>("0", "以本储值类型计费"));
			for (CarparkPassportType of : map.values()) {
				if (of.getPassport_type_no().equals(passportTypeNo)) continue;
				expirelist.add(new KeyValueEntry<String, String>(of.getPassport_type_no(), "以" + of.getPassport_type_name()
						+ "计费规则计费"));
			}

			returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_INSUFFICIENT_CHARGE_PASSTYPENO",
					"当余额不足扣费时", "0",
					"当储值车余额不足以扣除本次停车费时，以本储值类型计费: 指类型不变，交现金离场。"
							+ "或者选择一个类型比如临停，重新计费离场",
					expirelist));

		} else if (type.getPass_type() == 0 || type.getPass_type() == 5) {

			// The type numbered 0 is itself the default, so it is not offered a default rule
			// pointing back at itself.
			if (type.getPassport_type_number() != 0) {
				// 入场后默认采用的计费规则
				List<KeyValueEntry<String, String>> clist = new LinkedList<KeyValueEntry<String, String>>();

				// Without a numbered-0 type, only "0" (this type's own rule) is offered, and the
				// default value "0" still matches that option.
				if (defaultType != null) clist.add(new KeyValueEntry<String, String>(defaultType.getPassport_type_no(), "以"
						+ defaultType.getPassport_type_name() + "计费规则计费"));
				clist.add(new KeyValueEntry<String, String>("0", "以" + type.getPassport_type_name() + "计费规则计费"));
				returnList.add(new DesKeyValueEntry<String, String>("DEFALUT_CHARGE_PASSPORT_TYPE",
						type.getPassport_type_name() + "默认计费规则",
						defaultType == null ? "0" : defaultType.getPassport_type_no(),
						type.getPassport_type_name() + "允许入场后，默认计费规则。如果该类型没有定义计费规则，该设置有效，如果已经定义，那么始终以定义计费规则为准",
						clist));
			}
		}

		// The area and space-count settings are added only for pass_type 2 or 4 with use_muti_car
		// exactly 1; a null use_muti_car counts as off.
		boolean belongArea = false;
		if (type.getPass_type() == 2 || type.getPass_type() == 4) {
			if (type.getUse_muti_car() != null && type.getUse_muti_car() == 1) belongArea = true;
		}

		if (belongArea) {
			List<KeyValueEntry<String, String>> selectList106 = new LinkedList<KeyValueEntry<String, String>>();
			selectList106.add(new KeyValueEntry<String, String>("0", "所有场区"));
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			// A missing area map still leaves the "0" (all areas) option, so the setting can
			// always be given a value.
			if (areaMap != null) {
				for (CarparkArea area : areaMap.values()) {
					selectList106.add(new KeyValueEntry<String, String>(area.getArea_no(), area.getArea_name()));
				}
			}

			returnList.add(new DesKeyValueEntry<String, String>("PASSPORTTYPE_BELONG_AREA", "所属场区", "0",
					"为此类型指定场区，主要用于一或多位多车判断, 比如" +
							"地面月租车，地库月租车，" +
							"同时停地面，地库月租" + "需要收取占用车位时间, 分别停地面和地库不收费等",
					selectList106));
			returnList.add(new DesKeyValueEntry<String, String>("PASSPORTTYPE_SPACE_NUM", "每个车主此类型对应车位数量", "1",
					"子母车注册使用，相当于该用户有几个固定或月租车位，默认是1，最多1000, 比如一个用户有100个固定车位(此处填写100)，200辆车，注册的时候可以注册1辆此类型的车牌，剩下199全部注册子母车即可"
							+ "。或者注册一个假车牌(6位数字车位号)，200个子母车即可。注意：只要车主绑定了1个此类型的车辆，就意味有这么多车位，如果绑定2辆就乘以2，以此类推",
					null));
		}

		// Everything from here on is added for every type that exists, whatever its pass_type.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_NOENTRY_FILTER_HOUS",
				"离场时无入场记录匹配上次出入记录筛选时间",
				"0",
				"单位小时,取值范围[0-8760(365天)], "
						+ "0表示不匹配，大于0表示筛选指定时间范围内出入流水。"
						+ "当车辆离开外场无法找到入场记录， 匹配n小时内最后一笔出"
						+ "入记录(如果存在)，当停车时长小于或等于M分钟则认为上次" +
						"离场无效，取上次入场时间与本次离场时间进行匹配计费。与下"
						+ "面2条规则配合使用",
				null));

		// This works with the filter-hours setting above: a match is only tried when that value is
		// above 0. For example, with 30 minutes, a previous stay of 30 minutes or less is billed
		// from the previous entry time, minus what was already paid.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_NOENTRY_MATCH_MINS",
				"离场无入场记录匹配上次出入记录停车时长",
				"0",
				"单位分钟, 该设置和上个规则配合使用，"
						+ "一般填写免费时长时间，常用于无人值守车辆免费时长内离场掉头继续停车导致无场内记录使用。"
						+ "例如：填写30分钟，当找到上"
						+ "次停车记录(非人工放行)时长小于或等于30分钟，计费时长为"
						+ "上次入场时间到本次离场时间，当然如果上次已缴费，那么本"
						+ "次缴费=本次应收(上次入场时间开始计费)-上次已缴费金额; "
						+ "如果大于30分钟，则本次按照无入场记录处理。",
				null));

		// The default of -1 falls into the "0 or less means no cap" range, so no cap applies until
		// a positive value is set.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_NOENTRY_MATCH_MAXAMOUNT",
				"离场无入场记录匹配上次出入记录最高收费",
				"-1",
				"单位元, 小于或等于0，不限制(按照计费规则计费为准)，大于0表"
						+ "示最高收费限制(计费规则如果计费大于此金额，那么本次最高按此金额收费)",
				null));

		// An offset of -60 moves a Saturday holiday start to 23:00 on Friday; the allowed range of
		// ±1439 keeps the shift under one day.
		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_HOLIDAY_BEGIN_DURATION",
				"节假日计费开始偏移量",
				"0",
				"单位分钟, 最小-1439，最大1439, 如果此类型定义了按节假日或工作日计费，如果没有定义设置无效。小于0意味节假提前开始，大于0意味节假延后开始,  例如周五为工作日，如果周六为节假日，那么周六的00:00就是节假日开始，假设这里设置值为-60，相当于节假日提前1小时，就是从周五的23:00就开始了", null                  ));

		returnList.add(new DesKeyValueEntry<String, String>("PASSTYPE_HOLIDAY_END_DURATION",
				"节假日计费结束偏移量",
				"0",
				"单位分钟, " +
						"最小-1439，最大1439, 如果此类型定义了按节假日或工作日计费，如果没有定义设置"
						+ "无效。小于0意味节假提前结束，大于0意味节假延后结束,"
						+ "  例如 周一的00:00为工作日开始，如果周天为假日，那么周天的23:59:59为节假日结束。 假设这里设置值为60，相当于节假日延续1小时，就是从周一的1点前还是节假日范围，1点开始为工作日",
				null));

		returnList.add(new DesKeyValueEntry<String, String>("NO_FREE_TIME_RANGE1",
				"无免费时长时间范围",
				"0",
				"0表示关闭此功能，当进场时间或出场时间落在定义的时间范围内，不再享有免费时长， "
						+ "00:00:00-23:59:59范围内，可以分多个时间段，每个时间段由开始时间-结束时间组成，"
						+ "多个时间段按英文逗号隔开，比如  07:00:00-09:00:00,"
						+ " 16:30:00-18:30:00 表示入场或离场落在此时间范围内不再"
						+ "享有免费时长",
				null));

		// Unlike the other option lists, this one is created after all type-specific settings, so
		// the arrears setting is always the last entry.
		List<KeyValueEntry<String, String>> selectListx1 = new ArrayList<>(2);
		selectListx1.add(new KeyValueEntry<String, String>("0", "关闭"));
		selectListx1.add(new KeyValueEntry<String, String>("1", "开启"));
		returnList.add(new DesKeyValueEntry<String, String>("PASSPORTTYPE_ARREARAGE_FEE", "入场追缴功能", "0",
				"开启后此类型的车辆如果出现未收款订单，入场会进行追缴，关闭则不会。"
						+
						"注意：停车场策略中有个入场追缴逃费功能需要先开启，本设置开启才有效。",
				selectListx1));
		return returnList;
	}
}
