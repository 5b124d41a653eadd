package com.peltevel;

// A running lookup that can be cancelled (AsyncTask's cancel)
interface TaskHandler {
    boolean cancel(boolean mayInterruptIfRunning);
}
