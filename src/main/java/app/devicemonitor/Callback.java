/*
 * Declares a generic single-method callback that receives a result of type T.
 */
package app.devicemonitor;

public interface Callback<T>{
    public void onResult(T result);
}
