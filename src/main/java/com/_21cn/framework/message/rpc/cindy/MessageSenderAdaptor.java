/*
 * Sends messages over a cindy Session, which may be bound to a PooledSession, and turns a request
 * into a blocking call by waiting for a "responseMessage" attribute to appear on that session.
 * send stores the outgoing message as the "message" attribute and clears any earlier response.
 * When a request goes out, send also marks the pooled session as waiting for a response, then
 * hands the message to the session. syncSendRequest polls under a lock in slices of one hundredth
 * of the wait limit until the response attribute appears or the request's live time passes the
 * limit. Both constructors register the adaptor as the "sender" attribute of the session.
 */
package com._21cn.framework.message.rpc.cindy;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.rpc.ExceptionMessage;
import com._21cn.framework.message.rpc.MessageSender;
import com._21cn.framework.message.rpc.RPCException;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.ResponseMessage;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.cindy.Session;
import net.sf.cindy.encoder.SerialEncoder;

/**
 * 基于cindy实现应用通信的类。
 * 使用了Cindy包含的基于Session的NIO联接池：PooledSession
 */
public class MessageSenderAdaptor implements MessageSender
{
	protected PooledSession pooledSession = null;

	protected Session session = null;
	/**
	 * Fallback wait limit, used when a request's pending TTL is zero or negative; a known
	 * PooledSession replaces it with the pool's max active time.
	 */
	private long maxWaitTime = 10000;

	/**
	 * The lock guards the timed waits in syncSendRequest, and waitResponse is the condition
	 * awaited there.
	 */
	final Lock lock = new ReentrantLock();
	final Condition waitResponse = lock.newCondition();

	public MessageSenderAdaptor(Session session)
	{
		this.session = session;
		// The attribute may be absent; then pooledSession stays null, the 10000 default stays in
		// force and close shuts the raw session.
		this.pooledSession = (PooledSession) session.getAttribute("pooledSession");
		if (pooledSession != null)
			this.maxWaitTime = pooledSession.getMaxActiveTime();

		session.setAttribute("sender", this);
	}

	public MessageSenderAdaptor(PooledSession session)
	{
		this.session = session.session;
		this.pooledSession = session;
		this.maxWaitTime = pooledSession.getMaxActiveTime();

		session.session.setAttribute("sender", this);
	}

	public void send(Message msg)
	{
		// The check runs only with cindy's SerialEncoder: a non-null body that is not Serializable
		// is rejected before anything is stored or sent, while a null body passes.
		if (session.getPacketEncoder() instanceof SerialEncoder)
		{
			Object body = msg.getBody();
			if (body != null && !(body instanceof Serializable))
				throw new IllegalArgumentException("message body should be Serializable.");
		}

		// The stale response is dropped before sending, so syncSendRequest's containsAttribute
		// check can only see a reply that arrives for this send; clearing it after session.send
		// could erase a fast reply.
		session.setAttribute("message", msg);
		session.removeAttribute("responseMessage");

		// Only requests move the pooled session to STATUS_WAITRESPONSE; responses sent through
		// sendResponse leave its status as it was.
		if (pooledSession != null && msg != null && msg instanceof RequestMessage)
		{
			pooledSession.setStatus(PooledSession.STATUS_WAITRESPONSE);
		}

		session.send(msg);
	}

	public Object syncSendRequest(RequestMessage request) throws RPCException
	{
		send(request);

		// Example: a TTL of 0 with maxWaitTime 10000 gives waitTime 10000, polled in slices of 100
		// ms.
		long waitTime = request.getPendingTTL();
		if (waitTime <= 0)
		{
			waitTime = maxWaitTime;
		}

		lock.lock();
		try
		{
			// The first slice is always waited out, even if a response is already present, before
			// the attribute is checked.
			waitResponse.await(waitTime / 100, TimeUnit.MILLISECONDS);
			while (!session.containsAttribute("responseMessage"))
			{
				// The timeout compares the request's own live time with waitTime; error code 1
				// names the pooled session, or the raw session when there is no pool.
				if (request.getLiveTime() > waitTime)
					throw new RPCException((byte) 1, (pooledSession == null ? String.valueOf(session) : pooledSession.getName())
							+ ":timeout when wait for response. The request:" + request);

				waitResponse.await(waitTime / 100, TimeUnit.MILLISECONDS);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			// The wait ends without a response: the interrupt is kept and the caller told.
			Thread.currentThread().interrupt();
			throw new RPCException((byte) 1, e);
		}
		finally
		{
			lock.unlock();
		}

		// The response is read and cleared outside the lock; the loop above guarantees the
		// attribute was present.
		ResponseMessage response = (ResponseMessage) session.getAttribute("responseMessage");
		session.removeAttribute("responseMessage");

		// An ExceptionMessage becomes RPCException code 6, wrapping the body if it is a Throwable
		// and otherwise the response text; on this path the "message" attribute is left set, while
		// a normal reply clears it.
		if (response instanceof ExceptionMessage)
		{
			ExceptionMessage em = (ExceptionMessage) response;
			if (em.getBody() instanceof Throwable)
				throw new RPCException((byte) 6, (Throwable) em.getBody());
			else
				throw new RPCException((byte) 6, response.toString());
		}
		else
		{
			session.removeAttribute("message");
			return response.getBody();
		}
	}

	public void asyncSendRequest(RequestMessage request)
	{
		// A pending request is registered with the pool's asyncPendingManager before it is sent;
		// without a pool or manager the pending flag is cleared, NullPointerException is thrown
		// and nothing is sent.
		if (request.isPending())
		{
			if (pooledSession == null || pooledSession.getSessionPool().asyncPendingManager == null)
			{
				request.setPending(false);

				throw new NullPointerException("no asyncPendingManager");
			}

			pooledSession.getSessionPool().asyncPendingManager.addRequest(request, this);
		}

		send(request);
	}

	/**
	 * A pooled session is handed back through PooledSession.close instead of being shut; only a
	 * bare session is closed outright.
	 */
	public void close()
	{
		if (pooledSession != null)
			pooledSession.close();
		else
			session.close();
	}

	public Session getSession()
	{
		return session;
	}

	public PooledSession getPooledSession()
	{
		return pooledSession;
	}

	public Object getLocalAddress()
	{
		return session.getLocalAddress();
	}

	/**
	 * The reply goes through send, so the Serializable check applies and the pooled status is not
	 * changed.
	 */
	public void sendResponse(RequestMessage request,Object result)
	{
		ResponseMessage response = new ResponseMessage(result, request);
		send(response);
	}
}
