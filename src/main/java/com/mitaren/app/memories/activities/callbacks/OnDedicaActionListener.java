package com.mitaren.app.memories.activities.callbacks;

import com.mitaren.app.memories.data.response.DedicaErrorResponse;

/**
 * Host callbacks of the find result: one receives the error of a search or scan, the other asks
 * for a reload.
 */
public interface OnDedicaActionListener
{
    void onResultError(DedicaErrorResponse error);

    void onRefreshRequested();
}
