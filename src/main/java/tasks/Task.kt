package tasks

/** A unit of work that a ChannelSink queues. */
interface Task
