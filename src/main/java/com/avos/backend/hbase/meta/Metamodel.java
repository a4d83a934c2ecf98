/*
 * Pairs a class's table-level mapping, a wrapper around its Table annotation, with the per-field
 * mappings that say where each POJO property is stored. MetamodelGenerator builds one by
 * reflection, and the persistence translator reads the field mappings to move values between POJO
 * properties and family/qualifier cells. An empty column family on a field mapping means the field
 * is not bound to any family.
 */
package com.avos.backend.hbase.meta;

import com.avos.backend.hbase.meta.annotation.HBaseEnumerated;
import com.avos.backend.hbase.meta.annotation.Table;
import com.avos.backend.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class Metamodel {

	private final transient ClassMapping classMapping;
	private final transient List<FieldMapping> fieldMappings;

	public Metamodel(ClassMapping classMapping, List<FieldMapping> fieldMappings){
		this.classMapping = classMapping;
		// Copies the list so later changes to the caller's list do not reach this metamodel; the
		// getter below, however, hands out this internal list itself.
		this.fieldMappings = new ArrayList<FieldMapping>( fieldMappings );
	}
	/**
	 * @return the classMapping
	 */
	public ClassMapping getClassMapping() {
		return classMapping;
	}
	/**
	 * @return the fieldMappings
	 */
	public List<FieldMapping> getFieldMappings() {
		return fieldMappings;
	}

	public static class FieldMapping{
		/**
		 * Not final because embedded-field processing rewrites it to a dotted path such as
		 * "address.street" after the nested mapping is built.
		 */
		private String pojoFieldName;
		private final transient Class<?> pojoFieldClass;
		private final transient String columnFamily;
		private final transient String qualifier;
		private final transient boolean isId;
		private final transient boolean isEnum;
		private final transient HBaseEnumerated.HBaseEnumType enumType;
		/**
		 * @param pojoFieldName
		 * @param columnFamily
		 * @param qualifier
		 */
		public FieldMapping(String pojoFieldName, Class<?> pojoFieldClass, String columnFamily, String qualifier, boolean isId, boolean isEnum, HBaseEnumerated.HBaseEnumType enumType) {
			this.pojoFieldName = pojoFieldName;
			this.pojoFieldClass = pojoFieldClass;
			// A family that Utils.isNullOrEmptyString rejects is stored as "", which other code
			// treats as "no explicit family".
			this.columnFamily = Utils.isNullOrEmptyString(columnFamily) ? "": columnFamily;
			this.qualifier = qualifier;
			this.isId = isId;
			this.isEnum = isEnum;
			this.enumType = enumType;
		}
		/**
		 * @return the pojoFieldName
		 */
		public String getPojoFieldName() {
			return pojoFieldName;
		}
		/**
		 * @param pojoFieldName the pojoFieldName to set
		 */
		public void setPojoFieldName(String pojoFieldName) {
			this.pojoFieldName = pojoFieldName;
		}
		/**
		 * @return the pojoFieldClass
		 */
		public Class<?> getPojoFieldClass() {
			return pojoFieldClass;
		}
		/**
		 * @return the columnFamily
		 */
		public String getColumnFamily() {
			return columnFamily;
		}
		/**
		 * @return the qualifier
		 */
		public String getQualifier() {
			return qualifier;
		}
		/**
		 * @return the isId
		 */
		public boolean isId() {
			return isId;
		}
		/**
		 * @return the isEnum
		 */
		public boolean isEnum() {
			return isEnum;
		}
		/**
		 * @return the enumType
		 */
		public HBaseEnumerated.HBaseEnumType getEnumType() {
			return enumType;
		}
	}

	public static class ClassMapping{
		private final transient Table tableAnnotation;
		/**
		 * @param tableAnnotation
		 */
		public ClassMapping(Table tableAnnotation) {
			this.tableAnnotation = tableAnnotation;
		}

		/**
		 * @return the tableAnnotation
		 */
		public Table getTableAnnotation() {
			return tableAnnotation;
		}
	}
}
