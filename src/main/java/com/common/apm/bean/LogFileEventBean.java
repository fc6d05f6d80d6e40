/*
 * Models an APM event that is backed by a log file on disk and keyed by a message id. The id is
 * either a fresh UUID or is parsed back out of an existing log path, whose file name starts with
 * the id followed by an underscore. writeLog opens or creates that file the first time it is
 * called, then appends tagged blocks to its end. Both upload methods add the message id and the
 * event type's business type to the inherited upload fields, then delegate to the base class.
 */
package com.common.apm.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import event.EventType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.json.JSONObject;

public final class LogFileEventBean extends EventBean {

    public final String messageId;
    public String logFilePath;
    public RandomAccessFile logFile;

    public LogFileEventBean(EventType eventType) {
        eventName = "apm_event";
        this.messageId = UUID.randomUUID().toString();
        this.eventType = eventType;
    }

    /**
     * Example: logPath "/x/abc_crash.log" gives fileName "/abc_crash.log" and messageId "abc". A
     * path with no separator, or a name with no underscore, makes substring throw.
     */
    public LogFileEventBean(EventType eventType, String logPath) {
        eventName = "apm_event";
        if (!TextUtils.isEmpty(logPath)) {
            String fileName = logPath.substring(logPath.lastIndexOf(File.separator));
            this.messageId = fileName.substring(1, fileName.indexOf("_"));
            this.logFilePath = logPath;
        } else {
            this.messageId = UUID.randomUUID().toString();
        }
        this.eventType = eventType;
    }

    /**
     * 以 &lt;type&gt;...&lt;/type&gt; 的形式把内容追加到日志文件末尾
     */
    public final void writeLog(Context context, String type, String threadInfo) {
        // The file is opened only on the first call, and later calls reuse the same handle. This
        // keeps the write position at the end of the file.
        if (logFile == null) {
            File file = null;
            // When no path is known yet, a new file named messageId_typeName.log is created under
            // the app's files directory, replacing any earlier file with that name. Its absolute
            // path is then kept in logFilePath, so getCrashFilePath can return it.
            if (TextUtils.isEmpty(logFilePath)) {
                String fileName = messageId + "_" + eventType.typeName + ".log";
                String cachePath = context.getFilesDir() + File.separator +
                        "";
                File cacheLogPath = new File(cachePath);
                if (!cacheLogPath.exists()) cacheLogPath.mkdir();
                file = new File(cacheLogPath, fileName);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    file = null;
                }
                if (file != null) {
                    logFilePath = file.getAbsolutePath();
                }
            } else {
                file = new File(logFilePath);
            }

            if (file != null) {
                try {
                    logFile = new RandomAccessFile(file, "");
                    // Seeking to the current length makes each write append instead of overwriting
                    // what the file already holds.
                    logFile.seek(logFile.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String startTag = "<" + type + ">\n";
        String endTag = "</" + type + ">\n\n";

        // If opening failed, logFile is still null here. The resulting exception is caught and
        // printed, and the entry is dropped.
        try {
            logFile.write(startTag.getBytes("UTF-8"));
            if (!TextUtils.isEmpty(threadInfo)) {
                logFile.write(threadInfo.getBytes("UTF-8"));
            }
            logFile.write(endTag.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getEventId() {
        return messageId;
    }

    @Override
    public final String getCrashFilePath() {
        return logFilePath;
    }

    @Override
    public final ArrayMap getUploadFields() {
        // Both upload paths put the same two entries into the shared uploadFields map before
        // delegating, so either output carries them.
        uploadFields.put("message_id", messageId);
        uploadFields.put("business_type", eventType.businessType);
        return super.getUploadFields();
    }

    @Override
    public final JSONObject fieldsToJson() {
        uploadFields.put("message_id", messageId);
        uploadFields.put("business_type", eventType.businessType);
        return super.fieldsToJson();
    }
}
