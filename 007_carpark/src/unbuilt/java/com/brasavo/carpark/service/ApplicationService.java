package com.brasavo.carpark.service;

import com.brasavo.carpark.ChangeShiftsListener;
import com.brasavo.carpark.MessageLog;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * 内部的应用服务接口
 * 
 * 
 */
public interface ApplicationService {

	/**
	 * @return 日志信息
	 * 
	 */
	MessageLog getMessageLog();

	/**
	 * 替换车牌
	 * 
	 * @param plate
	 * @return
	 */
	String replacePlate(String plate);

	/**
	 * 执行车牌相等比较
	 * 
	 * @param sourcePlate
	 * @param targetPlate
	 * @param compareModel 比较模型，参考ExactCompare
	 * @return
	 */
	boolean plateEquals(String sourcePlate, String targetPlate, int compareModel);

	/**
	 * 本地序号查询
	 * 
	 * @param tableName
	 * @return
	 */
	long createLocalRecordSeq(String tableName);

	/**
	 * 执行登录
	 * 
	 * @param userName
	 * @param password
	 * @return 可能出现的错误码g username password falid<br>
	 * 		   not permission<br>
	 * 		   no change shift<br>
	 *         仅在pc端调用，其它端会抛出 {@linkplain UnsupportedOperationException}
	 * 		   Response data:<br>
	 * 		 {"result":true,<br>
	 * 		 "userName":name,<br>
	 * 		 "userNo":no,<br>
	 * 		 "changeShiftsmsg":msg,<br>
	 * 		 "checkId":executor.getCheckId(),<br> 
	 * 		 "lastCheckId":lastCheckId,<br>
	 * 		 "lastCheckinTime":lastCheckinTime,<br>
	 * 		 "lastCashStatisticsVersion":lastCashStatisticsVersion,<br>
	 * 		 "lastLoginSuccessTime":lastLoginSuccessTime} 其中result和错误码永远不会同时出现
	 *        <br>
	 */
	Map<String, Object> doGuiLogin(String userName, String password);

	/**
	 * 修改交班信息
	 * 
	 * @param userName
	 * @param password
	 * @param changeName 交班人
	 * @param changeTime
	 *        交班时间，注意，这里强制指定交班时间而不是当前时间，不要传递大于当前时间，必要时请使用当前时间
         *
	 * @return 可能出现的错误码username password falid<br>
	 * @return Response data:<br>
	 *         {"result":true}
	 */
	Map<String, Object> changeShifts(String userName, String password, String changeName, Date changeTime);

	/**
	 * @return 当前用户session
	 */
	UserSession getUserSession();

	/**
	 * 手动设置当前用户。例如，扫码登录时，在适配器里面设置
	 *
	 * @param userSession
	 */
	void setUserSession(UserSession userSession);

	/**
	 * 执行软件调取任务
	 * 
	 * @param task
	 */
	void exeDispatchTask(CarparkDispatchTask task);

	/**
	 * 异步执行软件调取任务,任务将不会抛出异常,失败会记录日志
	 * 
	 * @param taskList
	 */
	void asynTryRunDispatchTask(@SuppressWarnings("rawtypes") Collection<CarparkDispatchTask> taskList);

	/**
	 * 查询子区域通行记录，如果传递了presenceRecords，则必须不为空
	 * 
	 * @param record
	 * @param chargeDate
	 * @param presenceRecords 如果传递，可以去做一些优化
	 * @return
	 */
	List<CarparkPassRecord> getSubAreaPassRecordList(CarparkPassRecord record, Date chargeDate,
			List<CarparkPresenceRecord> presenceRecords);

