/*
 * Declares a sink that takes tasks with an action, either queued normally or placed first, and can
 * replace one task with another.
 */
package app.dispatch;

import kotlin.jvm.functions.Function1;

import tasks.Task;

import options.Options;

public interface ChannelSink {
    void enqueue(Task task, Function1 action);

    void enqueueFirst(Task task, Function1 action);

    void replace(Task task, Task task2, Options options);
}
