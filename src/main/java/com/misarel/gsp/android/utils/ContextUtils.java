/*
 * Helpers around an Android Context that load a raw resource as bytes or UTF-8 text, resolve a
 * resource id from its type and name, and start an AsyncTask on the shared thread pool.
 */
package com.misarel.gsp.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class ContextUtils {
    private static Charset utf8 = Charset.forName("UTF-8");

    public static byte[] getResData(Context context, int resId) throws IOException
    {
        InputStream inputStream = context.getResources().openRawResource(resId);
        // The buffer is sized from available() and filled with a single read call, and the stream
        // is closed before the bytes are returned.
        int length = inputStream.available();
        byte[] data = new byte[length];
        inputStream.read(data);
        inputStream.close();
        return data;
    }

    public static String getResDataToString(Context context, int resId) throws IOException
    {
        byte[] data = getResData(context, resId);
        return new String(data, utf8);
    }

    public static int getResIdByString(Context context, String type, String name)
    {
        Resources res = context.getResources(); 
        // The lookup is limited to the app's own package, and getIdentifier returns 0 when no such
        // resource exists.
        return res.getIdentifier(name, type, context.getPackageName());
    }

    public static <Param, Progress, Result> AsyncTask<Param, Progress, Result> executeTask(AsyncTask<Param, Progress, Result> task, Param ... params)
    {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel rather than one at a time; the task
        // itself is returned.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
