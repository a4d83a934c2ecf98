/*
 * Runs one shared job of creates, finds, queries, bulk updates and deletes, native SQL and entity
 * updates through each AvosDao implementation: AvosDaoImpl on Spring JPA, HibernateAvosDaoImpl on
 * a Spring Hibernate session factory, and PlainJPAAvosDaoImpl on a bare EntityManagerFactory. Each
 * uses its own named in-memory H2 database, so tests share no rows. The job asserts exact counts
 * at each step, so its steps must keep their order. Each test then adds checks for its own wiring,
 * such as the connection URL and transaction behaviour.
 */
package com.avos.backend.dao;

import com.avos.backend.dao.impl.AvosDaoImpl;
import com.avos.backend.dao.impl.HibernateAvosDaoImpl;
import com.avos.backend.dao.impl.PlainJPAAvosDaoImpl;
import com.avos.backend.dao.query.QueryBuilder;
import com.avos.backend.domain.fetcher.AvScreenshot;
import com.avos.backend.domain.fetcher.Content;
import com.avos.backend.domain.fetcher.FetchResult;
import com.avos.backend.domain.linkbase.SchedulerRecord;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;
import javax.persistence.TemporalType;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;

/* The AvosDao job through each of its three implementations, wired as their callers wire them, on H2. */
public class AvosDaoTest {

