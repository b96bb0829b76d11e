/*
 * Publishes arbitrary event objects to coroutine collectors through one process-wide shared flow;
 * producers call emit on the singleton and consumers collect the read-only view.
 */
package me.fenroro.qb_remote.events;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class EventFlow {
    public static final EventFlow INSTANCE = new EventFlow();

    // No replay; up to five pending events, the oldest is dropped when full.
    private static final MutableSharedFlow<Object> mutableFlow =
        SharedFlowKt.MutableSharedFlow(0, 5, BufferOverflow.DROP_OLDEST);

    /**
     * Read-only view of the same flow, so subscribers cannot emit.
     */
    private static final SharedFlow<Object> sharedFlow = FlowKt.asSharedFlow(mutableFlow);

    private EventFlow() {
    }

    public final SharedFlow<Object> getSharedFlow() {
        return sharedFlow;
    }

    /**
     * Since overflow drops the oldest event, this never suspends; with no active collector the
     * event is lost.
     */
    public final Object emit(Object event, Continuation<? super Unit> continuation) {
        return mutableFlow.emit(event, continuation);
    }
}
