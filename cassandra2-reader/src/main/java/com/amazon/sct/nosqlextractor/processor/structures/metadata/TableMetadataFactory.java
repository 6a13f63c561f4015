/*
 * Turns a Cassandra CFMetaData table definition plus its ObjectInfo into a TableMetadata that
 * holds one ColumnMetadata per column. Collections, user types and tuples get nested metadata.
 * Columns are gathered in this order: partition key, clustering, static, regular, and then the
 * compact value column if there is one. getMetadataFor sorts each type into collection, UDT, tuple
 * or scalar, and the builders for the first three call it again on their inner types, so nesting
 * of any depth is reproduced. Every nested entry carries the outer column's name and kind.
 */
package com.amazon.sct.nosqlextractor.processor.structures.metadata;

import com.amazon.sct.nosqlextractor.NarrowingTypeUtils;
import com.amazon.sct.nosqlextractor.processor.origin.Release2DataTypes;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;
import com.amazon.sct.nosqlextractor.structures.metadata.ColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.MapColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.ScalarColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.SequenceColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TableMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.TupleColumnMetadata;
import com.amazon.sct.nosqlextractor.structures.metadata.UDTColumnMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CollectionType;
import org.apache.cassandra.db.marshal.TupleType;
import org.apache.cassandra.db.marshal.UserType;

/**
 * Factory class which creates {@link TableMetadata} preserving nested structure.
 */
public final class TableMetadataFactory {

    private TableMetadataFactory() {}
    /**
     * Synchronized on the class, so concurrent calls build their results one at a time.
     */
    public static synchronized TableMetadata retrieveTableMetadata(ObjectInfo info, CFMetaData cfMetaData) {

        // The cluster key and table ID come from the ObjectInfo, while the keyspace and table
        // names come from the Cassandra metadata.
        return TableMetadata.getBuilder()
                .setClusterKey(info.getClusterName())
                .setKeysSpaceName(cfMetaData.ksName)
                .setColumnFamily(cfMetaData.cfName)
                .setColumns(collectColumnsMeta(cfMetaData))
                .setTableID(info.getTableId())
                .setInfo(info)
                .build();
    }

    private static List<ColumnMetadata> collectColumnsMeta(CFMetaData meta) {
        // A table with no columns yields the immutable empty list rather than a fresh ArrayList.
        if (meta.allColumns().isEmpty()) {
            return Collections.emptyList();
        }
        List<ColumnMetadata> result = new ArrayList<>();
        // The order of these calls sets each column's position in the result, so keys always come
        // before static and regular columns.
        collectKeyColumns(ColumnKind.PARTITION_KEY, meta.partitionKeyColumns(), result);
        collectKeyColumns(ColumnKind.CLUSTERING_COLUMN, meta.clusteringColumns(), result);
        collectKeyColumns(ColumnKind.STATIC, meta.staticColumns(), result);
        collectKeyColumns(ColumnKind.REGULAR, meta.regularColumns(), result);
        // A compact table with clustering keeps its one value column apart from the regular ones.
        if (meta.compactValueColumn() != null) {
            result.add(getMetadataFor(ColumnKind.REGULAR, meta.compactValueColumn()));
        }

        return result;
    }

    private static void collectKeyColumns(ColumnKind columnKind,
                                          Collection<ColumnDefinition> keys,
                                          List<ColumnMetadata> result) {
        for (ColumnDefinition definition : keys) {
            result.add(getMetadataFor(columnKind, definition));
        }
    }

    private static ColumnMetadata getMetadataFor(ColumnKind columnKind, ColumnDefinition definition) {
        return getMetadataFor(definition.type, columnKind, definition);
    }
    