	/**
	 * 计算车辆停车费，不包含优惠作用后的金额，但是包含优惠描述 此方法有缺陷，没有考虑折扣对计费的影响，
	 * 但是计费一般发生在车辆出场，此时自动折扣已经无效，只有手动才行
	 * 
	 * @param record           出场通行记录
	 * @param outTime          出场时间
	 * @param plate            车牌号
	 * @param plateColor       车牌颜色
	 * @param inTime           入场时间
	 * @param carType          车辆类型
	 * @param parkingLabel     停车路段(费率Code)
	 * @param parkingCode      停车场Code
	 * @param chargeStartTime  计费起始时间
	 * @param lastPassRecord   最后一条通行记录，可以为空，如果不传递并且parkingCode不为空，则自动查询
	 * @param presenceRecords  在场记录，如果定义了lastPassRecord并且parkingCode不为空，则可以传递一些重复查询
	 * @return
	 */
	Cost charge(CarparkPassRecord record, Date outTime, String plate, String plateColor,
			Date inTime, String carType, String parkingLabel,
			Integer parkingCode, Date chargeStartTime,
			CarparkPassDiscount entrance, CarparkPassRecord lastPassRecord,
			List<CarparkPresenceRecord> presenceRecords);

	/**
	 * 计算车辆停车费，不包含优惠作用后的金额，但是包含优惠描述 此方法有缺陷，没有考虑折扣对计费的影响，
	 * 但是计费一般发生在车辆出场，此时自动折扣已经无效，只有手动才行
	 * 
	 * @param record           出场通行记录
	 * @param outTime          出场时间
	 * @param plate            车牌号
	 * @param plateColor       车牌颜色
	 * @param inTime           入场时间
	 * @param carType          车辆类型
	 * @param parkingLabel     停车路段(费率Code)
	 * @param parkingCode      停车场Code
	 * @param chargeStartTime  计费起始时间
	 * @param lastPassRecord   最后一条通行记录，可以为空，如果不传递并且parkingCode不为空，则自动查询
	 * @param presenceRecords  在场记录，如果定义了lastPassRecord并且parkingCode不为空，则可以传递一些重复查询
	 * @param discountList     优惠信息(此费用扣除快捷支付费用)
	 * @return
	 */
	Cost charge(CarparkPassRecord record, Date outTime, String plate, String plateColor,
			Date inTime, String carType, String parkingLabel,
			Integer parkingCode, Date chargeStartTime,
			CarparkPassDiscount entrance, CarparkPassRecord lastPassRecord,
			List<CarparkPresenceRecord> presenceRecords,
			List<CarparkPassDiscount> discountList);

	/**
	 * 计算车辆停车费，不包含优惠作用后的金额，但是包含优惠描述 此方法有缺陷，没有考虑折扣对计费的影响，
	 * 但是计费一般发生在车辆出场，此时自动折扣已经无效，只有手动才行
	 * 
	 * @param record           出场通行记录
	 * @param outTime          出场时间
	 * @param plate            车牌号
	 * @param plateColor       车牌颜色
	 * @param inTime           入场时间
	 * @param carType          车辆类型
	 * @param parkingLabel     停车路段(费率Code)
	 * @param parkingCode      停车场Code
	 * @param chargeStartTime  计费起始时间
	 * @param lastPassRecord   最后一条通行记录，可以为空，如果不传递并且parkingCode不为空，则自动查询
	 * @param presenceRecords  在场记录，如果定义了lastPassRecord并且parkingCode不为空，则可以传递一些重复查询
	 * @param discountList     优惠信息(此费用扣除快捷支付费用)
	 * @param isCorrectElementTime  是否修正小误差时间(15分钟内因减去免费时间为负数的纳入缴费进去)
	 * @return
	 */
	Cost charge(CarparkPassRecord record, Date outTime, String plate, String plateColor,
			Date inTime, String carType, String parkingLabel,
			Integer parkingCode, Date chargeStartTime,
			CarparkPassDiscount entrance, CarparkPassRecord lastPassRecord, List<CarparkPresenceRecord> presenceRecords,
			List<CarparkPassDiscount> discountList, boolean isCorrectElementTime);

	/**
	 * 优惠信息
	 */
	List<CarparkPassDiscount> getPassDiscountList(String plate, Integer carparkCode, Date enterTime);

