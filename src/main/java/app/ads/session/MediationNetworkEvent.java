/*
 * Lists mediation network events with the integer codes stored as EventCounter.eventCode and
 * matched in AdSession2.recordEvent.
 */
package app.ads.session;

public enum MediationNetworkEvent {
    MEDIATION_NETWORK_CACHE_SUCCESS(1),
    MEDIATION_NETWORK_DEFAULTED(2),
    MEDIATION_NETWORK_DISPLAYED(3);

    public int value;

    MediationNetworkEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
