/*
 * Sends one synchronous sayHello request through the pooled client from ClientSpringSupport and
 * prints its reply. Then it fires 100 asynchronous pending requests with the same body and prints
 * the total elapsed milliseconds; any exception is printed and ends the run.
 */
package com._21cn.framework.message.rpc.mina.test;

import com._21cn.framework.message.rpc.Client;
import com._21cn.framework.message.rpc.mina.ClientSpringSupport;

import java.util.HashMap;
import java.util.Map;

public class TestSynClient {
	public static void main(String[] args) {
		Client socketClient = ClientSpringSupport.getInstance("sessionPool");
		try {
			long s = System.currentTimeMillis();
			Object response = socketClient.syncRequest("sayHello", "hi,llll");
			System.out.println("============Response:"+response);
			for(int i=0;i<100;++i){
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("eqId", 61);
				socketClient.asyncRequestPending("sayHello", "hi,llll");
			}
			System.out.println("cost:"+(System.currentTimeMillis() - s));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
