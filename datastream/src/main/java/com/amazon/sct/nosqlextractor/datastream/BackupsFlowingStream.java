/*
 * Feeds the rows of one backup data file into a CDC terminal and records the file as handled. It
 * wraps a FlowingStream and reads its metadata, node and data file to build a BACKUPS memento.
 * Those must be registered before cdcTerminal runs. close clears them, so it must come last.
 */
package com.amazon.sct.nosqlextractor.datastream;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.terminal.CDCTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.structures.FileStorageType;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

public final class BackupsFlowingStream implements AutoCloseable {
    private FlowingStream stream;
    private final Logger logger;

    private BackupsFlowingStream(final FlowingStream stream) {
        this.stream = stream;
        this.logger = stream.getLogger();
    }

    static BackupsFlowingStream of(final FlowingStream stream) {
        return new BackupsFlowingStream(stream);
    }

    /**
     * @param terminal - meta terminal.
     * @return - current class instance.
     */
    public BackupsFlowingStream metadataTerminal(final MetadataTargetTerminal terminal) {
        this.stream = this.stream.metadataTerminal(terminal);
        return this;
    }

    /**
     * @param terminal - data terminal.
     * @return - current class instance.
     */
    public BackupsFlowingStream cdcTerminal(final CDCTargetTerminal terminal) {
        // Try-with-resources closes the terminal on both success and failure. Any exception is
        // logged as critical and not rethrown, so the caller gets this instance either way. That
        // includes a second call, whose pass over the already consumed stream fails.
        try (terminal) {
            terminal.setNodeIp(this.stream.getNodeInfo().getIp());
            terminal.bindMetadata(this.stream.getMetadata());
            terminal.bindMemento(MementoDataCortege.of(this.stream.getNodeInfo().getIp(),
                    this.stream.getMetadata().getKeysSpaceName(),
                    this.stream.getMetadata().getColumnFamily(),
                    FileStorageType.BACKUPS,
                    FileUtil.getID(this.stream.getDataSource())));
            // Each DataSet is first counted by the statistic accounter, then handed to the
            // terminal.
            this.stream.forEach(terminal);
            terminal.commitCDCSetFrame();
            // Reached only after the frame commits, so a failed file is not put into backups
            // storage. The key is the data file's parent directory and the value is the file's ID.
            this.stream.getObjectInfo().getBackupsStorage().put(this.stream.getDataSource().getParentFile(),
                    FileUtil.getID(this.stream.getDataSource()));
        } catch (Exception e) {
            this.logger.TARGET_DATA_TERMINAL.writeCriticalError(e);
        }

        return this;
    }

    /**
     * Method closes underlying stream object.
     */
    @Override
    public void close() {
        this.stream.close();
    }
}