	/**
	 * 事务优惠信息
	 */
	List<CarparkPassDiscount> getPassDiscountList(SqlSession sqlSession, String plate, Integer carparkCode, Date enterTime);

	/**
	 * 查询快捷支付，key返回总的，value返回明细
	 */
	KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(String plate, Integer carparkCode, Date enterTime);

	/**
	 * 事务查询快捷支付，key返回总的，value返回明细
	 * @param carparkCode 停车场Code，或者路段Code
	 */
	KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> getCarparkPassSelfPay(SqlSession sqlSession, String plate,
			Integer carparkCode, Date enterTime);

	/**
	 * 获取优惠描述信息
	 * 
	 * @param type
	 * @param value
	 * @return 返回优惠描述信息
	 */
	String getDiscountValueDes(int type, int value);

	/**
	 * 获取时间长度描述
	 * 
	 * @param timeLen
	 * @return
	 */
	String getTimeLenDes(int timeLen);

	/**
	 * 获取时间长度描述，时间类型为秒
	 * 
	 * @param timeLen 单位：秒
	 * @return
	 */
	String getTimeLenSecDes(int timeLen);

	/**
	 * 异步加载远程主机的图片
	 * 
	 * @param hostNo          主机号
	 * @param picNameList     图片名称
	 * @return
	 */
	OperationFuture<Map<String, BufferedImage>> asynLoadRemotePic(String hostNo, String... picNameList);

	/**
	 * 加载本地路径或远程路径图片
	 * 
	 * @param filePath 文件路径
	 * @return
	 */
	BufferedImage loadLocalPic(String filePath);

	/**
	 * 加载局域网远程主机的图片
	 * 
	 * @param host
	 * @param picName
	 * @return
	 */
	BufferedImage loadLanRemotePic(String host, String picName);

	/**
	 * 加载远程或本地图片
	 * 
	 * @param host
	 * @param picName
	 * @return
	 */
	BufferedImage loadPic(String host, String picName);

	/**
	 * 模糊车牌信息
	 * 
	 * @param plateList  要查询的车牌列表
	 * @param startTime  开始时间
	 * @param endTime    查询结束时间
	 * @param accuracy   最小精确度,比如accuracy=4则表示车牌号有至少4个号码一致时才显示.参考BaseUtils.plateSimilarCountNotNumber
	 * @return 可能出现的错误码g 缺少入场记录<br>
	 * @return Response data:<br>
	 *         {"statusCode":"1"}<br>
	 *                      <br>
	 * @return Response data:(如果有数据的情况):<br>
	 *         [{"parkAreaName":XX,"plate":XX,"carType":XX,"plateColor":XX,"equipmentName":XX,"passType":XX,
	 *         		"passTime":XX,"leaveTime":XX,"modifyPlateTime":XX,"passId":XX,"inCarPicName":XX,
	 *         		"leaveCarPicName":XX,"fitAccuracyCount":0}]
	 */
	List<Map<String, Object>> querySimilarPresenceRecord(String[] plateList, String startTime, String endTime,
			int accuracy);

	/**
	 * 手动车牌录入
	 * 
	 * @param passRecordId   参照的通行记录Id
	 * @param oldPlate       旧车牌(用于校验相关)
	 * @param newPlate       当前要修改的车牌
	 * @param enterTime      入场时间
	 * @param carTypeCode    车辆类型
	 * @param plateColorCode 车牌颜色
	 */
	void modifyEnterPlate(long passRecordId, String oldPlate, String newPlate, Date enterTime, String carTypeCode, String plateColorCode);

	/**
	 * 交班统计现金收费金额
	 * 
	 * @param beginTime 计算开始时间
	 * @return
	 */
	BigDecimal queryDutyTotalCash(Date beginTime);

