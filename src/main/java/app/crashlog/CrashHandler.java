/*
 * Installs itself as the default handler for uncaught exceptions. On a crash it collects package
 * and Build fields into a shared map, adds the full stack trace with its cause chain, encodes the
 * text through LogFiles and writes it to a timestamped "_crash.txt" file, then hands the exception
 * to the handler that was in place before. On a later call, sendCrashFilesToServer reads those
 * files back, decodes them, sends each one through AnalyticsManager when the application allows
 * it, and deletes them. init must run first, because it stores the Context used for file paths and
 * records the previous handler.
 */
package app.crashlog;

import analytics.AnalyticsManager;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Filled by collectDeviceInfo and printed by saveCrashInfo; it is never cleared, so a later
	 * crash in the same process overwrites keys rather than adding new ones.
	 */
	private Map deviceInfo = new HashMap();
	/**
	 * Set in init; uncaughtException forwards to it after saving, so the platform's usual crash
	 * handling still runs.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static volatile CrashHandler instance;
	private Context context;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private CrashHandler() {}
	
	/**
	 * Stores client id, version name and code, and crash time, then every field declared by Build,
	 * read by reflection and keyed by field name; crashTime is only stored when package info is
	 * found, and a null versionName becomes the text "null". A failure on one field, such as a
	 * null value on toString, is caught inside the loop, so the remaining fields are still
	 * collected.
	 */
	private void collectDeviceInfo(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			deviceInfo.put("deviceId", MirrorApplication.getInstance().getClientId());
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
				deviceInfo.put("crashTime", dateFormat.format(new Date()));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "an error occured when collect package info", e);
		}
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info", e);
			}
		}
	}
	
	/**
	 * Writes the trace of ex, then the trace of each cause down the chain, into one string.
	 */
	private String stackTraceToString(Throwable ex) {
		Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        return info.toString();
	}
	
	/**
	 * Double-checked locking; the volatile field makes sure a thread that sees a non-null instance
	 * also sees it fully constructed.
	 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			synchronized (CrashHandler.class) {
				if (instance == null) {
					instance = new CrashHandler();
				}
			}
		}
		return instance;
	}
    
    /**
     * A null throwable returns false without touching the map or writing a file.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null)
            return false;
        collectDeviceInfo(MirrorApplication.getInstance().getApplicationContext());
        saveCrashInfo(stackTraceToString(ex));
        return true;
    }
    
    /**
     * The path comes from a second-resolution timestamp. "rw" writes from offset 0, so a file
     * already at that path is overwritten from its start. Any exception is swallowed, so a failed
     * write leaves no trace.
     */
    private void writeCrashFile(String crash) {
    	try {
    		String filePath = LogFiles.newCrashFilePath(context);
    		File logFile = new File(filePath);
    		RandomAccessFile rf = new RandomAccessFile(logFile, "rw");
    		try {
    		rf.write(LogFiles.encodeText(crash).getBytes());
    		} finally {
    		rf.close();
    		}
    	}
    	catch (Exception ex) {
    	}
	}
    
    private void sendToServer(final String crash) {
    	AnalyticsManager.getInstance().sendEvent(crash, NeroMessage.EVENT_CRASH);
    }
    
    /**
     * Must run before a crash can be written, since writeCrashFile and sendCrashFilesToServer take
     * their paths from this context.
     */
    public void init(Context ctx) {
    	this.context = ctx;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    /**
     * Skips the device-info file and handles only "_crash.txt" files: it joins their lines, each
     * with a leading "\n", decodes them, and passes the decoded length as text to
     * shouldReportCrash. The file is deleted whether or not it was sent, but only if no exception
     * happened first; a file that fails is kept for the next call.
     */
    public void sendCrashFilesToServer() {
		try {
			String dirPath = LogFiles.getLogDirPath(context);
			File dir = new File(dirPath);
			if (!dir.exists()) return;
			File[] files = dir.listFiles();
			if (files == null) return;
			for (int i=0; i < files.length;i++) {
		        final String fileName = files[i].getName();
		        if (fileName.equalsIgnoreCase("deviceInfo_v1.txt")) continue;
		        if (fileName.endsWith("_crash.txt")) {
		        	String data = "";
		        	FileInputStream fin = null;
		        	try {
						fin = new FileInputStream(files[i]);
						InputStreamReader reader = new InputStreamReader(fin);
						BufferedReader buffReader = new BufferedReader(reader);
						String strLine = "";
						while((strLine=buffReader.readLine()) != null){
							data += "\n"+ strLine;
						}
						data = LogFiles.decodeText(data);
						String len = String.valueOf(data.length());
						if (MirrorApplication.getInstance().shouldReportCrash(len)) {
							reader.close();
							CrashHandler.getInstance().sendToServer(data);
						}
						files[i].delete();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fin != null) {
							try {
								fin.close();
							} catch (Exception ce) {
							}
						}
					}
		        }
			}
		} catch (Exception e) {
			Log.e("Log", "sendCrashFileToServer:" + e.toString());
		}
	}
    
    /**
     * Writes one "key=value" line per map entry, in HashMap iteration order, then a blank line,
     * then the trace.
     */
    public void saveCrashInfo(String crash) {
    	StringBuilder sb = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) deviceInfo
                .entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        sb.append("\n").append(crash);
        
        try {
        	writeCrashFile(sb.toString());
        } catch (Exception e) {
            Log.e("CrashHandler", "an error occur while writing file...", e);
        }
    }
    
	/**
	 * The order matters: the crash is saved before forwarding, because the previous handler may
	 * end the process.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		e.printStackTrace();
		handleException(e);
		defaultHandler.uncaughtException(t, e);
	}
}
