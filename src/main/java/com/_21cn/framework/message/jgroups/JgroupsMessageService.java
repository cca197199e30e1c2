/*
 * A message sender that also exposes its JGroups group name, known member addresses, and the
 * topic-keyed and ordered listeners that receive messages.
 */
package com._21cn.framework.message.jgroups;

import com._21cn.framework.message.MessageListener;
import com._21cn.framework.message.MessageSender;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgroups.Address;

public interface JgroupsMessageService extends MessageSender {
	public Set<Address> getAddressSet();
	public Map<String, MessageListener> getTopicListenerMap() ;
    public List<MessageListener> getListenerList();
    public String getGroupName();
}
