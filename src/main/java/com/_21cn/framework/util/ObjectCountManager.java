/*
 * Counts occurrences of objects by using each object as a key in a synchronized map to an
 * ObjectCount holding a count, an adjustable base count and a timestamp. Adding creates or
 * increments an entry, decrementing removes it at zero, and destroy removes it outright. The
 * timestamp is set at creation, addCount and resetCount, but not by decCount.
 */
package com._21cn.framework.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 对象计数管理类，把数量内置在对象内不便于
 * 跟踪管理，把对象作为key，数量作为value
 */
public class ObjectCountManager {
	
	public static class ObjectCount implements Serializable{
		private static final long serialVersionUID = 5991737422100586516L;
		/**
		 * A new entry starts at 1, so the call that creates it counts as the first add.
		 */
		private int count = 1;
		/**
		 * With this default of -1 a fresh entry sums to 0; after two more addCount calls count is
		 * 3 and getSum gives 2.
		 */
		private int baseCount = -1;
		private volatile long timestamp;
		private Object obj;
		
		@Override
		public String toString() {
			return this.obj + ",base:" + baseCount + ",count:" + count + ",sum:" + this.getSum() + ",timestamp:" + timestamp;
		}

		private ObjectCount(Object obj){
			this.timestamp = System.currentTimeMillis();
			this.obj = obj;
		}
		
		public synchronized int getCount(){
			return this.count;
		}
		public Object getObject(){
			return this.obj;
		}
		public synchronized long getTimestamp() {
			return timestamp;
		}
		public synchronized void addCount(){
			this.count++;
			this.timestamp = System.currentTimeMillis();
		}
		public synchronized void decCount(){
			this.count--;
			if (count < 0) {
				count = 0;
			}
		}
		public synchronized void resetCount(){
			this.count = 0;
			this.timestamp = System.currentTimeMillis();
		}
		
		public synchronized int getSum() {
			return baseCount + count;
		}
		public synchronized int getBaseCount() {
			return baseCount;
		}
		public synchronized void setBaseCount(int baseCount) {
			this.baseCount = baseCount;
		}
	}
	
	private final Map<Object, ObjectCount> infoMap = Collections.synchronizedMap(new HashMap<Object, ObjectCount>());
	
	/**
	 * 增加对象计数，如果对象不存在就创建，如果存在就把计数加1
	 * @param obj
	 * @return
	 */
	public ObjectCount addObjectCount(Object obj){
		// A synchronized map uses itself as its lock, so holding it makes lookup and insert one
		// step and two threads cannot create two entries for one object.
		synchronized(infoMap){
			ObjectCount item = infoMap.get(obj);
			if (item != null) {
				item.addCount();
				return item;
			}
			item = new ObjectCount(obj);
			infoMap.put(obj, item);
			return item;
		}
	}
	
	/**
	 * 返回对象的计数，如果不存在就返回null
	 * @param obj
	 * @return
	 */
	public ObjectCount getObjectCount(Object obj){
		return infoMap.get(obj);
	}
	
	/**
	 * 减少对象计数，如果对象不存在就不做任何操作。如果存在，就减少计数，如果计数变为0，就把对象从map删除，但是返回对象本身
	 * @param obj
	 * @return
	 */
	public ObjectCount decObjectCount(Object obj){
		synchronized(infoMap){
			ObjectCount item = infoMap.get(obj);
			if (item == null)
				return item;
			item.decCount();
			// decCount stops at 0, so the entry leaves the map exactly when its count reaches 0.
			if (item.getCount() == 0){
				infoMap.remove(obj);
			}
			return item;
		}
	}
	
	/**
	 * 删除对象计数。如果对象不存在就不做任何操作。如果存在，就删除对象，返回之
	 * @param obj
	 * @return
	 */
	public ObjectCount destroyObjectCount(Object obj){
		return infoMap.remove(obj);
	}
	
	/**
	 * Map中对象数量，而不是计数总量
	 * @return
	 */
	public int size(){
		return this.infoMap.size();
	}
	
	public Object[] values(){
		return this.infoMap.values().toArray();
	}
}
