/*
 * The two verbs HttpRequest can be built with: GET and POST.
 */
package net;

public enum HttpMethod {
    GET,
    POST
}
