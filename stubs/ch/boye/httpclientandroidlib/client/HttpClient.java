/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.params.HttpParams;

import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public interface HttpClient {
    HttpResponse execute(HttpUriRequest request) throws IOException;

    HttpParams getParams();
}