    /**
     * Collection is tested first, then UDT, then tuple, and anything left is treated as a scalar.
     * For example, list<frozen<tuple<int,text>>> becomes a sequence whose element is a tuple of
     * two scalars.
     */
    private static ColumnMetadata getMetadataFor(AbstractType type, ColumnKind columnKind, ColumnDefinition definition) {
        if (NarrowingTypeUtils.isCollection(type)) {
            return getMetadataForCollection(type, columnKind, definition);
        }
        if (NarrowingTypeUtils.isUDT(type)) {
            return getMetadataForFrozen(type, columnKind, definition);
        }
        if (NarrowingTypeUtils.isTuple(type)) {
            return getMetadataForTuple(type, columnKind, definition);
        }
        return getMetadataForScalar(type, columnKind, definition);
    }

    private static ColumnMetadata getMetadataForTuple(AbstractType type, ColumnKind columnKind,  ColumnDefinition definition) {
        List<ColumnMetadata> types = new ArrayList<>();
        TupleType tupleType = (TupleType) type;
        // Tuple components are unnamed, so each becomes an entry in position order, labelled with
        // the outer column's name.
        for (AbstractType abstractType : tupleType.allTypes()) {
            types.add(getMetadataFor(abstractType, columnKind, definition));
        }
        return new TupleColumnMetadata(
                Release2DataTypes.getDataType(type),
                types.toArray(new ColumnMetadata[types.size()]),
                definition.name.toString() ,
                columnKind);
    }


    private static ColumnMetadata getMetadataForCollection(AbstractType type, ColumnKind columnKind,  ColumnDefinition definition) {
        CollectionType collectionType = (CollectionType) type;
        // Map is the only collection kind with separate key and value types; lists and sets go to
        // the sequence builder.
        if (collectionType.kind == CollectionType.Kind.MAP) {
            return getMetadataForMapCollection(collectionType, columnKind, definition);
        }
        return getMetadataForSequenceCollection(collectionType, columnKind, definition);
    }

    private static ColumnMetadata getMetadataForSequenceCollection(CollectionType type, ColumnKind columnKind,  ColumnDefinition definition) {
    	// A list's elements come from its value comparator and a set's from its name comparator,
    	// because in Cassandra 2 a set stores its elements in the cell names.
    	ColumnMetadata element  = getMetadataFor(
                type.kind == CollectionType.Kind.LIST ? type.valueComparator() : type.nameComparator(),
                columnKind,
                definition);
        return new SequenceColumnMetadata(
                Release2DataTypes.getDataType(type),
                element,
                definition.name.toString(),
                columnKind);
    }


    private static ColumnMetadata getMetadataForScalar(AbstractType type, ColumnKind columnKind,  ColumnDefinition definition) {
        return new ScalarColumnMetadata(Release2DataTypes.getDataType(type), definition.name.toString(),columnKind);
    }

    private static ColumnMetadata getMetadataForFrozen(AbstractType type, ColumnKind columnKind,  ColumnDefinition definition) {
        UserType userType = (UserType) type;
        // Field types and field names are paired by index i, so both arrays line up; a user type
        // with no fields yields two empty arrays.
        int fieldsSize = userType.fieldTypes().size();
        ColumnMetadata[] columnMetadata = new ColumnMetadata[fieldsSize];
        String[] columnNames = new String[fieldsSize];
        for (int i = 0; i < columnMetadata.length; i++) {
            columnMetadata[i] = getMetadataFor(userType.fieldTypes().get(i), columnKind, definition);
            columnNames[i] = userType.fieldNameAsString(i);
        }
        return new UDTColumnMetadata(Release2DataTypes.getDataType(userType),
                columnNames,
                columnMetadata,
                definition.name.toString(),
                columnKind);
    }
    
 
    private static ColumnMetadata getMetadataForMapCollection(CollectionType type, ColumnKind columnKind,  ColumnDefinition definition) {
        // The key type comes from the name comparator and the value type from the value
        // comparator, so map<text,int> gives a text scalar key and an int scalar value.
        ColumnMetadata name = getMetadataFor(type.nameComparator(), columnKind, definition);
        ColumnMetadata value = getMetadataFor(type.valueComparator(), columnKind, definition);
        return new MapColumnMetadata(Release2DataTypes.getDataType(type), name, value, definition.name.toString(),columnKind);
    }


}