	/**
	 * 加载远程设备声音
	 * 
	 * @param equipment 设备
	 * @return 可能出现的错误码g 设备不存在<br>
	 * @return Response data:<br>
	 *         {"statusCode":"1"}<br>
	 *                      <br>
	 * @return Response data:(如果有数据的情况):<br>
	 *         {"voice":0,"muteIn":0,"muteOut":0}
	 */
	Volume getVolume(Equipment equipment);

	/**
	 * 获取本地数据库中配置的声音信息
	 * 
	 * @return 可能出现的错误码g 设备不存在<br>
	 * @return Response data:<br>
	 *         {"statusCode":"1"}<br>
	 *                      <br>
	 * @return Response data:(如果有数据的情况):<br>
	 *         {"voice":0,"muteIn":0,"muteOut":0}
	 */
	Volume getLocalConfigVolume();

	/**
	 * 修改当前系统的声音信息，主要是数据库里面的数据
	 * 
	 * @param volume 声音配置信息
	 */
	void saveLocalConfigVolume(Volume volume);

	/**
	 * 修改用户密码
	 * 
	 * @param userName
	 * @param oldMd5Pass 加密后旧密码
	 * @param newMd5Pass 加密后新密码
	 * @return 可能出现的错误码<br>
	 *         0:success<br>
	 *         g username password falid<br>
	 *                      <br>
	 * @return Response data(如果有数据的情况):<br>
	 *         success=true<br>
	 */
	int modifyUserPwd(String userName, String oldMd5Pass, String newMd5Pass);

	/**
	 * 添加白名单车辆数据
	 * @param sourceType 数据源类型，可能是.xlsx，.xls，.text
	 * @param excelData  导入的数据 xlsx
	 * @param passportType  车类别选择
	 * @return
	 * @throws Exception
	 */
	String importPlateFromExcel(String sourceType, InputStream excelData,String passportType, String remark) throws Exception;

	/**
	 * 导入临时车粘贴文件进行出入场
	 * @param sourceType 数据源类型，可能是.xlsx，.xls，.text
	 * @param excelData  导入的数据 xlsx
	 * @return key导入成功个数 ,value:错误描述
	 */
	KeyValueEntry<Integer,String> importPresenceRecordFromExcel(String sourceType, InputStream excelData, String importType, String importClass) throws Exception;

	/**
	 * 导出临时车粘贴模板
	 * @throws Exception 
	 */
	void exportImportTempExcel(OutputStream os) throws Exception;

	/**
	 * 导出白名单通用模板
	 * @throws Exception 
	 */
	void exportPlateClientExcel(OutputStream os) throws Exception;

	/**
	 * 快捷支付管理
	 * @param selfPay
	 */
	void asynHandleSelfPay(CarparkPassSelfPay selfPay);
	/**
	 * 优惠信息管理
	 * @param discount
	 */
	void asynHandleDiscount(CarparkPassDiscount discount);

	/**
	 * 是否用扫码或刷卡
	 * @param code
	 */
	boolean isAlipayScanCode(String code);

	/**
	 * Reports whether a scanned payment code is accepted as a WeChat Pay code, the counterpart of
	 * isAlipayScanCode. The caller uses the answer to pick the payment channel before calling
	 * doScanCodePay, so a code must not test true for both methods.
	 */
	boolean isWeixinPayScanCode(String code);

    /**
     * 是否支持微信扫码
     */
    boolean isEnableWeixinPayCode();

    /**
     * 是否支持支付宝扫码
     */
    boolean isEnableAliPayCode();


    /**
	 * 执行扫码支付
	 * @param code     扫码内容
	 * @param session  通行会话
	 * @param onlyCash 是否只支持现金支付，对于动态二维码支付窗模式，只能现金支付
	 * @return Map:
	 * ["payType"] String 支付方式 参考: Cost.PAY_TYPE_ALI_SCAN_CODE.
	 * ["stateCode"] String 支付结果状态代码 参考: Cost.ALI_SCAN_STATE_***.
	 * ["stateDescribe"] String 如果支付失败，这里提示支付的失败原因。如果支付成功，这里是现金预约支付成功提示语
	 * ["tradeNo"] String 交易号.
	 * ["userId"] String 支付宝用户ID.
	 * ["mod"] String ALI_SCAN_MOD_COMPCONFIG 主动模式. ALI_SCAN_MOD_FIXED 被动模式.
	 */
	Map<String, Object> doScanCodePay(String code, PassSession session, boolean onlyCash);

