/*
 * Manages the app's debug logging in a "log" folder under the external cache directory, falling
 * back to the internal cache when there is none. initLog sets up log4j to write to a new
 * timestamped file, and writes a one-time device and encoder report. getLoggerInstance runs that
 * setup lazily and caches the resulting logger. Every log file name starts with a 14-digit
 * yyyyMMddHHmmss stamp, so ClearCacheFile can parse the creation time back out of the name and
 * delete files older than the retention window. GetLogContent joins the log folder's files into
 * one capped text dump.
 */
package com.obtazo.swiftlink.mirror.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.obtazo.swiftlink.mirror.util.AppUtil;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerManager {

    private static final String logFolderName = "log";
    /**
     * Suffixes that come after the timestamp; the parse in ClearCacheFile reads only the leading
     * digits, so the suffix does not affect the age check.
     */
    private static final String logFileName = "_debug.txt";
    public static final String crashLogFileName = "_crash.txt";
    private static final String tempLogFileName = "_temp.txt";
    /**
     * Retention window in days that getDateBefore subtracts from the current date.
     */
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 7;

    /**
     * Has no timestamp prefix, so ClearCacheFile skips it by name, and WriteDeviceInfo writes it
     * only while it is absent.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String deviceFileName = "deviceInfo_v1.txt";

    /**
     * Shared by every caller once set; stays null while initialisation keeps failing.
     */
    private static Logger logger ;
    /**
     * Second precision, so two paths built within the same second get the same name.
     */
    private static SimpleDateFormat logfileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    /**
     * Returns a path ending in a separator so callers can append a file name directly, or an empty
     * string when no cache directory is available.
     */
    public static String GetLogFolder(Context context)
    {
        File cacheFolder = GetCacheFolder(context);
        if (cacheFolder == null) {
            return "";
        }

        return cacheFolder + File.separator + logFolderName + File.separator;
    }

    private static File GetCacheFolder(Context context) {
        // getExternalCacheDir can return null when shared storage is unavailable, which is why the
        // internal cache is the fallback.
        File cacheFolder = context.getExternalCacheDir();
        if (cacheFolder == null) {
            cacheFolder = context.getCacheDir();
        }
        return cacheFolder;
    }

    /**
     * 获取调试日志文件路径
     */
    private static String getLogPath(Context context)
    {
        // Each call stamps the current time, so initLog creates a fresh debug file per process
        // start.
        Date d = new Date(System.currentTimeMillis());
        String timeStr = logfileNameFormat.format(d);
        return GetLogFolder(context) + timeStr + logFileName;
    }

    public static String getCrashLogPath(Context context) {
        Date d = new Date(System.currentTimeMillis());
        String timeStr = logfileNameFormat.format(d);

        return GetLogFolder(context) + timeStr + crashLogFileName;
    }

    public static String getTempLogPath(Context context) {
        Date d = new Date(System.currentTimeMillis());
        String timeStr = logfileNameFormat.format(d);

        return GetLogFolder(context) + timeStr + tempLogFileName;
    }

    public static Logger getLoggerInstance(@SuppressWarnings("rawtypes") Class tClass, Context context ){
        // Short-circuit evaluation runs initLog only while no logger exists; after a failure it
        // returns null and retries on the next call.
        if(logger == null && initLog(context)) {
            // Only the first successful caller's class names the logger; later calls get that same
            // instance whatever class they pass.
            logger = Logger.getLogger(tClass);
        }
        return logger;
    }

    /**
     * 初始化Log
     * @return 是否初始化成功
     */
    private static boolean initLog(Context context){

        LogConfigurator logConfigurator = new LogConfigurator();
        File cacheFolder = GetCacheFolder(context);
        if ( cacheFolder == null) {
            return false;
        }

        String logRoot = cacheFolder.getAbsolutePath();
        // mkdir creates only one level, so the cache folder is handled before the log subfolder
        // inside it.
        if(!cacheFolder.exists()){
            cacheFolder.mkdir();
        }
        String logFolder = logRoot+ File.separator + logFolderName + File.separator;
        File logFolderFile = new File(logFolder);
        if(!logFolderFile.exists()){
            logFolderFile.mkdir();
        }

        //log文件名称
        String logFileName = getLogPath(context);
        File file = new File(logFileName);

        // A creation failure is only printed; configuration still goes ahead with the path.
        if(!file.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            //配置log
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFileName(file.getAbsolutePath());
            // Each entry gets the date, the level padded to 5 characters, the logger category and
            // line, then the message.
            logConfigurator.setFilePattern("%d %-5p (%c:%L) %m%n");
            //设置日志级别 是Debug 及以上
            logConfigurator.setRootLevel(Level.DEBUG);
            //设置文件的大小
            logConfigurator.setMaxFileSize(1024 * 1024 * 5);
            // The size limit is 1024*1024*5 = 5,242,880 bytes; flushing after every entry keeps
            // the file current if the process dies.
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();

            // Runs only after configure succeeds; an exception it throws still makes initLog
            // report failure.
            WriteDeviceInfo(context);

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String getExceptionMessage(Exception ex)
    {
        // Builds one "Class.method  Nline" row per stack frame, each ending in CRLF; the exception
        // message and cause are not included, and an empty stack gives "".
        StackTraceElement[] exceptionStacks = ex.getStackTrace();
        String exceptionMsg = "";
        for(int i=0; i<exceptionStacks.length; i++)
        {
            String error = exceptionStacks[i].getClassName() + "." + exceptionStacks[i].getMethodName();
            String location = "  " + exceptionStacks[i].getLineNumber()+ "line";
            error += location + "\r\n";
            exceptionMsg += error;
        }
        return exceptionMsg;
    }

    public static void ClearCacheFile(Context context)
    {
        // The cutoff is the current time minus SDCARD_LOG_FILE_SAVE_DAYS days.
        Date dt = getDateBefore();
        String szLogFileFolder = GetLogFolder(context);
        if (szLogFileFolder.length() == 0) {
            return;
        }
        File logFileFolder = new File(szLogFileFolder);
        if (!logFileFolder.exists()) {
            return;
        }

        File[] logFiles = logFileFolder.listFiles();
        for (int i = 0; i < logFiles.length; i++) {

            String fileName = logFiles[i].getName();
            boolean deviceFile = fileName.equalsIgnoreCase(deviceFileName);
            if (deviceFile)
                continue;

            Date fileDate;
            try {
                // DateFormat.parse(String) need not consume the whole text, so a name like 14
                // digits followed by "_debug.txt" parses from its prefix; names without a leading
                // stamp throw and are skipped.
                fileDate = logfileNameFormat.parse(fileName);
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }

            // Only files stamped strictly before the cutoff are deleted.
            if (fileDate != null && fileDate.before(dt)) {

                logFiles[i].delete();
            }
        }
    }

    private static Date getDateBefore() {
        Date d = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        // Lenient Calendar normalises a negative day: day 3 minus 7 gives -4, which rolls into the
        // previous month.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - SDCARD_LOG_FILE_SAVE_DAYS);
        return calendar.getTime();
    }

    /**
     * Used when a caller passes 0 as the line limit.
     */
    final static int defaultLogContentLines = 1000;
    public static String GetLogContent(int logContentMaxLines,Context context)
    {
        // listFiles order is unspecified, so the order of files in the output is not fixed; the
        // device info file is included like any log.
        File[] logFiles = GetLogFiles(context);
        if (logFiles == null) {
            return "";
        }
        boolean isMoreContent = false;
        // The counter spans all files, so the limit caps the whole dump rather than each file.
        int logContentLines =0;

        StringBuilder fileBuilder = new StringBuilder();
        if ( logContentMaxLines == 0) {
            logContentMaxLines = defaultLogContentLines;
        }
        String line = "";
        String  brp = "";
        BufferedReader reader = null;
        for (int i = 0; i < logFiles.length; i++) {
            File file = logFiles[i];
            fileBuilder.append("\n Log File:"+file.getAbsolutePath());
            fileBuilder.append("\r\n---------------------------------------------->\n\n");
            try{
                if (file.canRead()) {
                    reader = new BufferedReader(new FileReader(file));
                    line = "";
                    brp = "\n";
                    while ((line = reader.readLine()) != null){

                        fileBuilder.append(line);
                        fileBuilder.append(brp);
                        // Every source line is followed by two newlines, so the output is
                        // double-spaced.
                        fileBuilder.append(brp);//加换行
                        logContentLines++;
                        // The check runs after appending and uses >, so a limit of 1000 copies
                        // 1001 lines before stopping.
                        if(logContentLines>logContentMaxLines) {
                            fileBuilder.append("\nmore .....\n");
                            isMoreContent = true;
                            break;
                        }
                    }
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileBuilder.append("<----------------------------------------------\n");
            // Stops reading the remaining files once the shared limit is hit in any file.
            if(isMoreContent){
                fileBuilder.append("\n more .....\n");
                break;
            }
        }

        return fileBuilder.toString();
    }

    public static File[] GetLogFiles(Context context) {
        String szLogFileFolder = GetLogFolder(context);
        File logFileFolder = new File(szLogFileFolder);
        if (!logFileFolder.exists())
        {
            // Returns null rather than an empty array, which GetLogContent checks for.
            return null;
        }
        return logFileFolder.listFiles();
    }

    static void WriteDeviceInfo(Context context)
    {
        String fileFullName = GetLogFolder(context) + deviceFileName;
        File logFile = new File(fileFullName);
        // Writes the report only once per log folder; deleting the file makes it be written again
        // at the next initialisation.
        if (logFile.exists())
        {
            return;
        }

        String deviceInfoAndMediaCodec = GetDeviceInfo(context) + getMediaCodecInfo();
        try {
            RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
            // getBytes uses the platform default charset.
            raf.write(deviceInfoAndMediaCodec.getBytes());
            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String GetDeviceInfo(Context ctx)
    {
        StringBuilder deviceInfo = new StringBuilder();
        PackageInfo packageInfo = AppUtil.getPackageInfo(ctx);
        // Version and package lines are omitted when AppUtil returns no package info.
        if (packageInfo != null) {
            deviceInfo.append("Version : " + packageInfo.versionName);
            deviceInfo.append("\nPackageName : " + packageInfo.packageName);
        }
        deviceInfo
                .append("\nMODEL : " + android.os.Build.MODEL)
                .append("\nAndroidVersion : " + android.os.Build.VERSION.RELEASE)
                .append("\nBOARD : " + Build.BOARD)
                .append("\nBrand : " + Build.BRAND)
                .append("\nDevice : " + Build.DEVICE)
                .append("\nDisplay : " + Build.DISPLAY)
                .append("\nFingerPrint : " + Build.FINGERPRINT)
                .append("\nID : " + Build.ID)
                .append("\nProduct : " + Build.PRODUCT)
                .append("\nTags : " + Build.TAGS)
                .append("\nTime : " + android.os.Build.TIME)
                .append("\nType : " + Build.TYPE)
                .append("\nUser : " + Build.USER)
                .append("\n \n \n ");
        return deviceInfo.toString();
    }

    static String getMediaCodecInfo() {
        try {
            StringBuilder builder = new StringBuilder();

            int numCodecs = MediaCodecList.getCodecCount();

            for (int i = 0; i < numCodecs; i++) {

                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                builder.append("\n[getMediaCodecInfo]=================================== " + codecInfo.getName() + " ===================================");

                boolean isEncoder = codecInfo.isEncoder();
                builder.append("\nisEncoder = " + isEncoder);

                // Only encoders get per-type details; decoders get just their name and flag.
                if (isEncoder) {
                    for (String type : codecInfo.getSupportedTypes()) {
                        builder.append("\ncodecInfo.getSupportedTypes = " + type);

                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                        MediaFormat defaultFormat = capabilities.getDefaultFormat();
                        builder.append("\ndefault format = " +  defaultFormat.toString());

                        builder.append("\nvideo capabilities :");
                        MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();

                        // getVideoCapabilities returns null for non-video types such as audio
                        // encoders.
                        if (videoCaps != null) {
                            try {
                                builder.append("\nBitrateRange = " + videoCaps.getBitrateRange());
                                builder.append("\nSupportedHeights = " + videoCaps.getSupportedHeights());
                                builder.append("\nSupportedWidths = " + videoCaps.getSupportedWidths());
                                builder.append("\nHeightAlignment = " + videoCaps.getHeightAlignment());
                                builder.append("\nWidthAlignment = " + videoCaps.getWidthAlignment());
                            } catch (Exception e) {
                                builder.append( e.toString());
                            }
                        }
                    }
                }
                builder.append("\n===================================================================================================");
            }
            builder.append("\n \n \n ");

            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
