/*
 * Callback contract: onResult receives the finished CallbackTask and its untyped result value.
 */
package com.dalvifen.dictbox;

interface ResultCallback2 {
    public abstract void onResult(CallbackTask task, Object value);
}
