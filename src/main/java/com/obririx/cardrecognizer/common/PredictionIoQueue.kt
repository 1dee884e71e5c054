/*
 * Thread-safe FIFO over ConcurrentLinkedQueue: put appends, front peeks at the oldest element, and
 * take removes it. Both front and take return null on an empty queue.
 */
package com.obririx.cardrecognizer.common

import java.util.concurrent.ConcurrentLinkedQueue

class PredictionIoQueue<T> {

    private val queue = ConcurrentLinkedQueue<T>()

    fun front(): T? {
        if (queue.isEmpty()) return null

        return queue.peek()
    }

    fun isEmpty(): Boolean {
        return queue.isEmpty()
    }

    /**
     * ConcurrentLinkedQueue rejects null elements with NullPointerException, which keeps null
     * unambiguous as the empty result of front and take.
     */
    fun put(result: T) {
        queue.add(result)
    }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, and its result can be stale while other
     * threads put or take.
     */
    fun size(): Int {
        return queue.size
    }

    fun take(): T? {
        if (queue.isEmpty()) return null

        return queue.poll()
    }
}
