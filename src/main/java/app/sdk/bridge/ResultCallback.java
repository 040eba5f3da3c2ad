/*
 * Callback taking one boolean, isAutoLogin, in onResult.
 */
package app.sdk.bridge;

public interface ResultCallback {
    void onResult(boolean isAutoLogin);
}
