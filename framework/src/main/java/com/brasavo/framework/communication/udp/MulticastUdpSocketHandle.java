/*
 * Sends and receives UDP datagrams through a MINA NioDatagramAcceptor that doStart opens and
 * doShutdown closes. doStart reads host, port and group from the configuration, binds, and joins
 * the group if one is set. Each datagram that arrives is copied into a ByteBufferPacket and passed
 * to receive together with its sender. write sends from the bound local address to a target. Every
 * method reads the acceptor field once into a local, so each call works on one acceptor even if
 * doShutdown clears the field meanwhile.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Collections;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSession;

/**
 * 一个可广播、可发往组播地址的 UDP 套接字（MINA）。配置项 accept.udp.port（0 为系统选择）和
 * accept.udp.host（绑定的本机地址，缺省为全部地址）；设了 accept.udp.group 时，它如 MulticastSocket 一样
 * 与本机其他接收者共用端口，并在每个可组播的网络接口上加入该组。收到的每个数据报以 ByteBufferPacket 交给处理器链。
 */
public class MulticastUdpSocketHandle extends CommunicationHandle {

	private NioDatagramAcceptor acceptor;

	public MulticastUdpSocketHandle(String name) {
		super(name);
	}

	@Override
	protected void doStart() throws IOException {
		String host = getConfig("accept.udp.host");
		String port = getConfig("accept.udp.port");
		String group = getConfig("accept.udp.group");
		NioDatagramAcceptor a = new NioDatagramAcceptor();
		a.getSessionConfig().setBroadcast(true);
		// Address reuse is turned on only for a group, so several receivers on one host can bind
		// the group's port.
		a.getSessionConfig().setReuseAddress(group != null);
		// 64 KiB is at least the largest IPv4 UDP payload of 65,507 bytes.
		a.getSessionConfig().setReadBufferSize(65536);
		a.getSessionConfig().setReceiveBufferSize(256 * 1024);
		a.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				IoBuffer buf = (IoBuffer) message;
				// The remaining bytes are copied into a new array so the packet owns its data
				// apart from MINA's IoBuffer.
				byte[] bytes = new byte[buf.remaining()];
				buf.get(bytes);
				SocketAddress source = session.getRemoteAddress();
				receive(new ByteBufferPacket(ByteBuffer.wrap(bytes), source), source);
			}
		});
		// A missing port becomes 0 and the system picks one, which getLocalAddress then reports;
		// text that is not a number throws NumberFormatException.
		int p = port == null ? 0 : Integer.parseInt(port.trim());
		try {
			// A missing or empty host binds to every local address.
			a.bind(host == null || host.length() == 0 ? new InetSocketAddress(p) : new InetSocketAddress(host, p));
			if (group != null) {
				joinGroup(a, InetAddress.getByName(group));
			}
		} catch (IOException ex) {
			// If binding or joining fails, the acceptor is disposed and the field stays null, so
			// write reports the handle as closed.
			a.dispose();
			throw ex;
		}
		// The field is set only after both bind and join have succeeded.
		acceptor = a;
	}

	/**
	 * MINA 不提供组播：经它为该组建的会话取得绑定的 DatagramChannel 来加入
	 */
	private static void joinGroup(NioDatagramAcceptor a, InetAddress group) throws IOException {
		DatagramChannel channel;
		try {
			Field f = NioSession.class.getDeclaredField("channel");
			f.setAccessible(true);
			// The session is created on the acceptor's bound channel, so reading its private
			// channel field gives the socket that must join the group.
			channel = (DatagramChannel) f.get(a.newSession(new InetSocketAddress(group, a.getLocalAddress().getPort()), a.getLocalAddress()));
		} catch (ReflectiveOperationException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Interfaces that are down or cannot multicast are skipped; a join that fails throws
			// IOException, which doStart's catch handles.
			if (i.isUp() && i.supportsMulticast()) {
				channel.join(group, i);
			}
		}
	}

	@Override
	protected void doShutdown() throws IOException {
		NioDatagramAcceptor a = acceptor;
		// The field is cleared before unbinding, so a later write sees the handle as closed.
		acceptor = null;
		if (a != null) {
			a.unbind();
			a.dispose();
		}
	}

	/**
	 * @return 实际绑定的地址
	 */
	public InetSocketAddress getLocalAddress() {
		NioDatagramAcceptor a = acceptor;
		return a == null ? null : a.getLocalAddress();
	}

	@Override
	public void write(ByteArrayPacket packet, SocketAddress target) throws IOException {
		NioDatagramAcceptor a = acceptor;
		if (a == null) {
			throw new IOException(getName() + " is closed!");
		}
		if (target == null) {
			throw new IOException("Unknown target address!");
		}
		// Only the packet's slice, from its offset for its length, is copied into the datagram.
		byte[] bytes = new byte[packet.getByteArrayLength()];
		System.arraycopy(packet.getByteArray(), packet.getByteArrayOffset(), bytes, 0, bytes.length);
		// The session is created from the bound local address, so the datagram leaves from the
		// bound port.
		a.newSession(target, a.getLocalAddress()).write(IoBuffer.wrap(bytes));
	}
}
