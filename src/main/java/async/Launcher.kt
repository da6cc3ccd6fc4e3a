/*
 * Hands a job to an executor, which decides where it runs.
 */
package async

import java.util.concurrent.Executor

object Launcher {
    fun launch(scope: Executor, job: Runnable) = scope.execute(job)
}
