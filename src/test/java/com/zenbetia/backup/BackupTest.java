/*
 * Drives the backup service end to end. Each test builds a working folder where cfg/backup.ini
 * names two source folders and cfg/schedule.ini is optional, then launches Backup.main in its own
 * JVM with the arguments "1" and "schedule.ini". The tests then poll that folder for the service's
 * effects: the heartbeat file, consumed trigger files, new zips, list files and the MySQL service
 * log. TestJobs.await fails each poll after 30 seconds. The process is kept in _service so that
 * stopService can destroy it after every test, because the tests never wait for it to end.
 */
package com.zenbetia.backup;

import static com.zenbetia.TestJobs.*;
import static org.junit.Assert.*;

import com.zenbetia.zip.ZipUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's jobs, each through Backup.main in a working folder of its own.
 */
public class BackupTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	/**
	 * Null until startService launches the process.
	 */
	private Process _service;
	private File _dir;
	/**
	 * startService writes any old zips here before the launch, and the schedule line ends with
	 * this path and _lists.
	 */
	private File _zips;
	private File _lists;

	@After
	public void stopService() {
		// Null when a test fails before startService launched anything.
		if (_service != null) { _service.destroy(); }
	}

	/**
	 * A working folder whose cfg/backup.ini names src1 and src2, and whose cfg/schedule.ini holds
	 * the given type, days, time and flag with the zips and lists folders, unless that is null.
	 */
	private void startService(String strSchedule, String... strOldZips) throws Exception {
		// The newFolder calls below throw if a folder already exists, so startService can run only
		// once per test.
		_dir = _tmp.getRoot();
		_zips = _tmp.newFolder("zips");
		_lists = _tmp.newFolder("lists");
		_tmp.newFolder("cfg");
		_tmp.newFolder("src1", "sub");
		_tmp.newFolder("src2");
		Files.write(new File(_dir, "src1/sub/a.txt").toPath(), "a".getBytes());
		Files.write(new File(_dir, "src2/c.txt").toPath(), "c".getBytes());
		// One absolute source path per line, so the zip entries checked later carry those absolute
		// paths.
		Files.write(new File(_dir, "cfg/backup.ini").toPath(), (new File(_dir, "src1") + "\n" + new File(_dir, "src2") + "\n").getBytes());
		if (strSchedule != null) {
			// Tab-separated fields: the caller's type, days, time and flag, then the zips and
			// lists folders, e.g. "1\t3\t14:05\tY\t<zips>\t<lists>".
			Files.write(new File(_dir, "cfg/schedule.ini").toPath(), (strSchedule + "\t" + _zips + "\t" + _lists + "\n").getBytes());
		}
		// Written before the launch so the service finds them already present when it starts.
		for (String strOldZip : strOldZips) {
			Files.write(new File(_zips, strOldZip).toPath(), "old".getBytes());
		}
		// Not awaited: the tests poll for effects instead, and dir is where java.out and the
		// relative cfg/ paths resolve.
		_service = start(_dir, Backup.class, "1", "schedule.ini");
	}

	@Test
	public void scheduledBackupZipsEveryFolderOnceWithMySqlStopped() throws Exception {
		// The schedule names the current minute, so with fewer than 15 seconds of it left the test
		// sleeps into the next minute first.
		awaitSecondsLeftInMinute(15);
		Date now = new Date();
		startService("1\t" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "\t" + new SimpleDateFormat("HH:mm").format(now) + "\tY");
		File log = new File(_dir, "mysql_service.log");
		// Waiting for "start" rather than for the zip means the whole stop, zip and start cycle
		// has finished.
		await("MySQL to be started again", () -> read(log).contains("start"));

		// "stop" comes before "start" in the log, so the zip was made while MySQL was stopped.
		assertTrue(read(log).startsWith("stop"));
		// Built from the same Date as the scheduled HH:mm, so the expected name is ewebBackup_
		// followed by that minute as yyyyMMddHHmm.
		String strZip = "ewebBackup_" + new SimpleDateFormat("yyyyMMddHHmm").format(now) + ".zip";
		// Exactly one zip proves the job ran once in the matched minute and not on every poll of
		// the clock.
		assertEquals(Arrays.asList(strZip), Arrays.asList(_zips.list()));
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(_zips, strZip))) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
		}
		Collections.sort(entries);
		// Entries are named by full source path, one per file, including the file in the sub
		// folder.
		assertEquals(Arrays.asList(new File(_dir, "src1/sub/a.txt").getPath(), new File(_dir, "src2/c.txt").getPath()), entries);
		assertEquals(Arrays.asList(strZip), listedNames(new File(_lists, "backup_file_list.txt")));
	}

	@Test
	public void startKeepsNewestZipsAndOnDemandBackupIsListed() throws Exception {
		// Five old zips whose names sort oldest first by their timestamp part.
		startService("0\t1\t00:00\tN", "ewebBackup_200001010001.zip", "ewebBackup_200001010002.zip", "ewebBackup_200001010003.zip", "ewebBackup_200001010004.zip", "ewebBackup_200001010005.zip");
		await("the heartbeat", () -> new File(_dir, "ScheduleRuning.ini").exists());
		// The three newest of the five old zips, in this order, are expected in both lists and on
		// disk.
		List<String> kept = Arrays.asList("ewebBackup_200001010003.zip", "ewebBackup_200001010004.zip", "ewebBackup_200001010005.zip");
		assertEquals(kept, listedNames(new File(_dir, "backup_file_list.txt")));
		assertEquals(kept, listedNames(new File(_lists, "backup_file_list.txt")));
		assertEquals(3, _zips.list().length);

		File trigger = new File(_dir, "cfg/background_backup.ini");
		// A missing folder comes first, then the zips folder; the missing one must not stop the
		// backup into _zips.
		write(trigger, new File(_dir, "missing") + "\n" + _zips + "\n");
		await("the backup trigger to be deleted", () -> !trigger.exists());
		List<String> zips = new ArrayList<String>(Arrays.asList(_zips.list()));
		Collections.sort(zips);
		assertEquals(3, zips.size());
		// The new zip sorts last, so 004 and 005 lead, which shows 003 was dropped to keep three
		// zips.
		assertEquals(kept.subList(1, 3), zips.subList(0, 2));
		assertEquals(zips, listedNames(new File(_dir, "backup_file_list.txt")));
		assertEquals(zips, listedNames(new File(_lists, "backup_file_list.txt")));
	}

	@Test
	public void firstOnDemandBackupWithNoScheduleStartsTheList() throws Exception {
		// With no schedule.ini, the on-demand job must still run and create the list from nothing.
		startService(null);
		await("the heartbeat", () -> new File(_dir, "ScheduleRuning.ini").exists());
		File trigger = new File(_dir, "cfg/background_backup.ini");
		write(trigger, _zips + "\n");
		await("the backup trigger to be deleted", () -> !trigger.exists());
		assertEquals(1, _zips.list().length);
		// Only the working folder's list is checked here, since no lists folder path was
		// configured.
		assertEquals(Arrays.asList(_zips.list()), listedNames(new File(_dir, "backup_file_list.txt")));
	}

	@Test
	public void restoreBringsFilesBackWithMySqlStoppedAndFailuresAreNotShownAsSuccess() throws Exception {
		startService("0\t1\t00:00\tN");
		ZipUtil zipUtil = new ZipUtil();
		zipUtil.setPath(_zips.getPath());
		zipUtil.addSourceFolder(new File(_dir, "src1").getPath());
		zipUtil.addSourceFolder(new File(_dir, "src2").getPath());
		// The zip is made in-process, then both sources are altered, so only a real restore can
		// bring back "a" and "c".
		String strZip = zipUtil.compressFiles();
		Files.write(new File(_dir, "src1/sub/a.txt").toPath(), "changed".getBytes());
		Files.delete(new File(_dir, "src2/c.txt").toPath());

		File trigger = new File(_dir, "cfg/background_restore.ini");
		// The same trigger name is reused, so each trigger must be consumed before the next one is
		// written: empty first, then a missing zip, then the real zip.
		write(trigger, "");
		await("the empty restore trigger to be deleted", () -> !trigger.exists());
		write(trigger, "C:\\www\t" + new File(_zips, "missing.zip") + "\n");
		await("the restore trigger of a missing zip to be deleted", () -> !trigger.exists());
		write(trigger, "C:\\www\t" + new File(_zips, strZip) + "\n");
		await("the restore trigger to be deleted", () -> !trigger.exists());
		assertEquals("a", read(new File(_dir, "src1/sub/a.txt")));
		assertEquals("c", read(new File(_dir, "src2/c.txt")));

		File log = new File(_dir, "mysql_service.log");
		// Splitting on "start" gives more than three pieces only after the third start; three stop
		// and start pairs give four pieces.
		await("MySQL to be started again three times", () -> read(log).split("start").length > 3);
		// Exactly three stop and start pairs: even the empty trigger and the missing-zip trigger
		// stop MySQL and start it again.
		assertTrue(read(log).matches("(stop [^\\n]*\\nstart [^\\n]*\\n){3}"));
		String strOut = read(new File(_dir, "java.out"));
		assertTrue(strOut.contains(strZip + "還原成功。"));
		// The failed restore of missing.zip must not print the success message.
		assertFalse(strOut.contains("missing.zip還原成功。"));
	}
}
