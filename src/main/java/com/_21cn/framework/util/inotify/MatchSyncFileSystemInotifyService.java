/*
 * Chooses the sync targets for each path by looking it up in remoteDirMap: an exact key is tried
 * first, then keys that the path starts with or matches as an Ant-style pattern, and the longest
 * of those wins. A path with no match falls back to the inherited remoteDirList, so the two can be
 * combined.
 */
package com._21cn.framework.util.inotify;

import com._21cn.framework.util.MultiValueMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 例如：在/data/temp目录启动inotify监听，同步到127.0.0.1:/temp1/temp1,127.0.0.1:/temp/temp,127.0.0.1:/temp3/temp3,127.0.0.1:/temp/temp4
 * 则如下配置：
 * <code>
 * <bean class="com._21cn.framework.util.inotify.MatchSyncFileSystemInotifyService">
 * 	<property name="watchDir">
 * 		<value>/data/temp</value>
 * 	</property>
 * 	<property name="remoteDirMap">
 * 		<map>
 * 			<entry key="/data/temp/temp1/*" value="127.0.0.1:/temp1/temp1"/>
 * 			<entry key="temp/temp/*" value="127.0.0.1:/temp/temp"/>
 * 			<entry key="/data/temp/temp3/*" value="127.0.0.1:/temp3/temp3"/>
 * 			<entry key="/data/temp/temp?/*" value="127.0.0.1:/temp/temp4"/>
 * 		</map>
 * 	</property>
 * </bean>
 * </code>
 *
 */
public class MatchSyncFileSystemInotifyService extends SimpleFileSystemInotifyService {
	private MultiValueMap<String, String> remoteDirMap = MultiValueMap.newHashSetValueHashMap();//远程机器地址和目录
	private PathMatcher pathMatcher = new AntPathMatcher();
	
	/**
	 * The path passed in is the one the superclass queued, relative to watchDir.
	 */
	protected Collection<String> getRemoteDirList(String file) {
		Collection<String> list = remoteDirMap.get(file);
		if (list==null || list.isEmpty()) {
			// find best match
			String bestMatch = null;
			for (String path : remoteDirMap.keySet()) {
				if (file.startsWith(path) || pathMatcher.match(path, file)) {
					// With keys "/a" and "/a/b", the path "/a/b/c" matches both and "/a/b" wins;
					// the <= lets a later key of equal length replace an earlier one.
					if (bestMatch==null || bestMatch.length()<=path.length()) {//find most long
						list = remoteDirMap.get(path);
						bestMatch = path;
					}
				}
			}
		}
		return (list==null || list.isEmpty())?remoteDirList:list;
	}

	public void setRemoteDirMap(Map<String, List<String>> map) {
		this.remoteDirMap.putAll(map);
	}
	
	public void addRemoteDir(String path,String remoteDir) {
		this.remoteDirMap.put(path, remoteDir);
	}
	
	
	/**
	 * The remotedir argument goes to the inherited default list, so it receives any path that no
	 * key matches.
	 */
	public static void main(String[] args) {
		if (args.length <2) {
			System.out.println("usage: java MatchSyncFileSystemInotifyService watchdir remotedir [batch] [threadNum]");
			System.exit(1);
		}
		MatchSyncFileSystemInotifyService service = new MatchSyncFileSystemInotifyService();
		service.setWatchDir(args[0]);
		service.addRemoteDir(args[1]);
		
		if (args.length>2) {
			service.setBatch(Integer.parseInt(args[2]));
		}
		if (args.length>3) {
			service.setThreadNum(Integer.parseInt(args[3]));
		}
		service.init();
	}
}
