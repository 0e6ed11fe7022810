/*
 * Forwards an incoming HTTP request to the address given in the _url_ parameter and streams the
 * target's reply back to the caller. The service method rebuilds the target URL from the remaining
 * query string, copies the request headers and method, and forwards POST data. It then copies the
 * target's status, headers and body into the servlet response. No state is kept between calls:
 * each request opens, uses and disconnects its own connection.
 */
package com.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @description:超文本代理
 */
public class Proxy implements Servlet{
    @Override
    public void destroy() {

    }

    @Override
    public ServletConfig getServletConfig() {
        return null;
    }

    @Override
    public String getServletInfo() {
        return null;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {

    }

    @Override
    public void service(ServletRequest slReq, ServletResponse slResp) throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest)slReq;
        HttpServletResponse resp = (HttpServletResponse)slResp;
        req.setCharacterEncoding("utf-8");
        resp.setCharacterEncoding("utf-8");
        String url = req.getParameter("_url_");
        // Without a target URL there is nothing to forward, so a short UTF-8 HTML notice is
        // written and the method returns.
        if(url == null){
            OutputStream os = null;
            try{
                os = resp.getOutputStream();
                os.write(
                    (
                        "<!DOCTYPE html>\r\n"
                        + "<html>\r\n"
                        + "\t<head>\r\n"
                        + "\t\t<meta http-equiv=\"content-type\" content=\"text/html\" charset=\"utf-8\">\r\n"
                        + "\t</head>\r\n"
                        + "\t<body>\r\n"
                        + "\t\t没有指定需要代理的URL地址！\r\n"
                        + "\t</body>\r\n"
                        + "</html>"
                    ).getBytes("utf-8")
                );
                os.flush();
                os.close();
                os = null;
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(os != null)
                    os.close();
            }
            return;
        }
        String qs = req.getQueryString();
        if(qs != null){
            // Strips the _url_ pair so it is not sent on to the target; for example "_url_=x&a=1"
            // becomes "&a=1", which is why a leading separator is removed below.
            qs = qs.replaceAll("(^|&)_url_=[^&]*", "");
        }
        //把查询字符串部分拼到url字符串后面
        if(qs != null && !"".equals(qs)){
            if(qs.startsWith("&") || qs.startsWith("?")){
                qs = qs.substring(1);
            }
            // If the target URL already has a query, the remaining parameters are joined with "&";
            // otherwise they start a new query with "?".
            if(url.indexOf("?") == -1){
                url += "?" + qs;        //问号
            }else{
                url += "&" + qs;        //&符号
            }
        }
        URL turl = new URL(url); 		//URL
        HttpURLConnection httpConn = null;
        OutputStream os = null;
        InputStream is = null;
        try{
            //逐项将原请求头赋值过去
            String method = req.getMethod();
            httpConn = (HttpURLConnection)turl.openConnection();
            httpConn.setConnectTimeout(30000);              //超时
            httpConn.setReadTimeout(30000);                 //读取数据超时
            //header部分
            Enumeration<String> hs = req.getHeaderNames();
            while(hs.hasMoreElements()){
                String n = hs.nextElement();
                // The Host header is replaced with the target's host name, without its port, so
                // the target is not addressed by the proxy's own name.
                if("host".equalsIgnoreCase(n)){
                    httpConn.setRequestProperty(n, turl.getHost());
                }else{
                    httpConn.setRequestProperty(n, req.getHeader(n));
                }
            }
            httpConn.setRequestMethod(method);
            httpConn.setRequestProperty("Proxy-Client-IP", req.getRemoteAddr());
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            int i = -1;
            byte[] bis = new byte[1024];
            // For POST, form parameters already read by the container are re-encoded and written
            // first; whatever bytes remain in the raw request stream are copied after them.
            if("POST".equalsIgnoreCase(method)){
                is = req.getInputStream();
                os = httpConn.getOutputStream();
                Enumeration<String> ps = req.getParameterNames();
                StringBuffer sb = new StringBuffer();
                while(ps.hasMoreElements()){
                    String pn = ps.nextElement();
                    // Parameters already carried in the query string are skipped. For example,
                    // with qs "a=1&b=2", parameter "b" matches "&b=" in "&a=1&b=2".
                    if("_url_".equals(pn) || ("&" + qs).contains("&" + pn + "="))
                        continue;      //查询字符串已拼在url后面
                    for(String v : req.getParameterValues(pn)){
                        sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(pn, "utf-8")).append("=").append(URLEncoder.encode(v, "utf-8"));
                    }
                }
                if(sb.length() > 0){
                    os.write(sb.toString().getBytes("utf-8"));
                }
                while((i = is.read(bis)) != -1){
                    os.write(bis, 0, i);
                }
                os.flush();
                os.close();
                // Streams are set to null after closing so the finally block does not close them a
                // second time.
                os = null;
                is.close();
                is = null;
            }
            //response部分
            resp.setStatus(httpConn.getResponseCode());
            Map<String, List<String>> map = httpConn.getHeaderFields();
            for(String key : map.keySet()){
                // HttpURLConnection files the status line under a null key, so that entry is
                // skipped.
                if(key == null)
                    continue;
                List<String> vs = map.get(key);
                if(vs.size() > 0){
                    // The first value replaces any existing header and later values are added, so
                    // repeated headers such as Set-Cookie keep all their values.
                    resp.setHeader(key, vs.get(0));
                }
                for(int j = 1; j < vs.size(); j++){
                    resp.addHeader(key, vs.get(j));
                }
            }
            // A HEAD reply has no body, so only the status and headers are returned.
            if("HEAD".equalsIgnoreCase(method)){
                return;
            }
            os = resp.getOutputStream();
            is = httpConn.getResponseCode() < 400 ? httpConn.getInputStream() : httpConn.getErrorStream();
            while(is != null && (i = is.read(bis)) != -1){
                os.write(bis, 0, i);
            }
            os.flush();
            os.close();
            os = null;
            if(is != null)
                is.close();
            is = null;
        }catch(Exception e){
            e.printStackTrace();
            // A 502 can only be sent while nothing has yet been written to the client.
            if(!resp.isCommitted())
                resp.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        }finally{
            // This block closes only the streams still open after an exception and always
            // disconnects the target connection.
            if(is != null)
                is.close();
            if(os != null)
                os.close();
            if(httpConn != null){
                httpConn.disconnect();
            }
        }
    }
    
}
