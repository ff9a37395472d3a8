/*
 * Declares a callback with separate success and failure types, TS and TF.
 */
package app.devicemonitor;

public interface ResultCallback2<TS,TF> {

    public void onSuccess(TS result);

    public void onFailure(TF result);

}
