package com.avos.backend.hbase;

/**
 * An object stored in HBase: one row per column family, keyed by the family's id.
 */
public interface HasHBaseId {

	String[] getColumnFamilies();

	String getId(String cf);

	boolean setId(String cf, String id);

	byte[] getRowKey(String cf);

	boolean setRowKey(String cf, byte[] rowKeyBytes);

	boolean isVersioned();

	Long getVersion();
}
