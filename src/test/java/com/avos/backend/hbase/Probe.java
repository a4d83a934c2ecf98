/*
 * Implements HasHBaseId with constant answers: for any family, getId gives probe, getRowKey gives
 * the UTF-8 bytes of probe, both setters return true and store nothing, and versioning is off with
 * a null version. getColumnFamilies reports a and b, the two families its annotated fields name,
 * even though @Table lists none.
 */
package com.avos.backend.hbase;

import com.avos.backend.hbase.meta.annotation.HBaseColumn;
import com.avos.backend.hbase.meta.annotation.HBaseId;
import com.avos.backend.hbase.meta.annotation.Table;

import org.apache.hadoop.hbase.util.Bytes;

/* A test entity: no column family list, one qualifier in two families, and a class whose name it prefixes. */
@Table(name = "probe", columnFamilies = {}, inMemory = false, versions = 1)
public class Probe implements HasHBaseId {
    @HBaseColumn(family = "a", qualifier = "x")
    String inA;
    @HBaseColumn(family = "b", qualifier = "x")
    String inB;

    public String[] getColumnFamilies() { return new String[] { "a", "b" }; }
    public String getId(String cf) { return "probe"; }
    public boolean setId(String cf, String id) { return true; }
    public byte[] getRowKey(String cf) { return Bytes.toBytes("probe"); }
    public boolean setRowKey(String cf, byte[] rowKeyBytes) { return true; }
    public boolean isVersioned() { return false; }
    public Long getVersion() { return null; }
}

class ProbeTwin {
    @HBaseId
    String id;
}
