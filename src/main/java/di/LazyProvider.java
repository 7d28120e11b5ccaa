/*
 * Builds its value on first use and returns that same instance afterwards.
 */
package di;

import javax.inject.Provider;

/**
 * Hands out one value, made by its factory on the first {@link #get()} and kept from then on.
 */
public final class LazyProvider<T> {
    private final Provider<T> factory;
    private T value;

    public LazyProvider(Provider<T> factory) {
        this.factory = factory;
    }

    public synchronized T get() {
        // A null result is not kept, so the factory runs again on the next call.
        if (value == null) {
            value = factory.get();
        }
        return value;
    }
}
