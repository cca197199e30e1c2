/*
 * Syncs a watched directory to remote targets with rsync. Events from inotifywait become paths
 * relative to watchDir, queued in syncQueue for files and syncFolderQueue for their folders; pool
 * tasks drain the queues in batches and build a single rsync command per target. Failed files go
 * to failMap with a count per target. A background thread, once the file queue is empty, syncs
 * queued folders and retries failures up to maxRetryTimes. Setters must run before init, which
 * builds the pool and starts both threads; destroy, also reached when inotifywait exits, stops
 * them.
 */
package com._21cn.framework.util.inotify;

import com._21cn.framework.util.MultiCountMap;
import com._21cn.framework.util.MultiValueMap;
import com._21cn.framework.util.SimpleThreadPool;
import com._21cn.framework.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Simple FileSystem Inotify Service, sync file to remote by rsync.
 */
public class SimpleFileSystemInotifyService extends AbstractFileSystemInotifyService {

	protected BlockingQueue<String> syncQueue = new LinkedBlockingQueue<String>();
	private BlockingQueue<String> syncFolderQueue = new LinkedBlockingQueue<String>();
	/**
	 * Maps each target to the files that failed for it and how many times; retrySync swaps it for
	 * a new map, and it is guarded by this object's lock.
	 */
	private MultiCountMap<String, String> failMap = MultiCountMap.newHashMapCountHashMap();
	private SimpleThreadPool threadPool = null;
	/**
	 * Volatile because the retry thread reads it while destroy clears it on another thread.
	 */
	private volatile boolean keepAliveRun = true;
	private boolean inited = false;
	private boolean startInotify = true;
	private boolean syncFolder = true;
	protected List<String> remoteDirList = new ArrayList<String>();
	/**
	 * Upper bound on the paths taken from a queue per task and on the files in each retried rsync
	 * command.
	 */
	private int batch = 10;
	private int threadNum = 10;
	private int maxRetryTimes = 3;
	/**
	 * Split on whitespace each time a command is built; -R keeps the given relative path, so with
	 * the working directory at watchDir, "sub/a.txt" lands as sub/a.txt under the target.
	 */
	private String syncCommand = "rsync -avtuz -R";
	

	@PostConstruct
	public void init() {
		if (inited) {
			log.error("InotifyService ("+this.watchDir+") already inited.");
			return;
		}
		// The pool is built from threadNum once, here.
		threadPool = new SimpleThreadPool(threadNum,threadNum,10);
		
		if (startInotify) {
			startInotify();
		}
		
		
		new Thread("inotify-retry-"+watchDir) {
			public void run() {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {}
				while(keepAliveRun) {
					try {
						boolean waited = false;
						// Folder sync and retries run only on a pass that needed no wait. While
						// files are queued, it polls every 10 s, then sleeps 10 s more and starts
						// over. While the folder queue and failMap are both empty, it polls every
						// 30 s, then sleeps 30 s more and starts over.
						while(true) {
							// Each wait ends once destroy has cleared keepAliveRun.
							if (keepAliveRun && syncQueue.size()>0) {
								Thread.sleep(10000);
								waited = true;
								continue;
							}
							if (waited) {// 睡眠10秒
								Thread.sleep(10000);
								break;
							}
							
							while(threadPool.getTaskBalance()>threadNum) {// 等待执行方法同步完毕
								Thread.sleep(1000);
							}
							
							while(keepAliveRun && syncFolderQueue.size()==0 && failMap.size()==0) {
								Thread.sleep(30000);
								waited = true;
							}
							
							if (waited) {// 睡眠30秒
								Thread.sleep(30000);
								break;
							}
							
							if (syncFolder) {
								doSyncFolder();
							}
							retrySync();
							break;
						}
					} catch (InterruptedException e) {
					}
				}
			};
		}.start();
		inited = true;
		log.info("InotifyService ("+this.watchDir+") inited.");
	}
	
