package app.dispatch

/** Settings for dispatching tasks to channels. */
interface DispatchConfig

/** Five keyed settings maps and a flag. */
class DefaultDispatchConfig(
    val first: Map<*, *>,
    val second: Map<*, *>,
    val third: Map<*, *>,
    val fourth: Map<*, *>,
    val fifth: Map<*, *>,
    val flag: Boolean,
) : DispatchConfig
