/*
 * Generic iBATIS data-access base that builds every statement id by prefixing a configurable
 * namespace to fixed suffixes such as selectById, insert, updateById and deleteByMap, and runs it
 * through Spring's SqlMapClientTemplate. Paged queries first settle a row count, either from a
 * "_count" statement (optionally cached through the shared CountCacheManager) or from the caller's
 * PageTurn. The row count and page bounds are then written back into the parameter map before the
 * row query runs. Batch writes run inside one SqlMapClientCallback and flush each time batchSize
 * statements have been queued, with a thread-local counter carrying the queue position between the
 * helper methods.
 */
package com._21cn.framework.base.db.ibatis;

import com._21cn.framework.base.db.BaseDao;
import com._21cn.framework.util.PageHashMap;
import com._21cn.framework.util.PageList;
import com._21cn.framework.util.PageTreeMap;
import com._21cn.framework.util.PageTurn;
import com.ibatis.sqlmap.client.SqlMapExecutor;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.orm.ibatis.SqlMapClientCallback;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class BaseDaoIbatis<T> extends SqlMapClientDaoSupport implements BaseDao<T>{

	/**
	 * Created per instance from the runtime class, so messages are logged under the concrete
	 * subclass's name.
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Prefix for every statement id; with the default empty value ids become ".selectById",
	 * ".insert" and so on.
	 */
	private String nameSpace = "";
    
    /**
     * Page size used by initParamAndPageTurn when the caller gives none and the row count exceeds
     * it.
     */
    public static final int DEFAULT_PAGESIZE = 1000;

    /**
     * 按id号查询
     */
    public T selectById(Object idObject)
    {
        return (T)getSqlMapClientTemplate().queryForObject(getNameSpace() + ".selectById", idObject);
    }

    /**
     * 按条件查询,返回分页对象
     */
    public PageList<T> selectByMap(Map<String,Object> param, int pageNo, int pageSize,boolean reCount)
    {
        // Uses "<ns>.selectByMap" for rows and, through queryforPageList, "<ns>.selectByMap_count"
        // for the total, the same count statement selectCountByMap runs.
        return (PageList<T>)queryforPageList(getNameSpace() + ".selectByMap", param, pageNo, pageSize, reCount);
    }

    /**
     * 按条件查询,返回分页对象
     */
    public PageList<T> selectByMap(Map<String,Object> param, int pageNo, int pageSize)
    {
        return selectByMap(param, pageNo, pageSize, true); 
    }

    /**
     * 查询条件行数
     */
    public int selectCountByMap(Map<String,Object> param)
    {
        // A null count result fails on intValue, so the count statement must always return a row.
        Integer count = (Integer)getSqlMapClientTemplate().queryForObject(getNameSpace() + ".selectByMap_count", param);
        return count.intValue();
    }

    /**
     * 按对象插入
     */
    public void insert(T object)
    {
        getSqlMapClientTemplate().insert(getNameSpace() + ".insert", object);
    }

    /**
     * 按列表批量插入
     */
    public int batchInsert(final int batchSize, final T... objects)
    {
        if ((objects == null) || (objects.length < 0))
        {
            return 0;
        }
        // Delegates to the Collection overload, which returns 0 for an empty array.
        return batchInsert(batchSize, Arrays.asList(objects));
    }

    /**
     * 按列表批量插入
     */
    public int batchInsert(final int batchSize, final Collection<T> objects)
    {
        if ((objects == null) || (objects.isEmpty()))
        {
            return 0;
        }
        // The whole loop runs in one callback so all statements share one SqlMapExecutor and
        // batch.
        return getSqlMapClientTemplate().execute(new SqlMapClientCallback<Integer>()
        {
            public Integer doInSqlMapClient(SqlMapExecutor sqlMapExecutor) throws SQLException
            {
               // Starting at position 0 makes the helper open the batch; forceExec true flushes
               // the final partial batch.
               return batchInsert(0,batchSize,sqlMapExecutor,getNameSpace() + ".insert",objects,true);
            }
        });
    }
    
    /**
     * Pairs a statement id with its parameter for batchExecute, which reads both fields directly;
     * a Collection parameter is expanded element by element for updateById, deleteById and insert
     * ids.
     */
    public static class BatchSqlCommand{
    	String sqlmapId;
    	Object params;
    	public BatchSqlCommand(){}
    	public BatchSqlCommand(String sqlmapId, Object params) {
			this.sqlmapId = sqlmapId;
			this.params = params;
		}
    }
    
    /**
     * Runs mixed commands in one batch, choosing the call by substring match on the statement id,
     * checked in the order updateById, updateByMap, deleteById, deleteByMap, insert; the first
     * match wins and ids matching none are skipped. Returns the sum of the counts reported by each
     * executeBatch.
     */
    protected int batchExecute(final int batchSize,final Collection<BatchSqlCommand> commands) 
    {
        if ((commands == null) || (commands.isEmpty()))
        {
            return 0;
        }
        return getSqlMapClientTemplate().execute(new SqlMapClientCallback<Integer>()
        {
            public Integer doInSqlMapClient(SqlMapExecutor sqlMapExecutor) throws SQLException
            {
            	// Position in the current batch; flushes happen when it reaches each multiple of
            	// batchSize minus one.
            	int count = 0;
            	int affectCount = 0;
                sqlMapExecutor.startBatch();
                for(BatchSqlCommand command:commands){
                	// Null commands and commands without an id are skipped without using a batch
                	// position.
                	if(command != null && command.sqlmapId != null){
	                	if(command.sqlmapId.indexOf("updateById")>-1){
	                		if(command.params instanceof Collection<?>){
	                			affectCount += batchUpdate(count, batchSize, sqlMapExecutor, command.sqlmapId, (Collection)command.params, false);
	                			// The helper stores its end position modulo batchSize, and that
	                			// remainder keeps the next flush on the same boundary. Example:
	                			// batchSize 3, count 2 before a three-element collection; it
	                			// flushes at position 2, leaves 3 and 4 queued, and count resumes
	                			// at 5 % 3 = 2.
	                			count = batchCommandCount.get();
	                		}else{
		                		sqlMapExecutor.update(command.sqlmapId, command.params);
		                		affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
		                		count++;
	                		}
	                	}else if(command.sqlmapId.indexOf("updateByMap")>-1){
	                		sqlMapExecutor.update(command.sqlmapId, command.params);
                    		affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
                    		count++;
	                	}else if(command.sqlmapId.indexOf("deleteById")>-1){
	                		if(command.params instanceof Collection<?>){
	                			affectCount += batchDelete(count, batchSize, sqlMapExecutor, command.sqlmapId, (Collection)command.params, false);
	                			count = batchCommandCount.get();
	                		}else{
		                		sqlMapExecutor.delete(command.sqlmapId, command.params);
		                		affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
		                		count++;
	                		}
	                	}else if(command.sqlmapId.indexOf("deleteByMap")>-1){
	                		sqlMapExecutor.update(command.sqlmapId, command.params);
	                		affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
	                		count++;
	                	}else if(command.sqlmapId.indexOf("insert")>-1){
	                		if(command.params instanceof Collection<?>){
	                			affectCount += batchInsert(count, batchSize, sqlMapExecutor, command.sqlmapId, (Collection)command.params, false);
	                			count = batchCommandCount.get();
	                		}else{
		                		sqlMapExecutor.insert(command.sqlmapId, command.params);
		                		affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
		                		count++;
	                		}
	                	}
                	}
                }
                // Stores the final remainder; positive means statements are still queued. Example:
                // batchSize 3, seven single commands end at count 7, and 7 % 3 = 1 leaves one
                // statement for the flush below.
                batchCommandCount.set(count%batchSize);
            	if(batchCommandCount.get()>0){
            		affectCount += sqlMapExecutor.executeBatch();
            	}
                return affectCount;
            }
        });
    }
    
    //作业批次 计数器
    private final static ThreadLocal<Integer> batchCommandCount = new ThreadLocal<Integer>(); 
    
    /**
     * 批量更新
     * @param start 起始序号
     * @param batchSize
     * @param sqlMapExecutor
     * @param sqlmapId
     * @param params
     * @return 影响记录条数
     * @param forceExec 强制执行批量（不一定达到batchSize）
     * @throws SQLException
     */
    private int batchUpdate(int start, int batchSize,SqlMapExecutor sqlMapExecutor, String sqlmapId, Collection<?> params, boolean forceExec) throws SQLException{
    	int count = start;
    	// Only a call starting at position 0 opens a batch here; a nonzero start means a batch is
    	// already open.
    	if(count==0){
    		sqlMapExecutor.startBatch();
    	}
		int affectCount = 0;
		for (Object obj : params) {
			sqlMapExecutor.update(sqlmapId, obj);
			affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
			count++;
		}
		// Example: start 0, batchSize 2, five elements; flushes after positions 1 and 3, ends at
		// 5, and 5 % 2 = 1 queued statement remains.
		batchCommandCount.set(count%batchSize);
    	if(forceExec && batchCommandCount.get()>0){
    		affectCount += sqlMapExecutor.executeBatch();
    	}
    	return affectCount;
    }
    
    /**
     * Same flow as the update helper, but queues delete statements.
     */
    private int batchDelete(int start, int batchSize,SqlMapExecutor  sqlMapExecutor,String sqlmapId, Collection<?> params, boolean forceExec) throws SQLException{
    	int count = start;
    	if(count==0){
    		sqlMapExecutor.startBatch();
    	}
		int affectCount = 0;
		for (Object obj : params) {
			sqlMapExecutor.delete(sqlmapId, obj);
			affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
			count++;
		}
		batchCommandCount.set(count%batchSize);
    	if(forceExec && batchCommandCount.get()>0){
    		affectCount += sqlMapExecutor.executeBatch();
    	}
    	return affectCount;
    }
    

    /**
     * Same flow as the update helper, but queues insert statements; both public batchInsert
     * overloads and batchExecute use it.
     */
    private int batchInsert(int start, int batchSize,SqlMapExecutor  sqlMapExecutor,String sqlmapId, Collection<?> params, boolean forceExec) throws SQLException{
    	int count = start;
    	if(count==0){
    		sqlMapExecutor.startBatch();
    	}
		int affectCount = 0;
		for (Object obj : params) {
			sqlMapExecutor.insert(sqlmapId, obj);
			affectCount += doBatchIfNeed(count, batchSize, sqlMapExecutor);
			count++;
		}
		batchCommandCount.set(count%batchSize);
    	if(forceExec && batchCommandCount.get()>0){
    		affectCount += sqlMapExecutor.executeBatch();
    	}
    	return affectCount;
    }
    
    /**
     * Flushes when count is the last position of a batch and reopens the batch for the following
     * statements. Example: batchSize 4 flushes at counts 3, 7 and 11, each time after four queued
     * statements. Returns 0 when no flush happens.
     */
    private int doBatchIfNeed(int count, int batchSize,SqlMapExecutor  sqlMapExecutor) throws SQLException{
		int affectCount = 0;
		if(count%batchSize ==batchSize-1){
			affectCount = sqlMapExecutor.executeBatch();
			sqlMapExecutor.startBatch();
		}
		return affectCount;
    }

    /**
     * 按条件更新
     */
    public int updateByMap(Map<String,Object> param)
    {
        return getSqlMapClientTemplate().update(getNameSpace() + ".updateByMap", param);
    }

    /**
     * 按主键更新
     */
    public int update(T object)
    {
        return getSqlMapClientTemplate().update(getNameSpace() + ".updateById", object);
    }

    /**
     * 按列表批量主键更新
     */
    public int batchUpdate(final int batchSize, final T... objects)
    {
        if ((objects == null) || (objects.length < 0))
        {
            return 0;
        }
        // Uses the Collection overload, which runs every element through "<ns>.updateById".
        return batchUpdate(batchSize, Arrays.asList(objects));
    }

    /**
     * 按列表批量主键更新
     */
    public int batchUpdate(final int batchSize, final Collection<T> objects)
    {
        if ((objects == null) || (objects.isEmpty()))
        {
            return 0;
        }
        return getSqlMapClientTemplate().execute(new SqlMapClientCallback<Integer>()
        {
            public Integer doInSqlMapClient(SqlMapExecutor sqlMapExecutor) throws SQLException
            {
               // The affected count is the sum of what each executeBatch call returns.
               return batchUpdate(0,batchSize,sqlMapExecutor,getNameSpace() + ".updateById",objects,true);
            }
        });
    }

    /**
     * 按条件删除
     */
    public int deleteByMap(Map<String,Object> param)
    {
        return getSqlMapClientTemplate().delete(getNameSpace() + ".deleteByMap", param);
    }

    /**
     * 按id主键删除
     */
    public int deleteById(Object idObject)
    {
        return getSqlMapClientTemplate().delete(getNameSpace() + ".deleteById", idObject);
    }

    /**
     * 按列表批量主键删除
     */
    public int batchDeleteById(final int batchSize, final Object... idObjects)
    {
        if ((idObjects == null) || (idObjects.length < 0))
        {
            return 0;
        }
        // The id array is wrapped as a list, and every id is bound to "<ns>.deleteById".
        return batchDeleteById(batchSize, Arrays.asList(idObjects));
    }

    /**
     * 按列表批量主键删除
     * @return 影响记录条数
     */
    public int batchDeleteById(final int batchSize, final Collection<?> idObjects)
    {
        if ((idObjects == null) || (idObjects.isEmpty()))
        {
            return 0;
        }
        return getSqlMapClientTemplate().execute(new SqlMapClientCallback<Integer>()
        {
            public Integer doInSqlMapClient(SqlMapExecutor sqlMapExecutor) throws SQLException
            {
               return batchDelete(0,batchSize,sqlMapExecutor,getNameSpace() + ".deleteById",idObjects,true);
            }
        });
    }

	/**
	 * @return the nameSpace
	 */
	public String getNameSpace() {
		return nameSpace;
	}

	/**
	 * @param nameSpace the nameSpace to set
	 */
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
	
	/**
	 * Always recounts, because doCount is passed as true.
	 */
	protected PageList queryforPageList(String sqlmapid, Map<String,Object> params, int page, int pagesize){
		
		return queryforPageList(sqlmapid, params, new PageTurn(page,pagesize), true);
			
	}
	
	protected PageList queryforPageList(String sqlmapid, Map<String,Object> params, int page, int pagesize, boolean doCount){

		return queryforPageList(sqlmapid, params, new PageTurn(page,pagesize), doCount);
	
	}
	
	/**
	 * The count statement id is derived by appending "_count" to sqlmapid. The row query runs only
	 * when the settled row count is positive; otherwise an empty PageList carrying the page info
	 * is returned. Errors are logged with the parameters and rethrown.
	 */
	protected PageList queryforPageList(String sqlmapid, Map<String, Object> params, PageTurn turn, boolean doCount) {

		String countId = sqlmapid+"_count";
		
		//初始化分页信息
		PageTurn retTurn = initParamAndPageTurn(countId, params, turn, doCount);
		
        PageList pagelist = new PageList();
        pagelist.setPageTurn(retTurn);
        
        // Must follow initParamAndPageTurn, which has already put the page bounds into params for
        // the row query to use.
        if (retTurn.getRowCount().intValue() > 0) {
            try {
                List list = getSqlMapClientTemplate().queryForList(sqlmapid, params);
                pagelist.addAll(list);
            } catch (Exception e) {
                log.error("queryforPageList error:" + e.getMessage()
                        + ",param:" + params);
                throw e;
            }
        }
        return pagelist;
	}

	/**
	 * Paged variant that returns rows keyed by the value of keyProperty instead of as a list.
	 */
	protected PageHashMap queryforPageMap(String sqlmapid, Map<String, Object> params, int page,
            int pagesize, String keyProperty) {
		
		return queryforPageMap(sqlmapid, params, new PageTurn(page,pagesize), true, keyProperty);
    }
	
    protected PageHashMap queryforPageMap(String sqlmapid, Map<String, Object> params, int page,
            int pagesize, boolean reCount, String keyProperty) {
        
        return queryforPageMap(sqlmapid, params, new PageTurn(page,pagesize), reCount, keyProperty);
    }

	/**
	 * Same count-then-query flow as queryforPageList, but loads rows with queryForMap keyed by
	 * keyProperty.
	 */
	protected PageHashMap queryforPageMap(String sqlmapid, Map<String, Object> params,
            PageTurn turn, boolean reCount, String keyProperty) {
		
		String countId = sqlmapid+"_count";
        
        //初始化分页信息
        PageTurn retTurn = initParamAndPageTurn(countId, params, turn, reCount);
        
		PageHashMap pageMap = new PageHashMap();
		pageMap.setPageTurn(retTurn);
		
        if (retTurn.getRowCount().intValue() > 0) {
            try {
                Map map = getSqlMapClientTemplate().queryForMap(sqlmapid, params, keyProperty);
                pageMap.putAll(map);
            } catch (Exception e) {
                log.error("queryforPageMap error:" + e.getMessage()
                        + ",param:" + params);
                throw e;
            }
        }
        return pageMap;
	}

	protected PageTreeMap queryforPageTreeMap(String sqlmapid, Map<String, Object> params, int page,
            int pagesize, String keyProperty) {
        
        return queryforPageTreeMap(sqlmapid, params, new PageTurn(page,pagesize), true, keyProperty);
    }
    
    protected PageTreeMap queryforPageTreeMap(String sqlmapid, Map<String, Object> params, int page,
            int pagesize, boolean reCount, String keyProperty) {
        
        return queryforPageTreeMap(sqlmapid, params, new PageTurn(page,pagesize), reCount, keyProperty);
    }

    /**
     * Same flow as queryforPageMap, but copies the keyed rows into a PageTreeMap.
     */
    protected PageTreeMap queryforPageTreeMap(String sqlmapid, Map<String, Object> params,
            PageTurn turn, boolean reCount, String keyProperty) {
        
        String countId = sqlmapid+"_count";
        
        //初始化分页信息
        PageTurn retTurn = initParamAndPageTurn(countId, params, turn, reCount);
        
        PageTreeMap pageMap = new PageTreeMap();
        pageMap.setPageTurn(retTurn);

        if (retTurn.getRowCount().intValue() > 0) {
            try {
                Map map = getSqlMapClientTemplate().queryForMap(sqlmapid, params, keyProperty);
                pageMap.putAll(map);
            } catch (Exception e) {
                log.error("queryforPageTreeMap error:" + e.getMessage()
                        + ",param:" + params);
                throw e;
            }
        }
        return pageMap;
    }
    
	
    /**
     * Settles the total: it queries the count when doCount is set or the page size is 0, and
     * otherwise uses turn's own row count. When the total is positive it writes "pageturn",
     * "pageturnStartRow" and "pageturnEndRow" into params, so params must accept puts. Those keys
     * persist in the caller's map.
     */
    private PageTurn initParamAndPageTurn(String countId, Map<String, Object> params, PageTurn turn, boolean doCount) {
        
        PageTurn retTurn = new PageTurn();
        //查询数量
    	int total = -1;
        // A page size of 0 forces a count even when doCount is false, because the size below is
        // derived from the total.
        if (doCount || turn.getPageSize() ==0) total = queryCount(countId, params);

        //如果需要,则使用传入的分页信息
        if (total < 0) total = turn.getRowCount();
        
    	if(total>0){
    		int tempPagesize = turn.getPageSize();
    		// Example: total 250 with no page size gives size 250; total 5000 gives
    		// DEFAULT_PAGESIZE, 1000.
    		if (tempPagesize <=0) tempPagesize = total>DEFAULT_PAGESIZE?DEFAULT_PAGESIZE:total;
    		retTurn.initWithPage(turn.getPage(), tempPagesize, total);
            params.put("pageturn", retTurn);

            params.put("pageturnStartRow", retTurn.getStart());
            params.put("pageturnEndRow", retTurn.getEnd());
    	}
        
        return retTurn;
    }
    

	/**
	  * @Title: queryCount
	  * @Description: 查询count
	  * @param countId
	  * @param param
	  * @return int
	  */
	
	protected int queryCount(String countId, Map<String,Object> param)
	{
	    int total = -1;
	    //实现缓存
	    Integer cacheSeconds = (Integer)param.get(COUNT_CACHE_SECONDS);
	    
	    if (cacheSeconds != null && cacheSeconds.intValue() > 0)
        {
            // A negative result is treated as a cache miss, which runs the count and stores it
            // through addCache.
            total = cacheManager.getCount(countId, param, this);
            if (log.isDebugEnabled()) log.debug("cache:"+countId+",param:"+param+",count:"+total);
            if (total < 0)
            {
                total = doCount(countId, param);
                cacheManager.addCache(countId, param, total, this);
            }
        } else
        {
            total = doCount(countId, param);
        }
	    
	    return total;
	}

	
    /**
	  * @Title: doCount
	  * @Description: 执行count并返回结果
	  * @param countId
	  * @param param
	  * @return int
	  */
	
	protected int doCount(String countId, Map<String, Object> param)
	{
	    int total = -1;
	    try {
	        // A null result fails on unboxing. Like any other failure it is logged and passed on.
	        total = (Integer) getSqlMapClientTemplate().queryForObject(countId, param);
	        if (log.isDebugEnabled()) log.debug("doCount return:"+total);
	    } catch (Exception e) {
	        log.error("doCount error:" + e.getMessage()
	                + ",param:" + param);
	        throw e;
	    }
	    return total;
	}

	
	/**
     * 取当前时间
     */
    public Date getCurrentTime()
    {
        // Statements here use the fixed "BASE_DAO" namespace rather than getNameSpace, so they
        // resolve the same way in every subclass.
        return (Date)getSqlMapClientTemplate().queryForObject("BASE_DAO.getCurrentTime", null);
    }

    /**
     * 取序列生成的下一个值
     */
    public int getSequenceNextValue(String param)
    {
        // The statement must return a non-null Integer, or unboxing fails.
        return ((Integer)getSqlMapClientTemplate().queryForObject("BASE_DAO.getSequenceNextValue", param)).intValue();
    }

    /**
     * 取序列生成的当前值
     */
    public int getSequenceCurrentValue(String param)
    {
        return ((Integer)getSqlMapClientTemplate().queryForObject("BASE_DAO.getSequenceCurrentValue", param)).intValue();
    }

    /**
     * 取表的行数
     */
    public int getRowCountOfTable(String param)
    {
        return ((Integer)getSqlMapClientTemplate().queryForObject("BASE_DAO.getRowCountOfTable", param)).intValue();
    }


    /**
     * 从缓存表中取得缓存数量
     */
    public CountCacheItem getCountFromCacheTable(String cacheKey)
    {
        // Reads a cached count row by key from the table behind the count cache; used together
        // with the two write methods below.
        return (CountCacheItem)getSqlMapClientTemplate().queryForObject("BASE_DAO.getCountFromCacheTable", cacheKey);
    }

    /**
     * 缓存数量信息到缓存表
     */
    public void insertCountCache2Table(CountCacheItem countCacheItem)
    {
        getSqlMapClientTemplate().insert("BASE_DAO.insertCountCache2Table", countCacheItem);
    }

    /**
     * 缓存数量信息到缓存表
     */
    public int updateCountCache2Table(CountCacheItem countCacheItem)
    {
        return getSqlMapClientTemplate().update("BASE_DAO.updateCountCache2Table", countCacheItem);
    }
    
    /**
     * Static, so every instance and subclass shares the same CountCacheManager.
     */
    private static final CountCacheManager cacheManager = CountCacheManager.getInstance();
    public static final String COUNT_CACHE_SECONDS = "countCacheSeconds";
    
    
    /**
     * Destroys the shared static cache manager, which affects every instance, not only this one.
     */
    public void destroy(){
    	cacheManager.destroy();
    }
}
