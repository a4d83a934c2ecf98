/*
 * Maps the persistence model (Table, Tuple, Row, Cell, Column) onto HBase admin calls and Put,
 * Get, Delete and Scan requests, and maps results back into Tuples. Each data method borrows an
 * HTableInterface by table name from the injected HBaseTableFactory and hands it back through
 * putHTable in a finally block. initialize runs as a Spring @PostConstruct step and reads the
 * timeout settings. When the timeout flag is on, puts and multi-gets run on a cached thread pool,
 * and the caller waits at most executionTimeoutSeconds for them. Scans produce either the newest
 * value per cell, or one Tuple per timestamp, which can be merged into one Tuple per row. Failures
 * are passed to HBaseException.exceptionFilter.
 */
package com.avos.backend.hbase.persistence.operation;

import static ch.lambdaj.Lambda.having;
import static ch.lambdaj.Lambda.on;
import static ch.lambdaj.Lambda.select;
import static org.hamcrest.Matchers.any;
import static org.hamcrest.Matchers.not;

import ch.lambdaj.Lambda;
import ch.lambdaj.collection.LambdaCollections;

import com.avos.backend.hbase.HBaseTableFactory;
import com.avos.backend.hbase.persistence.model.PersistenceModel.Cell;
import com.avos.backend.hbase.persistence.model.PersistenceModel.Column;
import com.avos.backend.hbase.persistence.model.PersistenceModel.Row;
import com.avos.backend.hbase.persistence.model.PersistenceModel.SinglColumnValue;
import com.avos.backend.hbase.persistence.model.PersistenceModel.Table;
import com.avos.backend.hbase.persistence.model.PersistenceModel.Tuple;
import com.avos.backend.util.DateUtils;
import com.avos.backend.util.LogUtils;
import com.avos.backend.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FilterList.Operator;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The executor es and the two parsed settings are shared by every caller of this bean. No other
 * per-call state lives in fields.
 */
@Component
public final class HBaseOperations {

  @Autowired
  private HBaseTableFactory hbaseTableFactory;

  /**
   * Raw injected text. initialize parses it with Integer.parseInt, so a non-numeric value makes
   * bean initialization fail with NumberFormatException.
   */
  @Value("$hbase{hbase.executiontimeoutsec}")
  private String executionTimeoutConfig;

  /**
   * Raw flag text. Boolean.parseBoolean treats only "true", in any letter case, as true, and every
   * other value as false.
   */
  @Value("$hbase{hbase.useexecutiontimeout}")
  private String useExecutionTimeoutConfig;

  /**
   * Seconds each timed put or get waits in Future.get. The value stays 0 until initialize runs.
   */
  private int executionTimeoutSeconds = 0;

  private boolean useExecutionTimeout = false;

  /**
   * Created only when the flag setting is present. When the setting is absent, useExecutionTimeout
   * is false, so no method reaches es.submit.
   */
  private ExecutorService es;

  private static final int DEFAULT_EXECUTION_TIMEOUT_SECONDS = 2;

  @PostConstruct
  public void initialize() {
    // A missing setting falls back to DEFAULT_EXECUTION_TIMEOUT_SECONDS, so an unset value gives a
    // 2 second wait.
    if (Utils.isInitializedInjectedParameter(executionTimeoutConfig)) {
      executionTimeoutSeconds = Integer.parseInt(executionTimeoutConfig);
    } else {
      executionTimeoutSeconds = HBaseOperations.DEFAULT_EXECUTION_TIMEOUT_SECONDS;
    }

    if (Utils.isInitializedInjectedParameter(useExecutionTimeoutConfig)) {
      useExecutionTimeout = Boolean.parseBoolean(useExecutionTimeoutConfig);
      // The pool is created whenever the setting is present, whatever value the setting parses to.
      es = Executors.newCachedThreadPool();
    } else {
      useExecutionTimeout = false;
    }
  }

  public HBaseTableFactory getHbaseTableFactory() {
    return hbaseTableFactory;
  }

  public void setHbaseTableFactory(HBaseTableFactory hbaseTableFactory) {
    this.hbaseTableFactory = hbaseTableFactory;
  }

  public void createTable(Table table) {
    try {
      this.hbaseTableFactory.createTable(table.getName(), table.getColumnFamilies(),
          table.getInMemory(), table.getVersions(), table.getRegionSplits());
    } catch (Exception ex) {
      HBaseException.exceptionFilter(String.format("Could not create a table named %s",
          table.getName()), ex);
    }
  }

