/*
 * Builds a fullscreen dialog holding a two-column grid of video surfaces and gives each filled
 * slot its own player, so several channels play at once. Each slot's label button opens a channel
 * picker when the slot is empty, or a Listen/Change menu when it is filled. Choosing a channel
 * goes through start, which replaces the slot's player and resolves the stream address
 * asynchronously before preparing it. The arrays are indexed by slot and shared by every method.
 * audible marks the single slot whose audio stays enabled, and audio() reapplies that choice to
 * each live player; dismissing the dialog releases all players.
 */
package pl.cyroza.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.List;

import pl.cyroza.tv.core.Channel;

/**
 * Fullscreen multiview screen: a grid of live players, two per row. Each slot has its own ExoPlayer; audio is
 * enabled for a single selected slot ("Listen").
 */
final class ChannelWall {
    private final MainActivity ctx;
    private final List<Channel> channels;
    /**
     * One player per slot, null while the slot is empty or released; the resolve callback compares
     * against this entry to detect that its player was replaced.
     */
    private final ExoPlayer[] players;
    private final PlayerView[] surfaces;
    private final TextView[] labels;
    /**
     * Channel last started in each slot; a non-null entry makes actions show the Listen/Change
     * menu instead of the picker.
     */
    private final Channel[] selected;
    /**
     * Slot whose audio track is enabled; it starts at 0, so the first slot is heard until another
     * one is chosen.
     */
    private int audible;
    final Dialog dialog;

    ChannelWall(MainActivity ctx, int slotCount, List<Channel> channels, Channel first) {
        this.ctx = ctx;
        this.channels = channels;
        this.players = new ExoPlayer[slotCount];
        this.surfaces = new PlayerView[slotCount];
        this.labels = new TextView[slotCount];
        this.selected = new Channel[slotCount];
        dialog = new Dialog(ctx, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout root = TvUi.column(ctx);
        root.setBackgroundColor(TvUi.BG);
        // Makes slotCount / 2 rows of two cells each, with index = r * 2 + c; with four slots, the
        // bottom-left cell is r = 1, c = 0, index 2.
        for (int r = 0; r < slotCount / 2; r++) {
            LinearLayout row = TvUi.row(ctx);
            // Zero height with weight 1 splits the screen height evenly among the rows.
            root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            for (int c = 0; c < 2; c++) {
                int index = r * 2 + c;
                FrameLayout cell = new FrameLayout(ctx);
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                cellLp.setMargins(3, 3, 3, 3);
                row.addView(cell, cellLp);
                PlayerView surface = new PlayerView(ctx);
                // The surface shows no controls and takes no focus, so D-pad focus lands only on
                // the slot labels.
                surface.setUseController(false);
                surface.setFocusable(false);
                surface.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                surfaces[index] = surface;
                cell.addView(surface);
                // The label doubles as the slot's button, and the captured index routes its clicks
                // to this slot's menu.
                TextView label = TvUi.button(ctx, "＋  " + ctx.getString(R.string.pick_channel), TvUi.BLUE,
                        () -> actions(index));
                label.setGravity(Gravity.CENTER);
                labels[index] = label;
                cell.addView(label, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            }
        }
        dialog.setContentView(root);
        // Dismissing the dialog frees every slot's player.
        dialog.setOnDismissListener(d -> {
            for (int i = 0; i < players.length; i++) release(i);
        });
        dialog.show();
        labels[0].requestFocus();
        // An initial channel, when given, goes to slot 0, which is also the audible slot by
        // default.
        if (first != null) start(0, first);
    }

    private void release(int index) {
        // Returns early for empty slots. The surface is detached before release so it no longer
        // holds the freed player.
        if (players[index] == null) return;
        surfaces[index].setPlayer(null);
        players[index].release();
        players[index] = null;
    }

    private void actions(int index) {
        if (selected[index] == null) {
            pick(index);
            return;
        }
        new AlertDialog.Builder(ctx).setTitle(selected[index].name)
                .setItems(new String[]{ctx.getString(R.string.listen),
                        ctx.getString(R.string.change_channel)}, (d, w) -> {
                    // w is the chosen item's index: 0 is Listen, which moves audio to this slot;
                    // any other index is Change channel.
                    if (w == 0) {
                        audible = index;
                        audio();
                    } else pick(index);
                }).show();
    }

    private void pick(int index) {
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return channels.size(); }
            @Override public Object getItem(int position) { return channels.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View view, ViewGroup parent) {
                // Reuses a recycled row when it is a TextView; otherwise it builds a new one.
                TextView row = view instanceof TextView ? (TextView) view : TvUi.text(ctx, "", 15, TvUi.TEXT);
                int pad = TvUi.dp(ctx, 10);
                row.setPadding(pad, pad, pad, pad);
                row.setText(channels.get(position).name);
                return row;
            }
        };
        new AlertDialog.Builder(ctx).setTitle(R.string.pick_channel)
                .setAdapter(adapter, (d, which) -> start(index, channels.get(which))).show();
    }

    private void audio() {
        // Walks every live slot and disables the audio track type on all of them except the
        // audible one. It also rewrites each label to the channel name, prefixing the audible slot
        // with a note symbol.
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) continue;
            players[i].setTrackSelectionParameters(players[i].getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, i != audible).build());
            labels[i].setText((i == audible ? "♪  " : "") + selected[i].name);
        }
    }

    private void start(int index, Channel channel) {
        // Releases the slot's previous player first, so a slot never holds two players.
        release(index);
        selected[index] = channel;
        // The buffer durations are a 3.5 s minimum, a 10 s maximum, 1 s before playback starts and
        // 1.8 s after a rebuffer, with an 8 MiB target, which bounds each concurrent player's
        // buffer.
        ExoPlayer player = new ExoPlayer.Builder(ctx).setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(3500, 10000, 1000, 1800).setTargetBufferBytes(8 * 1024 * 1024)
                .build()).build();
        players[index] = player;
        surfaces[index].setPlayer(player);
        // Caps video track selection at 1280x720.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setMaxVideoSize(1280, 720).build());
        // Applies the current audio choice to the new player, muting it unless this slot is
        // audible, and sets its label.
        audio();
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                labels[index].setText(channel.name + " · " + ctx.getString(R.string.channel_error));
            }
        });
        ProviderAccess.resolve(ctx, channel, uri -> {
            // Resolution is asynchronous. If the slot was restarted or released in the meantime,
            // this entry no longer matches and the result is dropped.
            if (players[index] != player) return;
            if (uri == null) {
                labels[index].setText(ctx.getString(R.string.channel_error));
                return;
            }
            MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
            // An empty mimeType leaves format detection to the player.
            if (!channel.mimeType.isEmpty()) item.setMimeType(channel.mimeType);
            player.setMediaItem(item.build());
            player.prepare();
            player.play();
        });
    }
}
