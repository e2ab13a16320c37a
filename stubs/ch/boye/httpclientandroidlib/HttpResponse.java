/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib;

import org.apache.http.StatusLine;

public interface HttpResponse {
    StatusLine getStatusLine();

    HttpEntity getEntity();

    Header getFirstHeader(String name);
}
