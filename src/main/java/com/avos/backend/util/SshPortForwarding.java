/*
 * Spring component that, once properties are injected, can open an SSH session through JSch and
 * set up a local port forward to a remote host. Every setting comes from the $hbase{...}
 * placeholders on the fields. When the testsql flag is set, it then runs a sample query over JDBC
 * through the configured URL and prints the results.
 */
package com.avos.backend.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SshPortForwarding {
	@Value("$hbase{ssh.enableforwarding}")
	private Boolean	enableForwarding;
	@Value("$hbase{ssh.testsql}")
	private Boolean	testSql;
	@Value("$hbase{ssh.host}")
	private String	sshHost;
	@Value("$hbase{ssh.rhost}")
	private String	sshRemoteHost;
	@Value("$hbase{ssh.lport}")
	private int		sshLocalPort;
	@Value("$hbase{ssh.rport}")
	private int		sshRemotePort;
	@Value("$hbase{ssh.username}")
	private String	sshUsername;
	@Value("$hbase{ssh.keyfiles}")
	private String	sshKeyfiles;
	@Value("$hbase{jdbc.driver}")
	private String	jdbcDriver;
	@Value("$hbase{jdbc.url}")
	private String	jdbcUrl;
	@Value("$hbase{jdbc.username}")
	private String	jdbcUsername;
	@Value("$hbase{jdbc.password}")
	private String	jdbcPassword;

	/**
	 * Runs once after injection. Every failure is printed rather than rethrown, so bean creation
	 * still succeeds when the tunnel or the query fails.
	 */
	@PostConstruct
	public void initialize() {
		System.out.println(String.format(
				"jdbc info:  '%s' %s", jdbcUrl, jdbcUsername));
		
		// With forwarding disabled, only the JDBC info line above is printed.
		if (!this.enableForwarding) {
			return;
		}
		try {
			java.util.Properties config = new java.util.Properties();
			Session session = null;
			// With strict checking the connection is refused unless the server's key is already in
			// the known-hosts file.
			config.put("StrictHostKeyChecking", "yes");
			JSch jsch = new JSch();
			jsch.setKnownHosts("~/.ssh/known_hosts");
			// The key list may be separated by semicolons, colons or commas; only the first entry
			// that exists on disk is added as an identity.
			for (String sshKeyfile : Utils.stringSplitRemoveEmptyEntries(sshKeyfiles, "[;:,]", true, true)) {
				if (new File(sshKeyfile).exists()) {
					jsch.addIdentity(sshKeyfile);
					break;
				}
			}
			session = jsch.getSession(sshUsername, this.sshHost);
			session.setConfig(config);
			session.connect();
			// Binds sshLocalPort on this machine and tunnels it to sshRemoteHost:sshRemotePort as
			// reached from the SSH host; JSch returns the port actually bound.
			int assignedPort = session.setPortForwardingL(sshLocalPort, sshRemoteHost, sshRemotePort);
			System.out.println(String.format(
					"JSch:  established port forwarding on %s:%d -> %s:%d, forwarding to %s; assigned port = %d",
					"localhost",
					sshLocalPort,
					sshHost,
					sshRemotePort,
					sshRemoteHost,
					assignedPort));
			
			// Loads the driver class, then prints the first column of up to ten rows;
			// try-with-resources closes the result set, statement and connection in reverse order.
			if (testSql) {
				Class.forName(jdbcDriver);
				try (Connection con = DriverManager.getConnection(jdbcUrl, jdbcUsername, jdbcPassword);
						Statement stmt = con.createStatement();
						ResultSet rs = stmt.executeQuery("select * from av_content limit 10")) {
					while (rs.next()) {
						System.out.println(rs.getString(1));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
