package com.fenbenex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class HttpProbe {
    public static final class Result { public String url=""; public String mime=""; public String kind="UNKNOWN"; public String manifest=""; public long size=-1; }
    public static final class ProbeException extends IOException { public final String userMessage; public ProbeException(String message){ super(message); userMessage=message; } }
    private static HttpURLConnection open(String startUrl,Map<String,String> headers,boolean wholeBody) throws IOException {
        String current=LinkTools.cleanUrl(startUrl); if(current.isEmpty()) throw new ProbeException("不是可用的 HTTP 视频地址");
        // One 30 s budget covers the whole redirect chain, on top of the 12 s connect and 15 s
        // read timeouts per connection.
        long deadline=System.nanoTime()+30L*1000*1000*1000;
        for(int redirect=0;redirect<=5;redirect++){
            if(System.nanoTime()>deadline) throw new SocketTimeoutException("Redirect deadline");
            if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            HttpURLConnection c=(HttpURLConnection)new URL(current).openConnection();
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setRequestMethod("GET");
            // Without wholeBody only bytes 0-4095 are requested. A server that ignores Range
            // answers 200, and read stops at 4096 bytes anyway.
            c.setRequestProperty("Accept-Encoding","identity"); if(!wholeBody) c.setRequestProperty("Range","bytes=0-4095");
            for(Map.Entry<String,String> h:headers.entrySet()){
                String name=h.getKey(),value=h.getValue(); if(value==null||value.contains("\n")||value.contains("\r")) continue;
                // Compared with the start URL, so secrets stop at the first hop to another origin.
                boolean sameOrigin=LinkTools.sameOrigin(startUrl,current);
                if(!sameOrigin&&(name.equalsIgnoreCase("Cookie")||name.equalsIgnoreCase("Authorization"))) continue;
                // Don't leak an HTTPS referer to a plain HTTP host
                if(current.startsWith("http:")&&name.equalsIgnoreCase("Referer")&&value.startsWith("https:")) continue;
                c.setRequestProperty(name,value);
            }
            // The connection is released before the error propagates.
            int code; try { code=c.getResponseCode(); } catch(IOException e){ c.disconnect(); throw e; }
            if(code>=300&&code<400) {
                String next=LinkTools.resolve(current,c.getHeaderField("Location")); c.disconnect();
                if(next.isEmpty()) throw new ProbeException("跳转地址无效");
                if(current.startsWith("https:")&&next.startsWith("http:")) throw new ProbeException("已阻止 HTTPS 降级到不安全的 HTTP");
                current=next; continue;
            }
            if(code==401||code==403){ c.disconnect(); throw new ProbeException("站点拒绝访问（"+code+"），请回到来源重新播放；本版不绕过验证"); }
            // Comes after 401/403 so those keep their own message. 1xx and other non-2xx codes
            // fall through to the next line.
            if(code>=400){ c.disconnect(); throw new ProbeException("服务器返回 HTTP "+code); }
            if(code<200||code>=300){ c.disconnect(); throw new ProbeException("服务器没有返回可读取的文件"); }
            return c;
        }
        throw new ProbeException("跳转次数过多");
    }
    /**
     * Returns at most max bytes. In strict mode one extra byte is probed: exactly max bytes is
     * accepted and anything longer fails. A 30 s overall deadline and the interrupt flag are
     * checked between reads.
     */
    private static byte[] read(InputStream in,int max,boolean strict) throws IOException {
        ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(8192,max)); byte[] buffer=new byte[4096]; int n;
        long deadline=System.nanoTime()+30L*1000*1000*1000;
        while(out.size()<max) {
            if(System.nanoTime()>deadline) throw new SocketTimeoutException("Read deadline");
            if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if((n=in.read(buffer,0,Math.min(buffer.length,max-out.size())))<0) break;
            out.write(buffer,0,n);
        }
        if(strict&&out.size()==max&&in.read()!=-1) throw new ProbeException("播放列表过大，已停止读取");
        return out.toByteArray();
    }
    public static Result video(String url,Map<String,String> headers) throws IOException {
        HttpURLConnection c=open(url,headers,false);
        try(InputStream in=c.getInputStream()) {
            Result r=new Result(); r.url=c.getURL().toString(); r.mime=c.getContentType()==null?"":c.getContentType();
            String range=c.getHeaderField("Content-Range");
            // "bytes 0-4095/123456" gives size 123456. A "*" total fails to parse and leaves -1.
            // Without Content-Range, only a 200 reply uses Content-Length.
            if(range!=null&&range.contains("/")) try{ r.size=Long.parseLong(range.substring(range.lastIndexOf('/')+1)); } catch(Exception ignored){}
            else if(c.getResponseCode()==200) r.size=c.getContentLengthLong();
            r.kind=LinkTools.magic(read(in,4096,false));
            // Rejected if either the sniffed bytes or the Content-Type say HTML.
            if(r.kind.equals("HTML")||r.mime.toLowerCase(Locale.ROOT).contains("text/html")) throw new ProbeException("返回的是网页/登录页，不会把它伪装成 MP4");
            if(r.kind.equals("UNKNOWN")) throw new ProbeException("暂不能确认完整视频容器；请先预览，或重新播放后再检测");
            return r;
        } finally { c.disconnect(); }
    }
    public static Result manifest(String url,Map<String,String> headers) throws IOException {
        HttpURLConnection c=open(url,headers,true);
        try(InputStream in=c.getInputStream()) {
            // r.url is the URL after redirects and serves as the base for relative playlist
            // entries.
            Result r=new Result(); r.url=c.getURL().toString(); r.mime=c.getContentType(); r.manifest=new String(read(in,2*1024*1024,true),StandardCharsets.UTF_8);
            // The BOM is stripped as in HlsParser.parse, so both accept the same header.
            if(!r.manifest.replace("\uFEFF","").trim().startsWith("#EXTM3U")) throw new ProbeException("这不是可读取的 HLS 播放列表");
            r.kind="HLS"; return r;
        } finally { c.disconnect(); }
    }
    public static Map<String,String> withoutSecrets(Map<String,String> headers) {
        // Returns a new map in the same order, leaving the caller's map unchanged. Names match
        // case-insensitively.
        Map<String,String> out=new LinkedHashMap<>(headers); out.keySet().removeIf(k->k.equalsIgnoreCase("Cookie")||k.equalsIgnoreCase("Authorization")); return out;
    }
}
