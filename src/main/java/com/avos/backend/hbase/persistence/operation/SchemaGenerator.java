/*
 * Finds classes annotated with Table in configured packages and makes sure each has an HBase
 * table. generate turns each discovered class into a metamodel and then a prefixed table
 * definition. It tries to create the table. If the table already exists, it verifies the table and
 * modifies it when verification fails. initialize must run before generate, because it replaces
 * unresolved property placeholders with defaults. Failures are printed and never thrown, so one
 * bad table does not stop the others.
 */
package com.avos.backend.hbase.persistence.operation;

import com.avos.backend.hbase.meta.Metamodel;
import com.avos.backend.hbase.meta.MetamodelGenerator;
import com.avos.backend.hbase.meta.annotation.Table;
import com.avos.backend.hbase.persistence.model.PersistenceModel;
import com.avos.backend.util.LogUtils;
import com.avos.backend.util.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.hadoop.hbase.TableExistsException;
import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The SchemaGenerator discovers the classes annotated with {@link Table} in the configured namespaces
 * and creates their HBase tables, or modifies existing tables that fail verification.
 * <p/>
 * <p>Generation strategy</p>
 * <p/>
 * <ul>
 * <li>{@link SchemaGenerationStrategy#DO_NOT_GENERATE}</li>
 * <li>{@link SchemaGenerationStrategy#DROP_THEN_CREATE}</li>
 * <li>{@link SchemaGenerationStrategy#CREATE_OR_VALIDATE}</li>
 * </ul>
 */
@Component
public final class SchemaGenerator {

    /**
     * Used only when the base-namespace property reaches this bean as its literal placeholder
     * text.
     */
    private static final String DEFAULT_AUTODISCOVERABLE_NAMESPACE = "com.avos.backend.hbase";

    @Autowired
    private HBaseOperations hbaseOperations;

    /**
     * The initializer value applies when the object is built without Spring, as
     * RepositoryFactory.manualCreate does.
     */
    @Value("$hbase{hbase.baseAutodiscoverableNamespace}")
    private String baseAutodiscoverableNamespace = "com.avos.backend.hbase.domain";

    @Value("$hbase{hbase.additionalAutodiscoverableNamespaces}")
    private String additionalAutodiscoverableNamespaces = "";

    /**
     * Without Spring the prefix stays "dev". If the placeholder arrives unresolved, initialize
     * turns it into an empty prefix.
     */
    @Value("$hbase{hbase.tableprefix}")
    private String tablePrefix = "dev";

    public HBaseOperations getHbaseOperations() {
        return hbaseOperations;
    }

    public void setHbaseOperations(HBaseOperations hbaseOperations) {
        this.hbaseOperations = hbaseOperations;
    }

    @PostConstruct
    public void initialize() {
        // Compares against the exact placeholder text, which is what the field holds when the
        // $hbase{...} expression was not resolved.
        if (tablePrefix.equals("$hbase{hbase.tableprefix}")) {
            tablePrefix = "";
        }

        if (baseAutodiscoverableNamespace.equals("$hbase{hbase.baseAutodiscoverableNamespace}")) {
            baseAutodiscoverableNamespace = DEFAULT_AUTODISCOVERABLE_NAMESPACE;
        }

        if (additionalAutodiscoverableNamespaces.equals("$hbase{hbase.additionalAutodiscoverableNamespaces}")) {
            additionalAutodiscoverableNamespaces = "";
        }
    }

    /**
     * Runs discovery on every call and attempts to create every discovered table each time.
     */
    public void generate() {
        for (Class<?> clazz : discover()) {
            Metamodel metamodel = MetamodelGenerator.generate(clazz);
            // The table name is derived from the annotation with tablePrefix applied.
            PersistenceModel.Table table = PersistenceModel.Table.createFromAnnotation(tablePrefix, metamodel.getClassMapping().getTableAnnotation());

            try {
                System.out.println(String.format("Creating table %s...", table.getName()));
                hbaseOperations.createTable(table);
            } catch (Exception ex) {
                // The exception is unwrapped through LogUtils before testing. A
                // TableExistsException wrapped by HBaseOperations, for example by exceptionFilter,
                // is therefore still recognised.
                Exception innerEx = (Exception) LogUtils.getWrappedException(ex);
                if (innerEx instanceof TableExistsException) {
                    System.out.println("Table Exists: " + table.getName());

                    try {
                        // Modification happens only when verifyTable reports a mismatch; a
                        // verified table is left untouched.
                        if (!hbaseOperations.verifyTable(table)) {
                            System.out.println("Modifying table: " + table.getName());
                            hbaseOperations.modifyTable(table);
                        }
                    } catch (Exception e2) {
                        System.out.println("Error modifying table: " + table.getName());
                        System.out.println(LogUtils.getStackTrace(e2));
                    }
                } else {
                    System.out.println("Error creating table: " + table.getName());
                    System.out.println(LogUtils.getStackTrace(innerEx));
                }
            }
        }
    }

    /**
     * Joins the base and additional namespaces and splits on commas or semicolons. Base "a.b" plus
     * additional "c;d" gives "a.b,c;d", which splits into a.b, c and d. With no additional
     * namespaces the joined text ends in a comma.
     */
    private Set<Class<?>> discover() {
        final Set<Class<?>> classes = new HashSet<Class<?>>();

        List<String> namespaces = Utils.stringSplitRemoveEmptyEntries(
                baseAutodiscoverableNamespace + "," + additionalAutodiscoverableNamespaces, "[,;]", true, true);

        ConfigurationBuilder cfgBuilder = new ConfigurationBuilder();
        for (String ns : namespaces) {
            // Reflections scans the classpath URLs that ClasspathHelper finds for each package.
            cfgBuilder.addUrls(ClasspathHelper.forPackage(ns));
        }

        Reflections reflections = new Reflections(cfgBuilder);

        classes.addAll(reflections.getTypesAnnotatedWith(Table.class));

        for (Class<?> clazz : classes) {
            System.out.println("discover():  found " + clazz.getCanonicalName());
        }


        return classes;
    }

    /**
     * Each constant carries a human-readable form, used by the static toString and fromString.
     */
    public enum SchemaGenerationStrategy {
        DO_NOT_GENERATE("do not generate"),
        DROP_THEN_CREATE("drop then create"),
        CREATE_OR_VALIDATE("create or validate");

        private String prettyValue;

        private SchemaGenerationStrategy(String prettyValue) {
            this.prettyValue = prettyValue;
        }

        /**
         * A static overload taking the value; the enum's own toString() still returns the constant
         * name.
         */
        public static String toString(final SchemaGenerationStrategy enumValue) {
            return enumValue.prettyValue;
        }

        /**
         * Matching is exact and case-sensitive on the pretty value. For example, "create or
         * validate" gives CREATE_OR_VALIDATE, and any unmatched string or null gives null.
         */
        public static SchemaGenerationStrategy fromString(String stringValue) {
            for (final SchemaGenerationStrategy enm : SchemaGenerationStrategy.values()) {
                if (enm.prettyValue.equals(stringValue))
                    return enm;
            }
            return null;
        }
    }
}
