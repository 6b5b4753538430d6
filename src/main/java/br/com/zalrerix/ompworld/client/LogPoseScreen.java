/*
 * Draws a client-side navigation screen from a LogPoseSnapshot with four tabs: a world chart, a
 * list of known islands, island activities and travel destinations. updateSnapshot replaces the
 * snapshot and its travel tag. m_86600_ asks the server for a fresh snapshot every 20 calls.
 * m_7856_ rebuilds the buttons and the one scrolling list that the current tab needs. List entries
 * hold only an id and look up their data in the current snapshot each time they draw, so widgets
 * are rebuilt only when the set or order of ids changes. Player actions go out through
 * LogPoseNetwork and are throttled by canSendAction.
 */
package br.com.zalrerix.ompworld.client;

import br.com.zalrerix.ompworld.OmpWorld;
import br.com.zalrerix.ompworld.logpose.LogPoseNetwork;
import br.com.zalrerix.ompworld.logpose.LogPoseSnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Screen state is mutable and shared between the render pass and the entries. Layout fields are
 * filled by m_7856_ and renderChart, and hoveredIsland is reset and refilled during each m_88315_
 * call.
 */
@OnlyIn(Dist.CLIENT)
public final class LogPoseScreen extends Screen {
    /**
     * Prefix for every translation key built by text(), so text("title") resolves under this
     * prefix.
     */
    private static final String KEY = "screen.ompworld.log_pose.";
    private static final int INK = 0xFF09141F;
    private static final int PANEL = 0xFF102333;
    private static final int PANEL_LIGHT = 0xFF173346;
    private static final int BRASS = 0xFFD5B370;
    private static final int WHITE = 0xFFF2EEDF;
    private static final int MUTED = 0xFFADC0C6;
    private static final int CYAN = 0xFF77D7E3;
    private static final int GREEN = 0xFF8ADCAB;
    private static final int RED = 0xFFDF8272;

    /**
     * Replaced whole by updateSnapshot. Entries re-read it each frame instead of keeping their own
     * copies.
     */
    private LogPoseSnapshot snapshot;
    private Tab tab = Tab.CHART;
    private RouteList routeList;
    private QuestList questList;
    private TravelList travelList;
    /**
     * Travel and quest-progress tag taken from the snapshot. Both panels and the entries read it
     * by string key.
     */
    private CompoundTag travelData;
    private Button cancelTravel;
    /**
     * Scroll offsets are kept outside the lists because each tab switch or resize throws the lists
     * away. rememberScroll saves them and m_7856_ puts them back.
     */
    private double travelScroll;
    /**
     * A LinkedHashMap keeps the tab buttons in Tab declaration order.
     */
    private final Map<Tab, Button> tabs = new LinkedHashMap<>();
    private double routeScroll;
    private double questScroll;
    /**
     * Outer frame and content rectangle, recomputed by m_7856_ from the two screen size fields.
     */
    private int outerX;
    private int outerY;
    private int outerWidth;
    private int outerHeight;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentBottom;
    /**
     * Map rectangle set during renderChart and read by projectX, projectZ and the click handler.
     * It stays at zero until the chart has been drawn once.
     */
    private int mapX;
    private int mapY;
    private int mapWidth;
    private int mapHeight;
    /**
     * Counts down once per m_86600_ call. At zero it sends a refresh request and resets to 20.
     */
    private int refreshTicks = 20;
    /**
     * Game tick of the last accepted action. Integer.MIN_VALUE means nothing has been sent yet, so
     * the first action always passes.
     */
    private int lastActionTick = Integer.MIN_VALUE;
    /**
     * Island whose tooltip is drawn at the end of m_88315_. It is set either by a chart marker
     * under the mouse or by a hovered RouteEntry.
     */
    private LogPoseSnapshot.IslandView hoveredIsland;

    /**
     * The travel tag is cached from the start because the panels read travelData directly rather
     * than going through snapshot.
     */
    public LogPoseScreen(LogPoseSnapshot snapshot) {
        super(text("title"));
        this.snapshot = snapshot;
        this.travelData = snapshot.travel();
    }

