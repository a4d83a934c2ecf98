package com.avos.backend.hbase.meta.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation represents how the annotated enum field will be stored to HBase.
 * The value defaults to ORDINAL.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface HBaseEnumerated {

	// A field without this annotation gets a null enum type, not ORDINAL.
	public enum HBaseEnumType {STRING, ORDINAL}

	HBaseEnumType value() default HBaseEnumType.ORDINAL;
}
