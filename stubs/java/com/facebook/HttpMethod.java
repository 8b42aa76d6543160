// Stand-in for the Facebook SDK, whose servers cannot be reached here.
package com.facebook;

public enum HttpMethod {
    GET, DELETE
}
