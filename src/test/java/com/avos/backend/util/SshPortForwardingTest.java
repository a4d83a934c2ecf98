package com.avos.backend.util;

import com.avos.backend.TestServers;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/* SshPortForwarding started as a Spring bean, through MINA SSHD on 127.0.0.1:22 to an H2 server. */
public class SshPortForwardingTest {

    static SshServer sshd;
    static Server h2;
    static File dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("ssh").toFile();
        // The private half is what the bean's keyfiles setting loads; the public half is the
        // server's only authorized key.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        pair.writePrivateKey(new File(dir, "id_rsa").getPath());
        pair.writePublicKey(new File(dir, "id_rsa.pub").getPath(), "test");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        // The host key is generated on first use and kept in host.ser.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir, "host.ser").toPath()));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(dir, "id_rsa.pub").toPath()));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();

        // -ifNotExists lets remote clients create the in-memory database by connecting.
        h2 = Server.createTcpServer("-tcpPort", "" + TestServers.freePort(), "-ifNotExists").start();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so the
        // table is still there for the bean and the tests.
        Connection con = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/mem:avos;DB_CLOSE_DELAY=-1", "sa", "");
        con.createStatement().execute("create table av_content (id int primary key, url varchar(200))");
        con.createStatement().execute("insert into av_content values (41, 'http://a'), (42, 'http://b')");
        con.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        sshd.stop(true);
        h2.stop();
    }

    /**
     * Registers only SshPortForwarding and feeds it the settings through a $hbase{-prefixed
     * placeholder configurer. It returns everything printed during refresh, echoing that to the
     * real output too.
     */
    static String startBean(int localPort, boolean forwarding, String keyfiles) throws Exception {
        Properties p = new Properties();
        p.setProperty("ssh.enableforwarding", "" + forwarding);
        p.setProperty("ssh.testsql", "true");
        p.setProperty("ssh.host", "127.0.0.1");
        p.setProperty("ssh.rhost", "127.0.0.1");
        p.setProperty("ssh.lport", "" + localPort);
        p.setProperty("ssh.rport", "" + h2.getPort());
        p.setProperty("ssh.username", "avos");
        p.setProperty("ssh.keyfiles", keyfiles);
        p.setProperty("jdbc.driver", "org.h2.Driver");
        p.setProperty("jdbc.url", "jdbc:h2:tcp://127.0.0.1:" + localPort + "/mem:avos");
        p.setProperty("jdbc.username", "sa");
        p.setProperty("jdbc.password", "");
        PropertyPlaceholderConfigurer hbaseSettings = new PropertyPlaceholderConfigurer();
        hbaseSettings.setPlaceholderPrefix("$hbase{");
        hbaseSettings.setProperties(p);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped during refresh because the bean reports by printing; finally
        // restores it even if startup throws.
        System.setOut(new PrintStream(printed, true));
        try {
            AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
            ctx.addBeanFactoryPostProcessor(hbaseSettings);
            ctx.register(SshPortForwarding.class);
            ctx.refresh();
        } finally {
            System.setOut(out);
        }
        System.out.print(printed);
        return printed.toString();
    }

    /* the known_hosts file that the bean checks the host key against (user.home is target/ in tests) */
    static void knownHosts(String line) throws Exception {
        File ssh = new File(System.getProperty("user.home"), ".ssh");
        ssh.mkdirs();
        Files.write(new File(ssh, "known_hosts").toPath(), line.getBytes());
    }

    @Test
    public void tunnelCarriesTheTestQuery() throws Exception {
        int localPort = TestServers.freePort();
        // The first file does not exist, so the bean has to get past it and use the second.
        String keyfiles = new File(dir, "missing").getPath() + ";" + new File(dir, "id_rsa").getPath();
        knownHosts("");
        Assert.assertFalse("an unknown host key is refused", startBean(localPort, true, keyfiles).contains("established"));
        knownHosts("127.0.0.1 " + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        String printed = startBean(localPort, true, keyfiles);
        Assert.assertTrue(printed, printed.contains("established port forwarding on localhost:" + localPort));
        // The test query prints each id on its own line.
        Assert.assertTrue(printed, printed.contains("\n41\n") && printed.contains("\n42\n"));

        // Goes through the local port, so this query crosses the tunnel the bean opened in
        // startBean.
        Connection con = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + localPort + "/mem:avos", "sa", "");
        ResultSet rs = con.createStatement().executeQuery("select url from av_content order by id");
        Assert.assertTrue(rs.next());
        Assert.assertEquals("http://a", rs.getString(1));
        con.close();
    }

    @Test
    public void forwardingOffOnlyPrintsJdbcInfo() throws Exception {
        int localPort = TestServers.freePort();
        String printed = startBean(localPort, false, new File(dir, "id_rsa").getPath());
        Assert.assertTrue(printed, printed.startsWith("jdbc info:  'jdbc:h2:tcp://127.0.0.1:" + localPort + "/mem:avos' sa"));
        Assert.assertFalse(printed.contains("established"));
        // A refused connection shows no local listener was opened.
        try (Socket s = new Socket("127.0.0.1", localPort)) {
            Assert.fail("nothing should listen on " + localPort);
        } catch (java.net.ConnectException expected) {
        }
    }
}
