/*
 * Declares a generic single-method callback that receives an error value of type T.
 */
package app.devicemonitor;

public interface ErrorCallback<T>{
    public void onError(T result);
}
