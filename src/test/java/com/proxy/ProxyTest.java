package com.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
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
        target.createContext("/", ex -> {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            hs = ex.getRequestHeaders();
            body = read(ex.getRequestBody());
            byte[] b = "from target".getBytes("utf-8");
            ex.getResponseHeaders().set("X-Target", "yes");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        target.start();
        to = "http://127.0.0.1:" + target.getAddress().getPort();
        jetty = new Server(0);
        jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
        jetty.start();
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
        HttpURLConnection c = open("?_url_=" + to + "/a?x=1&y=2");
        c.setRequestProperty("X-Client", "c1");
        assertEquals("from target", read(c.getInputStream()));
        assertEquals("yes", c.getHeaderField("X-Target"));
        assertEquals("GET", method);
        assertEquals("/a?x=1&y=2", uri);
        assertEquals("c1", hs.getFirst("X-Client"));
        assertEquals("127.0.0.1", hs.getFirst("Proxy-Client-IP"));
    }

    @Test
    public void postForm() throws Exception {
        HttpURLConnection c = open("?_url_=" + to + "/f");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = c.getOutputStream();
        os.write("a=1&b=2".getBytes("utf-8"));
        os.close();
        assertEquals("from target", read(c.getInputStream()));
        assertEquals("POST", method);
        assertTrue(body.contains("a=1") && body.contains("b=2"));
        assertFalse(body.contains("_url_"));
    }

    @Test
    public void delete() throws Exception {
        HttpURLConnection c = open("?_url_=" + to + "/items/7");
        c.setRequestMethod("DELETE");
        assertEquals(200, c.getResponseCode());
        assertEquals("DELETE", method);
        assertEquals("/items/7", uri);
    }
}
