package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ServiceAction;

/**
 * 在收到请求的线程中直接执行的ServiceAction，保证同一会话上的请求按到达顺序处理
 */
public interface SyncRunAction extends ServiceAction {

}
