package com.valnetia.sdk.offline;

import android.content.Context;

import com.valnetia.sdk.settings.TrackingSettings;
import com.valnetia.sdk.utils.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK's log lines while logging is on (Roam.logger) and appends them to a file in the
 * app's files directory on flush (Roam.exportToFile).
 */
public final class Logger {
    private static final String FILE_NAME = "tracking_log.txt";
    private static Logger instance;
    private final Context context;
    private final List<String> lines = new ArrayList<>();

    private Logger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context);
        }
        return instance;
    }

    /* Lines are kept only while logging is enabled. */
    public synchronized void log(String message) {
        if (TrackingSettings.getInstance(context).isLogger()) {
            lines.add(DateUtils.getCurrentTimestamp() + " " + message);
        }
    }

    /* Appends the kept lines to the file; they are dropped only once written. */
    public synchronized void flush() {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
            lines.clear();
        } catch (IOException ignored) {
            // the lines stay for the next flush
        }
    }
}
