/*
 * Sends messages over a MINA IoSession and, for synchronous requests, blocks until the session's
 * "responseMessage" attribute appears. Both constructors register the adaptor as the session's
 * "sender" attribute. When a pooled session is attached, they take the wait limit from that pooled
 * session's max active time. send stores the outgoing message, clears any earlier response and
 * marks the pooled session as awaiting a response. syncSendRequest then polls that attribute under
 * a lock, and asynchronous pending requests are registered with the pool's pending manager before
 * the write.
 */
package com._21cn.framework.message.rpc.mina;

import com._21cn.framework.message.Message;
import com._21cn.framework.message.rpc.ExceptionMessage;
import com._21cn.framework.message.rpc.MessageSender;
import com._21cn.framework.message.rpc.RPCException;
import com._21cn.framework.message.rpc.RequestMessage;
import com._21cn.framework.message.rpc.ResponseMessage;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class MessageSenderAdaptor implements MessageSender
{
	private Logger log=Logger.getLogger(getClass());
	protected PooledSession pooledSession=null;
	protected IoSession session=null;
	/**
	 * Default wait in milliseconds, used only when no pooled session is attached and the request
	 * has no positive TTL.
	 */
	private long maxWaitTime=10000;
	final Lock lock= new ReentrantLock();
	final Condition waitResponse=lock.newCondition();
	public MessageSenderAdaptor(IoSession session)
	{
		this.session=session;
		pooledSession=(PooledSession)session.getAttribute("pooledSession");
		if(pooledSession!=null){
			maxWaitTime=pooledSession.getMaxActiveTime();
		}
		session.setAttribute("sender", this);
	}
	public MessageSenderAdaptor(PooledSession pooledSession)
	{
		this.session=pooledSession.session;
		this.pooledSession=pooledSession;
		maxWaitTime=pooledSession.getMaxActiveTime();
		session.setAttribute("sender", this);
	}
	public void send( Message msg)
	{
		
		session.setAttribute("message", msg);
		// Clearing the old response before the write keeps the wait loop from taking a reply left
		// over from an earlier call.
		session.removeAttribute("responseMessage");
		// 4: the pooled session is busy writing a request
		if(pooledSession!=null&&msg!=null&&msg instanceof RequestMessage)
			pooledSession.setStatus(Constants.STATUS_WAITFORRESPONSE);
		session.write(msg);
		
	}
	@Override
	public Object syncSendRequest(RequestMessage request)  throws RPCException
	{
		send(request);
		long waitTime=request.getPendingTTL();
		if(waitTime<=0){
			waitTime=maxWaitTime;
		}
			
			lock.lock();
			try {
				// Waits in slices of one hundredth of the limit and rechecks the attribute after
				// each slice; for example, a limit of 10000 gives 100 ms slices.
				waitResponse.await(waitTime/100, TimeUnit.MILLISECONDS);

				while(!session.containsAttribute("responseMessage")){
					// The timeout is judged by the request's own live time, not by counting
					// slices, so an early signal on the condition does not shorten the total wait.
					if(request.getLiveTime()>waitTime){
						log.error("timeout when wait for response. waitTime:"+(waitTime/1000)+" seconds, The request:"+request);
						throw new RPCException((byte)1, (pooledSession==null?String.valueOf(session):pooledSession.getName())+":timeout when wait for response. The request:"+request);
					}
					waitResponse.await(waitTime/100, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The wait ends without a response: the interrupt is kept and the caller told.
				Thread.currentThread().interrupt();
				throw new RPCException((byte)1, e);
			}
			finally{
				lock.unlock();
			}
			
			// The response is taken out of the session so the next call starts empty; an
			// ExceptionMessage becomes an RPCException carrying the remote Throwable or, failing
			// that, the response text.
			ResponseMessage response=(ResponseMessage)session.removeAttribute("responseMessage");
			if(response instanceof ExceptionMessage){
				ExceptionMessage em=(ExceptionMessage)response;
				log.error("remote exception:"+response);
				if(em.getBody() instanceof Throwable)
					throw new RPCException((byte)6, (Throwable)em.getBody());
				else
					throw new RPCException((byte)6, response.toString());
			}
			session.removeAttribute("message");
			return response.getBody();
		
	}
	@Override
	public void asyncSendRequest(RequestMessage request) 
	{
		if(request.isPending()){
			// A pending request needs a pooled session whose pool has a pending manager; otherwise
			// the pending flag is cleared before the exception, and nothing is sent.
			if(pooledSession==null||pooledSession.getSessionPool().asyncPendingManager==null){
				request.setPending(false);
				throw new NullPointerException("no asyncPendingManager");
			}
			pooledSession.getSessionPool().asyncPendingManager.addRequest(request,this);
		}
		send(request);
		
	}
	@Override
	public void close()
	{
		// A pooled connection goes back to its pool rather than being closed; a bare session is
		// closed at once without flushing queued writes.
		if(pooledSession!=null)
			pooledSession.close();
		else
			session.close(true);
	}
	public IoSession getSession(){ 
		return session;
	}
	public PooledSession getPooledSession(){ 
		return pooledSession;
	}
	@Override
	public Object getLocalAddress()
	{
		return session.getLocalAddress();
	}
	@Override
	public void sendResponse(RequestMessage request, Object result)
	{
		ResponseMessage response=new ResponseMessage(result,request);
		this.send(response);
	}
}
