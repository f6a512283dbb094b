/*
 * Reads, writes, checks and deletes app files in three places: the private files directory, the
 * cache directory and an external directory picked by getExternalDir. That external directory is
 * also the base for the download, sound and image paths. Writes to private and external storage
 * first call checkSpace, which throws OutOfStorageException when the bytes to be added would reach
 * the usable space of the parent directory. Readers decode whole files as UTF-8 and return null
 * when the file is missing. The class also zips sets of files, renames .log files to .json, and
 * copies the users and groups files from private storage to the external directory.
 */
package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AbstractActivity;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.OutOfStorageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FS_Utility {
	
	/**
	 * Encodes content with the platform default charset and writes it in private mode, replacing
	 * any old file. checkSpace gets the target file, so only the growth over the old length
	 * counts: 1000 new bytes over a 300-byte file need 700 free.
	 */
	public static void filePutContent(String content, String fileName, Context context) throws IOException, OutOfStorageException {
	    FileOutputStream fos = null;
	    byte[] data = content.getBytes();
	    checkSpace(context.getFileStreamPath(fileName), data.length);
	    try {
	        fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	        fos.write(data);
	    } finally {
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException e) {
	            }
	        }
	    }
	}
	
	/**
	 * Writes to the cache directory with no space check and overwrites any file of that name.
	 */
	public static void filePutCache(String content, String fileName, Context context) throws IOException {
	    FileOutputStream fos = null;
	    File dir = context.getCacheDir();
	    try {
	        fos = new FileOutputStream(new File(dir, fileName));
	        fos.write(content.getBytes());
	    } finally {
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException e) {
	            }
	        }
	    }
	}
	
	/**
	 * Returns false only when the external directory neither exists nor can be created. Storage
	 * and I/O failures come out as exceptions instead.
	 */
	public static boolean filePutContentExternal(String content, String fileName, boolean append, Context context) throws IOException, OutOfStorageException {
		DebugUtility.log(fileName, content);
		
	    FileOutputStream fos = null;
	    BufferedWriter out = null;
	    boolean writeSuccess = true;
	    
	    File dir = getExternalDir(context);
	    if (dir.exists() || dir.mkdirs()) {
	    	String path = dir.getAbsolutePath() + "/" + fileName;
	    	
		    // Overwrite mode counts only the growth over the existing file. Append mode passes
		    // ignoreOldData, so the whole estimate counts.
		    if (!append) {
			    byte[] data = content.getBytes();
			    checkSpace(path, data.length);
			    try {
			        fos = new FileOutputStream(new File(path));
			        fos.write(data);
			        fos.close();
			    } finally {
			        if (fos != null) {
			            try {
			                fos.close();
			            } catch (IOException e) {
			            }
			        }
			    }
		    } else {
			    try {
			    	// A char may encode to more than one byte, so the byte size is estimated as
			    	// the char count times 1.25, truncated: 400 chars are checked as 500 bytes.
			    	checkSpace(path, (int)(content.length() * 1.25f), true);
			    	
			    	out = new BufferedWriter(new FileWriter(path, true));
			        out.write(content);
			        out.close();
			    } finally {
			        if (out != null) {
			            try {
			                out.close();
			            } catch (IOException e) {
			            }
			        }
			    }
		    }
	    } else {
	    	writeSuccess = false;
	    }
	    
	    return writeSuccess;
	}
	
	/**
	 * logException only decides whether a missing file is also sent to the debug log.
	 */
	public static String fileGetContent(String fileName, Context context, boolean logException) throws IOException {
		File filesDir = context.getFilesDir();
		return getFile(filesDir, fileName, logException);
	}
	
	public static String fileGetCache(String fileName, Context context) throws IOException {
		File appCacheDir = context.getCacheDir();
		return getFile(appCacheDir, fileName, false);
	}
	
	/**
	 * Sizes one buffer to the file length and decodes it as UTF-8. A missing file yields null
	 * instead of an exception, while other read errors propagate to the caller.
	 */
	public static String getFile(File dir, String fileName, boolean log) throws IOException {
	    String content = null;
		File file = new File(dir, fileName);
	    FileInputStream fin = null;
	    try {
	        fin = new FileInputStream(file);
	        byte[] buffer = new byte[(int) file.length()];
	        fin.read(buffer);
	        
	        content = new String(buffer, "UTF-8");
	        DebugUtility.log("content of " + fileName + ": " + content);
	    } catch (FileNotFoundException ex) {
	        ex.printStackTrace();
	        if (log) {
	        	DebugUtility.logException(ex);
	        }
	    } catch (UnsupportedEncodingException e) {
	    	
		} finally {
	        if (fin != null) {
	            try {
	                fin.close();
	            } catch (IOException ex) {

	            }
	        }
	    }
	    
	    return content;
	}
	
	/**
	 * The stream passed in is closed in the finally block, so callers must not use it after this
	 * call. The array is sized to what the stream reports as available.
	 */
	public static byte[] getFile(FileInputStream fin, boolean log) throws IOException {
	    byte[] content = null;
	    try {
	        content = new byte[fin.available()];
	        fin.read(content);
	    } catch (FileNotFoundException ex) {
	    	if (log) {
	    		ex.printStackTrace();
	    		DebugUtility.logException(ex);
	    	}
	    } finally {
	        try {
	            fin.close();
	        } catch (IOException ex) {
	        }
	    }
	    
	    return content;
	}
	
	/**
	 * Follows getFile but reads from the external directory and does not log the content.
	 */
	public static String fileGetContentExternal(String fileName, Context context) throws IOException {
	    String content = null;
	    
	    File dir = getExternalDir(context);
		File file = new File(dir.getAbsolutePath() + "/" + fileName);
	    FileInputStream fin = null;
	    try {
	        fin = new FileInputStream(file);
	        byte[] buffer = new byte[(int) file.length()];
	        fin.read(buffer);
	        
	        content = new String(buffer, "UTF-8");
	    } catch (FileNotFoundException ex) {
	        ex.printStackTrace();
	    } finally {
	        try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException ex) {

			}
	    }
	    
	    return content;
	}
	
	public static boolean fileExists(String fileName, Context context) {
		return new File(context.getFilesDir(), fileName).exists();
	}
	
	public static boolean fileExistsExternal(String fileName, Context context) {
	    File dir = getExternalDir(context);
	    
		return new File(dir, fileName).exists();
	}
	
	public static boolean fileExistsInCache(String fileName, Context context) {
	    File dir = context.getCacheDir();
	    
		return new File(dir, fileName).exists();
	}
	
	public static boolean deleteFile(String fileName, Context context) {
		return deleteFile(context.getFilesDir(), fileName);
	}
	
	public static boolean deleteFileFromCache(String fileName, Context context) {
		return deleteFile(context.getCacheDir(), fileName);
	}
	
	public static boolean deleteFileExternal(String fileName, Context context) {
	    File dir = getExternalDir(context);
	    
		return deleteFile(dir, fileName);
	}
	
	/**
	 * An absent file counts as deleted and returns true, so false only comes from a delete that
	 * failed.
	 */
	private static boolean deleteFile(File dir, String fileName) {
		DebugUtility.log("file to delete: " + dir.getAbsolutePath() + "/" + fileName);
		
	    File file = new File(dir, fileName);
	    if (file.exists()) {
	    	return file.delete();
	    } else {
	    	return true;
	    }
	}
	
	public static boolean deleteGlobalFile(File file) {
	    boolean deleted = file.delete();
	    
	    if (deleted) {
	    	DebugUtility.log(file.getAbsolutePath() + " deleted");
	    } else {
	    	DebugUtility.logError("couldn't delete " + file.getAbsolutePath());
	    }
	    return deleted;
	}
	
	/**
	 * Returns the app directory on removable storage, or null when none is found. On Lollipop and
	 * above, each non-null entry is tested with the per-path removable check. Below that, the
	 * primary directory is used when primary storage is removable. Otherwise the first entry that
	 * differs from the primary one is taken, provided storage is emulated.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static File getSDCardDir(Context context) {
	    int i = 0;
		File dir = null;
	    File[] dirs = context.getExternalFilesDirs(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            while (i < dirs.length) {
                dir = dirs[i++];
                //if not null, check that it's removable storage
                if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                    break;
                }
                
                // Reset so that running off the end of the array leaves null rather than the last
                // non-removable entry.
                dir = null;
            }
        } else {
        	File baseDir = context.getExternalFilesDir(null);
        	if (Environment.isExternalStorageRemovable())
        		dir = baseDir;
        	else if (baseDir != null) {
	            while (i < dirs.length) {
	                dir = dirs[i++];
	                if (dir != null && dir.getAbsolutePath().compareTo(baseDir.getAbsolutePath()) != 0 && Environment.isExternalStorageEmulated()) {
	                    break;
	                }
	                
	                dir = null;
	            }
        	}
        }
	    
	    return dir;
	}
	
	/**
	 * Strips the external-directory prefix and the separator after it: /ext/app/img/a.jpg under
	 * /ext/app becomes img/a.jpg. Paths outside that directory come back unchanged. allowOldPath
	 * is false, so the Pictures folder is never the base here.
	 */
	public static String getRelativePath(File file, Context context) {
		String extDirStr = getExternalDir(context, false).getAbsolutePath();
		String absPath = file.getAbsolutePath();
		return absPath.startsWith(extDirStr) ? absPath.substring(extDirStr.length() + 1) : absPath;
	}
	
	public static File getExternalDir(Context context) {
		// The older public Pictures folder is allowed only below Android 10 (Q).
		return getExternalDir(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static File getExternalDir(Context context, boolean allowOldPath) {
		File dir = null;
		if (allowOldPath) {
			File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir = new File(baseDir, IO_Util.generateFoldername());
			if (dir.exists())
				return dir;
		}
		int i = 0;
		File[] dirs = context.getExternalFilesDirs(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			while (i < dirs.length) {
				dir = dirs[i++];
				if (Environment.isExternalStorageEmulated(dir)) {
					return dir;
				}
			}
		} else {
			File baseDir = context.getExternalFilesDir(null);
			if (Environment.isExternalStorageEmulated())
				return baseDir;
			else if (baseDir != null) {
				while (i < dirs.length) {
					dir = dirs[i++];
					if (dir.getAbsolutePath().compareTo(baseDir.getAbsolutePath()) != 0 && Environment.isExternalStorageRemovable()) {
						return dir;
					}
				}
			}
		}
		//no suitable external directory found, so we use one in the files directory
		dir = context.getFilesDir();
		dir = new File(dir, "ext");
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}
	
	/**
	 * True only on Android 9 or lower when the Pictures folder already exists.
	 */
	public static boolean oldExternalDirExists() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && getPublicExternalDir().exists();
	}
	
	@Deprecated
	public static File getPublicExternalDir() {
		File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(baseDir, IO_Util.generateFoldername());
	}
	
	/**
	 * Creates the 'public' subfolder on demand. If creation fails, a toast is shown and null is
	 * returned, which getAPK passes on.
	 */
	public static File getDownloadDir(Context act) {
		File directory = new File(getExternalDir(act), "public");
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				Toast.makeText(act, R.string.error_creating_download_dir, Toast.LENGTH_LONG).show();
				directory = null;
			}
		}
		
		return directory;
	}
	
	public static File getAPK(Context act) {
		File dir = getDownloadDir(act);
		return dir == null ? null : new File(dir, "Update.apk");
	}
	
	/**
	 * An absolute path that exists is used as given; otherwise it is cut down to a path relative
	 * to the external directory when it lies under it. That path is tried in the external
	 * directory, then on removable storage if present. When neither has the image, the last
	 * candidate is still returned, so callers must check exists().
	 */
	public static File getImage(Context context, String imagePath) {
		File image = null;
		if (imagePath.startsWith("/")) {
			File fileTest = new File(imagePath);
			if (fileTest.exists()) {
				image = fileTest;
			} else {
				imagePath = getRelativePath(fileTest, context);
			}
		}
		
		if (image == null) {
			File dir = getExternalDir(context);
			image = new File(dir.getAbsolutePath() + "/" + imagePath);
			if (!image.exists()) {
				dir = getSDCardDir(context);
				if (dir != null)
					image = new File(dir.getAbsolutePath() + "/" + imagePath);
			}
		}
		
		return image;
	}
	
	/**
	 * Builds sounds, or sounds/<userID>, under the external directory, and returns null when the
	 * folder cannot be created.
	 */
	public static File getSoundDir(Context context, Integer userID) {
		File baseDir = new File(FS_Utility.getExternalDir(context), "sounds");
		if (userID != null) {
			baseDir = new File(baseDir, userID + "");
		}
		if (!baseDir.exists()) {
			if (!baseDir.mkdirs()) {
				DebugUtility.logError("mkdirs failed");
				baseDir = null;
			}
		}
		return baseDir;
	}
	
	public static File getSoundFile(int testID, String extension, Context context) {
		File baseDir = getSoundDir(context, null);
		return new File(baseDir, testID + "_music." + extension);
	}
	
	public static File getSoundFile(int userID, long langID, String fileName, String extension, Context context) {
		File baseDir = getSoundDir(context, userID);
		fileName = fileName.replaceAll("[^\\w äöüÄÖÜß-]", "@");
		fileName = fileName.replace(' ', '+');
		return new File(baseDir, langID + "§" + fileName + "." + extension);
	}
		
	public static void checkSpace(String path, int dataLength) throws OutOfStorageException {
		checkSpace(new File(path), dataLength, false);
	}
	
	public static void checkSpace(String path, int dataLength, boolean ignoreOldData) throws OutOfStorageException {
		checkSpace(new File(path), dataLength, ignoreOldData);
	}
	
	public static void checkSpace(File file, int dataLength) throws OutOfStorageException {
		checkSpace(file, dataLength, false);
	}
	
	/**
	 * Throws when the bytes to add are at least the usable space of the parent directory. Without
	 * ignoreOldData the existing length is subtracted, so a shrinking file gives a negative value
	 * and never throws. Example: 5000 new bytes over a 2000-byte file need 3000 free.
	 */
	public static void checkSpace(File file, int dataLength, boolean ignoreOldData) throws OutOfStorageException {
		long additionalData = dataLength - (ignoreOldData ? 0 : file.length());
		if (additionalData >= file.getParentFile().getUsableSpace())
			throw new OutOfStorageException(file.getAbsolutePath());
	}

	/**
	 * zips a set of files
	 * 
	 * @param _files
	 *            File[] -files to zip
	 * @param zipFile
	 *            File -the target zip file
	 * @return boolean -true if packing successful
	 */
	public static boolean zip(File[] _files, File zipFile) {
		boolean success;
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {

			FileOutputStream dest = new FileOutputStream(zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = null;
			int size = 0;
			// Files are added smallest first. Empty files are left out of the archive. Each
			// remaining file is read through a buffer as large as the file and stored under the
			// part of its path after the last '/'.
			Arrays.sort(_files, new Comparator<File>() {
	            @Override
				public int compare(File lhs, File rhs) {
	                return (int) (lhs.length() - rhs.length());
	            }
	        });
			for (int i = 0; i < _files.length; i++) {
				size = (int) _files[i].length();
				
				if (size > 0) {
					data = new byte[size];
	
					FileInputStream fi = new FileInputStream(_files[i]);
					origin = new BufferedInputStream(fi, size);
	
					ZipEntry entry = new ZipEntry(_files[i].getAbsolutePath().substring(
							_files[i].getAbsolutePath().lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
	
					while ((count = origin.read(data, 0, size)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				}
			}
			out.close();
			
			success = true;
		} catch (Exception e) {
			// Any failure, including a missing input file, is logged and reported as false rather
			// than thrown.
			e.printStackTrace();
			DebugUtility.logException(e);
			success = false;
		} finally {
			try {
				if (origin != null)
					origin.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
		return success;
	}
	
	/**
	 * The log file name is built by IO_Util.generateLogFilename from the current user's ID and
	 * read from the external directory.
	 */
	public static String getCurrentUserFileContent(AbstractActivity act) throws IOException {
		return FS_Utility.fileGetContentExternal(IO_Util
				.generateLogFilename(DataSingleton.get().currentUser.getID()), act
				.getApplicationContext());
	}
	
	/**
	 * In the external directory, empty .log files are deleted and the others renamed to .json;
	 * both count as handled. Returns how many were not handled: 5 logs with 4 handled give 1.
	 */
	public static short renameLogs(Context ctx) {
	    File dir = getExternalDir(ctx, false);
	    
	    FileFilter logFilter = new FileFilter() {
	        @Override
			public boolean accept(File file) {
	            return file.isFile() && file.getName().endsWith(".log");
	        }
	    };

	    File[] logfiles = dir.listFiles(logFilter);
	    short successCtr = 0;
	    for (File file : logfiles) {
	    	if (file.length() == 0) {
	    		file.delete();
	    		successCtr++;
	    	} else {
		    	if (file.renameTo(new File(file.getParentFile(), file.getName().replace(".log", ".json")))) {
		    		successCtr++;
		    	}
	    	}
	    }
	    
	    return (short) (logfiles.length - successCtr);
	}
	
	/**
	 * Returns null when the private file is missing or unreadable, otherwise the result of writing
	 * it to the external directory. Names without a dot get .json added, so users becomes
	 * users.json.
	 */
	private static Boolean exportFile(String fileName, Context ctx) throws IOException, OutOfStorageException {
		Boolean writeSuccess = null;
		
		if (fileExists(fileName, ctx)) {
			String content = fileGetContent(fileName, ctx, true);
			if (content != null) {
				if (!fileName.contains(".")) {
					fileName += ".json";
				}
				
				writeSuccess = filePutContentExternal(content, fileName, false, ctx);
			}
		}
		
		return writeSuccess;
	}
	
	/**
	 * null means users could not be exported, and then groups is not tried. A missing groups file
	 * leaves the users result as it is; otherwise the two results are ANDed.
	 */
	public static Boolean exportUserData(Context ctx) throws IOException, OutOfStorageException {
		Boolean writeSuccess = exportFile("users", ctx);
		if (writeSuccess != null) {
			Boolean success2 = exportFile("groups", ctx);
			if (success2 != null) {
				writeSuccess = writeSuccess && success2;
			}
		}
		
		return writeSuccess;
	}
}
