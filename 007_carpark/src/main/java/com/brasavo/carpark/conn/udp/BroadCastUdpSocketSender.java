/*
 * Keeps one multicast UDP handle for each usable network interface and its IPv4 address, and gives
 * callers the current set for broadcasting. getBroadCastSendHandles reads the interface map, which
 * getAllValidInterface caches for two seconds. It then matches that map against the handles
 * already registered under this class's name prefix: stopped ones are rebuilt through
 * createCommunicationHandle, and handles whose interface has gone are shut down. Between calls the
 * handles live only in CommunicationHandleManger, where they are found again by name. shutdown
 * sets a flag that makes later calls return empty lists, and then closes every prefixed handle.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.CommunicationHandleManger;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPAppXProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.communication.udp.MulticastUdpSocketHandle;
import com.brasavo.framework.communication.udp.UDPResponseSenderFactory;
import com.brasavo.framework.communication.udp.UDPFrameXProtocolHandler;
import com.brasavo.framework.communication.udp.UDPKeyGetter;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Key;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class BroadCastUdpSocketSender {

    /**
     * Each handle name is this prefix plus "<interface>_<address>". getAllHandlerMap and closeAll
     * select handles by this prefix alone, so any handle registered under it is treated as one of
     * this sender's handles.
     */
    private static final String NAMEPRFIX = BroadCastUdpSocketSender.class.getName()+"_";

    /**
     * Interface cache, replaced only in getAllValidInterface. lastVs holds the service clock time
     * of the last rescan.
     */
    private volatile Map<String,Collection<String>> allValidInterfaceMap;
    private volatile long lastVs;

    private AtomicBoolean shutdown = new AtomicBoolean(false);

    /**
     * Passed through UDPKeyGetter into the crypto factory of each new handle's protocol chain.
     */
    private java.security.Key key;

    public BroadCastUdpSocketSender(Key key) {
        this.key = key;
    }

    /**
     * Synchronized so that two callers do not both create a handle under the same name.
     */
    public synchronized List<CommunicationHandle> getBroadCastSendHandles()
    {
        if(shutdown.get()) return new LinkedList<>();

        Map<String,Collection<String>> listMap;

        try {
            listMap= getAllValidInterface();
        } catch (IOException e) {
            ServiceLog.getLog().error(e.getMessage(),e);
            return  new LinkedList<>();
        }

        if(listMap == null || listMap.isEmpty())
        {
            closeAll();
            return new LinkedList<>();
        }

        // Matched entries are removed from this snapshot as the loop finds them. Whatever is left
        // afterwards has no current interface and address pair.
        Map<String,CommunicationHandle> handleMap = getAllHandlerMap();

        List<CommunicationHandle> rList = new LinkedList<>();

        for(Map.Entry<String,Collection<String>> entry : listMap.entrySet())
        {
            for(String bindIp : entry.getValue())
            {
                 String name = NAMEPRFIX + entry.getKey()+"_"+bindIp;
                 CommunicationHandle h = handleMap.remove(name);

                 // A handle that is registered but not started is shut down and replaced by a
                 // fresh one.
                 if(h!=null && !h.isStart())
                 {
                    try {
                        h.shutdown();
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage());
                    }
                    h = null;
                 }

                 if(h==null)
                 {
                    // If creation fails this returns null, and that pair is left out of this
                    // round. It is tried again on the next call.
                    h = createCommunicationHandle(entry.getKey(),bindIp);

                    if(h!=null)
                    {
                        rList.add(h);
                    }

                 }else {
                     rList.add(h);
                 }
            }
        }

        if(!handleMap.isEmpty())
        {
            for(CommunicationHandle h : handleMap.values())
            {
                try {
                    h.shutdown();
                } catch (Exception ex) {
                    ServiceLog.getLog().warn(ex.getMessage());
                }
            }
        }

        // shutdown is not synchronized and may run during the loop, so the flag is checked again
        // here and anything just created is closed.
        if(shutdown.get())
        {
            shutdown();
            return new LinkedList<>();
        }

        return rList;
    }


    /**
     * Appends, in order, the HMP application handler, the UDP frame handler built with 1004, and
     * the root write handler. The handler's string argument is a random string from
     * getNewNumberString(8) followed by the current millisecond time, so it differs for each
     * chain.
     */
    protected ReadWriteProtocolHandlerChain createReadWriteProtocolHandlerChain(MulticastUdpSocketHandle handle,java.security.Key key){
        ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
        HMPResponseSenderFactory resFactory = new UDPResponseSenderFactory(handle);
        rwchain.appendNextProtocolHandler(new HMPAppXProtocolHandler(resFactory,new HMPServiceActionManager(),RandomStringGenerator.getDefaultInstance().getNewNumberString(8)+System.currentTimeMillis(),new SymmetricCryptoFactory(
                new UDPKeyGetter(key))));

        rwchain.appendNextProtocolHandler(new UDPFrameXProtocolHandler(1004));


        rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());


        return rwchain;

    }

    private CommunicationHandle createCommunicationHandle(String ifaceName,String bindIp)
    {
        try {
            String name = NAMEPRFIX + ifaceName+"_"+bindIp;
            MulticastUdpSocketHandle handle = new MulticastUdpSocketHandle(name);
            Map<String, String> config = new HashMap<>();
            // Binding to port 0 lets the system pick any free local port.
            config.put("accept.udp.port", String.valueOf(0));


            if(bindIp!=null&&bindIp.length()>0)
            {
                config.put("accept.udp.host",bindIp);
            }

            handle.setConfig(config);
            handle.setTimeoutObjectPool(ServiceUtil.getServiceContext().getTimeoutObjectPool());
            handle.setProtocolHandlerChain(createReadWriteProtocolHandlerChain(handle, key));
            // After start, the handle must be found in CommunicationHandleManger under its name,
            // because later calls only reach it through that registry. If it is not there, the
            // handle is shut down and the exception thrown is caught below, which makes the method
            // return null.
            handle.start();


            if(CommunicationHandleManger.getCommunicationHandle(name)==null)
            {
                handle.shutdown();
                throw new RuntimeException("Please check! Multicastudpsockethandle started! But communication handle manger didn't find out");
            }

            return handle;

        }catch (Exception ex)
        {
            ServiceLog.getLog().warn("Start exception! ",ex);
        }

        return null;
    }


    /**
     * Rescans only when there is no cache or the last scan is over 2000 ms old. For example, after
     * a scan at time 10000, a call at 11500 reuses the map, while a call at 12001 rebuilds it.
     */
    private Map<String,Collection<String>> getAllValidInterface() throws IOException {
        long mills = ServiceUtil.getServiceContext().currentTimeMillis();

        if(allValidInterfaceMap==null || (mills - lastVs) >2000)
        {
            Map<String,Collection<String>> listMap = new HashMap<>();

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements())
            {
                NetworkInterface i = interfaces.nextElement();

                // Skips interfaces that are down, cannot multicast, or are loopback,
                // point-to-point or virtual.
                if(!i.isUp()||!i.supportsMulticast()||i.isLoopback()||i.isPointToPoint()||i.isVirtual())
                {
                    continue;
                }

                Enumeration<InetAddress> addresses = i.getInetAddresses();

                while(addresses.hasMoreElements())
                {
                    InetAddress addr = addresses.nextElement();

                    if(addr.isLoopbackAddress())
                    {
                        continue;
                    }

                    if(addr instanceof Inet4Address)
                    {
                        Collection<String> list = listMap.get(i.getName());

                        if(list==null)
                        {
                            list = new TreeSet<>();
                            listMap.put(i.getName(),list);
                        }

                        // Because of the break below, each TreeSet holds at most one address.
                        list.add(addr.getHostAddress());
                        // only the first IPv4 address of each interface is used
                        break;
                    }
                }
            }

            lastVs = ServiceUtil.getServiceContext().currentTimeMillis();
            allValidInterfaceMap = listMap;
        }

        return allValidInterfaceMap;
    }

    private Map<String,CommunicationHandle> getAllHandlerMap()
    {
        Map<String,CommunicationHandle> vmap= new HashMap<>();

        Enumeration<CommunicationHandle> handles = CommunicationHandleManger.getCommunicationHandles();

        while(handles.hasMoreElements())
        {
            CommunicationHandle handle = handles.nextElement();

            if(handle!=null&&handle.getName().startsWith(NAMEPRFIX))
            {
                vmap.put(handle.getName(),handle);
            }
        }
        return vmap;
    }

    /**
     * Shuts down every prefixed handle in the registry. An IOException is logged and the loop
     * continues.
     */
    private void closeAll()
    {
        Enumeration<CommunicationHandle> handles = CommunicationHandleManger.getCommunicationHandles();

        while(handles.hasMoreElements())
        {
            CommunicationHandle handle = handles.nextElement();

            if(handle!=null&&handle.getName().startsWith(NAMEPRFIX))
            {
                try{handle.shutdown();}catch (IOException e){
                    ServiceLog.getLog().warn(e.getMessage());
                }
            }
        }
    }

    public void shutdown()
    {
        // The flag is set before closing, so a getBroadCastSendHandles call already in progress
        // sees it at its final check.
        shutdown.set(true);
        closeAll();
    }

}
