/*
 * Sends 100 pairs of synchronous "sayHello" requests, one carrying a String and one a Date, and
 * prints each reply. The first exception ends the loop, after which the Spring singletons are
 * destroyed and the JVM exits.
 */
package com._21cn.framework.message.rpc.cindy.test;

import com._21cn.framework.message.rpc.Client;
import com._21cn.framework.message.rpc.cindy.ClientSpringSupport;

import java.util.Date;

public class TestSynClient {
	public static void main(String[] args) {
		Client socketClient = ClientSpringSupport.getInstance("sessionPool");
		try {
			for (int i = 0; i < 100; i++) {
				Object response = socketClient.syncRequest("sayHello",
						"it is my first message");
				System.out.println("Response:" + response);
				response = socketClient.syncRequest("sayHello", new Date());
				System.out.println("Response2:" + response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ClientSpringSupport.destroy();
		System.exit(0);
	}
}
