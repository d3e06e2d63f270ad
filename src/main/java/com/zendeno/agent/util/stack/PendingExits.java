/*
 * Stack of long handles in a growable array. pop takes the value to return when empty, since a
 * primitive stack has no null.
 */
package com.zendeno.agent.util.stack;

import java.util.Arrays;

/**
 * A stack of call tree handles still to be exited.
 */
public class PendingExits {
    private long[] handles = new long[4];
    private int size;

    public void push(long handle) {
        if (size == handles.length) {
            // Doubles when full, 4 to 8 to 16, so pushes stay cheap on average.
            handles = Arrays.copyOf(handles, size * 2);
        }
        handles[size++] = handle;
    }

    /**
     * Returns the last handle pushed, or the given value when the stack is empty.
     */
    public long pop(long emptyValue) {
        return size == 0 ? emptyValue : handles[--size];
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
