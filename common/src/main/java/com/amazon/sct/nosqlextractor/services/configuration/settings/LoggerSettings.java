/*
 * Holds the agent's log output folder, rotation size and count, and log level, and pushes each
 * value into the Log4j ThreadContext and a matching "ctx:"-prefixed system property as soon as a
 * setter runs. getDefault builds its baseline through the same setters, so creating the defaults
 * also publishes them. equals and hashCode compare all four fields, and toString renders them as a
 * commented YAML "log:" block.
 */
package com.amazon.sct.nosqlextractor.services.configuration.settings;

import com.amazon.sct.nosqlextractor.environment.ServiceEnvironment;

import java.io.File;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;

/**
 * Agent logger settings DTO class
 */

public class LoggerSettings {

    private String out_folder;
    private int max_file_size_mb;
    private int max_files_count;
    /**
     * Stored as a Log4j Level even though its setter takes a String name; toString prints it by
     * name.
     */
    private Level logger_Level;

    /**
     * Package-private, so code outside this package can't construct an instance directly.
     */
    LoggerSettings() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        LoggerSettings that = (LoggerSettings) obj;
        return max_file_size_mb == that.max_file_size_mb
                && max_files_count == that.max_files_count
                && Objects.equals(out_folder, that.out_folder)
                && Objects.equals(logger_Level, that.logger_Level);

    }

    public String getOut_folder() {
        return out_folder;
    }

    public void setOut_folder(String folder) {
        this.out_folder = folder;
        // System.setProperty rejects a null value with a NullPointerException, so a null folder
        // fails here after the field is already assigned.
        ThreadContext.put("log.console_folder", this.out_folder);
        System.setProperty("ctx:log.console_folder", this.out_folder);
    }

    public int getMax_file_size_mb() {
        return max_file_size_mb;
    }

    public void setMax_file_size_mb(int maxFileSizeMb) {
        // The context entry gets a suffix, so 10 becomes "10  MB" with two spaces, while the
        // system property keeps the bare "10". Both are published before the field is assigned.
        ThreadContext.put("log.max_file_size_mb", maxFileSizeMb + "  MB");
        System.setProperty("ctx:log.max_file_size_mb", String.valueOf(maxFileSizeMb));
        this.max_file_size_mb = maxFileSizeMb;
    }

    public int getMax_files_count() {
        return max_files_count;
    }

    public void setMax_files_count(int maxFilesCount) {
        ThreadContext.put("log.max_files_count", String.valueOf(maxFilesCount));
        System.setProperty("ctx:log.max_files_count", String.valueOf(maxFilesCount));
        this.max_files_count = maxFilesCount;
    }

    public Level getLogger_Level() {
        return logger_Level;
    }

    public void setLogger_level(String level) {
        // Level.valueOf throws IllegalArgumentException for a name Log4j doesn't know, before the
        // field or either published value changes. The published form is name(), for example
        // "INFO".
        this.logger_Level = Level.valueOf(level);
        ThreadContext.put("log.logger_level", logger_Level.name());
        System.setProperty("ctx:log.logger_level", logger_Level.name());
    }

    /**
     * Resolves the log storage directory to an absolute path and sets 10 MB files, 20 files and
     * INFO. Because this goes through the setters, the defaults are published to ThreadContext and
     * the system properties as a side effect.
     */
    static LoggerSettings getDefault()
    {
        LoggerSettings settings = new LoggerSettings();
        settings.setOut_folder(new File(ServiceEnvironment.getLogStorageDir()).getAbsolutePath());
        settings.setMax_file_size_mb(10);
        settings.setMax_files_count(20);
        settings.setLogger_level(Level.INFO.toString());
        return settings;
    }

    @Override
    public int hashCode() {
        return Objects.hash(out_folder, max_file_size_mb, max_files_count, logger_Level);
    }

    @Override
    public String toString() {
        // %n makes line breaks follow the platform separator. The default-location comment line is
        // fixed text and doesn't follow out_folder.
        return String.format(
                "#Logging setting.%n" +
                        "log:%n" +
                        "    #Specifies the path in the file system where log files will be written%n" +
                        "    #Default location: /var/log/aws-cassandra-extractor/%n" +
                        "        out_folder: %s%n%n" +
                        "    #Determines the maximum size of the log. A new log file will be created upon this.%n" +
                        "        max_file_size_mb: %s%n%n" +
                        "    #Maximum count of log storage files%n" +
                        "        max_files_count: %s%n%n" +
                        "    # Levels used for identifying the severity of an event. Levels are organized from most specific to least:%n" +
                        "    # OFF        - No events will be logged.%n" +
                        "    # ERROR      - An error in the application, possibly recoverable.%n" +
                        "    # WARN       - An event that might possible lead to an error.%n" +
                        "    # INFO       - An event for informational purposes.%n" +
                        "    # DEBUG      - A general debugging event.%n" +
                        "    # TRACE      - A fine-grained debug message, typically capturing the flow through the application.%n" +
                        "    # ALL        - All events should be logged.%n" +
                        "        logger_level: %s%n",
                out_folder,
                max_file_size_mb,
                max_files_count,
                logger_Level
        );
    }

}
