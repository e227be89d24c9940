package com.peltatro.anpr.service;

import android.os.IBinder;

// Removes the result listener when the remote process dies
class BinderDeathRecipient implements IBinder.DeathRecipient {

    final OpenRequestTask task;

    BinderDeathRecipient(OpenRequestTask task) {
        this.task = task;
    }

    @Override
    public void binderDied() {
        // Uses the same removal path as close(), so the death of the last client can shut the
        // service down.
        task.service.removeResultListener(task.listener);
    }
    
};
