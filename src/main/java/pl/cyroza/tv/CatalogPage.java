package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteFullException;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;

/** One category browser. */
final class CatalogPage {
    private static final String RECENT = "\u0000recent";
    private static final String FAVORITES = "\u0000favorites";

    private final MainActivity ctx;
    private final SqlCatalog catalog;
    private final Catalog.Section section;
    private final boolean favoritesMode;
    private final AppData data;
    private final Lineup visibility;
    private final Lineup lineup;
    private final ThumbLoader thumbs;
    private final Handler ui;
    private final ExecutorService workers;
    private final int accent;
    private final boolean fullParent;
    private final boolean catalogGrid;
    private final PlayAction play;
    private final LinearLayout root;
    private final EditText search;
    private final ListView categories;
    private final List<String> groupNames;
    private final TextView sectionTitle;
    private final TextView scrollPosition;
    private final BusyIndicator catalogWait;
    private final FrameLayout content;
    private final LinearLayout detail;
    private final LivePreview preview;
    private final ImageView artwork;
    private final TextView tryPreview;
    private final TextView favoriteButton;
    private final TextView fullButton;
    private final TextView guide;
    private TextView channelName;
    private TextView channelGroup;
    private ProgressBar programProgress;
    private BusyIndicator guideWait;
    private String group = Catalog.ALL_GROUP;
    private volatile int generation;
    private List<Channel> visible = Collections.emptyList();
    private AbsListView items;
    private int position;
    private Runnable delayed;
    private Runnable previewDelayed;
    private Runnable posterTask;
    private Channel selectedPreview;
    private boolean enterResults;
    private volatile boolean closed;
    private ChannelWall wall;
    private ScheduleGrid gridDialog;
    private boolean queryPending;

    private CancellationSignal searchSignal;

    private Channel guideChannel;

    CatalogPage(MainActivity ctx, FrameLayout parent, FrameLayout videoLayer, SqlCatalog catalog,
                Catalog.Section section, boolean favoritesMode, AppData data,
                ThumbLoader thumbs, Handler ui, ExecutorService workers, int accent,
                PlayAction play) {
        this.ctx = ctx;
        this.catalog = catalog;
        this.section = section;
        this.favoritesMode = favoritesMode;
        this.data = data;
        this.thumbs = thumbs;
        this.ui = ui;
        this.workers = workers;
        this.accent = accent;
        this.play = play;
        visibility = new Lineup(data, catalog);
        this.lineup = section == Catalog.Section.LIVE ? visibility : null;
        this.fullParent = section == Catalog.Section.MOVIES || section == Catalog.Section.SERIES;
        this.catalogGrid = fullParent || section == Catalog.Section.VOD;

        root = TvUi.column(ctx);
        parent.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout main = TvUi.row(ctx);
        root.addView(main, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout nav = TvUi.column(ctx);
        main.addView(nav, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.23f));
        TvUi.gap(main, 12);
        if (!fullParent) {
            nav.addView(TvUi.bold(ctx, ctx.getString(R.string.categories), 16, TvUi.TEXT));
            TvUi.gap(nav, 8);
        }
        search = new MonsterField(ctx);
        search.setTypeface(TvUi.font(ctx, false));
        search.setSingleLine(true);
        search.setTextColor(TvUi.TEXT);
        search.setHintTextColor(TvUi.MUTED);
        search.setTextSize(12);
        search.setHint(ctx.getString(R.string.search_category));
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(dp(8), 0, dp(6), 0);
        search.setBackground(TvUi.focusBg(ctx, accent, false));
        search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_search, 0, 0, 0);
        search.setCompoundDrawablePadding(dp(5));
        nav.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        TvUi.gap(nav, 7);

