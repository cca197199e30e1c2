/*
 * Limits and checks per-key request attempts. challenge stores an expected value for a key in a
 * cache and counts how often the key is challenged. validate compares a submitted value with the
 * stored one and counts attempts and correct answers. Each key maps to one ItemCount; checkClean
 * zeroes its period counters once the interval has passed since its stamp, while its total
 * counters last as long as the cache entry. A key must be challenged before it can be validated,
 * and every limit is compared with the counter value before its increment.
 */
package com._21cn.framework.web.captcha;

import com._21cn.framework.cache.Cache;
import com._21cn.framework.cache.SimpleCache;
import com._21cn.framework.util.StringUtil;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * 验证信息
 *
 */
public class RequestValidator {
	/**
	 * Holds one ItemCount per key; each put passes expireSeconds, and that expiry is the only
	 * thing that clears the total counters.
	 */
	private Cache cache = null;
	protected Logger log = Logger.getLogger(this.getClass());

	/**默认1个key每个检查周期1000次挑战**/
	private volatile int challengeLimit = 1000;
	/**默认1个key每个检查周期100次验证**/
	private volatile int validateLimit = 100;
	/**默认1个key每个检查周期正确10次验证**/
	private volatile int correctLimit = 10;
	/**短信验证码默认1个key总挑战次数次数**/
	private volatile int challengeTotalLimit = -1;
	/**短信验证码默认1个key总共30次正确**/
	private volatile int correctTotalLimit = 30;
	/**短信验证码默认验证码过期时间（1天=60*60*24秒**/
	private int expireSeconds = 60 * 60 * 24;// 1day

	/**验证码有效间隔时间（毫秒）**/
	private long checkInterval = 60 * 60 * 1000;
	/**短信验证间隔时间（毫秒）**/
	private long validateInterval = 60 * 60 * 1000;

	/**缓存key前缀**/
	private String keyPrefix = "";
	
	/**
	 * 客户端token验证器
	 * @return
	 */
	public static RequestValidator getTokenValidator(){
		// Arguments in order: challengeLimit 8, challengeTotalLimit 0, validateLimit 2,
		// correctLimit 1, correctTotalLimit 0, expireSeconds 120, interval 30 s. A zero total
		// limit turns that check off, so a key can be challenged 8 times and answered twice per
		// 30-second period, and only its first correct answer in a period passes.
		return new RequestValidator(8, 0, 2, 1, 0, 120, 30 * 1000L);
	}

    /**
     * 客户端mobile验证器
     * @return
     */
    public static RequestValidator getMobileValidator(){
        // One challenge per 60-second period and at most 10 in all while the entry lives one day,
        // with one validation attempt per period and at most 10 correct answers in all.
        return new RequestValidator(1, 10, 1, 1, 10, 60 * 60 * 24, 60 * 1000L);
    }

	public RequestValidator() {
		cache = new SimpleCache().init();
	}

	/**
	 * A cache passed here may be shared with other validators, in which case distinct keyPrefix
	 * values keep their keys apart.
	 */
	public RequestValidator(Cache cache) {
		this.cache = cache.init();
	}
	
	public RequestValidator(int challengeLimit, int challengeTotalLimit, int validateLimit, 
			int correctLimit, int correctTotalLimit, int expireSeconds, long checkInterval) {
		// Runs first so the cache exists before the limits are set.
		this();
		this.challengeLimit = challengeLimit;
		this.challengeTotalLimit = challengeTotalLimit;
		this.validateLimit = validateLimit;
		this.correctLimit = correctLimit;
		this.correctTotalLimit = correctTotalLimit;
		this.expireSeconds = expireSeconds;
        this.checkInterval = checkInterval;
        // Challenge and validate periods start out with the same interval; setValidateInterval can
        // change the second afterwards.
        this.validateInterval = checkInterval;
	}

	/**
	 * 每个key的统计信息
	 *
	 */
	public static class ItemCount implements Serializable{
		private static final long serialVersionUID = 1L;
		/**验证码**/
		private String value = null;
		/**时间戳**/
		private volatile long stamp = System.currentTimeMillis();
		/**挑战次数**/
		private AtomicInteger challengeCount = new AtomicInteger(1);
		/**总挑战次数**/
		private AtomicInteger challengeTotal = new AtomicInteger(1);
		/**验证次数**/
		private AtomicInteger validateCount = new AtomicInteger(0);
		/**正确验证次数**/
		private AtomicInteger correctCount = new AtomicInteger(0);
		/**总正确次数**/
		private AtomicInteger correctTotal = new AtomicInteger(0);

