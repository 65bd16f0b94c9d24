/*
 * Wraps another ServerSocket and hands accept and getLocalPort to it, while keeping a shared map
 * of accepted remote client sockets and their accept times. Before a new remote client is
 * recorded, entries with no remote address or the same host are dropped, so each host keeps only
 * its latest socket.
 */
package com.zenriza.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class WrapperServerSocket extends ServerSocket {
	
	private ServerSocket base;
	private Map<Socket, Date> mapUser;
	
	public WrapperServerSocket(ServerSocket serverSocket, Map<Socket, Date> mapUser) throws IOException {
		super();
		base=serverSocket;
		this.mapUser = mapUser;
	}
	
	@Override
	public int getLocalPort() {
		return this.base.getLocalPort();
	}
	
	@Override
	public Socket accept() throws IOException {
		Socket baseSocket;
			baseSocket = this.base.accept();
			
			System.out.println("ACCEPTING CLIENT:"+baseSocket);
			InetAddress local = Global.getLocalHost();
			InetAddress remote = baseSocket.getInetAddress();
			// Connections from Global.getLocalHost are returned without being tracked or evicting
			// anything.
			if (!local.equals(remote)){
				this.checkSocket(baseSocket);				
				mapUser.put(baseSocket, new Date());
			}
		return baseSocket;
	}


	// Drops disconnected sockets and earlier sockets from the same remote address
	private void checkSocket(Socket sock) {
		Iterator<Socket> it = mapUser.keySet().iterator();
		Socket sockTemp;
		while (it.hasNext()) {
			sockTemp = it.next();
			
			if (sockTemp.getRemoteSocketAddress()==null || sock.getInetAddress().equals(sockTemp.getInetAddress()) ) {
				it.remove();
			}			
		}
		
	}

	public Map<Socket, Date> getMapUser() {
		return this.mapUser;
	}
	
	
}
