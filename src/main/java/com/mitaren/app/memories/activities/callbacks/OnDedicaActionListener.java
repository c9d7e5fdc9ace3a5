package com.mitaren.app.memories.activities.callbacks;

import com.mitaren.app.memories.data.response.DedicaErrorResponse;

/**
 * Host callbacks: one receives a chosen dedica's details, the other asks for a reload.
 */
public interface OnDedicaActionListener
{
    void onDedicaSelected(DedicaErrorResponse detail);

    void onRefreshRequested();
}