		public ItemCount(){
		}

		/**
		 * Starts a new period once checkInterval ms have passed since stamp: it zeroes the three
		 * period counters, moves stamp to now and returns true, and otherwise changes nothing and
		 * returns false. Totals are left alone. Synchronized so two threads cannot both reset one
		 * item. Example: with stamp 10000 and interval 30000, a call at 39999 keeps the period and
		 * a call at 40000 resets it.
		 */
		synchronized boolean checkClean(long checkInterval) {
			if(stamp + checkInterval > System.currentTimeMillis()){
				return false;
			}
			stamp = System.currentTimeMillis();
			challengeCount.set(0);
			validateCount.set(0);
			correctCount.set(0);
			return true;
		}

		/**
		 * Keeps the stored value unless it really changes; a new value gets fresh validation
		 * attempts and a new stamp, so a new answer starts its own timed-validate window.
		 */
		void setValue(String value) {
			if(this.value == value){
				return;
			}
			if(this.value != null && this.value.equals(value)){
				return;
			}
			// Interning makes equal values the same object, so the identity test above catches
			// repeats cheaply.
			this.value = (value == null ? value : value.intern());
			this.validateCount.set(0);
			this.stamp = System.currentTimeMillis();
		}

		ItemCount(String value){
			this.value = value;
		}

		@Override
		public String toString(){
			return new StringBuilder("value:").append(value).append(",stamp:").append(stamp)
				   .append(",challengeCount:").append(challengeCount).append(",challengeTotal:")
				   .append(challengeTotal).append(",validateCount:").append(validateCount)
				   .append(",correctCount:").append(correctCount)
				   .append(",correctTotal:").append(correctTotal).toString();
		}
	}
	
	/**
	 * 客户端是否允许及时的挑战(校验)
	 * @param key
	 * @return
	 */
	public boolean challengeTimeout(String key){
		return challenge(key, key, true);
	}

	/**
	 * 客户端是否允许及时的挑战(校验)
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean challengeTimeout(String key, String value){
		return challenge(key, value, true);
	}

	/**
	 * 客户端是否允许挑战(校验)
	 * @param key
	 * @return
	 */
	public boolean challenge(String key){
		// The key doubles as the stored value, which lets validate(key) match it later.
		return challenge(key, key, false);
	}

	/**
	 * 客户端是否允许挑战(校验)
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean challenge(String key, String value){
		return challenge(key, value, false);
	}

	/**
	 * 客户端是否允许挑战(校验)
	 * @param key
	 * @param value
	 * @param checkTime
	 * @return
	 */
	private boolean challenge(String key, String value, boolean checkTime){
		// A non-empty keyPrefix is prepended so that validators sharing a cache do not collide.
		String cacheKey =  StringUtil.isEmpty(keyPrefix) ? key : (keyPrefix + key);
		ItemCount item = (ItemCount)cache.get(cacheKey);
		// A first challenge stores a new item, whose challenge counters already start at 1, and
		// succeeds without any limit check, even in the timed variant.
		if(item == null){
			log.debug(cacheKey + " not found in cache");
			item = new ItemCount(value);
			cache.put(cacheKey, item, expireSeconds);
			return true;
		}else{
			log.debug(cacheKey + ", challenge item: " + item.toString());
		}

		// Run on every existing item so period counters roll over; the result matters only for the
		// timed variant, which passes just when a new period has begun.
		boolean timeout = item.checkClean(checkInterval);
		if(checkTime){
			if(!timeout){
				log.debug(cacheKey + " too frequency,challenge must interval " + (checkInterval/1000) 
						+ " seconds, " + item.toString());
				return false;
			}
		}

		// The total grows even when its limit is off. With challengeTotalLimit 10 the total is 10
		// after ten challenges, so the eleventh sees 10 < 10 false and is refused until the entry
		// expires.
		boolean ok = (item.challengeTotal.getAndIncrement() < challengeTotalLimit);
		if(challengeTotalLimit > 0 && !ok){
			log.debug(key + " too frequency,challengeTotal:" + item.challengeTotal.get());
			return false;
		}

		// value must not be null here; it is set only after the total check, so a call refused
		// above keeps the earlier value.
		item.setValue(value.intern());
		// A call refused here has still replaced the value and reset validateCount.
		ok = (item.challengeCount.getAndIncrement() < challengeLimit);
		if(!ok){
			log.debug(cacheKey + " too frequency,challengeCount:" + item.challengeCount.get());
		}
		cache.put(cacheKey, item, expireSeconds);
		return ok;
	}

