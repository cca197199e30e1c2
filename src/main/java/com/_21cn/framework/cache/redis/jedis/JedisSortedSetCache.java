package com._21cn.framework.cache.redis.jedis;

import com._21cn.framework.cache.redis.RedisSortedSet;
import com._21cn.framework.cache.redis.Transcoder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.ZParams;

/**
 * 基于Jedis实现的Redis缓存 有序Set 的操作对象
 * 
 */
public class JedisSortedSetCache extends JedisCache implements RedisSortedSet {

	/**
	 * Key used by the overloads that take no key. In the overloads that take a key parameter, that
	 * parameter shadows this field.
	 */
	private String key = null;

	JedisSortedSetCache( JedisPool pool, String key)
	{
		super(pool);
		this.key = key;
	}
	
	JedisSortedSetCache( JedisPool pool, Transcoder<Object> transcoder, String key)
	{
		super(pool, transcoder);
		this.key = key;
	}
	
	/**
	 * 将一个 member元素及其 score值加入到当前有序集合中,如果指定的member之前已经存在在有序集合里面,那么它的score值将被更新为最新的传入值,并且重新调整它在集合中的位置.
	 * @param score	成员的得分值.允许值是双精度浮点数
	 * @param member	要添加的成员
	 * @return 添加到有序集合的成员数量
	 */
	@Override
	public long add( Double score, Object member){
		return add( key, score, member);
	}
	
	/**
	 * 添加多个成员到当前key的集合中
	 * @param scoreMembers 要加入的score和成员列表，允许值是双精度浮点数
	 * @return 添加到有序集合的成员数量
	 */
	@Override
	public long add( Map<Double, ?> scoreMembers){
		return add( key, scoreMembers);
	}
	
