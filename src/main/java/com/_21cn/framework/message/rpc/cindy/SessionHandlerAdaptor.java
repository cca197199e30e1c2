/*
 * Reacts to socket session events for pooled client sessions and for sessions tied to an acceptor
 * handler. Ticks are dropped, status checks are answered with Boolean true, and other objects go
 * to the MessageReceiver with a per-session MessageSenderAdaptor cached in the sender attribute. A
 * ResponseMessage whose sequence matches the pending request in the message attribute is stored as
 * responseMessage and wakes the sender waiting on it. On close it clears the session's attributes,
 * destroys the pooled wrapper and tells any acceptor handler.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.rpc.MessageReceiver;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.ResponseMessage;
import com._21cn.framework.message.rpc.StatusCheckRequestMessage;
import com._21cn.framework.message.rpc.TickMessage;

import net.sf.cindy.Session;
import net.sf.cindy.SessionHandler;

import org.apache.log4j.Logger;

public class SessionHandlerAdaptor implements SessionHandler {
	
	protected Logger log = Logger.getLogger(this.getClass());
	
	MessageReceiver messageReceiver = null;
	
	public void objectReceived(Session session, Object obj) throws Exception {
		
		// Ticks return before any sender is created and never reach the receiver.
		if (obj instanceof TickMessage) {
			if (log.isDebugEnabled()) {
				log.debug("session received tick:" + obj);
			}
			return;
		} 
		log.debug("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() + " objectReceived."+ obj);

		MessageSenderAdaptor sender = (MessageSenderAdaptor) session
				.getAttribute("sender");
		// Created on the first non-tick object and reused for every later one on this session.
		if (sender == null) {
			sender = new MessageSenderAdaptor(session);
			session.setAttribute("sender", sender);
		}

		// Status checks are answered here and never reach messageReceiver.
		if (obj instanceof StatusCheckRequestMessage) {
			log.info("received a StatusCheck:"+obj+" from "+session.getRemoteAddress());

			sender.send(new ResponseMessage(new Boolean(true),
					(StatusCheckRequestMessage) obj));
			return;
		}
		
		// The finally block wakes the waiting sender even when onReceived throws, including a
		// ClassCastException for a non-Message object.
		try {
			if (messageReceiver != null) {
				messageReceiver.onReceived((Message) obj, sender);
			}
		} finally{
			// wake up the sender waiting for the response to its pending request
			if (obj instanceof ResponseMessage) {
				ResponseMessage response = (ResponseMessage) obj;
				RequestMessage request = (RequestMessage) session.getAttribute("message");
				// Only a response whose sequence matches the pending request is handed over; any
				// other is passed to the receiver but wakes nobody.
				if (request != null
						&& request.getSequence() == response.getSequence()) {
					// The response is stored and signalled under the sender's own lock, which
					// waitResponse belongs to.
					sender.lock.lock();
					try {
						session.setAttribute("responseMessage", response);
						sender.waitResponse.signal();
					} finally {
						sender.lock.unlock();
					}
				}
			}
		}
	}

	public void exceptionCaught(Session session, Throwable cause) {
		
		Message message = (Message) session.getAttribute("message");
		log.error("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() +", exception: "+ cause
				+",last message:"+message);
		cause.printStackTrace();
	}

	public void objectSent(Session session, Object obj) throws Exception {
		log.debug("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() + " objectSent.");
	}

	public void sessionClosed(Session session) throws Exception {
		log.info("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() + " closed.");

		PooledSession pSession = (PooledSession) session
				.getAttribute("pooledSession");
		if (pSession != null) {

			session.removeAttribute("pooledSession");
			session.removeAttribute("sender");
			session.removeAttribute("message");
			// A CLOSED status is kept; any other status becomes FREED before the wrapper is
			// destroyed.
			if (!pSession.isStatus(PooledSession.STATUS_CLOSED)) {
				pSession.setStatus(PooledSession.STATUS_FREED);
			}
			pSession.destroy();
		}

		// Sessions accepted through an acceptor carry this attribute, and its handler gets the
		// close event too.
		AcceptorHandlerAdaptor handler = (AcceptorHandlerAdaptor) session
				.getAttribute("AcceptorHandler");
		if (handler != null) {
			handler.sessionClosed(session);
			session.removeAttribute("AcceptorHandler");
		}
	}

	public void sessionStarted(Session session) throws Exception {
		log.info("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() + " started.");
	}

	public void sessionTimeout(Session session) throws Exception {
		log.warn("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() + " timeout.");
	}

	public void setMessageReceiver(MessageReceiver messageReceiver) {
		this.messageReceiver = messageReceiver;
	}

	public MessageReceiver getMessageReceiver() {
		return messageReceiver;
	}
	
}
