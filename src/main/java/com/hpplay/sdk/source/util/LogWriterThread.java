/*
 * Runs a thread that appends timestamped log lines to one of two files kept in the app's private
 * storage. Producers call addLog or a marker method to put raw text into a bounded input queue;
 * the loop takes each text, prefixes the time, moves it to a second queue and writes that queue to
 * the file in one batch once it holds flushThreshold lines. When the current file reaches
 * maxFileSize, the loop switches to the other file, emptying it if it is full too, and records the
 * path in Preference.
 */
package com.hpplay.sdk.source.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 写日志到本地文件线程<br>
 */
public class LogWriterThread extends Thread {
    /**
     * 日志文件路径key
     */
    public static final String keyLogPath = "key_log_path";
    public static final String keyLog2Path = "key_log2_path";
    /**
     * Stores the file currently being written, so that a later writer resumes appending to it;
     * makeLogFile resets it to sourceLog.log when that file had to be created.
     */
    public static final String keyLogCurPath = "key_log_cur_path";
    private static final String logTag = "LogWriterThread";
    /**
     * Appended to the parent of the app's files directory, so the logs end up in files/hplog
     * inside the app's private storage.
     */
    private static final String logDirName = "/files/hplog/";
    private static final String sourceLogName = "sourceLog.log";
    private static final String sourceLog2Name = "sourceLog2.log";
    /**
     * Static, so all instances share one formatter and one Date; formatNow resets that Date to the
     * current time on each call instead of allocating a new one.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private static Date currentDate = new Date();
    /**
     * Written by stopWriting from the caller's thread and read by the writer loop, hence volatile.
     */
    private volatile boolean running;
    /**
     * Time of the previous addLog in milliseconds; 0 at first, so the first call always sees a
     * large gap.
     */
    private long lastLogTime;
    /**
     * Holds at most 2000 raw texts; addLog drops the oldest text when it is full, while the marker
     * methods' offer just fails.
     */
    private LinkedBlockingQueue<String> inputQueue;
    /**
     * Formatted lines waiting for a batch write; it holds at most 5000, which equals the highest
     * flushThreshold.
     */
    private LinkedBlockingQueue<String> writeQueue;
    private String logDirPath;
    private String logPath;
    private String log2Path;

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; the file length is compared against this before each
     * message.
     */
    private int maxFileSize;
    /**
     * Either 1000 or 5000, set by addLog from the gap between calls and read by the writer loop.
     */
    private int flushThreshold;

    /**
     * Paths are set only when HapplayUtils returns an application, and running becomes true only
     * when both paths are non-empty; otherwise the loop in writeLogLoop never runs its body.
     */
    public LogWriterThread() {
        running = false;
        maxFileSize = 4 * 1024 * 1024;
        flushThreshold = 1000;
        lastLogTime = 0;
        inputQueue = new LinkedBlockingQueue<String>(2000);
        writeQueue = new LinkedBlockingQueue<String>(5000);
        Application application = HapplayUtils.getApplication();
        if (application != null) {
            makeLogFile(application.getApplicationContext(), logDirName);
        }
        if (!TextUtils.isEmpty(logPath) && !TextUtils.isEmpty(log2Path)) {
            running = true;
            Log.i(logTag, "mLogPath = " + logPath);
            Log.i(logTag, "mLog2Path = " + log2Path);
        }
    }

    /**
     * Returns the other file's path and empties that file first if it has already reached the
     * limit. Example: while writing sourceLog.log with both files at 4 MiB, the result is
     * sourceLog2.log, truncated to 0, and the file just filled stays intact. A path that is not
     * equal to logPath, including one read from Preference, counts as the second file and leads
     * back to logPath.
     */
    private String switchLogPath(String path, long len1, long len2) {
        String changedPath;
        if (path.equals(logPath)) {
            changedPath = log2Path;
            if (len2 >= maxFileSize) {
                clearFile(log2Path);
            }
        } else {
            changedPath = logPath;
            if (len1 >= maxFileSize) {
                clearFile(logPath);
            }
        }
        Log.w(logTag, "change log path to: " + changedPath);
        return changedPath;
    }