    /**
     * Lays the screen out and creates its widgets. The frame is at most 730 by 440 and otherwise
     * 12 smaller than the screen, then centred. Content begins 100 below the frame top, leaving
     * room for the header, tab row and destination strip, and ends 25 above the frame bottom for
     * the controls line and the close button.
     */
    @Override
    protected void m_7856_() {
        outerWidth = Math.min(this.f_96543_ - 12, 730);
        outerHeight = Math.min(this.f_96544_ - 12, 440);
        outerX = (this.f_96543_ - outerWidth) / 2;
        outerY = (this.f_96544_ - outerHeight) / 2;
        contentX = outerX + 8;
        contentY = outerY + 100;
        contentWidth = outerWidth - 16;
        contentBottom = outerY + outerHeight - 25;

        // Old list and button references are cleared first, so that only the current tab ends up
        // with a non-null list and the render and scroll code can test for null.
        routeList = null;
        questList = null;
        travelList = null;
        cancelTravel = null;
        tabs.clear();

        // Four equal tabs with 4-pixel gaps: the 12 taken off is three gaps. For example, a
        // contentWidth of 600 gives (600 - 12) / 4 = 147 per tab.
        int tabWidth = (contentWidth - 12) / 4;
        for (Tab value : Tab.values()) {
            Button button = m_142416_(Button.m_253074_(text(value.key), ignored -> selectTab(value))
                    .m_252987_(contentX + value.ordinal() * (tabWidth + 4), outerY + 32, tabWidth, 18)
                    .m_257505_(Tooltip.m_257550_(text(value.key + ".tooltip"))).m_253136_());
            // f_93623_ is false only for the button of the tab already shown.
            button.f_93623_ = value != tab;
            tabs.put(value, button);
        }
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> m_7379_())
                .m_252987_(outerX + outerWidth - 66, outerY + outerHeight - 21, 58, 16).m_253136_());

        // On the chart tab the route list appears only when contentWidth is at least 560. It then
        // takes the right third, starting 5 past the two-thirds mark. On the routes tab it spans
        // the full width. The list starts 19 below contentY, under the panel heading.
        if (tab == Tab.ROUTES || tab == Tab.CHART && contentWidth >= 560) {
            int listX = tab == Tab.ROUTES ? contentX : contentX + contentWidth * 2 / 3 + 5;
            int listWidth = tab == Tab.ROUTES ? contentWidth : contentWidth / 3 - 5;
            // The lists are registered with m_7787_ rather than m_142416_, and each panel method
            // draws its own list explicitly.
            routeList = m_7787_(new RouteList(listX, listWidth, contentY + 19, contentBottom));
            routeList.m_93410_(routeScroll);
        } else if (tab == Tab.ACTIVITIES) {
            // The quest list starts 57 down, below the three status lines drawn by
            // renderQuestPanel.
            questList = m_7787_(new QuestList(contentX, contentWidth, contentY + 57, contentBottom));
            questList.m_93410_(questScroll);
        } else if (tab == Tab.TRAVEL) {
            // The top is clamped to at most contentBottom - 20 so that a very short window still
            // leaves the list a positive height.
            travelList = m_7787_(new TravelList(contentX, contentWidth,
                    Math.min(contentY + 64, contentBottom - 20), contentBottom));
            travelList.m_93410_(travelScroll);
            // The cancel button sits at the top right of the travel panel. renderTravelPanel
            // changes its f_93623_ every frame according to the pending flag.
            cancelTravel = m_142416_(Button.m_253074_(text("travel.cancel"),
                    ignored -> LogPoseNetwork.cancelTravel())
                    .m_252987_(contentX + contentWidth - 99, contentY + 2, 94, 16).m_253136_());
        }
    }

    /**
     * Switches tabs by saving the scroll offsets, calling m_7522_(null) and m_169413_, and then
     * rebuilding through m_7856_. updateSnapshot also calls it with the current tab, purely to
     * rebuild the lists.
     */
    private void selectTab(Tab chosen) {
        rememberScroll();
        tab = chosen;
        m_7522_(null);
        m_169413_();
        m_7856_();
    }

    /**
     * Reads the offset of whichever lists exist at the moment. Offsets of tabs not shown keep
     * their last saved values.
     */
    private void rememberScroll() {
        if (routeList != null) {
            routeScroll = routeList.m_93517_();
        }
        if (questList != null) {
            questScroll = questList.m_93517_();
        }
        if (travelList != null) {
            travelScroll = travelList.m_93517_();
        }
    }

    /**
     * Offsets are saved before the superclass handles the new size, because that handling can
     * replace the list objects.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        rememberScroll();
        super.m_6574_(minecraft, width, height);
    }

    /**
     * Captures the id order of islands, quests and travel destinations before swapping in the new
     * snapshot. The widgets are rebuilt only if one of those three lists differs, since changed
     * values within the same ids are picked up on the next draw anyway.
     */
    public void updateSnapshot(LogPoseSnapshot fresh) {
        List<String> oldRoutes = navigationIslands().stream().map(LogPoseSnapshot.IslandView::id).toList();
        List<String> oldQuests = snapshot.quests().stream().map(LogPoseSnapshot.QuestView::id).toList();
        List<String> oldTravel = travelDestinations().stream().map(t -> t.m_128461_("id")).toList();
        snapshot = fresh;
        travelData = fresh.travel();
        // Cleared because the old island object may be missing from the new snapshot. The next
        // render sets it again.
        hoveredIsland = null;
        if (!oldRoutes.equals(navigationIslands().stream().map(LogPoseSnapshot.IslandView::id).toList())
                || !oldQuests.equals(snapshot.quests().stream().map(LogPoseSnapshot.QuestView::id).toList())
                || !oldTravel.equals(travelDestinations().stream().map(t -> t.m_128461_("id")).toList())) {
            selectTab(tab);
        }
    }

    /**
     * Closes the screen through the same m_7379_ call as the close button when the snapshot is not
     * for a onePieceWorld or the player no longer holds a log pose. Otherwise it counts down
     * refreshTicks.
     */
    @Override
    public void m_86600_() {
        if (!snapshot.onePieceWorld() || !LogPoseClient.hasHeldLogPose()) {
            m_7379_();
        } else if (--refreshTicks <= 0) {
            refreshTicks = 20;
            LogPoseNetwork.requestRefresh();
        }
    }

    /**
     * Draw order: frame, header, destination strip, the current tab panel, the controls line, then
     * the superclass pass, and finally the island tooltip so that it lands on top of everything.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        panel(graphics, outerX, outerY, outerWidth, outerHeight, INK);
        graphics.m_280024_(outerX + 2, outerY + 2, outerX + outerWidth - 2, outerY + 28,
                PANEL_LIGHT, INK);
        graphics.m_280480_(new ItemStack(OmpWorld.LOG_POSE.get()), contentX, outerY + 8);
        graphics.m_280614_(this.f_96547_, this.f_96539_, contentX + 22, outerY + 6, BRASS, false);
        // When the coordinates fit at the right (contentWidth at least 430), the location text
        // leaves 185 pixels for them. Otherwise it only leaves room for the 22-pixel icon offset.
        fitted(graphics, text("location", snapshot.location()), contentX + 22, outerY + 18,
                contentWidth - (contentWidth >= 430 ? 185 : 22), MUTED);
        if (contentWidth >= 430) {
            // Uses the live coordinates from playerX, playerY and playerZ, which fall back to the
            // snapshot values.
            String coordinates = "X " + playerX() + "  Y " + playerY() + "  Z " + playerZ();
            graphics.m_280056_(this.f_96547_, coordinates,
                    contentX + contentWidth - this.f_96547_.m_92895_(coordinates), outerY + 13, WHITE, false);
        }

        renderDestination(graphics, contentX, outerY + 55, contentWidth, 39);
        // Reset before the panels draw, because renderChart and RouteEntry set it again only while
        // something is under the mouse.
        hoveredIsland = null;
        if (tab == Tab.CHART) {
            // Without the side list the chart uses the full width. With it, the chart gets two
            // thirds minus 3, which leaves an 8-pixel gap before the list at the two-thirds mark
            // plus 5.
            int chartWidth = routeList == null ? contentWidth : contentWidth * 2 / 3 - 3;
            renderChart(graphics, contentX, contentY, chartWidth, contentBottom - contentY, mouseX, mouseY);
            if (routeList != null) {
                renderRoutePanel(graphics, contentX + contentWidth * 2 / 3 + 5, contentWidth / 3 - 5,
                        mouseX, mouseY, partialTick);
            }
        } else if (tab == Tab.ROUTES) {
            renderRoutePanel(graphics, contentX, contentWidth, mouseX, mouseY, partialTick);
        } else if (tab == Tab.TRAVEL) {
            renderTravelPanel(graphics, mouseX, mouseY, partialTick);
        } else {
            renderQuestPanel(graphics, mouseX, mouseY, partialTick);
        }
        fitted(graphics, text("controls"), contentX, outerY + outerHeight - 17,
                contentWidth - 68, MUTED);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // If nothing else is hovered, pointing at the destination strip shows the active
        // destination's tooltip. With no destination set, activeDestination is null and no tooltip
        // appears.
        if (hoveredIsland == null && inside(mouseX, mouseY, contentX, outerY + 55, contentWidth, 39)) {
            hoveredIsland = activeDestination();
        }
        if (hoveredIsland != null) {
            graphics.m_280666_(this.f_96547_, List.of(
                    Component.m_237113_(hoveredIsland.name()),
                    Component.m_237113_("X " + hoveredIsland.x() + "  Z " + hoveredIsland.z()),
                    text("navigation.distance", distance(hoveredIsland)),
                    text(isActive(hoveredIsland) ? "destination_selected" : "click_to_select")),
                    mouseX, mouseY);
        }
    }

    /**
     * Fills the 39-pixel strip: a compass on the left, then either the chosen island with
     * distance, rounded bearing and compass-point name, or a prompt to pick one.
     */
    private void renderDestination(GuiGraphics graphics, int x, int y, int w, int h) {
        panel(graphics, x, y, w, h, PANEL);
        LogPoseSnapshot.IslandView destination = activeDestination();
        int centerX = x + 22;
        int centerY = y + 19;
        compass(graphics, centerX, centerY, destination);
        fitted(graphics, destination == null ? text("navigation.no_destination")
                : text("destination", destination.name()), x + 45, y + 6, w - 52, BRASS);
        if (destination == null) {
            fitted(graphics, text("navigation.choose_destination"), x + 45, y + 22, w - 52, MUTED);
        } else {
            // The rounded bearing can reach 360, and the modulo folds it back to 0, so 359.6 is
            // shown as 0 and given the north key.
            int bearing = (int) Math.round(bearing(destination)) % 360;
            fitted(graphics, text("navigation.summary", distance(destination), bearing,
                    text(directionKey(bearing)).getString()), x + 45, y + 22, w - 52, CYAN);
        }
    }

    /**
     * Draws a ring of dots every 8 degrees with radius 14, where degree 0 is straight up because y
     * grows downward. It marks the top point in WHITE and the other three in MUTED. With a target
     * it adds a needle 11 long toward the bearing plus a short tail opposite it.
     */
    private void compass(GuiGraphics graphics, int cx, int cy, LogPoseSnapshot.IslandView target) {
        int radius = 14;
        for (int degree = 0; degree < 360; degree += 8) {
            double angle = Math.toRadians(degree);
            int px = cx + (int) Math.round(Math.sin(angle) * radius);
            int py = cy - (int) Math.round(Math.cos(angle) * radius);
            graphics.m_280509_(px, py, px + 1, py + 1, BRASS);
        }
        graphics.m_280509_(cx - 1, cy - radius - 1, cx + 2, cy - radius + 2, WHITE);
        graphics.m_280509_(cx - 1, cy + radius - 1, cx + 2, cy + radius + 2, MUTED);
        graphics.m_280509_(cx - radius - 1, cy, cx - radius + 2, cy + 1, MUTED);
        graphics.m_280509_(cx + radius - 1, cy, cx + radius + 2, cy + 1, MUTED);
        if (target != null) {
            double angle = Math.toRadians(bearing(target));
            int dx = (int) Math.round(Math.sin(angle) * 11);
            int dy = (int) Math.round(-Math.cos(angle) * 11);
            // The tail runs half the needle length in the opposite direction. For a bearing of 90,
            // dx = 11 and dy = 0, so the tail ends at cx - 5.
            line(graphics, cx - dx / 2, cy - dy / 2, cx, cy, MUTED, false);
            line(graphics, cx, cy, cx + dx, cy + dy, CYAN, false);
            graphics.m_280509_(cx + dx - 1, cy + dy - 1, cx + dx + 2, cy + dy + 2, CYAN);
        }
        graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, BRASS);
    }

    /**
     * Draws the world map one pixel row at a time. Each row maps to a world z, is coloured by its
     * sea band, is clipped to the rounded world outline, and gets the central red band and edge
     * strips. Grid lines, the course to the destination, the island markers and the player marker
     * follow, all inside the m_280588_ clip region that is released at the end.
     */
    private void renderChart(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        panel(graphics, x, y, w, h, PANEL);
        graphics.m_280614_(this.f_96547_, text("world_map"), x + 6, y + 5, BRASS, false);
        fitted(graphics, text("chart.north"), x + w - 45, y + 5, 39, MUTED);
        // These fields must be set before any projectX or projectZ call. The click handler also
        // reuses them after the frame, so clicks test against the rectangle drawn last.
        mapX = x + 5;
        mapY = y + 18;
        mapWidth = Math.max(1, w - 10);
        mapHeight = Math.max(1, h - 34);
        graphics.m_280509_(mapX, mapY, mapX + mapWidth, mapY + mapHeight, INK);
        graphics.m_280588_(mapX, mapY, mapX + mapWidth, mapY + mapHeight);

        for (int row = 0; row < mapHeight; row++) {
            // Row 0 maps to -worldHalfHeight and the last row to +worldHalfHeight. The Math.max
            // guard keeps a one-row map from dividing by zero.
            double z = -snapshot.worldHalfHeight()
                    + (double) row / Math.max(1, mapHeight - 1) * snapshot.worldHalfHeight() * 2.0;
            double boundary = boundaryXAt(z);
            int left = projectX(-boundary);
            int right = projectX(boundary);
            double absZ = Math.abs(z);
            int sea;
            // Three sea bands by distance from z = 0: inside grandLineHalfWidth, then out to
            // calmBeltOuter, then the open sea beyond.
            if (absZ <= snapshot.grandLineHalfWidth()) {
                sea = 0xFF24677F;
            } else if (absZ <= snapshot.calmBeltOuter()) {
                sea = 0xFF38535C;
            } else {
                sea = 0xFF16445B;
            }
            graphics.m_280509_(left, mapY + row, right + 1, mapY + row + 1, sea);
            // The red band spans x from -redLineHalfWidth to +redLineHalfWidth, clamped to this
            // row's outline so that it never spills past rounded corners.
            int redLeft = projectX(-snapshot.redLineHalfWidth());
            int redRight = projectX(snapshot.redLineHalfWidth());
            graphics.m_280509_(Math.max(left, redLeft), mapY + row,
                    Math.min(right + 1, redRight + 1), mapY + row + 1, 0xFF91554D);
            // Edge-strip width in pixels, using the same scale as the red band and at least 2.
            // Integer arithmetic applies: a mapWidth of 400, redLineHalfWidth of 50 and
            // worldHalfWidth of 1000 give 400 * 50 / 2000 = 10.
            int edge = Math.max(2, mapWidth * snapshot.redLineHalfWidth()
                    / Math.max(1, snapshot.worldHalfWidth() * 2));
            graphics.m_280509_(left, mapY + row, Math.min(right + 1, left + edge), mapY + row + 1, 0xFF91554D);
            graphics.m_280509_(Math.max(left, right - edge + 1), mapY + row, right + 1,
                    mapY + row + 1, 0xFF91554D);
        }
        // Three dashed lines at each of the quarter marks divide the map into a 4 by 4 grid.
        for (int column = 1; column < 4; column++) {
            line(graphics, mapX + mapWidth * column / 4, mapY,
                    mapX + mapWidth * column / 4, mapY + mapHeight - 1, 0x384EB5C5, true);
        }
        for (int row = 1; row < 4; row++) {
            line(graphics, mapX, mapY + mapHeight * row / 4,
                    mapX + mapWidth - 1, mapY + mapHeight * row / 4, 0x384EB5C5, true);
        }

        LogPoseSnapshot.IslandView target = activeDestination();
        // The course ends at the player's position plus the wrapped delta, not at the island's raw
        // position. With border wrapping, the line can therefore head off the nearer edge and stop
        // outside the map, where the clip cuts it.
        if (target != null) {
            line(graphics, projectX(playerX()), projectZ(playerZ()),
                    projectX(playerX() + deltaX(target)), projectZ(playerZ() + deltaZ(target)),
                    BRASS, true);
        }
        for (LogPoseSnapshot.IslandView island : navigationIslands()) {
            int px = projectX(island.x());
            int py = projectZ(island.z());
            int color = islandColor(island);
            // The active island gets a 7 by 7 INK square with a BRASS outline behind its 3 by 3
            // dot.
            if (isActive(island)) {
                graphics.m_280509_(px - 3, py - 3, px + 4, py + 4, INK);
                graphics.m_280509_(px - 3, py - 3, px + 4, py - 2, BRASS);
                graphics.m_280509_(px - 3, py + 3, px + 4, py + 4, BRASS);
                graphics.m_280509_(px - 3, py - 2, px - 2, py + 3, BRASS);
                graphics.m_280509_(px + 3, py - 2, px + 4, py + 3, BRASS);
            }
            graphics.m_280509_(px - 1, py - 1, px + 2, py + 2, color);
            // Hover needs the mouse inside the map and within 5 pixels of the marker on both axes.
            // When markers overlap, the later island in the list wins.
            if (inside(mouseX, mouseY, mapX, mapY, mapWidth, mapHeight)
                    && Math.abs(mouseX - px) <= 5 && Math.abs(mouseY - py) <= 5) {
                hoveredIsland = island;
            }
        }

        int px = projectX(playerX());
        int py = projectZ(playerZ());
        graphics.m_280509_(px - 2, py - 2, px + 3, py + 3, INK);
        graphics.m_280509_(px - 1, py - 1, px + 2, py + 2, WHITE);
        graphics.m_280618_();
        fitted(graphics, text("chart.legend"), x + 6, y + h - 12, w - 12, MUTED);
    }

    /**
     * Draws a panel headed with the count of known islands. When the count is zero it shows up to
     * three wrapped lines of help text and skips the list entirely.
     */
    private void renderRoutePanel(GuiGraphics graphics, int x, int w, int mouseX, int mouseY, float partialTick) {
        panel(graphics, x, contentY, w, contentBottom - contentY, PANEL);
        fitted(graphics, text("recognized", navigationIslands().size()),
                x + 6, contentY + 5, w - 12, BRASS);
        if (navigationIslands().isEmpty()) {
            wrapped(graphics, text("none_recognized"), x + 7, contentY + 26,
                    w - 14, MUTED, 3);
        } else if (routeList != null) {
            routeList.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Shows three status lines from the travel tag above the quest list. The completed count is
     * capped at 3 and the remaining residence time is clamped at zero. For example, a required
     * 12000 and a residence of 9000 give time(3000) = "2:30".
     */
    private void renderQuestPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        panel(graphics, contentX, contentY, contentWidth, contentBottom - contentY, PANEL);
        fitted(graphics, text("quests.local_heading", travelData.m_128461_("currentName")),
                contentX + 6, contentY + 5, contentWidth - 12, BRASS);
        fitted(graphics, text("quests.unlock_progress",
                Math.min(3, travelData.m_128451_("questsComplete")),
                time(Math.max(0, travelData.m_128454_("requiredResidenceTicks")
                        - travelData.m_128454_("residenceTicks")))),
                contentX + 6, contentY + 19, contentWidth - 12, WHITE);
        fitted(graphics, text(travelData.m_128471_("sourceReady")
                        ? "quests.travel_unlocked" : "quests.unlock_hint"),
                contentX + 6, contentY + 33, contentWidth - 12,
                travelData.m_128471_("sourceReady") ? GREEN : CYAN);
        if (snapshot.quests().isEmpty()) {
            // With no quests, the message depends on state: not on an island yet when
            // currentIsland is blank, all done when at least 3 are complete, and otherwise simply
            // empty.
            wrapped(graphics, text(travelData.m_128461_("currentIsland").isBlank() ? "quests.land_first"
                    : travelData.m_128451_("questsComplete") >= 3 ? "quests.local_complete"
                    : "quests.empty"),
                    contentX + 8, contentY + 61, contentWidth - 16, MUTED, 4);
        } else if (questList != null) {
            questList.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Finds the survey guide whose id matches the quest. If none matches, it returns a fresh empty
     * tag so callers can read points, mask and tracked without a null check.
     */
    private CompoundTag surveyGuide(String id) {
        ListTag guides = travelData.m_128437_("surveyGuides", 10);
        for (int i = 0; i < guides.size(); i++) {
            if (id.equals(guides.m_128728_(i).m_128461_("id"))) {
                return guides.m_128728_(i);
            }
        }
        return new CompoundTag();
    }

    /**
     * Copies the destination tags into a Java list in their stored order. updateSnapshot compares
     * that order to decide whether to rebuild.
     */
    private List<CompoundTag> travelDestinations() {
        ListTag list = travelData.m_128437_("destinations", 10);
        List<CompoundTag> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            result.add(list.m_128728_(i));
        }
        return result;
    }

    /**
     * A blank reason maps to the "ready" key, so travelReason("") and travelReason("ready") show
     * the same text.
     */
    private Component travelReason(String reason) {
        return text("travel.reason." + (reason.isBlank() ? "ready" : reason));
    }

    /**
     * Converts game ticks to m:ss, rounding up to whole seconds at 20 ticks per second. For
     * example, 1250 ticks gives (1250 + 19) / 20 = 63 seconds, shown as "1:03", and 1 tick gives
     * "0:01".
     */
    private static String time(long ticks) {
        long seconds = Math.max(0, (ticks + 19) / 20);
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    /**
     * The status line uses the first case that applies, in this order: channelling while pending,
     * then the cooldown remaining, then the general block reason. It is GREEN only when
     * sourceReady is set, and RED otherwise.
     */
    private void renderTravelPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        panel(graphics, contentX, contentY, contentWidth, contentBottom - contentY, PANEL);
        fitted(graphics, text("travel.heading"), contentX + 6, contentY + 5,
                contentWidth - 110, BRASS);
        fitted(graphics, text("travel.progress",
                travelData.m_128451_("questsComplete"), travelData.m_128451_("questsRequired"),
                time(travelData.m_128454_("residenceTicks")),
                time(travelData.m_128454_("requiredResidenceTicks"))),
                contentX + 6, contentY + 22, contentWidth - 12, WHITE);
        String reason = travelData.m_128461_("blockReason");
        Component status = travelData.m_128471_("pending")
                ? text("travel.channel", time(travelData.m_128451_("channelTicksRemaining")))
                : travelData.m_128454_("cooldownTicksRemaining") > 0
                ? text("travel.cooldown", time(travelData.m_128454_("cooldownTicksRemaining")))
                : travelReason(reason);
        fitted(graphics, status, contentX + 6, contentY + 35, contentWidth - 12,
                travelData.m_128471_("sourceReady") ? GREEN : RED);
        fitted(graphics, text(travelDestinations().isEmpty() ? "travel.empty"
                        : "travel.instructions"), contentX + 6, contentY + 48,
                contentWidth - 12, MUTED);
        if (cancelTravel != null) {
            // The cancel button is enabled only while a travel is pending. It is updated here
            // every frame because the snapshot can change without the widgets being rebuilt.
            cancelTravel.f_93623_ = travelData.m_128471_("pending");
        }
        if (travelList != null) {
            travelList.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        // Hovering the 40-pixel band of progress and status lines shows the status together with
        // the travel rules.
        if (inside(mouseX, mouseY, contentX, contentY + 20, contentWidth, 40)) {
            graphics.m_280666_(this.f_96547_, List.of(status, text("travel.rules")), mouseX, mouseY);
        }
    }

    /**
     * A scrolling list with one 34-pixel row per travel destination, filled once from the travel
     * tag in stored order.
     */
    private final class TravelList extends ObjectSelectionList<TravelEntry> {
        private final int rowWidth;
        private TravelList(int x, int w, int top, int bottom) {
            super(LogPoseScreen.this.f_96541_, w, LogPoseScreen.this.f_96544_, top, bottom, 34);
            this.m_93507_(x);
            this.m_93488_(false);
            this.m_93496_(false);
            this.m_93471_(false);
            // Rows are 14 narrower than the list, so the value returned by m_5756_ falls just
            // right of the rows instead of at the list's far edge.
            rowWidth = w - 14;
            LogPoseScreen.this.travelDestinations()
                    .forEach(destination -> this.m_7085_(new TravelEntry(this, destination.m_128461_("id"))));
        }
        @Override public int m_5759_() { return rowWidth; }
        @Override protected int m_5756_() { return this.m_5747_() + rowWidth + 1; }
    }

    /**
     * A row that holds only a destination id and re-reads the matching tag from the current travel
     * data for every draw, label and request. If the id has disappeared it draws nothing.
     */
    private final class TravelEntry extends ObjectSelectionList.Entry<TravelEntry> {
        private final TravelList owner;
        private final String id;
        private TravelEntry(TravelList owner, String id) { this.owner = owner; this.id = id; }
        private CompoundTag destination() {
            return LogPoseScreen.this.travelDestinations().stream()
                    .filter(t -> id.equals(t.m_128461_("id"))).findFirst().orElse(null);
        }
        /**
         * Returns the first blocking reason that applies: the destination's own reason, "busy"
         * while a travel is pending, "cooldown" while one is running, and finally the global
         * blockReason. A blank result means travel is not blocked.
         */
        private String reason(CompoundTag target) {
            if (!target.m_128461_("reason").isBlank()) return target.m_128461_("reason");
            if (LogPoseScreen.this.travelData.m_128471_("pending")) return "busy";
            if (LogPoseScreen.this.travelData.m_128454_("cooldownTicksRemaining") > 0) return "cooldown";
            return LogPoseScreen.this.travelData.m_128461_("blockReason");
        }
        /**
         * Sends a travel request only if the destination still exists, is allowed and has no
         * blocking reason, and the action throttle permits it. canSendAction is checked last
         * because passing it records the tick.
         */
        private void request() {
            CompoundTag target = destination();
            if (target != null && target.m_128471_("allowed") && reason(target).isBlank()
                    && LogPoseScreen.this.canSendAction()) {
                LogPoseNetwork.travel(id);
            }
        }
        @Override public Component m_142172_() {
            CompoundTag target = destination();
            return target == null ? CommonComponents.f_237098_
                    : Component.m_237113_(target.m_128461_("name")).m_130946_(" ")
                    .m_7220_(LogPoseScreen.this.travelReason(reason(target)));
        }
        @Override public void m_6311_(GuiGraphics graphics, int index, int y, int x, int w, int h,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            CompoundTag target = destination();
            if (target == null) return;
            boolean allowed = target.m_128471_("allowed") && reason(target).isBlank();
            // The row is highlighted when hovered or when it is the entry returned by m_93511_.
            // The 2-pixel left bar is GREEN for destinations that can be chosen.
            graphics.m_280509_(x, y, x + w, y + h - 2, hovered || owner.m_93511_() == this
                    ? PANEL_LIGHT : PANEL);
            graphics.m_280509_(x, y, x + 2, y + h - 2, allowed ? GREEN : MUTED);
            LogPoseScreen.this.fitted(graphics, Component.m_237113_(target.m_128461_("name")),
                    x + 6, y + 4, w - 12, allowed ? GREEN : WHITE);
            LogPoseScreen.this.fitted(graphics, LogPoseScreen.this.travelReason(reason(target)),
                    x + 6, y + 18, w - 12, allowed ? CYAN : MUTED);
            if (hovered) {
                LogPoseScreen.this.m_257959_(List.of(
                        Component.m_237113_(target.m_128461_("name")).m_7532_(),
                        LogPoseScreen.this.travelReason(reason(target)).m_7532_(),
                        text("travel.rules").m_7532_()));
            }
        }
        /**
         * Reacts to button 0 only. It passes the row to m_6987_ before requesting travel, so the
         * row is highlighted even if the request is refused.
         */
        @Override public boolean m_6375_(double x, double y, int button) {
            if (button != 0) return false;
            owner.m_6987_(this);
            request();
            return true;
        }
        /**
         * Key codes 257, 335 and 32 trigger the same request as a click. Other keys are passed on.
         */
        @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
            if (key == 257 || key == 335 || key == 32) {
                request();
                return true;
            }
            return false;
        }
    }


    /**
     * Merges route islands and recognized islands by id. Routes come first and keep their data
     * when an id appears in both lists, and recognized islands not already present follow in their
     * own order. The result is an unmodifiable copy rebuilt on every call.
     */
    private List<LogPoseSnapshot.IslandView> navigationIslands() {
        Map<String, LogPoseSnapshot.IslandView> islands = new LinkedHashMap<>();
        snapshot.routes().forEach(island -> islands.put(island.id(), island));
        snapshot.recognized().forEach(island -> islands.putIfAbsent(island.id(), island));
        return List.copyOf(islands.values());
    }

    /**
     * Looks up an island by id in the merged list, returning null when the id is missing. This
     * means a destination that only appears in neither list counts as no destination.
     */
    private LogPoseSnapshot.IslandView island(String id) {
        return navigationIslands().stream().filter(value -> value.id().equals(id)).findFirst().orElse(null);
    }

    private LogPoseSnapshot.IslandView activeDestination() {
        return island(snapshot.activeDestination());
    }

    private boolean isActive(LogPoseSnapshot.IslandView island) {
        return island.id().equals(snapshot.activeDestination());
    }

    /**
     * The active island is always BRASS. Otherwise colour follows state: 1, 2 and 3 get GREEN,
     * CYAN and WHITE, and any other value gets MUTED.
     */
    private int islandColor(LogPoseSnapshot.IslandView island) {
        return isActive(island) ? BRASS : switch (island.state()) {
            case 1 -> GREEN;
            case 2 -> CYAN;
            case 3 -> WHITE;
            default -> MUTED;
        };
    }

    /**
     * Allows at most one action per 5 game ticks of the player entity. A tick lower than the
     * stored one (the counter went backwards) is allowed through. A refused call leaves
     * lastActionTick unchanged. For example, actions at ticks 100 and 103 give pass then refuse,
     * and 105 passes again.
     */
    private boolean canSendAction() {
        if (!LogPoseClient.hasHeldLogPose() || this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return false;
        }
        int now = this.f_96541_.f_91074_.f_19797_;
        if (lastActionTick != Integer.MIN_VALUE && now >= lastActionTick && now - lastActionTick < 5) {
            return false;
        }
        lastActionTick = now;
        return true;
    }

    /**
     * Selecting the island that is already active sends nothing and does not use up the throttle
     * window.
     */
    private void selectDestination(LogPoseSnapshot.IslandView island) {
        if (!isActive(island) && canSendAction()) {
            LogPoseNetwork.selectDestination(island.id());
        }
    }

    /**
     * Uses the live entity position when both fields are present, and otherwise the position
     * recorded in the snapshot.
     */
    private int playerX() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_146903_() : snapshot.playerX();
    }

    private int playerY() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_146904_() : snapshot.playerY();
    }

    private int playerZ() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_146907_() : snapshot.playerZ();
    }

    private double deltaX(LogPoseSnapshot.IslandView island) {
        return wrappedDelta((double) island.x() - playerX(), snapshot.worldHalfWidth());
    }

    private double deltaZ(LogPoseSnapshot.IslandView island) {
        return wrappedDelta((double) island.z() - playerZ(), snapshot.worldHalfHeight());
    }

    /**
     * With border wrapping, folds the offset into the range from -halfSize up to but not including
     * +halfSize so that it points the shorter way around. For example, with a halfSize of 1000 an
     * offset of 1500 becomes 1500 - 2000 = -500, and -1200 becomes 800. Without wrapping it
     * returns the offset unchanged.
     */
    private double wrappedDelta(double value, int halfSize) {
        if (!snapshot.borderWrapping()) return value;
        double full = Math.max(1, halfSize) * 2.0;
        return value - Math.floor((value + halfSize) / full) * full;
    }

    /**
     * Straight-line distance in blocks over the wrapped x and z offsets, rounded and formatted
     * through the navigation.blocks key.
     */
    private String distance(LogPoseSnapshot.IslandView island) {
        long blocks = Math.round(Math.hypot(deltaX(island), deltaZ(island)));
        return text("navigation.blocks", blocks).getString();
    }

    /**
     * Bearing in degrees where 0 points toward negative z, and 90 toward positive x. For example,
     * an island 100 blocks toward positive x gives atan2(100, -0) = 90. The result is passed
     * through Mth.m_14091_ with 360.
     */
    private double bearing(LogPoseSnapshot.IslandView island) {
        return Mth.m_14091_((float) Math.toDegrees(
                Math.atan2(deltaX(island), -deltaZ(island))), 360.0F);
    }

    /**
     * Shifts the bearing by 22 so that each 45-degree sector is centred on its compass point. For
     * example, 30 gives 52 / 45 = sector 1 (north_east), and 340 gives 362 % 360 / 45 = sector 0
     * (north).
     */
    private static String directionKey(int bearing) {
        String direction = switch (((bearing + 22) % 360) / 45) {
            case 0 -> "north";
            case 1 -> "north_east";
            case 2 -> "east";
            case 3 -> "south_east";
            case 4 -> "south";
            case 5 -> "south_west";
            case 6 -> "west";
            default -> "north_west";
        };
        return "direction." + direction;
    }

    /**
     * Half-width of the world outline at a given z, with corners rounded by cornerRadius. For
     * example, with a halfHeight of 1000, a corner of 200 and |z| of 900: delta = 100, so the
     * result is halfWidth - 200 + sqrt(40000 - 10000), which is about halfWidth - 26.8. Outside
     * the corner zone, or with no corner radius, it is the full half-width.
     */
    private double boundaryXAt(double z) {
        double height = snapshot.worldHalfHeight();
        double corner = snapshot.cornerRadius();
        double absZ = Math.abs(z);
        if (corner <= 0.0 || absZ <= height - corner) {
            return snapshot.worldHalfWidth();
        }
        double delta = Math.min(corner, absZ - (height - corner));
        return snapshot.worldHalfWidth() - corner
                + Math.sqrt(Math.max(0.0, corner * corner - delta * delta));
    }

    /**
     * Maps world x from -worldHalfWidth to +worldHalfWidth onto the first to last map column. For
     * example, with a worldHalfWidth of 1000 and a mapWidth of 201, x = 0 lands at mapX + 100.
     * Values outside the world project outside the map.
     */
    private int projectX(double x) {
        return mapX + (int) Math.round((x + snapshot.worldHalfWidth())
                / Math.max(1.0, snapshot.worldHalfWidth() * 2.0) * (mapWidth - 1));
    }

    private int projectZ(double z) {
        return mapY + (int) Math.round((z + snapshot.worldHalfHeight())
                / Math.max(1.0, snapshot.worldHalfHeight() * 2.0) * (mapHeight - 1));
    }

    /**
     * A half-open rectangle test: the left and top edges are inside, the right and bottom edges
     * are not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Draws a 1-pixel INK border, then a 1-pixel BRASS border, then fills the inside with the
     * given colour.
     */
    private static void panel(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + h, INK);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, BRASS);
        graphics.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, color);
    }

    /**
     * Draws the text on one line. If it is too wide, it is cut to six pixels less than the space
     * available and "..." is added. Nothing is drawn when no space is available.
     */
    private void fitted(GuiGraphics graphics, Component value, int x, int y, int available, int color) {
        if (available <= 0) return;
        String text = value.getString();
        if (this.f_96547_.m_92895_(text) > available) {
            text = this.f_96547_.m_92834_(text, Math.max(0, available - 6)) + "...";
        }
        graphics.m_280056_(this.f_96547_, text, x, y, color, false);
    }

    /**
     * Wraps the text to the given width and draws at most maxLines lines, 10 pixels apart.
     * Anything further is left out.
     */
    private void wrapped(GuiGraphics graphics, Component value, int x, int y, int available, int color,
            int maxLines) {
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(value, Math.max(1, available));
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            graphics.m_280649_(this.f_96547_, lines.get(i), x, y + i * 10, color, false);
        }
    }

    /**
     * Integer line stepping that covers both the x and y error terms, so steep and shallow lines
     * both draw every pixel. Dashed lines draw the first 3 of every 6 steps. The loop stops at the
     * end point, or after at most 4096 steps as a hard limit.
     */
    private static void line(GuiGraphics graphics, int x, int y, int endX, int endY, int color, boolean dashed) {
        int dx = Math.abs(endX - x);
        int sx = x < endX ? 1 : -1;
        int dy = -Math.abs(endY - y);
        int sy = y < endY ? 1 : -1;
        int error = dx + dy;
        for (int step = 0; step < 4096; step++) {
            if (!dashed || step % 6 < 3) {
                graphics.m_280509_(x, y, x + 1, y + 1, color);
            }
            if (x == endX && y == endY) break;
            int twice = error * 2;
            if (twice >= dy) {
                error += dy;
                x += sx;
            }
            if (twice <= dx) {
                error += dx;
                y += sy;
            }
        }
    }

    /**
     * On the chart tab, a click with button 0 inside the map selects the closest island marker
     * within 6 pixels (a squared distance of 36). Because the comparison is <=, a later island at
     * an equal distance wins. Otherwise the click goes to the superclass handler.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (tab == Tab.CHART && button == 0
                && inside(mouseX, mouseY, mapX, mapY, mapWidth, mapHeight)) {
            LogPoseSnapshot.IslandView nearest = null;
            double best = 36.0;
            for (LogPoseSnapshot.IslandView island : navigationIslands()) {
                double d = Math.pow(mouseX - projectX(island.x()), 2)
                        + Math.pow(mouseY - projectZ(island.z()), 2);
                if (d <= best) {
                    best = d;
                    nearest = island;
                }
            }
            if (nearest != null) {
                selectDestination(nearest);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Key codes 49 to 52 choose tabs by index in Tab declaration order: 49 gives CHART and 52
     * gives TRAVEL. Other keys go to the superclass handler.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key >= 49 && key <= 52) {
            selectTab(Tab.values()[key - 49]);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component text(String key, Object... arguments) {
        return Component.m_237110_(KEY + key, arguments);
    }

    /**
     * Formats a decimal without trailing zeros or exponent notation. For example, 2.50 becomes
     * "2.5" and 3.0 becomes "3".
     */
    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Declaration order matters: m_7856_ places the tab buttons by ordinal, and the key handler
     * indexes values() by key code.
     */
    private enum Tab {
        CHART("tab.chart"),
        ROUTES("tab.routes"),
        ACTIVITIES("tab.activities"),
        TRAVEL("tab.travel");

        private final String key;

        Tab(String key) {
            this.key = key;
        }
    }

    /**
     * A scrolling list with one 30-pixel row per island in navigationIslands order. It is rebuilt
     * whenever that id order changes.
     */
    private final class RouteList extends ObjectSelectionList<RouteEntry> {
        private final int rowWidth;

        private RouteList(int x, int w, int top, int bottom) {
            super(LogPoseScreen.this.f_96541_, w, LogPoseScreen.this.f_96544_, top, bottom, 30);
            this.m_93507_(x);
            this.m_93488_(false);
            this.m_93496_(false);
            this.m_93471_(false);
            rowWidth = w - 14;
            LogPoseScreen.this.navigationIslands().forEach(
                    island -> this.m_7085_(new RouteEntry(this, island.id())));
        }

        @Override
        public int m_5759_() {
            return rowWidth;
        }

        @Override
        protected int m_5756_() {
            return this.m_5747_() + rowWidth + 1;
        }
    }

    /**
     * A row that keeps only the island id and looks the island up in the current snapshot each
     * time it is used. Drawing marks hoveredIsland, and clicks or keys choose the island as
     * destination.
     */
    private final class RouteEntry extends ObjectSelectionList.Entry<RouteEntry> {
        private final RouteList owner;
        private final String id;

        private RouteEntry(RouteList owner, String id) {
            this.owner = owner;
            this.id = id;
        }

        @Override
        public Component m_142172_() {
            LogPoseSnapshot.IslandView island = LogPoseScreen.this.island(id);
            return island == null ? CommonComponents.f_237098_
                    : Component.m_237113_(island.name()).m_130946_(" ")
                    .m_130946_(LogPoseScreen.this.distance(island)).m_130946_(" ")
                    .m_7220_(LogPoseScreen.text("click_to_select"));
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int y, int x, int w, int h,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            LogPoseSnapshot.IslandView island = LogPoseScreen.this.island(id);
            if (island == null) return;
            // The row is highlighted when hovered, when it is the entry returned by m_93511_, or
            // when its island is the active destination.
            boolean focused = owner.m_93511_() == this;
            graphics.m_280509_(x, y, x + w, y + h - 2,
                    hovered || focused || LogPoseScreen.this.isActive(island)
                            ? PANEL_LIGHT : PANEL);
            graphics.m_280509_(x, y, x + 2, y + h - 2, LogPoseScreen.this.islandColor(island));
            LogPoseScreen.this.fitted(graphics, Component.m_237113_(island.name()), x + 6, y + 4,
                    w - 12, LogPoseScreen.this.islandColor(island));
            LogPoseScreen.this.fitted(graphics, LogPoseScreen.text(LogPoseScreen.this.isActive(island)
                    ? "navigation.selected_distance" : "navigation.distance",
                    LogPoseScreen.this.distance(island)), x + 6, y + 16, w - 12, MUTED);
            // Setting this during the list draw makes m_88315_ show the island tooltip after the
            // superclass pass.
            if (hovered) LogPoseScreen.this.hoveredIsland = island;
        }

        /**
         * Selection happens only for button 0 and a still-known island. The row is passed to
         * m_6987_ even if selectDestination then sends nothing.
         */
        @Override
        public boolean m_6375_(double x, double y, int button) {
            LogPoseSnapshot.IslandView island = LogPoseScreen.this.island(id);
            if (button == 0 && island != null) {
                owner.m_6987_(this);
                LogPoseScreen.this.selectDestination(island);
                return true;
            }
            return false;
        }

        /**
         * Key codes 257, 335 and 32 choose the island. They return true even when the island has
         * gone, so the key is not handled again elsewhere.
         */
        @Override
        public boolean m_7933_(int key, int scanCode, int modifiers) {
            if (key == 257 || key == 335 || key == 32) {
                LogPoseSnapshot.IslandView island = LogPoseScreen.this.island(id);
                if (island != null) LogPoseScreen.this.selectDestination(island);
                return true;
            }
            return false;
        }
    }

    /**
     * A list with one 136-pixel row per quest in snapshot order. The height fits the fixed layout
     * in QuestEntry, which ends with buttons at y + 110.
     */
    private final class QuestList extends ContainerObjectSelectionList<QuestEntry> {
        private final int rowWidth;

        private QuestList(int x, int w, int top, int bottom) {
            super(LogPoseScreen.this.f_96541_, w, LogPoseScreen.this.f_96544_, top, bottom, 136);
            this.m_93507_(x);
            this.m_93488_(false);
            this.m_93496_(false);
            this.m_93471_(false);
            rowWidth = w - 14;
            LogPoseScreen.this.snapshot.quests()
                    .forEach(quest -> this.m_7085_(new QuestEntry(quest.id())));
        }

        @Override
        public int m_5759_() {
            return rowWidth;
        }

        @Override
        protected int m_5756_() {
            return this.m_5747_() + rowWidth + 1;
        }
    }

    /**
     * A quest row containing two buttons that belong to the row, not to the screen. The row's two
     * list overrides return these buttons, and its draw method repositions and draws them each
     * frame.
     */
    private final class QuestEntry extends ContainerObjectSelectionList.Entry<QuestEntry> {
        private final String id;
        private final List<AbstractWidget> buttons = new ArrayList<>();
        private final Button track;
        private final Button collect;

        private QuestEntry(String id) {
            this.id = id;
            // Clicking only sends a request if the quest still exists and the throttle allows it.
            // The m_252778_ callback builds a label of "track" followed by the quest label.
            track = Button.m_253074_(text("quests.track"), button -> {
                if (quest() != null && LogPoseScreen.this.canSendAction()) {
                    LogPoseNetwork.trackQuest(id);
                }
            }).m_252987_(0, 0, 82, 18)
                    .m_252778_(supplier -> {
                        LogPoseSnapshot.QuestView quest = quest();
                        return text("quests.track").m_6881_().m_130946_(": ")
                                .m_7220_(quest == null ? CommonComponents.f_237098_
                                        : Component.m_237115_(quest.labelKey()));
                    })
                    .m_253136_();
            collect = Button.m_253074_(text("quests.collect"), button -> {
                if (quest() != null && LogPoseScreen.this.canSendAction()) {
                    LogPoseNetwork.claimQuest(id);
                }
            }).m_252987_(0, 0, 82, 18)
                    .m_252778_(supplier -> {
                        LogPoseSnapshot.QuestView quest = quest();
                        return text("quests.collect").m_6881_().m_130946_(": ")
                                .m_7220_(quest == null ? CommonComponents.f_237098_
                                        : Component.m_237115_(quest.labelKey()));
                    })
                    .m_253136_();
            buttons.add(track);
            buttons.add(collect);
        }

        /**
         * Linear search by id over the current snapshot's quests. Returns null once the quest is
         * gone, which makes the row draw nothing.
         */
        private LogPoseSnapshot.QuestView quest() {
            return LogPoseScreen.this.snapshot.quests().stream()
                    .filter(value -> value.id().equals(id)).findFirst().orElse(null);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return buttons;
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return buttons;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int y, int x, int w, int h,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            LogPoseSnapshot.QuestView quest = quest();
            if (quest == null) return;
            graphics.m_280509_(x, y, x + w, y + h - 4, PANEL_LIGHT);
            graphics.m_280509_(x, y, x + 2, y + h - 4, quest.ready() ? GREEN : BRASS);
            // The progress text is capped at the target, so 7 of 5 shows as "5/5". The title width
            // subtracts the width of that text so the two never overlap.
            String progress = Math.min(quest.progress(), quest.target())
                    + "/" + quest.target();
            LogPoseScreen.this.fitted(graphics, Component.m_237115_(quest.labelKey()), x + 7, y + 5,
                    w - 20 - LogPoseScreen.this.f_96547_.m_92895_(progress),
                    quest.ready() ? GREEN : WHITE);
            graphics.m_280056_(LogPoseScreen.this.f_96547_, progress,
                    x + w - 7 - LogPoseScreen.this.f_96547_.m_92895_(progress), y + 5, MUTED, false);

            Component description = Component.m_237110_(quest.descriptionKey(),
                    quest.target(), quest.islandName());
            LogPoseScreen.this.wrapped(graphics, description, x + 7, y + 18, w - 14, CYAN, 2);

            // Lists the survey points of the matching guide. Bit i of mask marks point i as
            // reached, so a mask of 5 marks points 1 and 3. Distances here are straight x and z
            // differences, without the border wrapping that distance() applies.
            CompoundTag guide = LogPoseScreen.this.surveyGuide(id);
            ListTag points = guide.m_128437_("points", 10);
            for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                CompoundTag point = points.m_128728_(pointIndex);
                boolean reached = (guide.m_128451_("mask") & (1 << pointIndex)) != 0;
                int distance = (int) Math.round(Math.hypot(
                        point.m_128451_("x") - playerX(), point.m_128451_("z") - playerZ()));
                LogPoseScreen.this.fitted(graphics, text(reached ? "quests.point_done"
                                : "quests.point", pointIndex + 1, point.m_128451_("x"),
                                point.m_128451_("z"), distance), x + 7, y + 40 + pointIndex * 12,
                        w - 14, reached ? GREEN : WHITE);
            }
            // The help line showing the reach value appears only when the guide has at least one
            // point.
            if (!points.isEmpty()) {
                LogPoseScreen.this.fitted(graphics, text("quests.survey_help",
                        guide.m_128451_("reach")), x + 7, y + 77, w - 14, MUTED);
            }

            int barWidth = w - 14;
            graphics.m_280509_(x + 7, y + 90, x + 7 + barWidth, y + 93, INK);
            // The fill fraction is clamped to the range 0 to 1. A target of 0 is treated as 1 to
            // avoid dividing by zero.
            int fill = (int) (barWidth * Mth.m_14008_(
                    (double) quest.progress() / Math.max(1, quest.target()), 0.0, 1.0));
            graphics.m_280509_(x + 7, y + 90, x + 7 + fill, y + 93,
                    quest.ready() ? GREEN : BRASS);

            LogPoseScreen.this.fitted(graphics, text("quests.reward",
                    number(quest.rewardDoriki()), quest.rewardBelly()),
                    x + 7, y + 97, w - 14, BRASS);
            // The buttons have to be moved to the row's current position on every frame, because
            // scrolling changes y.
            track.m_252865_(x + 7);
            track.m_253211_(y + 110);
            collect.m_252865_(x + 94);
            collect.m_253211_(y + 110);
            // Track is enabled only for unfinished quests tied to an island. Collect is enabled
            // when the quest is ready or a reward is pending, and its label then changes to a
            // retry.
            track.f_93623_ = !quest.ready() && !quest.islandId().isBlank();
            track.m_93666_(text(guide.m_128471_("tracked") ? "quests.tracking" : "quests.track"));
            collect.f_93623_ = quest.ready() || quest.rewardPending();
            collect.m_93666_(text(quest.rewardPending() ? "quests.retry" : "quests.collect"));
            track.m_257544_(Tooltip.m_257550_(description.m_6881_().m_130946_("\n")
                    .m_7220_(text("quests.track.tooltip"))));
            collect.m_257544_(Tooltip.m_257550_(text(quest.rewardPending()
                    ? "quests.pending" : "quests.collect.tooltip")));
            track.m_88315_(graphics, mouseX, mouseY, partialTick);
            collect.m_88315_(graphics, mouseX, mouseY, partialTick);
            LogPoseScreen.this.fitted(graphics, text(quest.rewardPending() ? "quests.status.pending"
                            : quest.ready() ? "quests.status.ready" : "quests.status.active"),
                    x + 183, y + 115, w - 190, quest.ready() ? GREEN : MUTED);
            // The description tooltip appears only over the top 50 pixels of the row, so it does
            // not cover the tooltips of the two buttons lower down. It is wrapped to at most 340
            // pixels, or 24 less than the screen field if that is narrower.
            if (hovered && mouseY < y + 50) {
                Component tooltip = description.m_6881_().m_130946_("\n")
                        .m_7220_(text("quests.reward.tooltip"));
                if (quest.legacy()) {
                    tooltip = tooltip.m_6881_().m_130946_("\n").m_7220_(text("quests.legacy"));
                }
                LogPoseScreen.this.m_257959_(LogPoseScreen.this.f_96547_
                        .m_92923_(tooltip, Math.min(340, LogPoseScreen.this.f_96543_ - 24)));
            }
        }
    }
}
