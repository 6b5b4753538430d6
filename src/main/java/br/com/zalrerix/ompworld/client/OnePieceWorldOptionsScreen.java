/*
 * Builds a paged editor over a JSON copy of the world options. The layout method sizes a page from
 * the screen height and clamps the page index. It records the first row and the row count, which
 * the render method reads to draw the labels, and creates one widget per shown row bound to that
 * option's entry in values. Toggles and text fields write into values as they change, so a page
 * turn, which rebuilds the widgets from values, loses no edit. done then validates the whole
 * object at once.
 */
package br.com.zalrerix.ompworld.client;

import br.com.zalrerix.ompworld.WorldOptions;
import br.com.zalrerix.ompworld.worldgen.OnePieceChunkGenerator;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Edits the One Piece options of the world being created, one page of rows at a time: a toggle
 * for each boolean option and a text field for the others. Done rebuilds the options, which
 * refuses out-of-bounds values with WorldOptions' own message, and puts them in the overworld
 * generator. structuresEnabled is left as passed in: it follows the "Generate Structures" toggle.
 */
@OnlyIn(Dist.CLIENT)
public final class OnePieceWorldOptionsScreen extends Screen {
    private static final String KEY = "screen.ompworld.world_options.";

    private final CreateWorldScreen parent;
    /** The options in their JSON form, edited in place and read back by WorldOptions.fromJson. */
    private final JsonObject values;
    /**
     * Option keys in the JSON's own order, fixed at construction, so a page index always maps to
     * the same rows.
     */
    private final List<String> names = new ArrayList<>();
    private int page;
    private int first;
    private int shown;
    /**
     * Set only by a refused done and not cleared on relayout, so it stays drawn across page turns.
     */
    private Component error;

    public OnePieceWorldOptionsScreen(CreateWorldScreen parent, WorldOptions options) {
        super(Component.m_237115_(KEY + "title"));
        this.parent = parent;
        this.values = options.toJson();
        names.addAll(values.keySet());
        names.remove("structuresEnabled");
    }

    @Override
    protected void m_7856_() {
        int center = this.f_96543_ / 2;
        int bottom = this.f_96544_;
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> done())
                .m_252987_(center - 155, bottom - 28, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(CommonComponents.f_130656_, button -> m_7379_())
                .m_252987_(center + 5, bottom - 28, 150, 20).m_253136_());

        // Rows fit between the title and the bottom buttons, 24 pixels each, at least one. A
        // height of 340 gives (340 - 100) / 24 = 10 rows, and 23 options then make (23 + 9) / 10 =
        // 3 pages, the last starting at index 20 with 3 rows.
        int rows = Math.max(1, (bottom - 100) / 24);
        int pages = (names.size() + rows - 1) / rows;
        // Pulls the page back when a resize leaves fewer pages than before.
        page = Math.min(page, pages - 1);
        first = page * rows;
        shown = Math.min(rows, names.size() - first);
        m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> turn(-1))
                .m_252987_(center - 155, bottom - 52, 150, 20).m_253136_()).f_93623_ = page > 0;
        m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> turn(1))
                .m_252987_(center + 5, bottom - 52, 150, 20).m_253136_()).f_93623_ = page < pages - 1;

        for (int row = 0; row < shown; row++) {
            String name = names.get(first + row);
            JsonPrimitive value = values.getAsJsonPrimitive(name);
            // Rows start at y 32; their labels in the render method sit 6 pixels lower, at 38 +
            // row * 24.
            int y = 32 + row * 24;
            if (value.isBoolean()) {
                m_142416_(Button.m_253074_(toggle(value.getAsBoolean()), button -> {
                    // Reads the stored value rather than the captured one, so each click flips
                    // whatever is current.
                    boolean on = !values.get(name).getAsBoolean();
                    values.addProperty(name, on);
                    button.m_93666_(toggle(on));
                }).m_252987_(center + 5, y, 150, 20).m_253136_());
            } else {
                EditBox box = m_142416_(new EditBox(this.f_96547_, center + 5, y, 150, 20, Component.m_237115_(KEY + name)));
                box.m_94144_(value.getAsString());
                // Every edit is stored as typed, with no check until done.
                box.m_94151_(text -> values.add(name, primitive(text.trim())));
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_96543_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 12, 0xFFFFFF, true);
        for (int row = 0; row < shown; row++) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_(KEY + names.get(first + row)),
                    this.f_96543_ / 2 - 155, 38 + row * 24, 0xFFFFFF, true);
        }
        if (error != null) {
            // Drawn in red at height - 66, one row above the page buttons at height - 52.
            graphics.m_280614_(this.f_96547_, error, this.f_96543_ / 2 - 155, this.f_96544_ - 66, 0xFF5555, true);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    private void turn(int step) {
        page += step;
        m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
    }

    private void done() {
        WorldOptions options;
        try {
            // A refused value keeps the screen open with the exception's message, and values stays
            // as edited.
            options = WorldOptions.fromJson(values);
        } catch (IllegalArgumentException refused) {
            error = Component.m_237113_(refused.getMessage());
            return;
        }
        parent.m_267748_().m_267717_((registries, dimensions) -> dimensions.m_246747_(registries,
                ((OnePieceChunkGenerator) dimensions.m_246737_()).withOptions(options)));
        m_7379_();
    }

    private static Component toggle(boolean on) {
        return on ? CommonComponents.f_130653_ : CommonComponents.f_130654_;
    }

    /** Numbers are kept as numbers so fromJson reads them; anything else stays text for it to refuse. */
    private static JsonPrimitive primitive(String text) {
        try {
            // For example "12" and "1e3" become the numbers 12 and 1E+3, while "abc" or an empty
            // field stays a string.
            return new JsonPrimitive(new BigDecimal(text));
        } catch (NumberFormatException notNumber) {
            return new JsonPrimitive(text);
        }
    }
}
