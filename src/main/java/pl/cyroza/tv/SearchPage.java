package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.database.sqlite.SQLiteFullException;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;

/** Results of the Start page search over the whole catalog. */
final class SearchPage {
    private final MainActivity ctx;
    private final SqlCatalog catalog;
    private final CancellationSignal signal = new CancellationSignal();
    private SqlCatalog.Rows results;
    private volatile boolean closed;

    SearchPage(MainActivity ctx, FrameLayout parent, SqlCatalog catalog, ThumbLoader thumbs,
               ExecutorService workers, int accent, String query) {
        this.ctx = ctx;
        this.catalog = catalog;
        LinearLayout root = TvUi.column(ctx);
        parent.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout titleBar = TvUi.row(ctx);
        root.addView(titleBar);
        titleBar.addView(TvUi.bold(ctx, ctx.getString(R.string.search_titles), 16, TvUi.TEXT),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        BusyIndicator wait = BusyIndicator.add(titleBar, 22);
        TvUi.gap(root, 8);
        TextView status = TvUi.text(ctx, ctx.getString(R.string.search_wait), 15, TvUi.MUTED);
        root.addView(status);
        // A blank query would list the whole catalog, so it is reported as a bad query.
        if (query.trim().isEmpty()) {
            wait.setVisibility(View.GONE);
            status.setText(R.string.search_problem);
            return;
        }
        // Searched as CatalogPage.query searches its "\u0000all" group, with every section.
        workers.execute(() -> {
            if (closed || !catalog.acquire()) return;
            try {
                SqlCatalog.Rows rows = catalog.rows(Catalog.Section.ALL, Catalog.ALL_GROUP, query,
                        false, null, false, signal);
                // Reads the first row here, off the UI thread.
                if (!rows.isEmpty()) rows.get(0);
                ctx.runOnUiThread(() -> {
                    if (closed) { rows.close(); return; }
                    results = rows;
                    wait.setVisibility(View.GONE);
                    if (rows.isEmpty()) { status.setText(R.string.search_empty); return; }
                    root.removeView(status);
                    CoverShelf shelf = new CoverShelf(ctx, rows, thumbs, accent, false, this::open);
                    root.addView(shelf, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    shelf.post(shelf::focusCover);
                });
            } catch (RuntimeException error) {
                ctx.runOnUiThread(() -> {
                    if (closed) return;
                    wait.setVisibility(View.GONE);
                    status.setText(error instanceof SQLiteFullException
                            ? R.string.disk_full : R.string.search_problem);
                });
            } finally {
                catalog.close();
            }
        });
    }

    /** Films open their detail, episodes their show's detail, everything else plays. */
    private void open(Channel channel) {
        Catalog.Section kind = Catalog.classify(channel);
        Channel show = kind == Catalog.Section.SERIES ? catalog.showFor(channel) : null;
        if (kind == Catalog.Section.MOVIES) ctx.openMovie(channel);
        else if (show != null) ctx.openSeries(show);
        else ctx.play(channel);
    }

    void close() {
        closed = true;
        signal.cancel();
        if (results != null) results.close();
    }
}
