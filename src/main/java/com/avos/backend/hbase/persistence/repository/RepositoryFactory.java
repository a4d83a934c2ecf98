/*
 * Hands out Repository instances that share one HBaseOperations. Each createRepository call first
 * runs the schema generator over every annotated class, then builds the metamodel for the
 * requested class. manualCreate performs the same wiring by hand for use outside Spring.
 */
package com.avos.backend.hbase.persistence.repository;

import com.avos.backend.hbase.HBaseTableFactory;
import com.avos.backend.hbase.HasHBaseId;
import com.avos.backend.hbase.meta.Metamodel;
import com.avos.backend.hbase.meta.MetamodelGenerator;
import com.avos.backend.hbase.persistence.operation.HBaseOperations;
import com.avos.backend.hbase.persistence.operation.SchemaGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates Repository instances
 */
@Component
public final class RepositoryFactory {

    @Autowired
    SchemaGenerator schemaGenerator;

    @Autowired
    private HBaseOperations hbaseOperations;

    /**
     * Default constructor
     */
    public RepositoryFactory() {
    }

    public <T extends HasHBaseId> Repository<T> createRepository(Class<T> clazz) {
        // Runs full discovery and table creation or verification for all annotated classes, not
        // just clazz, on every call.
        schemaGenerator.generate();

        Metamodel metamodel = MetamodelGenerator.generate(clazz);
        return new Repository<T>(clazz, metamodel, hbaseOperations);
    }

    public static RepositoryFactory manualCreate() {
        HBaseTableFactory tableFactory = new HBaseTableFactory();
        // The table factory is initialised before the operations object receives it.
        tableFactory.initialize();

        HBaseOperations operations = new HBaseOperations();
        operations.setHbaseTableFactory(tableFactory);

        SchemaGenerator schemaGenerator = new SchemaGenerator();
        // The fields still hold their initializer values rather than placeholder text, so the
        // "dev" prefix and the domain namespace remain in effect. Operations are attached
        // afterwards, before any generate call.
        schemaGenerator.initialize();
        schemaGenerator.setHbaseOperations(operations);

        RepositoryFactory factory = new RepositoryFactory();
        factory.setSchemaGenerator(schemaGenerator);
        factory.setHbaseOperations(operations);

        return factory;
    }

    public SchemaGenerator getSchemaGenerator() {
        return schemaGenerator;
    }

    public void setSchemaGenerator(SchemaGenerator schemaGenerator) {
        this.schemaGenerator = schemaGenerator;
    }

    public HBaseOperations getHbaseOperations() {
        return hbaseOperations;
    }

    public void setHbaseOperations(HBaseOperations hbaseOperations) {
        this.hbaseOperations = hbaseOperations;
    }
}
