package com.brasavo.carpark.service;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Operations for third-party callers, as ThirdInvokeServiceImpl serves them: the calls of
 * service.remote.ThirdInvokeService less the four fee and space ones that it does not serve.
 * Every method writes its reply to the supplied PrintWriter and returns nothing, so the caller
 * owns the writer and must flush or close it.
 */
public interface ThirdInvokeService {

    /**
     * 查询记录识别车牌
     *
     * @param queryParams
     * @param writer
     */
    void queryRegPlateRecords(Map<String, String> queryParams, PrintWriter writer);

    /**
     * 查询所有摄像头
     *
     * @param reqParams
     * @param writer
     */
    void queryAllCameras(Map<String, String> reqParams, PrintWriter writer);


    /**
     * 触发摄像头抬杆
     *
     * @param reqParams
     * @param writer
     */
    void openPole(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 触发摄像头落杆
     *
     * @param reqParams
     * @param writer
     */
    void downPole(Map<String, String> reqParams, PrintWriter writer);

    /***
     * 软触发
     *
     * @param reqParams
     * @param writer
     */
    void softTrigger(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询摄像头状态
     *
     * @param reqParams
     * @param writer
     */
    void obtainCamerasSate(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询配置项
     *
     * @param reqParams
     * @param writer
     */
    void queryConfigItems(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 新增配置项
     *
     * @param reqParams
     * @param writer
     */
    void addConfigItem(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 修改配置项
     *
     * @param reqParams
     * @param writer
     */
    void modifyConfigItem(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 删除配置项
     *
     * @param reqParams
     * @param writer
     */
    void deleteConfigItem(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 通行人工确认处理方式
     *
     * @param queryParams
     * @param writer
     */
    void passConfirmOption(Map<String, Object> queryParams, PrintWriter writer);

    /**
     * 删除在场记录
     *
     * @param reqParams
     * @param writer
     */
    void rmPresenceRecord(Map<String, Object> reqParams, PrintWriter writer);

    /**
     * 查询所有主机通行通道
     *
     * @param reqParams
     * @param writer
     */
    void queryAllPassChannel(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询所有车型
     *
     * @param reqParams
     * @param writer
     */
    void queryAllCarType(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询所有证件类型
     *
     * @param reqParams
     * @param writer
     */
    void queryAllPassportType(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询隶属车
     *
     * @param reqParams
     * @param writer
     */
    void queryRegisterPlate(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 新增隶属车
     *
     * @param reqParams
     * @param writer
     */
    void addRegisterPlate(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 删除隶属车
     *
     * @param reqParams
     * @param writer
     */
    void delRegisterPlate(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 修改隶属车
     *
     * @param reqParams
     * @param writer
     */
    void modifyRegisterPlate(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询在场记录
     *
     * @param reqParams
     * @param writer
     */
    void queryPresenceRecord(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询通行记录
     *
     * @param reqParams
     * @param writer
     */
    void queryPassRecord(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询优惠政策
     *
     * @param reqParams
     * @param writer
     */
    void queryDiscountPojs(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 车牌优惠
     *
     * @param reqParams
     * @param writer
     */
    void plateDiscount(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 查询历史车牌优惠记录
     *
     * @param reqParams
     * @param writer
     */
    void queryPlateDiscounts(Map<String, String> reqParams, PrintWriter writer);

    /**
     * 车道最近会话
     *
     * @param reqParams
     * @param writer
     */
    void queryLaneLatestSession(Map<String, String> reqParams, PrintWriter writer) throws Exception;

    /**
     * 修改在场车辆类型
     *
     * @param reqParams
     * @param writer
     */
    void modifyPresenceCarType(Map<String, String> reqParams, PrintWriter writer) throws Exception;

    /**
     * 车位信息
     *
     * @param reqParams
     * @param writer
     */
    void queryParkingSpaces(Map<String, String> reqParams, PrintWriter writer);
}
