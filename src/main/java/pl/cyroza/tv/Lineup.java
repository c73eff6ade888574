/*
 * Keeps one playlist's channel arrangement in shared preferences: group order, hidden groups,
 * named custom lists with their channel ids, and per-group position overrides. Every stored value
 * is a JSON array of strings under a key that starts with the prefix fixed in the constructor, so
 * all reads go through values and all writes through save. groups merges the stored order with the
 * groups the catalog reports now, while groupMove, visibility and chooseList rewrite those arrays
 * and then run the caller's callback. swap records position exchanges as id=id pairs, and orderSql
 * turns them into an SQL ordering expression.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;

/** Groups, order and custom lists. Stored in device preferences, per playlist. */
final class Lineup {
    /**
     * Marks custom list names inside the list returned by groups; its leading NUL also makes
     * groupMove skip these entries.
     */
    static final String LIST = "\0list:";
    final AppData data;
    private final String prefix;

    Lineup(AppData data, SqlCatalog catalog) {
        this.data = data;
        // A portal uses the part of portal_applied_version before the first "/", so "abc/2" gives
        // "portal/abc"; a catalog without a source falls back to the id of its first row, or to an
        // empty id when it holds no rows.
        String id = catalog.portal
                ? "portal/" + data.prefs.getString("portal_applied_version", "").split("/")[0]
                : catalog.source.isEmpty() ? (catalog.total == 0 ? "" : catalog.rows(Catalog.Section.ALL, Catalog.ALL_GROUP, "", false, null, false).get(0).id)
                : catalog.source;
        prefix = "lineup_" + Channel.stableId(id) + "_";
    }

    List<String> values(String key) {
        List<String> out = new ArrayList<>();
        try {
            // A missing key reads as "[]", and a value that fails to parse yields an empty list
            // instead of an error.
            JSONArray array = new JSONArray(data.prefs.getString(prefix + key, "[]"));
            for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        } catch (JSONException ignored) { }
        return out;
    }

    private void save(String key, List<String> values) {
        data.prefs.edit().putString(prefix + key, new JSONArray(values).toString()).apply();
    }

    /**
     * The result is all, recent and fav, then every custom list, then the real groups in stored
     * order, with groups not yet stored appended in catalog order and hidden groups left out.
     * Example: actual [all, recent, fav, News, Sport, Kids], stored [Sport, Old], hidden [Kids]
     * gives [all, recent, fav, Sport, News].
     */
    List<String> groups(List<String> actual, String recent, String fav) {
        List<String> groups = new ArrayList<>(actual); groups.remove(Catalog.ALL_GROUP);
        groups.remove(recent); groups.remove(fav);
        List<String> sorted = values("groups");
        // Drops stored names the catalog no longer reports, for this result only.
        sorted.retainAll(new HashSet<>(groups));
        Set<String> used = new HashSet<>(sorted);
        for (String g : groups) if (!used.contains(g)) sorted.add(g);
        sorted.removeAll(new HashSet<>(values("hidden")));
        List<String> out = new ArrayList<>(Arrays.asList(Catalog.ALL_GROUP, recent, fav));
        for (String list : values("lists")) out.add(LIST + list);
        out.addAll(sorted);
        return out;
    }

    void editVisibility(Context context, SqlCatalog catalog, Runnable changed) {
        // Takes the LIVE groups straight from the catalog, so groups that are already hidden still
        // appear and can be ticked again.
        List<String> groups = new ArrayList<>(catalog.groups(Catalog.Section.LIVE, "\0recent", "\0favorites"));
        groups.remove(Catalog.ALL_GROUP); groups.remove("\0recent"); groups.remove("\0favorites");
        visibility(context, groups, changed);
    }

    private void visibility(Context context, List<String> groups, Runnable changed) {
        // Starts from the full stored set, so hidden names absent from this dialog are kept when
        // it saves.
        String[] names = groups.toArray(new String[0]); Set<String> hidden = new LinkedHashSet<>(values("hidden"));
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < checked.length; i++) checked[i] = !hidden.contains(names[i]);
        // Ticks change only the in-memory set; OK saves it and Cancel discards it.
        new android.app.AlertDialog.Builder(context).setTitle(R.string.edit_groups)
                .setMultiChoiceItems(names, checked, (d, which, on) -> { if (on) hidden.remove(names[which]); else hidden.add(names[which]); })
                .setPositiveButton(android.R.string.ok, (d, w) -> { save("hidden", new ArrayList<>(hidden)); changed.run(); })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * current is the list as shown, so entries starting with NUL, such as special entries and
     * custom lists, are filtered out first. Only the shown groups are saved, so a hidden group
     * loses its stored place. Example: [Sport, News, Kids] moving News by -1 gives [News, Sport,
     * Kids]; a move past either end does nothing.
     */
    void groupMove(List<String> current, String group, int delta) {
        List<String> sorted = new ArrayList<>();
        for (String g : current) if (!g.startsWith("\0") && !g.equals(Catalog.ALL_GROUP)) sorted.add(g);
        int i = sorted.indexOf(group), target = i + delta;
        if (i < 0 || target < 0 || target >= sorted.size()) return;
        java.util.Collections.swap(sorted, i, target);
        save("groups", sorted);
    }

