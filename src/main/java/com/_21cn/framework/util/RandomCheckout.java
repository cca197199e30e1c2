/*
 * Picks an id at random with a fixed probability per id. addItem gives each id a half-open slice
 * [begin, end) laid end to end from 0 up to base; checkout draws a uniform number below base and
 * returns the id whose slice holds it, or null when it falls past the last slice. Hits per id and
 * total checkouts are counted for the rate queries.
 */
package com._21cn.framework.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RandomCheckout<T> {
	private static Random rnd = new Random();
	
	private static int base = 10000000;
	
	private class Item{
		T id = null;
		int begin = 0;
		int end = 0;
		AtomicInteger hit = new AtomicInteger(0);
	}
	
	private int totalRate = 0;
	private AtomicInteger checkoutNum = new AtomicInteger(0);
	private Map<T, Item> manager = new HashMap<T, Item>();
	
	/**
	 * 添加对象以及被随机选中的概率，总概率大于1时不添加并返回false
	 * @param id
	 * @param rate
	 */
	public boolean addItem(T id, float rate){
		// Rates scale by 10,000,000, so 0.05 becomes 500000 units; a rate that would push the
		// total past 1.0 is refused and earlier items stay unchanged.
		int rateValue = Math.round(rate * RandomCheckout.base);
		if (this.totalRate + rateValue > RandomCheckout.base){
			return false;
		}else{
			Item item = new Item();
			item.id = id;
			item.begin = this.totalRate;
			item.end = this.totalRate + rateValue;
			this.totalRate = item.end;
			this.manager.put(id, item);
			return true;
		}
	}
	
	/**
	 * 按照概率选出来某个对象
	 * @return
	 */
	public T checkout(){
		int value = rnd.nextInt(RandomCheckout.base);
		this.checkoutNum.incrementAndGet();
		for (Item item : this.manager.values()){
			if (value >= item.begin && value < item.end){
				item.hit.incrementAndGet();
				return item.id;
			}
		}
		return null;
	}
	
	/**
	 * 返回总概率
	 * @return
	 */
	public float getTotalRate(){
		return ((float)this.totalRate)/RandomCheckout.base;
	}
	
	/**
	 * 返回检查的次数
	 * @return
	 */
	public int getCheckoutNum(){
		return this.checkoutNum.get();
	}
	
	/**
	 * 返回某个id的命中数
	 * @param id
	 * @return
	 */
	public int getHitNum(int id){
		Item item = this.manager.get(id);
		if (item == null)
			return 0;
		else
			return item.hit.get();
	}
	
	/**
	 * 返回某个id的命中概率
	 * @param id
	 * @return
	 */
	public float getHitRate(int id){
		// Before any checkout both counts are 0 and the float division gives NaN.
		return ((float)getHitNum(id))/this.getCheckoutNum();
	}
	
	/**
	 * 返回id的set，可以利用此方法遍历ID，但是不要做修改动作
	 * @return
	 */
	public Set<T> getIdSet(){
		return this.manager.keySet();
	}
	
	public static void main(String[] args) {
		RandomCheckout<Integer> rc = new RandomCheckout<Integer>();
		rc.addItem(1, 0.00001f);
		rc.addItem(2, 0.05f);
		rc.addItem(3, 0.1f);
		// Prints about 0.15001: 100 + 500000 + 1000000 units out of 10,000,000, so roughly 85% of
		// checkouts return null.
		System.out.println(rc.getTotalRate());
		for (int i = 0; i < 500000; ++i){
			rc.checkout();
		}
		for (Integer id : rc.getIdSet()){
			System.out.println(id + ":" + rc.getHitNum(id) + ":" + rc.getHitRate(id));
		}
	}
}
