/*
 * Declares one method that runs database work and returns its result, which may be null.
 */
package sync

interface GuardedTask {
    fun runDatabaseTask(): Any?
}
