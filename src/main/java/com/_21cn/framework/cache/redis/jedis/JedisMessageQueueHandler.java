/*
 * Connects Redis publish/subscribe to a RedisMessageReceiver. publish encodes the message through
 * the inherited transcoder and sends it on a pooled connection. Subscribing needs a receiver
 * first: setMessageReceiver wraps it in a BinaryJedisPubSub that turns channel, pattern and
 * payload bytes back into strings and objects and forwards each message. Until then, subscribe and
 * every unsubscribe method throw IllegalArgumentException. The unsubscribe methods work through
 * that adapter object, not through the pool.
 */
package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisMessageQueue;
import com._21cn.framework.cache.redis.RedisMessageReceiver;
import com._21cn.framework.cache.redis.Transcoder;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * <p>
 * 发布/订阅消息队列接口
 * </p>
 */
public class JedisMessageQueueHandler extends JedisCache implements RedisMessageQueue {

	private RedisMessageReceiver messageReceiver = null;
	/**
	 * Adapter that subscribe and psubscribe block on. It is rebuilt by each setMessageReceiver
	 * call and stays null after the one- and two-argument constructors.
	 */
	private BinaryJedisPubSub jedisPubSub = null;

	JedisMessageQueueHandler(final JedisPool pool) {
		super(pool);
	}
	
	JedisMessageQueueHandler(final JedisPool pool,
			final Transcoder<Object> transcoder) {
		super(pool, transcoder);
	}

	JedisMessageQueueHandler(final JedisPool pool,
			final Transcoder<Object> transcoder,
			final RedisMessageReceiver messageReceiver) {
		super(pool, transcoder);
		setMessageReceiver(messageReceiver);
	}

	public RedisMessageReceiver getMessageReceiver() {
		return messageReceiver;
	}

	public void setMessageReceiver(
			final RedisMessageReceiver messageReceiver) {
		this.messageReceiver = messageReceiver;
		// The callbacks use the receiver parameter captured here, not the field, so each adapter
		// keeps delivering to the receiver it was built with.
		this.jedisPubSub = new BinaryJedisPubSub() {

			@Override
			public void onMessage(final byte[] channel, final byte[] message) {
				String c = JedisMessageQueueHandler.this.transcoder.getKeyString(channel);
				Object m = JedisMessageQueueHandler.this.transcoder.decode(message);
				if (JedisMessageQueueHandler.this.log.isDebugEnabled()) {
					JedisMessageQueueHandler.this.log.debug("onMessage, channel:" + c
							+ ", message:" + m);
				}
				// Runs on the thread blocked in subscribe, so slow work in the receiver delays
				// reading the next message.
				messageReceiver.onMessage(c, m);
			}

			@Override
			public void onPMessage(final byte[] pattern, final byte[] channel,
					final byte[] message) {
				String p = JedisMessageQueueHandler.this.transcoder.getKeyString(pattern);
				String c = JedisMessageQueueHandler.this.transcoder.getKeyString(channel);
				Object m = JedisMessageQueueHandler.this.transcoder.decode(message);
				if (JedisMessageQueueHandler.this.log.isDebugEnabled()) {
					JedisMessageQueueHandler.this.log.debug("onPMessage, pattern:" + p
							+ ", channel:" + c + ", message:" + m);
				}
				messageReceiver.onPatternMessage(p, c, m);
			}

			// Subscription changes are only logged; subscribedChannels is the count Redis reports
			// after the change.
			@Override
			public void onPSubscribe(final byte[] pattern,
					final int subscribedChannels) {
				String p = JedisMessageQueueHandler.this.transcoder.getKeyString(pattern);
				JedisMessageQueueHandler.this.log.info("onPSubscribe:" + p + ", subscribedChannels:" + subscribedChannels);
			}

			@Override
			public void onPUnsubscribe(final byte[] pattern,
					final int subscribedChannels) {
				String p = JedisMessageQueueHandler.this.transcoder.getKeyString(pattern);
				JedisMessageQueueHandler.this.log.info("onPUnsubscribe:" + p + ", subscribedChannels:" + subscribedChannels);
			}

			@Override
			public void onSubscribe(final byte[] channel,
					final int subscribedChannels) {
				String c = JedisMessageQueueHandler.this.transcoder.getKeyString(channel);
				JedisMessageQueueHandler.this.log.info("onSubscribe:" + c + ", subscribedChannels:" + subscribedChannels);
			}

			@Override
			public void onUnsubscribe(final byte[] channel,
					final int subscribedChannels) {
				String c = JedisMessageQueueHandler.this.transcoder.getKeyString(channel);
				JedisMessageQueueHandler.this.log.info("onUnsubscribe:" + c + ", subscribedChannels:" + subscribedChannels);
			}

		};
	}

	@Override
	public long publish(String channel, Object message) {
		Jedis jedis = this.pool.getResource();
		try {
			// PUBLISH returns how many subscribers received the message; 0 covers both having no
			// listeners and a failed call.
			return jedis.publish(this.transcoder.getKeyBytes(channel), this.transcoder.encode(message));
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis publish() error ", ex);
			return 0L;
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}
	
	@Override
	public void subscribe(String... channels) {
		if (this.jedisPubSub == null) {
			throw new IllegalArgumentException("jedisPubSub is null");
		}
		// Jedis subscribe blocks this thread until all subscriptions of this adapter end, holding
		// the pooled connection for the whole time; finally returns it afterwards.
		Jedis jedis = this.pool.getResource();
		try {
			jedis.subscribe(this.jedisPubSub, this.transcoder.getKeyBytes(channels));
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis subscribe() error ", ex);
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public void subscribePattern(String... patterns) {
		if (this.jedisPubSub == null) {
			throw new IllegalArgumentException("jedisPubSub is null");
		}
		Jedis jedis = this.pool.getResource();
		try {
			jedis.psubscribe(this.jedisPubSub, this.transcoder.getKeyBytes(patterns));
		} catch (Exception ex) {
			this.pool.returnBrokenResource(jedis);
			jedis = null;
			ex.printStackTrace();
			this.log.error("redis subscribe() error ", ex);
		} finally {
			if (jedis != null) this.pool.returnResource(jedis);
		}
	}

	@Override
	public void unsubscribe() {
		if (this.jedisPubSub == null) {
			throw new IllegalArgumentException("jedisPubSub is null");
		}
		try {
			// Sends UNSUBSCRIBE with no channels over the connection the adapter is subscribed on.
			// This drops all channel subscriptions and can end the blocking subscribe call.
			this.jedisPubSub.unsubscribe();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.log.error("redis unsubscribe() error ", ex);
		}
	}
	
	@Override
	public void unsubscribePattern(String... patterns) {
		if (this.jedisPubSub == null) {
			throw new IllegalArgumentException("jedisPubSub is null");
		}
		try {
			// Patterns are encoded through getKeyBytes, the same way subscribePattern encodes
			// them, so they match the subscribed names.
			this.jedisPubSub.punsubscribe(this.transcoder.getKeyBytes(patterns));
		} catch (Exception ex) {
			ex.printStackTrace();
			this.log.error("redis punsubscribe() error ", ex);
		}
	}
	
	@Override
	public void unsubscribe(String... channels) {
		if (this.jedisPubSub == null) {
			throw new IllegalArgumentException("jedisPubSub is null");
		}
		try {
			this.jedisPubSub.unsubscribe(this.transcoder.getKeyBytes(channels));
		} catch (Exception ex) {
			ex.printStackTrace();
			this.log.error("redis unsubscribe() error ", ex);
		}
	}

}