    /**
     * Close failures are logged and swallowed, so switching files or stopping goes on.
     */
    private void closeWriter(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(logTag, e);
            }
        }
    }

    /**
     * 复制文件
     *
     * @param source 输入文件
     * @param target 输出文件
     */
    private void copyFile(File source, File target) throws IOException {
        // Copies in 1024-byte reads. Open, read and write errors are logged here and not thrown,
        // so only a failing close reaches the caller as IOException.
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            Log.w(logTag, e);
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * 清空文件内容
     */
    public static void clearFile(String filepath) {
        // FileWriter opens without append, which truncates the file to zero bytes; writing "" adds
        // nothing. A missing file is created first.
        File out = new File(filepath);
        try {
            if (!out.exists()) {
                out.createNewFile();
            }
            FileWriter writer = new FileWriter(out);
            writer.write("");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.w(logTag, e);
        }
    }

    /**
     * 获取当前格式时间
     */
    public static String formatNow() {
        // The pattern gives year-month-day-hour-minute-second joined by hyphens, prefixed to every
        // written line.
        currentDate.setTime(System.currentTimeMillis());
        return dateFormat.format(currentDate);
    }

    /**
     * 写日志到文件
     */
    private void writeLogLoop() {
        try {
            String logp;
            Log.w(logTag, "start writing log to local file");
            // Resumes the file recorded by an earlier writer; falls back to the first file when
            // nothing was recorded.
            logp = Preference.getInstance().get(keyLogCurPath);
            if (TextUtils.isEmpty(logp)) {
                logp = logPath;
            }
            BufferedWriter writer = null;
            StringBuilder sb = null;
            File logFile = new File(logPath);
            File log2File = new File(log2Path);
            File curLogFile = new File(logp);

            while (running) {
                long len1 = logFile.length();
                long len2 = log2File.length();
                // File.length counts only bytes that have reached the file, so the current file
                // can pass maxFileSize by up to one unflushed batch before a switch.
                long ll = curLogFile.length();
                if (ll >= maxFileSize) {
                    curLogFile = new File(logp = switchLogPath(logp, len1, len2));
                    closeWriter(writer); // colse writer for path changed
                    writer = null;
                }
                if (null == writer) {
                    // Records the path before the file is opened in append mode, so the next start
                    // continues in the same file.
                    Preference.getInstance().put(keyLogCurPath, logp);
                    writer = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(logp, true)));
                    sb = new StringBuilder();
                }

                // Blocks until a message arrives; stopWriting queues one, so the loop ends and
                // the lines still waiting are written below.
                String message = inputQueue.take();
                // The builder is reused for each message: the line is the timestamp, two spaces,
                // the text and CRLF.
                sb.delete(0, sb.length());
                sb.append(formatNow());
                sb.append("  ");
                sb.append(message);
                sb.append("\r\n");
                // offer fails when 5000 lines are already waiting, and the new line is then
                // dropped.
                writeQueue.offer(sb.toString());

                // write to file once the queue reaches "flushThreshold"
                if (writeQueue.size() >= flushThreshold) {
                    StringBuilder sbw = new StringBuilder();
                    // The size is read once, so only the lines present now are polled even if the
                    // queue is still changing.
                    int size = writeQueue.size();
                    for (int i = 0; i < size; i++) {
                        sbw.append(writeQueue.poll());
                    }

                    writer.write(sbw.toString());
                    // 清空
                    writer.flush();
                }
            }
            // Only writeQueue is drained here; any text still in inputQueue when the loop ends is
            // not taken.
            if (writer != null) {
                StringBuilder sbw = new StringBuilder();
                String line;
                while ((line = writeQueue.poll()) != null) {
                    sbw.append(line);
                }
                writer.write(sbw.toString());
                writer.flush();
            }
            closeWriter(writer);
        } catch (Exception e) {
            // Any exception, including an interrupt during take or a write failure, ends writing
            // for this thread for good.
            Log.w(logTag, e);
        }
    }

    /**
     * 创建日志文件
     */
    public String makeLogFile(Context context, String path) {
        // getFilesDir's parent plus "/files/hplog/" points back into the files directory, at its
        // hplog subfolder.
        logDirPath = context.getFilesDir().getParent() + path;
        Log.i(logTag, "makeLogFile: patchdir = " + logDirPath);
        File dir = new File(logDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File logFile = new File(logDirPath, sourceLogName);
        File log2File = new File(logDirPath, sourceLog2Name);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                // Only a newly created first file resets the current path, so later writes start
                // in it again.
                Preference.getInstance().put(keyLogCurPath, logFile.getAbsolutePath());
            } catch (IOException e) {
                Log.w(logTag, e);
            }
        }
        if (!log2File.exists()) {
            try {
                log2File.createNewFile();
            } catch (IOException e) {
                Log.w(logTag, e);
            }
        }
        // The paths are set even if creating a file failed; the writer then opens the path itself
        // in append mode.
        logPath = logFile.getAbsolutePath();
        log2Path = log2File.getAbsolutePath();
        Preference.getInstance().put(keyLogPath, logPath);
        Preference.getInstance().put(keyLog2Path, log2Path);
        return logFile.getAbsolutePath();
    }

    /**
     * 标记清空缓存的log
     */
    public void markFlushMemory() {

        // Only enqueues a marker line, which is written like any other text; if the queue is full,
        // the marker is lost.
        inputQueue.offer("--- start flush Memory to file---");
    }

    /**
     * 将log文件复制到sdcard
     */
    public void copyToSdcard(File souce) {
        try {
            // Copies the bytes unchanged to this fixed path; nothing here compresses them, and
            // errors go through LogBridge.logWarning.
            File dest = new File("/mnt/sdcard/castlog.zip");
            if (!dest.exists()) {
                dest.createNewFile();
            }
            copyFile(souce, dest);
        } catch (Exception e) {
            LogBridge.logWarning(logTag, e);
        }
    }

    /**
     * 写日志 <br>
     * 如果当前的日志的时间距离上一次的时间小于`100`毫秒，则将写文件的阈值提高到5000条，否则为1000条 <br>
     * 然后加入缓存队列（队列已满时丢弃最早的一条），并更新时间 <br>
     */

    public void addLog(String message) {
        // Example: calls 40 ms apart set the threshold to 5000, so busy logging writes in larger
        // batches; a call after a gap of 150 ms sets it back to 1000.
        if (System.currentTimeMillis() - lastLogTime < 100) {
            flushThreshold = 5000;
        } else {
            flushThreshold = 1000;
        }
        // When 2000 texts are waiting, the oldest one is removed to make room, so the newest text
        // is kept.
        if (!inputQueue.offer(message)) {
            inputQueue.poll();
            inputQueue.offer(message);
        }
        lastLogTime = System.currentTimeMillis();
    }

    /**
     * 标记copy到sdcard <br>
     */
    public void markFlushCopy() {
        inputQueue.offer("---start flush copy to sdcard---");
    }

    public void stopWriting() {
        // Cleared before the wake-up message is queued, so when take returns the loop check
        // already sees false and writes the marker as the last line.
        running = false;
        // Wakes the writer from its wait; its caller sends no further messages.
        inputQueue.offer("--- stop writing log ---");
        Log.w(logTag, "stop writing log");
    }

    /**
     * Null when the constructor found no application.
     */
    public String getLogDirPath() {
        return logDirPath;
    }

    @Override
    public void run() {
        // The thread is created without a Runnable, so Thread.run does nothing; the work is done
        // in writeLogLoop, which blocks until stopped.
        super.run();

        writeLogLoop();
    }
}
