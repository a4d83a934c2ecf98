/*
 * Value types for one HBase row's data and for table descriptors. A Tuple groups the Cells of a
 * single row, each Cell tying a Row key to a Column (family and qualifier) and a byte value; the
 * translator builds and reads these. Table describes a table and caches one instance per Table
 * annotation in a static map, so repeated createFromAnnotation calls share it.
 */
package com.avos.backend.hbase.persistence.model;

import com.avos.backend.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class PersistenceModel {
	public static class Column{
		private final transient String familyName;
		private final transient String qualifier;

		public Column(String familyName, String qualifier){
			this.familyName = familyName;
			this.qualifier = qualifier;
		}

		/**
		 * @return the familyName
		 */
		public String getFamilyName() {
			return familyName;
		}

		public String getQualifier() {
			return qualifier;
		}
	}

	/**
	 * Pairs a column with a value; unlike Cell it neither copies the array nor refers to a row.
	 */
	public static class SinglColumnValue{
		private final transient Column column;
		private final transient byte[] value;
		public SinglColumnValue(Column column, byte[] value){
			this.column = column;
			this.value = value;
		}
		/**
		 * @return the column
		 */
		public Column getColumn() {
			return column;
		}
		/**
		 * @return the value
		 */
		public byte[] getValue() {
			return value;
		}
	}

	public static class Cell{
		private final transient Row row;
		private final transient Column column;
		private final transient byte[] value;

		public Cell(Row row, Column column, byte[] value){
			this.row = row;
			this.column = column;
			// Copies the array so later changes by the caller do not alter the cell; a null value
			// throws NullPointerException here.
			this.value = value.clone();
		}

		/**
		 * @return the row
		 */
		public Row getRow() {
			return row;
		}

		/**
		 * @return the column
		 */
		public Column getColumn() {
			return column;
		}

		/**
		 * @return the value
		 */
		public byte[] getValue() {
			// Returns a fresh copy on each call, so mutating the result leaves the cell unchanged.
			return value.clone();
		}
	}

	public static class Row{
		private final transient byte[] id;

		public Row(byte[] id){
			this.id = id;
		}
		/**
		 * @return the id
		 */
		public byte[] getId() {
			// The constructor keeps the caller's array, but this getter returns a copy.
			return id.clone();
		}

		public String getIdAsString(){
			// Decodes the key bytes with HBase's Bytes.toString, which reads them as UTF-8.
			return Bytes.toString(id);
		}
	}

	public static class ColMeta{
		private final transient Row	row;
		private final transient byte[] cf;
		private final transient Map<String, byte[]> props;

		public ColMeta(byte[] rowkey, byte[] cf){
			// Starts with an empty mutable property map that callers fill through getProperties.
			this(new Row(rowkey), cf, new HashMap<String, byte[]>());
		}
		public ColMeta(Row row, byte[] cf, Map<String, byte[]> props){
			this.row = row;
			this.cf = cf;
			this.props = props;
		}

		/**
		 * @return the row
		 */
		public Row getRow() {
			return row;
		}

		/**
		 * @return the cf
		 */
		public byte[] getCf() {
			return cf;
		}

		/**
		 * @return the props
		 */
		public Map<String, byte[]> getProperties() {
			// Returns the live map, not a copy.
			return props;
		}
	}

	public static class Tuple {
		/** This tuple ONLY contains cell mappings for a single row! */
		private final transient List<Cell> cells;
		/**
		 * Null when a constructor without a version is used.
		 */
		private final transient Long version;

		public Tuple(){
			this.cells = new ArrayList<Cell>();
			this.version = null;
		}

		public Tuple(Long version){
			this.cells = new ArrayList<Cell>();
			this.version = version;
		}

		public Tuple(List<Cell> cells){
			this.cells = new ArrayList<Cell>(cells);
			this.version = null;
		}

		public Tuple(List<Cell> cells, Long version){
			this.cells = new ArrayList<Cell>(cells);
			this.version = version;
		}
		/**
		 * @return the cells of the row
		 */
		public List<Cell> getCells() {
			// Returns the live list; the translator appends cells to it after construction, while
			// the list-taking constructors copy their argument.
			return cells;
		}
		/**
		 * @return the version
		 */
		public Long getVersion() {
			return version;
		}
	}

	public static class Table {

		/**
		 * Keyed by annotation instance; annotations compare by their element values, so classes
		 * with identical Table values share one entry.
		 */
		private static Map<com.avos.backend.hbase.meta.annotation.Table,Table> TABLE_MAP = new HashMap<com.avos.backend.hbase.meta.annotation.Table,Table>();

		private final transient String name;
		public final transient Integer versions;
		public final transient Boolean inMemory;
		public final transient byte[][] columnFamilies;
		public final transient byte[][] regionSplits;

		/**
		 * Returns the cached table when present, else builds and caches one; with prefix "dev" and
		 * name "users" the table is "dev_users". The cache key ignores the prefix, so a later call
		 * with another prefix gets the first table.
		 */
		public static synchronized Table createFromAnnotation(String tablePrefix, com.avos.backend.hbase.meta.annotation.Table tableAnnotation){

			Table table = PersistenceModel.Table.fromAnnotation(tableAnnotation);

			if(table == null){
				String tableName = tableAnnotation.name();
				if(!Utils.isNullOrEmptyString(tablePrefix)){
					tableName = tablePrefix + "_" + tableName;
				}
				table = new Table(tableName, tableAnnotation.versions(), tableAnnotation.inMemory(), tableAnnotation.columnFamilies());
				TABLE_MAP.put(tableAnnotation, table);
			}

			return table;
		}

		public static Table fromAnnotation(com.avos.backend.hbase.meta.annotation.Table tableAnnotation){
			return TABLE_MAP.get(tableAnnotation);
		}

		/**
		 * @param name
		 * @param versions
		 * @param inMemory
		 */
		public Table(String name, Integer versions, Boolean inMemory, String[] columnFamilies, byte[][] regionSplits) {
			this.name = name;
			this.versions = versions;
			this.inMemory = inMemory;

			// Falls back to a single family named after the table when none are given or the first
			// is empty: name "users" with {""} gives family "users".
			if(columnFamilies == null || columnFamilies.length == 0 || columnFamilies[0].length() == 0){
				this.columnFamilies = Bytes.toByteArrays(new String[]{name});
			}else{
				this.columnFamilies = Bytes.toByteArrays(columnFamilies);
			}
			this.regionSplits = regionSplits;
		}

		/**
		 * @param name
		 * @param versions
		 * @param inMemory
		 */
		public Table(String name, Integer versions, Boolean inMemory, String[] columnFamilies) {
			this(name, versions, inMemory, columnFamilies, null);
		}

		/**
		 * This constructor uses the table name as column family
		 * @param name
		 * @param versions
		 * @param inMemory
		 */
		public Table(String name, Integer versions, Boolean inMemory) {
			this(name, versions, inMemory, new String[]{name}, null);
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the versions
		 */
		public Integer getVersions() {
			return versions;
		}

		/**
		 * @return the inMemory
		 */
		public Boolean getInMemory() {
			return inMemory;
		}

		/**
		 * @return the columnFamilies
		 */
		public byte[][] getColumnFamilies() {
			return columnFamilies;
		}

		/**
		 * @return the regionSplits
		 */
		public byte[][] getRegionSplits() {
			return regionSplits;
		}
	}
}
