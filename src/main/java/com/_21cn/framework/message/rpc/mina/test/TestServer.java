/*
 * Loads the RPC server bean from a Spring context, then prints its statistics every ten seconds
 * for 1000 rounds; an interrupted sleep is only printed and the loop goes on.
 */
package com._21cn.framework.message.rpc.mina.test;

import com._21cn.framework.message.rpc.mina.DefaultRPCServer;
import com._21cn.framework.util.SpringContainer;

public class TestServer {
	public static void main(String[] args) {
		SpringContainer springContainer = new SpringContainer("spring.rpc.mina.server.xml");
		
		DefaultRPCServer rpcserver = (DefaultRPCServer)springContainer.getBean("rpcserver");

		for(int i=0;i<1000;++i){
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println(rpcserver.getStatisticsInfo());
		}

	}

}
