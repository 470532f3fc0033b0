/*
 * Walks an arithmetic progression from first to finalElement by step, yielding ints without
 * boxing. It stops by equality with finalElement, so finalElement must be reachable from first in
 * whole steps.
 */
package app.util.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
    private final int finalElement;
    private boolean hasNextValue;
    private final int step;
    private int next;

    public IntProgressionIterator(int first, int finalElement, int step) {
        this.step = step;
        this.finalElement = finalElement;
        // For example, first 1, final 5 and step 2 yield 1, 3, 5. An empty range sets next to
        // finalElement with hasNextValue false, so the first nextInt throws.
        this.hasNextValue = step > 0 ? first <= finalElement : first >= finalElement;
        this.next = this.hasNextValue ? first : finalElement;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextValue;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        if (value == this.finalElement) {
            if (!this.hasNextValue) {
                throw new NoSuchElementException();
            }

            this.hasNextValue = false;
        } else {
            this.next += this.step;
        }
        return value;
    }
}
