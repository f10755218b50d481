/*
 * Runs a background loop that backs up folders into zip archives, restores an archive on request
 * and keeps a list of recent backups. main starts run on its own thread. Each pass rereads the
 * tab-separated schedule config, stamps ScheduleRuning.ini, sleeps, then handles the request files
 * background_backup.ini and background_restore.ini beside the config before checking the schedule.
 * Backups stop the database service through a script, zip the folders listed in cfg/backup.ini,
 * restart it and record the archive in backup_file_list.txt, which is then copied to the
 * configured list folder.
 */
package com.zenbetia.backup;

import com.zenbetia.zip.ZipUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Backup implements Runnable{
	private String _strConfigName;
	/**
	 * Seconds slept per loop pass in run; multiplied by 1000 for Thread.sleep.
	 */
	private int _iInterval;
	/**
	 * How many matching archives CheckBackupFile leaves in the archive folder;
	 * UpdateBackupFileList uses its own fixed limit of 3 list entries instead.
	 */
	private int _iKeepFileCount;
	/**
	 * Rewritten by every ReadConfig call and polled by run to decide when a scheduled backup is
	 * due.
	 */
	private ScheduleConfig _scheduleConfig = new ScheduleConfig();
	/**
	 * Default archive folder, taken from the fifth tab field of the config.
	 */
	private String _strZipPath;
	private String _strPrefix;
	/**
	 * Request files in the config's folder; run acts on each one it finds and then deletes it.
	 */
	private String _strBackgroundBackup;
	private String _strBackgroundRestore;
	/**
	 * Folder that backup_file_list.txt is copied to after each list update, from the sixth config
	 * field.
	 */
	private String _strFileListPath;

	/**
	 * Defaults: three archives kept, and the ewebBackup_ prefix that names archives and selects
	 * them when listing.
	 */
	public Backup() {
		super();
		_iKeepFileCount = 3;
		_strPrefix = "ewebBackup_";
	}

	public void setInterval(int iInterval) {
		_iInterval = iInterval;
	}

	public int getInterval() {
		return _iInterval;
	}
	
	/**
	 * Must run before run, since both request paths come from here: a config at /app/cfg/sched.ini
	 * gives /app/cfg/background_backup.ini. A name with no separator makes lastIndexOf return -1
	 * and substring throw.
	 */
	public void setConfigName(String strConfigName) {
		_strConfigName = strConfigName;
		_strBackgroundBackup = strConfigName.substring(0, strConfigName.lastIndexOf(File.separator)) + File.separator + "background_backup.ini";
		_strBackgroundRestore = strConfigName.substring(0, strConfigName.lastIndexOf(File.separator)) + File.separator + "background_restore.ini";
	}
	
	public String getConfigName() {
		return _strConfigName;
	}
	
	/**
	 * Each line holds type, comma-separated day numbers, HH:mm time, a Y flag, archive folder and
	 * list folder, split on tabs. Every line overwrites the previous values, so the last one wins;
	 * a missing file leaves earlier settings untouched. A short line or bad number throws, is
	 * printed and stops reading, keeping the fields already set from that line.
	 */
	private void ReadConfig() {
        BufferedReader br = null;
		try {
			File fConfig = new File(getConfigName());
			if(!fConfig.exists()) { return; }
            br = new BufferedReader(new FileReader(getConfigName()));
            String strLine;
            while ((strLine = br.readLine()) != null) {
            	String[] strSetting = strLine.trim().split("\t");
            	
            	// Prints a notice only when the active flag differs from its previous value.
            	if (_scheduleConfig.isActive() != strSetting[3].equals("Y")) {
            		if (strSetting[3].equals("Y")) {
            			System.out.println("(" + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date()) + ") - 檔案防護系統啟動");
            		} else {
            			System.out.println("(" + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date()) + ") - 檔案防護系統啟動中");
            		}
            	}
            	_scheduleConfig.setType(Integer.parseInt(strSetting[0]));
            	_scheduleConfig.setDaySeqs(strSetting[1]);
            	_scheduleConfig.setTime(strSetting[2]);
            	_scheduleConfig.setActive(strSetting[3].equals("Y"));
            	_strZipPath = strSetting[4];
            	_strFileListPath = strSetting[5];
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (br != null) {
        		try {
            		br.close();
        		} catch (Exception e) {}
        	}
        }
	}
	
	private void copyFile(String srFile, String dtFile){
		InputStream in = null;
		OutputStream out = null;
	     try{
	    	  File f1 = new File(srFile);
	    	  File f2 = new File(dtFile);
	    	  in = new FileInputStream(f1);

	    	  out = new FileOutputStream(f2);

	    	  byte[] buf = new byte[1024];
	    	  int len;
	    	  // Copies until read returns -1; after an error the streams are closed in finally.
	    	  while ((len = in.read(buf)) > 0){
	    	  out.write(buf, 0, len);
	    	  }
	    	  in.close();
	    	  out.close();

	    	 }catch(FileNotFoundException ex){
	    	  ex.printStackTrace();
	    	 }catch(IOException e){
	    	  e.printStackTrace();
	    	 }finally{
	    	  if (in != null) try { in.close(); } catch (IOException e) {}
	    	  if (out != null) try { out.close(); } catch (IOException e) {}
	    	 }

	}

	
	/**
	 * Rebuilds backup_file_list.txt in the working folder from the archives actually present,
	 * sorted by name, one line each of name, size, last-modified time and folder. The copy to the
	 * list folder sits in finally, so it runs even when listing fails and copies whatever file is
	 * there.
	 */
	public void GenerateBackupFile() {
		BufferedWriter bw = null;
		try {
			String[] strFiles = new File(_strZipPath).list();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			ArrayList<String> alFiles = new ArrayList<String>();
			for (int i = 0;i < strFiles.length; i++) {
				if (strFiles[i].startsWith(_strPrefix) && strFiles[i].endsWith("zip")) {
					alFiles.add(strFiles[i]);
				}
			}
			strFiles = alFiles.toArray(new String[0]);
			Arrays.sort(strFiles);
			bw = new BufferedWriter(new FileWriter((new File(".")).getAbsolutePath() + File.separator + "backup_file_list.txt"));
			for (int i = 0;i < strFiles.length; i++) {
				File file = new File(_strZipPath + File.separator + strFiles[i]);
				bw.write(strFiles[i] + "\t" + file.length() + "\t" + sdf.format(new Date(file.lastModified())) + "\t" + _strZipPath + System.getProperty("line.separator"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
         	if (bw != null) {
        		try {
            		bw.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
         	}

         	try {
         		System.out.println(((new File(".")).getAbsolutePath()) + File.separator + "backup_file_list.txt" + "," + _strFileListPath + File.separator + "backup_file_list.txt");
         		copyFile((new File(".")).getAbsolutePath() + File.separator + "backup_file_list.txt", _strFileListPath + File.separator + "backup_file_list.txt");
         	}
         	catch (Exception e) {
         		e.printStackTrace();
         	}
		}
	}
	
	/**
	 * Deletes the first names in sort order so that only _iKeepFileCount archives remain; with
	 * five archives and a count of 3, indices 0 and 1 are deleted.
	 */
	public void CheckBackupFile() {
		try {
			String[] strFiles = new File(_strZipPath).list();
			// This early return counts every entry in the folder, not only archives with the
			// prefix and zip ending.
			if (strFiles.length < _iKeepFileCount) { return; }
			ArrayList<String> alFiles = new ArrayList<String>();
			for (int i = 0;i < strFiles.length; i++) {
				if (strFiles[i].startsWith(_strPrefix) && strFiles[i].endsWith("zip")) {
					alFiles.add(strFiles[i]);
				}
			}
			strFiles = alFiles.toArray(new String[0]);
			Arrays.sort(strFiles);
			for (int i = 0;i < strFiles.length - _iKeepFileCount; i++) {
				(new File(_strZipPath + File.separator + strFiles[i])).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scheduled backups go to the configured archive folder; background requests pass their own
	 * folder instead.
	 */
	public void ExecuteBackup() {
		ExecuteBackup(_strZipPath);
	}
	
	/**
	 * MySQL is started again in finally, so a failed zip still restarts it; zipping starts only
	 * once the stop script has ended.
	 */
	public void ExecuteBackup(String strZipPath) {
        BufferedReader br = null;
        ZipUtil zipUtil = new ZipUtil();
        
		try {
			Runtime.getRuntime().exec("C:\\AppServ\\MySQL\\mysql_servicestop.bat").waitFor();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		System.out.println("關閉MySQL服務(請注意！暫時將無法讀取資料庫！)");
        try {
            // Each line of cfg/backup.ini is added as one source folder of the archive.
            br = new BufferedReader(new FileReader((new File(".")).getAbsolutePath() + File.separator + "cfg" + File.separator + "backup.ini"));
            zipUtil.setPath(strZipPath);
            zipUtil.setPrefix(_strPrefix);

            String strLine;
            while ((strLine = br.readLine()) != null) {
            	zipUtil.addSourceFolder(strLine);
            }
            String strFilename = zipUtil.compressFiles();
            // An empty name from compressFiles ends the backup without touching the list.
            if (strFilename.length() == 0) { return; }
            System.out.println("已備份完成！\n備份檔名稱：" + strFilename);
            UpdateBackupFileList(strFilename, strZipPath);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (br != null) {
        		try {
            		br.close();
        		} catch (Exception e) {}
        	}

			try {
				// Unlike the stop script this one is not waited on, so the method returns while
				// the service may still be starting.
				Runtime.getRuntime().exec("C:\\AppServ\\MySQL\\mysql_servicestart.bat");
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("恢復MySQL服務。");
        }
	}

	/**
	 * Reads background_restore.ini, whose tab fields are target folder and archive path; each line
	 * replaces the values, so only the last line's archive is extracted. On Linux the target is
	 * always the root folder, elsewhere the first field. An empty file leaves strValues null, so
	 * the extract call throws and is printed.
	 */
	public void ExecuteRestore() {
        BufferedReader br = null;
        ZipUtil zipUtil = new ZipUtil();
        String[] strValues = null;
		try {
            br = new BufferedReader(new FileReader(_strBackgroundRestore));
            String strLine;
            while ((strLine = br.readLine()) != null) {
            	strValues = strLine.split("\t");
            	if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
            		zipUtil.setExtractPath("/");
            	} else {
            		zipUtil.setExtractPath(strValues[0]);
            	}
            }
        	if (zipUtil.extractFiles(strValues[1])) {
        		System.out.println(strValues[1] + "還原成功。");
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (br != null) {
        		try {
            		br.close();
        		} catch (Exception e) {}
        	}
        }

	}
	
	/**
	 * Appends the new archive to the list in the working folder; once it exceeds three entries,
	 * drops the first line and deletes that archive from its recorded folder plus its log, e.g.
	 * ewebBackup_1.zip and log/ewebBackup_1.log. Only one entry is dropped per call, so five lines
	 * read grow to six and shrink back to five. The whole list is rewritten, then copied to the
	 * list folder.
	 */
	private void UpdateBackupFileList(String strFilename, String strZipPath) {
		BufferedWriter bw = null;
		BufferedReader br = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		try {
			ArrayList<String> alBackupFile = new ArrayList<String>();
            // A missing list is read as empty, so the first backup starts it.
            if (new File((new File(".")).getAbsolutePath() + File.separator + "backup_file_list.txt").exists()) {
            	br = new BufferedReader(new FileReader((new File(".")).getAbsolutePath() + File.separator + "backup_file_list.txt"));
            }
            String strLine;
            while (br != null && (strLine = br.readLine()) != null) {
            	alBackupFile.add(strLine);
            }
            File file = new File(strZipPath + File.separator + strFilename);
            alBackupFile.add(strFilename + "\t" + file.length() + "\t" + sdf.format(new Date(file.lastModified())) + "\t" + strZipPath);
            if (alBackupFile.size() > 3) {
            	strLine = alBackupFile.get(0);
            	alBackupFile.remove(0);
            	String[] strValues = strLine.split("\t");
            	try {
	            	(new File(strValues[3] + File.separator + strValues[0])).delete();
            	} catch (Exception e) {}
            	try {
	            	(new File((new File(".")).getAbsolutePath() + File.separator + "log" + File.separator + strValues[0].replaceAll("zip", "log"))).delete();
            	} catch (Exception e) {}
            }
    		bw = new BufferedWriter(new FileWriter((new File(".")).getAbsolutePath() + File.separator + "backup_file_list.txt"));
            for (int i = 0;i < alBackupFile.size(); i++) {
            	bw.write(alBackupFile.get(i) + System.getProperty("line.separator"));
            }
        	
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (bw != null) {
        		try {
            		bw.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        	if (br != null) {
        		try {
            		br.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        	try {
        		copyFile((new File(".")).getAbsolutePath() + File.separator + "backup_file_list.txt", _strFileListPath + File.separator + "backup_file_list.txt");
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Overwrites ScheduleRuning.ini with the current time on every loop pass, so its content shows
	 * when the loop last ran.
	 */
	public void Sync() {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter((new File(".")).getAbsolutePath() + File.separator + "ScheduleRuning.ini"));
			bw.write((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date()) + System.getProperty("line.separator"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
        	if (bw != null) {
        		try {
            		bw.close();
        		} catch (Exception e) {}
        	}
		}
	}
	
	/**
	 * Prunes old archives and rebuilds the list once before looping. Each pass catches its own
	 * exceptions, so a failure only ends that pass and the loop never exits.
	 */
	@Override
	public void run() {
		boolean isBackup = false;
		ReadConfig();
		CheckBackupFile();
		GenerateBackupFile();
		while(true) {
        	try {
        		ReadConfig();
        		Sync();
	        	// Request files are therefore picked up at most about one interval after they
	        	// appear.
	        	Thread.sleep(getInterval() * 1000);
	        	if (new File(_strBackgroundBackup).exists()) {
	        		try {
			            BufferedReader br = new BufferedReader(new FileReader(_strBackgroundBackup));
			            String strLine;
			            while ((strLine = br.readLine()) != null) {
			            	// Each request line names an archive folder and gets its own full
			            	// backup; the request file is deleted only after every line is done,
			            	// so an exception leaves it to be retried next pass.
			            	ExecuteBackup(strLine.trim());
			            }
			            br.close();
			            (new File(_strBackgroundBackup)).delete();
	        		} catch (Exception ex) {
	        			ex.printStackTrace();
	        		}
	        	}
	        	if (new File(_strBackgroundRestore).exists()) {
	        		try {
						// The restore runs between a waited-for stop and a start of the service;
						// if running the stop script throws, the restore, deletion and restart are
						// skipped and the request stays for the next pass.
						Runtime.getRuntime().exec("C:\\AppServ\\MySQL\\mysql_servicestop.bat").waitFor();
						System.out.println("關閉MySQL服務(請注意！暫時將無法讀取資料庫！)");
	        			ExecuteRestore();
			            (new File(_strBackgroundRestore)).delete();
			            Runtime.getRuntime().exec("C:\\AppServ\\MySQL\\mysql_servicestart.bat");
			            System.out.println("恢復MySQL服務。");
	        		} catch (Exception ex) {
	        			ex.printStackTrace();
	        		}
	        	}
	        	// An inactive schedule skips the check without clearing isBackup.
	        	if (!_scheduleConfig.isActive()) { continue; }
	        	if (_scheduleConfig.isMatchSchedule()) {
	        		// isBackup allows one backup per matching minute: with a 20-second interval
	        		// the HH:mm time matches on about three passes, the first backs up and the
	        		// rest skip until a non-matching pass clears the flag.
	        		if (!isBackup) {
	        			ExecuteBackup();
	        			isBackup = true;
	        		}
	        	} else {
	        		isBackup = false;
	        	}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
    	}
	}

    /**
     * args[0] is the pass interval in seconds and args[1] the config file name inside cfg under
     * the working folder; missing or non-numeric arguments are printed and no thread starts.
     */
    public static void main(String args[]) {
		try {
    		System.out.println("還原系統啟動中。");
    		Backup backup = new Backup();
    		backup.setInterval(Integer.parseInt(args[0]));
    		backup.setConfigName((new File(".")).getAbsolutePath() + File.separator + "cfg" + File.separator + args[1]);
    		Thread thread = new Thread(backup);
    		thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
