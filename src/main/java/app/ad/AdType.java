package app.ad;

/**
 * Ad Types
 * Internal differentiation of ad types
 */
public enum AdType {
    /**
     * Declaration order defines ordinal values.
     */
    AD_TYPE_START_CARD,         // Start card
    AD_TYPE_TELLALIN,
    AD_TYPE_END_CARD,
}
