/*
 * A Spring component that runs after injection: it builds an HBase client configuration, probes
 * the cluster once with retries cut down, then keeps one shared Connection and admin. If the probe
 * or the connection fails, both stay null and initialized() returns false. The table methods use
 * the admin or connection without checking, so callers must check initialized() first. Callers
 * borrow a table from getHTableByName and return it to putHTable, which closes it.
 */
package com.avos.backend.hbase;

import com.avos.backend.util.Utils;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Connects to HBase and creates, verifies, modifies and hands out its tables.
 * Without settings it takes HBase's own (hbase-site.xml on the classpath).
 */
@Component
public class HBaseTableFactory {

	private static final Logger logger = LoggerFactory.getLogger(HBaseTableFactory.class);

	/**
	 * Starts as the literal placeholder text, which isInitializedInjectedParameter rejects, so
	 * without a resolved value HBase's own quorum setting is kept.
	 */
	@Value("$hbase{hbase.zookeeper.quorum}")
	private String zookeeperQuorum = "$hbase{hbase.zookeeper.quorum}";

	@Value("$hbase{hbase.zookeeper.property.clientPort}")
	private String zookeeperClientPort = "$hbase{hbase.zookeeper.property.clientPort}";

	private Connection connection;
	private HBaseAdmin hbaseAdmin;

	@PostConstruct
	public void initialize() {
		// Starts from HBase's default and site resources, then overrides the quorum and port only
		// with values that were really injected.
		Configuration conf = HBaseConfiguration.create();
		if (Utils.isInitializedInjectedParameter(zookeeperQuorum))
			conf.set("hbase.zookeeper.quorum", zookeeperQuorum);
		if (Utils.isInitializedInjectedParameter(zookeeperClientPort))
			conf.set("hbase.zookeeper.property.clientPort", zookeeperClientPort);
		try {
			// The probe runs on a copy with one client retry and no ZooKeeper recovery retries, so
			// an absent cluster fails fast. The real connection still uses the normal retry
			// settings in conf.
			Configuration check = new Configuration(conf);
			check.setInt("hbase.client.retries.number", 1);
			check.setInt("zookeeper.recovery.retry", 0);
			HBaseAdmin.checkHBaseAvailable(check);
			connection = ConnectionFactory.createConnection(conf);
			hbaseAdmin = (HBaseAdmin) connection.getAdmin();
		} catch (Exception e) {
			logger.warn("HBase is not reachable: " + e);
			connection = null;
			hbaseAdmin = null;
		}
	}

	public boolean initialized() {
		return hbaseAdmin != null;
	}

	public HBaseAdmin getHbaseAdmin() {
		return hbaseAdmin;
	}

	/**
	 * Throws TableExistsException if the name is taken. Otherwise every family gets the same
	 * in-memory and version settings. A null splits array creates the table with a single region;
	 * a non-null one pre-splits it at those keys.
	 */
	public void createTable(String name, byte[][] families, Boolean inMemory, Integer versions, byte[][] splits)
			throws IOException {
		if (hbaseAdmin.tableExists(TableName.valueOf(name)))
			throw new TableExistsException(name);
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
		for (byte[] family : families)
			desc.addFamily(describe(new HColumnDescriptor(family), inMemory, versions));
		if (splits == null)
			hbaseAdmin.createTable(desc);
		else
			hbaseAdmin.createTable(desc, splits);
	}

	/**
	 * Returns false at the first listed family the table lacks. Extra families on the table are
	 * ignored, and an empty list returns true.
	 */
	public boolean verifyColumnFamilies(String name, byte[][] families) throws IOException {
		HTableDescriptor desc = hbaseAdmin.getTableDescriptor(TableName.valueOf(name));
		for (byte[] family : families)
			if (!desc.hasFamily(family))
				return false;
		return true;
	}

	public void modifyTable(String name, byte[][] families, Boolean inMemory) throws IOException {
		modifyTable(name, families, inMemory, null);
	}

	/**
	 * Updates the families the table already has in place and adds the missing ones. The table is
	 * disabled while the new descriptor is applied and enabled again afterwards, so it is briefly
	 * offline.
	 */
	public void modifyTable(String name, byte[][] families, Boolean inMemory, Integer versions) throws IOException {
		TableName tableName = TableName.valueOf(name);
		HTableDescriptor desc = hbaseAdmin.getTableDescriptor(tableName);
		for (byte[] family : families) {
			if (desc.hasFamily(family))
				desc.modifyFamily(describe(desc.getFamily(family), inMemory, versions));
			else
				desc.addFamily(describe(new HColumnDescriptor(family), inMemory, versions));
		}
		hbaseAdmin.disableTable(tableName);
		hbaseAdmin.modifyTable(tableName, desc);
		hbaseAdmin.enableTable(tableName);
	}

	/**
	 * Wraps the checked IOException in an unchecked IllegalStateException. The returned table
	 * should be given back through putHTable.
	 */
	public HTableInterface getHTableByName(String name) {
		try {
			return (HTableInterface) connection.getTable(TableName.valueOf(name));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot open table " + name, e);
		}
	}

	/**
	 * A failure to close is only logged, so returning a table never throws.
	 */
	public void putHTable(HTableInterface table) {
		try {
			table.close();
		} catch (IOException e) {
			logger.warn("Cannot close table: " + e);
		}
	}

	/**
	 * A null inMemory leaves that flag as it is. Versions are applied only when positive: 3 sets a
	 * maximum of 3 versions, while 0 or null keeps the family's current maximum.
	 */
	private static HColumnDescriptor describe(HColumnDescriptor cd, Boolean inMemory, Integer versions) {
		if (inMemory != null)
			cd.setInMemory(inMemory);
		if (versions != null && versions > 0)
			cd.setMaxVersions(versions);
		return cd;
	}
}
