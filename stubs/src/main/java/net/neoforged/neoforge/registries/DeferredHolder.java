// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a registered value.
package net.neoforged.neoforge.registries;

public class DeferredHolder<R, T extends R> {
    private final T value;

    public DeferredHolder(T value) {
        this.value = value;
    }

    public T value() { return value; }
}
