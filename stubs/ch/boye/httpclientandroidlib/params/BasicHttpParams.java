/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib.params;

import ch.boye.httpclientandroidlib.HttpHost;

public class BasicHttpParams extends org.apache.http.params.BasicHttpParams implements HttpParams {

    /** A proxy host is handed on as Apache's own HttpHost, the type its route planner reads. */
    @Override
    public org.apache.http.params.HttpParams setParameter(String name, Object value) {
        if (value instanceof HttpHost) {
            HttpHost host = (HttpHost) value;
            value = new org.apache.http.HttpHost(host.getHostName(), host.getPort());
        }
        return super.setParameter(name, value);
    }
}
