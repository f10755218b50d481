/*
 * Tests ZipUtil in two ways. Its command line runs in a separate JVM from a working folder whose
 * cfg/backup.ini names one source folder. Its extract methods are also called directly on zips
 * built here. The command-line cases check the zip name, the backup_file_list.txt in the working
 * folder, pruning to three zips and the messages for bad arguments. The direct cases check which
 * entries extraction skips and how one failed entry affects the result.
 */
package com.zenbetia.zip;

import static com.zenbetia.TestJobs.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ZipUtil's command line, each run in a working folder of its own, and the rules of extraction.
 */
public class ZipUtilTest
{
	/**
	 * A fresh root for each test; workFolder and zipOf create fixed names, so each can run only
	 * once per test.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * A working folder whose cfg/backup.ini names src, which holds a.txt.
	 */
	private File workFolder() throws Exception
	{
		File dir = _tmp.getRoot();
		_tmp.newFolder("cfg");
		_tmp.newFolder("src");
		_tmp.newFolder("out");
		Files.write(new File(dir, "src/a.txt").toPath(), "a".getBytes());
		// An absolute path, so the entries are expected under that whole path, as the extraction
		// checks show.
		Files.write(new File(dir, "cfg/backup.ini").toPath(), (new File(dir, "src") + "\n").getBytes());
		return dir;
	}

	/**
	 * A zip file holding each given entry with the content "x".
	 */
	private File zipOf(String... strEntries) throws Exception
	{
		// newFile throws if test.zip already exists.
		File zip = _tmp.newFile("test.zip");
		try (ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (String strEntry : strEntries)
			{
				zipOutput.putNextEntry(new ZipEntry(strEntry));
				zipOutput.write("x".getBytes());
				zipOutput.closeEntry();
			}
		}
		return zip;
	}

	@Test
	public void compressWithPrefixThenExtractPassesOverAnUnreadableFile() throws Exception
	{
		File dir = workFolder();
		File out = new File(dir, "out");
		String[] strNames = {"a.txt", "b.txt", "c.txt", "d.txt", "e.txt", "f.txt"};
		// A link to a path that doesn't exist, so reading it fails; the run must still zip and
		// restore the six real files.
		Files.createSymbolicLink(new File(dir, "src/gone.txt").toPath(), new File(dir, "missing").toPath());
		for (String strName : strNames)
		{
			Files.write(new File(dir, "src/" + strName).toPath(), "a".getBytes());
		}
		run(dir, ZipUtil.class, "-c", out.getPath(), "site_");
		String[] strZips = out.list();
		assertEquals(1, strZips.length);
		// The prefix given on the command line, then twelve digits.
		assertTrue(strZips[0].matches("site_\\d{12}\\.zip"));
		assertEquals(Arrays.asList(strZips[0]), listedNames(new File(dir, "backup_file_list.txt")));

		File ex = _tmp.newFolder("ex");
		run(dir, ZipUtil.class, "-e", ex.getPath(), new File(out, strZips[0]).getPath());
		for (String strName : strNames)
		{
			// Each file is restored under ex followed by its full source path, e.g. ex +
			// /tmp/junit…/src/a.txt.
			assertEquals("a", read(new File(ex, new File(dir, "src/" + strName).getPath())));
		}
		assertFalse(new File(ex, new File(dir, "src/gone.txt").getPath()).exists());
	}

	@Test
	public void fourthCompressDropsOldestListedZipAndAFailedOneIsNotListed() throws Exception
	{
		File dir = workFolder();
		File out = new File(dir, "out");
		for (String strPrefix : new String[] {"a_", "b_", "c_", "d_"})
		{
			run(dir, ZipUtil.class, "-c", out.getPath(), strPrefix);
		}
		// A missing output folder makes this fifth run fail; it must neither be listed nor push
		// out another zip.
		run(dir, ZipUtil.class, "-c", new File(dir, "missing").getPath(), "e_");
		String[] strZips = out.list();
		Arrays.sort(strZips);
		assertEquals(3, strZips.length);
		// Four runs leave three zips, so a_ was dropped as the oldest and b_ now sorts first.
		assertTrue(strZips[0].startsWith("b_"));
		assertEquals(Arrays.asList(strZips), listedNames(new File(dir, "backup_file_list.txt")));
	}

	@Test
	public void badArgumentsPrintTheirMessagesAndWriteNothing() throws Exception
	{
		File dir = workFolder();
		File ex = _tmp.newFolder("ex");
		assertTrue(run(dir, ZipUtil.class).contains("java com.zenbetia.zip.ZipUtil -[c/e] -path"));
		// A name that is not a zip and a zip that doesn't exist each print their own message, and
		// ex stays empty.
		assertTrue(run(dir, ZipUtil.class, "-e", ex.getPath(), "backup.txt").contains("錯誤的檔案名稱。"));
		assertTrue(run(dir, ZipUtil.class, "-e", ex.getPath(), new File(dir, "missing.zip").getPath()).contains("檔案不存在。"));
		assertEquals(0, ex.list().length);
	}

	@Test
	public void extractionSkipsEscapingDbAndDotEntries() throws Exception
	{
		// One plain entry, one that climbs out of ex through "..", one .db entry and one dot
		// entry; only keep/a.txt may be written.
		File zip = zipOf("keep/a.txt", "keep/../../escaped.txt", "keep/site.db", ".hidden");
		File ex = _tmp.newFolder("ex");
		ZipUtil zipUtil = new ZipUtil();
		zipUtil.setExtractPath(ex.getPath());
		zipUtil.extractFiles(zip.getPath());
		assertArrayEquals(new String[] {"a.txt"}, new File(ex, "keep").list());
		assertArrayEquals(new String[] {"keep"}, ex.list());
		// keep/../../escaped.txt resolves to ex's parent, the temporary root, so that is where the
		// test checks for it.
		assertFalse(new File(_tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void entryThatCannotBeWrittenFailsTheRestoreButNotTheOtherEntries() throws Exception
	{
		File zip = zipOf("blocked/b.txt", "keep/a.txt");
		File ex = _tmp.newFolder("ex");
		// A plain file named blocked means blocked/b.txt can't get its folder.
		Files.write(new File(ex, "blocked").toPath(), "a file where a folder should be".getBytes());
		ZipUtil zipUtil = new ZipUtil();
		zipUtil.setExtractPath(ex.getPath());
		// The result is false, yet the later entry keep/a.txt is still written.
		assertFalse(zipUtil.extractFiles(zip.getPath()));
		assertEquals("x", read(new File(ex, "keep/a.txt")));
	}
}
