package net;

/**
 * Answer to a request sent with NetConnection.executeWithCallback.
 */
public interface HttpCallback {
    void onSuccess(HttpResponse response);

    void onFailure(Exception error);
}
