// Stand-in for Media3's DefaultHttpDataSource: the HTTP settings that the stand-in ExoPlayer uses.
package androidx.media3.datasource;

public class DefaultHttpDataSource {
    public static class Factory {
        public String userAgent = "";
        public boolean crossProtocolRedirects;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { crossProtocolRedirects = allow; return this; }
    }
}
