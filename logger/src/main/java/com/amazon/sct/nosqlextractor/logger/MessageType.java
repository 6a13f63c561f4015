package com.amazon.sct.nosqlextractor.logger;

/**
 * Types of messages written through SubsystemLogger.write, each maps to a log4j Level.
 */
public enum MessageType {
    TRACE,
    DEBUG,
    INFO,
    /**
     * WARNING is logged at log4j WARN and CRITICAL at FATAL.
     */
    WARNING,
    ERROR,
    CRITICAL,
    MANDATORY
}
