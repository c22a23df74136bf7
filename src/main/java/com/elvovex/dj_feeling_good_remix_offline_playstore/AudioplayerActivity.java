/*
 * Shows a playlist's tracks in a grid and gets, plays or describes them on a tap or long press.
 * onCreate registers for the PlaylistManager's local broadcasts, asks it to load this screen's
 * playlist file, and starts and binds AudioCacheService. A NOT_LOADED broadcast leads to
 * expandPlaylist; any other matched broadcast copies the subclass's current playlist into the list
 * the adapter reads. Taps and long presses do nothing until the cache service is bound. Subclasses
 * store the playlist and supply the listeners and callbacks, which report back through
 * onDownloadResult, composeInfo and clearInfoLookup.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share. A screen lists its playlist's tracks in a grid. The playlist is
 * loaded by the screen's own PlaylistManager; when none is saved, one is expanded from the track
 * arrays in res and saved. The screen binds AudioCacheService and keeps its downloads in its own
 * cache file. A tap gets a track into the cache and plays it; a long press shows its track info.
 */
abstract class AudioplayerActivity extends Activity {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_INFO_LOOKUP = 3;
    private static final int COLUMNS = 2;

    private final String playlistActionPrefix;
    private final String playlistExtraPrefix;
    /**
     * The adapter's data: it is replaced as a whole on each playlist broadcast and read by
     * position in onBindViewHolder.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connects and again after it disconnects, so every use checks it
     * first.
     */
    AudioCacheApi audioCache;
    /**
     * The running info lookup thread, if any; at most one is started at a time.
     */
    private Thread infoLookup;
    /**
     * Set by composeInfo and read only when onCreateDialog builds the info dialog.
     */
    private String infoDialogTitle;
    private String infoDialogText;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Each screen class keeps its downloads in its own cache file, e.g.
            // "Audioplayer_1590573198_1043f5c276.cache".
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            audioCache.setCurrentFile(getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // NOT_LOADED means there is no saved playlist to load. LOADED and EXPANDED both
            // refresh the list, and a null playlist leaves it as it was.
            if ((playlistActionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (getPlaylist() != null) {
                // Clearing before adding replaces the old tracks instead of appending to them.
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * @param playlistActionPrefix
     *         the prefix of the PlaylistManager's actions and broadcasts, ending with a dot.
     * @param playlistExtraPrefix
     *         the prefix of the PlaylistManager's extras.
     */
    AudioplayerActivity(String playlistActionPrefix, String playlistExtraPrefix) {
        this.playlistActionPrefix = playlistActionPrefix;
        this.playlistExtraPrefix = playlistExtraPrefix;
    }

    /**
     * Returns the intent that has this screen's PlaylistManager load {@code filename}.
     */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract Downloader.DownloadListener newDownloadListener(AudioItem audioItem);

    abstract InfoCallback newInfoCallback(AudioItem audioItem);

    /**
     * Shows the info dialog of a track whose metadata cannot be read.
     */
    abstract Runnable newNoInfo(AudioItem audioItem);

    /**
     * Tells that the track info could not be had.
     */
    abstract Runnable newInfoFailed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);

        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        // The filter lists CATEGORY_DEFAULT, so broadcasts carrying that category still match.
        IntentFilter filter = new IntentFilter(playlistActionPrefix + "broadcast.PLAYLIST_LOADED");

        filter.addAction(playlistActionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(playlistActionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the load's result broadcast cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));

        // The service is started as well as bound, so unbinding in onDestroy does not by itself
        // end it.
        startService(new Intent("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.action.START",
                null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private String getPlaylistFilename() {
        // For example "Audioplayer_1590573198_1043f5c276.playlist", the same name expandPlaylist
        // asks to save under.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * Has the PlaylistManager expand a new playlist with the tracks in res and save it.
     */
    private void expandPlaylist() {
        // A fresh empty playlist, named after the class and titled with the screen title, is set
        // before the expand request goes out.
        setPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        // Reusing the load intent's component sends the expand to the same PlaylistManager, with
        // the ids of the four track arrays and the playlist file name to save to.
        Intent intent = new Intent(playlistActionPrefix + "action.EXPAND")
                .setComponent(createLoadIntent(getPlaylistFilename()).getComponent())
                .putExtra(playlistExtraPrefix + "FILES_RES_ID", R.array.track_files)
                .putExtra(playlistExtraPrefix + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(playlistExtraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(playlistExtraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(playlistExtraPrefix + "FILENAME", getPlaylistFilename())
                .putExtra(playlistExtraPrefix + "SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    private void onTrackClicked(AudioItem audioItem) {
        if (audioCache != null) {
            // A new Downloader is made for each tap; its result reaches the screen through the
            // subclass's listener.
            new Downloader(this, audioCache).download(audioItem.path, newDownloadListener(audioItem));
        }
    }

    /**
     * Plays the track got into the cache, or shows why it could not be had.
     */
    final void onDownloadResult(PlaylistResult result, String errorMessage) {
        // A result with a path is played by AudioService; without one, a toast appears only if
        // there is a message, otherwise nothing happens.
        if (result.path != null) {
            startService(AudioService.playIntent(this, result.path));
        } else if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the track info of a cached track off the main thread, showing dialog 3 meanwhile.
     */
    private void onTrackLongClicked(final AudioItem audioItem) {
        // Long presses are ignored while the cache is unbound or a previous lookup thread is still
        // alive.
        if (audioCache == null || infoLookup != null && infoLookup.isAlive()) {
            return;
        }
        // A track without a complete cached file skips the thread and the progress dialog and
        // shows its no-info dialog at once.
        if (!audioCache.hasCachedFile(audioItem.path)) {
            newNoInfo(audioItem).run();
            return;
        }
        // The file path is taken on the main thread, before the worker starts.
        final String path = audioCache.getFilePath(audioItem.path);

        showDialog(DIALOG_INFO_LOOKUP);
        infoLookup = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;

                // Reading the file happens off the main thread. A RuntimeException turns into the
                // failure runnable, and either outcome is posted back with runOnUiThread, so the
                // callbacks run on the main thread.
                try {
                    final TrackInfo trackInfo = TrackInfo.read(path);

                    result = new Runnable() {
                        @Override
                        public void run() {
                            newInfoCallback(audioItem).onInfo(trackInfo);
                        }
                    };
                } catch (RuntimeException e) {
                    result = newInfoFailed();
                }
                runOnUiThread(result);
            }
        });
        infoLookup.start();
    }

    /**
     * Called by the callbacks when a lookup ends, so the next long press can start another.
     */
    final void clearInfoLookup() {
        infoLookup = null;
    }

    /**
     * Sets the text of the info dialog: the title, then each line that is not empty.
     */
    final void composeInfo(String title, String... lines) {
        // Null and empty lines are dropped: lines "Title", "", null, "Note" give the text
        // "Title\nNote".
        List<String> text = new ArrayList<>();

        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                text.add(line);
            }
        }
        infoDialogTitle = title;
        infoDialogText = TextUtils.join("\n", text);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog keeps a dialog once it is built, so the title and text are read only when it
        // is first created.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoDialogTitle)
                    .setMessage(infoDialogText)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        } else if (id == DIALOG_INFO_LOOKUP) {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Sixteen density-independent pixels turned into pixels: at density 2.0 that is 32.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);

            view.setPadding(padding, padding, padding, padding);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private AudioItem audioItem;

        TrackHolder(TextView view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * Holders are reused as the grid scrolls, so each bind replaces the item that clicks act
         * on.
         */
        void bind(AudioItem audioItem) {
            this.audioItem = audioItem;
            ((TextView) itemView).setText(audioItem.title + "\n" + audioItem.description);
        }

        @Override
        public void onClick(View view) {
            onTrackClicked(audioItem);
        }

        @Override
        public boolean onLongClick(View view) {
            onTrackLongClicked(audioItem);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
