/*
 * Checks the inotify-based mirroring services: SimpleFileSystemInotifyService copying a watched
 * folder to remote folders and retrying failed copies, its command runner, and
 * MatchSyncFileSystemInotifyService choosing targets by path rules. waitFor polls a condition
 * because copies finish at no fixed time after the files change.
 */
package com._21cn.framework.util.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemInotifyServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, then asserts once more so that a timeout
	 * fails the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	@Test
	public void mirrorsChangesAndStopsRetryingAtTheLimit() throws Exception {
		final File watch = tmp.newFolder("watch");
		final File target = tmp.newFolder("target");
		// A path under a regular file can never be created as a folder, so every copy to this
		// target fails.
		final String bad = tmp.newFile("not-a-folder").getPath() + "/sub/";
		final List<String> failed = new CopyOnWriteArrayList<String>();
		// The subclass records each file passed to afterSyncFail together with its retry count.
		final SimpleFileSystemInotifyService service = new SimpleFileSystemInotifyService() {
			@Override
			protected void afterSyncFail(String remote, String file, int retryTimes) {
				failed.add(file + ":" + retryTimes);
			}
		};
		service.setWatchDir(watch.getPath() + "/");
		service.addRemoteDir(target.getPath() + "/");
		service.addRemoteDir(bad);
		service.setExcludeDirs("skipped-dir,other-skipped");
		service.init();
		try {
			// The pauses give the service time to start watching, and to take in the new sub
			// folder before a file is written in it.
			Thread.sleep(3000);
			Files.write(new File(watch, "a.txt").toPath(), "A".getBytes());
			Files.write(new File(watch, "b.txt").toPath(), "B".getBytes());
			new File(watch, "sub").mkdir();
			Thread.sleep(1000);
			Files.write(new File(watch, "sub/c.txt").toPath(), "C".getBytes());
			// Each of the three files fails once against the bad target, so the fail count for it
			// reaches 3.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return new File(target, "a.txt").exists() && new File(target, "b.txt").exists()
							&& new File(target, "sub/c.txt").exists() && service.getFailMap().count(bad) == 3;
				}
			});
			assertEquals("C", new String(Files.readAllBytes(new File(target, "sub/c.txt").toPath())));

			// Each retrySync fails all three files again, raising the count to 6 and then to 9.
			for (final int times : new int[] { 2, 3 }) {
				service.retrySync();
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return service.getFailMap().count(bad) == 3 * times;
					}
				});
			}
			// On the fourth failure each file is passed to afterSyncFail with 4 and dropped, which
			// leaves the fail map empty.
			service.retrySync();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return failed.size() == 3;
				}
			});
			assertTrue(failed.containsAll(Arrays.asList("a.txt:4", "b.txt:4", "sub/c.txt:4")));
			assertEquals(0, service.getFailMap().size());
		} finally {
			service.destroy();
		}
	}

	@Test(timeout = 60000)
	public void commandsGiveTheirExitWhateverTheirOutput() {
		SimpleFileSystemInotifyService service = new SimpleFileSystemInotifyService();
		// more output than a pipe holds
		assertEquals(0, service.execCommand(Arrays.asList("seq", "1", "100000")));
		// Sending the same volume to stderr checks that the error stream is drained too; the
		// timeout turns a hang into a failure.
		assertEquals(0, service.execCommand(Arrays.asList("sh", "-c", "seq 1 100000 >&2")));
		assertEquals(1, service.execCommand(Arrays.asList("false")));
		assertTrue(service.execCommand(Arrays.asList("no-such-command-here")) != 0);
	}

	@Test
	public void matchSyncPicksTargetsByPathPrefixOrPattern() {
		MatchSyncFileSystemInotifyService service = new MatchSyncFileSystemInotifyService();
		service.addRemoteDir("/mirror/all/");
		service.addRemoteDir("docs/readme.txt", "/mirror/readme/");
		service.addRemoteDir("docs/", "/mirror/docs/");
		service.addRemoteDir("img/*/*.png", "/mirror/png/");
		// "docs/readme.txt" also starts with "docs/", yet only the exact rule's target is
		// returned. A path that matches no rule falls back to the target added without one.
		assertEquals(Arrays.asList("/mirror/readme/"), new ArrayList<String>(service.getRemoteDirList("docs/readme.txt")));
		assertEquals(Arrays.asList("/mirror/docs/"), new ArrayList<String>(service.getRemoteDirList("docs/a/b.txt")));
		assertEquals(Arrays.asList("/mirror/png/"), new ArrayList<String>(service.getRemoteDirList("img/2012/x.png")));
		assertEquals(Arrays.asList("/mirror/all/"), new ArrayList<String>(service.getRemoteDirList("img/x.jpg")));
	}
}
