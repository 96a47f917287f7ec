/*
 * Declares the remote call that asks the cloud payment server for a vehicle's payment order,
 * matches plates, and returns the outcome as a PaymentResult.
 */
package com.evrovex.carparking.fragment.mpayapi;

import com.evrovex.carparking.fragment.mpayapi.vo.PaymentResult;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryParkingVehiclesResponse;
import com.brasavo.framework.transfer.connection.RemoteService;

import java.util.Map;

public interface MpayApiRemoteService extends RemoteService {

    /**
     * 查询云平台订单信息，本地车牌与云平台车牌匹配，生成自主支付记录
     */
    public PaymentResult queryMPayOrder(QueryParkingVehiclesResponse parkingVehiclesResponse, Map<String, Object> params);
}