        categories = new ListView(ctx);
        style(categories);
        categories.setDividerHeight(dp(3));
        nav.addView(categories, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        LinearLayout list = TvUi.column(ctx);
        main.addView(list, new LinearLayout.LayoutParams(0, MATCH_PARENT,
                fullParent ? 0.77f : 0.44f));
        if (!fullParent) TvUi.gap(main, 12);
        sectionTitle = TvUi.bold(ctx, ctx.getString(R.string.all), 16, TvUi.TEXT);
        sectionTitle.setSingleLine();
        sectionTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout titleBar = TvUi.row(ctx);
        list.addView(titleBar);
        titleBar.addView(sectionTitle,
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        scrollPosition = TvUi.text(ctx, "", 12, TvUi.MUTED);
        titleBar.addView(scrollPosition);
        TvUi.gap(list, 8);
        catalogWait = BusyIndicator.add(titleBar, 22);
        catalogWait.setVisibility(View.GONE);
        content = new FrameLayout(ctx);
        list.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        if (fullParent) {
            detail = null;
            preview = null;
            artwork = null;
            tryPreview = favoriteButton = fullButton = guide = null;
        } else {
            detail = TvUi.column(ctx);
            detail.setPadding(dp(12), dp(10), dp(12), dp(10));
            detail.setBackground(TvUi.bg(ctx, TvUi.PANEL, TvUi.BORDER, 10));
            main.addView(detail, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.33f));
            detail.addView(TvUi.bold(ctx, ctx.getString(R.string.preview), 15, TvUi.TEXT));
            TvUi.gap(detail, 8);
            FrameLayout previewFrame = new FrameLayout(ctx) {
                @Override protected void onMeasure(int w, int h) {
                    super.onMeasure(w, MeasureSpec.makeMeasureSpec(
                            Math.min(dp(190), MeasureSpec.getSize(w) * 9 / 16),
                            MeasureSpec.EXACTLY));
                }
            };
            detail.addView(previewFrame, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            preview = new LivePreview(ctx, previewFrame, videoLayer, data);
            artwork = new ImageView(ctx);
            artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
            artwork.setBackgroundColor(0xFF020810);
            artwork.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            previewFrame.addView(artwork,
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            artwork.setVisibility(View.GONE);
            TvUi.gap(detail, 9);
            channelName = TvUi.bold(ctx, ctx.getString(R.string.select_item), 17, TvUi.TEXT);
            channelName.setMaxLines(2);
            channelName.setEllipsize(TextUtils.TruncateAt.END);
            detail.addView(channelName);
            channelGroup = TvUi.text(ctx, "", 12, TvUi.MUTED);
            channelGroup.setSingleLine();
            channelGroup.setEllipsize(TextUtils.TruncateAt.END);
            detail.addView(channelGroup);
            TvUi.gap(detail, 7);
            guide = TvUi.text(ctx, "", 11, TvUi.MUTED);
            detail.addView(guide);
            programProgress = new ProgressBar(ctx, null,
                    android.R.attr.progressBarStyleHorizontal);
            programProgress.setMax(1000);
            programProgress.setProgressTintList(
                    ColorStateList.valueOf(TvUi.BLUE));
            detail.addView(programProgress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(5)));
            detail.addView(new View(ctx), new LinearLayout.LayoutParams(1, 0, 1f));
            tryPreview = detailButton(R.string.play_preview, () ->
                    startPreview(entry(position)));
            favoriteButton = detailButton(R.string.star_favorites, this::favoriteCurrent);
            fullButton = detailButton(R.string.fullscreen, () -> open(position));
            showDetails(null);
        }

        if (lineup != null) {
            TextView organize = TvUi.button(ctx, ctx.getString(R.string.edit_groups), accent,
                    () -> lineup.editVisibility(this.ctx, this.catalog, this::refreshGroups));
            organize.setGravity(Gravity.CENTER);
            organize.setMinHeight(dp(36));
            organize.setPadding(dp(4), dp(4), dp(4), dp(4));
            organize.setTextSize(13);
            nav.addView(organize, 0, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout tools = TvUi.row(ctx);
            nav.addView(tools, 1);
            String[] glyphs = {"\u2630", "EPG", "\u25A6"};
            int[] labels = {R.string.organize, R.string.epg_grid, R.string.multi};
            for (int i = 0; i < 3; i++) {
                int mode = i;
                TextView button = TvUi.button(ctx, glyphs[i], accent, () -> {
                    if (mode == 0) organize();
                    else if (mode == 1) openGuide();
                    else openMulti();
                });
                button.setMinHeight(0);
                button.setPadding(0, 0, 0, 0);
                button.setGravity(Gravity.CENTER);
                button.setContentDescription(ctx.getString(labels[i]));
                tools.addView(button, new LinearLayout.LayoutParams(0, dp(32), 1f));
            }
        }
        if (favoritesMode) {
            groupNames = Collections.singletonList(FAVORITES);
            group = FAVORITES;
        } else {
            groupNames = lineup != null
                    ? lineup.groups(catalog.groups(section, RECENT, FAVORITES), RECENT, FAVORITES)
                    : catalog.groups(section, RECENT, FAVORITES);
        }
        categories.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return groupNames.size(); }
            @Override public Object getItem(int i) { return groupNames.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View reusable, ViewGroup parent) {
                String name = groupNames.get(i);
                TextView row = reusable instanceof TextView
                        ? (TextView) reusable : TvUi.text(CatalogPage.this.ctx, "", 13, TvUi.TEXT);
                row.setPadding(dp(10), dp(12), dp(10), dp(12));
                row.setSingleLine(true);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setMinHeight(dp(44));
                row.setText(label(name) + ((!name.equals(RECENT) && !name.equals(FAVORITES)
                        && !name.startsWith("\u0000list:"))
                        ? "  " + (CatalogPage.this.section == Catalog.Section.SERIES
                        ? CatalogPage.this.catalog.titleCount(name)
                        : CatalogPage.this.catalog.size(CatalogPage.this.section, name)) : ""));
                row.setBackground(TvUi.bg(CatalogPage.this.ctx, name.equals(group) ? TvUi.ACTIVE : TvUi.PANEL,
                        TvUi.BORDER, 6));
                return row;
            }
        });
        categories.setScrollbarFadingEnabled(false);
        categories.setOnItemLongClickListener((p, v, position, id) -> {
            if (lineup == null) return false;
            groupMenu(groupNames.get(position));
            return true;
        });
        categories.setOnItemClickListener((p, v, position, id) -> enterCategory(position));
        categories.setOnKeyListener((v, keyCode, ev) -> {
            int current = categories.getSelectedItemPosition();
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && current >= 0) {
                if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0)
                    enterCategory(current);
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP)
                return false;
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && current <= 0) search.requestFocus();
                else {
                    int target = Math.max(0, Math.min(groupNames.size() - 1,
                            current + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
                    int targetY = 0;
                    View targetView = categories.getChildAt(target - categories.getFirstVisiblePosition());
                    if (targetView != null) {
                        targetY = Math.max(0, Math.min(targetView.getTop(),
                                categories.getHeight() - targetView.getHeight()));
                    } else if (target > current)
                        targetY = categories.getHeight() - dp(44);
                    categories.setSelectionFromTop(target, targetY);
                }
            }
            return true;
        });
        search.setOnKeyListener((v, keyCode, ev) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (ev.getAction() == KeyEvent.ACTION_DOWN) focus();
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { scheduleQuery(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        search.setOnEditorActionListener((v, actionId, ev) -> {
            ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            submit(search.getText().toString());
            return true;
        });
        categories.setSelection(Math.max(0, groupNames.indexOf(group)));
        query();
    }

    private void refreshGroups() {
        if (closed) return;
        groupNames.clear();
        groupNames.addAll(lineup.groups(catalog.groups(section, RECENT, FAVORITES),
                RECENT, FAVORITES));
        if (!groupNames.contains(group)) group = Catalog.ALL_GROUP;
        ((BaseAdapter) categories.getAdapter()).notifyDataSetChanged();
        query();
    }

    private List<String> rawGroups() {
        List<String> out = new ArrayList<>(
                catalog.groups(section, RECENT, FAVORITES));
        out.remove(Catalog.ALL_GROUP);
        out.remove(RECENT);
        out.remove(FAVORITES);
        return out;
    }

    private void organize() {
        new AlertDialog.Builder(ctx).setTitle(R.string.organize)
                .setItems(new String[]{ctx.getString(R.string.hidden_groups),
                        ctx.getString(R.string.group_order),
                        ctx.getString(R.string.station_order),
                        ctx.getString(R.string.custom_list)}, (d, choice) -> {
                    if (choice == 0) lineup.editVisibility(ctx, catalog, this::refreshGroups);
                    else if (choice == 1) {
                        List<String> ordered = new ArrayList<>(groupNames);
                        ordered.retainAll(new HashSet<>(rawGroups()));
                        new AlertDialog.Builder(ctx).setTitle(R.string.group_order)
                                .setItems(ordered.toArray(new String[0]), (x, i) -> groupMenu(ordered.get(i)))
                                .show();
                    } else if (entry(position) != null) {
                        if (choice == 2) stationMenu(position);
                        else lineup.chooseList(ctx, entry(position), this::refreshGroups);
                    }
                }).show();
    }

    private void groupMenu(String name) {
        if (!rawGroups().contains(name)) { organize(); return; }
        new AlertDialog.Builder(ctx).setTitle(name)
                .setItems(new String[]{ctx.getString(R.string.move_up),
                                ctx.getString(R.string.move_down)},
                        (d, choice) -> {
                            lineup.groupMove(groupNames, name, choice == 0 ? -1 : 1);
                            refreshGroups();
                        })
                .show();
    }

    private void stationMenu(int index) {
        Channel station = entry(index);
        if (station == null) return;
        String[] labels = {ctx.getString(R.string.star_favorites), ctx.getString(R.string.custom_list),
                ctx.getString(R.string.move_up), ctx.getString(R.string.move_down)};
        boolean master = (search.getText().length() == 0 && !group.startsWith("\u0000"))
                || (group.equals(Catalog.ALL_GROUP) && search.getText().length() == 0);
        new AlertDialog.Builder(ctx).setTitle(station.name)
                .setItems(master ? labels : Arrays.copyOf(labels, 2), (d, choice) -> {
                    if (choice == 0) toggle(station);
                    else if (choice == 1) lineup.chooseList(ctx, station, this::refreshGroups);
                    else {
                        int other = index + (choice == 2 ? -1 : 1);
                        if (other >= 0 && other < visible.size()) {
                            lineup.swap(group, station, entry(other));
                            query();
                        }
                    }
                }).show();
    }

    private void enterCategory(int index) {
        String selected = groupNames.get(index);
        enterResults = true;
        if (!selected.equals(group)) changeGroup(selected);
        else if (!queryPending) focusResults();
    }

    private void focusResults() {
        enterResults = false;
        if (items == null) { categories.requestFocus(); return; }
        items.requestFocus();
        items.setSelection(0);
    }

    void submit(String value) {
        enterResults = true;
        search.setText(value);
        if (delayed != null) ui.removeCallbacks(delayed);
        query();
    }

    private void openMulti() {
        if (visible.isEmpty()) return;
        new AlertDialog.Builder(ctx).setTitle(R.string.multi)
                .setItems(new String[]{"2 × TV", "4 × TV"}, (d, choice) -> {
                    pause();
                    wall = new ChannelWall(ctx,
                            choice == 0 ? 2 : 4,
                            catalog.rows(Catalog.Section.LIVE, Catalog.ALL_GROUP, "", false,
                                    null, false, null, lineup),
                            entry(position));
                }).show();
    }

    private void openGuide() {
        if (visible.isEmpty()) return;
        gridDialog = new ScheduleGrid(ctx, visible, this::open);
    }

    void updateGuide() {
        if (closed || guide == null) return;
        if (gridDialog != null && gridDialog.dialog.isShowing())
            gridDialog.adapter.notifyDataSetChanged();
        int perMille = ctx.schedules.progress(guideChannel, System.currentTimeMillis());
        programProgress.setVisibility(perMille >= 0 ? View.VISIBLE : View.GONE);
        if (perMille >= 0) programProgress.setProgress(perMille);
        if (guideWait == null) {
            LinearLayout parent = (LinearLayout) guide.getParent();
            guideWait = new BusyIndicator(ctx);
            parent.addView(guideWait, parent.indexOfChild(guide),
                    new LinearLayout.LayoutParams(dp(48), dp(32)));
        }
        String text = guideChannel == null ? "" : ctx.guideText(guideChannel);
        boolean loading = text.equals(ctx.getString(R.string.epg_loading));
        guideWait.setVisibility(loading ? View.VISIBLE : View.GONE);
        guide.setVisibility(guideChannel == null || loading
                ? View.GONE : View.VISIBLE);
        guide.setText(loading ? "" : text);
    }

    private TextView detailButton(int label, Runnable action) {
        TextView button = TvUi.button(ctx, ctx.getString(label), accent, action);
        button.setTextSize(13);
        button.setMinHeight(0);
        button.setPadding(dp(10), 0, dp(6), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(34));
        params.topMargin = dp(4);
        detail.addView(button, params);
        return button;
    }

    private Channel entry(int position) {
        return position < 0 ? null : position < visible.size() ? visible.get(position) : null;
    }

    private void showDetails(Channel item) {
        if (preview == null) return;
        if (previewDelayed != null) ui.removeCallbacks(previewDelayed);
        boolean live = item != null && Catalog.classify(item) == Catalog.Section.LIVE;
        channelName.setText(item == null ? ctx.getString(R.string.select_item) : item.name);
        channelGroup.setText(item == null ? "" : item.group);
        fullButton.setEnabled(item != null);
        favoriteButton.setEnabled(item != null);
        tryPreview.setVisibility(item != null && !live ? View.VISIBLE : View.GONE);
        guide.setVisibility(live ? View.VISIBLE : View.GONE);
        guideChannel = live ? item : null;
        updateGuide();
        if (item != null && !live && !preview.isPreviewing(item)) {
            artwork.setVisibility(View.VISIBLE);
            thumbs.bind(artwork, item.logoUrl, R.drawable.nav_movie);
        } else {
            artwork.setVisibility(View.GONE);
        }
    }

    private void startPreview(Channel channel) {
        if (closed || channel == null) return;
        selectedPreview = channel;
        artwork.setVisibility(View.GONE);
        preview.select(channel);
    }

    private int dp(int value) { return TvUi.dp(ctx, value); }

    private String label(String name) {
        if (name.startsWith("\u0000list:")) return "★  " + name.substring(6);
        if (name.equals(RECENT)) return ctx.getString(R.string.recent);
        if (name.equals(FAVORITES)) return ctx.getString(R.string.star_favorites);
        return name.equals(Catalog.ALL_GROUP) ? ctx.getString(R.string.all) : name;
    }

    private void style(AbsListView list) {
        FocusHalo.install(list, accent);
        list.setSelector(TvUi.bg(ctx, 0x1828D9EC, 0, 6));
        list.setDrawSelectorOnTop(true);
        list.setCacheColorHint(0);
        list.setFocusable(true);
        list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }

    private List<Channel> personal(String mode) {
        if (mode.equals(RECENT)) return filterSection(data.recent(catalog));
        List<Channel> out = new ArrayList<>();
        for (String id : mode.startsWith("\u0000list:")
                ? lineup.values("items" + mode.substring(6))
                : data.favorites()) {
            Channel channel = catalog.byId(id);
            if (channel != null) out.add(channel);
        }
        return filterSection(out);
    }

    private List<Channel> filterSection(List<Channel> channels) {
        if (section == Catalog.Section.ALL) return channels;
        List<Channel> out = new ArrayList<>();
        for (Channel channel : channels) {
            Catalog.Section kind = Catalog.classify(channel);
            if (kind == section || (section == Catalog.Section.VOD && kind != Catalog.Section.LIVE)
                    || (section == Catalog.Section.SPORT && kind == Catalog.Section.LIVE
                    && channel.group.toLowerCase(Locale.ROOT).matches(".*(sport|football|ppv).*"))
                    || (section == Catalog.Section.CHILDREN
                    && channel.group.toLowerCase(Locale.ROOT)
                    .matches(".*(dzieci|kids|bajki|children).*")))
                out.add(channel);
        }
        return out;
    }

    private void changeGroup(String value) {
        if (value.equals(group)) return;
        group = value;
        ((BaseAdapter) categories.getAdapter()).notifyDataSetChanged();
        if (preview != null) preview.resetSelection();
        showDetails(null);
        query();
    }

    private void scheduleQuery() {
        if (delayed != null) ui.removeCallbacks(delayed);
        delayed = this::query;
        ui.postDelayed(delayed, 250);
    }

    private static void release(List<Channel> rows) {
        if (rows instanceof SqlCatalog.Rows) ((SqlCatalog.Rows) rows).close();
    }

    private void query() {
        if (closed) return;
        if (searchSignal != null) searchSignal.cancel();
        CancellationSignal signal = new CancellationSignal();
        searchSignal = signal;
        queryPending = true;
        catalogWait.setVisibility(View.VISIBLE);
        int token = ++generation;
        String selectedGroup = group;
        String query = search.getText().toString();
        sectionTitle.setText(label(selectedGroup));
        workers.execute(() -> {
            if (closed || token != generation) return;
            // A catalog already released gives no rows; the query still ends, so the spinner goes.
            if (!catalog.acquire()) {
                ui.post(() -> {
                    if (closed || token != generation) return;
                    queryPending = false;
                    catalogWait.setVisibility(View.GONE);
                });
                return;
            }
            try {
                List<Channel> rows;
                if (selectedGroup.equals(FAVORITES) || selectedGroup.equals(RECENT) || selectedGroup.startsWith("\u0000list:")) {
                    List<Channel> personal = personal(selectedGroup);
                    if (section == Catalog.Section.SERIES) {
                        // One entry per show, in first-seen order.
                        Map<String, Channel> shows = new LinkedHashMap<>();
                        for (Channel channel : personal) {
                            Channel show = catalog.showFor(channel);
                            if (show != null) shows.put(show.id, show);
                        }
                        personal = new ArrayList<>(shows.values());
                    }
                    Set<String> hidden = new HashSet<>(visibility.values("hidden"));
                    List<Channel> shown = new ArrayList<>();
                    for (Channel channel : personal) {
                        if (Catalog.classify(channel) == Catalog.Section.LIVE
                                && hidden.contains(channel.group)) continue;
                        shown.add(channel);
                    }
                    rows = Catalog.search(shown, query);
                } else {
                    rows = catalog.rows(section, selectedGroup, query,
                        section == Catalog.Section.SERIES, null, false,
                        signal, (section == Catalog.Section.LIVE
                        || section == Catalog.Section.SPORT
                        || section == Catalog.Section.CHILDREN) ? visibility : null);
                }
                if (closed || token != generation) { release(rows); return; }
                // Reads the first row here, off the UI thread.
                if (!rows.isEmpty()) rows.get(0);
                ui.post(() -> {
                    if (closed || token != generation) { release(rows); return; }
                    release(visible);
                    visible = rows;
                    queryPending = false;
                    catalogWait.setVisibility(View.GONE);
                    position = 0;
                    renderItems();
                });
            } catch (RuntimeException error) {
                ui.post(() -> {
                    if (closed || token != generation) return;
                    release(visible);
                    visible = Collections.emptyList();
                    queryPending = false;
                    catalogWait.setVisibility(View.GONE);
                    renderItems();
                    sectionTitle.setText(ctx.getString(
                            error instanceof SQLiteFullException
                                    ? R.string.disk_full : R.string.search_problem));
                });
            } finally {
                catalog.close();
            }
        });
    }

    private void renderItems() {
        boolean focus = items != null && items.hasFocus();
        content.removeAllViews();
        if (preview != null) {
            preview.resetSelection();
            showDetails(entry(0));
        }
        if (visible.isEmpty()) {
            scrollPosition.setText("0");
            enterResults = false;
            TextView empty = TvUi.text(ctx, ctx.getString(R.string.empty_category), 15, TvUi.MUTED);
            empty.setGravity(Gravity.CENTER);
            content.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            items = null;
            return;
        }
        boolean capped = section == Catalog.Section.MOVIES && group.equals(Catalog.ALL_GROUP)
                && search.getText().toString().trim().isEmpty()
                && visible.size() > 10000;
        boolean series = section == Catalog.Section.SERIES;
        if (catalogGrid) {
            GridView grid = new GridView(ctx);
            grid.setNumColumns(fullParent ? GridView.AUTO_FIT : 3);
            grid.setColumnWidth(dp(100));
            grid.setHorizontalSpacing(dp(9));
            grid.setVerticalSpacing(dp(9));
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setAdapter(new PosterAdapter(series, capped ? 10000 : visible.size()));
            items = grid;
        } else {
            ListView list = new ListView(ctx);
            list.setDivider(ctx.getDrawable(android.R.color.transparent));
            list.setDividerHeight(dp(3));
            list.setItemsCanFocus(false);
            list.setAdapter(new RowAdapter());
            items = list;
        }
        style(items);
        items.setScrollbarFadingEnabled(false);
        items.setVerticalScrollBarEnabled(true);
        items.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
            @Override public void onScroll(AbsListView view, int first, int visibleCount, int total) {
                if (view == items && visibleCount > 0 && catalogGrid)
                    schedulePosters(first + visibleCount);
                if (capped && view == items && first + visibleCount >= total) {
                    scrollPosition.setText(R.string.more_movies);
                } else if (view == items && visibleCount > 0)
                    scrollPosition.setText((first + 1) + "–" + Math.min(total, first + visibleCount)
                            + " / " + total);
            }
        });
        items.setOnKeyListener((view, keyCode, ev) -> {
            int current = items.getSelectedItemPosition();
            int columns = items instanceof GridView ? Math.max(1, ((GridView) items).getNumColumns()) : 1;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && current >= 0
                    && current % columns == 0) {
                if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                    categories.requestFocus();
                    categories.setSelection(groupNames.indexOf(group));
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && current >= 0
                    && current < columns) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && current >= 0
                    && current / columns == (items.getCount() - 1) / columns) {
                if (capped && ev.getAction() == KeyEvent.ACTION_DOWN
                        && ev.getRepeatCount() == 0)
                    Toast.makeText(ctx, R.string.more_movies, Toast.LENGTH_LONG).show();
                return true;
            }
            return false;
        });
        content.addView(items, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        items.setOnItemClickListener((p, v, pos, id) -> {
            position = pos;
            if (series) ctx.openSeries(visible.get(pos));
            else open(pos);
        });
        items.setOnItemLongClickListener((p, v, pos, id) -> {
            position = pos;
            Channel longPressed = visible.get(pos);
            if (lineup != null) stationMenu(pos);
            else toggle(longPressed);
            return true;
        });
        items.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                position = pos;
                if (fullParent) markPoster(pos);
                if (!fullParent && items.hasFocus()) schedulePreview(pos);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        items.setOnFocusChangeListener((v, has) -> {
            if (fullParent) markPoster(has ? items.getSelectedItemPosition() : -1);
            if (!fullParent && has && items.getSelectedItemPosition() >= 0)
                schedulePreview(items.getSelectedItemPosition());
        });
        if (enterResults) focusResults();
        else if (focus) items.requestFocus();
    }

    private void markPoster(int selected) {
        if (!(items instanceof GridView)) return;
        for (int i = 0; i < items.getChildCount(); i++) {
            View cell = items.getChildAt(i);
            if (cell instanceof LinearLayout)
                ((LinearLayout) cell).getChildAt(((LinearLayout) cell).getChildCount() - 1)
                        .setSelected(items.hasFocus()
                                && items.getFirstVisiblePosition() + i == selected);
        }
    }

    private void schedulePosters(int firstOffscreen) {
        if (posterTask != null) ui.removeCallbacks(posterTask);
        List<Channel> current = visible;
        posterTask = () -> {
            if (closed || current != visible) return;
            for (int i = firstOffscreen; i < Math.min(firstOffscreen + 4, current.size()); i++)
                thumbs.prefetch(current.get(i).logoUrl);
        };
        ui.postDelayed(posterTask, 120);
    }

    private void schedulePreview(int position) {
        Channel item = entry(position);
        if (item != selectedPreview) {
            preview.resetSelection();
            selectedPreview = item;
        }
        showDetails(item);
        if (item == null || Catalog.classify(item) != Catalog.Section.LIVE) return;
        previewDelayed = () -> {
            if (!closed && items != null && items.hasFocus() && entry(this.position) == item)
                startPreview(item);
        };
        ui.postDelayed(previewDelayed, 450);
    }

    private void open(int position) {
        Channel channel = entry(position);
        if (channel == null) return;
        this.position = position;
        if (section == Catalog.Section.MOVIES) ctx.openMovie(channel);
        else {
            showDetails(channel);
            if (Catalog.classify(channel) == Catalog.Section.LIVE) {
                artwork.setVisibility(View.GONE);
                preview.enterFull(channel);
            } else {
                preview.pause();
                play.play(channel);
            }
        }
    }

    private void favoriteCurrent() {
        Channel selected = entry(position);
        if (selected != null) toggle(selected);
    }

    private void toggle(Channel channel) {
        boolean added = data.toggleFavorite(channel.id);
        Toast.makeText(ctx, ctx.getString(added ? R.string.fav_added : R.string.fav_removed),
                Toast.LENGTH_SHORT).show();
        if (group.equals(FAVORITES)) query();
        else if (items != null) ((BaseAdapter) items.getAdapter()).notifyDataSetChanged();
    }

    void focusSearch() {
        search.requestFocus();
        search.post(() -> ((MonsterField) search).openKeyboard());
    }

    void refreshPersonal() {
        if (!group.equals(FAVORITES) && !group.equals(RECENT)) return;
        query();
    }

    void showRecent() {
        changeGroup(RECENT);
        categories.setSelection(groupNames.indexOf(RECENT));
    }

    void focus() {
        categories.requestFocus();
        categories.setSelection(Math.max(0, groupNames.indexOf(group)));
    }

    boolean key(int keyCode) {
        if (preview == null || !preview.isFull()) return false;
        if (keyCode == KeyEvent.KEYCODE_GUIDE) { openGuide(); return true; }
        if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
            Channel channel = entry(position);
            if (channel != null) { preview.exitFull(); pause(); ctx.openPlaybackOptions(channel); }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            new AlertDialog.Builder(ctx).setItems(new String[]{
                    ctx.getString(R.string.epg_grid), ctx.getString(R.string.subtitles),
                    "Picture-in-Picture", ctx.getString(R.string.multi)},
                    (d, which) -> {
                if (which == 0) openGuide();
                else if (which == 3) { preview.exitFull(); openMulti(); }
                else {
                    Channel channel = entry(position);
                    if (channel != null) {
                        preview.exitFull();
                        pause();
                        ctx.openPlaybackMode(channel, which == 2 ? "pip" : "cc");
                    }
                }
            }).show();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            int target = position + ((keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) ? -1 : 1);
            if (entry(target) != null
                    && Catalog.classify(entry(target)) == Catalog.Section.LIVE) open(target);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_INFO) {
            preview.showInfo();
            return true;
        }
        return false;
    }

    boolean back() {
        if (preview != null && preview.exitFull()) {
            if (items != null) {
                items.setSelection(position);
                items.requestFocus();
            }
            return true;
        }
        return false;
    }

    void pause() {
        if (wall != null) { wall.dialog.dismiss(); wall = null; }
        if (previewDelayed != null) ui.removeCallbacks(previewDelayed);
        if (preview != null) preview.pause();
    }

    void close() {
        closed = true;
        if (wall != null) wall.dialog.dismiss();
        if (gridDialog != null) gridDialog.dialog.dismiss();
        if (searchSignal != null) searchSignal.cancel();
        release(visible);
        generation++;
        if (delayed != null) ui.removeCallbacks(delayed);
        if (previewDelayed != null) ui.removeCallbacks(previewDelayed);
        if (preview != null) preview.close();
    }

    private final class RowAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reusable, ViewGroup parent) {
            Channel item = visible.get(position);
            LinearLayout row;
            Holder holder;
            if (reusable instanceof LinearLayout && reusable.getTag() instanceof Holder) {
                row = (LinearLayout) reusable;
                holder = (Holder) row.getTag();
            } else {
                row = TvUi.row(ctx);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(7), dp(6), dp(6), dp(6));
                row.setMinimumHeight(dp(48));
                holder = new Holder();
                holder.logo = new ImageView(ctx);
                holder.logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(holder.logo, new LinearLayout.LayoutParams(dp(33), dp(30)));
                TvUi.gap(row, 8);
                LinearLayout text = TvUi.column(ctx);
                holder.name = TvUi.bold(ctx, "", 13, TvUi.TEXT);
                holder.name.setMaxLines(1);
                holder.name.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(holder.name);
                holder.sub = TvUi.text(ctx, "", 10, TvUi.MUTED);
                holder.sub.setMaxLines(1);
                holder.sub.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(holder.sub);
                row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                row.setTag(holder);
            }
            holder.name.setText(item.name);
            holder.sub.setText((position + 1) + "  ·  " + item.group);
            thumbs.bind(holder.logo, item.logoUrl, R.drawable.ic_launcher);
            return row;
        }
        final class Holder { ImageView logo; TextView name, sub; }
    }

    private final class PosterAdapter extends BaseAdapter {
        private final boolean series;
        private final int count;
        PosterAdapter(boolean series, int count) { this.series = series; this.count = count; }
        @Override public int getCount() { return count; }
        @Override public Object getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reusable, ViewGroup parent) {
            Channel item = visible.get(position);
            LinearLayout cell;
            Holder holder;
            if (reusable instanceof LinearLayout && reusable.getTag() instanceof Holder) {
                cell = (LinearLayout) reusable;
                holder = (Holder) cell.getTag();
            } else {
                cell = TvUi.column(ctx);
                cell.setPadding(dp(3), dp(3), dp(3), dp(5));
                holder = new Holder();
                holder.art = new ImageView(ctx) {
                    @Override protected void onMeasure(int w, int h) {
                        super.onMeasure(w, MeasureSpec.makeMeasureSpec(
                                MeasureSpec.getSize(w) * 3 / 2, MeasureSpec.EXACTLY));
                    }
                };
                holder.art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.art.setBackground(TvUi.bg(ctx, TvUi.PANEL, 0, 6));
                holder.art.setClipToOutline(true);
                cell.addView(holder.art, new LinearLayout.LayoutParams(MATCH_PARENT, dp(145)));
                holder.progress = new ProgressBar(ctx, null,
                        android.R.attr.progressBarStyleHorizontal);
                holder.progress.setMax(100);
                cell.addView(holder.progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(4)));
                holder.title = TvUi.bold(ctx, "", 12, TvUi.TEXT);
                holder.title.setSingleLine();
                holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.title.setMarqueeRepeatLimit(-1);
                cell.addView(holder.title);
                cell.setTag(holder);
            }
            holder.title.setText(item.name);
            holder.title.setSelected(items != null && items.hasFocus()
                    && items.getSelectedItemPosition() == position);
            holder.progress.setVisibility(!series && data.progressPercent(item.id) > 0
                    ? View.VISIBLE : View.GONE);
            holder.progress.setProgress(series ? 0 : data.progressPercent(item.id));
            thumbs.bind(holder.art, item.logoUrl,
                    series ? R.drawable.nav_series : R.drawable.nav_movie);
            return cell;
        }
        final class Holder { ImageView art; ProgressBar progress; TextView title; }
    }
}
