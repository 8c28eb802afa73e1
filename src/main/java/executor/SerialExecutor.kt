package executor

import app.task.RunnableDispatcher
import java.util.concurrent.Executor

/**
 * Runs the tasks one at a time, in order, on the executor it wraps.
 */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.addLast(RunnableDispatcher(6, this, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.removeFirstOrNull()
        active?.let { executor.execute(it) }
    }
}
