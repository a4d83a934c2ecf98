/*
 * Starts an InternalHttpServer on a free port in its own thread, with one servlet at /hello. Over
 * real HTTP, it then checks that the servlet echoes its name parameter and that an unmapped path
 * gets 404.
 */
package com.avos.backend.comm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mortbay.jetty.servlet.ServletHolder;

public class InternalHttpServerTest {

    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("hello " + req.getParameter("name"));
        }
    }

    @Test
    public void servesAddedServletAndAnswers404Elsewhere() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port number that is free at that moment
        // for the server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        InternalHttpServer server = new InternalHttpServer(port, 10);
        server.addServlet(new ServletHolder(new HelloServlet()), "/hello");
        Thread t = new Thread(server);
        // A daemon thread lets the JVM exit when the test ends, even though the server is never
        // stopped.
        t.setDaemon(true);
        t.start();

        HttpURLConnection ok = open("http://127.0.0.1:" + port + "/hello?name=avos");
        Assert.assertEquals(200, ok.getResponseCode());
        try (InputStream in = ok.getInputStream()) {
            Assert.assertEquals("hello avos", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        Assert.assertEquals(404, open("http://127.0.0.1:" + port + "/other").getResponseCode());
    }

    /**
     * The server starts asynchronously and refuses connections until it listens, so a request is
     * retried up to 52 times, 100 ms apart, before the last IOException is rethrown.
     */
    private static HttpURLConnection open(String url) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Asking for the response code sends the request inside the try, so a refused
                // connection is retried here; an error status such as 404 is returned, not thrown.
                c.getResponseCode();
                return c;
            } catch (IOException e) {
                if (i > 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }
}
