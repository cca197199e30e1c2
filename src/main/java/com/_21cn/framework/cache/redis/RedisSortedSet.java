package com._21cn.framework.cache.redis;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Operations on a Redis sorted set, following the zrange, zrevrange, zrangebyscore, zinterstore
 * and zunionstore commands named in the method docs. Index ranges are zero-based with an inclusive
 * end, and negative indexes count from the top, so getRange(0, -1) returns every member.
 * removeRangeByRank uses the same index rules. reverse=true orders by descending score. Results
 * come back as LinkedHashSet or LinkedHashMap so the server's order survives, and the WithScore
 * forms map each member to its score. In interStore and unionStore, each weight multiplies the
 * scores of the key in the same position, and aggregate then combines them. With weights {2, 1}
 * and a member scored 3 in the first set and 4 in the second, sum gives 2*3 + 1*4 = 10 and max
 * gives 6. The forms taking firstKey require at least one source set. The store methods write to
 * destination and return the size of the result. In getRangeByScore, offset and count page through
 * the matching members after ordering.
 */
public interface RedisSortedSet {


	/**
	 * 添加一个优先级的成员
	 * 
	 * @param score
	 * @param member
	 * @return
	 */
	long add(Double score, Object member);

	/**
	 * 添加多个成员
	 * 
	 * @param members
	 * @return 成功的个数
	 */
	long add(Map<Double, ?> members);

	/**
	 * A Map holds one member per score, so two members that share a score need separate calls. A
	 * second put with the same score replaces the first.
	 */
	long add(String child, Map<Double, ?> members);

	/**
	 * 添加一个优先级的成员
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @param score
	 * @param member
	 * @return
	 */
	long add(String child, Double score, Object member);

	/**
	 * @param members
	 */
	long remove(Object... members);

	/**
	 * @param child
	 *            如果不为空，进行类型转化
	 * @param members
	 */
	long remove(String child, Object... members);

	/**
	 * 获取优先级
	 * 
	 * @param member
	 * @return
	 */
	Double getScore(Object member);

	/**
	 * 获取优先级
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @param member
	 * @return
	 */
	Double getScore(String child, Object member);

	/**
	 * 获取指定成员的排名
	 * 
	 * @param member
	 * @return
	 */
	Long getRank(Object member);

	/**
	 * 获取指定成员的排名 member
	 * 
	 * @param reverse
	 *            是否按降序
	 */
	public Long getRank(Object member, boolean reverse);

	/**
	 * 获取指定成员的排名 member
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @param reverse
	 *            是否按降序
	 */
	public Long getRank(String child, Object member, boolean reverse);

	/**
	 * Increment the score of member in the sorted set stored at key by increment
	 * 
	 * @param member
	 * @param score
	 * @return The new score(double)
	 */
	public Double incrScore(String child, Object member, Double score);

	/**
	 * 获取集合大小
	 * 
	 * @return
	 */
	public long size();

	/**
	 * 获取集合大小
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @return
	 */
	public long size(String child);

	/**
	 * <pre>
	 * Returns the number of elements in the sorted set at key with a score between min and max.
	 * </pre>
	 * 
	 * @param min
	 * @param max
	 * @return <pre>
	 * Integer reply	,  specifically:
	 * 
	 * the number of elements in the specified score range
	 * </pre>
	 */
	long count(double min, double max);

	/**
	 * <pre>
	 * Returns the number of elements in the sorted set at key with a score between min and max.
	 * </pre>
	 * @param child
	 *            如果不为空，进行类型转化
	 * @param min
	 * @param max
	 * @return <pre>
	 * Integer reply	,  specifically:
	 * 
	 * the number of elements in the specified score range
	 * </pre>
	 */
	long count(String child, double min, double max);

	/**
	 * 
	 * <p>
	 * 集合排序 取出区间的元素
	 * </p>
	 * zrevrange <br>
	 * 集合按降序排序 <br>
	 * 集合按升序排序 zrange
	 * 通过索引区间返回有序集合成指定区间内的成员 (从小到大)
	 * </p>
	 */
	public LinkedHashSet<?> getRange(int start, int end);

