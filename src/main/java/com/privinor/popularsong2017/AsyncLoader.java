package com.privinor.popularsong2017;

import android.os.AsyncTask;

/**
 * A background task whose result goes to a LoaderWrapper, unless it was cancelled.
 */
public abstract class AsyncLoader<P> extends AsyncTask<P, Void, Object> {

    private final LoaderWrapper wrapper;

    protected AsyncLoader(LoaderWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    protected void onPostExecute(Object result) {
        if ((this.wrapper != null) && !this.isCancelled()) {
            this.wrapper.postHook(result);
        }
    }
}
