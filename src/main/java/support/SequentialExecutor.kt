/*
 * Wraps each command, queues it, and hands the wrapped commands to the underlying executor one at
 * a time, in the order they were submitted.
 */
package support

import app.tasks.DispatchTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its commands on [executor] one at a time, in order. */
class SequentialExecutor(val executor: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        queue.add(DispatchTask(this, 1, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        // An empty queue leaves active null, so the next execute starts the chain again.
        active = queue.poll()
        active?.let { executor.execute(it) }
    }
}