	/**
	 * 添加多个成员到指定Key的集合中
	 * @param key	要添加到的集合的key
	 * @param scoreMembers 要加入的score和成员列表，允许值是双精度浮点数
	 * @return 添加到有序集合的成员数量
	 */
	@Override
	public long add( String key, Map<Double, ?> scoreMembers){
		Jedis jedis = pool.getResource();
		try {
			if(scoreMembers == null || scoreMembers.size() == 0)
				return 0;
			
			// Redis rejects ZADD with no pairs, so a null or empty map returns 0 before calling
			// the server. The connection is still returned by the finally block.
			return jedis.zadd( transcoder.getKeyBytes( key), convertObjectMap( scoreMembers));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zadd() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;	
	}
	
	/**
	 * 添加一个成员到指定Key的集合中
	 * @param key	要添加到的集合的key
	 * @param score	要加入的成员的score值，允许值是双精度浮点数
	 * @param member	要添加到集合的成员元素
	 * @return 添加到有序集合的成员数量
	 */
	@Override
	public long add( String key, Double score, Object member){
		Jedis jedis = pool.getResource();
		try {
			// Returns 1 when the member is new. Returns 0 when only its score changed, and also 0
			// after a failure.
			return jedis.zadd( transcoder.getKeyBytes( key), score, transcoder.encode( member));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zadd() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;	
	}
	
	/**
	 * 将参数中的成员列表转化为字节数组列表
	 * @param members	需要转换的成员列表
	 */
	private Map<Double, byte[]> convertObjectMap( Map<Double, ?> members){
		// Scores are the map keys, so each score can carry only one member. Two members with the
		// same score must be added in separate calls. Entry order here does not matter, because
		// Redis orders members by score.
		Map<Double, byte[]> result = new HashMap<Double, byte[]>();
		for(Map.Entry<Double, ?> entry : members.entrySet())
		{
			result.put( entry.getKey(), transcoder.encode( entry.getValue()));
		}
		return result;
	}
	
	/**
	 * 批量移除当前集合中的成员
	 * @param members	要移除的成员
	 * @return 被成功移除的成员的数量
	 */
	@Override
	public long remove( Object... members){
		return remove( key, members);
	}

	/**
	 * 批量移除指定集合中的成员
	 * @param key	要移除成员的集合key
	 * @param members	要移除的成员
	 * @return 返回被成功移除的成员的数量，不包括被忽略的成员
	 */
	@Override
	public long remove( String key, Object... members){
		Jedis jedis = pool.getResource();
		try {
			// Same rule as ZADD: ZREM with no members is rejected, so empty input returns 0 first.
			if(members == null || members.length == 0)
				return 0;
			byte[] keyBytes = transcoder.getKeyBytes( key);
			byte[][] valuesBytes = convertObject( members);
			return jedis.zrem( keyBytes, valuesBytes);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zrem() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}

	/**
	 * 返回有序集中，成员的分数值
	 * @param value	要判断的成员
	 * @return 如果分数值存在返回相应的Score，否则返回null
	 */
	@Override
	public Double getScore( Object value){
		return getScore( key, value);
	}
	
	/**
	 * 返回有序集中，成员的分数值
	 * @param key	要获取分数值的集合的key 
	 * @param value	要获取分数值的成员元素
	 * @return 如果分数值存在返回相应的Score，否则返回null
	 */
	@Override
	public Double getScore( String key, Object value){
		Jedis jedis = pool.getResource();
		try {
			// Redis answers null when the key or the member is absent. A failure also returns
			// null.
			return jedis.zscore( transcoder.getKeyBytes( key), transcoder.encode( value));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zscore() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return null;
	}
	
	/**
	 * 返回有序集中,指定member的排名(按分数值按递增(从小到大)顺序排列)
	 * @param value	要判断的成员
	 * @return 如果member是有序集的成员，返回按分数值递增(从小到大)次序的排名。排名以0为底,也就是说,score值最小的成员排名为0.如果成员不存在，返回null。
	 */
	@Override
	public Long getRank( Object value){
		return getRank( key, value, false);
	}
	
	/**
	 * 返回有序集中,指定member的排名
	 * @param value	要判断的成员
	 * @param desc	true按递减(从大到小)排序,false按递增(从小到大)排序
	 * @return 如果member是有序集的成员，返回排名。排名以0为底.如果成员不存在，返回null。
	 */
	@Override
	public Long getRank( Object value, boolean desc){
		return getRank( key, value, desc);
	}
	
	/**
	 * 返回有序集中,指定member的排名
	 * @param key	要获取排名的集合的key
	 * @param value	要判断的成员
	 * @param desc	true按递减(从大到小)排序,false按递增(从小到大)排序
	 * @return 如果member是有序集的成员，返回排名。排名以0为底。如果成员不存在，返回null。
	 */
	@Override
	public Long getRank( String key, Object value, boolean desc){
		Jedis jedis = pool.getResource();
		try {
			// Ranks are 0-based. For example, with a=1, c=3 and b=5, b ranks 2 ascending and 0
			// descending.
			if(desc)
				return jedis.zrevrank( transcoder.getKeyBytes( key), transcoder.encode( value));
			else
				return jedis.zrank( transcoder.getKeyBytes( key), transcoder.encode( value));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zrank() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		// A failure returns -1 rather than null. Null comes only from Redis, when the member is
		// absent.
		return -1L;
	}
	
	/**
	 * 对有序集合中指定成员的分数加上增量，可以通过传递一个负数值来减少分数
	 * @param key	要加分数的集合的key
	 * @param value	要加分数的成员元素
	 * @param score	要加的分数值
	 * @return member成员的新分数值
	 */
	@Override
	public Double incrScore( String key, Object value, Double score){
		Jedis jedis = pool.getResource();
		try {
			// If the member is absent, ZINCRBY adds it with the increment as its score. For
			// example, 2.5 with an increment of -1 becomes 1.5; an absent member with -1 becomes
			// -1.
			return jedis.zincrby( transcoder.getKeyBytes( key), score, transcoder.encode( value));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zincrby() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return null;
	}

	/**
	 * 获取当前集合的元素个数
	 * @return 集合的元素个数
	 */
	@Override
	public long size(){
		return size( key);
	}
	
	/**
	 * 获取指定集合的元素个数
	 * @param key	要获取元素个数的key
	 * @return 集合的元素个数
	 */
	@Override
	public long size( String key){
		Jedis jedis = pool.getResource();
		try {
			return jedis.zcard( transcoder.getKeyBytes( key));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zcard() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}
	
	/**
	 * 返回有序集中指定分数区间内的成员数量
	 * @param min	要获取数量的最小分值
	 * @param max	要获取数量的最大分值
	 * @return 分数值在 min 和 max 之间的成员的数量
	 */
	@Override
	public long count( double min, double max){
		return count( key, min, max);
	}
	
	/**
	 * 返回有序集中指定分数区间内的成员数量
	 * @param key	要获取数量的集合key
	 * @param min	要获取数量的最小分值
	 * @param max	要获取数量的最大分值
	 * @return 分数值在 min 和 max 之间的成员的数量
	 */
	@Override
	public long count( String key, double min, double max){
		Jedis jedis = pool.getResource();
		try {	
			// Both bounds are inclusive. With scores 1, 2.5, 3 and 4, min 1 and max 3 counts 3
			// members.
			return jedis.zcount( key, min, max);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zcount() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}
	
	/**
	 * 返回有序集指定区间内的成员,成员的位置按分数值递增(从小到大)来排序
	 * @param start	开始下标
	 * @param end	结束下标
	 * @return 指定区间内的有序集成员的列表。
	 */
	@Override
	public LinkedHashSet<?> getRange( int start, int end){
		return getRange( key, start, end, false);
	}
	
	/**
	 * 返回有序集指定区间内的成员
	 * @param start	开始下标
	 * @param end	结束下标
	 * @param desc	true按递减(从大到小)排序,false按递增(从小到大)排序
	 * @return 指定区间内的有序集成员的列表。
	 */
	@Override
	public LinkedHashSet<?> getRange( int start, int end, boolean desc){
		return getRange( key, start, end, desc);
	}
	
	/**
	 * 返回有序集指定区间内的成员
	 * @param key	要获取指定区间内的成员的集合的key
	 * @param start	开始下标
	 * @param end	结束下标
	 * @param desc	true按递减(从大到小)排序,false按递增(从小到大)排序
	 * @return 指定区间内的有序集成员的列表。
	 */
	@Override
	public LinkedHashSet<?> getRange( String key, int start, int end, boolean desc){
		Jedis jedis = pool.getResource();
		try {
			Set<byte[]> bytesList = null;
			// start and end are inclusive ranks, and negative values count from the end. So 0,-1
			// returns the whole set, and 0,2 the three lowest (or highest, when desc).
			if(desc)
				bytesList = jedis.zrevrange( transcoder.getKeyBytes( key), start, end);
			else
				bytesList = jedis.zrange( transcoder.getKeyBytes( key), start, end);

			// LinkedHashSet keeps the order Redis returned. A plain set would lose the ranking.
			return new LinkedHashSet<Object>(convertBytesList( bytesList));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zrange() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return new LinkedHashSet<Object>();
	}	

	/**
	 * 返回有序集指定区间内的成员,成员的位置按分数值递增(从小到大)来排序
	 * @param start	开始下标
	 * @param end	结束下标
	 * @return 指定区间内，带有分数值的有序集成员的列表。
	 */
	public LinkedHashMap<?, Double> getRangeWithSorce( int start, int end){
		return getRangeWithSorce( key, start, end, false);
	}
	
	/**
	 * 返回有序集指定区间内的成员
	 * @param start	开始下标
	 * @param end	结束下标
	 * @param desc	true按递减(从大到小)排序,false按递增(从小到大)排序
	 * @return 指定区间内，带有分数值的有序集成员的列表。
	 */
	@Override
	public LinkedHashMap<?, Double> getRangeWithSorce( int start, int end, boolean desc){
		return getRangeWithSorce( key, start, end, desc);
	}
	
	/**
	 * 返回有序集指定区间内的成员
	 * @param key	要获取指定区间内的成员的集合的key
	 * @param start	开始下标
	 * @param end	结束下标
	 * @param desc	true按递减(从大到小)排序,false按递增(从小到大)排序
	 * @return 指定区间内，带有分数值的有序集成员的列表。
	 */
	@Override
	public LinkedHashMap<?, Double> getRangeWithSorce( String key, int start, int end, boolean desc){
		Jedis jedis = pool.getResource();
		// The map is created up front, so both a null reply and a failure return an empty map
		// instead of null.
		LinkedHashMap<Object, Double> result = new LinkedHashMap<Object, Double>();
		try {
			Set<Tuple> bytesList = null;
			if(desc)
				bytesList = jedis.zrevrangeWithScores( transcoder.getKeyBytes( key), start, end);
			else
				bytesList = jedis.zrangeWithScores( transcoder.getKeyBytes( key), start, end);
			
			if( null != bytesList )
			{
				for(Tuple tuple : bytesList)
				{
					// Insertion order follows rank. Members that decode to equal objects share one
					// entry, which holds the later score.
					result.put( transcoder.decode(tuple.getBinaryElement()), tuple.getScore());
				}
			}
			else
				return result;
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zrange() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return result;
	}	
	
	/**
	 * 返回有序集指定区间内score值的成员,成员按score值递增(从小到大)排列
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashSet<?> getRangeByScore( double min, double max){
		return getRangeByScore( key, min, max, false, 0, 0);
	}
	
	/**
	 * 返回有序集指定区间内score值的成员
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @param desc	true成员按score值递减(从大到小)排序,false成员按score值递增(从小到大)排序
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashSet<?> getRangeByScore( double min, double max, boolean desc){
		return getRangeByScore( key, min, max, desc, 0, 0);
	}
	
	/**
	 * 返回有序集指定区间内score值的成员
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @param desc	是否将成员按score值递减(从大到小)排序，true成员按score值递减(从大到小)排序,false成员按score值递增(从小到大)排序
	 * @param offset	返回有序集合的起始下标
	 * @param count		返回有序集合的个数
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashSet<?> getRangeByScore( double min, double max, boolean desc, int offset, int count){
		return getRangeByScore( key, min, max, desc, offset, count);
	}
	
	/**
	 * 返回有序集指定区间内score值的成员
	 * @param key	要获取指定区间内的成员的集合的key
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @param desc	是否将成员按score值递减(从大到小)排序，true成员按score值递减(从大到小)排序,false成员按score值递增(从小到大)排序
	 * @param offset	成员的起始下标
	 * @param count		获取的成员数量
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashSet<?> getRangeByScore( String key, double min, double max, boolean desc, int offset, int count){
		Jedis jedis = pool.getResource();
		try {
			Set<byte[]> bytesList = null;
			// ZREVRANGEBYSCORE takes the maximum before the minimum, so the bounds are swapped for
			// descending order.
			if(desc)
			{
				// count <= 0 means no LIMIT: every member in the score range is returned, and
				// offset is ignored. For example, offset 10 with count 0 still returns everything
				// in range.
				if(count > 0)
					bytesList = jedis.zrevrangeByScore( transcoder.getKeyBytes( key), max, min, offset, count);
				else
					bytesList = jedis.zrevrangeByScore( transcoder.getKeyBytes( key), max, min);
			}
			else
			{
				if(count > 0)
					bytesList = jedis.zrangeByScore( transcoder.getKeyBytes( key), min, max, offset, count);
				else
					bytesList = jedis.zrangeByScore( transcoder.getKeyBytes( key), min, max);
			}
			return new LinkedHashSet<Object>(convertBytesList( bytesList));
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zrangeByScore() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return new LinkedHashSet<Object>();
	}	
	
	/**
	 * 返回有序集指定区间内score值的成员,成员按score值递增(从小到大)排列
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashMap<?, Double> getRangeByScoreWithScore( double min, double max){
		return getRangeByScoreWithScore( key, min, max, false, 0, 0);
	}
	
	/**
	 * 返回有序集指定区间内score值的成员
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @param desc	true成员按score值递减(从大到小)排序,false成员按score值递增(从小到大)排序
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashMap<?, Double> getRangeByScoreWithScore( double min, double max, boolean desc){
		return getRangeByScoreWithScore( key, min, max, desc, 0, 0);
	}
	
	/**
	 * 返回有序集指定区间内score值的成员
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @param desc	是否将成员按score值递减(从大到小)排序，true成员按score值递减(从大到小)排序,false成员按score值递增(从小到大)排序
	 * @param offset	返回有序集合的起始下标
	 * @param count		返回有序集合的个数
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashMap<?, Double> getRangeByScoreWithScore( double min, double max, boolean desc, int offset, int count){
		return getRangeByScoreWithScore( key, min, max, desc, offset, count);
	}
	
	/**
	 * 返回有序集指定区间内score值的成员
	 * @param key	要获取指定区间内的成员的集合的key
	 * @param min	要获取的成员score值下限
	 * @param max	要获取的成员score值上限
	 * @param desc	是否将成员按score值递减(从大到小)排序，true成员按score值递减(从大到小)排序,false成员按score值递增(从小到大)排序
	 * @param offset	成员的起始下标
	 * @param count		获取的成员数量
	 * @return 指定区间内score值的成员。
	 */
	@Override
	public LinkedHashMap<?, Double> getRangeByScoreWithScore( String key, double min, double max, boolean desc, int offset, int count){
		Jedis jedis = pool.getResource();
		LinkedHashMap<Object, Double> result = new LinkedHashMap<Object, Double>();
		try {
			Set<Tuple> bytesList = null;
			if(desc)
			{
				// Same LIMIT rule as getRangeByScore: only a positive count applies offset and
				// count.
				if(count > 0)
					bytesList = jedis.zrevrangeByScoreWithScores( transcoder.getKeyBytes( key), max, min, offset, count);
				else
					bytesList = jedis.zrevrangeByScoreWithScores( transcoder.getKeyBytes( key), max, min);
			}
			else
			{
				if(count > 0)
					bytesList = jedis.zrangeByScoreWithScores( transcoder.getKeyBytes( key), min, max, offset, count);
				else
					bytesList = jedis.zrangeByScoreWithScores( transcoder.getKeyBytes( key), min, max);
			}
			if( null != bytesList )
			{
				for(Tuple tuple : bytesList)
				{
					result.put( transcoder.decode(tuple.getBinaryElement()), tuple.getScore());
				}
			}
			else
				return result;
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zrangeByScore() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return result;
	}	
	
	/**
	 * 移除有序集中指定排名区间的所有成员
	 * @param start	要移除的成员排名起始下标
	 * @param end	要移除的成员排名结束下标
	 * @return	被移除成员的数量
	 */
	@Override
	public long removeRangeByRank( int start, int end){
		return removeRangeByRank( key, start, end);
	}
	
	/**
	 * 移除有序集中指定排名区间的所有成员
	 * @param key	要移除成员的集合的key
	 * @param start	要移除的成员排名起始下标
	 * @param end	要移除的成员排名结束下标
	 * @return	被移除成员的数量
	 */
	@Override
	public long removeRangeByRank( String key, int start, int end){
		Jedis jedis = pool.getResource();
		try {	
			// Ranks are inclusive and 0-based, and negatives count from the end. For example, 0,1
			// removes the two lowest members, and -1,-1 removes the highest.
			return jedis.zremrangeByRank( transcoder.getKeyBytes( key), start, end);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zremrangeByRank() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}
	
	/**
	 * 移除有序集中指定score区间的所有成员
	 * @param start	要移除的成员score值起始值
	 * @param end	要移除的成员score值结束值
	 * @return	被移除成员的数量
	 */
	@Override
	public long removeRangeByScore( double start, double end){
		return removeRangeByScore( key, start, end);
	}
	
	/**
	 * 移除有序集中指定score区间的所有成员
	 * @param key	要移除成员的集合的key
	 * @param start	要移除的成员score值起始值
	 * @param end	要移除的成员score值结束值
	 * @return	被移除成员的数量
	 */
	@Override
	public long removeRangeByScore( String key, double start, double end){
		Jedis jedis = pool.getResource();
		try {	
			// Both score bounds are inclusive. For example, 1 to 3 removes members scored exactly
			// 1 or 3.
			return jedis.zremrangeByScore( transcoder.getKeyBytes( key), start, end);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zremrangeByScore() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}	
	
	/**
	 * 计算给定的一个或多个有序集的交集，其中给定 key 的数量必须以 keys 参数来指定
	 * @param destKey	交集结果存储的key
	 * @param weights	各个集合的权重数组，数组内个数必须与keys参数key数量一致，表示一个集合对应的权重，结果集中该成员的权重为原权重乘以该数组中的权重。
	 * @param keys	要计算交集的集合key列表
	 * @return  保存到目标集合的集合的基数(有序集合的成员数量)
	 */
	@Override
	public long interStore( String destKey, int[] weights, String... keys){
		return interStore( destKey, weights, null, keys);
	}
	
	/**
	 * 计算给定的一个或多个有序集的交集，其中给定 key 的数量必须以 keys 参数来指定
	 * @param destKey	交集结果存储的key
	 * @param firstKey	第一个集合key
	 * @param otherKeys	要计算交集的集合key列表
	 * @return  保存到目标集合的集合的基数(有序集合的成员数量)
	 */
	@Override
	public long interStore( String destKey, String firstKey, String... otherKeys){
		String[] keys = new String[otherKeys.length + 1];
		keys[0] = firstKey;
		System.arraycopy(otherKeys, 0, keys, 1, otherKeys.length);
		return interStore( destKey, null, null, keys);
	}
	
	/**
	 * 计算给定的一个或多个有序集的交集，其中给定 key 的数量必须以 keys 参数来指定
	 * @param destKey	交集结果存储的key
	 * @param weights	各个集合的权重数组，数组内个数必须与keys参数key数量一致，表示一个集合对应的权重，结果集中该成员的权重为原权重乘以该数组中的权重。
	 * @param aggregateMode	聚合计算交集时的模式，包括：sum（默认，目标集合的成员Score值是每一个参与计算集合的成员Score的和）、max（目标集合的成员Score值是每一个参与计算集合的成员Score的最大值）、min（目标集合的成员Score值是每一个参与计算集合的成员Score的最小值）
	 * @param keys	要计算交集的集合key列表
	 * @return  保存到目标集合的集合的基数(有序集合的成员数量)
	 */
	@Override
	public long interStore( String destKey, int[] weights, String aggregateMode, String... keys){
		Jedis jedis = pool.getResource();
		try {	
			// ZINTERSTORE keeps only members present in every key. It overwrites destKey and
			// returns the stored count.
			ZParams zparams = this.makeZparams(weights, aggregateMode, keys);
			// An empty ZParams means neither usable weights nor a valid mode were given. The plain
			// overload then applies weight 1 to each key and sums the scores.
			if(zparams.getParams().size() > 0)
				return jedis.zinterstore( transcoder.getKeyBytes( destKey), zparams, transcoder.getKeyBytes( keys));	
			else
				return jedis.zinterstore( transcoder.getKeyBytes( destKey), transcoder.getKeyBytes( keys));	
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zinterstore error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}	
	
	/**
	 * 计算给定的一个或多个有序集的并集，其中给定 key 的数量必须以 keys 参数来指定
	 * @param destKey	并集结果存储的key
	 * @param weights	各个集合的权重数组，数组内个数必须与keys参数key数量一致，表示一个集合对应的权重，结果集中该成员的权重为原权重乘以该数组中的权重。
	 * @param keys	要计算并集的集合key列表
	 * @return  保存到目标集合的集合的基数(有序集合的成员数量)
	 */
	@Override
	public long unionStore( String destKey, int[] weights, String... keys){
		return unionStore( destKey, weights, null, keys);
	}
	
	/**
	 * 计算给定的一个或多个有序集的并集，其中给定 key 的数量必须以 keys 参数来指定
	 * @param destKey	并集结果存储的key
	 * @param firstKey	第一个集合key
	 * @param otherKeys	要计算并集的集合key列表
	 * @return  保存到目标集合的集合的基数(有序集合的成员数量)
	 */
	@Override
	public long unionStore( String destKey, String firstKey, String... otherKeys){
		String[] keys = new String[otherKeys.length + 1];
		keys[0] = firstKey;
		System.arraycopy(otherKeys, 0, keys, 1, otherKeys.length);
		return unionStore( destKey, null, null, keys);
	}
	
	/**
	 * 计算给定的一个或多个有序集的并集，其中给定 key 的数量必须以 keys 参数来指定
	 * @param destKey	并集结果存储的key
	 * @param weights	各个集合的权重数组，数组内个数必须与keys参数key数量一致，表示一个集合对应的权重，结果集中该成员的权重为原权重乘以该数组中的权重。
	 * @param aggregateMode	聚合计算并集时的模式，包括：sum（默认，目标集合的成员Score值是每一个参与计算集合的成员Score的和）、max（目标集合的成员Score值是每一个参与计算集合的成员Score的最大值）、min（目标集合的成员Score值是每一个参与计算集合的成员Score的最小值）
	 * @param keys	要计算并集的集合key列表
	 * @return  保存到目标集合的集合的基数(有序集合的成员数量)
	 */
	@Override
	public long unionStore( String destKey, int[] weights, String aggregateMode, String... keys){
		Jedis jedis = pool.getResource();
		try {
			// ZUNIONSTORE keeps members found in any key. A key lacking a member contributes
			// nothing to that member's score.
			ZParams zparams = this.makeZparams(weights, aggregateMode, keys);
			if(zparams.getParams().size() > 0)
				return jedis.zunionstore( transcoder.getKeyBytes( destKey), zparams, transcoder.getKeyBytes( keys));	
			else
				return jedis.zunionstore( transcoder.getKeyBytes( destKey), transcoder.getKeyBytes( keys));	
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
			jedis = null;
			e.printStackTrace();
			log.error( "redis zunionstore() error ", e);
		} finally {
			if (jedis != null) pool.returnResource( jedis);
		}
		return 0;
	}	
	
	/**
	 * 构造Zparams
	 * @param weights	各个集合的权重数组
	 * @param aggregateMode	聚合计算时的模式，包括：sum（默认，目标集合的成员Score值是每一个参与计算集合的成员Score的和）、max（目标集合的成员Score值是每一个参与计算集合的成员Score的最大值）、min（目标集合的成员Score值是每一个参与计算集合的成员Score的最小值）
	 * @param keys	集合key列表
	 * @return	构造好的Params
	 */
	private ZParams makeZparams( int[] weights, String aggregateMode, String... keys){
		ZParams zparams = new ZParams();
		// Weights are applied only when their count equals the number of keys; otherwise they are
		// dropped. For example, {2,1} with two keys applies, but with three keys it is ignored. If
		// weights is non-null and keys is null, this throws, and the caller's catch turns that
		// into 0.
		if(weights != null && weights.length == keys.length)
			zparams.weights(weights);
		// The mode is matched ignoring case and then upper-cased to fit the ZParams.Aggregate
		// constant names. Any other value leaves the server default, SUM. Weights scale scores
		// before aggregation: m scored 2 in a and 3 in b with weights {2,1} gives 2*2+3*1=7 with
		// sum, and 4 with max.
		if(aggregateMode != null && (aggregateMode.equalsIgnoreCase("sum") || aggregateMode.equalsIgnoreCase("max") || aggregateMode.equalsIgnoreCase("min")))
			zparams.aggregate(ZParams.Aggregate.valueOf(aggregateMode.toUpperCase()));
		return zparams;
	}
	
	/**
	 * 对当前集合进行排序
	 * @return	排序后的集合
	 */
	public List<?> sort(){
		// These sort overloads delegate to the inherited seven-argument sort with this instance's
		// key. The last argument is always null here.
		return sort( key, 0, -1, true, false, null, null);
	}
	
	/**
	 * 对当前集合进行排序
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @return	排序后的集合
	 */
	public List<?> sort( int start, int end){
		return sort( key, start, end, true, false, null, null);
	}
	
	/**
	 * 升序或者降序对当前集合进行排序的结果返回
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @param asc	true升序，false降序
	 * @param alignByLeft	true按字典排序，false按数值排序
	 * @return	排序后的集合
	 */
	public List<?> sort( int start, int end, boolean asc, boolean alignByLeft){
		return sort( key, start, end, asc, alignByLeft, null, null);
	}
	
	/**
	 * 按外部键的值对当前集合进行排序
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @param by	排序依据的外部键模式，同redis sort的BY
	 * @return	排序后的集合
	 */
	public List<?> sort( int start, int end, String by){
		return sort( key, start, end, true, false, by, null);
	}
	
	/**
	 * 升序或者降序对当前集合进行排序，返回按模式取得的外部键的值
	 * @param start	开始位置
	 * @param end	结束位置，-1为到末尾
	 * @param asc	true升序，false降序
	 * @param alignByLeft	true按字典排序，false按数值排序
	 * @param get	取值的外部键模式，同redis sort的GET
	 * @return	排序后的集合
	 */
	public List<?> sort( int start, int end, boolean asc, boolean alignByLeft, String get){
		return sort( key, start, end, asc, alignByLeft, null, get);
	}
}