	public void setStartInotify(boolean startInotify) {
		this.startInotify = startInotify;
	}

	public void startInotify() {
		// Runs on its own thread because the superclass's startInotify blocks until inotifywait
		// ends.
		new Thread("inotifywait-"+watchDir) {
			public void run() {
				if (!StringUtil.isEmpty(watchDir)) {
					startInotify(watchDir);
				}
			};
		}.start();
	}

	/**
	 * Events are handled one by one: deletes only call afterDeleted, MOVED_TO and CLOSE_WRITE
	 * queue the file, and a new folder is left to the retry thread when syncFolder is set. For
	 * "CLOSE_WRITE-CLOSE", the first part syncs and CLOSE is logged and skipped.
	 */
	@Override
	protected void onEvent(String time,File file, String... events) {
		String fileName = file.getAbsolutePath();
		boolean synced = false;
		for (String event : events) {
			if (event.equalsIgnoreCase("DELETE") || event.equalsIgnoreCase("DELETE_SELF")) {
				synced = true;
				afterDeleted(fileName);
			} else if (event.equalsIgnoreCase("MOVED_TO")) {
				synced = true;
				doSync(fileName);
			} else if (event.equalsIgnoreCase("CLOSE_WRITE")) {
				synced = true;
				doSync(fileName);
			} else if (event.equalsIgnoreCase("CREATE_FOLDER")) {
				if (syncFolder) {//同步文件夹的操作交由轮询线程
					synced = true;
				} else {
					doSync(fileName);
				}
			} else {
				log.debug("ignore:"+fileName+",event:"+event);
			}
		}
		// A delete also queues the folder, so the folder is rsynced again after the file is gone.
		if (syncFolder && synced) analyzeSyncFolder(file);
		
	}
	
