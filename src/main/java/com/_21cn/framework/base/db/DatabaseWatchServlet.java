/*
 * Serves an HTTP health check that proves the database answers and that its clock agrees with this
 * server's. init finds a BaseDao in the Spring web context and reads the allowed clock skew. Each
 * GET or POST asks the DAO for the database time through dbCheck and prints OK, a WARNING for
 * skew, or CRITICAL for other failures. destroy calls the DAO's destroy.
 */
package com._21cn.framework.base.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DatabaseWatchServlet extends HttpServlet 
{
	private static final long serialVersionUID = -433931973906906787L;
	protected final Logger log = Logger.getLogger(getClass());
	protected BaseDao dao = null;
	
	/** 应用服务器和数据库服务器之间的时间最大误差值，默认为1小时 */
	private long validTimeDifference = 3600000;

	/**
	 * 测试数据库连接
	 */
	protected boolean dbCheck() throws DataRetrievalFailureException
	{
		Date dbDate = dao.getCurrentTime(); 
		// A null database time yields false rather than an exception, so doGet then writes no
		// body.
		if(dbDate!=null){
			long diff = Math.abs(dbDate.getTime() - new Date().getTime());
			// The bound is strict: with the default 3600000, a database clock 30 minutes ahead
			// gives diff 1800000 and passes, while clocks exactly one hour apart throw.
			if(diff < validTimeDifference) return true;
			throw new DataRetrievalFailureException("System time is not synchronized between DB server("+dbDate.toString()+") and Application server("+new Date().toString()+")");			
		}
		return false;
	}
		
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html; charset=gb2312");
		PrintWriter out = response.getWriter();
		if(log.isInfoEnabled())
			log.info("Current Date:"+System.currentTimeMillis());
			
		try 
		{
			// With no DAO found at init, the response stays empty instead of reporting OK.
			if(dao==null) return;
			
			boolean ret = dbCheck();//数据库连通测试。
			if(!ret) return;

			out.println("OK");
			
		}catch(DataRetrievalFailureException e){
			// Clock skew thrown by dbCheck lands here and is reported as a warning rather than a
			// critical failure.
			out.print("WARNING - "+e.getMessage());
		}catch(Exception e) {
			out.println("CRITICAL - ");
			// Other failures are labelled as database errors when their text mentions sqlexception
			// or jdbc, ignoring case.
			if(e.toString().toLowerCase().indexOf("sqlexception")>0 || 
				e.toString().toLowerCase().indexOf("jdbc")>0){//如果是DB错误信息
				out.println("db error:"+e);
			}else{
				out.println("error:"+e);
			}
			log.error("watch error:"+e);
			e.printStackTrace();
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	public void destroy(){
		if(dao!=null) dao.destroy();
	}

	public void init() throws ServletException {
		ServletContext servletContext = getServletContext();
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
		String watchBaseDao = getServletConfig().getInitParameter("watchBaseDao");
		// Without the init parameter, the bean name watchBaseDao is tried first.
		if(watchBaseDao==null) watchBaseDao = "watchBaseDao";
		
		//通过指定的beanName获取
		try{
			dao = (BaseDao)wac.getBean(watchBaseDao);				
		}catch(BeansException e){
			//找不到指定的beanName，则通过类型来获取
			String[] baseDaoBeans = wac.getBeanNamesForType(BaseDao.class);
			// If the named bean is missing, the first bean of type BaseDao is used; with none, dao
			// stays null.
			if(baseDaoBeans!=null && baseDaoBeans.length>0) {
				dao = (BaseDao)wac.getBean(baseDaoBeans[0]);
				log.debug("found a BaseDao: " + baseDaoBeans[0]);
			}
		}
		String diff = getServletConfig().getInitParameter("validTimeDifference");
		if(diff!=null){
			try{
				// A value that fails to parse keeps the default instead of failing init.
				validTimeDifference = Long.parseLong(diff);
			}catch(NumberFormatException e){
				log.warn("validTimeDifference param is invalid,will use default:"+validTimeDifference);
			}
		}	
		log.info("DatabaseWatchServlet inited.");
	}
}
