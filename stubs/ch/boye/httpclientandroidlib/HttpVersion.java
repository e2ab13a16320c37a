/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib;

public final class HttpVersion {
    public static final org.apache.http.HttpVersion HTTP_1_1 = org.apache.http.HttpVersion.HTTP_1_1;

    private HttpVersion() {
    }
}
