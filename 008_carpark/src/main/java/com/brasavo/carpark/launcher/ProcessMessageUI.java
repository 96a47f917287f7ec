package com.brasavo.carpark.launcher;

/**
 * 主要描述启动与关闭的接口，注意不是界面
 */
public interface ProcessMessageUI {

    /**
     * show process message.
     *
     * @param message 启动或停止时显示的信息
     */
    public void setprocessMessage(String message);

}
