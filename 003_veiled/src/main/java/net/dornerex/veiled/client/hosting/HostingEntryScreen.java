/*
 * Shows the signed-in account's saved room profiles as a paged list of buttons, each opening the
 * launch review for that profile, along with a new-room button and an inline rename box. Profiles
 * are loaded and renamed off the client thread through PrivateHosting.content(). Each request
 * takes a number from generation, and finishRequest applies a result on the client thread only if
 * no newer request, close or account switch happened since. init rebuilds every widget from the
 * fields, so each state change ends with rebuildWidgets.
 */
package net.dornerex.veiled.client.hosting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class HostingEntryScreen extends Screen {
    private final Screen parent;
    /**
     * Unsaved rename text per profile id, kept so a rebuild from paging, resizing or another
     * rename puts the typed text back in the box.
     */
    private final Map<UUID, String> renameDrafts = new HashMap<>();
    private UUID account;
    private SavedRoomProfilesModel model;
    private List<SavedRoomProfilesModel.Saved> profiles = List.of();
    /**
     * Id of the profile whose rename box is shown; null shows no box.
     */
    private UUID renaming;
    private EditBox name;
    private int page;
    /**
     * Request token: each load, rename or close increments it, and a completion whose token no
     * longer matches is ignored.
     */
    private long generation;
    /**
     * True while a load or rename is pending; it disables the rows and rename box, and rename
     * refuses to start while it is set.
     */
    private boolean loading;
    /**
     * Translation key shown near the bottom, or null for no message.
     */
    private String status = "hosting.veiled.profiles.loading";

    public HostingEntryScreen(Screen parent) {
        super(Component.translatable("menu.veiled.host"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        UUID user = minecraft.getUser().getProfileId();
        // Reload only when the signed-in profile id differs from the loaded one, so resizing or
        // paging keeps the list; on first init account is null, so it loads.
        if (!user.equals(account)) load(user);
        // Example: width 400 gives w = 360 and x = 20; width 300 gives w = 284 and x = 8.
        int w = Math.min(360, width - 16), x = (width - w) / 2;
        addRenderableWidget(Button.builder(Component.translatable("hosting.veiled.new_room"),
                button -> minecraft.gui.setScreen(new HostLaunchReviewScreen(this, null))).bounds(x, 24, w, 20).build());
        // Rows fit between the list top at y 52 and the footer, 24 pixels each, at least one;
        // height 250 gives 120 / 24 = 5 rows.
        int rows = Math.max(1, (height - 130) / 24);
        // Clamp the page after the list shrank or the window resized: 12 profiles with 5 rows make
        // the last page (12 - 1) / 5 = 2, and no profiles gives page 0.
        page = Math.min(page, Math.max(0, (profiles.size() - 1) / rows));
        int firstRow = page * rows;
        for (int i = firstRow; i < Math.min(profiles.size(), firstRow + rows); i++) {
            SavedRoomProfilesModel.Saved saved = profiles.get(i);
            int y = 52 + (i - firstRow) * 24;
            // The row button takes the width left of the 74-pixel rename button, leaving a 4-pixel
            // gap.
            addRenderableWidget(Button.builder(Component.literal(saved.profile().displayName()).append(" · ").append(map(saved)),
                    button -> minecraft.gui.setScreen(new HostLaunchReviewScreen(this, saved, null)))
                    .bounds(x, y, w - 78, 20).build()).active = !loading;
            addRenderableWidget(Button.builder(Component.translatable("hosting.veiled.profiles.rename"), button -> {
                // Rebuild so init mounts the rename box for this profile, then focus it;
                // mountRename sets name during that rebuild.
                renaming = saved.profile().id(); rebuildWidgets();
                if (name != null) setFocused(name);
            }).bounds(x + w - 74, y, 74, 20).build()).active = !loading;
        }
        Optional<SavedRoomProfilesModel.Saved> selected = profiles.stream()
                .filter(saved -> saved.profile().id().equals(renaming)).findFirst();
        // Reset so name refers only to a box created in this build.
        name = null;
        // No box when the chosen profile is no longer listed, for example after a reload for
        // another account.
        if (selected.isPresent()) mountRename(selected.orElseThrow(), x, w);
        int footer = height - 28;
        boolean paged = profiles.size() > rows;
        // Previous and next arrows sit at the footer edges, only when the profiles don't fit on
        // one page.
        if (paged) for (int direction : new int[]{-1, 1}) {
            boolean previous = direction < 0;
            Button arrow = addRenderableWidget(Button.builder(Component.literal(previous ? "<" : ">"), button -> {
                page += direction; rebuildWidgets();
            }).bounds(previous ? x : x + w - 32, footer, 32, 20).build());
            // Next stays enabled while rows remain after this page: on page 1 with 5 rows and 12
            // profiles, 10 < 12.
            arrow.active = previous ? page > 0 : firstRow + rows < profiles.size();
        }
        // The back button narrows by 36 pixels on each side to leave room for the 32-pixel arrows.
        int inset = paged ? 36 : 0;
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> onClose())
                .bounds(x + inset, footer, w - inset * 2, 20).build());
    }

    private void load(UUID user) {
        account = user;
        // A new model per account; the list, drafts, selection and page of the previous account
        // are dropped.
        model = new SavedRoomProfilesModel(user);
        profiles = List.of();
        renameDrafts.clear();
        renaming = null;
        page = 0;
        loading = true;
        status = "hosting.veiled.profiles.loading";
        long request = ++generation;
        // user is captured so the result is dropped if the account changed first; a partial load
        // still shows what it got, with a notice.
        PrivateHosting.content().supply(model::load).whenComplete((loaded, failure) -> finishRequest(user, request, () -> {
            if (failure == null) {
                profiles = loaded.profiles();
                status = loaded.partial() ? "hosting.veiled.profiles.partial" : null;
            } else status = "hosting.veiled.profiles.failed";
        }));
    }

    private void mountRename(SavedRoomProfilesModel.Saved saved, int x, int width) {
        UUID id = saved.profile().id();
        // The rename box sits above the status line at height - 48 and the footer at height - 28.
        int y = height - 76;
        name = new EditBox(font, x, y, width - 78, 20, Component.translatable("hosting.veiled.profiles.name"));
        name.setMaxLength(128);
        // Restore the unsaved draft for this profile, or else start from its current name.
        name.setValue(renameDrafts.getOrDefault(id, saved.profile().displayName()));
        name.setResponder(value -> renameDrafts.put(id, value));
        name.setEditable(!loading);
        addRenderableWidget(name);
        addRenderableWidget(Button.builder(Component.translatable("hosting.veiled.profiles.rename"),
                button -> rename(id, name.getValue())).bounds(x + width - 74, y, 74, 20).build()).active = !loading;
    }

    private void rename(UUID id, String value) {
        // Ignore blank names, and any rename while another request is pending.
        if (loading || value.isBlank()) return;
        // Account and model are captured so the request targets the profile set it was made for,
        // even if load replaces them.
        UUID user = account;
        SavedRoomProfilesModel profileModel = model;
        long request = ++generation;
        loading = true;
        // Rebuild now so the rows and rename box show as disabled while the request runs.
        rebuildWidgets();
        PrivateHosting.content().supply(() -> profileModel.rename(id, value)).whenComplete((renamed, failure) -> finishRequest(user, request, () -> {
            if (failure == null) {
                renameDrafts.remove(id);
                // Replace only the renamed entry with the model's returned value, keeping the
                // order and the current page.
                profiles = profiles.stream().map(saved -> saved.profile().id().equals(id) ? saved.renamed(renamed) : saved).toList();
                status = null;
            } else status = "hosting.veiled.profiles.rename_failed";
        }));
    }

    private void finishRequest(UUID user, long request, Runnable accept) {
        minecraft.execute(() -> {
            // Runs on the client thread. It drops results superseded by a later request or close,
            // or made for another signed-in profile, and leaves loading as the newer request set
            // it.
            if (request != generation || !user.equals(minecraft.getUser().getProfileId())) return;
            loading = false;
            accept.run();
            // Rebuild only if this screen is still shown; otherwise the fields update for when it
            // returns.
            if (minecraft.gui.screen() == this) rebuildWidgets();
        });
    }

    private static Component map(SavedRoomProfilesModel.Saved saved) {
        // Without a selection the map can't be described; when there is no map name, the map id is
        // used instead.
        if (saved.selection() == null) return Component.translatable("hosting.veiled.profiles.map_unavailable");
        String name = saved.mapName() == null ? saved.selection().mapId() : saved.mapName();
        return Component.literal(name + " · " + saved.release());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 8, -1);
        if (status != null)
            graphics.centeredText(font, Component.translatable(status), width / 2, height - 48, -1);
    }

    @Override
    public void onClose() {
        // Invalidates any pending load or rename so its result won't touch this screen after it is
        // left.
        generation += 1;
        minecraft.gui.setScreen(parent);
    }
}
