package com.tormevex.video.net;

import org.apache.http.HttpEntity;

import java.util.Map;

/**
 * 一次网络请求及其结果
 */
public class TaskEntity {

    /**
     * Callback for one request: onResult for success, onError for failure. The same TaskEntity is
     * passed back so the listener can read taskId, outObject or errorMsg.
     */
    public interface OnResultListener {
        void onResult(TaskEntity taskEntity);

        void onError(TaskEntity taskEntity);
    }

    /**
     * Converts the response body into an object. It may throw, so callers must be ready for a
     * failed parse.
     */
    public interface Parser {
        Object parse(String body) throws Exception;
    }

    public static class ErrorMsg {
        public String errorMessage;

        /**
         * Package-private, so only code in com.tormevex.video.net can create an error.
         */
        ErrorMsg(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    public int taskId;
    public String url;
    public HttpEntity entity;
    public Map<String, String> headers;
    public Parser parser;
    public OnResultListener listener;
    public Object outObject;
    public ErrorMsg errorMsg;

    @Override
    public String toString() {
        // Shows only the id, the url and the error text, or null when errorMsg is unset. Entity,
        // headers and outObject are left out.
        return "TaskEntity{taskId=" + taskId + ", url='" + url + "', error="
                + (errorMsg == null ? null : errorMsg.errorMessage) + "}";
    }
}
