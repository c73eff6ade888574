/*
 * Drives a television-style main screen: a sidebar, a header, and one page body whose contents are
 * rebuilt by showPage from a set of page keys. A playlist catalog can come from storage at start,
 * or from a URL, pasted text, a picked document, an Xtream or Stalker login, or a portal. Each
 * source yields an SqlCatalog, which useSnapshot installs as the shared catalog, channel list,
 * guide setup and expiry. Background work runs on the workers pool or on data.playlistIO. Results
 * return through ui(), and are dropped when playlistGeneration or partnerGeneration has changed
 * since the work began. onStart starts the portal, release and partner polling, and onStop stops
 * the portal and release polls.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;
import pl.cyroza.tv.partner.PartnerConfig;
import pl.cyroza.tv.partner.PartnerConfigClient;

public final class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a
     * document-picker result (IMPORT_PLAYLIST) from a return from the player (PLAYER_REQUEST).
     */
    private static final int IMPORT_PLAYLIST = 10;
    private static final int PLAYER_REQUEST = 21;

    /**
     * A three-thread pool for short background jobs: expiry lookups, release checks, partner
     * config and logo fetches, and work handed to the search, catalog, series and connection-test
     * objects. Playlist imports use data.playlistIO instead. onDestroy calls shutdownNow on this
     * pool.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Main-looper handler that carries the clock ticker, the release and portal polls, and every
     * result posted by ui().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppData data;
    /**
     * Every row of the current catalog in the ALL section, or an empty list when no catalog is
     * loaded. Several pages use channels.isEmpty() to mean "no playlist".
     */
    private List<Channel> channels = Collections.emptyList();
    /**
     * The catalog snapshot this activity holds. useSnapshot acquires the new one and closes the
     * previous one, and onDestroy closes the last one.
     */
    private SqlCatalog catalog;
    private PartnerConfig partner;
    /**
     * Last trimmed search text that was submitted. It survives recreation under the "query" key,
     * separately from the unsent text in the field.
     */
    private String submittedQuery = "";
    private TextView sidebarPartner;
    private ImageView sidebarLogo;
    /**
     * The view that had focus when the user left Start. showPage gives focus back to it on return,
     * provided it is still shown and attached.
     */
    private View homeOrigin;

    /**
     * Internal page keys, also matched as literals in showPage, section and showHome. Index i here
     * lines up with icon i in buildShell and label i in pageLabel, so reordering one means
     * reordering all three. "Search", "Partner" and "VOD" are keys handled elsewhere that have no
     * menu entry.
     */
    private final String[] menuPages = {
            "Start", "Telewizja", "Filmy", "Seriale", "Sport", "Dla dzieci",
            "Ulubione", "Ostatnio oglądane", "Playlisty", "Ustawienia"};
    private final ThumbLoader thumbs = new ThumbLoader();

    /**
     * guideAuto is the guide address carried by the catalog itself. manualSlot is the secret key
     * under which a user-typed guide address for this catalog is stored. configureGuide prefers
     * the typed value when one exists.
     */
    private String guideAuto = "";
    private String manualSlot = "";
    final GuideService schedules = new GuideService();
    /**
     * Kept in a field so checkRelease and onStop can remove exactly this callback before reposting
     * it or stopping it.
     */
    private final Runnable pollRelease = this::checkRelease;
    private PlayerRelease release;
    private boolean checkingRelease;
    private ImageButton releaseBell;
    /**
     * SystemClock.elapsedRealtime deadline before which checkRelease will not fetch again. It is
     * set 15 minutes ahead each time a fetch starts.
     */
    private long nextReleaseCheck;
    private UpdateTransition updateTransition;
    private MovieDetail movieDetail;
    private SeriesDetail seriesDetail;
    private ConnectionDialog connectionDialog;
    private BrandIntro intro;
    private CatalogPage browse;
    private SearchPage searchPage;
    private HomeSeriesArt homeSeriesArt;
    private List<Channel> newestSeries = Collections.emptyList();
    private List<Channel> newestFilms = Collections.emptyList();

    /**
     * Channel id derived from the subscription source address. It is compared with the
     * "expiry_source" preference and with the id captured by an in-flight lookup, so an expiry is
     * never applied to the wrong source.
     */
    private String currentSource = "";

    private LinearLayout sidebar, credentials;
    private BusyIndicator importBar;
    private FrameLayout pageBody;
    private FrameLayout overlay;
    private TextView back, pageTitle, clock, dateLabel, validity;
    private EditText homeSearch;
    private final List<TextView> navigation = new ArrayList<>();
    private String page = "Start";
    /**
     * portalForeground is true from onStart to onStop and gates portal scheduling. portalChecking
     * stops a second check from starting while one is running.
     */
    private boolean portalForeground;
    private boolean portalChecking;
    /**
     * Starts true so that the first render, before restorePlaylist reports back, shows a progress
     * row instead of an empty-playlist prompt.
     */
    private boolean restoring = true;
    private boolean restoreFailed;
    private PortalClient portalClient;
    /**
     * Expiry in epoch seconds; expiryText multiplies it by 1000. The value -1 means the source has
     * no expiry, and 0 (or any other non-positive value) means the expiry is unknown.
     */
    private long expires;
    private int accent = TvUi.BLUE;
    /**
     * Placeholder partner built from string resources. It is used until a cached config parses,
     * and again after the user disconnects.
     */
    private PartnerConfig partnerPreview() {
        return PartnerConfig.preview(
                getString(R.string.preview_partner_name),
                getString(R.string.preview_partner_title),
                getString(R.string.preview_partner_body));
    }
    private String partnerStatus;
    private Bitmap partnerLogo;
    /**
     * lastPartnerRefresh is wall-clock milliseconds of the last remote fetch, and onStart
     * refetches only when it is over 60 s old. partnerGeneration is bumped by invalidatePartner so
     * that an in-flight fetch is discarded when it returns.
     */
    private long lastPartnerRefresh;
    private boolean partnerLoading;
    private int partnerGeneration;
    /**
     * True while any playlist import runs. Other imports, language changes and removal check it
     * and do nothing while it is set.
     */
    private boolean loading;

    /**
     * Refreshes the clock, the date, the expiry label and the catalog page's guide, then reposts
     * itself to land on the next whole minute. At 12:00:45.300 the remainder is 45300 ms, so the
     * delay is 60000 − 45300 = 14700 ms and the next run is at 12:01:00.000. It keeps running
     * until onDestroy removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            Date now = new Date();
            Locale locale = AppLocale.current(MainActivity.this);
            clock.setText(TvUi.clock(MainActivity.this).format(now));
            dateLabel.setText(new SimpleDateFormat(
                    "EEE, d MMM yyyy", locale).format(now));
            updateExpiry();
            if (browse != null) browse.updateGuide();
            handler.postDelayed(this, 60_000L
                    - System.currentTimeMillis() % 60_000L);
        }
    };
    /**
     * Incremented whenever a new import starts or the playlist is removed. Async callbacks capture
     * its value and give up when it no longer matches, so an older restore or lookup cannot
     * overwrite a newer catalog.
     */
    private int playlistGeneration;
    private final CatalogWriter.Progress progress = null;
    /**
     * Portal version whose "url" address has already been passed to lookupExpiry, so checkPortal
     * makes that lookup only once per version.
     */
    private String migratedAccount = "";

    /**
     * Preference key read as the last applied portal version; checkPortal passes it to
     * portalClient.active and compares it with the returned version.
     */
    private static final String PORTAL_VERSION = "portal_applied_version";
    /**
     * Delay before the next portal check after a failure. It doubles on each failure up to 300 s
     * (5, 10, 20, 40, 80, 160, 300 s) and goes back to 5 s after a success.
     */
    private long portalRetry = 5_000L;
    private final Runnable portalPoll = () -> checkPortal(false);

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with AppLocale makes every resource lookup in this activity
        // resolve in the language the user chose.
        super.attachBaseContext(AppLocale.wrap(base));
    }

    private void hideSystemUi() {
        // Immersive-sticky full screen hides both system bars. onWindowFocusChanged applies the
        // flags again each time the window regains focus, for example after a dialog closes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) hideSystemUi();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        hideSystemUi();
        // With no language chosen yet, only the language picker is shown and setup stops here.
        // data, the shell views and the ticker stay unset, which is why onStart,
        // onSaveInstanceState and others check for null. Picking a language calls recreate, which
        // runs onCreate again with a selection present.
        if (AppLocale.selection(this).isEmpty()) {
            showFirstLanguage();
            // intro is created only on a fresh launch (saved == null), not after recreation or
            // rotation.
            if (saved == null) intro = new BrandIntro(this);
            return;
        }
        data = AppData.get(this);
        partner = partnerPreview();
        partnerStatus = getString(R.string.local_disconnected);
        // Loads the cached partner config. Any exception is swallowed. A parse failure leaves the
        // preview partner and the default accent. A bad color leaves the parsed partner with the
        // default accent and the "disconnected" status.
        try {
            String configJson = data.prefs.getString("partner_cache", "");
            if (!configJson.isEmpty()) {
                partner = PartnerConfig.parse(configJson);
                accent = Color.parseColor(partner.accentColor);
                // The status text depends on whether a partner URL secret is stored: local-only
                // when it is empty, otherwise a note that the cache will be checked.
                partnerStatus = data.getSecret("partner_url").isEmpty()
                        ? getString(R.string.local_only)
                        : getString(R.string.cache_check);
            }
        } catch (Exception ignored) {
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // buildShell has to run first, because the restored search text and showPage both use
        // views it creates.
        buildShell();
        if (saved != null) {
            submittedQuery = saved.getString("query", "");
            // The unsent draft falls back to the submitted query when no draft was saved.
            homeSearch.setText(saved.getString("searchDraft", submittedQuery));
        }
        // This runs while restoring is still true, so the page shows a progress row until
        // restorePlaylist reports back.
        showPage(saved == null ? "Start" : saved.getString("page", "Start"), true);
        handler.post(ticker);
        restorePlaylist();
        if (saved == null) intro = new BrandIntro(this);
    }

    /**
     * Loads the stored playlist on playlistIO. On success it installs the catalog and redraws the
     * page without grabbing focus. On failure it sets restoreFailed and redraws with focus, so
     * restorePanel can focus its Retry button. Both branches quit if another import or a removal
     * bumped playlistGeneration in the meantime.
     */
    private void restorePlaylist() {
        restoring = true;
        restoreFailed = false;
        int generation = playlistGeneration;
        data.playlistIO.execute(() -> {
            try {
                SqlCatalog restored = data.loadPlaylist();
                ui(() -> {
                    if (generation != playlistGeneration) return;
                    restoring = false;
                    useSnapshot(restored);
                    showPage(page, false);
                });
            } catch (Exception e) {
                ui(() -> {
                    if (generation != playlistGeneration) return;
                    restoring = false;
                    restoreFailed = true;
                    updateExpiry();
                    showPage(page, true);
                });
            }
        });
    }

    /**
     * Callers use this only while restoring or after a failed restore. It shows a progress row in
     * the first case, and in the second it shows the failure text with retry, change-URL and
     * pick-file actions.
     */
    private void restorePanel(LinearLayout parent, boolean focusActions) {
        if (restoring) {
            LinearLayout progressRow = TvUi.row(this);
            progressRow.setGravity(Gravity.CENTER_VERTICAL);
            BusyIndicator.add(progressRow, 40);
            parent.addView(progressRow);
            return;
        }
        parent.addView(TvUi.text(this, getString(R.string.restore_failed),
                15, TvUi.TEXT));
        TvUi.gap(parent, 8);
        TextView retry = addButton(parent, getString(R.string.retry),
                () -> { restorePlaylist(); showPage(page, true); });
        if (focusActions) retry.requestFocus();
        TvUi.gap(parent, 6);
        addButton(parent, getString(R.string.change_url), this::playlistDialog);
        TvUi.gap(parent, 6);
        addButton(parent, getString(R.string.choose_m3u), this::choosePlaylist);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // homeSearch is null on the language-picker path, where no page state exists to save.
        if (homeSearch == null) return;
        state.putString("page", page);
        state.putString("query", submittedQuery);
        state.putString("searchDraft", homeSearch.getText().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The home series art stays paused while a series detail is open, because openSeries
        // paused it and the detail's close callback resumes it.
        if (homeSeriesArt != null && seriesDetail == null) homeSeriesArt.resume();
        if (releaseBell != null) checkRelease();
        FamilyLock.enter(this, () -> {});
        // Portal polling starts immediately on each start. data is null on the language-picker
        // path, so nothing is scheduled there.
        if (data != null) { portalForeground = true; schedulePortal(0); }
        // Partner config is refetched at most once per 60 s of wall-clock time across stop/start
        // cycles.
        if (data != null && System.currentTimeMillis() - lastPartnerRefresh > 60_000L) {
            refreshPartner(false);
        }
    }

    /**
     * Installs a catalog, or clears everything when given null. The hold on the new snapshot is
     * taken before the old one is closed, so passing the current snapshot again does not close it
     * first. The null branch is used by playlist removal and resets the guide, expiry and source.
     */
    private void useSnapshot(SqlCatalog restored) {
        if (restored != null) restored.acquire();
        if (catalog != null) catalog.close();
        catalog = restored;
        channels = restored == null ? Collections.emptyList()
                : restored.rows(Catalog.Section.ALL, Catalog.ALL_GROUP, "", false, null, false);
        if (restored == null) {
            newestFilms = Collections.emptyList();
            newestSeries = Collections.emptyList();
            guideAuto = "";
            manualSlot = "";
            configureGuide();
            expires = 0;
            currentSource = "";
            updateExpiry();
            return;
        }
        guideAuto = restored.guide;
        // Picks the secret slot for a typed guide address. Without a source it is keyed by the
        // first channel's id (first id "abc" gives "guide_abc"). With a source it is keyed by the
        // id of a Channel built from the source address. With no source and no channels it is
        // empty.
        manualSlot = restored.source.isEmpty()
                ? channels.isEmpty() ? "" : "guide_" + channels.get(0).id
                : "guide_" + new Channel("", restored.source, "", "").id;
        // Non-portal catalogs pass their slot to data.attachPendingGuide before configureGuide
        // reads it. Portal catalogs instead use a "portal_guide_" slot keyed by the guide address
        // id, or by the slot computed above when the catalog has no guide.
        if (!restored.portal) data.attachPendingGuide(manualSlot);
        if (restored.portal) manualSlot = "portal_guide_" + (
                restored.guide.isEmpty() ? manualSlot
                        : new Channel("", restored.guide, "", "").id);
        configureGuide();
        newestSeries = restored.rows(Catalog.Section.SERIES,
                Catalog.ALL_GROUP, "", true, null, true);
        newestFilms = restored.rows(Catalog.Section.MOVIES,
                Catalog.ALL_GROUP, "", false, null, true);
        expires = restored.expiry;
        String source = restored.source;
        // When the source has no subscription endpoint, the source is derived from the first
        // channel's stream address. An IOException there keeps the original source.
        try {
            if (!channels.isEmpty()
                    && Subscription.endpoint(source) == null) {
                source = Subscription.fromStream(channels.get(0).url);
            }
        } catch (IOException ignored) {
        }
        lookupExpiry(source);
    }

    /**
     * Records the source id and, when the expiry is unknown (0), first applies the value cached in
     * preferences for the same source. It then looks the expiry up in the background. A found
     * value is applied and cached only if neither the generation nor the source changed. A result
     * of 0 and any failure are ignored. The label is refreshed at the end in every case.
     */
    private void lookupExpiry(String source) {
        currentSource = source.isEmpty() ? "" : new Channel("", source, "", "").id;
        if (expires == 0 && !currentSource.isEmpty()) {
            if (currentSource.equals(data.prefs.getString("expiry_source", "")))
                expires = data.prefs.getLong("expiry_value", 0);
            final int generation = playlistGeneration;
            final String sourceId = currentSource;
            workers.execute(() -> {
                try {
                    long found = Subscription.lookup(source);
                    if (found != 0) ui(() -> {
                        if (generation == playlistGeneration
                                && sourceId.equals(currentSource)) {
                            expires = found;
                            data.prefs.edit().putString("expiry_source", sourceId)
                                    .putLong("expiry_value", found).apply();
                            updateExpiry();
                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }
        updateExpiry();
    }

    /**
     * The checks run in priority order: an empty label while restoring, then restore failure, then
     * no playlist, then the two expiry sentinels, then a localized date. The date is labelled as
     * already expired or as valid until, depending on whether it is before now.
     */
    private String expiryText() {
        if (restoring) return "";
        if (restoreFailed) return getString(R.string.restore_title);
        if (channels.isEmpty()) return getString(R.string.no_playlist);
        if (expires == -1) return getString(R.string.no_expiry);
        if (expires <= 0) return getString(R.string.unknown_expiry);
        Date end = new Date(expires * 1000L);
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM,
                AppLocale.current(this)).format(end);
        return getString(end.before(new Date())
                ? R.string.expired_on : R.string.valid_until, date);
    }

    private void updateExpiry() {
        if (validity != null) validity.setText(expiryText());
    }

    /**
     * Every background result goes through here. It runs on the main thread and is skipped once
     * the activity is finishing or destroyed, so late callbacks never touch torn-down views.
     */
    private void ui(Runnable work) {
        handler.post(() -> {
            if (!isFinishing() && !isDestroyed()) work.run();
        });
    }

    private int dp(int value) {
        return TvUi.dp(this, value);
    }

    /**
     * The root frame stacks the padded shell and a full-screen black overlay. The overlay starts
     * hidden and is handed to CatalogPage. Inside the shell, a fixed-width sidebar sits beside a
     * weighted main column made of the header, page body, import bar and credentials row.
     */
    private void buildShell() {
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        LinearLayout shell = TvUi.row(this);
        shell.setPadding(dp(14), dp(12), dp(14), dp(10));
        shell.setBackgroundColor(TvUi.BG);
        root.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xFF000000);
        overlay.setVisibility(View.GONE);
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        sidebar = TvUi.column(this);
        sidebar.setPadding(0, 0, dp(12), 0);
        shell.addView(sidebar, new LinearLayout.LayoutParams(dp(158), MATCH_PARENT));
        TvUi.BrandMark topMark = new TvUi.BrandMark(this);
        topMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topMark.setPadding(dp(4), 0, dp(6), 0);
        sidebar.addView(topMark, new LinearLayout.LayoutParams(MATCH_PARENT,
                dp(42)));
        TvUi.gap(sidebar, 9);
        for (int i = 0; i < menuPages.length; i++) {
            String target = menuPages[i];
            // The icon array below is indexed with the same i as menuPages, so icon and page stay
            // paired only while both lists keep the same order.
            TextView nav = TvUi.button(this, pageLabel(target), accent, () -> showPage(target, true));
            nav.setCompoundDrawablesWithIntrinsicBounds(new int[]{
                    R.drawable.nav_home, R.drawable.nav_live, R.drawable.nav_movie,
                    R.drawable.nav_series, R.drawable.nav_sport, R.drawable.nav_kids,
                    R.drawable.nav_favorite, R.drawable.nav_history,
                    R.drawable.nav_playlists, R.drawable.nav_settings}[i], 0, 0, 0);
            nav.setCompoundDrawablePadding(dp(8));
            nav.setTextSize(12.3f);
            nav.setPadding(dp(9), 0, dp(4), 0);
            nav.setMinHeight(dp(33));
            nav.setSingleLine(true);
            nav.setEllipsize(TextUtils.TruncateAt.END);
            sidebar.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, dp(33)));
            navigation.add(nav);
            TvUi.gap(sidebar, 3);
        }
        // A zero-height view with weight 1 takes up the spare height, pushing the partner logo,
        // partner name and validity label to the bottom of the sidebar.
        sidebar.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
        sidebarLogo = new ImageView(this);
        sidebarLogo.setScaleType(ImageView.ScaleType.FIT_START);
        sidebarLogo.setVisibility(View.GONE);
        sidebar.addView(sidebarLogo, new LinearLayout.LayoutParams(dp(130), dp(42)));
        sidebarPartner = TvUi.text(this, partner.name, 11, TvUi.MUTED);
        sidebarPartner.setMaxLines(2);
        sidebarPartner.setEllipsize(TextUtils.TruncateAt.END);
        sidebar.addView(sidebarPartner);
        TvUi.gap(sidebar, 12);
        validity = TvUi.text(this, "", 10, TvUi.SOFT);
        sidebar.addView(validity);
        TvUi.gap(sidebar, 6);
        TextView version = TvUi.text(this, "0.3.8-alpha", 10, TvUi.SOFT);
        sidebar.addView(version);

        LinearLayout main = TvUi.column(this);
        shell.addView(main, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout top = TvUi.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        back = TvUi.button(this, "‹  " + getString(R.string.back), accent, this::onBackPressed);
        back.setGravity(Gravity.CENTER);
        back.setTextSize(13);
        back.setMinHeight(0);
        back.setPadding(dp(8), 0, dp(8), 0);
        back.setBackground(TvUi.navBg(this));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(32));
        backParams.rightMargin = dp(12);
        top.addView(back, backParams);
        pageTitle = TvUi.bold(this, "", 17, TvUi.TEXT);
        top.addView(pageTitle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        homeSearch = new MonsterField(this);
        homeSearch.setTypeface(TvUi.font(this, false));
        homeSearch.setSingleLine();
        homeSearch.setTextSize(13);
        homeSearch.setTextColor(TvUi.TEXT);
        homeSearch.setHintTextColor(TvUi.MUTED);
        homeSearch.setHint(R.string.search);
        homeSearch.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        homeSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        homeSearch.setBackground(TvUi.focusBg(this, accent, false));
        homeSearch.setPadding(dp(10), 0, dp(10), 0);
        homeSearch.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.nav_search, 0, 0, 0);
        homeSearch.setCompoundDrawablePadding(dp(8));
        top.addView(homeSearch, new LinearLayout.LayoutParams(dp(232), dp(31)));
        // Weighted spacer that pushes the language button, clock and header actions to the right
        // edge.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        homeSearch.setOnEditorActionListener((view, action, event) -> {
            // Key events other than ACTION_DOWN are consumed without acting, so one key press does
            // not submit twice. Blank input is consumed and stays on the current page. Otherwise
            // the keyboard is hidden and the "Search" page opens, which section maps to ALL and
            // showLibrary turns into a SearchPage.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            submittedQuery = view.getText().toString().trim();
            if (!submittedQuery.isEmpty()) {
                InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(view.getWindowToken(), 0);
                showPage("Search", true);
            }
            return true;
        });
        String languageCode = AppLocale.current(this).getLanguage().toUpperCase(Locale.ROOT);
        TextView language = TvUi.button(this, languageCode, accent, this::chooseLanguage);
        language.setContentDescription(getString(R.string.language)
                + " · " + languageCode);
        language.setTextSize(12);
        language.setPadding(0, 0, 0, 0);
        language.setGravity(Gravity.CENTER);
        top.addView(language, new LinearLayout.LayoutParams(dp(39), dp(30)));
        TvUi.gap(top, 12);
        LinearLayout statusBox = TvUi.column(this);
        statusBox.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        clock = TvUi.bold(this, "", 17, TvUi.TEXT);
        dateLabel = TvUi.text(this, "", 9, TvUi.MUTED);
        statusBox.addView(clock);
        statusBox.addView(dateLabel);
        top.addView(statusBox);
        TvUi.gap(top, 10);
        View statusSeparator = new View(this);
        statusSeparator.setBackgroundColor(TvUi.BORDER);
        top.addView(statusSeparator, new LinearLayout.LayoutParams(dp(1), dp(22)));
        TvUi.gap(top, 5);
        // The bell button is kept in releaseBell so that displayRelease can tint and animate it
        // when an update is found.
        releaseBell = addHeaderAction(top, R.drawable.nav_bell, R.string.notifications,
                this::notifications);
        addHeaderAction(top, R.drawable.nav_settings, R.string.settings,
                () -> showPage("Ustawienia", true));
        addHeaderAction(top, R.drawable.nav_profile, R.string.profile, this::profile);
        main.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(34)));
        TvUi.gap(main, 5);
        pageBody = new FrameLayout(this);
        main.addView(pageBody, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        TvUi.gap(main, 12);
        // The import bar starts hidden. importing and refreshPartner show it while either a
        // playlist import or a partner fetch is running.
        importBar = BusyIndicator.add(main, 35);
        importBar.setVisibility(View.GONE);
        // Holds the device MAC/key pair. showPage makes it visible only on Settings, or on Start
        // when the restore has finished and no catalog is loaded.
        credentials = TvUi.row(this);
        credentials.setGravity(Gravity.CENTER);
        credentials.setBackground(TvUi.bg(this, TvUi.PANEL, TvUi.BLUE, 8));
        credentials.setPadding(dp(10), dp(5), dp(10), dp(5));
        main.addView(credentials);
    }

    /**
     * Rebuilds the page body for target. Focus on Start is recorded before anything is torn down,
     * because teardown removes the focused view. Detail dialogs, search, browse and home art are
     * then closed so that only one page's objects stay alive. focusChild is true if the caller
     * asked for it or if focus is currently inside the body.
     */
    void showPage(String target, boolean focusList) {
        if (homeSeriesArt != null) {
            homeSeriesArt.close();
            homeSeriesArt = null;
        }
        // The empty case is Start after the restore has finished with no catalog loaded. That is
        // the state where the device credentials are shown for setup.
        boolean empty = target.equals("Start") && !restoring && catalog == null;
        credentials.setVisibility(target.equals("Ustawienia") || empty ? View.VISIBLE : View.GONE);
        if (empty) showCredentials();
        boolean returningHome = target.equals("Start") && !page.equals("Start");
        if (page.equals("Start") && !target.equals("Start")) {
            homeOrigin = getCurrentFocus();
        }
        boolean focusChild = focusList || pageBody.findFocus() != null;
        homeSearch.setVisibility(target.equals("Start") ? View.VISIBLE : View.GONE);
        sidebar.setVisibility(target.equals("Start") ? View.VISIBLE : View.GONE);
        back.setVisibility(target.equals("Start") ? View.GONE : View.VISIBLE);
        if (movieDetail != null) movieDetail.dialog.dismiss();
        if (seriesDetail != null) seriesDetail.dialog.dismiss();
        if (searchPage != null) {
            searchPage.close();
            searchPage = null;
        }
        if (browse != null) {
            browse.close();
            browse = null;
        }
        page = target;
        pageTitle.setText(target.equals("Start") ? "" : pageLabel(target));
        pageBody.removeAllViews();
        // The Partner page's logo view has just been removed from the body, so the reference is
        // cleared and loadLogo will not update a detached view.
        detailPartnerLogo = null;
        updateBrand();
        for (int i = 0; i < navigation.size(); i++) {
            navigation.get(i).setSelected(menuPages[i].equals(target));
        }
        // Library keys build a CatalogPage or SearchPage. Any other key gets a scroll panel: Start
        // and Partner have their own builders, and every other key, including "Playlisty" and
        // "Ustawienia", gets showSettings.
        Catalog.Section section = section(target);
        if (section != null) {
            showLibrary(section, target.equals("Ulubione"), focusChild);
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFocusable(false);
        LinearLayout panel = TvUi.column(this);
        panel.setPadding(dp(3), dp(3), dp(3), dp(4));
        scroll.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        pageBody.addView(scroll);
        if (target.equals("Start")) showHome(panel, focusChild);
        else if (target.equals("Partner")) showPartner(panel, focusChild);
        else showSettings(panel, focusChild);
        // Focus goes back to the earlier home view only when arriving at Start from another page,
        // and only if that view is still attached and shown.
        if (returningHome && homeOrigin != null && homeOrigin.isShown()
                && homeOrigin.isAttachedToWindow()) {
            homeOrigin.requestFocus();
        }
    }

    private TextView addButton(LinearLayout parent, String label, Runnable action) {
        TextView button = TvUi.button(this, label, accent, action);
        parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }

    private void updateBrand() {
        if (sidebarPartner == null) return;
        // The partner name is shown only when a partner config is cached; the preview partner's
        // name is never shown in the sidebar.
        sidebarPartner.setText(data.prefs.contains("partner_cache") ? partner.name : "");
        // The sidebar logo appears only after loadLogo has fetched a bitmap. Otherwise it is
        // cleared and takes no space.
        if (partnerLogo != null) {
            sidebarLogo.setImageBitmap(partnerLogo);
            sidebarLogo.setContentDescription("Logo: " + partner.name);
            sidebarLogo.setVisibility(View.VISIBLE);
        } else {
            sidebarLogo.setImageDrawable(null);
            sidebarLogo.setVisibility(View.GONE);
        }
        for (TextView item : navigation) item.setBackground(TvUi.navBg(this));
    }

    private LinearLayout card() {
        LinearLayout panel = TvUi.column(this);
        panel.setPadding(dp(20), dp(18), dp(20), dp(18));
        panel.setBackground(TvUi.bg(this, TvUi.PANEL, TvUi.BORDER, 14));
        return panel;
    }

    private void label(LinearLayout parent, String text) {
        TextView heading = TvUi.bold(this, text, 11, accent);
        heading.setLetterSpacing(.12f);
        parent.addView(heading);
        TvUi.gap(parent, 10);
    }

    /**
     * Maps page keys to catalog sections. Favorites, recent and search all read ALL and differ
     * only in how showLibrary configures them. Keys that return null are shown as scroll panels.
     */
    private Catalog.Section section(String target) {
        switch (target) {
            case "Telewizja":
                return Catalog.Section.LIVE;
            case "VOD":
                return Catalog.Section.VOD;
            case "Filmy":
                return Catalog.Section.MOVIES;
            case "Seriale":
                return Catalog.Section.SERIES;
            case "Sport":
                return Catalog.Section.SPORT;
            case "Dla dzieci":
                return Catalog.Section.CHILDREN;
            case "Ulubione":
            case "Ostatnio oglądane":
            case "Search":
                return Catalog.Section.ALL;
            default:
                return null;
        }
    }

    /**
     * labels runs parallel to menuPages. Keys outside the menu get special labels or are returned
     * unchanged, so "VOD" shows literally.
     */
    private String pageLabel(String page) {
        int[] labels = {
                R.string.home, R.string.live, R.string.movies, R.string.series,
                R.string.sport, R.string.kids, R.string.favorites, R.string.recent,
                R.string.playlists, R.string.settings};
        for (int i = 0; i < menuPages.length; i++) {
            if (menuPages[i].equals(page)) return getString(labels[i]);
        }
        if ("Search".equals(page)) return getString(R.string.search);
        if ("Partner".equals(page)) return getString(R.string.partner);
        return page;
    }

    private ImageButton addHeaderAction(LinearLayout parent, int resource,
            int title, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(resource);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setContentDescription(getString(title));
        button.setBackground(TvUi.navBg(this));
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(dp(33), dp(32)));
        // Only the bell rings when it receives focus. ringBell does nothing unless a release is
        // pending.
        if (resource == R.drawable.nav_bell) {
            button.setOnFocusChangeListener((view, focused) -> {
                if (focused) ringBell();
            });
        }
        return button;
    }

    /**
     * Replaces the whole content view with one centered button per entry in AppLocale.CODES and
     * NAMES. Picking one stores the code and recreates the activity into the normal setup. The
     * first button gets focus so a remote can select straight away.
     */
    private void showFirstLanguage() {
        ScrollView screen = new ScrollView(this);
        screen.setBackgroundColor(TvUi.BG);
        screen.setFillViewport(true);
        LinearLayout panel = TvUi.column(this);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(16), dp(12), dp(16), dp(12));
        screen.addView(panel);
        TvUi.BrandMark mark = new TvUi.BrandMark(this);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(mark, new LinearLayout.LayoutParams(dp(210), dp(44)));
        TvUi.gap(panel, 14);
        TextView title = TvUi.bold(this,
                getString(R.string.choose_first_language), 23, TvUi.TEXT);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TvUi.gap(panel, 14);
        TextView first = null;
        for (int i = 0; i < AppLocale.CODES.length; i++) {
            String code = AppLocale.CODES[i];
            TextView item = TvUi.button(this, AppLocale.NAMES[i],
                    TvUi.BLUE, () -> {
                        AppLocale.select(this, code);
                        recreate();
                    });
            item.setPadding(dp(16), 0, dp(16), 0);
            item.setGravity(Gravity.CENTER);
            item.setMinHeight(0);
            panel.addView(item, new LinearLayout.LayoutParams(dp(280), dp(42)));
            if (first == null) first = item;
            TvUi.gap(panel, 4);
        }
        setContentView(screen);
        if (first != null) first.requestFocus();
    }

    private void chooseLanguage() {
        // Blocked while an import is running, because recreate would restart the activity. checked
        // is -1 when the current language is not in CODES; then no item is preselected and any
        // pick is applied.
        if (loading) return;
        String current = AppLocale.current(this).getLanguage();
        int checked = Arrays.asList(AppLocale.CODES).indexOf(current);
        new AlertDialog.Builder(this)
                .setTitle(R.string.language)
                .setSingleChoiceItems(AppLocale.NAMES, checked, (dialog, index) -> {
                    dialog.dismiss();
                    if (index == checked) return;
                    AppLocale.select(this, AppLocale.CODES[index]);
                    recreate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * True only with a cached partner config and at least one of title or body non-empty. The
     * preview partner therefore never counts as an announcement.
     */
    private boolean hasAnnouncement() {
        return data.prefs.contains("partner_cache") && (!partner.messageTitle.isEmpty()
                || !partner.messageBody.isEmpty());
    }

    /**
     * Fetches release info only when the deadline has passed and no fetch is running. The deadline
     * moves 15 minutes ahead before the fetch, so failures also wait out the interval. Fetch
     * errors become null, which clears the bell. The poll is always reposted for the remaining
     * time, at least 1 s later: called 100 s after a fetch, it reposts in 800 s.
     */
    private void checkRelease() {
        handler.removeCallbacks(pollRelease);
        long now = SystemClock.elapsedRealtime();
        if (now >= nextReleaseCheck && !checkingRelease) {
            checkingRelease = true;
            nextReleaseCheck = now + 15 * 60_000L;
            workers.execute(() -> {
                PlayerRelease fetched = null;
                try {
                    fetched = PlayerRelease.fetch(20);
                } catch (IOException | JSONException ignored) {
                }
                PlayerRelease found = fetched;
                ui(() -> {
                    checkingRelease = false;
                    displayRelease(found);
                });
            });
        }
        handler.postDelayed(pollRelease, Math.max(1_000L, nextReleaseCheck - now));
    }

    /**
     * A null release removes the tint and animation. A found release tints the bell and rings it.
     * The content description changes to match either way.
     */
    void displayRelease(PlayerRelease found) {
        release = found;
        if (release == null) {
            releaseBell.clearAnimation();
            releaseBell.clearColorFilter();
        } else {
            releaseBell.setColorFilter(0xFFFF5064);
            ringBell();
        }
        releaseBell.setContentDescription(getString(release == null
                ? R.string.notifications : R.string.update_title));
    }

    /**
     * Swings the bell from −13° to 13° around a pivot at half its width and a quarter of its
     * height. Each swing takes 130 ms and reverses three more times, four swings in all. It is
     * skipped when there is no release or the bell is not on screen.
     */
    private void ringBell() {
        if (release == null || !releaseBell.isShown()) return;
        android.view.animation.RotateAnimation ring = new android.view.animation.RotateAnimation(
                -13, 13, releaseBell.getWidth() * .5f, releaseBell.getHeight() * .25f);
        ring.setDuration(130);
        ring.setRepeatMode(android.view.animation.Animation.REVERSE);
        ring.setRepeatCount(3);
        releaseBell.startAnimation(ring);
    }

    /**
     * With no release pending, the bell opens announcements directly. Otherwise it offers the
     * update, plus an announcements button when one exists. OK does nothing while an
     * UpdateTransition is already showing, so repeated presses do not stack transitions.
     */
    private void notifications() {
        PlayerRelease pending = release;
        if (pending == null) {
            announcements();
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_question, pending.name))
                .setNegativeButton(R.string.update_later, null)
                .setPositiveButton(android.R.string.ok, (clicked, which) -> {
                    if (updateTransition != null && updateTransition.isShowing()) return;
                    updateTransition = new UpdateTransition(this, pending);
                });
        if (hasAnnouncement()) {
            dialog.setNeutralButton(R.string.notifications, (clicked, which) -> announcements());
        }
        dialog.show();
    }

    /**
     * Falls back to the generic title when the announcement has no title, and to a "no
     * notifications" body when there is no announcement.
     */
    private void announcements() {
        message(hasAnnouncement() && !partner.messageTitle.isEmpty()
                        ? partner.messageTitle
                        : getString(R.string.notifications),
                hasAnnouncement() ? partner.messageBody : getString(R.string.no_notifications));
    }

    private void profile() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile)
                .setMessage(expiryText())
                .setPositiveButton(R.string.playlists, (dialog, which) -> showPage("Playlisty", true))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The hero and shortcut tiles are always built. Below them the content depends on state: the
     * restore panel, add-playlist and demo actions when the playlist is empty, or recent live
     * channels followed by the optional film and series shelves. Search takes focus unless the
     * restore failed, in which case restorePanel has already focused Retry.
     */
    private void showHome(LinearLayout parent, boolean focusSearch) {
        parent.setClipChildren(false);
        parent.setClipToPadding(false);
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(TvUi.bg(this, WelcomeArt.NAVY, 0, 10));
        hero.setClipToOutline(true);
        hero.setForeground(TvUi.bg(this, 0, TvUi.BORDER, 10));
        hero.addView(new WelcomeArt(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout copy = TvUi.column(this);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        copy.setPadding(dp(19), dp(6), dp(2), dp(6));
        copy.addView(TvUi.text(this, getString(R.string.welcome),
                16, TvUi.TEXT));
        TvUi.gap(copy, 5);
        copy.addView(new TvUi.BrandMark(this), new LinearLayout.LayoutParams(dp(247), dp(50)));
        TvUi.gap(copy, 6);
        copy.addView(TvUi.text(this, getString(R.string.hero_subtitle), 12,
                TvUi.MUTED));
        hero.addView(copy, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        parent.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, dp(147)));
        TvUi.gap(parent, 5);
        LinearLayout shortcuts = TvUi.row(this);
        shortcuts.setClipChildren(false);
        shortcuts.setClipToPadding(false);
        int[] labels = {R.string.live, R.string.movies, R.string.series,
                R.string.sport, R.string.kids, R.string.favorites};
        String[] targets = {"Telewizja", "Filmy", "Seriale", "Sport",
                "Dla dzieci", "Ulubione"};
        // Two six-color palettes picked by the "turquoise_tiles" setting; entry i colors tile i,
        // which opens targets[i].
        final int[] colors = data.prefs.getBoolean("turquoise_tiles", false)
                ? new int[]{0xFF28D9EC, 0xFF96E6EC, 0xFF42C8D9, 0xFF57DBC7,
                0xFF9EE0E5, 0xFF34CCDE}
                : new int[]{0xFF00BAFF, 0xFFA057FF, 0xFFFF269D, 0xFF0CE99D,
                0xFFFF9D23, 0xFF00ACFF};
        for (int i = 0; i < targets.length; i++) {
            String target = targets[i];
            shortcuts.addView(new NeonTile(this, getString(labels[i]), i,
                    colors[i], () -> showPage(target, true)),
                    new LinearLayout.LayoutParams(0, dp(96), 1));
        }
        parent.addView(shortcuts, new LinearLayout.LayoutParams(MATCH_PARENT, dp(96)));
        TvUi.gap(parent, 6);

        if (restoring || restoreFailed) {
            restorePanel(parent, focusSearch);
        } else if (channels.isEmpty()) {
            addButton(parent, getString(R.string.add_m3u), this::playlistDialog);
            TvUi.gap(parent, 7);
            addButton(parent, getString(R.string.test_player), this::playDemo);
        } else {
            List<Channel> recent = new ArrayList<>();
            // Groups listed under the lineup's "hidden" values are left out, and only live
            // channels are kept, so films and episodes never appear in the recent-channels shelf.
            Set<String> hidden = new HashSet<>(new Lineup(data, catalog).values("hidden"));
            for (Channel item : data.recent(catalog)) {
                if (Catalog.classify(item) == Catalog.Section.LIVE && !hidden.contains(item.group)) {
                    recent.add(item);
                }
            }
            parent.addView(TvUi.bold(this, getString(R.string.recent_channels), 15, TvUi.TEXT));
            TvUi.gap(parent, 6);
            if (recent.isEmpty()) parent.addView(TvUi.text(this, getString(R.string.no_history), 12, TvUi.MUTED));
            else {
                parent.addView(new CoverShelf(this, recent, thumbs,
                        accent, false, this::play), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            // Both shelves default to shown. Their rows were computed once in useSnapshot, not on
            // each rebuild.
            if (data.prefs.getBoolean("home_movies", true)) {
                TvUi.gap(parent, 9);
                showLatestFilms(parent);
            }
            if (data.prefs.getBoolean("home_series", true)) {
                TvUi.gap(parent, 9);
                showLatestSeries(parent);
            }
        }

        if (hasAnnouncement()) {
            TvUi.gap(parent, 8);
            LinearLayout panel = card();
            panel.setPadding(dp(14), dp(10), dp(14), dp(10));
            TvUi.focusable(panel, accent);
            panel.setOnClickListener(view -> showPage("Partner", true));
            panel.addView(TvUi.bold(this, partner.messageTitle.isEmpty() ? partner.name : partner.messageTitle, 14, TvUi.TEXT));
            TextView body = TvUi.text(this, partner.messageBody, 12, TvUi.MUTED);
            body.setMaxLines(2);
            panel.addView(body);
            parent.addView(panel);
        }
        if (focusSearch && !restoreFailed) homeSearch.requestFocus();
    }

    private void showLatestSeries(LinearLayout parent) {
        List<Channel> latest = newestSeries;
        parent.addView(TvUi.bold(this, getString(R.string.latest_series), 15, TvUi.TEXT));
        TvUi.gap(parent, 6);
        if (latest.isEmpty()) {
            parent.addView(TvUi.text(this, getString(R.string.no_series), 12, TvUi.MUTED));
        } else {
            // Each call creates a new HomeSeriesArt. showPage closes the previous one at the start
            // of every rebuild, and openSeries, onStart and onStop pause and resume it.
            homeSeriesArt = new HomeSeriesArt(this, catalog);
            parent.addView(new CoverShelf(this, latest, thumbs, accent, true,
                    this::openSeries, homeSeriesArt),
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    private void showLatestFilms(LinearLayout parent) {
        List<Channel> latest = newestFilms;
        parent.addView(TvUi.bold(this, getString(R.string.latest_films), 15, TvUi.TEXT));
        TvUi.gap(parent, 6);
        if (latest.isEmpty()) {
            parent.addView(TvUi.text(this, getString(R.string.no_films), 12, TvUi.MUTED));
        } else {
            parent.addView(new CoverShelf(this, latest, thumbs, accent, true,
                    this::play), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    boolean globalSearch() {
        return page.equals("Search");
    }

    /**
     * Order matters: the restore state wins, then an empty playlist shows add and demo actions,
     * then the Search key builds a SearchPage from the last submitted query. Every other section
     * gets a CatalogPage, switched to its recent list on the history page.
     */
    private void showLibrary(Catalog.Section section, boolean favoritesOnly, boolean focusContent) {
        if (restoring || restoreFailed) {
            LinearLayout empty = card();
            restorePanel(empty, focusContent);
            pageBody.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        if (channels.isEmpty()) {
            LinearLayout empty = card();
            label(empty, getString(R.string.your_playlist));
            empty.addView(TvUi.bold(this, getString(R.string.add_start), 25, TvUi.TEXT));
            TvUi.gap(empty, 12);
            TextView add = addButton(empty, getString(R.string.add_playlist), this::playlistDialog);
            TvUi.gap(empty, 8);
            addButton(empty, getString(R.string.test_player), this::playDemo);
            pageBody.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            if (focusContent) add.requestFocus();
            return;
        }
        if (globalSearch()) {
            searchPage = new SearchPage(this, pageBody, catalog, thumbs, workers, accent,
                    submittedQuery);
            return;
        }
        browse = new CatalogPage(this, pageBody, overlay, catalog, section, favoritesOnly,
                data, thumbs, handler, workers, accent, this::play);
        if (page.equals("Ostatnio oglądane")) browse.showRecent();
        if (focusContent) browse.focus();
    }

    void rememberSearch(String query) {
        submittedQuery = query;
    }

    /**
     * Only one movie detail opens at a time. Its close callback clears the field and tells the
     * catalog page to refresh personal data, so changes made in the detail show up in the list.
     */
    void openMovie(Channel movie) {
        if (movieDetail != null) return;
        movieDetail = new MovieDetail(this, movie, data, thumbs, accent, () -> {
            movieDetail = null;
            CatalogPage current = browse;
            if (current != null) current.refreshPersonal();
        });
    }

    void openSeries(Channel series) {
        // Ignored while a series detail is open or no catalog is loaded. Home art is paused while
        // the detail is up and resumed on close only if the activity is still in the foreground.
        if (seriesDetail != null || catalog == null) return;
        if (homeSeriesArt != null) homeSeriesArt.pause();
        seriesDetail = new SeriesDetail(this, catalog, data, thumbs, workers, accent,
                series, this::play, () -> {
            seriesDetail = null;
            if (portalForeground && homeSeriesArt != null) homeSeriesArt.resume();
            CatalogPage current = browse;
            if (current != null) current.refreshPersonal();
        });
    }

    /**
     * Non-live items with more than 10 s of saved progress ask whether to resume or start over.
     * Live channels, and items under that threshold, always start at 0.
     */
    void play(Channel channel) {
        if (Catalog.classify(channel) != Catalog.Section.LIVE
                && data.progressPosition(channel.id) > 10_000L) {
            long saved = data.progressPosition(channel.id);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.resume_title))
                    .setMessage(channel.name)
                    .setPositiveButton(getString(R.string.resume_from)
                            + formatPosition(saved), (dialog, ignored) -> launchPlayer(channel, saved))
                    .setNeutralButton(getString(R.string.from_start), (dialog, ignored) ->
                            launchPlayer(channel, 0))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
            return;
        }
        launchPlayer(channel, 0);
    }

    /**
     * Whole hours are not wrapped. 3725000 ms gives 3725 s, which formats as 01:02:05, and 100
     * hours formats as 100:00:00.
     */
    private String formatPosition(long milliseconds) {
        long total = milliseconds / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                total / 3600L, total / 60L % 60L, total % 60L);
    }

    void openPlaybackOptions(Channel channel) {
        openPlaybackMode(channel, "cc");
    }

    void openPlaybackMode(Channel channel, String mode) {
        launchPlayer(channel, 0, mode);
    }

    private void launchPlayer(Channel channel, long startPosition) {
        launchPlayer(channel, startPosition, "");
    }

    /**
     * The stream URL is resolved asynchronously through ProviderAccess. A null URL shows a
     * provider error instead of opening the player. The series file name is passed only for series
     * items when a catalog is loaded. The player is opened for a result, so onActivityResult can
     * refresh Start afterwards.
     */
    private void launchPlayer(Channel channel, long startPosition, String mode) {
        ProviderAccess.resolve(this, channel, url -> {
            if (url == null) {
                toast(getString(R.string.provider_error));
                return;
            }
            startActivityForResult(new Intent(this, PlayerActivity.class)
                    .putExtra("mode", mode)
                    .putExtra("url", url).putExtra("name", channel.name)
                    .putExtra("id", channel.id).putExtra("mime", channel.mimeType)
                    .putExtra("resume", startPosition)
                    .putExtra("seriesFile", catalog != null
                            && Catalog.classify(channel) == Catalog.Section.SERIES
                            ? catalog.file.getName() : "")
                    .putExtra("vod", Catalog.classify(channel) != Catalog.Section.LIVE),
                    PLAYER_REQUEST);
        });
    }

    private void playDemo() {
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("demo", true).putExtra("name", getString(R.string.app_name)));
    }

    /**
     * Secret fields use the password input variation so the address is masked; other fields use
     * the URI variation.
     */
    private EditText edit(String hint, boolean secret) {
        EditText input = new MonsterField(this);
        input.setTextColor(TvUi.TEXT);
        input.setHintTextColor(TvUi.MUTED);
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        input.setBackground(TvUi.focusBg(this, accent, false));
        input.setInputType((secret
                ? android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                : android.text.InputType.TYPE_TEXT_VARIATION_URI)
                | android.text.InputType.TYPE_CLASS_TEXT);
        input.setTypeface(TvUi.font(this, false));
        return input;
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    private void message(String title, String value) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(value).setPositiveButton("OK", null).show();
    }

    /**
     * Logo view on the Partner page. showPage clears it when the page is torn down, and loadLogo
     * fills it when a fetched bitmap arrives while that page is shown.
     */
    private ImageView detailPartnerLogo;
    /**
     * The status line shows partnerStatus, which refreshPartner sets to empty while a fetch runs
     * and to a time or a cache notice when it ends.
     */
    private void showPartner(LinearLayout parent, boolean focusActions) {
        LinearLayout branding = card();
        label(branding, getString(R.string.partner_brand));
        LinearLayout brand = TvUi.row(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        detailPartnerLogo = new ImageView(this);
        detailPartnerLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        detailPartnerLogo.setContentDescription("Logo: " + partner.name);
        if (partnerLogo != null) detailPartnerLogo.setImageBitmap(partnerLogo);
        else detailPartnerLogo.setImageResource(R.drawable.ic_launcher);
        brand.addView(detailPartnerLogo, new LinearLayout.LayoutParams(dp(90), dp(64)));
        TvUi.gap(brand, 18);
        brand.addView(TvUi.bold(this, partner.name, 24, TvUi.TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        branding.addView(brand);
        TvUi.gap(branding, 20);
        if (partner.messageTitle.isEmpty() && partner.messageBody.isEmpty()) {
            branding.addView(TvUi.text(this, getString(R.string.no_message), 16, TvUi.MUTED));
        } else {
            if (!partner.messageTitle.isEmpty()) {
                branding.addView(TvUi.bold(this, partner.messageTitle, 20, TvUi.TEXT));
                TvUi.gap(branding, 10);
            }
            branding.addView(TvUi.text(this, partner.messageBody, 16, TvUi.MUTED));
        }
        TvUi.gap(branding, 15);
        branding.addView(TvUi.text(this, partnerStatus, 12, accent));
        parent.addView(branding);

        TvUi.gap(parent, 14);
        LinearLayout connection = card();
        connection.addView(TvUi.bold(this, getString(R.string.alpha_branding), 20, TvUi.TEXT));
        TvUi.gap(connection, 9);
        connection.addView(TvUi.text(this, getString(R.string.partner_help), 14, TvUi.MUTED));
        TvUi.gap(connection, 16);
        TextView preview = addButton(connection, getString(R.string.edit_preview), this::localPartnerDialog);
        TvUi.gap(connection, 8);
        addButton(connection, getString(R.string.connect_config), this::partnerUrlDialog);
        TvUi.gap(connection, 8);
        addButton(connection, getString(R.string.check_config), () -> refreshPartner(true));
        parent.addView(connection);
        if (focusActions) preview.requestFocus();
    }

    /**
     * Also serves "Playlisty" and any other key that is neither a library, Start nor Partner. The
     * settings-only groups, the credentials and the group editor appear only on "Ustawienia". The
     * width is min(850 dp, screen width − 40 dp). While restoring or after a failure, it stops
     * after the restore panel, leaving only the guide and portal actions.
     */
    private void showSettings(LinearLayout parent, boolean focusActions) {
        boolean settingsPage = page.equals("Ustawienia");
        parent.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout columns = TvUi.row(this);
        int settingsWidth = Math.min(dp(850), getResources().getDisplayMetrics().widthPixels - dp(40));
        parent.addView(columns, new LinearLayout.LayoutParams(settingsWidth, WRAP_CONTENT));
        LinearLayout left = TvUi.column(this);
        LinearLayout right = TvUi.column(this);
        columns.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TvUi.gap(columns, 12);
        columns.addView(right, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout sources = settingGroup(left, getString(R.string.playlists));
        TextView guide = settingAction(sources, R.string.epg_source, this::guideDialog);
        settingAction(sources, R.string.portal_sync, this::syncPortal);
        if (settingsPage) {
            showCredentials();
            // The group editor needs a loaded catalog. Its button is disabled without one, and the
            // lambda checks again before use.
            TextView groups = settingAction(sources, R.string.edit_groups, () -> {
                if (catalog != null) new Lineup(data, catalog).editVisibility(this, catalog,
                        () -> showPage(page, true));
            });
            groups.setEnabled(catalog != null);
            LinearLayout personalize = settingGroup(right, getString(R.string.personalize_home));
            addSwitch(personalize, R.string.turquoise_tiles, "turquoise_tiles", false);
            addSwitch(personalize, R.string.clock_12, "clock_12",
                    "en".equals(AppLocale.current(this).getLanguage()));
            addSwitch(personalize, R.string.latest_films, "home_movies", true);
            addSwitch(personalize, R.string.latest_series, "home_series", true);
            LinearLayout playback = settingGroup(right, getString(R.string.playback_section));
            addSwitch(playback, R.string.show_quality, "show_quality", false);
            settingAction(playback, R.string.parent_lock, () -> FamilyLock.settings(this));
            settingAction(playback, R.string.speed_title, () -> openConnectionTest(
                    "https://speed.cloudflare.com/__down"));
        }
        if (restoring || restoreFailed) {
            restorePanel(left, focusActions);
            return;
        }
        LinearLayout playlist = settingGroup(settingsPage ? left : right, getString(R.string.programs));
        playlist.addView(TvUi.bold(this, channels.isEmpty() ? getString(R.string.no_playlist)
                : channels.size() + getString(R.string.entries), 15, TvUi.TEXT));
        if (catalog != null) {
            // Free space is measured on the volume holding the catalog file, and shown together
            // with the file's own size.
            long free = new StatFs(catalog.file.getParent()).getAvailableBytes();
            playlist.addView(TvUi.text(this, getString(R.string.catalog_stats,
                    catalog.size(Catalog.Section.LIVE, Catalog.ALL_GROUP),
                    catalog.size(Catalog.Section.MOVIES, Catalog.ALL_GROUP),
                    catalog.seriesCount,
                    catalog.size(Catalog.Section.SERIES, Catalog.ALL_GROUP),
                    Formatter.formatFileSize(this, catalog.file.length()),
                    Formatter.formatFileSize(this, free)),
                    13, TvUi.MUTED));
        }
        settingAction(sources, R.string.change_url, this::playlistDialog);
        settingAction(sources, R.string.choose_m3u, this::choosePlaylist);
        TextView provider = TvUi.button(this, "Xtream Codes  /  Stalker · MAG", accent,
                () -> new AlertDialog.Builder(this)
                        .setItems(new String[]{"Xtream Codes", "Stalker / MAG"},
                                (dialog, choice) -> providerDialog(choice == 1)).show());
        provider.setMinHeight(dp(34));
        provider.setTextSize(13);
        sources.addView(provider);
        // Portal catalogs refresh by a forced portal sync. Others reload the saved URL, and an
        // empty URL means the playlist came from a file, so the user is asked to pick it again.
        settingAction(sources, R.string.refresh, () -> {
            if (catalog != null && catalog.portal) {
                syncPortal();
                return;
            }
            String saved = data.playlistUrl();
            if (saved.isEmpty()) {
                message(getString(R.string.no_url), getString(R.string.file_again));
            } else loadUrl(saved);
        });
        if (!channels.isEmpty()) {
            settingAction(sources, R.string.remove_source, () -> {
                if (loading) return;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.remove_question)
                        .setMessage(R.string.remove_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.remove, (dialog, which) -> {
                            // The generation is bumped before clearing, so any restore, import or
                            // expiry lookup still in flight drops its result instead of bringing
                            // back the removed playlist.
                            playlistGeneration++;
                            data.clearPlaylist();
                            useSnapshot(null);
                            showPage(page, true);
                        })
                        .show();
            });
        }
        LinearLayout app = settingGroup(right, getString(R.string.app_name));
        settingAction(app, R.string.test_av, this::playDemo);
        settingAction(app, R.string.personalize, () -> showPage("Partner", true));
        if (focusActions) guide.requestFocus();
    }

    private LinearLayout settingGroup(LinearLayout parent, String title) {
        LinearLayout group = TvUi.column(this);
        group.setPadding(dp(13), dp(10), dp(13), dp(9));
        group.setBackground(TvUi.bg(this, TvUi.PANEL, TvUi.BORDER, 9));
        parent.addView(group);
        TvUi.gap(parent, 8);
        group.addView(TvUi.bold(this, title, 13, TvUi.SOFT));
        TvUi.gap(group, 6);
        return group;
    }

    private TextView settingAction(LinearLayout parent, int label, Runnable action) {
        TextView button = TvUi.button(this, getString(label), accent, action);
        button.setMinHeight(0);
        button.setTextSize(13);
        button.setPadding(dp(10), dp(4), dp(10), dp(4));
        parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, dp(33)));
        TvUi.gap(parent, 3);
        return button;
    }

    /**
     * Shows two label/value pairs, MAC and key, from data.devicePair, 24 dp apart. If that call
     * throws, a single error message replaces them.
     */
    private void showCredentials() {
        credentials.removeAllViews();
        try {
            String[] identity = data.devicePair();
            for (int i = 0; i < 2; i++) {
                if (i == 1) TvUi.gap(credentials, 24);
                credentials.addView(TvUi.bold(this, i == 0 ? "MAC" : getString(R.string.key_short),
                        11, TvUi.SOFT));
                TvUi.gap(credentials, 7);
                credentials.addView(TvUi.text(this, identity[i], 14, TvUi.TEXT));
            }
        } catch (Exception ignored) {
            credentials.addView(TvUi.text(this, getString(R.string.save_config_failed),
                    13, TvUi.MUTED));
        }
    }

    /**
     * Each toggle writes its preference key as soon as it changes. "clock_12" also redraws the
     * clock at once instead of waiting for the next minute tick.
     */
    private void addSwitch(LinearLayout parent, int title, String key, boolean defaultValue) {
        Switch toggle = new Switch(this);
        toggle.setText(title);
        toggle.setTextSize(13);
        toggle.setTypeface(TvUi.font(this, false));
        toggle.setTextColor(TvUi.TEXT);
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.setPadding(dp(10), 0, dp(10), 0);
        toggle.setBackground(TvUi.focusBg(this, accent, false));
        toggle.setChecked(data.prefs.getBoolean(key, defaultValue));
        toggle.setFocusable(true);
        toggle.setOnCheckedChangeListener((view, checked) -> {
            data.prefs.edit().putBoolean(key, checked).apply();
            if ("clock_12".equals(key)) {
                clock.setText(TvUi.clock(this).format(new Date()));
            }
        });
        parent.addView(toggle, new LinearLayout.LayoutParams(MATCH_PARENT, dp(34)));
        TvUi.gap(parent, 3);
    }

    private void openConnectionTest(String url) {
        // Any previous connection-test dialog is closed first, so only one runs at a time.
        if (connectionDialog != null) {
            connectionDialog.close();
        }
        connectionDialog = new ConnectionDialog(this, workers, url);
        connectionDialog.show();
    }

    /**
     * A non-empty typed address in manualSlot overrides the catalog's own guide. With no slot, or
     * an empty secret, guideAuto is used.
     */
    private void configureGuide() {
        String custom = manualSlot.isEmpty() ? "" : data.getSecret(manualSlot);
        schedules.configure(custom.isEmpty() ? guideAuto : custom);
    }

    String guideText(Channel channel) {
        // When schedules finishes loading in the background, the callback redraws the guide on the
        // current catalog page, if one is open.
        return schedules.text(this, channel, workers,
                () -> ui(() -> { if (browse != null) browse.updateGuide(); }));
    }

    /**
     * Without a catalog slot the address is stored under "guide_next_playlist". An empty value is
     * accepted and clears the typed address. OK is rewired after show so that an invalid URL
     * leaves the dialog open with an error on the field.
     */
    private void guideDialog() {
        EditText input = edit("https://…/guide.xml", true);
        input.setText(data.getSecret(manualSlot.isEmpty() ? "guide_next_playlist" : manualSlot));
        LinearLayout padded = TvUi.column(this);
        padded.setPadding(dp(18), dp(8), dp(18), dp(4));
        padded.addView(TvUi.text(this, getString(R.string.epg_hint), 13, TvUi.MUTED));
        padded.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.epg_source)
                .setView(padded)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String value = input.getText().toString().trim();
                    try {
                        if (!value.isEmpty()) PlaylistLoader.validUri(value);
                        data.putSecret(manualSlot.isEmpty()
                                ? "guide_next_playlist" : manualSlot, value);
                        configureGuide();
                        schedules.retry();
                        dialog.dismiss();
                    } catch (Exception e) {
                        input.setError(getString(R.string.bad_url));
                    }
                }));
        dialog.show();
    }

    /**
     * Text counts as playlist content when it starts with the #EXTM3U header (optionally after a
     * byte-order mark) or contains any newline. A single-line address stays a URL, while
     * "#EXTM3U\n…" is imported directly.
     */
    private static boolean pastedContent(String value) {
        return value.startsWith("#EXTM3U") || value.startsWith("\uFEFF#EXTM3U")
                || value.indexOf('\n') >= 0;
    }

    /**
     * The address field is prefilled with the saved URL unless it starts with one fixed internal
     * prefix. The reveal button toggles masking and puts the caret and selection back, clamped to
     * the text length.
     */
    private void playlistDialog() {
        if (loading || restoring) return;
        LinearLayout panel = TvUi.column(this);
        panel.setPadding(dp(24), dp(12), dp(24), dp(8));
        panel.addView(TvUi.text(this, getString(R.string.url_help), 14, TvUi.MUTED));
        TvUi.gap(panel, 12);
        LinearLayout inputRow = TvUi.row(this);
        EditText input = edit(getString(R.string.playlist_address), false);
        input.setText(data.playlistUrl().startsWith("https://mp-source.invalid/")
                ? "" : data.playlistUrl());
        input.setSingleLine(true);
        inputRow.addView(input, new LinearLayout.LayoutParams(0, dp(52), 1));
        TvUi.gap(inputRow, 8);
        boolean[] masked = {false};
        TextView reveal = TvUi.button(this, getString(R.string.hide), accent, () -> {});
        reveal.setContentDescription(getString(R.string.toggle_address));
        reveal.setOnClickListener(view -> {
            int start = input.getSelectionStart();
            int end = input.getSelectionEnd();
            // masked[0] true hides the address, and the label then offers "show".
            masked[0] = !masked[0];
            input.setTransformationMethod(masked[0]
                    ? PasswordTransformationMethod.getInstance()
                    : SingleLineTransformationMethod.getInstance());
            if (start >= 0 && end >= 0) {
                input.setSelection(Math.min(start, input.length()),
                        Math.min(end, input.length()));
            }
            reveal.setText(getString(masked[0] ? R.string.show : R.string.hide));
        });
        inputRow.addView(reveal, new LinearLayout.LayoutParams(dp(98), dp(52)));
        panel.addView(inputRow);
        String[] inlineData = {null};
        TextView pasteState = TvUi.text(this, "", 13, TvUi.SOFT);
        panel.addView(pasteState);
        TextView paste = TvUi.button(this, getString(R.string.paste_text), accent, () -> {
            String inline = MonsterField.clipboard(this).trim();
            if (inline.isEmpty()) {
                toast(getString(R.string.clipboard_empty));
                return;
            }
            // Content is kept aside instead of shown in the field. setText("") fires the watcher
            // below, which clears inlineData, so inlineData must be assigned after setText or the
            // paste would be lost.
            if (pastedContent(inline)) {
                input.setText("");
                inlineData[0] = inline;
                pasteState.setText(R.string.pasted_list);
            } else {
                input.setText(inline);
                input.setSelection(input.length());
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count,
                                                    int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before,
                                                int count) {
                // Any edit to the address throws away pasted content, so the text in the field is
                // what gets loaded.
                inlineData[0] = null;
                pasteState.setText("");
            }
            @Override public void afterTextChanged(Editable edited) { }
        });
        paste.setMinHeight(0);
        panel.addView(paste, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_playlist))
                .setView(panel)
                .setNegativeButton(getString(R.string.cancel), null)
                .setNeutralButton(getString(R.string.choose_file), (clicked, which) -> choosePlaylist())
                .setPositiveButton(getString(R.string.load), null)
                .create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String value = input.getText().toString().trim();
                // Without pasted content and with text that is not content, the field must be a
                // valid URI and is fetched by loadUrl. Otherwise the pasted text, or the content
                // typed into the field, is imported directly.
                if (inlineData[0] == null && !pastedContent(value)) {
                    try {
                        PlaylistLoader.validUri(value);
                    } catch (IOException e) {
                        input.setError(getString(R.string.bad_url));
                        return;
                    }
                    dialog.dismiss();
                    loadUrl(value);
                    return;
                }
                dialog.dismiss();
                loadPasted(inlineData[0] != null ? inlineData[0] : value);
            });
            input.requestFocus();
        });
        dialog.show();
    }

    /**
     * The bar reflects both activities, so finishing one while the other still runs keeps it
     * visible.
     */
    private void importing(boolean active) {
        loading = active;
        importBar.setVisibility(active || partnerLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the document provider for the file size. It returns -1 when the provider gives no size
     * or the query throws.
     */
    private long documentSize(Uri uri) {
        try (android.database.Cursor cursor = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (RuntimeException ignored) {
        }
        return -1L;
    }

    /**
     * Any pending poll is cancelled before scheduling, so there is never more than one. Nothing is
     * scheduled while the activity is in the background.
     */
    private void schedulePortal(long delay) {
        handler.removeCallbacks(portalPoll);
        if (portalForeground) handler.postDelayed(portalPoll, delay);
    }

    private void syncPortal() { checkPortal(true); }

    /**
     * After a success the backoff resets and the next poll comes in 30 s with a catalog, or 5 s
     * without one so a first assignment arrives soon. After a failure the current backoff is used,
     * and then doubled for next time.
     */
    private void portalDone(boolean success) {
        portalChecking = false;
        if (success) {
            portalRetry = 5_000L;
            schedulePortal(catalog != null ? 30_000L : 5_000L);
        } else {
            schedulePortal(portalRetry);
            portalRetry = Math.min(300_000L, portalRetry * 2L);
        }
    }

    /**
     * Checks are skipped while one is running, and put off by 2 s while a restore or import is
     * busy. The result is ignored if the activity has left the foreground, the generation changed,
     * or an import started. An order is imported when the check was explicit, the restore failed,
     * or its version differs from the applied one.
     */
    private void checkPortal(boolean explicit) {
        if (portalChecking) return;
        if (restoring || loading) { schedulePortal(2_000L); return; }
        portalChecking = true;
        int generation = playlistGeneration;
        boolean current = catalog != null && catalog.portal;
        workers.execute(() -> {
            try {
                if (portalClient == null) portalClient = new PortalClient(data);
                String applied = data.prefs.getString(PORTAL_VERSION, "");
                JSONObject order = portalClient.active(applied, current);
                String version = order == null ? "" : PortalClient.version(order);
                ui(() -> {
                    if (!portalForeground || generation != playlistGeneration || loading) {
                        portalDone(true);
                        return;
                    }
                    // For an already applied portal catalog with no source and an unknown expiry,
                    // a "url" order's address is used once per version to look up the expiry.
                    if (order != null && version.equals(applied) && current
                            && catalog.source.isEmpty() && expires == 0
                            && "url".equals(order.optString("kind"))
                            && !version.equals(migratedAccount)) {
                        migratedAccount = version;
                        lookupExpiry(order.optString("url"));
                    }
                    if (order != null && (explicit || restoreFailed
                            || !version.equals(applied))) {
                        importFromPortal(order, explicit);
                        return;
                    }
                    portalDone(true);
                    if (explicit && order == null) toast(getString(R.string.portal_ready));
                });
            } catch (Exception error) {
                ui(() -> {
                    portalDone(false);
                    if (explicit) message(getString(R.string.portal_sync),
                            getString(R.string.portal_error));
                });
            }
        });
    }

    /**
     * Reports "loading", "ready" or "error" back to the portal around the fetch. Only interactive
     * syncs show a failure dialog, while background polls just back off through portalDone(false).
     */
    private void importFromPortal(JSONObject order, boolean interactive) {
        importing(true);
        playlistGeneration++;
        data.playlistIO.execute(() -> {
            portalClient.report(order, "loading");
            try {
                SqlCatalog result = portalClient.fetch(data, order, progress);
                portalClient.report(order, "ready");
                ui(() -> {
                    importing(false);
                    restoreFailed = false;
                    restoring = false;
                    useSnapshot(result);
                    showPage(page, true);
                    portalDone(true);
                    toast(getString(R.string.loaded, result.total));
                });
            } catch (Exception e) {
                portalClient.report(order, "error");
                ui(() -> {
                    importing(false);
                    portalDone(false);
                    if (interactive) {
                        message(getString(R.string.import_failed), importError(e));
                    }
                });
            }
        });
    }

    /**
     * The pasted text is imported as UTF-8 bytes, and their exact length is passed as the size.
     */
    private void loadPasted(String pasted) {
        if (loading) return;
        importing(true);
        playlistGeneration++;
        data.playlistIO.execute(() -> {
            try {
                byte[] bytes = pasted.getBytes(StandardCharsets.UTF_8);
                SqlCatalog imported = data.importFile(new ByteArrayInputStream(bytes),
                        bytes.length, progress);
                ui(() -> {
                    importing(false);
                    restoreFailed = false;
                    restoring = false;
                    useSnapshot(imported);
                    showPage("Telewizja", true);
                    toast(getString(R.string.loaded, imported.total));
                });
            } catch (Exception error) {
                ui(() -> {
                    importing(false);
                    message(getString(R.string.import_failed), importError(error));
                });
            }
        });
    }

    /**
     * Stalker logins take a MAC instead of a password, so the password field is left out. The MAC
     * must be six hex pairs joined by colons, in any case, such as "0A:1B:2C:3D:4E:5F". The OK
     * handler is attached after show, because getButton returns null before that.
     */
    private void providerDialog(boolean stalker) {
        if (loading || restoring) return;
        LinearLayout panel = TvUi.column(this);
        panel.setPadding(dp(18), dp(10), dp(18), 0);
        EditText server = edit(getString(R.string.server_addr), false);
        EditText login = edit(getString(stalker ? R.string.stalker_mac : R.string.login_user), false);
        EditText secret = edit(getString(R.string.login_pass), true);
        panel.addView(server); panel.addView(login); if (!stalker) panel.addView(secret);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(stalker ? "Stalker / MAG" : "Xtream Codes").setView(panel)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.load, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String address = server.getText().toString().trim();
            String user = login.getText().toString().trim();
            String password = secret.getText().toString();
            try {
                if (stalker) {
                    ProviderAccess.portalEndpoint(address);
                    if (!user.matches("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")) {
                        login.setError(getString(R.string.stalker_mac));
                        return;
                    }
                } else ProviderAccess.xtream(address, user, password);
            } catch (Exception e) { server.setError(getString(R.string.bad_url)); return; }
            // Inputs are validated before the dialog closes. The Xtream endpoint is built again on
            // the worker and authenticated before the catalog import.
            dialog.dismiss(); importing(true); playlistGeneration++;
            data.playlistIO.execute(() -> {
            try {
                    SqlCatalog imported;
                    if (stalker) imported = data.importStalker(address, user);
                    else {
                        String endpoint = ProviderAccess.xtream(address, user, password);
                        ProviderAccess.authenticateXtream(endpoint);
                        imported = data.importXtream(endpoint);
                    }
                ui(() -> { importing(false); restoreFailed = false; restoring = false; useSnapshot(imported); showPage("Telewizja", true); });
                } catch (Exception e) { ui(() -> {importing(false); message(getString(R.string.import_failed), getString(R.string.provider_error));}); }
            });
        });
    }

    /**
     * Fetches and imports a playlist from a URL on playlistIO, then opens the live TV page.
     * Failures go through importError to get a readable reason.
     */
    private void loadUrl(String value) {
        if (loading) return;
        importing(true);
        playlistGeneration++;
        data.playlistIO.execute(() -> {
            try {
                SqlCatalog imported = data.importUrl(value, progress);
                ui(() -> {
                    importing(false);
                    restoreFailed = false;
                    restoring = false;
                    useSnapshot(imported);
                    showPage("Telewizja", true);
                    toast(getString(R.string.loaded, imported.total));
                });
            } catch (Exception error) {
                ui(() -> {
                    importing(false);
                    message(getString(R.string.import_failed), importError(error));
                });
            }
        });
    }

    /**
     * Each level of the cause chain is checked in turn, and the first match wins. An IOException
     * wrapping a SocketTimeoutException gives the timeout message, and a truncated download
     * reports how many bytes arrived. With no match, the outer exception's class decides between
     * the database message and safeError.
     */
    private String importError(Exception error) {
        // Look through the cause chain for a specific reason before the
        // generic SQLite fallback below.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLiteFullException
                    || (cause instanceof android.system.ErrnoException
                    && ((android.system.ErrnoException) cause).errno
                    == android.system.OsConstants.ENOSPC)) {
                return getString(R.string.disk_full);
            }
            if (cause instanceof PlaylistDownload.InterruptedTransfer) {
                long bytes = ((PlaylistDownload.InterruptedTransfer) cause).bytes;
                return getString(R.string.import_interrupted_count,
                        Formatter.formatFileSize(this, bytes));
            }
            if (cause instanceof java.net.SocketTimeoutException) {
                return getString(R.string.import_timeout);
            }
            if (cause instanceof java.net.UnknownHostException) {
                return getString(R.string.import_dns);
            }
            if (cause instanceof java.net.SocketException
                    || cause instanceof java.io.EOFException
                    || cause instanceof java.net.ProtocolException) {
                return getString(R.string.import_broken);
            }
            if (cause instanceof java.util.zip.ZipException) {
                return getString(R.string.import_compressed);
            }
        }
        if (error instanceof android.database.sqlite.SQLiteException) {
            return getString(R.string.import_db, error.getClass().getSimpleName());
        }
        return safeError(error,
                getString(R.string.import_other, error.getClass().getSimpleName()));
    }

    /**
     * A raw message is shown only in the Polish locale, only when it is under 180 characters,
     * contains no "://", and starts with one of a fixed list of Polish prefixes. Every other
     * message is replaced by the fallback, so addresses never reach the dialog.
     */
    private String safeError(Exception error, String fallback) {
        if (error instanceof SQLiteFullException) return getString(R.string.disk_full);
        String message = error.getMessage();
        if ("pl".equals(AppLocale.current(this).getLanguage())
                && message != null && message.length() < 180
                && !message.contains("://") && (message.startsWith("Pojedynczy wiersz ")
                || message.startsWith("Playlista ") || message.startsWith("Serwer ")
                || message.startsWith("Wpisz ") || message.startsWith("Adres ")
                || message.startsWith("Zbyt wiele ") || message.startsWith("Nieprawidłow")
                || message.startsWith("Nie znaleziono ") || message.startsWith("Nie można ")
                || message.startsWith("Nie udało się odczytać ")
                || message.startsWith("Strumień HLS ")
                || message.startsWith("Ta wersja ") || message.startsWith("Ten adres "))) {
            return message;
        }
        return fallback;
    }

    /**
     * Opens the system document picker for any file type. Devices without one get a message
     * suggesting the URL option.
     */
    private void choosePlaylist() {
        if (loading || restoring) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(picker, IMPORT_PLAYLIST); }
        catch (ActivityNotFoundException e) { message(getString(R.string.no_file_picker), getString(R.string.use_url)); }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent payload) {
        super.onActivityResult(request, result, payload);
        // Returning from the player while Start is shown (and no series detail is open) rebuilds
        // it without taking focus, so the recent shelves show the item just played.
        if (request == PLAYER_REQUEST && seriesDetail == null && page.equals("Start")) showPage(page, false);
        if (request != IMPORT_PLAYLIST || result != RESULT_OK || payload == null
                || payload.getData() == null) return;
        Uri selected = payload.getData();
        // The picked document is streamed straight into importFile with the size the provider
        // reports (or -1 when it reports none), and the stream is closed by try-with-resources.
        importing(true); playlistGeneration++;
        data.playlistIO.execute(() -> {
            try (InputStream source = getContentResolver().openInputStream(selected)) {
                if (source == null) throw new IOException(getString(R.string.open_failed));
                SqlCatalog imported = data.importFile(source, documentSize(selected), progress);
                ui(() -> { importing(false); restoreFailed = false; restoring = false; useSnapshot(imported); showPage("Telewizja", true); toast(getString(R.string.loaded, imported.total)); });
            } catch (Exception error) { ui(() -> { importing(false); message(getString(R.string.read_failed), safeError(error, getString(R.string.use_file))); });
            }
        });
    }

    /**
     * Builds a local config with the same JSON shape as configJson and keeps the current accent
     * color. It is parsed first, so invalid input only shows a toast. On success any in-flight
     * remote fetch is invalidated, the "partner_url" preference is removed, and the JSON is
     * cached. The logo is then fetched for the new config.
     */
    private void localPartnerDialog() {
        LinearLayout panel = TvUi.column(this);
        panel.setPadding(dp(24), dp(10), dp(24), dp(10));
        EditText name = edit(getString(R.string.partner_name), false);
        name.setText(partner.name); panel.addView(name); TvUi.gap(panel, 10);
        EditText title = edit(getString(R.string.message_title), false);
        title.setText(partner.messageTitle); panel.addView(title); TvUi.gap(panel, 10);
        EditText body = edit(getString(R.string.message_body), false);
        body.setSingleLine(false); body.setMinLines(2); body.setText(partner.messageBody);
        panel.addView(body); TvUi.gap(panel, 10);
        EditText logo = edit(getString(R.string.logo_address), false);
        logo.setText(partner.logoUrl); panel.addView(logo);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(600)});
        ScrollView scroller = new ScrollView(this); scroller.addView(panel);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.local_preview)).setView(scroller)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.save_preview), null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { JSONObject values = new JSONObject().put("schemaVersion", 1)
                    .put("partner", new JSONObject().put("name", name.getText().toString().trim())
                            .put("logoUrl", logo.getText().toString().trim()).put("accentColor", partner.accentColor))
                    .put("announcement", new JSONObject().put("enabled", !title.getText().toString().trim().isEmpty() || !body.getText().toString().trim().isEmpty())
                            .put("title", title.getText().toString().trim()).put("body", body.getText().toString().trim()));
                PartnerConfig config = PartnerConfig.parse(values.toString()); invalidatePartner();
                data.prefs.edit().remove("partner_url").putString("partner_cache", values.toString()).apply();
                partner = config; accent = Color.parseColor(config.accentColor); partnerStatus = getString(R.string.local_only); partnerLogo = null;
                dialog.dismiss(); showPage("Partner", true); loadLogo(config);
            } catch (Exception e) { toast(getString(R.string.check_partner)); }
        }));
        dialog.show();
    }

    /**
     * Only https addresses are accepted, with separate errors for a non-https scheme and an
     * invalid address. Disconnect invalidates any pending fetch, removes both preferences, and
     * returns to the preview partner with the default accent.
     */
    private void partnerUrlDialog() {
        LinearLayout panel = TvUi.column(this);
        panel.setPadding(dp(24), dp(12), dp(24), dp(12));
        panel.addView(TvUi.text(this, getString(R.string.partner_integration), 14, TvUi.MUTED)); TvUi.gap(panel, 10);
        EditText input = edit("https://…/config.json", true); input.setText(data.getSecret("partner_url")); panel.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.partner_config)).setView(panel)
                .setNegativeButton(getString(R.string.cancel), null)
                .setNeutralButton(getString(R.string.disconnect), (clicked, which) -> {
                    invalidatePartner(); data.prefs.edit().remove("partner_url").remove("partner_cache").apply();
                    partner = partnerPreview(); accent = TvUi.BLUE; partnerLogo = null; partnerStatus = getString(R.string.local_disconnected); showPage("Partner", true); })
                .setPositiveButton(getString(R.string.connect), null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String uri = input.getText().toString().trim();
            try { if (!"https".equalsIgnoreCase(PlaylistLoader.validUri(uri).getScheme())) { input.setError(getString(R.string.https_required)); return; } }
            catch (Exception e) { input.setError(getString(R.string.valid_https)); return; }
            try { invalidatePartner(); data.putSecret("partner_url", uri); dialog.dismiss(); refreshPartner(true); }
            catch (Exception e) { toast(getString(R.string.save_config_failed)); }
        }));
        dialog.show();
    }

    /**
     * Without a partner URL it either explains how to set one or, in the silent case, just reloads
     * the logo. Each fetch records the generation and URL it started with. A result is dropped if
     * either has changed by the time it returns. Success caches the JSON, applies the accent, and
     * redraws; failure keeps the cached config.
     */
    private void refreshPartner(boolean showResult) {
        String url = data.getSecret("partner_url");
        if (url.isEmpty()) {
            if (showResult) message(getString(R.string.no_panel), getString(R.string.panel_help));
            else loadLogo(partner);
            return;
        }
        if (partnerLoading) return;
        partnerLoading = true;
        lastPartnerRefresh = System.currentTimeMillis(); partnerStatus = ""; importBar.setVisibility(View.VISIBLE); int generation = partnerGeneration;
        workers.execute(() -> {
            try { PartnerConfig fetched = PartnerConfigClient.fetch(url); String json = configJson(fetched);
                ui(() -> { if (generation != partnerGeneration || !url.equals(data.getSecret("partner_url"))) return;
                    // importing(loading) recomputes the bar from both flags, so a finished partner
                    // fetch does not hide the bar while a playlist import is still running.
                    partnerLoading = false; importing(loading); data.prefs.edit().putString("partner_cache", json).apply();
                    partner = fetched; accent = Color.parseColor(fetched.accentColor);
                    partnerStatus = getString(R.string.refreshed_at) + TvUi.clock(this).format(new Date()); partnerLogo = null; if (page.equals("Partner") || page.equals("Start")) showPage(page, false); else updateBrand();
                    if (showResult) toast(getString(R.string.config_updated)); loadLogo(fetched); });
            } catch (Exception e) { ui(() -> { if (generation != partnerGeneration || !url.equals(data.getSecret("partner_url"))) return;
                partnerLoading = false; importing(loading); partnerStatus = getString(R.string.cache_kept); if (page.equals("Partner")) showPage(page, false);
                if (showResult) message(getString(R.string.refresh_failed), safeError(e, getString(R.string.check_config_url))); }); }
        });
    }

    /**
     * Bumping the generation makes any running fetch drop its result. Resetting lastPartnerRefresh
     * to 0 lets the next onStart fetch again straight away.
     */
    private void invalidatePartner() { partnerGeneration++; partnerLoading = false; importing(loading); lastPartnerRefresh = 0; }

    /**
     * Writes the same JSON shape that localPartnerDialog builds, so both go through
     * PartnerConfig.parse the same way. "enabled" is true whenever title or body is non-empty.
     */
    private String configJson(PartnerConfig fetched) throws JSONException {
        return new JSONObject().put("schemaVersion", 1).put("partner", new JSONObject()
                .put("name", fetched.name).put("logoUrl", fetched.logoUrl).put("accentColor", fetched.accentColor))
                .put("announcement", new JSONObject().put("enabled", !fetched.messageTitle.isEmpty() || !fetched.messageBody.isEmpty())
                        .put("title", fetched.messageTitle).put("body", fetched.messageBody)).toString();
    }

    /**
     * The fetched bitmap is applied only if partner is still the very config the fetch started
     * for. Otherwise it is recycled, so a late logo never shows next to a newer partner.
     */
    private void loadLogo(PartnerConfig owner) {
        if (owner.logoUrl.isEmpty()) return;
        workers.execute(() -> {
            try { Bitmap fetched = PartnerConfigClient.fetchLogo(owner.logoUrl); ui(() -> {
                if (partner == owner) { partnerLogo = fetched; updateBrand(); if (detailPartnerLogo != null) detailPartnerLogo.setImageBitmap(fetched); }
                else if (fetched != null) fetched.recycle(); }); }
            catch (Exception ignored) { }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The catalog page gets the first look at key presses.
        if (browse != null && event.getAction() == KeyEvent.ACTION_DOWN
                && browse.key(event.getKeyCode())) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back first closes an update transition, then lets the catalog page handle it (for example to
     * leave a nested view), then returns to Start. Only on Start does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (updateTransition != null && updateTransition.isShowing()) {
            updateTransition.close();
            return;
        }
        if (browse != null && browse.back()) return;
        if (!page.equals("Start")) showPage("Start", true);
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The transition is closed and forgotten on pause, so it cannot stay up after the activity
        // loses focus.
        if (updateTransition != null) {
            updateTransition.close();
            updateTransition = null;
        }
        super.onPause();
    }

    /**
     * Stops the foreground-only work: the release and portal polls, home art, the intro, the
     * connection test, movie preview playback and catalog page playback. portalForeground is
     * cleared so no callback schedules a portal poll again until onStart.
     */
    @Override
    protected void onStop() {
        if (homeSeriesArt != null) homeSeriesArt.pause();
        handler.removeCallbacks(pollRelease);
        FamilyLock.leave(this);
        portalForeground = false;
        handler.removeCallbacks(portalPoll);
        if (intro != null) {
            intro.close();
            intro = null;
        }
        if (connectionDialog != null) {
            connectionDialog.close();
            connectionDialog = null;
        }
        if (movieDetail != null) movieDetail.preview.pause();
        if (browse != null) browse.pause();
        super.onStop();
    }

    /**
     * Pages and dialogs are closed before the catalog, since they were built with it. shutdownNow
     * interrupts any worker jobs still running, and anything they post later is dropped by ui()
     * because the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (homeSeriesArt != null) { homeSeriesArt.close(); homeSeriesArt = null; }
        if (movieDetail != null) movieDetail.dialog.dismiss();
        if (seriesDetail != null) seriesDetail.dialog.dismiss();
        if (searchPage != null) searchPage.close();
        if (browse != null) browse.close();
        if (catalog != null) catalog.close();
        thumbs.close();
        handler.removeCallbacks(ticker);
        workers.shutdownNow();
        super.onDestroy();
    }

}
