/*
 * Sends the rows of one main data file to a data terminal, framed by begin and commit calls. The
 * memento is built once in the constructor from the wrapped stream's node IP, keyspace, column
 * family and file ID. So metadata, node info and data file must be registered before asMainStream.
 * That memento is shared by both terminal methods and dropped on close.
 */
package com.amazon.sct.nosqlextractor.datastream;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.processor.terminal.DataTargetTerminal;
import com.amazon.sct.nosqlextractor.processor.terminal.MetadataTargetTerminal;
import com.amazon.sct.nosqlextractor.structures.FileStorageType;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;
import com.amazon.sct.nosqlextractor.utils.FileUtil;

public final class MainFlowingStream implements AutoCloseable {
    private FlowingStream stream;
    private final Logger logger;

    private MementoDataCortege cortege;

    private MainFlowingStream(final FlowingStream stream) {
        this.stream = stream;
        this.logger = stream.getLogger();
        this.cortege = MementoDataCortege.of(stream.getNodeInfo().getIp(),
                stream.getMetadata().getKeysSpaceName(),
                stream.getMetadata().getColumnFamily(),
                FileStorageType.MAIN,
                FileUtil.getID(stream.getDataSource()));
    }

    static MainFlowingStream of(final FlowingStream stream) {
        return new MainFlowingStream(stream);
    }

    /**
     * @param terminal - meta terminal.
     * @return - current class instance.
     */
    public MainFlowingStream metadataTerminal(final MetadataTargetTerminal terminal) {
        this.stream = this.stream.metadataTerminal(terminal);
        return this;
    }

    /**
     * @param terminal - data terminal.
     * @return - current class instance.
     */
    public MainFlowingStream signBeginDataFrame(final DataTargetTerminal terminal) {
        // Binds the same metadata, memento and IP as dataTerminal, then only opens the frame and
        // leaves the terminal open.
        terminal.bindMetadata(this.stream.getMetadata());
        terminal.bindMemento(this.cortege);
        terminal.setIp(this.stream.getNodeInfo().getIp());

        terminal.beginDataSetFrame();

        return this;
    }

    /**
     * @param terminal - data terminal.
     * @return - current class instance.
     */
    public MainFlowingStream dataTerminal(final DataTargetTerminal terminal) {
        terminal.bindMetadata(this.stream.getMetadata());
        terminal.bindMemento(this.cortege);
        terminal.setIp(this.stream.getNodeInfo().getIp());

        // The terminal is closed whether the rows flow or fail. Exceptions are logged as critical
        // and swallowed, and the commit is skipped after a failure.
        try (terminal) {
            this.stream.forEach(terminal);
            terminal.commitDataSetFrame();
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
        // Adds the data file length to the statistics, then clears the wrapped stream's metadata,
        // node and file, so call this after the terminal methods.
        this.stream.close();
        this.cortege = null;
    }
}
