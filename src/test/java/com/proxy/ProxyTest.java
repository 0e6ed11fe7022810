/*
 * Tests the proxy servlet deployed from src/main/webapp, running under Jetty on an ephemeral port.
 * A JDK HttpServer, also on an ephemeral port, acts as the target and stores each request it
 * receives into static fields. Each test sends a request to base with the target in the _url_
 * parameter. It then checks the response the client gets and what the target recorded. Because the
 * tests share these statics, they must not run concurrently.
 */
package com.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class ProxyTest {
    static Server jetty;
    static HttpServer target;
    static String base, to;
    //目标服务器收到的请求
    static String method, uri, body;
    static Headers hs;

    @BeforeClass
    public static void start() throws Exception {
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the last request for the tests to assert on once the client has its response. It
        // also sends two Set-Cookie headers to check that repeated headers are relayed.
        target.createContext("/", ex -> {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            hs = ex.getRequestHeaders();
            body = read(ex.getRequestBody());
            byte[] b = "from target".getBytes("utf-8");
            ex.getResponseHeaders().set("X-Target", "yes");
            ex.getResponseHeaders().add("Set-Cookie", "a=1");
            ex.getResponseHeaders().add("Set-Cookie", "b=2");
            // Any path starting with /missing gets 404, so tests can see how error statuses are
            // passed through.
            ex.sendResponseHeaders(uri.startsWith("/missing") ? 404 : 200, b.length);
            // A HEAD response must carry no body, although its declared length is still b.length.
            if(!"HEAD".equals(method))
                ex.getResponseBody().write(b);
            ex.close();
        });
        target.start();
        to = "http://127.0.0.1:" + target.getAddress().getPort();
        jetty = new Server(0);
        jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
        jetty.start();
        // The connector's actual port is only known after start(), so base is built here.
        base = "http://127.0.0.1:" + ((NetworkConnector)jetty.getConnectors()[0]).getLocalPort() + "/proxy";
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        target.stop(0);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int i;
        while((i = in.read(b)) != -1){
            bo.write(b, 0, i);
        }
        // Bytes are collected first and decoded as UTF-8 once, so multi-byte characters split
        // across reads stay intact.
        return bo.toString("utf-8");
    }

    static HttpURLConnection open(String q) throws Exception {
        return (HttpURLConnection)new URL(base + q).openConnection();
    }

    @Test
    public void noUrl() throws Exception {
        assertTrue(read(open("").getInputStream()).contains("没有指定需要代理的URL地址！"));
    }

    @Test
    public void get() throws Exception {
        // The target query is not encoded, so the servlet sees y=2 as its own parameter. The
        // assertion at 91 requires the target still to receive /a?x=1&y=2.
        HttpURLConnection c = open("?_url_=" + to + "/a?x=1&y=2");
        c.setRequestProperty("X-Client", "c1");
        assertEquals("from target", read(c.getInputStream()));
        assertEquals("yes", c.getHeaderField("X-Target"));
        assertEquals(2, c.getHeaderFields().get("Set-Cookie").size());
        assertEquals("GET", method);
        assertEquals("/a?x=1&y=2", uri);
        assertEquals("c1", hs.getFirst("X-Client"));
        assertEquals("127.0.0.1", hs.getFirst("Proxy-Client-IP"));
    }

    @Test
    public void postForm() throws Exception {
        // The extra parameter q=1 must reach the target as the query, giving /f?q=1.
        HttpURLConnection c = open("?_url_=" + to + "/f&q=1");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = c.getOutputStream();
        os.write("a=1&b=x+y%26z".getBytes("utf-8"));
        os.close();
        assertEquals("from target", read(c.getInputStream()));
        assertEquals("POST", method);
        assertEquals("/f?q=1", uri);
        // The form body must arrive byte for byte, with + and %26 left undecoded.
        assertEquals("a=1&b=x+y%26z", body);
    }

    @Test
    public void headAndDelete() throws Exception {
        for(String m : new String[]{"HEAD", "DELETE"}){
            HttpURLConnection c = open("?_url_=" + to + "/missing/7");
            c.setRequestMethod(m);
            assertEquals(404, c.getResponseCode());
            // Target headers must still be relayed when the status is 404.
            assertEquals("yes", c.getHeaderField("X-Target"));
            assertEquals(m, method);
            assertEquals("/missing/7", uri);
        }
    }

    @Test
    public void targetErrors() throws Exception {
        HttpURLConnection c = open("?_url_=" + to + "/missing");
        assertEquals(404, c.getResponseCode());
        // For a 4xx status, HttpURLConnection exposes the body only through getErrorStream.
        assertEquals("from target", read(c.getErrorStream()));
        //无人监听的端口
        ServerSocket ss = new ServerSocket(0);
        ss.close();
        assertEquals(502, open("?_url_=http://127.0.0.1:" + ss.getLocalPort() + "/").getResponseCode());
    }
}
