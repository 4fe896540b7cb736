package com.elverel.tabadmin.util;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

/**
 * A supplier that computes its value once (Guava's {@link Suppliers#memoize}).
 */
public class MemoizingSupplier<T> implements Supplier<T> {
    private final Supplier<T> m_delegate;

    public MemoizingSupplier(Supplier<T> supplier) {
        // The first get runs the supplier, and every later call returns that first result.
        m_delegate = Suppliers.memoize(supplier::get);
    }

    @Override
    public T get() {
        return m_delegate.get();
    }
}
