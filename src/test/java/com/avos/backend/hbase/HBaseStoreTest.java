/*
 * Starts an HBase minicluster with ZooKeeper and wires the com.avos.backend.hbase package into a
 * Spring context whose $hbase{...} placeholders point at it. The tests then exercise AvosHBaseDao
 * and the repositories on the avos-prefixed tables. They cover keyword and tag index scans, round
 * trips of the relational domain objects and their HBase twins, repositories from
 * RepositoryFactory.manualCreate, multi-version aggregation, metamodel mapping, schema generation
 * and row-key parsing. All tests share one cluster, context and DAO, so rows written by one test
 * can be seen by another.
 */
package com.avos.backend.hbase;

import com.avos.backend.domain.fetcher.AvScreenshot;
import com.avos.backend.domain.fetcher.ContentFamily;
import com.avos.backend.domain.fetcher.FetchResult;
import com.avos.backend.domain.fetcher.ScreenshotResult;
import com.avos.backend.hbase.domain.Content;
import com.avos.backend.hbase.domain.ContentIndex;
import com.avos.backend.hbase.domain.SchedulerRecord;
import com.avos.backend.hbase.domain.Screenshot;
import com.avos.backend.hbase.meta.Metamodel;
import com.avos.backend.hbase.meta.MetamodelGenerator;
import com.avos.backend.hbase.persistence.model.PersistenceModel;
import com.avos.backend.hbase.persistence.model.PersistenceModelTranslator;
import com.avos.backend.hbase.persistence.operation.HBaseException;
import com.avos.backend.hbase.persistence.repository.Repository;
import com.avos.backend.hbase.persistence.repository.RepositoryFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/* The HBase object store and its indexes, wired as the AVOS programs wire them, on an HBase minicluster. */
public class HBaseStoreTest {

    /**
     * Set once in start and shared by every test; stop closes the context before shutting the
     * cluster down.
     */
    static HBaseTestingUtility util;
    static AnnotationConfigApplicationContext context;
    static AvosHBaseDao dao;

    /**
     * Only $hbase{...} placeholders are filled from these properties; any others are left
     * unresolved instead of failing the refresh. The prefix avos yields table names such as
     * avos_content.
     */
    static AnnotationConfigApplicationContext wire(String zkPort) {
        Properties p = new Properties();
        p.setProperty("hbase.zookeeper.quorum", "127.0.0.1");
        p.setProperty("hbase.zookeeper.property.clientPort", zkPort);
        p.setProperty("hbase.tableprefix", "avos");
        PropertyPlaceholderConfigurer hbaseSettings = new PropertyPlaceholderConfigurer();
        hbaseSettings.setPlaceholderPrefix("$hbase{");
        hbaseSettings.setIgnoreUnresolvablePlaceholders(true);
        hbaseSettings.setProperties(p);
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.addBeanFactoryPostProcessor(hbaseSettings);
        ctx.scan("com.avos.backend.hbase");
        ctx.refresh();
        return ctx;
    }

