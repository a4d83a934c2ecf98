/*
 * Gives typed access to one persistent class stored in HBase. Each method resolves the table from
 * the metamodel's table annotation and converts between objects and tuples with
 * PersistenceModelTranslator. All storage calls are delegated to HBaseOperations. Reads return
 * lists of objects built from the returned tuples. Writes build one tuple per object per column
 * family and send the whole batch in one call.
 */
package com.avos.backend.hbase.persistence.repository;

import com.avos.backend.hbase.HasHBaseId;
import com.avos.backend.hbase.meta.Metamodel;
import com.avos.backend.hbase.persistence.model.PersistenceModel;
import com.avos.backend.hbase.persistence.model.PersistenceModelTranslator;
import com.avos.backend.hbase.persistence.operation.HBaseOperations;
import com.avos.backend.hbase.util.ConversionUtils;
import com.avos.backend.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Repository that manipulates persistence objects
 * <pre>
 * T: persistence class type
 * </pre>
 */
public class Repository<T extends HasHBaseId> {

    private final transient Class<T> clazz;
    /**
     * The metamodel supplies both the table annotation and the column mapping used by every
     * translation.
     */
    private final transient Metamodel metamodel;
    private HBaseOperations hbaseOperations;

    public Repository(Class<T> clazz, Metamodel metamodel, HBaseOperations hbaseOperations) {
        this.clazz = clazz;
        this.metamodel = metamodel;
        this.hbaseOperations = hbaseOperations;
    }

    public void create(T pojo) {
        // Creation and update share one path: a null family array makes update use the object's
        // own column families.
        update(pojo, (String[])null);
    }

    public List<T> read() {
        // Scans the whole table, limited to the columns the metamodel maps.
        List<PersistenceModel.Tuple> tuples = hbaseOperations.scanByColumns(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()),
                PersistenceModelTranslator.toColumns(metamodel));
        return PersistenceModelTranslator.toPojos(tuples, clazz, metamodel);
    }

    public T readByRowKey(byte[] rowKey, String cf) {
        List<T> ts = readByRowKeys(new byte[][]{rowKey}, cf);

        // Returns null unless exactly one object comes back for the key.
        if (ts != null && ts.size() == 1) {
            return ts.get(0);
        }

        return null;
    }

    public List<T> readByRowKeys(byte[][] rowKeys, String cf) {
        // Builds one Row per key in the order given; the same column family applies to every key.
        List<PersistenceModel.Row> rows = new ArrayList<>(rowKeys.length);
        for (byte[] rowKey : rowKeys) {
            rows.add(new PersistenceModel.Row(rowKey));
        }

        List<PersistenceModel.Tuple> tuples = hbaseOperations.getTuples(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()), rows, cf);

        return PersistenceModelTranslator.toPojos(tuples, clazz, metamodel);
    }

    public T resultToObjectRaw(Result result) {
        // Converts a raw Result, keeping a single version of each cell, without any table lookup.
        PersistenceModel.Tuple tuple = hbaseOperations.resultToTupleSingleVersion(result);
        return PersistenceModelTranslator.toPojo(tuple, clazz, metamodel);
    }

    public List<T> scanSingleVersionsBySingleColumnValueFilter(List<PersistenceModel.SinglColumnValue> matchingColumns) {
        List<PersistenceModel.Tuple> tuples = hbaseOperations.scanBySingleColumnValueFilters(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()),
                matchingColumns);
        return PersistenceModelTranslator.toPojos(tuples, clazz, metamodel);
    }

    public List<T> scanSingleVersionsByPrefixFilter(byte[] prefixBytes, String cf) {
        List<PersistenceModel.Tuple> tuples = hbaseOperations.scanSingleVersionsByPrefixFilter(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()),
                prefixBytes, cf);
        return PersistenceModelTranslator.toPojos(tuples, clazz, metamodel);
    }

    public List<T> scanMultiVersionsByPrefixFilter(byte[] prefixBytes, String cf, boolean aggregate) {
        // Wraps the single prefix in a list, so both variants share one scan path.
        return scanMultiVersionsByPrefixFilters(Utils.asList(prefixBytes), cf, aggregate);
    }

    public List<T> scanMultiVersionsByPrefixFilters(List<byte[]> prefixByteList, String cf, boolean aggregate) {
        List<PersistenceModel.Tuple> tuples = hbaseOperations.scanMultiVersionsByPrefixFilters(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()),
                prefixByteList, cf, aggregate);

        return PersistenceModelTranslator.toPojos(tuples, clazz, metamodel);
    }

    public void update(T pojo) {
        update(pojo, (String[])null);
    }

    public void update(T pojo, String cf) {
        // A null cf still makes a one-element array, so it does not fall back to the object's
        // column families.
        update(pojo, new String[]{cf});
    }

    public void update(T pojo, String[] cfs) {
        update(Utils.asList(pojo), cfs);
    }

    public void update(List<T> pojos) {
        update(pojos, (String[])null);
    }

    public void update(List<T> pojos, String cf) {
        update(pojos, new String[]{cf});
    }

    public void update(List<T> pojos, String[] cfs) {
        // Null or empty input returns without contacting HBase.
        if (pojos == null || pojos.size() == 0) {
            return;
        }

        List<PersistenceModel.Tuple> tups = new ArrayList<PersistenceModel.Tuple>(pojos.size());

        // if no cfs defined, then use the cfs from the object
        if (cfs == null || cfs.length == 0) {
            // The families of the first element are applied to every element, so that element must
            // be non-null in this case.
            cfs = pojos.get(0).getColumnFamilies();
        }

        for (T pojo : pojos) {
            if (pojo == null) {
                continue;
            }

            // Produces one tuple per object per family. For example, 2 objects and 3 families give
            // 6 tuples in a single updateTuples call.
            for (String cf : cfs) {
                PersistenceModel.Tuple tuple = PersistenceModelTranslator.toTuple(clazz, pojo, cf, metamodel);
                tups.add(tuple);
            }
        }

        hbaseOperations.updateTuples(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()), tups);
    }

    public void createWithCheck(T pojo, byte[] rowKey, PersistenceModel.SinglColumnValue col, String cf) {
        // Only the given family is converted. The conditional check against the given row and
        // column is done by HBaseOperations.checkAndPutTuple.
        PersistenceModel.Tuple tuple = PersistenceModelTranslator.toTuple(clazz, pojo, cf, metamodel);

        hbaseOperations.checkAndPutTuple(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()),
                tuple, new PersistenceModel.Row(rowKey), col);
    }

    public void deleteById(Object id) {
        // The row key is the id serialized according to its runtime class, so a null id fails
        // here.
        Class idClass = id.getClass();
        hbaseOperations.deleteRow(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()),
                new PersistenceModel.Row(ConversionUtils.serialize(idClass, id, null)));
    }

    public void deleteByPrefix(String prefix, String cf) {
        byte[] cfBytes = null;
        // A null or empty family passes null family bytes to the delete scan.
        if (!Utils.isNullOrEmptyString(cf)) {
            cfBytes = Bytes.toBytes(cf);
        }

        // Bytes.toBytes encodes the prefix as UTF-8 for matching against row keys.
        hbaseOperations.deleteByPrefixScan(
                PersistenceModel.Table.fromAnnotation(metamodel.getClassMapping().getTableAnnotation()),
                Bytes.toBytes(prefix), cfBytes);
    }

}