	/**
	 * @param reverse
	 *            是否降序，默认升序
	 */
	public LinkedHashSet<?> getRange(int start, int end, boolean reverse);

	/**
	 * <p>
	 * 集合排序 取出区间的元素
	 * </p>
	 * zrevrange <br>
	 * 集合按降序排序 <br>
	 * 集合按升序排序 zrange
	 * 通过索引区间返回有序集合成指定区间内的成员 (从小到大)
	 * @param childName
	 *            如果不为空，进行类型转化
	 * @param reverse
	 *            是否降序，默认升序
	 */
	public LinkedHashSet<?> getRange(String childName, int start, int end, boolean reverse);

	/**
	 * <pre>
	 *  zrangeByScore
	 * 通过分数返回有序集合指定区间内的成员
	 * </pre>
	 * 
	 * @param min
	 * @param max
	 * @return
	 */
	public LinkedHashSet<?> getRangeByScore(double min, double max);

	/**
	 * <pre>
	 * zrevrangeByScore
	 * 集合从大到小排序  
	 * 
	 * @param reverse
	 *            是否降序，默认升序
	 * </pre>
	 */
	public LinkedHashSet<?> getRangeByScore(double min, double max, boolean reverse);

	/**
	 * <pre>
	 * Return a range of members in a sorted set, by score.
	 * zrangeByScore
	 * zrevrangeByScore 从大到小排序 
	 *  zcount myzset_1  (1 (4  统计分数在区间的元素个数
	 * </pre>
	 * 
	 * @param min
	 *            附赠的元素排除在外
	 * @param max
	 *            附赠最大的元素排除在外
	 * @param reverse
	 *            是否降序，默认升序
	 * 
	 * @param offset
	 * @param count
	 * @return
	 */
	public LinkedHashSet<?> getRangeByScore(double min, double max, boolean reverse, int offset, int count);

	/**
	 * 
	 * @param child
	 *            如果不为空，进行类型转化
	 * @param min
	 * @param max
	 * @param reverse
	 *            是否降序，默认升序
	 * @param offset
	 * @param count
	 * @return
	 * @see RedisSortedSet#getRangeByScore(double, double, boolean, int, int)
	 */
	public LinkedHashSet<?> getRangeByScore(String child, double min, double max, boolean reverse, int offset, int count);

	/**
	 * <pre>
	 * 在他下次get或set的时候删除区间的
	 * zremrangebyrank
	 * </pre>
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	public long removeRangeByRank(int start, int end);

	/**
	 * 在他下次get或set的时候删除区间的
	 * @param child
	 *            如果不为空，进行类型转化
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	public long removeRangeByRank(String child, int start, int end);

	/**
	 * <pre>
	 * Removes all elements in the sorted set stored at key with a score between min and max. Returns the number
	 * of elements removed.
	 * Integer reply, specifically: the number of elements removed.
	 * ------------
	 * zremrangebyscore
	 * </pre>
	 * 
	 * @param min
	 * @param max
	 * @return
	 */
	public long removeRangeByScore(double min, double max);

	/**
	 * @param child
	 *            如果不为空，进行类型转化
	 * @param min
	 * @param max
	 * @return
	 * @see RedisSortedSet#removeRangeByScore(double, double)
	 */
	public long removeRangeByScore(String child, double min, double max);

	/**
	 * <p>
	 * Compute the intersection between the sorted sets specified by the keys and store the result in
	 * dstkey.
	 * </p>
	 * zinterstore
	 * </p>
	 * 
	 * @param destination
	 * @param keysWeights
	 *            this maps the keys to the weights that will be used for multiplication of scores
	 * @param keys
	 * @return
	 */
	public long interStore(String destination, int[] keysWeights, String... keys);

