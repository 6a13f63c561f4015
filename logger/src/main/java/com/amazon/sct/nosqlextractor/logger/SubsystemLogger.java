package com.amazon.sct.nosqlextractor.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * This class allows prepare custom logger, that lies on log4j 
 */
public final class SubsystemLogger {
    final org.apache.logging.log4j.core.Logger logger;

    SubsystemLogger(Subsystem subsystem) {
        // The cast requires log4j-core to be the active implementation. Otherwise it throws
        // ClassCastException.
        this.logger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(subsystem.getName());
    }
    
    /**
     * The name is the task ID, a space, then the subsystem name, for example "t1 DATA EXTRACTION
     * MEMENTO".
     */
    SubsystemLogger(String taskID, Subsystem subsystem) {
        this.logger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(taskID + " "+ subsystem.getName() );
    }

    /**
     * Resets the logger level to the specified level.
     * @param logLevel log level.
     */
    public void setLogLevel(Level logLevel) {
        this.logger.setLevel(logLevel);
    }
    
    /**
     * Writes trace message on trace level. This method is compatible to {@link String.format}
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeTrace(String format, Object... args) {
        // In log4j a larger intLevel means more verbose: OFF is 0, FATAL 100, ERROR 200, WARN 300,
        // INFO 400, DEBUG 500, TRACE 600. The message is formatted only when the logger's level
        // lets TRACE through.
        if (this.logger.getLevel().intLevel() >= Level.TRACE.intLevel()) {
            // String.format runs only after the level check, so filtered messages cost no
            // formatting.
            this.logger.trace(String.format(format, args));
        }
    }
    
    /**
     * Writes trace message on trace level. 
     * @param msg trace message to write
     */
    public void writeTrace(String msg) {
            this.logger.trace(msg);
    }

    /**
     * Writes debug message on debug level. This method is compatible to {@link String.format}
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeDebug(String format, Object... args) {
        // The check passes only for DEBUG, TRACE or ALL loggers (intLevel 500 or more).
        if (this.logger.getLevel().intLevel() >= Level.DEBUG.intLevel()) {
            this.logger.debug(String.format(format, args));
        }
    }

    /**
     * Writes debug message on debug level. 
     * @param msg debug message to write
     */
    public void writeDebug(String msg) {
        this.logger.debug(msg);
    }

    /**
     * Writes error on debug level, using its message as description text. 
     * @param error the caught error
     */
    public void writeDebug(Throwable error) {
        // A Throwable with a null message logs a null text, but the stack trace is still attached.
        this.logger.debug(error.getMessage(), error);
    }

    /**
     * Writes info message on info level. This method is compatible to {@link String.format}
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeInfo(String format, Object... args) {
        if (this.logger.getLevel().intLevel() >= Level.INFO.intLevel()) {
            this.logger.info(String.format(format, args));
        }
    }

    /**
     * Writes info message on info level. 
     * @param msg info message to write
     */
    public void writeInfo(String msg) {
        this.logger.info(msg);
    }


    /**
     * Writes warning message on warn level. This method is compatible to {@link String.format}
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeWarning(String format, Object... args) {
        if (this.logger.getLevel().intLevel() >= Level.WARN.intLevel()) {
            this.logger.warn(String.format(format, args));
        }
    }


    /**
     * Writes warning message on warn level. 
     * @param msg warning message to write
     */
    public void writeWarning(String msg) {
        this.logger.warn(msg);
    }

    /**
     * Writes error message on error level. This method is compatible to {@link String.format}
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeError(String format, Object... args) {
        // The check passes for every level except OFF, since OFF is 0 and ERROR is 200.
        if (this.logger.getLevel().intLevel() >= Level.ERROR.intLevel()) {
            this.logger.error(String.format(format, args));
        }
    }

    /**
     * Writes error message to log file.
     * @param msg message text to write
     */
    public void writeError(String msg) {
        this.logger.error(msg);
    }

    /**
     * Writes error message. This construct, write error message to log file, using message returned by exception as an error description text.
     * @param error the caught error
     */
    public void writeError(Throwable error) {
        // Passes the Throwable itself as the message object, with no separate throwable argument.
        this.logger.error(error);
    }

    /**
     * Writes error message on error level. This method is compatible to {@link String.format}
     * @param error the caught error
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeError(Throwable error, String format, Object... args) {
        if (this.logger.getLevel().intLevel() >= Level.ERROR.intLevel()) {
            this.logger.error(String.format(format, args), error);
        }
    }

    /**
     * Writes error message. This construct, write error message to log file, using provided text as a description text.
     * @param error the caught error
     * @param msg message that describes what application attempt to do
     */
    public void writeError(Throwable error, String msg) {
        this.logger.error(msg, error);
    }

    /**
     * Writes critical message on fatal level. This method is compatible to {@link String.format}
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeCriticalError(String format, Object... args) {
        // The check passes for any level other than OFF.
        if (this.logger.getLevel().intLevel() >= Level.FATAL.intLevel()) {
            this.logger.fatal(String.format(format, args));
        }
    }

    /**
     * Writes critical error description.
     * @param msg text that describes critical error
     */
    public void writeCriticalError(String msg) {
        this.logger.fatal(msg);
    }

    /**
     * Writes critical error to log file. This method adds critical error to log file, using exception as a description text.
     * @param error the caught error
     */
    public void writeCriticalError(Throwable error) {
        this.logger.fatal(error.getMessage(), error);
    }

    /**
     * Writes critical message on fatal level. This method is compatible to {@link String.format}
     * @param error the caught error
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void writeCriticalError(Throwable error, String format, Object... args) {
        if (this.logger.getLevel().intLevel() >= Level.FATAL.intLevel()) {
            this.logger.fatal(String.format(format, args),error);
        }
    }

    /**
     * Writes critical error to log file. This method adds critical error to log file, using provided text, as a description text.
     * @param error the caught error
     * @param msg text that describes critical error
     */
    public void writeCriticalError(Throwable error, String msg) {
        this.logger.fatal(msg, error);
    }
    
    /**
     * Write message of predefined type.
     * @param type type of message - INFO, WARNING etc
     * @param msg text of message
     */
    public void write( MessageType type, String msg) {
        // The level comes from the message type, so MANDATORY messages are emitted at DEBUG.
        this.logger.log(getLevelByMessageType(type), msg);
    }

    /**
     * Write message of predefined type. This method is compatible to {@link String.format}
     * @param type type of message - INFO, WARNING etc
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void write( MessageType type, String format, Object... args) {
        this.logger.log(getLevelByMessageType(type),String.format(format, args));
    }

    /**
     * Writes message of predefined type together with an error. This method is compatible to {@link String.format}
     * @param type type of message - INFO, WARNING etc
     * @param error the caught error
     * @param format format of the message to write
     * @param args parameter to be converted
     */
    public void write( MessageType type, Throwable error, String format, Object... args) {
        this.logger.log(getLevelByMessageType(type),String.format(format, args), error);
    }

    /**
     * Map <code>MessageType</code> with the value of Log4j Logger <code>Level</code>.
     * @param type type of message - INFO, WARNING etc.
     */
    private Level getLevelByMessageType( MessageType type) {
        // DEBUG and MANDATORY both map to DEBUG. Any other constant falls through to ALL.
        switch (type) {
            case TRACE:
                return Level.TRACE;
            case INFO:
                return Level.INFO;
            case ERROR:
                return Level.ERROR;
            case WARNING:
                return Level.WARN;
            case CRITICAL:
                return Level.FATAL;
            case DEBUG:
            case MANDATORY:
                return Level.DEBUG;
            default:
                return Level.ALL;
        }
    }
}
