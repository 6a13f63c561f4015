package com.amazon.sct.nosqlextractor.core.memento;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.structures.FileStorageType;
import com.amazon.sct.nosqlextractor.structures.MementoDataCortege;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A processed data file of a table, kept in data/<ip>/<ks>/<cf>/<storage type>/<file id>, with the
 * numbers of the files it became.
 */
final class DataMemento extends Memento {
    static final String FOLDER = "data";
    private final MementoDataCortege cortege;

    DataMemento(MementoDataCortege cortege) {
        this.cortege = cortege;
    }

    @Override
    String getPath() {
        return FOLDER + SLASH + cortege.getIP() + SLASH + cortege.getKS() + SLASH + cortege.getCF()
                + SLASH + cortege.getStorageType() + SLASH + cortege.getCassandraId();
    }

    /**
     * The cortege itself is not serializable, so its values are kept in an array.
     */
    @Override
    Serializable serialize() {
        // The order here is the order assemble reads back by index: ip, keyspace, table, storage
        // type, id, sub id list. Changing one side without the other breaks files already saved.
        return new Object[]{cortege.getIP(), cortege.getKS(), cortege.getCF(), cortege.getStorageType(),
                cortege.getCassandraId(), cortege.getSubIdList()};
    }

    @SuppressWarnings("unchecked")
    static MementoDataCortege assemble(File file, Logger logger) {
        // Null when the file can't be read. The restorer drops such entries after reading.
        Object[] values = (Object[]) read(file, logger);
        if (values == null) {
            return null;
        }
        // Each cast throws ClassCastException if the saved array holds other types at these
        // positions.
        MementoDataCortege cortege = MementoDataCortege.of((String) values[0], (String) values[1],
                (String) values[2], (FileStorageType) values[3], (Integer) values[4]);
        cortege.setSubIdList((ArrayList<Integer>) values[5]);
        return cortege;
    }

    @Override
    public String toString() {
        return "DataMemento{" + cortege + '}';
    }
}
