/*
 * Holds the settings of a UDP listener (accept name and port, action manager, crypto, wait-key
 * prefix, resend count and ACK timeout) and builds a new read/write handler chain from them for
 * each endpoint. The retry setters accept only positive values, so otherwise the defaults of 2
 * resends and 1000 ms stay in place.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;
import com.brasavo.framework.communication.protocol.hmp.HMPActionProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPUDPFrameProtocolHandler;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.communication.udp.UDPResponseSenderFactory;

/**
 * 停车系统UDP config
 *
 */
public class CarparkUdpConfig implements UDPConfig {

	
	protected ServiceActionManager manager;
	protected HMPActionCrypto actionCrypto;
	
	/**
	 * Passed unchanged to the action handler and read only when a chain is built.
	 */
	protected String waitKeyprex;
	protected String acceptName;
	protected int port;
	
	protected int reSendTimes = 2;
	protected int waitAckTimeMills = 1000;
	

	public CarparkUdpConfig(String acceptName,
                            int acceptPort,
                            ServiceActionManager actionManager,
                            HMPActionCrypto crypto,
                            String waitKeyprex) {
		this.acceptName=acceptName;
		this.port=acceptPort;
		this.manager=actionManager;
		
		this.actionCrypto=crypto;
		this.waitKeyprex=waitKeyprex;
	}

	
	/**
	 * Each call creates a new chain and a new response sender factory tied to this port and the
	 * given endpoint. Handlers are appended in this order: action, frame (built with 931), carpark
	 * proxy, root write.
	 */
	public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint udpEndpoint) {
		
		ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
		UDPResponseSenderFactory resFactory = new UDPResponseSenderFactory(port,udpEndpoint);
		
		// manager, actionCrypto and waitKeyprex are read at this point, so later setter calls
		// affect only chains built afterwards.
		rwchain.appendNextProtocolHandler(new HMPActionProtocolHandler(
				resFactory,
				manager,
				actionCrypto,
				waitKeyprex));
		
		rwchain.appendNextProtocolHandler(new HMPUDPFrameProtocolHandler(931));
		rwchain.appendNextProtocolHandler(new CarparkUdpProxyProtocolHandler());
		rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
		
		return rwchain;
	}


	public int getReSendTimes() {
		return this.reSendTimes;
	}

	public int getACKTimeoutMills() {
		return this.waitAckTimeMills;
	}

	/**
	 * Non-positive values are ignored: setResendTimes(0) keeps the previous count, for example the
	 * default 2.
	 */
	public void setResendTimes(int reSendTimes) {
        if( reSendTimes > 0 ) {
            this.reSendTimes = reSendTimes;
        }
	}
	
	/**
	 * The same rule applies here: setWaitAckTimeMills(-5) leaves the timeout at its current value,
	 * 1000 ms by default.
	 */
	public void setWaitAckTimeMills(int waitAckTimeMills) {
        if( waitAckTimeMills > 0 ) {
            this.waitAckTimeMills = waitAckTimeMills;
        }
    }
	
	public HMPActionCrypto getActionCrypto() {
        return actionCrypto;
    }
	public void setActionCrypto(HMPActionCrypto actionCrypto) {
        this.actionCrypto = actionCrypto;
    }
	public String getWaitKeyprex() {
        return waitKeyprex;
    }
	public void setWaitKeyprex(String waitKeyprex) {
        this.waitKeyprex = waitKeyprex;
    }

    public String getAcceptName() {
        return acceptName;
    }

    /**
     * The same port is also handed to each response sender factory in createProtocolHandlerChain.
     */
    @Override
    public int getAcceptPort() {
        return port;
    }

}
