/*
 * Turns a fixed list of item id strings into an immutable list of registered items through the
 * Forge item registry, then keeps it for later calls. Ids that resolve to null or air are left
 * out, so the result can be shorter than the id list, and it keeps the list's order. The first
 * successful call fixes the contents. Every later call returns the same instance without
 * consulting the registry again.
 */
package br.com.zalrerix.ompworld.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class EquipmentLootCatalog {
	/**
	 * Each entry must be a valid resource-location string, since each one is passed to the
	 * ResourceLocation constructor. Entries are resolved in this order, and the resolved list
	 * follows it too.
	 */
	private static final String[] IDS = {
		"mineminenomi:100t_hammer", "mineminenomi:10t_hammer", "mineminenomi:5t_hammer", "mineminenomi:ace", "mineminenomi:aces_hat",
		"mineminenomi:aces_knife", "mineminenomi:ame_no_habakiri", "mineminenomi:arlongs_hat",
		"mineminenomi:arlongs_pants", "mineminenomi:arlongs_shirt", "mineminenomi:arlongs_shoes",
		"mineminenomi:axe", "mineminenomi:axe_hand", "mineminenomi:bandana", "mineminenomi:bandit_knife",
		"mineminenomi:bastille_mask", "mineminenomi:bazooka", "mineminenomi:bicorne", "mineminenomi:big_red_nose",
		"mineminenomi:bisento", "mineminenomi:blue_sword", "mineminenomi:blugori_hood", "mineminenomi:broadsword",
		"mineminenomi:cabajis_scarf", "mineminenomi:captain_cape", "mineminenomi:cat_claws", "mineminenomi:chain",
		"mineminenomi:chakram", "mineminenomi:chews_pants", "mineminenomi:chews_shirt", "mineminenomi:chews_shoes",
		"mineminenomi:choppers_hat", "mineminenomi:choppers_hat_2", "mineminenomi:cleaver", "mineminenomi:clima_tact",
		"mineminenomi:cp9_boots", "mineminenomi:cp9_jacket", "mineminenomi:cp9_pants", "mineminenomi:crocodiles_pants",
		"mineminenomi:crocodiles_shoes", "mineminenomi:crocodiles_suit", "mineminenomi:cutlass", "mineminenomi:dagger",
		"mineminenomi:daisenso", "mineminenomi:daltons_spade", "mineminenomi:durandal", "mineminenomi:enma",
		"mineminenomi:fleet_admirals_hat", "mineminenomi:flintlock", "mineminenomi:fluffy_cape",
		"mineminenomi:frankys_shirt", "mineminenomi:gamma_knife", "mineminenomi:ginga_pachinko",
		"mineminenomi:gryphon", "mineminenomi:hassaikai", "mineminenomi:hook", "mineminenomi:iron_jaw",
		"mineminenomi:jitte", "mineminenomi:kabuto", "mineminenomi:katana", "mineminenomi:kikoku",
		"mineminenomi:killers_mask", "mineminenomi:kiribachi", "mineminenomi:kuja_bow", "mineminenomi:kuma_boots",
		"mineminenomi:kuma_pants", "mineminenomi:kuma_shirt", "mineminenomi:kuro_kabuto", "mineminenomi:kuroobis_ki",
		"mineminenomi:kuroobis_pants", "mineminenomi:kuroobis_shoes", "mineminenomi:kuros_pants",
		"mineminenomi:kuros_shoes", "mineminenomi:kuros_suit", "mineminenomi:laws_hat", "mineminenomi:luffys_pants",
		"mineminenomi:luffys_sandals", "mineminenomi:luffys_shirt", "mineminenomi:mace", "mineminenomi:marine_boots",
		"mineminenomi:marine_captain_cape", "mineminenomi:marine_hat", "mineminenomi:marine_pants",
		"mineminenomi:marine_shirt", "mineminenomi:marine_sword", "mineminenomi:mh5_gas_mask",
		"mineminenomi:mihawks_hat", "mineminenomi:mihawks_knife", "mineminenomi:mogura", "mineminenomi:mr_1s_pants",
		"mineminenomi:mr_1s_shirt", "mineminenomi:mr_1s_shoes", "mineminenomi:mr_3s_pants", "mineminenomi:mr_3s_shirt",
		"mineminenomi:mr_3s_shoes", "mineminenomi:mr_5s_pants", "mineminenomi:mr_5s_shirt", "mineminenomi:mr_5s_shoes",
		"mineminenomi:murakumogiri", "mineminenomi:nidai_kitetsu", "mineminenomi:nonosama_staff",
		"mineminenomi:nonosama_trident", "mineminenomi:noro_noro_beam_sword", "mineminenomi:pearl_body_armor",
		"mineminenomi:pearl_head_armor", "mineminenomi:pearl_legs_armor", "mineminenomi:perfect_clima_tact",
		"mineminenomi:pipe", "mineminenomi:pirate_boots", "mineminenomi:pirate_captain_cape",
		"mineminenomi:pirate_cutlass", "mineminenomi:pirate_pants", "mineminenomi:pirate_shirt",
		"mineminenomi:plume_hat", "mineminenomi:sabos_hat", "mineminenomi:samekiri_bocho", "mineminenomi:sandai_kitetsu",
		"mineminenomi:sanjis_pants", "mineminenomi:sanjis_shirt", "mineminenomi:sanjis_shoes", "mineminenomi:scissors",
		"mineminenomi:senor_pinks_bonnet", "mineminenomi:senor_pinks_diaper", "mineminenomi:senor_pinks_shirt",
		"mineminenomi:senriku", "mineminenomi:shusui", "mineminenomi:smoker_boots", "mineminenomi:smoker_jacket",
		"mineminenomi:smoker_pants", "mineminenomi:smoking_pipe", "mineminenomi:sniper_goggles",
		"mineminenomi:sogeking_mask", "mineminenomi:sorcery_clima_tact", "mineminenomi:soul_king_crown",
		"mineminenomi:soul_solid", "mineminenomi:spear", "mineminenomi:straw_hat", "mineminenomi:tonfa",
		"mineminenomi:tricorne", "mineminenomi:umbrella", "mineminenomi:usopps_boots", "mineminenomi:usopps_overall",
		"mineminenomi:usopps_pants", "mineminenomi:vice_admiral_boots", "mineminenomi:vice_admiral_jacket",
		"mineminenomi:vice_admiral_pants", "mineminenomi:wado_ichimonji", "mineminenomi:warabide_sword",
		"mineminenomi:white_walkie_coat", "mineminenomi:whos_who_mask", "mineminenomi:wide_brim_hat",
		"mineminenomi:wizard_hat", "mineminenomi:wootz_steel_armor", "mineminenomi:yoru", "mineminenomi:zoros_boots",
		"mineminenomi:zoros_pants", "mineminenomi:zoros_shirt"
	};
	/**
	 * Null until items() first finishes. It is never cleared afterwards, so items registered after
	 * that first call are not picked up.
	 */
	private static List<Item> cachedItems;

	private EquipmentLootCatalog() {
	}

	public static List<Item> items() {
		// The check is for null and not for emptiness, so an empty result is also cached and
		// returned from then on.
		if (cachedItems != null) return cachedItems;
		var resolved = new ArrayList<Item>();
		for (var id : IDS) {
			// A missing id does not throw here; the check below handles it.
			var item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
			// Skip missing ids, which resolve to null or air
			if (item != null && item != Items.f_41852_) resolved.add(item);
		}
		// List.copyOf gives an unmodifiable list, so callers cannot change the shared cached copy.
		cachedItems = List.copyOf(resolved);
		return cachedItems;
	}
}
