/*
 * Converts between HasHBaseId POJOs and Tuples using a Metamodel. toTuple reads each mapped
 * property by its dotted path and serializes it through ConversionUtils into cells for one column
 * family; toPojo reverses this by matching each cell to a mapping on qualifier and family and
 * deserializing into that property. toColumns lists explicitly bound columns, and toString formats
 * a byte array for display.
 */
package com.avos.backend.hbase.persistence.model;

import ch.lambdaj.Lambda;
import ch.lambdaj.collection.LambdaCollections;

import com.avos.backend.hbase.HasHBaseId;
import com.avos.backend.hbase.meta.Metamodel;
import com.avos.backend.hbase.util.ConversionUtils;
import com.avos.backend.hbase.util.PojoUtils;
import com.avos.backend.util.LogUtils;
import com.avos.backend.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matchers;

public final class PersistenceModelTranslator<T> {

	private PersistenceModelTranslator(){}

	public static <T extends HasHBaseId> PersistenceModel.Tuple toTuple(Class<T> clazz, T pojo, String cf, Metamodel metamodel){
		PersistenceModel.Tuple tuple = new PersistenceModel.Tuple(pojo.getVersion());
		List<Metamodel.FieldMapping> fieldMappings = metamodel.getFieldMappings();
		byte[] rowKey = pojo.getRowKey(cf);

		//if we didn't get a rowkey for this column family,
		//don't bother continuing and return null
		if(rowKey == null){
			return null;
		}

		PersistenceModel.Row row = new PersistenceModel.Row(rowKey);
		for(Metamodel.FieldMapping fieldMapping : fieldMappings){
			String cfExplicitlyBound = fieldMapping.getColumnFamily();
			//If the column specifies a column family, only use those with a matching cf
			if(Utils.isNullOrEmptyString(cfExplicitlyBound) || cfExplicitlyBound.compareTo(cf) == 0){
				// The cell always uses the requested family cf, even for mappings with no bound
				// family.
				PersistenceModel.Column column = new PersistenceModel.Column(cf, fieldMapping.getQualifier());

				String pojoFieldName = fieldMapping.getPojoFieldName();
				Class pojoFieldClass = fieldMapping.getPojoFieldClass();

				Object propertyValue = PojoUtils.getNestedProperty(pojo, pojoFieldName);
				// Null properties produce no cell, so toPojo later leaves that field at its
				// constructed value.
				if(propertyValue == null){
					continue;
				}

				byte[] value = null;
				try{
					value = ConversionUtils.serialize(pojoFieldClass, pojoFieldClass.cast(propertyValue), fieldMapping.getEnumType());
				}catch(ClassCastException cce){
					System.out.println(String.format("Could not Convert field '%s' of type '%s' from '%s'",
							fieldMapping.getPojoFieldName(),
							pojoFieldClass.toString(),
							propertyValue.toString()));
					System.out.println(LogUtils.getStackTrace(cce));
					try{
						value = ConversionUtils.serialize(pojoFieldClass, pojoFieldClass.cast(propertyValue), fieldMapping.getEnumType());
					}catch(ClassCastException cce2){}
					// After logging field, class and value, the original ClassCastException is
					// rethrown, aborting the whole tuple.
					throw cce;
				}

				tuple.getCells().add(new PersistenceModel.Cell(row, column, value));
			}
		}

		return tuple;
	}

	public static String toString(byte[] value){
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		for(byte b : value){
			sb.append("" + b + ", ");
		}
		// Drops the trailing ", "; bytes {1, -2} give "{ 1, -2 }", and an empty array gives "{
		// }".
		if(value.length > 0) sb.setLength(sb.length()-2);
		sb.append(" }");
		return sb.toString();
	}
	
	public static <T> List<PersistenceModel.Column> toColumns(Metamodel metamodel){
		List<PersistenceModel.Column> columns = new ArrayList<PersistenceModel.Column>();
		for(Metamodel.FieldMapping fieldMapping : metamodel.getFieldMappings()){
			// Only mappings with both an explicit family and a qualifier qualify, so id mappings
			// and columns without a family are left out.
			if(!fieldMapping.getColumnFamily().equals("") &&
					!fieldMapping.getQualifier().equals("")){
				columns.add(new PersistenceModel.Column(fieldMapping.getColumnFamily(), fieldMapping.getQualifier()));
			}
		}
		return columns;
	}


	public static <T extends HasHBaseId> T toPojo(PersistenceModel.Tuple tuple, Class<T> clazz, Metamodel metamodel){

		T pojo = null;

		//Check if the tuple is null
		if(tuple != null){
			try{
				// Needs an accessible no-argument constructor; the exceptions it raises are
				// wrapped in PersistenceModelException below.
				pojo = clazz.newInstance();
				boolean setId = false;

				for(PersistenceModel.Cell cell : tuple.getCells()){
					String cf = cell.getColumn().getFamilyName();
					if(!setId){
						// The row key is set from the first cell and that cell's family; an empty
						// tuple yields a POJO with no row key and no fields set.
						pojo.setRowKey(cf, cell.getRow().getId());
						setId = true; //we only need to set the row key once
					}

					// Picks the first mapping whose qualifier equals the cell's and whose family
					// is unbound ("") or equals the cell's family, so a mapping bound to another
					// family does not match.
					Metamodel.FieldMapping fieldMapping = LambdaCollections.with(metamodel.getFieldMappings()).first(Matchers.allOf(Lambda.having(Lambda.on(Metamodel.FieldMapping.class).getQualifier(), Matchers.equalTo(cell.getColumn().getQualifier())),
							Lambda.having(Lambda.on(Metamodel.FieldMapping.class).getColumnFamily(), Matchers.isOneOf("", cf))));
					String pojoFieldName = fieldMapping.getPojoFieldName();
					Class<T> pojoFieldClass = (Class<T>) fieldMapping.getPojoFieldClass();
					byte[] bytes = cell.getValue();
					//null means column wasn't set
					//an empty byte array has length of 0
					if(bytes != null && bytes.length > 0){
						PojoUtils.setNestedProperty(pojo, pojoFieldName, ConversionUtils.deserialize(pojoFieldClass, bytes, fieldMapping.getEnumType()));
					}
				}
			}catch(IllegalAccessException illegalAccessException){
				// Access and security failures lose their cause here; only InstantiationException
				// is chained.
				throw new PersistenceModelException(String.format(PersistenceModelException.ERROR_TUPLE_TO_POJO, clazz.getName()));
			}catch(SecurityException securityException){
				throw new PersistenceModelException(String.format(PersistenceModelException.ERROR_TUPLE_TO_POJO, clazz.getName()));
			}catch(InstantiationException instantiationException){
				throw new PersistenceModelException(String.format(PersistenceModelException.ERROR_TUPLE_TO_POJO, clazz.getName()) + " does the pojo have an empty default constructor?", instantiationException);
			}
		}

		return pojo;

	}

	public static <T extends HasHBaseId> List<T> toPojos(List<PersistenceModel.Tuple> tuples, Class<T> clazz, Metamodel metamodel){
		List<T> pojos = null;
		// A null or empty list returns null rather than an empty list; a null tuple in the list
		// adds a null element.
		if(tuples != null && tuples.size() > 0){
			pojos = new ArrayList<T>();
			for(PersistenceModel.Tuple tuple : tuples){
				pojos.add(toPojo(tuple, clazz, metamodel));
			}
		}
		return pojos;
	}
}
