/*
 * Extends SimpleCache so that each local put and remove is also broadcast through a
 * JgroupsMessageService, and changes received from other members are applied to the local map.
 * Incoming changes go through the super methods, so they are not broadcast again.
 * setMessageService must be called before put or remove, since both send through messageService.
 */
package com._21cn.framework.cache;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;
import com._21cn.framework.message.jgroups.JgroupsMessageService;

/**
 * simple cache Instance thread safe
 * 
 * 检查过期缓存时间 默认10s
 * 
 */
public class SimpleCacheJgroupCopyMode extends SimpleCache implements MessageListener {

	private static final String PUTTER_TOPIC = "CACHE.PUT";
	private static final String REMOVE_TOPIC = "CACHE.REMOVE";

	private JgroupsMessageService messageService;

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.SimpleCache#put(java.lang.String, java.lang.Object, int)
	 */
	@Override
	public void put(String key, Object value, int expireSeconds) {
		super.put(key, value, expireSeconds);
		// expireSeconds is boxed to Integer here and unboxed in onReceived; that method expects
		// the array order key, value, seconds.
		Object []  param={key,value,expireSeconds};
		Message msg = new Message(PUTTER_TOPIC,param);
		messageService.send(msg);
	}
	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.SimpleCache#remove(java.lang.String)
	 */
	@Override
	public void remove(String key) {
		super.remove(key);
		Message msg = new Message(REMOVE_TOPIC,key);
		messageService.send(msg);
	}
	
	
	/**
	 * 收到其他同步broadcast 信息，执行接收
	 */
	@Override
	public boolean onReceived(Message msg, MessageSender sender) {
		log.debug("onReceived :"+msg);
		if(PUTTER_TOPIC.equalsIgnoreCase(msg.getTopic())){////put， 同步本地
			Object [] param = (Object[])msg.getBody();
			String key = (String)param[0];
			Integer expireSeconds = (Integer)param[2];
			// Calls SimpleCache's put directly, so the received change is not sent back out.
			super.put(key, param[1],expireSeconds.intValue());
			return false;
		}else if(REMOVE_TOPIC.equalsIgnoreCase(msg.getTopic())){//remove， 同步本地
			super.remove((String)msg.getBody());
			return false;
		}
		// Returns false for the two topics handled here and true for any other topic.
		return true;
	}
	
	public JgroupsMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(JgroupsMessageService messageService) {
		this.messageService = messageService;
		// Also registers this cache as a listener, so calling this setter is what subscribes the
		// cache to messages.
		messageService.getListenerList().add(this);
	}

	
}
