package com.fenbenex.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsParser {
    public static final class Variant { public String url=""; public long bandwidth; public int width,height; public boolean separateAudio; }
    public static final class Result {
        public final List<Variant> variants=new ArrayList<>(); public final List<String> segmentUrls=new ArrayList<>();
        /**
         * live starts true and only #EXT-X-ENDLIST clears it, so a playlist without that tag
         * counts as live.
         */
        public boolean live=true,encrypted,byteRanges,fmp4,separateAudio,discontinuity; public String initUrl=""; public int segments; public double duration;
    }
    /**
     * Quoted values may contain commas; for example CODECS="avc1.64001f,mp4a.40.2" stays one
     * value. attr strips the quotes and returns "" for a missing key.
     */
    private static final Pattern ATTR=Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static String attr(String line,String key) {
        Matcher m=ATTR.matcher(line); while(m.find()) if(m.group(1).equals(key)){ String v=m.group(2); return v.startsWith("\"")&&v.endsWith("\"")?v.substring(1,v.length()-1):v; }
        return "";
    }
    public static Result parse(String url,String text) {
        if(text==null||text.length()>2*1024*1024) throw new IllegalArgumentException("manifest too large");
        text=text.replace("\uFEFF",""); if(!text.trim().startsWith("#EXTM3U")) throw new IllegalArgumentException("not an HLS playlist");
        Result result=new Result(); Variant pending=null; String[] lines=text.split("\\r?\\n");
        for(String raw:lines){
            String line=raw.trim(); if(line.isEmpty()) continue;
            if(line.startsWith("#EXT-X-KEY:")||line.startsWith("#EXT-X-SESSION-KEY:")) {
                // Any METHOD other than NONE, including a missing one, marks the playlist
                // encrypted.
                String method=attr(line,"METHOD"); if(!"NONE".equals(method)) result.encrypted=true;
            } else if(line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(attr(line,"TYPE"))) result.separateAudio=true;
            else if(line.startsWith("#EXT-X-STREAM-INF:")) {
                // RESOLUTION=1280x720 gives width 1280 and height 720. Missing or malformed values
                // leave zeros.
                pending=new Variant(); String res=attr(line,"RESOLUTION"); String[] p=res.split("x");
                try { if(p.length==2){ pending.width=Integer.parseInt(p[0]); pending.height=Integer.parseInt(p[1]); } } catch(Exception ignored){}
                try { pending.bandwidth=Long.parseLong(attr(line,"BANDWIDTH")); } catch(Exception ignored){}
                pending.separateAudio=!attr(line,"AUDIO").isEmpty();
            } else if(line.startsWith("#EXTINF:")) { try { result.duration += Double.parseDouble(line.substring(8).split(",",2)[0]); } catch(Exception ignored){} }
            else if(line.startsWith("#EXT-X-ENDLIST")) result.live=false;
            else if(line.startsWith("#EXT-X-BYTERANGE:")) result.byteRanges=true;
            else if(line.startsWith("#EXT-X-MAP:")) { result.fmp4=true; result.initUrl=LinkTools.resolve(url,attr(line,"URI")); if(!attr(line,"BYTERANGE").isEmpty()) result.byteRanges=true; }
            else if(line.equals("#EXT-X-DISCONTINUITY")) result.discontinuity=true;
            else if(!line.startsWith("#")) {
                // A URI line belongs to the preceding STREAM-INF if there is one, otherwise it is a media segment
                String resolved=LinkTools.resolve(url,line);
                // A URI that resolves to empty is dropped. At most 60 variants and 20000 segment
                // URLs are kept, though segments counts every segment line.
                if(pending!=null){ pending.url=resolved; if(!resolved.isEmpty()&&result.variants.size()<60) result.variants.add(pending); pending=null; }
                else { result.segments++; if(!resolved.isEmpty()&&result.segmentUrls.size()<20000) result.segmentUrls.add(resolved); }
            }
        }
        return result;
    }
}
