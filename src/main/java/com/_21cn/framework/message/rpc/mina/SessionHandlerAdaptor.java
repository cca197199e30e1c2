/*
 * Handles MINA session events for the RPC layer, keeping per-session state in session attributes:
 * "sender" holds a MessageSenderAdaptor, "message" the last request, "responseMessage" the matched
 * reply, and "pooledSession" the pool wrapper. Tick messages are dropped and status-check requests
 * are answered here with true. Every other message goes to the configured MessageReceiver, and
 * then a response whose sequence matches the stored request wakes the thread waiting on that
 * sender. sessionClosed removes these attributes and destroys the pooled wrapper.
 */
package com._21cn.framework.message.rpc.mina;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.rpc.MessageReceiver;
import com._21cn.framework.message.rpc.MessageSender;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.ResponseMessage;
import com._21cn.framework.message.rpc.StatusCheckRequestMessage;
import com._21cn.framework.message.rpc.TickMessage;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;

public class SessionHandlerAdaptor extends IoHandlerAdapter {
	protected Logger log = Logger.getLogger(getClass());
 
	/**
	 * When null, ordinary messages reach no callback, but response matching in messageReceived
	 * still runs.
	 */
	MessageReceiver messageReceiver = null;

	@Override
	public void sessionCreated(IoSession session) {
		if (log.isDebugEnabled()) {
			log.info("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " started.");
		}
		// Storing the sender at creation lets later events find it; setting USE_NOTIFICATION with
		// no value turns on SslFilter notification messages for this session.
		session.setAttribute("sender", getSender(session));
		session.setAttribute(SslFilter.USE_NOTIFICATION);
	}

	protected MessageSender getSender(IoSession session) {
		MessageSender sender = (MessageSender) session.getAttribute("sender");
		if (sender == null) {
			sender = new MessageSenderAdaptor(session);
			session.setAttribute("sender", sender);
		}
		return sender;
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " closed.");
		}
		// Only pool-managed sessions carry this attribute. Their attributes are dropped before
		// destroy so no stale sender or request remains, and a wrapper already marked destroyed
		// keeps that status instead of becoming closed.
		PooledSession pSession = (PooledSession) session
				.getAttribute("pooledSession");
		if (pSession != null) {
			session.removeAttribute("pooledSession");
			session.removeAttribute("sender");
			session.removeAttribute("message");
			if (!pSession.isStatus(Constants.STATUS_DESTROIED)) {			
				pSession.setStatus(Constants.STATUS_CLOSED);
			}
			pSession.destroy();
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " OPENED.");
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		if (log.isDebugEnabled()) {
			PooledSession s = (PooledSession) session
					.getAttribute("pooledSession");
			log.debug("*** sessionId:" + session.getId() + " IDLE #"
					+ session.getIdleCount(IdleStatus.BOTH_IDLE) + ":" + s);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		Message message = (Message) session.getAttribute("message");
		log.error("session :" + session.getLocalAddress() + "-"
				+ session.getRemoteAddress() + ", exception: "
				+ cause + ",last message:" + message);
		cause.printStackTrace();
	}

	@Override
	public void messageReceived(IoSession session, Object msg) throws Exception {
		// Heartbeats stop here and reach neither the receiver nor the response matching.
		if (msg instanceof TickMessage) {
			if (log.isDebugEnabled()) {
				log.debug("session received tick:" + msg);
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + " messageReceived." + msg);
		}

		// This is the same lazy creation as getSender, but typed as MessageSenderAdaptor because
		// its lock and waitResponse condition are used below.
		MessageSenderAdaptor sender = (MessageSenderAdaptor) session.getAttribute("sender");
		if (sender == null) {
			sender = new MessageSenderAdaptor(session);
			session.setAttribute("sender", sender);
		}

		// A health probe gets a true ResponseMessage built from its request even when no receiver
		// is set.
		if (msg instanceof StatusCheckRequestMessage) {
			if (log.isInfoEnabled()) {
				log.info("received a StatusCheck:" + msg + " from "
						+ session.getRemoteAddress());
			}
			sender.send(new ResponseMessage(new Boolean(true),
					(StatusCheckRequestMessage) msg));
			return;
		}
		try {
			if (messageReceiver != null) {
				messageReceiver.onReceived((Message) msg, sender);
			}
		} finally {
			// This runs in finally so a waiting caller is woken even if the receiver throws.
			// Pairing is by sequence: request 7 with response 7 is delivered, while response 6
			// after request 7 is logged and dropped.
			if (msg instanceof ResponseMessage) {
				ResponseMessage response = (ResponseMessage) msg;
				RequestMessage request = (RequestMessage) session
						.getAttribute("message");
				if (request != null
						&& request.getSequence() == response.getSequence()) {
					// The attribute is set and signalAll is called under the sender's lock, so a
					// thread awaiting waitResponse under that lock sees the response when it
					// wakes.
					sender.lock.lock();
					try {
						session.setAttribute("responseMessage", response);
						sender.waitResponse.signalAll();
					} finally {
						sender.lock.unlock();
					}
				} else {
					log.error("received response:"+msg+", last request: "+request);
				}
			}
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("session :" + session.getLocalAddress() + "-"
					+ session.getRemoteAddress() + ",messageSent:" + message);
		}
	}
 

	public void setMessageReceiver(MessageReceiver messageReceiver) {
		this.messageReceiver = messageReceiver;
	}

	public MessageReceiver getMessageReceiver() {
		return messageReceiver;
	}
}
