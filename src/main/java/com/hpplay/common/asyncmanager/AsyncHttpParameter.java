package com.hpplay.common.asyncmanager;

import java.util.Map;

/**
 * One http request and, once it ran, its result.
 */
public class AsyncHttpParameter {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;

    public final In in = new In();
    public final Out out = new Out();

    public AsyncHttpParameter(String url, String params) {
        in.url = url;
        in.params = params;
    }

    public static class In {
        public String url;
        /**
         * The query of a GET, the body of a POST.
         */
        public String params;
        /**
         * 0 GET, 1 POST.
         */
        public int requestMethod;
        public Map<String, String> requestHeaders;
    }

    public static class Out {
        /**
         * 0 success, 1 failed (no answer or not 2xx), 2 cancelled.
         */
        public int resultType;
        public String result;
    }
}