    /**
     * 跟doScanCodePay一样
     */
    Map<String, Object> doServerScanCodePay(Map<String, Object> jsonParam);

	/**
	 * 查询扫码支付的状态
	 */
	Map<String, Object> doQueryScanPayState(String payType, String orderNo);

    /**
     * 跟doQueryScanPayState一样
     */
    Map<String, Object> doServerQueryScanPayState(Map<String, Object> jsonParam);

	/**
	 * 取消扫码支付
	 * @return Map:
	 * ["payType"] String 支付方式 参考: ali_barcode.isALi ? Cost.PAY_TYPE_ALI_SCAN_CODE ： Cost.PAY_TYPE_WEIXIN.
	 * ["stateCode"] String 支付结果状态代码 参考: Cost.ALI_SCAN_STATE_***.
	 * ["stateDescribe"] String 如果支付失败，这里提示支付的失败原因。如果支付成功，这里是现金预约支付成功提示语.
	 * ["tradeNo"] String 交易号
	 * ["userId"] String 支付宝用户ID
	 * ["mod"] String ALI_SCAN_MOD_COMPCONFIG 主动模式. ALI_SCAN_MOD_FIXED 被动模式.
	 */
	Map<String, Object> doCancelScanPay(String payType, String orderNo);

    /**
     * 跟doCancelScanPay一样
     */
    Map<String, Object> doServerCancelScanPay(Map<String, Object> jsonParam);

	/**
	 * Starts a senseless (plate-bound, no-scan) payment for the order in the given pass session.
	 * The payType and orderNo identify the order in the same way as in doQueryScanPayState and
	 * doCancelScanPay.
	 */
	Map<String, Object> doSenselessPay(String payType, String orderNo, PassSession session);

	/**
	 * Server-side form of doSenselessPay. It takes the same inputs packed into a JSON-style
	 * parameter map, in the way the other doServer* methods mirror their session-based
	 * counterparts.
	 */
	Map<String, Object> doServerSenselessPay(Map<String, Object> jsonParam);

	/**
	 * 设置扬声器音量 音量值区间为0-100
	 *
	 * @return 返回修改之前的原音量
	 */
	KeyValueEntry<String, String> setVolume();

	/**
	 * 添加交班监听器
	 * 
	 * @param listener
	 */
	void addChangeShiftsListener(ChangeShiftsListener listener);

	/**
	 * 移除交班监听器
	 * 
	 * @param listener
	 */
	void removeChangeShiftsListener(ChangeShiftsListener listener);

    /**
     * 获取交班监听器
     */
    Collection<ChangeShiftsListener> getChangeShiftsListeners();

	/**
	 * 关闭所有其它主机的弹屏dialog
	 *
	 * @param parkingCode
	 * @param passDetailNo
	 * @param dialogType
	 * @param confirmDate
	 */
	void closeConfirmDialogWithout(String parkingCode, String passDetailNo, int dialogType, Date confirmDate);

	/**
	 * 通知其它主机处理完成本次的弹屏，兼容多出口集中扫码的情况
	 *
	 * @param parkingCode
	 * @param passDetailNo
	 * @param passType
	 */
	void notifyOtherHostsHandling(String parkingCode, String passDetailNo, int passType);

	/**
	 * 实例化查询缴费信息
	 * @param passport
	 * @return
	 */
	KeyValueEntry<CarparkPassport,KeyValueEntry<CarparkPassportType,CarparkPresenceRecord>> queryRechargeMutiTempRecord(CarparkPassport passport);

}
