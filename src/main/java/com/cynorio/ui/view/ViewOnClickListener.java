package com.cynorio.ui.view;

import android.view.View;

/**
 * A click listener that hands every click to onViewClick.
 */
public abstract class ViewOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    /**
     * Subclasses get every click here, with the view that was clicked.
     */
    public abstract void onViewClick(View v);
}
