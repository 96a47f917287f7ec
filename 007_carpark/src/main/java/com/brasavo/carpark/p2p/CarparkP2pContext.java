/*
 * Builds the carpark side's P2P runtime on top of a shared service context. The constructor
 * registers the P2P message actions on an HMP action manager. start() then creates the local key
 * holder, schedules periodic connection and reverse-connection checks, configures a MINA TCP
 * connector and opens a UDP connection factory on a randomly chosen port. The getters expose these
 * objects through the P2pContext interface, while time, the timeout pool and worker threads come
 * from the service context. destroy() tears down what start() set up.
 */
package com.brasavo.carpark.p2p;

import com.brasavo.carpark.cloud.CloudConnectTransferCrypto;
import com.brasavo.carpark.p2p.media.P2pCameraLiveDataAction;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RsaCrypto;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.tcp.DispathConnectIoHandler;
import com.brasavo.framework.p2p.DefaultP2pConnSessionManager;
import com.brasavo.framework.p2p.LocalHost;
import com.brasavo.framework.p2p.P2PUDPConnectionFactory;
import com.brasavo.framework.p2p.P2pConnSessionManager;
import com.brasavo.framework.p2p.P2pContext;
import com.brasavo.framework.p2p.action.P2pConnectionAction;
import com.brasavo.framework.p2p.action.P2pDigHoleAction;
import com.brasavo.framework.p2p.action.P2pHandshakeAction;
import com.brasavo.framework.p2p.action.P2pHeartbeatAction;
import com.brasavo.framework.p2p.action.P2pReverseConnectAction;
import com.brasavo.framework.p2p.action.P2pSessionCloseAction;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class CarparkP2pContext implements P2pContext
{
    private ServiceContext serviceContext;
    
    private ServiceActionManager serviceActionManager;
    
    private DefaultP2pConnSessionManager p2pConnSessionManager;
    
    /**
     * Holds the handles of the jobs scheduled in start() so destroy() can cancel them later.
     */
    private ConcurrentLinkedQueue<ScheduledFuture<?>> jobScheduledFutures;
    
    private P2PUDPConnectionFactory p2pUDPConnectionFactory;
    
    private P2pLocalHost p2pLocalHost;
    
    private RsaCrypto cloudConnectTransferCrypto;
    
    private NioSocketConnector connector;

    public CarparkP2pContext(ServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
        
        jobScheduledFutures = new ConcurrentLinkedQueue<ScheduledFuture<?>>();
        
        serviceActionManager = new HMPServiceActionManager();
        
        p2pConnSessionManager = new DefaultP2pConnSessionManager();
        
        // Registration happens once here, so the action manager is complete before start() passes
        // it to the UDP factory.
        registerServiceAction();
    }
    
    private void registerServiceAction()
    {
        serviceActionManager.register(new P2pDigHoleAction());
        serviceActionManager.register(new P2pHandshakeAction());
        serviceActionManager.register(new P2pHeartbeatAction());
        serviceActionManager.register(new P2pReverseConnectAction());
        serviceActionManager.register(new P2pSessionCloseAction());
        serviceActionManager.register(new P2pConnectionAction());
        serviceActionManager.register(new P2pCameraLiveDataAction());
    }

    @Override
    public long currentTimeMillis()
    {
        return serviceContext.currentTimeMillis();
    }
    
    

    @Override
    public CommonCrypto getCloudConnectTransferCrypto()
    {
        // Built on the first call from the cloud public key and reused on later calls.
        if(cloudConnectTransferCrypto == null){
            cloudConnectTransferCrypto = new RsaCrypto(CloudConnectTransferCrypto.getCloudPublicKey());
        }
        return cloudConnectTransferCrypto;
    }

    @Override
    public LocalHost getLocalHost()
    {
        // Null until start() has run; each start() call replaces it with a fresh key holder.
        return p2pLocalHost;
    }

    @Override
    public P2PUDPConnectionFactory getP2PUDPConnectionFactory()
    {
        // Null before start(), and it stays null if creating the factory in start() threw.
        return p2pUDPConnectionFactory;
    }

    @Override
    public P2pConnSessionManager getP2pConnSessionManager()
    {
        return p2pConnSessionManager;
    }

    public ServiceActionManager getP2pServiceActionManager()
    {
        return serviceActionManager;
    }

    @Override
    public TimeoutObjectPool getTimeoutObjectPool()
    {
        return serviceContext.getTimeoutObjectPool();
    }

    public ExecutorService getWorkThreadPool()
    {
        return serviceContext.getWorkThreadPool();
    }
    
    public void start()
    {
        p2pLocalHost = new P2pLocalHost();
        // The connection check first runs after 3 s and then every 3 s; the reverse-connection
        // timeout check below starts after 5 s and repeats every 5 s.
        jobScheduledFutures.add(serviceContext.schedule(getP2pConnSessionManager().getCheckConnectJob(), 3, 3, TimeUnit.SECONDS));
        jobScheduledFutures.add(serviceContext.schedule(P2pReverseConnection.newCheckTimeoutJob(), 5, 5, TimeUnit.SECONDS));
        
        connector = new NioSocketConnector();
        // Connect attempts give up after 8000 ms; reads start with an 8192-byte buffer that may
        // grow to 64 KiB, matching the socket receive and send buffers.
        connector.setConnectTimeoutMillis(8000);
        connector.getSessionConfig().setReadBufferSize(8192);
        connector.getSessionConfig().setMaxReadBufferSize(64*1024);
        connector.getSessionConfig().setReceiveBufferSize(64*1024);
        connector.getSessionConfig().setSendBufferSize(64*1024);
        connector.setHandler(new DispathConnectIoHandler());
        
        int[] udpPorts = new int[]{6234,6235,6236,6237,6238,6239,6241,6242,6243,6244,6245,6246,6247};
        
        // pick a random local UDP port from the list
        Random r = new Random();
        // nextInt(13) returns 0 to 12, so any entry can be chosen; for example, index 6 selects
        // 6241.
        int udpPorts_index = r.nextInt(udpPorts.length);

        try
        {
            p2pUDPConnectionFactory =  P2PUDPConnectionFactory.createInstance(
                    serviceContext.getUDPEndpoint(), getP2pServiceActionManager(), 6001, 20000,udpPorts[udpPorts_index],null);
        }
        catch (IOException e)
        {
            // The failure is only logged, so start() returns normally without a UDP factory.
            LogUtil.getLog().info(e.getMessage(), e);
        }
    }
    
    public void destroy()
    {
        if (jobScheduledFutures != null)
        {
            ScheduledFuture<?> job;
            // poll removes each handle as it goes, so a second destroy() finds nothing to cancel;
            // cancel(true) also interrupts a job that is running.
            while((job = jobScheduledFutures.poll()) != null)
            {
                try
                {
                    job.cancel(true);
                }
                catch (Exception e)
                {}
            }
        }
        
        try
        {
            // Each shutdown step has its own try block, so an exception in one still lets the
            // later steps run: reverse connections, then sessions, then the connector.
            P2pReverseConnection.closeAll();
        }
        catch (Exception e)
        {}

        try
        {
            p2pConnSessionManager.closeAllSession();
        }
        catch (Exception e)
        {}
        
        try
        {
            // The connector only exists after start(), so calling destroy() before start() skips
            // this step.
            if(connector != null){
                connector.dispose();
            }
        }
        catch (Exception e)
        {}
    }

    @Override
    public NioSocketConnector getNioSocketConnector()
    {
        return connector;
    }
}
