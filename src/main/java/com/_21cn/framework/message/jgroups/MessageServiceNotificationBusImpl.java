/*
 * Sends and receives framework Message objects through a JGroups NotificationBus, with this object
 * as the bus consumer. Name, protocol stack and bind address must be set before start(), which
 * sets JVM network properties, builds the bus, registers this consumer and starts it. send() needs
 * the bus, so it works only between start() and destroy(). Received notifications go to the
 * topic's registered listener if any, otherwise down listenerList until one returns false.
 * memberJoined and memberLeft keep addressSet in step with the membership, and main runs a small
 * console sender.
 */
package com._21cn.framework.message.jgroups;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.blocks.NotificationBus;

public class MessageServiceNotificationBusImpl implements
		JgroupsMessageService, NotificationBus.Consumer {

	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Null before start() and after destroy().
	 */
	private NotificationBus bus = null;

	/**
	 * Tried in order only when no topic listener matches; a false return ends the chain.
	 */
	private List<MessageListener> listenerList = new ArrayList<MessageListener>();

	/**
	 * One listener per topic, which then receives the message alone.
	 */
	private Map<String,MessageListener> topicListenerMap = new HashMap<String,MessageListener>();

	// group name
	private String busName = "JGROUPS";

	/**
	 * Grows and shrinks with the memberJoined and memberLeft callbacks.
	 */
	private Set<Address> addressSet = new HashSet<Address>();

	/**
	 * Consulted only when jgroups.bind_addr is empty at start(); if this is empty as well, the
	 * local host address is used.
	 */
	private String bindIpAddress = null;

	/**
	 * Handed to NotificationBus as its protocol stack; empty means the single-argument constructor
	 * and its default stack.
	 */
	private String protocolStackString = "UDP(mcast_addr=224.10.10.200;mcast_port=5679)";

	// message sender
	public static void main(String argv[]) throws Exception {
		// Lines typed on the console are lower-cased and sent; end of input or quit or exit ends
		// the loop, and exceptions per line are ignored.
		MessageServiceNotificationBusImpl service = new MessageServiceNotificationBusImpl();
		service.start();

		String userName = StringUtil.getRandomNumberString(1000, 3);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			try {
				System.out.print("> ");
				System.out.flush();
				String line = in.readLine();
				if (line == null) {
					break;
				}
				line = line.toLowerCase();
				if (line.startsWith("quit") || line.startsWith("exit")) {
					break;
				}

				Message msg = new Message(userName, line);
				service.send(msg);
			} catch (Exception e) {
			}
		}
		service.destroy();
	}

	public MessageServiceNotificationBusImpl() {
	}

	@Override
	public void send(Message msg) {
		log.debug(msg);
		// Receivers see only the payload, since handleNotification reads no envelope, so this
		// stamped address is how they learn the sender.
		msg.setSrcAddress(bus.getLocalAddress());
		// A set destination goes to that one member; a null one is broadcast to the whole bus.
		if (msg.getDestAddress() != null){
			bus.sendNotification((Address) msg.getDestAddress(),
					 msg);
		}else{
			bus.sendNotification(msg);
		}
	}

	public void start() throws Exception {
		// by default, JavaGroups checks the java.net.preferIPv4Stack system
		// property. If set to true, then only IPv4 sockets and datagramSockets
		// are used.if set to false, then both IPv4 and IPv6 addresses can be
		// used. This should always be used with systems supporting IPv6.
		System.setProperty("java.net.preferIPv4Stack", "true");

		// An externally set jgroups.bind_addr is kept; otherwise the chosen address is written
		// into that JVM-wide property.
		if (StringUtil.isEmpty(System
				.getProperty("jgroups.bind_addr"))) {
			if (StringUtil.isEmpty(bindIpAddress)) {
				bindIpAddress = InetAddress.getLocalHost()
						.getHostAddress();
			}
			log.info("bindIpAddress: " + bindIpAddress);
			System.setProperty("jgroups.bind_addr", bindIpAddress);
		}else{
			log.info("bindIpAddress: " + System.getProperty(
			"jgroups.bind_addr"));
		}

		if (StringUtil.isEmpty(protocolStackString)) {
			bus = new NotificationBus(busName);
		} else { 
			bus = new NotificationBus(busName,protocolStackString);
		}
		// The consumer is registered before start so that no early notification or membership
		// callback is missed.
		bus.setConsumer(this);
		bus.start();
		// Channel options are applied once the bus has started, on the channel it exposes.
		bus.getChannel().setOpt(Channel.AUTO_RECONNECT, Boolean.TRUE);
		bus.getChannel().setOpt(Channel.AUTO_GETSTATE, Boolean.TRUE);
		log.info("JavaGroups started:" + busName);
	}

	@Override
	public void close() {
		destroy();
	}

	public void destroy() {
		// Nulling the bus makes repeated calls harmless no-ops; send() requires a new start()
		// afterwards.
		if (bus != null) {
			bus.stop();
			bus = null;
			log.info("JavaGroups shutdown.");
		}
	}

	@Override
	public void handleNotification(Serializable notification){
		// Notifications must be framework Messages, and their addresses stay as the sender stamped
		// them.
		Message msg = (Message)notification;
		if (log.isDebugEnabled()) {
			log.debug("received:" + msg);
		}
		// A topic match takes precedence and ends dispatch whatever the listener returns.
		MessageListener listener = topicListenerMap.get(msg.getTopic());
		if (listener !=null){
			listener.onReceived(msg, this);
			return;
		}
		Iterator<MessageListener> iter = listenerList.iterator();
		while (iter.hasNext()) {
			listener = iter.next();
			if (listener.onReceived(msg, this)) {
				if (log.isDebugEnabled()) {
					log.debug("listen by:"
							+ listener.getClass().getSimpleName());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("stopped by:"
							+ listener.getClass().getSimpleName());
				}
				break;
			}
		}
	}

	@Override
	public Serializable getCache() {
		// The state handed out on request is just a label with this member's address, not any
		// message data.
		return "JavaGroupsBroadcastingListener: " + bus.getLocalAddress();
	}

	@Override
	public void memberJoined(Address address) {
		if (log.isInfoEnabled()) {
			log.info("A new member at address '" + address
					+ "' has joined the cluster");
		}
		// A member reported twice is stored once, since this is a set.
		addressSet.add(address);
	}

	@Override
	public void memberLeft(Address address) {
		if (log.isInfoEnabled()) {
			log.info("Member at address '" + address + "' left the cluster");
		}
		addressSet.remove(address);
	}

	public Object getLocalAddress() {
		return bus != null ? bus.getLocalAddress() : null;
	}

	/**
	 * @return the busName
	 */
	public String getBusName() {
		return busName;
	}

	public String getGroupName() {
		// Returns busName, so setBusName changes the group name too.
		return this.busName;
	}

	/**
	 * @param busName
	 *            the busName to set
	 */
	public void setBusName(String busName) {
		this.busName = busName;
	}

	/**
	 * @return the protocolStackString
	 */
	public String getProtocolStackString() {
		return protocolStackString;
	}

	/**
	 * @param protocolStackString
	 *            the protocolStackString to set
	 */
	public void setProtocolStackString(String protocolStackString) {
		this.protocolStackString = protocolStackString;
	}

	/**
	 * @return the listenerList
	 */
	public List<MessageListener> getListenerList() {
		return listenerList;
	}

	/**
	 * @param listenerList
	 *            the listenerList to set
	 */
	public void setListenerList(List<MessageListener> listenerList) {
		// Adds to the existing listeners instead of replacing them.
		this.listenerList.addAll(listenerList);
	}

	public void addListener(MessageListener listener){
		listenerList.add(listener);
	}
	public void addListener(int index, MessageListener listener){
		// Positions the listener ahead of later ones; an index past the end throws.
		listenerList.add(index,listener);
	}
	/**
	 * @return the bindIpAddress
	 */
	public String getBindIpAddress() {
		return bindIpAddress;
	}

	/**
	 * @param bindIpAddress
	 *            the bindIpAddress to set
	 */
	public void setBindIpAddress(String bindIpAddress) {
		this.bindIpAddress = bindIpAddress;
	}

	/**
	 * @return the topicListenerMap
	 */
	public Map<String,MessageListener> getTopicListenerMap() {
		return topicListenerMap;
	}

	/**
	 * @param topic
	 * @param listener
	 */
	public void registerTopicListener(String topic,MessageListener listener){
		// Overwrites any earlier listener for that topic.
		topicListenerMap.put(topic, listener);
	}
	/**
	 * @param topicListenerMap the topicListenerMap to set
	 */
	public void setTopicListenerMap(Map<String, MessageListener> topicListenerMap) {
		// Merges entries, replacing listeners for topics already present.
		this.topicListenerMap.putAll(topicListenerMap);
	}

	public Set<Address> getAddressSet() {
		return addressSet;
	}
}
