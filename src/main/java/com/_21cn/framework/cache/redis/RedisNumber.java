package com._21cn.framework.cache.redis;

import java.util.List;

/**
 * Counter operations on one key. The forms without a key act on the key this object was created
 * for. Per the method docs a missing key starts at 0, so incr() on a new key returns 1 and decr(5)
 * returns -5. Results are 64-bit signed, and a non-integer value stored at the key makes the
 * operation fail.
 */
public interface RedisNumber {


	/**
	 * Decrements the number stored at key by one. If the key does not exist, it is set to 0 before performing
	 * the operation. An error is returned if the key contains a value of the wrong type or contains a string
	 * that can not be represented as integer. This operation is limited to 64 bit signed integers.
	 * 
	 * @return
	 */
	long decr();
	
	/**
	 * Decrements the number stored at key by delta. If the key does not exist, it is set to 0 before performing
	 * the operation. An error is returned if the key contains a value of the wrong type or contains a string
	 * that can not be represented as integer. This operation is limited to 64 bit signed integers.
	 * 
	 * @param delta
	 * @return result after decrement
	 */
	long decr(long delta);
	
	/**
	 * Decrements the number stored at key by one. If the key does not exist, it is set to 0 before performing the operation. An error is returned
	 * if the key contains a value of the wrong type or contains a string that can not be represented as integer. This operation is limited to 64 bit
	 * signed integers.
	 * 
	 * @param key
	 * @return
	 */
	long decr(String key);

	/**
	 * Decrements the number stored at key by decrement. If the key does not exist, it is set to 0 before performing the operation. An error is
	 * returned if the key contains a value of the wrong type or contains a string that can not be represented as integer. This operation is limited to
	 * 64 bit signed integers. See Redis Command Reference for INCR, INCRBY and DECR.
	 * 
	 * @param key
	 * @param delta
	 * @return
	 */
	long decr(String key, long delta);

	/**
	 * Increments the number stored at key by one. If the key does not exist, it is set to 0 before performing
	 * the operation. An error is returned if the key contains a value of the wrong type or contains a string
	 * that can not be represented as integer. This operation is limited to 64 bit signed integers.
	 * 
	 * @return
	 */
	long incr();
	
	/**
	 * Increments the number stored at key by delta. If the key does not exist, it is set to 0 before
	 * performing the operation. An error is returned if the key contains a value of the wrong type or contains
	 * a string that can not be represented as integer. This operation is limited to 64 bit signed integers.
	 * 
	 * @param delta
	 * @return result after increment
	 */
	long incr(long delta);

	/**
	 * Increments the number stored at key by one. If the key does not exist, it is set to 0 before performing the operation. An error is returned
	 * if the key contains a value of the wrong type or contains a string that can not be represented as integer. This operation is limited to 64 bit
	 * signed integers.
	 * 
	 * @param key
	 * @return
	 */
	long incr(String key);

	/**
	 * Increments the number stored at key by increment. If the key does not exist, it is set to 0 before performing the operation. An error is
	 * returned if the key contains a value of the wrong type or contains a string that can not be represented as integer. This operation is limited to
	 * 64 bit signed integers. See Redis Command Reference for INCR, INCRBY and DECR.
	 * 
	 * @param key
	 * @param delta
	 * @return
	 */
	long incr(String key, long delta);

	
	/**
	 * These sort overloads take their meaning from the Redis SORT command, as RedisCache.sort
	 * states. start and end select the window, and by and get are SORT patterns.
	 */
	List<?> sort();

	List<?> sort(int start, int end);

	List<?> sort(int start, int end, boolean asc);

	List<?> sort(int start, int end, String by);

	List<?> sort(int start, int end, boolean asc, String get);

	
}