  public boolean verifyTable(Table table) {
    boolean ret = false;
    try {
      ret = this.hbaseTableFactory.verifyColumnFamilies(table.getName(), table.getColumnFamilies());
    } catch (Exception ex) {
      HBaseException.exceptionFilter(String.format("Could not verify a table named %s",
          table.getName()), ex);
    }
    return ret;
  }

  public void modifyTable(Table table) {
    try {
      // A versions value of 0 means no version count was given, so the overload without a versions
      // argument is called.
      if (table.getVersions() == 0) {
        this.hbaseTableFactory.modifyTable(table.getName(), table.getColumnFamilies(),
            table.getInMemory());
      } else {
        this.hbaseTableFactory.modifyTable(table.getName(), table.getColumnFamilies(),
            table.getInMemory(), table.getVersions());
      }
    } catch (Exception ex) {
      HBaseException.exceptionFilter(String.format("Could not verify a table named %s",
          table.getName()), ex);
    }
  }

  public void dropTable(Table table) {
    // The admin comes from the factory and is neither closed nor handed back here.
    HBaseAdmin admin = this.hbaseTableFactory.getHbaseAdmin();
    try {
      // A missing table is skipped without error. HBase requires a table to be disabled before
      // deleteTable, which is why the two calls run in this order.
      if (admin.tableExists(table.getName())) {
        admin.disableTable(table.getName());
        admin.deleteTable(table.getName());
      }
    } catch (IOException ioException) {
      HBaseException.exceptionFilter(
          String.format("Could not drop the table named %s", table.getName()), ioException);
    }
  }

  public static class HBaseTimedInternalOperation implements Callable<Exception> {

    List<Put> puts;

    public HBaseTimedInternalOperation(List<Put> puts) {
      this.puts = puts;
    }

    @Override
    public Exception call() throws Exception {
      return null;
    }
  }

