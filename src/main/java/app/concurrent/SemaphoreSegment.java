package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlinx.coroutines.internal.Segment;

import kotlin.coroutines.CoroutineContext;

import app.concurrent.e_2;

final class SemaphoreSegment extends Segment<SemaphoreSegment> {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The slot count equals getNumberOfSlots(), both from e_2.f(), so valid indexes run from 0 to
        // getNumberOfSlots() - 1.
        this.slots = new AtomicReferenceArray(e_2.f());
    }

    @Override
    public int getNumberOfSlots() {
        return e_2.f();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // The slot is overwritten with the e_2.c() marker before onSlotCleaned() runs.
        getSlots().set(index, e_2.c());
        onSlotCleaned();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + "]";
    }
}
