// A small stand-in for the ActiveAndroid library (not served by Maven Central), written from the
// app's calls; not the real library.
package com.activeandroid;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import com.activeandroid.query.From;

import java.util.List;

/**
 * Runs a query in the background and runs it again whenever a row of its table is saved or
 * deleted.
 */
public class ModelLoader<T extends Model> extends AsyncTaskLoader<List<T>> {

    private final From from;
    private List<T> result;
    private ContentObserver observer;

    public ModelLoader(Context context, From from) {
        super(context);
        this.from = from;
    }

    @Override
    public List<T> loadInBackground() {
        return from.execute();
    }

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            getContext().getContentResolver()
                    .registerContentObserver(ActiveAndroid.getContentUri(from.getType()), true, observer);
        }
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