	/**
	 * <p>
	 * Compute the intersection between the sorted sets specified by the keys and store the result in
	 * dstkey.
	 * </p>
	 * zinterstore
	 * </p>
	 * 
	 * @param destination
	 * @param firstKey
	 * @param otherKeys
	 * @return
	 */
	public long interStore(String destination, String firstKey, String... otherKeys);

	/**
	 * @param destination
	 * @param keysWeights
	 * @param aggregate
	 *            sum(default), min or max
	 * @param keys
	 * @return
	 */
	public long interStore(String destination, int[] keysWeights, String aggregate, String... keys);

	/**
	 * <p>
	 * </p>
	 * Compute the union between the sorted sets specified by the keys and store the result in dstkey.
	 * zunionstore
	 * 
	 * @param destination
	 * @param keysWeights
	 * @param keys
	 * @return
	 */
	public long unionStore(String destination, int[] keysWeights, String... keys);

	/**
	 * <p>
	 * </p>
	 * Compute the union between the sorted sets specified by the keys and store the result in dstkey.
	 * zunionstore
	 * 
	 * @param destination
	 * @param firstKey
	 * @param otherKeys
	 * @return
	 */
	public long unionStore(String destination, String firstKey, String... otherKeys);

	/**
	 * <p>
	 * </p>
	 * Compute the union between the sorted sets specified by the keys and store the result in dstkey.
	 * zunionstore
	 * 
	 * @param destination
	 * @param keysWeights
	 * @param aggregate
	 *            sum(default), min or max
	 * @param keys
	 * @return
	 */
	public long unionStore(String destination, int[] keysWeights, String aggregate, String... keys);
	
	/**
	 * Element with their associated score.
	 * <p>
	 * Same functionality as getRangeByScore but the return value contains the scores too.
	 * 
	 * @see RedisSortedSet#getRangeByScore(String, double, double, boolean, int, int)
	 * @param child
	 * @param min
	 * @param max
	 * @param reverse  是否降序，默认升序
	 * @param start
	 * @param count
	 * @return
	 */
	public LinkedHashMap<?, Double> getRangeByScoreWithScore(String child, double min, double max, boolean reverse, int start,
			int count);
	
	/**
	 * Element with their associated score.
	 * <p>
	 * Same functionality as getRangeByScore but the return value contains the scores too.
	 * @param min
	 * @param max
	 * @param reverse 是否降序，默认升序
	 * @param start
	 * @param count
	 * @return
	 */
	public LinkedHashMap<?, Double> getRangeByScoreWithScore(double min, double max, boolean reverse, int start, int count);
		
	/**
	 * Element with their associated score.
	 * <p>
	 * Same functionality as getRangeByScore but the return value contains the scores too.
	 * @param min
	 * @param max
	 * @param reverse 是否降序，默认升序

	 * @return
	 */
	public LinkedHashMap<?, Double> getRangeByScoreWithScore(double min, double max, boolean reverse);
	
	/**
	 * Element with their associated score.
	 * <p>
	 * Same functionality as getRangeByScore but the return value contains the scores too.
	 * @param min  1 (4  统计分数在区间的元素个数（1到4，顺序排列，包1不包4）
	 * @param max  4 (1  统计分数在区间的元素个数（4到1，逆序排列，包4不包1）
	 * @return
	 */
	public LinkedHashMap<?, Double> getRangeByScoreWithScore(double min, double max);
	
	/**
	 * Element with their associated score.
	 * <p>
	 * Same functionality as getRange but the return value contains the scores too.
	 * @param child
	 * @param min 0	zrevrange myzset_1  0 1 withscores   统计分数在区间的元素个数（0到1，逆序排列，包0不包1）
	 * @param max
	 * @return
	 */
	public LinkedHashMap<?, Double> getRangeWithSorce(String child, int min, int max, boolean reverse);
	
	/**
	 * Element with their associated score.
	 * <p>
	 * Same functionality as getRange but the return value contains the scores too.
	 * @param min
	 * @param max
	 * @return
	 */
	public LinkedHashMap<?, Double> getRangeWithSorce(int min, int max, boolean reverse);
	
}
