package com._21cn.framework.cache;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;
import com._21cn.framework.message.jgroups.JgroupsMessageService;

/**
 * 通过同步Get 信息 达到数据同步更新到本地缓存的目的
 * 
 * 
 */
public class SimpleCacheJgroupGetMode extends SimpleCache implements MessageListener {

	private static final String GETTER_TOPIC = "CACHE.GET";
	private static final String GETTER_RESPONSE = "CACHE.GET.RESPONSE";
	private static final String REMOVE_TOPIC = "CACHE.REMOVE";

	private JgroupsMessageService messageService;

	/* (non-Javadoc)
	 * @see com._21cn.framework.cache.SimpleCache#get(java.lang.String)
	 */
	@Override
	public Object get(String key) {
		// A local hit answers without any messaging.
		Object v = super.get(key);
		if(v!=null) return v;
		
		// One request at a time for each key, under the interned key. The handler for responses
		// synchronizes on the object stored under tempKey, which is the placeholder String below,
		// so its notifyAll wakes this waiter.
		synchronized(key.intern()){
		String placeholder = new String(key);
		synchronized(placeholder){
			String tempKey = "CACHE.GET."+key;
			try {
				 // The placeholder equals the key and holds its place for 10 s; a response replaces
				 // it with the remote value. It is put before the request goes out, and the lock is
				 // held until the wait, so a response always finds it and its notifyAll reaches the
				 // waiter.
				 this.put(tempKey, placeholder,10);
				 Message msg = new Message(GETTER_TOPIC,key);
				 messageService.send(msg);
					// Waits at most 5 s for a response.
					placeholder.wait(5000);
					v = super.get(tempKey);
					// Removed here only: a broadcast removal would also drop the placeholder of a
					// request for the same key still waiting here or on another member.
					super.remove(tempKey);
					// Identity check: if the placeholder is still there, no response arrived, and
					// the result is null.
					if(v==placeholder) 
						return null;
					return v;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		}
		return v;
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
		if(GETTER_TOPIC.equalsIgnoreCase(msg.getTopic())){//get , 从本地取值，有值就放回。 
			Object v = super.get(msg.getBody().toString());
			if(v!=null){
				msg.setTopic(GETTER_RESPONSE);
				Object [] response = {msg.getBody(),v};
				msg.setBody(response);
				msg.setDestAddress(msg.getSrcAddress());
				sender.send(msg);
			}
			return false;
		}else if(GETTER_RESPONSE.equalsIgnoreCase(msg.getTopic())){//get's response
			Object [] response = (Object[])msg.getBody();
			if(response!=null&&response.length==2){
				String tempKey = "CACHE.GET."+response[0].toString();
				Object key = super.get(tempKey);
				// No waiting request for this key, so the response is dropped.
				if(key==null) return false;
				synchronized(key){
					if(key.equals(response[0])){
						// The two-argument put stores the value with no expiry until the waiter
						// removes it.
						this.put(tempKey,response[1]);
					}
					key.notifyAll();
				}
			}
			return false;
		}else if(REMOVE_TOPIC.equalsIgnoreCase(msg.getTopic())){//remove， 同步本地
			// super avoids broadcasting the removal again.
			super.remove((String)msg.getBody());
			return false;
		}
		return true;
	}
	
	public JgroupsMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(JgroupsMessageService messageService) {
		this.messageService = messageService;
		messageService.getListenerList().add(this);
	}

	
}
