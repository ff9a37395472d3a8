/* Stand-in for MoPub (the served SDK loads and reports custom events only through its own ad server, which cannot be had): called members only. */
package com.mopub.nativeads;

public enum NativeErrorCode {
    EMPTY_AD_RESPONSE, NATIVE_ADAPTER_CONFIGURATION_ERROR, NETWORK_INVALID_STATE
}
