package dev.galvimex.bettercubicchunks.worldgen;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A reusable iterator: {@link #over} restarts it at the first element of the given list and
 * returns it, so a rule that walks its list on every call keeps one cursor instead of allocating
 * an iterator each time. A cursor belongs to one rule and is not shared between threads.
 */
public class ListCursor<T> implements Iterator<T> {

    private List<? extends T> list = List.of();
    private int index;

    /** Restarts over {@code list}, also after a walk that stopped early. */
    public ListCursor<T> over(List<? extends T> list) {
        this.list = list;
        this.index = 0;
        return this;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.list.size();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return this.list.get(this.index++);
    }
}
