/*
 * Builds a Metamodel for a Table-annotated class by reflection. generate takes the table's first
 * declared column family as the default and hands off to getFieldMappings. That method scans the
 * class with the Reflections library and appends to one shared list in a fixed order: each
 * Embedded field's nested mappings first (found by recursing into the field's type), then one id
 * mapping, then the class's own HBaseColumn fields.
 */
package com.avos.backend.hbase.meta;

import com.avos.backend.hbase.meta.annotation.Embedded;
import com.avos.backend.hbase.meta.annotation.HBaseColumn;
import com.avos.backend.hbase.meta.annotation.HBaseEnumerated;
import com.avos.backend.hbase.meta.annotation.HBaseId;
import com.avos.backend.hbase.meta.annotation.Table;
import com.avos.backend.util.Utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class MetamodelGenerator {

	public static final String NESTED_PROPERTY_NAME_SEPARATOR = ".";

	/**
	 * Precondition: clazz carries a Table annotation; otherwise getAnnotation returns null and
	 * reading its column families throws a NullPointerException.
	 */
	public static <T> Metamodel generate(Class<T> clazz){

		//Generate the table mapping
		Metamodel.ClassMapping classMapping = new Metamodel.ClassMapping(clazz.getAnnotation(Table.class));
		//Get members mapping
		String[] columnFamilies = classMapping.getTableAnnotation().columnFamilies();
		// With columnFamilies {"data","meta"} the default is "data"; with none it is "".
		List<Metamodel.FieldMapping> fieldMappings = getFieldMappings( clazz, new ArrayList<Metamodel.FieldMapping>(), columnFamilies.length > 0 ? columnFamilies[0] : "");

		return new Metamodel(classMapping, fieldMappings);

	}

	private static <T> List<Metamodel.FieldMapping> getFieldMappings(Class<T> clazz, List<Metamodel.FieldMapping> fieldMappings, String defaultColumnFamily){

		// Scans only the classpath location of clazz, limited to inputs whose names start with the
		// class name plus a dot, and only for field annotations.
		Reflections reflections = new Reflections(
				new ConfigurationBuilder()
				.addUrls(ClasspathHelper.forClass(clazz))
				.setScanners(new FieldAnnotationsScanner())
				.filterInputsBy(new FilterBuilder.Include(FilterBuilder.prefix(clazz.getName() + "."))));

		Set<Field> columnFields = reflections.getFieldsAnnotatedWith(HBaseColumn.class);
		Set<Field> idFields = reflections.getFieldsAnnotatedWith(HBaseId.class);
		Set<Field> embeddedFields = reflections.getFieldsAnnotatedWith(Embedded.class);

		//Process embedded first
		processEmbedded(fieldMappings, embeddedFields, defaultColumnFamily);

		//TODO: warn about multiple ids
		if(idFields.size() > 0){
			// Only one id mapping is added: the first element the set's iterator yields when
			// several fields carry HBaseId.
			processId(fieldMappings, idFields.iterator().next());
		}

		//Take only the fields belonging to our own class
		Set<Field> classFields = new HashSet<Field>();
		classFields.addAll(Utils.toList(clazz.getDeclaredFields()));
		// Keeps only fields declared directly on clazz; embedded and id fields are not narrowed
		// this way.
		columnFields.retainAll(classFields);

		//Process Columns
		System.out.println(String.format("Processing class = %s at url = %s", clazz.getCanonicalName(), ClasspathHelper.forClass(clazz).toString()));
		processColumns(fieldMappings, columnFields, defaultColumnFamily);

		return fieldMappings;
	}

	private static <T> void processColumns(List<Metamodel.FieldMapping> fieldMappings, Set<Field> fields, String defaultColumnFamily){
		for(Field field : fields){
			HBaseColumn columnAnnotation = field.getAnnotation(HBaseColumn.class);
			String columnFamily = columnAnnotation.family();
			boolean isEnum = false;
			HBaseEnumerated.HBaseEnumType enumType = null;
			// An enum field gets an enum type only when it also carries HBaseEnumerated; without
			// it the type stays null, since that annotation's ORDINAL default applies only when
			// present.
			if(field.getType().isEnum()){
				isEnum = true;
				for(Annotation a : field.getDeclaredAnnotations()){
					if(a instanceof HBaseEnumerated){
						enumType = ((HBaseEnumerated) a).value();
					}
				}
			}
			String qualifier = columnAnnotation.qualifier();

			fieldMappings.add(new Metamodel.FieldMapping(field.getName(), field.getType(), columnFamily, qualifier, false, isEnum, enumType));
		}
	}

	private static void processId(List<Metamodel.FieldMapping> fieldMappings, Field field){
		// Empty family and qualifier mean toColumns in the translator never lists this mapping.
		fieldMappings.add(new Metamodel.FieldMapping(field.getName(), field.getType(), "", "", true, false, null));
	}


	private static void processEmbedded(List<Metamodel.FieldMapping> fieldMappings, Set<Field> fields, String defaultColumnFamily){
		// Nesting compounds: field "home" whose type embeds "geo" holding column "lat" yields
		// "home.geo.lat", as each recursion level prefixes its own field name.
		for(Field field : fields){
			//We get the fields of the embedded class
			for(Metamodel.FieldMapping fieldMapping : new CopyOnWriteArrayList<Metamodel.FieldMapping>(getFieldMappings(field.getType(), new ArrayList<Metamodel.FieldMapping>(), defaultColumnFamily))){
				//Update the nested field name with the format of the embedded container field
				fieldMapping.setPojoFieldName(new StringBuilder(field.getName()).append(NESTED_PROPERTY_NAME_SEPARATOR).append(fieldMapping.getPojoFieldName()).toString());
				fieldMappings.add(fieldMapping);
			}
		}
	}
}
