/*
 * Immutable pair of an event name and a success flag, printed as "name status : true".
 */
package app.network.task;

public class NetworkEventStatus {
    public final String eventName;
    public final boolean status;
    public NetworkEventStatus(String eventName, boolean status) {
        this.eventName = eventName;
        this.status = status;
    }

    @Override
    public String toString(){
        return this.eventName+" status : "+this.status;
    }
}
