/*
 * Finds the identifier mapping in a list of field mappings by selecting the first FieldMapping
 * whose isId() returns true.
 */
package com.avos.backend.hbase.meta;

import ch.lambdaj.Lambda;

import java.util.List;

import org.hamcrest.Matchers;

public final class IdValueUtils {

	private IdValueUtils(){}
	
	public static Metamodel.FieldMapping lookupIdFieldMapping(List<Metamodel.FieldMapping> fieldMappings){
		return Lambda.selectFirst(fieldMappings, Lambda.having(
				Lambda.on(Metamodel.FieldMapping.class).isId(), Matchers.equalTo(true)));
	}	
}
