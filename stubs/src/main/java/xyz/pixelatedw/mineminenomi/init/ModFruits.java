// Stand-in for Mine Mine no Mi's ModFruits: the Devil Fruit items, registered under mineminenomi: ids with their tiers.
package xyz.pixelatedw.mineminenomi.init;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

/**
 * Each constant calls fruit(), which registers a supplier that builds the AkumaNoMiItem later,
 * when the deferred register fires, and at once appends the RegistryObject to ALL_FRUITS.
 * ALL_FRUITS therefore fills during class initialisation, in declaration order, before any item
 * exists. The box item reads it to pick fruits by tier. There are 78 fruits: 27 of tier 1, 30 of
 * tier 2 and 21 of tier 3. Only ori_ori_no_mi is given an ability, GREAT_CAGE. Every other fruit
 * passes no varargs, so List.of gives it an empty ability list.
 */
public final class ModFruits {
    public static final DeferredRegister<Item> FRUITS = DeferredRegister.create(Registries.f_256913_, "mineminenomi");
    public static final List<RegistryObject<AkumaNoMiItem>> ALL_FRUITS = new ArrayList<>();

    public static final RegistryObject<AkumaNoMiItem> KAME_KAME_NO_MI = fruit("kame_kame_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> HITO_HITO_NO_MI = fruit("hito_hito_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> USHI_USHI_NO_MI_MODEL_GIRAFFE = fruit("ushi_ushi_no_mi_model_giraffe", 1);
    public static final RegistryObject<AkumaNoMiItem> MOGU_MOGU_NO_MI = fruit("mogu_mogu_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> DEKA_DEKA_NO_MI = fruit("deka_deka_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> SUBE_SUBE_NO_MI = fruit("sube_sube_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> KOBU_KOBU_NO_MI = fruit("kobu_kobu_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> MINI_MINI_NO_MI = fruit("mini_mini_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> HISO_HISO_NO_MI = fruit("hiso_hiso_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> KUKU_KUKU_NO_MI = fruit("kuku_kuku_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> NAGI_NAGI_NO_MI = fruit("nagi_nagi_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> AWA_AWA_NO_MI = fruit("awa_awa_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> KACHI_KACHI_NO_MI = fruit("kachi_kachi_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> CHIYU_CHIYU_NO_MI = fruit("chiyu_chiyu_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> SABI_SABI_NO_MI = fruit("sabi_sabi_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> BAKU_BAKU_NO_MI = fruit("baku_baku_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> HORU_HORU_NO_MI = fruit("horu_horu_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> KILO_KILO_NO_MI = fruit("kilo_kilo_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> GOE_GOE_NO_MI = fruit("goe_goe_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> ORI_ORI_NO_MI = fruit("ori_ori_no_mi", 1, ModAbilities.GREAT_CAGE);
    public static final RegistryObject<AkumaNoMiItem> BARI_BARI_NO_MI = fruit("bari_bari_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> NORO_NORO_NO_MI = fruit("noro_noro_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> SUKE_SUKE_NO_MI = fruit("suke_suke_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> BANE_BANE_NO_MI = fruit("bane_bane_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> GIRO_GIRO_NO_MI = fruit("giro_giro_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> MANE_MANE_NO_MI = fruit("mane_mane_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> MATO_MATO_NO_MI = fruit("mato_mato_no_mi", 1);
    public static final RegistryObject<AkumaNoMiItem> RYU_RYU_NO_MI_MODEL_ALLOSAURUS = fruit("ryu_ryu_no_mi_model_allosaurus", 2);
    public static final RegistryObject<AkumaNoMiItem> SAI_SAI_NO_MI = fruit("sai_sai_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> SARA_SARA_NO_MI_MODEL_AXOLOTL = fruit("sara_sara_no_mi_model_axolotl", 2);
    public static final RegistryObject<AkumaNoMiItem> RYU_RYU_NO_MI_MODEL_BRACHIOSAURUS = fruit("ryu_ryu_no_mi_model_brachiosaurus", 2);
    public static final RegistryObject<AkumaNoMiItem> RYU_RYU_NO_MI_MODEL_PTERANODON = fruit("ryu_ryu_no_mi_model_pteranodon", 2);
    public static final RegistryObject<AkumaNoMiItem> NEKO_NEKO_NO_MI_MODEL_LEOPARD = fruit("neko_neko_no_mi_model_leopard", 2);
    public static final RegistryObject<AkumaNoMiItem> ZOU_ZOU_NO_MI_MODEL_MAMMOTH = fruit("zou_zou_no_mi_model_mammoth", 2);
    public static final RegistryObject<AkumaNoMiItem> USHI_USHI_NO_MI_MODEL_BISON = fruit("ushi_ushi_no_mi_model_bison", 2);
    public static final RegistryObject<AkumaNoMiItem> ZOU_ZOU_NO_MI = fruit("zou_zou_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> KARU_KARU_NO_MI = fruit("karu_karu_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> OTO_OTO_NO_MI = fruit("oto_oto_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> BARA_BARA_NO_MI = fruit("bara_bara_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> HANA_HANA_NO_MI = fruit("hana_hana_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> KIRA_KIRA_NO_MI = fruit("kira_kira_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> BETA_BETA_NO_MI = fruit("beta_beta_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> PERO_PERO_NO_MI = fruit("pero_pero_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> NETSU_NETSU_NO_MI = fruit("netsu_netsu_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> SUI_SUI_NO_MI = fruit("sui_sui_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> DOA_DOA_NO_MI = fruit("doa_doa_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> YOMI_YOMI_NO_MI = fruit("yomi_yomi_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> MERO_MERO_NO_MI = fruit("mero_mero_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> SUPA_SUPA_NO_MI = fruit("supa_supa_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> HORO_HORO_NO_MI = fruit("horo_horo_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> DORU_DORU_NO_MI = fruit("doru_doru_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> KAGE_KAGE_NO_MI = fruit("kage_kage_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> BOMU_BOMU_NO_MI = fruit("bomu_bomu_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> OPE_OPE_NO_MI = fruit("ope_ope_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> BUKI_BUKI_NO_MI = fruit("buki_buki_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> JURYO_JURYO_NO_MI = fruit("juryo_juryo_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> NUMA_NUMA_NO_MI = fruit("numa_numa_no_mi", 2);
    public static final RegistryObject<AkumaNoMiItem> HITO_HITO_NO_MI_MODEL_DAIBUTSU = fruit("hito_hito_no_mi_model_daibutsu", 3);
    public static final RegistryObject<AkumaNoMiItem> GOMU_GOMU_NO_MI = fruit("gomu_gomu_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> TORI_TORI_NO_MI_MODEL_PHOENIX = fruit("tori_tori_no_mi_model_phoenix", 3);
    public static final RegistryObject<AkumaNoMiItem> JIKI_JIKI_NO_MI = fruit("jiki_jiki_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> WARA_WARA_NO_MI = fruit("wara_wara_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> ITO_ITO_NO_MI = fruit("ito_ito_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> ZUSHI_ZUSHI_NO_MI = fruit("zushi_zushi_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> DOKU_DOKU_NO_MI = fruit("doku_doku_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> GURA_GURA_NO_MI = fruit("gura_gura_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> NIKYU_NIKYU_NO_MI = fruit("nikyu_nikyu_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> YUKI_YUKI_NO_MI = fruit("yuki_yuki_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> YAMI_YAMI_NO_MI = fruit("yami_yami_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> GASU_GASU_NO_MI = fruit("gasu_gasu_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> MAGU_MAGU_NO_MI = fruit("magu_magu_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> SUNA_SUNA_NO_MI = fruit("suna_suna_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> GORO_GORO_NO_MI = fruit("goro_goro_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> MOKU_MOKU_NO_MI = fruit("moku_moku_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> PIKA_PIKA_NO_MI = fruit("pika_pika_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> HIE_HIE_NO_MI = fruit("hie_hie_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> MERA_MERA_NO_MI = fruit("mera_mera_no_mi", 3);
    public static final RegistryObject<AkumaNoMiItem> MOCHI_MOCHI_NO_MI = fruit("mochi_mochi_no_mi", 3);

    private ModFruits() {
    }

    @SafeVarargs
    private static RegistryObject<AkumaNoMiItem> fruit(String name, int tier, RegistryObject<? extends AbilityCore<?>>... abilities) {
        RegistryObject<AkumaNoMiItem> fruit = FRUITS.register(name, () -> new AkumaNoMiItem(tier, List.of(abilities)));
        ALL_FRUITS.add(fruit);
        return fruit;
    }
}
