package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kg.e0_2;
import kg.h0_2;

import mf.g_2;

import app.concurrent.e_2;

final class SemaphoreSegment extends e0_2 {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int i) {
        super(id, prev, i);
        // The slot count equals n(), both from e_2.f(), so valid indexes run from 0 to n() - 1.
        this.slots = new AtomicReferenceArray(e_2.f());
    }

    @Override
    public int n() {
        return e_2.f();
    }

    @Override
    public void o(int index, Throwable cause, g_2 context) {
        h0_2 symbol = e_2.c();
        AtomicReferenceArray atomicReferenceArrayGetSlots = getSlots();
        // The slot is overwritten with the e_2.c() marker before p() runs.
        atomicReferenceArrayGetSlots.set(index, symbol);
        p();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    public String toString() {
        return "SemaphoreSegment[id=" + c + ", hashCode=" + hashCode() + "]";
    }
}
