/*
 * Looks up a topic's listener by exact key first, then by treating each registered key as a path
 * pattern. Among matching patterns the longest key wins, and a tie goes to the one seen later in
 * iteration.
 */
package com._21cn.framework.message.rpc;

import com._21cn.framework.message.MessageListener;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class AsyncMessageReceiverWildcardImpl extends AsyncMessageReceiver {
	
	private PathMatcher pathMatcher = new AntPathMatcher();
	
	@Override
	protected MessageListener getTopicListener(String topic) {
		
		MessageListener listener = listenerMap.get(topic);
		
		if(listener == null) {
			
			String relepThisTopic = null;
			
			for (String key : listenerMap.keySet()) {
				
				if(pathMatcher.match(key, topic)) {
					if (relepThisTopic == null || relepThisTopic.length() <= key.length()) {
						relepThisTopic = key;
						listener = listenerMap.get(relepThisTopic);
					}
				}
			}
		}
		
		return listener;
	}

	public PathMatcher getPathMatcher() {
		return pathMatcher;
	}

	public void setPathMatcher(PathMatcher pathMatcher) {
		// A null argument is ignored, so the matcher used by getTopicListener is never null.
		if (pathMatcher == null) {
			return;
		}
		this.pathMatcher = pathMatcher;
	}

}
