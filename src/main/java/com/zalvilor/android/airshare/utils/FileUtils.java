/*
 * Static helpers for an Android app that save bitmaps and drawables into the app cache directory,
 * delete files and folders, decode images, extract zip streams, measure storage, find writable
 * mount points, format sizes and read vCard files. Most methods reach the application context
 * through SmartShare.getInstance(). The one piece of shared state is the cached list of external
 * storage paths, which is filled on the first call to listExternalStoragePaths and reused after
 * that. Most methods print I/O errors and return a default value. readVCards is the exception and
 * throws IOException to its caller.
 */
package com.zalvilor.android.airshare.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.bean.FileRecord;
import com.zalvilor.android.airshare.bean.LabeledValue;
import com.zalvilor.android.airshare.bean.TransferProgress;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.utils.ContactWriter.ContactInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
    /**
     * Stays null until listExternalStoragePaths first runs. It is set back to null when reading
     * the mount table fails, so the next call tries again.
     */
    private static List<String> externalStoragePaths = null;
	
	
	/**
	 * Writes to the cache directory at quality 90. It returns the absolute path even when the
	 * write failed.
	 */
	public static String saveBitmapAsJpeg(Bitmap image,String fileName){
		return saveBitmap(image, fileName, Bitmap.CompressFormat.JPEG);
	}
	public static String saveBitmapAsPng(Bitmap image,String fileName){
		return saveBitmap(image, fileName, Bitmap.CompressFormat.PNG);
	}
	
	/**
	 * Looks only in the app cache directory and returns null when the file is absent.
	 */
	public static String findCacheFile(String fileName){
		String path = SmartShare.getInstance().getCacheDir().getAbsolutePath();
		File file = new File(path, fileName);
		if (file.exists()){
			return file.getAbsolutePath();
		}
		return null;
	}
	/**
	 * The Universal Image Loader disk cache entry for this file URI is removed before anything
	 * else, even for a null drawable, so a later load of the same name does not get the old cached
	 * copy.
	 */
	public static String saveDrawable(Drawable drawable, String fileName){
		String uri = "file:///"+SmartShare.getInstance().getCacheDir().getAbsolutePath() + "/" + fileName;
		com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(uri, com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache());
		
				if (drawable == null) {
		    			  return "";
				      }
		
					  Bitmap bitmap = null;
				      // A BitmapDrawable hands back its own bitmap. Any other drawable is rendered
				      // into a new one.
				      if (drawable instanceof BitmapDrawable) {
				            bitmap = ((BitmapDrawable) drawable).getBitmap();
				      } else{
				    	  bitmap = drawableToBitmap(drawable);
				      } 
				      return bitmap == null ? "" : saveBitmap(bitmap, fileName, Bitmap.CompressFormat.PNG);	}
			 
			
		/**
		 * Renders any drawable at its intrinsic size by drawing it onto a Canvas backed by a fresh
		 * bitmap.
		 */
		private static Bitmap drawableToBitmap(Drawable drawable) {  
	       // A drawable without an intrinsic size, such as a plain colour, reports -1, which
	       // createBitmap rejects: it is drawn on one pixel instead.
	       int width = Math.max(drawable.getIntrinsicWidth(), 1);
	       int height = Math.max(drawable.getIntrinsicHeight(), 1);
	  			  // Opaque drawables use RGB_565 (2 bytes per pixel), others ARGB_8888 (4).
	  			  Bitmap   bitmap = Bitmap.createBitmap(width, height,drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
	  	                    : Bitmap.Config.RGB_565);
	  	     Canvas canvas = new Canvas(bitmap);
	  			  // The bounds must cover the whole bitmap. Otherwise the drawable draws at
	  			  // whatever bounds it had before, which may be empty.
	  			  drawable.setBounds(0, 0, width, height);
			  drawable.draw(canvas);
	 
			  return bitmap;   
			} 
	
	
	
	
	/**
	 * Overwrites cache/fileName. Quality 90 matters only for lossy formats such as JPEG, because
	 * PNG ignores it.
	 */
	public static String saveBitmap(Bitmap image,String fileName,Bitmap.CompressFormat fileType) {
    	String psth = "";
		String path = SmartShare.getInstance().getCacheDir().getAbsolutePath();
		File file = new File(path, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			image.compress(fileType, 90, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			IoUtils.closeQuietly(fos);
		}
		// file is never null at this point, so the absolute path is returned whether or not the
		// compress call succeeded.
		psth = file!=null?file.getAbsolutePath():"";
		return psth;
	}
	
	public static boolean deleteDirectory(File dir){
		return deleteDirectory(dir, true);
	}
	
	/**
	 * Deletes children recursively, always removing subfolders themselves, and ignores failures on
	 * any child. The result reflects only dir.delete(). It is true for a null, missing or
	 * non-directory argument, and true whenever isDeleteSelf is false.
	 */
	public static boolean deleteDirectory(File dir,boolean isDeleteSelf){
		boolean isOK = true;
		// listFiles() returns null on an I/O error, and in that case nothing is deleted.
		if (dir!=null && dir.exists() &&  dir.isDirectory() && dir.listFiles()!=null){
		  for (File file : dir.listFiles()) {
	            if (file.isFile()) {
	                file.delete();
	            } else if (file.isDirectory()) {
	            	deleteDirectory(file);
	            }
		  }
		  if(isDeleteSelf){
			   isOK = dir.delete();
		  }
		}
		return isOK;
	}
	
	
	
	/**
	 * new File(null) throws NullPointerException, which the catch turns into false.
	 */
	public static boolean fileExists(String path) {
		boolean exist = false;
		try {
			exist = (new File(path)).exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}

	/**
	 * Same JPEG/90 encoding as saveBitmapAsJpeg, but to a file the caller chooses. Nothing is
	 * returned and errors are only printed.
	 */
	public static void saveBitmapToFile(Bitmap image,File file){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if (fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty path, a missing file or any decoding exception. Decoding is left
	 * to ImageConverter, and the stream is closed here.
	 */
	public static Bitmap decodeBitmap(String path) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				if (file.exists()) {
					FileInputStream inputStream = null;
					try {
						inputStream = new FileInputStream(file);
						 bitmap = ImageConverter.getInstance().decodeBitmap(inputStream);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						if (inputStream!=null){
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
		}
		return bitmap;
	}
	/**
	 * Extracts every entry under dest and creates dest if needed. Entries whose resolved path
	 * falls outside dest are skipped.
	 */
	static public void unzip(InputStream stream, String dest) {
		  ZipInputStream zipStream = null;
		   File destination = new File(dest);
		   if (!destination.isDirectory()) {
		    destination.mkdirs();
		   }
		   zipStream = new ZipInputStream(stream);
		   
		   ZipEntry entry = null;
		   FileOutputStream outStream = null;
		   try {
			   // The trailing separator keeps a sibling such as "/sd/out2" from passing a prefix
			   // check against "/sd/out".
			   String destRoot = destination.getCanonicalPath() + File.separator;
			   while ((entry = zipStream.getNextEntry()) != null) {
				    // The canonical path resolves "..". For example, entry "../x" under "/sd/out"
				    // becomes "/sd/x", which fails the startsWith check.
				    File entryFile = new File(dest, entry.getName());
				    // 跳过指向目标目录之外的条目
				    if (!entryFile.getCanonicalPath().startsWith(destRoot)) {
				     continue;
				    }
				    if (entry.isDirectory()) {
				     if (!entryFile.isDirectory()) {
				      entryFile.mkdirs();
				     }
				     continue;
				    }
					
				    // A file entry's folder is made here when the archive lists no entry for it. An
				    // IOException on any entry ends the whole extraction; entries already written
				    // stay on disk.
				    entryFile.getParentFile().mkdirs();
				    // false means an existing file is truncated, not appended to.
				    outStream = new FileOutputStream(entryFile, false);
				    try {
				     byte[] buffer = new byte[4096];
				     int len;
				     // read() returns -1 at the end of the current entry, not the end of the
				     // archive, so the loop copies exactly one entry.
				     while ((len = zipStream.read(buffer)) > 0) {
				      outStream.write(buffer, 0, len);
				     }
				     
				     
				    } finally {
				    	outStream.close();
				    }
			       }
		   } catch (IOException e) {
			
			   e.printStackTrace();
		   }finally{
			   if (outStream!=null){
				  try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			   }
			   if (zipStream!=null){
				   try {
					// Closing the ZipInputStream also closes the stream the caller passed in.
					zipStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			   }
		   }
		 } 
	
	 /**
	  * Does nothing for an empty path or a missing file. The result of delete() is ignored.
	  */
	 public static void deleteFile(String path){
	    	if (!TextUtils.isEmpty(path)){
	    		File file = new File(path);
	    		if (file.exists()){
	    			file.delete();
	    		}
	    	}
	    }
	 
	 
	 /**
	  * True only for MEDIA_MOUNTED, so read-only media counts as not mounted.
	  */
	 public static boolean isExternalStorageMounted(){
       return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
   }
	 
	 
	/**
	 * Primary storage gives totalBytes = total bytes and usedBytes = total minus free. Example:
	 * 1000 blocks of 4096 bytes with 250 free gives 4,096,000 and 3,072,000.
	 */
	public static TransferProgress getStorageInfo(){
			TransferProgress info = new TransferProgress();
			// These stay -1 when no card path is found, so callers can tell that case apart from a
			// card of size zero.
			long cardTotalBytes = -1;
			long cardUsedBytes = -1;
			File file = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(file.getPath());
			long blockCount = sf.getBlockCount();
			// Before KitKat the int getters are used. From KitKat on the long getters are used,
			// which do not overflow on large volumes.
			long totalBlocks = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? sf.getBlockCount() : sf.getBlockCountLong();
			long blockSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? sf.getBlockSize() : sf.getBlockSizeLong();
			long freeBlocks = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? sf.getFreeBlocks() : sf.getFreeBlocksLong();
			long totalBytes = totalBlocks * blockSize;
			long usedBytes = totalBytes - blockSize * freeBlocks; //已用存储空间
			info.setTotalBytes(totalBytes);
			info.setUsedBytes(usedBytes);
			List<LabeledValue> volumes = StorageVolumes.getMountedVolumes(SmartShare.getInstance());
			if (volumes!=null && volumes.size() > 0){
				// The first volume whose isActive() is false supplies the card path through
				// getTitle().
				for (LabeledValue lv : volumes) {
					if (!lv.isActive()){
						info.setCardPath(lv.getTitle());
						break;
					}
				}
				
			 if (info!=null && !TextUtils.isEmpty(info.getCardPath())){
				 // The card is measured with the same formula as primary storage.
				 sf = new StatFs(info.getCardPath());
				 blockSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT   ?  sf.getBlockSize() : sf.getBlockSizeLong();
				 blockCount = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? sf.getBlockCount() : sf.getBlockCountLong();
				 freeBlocks = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT  ? sf.getFreeBlocks() :sf.getFreeBlocksLong();
				 cardTotalBytes = blockSize * blockCount; //全部空间
				 cardUsedBytes = cardTotalBytes - blockSize * freeBlocks; //已用存储空间
	        }
	 }
		
	  info.setCardTotalBytes(cardTotalBytes);
	  info.setCardUsedBytes(cardUsedBytes);
	  return info;
	}
	
	
	/**
	 * Returns index 1 of the cached list, or null if the list is null or has fewer than two
	 * entries. Index 0 is the primary storage only when the primary passed its own checks.
	 */
	public static String getSecondaryStoragePath()
    {
        List<String> paths = listExternalStoragePaths();
        return paths != null && paths.size() > 1 ? paths.get(1) : null;
    }
	
	
	public static List<String> listExternalStoragePaths(){
		
		// Returns the cached list object itself, so a caller that changes it changes the cache.
		if(null != externalStoragePaths)return externalStoragePaths;
		
		externalStoragePaths = new ArrayList<String>();
        // 第一种方式
		String state = Environment.getExternalStorageState();
		File file = Environment.getExternalStorageDirectory();
		if ((state.equals(Environment.MEDIA_MOUNTED)) && file.exists() && file.isDirectory() && file.canWrite()) {
			externalStoragePaths.add(file.getAbsolutePath());
		}
		 
		// 第二种方式
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String str;
		try {
			// Runs the shell "mount" command and reads one mount table line at a time.
			proc = runtime.exec("mount");
			
			is = proc.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			while ((str = br.readLine()) != null) {
				// Keeps lines that mention fat, fuse or storage, unless they also contain any of
				// the excluded words.
				if (((str.contains("fat") || str.contains("fuse"))||str.contains("storage")) && !(str.contains("secure")
	 						||str.contains("asec")||str.contains("firmware")
	 						||str.contains("shell")||str.contains("obb")||str.contains("legacy")||str.contains("data"))){
						
						
				    // The second space-separated field is taken as the mount point. For example,
				    // "/dev/fuse /storage/sdcard1 fuse rw" gives "/storage/sdcard1".
				    String strs[] = str.split(" ");
					if (1 < strs.length) {
						String path = strs[1];
													
						if(path.contains("/")&&!(path.contains("data")||path.contains("Data"))){
							
							File newFile = new File(path);
				
							// Only existing, writable directories other than the primary storage
							// are added. Repeated mount points in the table are added again.
							if ((newFile.exists() && newFile.isDirectory() && newFile.canWrite())
									 && !path.equals(file.getAbsolutePath())) {
								externalStoragePaths.add(path);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The method then returns null instead of the entries collected so far.
			externalStoragePaths = null;
		}finally{
			if (is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (isr!=null){
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (br!=null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return externalStoragePaths;
	}

	/**
	 * Uses Android's Formatter, so the unit text and decimal separator follow the device locale.
	 */
	public static String formatFileSize(long size){
		return Formatter.formatFileSize(SmartShare.getInstance().getApplicationContext(), size);
	}
	
	/**
	 * Scans back from the end for the last digit and cuts the string after it. For example, "1.5
	 * MB" gives "1.5". The scan stops before index 0, so a string such as "5 B", whose only digit
	 * comes first, is returned whole.
	 */
	public static String formatFileSizeNumber(long size){
		String str = formatFileSize(size);
		int idx = -1;
		for (int i = str.length()-1; i > 0; i--){
			char c = str.charAt(i);
			if (Character.isDigit(c)){
				idx = i+1;
				break;
			}
		}
		if (idx!=-1){
			str = str.substring(0, idx);
		}
		return str;
	}
	
	
	/**
	 * Returns null when the path does not exist. The title is the text after the last '/'.
	 */
	public static FileRecord getFileInfo(String path){
		File file = new File(path);
		FileRecord fileRecord = null;
		if (file.exists()){
			fileRecord = new FileRecord();
			fileRecord.canRead =  file.canRead();
			fileRecord.isReadOnly = !file.canWrite();
			fileRecord.isHidden = file.isHidden();
			fileRecord.title = getFileName(path);
			fileRecord.lastModified = file.lastModified();
			fileRecord.isFolder = file.isDirectory();
			fileRecord.path = path;
				fileRecord.size = file.length();
		}
		return fileRecord;
	}
	
	
	public static String getFileName(String path){
		// A path with no '/' gives "", so a bare file name is not returned as its own name.
		int index = path.lastIndexOf('/');
		String fileName = "";
		if (index!=-1){
			fileName = path.substring(index+1);
		}
		return fileName;
	}
	
	public static String getExternalStoragePath(){
		return Environment.getExternalStorageDirectory().toString();
	}
	
	
	/**
	 * mkdir creates only the last level, so the parent of the share directory must already exist.
	 * The File is returned whether or not creation worked.
	 */
	public static File getAppDirectory(){
		File file = new File(StoragePaths.getShareDir());
		if (!file.exists()){
			file.mkdir();
		}
		return file;
	}
	
    private static final String VCARD_BEGIN = "BEGIN:VCARD";
    private static final String VCARD_END = "END:VCARD";
    private static final String CHARSET_TAG = "CHARSET";
    /**
     * parseVCard reads these by index, so the order matters: version, name, formatted name,
     * telephone, photo.
     */
    private static String[] vcardFields = {
    	"VERSION",
    	"N",
    	"FN",
    	"TEL",
    	"PHOTO"
    };
	
	/**
	 * Lines between BEGIN:VCARD and END:VCARD are joined with "\n" into one block per card, and
	 * each block is then parsed. Empty lines are skipped. The markers must match exactly, so a
	 * marker with trailing spaces or in lowercase is treated as content.
	 */
	public static List<ContactInfo> readVCards(String path) throws IOException{
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		List<String> vcardsContent = new ArrayList<String>();
		File file = new File(path);
		BufferedReader in = new BufferedReader(new FileReader(file));
		String str;
		StringBuilder builder = new StringBuilder();
		while ((str = in.readLine()) != null) {
			if (!"".equals(str)) {
				if (VCARD_BEGIN.equals(str)){
					builder.delete(0, builder.length());
				}else if (VCARD_END.equals(str)){
					vcardsContent.add(builder.toString());
				}else{
					builder.append(str+"\n");
				}
			}
		}
		
		
		for (String content : vcardsContent){
			ContactInfo contact = parseVCard(content);
			contacts.add(contact);
		}
		
		return contacts;
	}
	
	public static ContactInfo parseVCard(String vcardContent){
		String[] contents = vcardContent.split("\n");
		
		ContactInfo contact = new ContactInfo();
		for (String content : contents){
			// "VERSION:3.0" gives "3.0".
			if (content.startsWith(vcardFields[0])){
				int index = content.indexOf(":");
				String version = content.substring(index+1);
				contact.setVersion(version);
			}else if (content.startsWith(vcardFields[1] + ":") || content.startsWith(vcardFields[1] + ";")){
				// The name property itself, not NOTE or NICKNAME, which also start with N.
				if (content.contains(CHARSET_TAG)){
					int index = content.lastIndexOf(":");
					// The +2 skips ":;" and the -3 drops the trailing ";;;". For example,
					// "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:;=41=42;;;" gives "=41=42", which
					// decodes to "AB". A line shorter than these offsets makes substring throw.
					String name = content.substring(index+2,content.length()-3);
					contact.setName(decodeQuotedPrintable(name));
				}else{
					int index = content.indexOf(";");
					// Takes the text after the first ';' minus three characters. For example,
					// "N:Doe;John;;;" gives "John".
					String name = content.substring(index+1,content.length()-3);
					contact.setName(name);
				}
			}else if (content.startsWith(vcardFields[2])){
				if (content.contains(CHARSET_TAG)){
					int index = content.lastIndexOf(":");
					// The formatted name is the text after the last ':'. It is decoded only when a
					// CHARSET tag is present.
					String firstName = content.substring(index+1);
					contact.setFirstName(decodeQuotedPrintable(firstName));
				}else{
					int index = content.indexOf(":");
					String firstName = content.substring(index+1);
					contact.setFirstName(firstName);
				}
			}else if (content.startsWith(vcardFields[3])){
				// "TEL;TYPE=CELL:123" gives "123". Every TEL line adds one number.
				int index = content.lastIndexOf(":");
				String phoneNumber = content.substring(index+1);
				contact.getTelephones().add(phoneNumber);
			}else if (content.startsWith(vcardFields[4])){
				
			}
		}
		
		return contact;
		
	}
	
	 public static String decodeQuotedPrintable(String str) {
		   // Semicolons and a leading '=' are removed, then each '='-separated piece is read as
		   // one hex byte and the bytes are decoded as UTF-8, e.g. "=41=42" gives "AB". A non-hex
		   // piece means the text is not quoted-printable, and it is returned as it is.
		   String text = str;
		   str = str.replace(";","");
		   if (str.startsWith("=")) {
		      str = str.substring(1);
		   }
		   try {
			   // An empty input splits into one empty piece, and parseInt rejects it, so the input
			   // comes back unchanged.
			   String[] hexVal = str.split("=");
			   byte[] buffer = new byte[hexVal.length];
			   for (int i = 0; i < buffer.length; i++) {
			      int x = Integer.parseInt(hexVal[i],16);
			      buffer[i] = (byte) x;
			   }
			   // Every Java platform supports UTF-8, so the second catch is not reached in
			   // practice.
			   str = new String(buffer, "UTF-8");
		   } catch (NumberFormatException e) {
		      return text;
		   } catch (UnsupportedEncodingException e) {
		      e.printStackTrace();
		   }
		   return str;
		}
	 
	 
	 /**
	     * 去掉文件名的扩展名
	     * 
	     * @param fileName
	     *            文件名
	     * @return 不带扩展名的文件名
	     */
	    public static String removeFileExtension(String fileName) {
	        if (!TextUtils.isEmpty(fileName)) {
	            int index = fileName.lastIndexOf(".");
	            // index > 0 keeps names that start with a dot, such as ".nomedia", whole. Only the
	            // last extension goes, so "a.tar.gz" gives "a.tar".
	            if (index > 0) {
	                return fileName.substring(0, index);
	            }
	            return fileName;
	        }
	        return "";
	    }

}
