/*
 * Keeps a "log" directory under the external cache dir, or under the internal cache dir when there
 * is no external one. It names crash and debug files by a yyyyMMddHHmmss timestamp prefix,
 * configures a log4j file logger once, writes a one-time device and codec description, and deletes
 * files whose prefix is older than keepDays. encodeText and decodeText are the reversible
 * transform used for crash and device-info text. initLogger is the only code here that creates the
 * directory.
 */
package app.crashlog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Base64;

import app.util.AppUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class LogFiles {
	
	/**
	 * Cached after the first successful getLogger; the class passed on later calls is ignored.
	 */
	private static Logger logger;
	/**
	 * Gives names a 14-digit prefix from year to second, which deleteExpiredLogs parses back.
	 */
	private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);
	private static int keepDays = 7;
	
	/**
	 * SimpleDateFormat.parse(String) reads from the start and ignores trailing text, so
	 * "_crash.txt" and "_debug.txt" names parse by their prefix. Names without a valid prefix
	 * throw ParseException and are skipped. The device-info file is always kept.
	 */
	public static void deleteExpiredLogs(Context context) {
		Date cutoffDate = getCutoffDate();
		
		String logDirPath = getLogDirPath(context);
		if (logDirPath.length() == 0) return;
		
		File logDir = new File(logDirPath);
		if (!logDir.exists()) return;
		
		File[] files = logDir.listFiles();
		for (int i=0; i < files.length; i++) {
	        final String fileName = files[i].getName();
	        if (fileName.equalsIgnoreCase("deviceInfo_v1.txt")) continue;
	        
	        Date fileDate;
			try {
				fileDate = fileNameFormat.parse(fileName);
			} catch (ParseException e) {
				e.printStackTrace();
				continue;
			}
			if (fileDate == null) continue;
			if (fileDate.before(cutoffDate)) {
				files[i].delete();
			}
		}
	}
	
	/**
	 * Returns null only when both cache dirs are unavailable.
	 */
	private static File getCacheRoot(Context context) {
		File cacheRoot = context.getExternalCacheDir();
		if (cacheRoot == null) {
			cacheRoot = context.getCacheDir();
		}
		return cacheRoot;
	}
	
	/**
	 * Leaves out version and package name when package info is null, and always ends with blank
	 * lines that separate it from the codec section.
	 */
	static String buildDeviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		PackageInfo pi = AppUtil.getPackageInfo(context);
		if (pi != null) {
			sb.append("Version : " + pi.versionName);
			sb.append("\nPackageName : " + pi.packageName);
		}
		sb.append("\nMODEL : " + Build.MODEL);
		sb.append("\nAndroidVersion : " + Build.VERSION.RELEASE);
		sb.append("\nBOARD : " + Build.BOARD);
		sb.append("\nBrand : " + Build.BRAND);
		sb.append("\nDevice : " + Build.DEVICE);
		sb.append("\nDisplay : " + Build.DISPLAY);
		sb.append("\nFingerPrint : " + Build.FINGERPRINT);
		sb.append("\nID : " + Build.ID);
		sb.append("\nProduct : " + Build.PRODUCT);
		sb.append("\nTags : " + Build.TAGS);
		sb.append("\nTime : " + Build.TIME);
		sb.append("\nType : " + Build.TYPE);
		sb.append("\nUser : " + Build.USER);
        sb.append("\n \n \n ");
		return sb.toString();
	}
	
	/**
	 * Returns null when the directory does not exist, not an empty array.
	 */
	public static File[] listLogFiles(Context context) {
		String logDirPath = getLogDirPath(context);
		File logDir = new File(logDirPath);
		if (!logDir.exists()) {
			return null;
		}
		return logDir.listFiles();
	}
	
	/**
	 * Returns "" when there is no cache root. Otherwise the path ends with a separator, so callers
	 * append file names directly.
	 */
	public static String getLogDirPath(Context context) {
		File cacheRoot = getCacheRoot(context); 
		if (cacheRoot == null) return "";
		return cacheRoot + File.separator + "log" + File.separator;
	}
	
	/**
	 * Writes only once: an existing file stops it, so later changes to the device or codecs are
	 * not recorded. Write errors are printed and ignored.
	 */
	static void writeDeviceInfo(Context context) {
		String logDirPath = getLogDirPath(context);
		String deviceInfoFileName = logDirPath + "deviceInfo_v1.txt";
		File deviceInfo = new File(deviceInfoFileName);
		if (deviceInfo.exists()) return;
		
		String deviceInfoFull = buildDeviceInfo(context) + buildCodecInfo();
		String encodedDeviceInfo = encodeText(deviceInfoFull);
		
		RandomAccessFile f;
		try {
			f = new RandomAccessFile(deviceInfo, "rw");
			f.write(encodedDeviceInfo.getBytes());
			f.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Second resolution, so two crashes within the same second get the same path.
	 */
	public static String newCrashFilePath(Context context) {
		Date date = new Date(System.currentTimeMillis());
        String strDate = fileNameFormat.format(date);
        return getLogDirPath(context) + strDate + "_crash.txt";
	}
	
	/**
	 * Subtracting from DATE can go below 1; the lenient Calendar rolls it back into the previous
	 * month. For example, day 3 minus 7 is -4, which resolves to seven days earlier at the same
	 * time of day.
	 */
	private static Date getCutoffDate() {
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - keepDays);
	    return calendar.getTime();
	}
	
	/**
	 * Called once per logger setup, so each process that initializes the logger starts a new debug
	 * file.
	 */
	private static String getDebugFilePath(Context context) {
		Date date = new Date(System.currentTimeMillis());
        String strDate = fileNameFormat.format(date);
        return getLogDirPath(context) + strDate + "_debug.txt";
	}
	
	
	/**
	 * When setup fails it returns null and leaves logger null, so the next call tries again.
	 */
	public static Logger getLogger(Class clazz, Context ctx) {
		if (logger == null) {
			boolean ok = initLogger(ctx);
			if (!ok) return null;
			logger = Logger.getLogger(clazz);
		}
		return logger;
	}
	
	/**
	 * Lists every codec, but only encoders get their supported types, default format and video
	 * capabilities. An exception while reading video capabilities is appended inline and the loop
	 * goes on; any other exception drops all codec text and returns "".
	 */
	static String buildCodecInfo() {
		try {
			StringBuilder sb = new StringBuilder();
			int count = MediaCodecList.getCodecCount();
	        for (int i = 0; i < count; i++) {
	            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
	            sb.append("\n[getMediaCodecInfo]=================================== " + codecInfo.getName() + " ===================================");
	            final boolean isEncoder = codecInfo.isEncoder();
	            sb.append("\nisEncoder = " + isEncoder);
	            if(isEncoder) {
	            	final String[] types = codecInfo.getSupportedTypes();
		            for (final String type : types) {
		            	sb.append("\ncodecInfo.getSupportedTypes = " + type);
		            	final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
		            	sb.append("\ndefault format = " + capabilities.getDefaultFormat().toString());
		            	sb.append("\nvideo capabilities :");
		            	final MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
		            	if (videoCapabilities != null) {
		            		try {
		            			sb.append("\nBitrateRange = " + videoCapabilities.getBitrateRange());
		                		sb.append("\nSupportedHeights = " + videoCapabilities.getSupportedHeights());
		                		sb.append("\nSupportedWidths = " + videoCapabilities.getSupportedWidths());
		                		sb.append("\nHeightAlignment = " + videoCapabilities.getHeightAlignment());
		                		sb.append("\nWidthAlignment = " + videoCapabilities.getWidthAlignment());
		            		}
		            		catch (Exception ex) {
		            			sb.append(ex.toString());
		            		}
		            	}
		            }
	            }
	            sb.append("\n===================================================================================================");
	        }
	        sb.append("\n \n \n ");
			return sb.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Creates the cache root and then the "log" subdir, one level each, creates the debug file,
	 * and points a log4j file appender at it. writeDeviceInfo runs only after configure succeeds;
	 * any exception in that block returns false.
	 */
	private static boolean initLogger(Context context) {
		LogConfigurator configurator = new LogConfigurator();
		
		File cacheRoot = getCacheRoot(context);
		if (cacheRoot == null) {
			return false;
		}
        String logDirPath = cacheRoot.getAbsolutePath();
        
        File subDir = new File(logDirPath);
        if (!subDir.exists()) {
        	subDir.mkdir();
		}
        
        logDirPath = logDirPath + File.separator + "log" + File.separator;
        subDir = new File(logDirPath);
        if (!subDir.exists()) {
        	subDir.mkdir();
		}
        
        final String fullFilePath = getDebugFilePath(context);
        File full = new File(fullFilePath);
        if (!full.exists()) {
        	try {
				full.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        try {
			configurator.setUseFileAppender(true);
			configurator.setFileName(full.getAbsolutePath());
			configurator.setFilePattern("%d %-5p (%c:%L) %m%n");
			configurator.setRootLevel(Level.DEBUG);
			// 5 * 1024 * 1024 = 5,242,880 bytes per log file.
			configurator.setMaxFileSize(5 * 1024 * 1024L);
			configurator.setImmediateFlush(true);
			configurator.configure();
			writeDeviceInfo(context);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// Reverses encodeText: Base64-decodes and shifts every byte back by 28.
	public static String decodeText(String str) {
		byte[] base64 = Base64.decode(str, Base64.DEFAULT);
		char[] result = new char[base64.length];
		for (int i = 0; i < base64.length; ++i) {
			// The byte arithmetic wraps the same way encodeText's does, so characters 0–127 come
			// back unchanged; for example, 'A' (65) is stored as 93 and 93 - 28 gives 65.
			base64[i] = (byte)(base64[i] - 28);
			result[i] = (char) base64[i];
		}
		return String.valueOf(result);
	}
	
	// Shifts every character by 28, keeps the low byte and Base64-encodes the result on a single line.
	public static String encodeText(String str) {
		// Each char becomes exactly one byte, so the encoded length tracks the character count.
		char[] text = str.toCharArray();
		byte[] bytes = new byte[text.length];
		for (int i = 0; i < text.length; ++i) {
			text[i] = (char) (((int)text[i]) + 28);
			bytes[i] = (byte) text[i];
		}
		String result = Base64.encodeToString(bytes, Base64.DEFAULT);
		// Base64.DEFAULT inserts line breaks; removing whitespace leaves one line, and a single
		// "\n" is added so the file ends in a line break.
		result = result.replaceAll("[\\s*\t\n\r]", "");
		return result + "\n";
	}
}