    @BeforeClass
    public static void start() throws Exception {
        util = new HBaseTestingUtility();
        Configuration c = util.getConfiguration();
        // Turns off HBase's check that the file system supports the stream capabilities it wants,
        // a check the minicluster's local file system would fail.
        c.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        // A port of -1 keeps the master and region server web UIs from binding any port.
        c.setInt("hbase.master.info.port", -1);
        c.setInt("hbase.regionserver.info.port", -1);
        util.startMiniZKCluster();
        util.startMiniHBaseCluster(1, 1);
        // an existing screenshot table without its column family: the schema generator must modify it
        HTableDescriptor old = new HTableDescriptor(TableName.valueOf("avos_screenshot"));
        old.addFamily(new HColumnDescriptor("old"));
        util.getHBaseAdmin().createTable(old);
        // Passes the minicluster's own ZooKeeper client port, so the wired context connects to
        // this cluster.
        context = wire(c.get("hbase.zookeeper.property.clientPort"));
        dao = context.getBean(AvosHBaseDao.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        util.shutdownMiniCluster();
    }

    static Content content(String md5, String title, String text) {
        // Every content gets fetch time 1000 and oldId 1; only md5, url, title and text differ.
        Content c = new Content();
        c.setMd5(md5);
        c.setOldId(1L);
        c.setUrl("http://example.com/" + md5);
        c.setTitle(title);
        c.setArticleText(text);
        c.setFetchTime(1000L);
        return c;
    }

    static Set<String> tokens(List<ContentIndex> indexes) {
        // Collecting into a set makes the comparison ignore order and duplicates.
        Set<String> tokens = new HashSet<String>();
        for (ContentIndex idx : indexes)
            tokens.add(idx.getToken());
        return tokens;
    }

    @Test
    public void contentsAreFoundByKeywordAndTagPrefixes() {
        Content one = content("md5-one", "Money markets", "Monkeys move mountains");
        Content two = content("md5-two", "Modern art", "Museums show their paintings");
        dao.create(one);
        dao.create(two);
        // createIndexes returns the tokens it wrote, which then form the expected result of the
        // prefix scan.
        List<String> indexed = new ArrayList<String>(dao.createIndexes(one));
        indexed.addAll(dao.createIndexes(two));
        Set<String> expected = new HashSet<String>();
        for (String token : indexed) {
            Assert.assertTrue(token, token.length() > 2);
            if (token.startsWith("mo"))
                expected.add(token);
        }
        // Of Money, Monkeys, move, mountains and Modern, at least four tokens still start with mo
        // after analysis.
        Assert.assertTrue(expected.size() >= 4);
        Assert.assertFalse("stop words are not indexed", indexed.contains("their"));
        List<ContentIndex> found = dao.scanKeywordIndexes(Arrays.asList("md5-one", "md5-two"), "mo", null);
        Assert.assertEquals(expected, tokens(found));

        // With false the tags are added; the fa prefix then matches fashion and family but not
        // tech.
        dao.createIndexes("user1", one, Arrays.asList("fashion", "family", "tech"), false);
        Assert.assertEquals(new HashSet<String>(Arrays.asList("fashion", "family")),
                tokens(dao.scanTagIndexes("user1", Arrays.asList("md5-one"), "fa", null)));
        // With true, the given tags replace every earlier tag of this user on this content.
        dao.createIndexes("user1", one, Arrays.asList("travel"), true);
        Assert.assertEquals(Collections.singleton("travel"), tokens(dao.scanTagIndexes("user1", Arrays.asList("md5-one"), "", null)));
        // A user with no tags gets null, not an empty list.
        Assert.assertNull(dao.scanTagIndexes("user2", Arrays.asList("md5-one"), "", null));
    }

    @Test
    public void domainObjectsAndTheirRelationalTwins() throws Exception {
        com.avos.backend.domain.fetcher.Content rds = new com.avos.backend.domain.fetcher.Content();
        rds.setId(7);
        rds.setMd5("md5-rds");
        rds.setTitle("Relational");
        rds.setFetchTime(5000L);
        rds.setResult(FetchResult.FAILED);
        rds.setContentFamily(ContentFamily.PDF);
        rds.setNumImages(2);
        rds.setScreenshotMediaCompact("{\"w\":1}");
        dao.create(rds);
        com.avos.backend.domain.fetcher.Content back = dao.query(com.avos.backend.domain.fetcher.Content.class, "md5-rds");
        Assert.assertEquals(7, back.getId());
        Assert.assertEquals("Relational", back.getTitle());
        Assert.assertEquals(FetchResult.FAILED, back.getResult());
        Assert.assertEquals(ContentFamily.PDF, back.getContentFamily());
        Assert.assertEquals(Integer.valueOf(2), back.getNumImages());
        Assert.assertEquals("{\"w\":1}", back.getScreenshotMediaCompact());
        // versioned: the fetch time is the cells' version; enums are stored by name
        Result raw = util.getConnection().getTable(TableName.valueOf("avos_content")).get(new Get(Bytes.toBytes("md5-rds")));
        // Every cell carries the fetch time 5000 as its timestamp, and the enum column holds the
        // name FAILED.
        for (Cell cell : raw.rawCells())
            Assert.assertEquals(5000L, cell.getTimestamp());
        Assert.assertEquals("FAILED", Bytes.toString(raw.getValue(Bytes.toBytes("md5"), Bytes.toBytes("result"))));

        AvScreenshot shot = new AvScreenshot();
        shot.setId(3);
        shot.setMd5("md5-shot");
        shot.setScreenshotTime(4000L);
        shot.setResult(ScreenshotResult.SUCCESS);
        dao.create(shot);
        Assert.assertEquals(ScreenshotResult.SUCCESS, dao.query(AvScreenshot.class, "md5-shot").getResult());
        // The relational screenshot's id 3 comes back as the oldId of the HBase Screenshot read
        // from the same row.
        Assert.assertEquals(Long.valueOf(3), dao.query(Screenshot.class, "md5-shot").getOldId());

        com.avos.backend.domain.linkbase.SchedulerRecord rec = new com.avos.backend.domain.linkbase.SchedulerRecord();
        rec.setId(5);
        rec.setMd5("md5-rec");
        rec.setCanonicalURL("http://example.com/rec");
        rec.setNextFetchTime(9000L);
        rec.setPeriod(60L);
        com.avos.backend.domain.linkbase.SchedulerRecord rec2 = new com.avos.backend.domain.linkbase.SchedulerRecord();
        rec2.setId(6);
        rec2.setMd5("md5-rec2");
        rec2.setPeriod(120L);
        // The second record has no canonical URL or next fetch time; both records are written in
        // one call.
        dao.updateAll(com.avos.backend.domain.linkbase.SchedulerRecord.class, Arrays.asList(rec, rec2));
        com.avos.backend.domain.linkbase.SchedulerRecord recBack = dao.query(com.avos.backend.domain.linkbase.SchedulerRecord.class, "md5-rec");
        Assert.assertEquals("http://example.com/rec", recBack.getCanonicalURL());
        Assert.assertEquals(Long.valueOf(9000L), recBack.getNextFetchTime());

        // Keys with no row are left out, so three keys give two records.
        Assert.assertEquals(2, dao.query(SchedulerRecord.class, new String[] { "md5-rec", "md5-rec2", "missing" }).size());
        List<com.avos.backend.domain.fetcher.Content> rdsList = dao.query(com.avos.backend.domain.fetcher.Content.class,
                new byte[][] { Content.getDefaultRowKey("md5-rds") });
        Assert.assertEquals("md5-rds", rdsList.get(0).getMd5());
        // A single missing key gives null.
        Assert.assertNull(dao.query(Content.class, "missing"));
    }

    @Test
    public void repositoryThroughManualCreate() {
        Repository<SchedulerRecord> repo = RepositoryFactory.manualCreate().createRepository(SchedulerRecord.class);
        List<SchedulerRecord> recs = new ArrayList<SchedulerRecord>();
        for (String md5 : new String[] { "rep-a", "rep-ab", "rep-b" }) {
            SchedulerRecord r = new SchedulerRecord();
            r.setMd5(md5);
            r.setOldId(1L);
            r.setPeriod(md5.equals("rep-b") ? 200L : 100L);
            recs.add(r);
        }
        repo.update(recs);
        // At least three, not exactly three, because other tests, such as the relational scheduler
        // records above, write to the same table.
        Assert.assertTrue(repo.read().size() >= 3);
        List<SchedulerRecord> byPeriod = repo.scanSingleVersionsBySingleColumnValueFilter(Arrays.asList(
                new PersistenceModel.SinglColumnValue(new PersistenceModel.Column("md5", "period"), Bytes.toBytes(200L))));
        Assert.assertEquals(1, byPeriod.size());
        Assert.assertEquals("rep-b", byPeriod.get(0).getMd5());
        // The row-key prefix rep-a matches both rep-a and rep-ab.
        Assert.assertEquals(2, repo.scanSingleVersionsByPrefixFilter(Bytes.toBytes("rep-a"), "md5").size());
        repo.deleteById("rep-b");
        Assert.assertNull(repo.readByRowKey(Bytes.toBytes("rep-b"), "md5"));

        // A null value for the md5:url_md5 column is the condition passed to createWithCheck.
        PersistenceModel.SinglColumnValue absent = new PersistenceModel.SinglColumnValue(new PersistenceModel.Column("md5", "url_md5"), null);
        SchedulerRecord fresh = new SchedulerRecord();
        fresh.setMd5("rep-new");
        fresh.setPeriod(300L);
        repo.createWithCheck(fresh, Bytes.toBytes("rep-new"), absent, "md5");
        Assert.assertEquals(Long.valueOf(300L), repo.readByRowKey(Bytes.toBytes("rep-new"), "md5").getPeriod());
        try {
            // Creating the same row key again fails with duplicate_rowkey instead of overwriting
            // the row.
            repo.createWithCheck(fresh, Bytes.toBytes("rep-new"), absent, "md5");
            Assert.fail();
        } catch (HBaseException e) {
            Assert.assertEquals(HBaseException.HBaseErrorCode.duplicate_rowkey, e.getErrorCode());
        }
    }

    @Test
    public void aggregatedScanGivesOneTuplePerRow() throws Exception {
        Repository<ContentIndex> repo = RepositoryFactory.manualCreate().createRepository(ContentIndex.class);
        ContentIndex idx = new ContentIndex();
        idx.setMd5("md5-agg");
        idx.setToken("word");
        idx.setTitle("old");
        repo.update(idx, "kwd");
        // The short pause gives the second write a later timestamp than the first.
        Thread.sleep(5);
        idx.setTitle("new");
        repo.update(idx, "kwd");
        // With aggregation on, the two versions of the row come back as one object holding the
        // newest title.
        List<ContentIndex> found = repo.scanMultiVersionsByPrefixFilter(RowKeyUtils.getRowKeyAll("md5-agg", ""), "kwd", true);
        Assert.assertEquals(1, found.size());
        Assert.assertEquals("new", found.get(0).getTitle());
    }

    @Test
    public void metamodelMapsOnlyTheClassOwnFieldsEachToItsFamily() {
        Metamodel metamodel = MetamodelGenerator.generate(Probe.class);
        // Two mappings are expected, one for each of inA and inB set below.
        Assert.assertEquals(2, metamodel.getFieldMappings().size());
        Probe probe = new Probe();
        probe.inA = "in a";
        probe.inB = "in b";
        PersistenceModel.Tuple tuple = PersistenceModelTranslator.toTuple(Probe.class, probe, "a", metamodel);
        // Each call writes the cells of one family; merging both tuples gives a full row, from
        // which toPojo fills both fields.
        tuple.getCells().addAll(PersistenceModelTranslator.toTuple(Probe.class, probe, "b", metamodel).getCells());
        Probe back = PersistenceModelTranslator.toPojo(tuple, Probe.class, metamodel);
        Assert.assertEquals(Arrays.asList("in a", "in b"), Arrays.asList(back.inA, back.inB));
    }

    @Test
    public void schemaIsCreatedOnceThenVerifiedOrModified() throws Exception {
        context.getBean(com.avos.backend.hbase.persistence.operation.SchemaGenerator.class).generate();
        for (String table : new String[] { "avos_content", "avos_content_idx", "avos_linkbase", "avos_screenshot" })
            Assert.assertTrue(table, util.getHBaseAdmin().tableExists(TableName.valueOf(table)));
        // The screenshot table created in start without the md5 family has now gained it.
        Assert.assertTrue(util.getHBaseAdmin().getTableDescriptor(TableName.valueOf("avos_screenshot")).hasFamily(Bytes.toBytes("md5")));
    }

    @Test
    public void rowKeysRoundTripThroughTheIndex() {
        ContentIndex tag = new ContentIndex();
        tag.setUserId("u1");
        tag.setMd5("m1");
        tag.setToken("travel");
        ContentIndex parsed = new ContentIndex();
        // setRowKey returns true when the tag row key parses back into user, md5 and token.
        Assert.assertTrue(parsed.setRowKey("tag", tag.getRowKey("tag")));
        Assert.assertEquals(Arrays.asList("u1", "m1", "travel"), Arrays.asList(parsed.getUserId(), parsed.getMd5(), parsed.getToken()));
        Assert.assertTrue(parsed.setId("kwd", tag.getId("kwd")));
        Assert.assertEquals("travel", parsed.getToken());
        // A kwd id does not parse as a tag id, so setId returns false.
        Assert.assertFalse(parsed.setId("tag", tag.getId("kwd")));
        // The tag row key is the UTF-8 bytes of the tag id.
        Assert.assertArrayEquals(Bytes.toBytes(tag.getId("tag")), tag.getRowKey("tag"));
    }

    @Test
    public void withoutHBaseNothingStarts() throws Exception {
        // On ZooKeeper port 1 the DAO cannot reach a cluster, yet the context still refreshes;
        // try-with-resources closes it afterwards.
        try (AnnotationConfigApplicationContext offline = wire("1")) {
            AvosHBaseDao none = offline.getBean(AvosHBaseDao.class);
            Assert.assertFalse(none.isOperational());
            // Reflection reads the private repository field to show that it was never created.
            java.lang.reflect.Field repo = AvosHBaseDao.class.getDeclaredField("contentRepository");
            repo.setAccessible(true);
            Assert.assertNull(repo.get(none));
        }
    }
}
