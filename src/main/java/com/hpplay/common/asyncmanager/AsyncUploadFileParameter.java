/*
 * Carries both the inputs and the reply of one upload in a single object. The caller fills In
 * through the constructor, and the upload code writes Out's result, which a listener later reads
 * through getResult.
 */
package com.hpplay.common.asyncmanager;

import java.util.Map;

/**
 * Files and form fields to post as multipart/form-data, and the server's reply.
 */
public class AsyncUploadFileParameter {

    public final In in = new In();
    public final Out out = new Out();

    public AsyncUploadFileParameter(String url, String[] filePaths, Map<String, String> params) {
        in.url = url;
        in.filePaths = filePaths;
        in.params = params;
    }

    public static class In {
        public String url;
        public String[] filePaths;
        public Map<String, String> params;
        /**
         * POST unless a caller changes the field after construction.
         */
        public HttpMethod httpMethod = HttpMethod.POST;
    }

    public static class Out {
        /**
         * Package-private, so only code in asyncmanager can set it. It stays null until that code
         * sets it.
         */
        String result;

        /**
         * The reply body, or null when the upload failed.
         */
        public String getResult() {
            return result;
        }
    }
}
