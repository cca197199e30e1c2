/*
 * Sends one plain and one pending asynchronous "sayHello" message through the "sessionPool" client
 * and sleeps ten seconds. It then destroys the Spring singletons and exits the JVM, even if
 * sending failed.
 */
package com._21cn.framework.message.rpc.cindy.test;

import com._21cn.framework.message.rpc.Client;
import com._21cn.framework.message.rpc.cindy.ClientSpringSupport;

public class TestAsynClient {
	public static void main(String[] args){
		Client socketClient = ClientSpringSupport.getInstance("sessionPool");
		
		try {
			socketClient.asyncRequest("sayHello", "it is my no.1 message");
			socketClient.asyncRequestPending("sayHello", "it is my no.2 message");
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ClientSpringSupport.destroy();
		System.exit(0);
	}
}
