package com.zenbetia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the programs as a user does: in their own JVM and working folder, with the MySQL
 * stand-in of stubs/ on PATH.
 */
public class TestJobs {
	public static Process start(File dir, Class<?> mainClass, String... args) throws Exception {
		// Uses the same java binary and class path as the test run, so the child JVM finds the
		// test's and the program's classes.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(Arrays.asList(args));
		// All output goes to java.out in the working folder, which tests read back while the
		// process still runs or after it ends.
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "java.out"));
		// stubs/ comes first on PATH, so its commands are found before any installed ones of the
		// same name.
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return pb.start();
	}

	/** Runs the program to its end and returns what it printed. */
	public static String run(File dir, Class<?> mainClass, String... args) throws Exception {
		start(dir, mainClass, args).waitFor();
		return read(new File(dir, "java.out"));
	}

	public static void await(String strWhat, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and gives up after 30 seconds, so a job that never finishes fails the
		// test instead of hanging it.
		long lEnd = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd) { throw new AssertionError("timed out waiting for " + strWhat); }
			Thread.sleep(100);
		}
	}

	/** Sleeps into the next minute when fewer than iSeconds of this one are left. */
	public static void awaitSecondsLeftInMinute(int iSeconds) throws InterruptedException {
		int iSecond = Calendar.getInstance().get(Calendar.SECOND);
		// Example: at second 50 with iSeconds 15, only 10 are left, so it sleeps 10 s and the
		// caller resumes near second 0.
		if (60 - iSecond < iSeconds) { Thread.sleep((60 - iSecond) * 1000L); }
	}

	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A missing or unreadable file reads as "", which await conditions take as not yet
			// true.
			return "";
		}
	}

	/** Writes a trigger file whole, so the service never sees it half written. */
	public static void write(File file, String strText) throws Exception {
		// The temp file is in the same folder so the move stays on one file system, which
		// ATOMIC_MOVE needs.
		File temp = new File(file.getParentFile(), "writing.tmp");
		Files.write(temp.toPath(), strText.getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	/** The first column of each line of a backup_file_list.txt. */
	public static List<String> listedNames(File list) {
		List<String> names = new ArrayList<String>();
		for (String strLine : read(list).split("\\R")) {
			// Blank lines are skipped.
			if (!strLine.isEmpty()) { names.add(strLine.split("\t")[0]); }
		}
		return names;
	}
}
