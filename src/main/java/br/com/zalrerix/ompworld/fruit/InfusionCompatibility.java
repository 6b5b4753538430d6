/*
 * Queries the optional "infusion" mod through reflection, and when that mod is not loaded both
 * queries return false without touching reflection. The methods are looked up once by initialize
 * and cached in static fields. Any reflective failure becomes an IllegalStateException. canInfuse
 * repeats the lock, reservation and IN_USE checks used when filtering box loot.
 */
package br.com.zalrerix.ompworld.fruit;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;

public final class InfusionCompatibility {
	private static Method dataGet;
	private static Method entryGet;
	private static Method inventoryLimit;

	private InfusionCompatibility() {}

	/**
	 * dataGet is assigned last and doubles as the done flag. If any lookup throws, dataGet stays
	 * null and the next call retries every lookup.
	 */
	private static void initialize() throws ReflectiveOperationException {
		if (dataGet != null) {
			return;
		}
		Class<?> type = Class.forName("net.blitz.infusion.infusion.InfusedFruitsData");
		Method get = type.getMethod("get");
		entryGet = type.getMethod("get", ResourceLocation.class);
		inventoryLimit = Class.forName("net.blitz.infusion.infusion.InfusionRules").getMethod("isAtFruitLimit", Player.class);
		dataGet = get;
	}

	public static boolean isReserved(ResourceLocation fruit) {
		if (!ModList.get().isLoaded("infusion")) {
			return false;
		}
		try {
			initialize();
			Object data = dataGet.invoke(null);
			// A fruit counts as reserved only when the data object exists and has a non-null entry
			// for that id.
			return data != null && entryGet.invoke(data, fruit) != null;
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Unsupported Infusion reservation API", failure);
		}
	}

	public static boolean atInventoryLimit(Player player) {
		if (!ModList.get().isLoaded("infusion")) {
			return false;
		}
		try {
			initialize();
			// The reflected result is cast to Boolean and unboxed.
			return (Boolean) inventoryLimit.invoke(null, player);
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Unsupported Infusion inventory API", failure);
		}
	}

	/**
	 * Unlike box loot filtering, this does not check that the id is a registered AkumaNoMiItem.
	 */
	public static boolean canInfuse(ServerLevel level, ResourceLocation fruit) {
		if (UniqueFruitData.get(level).lock(fruit).isPresent() || isReserved(fruit)) {
			return false;
		}
		OneFruitEntry entry = OneFruitWorldData.get().getOneFruitEntry(fruit);
		return entry == null || entry.getStatus() != OneFruitEntry.Status.IN_USE;
	}
}
