package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * A background task that TaskQueue runs one after another.
 */
public abstract class CallbackTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