	/**
	 * 校验key是否验证成功
	 * @return
	 */
	public boolean validateTimeout(String key, String value){
		// Fails once validateInterval has passed since stamp, that is, since the last period reset
		// or value change.
		return validate(key, value, true);
	}

	/**
	 * 校验key是否验证成功
	 * @return
	 */
	public boolean validate(String key){
		// Compares the key with itself, which matches items created by challenge(key).
		return validate(key, key);
	}

	/**
	 * 校验key是否验证通过(即验证码是否正确)
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean validate(String key, String value){
		return validate(key, value, false);
	}

	/**
	 * 校验key是否验证通过(即验证码是否正确)
	 * @param key
	 * @param value
	 * @return
	 */
	private boolean validate(String key, String value, boolean checkTime){
		String cacheKey = (StringUtil.isEmpty(keyPrefix) ? key : (keyPrefix + key));
		ItemCount item = (ItemCount)cache.get(cacheKey);
		// A key never challenged, or one whose entry expired, fails without counting anything.
		if(item == null ){
			log.debug("no found or expired:" + cacheKey);
			return false;
		}else{
			log.debug(cacheKey + ", validate item: " + item.toString());
		}

		// the timed check leaves the stamp, so an expired value stays expired
		boolean timeout = checkTime ? item.stamp + validateInterval <= System.currentTimeMillis()
				: item.checkClean(validateInterval);
		if(checkTime && timeout){
			log.debug(cacheKey + " validate is time-out," + item.toString());
			return false;
		}

		// Each attempt counts, right or wrong; with validateLimit 2 the third attempt on the same
		// value in one period sees 2 < 2 false.
		boolean ok = (item.validateCount.getAndIncrement() < validateLimit);
		if(!ok){
			log.debug("too frequency :" + key + ",validateCount:" + item.validateCount.get());
			return false;
		}
		
		boolean equal = item.value.equalsIgnoreCase(value);
		if(!equal){
			 log.debug("uncorrect:" + key + ",item.value:" + item.value + ",value:" + value);
			return false;
		}

		// Skipped when correctTotalLimit is 0 or less, though the total still grows.
		ok = (item.correctTotal.getAndIncrement() < correctTotalLimit);
		if(correctTotalLimit > 0 && !ok){
			log.debug(key + " too frequency,correctTotal:" + item.correctTotal.get());
			return false;
		}

		// With correctLimit 1 the first correct answer sees 0 and passes, and a second one in the
		// same period sees 1 and is refused; setValue does not reset this counter.
		ok = (item.correctCount.getAndIncrement() < correctLimit);
		if(!ok){
			log.debug(key + " too frequency,correctCount:" + item.correctCount.get());
		}

		// Only this path writes the item back; attempts refused earlier are not stored again.
		cache.put(cacheKey, item, expireSeconds);

		return ok;
	}

	public void destroy(){
		// Destroys the backing cache, even one passed to the constructor.
		cache.destroy();
	}

	public void setChallengeLimit(int challengeLimit) {
		this.challengeLimit = challengeLimit;
	}
	public void setValidateLimit(int validateLimit) {
		this.validateLimit = validateLimit;
	}

	public void setCorrectLimit(int correctLimit) {
		this.correctLimit = correctLimit;
	}

	public void setCorrectTotalLimit(int correctTotalLimit) {
		this.correctTotalLimit = correctTotalLimit;
	}

	public void setExpireSeconds(int expireSeconds) {
		this.expireSeconds = expireSeconds;
	}

	public int getExpireSeconds() {
		return expireSeconds;
	}

	public long getCheckInterval() {
		return checkInterval;
	}

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public long getValidateInterval() {
		return validateInterval;
	}

	public void setValidateInterval(long validateInterval) {
		this.validateInterval = validateInterval;
	}

	public int getChallengeLimit() {
		return challengeLimit;
	}

	public int getChallengeTotalLimit() {
		return challengeTotalLimit;
	}

	public void setChallengeTotalLimit(int challengeTotalLimit) {
		this.challengeTotalLimit = challengeTotalLimit;
	}

	public int getValidateLimit() {
		return validateLimit;
	}

	public int getCorrectLimit() {
		return correctLimit;
	}

	public int getCorrectTotalLimit() {
		return correctTotalLimit;
	}

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public void setKeyPrefix(String keyPrefix) {
		// Changing the prefix leaves entries stored under the old prefix unreachable.
		this.keyPrefix = keyPrefix;
	}
}
