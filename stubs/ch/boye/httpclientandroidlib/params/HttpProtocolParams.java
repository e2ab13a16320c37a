/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib.params;

import org.apache.http.ProtocolVersion;

public final class HttpProtocolParams {
    private HttpProtocolParams() {
    }

    public static void setVersion(HttpParams params, ProtocolVersion version) {
        org.apache.http.params.HttpProtocolParams.setVersion(params, version);
    }

    public static void setContentCharset(HttpParams params, String charset) {
        org.apache.http.params.HttpProtocolParams.setContentCharset(params, charset);
    }
}
