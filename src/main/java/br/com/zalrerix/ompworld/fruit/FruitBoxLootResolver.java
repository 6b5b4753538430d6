/*
 * Chooses one fruit item for a box by first rolling a LOW, MID or HIGH tier from the box tier,
 * then trying tiers in a box-specific fallback order. Each tier's candidates are its hard-coded
 * ids plus any unlisted registered fruit whose declared tier maps to it. A candidate is dropped if
 * it is not a registered AkumaNoMiItem, has a lock in UniqueFruitData, is reserved through
 * InfusionCompatibility, or has IN_USE status in OneFruitWorldData. If every tier comes up empty,
 * every eligible registered fruit is tried, and only then is ItemStack.f_41583_ returned.
 */
package br.com.zalrerix.ompworld.fruit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public final class FruitBoxLootResolver {
	/**
	 * Only these cartaddon ids pass isFallbackEligible, so any other cartaddon fruit is kept out
	 * of registeredFruits and therefore out of both the final fallback and the unlisted-fruit
	 * sorting in tierFruits.
	 */
	private static final Set<ResourceLocation> PLAYABLE_CART_FRUITS = Set.of(
			new ResourceLocation("cartaddon", "hebi_hebi_no_mi_model_yamata_no_orochi"),
			new ResourceLocation("cartaddon", "inu_inu_no_mi_model_bake_danuki"),
			new ResourceLocation("cartaddon", "juku_juku_no_mi"),
			new ResourceLocation("cartaddon", "mori_mori_no_mi"),
			new ResourceLocation("cartaddon", "wapu_wapu_no_mi"),
			new ResourceLocation("cartaddon", "riki_riki_no_mi"));
	
	/**
	 * Bare paths get the mineminenomi namespace from fruitIds, and an id with no registered fruit
	 * item is skipped later by available instead of failing here.
	 */
	private static final List<ResourceLocation> LOW_TIER = fruitIds(
	        "kame_kame_no_mi",
	        "hito_hito_no_mi",
	        "ushi_ushi_no_mi_model_giraffe",
	        "mogu_mogu_no_mi",
	        "deka_deka_no_mi",
	        "sube_sube_no_mi",
	        "kobu_kobu_no_mi",
	        "mini_mini_no_mi",
	        "hiso_hiso_no_mi",
	        "kuku_kuku_no_mi",
	        "nagi_nagi_no_mi",
	        "awa_awa_no_mi",
	        "kachi_kachi_no_mi",
	        "chiyu_chiyu_no_mi",
	        "sabi_sabi_no_mi",
	        "baku_baku_no_mi",
	        "horu_horu_no_mi",
	        "kilo_kilo_no_mi",
	        "goe_goe_no_mi",
	        "ori_ori_no_mi",
	        "bari_bari_no_mi",
	        "noro_noro_no_mi",
	        "suke_suke_no_mi",
	        "bane_bane_no_mi",
	        "giro_giro_no_mi",
	        "mane_mane_no_mi",
	        "mato_mato_no_mi"
	);

	/**
	 * Entries written with a "cartaddon:" prefix keep their own namespace instead of getting
	 * mineminenomi.
	 */
	private static final List<ResourceLocation> MID_TIER = fruitIds(
	        "ryu_ryu_no_mi_model_allosaurus",
	        "sai_sai_no_mi",
	        "sara_sara_no_mi_model_axolotl",
	        "ryu_ryu_no_mi_model_brachiosaurus",
	        "ryu_ryu_no_mi_model_pteranodon",
	        "neko_neko_no_mi_model_leopard",
	        "zou_zou_no_mi_model_mammoth",
	        "ushi_ushi_no_mi_model_bison",
	        "zou_zou_no_mi",
	        "karu_karu_no_mi",
	        "oto_oto_no_mi",
	        "bara_bara_no_mi",
	        "hana_hana_no_mi",
	        "kira_kira_no_mi",
	        "beta_beta_no_mi",
	        "pero_pero_no_mi",
	        "netsu_netsu_no_mi",
	        "sui_sui_no_mi",
	        "doa_doa_no_mi",
	        "yomi_yomi_no_mi",
	        "mero_mero_no_mi",
	        "supa_supa_no_mi",
	        "horo_horo_no_mi",
	        "doru_doru_no_mi",
	        "kage_kage_no_mi",
	        "bomu_bomu_no_mi",
	        "ope_ope_no_mi",
	        "buki_buki_no_mi",
	        "juryo_juryo_no_mi",
	        "numa_numa_no_mi",
	        "cartaddon:juku_juku_no_mi",
	        "cartaddon:inu_inu_no_mi_model_bake_danuki"
	);
	private static final List<ResourceLocation> HIGH_TIER = fruitIds(
	        "hito_hito_no_mi_model_daibutsu",
	        "gomu_gomu_no_mi",
	        "tori_tori_no_mi_model_phoenix",
	        "jiki_jiki_no_mi",
	        "wara_wara_no_mi",
	        "ito_ito_no_mi",
	        "zushi_zushi_no_mi",
	        "doku_doku_no_mi",
	        "gura_gura_no_mi",
	        "nikyu_nikyu_no_mi",
	        "yuki_yuki_no_mi",
	        "yami_yami_no_mi",
	        "gasu_gasu_no_mi",
	        "magu_magu_no_mi",
	        "suna_suna_no_mi",
	        "goro_goro_no_mi",
	        "moku_moku_no_mi",
	        "pika_pika_no_mi",
	        "hie_hie_no_mi",
	        "mera_mera_no_mi",
	        "mochi_mochi_no_mi",
	        "cartaddon:hebi_hebi_no_mi_model_yamata_no_orochi",
	        "cartaddon:mori_mori_no_mi",
	        "cartaddon:wapu_wapu_no_mi",
	        "cartaddon:riki_riki_no_mi"
	);

	private FruitBoxLootResolver() {}

	/**
	 * Returns ItemStack.f_41583_ both when no fruit is available and when the chosen id does not
	 * resolve to an AkumaNoMiItem.
	 */
	public static ItemStack roll(ServerLevel level, ServerPlayer player, int boxTier) {
		Optional<ResourceLocation> fruit = chooseFruit(level, player.m_217043_(), boxTier);
		if (fruit.isEmpty()) {
			return ItemStack.f_41583_;
		}
		Item item = ForgeRegistries.ITEMS.getValue(fruit.get());
		return item instanceof AkumaNoMiItem ? new ItemStack(item) : ItemStack.f_41583_;
	}

	/**
	 * The same RandomSource drives both the tier roll and the pick within a tier, and tierFruits
	 * scans the whole item registry again for every tier tried.
	 */
	private static Optional<ResourceLocation> chooseFruit(ServerLevel level, RandomSource random, int boxTier) {
		Tier rolled = rollTier(random, boxTier);
		List<Tier> fallback = fallbackOrder(boxTier, rolled);
		for (Tier tier : fallback) {
			List<ResourceLocation> available = available(level, tierFruits(tier));
			if (!available.isEmpty()) {
				return Optional.of(available.get(random.m_188503_(available.size())));
			}
		}
		// No tier had anything left, so fall back to any eligible registered fruit
		List<ResourceLocation> anyFruit = available(level, registeredFruits());
		if (!anyFruit.isEmpty()) {
			return Optional.of(anyFruit.get(random.m_188503_(anyFruit.size())));
		}
		return Optional.empty();
	}

	/**
	 * For box tier 2, a roll of 50 from m_188503_(100) is not below 35 but is below 85, so MID is
	 * returned. Any box tier other than 2 or 3, including 0 or negative values, uses the default
	 * split.
	 */
	private static Tier rollTier(RandomSource random, int boxTier) {
		int roll = random.m_188503_(100);
		return switch (boxTier) {
			case 2 -> roll < 35 ? Tier.LOW : roll < 85 ? Tier.MID : Tier.HIGH;
			case 3 -> roll < 10 ? Tier.LOW : roll < 40 ? Tier.MID : Tier.HIGH;
			default -> roll < 85 ? Tier.LOW : roll < 97 ? Tier.MID : Tier.HIGH;
		};
	}

	/**
	 * The rolled tier always comes first, followed by the remaining two tiers in the box's
	 * preference order, so each tier appears once. For example, box tier 3 with a rolled LOW gives
	 * LOW, HIGH, MID.
	 */
	private static List<Tier> fallbackOrder(int boxTier, Tier rolled) {
		List<Tier> order = new ArrayList<>();
		order.add(rolled);
		Tier[] preference = switch (boxTier) {
			case 2 -> new Tier[]{Tier.MID, Tier.LOW, Tier.HIGH};
			case 3 -> new Tier[]{Tier.HIGH, Tier.MID, Tier.LOW};
			default -> new Tier[]{Tier.LOW, Tier.MID, Tier.HIGH};
		};
		for (Tier tier : preference) {
			if (!order.contains(tier)) {
				order.add(tier);
			}
		}
		return order;
	}

	/**
	 * Keeps the input order, so index picks line up with the tier list order.
	 */
	private static List<ResourceLocation> available(ServerLevel level, List<ResourceLocation> fruits) {
		UniqueFruitData data = UniqueFruitData.get(level);
		List<ResourceLocation> available = new ArrayList<>();
		for (ResourceLocation fruit : fruits) {
			if (!(ForgeRegistries.ITEMS.getValue(fruit) instanceof AkumaNoMiItem)
					|| data.lock(fruit).isPresent()
					|| InfusionCompatibility.isReserved(fruit)) {
				continue;
			}
			// A fruit with no OneFruitWorldData entry counts as available, the same as one whose
			// status is anything other than IN_USE.
			OneFruitEntry entry = OneFruitWorldData.get().getOneFruitEntry(fruit);
			if (entry == null || entry.getStatus() != OneFruitEntry.Status.IN_USE) {
				available.add(fruit);
			}
		}
		return available;
	}

	/**
	 * A path containing ":" is parsed whole as namespace:path. Duplicates are kept, and the result
	 * is an unmodifiable copy.
	 */
	private static List<ResourceLocation> fruitIds(String... paths) {
		List<ResourceLocation> ids = new ArrayList<>();
		for (String path : paths) {
			ids.add(path.contains(":") ? new ResourceLocation(path) : new ResourceLocation("mineminenomi", path));
		}
		return List.copyOf(ids);
	}

	/**
	 * Sorting gives a fixed order no matter how the registry iterates, and the LinkedHashSet drops
	 * repeated keys before that.
	 */
	private static List<ResourceLocation> registeredFruits() {
		Set<ResourceLocation> fruits = new LinkedHashSet<>();
		for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) {
			if (ForgeRegistries.ITEMS.getValue(id) instanceof AkumaNoMiItem fruit && isFallbackEligible(id)) {
				fruits.add(fruit.getRegistryKey());
			}
		}
		return fruits.stream().sorted().toList();
	}

	/**
	 * Declared tiers map as follows: 0 or 1 to LOW, 2 to MID, and 3 or above to HIGH. An unlisted
	 * fruit declaring 2 therefore joins only the MID candidates, after the listed ones.
	 */
	private static List<ResourceLocation> tierFruits(Tier tier) {
		Set<ResourceLocation> fruits = new LinkedHashSet<>(tier.fruits());
		// Fruits not listed in any tier are sorted by the tier the fruit item declares
		for (ResourceLocation id : registeredFruits()) {
			if (!LOW_TIER.contains(id) && !MID_TIER.contains(id) && !HIGH_TIER.contains(id)) {
				// The cast relies on registeredFruits yielding only ids whose registry value is an
				// AkumaNoMiItem.
				AkumaNoMiItem fruit = (AkumaNoMiItem) ForgeRegistries.ITEMS.getValue(id);
				Tier declared = fruit.getTier() <= 1 ? Tier.LOW : fruit.getTier() == 2 ? Tier.MID : Tier.HIGH;
				if (declared == tier) {
					fruits.add(id);
				}
			}
		}
		return List.copyOf(fruits);
	}

	private static boolean isFallbackEligible(ResourceLocation id) {
		// Only the playable cartaddon fruits count; peteraddon fruits never do
		if (id.m_135827_().equals("cartaddon")) {
			return PLAYABLE_CART_FRUITS.contains(id);
		}
		// Every other namespace, mineminenomi included, is eligible.
		return !id.m_135827_().equals("peteraddon");
	}

	/**
	 * Each constant holds the unmodifiable hard-coded list built by fruitIds, so tierFruits copies
	 * it before adding unlisted fruits.
	 */
	private enum Tier {
		LOW(LOW_TIER), MID(MID_TIER), HIGH(HIGH_TIER);

		private final List<ResourceLocation> fruits;

		Tier(List<ResourceLocation> fruits) {
			this.fruits = fruits;
		}

		private List<ResourceLocation> fruits() {
			return fruits;
		}
	}
}
