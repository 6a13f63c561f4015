package com.amazon.sct.nosqlextractor.structures.metadata;

import com.amazon.sct.nosqlextractor.processor.origin.Release3DataTypes;
import com.amazon.sct.nosqlextractor.structures.ColumnKind;
import com.amazon.sct.nosqlextractor.structures.ObjectInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.db.Columns;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CollectionType;
import org.apache.cassandra.db.marshal.TupleType;
import org.apache.cassandra.db.marshal.UserType;

/**
 * This class create TableMetadata.
 */
public final class TableMetadataFactory
{
	/**
	 * Util class - hide constructor
	 */
	private TableMetadataFactory()
	{
	}

	/**
	 * Builds TableMetadata for the given table. See {@link TableMetadata} for more details
	 *
	 * @param info
	 *            ObjectInfo instance
	 * @param cfMetaData
	 *            CFMetaData instance
	 * @return calculated TableMetadata instance
	 */
	public static synchronized TableMetadata retrieveTableMetadata(final ObjectInfo info, final CFMetaData cfMetaData)
	{
		// This is synchronized, so only one table's metadata is built at a time across the whole
		// JVM.
		return TableMetadata.getBuilder().setClusterKey(info.getClusterName())
				.setKeysSpaceName(cfMetaData.ksName)
				.setColumnFamily(cfMetaData.cfName)
				.setColumns(collectColumnsMeta(cfMetaData))
				.setTableID(info.getTableId())
				.setInfo(info)
				.setDuplicateCFName(info.isDuplicateCFName())
				.setHasCompactionColumns(cfMetaData.compactValueColumn() != null)
				.build();
	}

	/**
	 * Method collects all columns MetaData for specific Table
	 *
	 * @param meta
	 *            CFMetaData instance
	 * @return List of ColumnMetadata instances
	 */
	private static List<ColumnMetadata> collectColumnsMeta(final CFMetaData meta)
	{
		// A table with no columns gets an immutable empty list, so callers must not add to it.
		if (meta.allColumns().isEmpty())
		{
			return Collections.emptyList();
		}
		List<ColumnMetadata> result = new ArrayList<>();
		// The list order is partition keys, then clustering columns, then statics, then regular
		// columns. Consumers may rely on this position order.
		collectKeyColumns(ColumnKind.PARTITION_KEY, meta.partitionKeyColumns(), result);
		// For compact tables without clustering, the hidden clustering and regular columns are left
		// out, and only partition keys and statics are kept.
		if (!meta.isStaticCompactTable())
		{
			collectKeyColumns(ColumnKind.CLUSTERING_COLUMN, meta.clusteringColumns(), result);
		}
		collectColumns(ColumnKind.STATIC, meta.partitionColumns().statics, result);
		if (!meta.isStaticCompactTable())
		{
			// The false argument selects the regular, non-static columns.
			collectColumns(ColumnKind.REGULAR, meta.partitionColumns().columns(false), result);
		}
		return result;
	}

	/**
	 * Method collects all metadata for specific key Columns
	 *
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param keys
	 *            as Collection of ColumnDefinition items to resolve
	 * @param result
	 *            target list of resolved ColumnMetadata items
	 */
	private static void collectKeyColumns(final ColumnKind columnKind, final Collection<ColumnDefinition> keys,
			final List<ColumnMetadata> result)
	{
		for (final ColumnDefinition definition : keys)
		{
			result.add(getMetadataFor(columnKind, definition));
		}
	}

	/**
	 * Method collects all metadata for specific non-key Columns
	 *
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param keys
	 *            as Columns (see {@link Columns} class) items to resolve
	 * @param result
	 *            target list of resolved ColumnMetadata items
	 */
	private static void collectColumns(final ColumnKind columnKind, final Columns keys,
			final List<ColumnMetadata> result)
	{
		// Columns are visited in select order, which sets their position in the result.
		for (final Iterator<ColumnDefinition> it = keys.selectOrderIterator(); it.hasNext(); )
		{
			final ColumnDefinition definition = it.next();
			result.add(getMetadataFor(columnKind, definition));
		}
	}

	/**
	 * Method collects metadata for ColumnDefinition item
	 *
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return ColumnMetadata instance
	 */
	private static ColumnMetadata getMetadataFor(final ColumnKind columnKind, final ColumnDefinition definition)
	{
		// Dispatch starts from the column's declared type. Nested types recurse with the same kind
		// and definition, so every nested metadata object carries the outer column's name.
		return getMetadataFor(definition.type, columnKind, definition);
	}