	private String analyzeSyncFolder(File file) {
		try {
			boolean isFolder = file.isDirectory();
			// 防止syncFolderQueue 过多相同的目录被重复同步
			if (!isFolder) file = file.getParentFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String baseFolder = file.getAbsolutePath();
		baseFolder = getRelatedFilePath(baseFolder);
		if (!syncFolderQueue.contains(baseFolder)) {
			syncFolderQueue.add(baseFolder);
		}
	  return baseFolder;
  }

	/**
	 * With watchDir "/data/temp/", "/data/temp/sub/a.txt" becomes "sub/a.txt". The watch folder
	 * itself, "/data/temp" from getAbsolutePath, fails the first test and becomes "./" through the
	 * second. A path outside watchDir is returned unchanged.
	 */
	private String getRelatedFilePath(String fileName) {
		String result = fileName;
		if (fileName.startsWith(watchDir)) {
			result = fileName.substring(watchDir.length());
			if (result.length()==0) result = "./";
		} else if (watchDir.startsWith(fileName)) {
			result = "./";
		}
		return result;
  }

	/**
	 * 检测是否要同步
	 * @param file
	 */
	public void doSync(String file) {
		// A task polls up to batch paths from syncQueue, not just this one, so one task can carry
		// the files of several events, and a file whose task was not submitted is picked up by a
		// later one.
		try {
			String fileName = getRelatedFilePath(file);
			if (!syncQueue.contains(fileName)) {
				syncQueue.put(fileName);
			}
			// Skips a new task when the pool backlog is large: with 30 files, no folders, batch 10
			// and an empty failMap, the bound is 3+0+10 = 13, so a getTaskBalance of 14 or more
			// leaves the file queued.
			if ((syncQueue.size()+syncFolderQueue.size())/batch+failMap.size()+batch<threadPool.getTaskBalance()) {// 任务队列太大，不提交任务
				log.debug("too more thread");
				return;
			}
		} catch (InterruptedException e) {
			log.error(e);
			e.printStackTrace();
		}
		threadPool.execute(new Runnable() {
			public void run() {
				doBatchSyncInternal(syncQueue,true);
				if (log.isDebugEnabled()) log.debug("sync file queue:"+syncQueue.size()+",folder queue:"+syncFolderQueue.size()+",completed task:"+threadPool.getCompletedTaskCount()+",task queue:"+threadPool.getTaskBalance());
			}
		});
	}

	/**
	 * Files gone from disk are dropped rather than counted, so they are never retried; this method
	 * shares its lock with the map swap in retrySync.
	 */
	private synchronized void putFailMap(String remote,Collection<String> fileList) {
		for (String file : fileList) {
			File temp = new File(new File(watchDir),file);
			if (!temp.exists()) {
				log.error("file:"+temp+" not exists, ignored.");
				continue;
			}
			failMap.incrementAndGet(remote, file);
		}
	}
	
	/**
	 * 重试同步
	 */
	public void retrySync() {
		log.debug("retry...");
		if (failMap.size()==0) {
			return;
		}
		// Failures during the retry go to the fresh map, while old is read only by these tasks;
		// one task per target sends that target's files in groups of batch.
		final MultiCountMap<String, String> old;
		synchronized (this) {
			old = failMap;
			failMap = new MultiCountMap<String, String>();
		}

		for (final String remote : old.keySet()) {
			threadPool.execute(new Runnable() {
				public void run() {
					List<String> fileList = new ArrayList<String>();
					int i = 0;
					for (String file : old.getValueSet(remote)) {
						fileList.add(file);
						if (++i>=batch) {
							doSyncFileList(remote, fileList,old);
							i = 0;
							fileList.clear();
						}
					}
					if (fileList.size()>0) {
						doSyncFileList(remote, fileList,old);
					}
					if (log.isDebugEnabled()) log.debug("file queue:"+syncQueue.size()+",folder queue:"+syncFolderQueue.size()+",fail queue:"+failMap.size()+",completed task:"+threadPool.getCompletedTaskCount()+",task queue:"+threadPool.getTaskBalance());
				}

				private void doSyncFileList(final String remote,List<String> fileList,MultiCountMap<String, String> old) {
					List<String> cmd = newSyncCommand();
					for (String f : fileList) {
						cmd.add(toFileArgument(f));
					}
					cmd.add(remote);
					log.debug("retry: "+cmd);
					int ret = execCommand(cmd);
					if (ret==0) {
						for (String f : fileList) {
							afterSynced(f);
						}
					} else {
						for (String file : fileList) {
							// Carries the count into the new map: 1 on the first failure, then 2,
							// 3 and 4. With maxRetryTimes 3, a count of 4 drops the file and calls
							// afterSyncFail. The map is changed under the lock of putFailMap and
							// of the swap in retrySync, as other retries run at the same time.
							int times;
							synchronized (SimpleFileSystemInotifyService.this) {
								times = failMap.addAndGet(remote, file,old.count(remote, file)+1);
								if (times>maxRetryTimes) {
									failMap.remove_2(remote, file);
								}
							}
							if (times>maxRetryTimes) {
								afterSyncFail(remote,file,times);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Waits while syncQueue holds files, so folders are synced after their files; one task takes
	 * up to batch folders.
	 */
	private void doSyncFolder() {
		log.debug("doSyncFolder...");
		if (syncFolderQueue.size()==0) {
			return;
		}
		if (syncQueue.size()>0) {
			// 文件队列尚未同步完，暂不同步文件夹
			return;
		}
		threadPool.execute(new Runnable() {
			public void run() {
				doBatchSyncInternal(syncFolderQueue,false);
				if (log.isDebugEnabled()) log.debug("folder queue:"+syncFolderQueue.size()+",completed task:"+threadPool.getCompletedTaskCount()+",task queue:"+threadPool.getTaskBalance());
			}
		});
	}
	
	private List<String> newSyncCommand() {
		return new ArrayList<String>(Arrays.asList(syncCommand.split("\\s")));
	}
	
	private static String toFileArgument(String file) {
		// "-x.txt" becomes "./-x.txt", which rsync reads as a path rather than an option.
		return file.startsWith("-") ? "./" + file : file;
	}
	
	/**
	 * Paths are grouped by target so that each target gets a single rsync command: three files
	 * sent to two targets give two commands of three files each. Polled paths leave the queue
	 * whether or not their command succeeds, and a failure hands that target's whole group to
	 * putFailMap.
	 */
	protected void doBatchSyncInternal(BlockingQueue<String> queue,boolean isFile) {
		MultiValueMap<String, String> remoteFileMap = new MultiValueMap<String, String>();
		List<String> fileList = new ArrayList<String>();
		for (int i=0;i<batch;i++) {
			String file = queue.poll();
			if (file==null) break;
			Collection<String> remoteList = getRemoteDirList(file);
			for (String remote : remoteList) {
				remoteFileMap.put(remote, file);
			}
			fileList.add(file);
		}
		if (fileList.size()==0) return;
		boolean success = true;
		for (String remote : remoteFileMap.keySet()) {
			// An empty target is skipped and counts as neither success nor failure.
			if (StringUtil.isEmpty(remote)) continue;
			List<String> cmd = newSyncCommand();
			Collection<String> fileSet = remoteFileMap.get(remote);
			for (String file : fileSet) {
				cmd.add(toFileArgument(file));
			}
			cmd.add(remote);
			int ret = execCommand(cmd);
			if (ret!=0) {
				log.error("fail:"+cmd);
				putFailMap(remote, fileSet);
				success = false;
			}
		}
		// afterSynced runs only for file batches and only if every target succeeded; failed files
		// get it later from a successful retry.
		if (isFile && success) {
			for (String file : fileList) {
				afterSynced(file);
			}
		}
	}

	/**
	 * The flag is cleared first so the retry thread leaves its wait loops; waitCompleted lets
	 * queued rsync tasks finish before the pool shuts down.
	 */
	@Override
	@PreDestroy
	public void destroy() {
		keepAliveRun = false;
		super.destroy();
		threadPool.waitCompleted();
		threadPool.shutdown();
	}
	
	protected void afterSynced(String file) {
	}

	/**
	 * The base returns the same list for every path; subclasses override it to choose targets per
	 * path.
	 */
	protected Collection<String> getRemoteDirList(String file) {
	  return remoteDirList;
	}
	
	protected void afterDeleted(String file) {
	}

	protected void afterSyncFail(String remote,String file,int retryTimes) {
		log.error("file:"+file+",remote:"+remote+",retryTimes:"+retryTimes);
	}

	public void setSyncCommand(String syncCommand) {
		this.syncCommand = syncCommand;
	}

	public List<String> getRemoteDirList() {
		return remoteDirList;
	}

	/**
	 * Replaces the list itself, so later addRemoteDir calls change the list passed in.
	 */
	public void setRemoteDirList(List<String> remoteList) {
		this.remoteDirList = remoteList;
	}
	
	public void addRemoteDir(String remoteDir) {
		this.remoteDirList.add(remoteDir);
	}

	public String getSyncCommand() {
		return syncCommand;
	}

	public int getBatch() {
		return batch;
	}

	public void setBatch(int batch) {
		if (batch>0) this.batch = batch;
	}

	public BlockingQueue<String> getSyncQueue() {
		return syncQueue;
	}

	public MultiCountMap<String, String> getFailMap() {
		return failMap;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		if (threadNum>0) this.threadNum = threadNum;
	}
	
	public boolean isSyncFolder() {
		return syncFolder;
	}
	
	public void setSyncFolder(boolean syncFolder) {
		this.syncFolder = syncFolder;
	}

	/**
	 * init returns after starting its threads, and those threads keep the JVM running.
	 */
	public static void main(String[] args) {
		if (args.length <2) {
			System.out.println("usage: java SimpleFileSystemInotifyService watchdir remotedir [batch] [threadNum]");
			System.exit(1);
		}
		SimpleFileSystemInotifyService service = new SimpleFileSystemInotifyService();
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
