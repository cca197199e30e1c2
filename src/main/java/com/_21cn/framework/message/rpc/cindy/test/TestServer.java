/*
 * Loads the "rpcserver" bean from spring.rpc.cindy.server.xml and starts it. It then prints the
 * server's statistics every five seconds for 1000 rounds, about 83 minutes, before main returns.
 */
package com._21cn.framework.message.rpc.cindy.test;

import com._21cn.framework.message.rpc.cindy.DefaultRPCServer;
import com._21cn.framework.util.SpringContainer;

public class TestServer {
	public static void main(String[] args){
		SpringContainer springContainer = new SpringContainer("spring.rpc.cindy.server.xml"); 
		DefaultRPCServer rpcserver = (DefaultRPCServer) springContainer.getBean("rpcserver");
		rpcserver.start();
		for(int i = 0; i < 1000; i++){
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println(rpcserver.getStatisticsInfo());
		}
		
	}
}