	/**
	 * Method collects metadata for AbstractType instance
	 *
	 * @param type
	 *            as AbstractType type instance
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return ColumnMetadata instance
	 */
	private static ColumnMetadata getMetadataFor(final AbstractType type, final ColumnKind columnKind,
			final ColumnDefinition definition)
	{
		// The order of these checks matters. Collections and tuples are tested before the
		// freezable check, because freezable types are assumed here to be user types and are cast
		// to UserType.
		if (type.isCollection())
		{
			return getMetadataForCollection(type, columnKind, definition);
		} else if (type.isTuple())
		{
			return getMetadataForTuple(type, columnKind, definition);
		} else if (type.isFreezable())
		{
			return getMetadataForFrozen(type, columnKind, definition);
		} else
		{
			return getMetadataForScalar(type, columnKind, definition);
		}
	}

	/**
	 * Method collects metadata for tuple type instance
	 *
	 * @param type
	 *            as AbstractType type instance
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return TupleColumnMetadata instance
	 */
	private static ColumnMetadata getMetadataForTuple(final AbstractType type, final ColumnKind columnKind,
			final ColumnDefinition definition)
	{
		final List<ColumnMetadata> types = new ArrayList<>();
		// Each tuple component becomes a nested metadata entry, in component order.
		for (final AbstractType abstractType : ((TupleType) type).allTypes())
		{
			types.add(getMetadataFor(abstractType, columnKind, definition));
		}
		return new TupleColumnMetadata(Release3DataTypes.getDataType(type),
				types.toArray(new ColumnMetadata[types.size()]), definition.name.toString(), columnKind);
	}

	/**
	 * Method collects metadata for collection type instance
	 *
	 * @param type
	 *            as AbstractType type instance
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return ColumnMetadata instance
	 */
	private static ColumnMetadata getMetadataForCollection(final AbstractType type, final ColumnKind columnKind,
			final ColumnDefinition definition)
	{
		final CollectionType collectionType = (CollectionType) type;
		if (collectionType.kind == CollectionType.Kind.MAP)
		{
			return getMetadataForMapCollection(collectionType, columnKind, definition);
		} else
		{
            return getMetadataForSequenceCollection(collectionType, columnKind, definition);
		}
	}


	/**
	 * Method collects metadata for sequence collection type instance
	 *
	 * @param type
	 *            as CollectionType type instance
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return ColumnMetadata instance
	 */
    private static ColumnMetadata getMetadataForSequenceCollection(final CollectionType type, final ColumnKind columnKind,
            final ColumnDefinition definition)
    {
        final ColumnMetadata element = getMetadataFor(
                type.kind == CollectionType.Kind.LIST ? type.valueComparator() : type.nameComparator(),
                columnKind, definition);
        return new SequenceColumnMetadata(Release3DataTypes.getDataType(type), element, definition.name.toString(),
                columnKind);
    }

	/**
	 * Method collects metadata for scalar type instance
	 *
	 * @param type
	 *            as AbstractType type instance
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return ColumnMetadata instance
	 */
	private static ColumnMetadata getMetadataForScalar(final AbstractType type, final ColumnKind columnKind,
			final ColumnDefinition definition)
	{
		return new ScalarColumnMetadata(Release3DataTypes.getDataType(type), definition.name.toString(), columnKind);
	}

	/**
	 * Method collects metadata for frozen type instance
	 *
	 * @param type
	 *            as AbstractType type instance
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return ColumnMetadata instance
	 */
	private static ColumnMetadata getMetadataForFrozen(final AbstractType type, final ColumnKind columnKind,
			final ColumnDefinition definition)
	{
		// Field types and field names are filled at the same index, so columnNames[i] labels
		// columnMetadata[i].
		final UserType userType = (UserType) type;
		final int fieldsSize = userType.fieldTypes().size();
		final ColumnMetadata[] columnMetadata = new ColumnMetadata[fieldsSize];
		final String[] columnNames = new String[fieldsSize];
		for (int i = 0; i < fieldsSize; i++)
		{
			columnMetadata[i] = getMetadataFor(userType.fieldTypes().get(i), columnKind, definition);
			columnNames[i] = userType.fieldNameAsString(i);
		}

		return new UDTColumnMetadata(Release3DataTypes.getDataType(userType), columnNames, columnMetadata,
				definition.name.toString(), columnKind);
	}

	/**
	 * Method collects metadata for map collection type instance
	 *
	 * @param type
	 *            as CollectionType type instance
	 * @param columnKind
	 *            as ColumnKind type instance
	 * @param definition
	 *            as ColumnDefinition item to resolve
	 * @return ColumnMetadata instance
	 */
	private static ColumnMetadata getMetadataForMapCollection(final CollectionType type, final ColumnKind columnKind,
			final ColumnDefinition definition)
	{

		// For a map, the key type comes from the name comparator and the value type from the value
		// comparator.
		final ColumnMetadata name = getMetadataFor(type.nameComparator(), columnKind, definition);
		final ColumnMetadata value = getMetadataFor(type.valueComparator(), columnKind, definition);
		return new MapColumnMetadata(Release3DataTypes.getDataType(type), name, value, definition.name.toString(),
				columnKind);
	}

}
