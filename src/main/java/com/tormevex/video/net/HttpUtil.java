package com.tormevex.video.net;

import android.os.Handler;
import android.os.Looper;

import com.tormevex.video.utils.SDKLog;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 请求队列: 后台线程依次执行, 结果在主线程回调
 */
public class HttpUtil {
    /**
     * Used as a stack. New tasks go to the front and the worker takes from the front, so the task
     * added last runs first.
     */
    private static final LinkedBlockingDeque<TaskEntity> queue = new LinkedBlockingDeque<TaskEntity>();
    /**
     * One worker for the whole process, so requests never run in parallel.
     */
    private static Thread worker;

    public static void AddTaskToQueueHead(String url, HttpEntity entity, int taskId,
                                          TaskEntity.Parser parser, TaskEntity.OnResultListener listener) {
        AddTaskToQueueHead(url, entity, null, taskId, parser, listener);
    }

    /**
     * 插到队列头部, 先于其它请求执行
     */
    public static void AddTaskToQueueHead(String url, HttpEntity entity, Map<String, String> headers, int taskId,
                                          TaskEntity.Parser parser, TaskEntity.OnResultListener listener) {
        TaskEntity task = new TaskEntity();
        task.url = url;
        task.entity = entity;
        task.headers = headers;
        task.taskId = taskId;
        task.parser = parser;
        task.listener = listener;
        queue.addFirst(task);
        startWorker();
    }

    /**
     * Synchronized so that concurrent adds start only one worker.
     */
    private static synchronized void startWorker() {
        if (worker != null) return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Blocks until a task arrives. Only an interrupt ends the loop.
                        execute(queue.takeFirst());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "HttpUtil");
        // A daemon thread, so the worker never keeps the process alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    private static void execute(final TaskEntity task) {
        boolean ok;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (task.headers != null) {
                for (Map.Entry<String, String> header : task.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A body turns the request into a POST with a JSON content type. Without one the
            // request stays a GET.
            if (task.entity != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // This is set after the custom headers, so it replaces any Content-Type given
                // there.
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                OutputStream out = conn.getOutputStream();
                task.entity.writeTo(out);
                out.close();
            }
            int code = conn.getResponseCode();
            // Only 200 counts as success. Other 2xx codes such as 204 are treated as errors.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((len = in.read(buffer)) > 0) {
                body.write(buffer, 0, len);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares. A parser
            // exception marks the task failed.
            task.outObject = task.parser == null ? null : task.parser.parse(body.toString("UTF-8"));
            ok = true;
        } catch (Exception e) {
            SDKLog.e("HttpUtil", task.url + " " + e);
            // getMessage may be null, and String.valueOf turns that into "null".
            task.errorMsg = new TaskEntity.ErrorMsg(String.valueOf(e.getMessage()));
            ok = false;
        }
        // Without a listener the result is dropped, though the request still ran.
        if (task.listener == null) return;
        final boolean success = ok;
        // The listener runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    task.listener.onResult(task);
                } else {
                    task.listener.onError(task);
                }
            }
        });
    }
}
