/*
 * Keeps a bounded in-memory queue of log strings waiting to be uploaded, and mirrors it to a file
 * in the app's files directory so unsent data survives a restart. Callers push strings, take a
 * batch with getSendData, and after a successful send call delSendData with the highest index they
 * sent; flushToFile writes a snapshot when called. Each entry gets an increasing index and an
 * elapsed-realtime timestamp, but only the data string is stored on disk. Entries reloaded at
 * start therefore get fresh indices from 0 and their load time. Public mutators synchronize on the
 * instance, while the file write itself runs outside the lock.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DataQueue {
    private static final String LOG_TAG = "DataQueue";
    /**
     * Next index to hand out; entries are only appended, so the queue stays sorted by index.
     */
    private int maxIndex = 0;

    private LinkedList<Entry> queue = new LinkedList<Entry>();
    /**
     * Set by push and delSendData, and cleared when flushToFile takes a snapshot.
     */
    private boolean queueChanged = false;
    /**
     * Lets flushToFile delete the file once when the queue becomes empty.
     */
    private boolean fileExists = false;

    private String filePath;

    private static long getCurrentTimeMillis() {
        // Elapsed realtime counts from boot and is unaffected by wall-clock changes, so entry ages
        // stay comparable within one boot.
        return SystemClock.elapsedRealtime();
    }

    public static class Entry {
        public long time;
        public int index;
        public String data;

        public Entry(int index, long time, String data) {
            this.time = time;
            this.index = index;
            this.data = data;
        }
    }

    /**
     * Any failure while loading is logged and swallowed, which leaves whatever lines were read
     * before it.
     */
    public DataQueue(Context context) {
        try {
            long start = System.currentTimeMillis();
            filePath = context.getFilesDir() + "/dc_log";
            readFromFile(filePath, queue);
            Log.i(LOG_TAG, "加载上次未发送数据耗时:" + (System.currentTimeMillis() - start) + ",记录数量" + queue.size());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

    }

    Entry createEntry(String data) {
        return new Entry(maxIndex++, getCurrentTimeMillis(), data);
    }

    public synchronized void push(String data) {
        Entry entry = createEntry(data);
        queue.add(entry);
        // Caps the queue at 1024 entries by dropping the oldest.
        while (queue.size() > 1024) {
        	Log.d(LOG_TAG,"缓存日志太多, size:" + queue.size()+",删除部分日志日志.....");
            queue.poll();
        }
        queueChanged = true;
    }

    public synchronized void delSendData(int maxDelIndex) {
        // Passing the last index handed out (maxIndex - 1) clears everything; otherwise entries
        // are removed from the head while their index is at most maxDelIndex, so indices 3..6 with
        // maxDelIndex 4 leave 5 and 6.
        if (maxDelIndex != maxIndex-1) {
            while (true) {
                Entry e = queue.peek();
                if (e == null) {
                    break;
                } else if (e.index <= maxDelIndex) {
                    queue.poll();
                } else {
                    break;
                }
            }
        } else {
            queue.clear();
        }
        queueChanged = true;
    }

    public void flushToFile() {
        List<Entry> temp = null;
        synchronized (this) {
            long startTime = getQueueStartTime();
            // A start time of zero means the queue is empty.
            if (startTime == 0) {
                if (fileExists) {
                    new File(filePath).delete();
                    fileExists = false;
                }
                return;
            }

            // Writes only when something changed and the oldest entry is more than 5000 ms old: an
            // oldest entry stamped at 10000 ms is skipped at 14000 and written at 15001.
            if ((queueChanged) && (getCurrentTimeMillis() > (startTime + 5000))) {
                queueChanged = false;
                // The copy lets the file write run without holding the lock.
                temp = new ArrayList<Entry>(queue);
            }
        }

        if (temp != null) {
            writeToFile(filePath, temp);
        }

    }

    /**
     * Returns at most 10 entries from the head without removing them. The loop stops after the
     * entry that brings the running total (data length plus one per entry) to 40960 or more, so a
     * 30000-character entry followed by a 20000-character one comes back as a pair. An empty queue
     * gives an empty list.
     */
    public synchronized List<Entry> getSendData() {
        List<Entry> result = new ArrayList<Entry>(10);
        int totalLen = 0;

        Iterator<Entry> iter = queue.iterator();
        while (iter.hasNext()) {
            Entry entry = iter.next();
            result.add(entry);
            totalLen += entry.data.length() + 1;
            if (totalLen >= (40 * 1024)) {
                break;
            }
            if (result.size() == 10) {
                break;
            }
        }
        return result;
    }

    public synchronized boolean hasData() {
        return queue.size() > 0;
    }

    private long getQueueStartTime() {
        Entry entry = queue.peek();
        if (entry != null) {
            return entry.time;
        } else {
            return 0;
        }
    }

    private void readFromFile(String path, Queue<Entry> queue) {
        BufferedReader buffer = null;
        try {
            File input = new File(path);
            if (!input.exists()) {
                return;
            }

            buffer = new BufferedReader(new FileReader(input));
            String str = null;

            while ((str = buffer.readLine()) != null) {
                // Each line becomes one entry, so a stored string that held a line break reloads
                // as several entries.
                queue.add(createEntry(str));
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "读取本地缓存文件失败", e);
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached after a read error too, but not when the file is absent, because that early
        // return skips it.
        fileExists = true;
    }

    private void writeToFile(String path, List<Entry> list) {
        BufferedWriter buffer = null;
        try {
            long start = System.currentTimeMillis();
            File output = new File(path);

            // FileWriter truncates the file, so each write replaces it with the whole snapshot.
            buffer = new BufferedWriter(new FileWriter(output));

            for (Entry entry : list) {
                buffer.write(entry.data);
                buffer.write('\n');
            }

            buffer.flush();
            Log.i(LOG_TAG, "数据写到本时间:" + (System.currentTimeMillis() - start) + ",记录条数:" + list.size());

            fileExists = true;

        } catch (IOException e) {
            Log.e(LOG_TAG, "同步内存数据到本地失败", e);
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
