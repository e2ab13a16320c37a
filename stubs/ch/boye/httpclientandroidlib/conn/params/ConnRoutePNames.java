/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib.conn.params;

public interface ConnRoutePNames {
    String DEFAULT_PROXY = org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY;
}
