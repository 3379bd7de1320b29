/*
 * Starts suspend blocks directly on the calling thread without a dispatcher, using
 * kotlinx.coroutines internals, which is why visibility errors are suppressed. startCoroutine
 * hands every outcome to a continuation and returns nothing. runUndispatched instead feeds the
 * outcome into a ScopeCoroutine and returns a value, throws, or returns COROUTINE_SUSPENDED to its
 * caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.unboxState

/**
 * 将 block 作为协程启动.
 */
object CoroutineUtils {

    /**
     * 在当前线程中直接启动 block, 不经过调度器; 结果或异常交给 completion.
     */
    fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        // Debug probes may wrap the completion, so every resume below goes to the returned
        // continuation.
        val actualCompletion = probeCoroutineCreated(completion)
        val value = try {
            val context = completion.context
            // The completion's thread context elements are installed only while the block runs
            // synchronously, and finally restores them even if the block throws.
            val oldValue = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // A suspended block resumes actualCompletion itself later, so returning here keeps it from
        // being resumed twice.
        if (value === COROUTINE_SUSPENDED) return
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }

    /**
     * 在当前线程中执行block; 如果block挂起或协程尚未完成, 返回COROUTINE_SUSPENDED, 否则返回结果或抛出异常.
     */
    fun <T, R> runUndispatched(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
        val result = try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            // The exception is caught and wrapped, and its cause is rethrown below.
            CompletedExceptionally(e)
        }
        // Suspension skips completion entirely. Otherwise makeCompletingOnce settles the state,
        // and a result of COMPLETING_WAITING_CHILDREN means child jobs are still running.
        return when (val state = if (result === COROUTINE_SUSPENDED) COMPLETING_WAITING_CHILDREN else coroutine.makeCompletingOnce(result)) {
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> throw state.cause
            else -> state.unboxState()
        }
    }
}