  public void putTuple(final Table table, Tuple tuple) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());

    // The row key comes from the tuple's first cell, so the tuple must hold at least one cell.
    // Every cell in the tuple is written under that key, whatever row its own Cell names.
    final Put put =
        new Put(LambdaCollections.with(tuple.getCells()).first(any(Cell.class)).getRow().getId());

    for (final Cell cell : tuple.getCells()) {
      put.add(Bytes.toBytes(cell.getColumn().getFamilyName()),
          Bytes.toBytes(cell.getColumn().getQualifier()), cell.getValue());
    }

    Future<?> future = null;
    try {
      // Without the flag, the put runs on the calling thread. With it, the put runs on es and the
      // caller waits at most executionTimeoutSeconds; past that, future.get throws
      // TimeoutException into the catch below.
      if (!useExecutionTimeout) {
        hTable.put(put);
      } else {
        future = es.submit(new Callable<String>() {
          @Override
          public String call() throws Exception {
            try {
              hTable.put(put);
            } catch (IOException ioException) {
              // This error is filtered on the worker thread. Anything it throws reaches the caller
              // wrapped in an ExecutionException from future.get.
              HBaseException
                  .exceptionFilter(String.format("Could not put a tuple in the table named %s",
                      table.getName()), ioException);
            }
            return null;
          }
        });
        future.get(executionTimeoutSeconds, TimeUnit.SECONDS);
      }
    } catch (Exception e) {
      HBaseException.exceptionFilter(String.format("Could not put a tuple in the table named %s",
          table.getName()), e);
    } finally {
      // cancel(true) interrupts a worker that is still running after a timeout and has no effect
      // on one that already finished. The table goes back to the factory on every path.
      if (future != null) future.cancel(true);
      this.hbaseTableFactory.putHTable(hTable);
    }
  }

  /**
   * Writes the tuple only if the cell named by col currently holds col.getValue(), using HBase
   * checkAndPut; in HBase a null expected value means the cell must be absent. checkAndPut works
   * on a single row, so row must name the same key that the Put is built from, which is the
   * tuple's first cell.
   */
  public void checkAndPutTuple(final Table table, Tuple tuple, final Row row,
      final SinglColumnValue col) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());

    final Put put =
        new Put(LambdaCollections.with(tuple.getCells()).first(any(Cell.class)).getRow().getId());

    for (final Cell cell : tuple.getCells()) {
      put.add(Bytes.toBytes(cell.getColumn().getFamilyName()),
          Bytes.toBytes(cell.getColumn().getQualifier()), cell.getValue());
    }

    Future<?> future = null;
    try {
      if (!useExecutionTimeout) {
        // use checkAndPut to implement non-duplicate put by rowKey
        boolean isPutSucceed =
            hTable.checkAndPut(row.getId(), Bytes.toBytes(col.getColumn().getFamilyName()),
                Bytes.toBytes(col.getColumn().getQualifier()), col.getValue(), put);
        // A false result means the check failed, because the column did not hold the expected
        // value. That case is reported as duplicate_rowkey.
        if (!isPutSucceed) {
          throw new HBaseException(HBaseException.HBaseErrorCode.duplicate_rowkey);
        }
      } else {
        future = es.submit(new Callable<String>() {
          @Override
          public String call() throws Exception {
            try {
              // use checkAndPut to implement non-duplicate put by rowKey
              boolean isPutSucceed = hTable.checkAndPut(row.getId(),
                  Bytes.toBytes(col.getColumn().getFamilyName()),
                  Bytes.toBytes(col.getColumn().getQualifier()), col.getValue(), put);
              if (!isPutSucceed) {
                // When thrown here inside the worker, this exception reaches the outer catch
                // wrapped in an ExecutionException from future.get, not as a bare HBaseException.
                throw new HBaseException(HBaseException.HBaseErrorCode.duplicate_rowkey);
              }
            } catch (IOException ioException) {
              HBaseException
                  .exceptionFilter(String.format("Could not put a tuple in the table named %s",
                      table.getName()), ioException);
            }
            return null;
          }
        });
        future.get(executionTimeoutSeconds, TimeUnit.SECONDS);
      }
    } catch (Exception ex) {
      HBaseException.exceptionFilter(ex);
    } finally {
      if (future != null) future.cancel(true);
      this.hbaseTableFactory.putHTable(hTable);
    }
  }

  /**
   * Reuses the batch path with a one-element list.
   */
  public void updateTuple(Table table, Tuple tuple) {
    updateTuples(table, Utils.asList(tuple));
  }

  /**
   * Sends every tuple in one batched hTable.put call under one optional timeout. For example, a
   * tuple with version 1000 and cells d:name and d:age on row r1 yields one Put for r1 with both
   * columns stamped 1000. A tuple with a null version is stamped with the server's time instead.
   */
  public void updateTuples(final Table table, List<Tuple> tups) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());

    final List<Put> puts = new ArrayList<Put>(tups.size());
    for (Tuple tuple : tups) {
      final byte[] rowId =
          LambdaCollections.with(tuple.getCells()).first(any(Cell.class)).getRow().getId();
      Put put = null;
      if (tuple.getVersion() != null) {
        put = new Put(rowId, tuple.getVersion());
      } else {
        put = new Put(rowId);
      }

      for (final Cell cell : tuple.getCells()) {
        put.add(Bytes.toBytes(cell.getColumn().getFamilyName()),
            Bytes.toBytes(cell.getColumn().getQualifier()), cell.getValue());
      }
      puts.add(put);
    }

    Future<?> future = null;
    try {
      if (!useExecutionTimeout) {
        hTable.put(puts);
      } else {
        future = es.submit(new Callable<String>() {
          @Override
          public String call() throws Exception {
            try {
              hTable.put(puts);
            } catch (IOException ioException) {
              HBaseException
                  .exceptionFilter(String.format("Could not put a tuple in the table named %s",
                      table.getName()), ioException);
            }
            return null;
          }
        });
        future.get(executionTimeoutSeconds, TimeUnit.SECONDS);
      }
    } catch (Exception ex) {
      HBaseException.exceptionFilter(String.format(
          "Could not update the tuple whose row id is %s from table named %s", null, table.getName()),
          ex);
    } finally {
      if (future != null) future.cancel(true);
      this.hbaseTableFactory.putHTable(hTable);
    }
  }

  /**
   * Returns the tuple only when exactly one comes back. A missing row, or a failure the exception
   * filter lets return, yields null.
   */
  public Tuple getTuple(final Table table, Row row, String cf) {
    List<Tuple> tuples = getTuples(table, Utils.asList(row), cf);
    if (tuples != null && tuples.size() == 1) {
      return tuples.get(0);
    }
    return null;
  }

  /**
   * Builds one Get per row and fetches them all in a single batched get. A null or empty cf
   * fetches every family; any other value fetches only that family.
   */
  public List<Tuple> getTuples(final Table table, final List<Row> rows, String cf) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());
    final List<Get> gets = new ArrayList<Get>(rows.size());
    for (Row row : rows) {
      Get get = new Get(row.getId());
      if (!Utils.isNullOrEmptyString(cf)) {
        get.addFamily(Bytes.toBytes(cf));
      }
      gets.add(get);
    }

    Result[] results = null;
    List<Tuple> tuples = null;
    try {
      if (!useExecutionTimeout) {
        results = hTable.get(gets);
      } else {
        Future<?> future = es.submit(new Callable<Result[]>() {
          @Override
          public Result[] call() throws Exception {
            Result[] internalResults = null;
            try {
              internalResults = hTable.get(gets);
            } catch (IOException ioException) {
              HBaseException
                  .exceptionFilter(String.format("Could not put a tuple in the table named %s",
                      table.getName()), ioException);
            }
            return internalResults;
          }
        });
        // The cast is needed because future is typed Future<?>. On a timeout, get throws, so
        // results stays null.
        results = (Result[]) future.get(executionTimeoutSeconds, TimeUnit.SECONDS);
      }
    } catch (Exception ex) {
      // The row ids are joined into the error message so that the failing keys show up in it.
      List<String> idList = Lambda.extract(rows, on(Row.class).getIdAsString());
      HBaseException.exceptionFilter(String.format(
          "Could not get the tuple whose row id is %s from table named %s",
          Lambda.joinFrom(idList), table.getName()), ex);
    } finally {
      this.hbaseTableFactory.putHTable(hTable);
    }

    // Missing rows come back as empty Results, and resultToTupleSingleVersion turns those into
    // null, so they are dropped here. The list can therefore be shorter than rows, and its indexes
    // need not line up with rows. When results is null or empty, the method returns null rather
    // than an empty list.
    if (results != null && results.length > 0) {
      tuples = new ArrayList<Tuple>(results.length);
      for (Result result : results) {
        Tuple t = resultToTupleSingleVersion(result);
        if (t != null) {
          tuples.add(t);
        }
      }
    }
    return tuples;
  }

  public void deleteRow(Table table, Row row) {
    deleteRows(table, Utils.asList(row));
  }

  public void deleteRows(Table table, List<Row> rows) {
    List<byte[]> rowKeys = Lambda.extract(rows, on(Row.class).getId());
    deleteRowKeys(table, rowKeys);
  }

  /**
   * Each Delete carries only a row key, so HBase removes every family and version of that row.
   */
  public void deleteRowKeys(Table table, List<byte[]> rowKeys) {
    List<Delete> deletes = new ArrayList<Delete>(rowKeys.size());
    for (byte[] rowKey : rowKeys) {
      deletes.add(new Delete(rowKey));
    }

    delete(table, deletes);
  }

  /**
   * Sends all deletes in one batched call on the calling thread. This path never uses the
   * execution timeout.
   */
  public void delete(final Table table, List<Delete> deletes) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());

    try {
      hTable.delete(deletes);
    } catch (IOException ioException) {
      HBaseException.exceptionFilter(String.format(
          "Could not delete the tuple whose row id is %s from table named %s", null, table.getName()),
          ioException);
    } finally {
      this.hbaseTableFactory.putHTable(hTable);
    }
  }

  /**
   * Scans the full table with no family, column or version limits; the default Scan returns the
   * newest version of each cell. Rows appear in HashMap iteration order, not row-key order.
   */
  public List<Tuple> scan(final Table table) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());
    List<Tuple> list = new ArrayList<Tuple>();
    Scan scan = new Scan();

    try {
      Map<byte[], Tuple> tuples = performScanSingleVersion(hTable, scan);
      if (tuples != null && tuples.size() > 0) {
        list.addAll(tuples.values());
      }
    } catch (IOException ioException) {
      HBaseException.exceptionFilter(
          String.format("Could not scan the table named %s", table.getName()), ioException);

    } finally {
      this.hbaseTableFactory.putHTable(hTable);
    }
    return list;
  }

  public List<Tuple> scanByFamilies(final Table table, List<String> includedFamilyNames) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());
    List<Tuple> list = new ArrayList<Tuple>();
    Scan scan = new Scan();

    // A null list adds no families, so the scan covers all of them.
    if (includedFamilyNames != null) {
      for (String includedFamilyName : includedFamilyNames) {
        scan.addFamily(Bytes.toBytes(includedFamilyName));
      }
    }

    try {
      Map<byte[], Tuple> tuples = performScanSingleVersion(hTable, scan);
      if (tuples != null && tuples.size() > 0) {
        list.addAll(tuples.values());
      }
    } catch (IOException ioException) {
      HBaseException.exceptionFilter(
          String.format("Could not scan the table named %s", table.getName()), ioException);

    } finally {
      this.hbaseTableFactory.putHTable(hTable);
    }
    return list;

  }

  /**
   * Shared by the filtered scans below. It borrows the table, collects single-version tuples and
   * returns a list that is empty when nothing matched or when the filter let an error pass.
   */
  private List<Tuple> scanSingleVersionImpl(final Table table, final Scan scan) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());
    List<Tuple> list = new ArrayList<Tuple>();

    try {
      Map<byte[], Tuple> tuples = performScanSingleVersion(hTable, scan);
      if (tuples != null && tuples.size() > 0) {
        list.addAll(tuples.values());
      }
    } catch (IOException ioException) {
      HBaseException.exceptionFilter(
          String.format("Could not scan the table named %s", table.getName()), ioException);

    } finally {
      this.hbaseTableFactory.putHTable(hTable);
    }

    return list;
  }

  public List<Tuple> scanBySingleColumnValueFilters(
      final Table table,
      final List<SinglColumnValue> matchingColumns) {

    Scan scan = new Scan();

    // A FilterList built without an operator uses MUST_PASS_ALL, so a row must match every column
    // value, and an empty list rejects nothing. By default SingleColumnValueFilter also passes
    // rows that lack the tested column.
    FilterList fl = new FilterList();
    for (SinglColumnValue col : matchingColumns) {
      SingleColumnValueFilter filter =
          new SingleColumnValueFilter(Bytes.toBytes(col.getColumn().getFamilyName()),
              Bytes.toBytes(col.getColumn().getQualifier()), CompareOp.EQUAL, new BinaryComparator(
                  col.getValue()));

      fl.addFilter(filter);
    }

    scan.setFilter(fl);

    return this.scanSingleVersionImpl(table, scan);

  }

  public List<Tuple> scanByColumns(
      final Table table,
      final List<Column> includedColumns) {
    Scan scan = new Scan();

    if (includedColumns != null) {
      // The lambdaj select keeps only columns whose qualifier is not an empty string. If none
      // remain, no columns are added to the scan, so it returns every column.
      for (Column includedColumn : select(includedColumns, having(on(Column.class).getQualifier(),
          not("")))) {
        scan.addColumn(Bytes.toBytes(includedColumn.getFamilyName()),
            Bytes.toBytes(includedColumn.getQualifier()));
      }
    }

    return this.scanSingleVersionImpl(table, scan);
  }

  public List<Tuple> scanSingleVersionsByPrefixFilter(final Table table, byte[] prefixBytes, String cf) {
    Filter prefixFilter = new PrefixFilter(prefixBytes);
    Scan scan = new Scan();
    scan.setFilter(prefixFilter);
    // A null cf leaves the family unrestricted. setMaxVersions(1) keeps only the newest version of
    // each cell.
    if (cf != null)
      scan.addFamily(Bytes.toBytes(cf));
    scan.setMaxVersions(1);
    return this.scanSingleVersionImpl(table, scan);
  }

  public List<Tuple> scanMultiVersionsByPrefixFilter(final Table table, byte[] prefixBytes,
      String cf, boolean aggregate) {
    // Wraps the single prefix in a list and reuses the multi-prefix scan.
    return this.scanMultiVersionsByPrefixFilters(table, Utils.asList(prefixBytes), cf, aggregate);
  }

  public List<Tuple> scanMultiVersionsByPrefixFilters(final Table table, List<byte[]> prefixByteList,
      String cf, boolean aggregate) {
    List<Filter> prefixFilters = new ArrayList<Filter>(prefixByteList.size());
    for (byte[] prefixBytes : prefixByteList) {
      prefixFilters.add(new PrefixFilter(prefixBytes));
    }
    Scan scan = new Scan();
    // A single prefix filter is set directly; two or more need a FilterList.
    if (prefixFilters.size() == 1) {
      scan.setFilter(prefixFilters.get(0));
    } else {
      // use OR, as long the prefix selects any of these rowKeys, include this row
      scan.setFilter(new FilterList(Operator.MUST_PASS_ONE, prefixFilters));
    }

    // Unlike the single-version prefix scan, this method always adds cf, so a family name must be
    // supplied. setMaxVersions() with no argument asks for every stored version.
    scan.addFamily(Bytes.toBytes(cf));
    scan.setMaxVersions();

    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());
    List<Tuple> tuples = null;

    try {
      Map<byte[], List<Tuple>> rowKeyTupleListMap =
          performScanMultiVersion(hTable, scan, aggregate);
      // Returns null when nothing matched. The tuples of one row stay together, but rows follow
      // HashMap key order.
      if (rowKeyTupleListMap != null && rowKeyTupleListMap.size() > 0) {
        tuples = new ArrayList<Tuple>();
        for (byte[] rowKey : rowKeyTupleListMap.keySet()) {
          tuples.addAll(rowKeyTupleListMap.get(rowKey));
        }
      }
    } catch (IOException ioException) {
      HBaseException.exceptionFilter(
          String.format("Could not scan the table named %s", table.getName()), ioException);

    } finally {
      this.hbaseTableFactory.putHTable(hTable);
    }

    return tuples;
  }

  /**
   * incrementColumnValue adds amount atomically on the server to a cell that holds an 8-byte long,
   * starting from 0 if the cell is absent. A negative amount decrements the value.
   */
  public void incrementCellValue(final Table table, Cell cell, long amount) {
    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());

    try {
      hTable.incrementColumnValue(cell.getRow().getId(),
          Bytes.toBytes(cell.getColumn().getFamilyName()),
          Bytes.toBytes(cell.getColumn().getQualifier()), amount);
    } catch (IOException ioException) {
      HBaseException.exceptionFilter(String.format(
          "Could not increment the cell value whose row id is %s by %s", cell.getRow().getId(),
          amount), ioException);
    } finally {
      this.hbaseTableFactory.putHTable(hTable);
    }

  }

  public static void checkAndPut(
      Configuration configuration,
      Table table,
      Cell cell,
      long amount) {
  }

  /**
   * Maps one Result to one Tuple holding the newest value of each family:qualifier pair. Family
   * and qualifier are decoded with new String, which uses the platform charset. getNoVersionMap is
   * null for an empty Result, and in that case this method returns null.
   */
  public Tuple resultToTupleSingleVersion(Result result) {
    Tuple tuple = null;
    Map<byte[], NavigableMap<byte[], byte[]>> familyQualifierValue = result.getNoVersionMap();
    if (familyQualifierValue != null) {
      tuple = new Tuple();
      for (Entry<byte[], NavigableMap<byte[], byte[]>> familyQualifierValueEntry : familyQualifierValue
          .entrySet()) {
        String familyName = new String(familyQualifierValueEntry.getKey());

        Map<byte[], byte[]> qualifierValue = familyQualifierValue.get(Bytes.toBytes(familyName));
        for (Entry<byte[], byte[]> qualifierValueEntry : qualifierValue.entrySet()) {
          Column column = new Column(familyName, new String(qualifierValueEntry.getKey()));
          Row row = new Row(result.getRow());
          tuple.getCells().add(new Cell(row, column, qualifierValueEntry.getValue()));
        }
      }
    }
    return tuple;
  }

  /**
   * Groups a row's cells by timestamp, so each distinct version becomes one Tuple holding every
   * cell written at that version. For example, column a at versions 5 and 7 plus column b at
   * version 7 gives 5 -> {a} and 7 -> {a, b}. With aggregate, the map shrinks to one Tuple stamped
   * 7 that holds one cell per column.
   */
  private Map<Long, Tuple> resultToTupleMultiVersion(
      Result result,
      boolean aggregate) {
    NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> allVersionsMap =
        result.getMap();

    if (allVersionsMap == null) {
      return null;
    }

    HashMap<String, HashMap<String, byte[]>> aggregatedFamilyColumnValues =
        new HashMap<String, HashMap<String, byte[]>>();
    HashMap<Long, Tuple> sortedTuples = new HashMap<Long, Tuple>();

    Row row = new Row(result.getRow());
    // Tracks the highest timestamp seen across all cells. It stays 0 when the Result holds no
    // cells.
    Long newestVersion = 0L;

    for (byte[] columnFamily : allVersionsMap.keySet()) {
      NavigableMap<byte[], NavigableMap<Long, byte[]>> familyMap = allVersionsMap.get(columnFamily);

      if (familyMap == null)
        continue;

      String familyName = new String(columnFamily);

      for (byte[] colBytes : familyMap.keySet()) {
        String columnName = new String(colBytes);

        NavigableMap<Long, byte[]> columnVersions = familyMap.get(colBytes);

        // For each column, the value left in aggregatedColumnValues is the last one visited in
        // this order. If Utils.asSortedList sorts ascending, that value is the newest version.
        List<Long> versions = Utils.asSortedList(columnVersions.keySet());
        for (Long version : versions) {

          Tuple t = sortedTuples.get(version);
          if (t == null) {
            t = new Tuple(version);
            sortedTuples.put(version, t);
          }

          if (version > newestVersion) {
            newestVersion = version;
          }

          byte[] valueBytes = columnVersions.get(version);

          Column column = new Column(familyName, columnName);
          t.getCells().add(new Cell(row, column, columnVersions.get(version)));

          HashMap<String, byte[]> aggregatedColumnValues =
              aggregatedFamilyColumnValues.get(familyName);
          if (aggregatedColumnValues == null) {
            aggregatedColumnValues = new HashMap<String, byte[]>();
            aggregatedFamilyColumnValues.put(familyName, aggregatedColumnValues);
          }

          aggregatedColumnValues.put(columnName, valueBytes);
        }

      }

    }

    // Aggregation discards the per-version tuples and keeps one merged tuple, so the returned map
    // then has exactly one entry.
    if (aggregate) {
      sortedTuples.clear();
      Tuple aggregatedTuple = new Tuple(newestVersion);
      for (String familyName : aggregatedFamilyColumnValues.keySet()) {
        HashMap<String, byte[]> aggregatedColumnValues =
            aggregatedFamilyColumnValues.get(familyName);
        for (String columnName : aggregatedColumnValues.keySet()) {
          Column column = new Column(familyName, columnName);
          aggregatedTuple.getCells().add(new Cell(row, column, aggregatedColumnValues.get(columnName)));
        }
      }

      sortedTuples.put(newestVersion, aggregatedTuple);
    }

    return sortedTuples;
  }

  /**
   * Turns each Result into one single-version Tuple and keys it by row bytes. The scanner is
   * closed in finally even if iteration throws.
   */
  private Map<byte[], Tuple> performScanSingleVersion(HTableInterface table, Scan scan)
      throws IOException {
    HashMap<byte[], Tuple> tupleRowMap = new HashMap<byte[], Tuple>();
    ResultScanner scanner = null;
    try {
      scanner = table.getScanner(scan);
      for (Result result : scanner) {
        byte[] rowBytes = result.getRow();
        tupleRowMap.put(rowBytes, resultToTupleSingleVersion(result));
      }
    } finally {
      safeCloseScanner(scanner);
    }

    return tupleRowMap;
  }

  /**
   * Normalizes both modes to a map from row to a list of tuples. In aggregate mode, each list
   * holds the one merged tuple.
   */
  private Map<byte[], List<Tuple>> performScanMultiVersion(
      HTableInterface table,
      Scan scan,
      boolean aggregate) throws IOException {
    Map<byte[], List<Tuple>> tupleRowMapVersions = new HashMap<byte[], List<Tuple>>();

    if (aggregate) {
      Map<byte[], Tuple> tupleRowMap = performScanMultiVersionAggregate(table, scan);
      for (byte[] rowKey : tupleRowMap.keySet()) {
        Tuple t = tupleRowMap.get(rowKey);
        tupleRowMapVersions.put(rowKey, Utils.asList(t));
      }
    } else {
      HashMap<byte[], List<Tuple>> intermediateRowMapVersions =
          performScanMultiVersionNoAggregate(table, scan);

      for (byte[] rowKey : intermediateRowMapVersions.keySet()) {
        List<Tuple> tuples = intermediateRowMapVersions.get(rowKey);
        tupleRowMapVersions.put(rowKey, tuples);
      }
    }

    return tupleRowMapVersions;

  }

  /**
   * Rows whose Result yields no tuple map are left out. Each row's list follows the value order of
   * HashMap<Long, Tuple>, not version order.
   */
  private HashMap<byte[], List<Tuple>> performScanMultiVersionNoAggregate(HTableInterface table,
      Scan scan)
      throws IOException {
    HashMap<byte[], List<Tuple>> tupleListRowMap = new HashMap<byte[], List<Tuple>>();
    ResultScanner scanner = null;
    try {
      scanner = table.getScanner(scan);
      for (Result result : scanner) {
        if (result != null) {
          byte[] rowBytes = result.getRow();

          Map<Long, Tuple> tupleMap = resultToTupleMultiVersion(result, false);
          if (tupleMap != null && tupleMap.size() > 0) {
            tupleListRowMap.put(rowBytes, new ArrayList<Tuple>(tupleMap.values()));
          }
        }
      }
    } finally {
      safeCloseScanner(scanner);
    }

    return tupleListRowMap;
  }

  /**
   * Aggregates each Result into one tuple and stores it under its row key.
   */
  private Map<byte[], Tuple> performScanMultiVersionAggregate(HTableInterface table, Scan scan)
      throws IOException {
    HashMap<byte[], Tuple> tupleRowMap = new HashMap<byte[], Tuple>();
    ResultScanner scanner = null;
    try {
      scanner = table.getScanner(scan);
      for (Result result : scanner) {
        if (result != null) {
          byte[] rowBytes = result.getRow();

          Map<Long, Tuple> tupleMap = resultToTupleMultiVersion(result, true);
          if (tupleMap != null) {
            if (tupleMap.size() == 1) {
              Tuple t = (Tuple) tupleMap.values().toArray()[0];
              tupleRowMap.put(rowBytes, t);
            } else {
              System.out
                  .println("Warning:  resultToTupleMultiVersion with aggregation expected to return 1 element only, found "
                      + tupleMap.size());
            }
          }
        }
      }
    } finally {
      safeCloseScanner(scanner);
    }

    return tupleRowMap;
  }

  /**
   * Finds every row whose key starts with prefixBytes and deletes it. The scan can be limited to
   * family cf, but each Delete built by deleteRowKeys names only the row, so all families of the
   * matched rows are removed.
   */
  public void deleteByPrefixScan(Table table, byte[] prefixBytes, byte[] cf) throws HBaseException {
    Filter prefixFilter = new PrefixFilter(prefixBytes);
    Scan scan = new Scan();
    scan.setFilter(prefixFilter);
    if (cf != null)
      scan.addFamily(cf);
    scan.setMaxVersions();
    // No batch size and no single-row limit are given, so every matching row is collected before
    // any delete.
    List<Result> results = executeScanImpl(table, scan, null, false);

    if (results != null && results.size() > 0) {
      List<byte[]> rowKeys = Lambda.extract(results, on(Result.class).getRow());
      deleteRowKeys(table, rowKeys);
    }

  }

  /**
   * Runs a scan and returns the raw Results. With a null batch it reads until the scanner is
   * exhausted, or only the first row when executeOnlyOnce is set. With a batch of n it asks
   * rs.next(n) for up to n rows and ignores executeOnlyOnce; for example, batch 50 on 120 matching
   * rows returns 50.
   */
  private List<Result> executeScanImpl(final Table table, Scan scan, Long batch,
      boolean executeOnlyOnce) throws HBaseException {

    final HTableInterface hTable = this.hbaseTableFactory.getHTableByName(table.getName());
    ResultScanner rs = null;

    List<Result> intermediateResults = new ArrayList<Result>();

    try {
      rs = hTable.getScanner(scan);

      Long tsNow = DateUtils.nowAsTicks();
      if (batch == null) {
        Result row = null;
        while ((row = rs.next()) != null) {
          if (executeOnlyOnce) {
            intermediateResults.add(row);
            break;
          }

          intermediateResults.add(row);
        }
      } else {
        Result[] rows = rs.next(batch.intValue());
        Collections.addAll(intermediateResults, rows);
      }

      Utils.deltaTimeMs(tsNow);

    } catch (Exception ex) {
      // If the filter returns normally, the rows read before the failure are still returned.
      HBaseException.exceptionFilter(ex);
    } finally {
      safeCloseScanner(rs);
      this.hbaseTableFactory.putHTable(hTable);
    }

    return intermediateResults;

  }

  /**
   * Close failures are printed and swallowed, so they never replace an exception already leaving
   * the caller's try block.
   */
  private static void safeCloseScanner(ResultScanner scanner) {
    if (scanner != null) {
      try {
        scanner.close();
      } catch (Exception e) {
        System.out.println(LogUtils.getStackTrace(e));
      }
    }
  }
}
