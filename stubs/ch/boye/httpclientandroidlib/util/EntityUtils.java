/*
 * Stand-in for HttpClient-for-Android (ch.boye.httpclientandroidlib), which is Apache HttpClient
 * under another package and is not served: a thin adapter handing on to Apache HttpClient 4.5.
 */
package ch.boye.httpclientandroidlib.util;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;

public final class EntityUtils {
    private EntityUtils() {
    }

    public static String toString(HttpEntity entity, String defaultCharset) throws IOException {
        return org.apache.http.util.EntityUtils.toString(entity, defaultCharset);
    }

    public static void consume(HttpEntity entity) throws IOException {
        org.apache.http.util.EntityUtils.consume(entity);
    }
}
