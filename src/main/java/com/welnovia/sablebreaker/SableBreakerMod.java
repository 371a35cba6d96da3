/*
 * Acts as the mod entry point, and the constructor wires everything up. It always registers the
 * common breaker config. On a physical client only, it also registers the client config and the
 * client render hooks. It then adds the network payload registration to the mod bus and attaches
 * all of BreakerEvents' handlers to the NeoForge game bus.
 */
package com.welnovia.sablebreaker;

import com.welnovia.sablebreaker.client.ClientRenderEvents;
import com.welnovia.sablebreaker.network.SableBreakerNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(SableBreakerMod.MOD_ID)
public final class SableBreakerMod {

    public static final String MOD_ID = "sablebreaker";
    public static final Logger LOGGER = LoggerFactory.getLogger("SableBreaker");

    public SableBreakerMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, BreakerConfig.SPEC);

        // The client config and render hooks are set up only when running on the physical client
        // side.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            container.registerConfig(ModConfig.Type.CLIENT, SableBreakerClientConfig.SPEC);
            ClientRenderEvents.register();
        }

        // Network registration goes on the mod event bus, while the gameplay handlers below use
        // NeoForge.EVENT_BUS.
        modBus.addListener(SableBreakerNetwork::register);

        NeoForge.EVENT_BUS.addListener(BreakerEvents::onServerTickPre);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(BreakerEvents::onEntityInteractSpecific);
    }
}
