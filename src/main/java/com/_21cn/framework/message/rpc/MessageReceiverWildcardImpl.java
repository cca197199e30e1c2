/*
 * Picks the listener for a message topic: an exact key in listenerMap wins; otherwise every key is
 * tried as an Ant-style path pattern and the longest matching pattern is used.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.message.MessageListener;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/** 
 * 通配符匹配的消息分发器
 */
public class MessageReceiverWildcardImpl extends MessageReceiverAdaptor {
	private PathMatcher pathMatcher = new AntPathMatcher();

	@Override
	protected MessageListener getTopicListener(String topic) {
		//FIXME 使用跳表或其他查找树提高查找效率
		//FIXME 支持正则表达式 ?
		MessageListener listener = listenerMap.get(topic);
		if (listener == null) {
			String bestFit = null;
			for (String pattern : listenerMap.keySet()) {
				if (pathMatcher.match(pattern, topic)) {
					if (bestFit == null || bestFit.length() <= pattern.length()) {
						listener = listenerMap.get(pattern);
						bestFit = pattern;
					}
				}
			}
			return listener;
		}
		return listener;
	}

	public PathMatcher getPathMatcher() {
		return pathMatcher;
	}
	//FIXME 允许返回结果选择分发算法
	//FIXME 支持异步服务接口通知
	public void setPathMatcher(PathMatcher pathMatcher) {
		// A null matcher is ignored and the current one is kept.
		if( pathMatcher == null ){
			return ;
		}
		this.pathMatcher = pathMatcher;
	}
}
