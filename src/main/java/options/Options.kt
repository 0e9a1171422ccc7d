package options

/** Options for replacing a queued task. */
interface Options
