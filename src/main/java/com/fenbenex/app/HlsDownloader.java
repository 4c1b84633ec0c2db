package com.fenbenex.app;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public final class HlsDownloader {
    /**
     * Filled only after the file is committed. segments counts media segments only, while bytes
     * also includes the fMP4 init segment.
     */
    public static final class Result { public DownloadRepository.Entry entry; public int segments; public long bytes; public String selectedUrl=""; }
    public interface Progress { void update(int done,int total,long bytes); }

    private HlsDownloader(){}

    /**
     * The size check runs before each write, so the in-memory body never exceeds limit (2 MiB when
     * called from text).
     */
    private static byte[] fetch(String url,Map<String,String> headers,int limit) throws IOException {
        HttpURLConnection c=open(url,headers);
        try(BufferedInputStream in=new BufferedInputStream(c.getInputStream());ByteArrayOutputStream out=new ByteArrayOutputStream()){
            byte[] buffer=new byte[8192]; int n;
            while((n=in.read(buffer))>=0){ if(out.size()+n>limit) throw new IOException("playlist too large"); out.write(buffer,0,n); }
            return out.toByteArray();
        } finally { c.disconnect(); }
    }

    private static HttpURLConnection open(String url,Map<String,String> headers) throws IOException {
        String current=LinkTools.cleanUrl(url); if(current.isEmpty()) throw new IOException("invalid URL");
        // Six attempts, so at most five redirects are followed before giving up.
        for(int redirect=0;redirect<=5;redirect++){
            HttpURLConnection c=(HttpURLConnection)new URL(current).openConnection();
            // Identity encoding keeps the response bytes as the raw container, so segments can be
            // appended exactly as received.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestMethod("GET"); c.setRequestProperty("Accept-Encoding","identity");
            // Cookie/Authorization are only sent while still on the original origin
            for(Map.Entry<String,String> h:headers.entrySet()) if(h.getValue()!=null && !h.getValue().contains("\n") && !h.getValue().contains("\r") && (LinkTools.sameOrigin(url,current)||(!h.getKey().equalsIgnoreCase("Cookie")&&!h.getKey().equalsIgnoreCase("Authorization")))) c.setRequestProperty(h.getKey(),h.getValue());
            int code; try { code=c.getResponseCode(); } catch(IOException e){ c.disconnect(); throw e; }
            if(code>=300&&code<400){ String next=LinkTools.resolve(current,c.getHeaderField("Location")); c.disconnect(); if(next.isEmpty()) throw new IOException("bad redirect"); if(current.startsWith("https:")&&next.startsWith("http:")) throw new IOException("blocked HTTPS downgrade"); current=next; continue; }
            if(code==401||code==403){ c.disconnect(); throw new IOException("site rejected access ("+code+")"); }
            if(code<200||code>=300){ c.disconnect(); throw new IOException("HTTP "+code); }
            return c;
        }
        throw new IOException("too many redirects");
    }
    private static String text(String url,Map<String,String> headers) throws IOException { return new String(fetch(url,headers,2*1024*1024),StandardCharsets.UTF_8); }

    // Follows master playlists (highest-bandwidth muxed variant) down to a media playlist
    private static HlsParser.Result mediaPlaylist(String url,Map<String,String> headers,String[] selectedUrl) throws IOException {
        String current=url;
        // At most three manifest fetches, and the third must already be a media playlist. Cookie
        // and Authorization are dropped once the chain leaves the first URL's origin.
        for(int depth=0;depth<3;depth++){
            HttpProbe.Result manifest=HttpProbe.manifest(current,LinkTools.sameOrigin(url,current)?headers:HttpProbe.withoutSecrets(headers));
            // manifest.url is the address after redirects, so relative entries resolve against
            // where the playlist was actually served.
            String base=manifest.url; HlsParser.Result parsed=HlsParser.parse(base,manifest.manifest);
            if(parsed.encrypted) throw new IOException("检测到加密 HLS；不会下载密钥或绕过保护");
            if(parsed.variants.isEmpty()) { selectedUrl[0]=base; return parsed; }
            HlsParser.Variant best=null;
            // Only variants without a separate AUDIO group qualify. On equal bandwidth the earlier
            // one wins.
            for(HlsParser.Variant v:parsed.variants) if(!v.separateAudio&&(best==null||v.bandwidth>best.bandwidth)) best=v;
            if(best==null) throw new IOException("该 HLS 使用独立音视频轨，当前安全合并器不处理");
            current=best.url;
        }
        throw new IOException("HLS 清晰度嵌套过深");
    }

    public static Result download(Context context,String url,Map<String,String> headers,Progress progress) throws Exception {
        String[] selected=new String[]{url};
        HlsParser.Result parsed=mediaPlaylist(url,headers,selected);
        // Origin is compared against the chosen media playlist, not the starting URL.
        Map<String,String> segmentHeaders=LinkTools.sameOrigin(url,selected[0])?headers:HttpProbe.withoutSecrets(headers);
        if(parsed.live) throw new IOException("这是直播/未结束 HLS，当前只保存完整点播视频");
        if(parsed.byteRanges) throw new IOException("该 HLS 使用字节范围分片，当前不自动合并");
        if(parsed.discontinuity) throw new IOException("该 HLS 含时间轴切换，当前不冒险错误拼接");
        if(parsed.segmentUrls.isEmpty()) throw new IOException("播放列表没有可下载分片");
        // The parser keeps up to 20000 URLs, so this is the limit that bounds a download.
        if(parsed.segmentUrls.size()>10000) throw new IOException("分片数量过多，已停止以避免异常下载");
        String ext=parsed.fmp4?"mp4":"ts", mime=parsed.fmp4?"video/mp4":"video/mp2t";
        Storage.Output output=Storage.create(context,Storage.filename("video_hls",ext),mime,false);
        try {
            long total=0; int done=0;
            // Closing this stream closes the descriptor, which must happen before the file is read
            // back below.
            try(BufferedOutputStream out=new BufferedOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(output.descriptor),256*1024)) {
                // The init segment is written first. Its bytes count toward total but not toward
                // done.
                if(parsed.fmp4){ if(parsed.initUrl==null||parsed.initUrl.isEmpty()) throw new IOException("fMP4 HLS 缺少初始化片段"); total+=copySegment(parsed.initUrl,selected[0],segmentHeaders,out); }
                // The 2 GiB cap is checked after each whole segment, so the file can pass it by up
                // to one segment before stopping.
                for(String segment:parsed.segmentUrls){ if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); total+=copySegment(segment,selected[0],segmentHeaders,out); if(total>2L*1024*1024*1024) throw new IOException("视频超过 2 GB 安全上限"); done++; if(progress!=null) progress.update(done,parsed.segmentUrls.size(),total); }
                out.flush();
            }
            if(total<=0) throw new IOException("服务器没有返回视频分片");
            // Verify the written file really starts with the expected container signature
            try(InputStream in=context.getContentResolver().openInputStream(output.uri)) {
                byte[] buffer=new byte[4096]; int n=0,r;
                while(n<buffer.length&&(r=in.read(buffer,n,buffer.length-n))>0) n+=r;
                String kind=LinkTools.magic(Arrays.copyOf(buffer,n));
                String expected=parsed.fmp4?"MP4":"TS";
                if(!expected.equals(kind)) throw new IOException("HLS 返回的不是有效视频容器，不保存伪视频");
            }
            // Commit comes only after the container check. Any exception before it aborts the
            // partial file.
            output.commit(); Result result=new Result(); result.entry=Storage.record(context,output,LinkTools.host(url)); result.segments=done; result.bytes=total; result.selectedUrl=selected[0]; return result;
        } catch(Exception e) { output.abort(); throw e; }
    }
    private static long copySegment(String url,String playlistUrl,Map<String,String> headers,BufferedOutputStream out) throws IOException {
        // Secrets go with a segment only if it shares the media playlist's origin.
        HttpURLConnection c=open(url,LinkTools.sameOrigin(playlistUrl,url)?headers:HttpProbe.withoutSecrets(headers)); long total=0;
        try(BufferedInputStream in=new BufferedInputStream(c.getInputStream(),128*1024)) {
            byte[] buffer=new byte[128*1024]; int n;
            // The interrupt flag is checked every 128 KiB chunk, so cancelling does not wait for a
            // whole segment. A single segment is capped at 1 GiB.
            while((n=in.read(buffer))>=0){ if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); out.write(buffer,0,n); total+=n; if(total>1024L*1024*1024) throw new IOException("单分片异常过大"); }
            return total;
        } finally { c.disconnect(); }
    }
}
