/*
 * The two request methods an upload's In can name; In starts at POST.
 */
package com.hpplay.common.asyncmanager;

public enum HttpMethod {
    GET, POST
}
