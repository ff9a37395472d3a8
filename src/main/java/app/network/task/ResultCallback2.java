/*
 * Result callback with separate payload types for success and failure.
 */
package app.network.task;

public interface ResultCallback2<TSuccess, TFailure> {
    void onSuccess(TSuccess successResponse);
    void onFailure(TFailure failureResponse);
}
