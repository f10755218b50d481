package com.zenbetia.zip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.Enumeration;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * To Compress and Extract files.
 */
public class ZipUtil {

	private String 				_strPath;
	private String 				_strExtractPath;
	private String				_strDateFormat = "yyyyMMddHHmm";
	private String				_strPrefix = "";
	private int					_iCompressLevel;
	private int					_iKeepFileCount;
	private ArrayList<String>	_alSourceFolder = new ArrayList<String>();
	
	/**
	 * The constructor of ZipUtil.
	 */
	public ZipUtil()
	{
		// Level 9 is the strongest deflate compression.
		_iCompressLevel = 9;
		_iKeepFileCount = 3;
	}
	
	/**
	 * The method is used to get the path of backup file stored.
	 * @return String, the path of backup file stored.
	 */
	public String getPath()
	{
		// Without a set path, the working directory is used.
		if (_strPath == null)
		{
			return new File(".").getAbsolutePath();
		}
		else
		{
			return _strPath;
		}
	}
	/**
	 * The method is used to set the path of backup file will be stored.
	 * @param strPath, the path of backup file will be stored.
	 */
	public void setPath(String strPath)
	{
		_strPath = strPath;
	}
	/**
	 * The method is used to get the path of backup file extracted.
	 * @return String, the path of backup file extracted.
	 */
	public String getExtractPath()
	{
		if (_strExtractPath == null)
		{
			return new File(".").getAbsolutePath();
		}
		else
		{
			return _strExtractPath;
		}
	}	
	/**
	 * The method is used to set the path of backup file will be extracted.
	 * @param strExtractPath, the path of backup file will be extracted.
	 */
	public void setExtractPath(String strExtractPath)
	{
		_strExtractPath = strExtractPath;
	}
	/**
	 * The method is used to get the Date format used in the backup file name.
	 * @return String, the Date format used in the backup file name.
	 */
	public String getDateFormat()
	{
		return _strDateFormat;
	}
	/**
	 * The method is used to set the Date format use in the backup file name.
	 * @param strDateFormat, the Date format use in the backup file name.
	 */
	public void setDateFormat(String strDateFormat)
	{
		_strDateFormat = strDateFormat;
	}
	/**
	 * The method is used to get the prefix of backup file name.
	 * @return String, the prefix of backup file name.
	 */
	public String getPrefix()
	{
		return _strPrefix;
	}
	/**
	 * The method is used to set the prefix of backup file name.
	 * @param strPrefix, the prefix of backup file name.
	 */
	public void setPrefix(String strPrefix)
	{
		_strPrefix = strPrefix;
	}
	/**
	 * The method is used to get the compress level of backup file used.
	 * @return int, the compress level of backup file used.
	 */
	public int getCompressLevel()
	{
		return _iCompressLevel;
	}
	/**
	 * The method is used to set the compress level of backup file used.
	 * @param iCompressLevel, the compress level of backup file used.
	 */
	public void setCompressLevel(int iCompressLevel)
	{
		_iCompressLevel = iCompressLevel;
	}
	/**
	 * The method is used to add the source folder to use.
	 * @param strSourceFolder, the source folder to use while compressing the backup file.
	 */
	public void addSourceFolder(String strSourceFolder)
	{
		// Exact duplicate folder strings are added only once.
		if (_alSourceFolder.indexOf(strSourceFolder) < 0)
		{
			_alSourceFolder.add(strSourceFolder);
		}
	}
	/**
	 * This method is used to extract directories of backup file.
	 * @param in, the ZipInputStream of backup file.
	 * @param zf, the ZipFile of backup file.
	 * @param parentPath, the parent path of directories was extracted.
	 */
	@SuppressWarnings("unchecked")
	private void extractDirectories(ZipInputStream in, ZipFile zf, String parentPath) {
		try 
		{
			Enumeration em = zf.getEntries();
			while (em.hasMoreElements())
			{
				String targetfile = em.nextElement().toString();
				targetfile = parentPath + File.separator + targetfile;
				File file = new File(targetfile);
				if (!isUnderPath(parentPath, file))
				{
					continue;
				}
				// Zip directory entries end with "/"; any other entry only needs its parent folder
				// created here.
				if (targetfile.endsWith("/"))
				{
					// A directory entry named "cfg" is never created.
					if ("cfg".equals(file.getName()))
					{
						continue;
					}
					if (!file.exists())
					{
						file.mkdirs();
					}
				}
				else
				{
					File dir = new File(file.getParent());
					if (!dir.exists())
					{
						(new File(file.getParent())).mkdirs();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * This method is used to extract files of gieven backup file.
	 * @param zf, the ZipFile of backup file.
	 * @param parentPath, the parent path of extracted backup file.
	 * @return boolean, false if any file could not be extracted.
	 */
	@SuppressWarnings("unchecked")
	private boolean extractFiles(ZipFile zf, String parentPath)
	{
		boolean isExtracted = true;
		long lStartTime = System.currentTimeMillis();
		System.out.println("開始還原檔案..");
		OutputStream out = null;
		InputStream in = null;
		try 
		{
			Enumeration em = zf.getEntries();
			while (em.hasMoreElements())
			{
				ZipEntry zipEntry = (ZipEntry)em.nextElement();
				String targetfile = zipEntry.toString();
				// Entries whose name ends in "db" (for example "Thumbs.db") or that start with '.'
				// are not written.
				if ((!targetfile.substring(targetfile.length() - 2).equals("db")) && (targetfile.charAt(0) != '.'))
				{						
						targetfile = parentPath + File.separator + targetfile;
						File file = new File(targetfile);
						if (!isUnderPath(parentPath, file))
						{
							continue;
						}
						// it is not folder.
						if (!file.isDirectory())
						{
							// A failure on one entry marks the result false, but the remaining
							// entries are still extracted.
							try
							{
								in = zf.getInputStream(zipEntry);
								out = new FileOutputStream(targetfile);
								byte[] buf = new byte[4096];
								int len;
								while ((len = in.read(buf)) > 0) 
								{
									out.write(buf, 0, len);
								}
								out.flush();
								in.close();
								out.close();							
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								isExtracted = false;
							}
						}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			isExtracted = false;
		}
		finally
		{
			if (out != null) try {out.close();} catch (Exception ex) {}
			if (in != null) try {in.close();} catch (Exception ex) {}
		}
	    // Elapsed time is printed in whole seconds, because integer division drops the
	    // milliseconds.
	    System.out.println("還原完成，耗時：" + ((System.currentTimeMillis() - lStartTime) / 1000));		
		return isExtracted;
	}
	/**
	 * Tells whether the given file lies within the given parent path.
	 * @param parentPath, the parent path of extracted backup file.
	 * @param file, the file to check.
	 * @return boolean, true if the file lies within the parent path.
	 */
	private static boolean isUnderPath(String parentPath, File file) throws IOException
	{
		// Both sides are made canonical, so "..", "." and symbolic links are resolved before
		// comparing, and an entry such as "../x" that resolves outside the extract path is skipped
		// by the callers.
		String strBase = new File(parentPath + File.separator).getCanonicalPath();
		String strTarget = file.getCanonicalPath();
		// The base folder itself counts as inside.
		if (strTarget.equals(strBase))
		{
			return true;
		}
		// The separator is appended before the prefix test so that a base of "/data/out" does not
		// accept "/data/outside/f"; only "/data/out/..." passes.
		String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
		return strTarget.startsWith(strPrefix);
	}
	/**
	 * This method is used to extract the given backup file.
	 * @param strFilename, the backup file will be extracted.
	 * @return boolean, true if every file was extracted.
	 */
	public boolean extractFiles(String strFilename)
	{
		try 
		{
			// The suffix check is case-sensitive, so "A.ZIP" is refused.
			if (!strFilename.endsWith(".zip"))
			{
				System.out.println("錯誤的檔案名稱。");
				return false;
			}
			File file = new File(strFilename);
			if (!file.exists())
			{
				System.out.println("檔案不存在。");
				return false;
			}			
			ZipInputStream in = new ZipInputStream(new FileInputStream(strFilename));
			ZipFile zf = new ZipFile(strFilename);
			// Folders are created first so that every FileOutputStream in the file pass has an
			// existing parent.
			extractDirectories(in, zf, getExtractPath());
			boolean isExtracted = extractFiles(zf, getExtractPath());
			in.close();
			zf.close();
			return isExtracted;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	/**
	 * This method is used to compress files and folder to specific 
	 * zip file.
	 * @return String, the backup file name, or an empty string if it could not be written.
	 */
	public String compressFiles()
	{
		String strFilename;
		SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
		strFilename = "";
		try 
		{
			// With the default format the name is the prefix followed by 12 digits, so two backups
			// in the same minute get the same name and the second overwrites the first.
			strFilename = getPrefix() + sdf.format(new Date()) + ".zip";
			ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(getPath() + File.separator + strFilename));
			zipOutput.setLevel(getCompressLevel());
			for (int i=0; i<_alSourceFolder.size(); i++)
			{
				System.out.println("正在備份資料夾 : " + _alSourceFolder.get(i));
				compressFolder(new File(_alSourceFolder.get(i)), zipOutput);
			}
			System.out.println("備份中...");
			try {zipOutput.close();} catch (Exception ex) {ex.printStackTrace();}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			strFilename = "";
		}
		return strFilename;
	}
	/**
	 * This method is used to compress one folder to zip output.
	 * @param fFile, compressed folder name.
	 * @param zipOutput, compressed file output stream.
	 */
	private void compressFolder(File fFile, ZipOutputStream zipOutput)
	{
		FileInputStream fis = null;
		File DeleteFile = null;
		byte[] buf = new byte[4096];
		File[] files = fFile.listFiles();
		try
		{
			int len;
			for (int i=0; i<files.length; i++)
			{
				// Any path containing "backup_file_list.txt" is left out of the archive.
				if (files[i].getPath().indexOf("backup_file_list.txt") > -1)
				{
					continue;
				}
				if ("Background_Backup.ini".equals(files[i].getName()) && files[i].exists())
				{
					DeleteFile = files[i];
					System.out.println("發現Background_Backup.ini檔存在！");
				}
				if (!files[i].isDirectory())
				{
					try
					{
						// The entry name is the path after the first ':' plus one separator, e.g.
						// "C:\data\a.txt" is stored as "data\a.txt"; paths without ':' are stored
						// as given.
						fis = new FileInputStream(files[i].getPath());
						// drop the drive letter and separator from the entry name
						zipOutput.putNextEntry(new ZipEntry(files[i].getPath().indexOf(":") > -1 ? files[i].getPath().substring(files[i].getPath().indexOf(":") + 2): files[i].getPath()));
						while ((len = fis.read(buf)) > 0)
						{
							zipOutput.write(buf, 0, len);
						}
						zipOutput.closeEntry();
						fis.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else
				{
					// Subfolders are added recursively into the same stream.
					compressFolder(files[i], zipOutput);
				}
			}		
			// Background_Backup.ini is deleted only after the whole folder has been written, so it
			// is still included in this archive.
			if (DeleteFile != null && DeleteFile.exists())
			{
				DeleteFile.delete();
				System.out.println("Background_Backup.ini檔已刪除。");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (fis != null)
			{
				try 
				{
					fis.close();
				}
				catch (Exception ex)
				{
					
				}
			}
		}
	}
	/**
	 * This method is used to generate backup_file_list.txt.
	 */
	public void GenerateBackupFile()
	{
		String[] strFiles;
		BufferedWriter bw = null;
		try 
		{
			strFiles = new File(getPath()).list();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			ArrayList<String> alFiles = new ArrayList<String>();
			for (int i=0; i<strFiles.length; i++)
			{
				if (strFiles[i].startsWith(getPrefix()) && strFiles[i].endsWith("zip"))
				{
					alFiles.add(strFiles[i]);
				}
			}
			strFiles = alFiles.toArray(new String[0]); 
			// A plain string sort puts the oldest first only while all names share the prefix and
			// use a date format that sorts lexically, like yyyyMMddHHmm.
			Arrays.sort(strFiles);
			// The list is written to the working directory, not to the backup path.
			bw = new BufferedWriter(new FileWriter(new File(".").getAbsolutePath() + File.separator + "backup_file_list.txt"));
			for (int i=0; i<strFiles.length; i++)
			{
				File file = new File(getPath() + File.separator + strFiles[i]);				
				bw.write(strFiles[i] + "\t" + file.length() + "\t" + sdf.format(new Date(file.lastModified())) + "\t" + getPath() + System.getProperty("line.separator"));
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally		
		{
			if (bw != null) try {bw.close();} catch (Exception ex) {}
		}
	}
	/**
	 * This method is used to check the file count in the path, and will delete files if needed.
	 */
	public void CheckBackupFile()
	{
		try 
		{
			String[] strFiles;
			strFiles = new File(getPath()).list();
			// This count includes every entry in the folder, not only matching zip files.
			if (strFiles.length < _iKeepFileCount)
			{
				return;
			}
			ArrayList<String> alFiles = new ArrayList<String>();
			for (int i=0; i<strFiles.length; i++)
			{
				if (strFiles[i].startsWith(getPrefix()) && strFiles[i].endsWith("zip"))
				{
					alFiles.add(strFiles[i]);
				}
			}
			strFiles = alFiles.toArray(new String[0]);
			Arrays.sort(strFiles);
			// Keeps the newest _iKeepFileCount archives; with 5 archives and a count of 3, the two
			// oldest are deleted. With fewer archives the bound is negative and nothing is
			// deleted.
			for (int i=0; i<strFiles.length - _iKeepFileCount; i++)
			{
				new File(getPath() + File.separator + strFiles[i]).delete();
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Appends the new backup file to backup_file_list.txt and removes the oldest
	 * backup file once more than three are listed.
	 * @param strFilename, the name of the new backup file.
	 */
	private void UpdateBackupFileList(String strFilename)
	{
		BufferedWriter bw = null;
		BufferedReader br = null;
		String strLine;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");		
		try 
		{
			ArrayList<String> alBackupFile = new ArrayList<String>();
			// a missing list is read as empty.
			if (new File(new File(".").getAbsolutePath() + File.separator + "backup_file_list.txt").exists())
			{
				br = new BufferedReader(new FileReader(new File(".").getAbsolutePath() + File.separator + "backup_file_list.txt"));			
				while ((strLine = br.readLine()) != null)
				{
					alBackupFile.add(strLine);	
				}
			}
			File file = new File(getPath() + File.separator + strFilename);
			// Each line is name, size, time and folder, separated by tabs; the split below relies
			// on this order.
			alBackupFile.add(strFilename + "\t" + file.length() + "\t" + sdf.format(new Date(file.lastModified())) + "\t" + getPath());
			// One line is added per call, so removing one line keeps the list at three entries.
			if (alBackupFile.size() > 3)
			{
				// first backup file.
				strLine = alBackupFile.get(0);
				alBackupFile.remove(0);
				String[] strValues = strLine.split("\t");
				// The oldest archive is deleted from the folder recorded on its own line, which
				// may differ from the current path.
				try {new File(strValues[3] + File.separator + strValues[0]).delete();} catch (Exception ex) {} 
			}
			bw = new BufferedWriter(new FileWriter(new File(".").getAbsolutePath() + File.separator + "backup_file_list.txt"));
			for (int i=0; i<alBackupFile.size(); i++)
			{
				bw.write(alBackupFile.get(i) + System.getProperty("line.separator"));
			}		
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			if (bw != null) try {bw.close();} catch (Exception ex) {}
			if (br != null) try {br.close();} catch (Exception ex) {}
		}
	}
	public static void main(String[] args) {
		try 
		{
			if (args.length == 0)
			{
				System.out.println("java com.zenbetia.zip.ZipUtil -[c/e] -path");
				return;
			}
			String strLine;
			ZipUtil zipUtil = new ZipUtil();
			BufferedReader br = null;
			// Any first argument other than "-c" is handled as extraction and needs the extract
			// path and the zip file name.
			if (args[0].equals("-c"))
			{			
				// cfg/backup.ini under the working directory holds one source folder per line.
				br = new BufferedReader(new FileReader(new File(".").getAbsolutePath() + File.separator + "cfg" + File.separator + "backup.ini"));
				zipUtil.setPath(args[1]);
				if (args.length > 2)
				{
					zipUtil.setPrefix(args[2]);
				}
				while ((strLine = br.readLine()) != null)
				{
					zipUtil.addSourceFolder(strLine);
				}
				br.close();
				String strFilename = zipUtil.compressFiles();
				// An empty name means compression failed, so the list is left unchanged.
				if (strFilename.length() > 0)
				{
					zipUtil.UpdateBackupFileList(strFilename);
				}
			}
			else
			{
				System.out.println(args[1]);
				System.out.println(args[2]);
				zipUtil.setExtractPath(args[1]);
				zipUtil.extractFiles(args[2]);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
