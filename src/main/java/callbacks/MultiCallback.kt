/*
 * As a Task listener, it writes the task's result, or its exception on failure, into the
 * Connection of first's TaskBundle. As a Runnable, it runs garbage collection on first with
 * second's params.
 */
package callbacks

import bundles.TaskBundle
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import local.GarbageCollector
import local.GcParams
import remote.Connection

class MultiCallback(val kind: Int, val first: Any, val second: Any): OnCompleteListener<Any?>, Runnable {
    override fun onComplete(task: Task<Any?>) {
        ((first as TaskBundle).connection as Connection).result = if (task.isSuccessful) task.result else task.exception
    }

    override fun run() = (first as GarbageCollector).collect(second as GcParams)
}
