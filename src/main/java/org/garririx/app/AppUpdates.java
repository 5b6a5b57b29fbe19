/*
 * Fetches the release feed and validates it into a Release. check makes a GET with 5-second
 * timeouts and redirects disabled, accepts only status 200, and reads at most 16384 bytes. parse
 * requires a matching package and well-formed fields, and throws on any mismatch. A missing key
 * also throws, because getString, getInt and getLong fail on absent keys.
 */
package org.garririx.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Update feed metadata; APK URLs are restricted to this origin. */
final class AppUpdates {
    static final String ORIGIN="https://recorder.example";
    static final String PAGE=ORIGIN+"/download/";
    static final String FEED=ORIGIN+"/updates/spanish/latest.json";
    static final class Release{final int code;final String name;final long bytes;final String sha256;final URI apk;
        Release(int c,String n,long b,String s,URI a){code=c;name=n;bytes=b;sha256=s;apk=a;}}

    static Release parse(String json,String expectedPackage)throws Exception{
        JSONObject o=new JSONObject(json);if(!expectedPackage.equals(o.getString("package")))throw new IllegalArgumentException("Wrong package");
        int code=o.getInt("versionCode");String name=o.getString("versionName");long bytes=o.getLong("bytes");
        String hash=o.getString("sha256");URI apk=new URI(o.getString("url"));
        // versionName needs two to four dot-separated numeric parts, so "1.2.3" passes and "1"
        // fails. The size must be between 1 and 500,000,000 bytes, and the hash must be exactly 64
        // lowercase hex characters.
        if(code<=0||!name.matches("[0-9]+(?:\\.[0-9]+){1,3}")||bytes<=0||bytes>500_000_000L||!hash.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Invalid release metadata");
        // Only an https URL on this host, without port, user info, query or fragment, pointing at a release APK is accepted.
        if(!"https".equals(apk.getScheme())||!"recorder.example".equals(apk.getHost())||apk.getPort()!=-1||
            apk.getRawUserInfo()!=null||apk.getRawQuery()!=null||apk.getRawFragment()!=null||
            !apk.getRawPath().matches("/updates/spanish/Studio-Spanish-phone-ASR-[0-9.]+\\.apk"))
            throw new IllegalArgumentException("Invalid APK URL");
        return new Release(code,name,bytes,hash,apk);
    }
    static Release check(String expectedPackage)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(FEED).openConnection();
        // With redirects off, a 3xx response is not 200 and ends in "Release feed unavailable".
        c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept","application/json");c.setRequestProperty("Cache-Control","no-cache");
        // A null resource is allowed in try-with-resources and is simply not closed. The finally
        // block disconnects in every case.
        try(InputStream in=c.getResponseCode()==200?c.getInputStream():null){if(in==null)throw new IllegalStateException("Release feed unavailable");
            ByteArrayOutputStream buf=new ByteArrayOutputStream();byte[] b=new byte[4096];for(int n;(n=in.read(b))!=-1;){
                // The limit is checked before each write, so a body of exactly 16384 bytes is
                // accepted and one more byte throws.
                if(buf.size()+n>16384)throw new IllegalArgumentException("Release feed too large");buf.write(b,0,n);}
            return parse(new String(buf.toByteArray(),StandardCharsets.UTF_8),expectedPackage);}finally{c.disconnect();}}
}
