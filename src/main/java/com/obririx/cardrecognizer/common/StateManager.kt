/*
 * Tracks recognizer state with two atomic counters. processingTask adds an in-flight task,
 * completedTask moves one from in-flight to completed, cancelProcessingTask drops one in-flight
 * task, and doneTask consumes one completed task. getCurrentState turns the counters into READY,
 * PROCESSING or COMPLETED.
 */
package com.obririx.cardrecognizer.common

import java.util.concurrent.atomic.AtomicInteger

class StateManager {
    private var processing = AtomicInteger(0)
    private var completed = AtomicInteger(0)

    enum class CardRecognizerState(val state: Int) {
        CARD_RECOGNIZER_STATE_READY(0),
        CARD_RECOGNIZER_STATE_PROCESSING(1),
        CARD_RECOGNIZER_STATE_COMPLETED(2)
    }



    fun cancelProcessingTask() {
        processing.decrementAndGet()
    }

    fun completedTask() {
        processing.decrementAndGet()
        completed.incrementAndGet()
    }

    fun doneTask() {
        completed.decrementAndGet()
    }

    fun getCurrentState():CardRecognizerState{

        var result = CardRecognizerState.CARD_RECOGNIZER_STATE_READY

        var localCompleted = -1

        // Re-read the counters until the completed count is stable (at most three reads)
        for(k in 0..2){
            val currentCompleted = completed.get()
            val currentProcessing = processing.get()

            // From the second pass on, a completed count equal to the last read ends the loop,
            // keeping the earlier result; reads of 1 then 1 stop on the second pass.
            if(k>0){
                if(currentCompleted == localCompleted){
                    break;
                }
            }

            // Completed results win over in-flight work; a negative completed count matches
            // neither branch and keeps the prior result.
            if(currentCompleted > 0){
                result = CardRecognizerState.CARD_RECOGNIZER_STATE_COMPLETED
            }else if(currentCompleted == 0){
                if(currentProcessing <= 0){
                    result = CardRecognizerState.CARD_RECOGNIZER_STATE_READY
                }else if(currentProcessing > 0){
                    result = CardRecognizerState.CARD_RECOGNIZER_STATE_PROCESSING
                }
            }

            localCompleted = currentCompleted
        }

        return result
    }

    fun processingTask() {
        processing.incrementAndGet()
    }

    fun showStatus() {
        getCurrentState().toString()
        processing.get()
        completed.get()
    }

}
