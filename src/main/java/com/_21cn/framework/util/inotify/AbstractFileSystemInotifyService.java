/*
 * Runs inotifywait as a child process over a watch directory, splits each line it prints into a
 * time, an event list and a file, and passes those that clear the filter chain to the subclass's
 * onEvent. startInotify blocks its caller for as long as inotifywait runs, and it calls destroy
 * when inotifywait ends. execCommand is a separate path: it runs a short command to completion in
 * the watchDir working directory and returns its exit code, for subclasses' sync commands. The
 * command line is built from the settings when startInotify runs, so set them first.
 */
package com._21cn.framework.util.inotify;

import com._21cn.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractFileSystemInotifyService {
	protected final Logger log = Logger.getLogger(getClass());
	private ProcessBuilder processBuilder = new ProcessBuilder();
	private Process inotifyProcess = null;
	private List<FileFilter> filterList = new ArrayList<FileFilter>();
	
	private String inotifyCommand = "inotifywait";
	/**
	 * -m keeps inotifywait running, -r watches subfolders and -q limits output to events; %-e
	 * joins several events with '-', and the time format yields a minute stamp such as
	 * 201210231100.
	 */
	private String fixOptions = "-mrq --timefmt %Y%m%d%H%M --format %T,%-e,%w%f";
	private String watchEvents = "create,close_write,move,delete";
	protected String watchDir = null;
	private String excludeDirs = null;
	
	/**
	 * Called on the thread that runs startInotify, once for each event line that accept lets
	 * through; events holds the names split from the line, or only CREATE_FOLDER.
	 */
	protected abstract void onEvent(String time,File file,String ...events);
	
	/**
	 * Every filter must accept the file: the first refusal returns false, and only a file that all
	 * filters pass reaches the filterEvent hook.
	 */
	protected boolean accept(File file, String... events) {
		if (filterList.size()>0) {
			for (FileFilter filter : filterList) {
				if(!filter.accept(file)) {
					log.debug(file+" ignored");
					return false;
				}
			}
			return filterEvent(file, events);
		} else {
			return filterEvent(file, events);
		}
	}
	
	protected boolean filterEvent(File file, String... events) {
		return true;
	}

	public AbstractFileSystemInotifyService() {
		// Only the file's own name is checked, so "/w/.git/x" still passes while "/w/a.txt~" and
		// "/w/.swp" do not.
		filterList.add(new FileFilter() { // 默认过滤掉临时文件、隐藏文件和备份文件
			public boolean accept(File file) {
				if (file.getName().startsWith(".")||file.getName().endsWith("~")||file.getName().endsWith(".bak")) {
					return false;
				} else {
					return true;
				}
			}
		});
	}
	
	/**
	 * 启动的目录路径
	 * @param dir
	 */
	protected final void startInotify(String dir) {
		// destroy never resets inotifyProcess, so once a watch has started, every later call only
		// logs and returns.
		if (inotifyProcess!=null) {
			log.error("InotifyWait has been started already.");
			return;
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(inotifyCommand);
		for (String option : fixOptions.split("\\s")) {
			cmd.add(option);
		}
		if (!StringUtil.isEmpty(excludeDirs)) {// --exclude <pattern> : 指定排除的文件或文件夹
			// inotifywait honours only the last --exclude, so the list becomes one pattern (a|b).
			cmd.add("--exclude");
			// Example: excludeDirs "logs,tmp" gives the single argument "(logs|tmp)".
			cmd.add("(" + excludeDirs.replace(',', '|') + ")");
		}
		cmd.add("-e");
		cmd.add(watchEvents);
		cmd.add(dir);
		log.debug("start:"+cmd);
		try {
			// A fresh ProcessBuilder is used here, so the working directory set by setWatchDir
			// does not apply; the folder to watch is passed as the last argument instead.
			inotifyProcess = new ProcessBuilder().command(cmd).start();
			InputStreamReader isr = new InputStreamReader(inotifyProcess.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String line;
			while((line=br.readLine())!=null) {
				// line = 201210231100,CREATE-ISDIR,/testwatch/cpall
				String[] fields = line.split(",");
				String time = fields[0];
				// "CREATE-ISDIR" splits into CREATE and ISDIR, which the next check turns into the
				// single CREATE_FOLDER event.
				String[] events = fields[1].split("-");
				if (fields[1].indexOf("CREATE")>-1 && fields[1].indexOf("ISDIR")>-1) {
					events = new String[]{"CREATE_FOLDER"};
				}
				// Taking the rest of the line from where the path starts keeps a path with commas
				// whole: "201210231100,CLOSE_WRITE,/w/a,b.txt" yields "/w/a,b.txt", where
				// fields[2] is only "/w/a".
				File file = new File(line.substring(line.indexOf(fields[2])));
				
				if (log.isDebugEnabled()) {
					log.debug(time+", "+file+", "+Arrays.toString(events));
				}
				if (accept(file, events)) {
					onEvent(time,file, events);
				}
				
			}
			// stderr is read only after stdout ends; any text there is thrown as a
			// RuntimeException, which the IOException catch does not take, though the finally
			// still runs.
			String errorInfo = getInfoFromInputStream(inotifyProcess.getErrorStream());
			if (errorInfo.length()>0) {
				throw new RuntimeException(errorInfo);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Calls the overridable destroy, so a subclass's cleanup also runs when inotifywait
			// exits on its own.
			destroy();
		}
	}
	
	public void destroy() {
		if (inotifyProcess != null) {
			closeStream(inotifyProcess);
			inotifyProcess.destroy();
		}
	}
	
	/**
	 * 执行命令，返回进程退出码
	 * @param cmd
	 * @return
	 */
	protected int execCommand(String cmd) {
		// The string is split on each whitespace character, so no argument can hold a space; use
		// the list form for that.
		return execCommand(Arrays.asList(cmd.split("\\s")));
	}
	
	/**
	 * 执行命令（每个元素为一个参数），返回进程退出码
	 * @param cmd
	 * @return
	 */
	protected int execCommand(List<String> cmd) {
		Process process = null;
		// -1 unless the command ran and exited, so a start or wait failure is no success.
		int ret = -1;
		try {
			if (log.isDebugEnabled()) {
				log.debug("exec :"+cmd);
			}
			// The shared processBuilder carries the working directory from setWatchDir, so
			// relative paths in cmd resolve against the watch directory.
			process = processBuilder.command(cmd).start();
			
			// Both outputs are read before the wait, stderr on a thread of its own, so a command
			// that writes more than a pipe holds to either is not left blocked.
			final InputStream errorStream = process.getErrorStream();
			final StringBuilder errorInfo = new StringBuilder();
			Thread errorReader = new Thread("exec-stderr") {
				public void run() {
					try {
						errorInfo.append(getInfoFromInputStream(errorStream));
					} catch (IOException e) {
						log.error(e);
					}
				}
			};
			errorReader.start();
			String outInfo = getInfoFromInputStream(process.getInputStream());
			if (outInfo.length()>0) log.debug(outInfo);
			errorReader.join();
			if (errorInfo.length()>0) log.error(errorInfo);
			ret = process.waitFor();
			
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		} finally {
			if (process!=null) {
				closeStream(process);
				process.destroy();
			}
		}
		return ret;
	}
	
	private String getInfoFromInputStream(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();
		String line;
		while((line=br.readLine())!=null) {
			sb.append(line).append("\n");
		}
		closeStream(is, isr, br);
		return sb.toString();
	}
	
	private void closeStream(InputStream is,InputStreamReader isr,BufferedReader br) throws IOException {
		try {
			is.close();
			isr.close();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void closeStream(Process process) {
		if (process==null) return;
		try {
			process.getErrorStream().close();
		} catch (IOException e) {}
		try {
			process.getInputStream().close();
		} catch (IOException e) {}
	}

	public String getInotifyCommand() {
		return inotifyCommand;
	}

	public void setInotifyCommand(String inotifyCommand) {
		if (!StringUtil.isEmpty(inotifyCommand)) {
			this.inotifyCommand = inotifyCommand;
		}
	}

	public String getWatchEvents() {
		return watchEvents;
	}

	public void setWatchEvents(String watchEvents) {
		if (!StringUtil.isEmpty(watchEvents)) {
			this.watchEvents = watchEvents;
		}
	}

	public String getWatchDir() {
		return watchDir;
	}

	public void setWatchDir(String watchDir) {
		this.watchDir = watchDir;
		if (!StringUtil.isEmpty(watchDir)) {
			this.processBuilder.directory(new File(watchDir));
		}
	}

	public String getExcludeDirs() {
		return excludeDirs;
	}

	public void setExcludeDirs(String excludeDirs) {
		if (!StringUtil.isEmpty(excludeDirs)) {
			this.excludeDirs = excludeDirs;
		}
	}

	public List<FileFilter> getFilterList() {
		return filterList;
	}

	/**
	 * Adds to the list rather than replacing it, so the default name filter stays first; a null or
	 * empty list changes nothing.
	 */
	public void setFilterList(List<FileFilter> filterList) {
		if (filterList!=null && filterList.size()>0) {
			this.filterList.addAll(filterList);
		}
		
	}
	
	public void addFileFilter(FileFilter filter) {
		filterList.add(filter);
	}
	
}
