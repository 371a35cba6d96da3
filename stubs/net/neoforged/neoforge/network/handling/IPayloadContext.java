// Stand-in for NeoForge's IPayloadContext: lets a handler hand work to the receiving side's main thread.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadContext {
    void enqueueWork(Runnable task);
}
