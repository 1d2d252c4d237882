// Stand-in for uni-app's host (not served by any registry): a script callback; the host implements it.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