    void chooseList(Context context, Channel channel, Runnable changed) {
        List<String> lists = values("lists");
        List<String> labels = new ArrayList<>();
        // A filled star marks the lists that already hold this channel.
        for (String l : lists) labels.add((values("items" + l).contains(channel.id) ? "★  " : "☆  ") + l);
        labels.add(context.getString(R.string.new_list));
        new android.app.AlertDialog.Builder(context).setTitle(R.string.custom_list)
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // The extra last label, at index lists.size(), opens the new-list dialog.
                    if (which == lists.size()) {
                        EditText input = new MonsterField(context); input.setSingleLine(); input.setHint(R.string.list_name);
                        new android.app.AlertDialog.Builder(context).setTitle(R.string.new_list).setView(input)
                                .setPositiveButton(android.R.string.ok, (x, y) -> {
                                    String name = input.getText().toString().trim(); if (name.isEmpty()) return;
                                    // An existing name is reused, so the channel goes into that
                                    // list instead of creating a duplicate.
                                    if (!lists.contains(name)) { lists.add(name); save("lists", lists); }
                                    List<String> items = values("items" + name);
                                    if (!items.contains(channel.id)) { items.add(channel.id); save("items" + name, items); }
                                    changed.run();
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    } else {
                        String name = lists.get(which); List<String> items = values("items" + name);
                        // Toggles membership: removes the id when present, otherwise adds it.
                        if (!items.remove(channel.id)) items.add(channel.id);
                        save("items" + name, items); changed.run();
                    }
                }).show();
    }

    /**
     * Each stored pair ranks entry e by the n of the target entry, or by its own n when the target
     * is gone. The trailing e.n breaks ties. Example: one pair A=B gives "CASE e.id WHEN 'A' THEN
     * coalesce((SELECT ranked.n … id='B'),e.n) ELSE e.n END,e.n".
     */
    String orderSql(String key) {
        List<String> values = values("order" + key);
        if (values.isEmpty()) return "e.n";
        StringBuilder sql = new StringBuilder("CASE e.id ");
        for (String value : values) {
            String[] pair = value.split("=");
            // Only ids of exactly 32 lowercase hex digits are spliced into the SQL text; any other
            // pair is skipped.
            if (pair.length != 2 || !pair[0].matches("[0-9a-f]{32}") || !pair[1].matches("[0-9a-f]{32}")) continue;
            sql.append("WHEN '").append(pair[0]).append("' THEN coalesce((SELECT ranked.n FROM entries ranked WHERE ranked.id='")
                    .append(pair[1]).append("'),e.n) ");
        }
        if (sql.indexOf("WHEN") < 0) return "e.n";
        return sql.append("ELSE e.n END,e.n").toString();
    }

    /**
     * Each override maps an id to the id whose position it takes. Example: swapping A and B gives
     * A=B, B=A; then swapping A and C gives A=C, C=B, B=A.
     */
    void swap(String groupKey, Channel a, Channel b) {
        String key = "order" + groupKey;
        List<String> values = values(key);
        Map<String, String> overrides = new LinkedHashMap<>();
        for (String value : values) {
            String[] pair = value.split("="); if (pair.length == 2) overrides.put(pair[0], pair[1]);
        }
        String aTarget = overrides.containsKey(a.id) ? overrides.get(a.id) : a.id;
        String bTarget = overrides.containsKey(b.id) ? overrides.get(b.id) : b.id;
        overrides.put(a.id, bTarget); overrides.put(b.id, aTarget);
        values.clear();
        // Identity pairs are dropped, so swapping the same two channels twice leaves no stored
        // overrides.
        for (Map.Entry<String,String> item : overrides.entrySet()) if (!item.getKey().equals(item.getValue())) values.add(item.getKey() + "=" + item.getValue());
        save(key, values);
    }

}
