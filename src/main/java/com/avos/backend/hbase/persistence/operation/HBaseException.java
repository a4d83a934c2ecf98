/*
 * Wraps HBase and concurrency failures in one unchecked exception that carries an HBaseErrorCode
 * and the original cause. Callers pass any caught exception to exceptionFilter, which always
 * throws. An HBaseException is rethrown unchanged, and other exceptions are mapped by type to a
 * code. The string constants are String.format templates for the description text.
 */
package com.avos.backend.hbase.persistence.operation;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;

/**
 * HBase Exception
 */
public class HBaseException extends RuntimeException {
    private static final long serialVersionUID = -6157916401184913970L;

    public static final String ERROR_NO_MASTER = "The master is unreachable";
    public static final String ERROR_NO_ZOOKEEPER = "The zookeeper is unreachable";

    public static final String ERROR_RESOURCE_CLEANUP = "HTable could not be closed or unlocked properly";

    /**
     * Each template takes one %s, the table name.
     */
    public static final String ERROR_FAILED_TO_CREATE_TABLE = "Could not create a table named %s";
    public static final String ERROR_FAILED_TO_VERIFY_TABLE = "Could not verify a table named %s";
    public static final String ERROR_FAILED_TO_DROP_TABLE = "Could not drop the table named %s";
    public static final String ERROR_FAILED_TO_SCAN_TABLE = "Could not scan the table named %s";

    public static final String ERROR_FAILED_TO_PUT_TUPLE = "Could not put a tuple in the table named %s";
    /**
     * These take two arguments in order: the row id, then the table name.
     */
    public static final String ERROR_FAILED_TO_GET_TUPLE = "Could not get the tuple whose row id is %s from table named %s";
    public static final String ERROR_FAILED_TO_UPDATE_TUPLE = "Could not update the tuple whose row id is %s from table named %s";
    public static final String ERROR_FAILED_TO_UPDATE_NON_EXISTING_TUPLE = "Could not update the tuple whose row id is %s from table named %s because it does not exist";
    public static final String ERROR_FAILED_TO_DELETE_TUPLE = "Could not delete the tuple whose row id is %s from table named %s";
    /**
     * Arguments are the row id, then the increment amount.
     */
    public static final String ERROR_FAILED_TO_INCREMENT_CELL = "Could not increment the cell value whose row id is %s by %s";

    public enum HBaseErrorCode {
        /**
         * connectivity_error is chosen by exceptionFilter for IOException, InterruptedException,
         * ExecutionException and TimeoutException. unknown_error is its fallback for every other
         * type.
         */
        ok, unknown_error, connectivity_error, // covers IO, interruption, execution and timeout failures
        database_doesnt_exist_error, column_family_doesnt_exist_error, comment_insert_race_condition, duplicate_rowkey,
        unimplemented
    }

    /**
     * Stays null when the description-only constructor is used.
     */
    private HBaseErrorCode errorCode;

    /**
     * Holds the same object that the three-argument constructor passes to super as the cause, so
     * it matches getCause() for those instances.
     */
    private Exception innerEx;

    public HBaseException(String description) {
        super(description);
    }

    /**
     * Sets no message and no cause, so getMessage() returns null.
     */
    public HBaseException(HBaseErrorCode ec) {
        errorCode = ec;
    }

    public HBaseException(HBaseErrorCode ec, String description) {
        this(ec, description, null);
    }

    public HBaseException(HBaseErrorCode ec, Exception innerEx) {
        // The description becomes the empty string, not null.
        this(ec, "", innerEx);
    }

    public HBaseException(HBaseErrorCode ec, String description, Exception innerEx) {
        super(description, innerEx);
        this.errorCode = ec;
        this.innerEx = innerEx;
    }

    public HBaseErrorCode getErrorCode() {
        return errorCode;
    }

    public Exception getInnerException() {
        return innerEx;
    }

    public static void exceptionFilter(Exception ex) throws HBaseException {
        // Uses an empty description.
        exceptionFilter("", ex);
    }

    public static void exceptionFilter(String description, Exception ex) throws HBaseException {
        // Order matters: in HBase, TableNotFoundException and NoSuchColumnFamilyException are
        // IOException subclasses. If the IOException branch came first, they would be reported as
        // connectivity_error.
        if (ex instanceof HBaseException)
            throw (HBaseException) ex;
        if (ex instanceof TableNotFoundException)
            throw new HBaseException(HBaseErrorCode.database_doesnt_exist_error, description, ex);
        if (ex instanceof NoSuchColumnFamilyException)
            throw new HBaseException(HBaseErrorCode.column_family_doesnt_exist_error, description, ex);
        if (ex instanceof IOException)
            throw new HBaseException(HBaseErrorCode.connectivity_error, description, ex);
        if (ex instanceof InterruptedException)
            throw new HBaseException(HBaseErrorCode.connectivity_error, description, ex);
        if (ex instanceof ExecutionException)
            throw new HBaseException(HBaseErrorCode.connectivity_error, description, ex);
        if (ex instanceof TimeoutException)
            throw new HBaseException(HBaseErrorCode.connectivity_error, description, ex);
        // Reached by any other exception, including RuntimeExceptions that are not HBaseException.
        throw new HBaseException(HBaseErrorCode.unknown_error, description, ex);
    }
}
