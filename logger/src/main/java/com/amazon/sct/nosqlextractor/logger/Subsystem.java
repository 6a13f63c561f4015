package com.amazon.sct.nosqlextractor.logger;

/**
 * Class incapsulate subsystem enumerator. Points to hierarchy of definitions for log4j Logger.
 */
public enum Subsystem {
    
    /**
     * Each constant becomes part of a log4j logger name through getName().
     */
    CONFIGURATOR, 
    CRYPTOGRAPHER,
    SSH,
    AGENT, 
    AGENT_API,
    GENERAL,
    TEST,
    SOURCE_DATA_PROVIDER,
    SUBSTITUTED_PROVIDER,
    TARGET_DATA_TERMINAL,
    MEMENTO,
    MOUNT,
    S3CARRIER,
    MAIN_THREAD_POOL,
    UTILITY_THREAD_POOL,
    SERVICE_THREAD_POOL,
    TRANSFER_THREAD_POOL,
    STATISTICS;
    
    /**
     * @return the log4j logger name of this subsystem
     */
    public String getName() {
        // Logger name used by log4j, for example GENERAL gives "DATA EXTRACTION GENERAL".
        return "DATA EXTRACTION " + this.name();
    }
}