    static DataSource h2(String name) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open;
        // without it, H2 drops the tables whenever the last connection closes between DAO calls.
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        ds.setDriverClassName("org.h2.Driver");
        return ds;
    }

    @Configuration
    @EnableTransactionManagement
    static class JpaWiring {
        @Bean
        LocalContainerEntityManagerFactoryBean entityManagerFactory() {
            LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
            // Uses the persistence unit named avos; hbm2ddl create builds its tables from the
            // entity mappings when the factory starts.
            emf.setPersistenceUnitName("avos");
            emf.setDataSource(h2("jpa"));
            emf.getJpaPropertyMap().put("hibernate.hbm2ddl.auto", "create");
            return emf;
        }

        @Bean
        JpaTransactionManager transactionManager(EntityManagerFactory emf) {
            return new JpaTransactionManager(emf);
        }

        @Bean
        AvosDao avosDao() {
            return new AvosDaoImpl();
        }
    }

    @Configuration
    @EnableTransactionManagement
    static class HibernateWiring {
        @Bean
        AnnotationSessionFactoryBean sessionFactory() {
            AnnotationSessionFactoryBean sf = new AnnotationSessionFactoryBean();
            sf.setDataSource(h2("hibernate"));
            // Only these three entities are mapped, and with hbm2ddl create their tables are built
            // when the session factory starts.
            sf.setAnnotatedClasses(Content.class, AvScreenshot.class, SchedulerRecord.class);
            Properties p = new Properties();
            p.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
            p.setProperty("hibernate.hbm2ddl.auto", "create");
            sf.setHibernateProperties(p);
            return sf;
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sf) {
            return new HibernateTransactionManager(sf);
        }

        @Bean
        AvosDao avosDao(SessionFactory sf) {
            HibernateAvosDaoImpl dao = new HibernateAvosDaoImpl();
            dao.setSessionFactory(sf);
            return dao;
        }
    }

    @Test
    public void jpaDaoInSpring() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(JpaWiring.class)) {
            AvosDao dao = ctx.getBean(AvosDao.class);
            job(dao);
            // This runs after the job, when m2 is the only row left; the table av_content and
            // column siteName are what the Content mapping produces.
            dao.executeNativeUpdate("update av_content set siteName = ? where md5 = ?", "native", "m2");
            Assert.assertEquals("native", dao.<Content>find(Content.class, "md5", "m2").getSiteName());
            // The expected URL lacks the DB_CLOSE_DELAY option that the data source was given.
            Assert.assertEquals("jdbc:h2:mem:jpa", dao.getConnectionUrl());
        }
    }

    @Test
    public void hibernateDaoInSpring() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(HibernateWiring.class)) {
            AvosDao dao = ctx.getBean(AvosDao.class);
            job(dao);
            Assert.assertEquals("jdbc:h2:mem:hibernate", dao.getConnectionUrl());
            dao.executeNativeUpdate("update av_content set siteName = ? where md5 = ?", "native", "m2");
            Assert.assertEquals("native", dao.<Content>find(Content.class, "md5", "m2").getSiteName());
            // updates join the caller's transaction, so they roll back with it
            new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class)).execute(status -> {
                dao.executeNativeUpdate("update av_content set siteName = ? where md5 = ?", "lost", "m2");
                dao.execute(QueryBuilder.QueryType.UPDATE, new QueryBuilder().from("Content").update("title = :t").parameter("t", "lost"));
                status.setRollbackOnly();
                return null;
            });
            Content m2 = dao.find(Content.class, "md5", "m2");
            Assert.assertEquals(Arrays.asList("native", "bulk"), Arrays.asList(m2.getSiteName(), m2.getTitle()));
        }
    }

    @Test
    public void plainJpaDao() {
        // These properties override the avos persistence unit's connection settings for this
        // factory only.
        Map<String, String> props = new HashMap<String, String>();
        props.put("hibernate.connection.url", "jdbc:h2:mem:plain;DB_CLOSE_DELAY=-1");
        props.put("hibernate.connection.driver_class", "org.h2.Driver");
        props.put("hibernate.hbm2ddl.auto", "create");
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("avos", props);
        try {
            PlainJPAAvosDaoImpl dao = new PlainJPAAvosDaoImpl();
            dao.setEntityManagerFactory(emf);
            job(dao);
            dao.executeNativeUpdate("update av_content set siteName = ? where md5 = ?", "native", "m2");
            Assert.assertEquals("native", dao.<Content>find(Content.class, "md5", "m2").getSiteName());
            Assert.assertEquals("jdbc:h2:mem:plain", dao.getConnectionUrl());
            // a failed insert rolls back and its own error reaches the caller
            Content tooLong = content("m4", 40, FetchResult.SUCCESS);
            // A 300-character title, each character a t, which the test expects the database to
            // refuse on insert.
            tooLong.setTitle(new String(new char[300]).replace('\0', 't'));
            try {
                dao.create(tooLong);
                Assert.fail();
            } catch (PersistenceException e) {
                // The error must come from the insert itself, not as a RollbackException from a
                // failed commit.
                Assert.assertFalse(e.toString(), e instanceof RollbackException);
            }
        } finally {
            emf.close();
        }
    }

    /**
     * fetchTime is 1000 times the length, so m1, m2 and m3 get 10000, 20000 and 30000, all below
     * the delete step's 1000000 bound.
     */
    static Content content(String md5, int length, FetchResult result) {
        Content c = new Content();
        c.setMd5(md5);
        c.setUrl("http://example.com/" + md5);
        c.setTitle("title " + md5);
        c.setContentLength(length);
        c.setResult(result);
        c.setFetchTime(1000L * length);
        return c;
    }

    static void job(AvosDao dao) {
        Content c1 = content("m1", 10, FetchResult.SUCCESS);
        dao.create(c1);
        dao.create(content("m2", 20, FetchResult.SUCCESS));
        dao.create(content("m3", 30, FetchResult.FAILED));
        // create sets the generated id on the object it was given.
        Assert.assertTrue(c1.getId() > 0);

        Assert.assertEquals("m1", dao.find(Content.class, c1.getId()).getMd5());
        // A boxed Integer id finds the same row as the int id.
        Assert.assertEquals("m1", dao.<Content>find(Content.class, Integer.valueOf(c1.getId())).getMd5());
        // Field names and values come in pairs; here both pairs match m2.
        Assert.assertEquals(20, (int) dao.<Content>find(Content.class, "md5", "m2", "result", FetchResult.SUCCESS).getContentLength());
        // No match gives null, not an exception.
        Assert.assertNull(dao.find(Content.class, "md5", "none"));

        List<Content> all = dao.query(Content.class);
        // Without conditions the rows come back in insertion order, which this check relies on.
        Assert.assertEquals(Arrays.asList("m1", "m2", "m3"), Arrays.asList(all.get(0).getMd5(), all.get(1).getMd5(), all.get(2).getMd5()));
        Assert.assertEquals(2, dao.query(Content.class, "result", FetchResult.SUCCESS).size());

        // Lengths above 10 leave m2 (20) and m3 (30), ordered m3 then m2; skipping one row and
        // taking one gives m2.
        QueryBuilder bld = new QueryBuilder().select("x").from("Content x").where("x.contentLength > :len")
                .parameter("len", 10).orderBy("x.contentLength DESC");
        Assert.assertEquals(2, dao.query(Content.class, bld).size());
        List<Content> page = dao.query(Content.class, bld, 1, 1);
        Assert.assertEquals(1, page.size());
        Assert.assertEquals("m2", page.get(0).getMd5());

        Assert.assertEquals(2, dao.queryIn(Content.class, "md5", new Object[] { "m1", "m3" }).size());
        // Only the md5 column is selected, so plain values come back; a set is compared because
        // their order is not fixed.
        Assert.assertEquals(new HashSet<Object>(Arrays.asList("m1", "m3")),
                new HashSet<Object>(dao.queryNativeIn(Content.class, Arrays.asList("md5"), "md5", new Object[] { "m1", "m3" })));

        // Lengths of at least 20 are m2 and m3.
        Assert.assertEquals(2, dao.count(new QueryBuilder().from("Content x").where("x.contentLength >= :len").parameter("len", 20)));
        Assert.assertEquals(1, dao.count(Content.class, "result", FetchResult.FAILED));

        // Lengths below 25 are m1 (10) and m2 (20), so both titles become bulk.
        dao.execute(QueryBuilder.QueryType.UPDATE, new QueryBuilder().from("Content").update("title = :t")
                .where("contentLength < :len").parameter("t", "bulk").parameter("len", 25));
        Assert.assertEquals(2, dao.count(Content.class, "title", "bulk"));
        // All three conditions hold for m3 (fetchTime 30000 < 1000000, and the current time is
        // after the epoch), so only m3 is deleted and two rows remain.
        dao.execute(QueryBuilder.QueryType.DELETE, new QueryBuilder().from("Content").where("md5 = :m")
                .where("fetchTime < :ts").parameter("m", "m3").parameter("ts", 1000000L)
                .where("current_timestamp() > :since").parameter("since", new Date(0), TemporalType.TIMESTAMP));
        Assert.assertEquals(2, dao.count(Content.class));

        // Native SQL uses positional ? parameters, and the rows are mapped back to Content
        // entities.
        List<Content> sql = dao.queryNativeSql(Content.class, "select * from av_content where md5 = ?", "m2");
        Assert.assertEquals("bulk", sql.get(0).getTitle());
        Assert.assertEquals(Arrays.asList("bulk"), dao.queryNative("select title from av_content where md5 = ?", "m2"));
        Assert.assertEquals("bulk", dao.executeNativeQuerySingle("select title from av_content where md5 = ?", "m1"));
        // After the delete, m1 and m2 remain, and both have lengths above 5.
        Assert.assertEquals(2, dao.executeNativeQuery("select md5 from av_content where contentLength > ?", 5).size());

        Content m1 = dao.find(Content.class, c1.getId());
        m1.setTitle("updated");
        // The entity is reloaded and then changed, so update writes the new title to the row that
        // find returns next.
        dao.update(m1);
        Assert.assertEquals("updated", dao.find(Content.class, c1.getId()).getTitle());
        dao.delete(m1);
        Assert.assertNull(dao.find(Content.class, c1.getId()));
        // Deleting m1 leaves only m2, which the callers' native updates then rely on.
        Assert.assertEquals(1, dao.query(Content.class).size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void oddFieldValueArgumentsAreRefused() {
        // md5 without a value gives an odd number of field/value arguments, which is refused even
        // on a DAO with no EntityManagerFactory set.
        new PlainJPAAvosDaoImpl().query(Content.class, "md5");
    }
}
