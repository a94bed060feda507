package com.mivorio.dev531164.app555936;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Shows a playlist, one row per track, in the screen's own row layout. A row layout holds the
 * TextViews row_title and row_description, and row_status, which shows the playback state on the
 * current track's row. Tapping a row calls ItemClickListener.onItemClick; a long press builds the
 * row's context menu through ContextMenuListener.onCreateItemContextMenu.
 * While the list is in a window, the adapter binds AudioCacheService: a downloadable row shows its
 * offline-cache state in row_status, and its context menu gains the cache entries the screens
 * handle in onContextItemSelected (groups 12 download, 13 cancel the download, 19 delete it).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ContextMenuListener {
        /** Fill the context menu of the row at position. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        /** The row at position was tapped. */
        void onItemClick(int position);
    }

    private final Context context;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheService cache;
    /** Per item URL, the percentage of the running download that FileDownloader last reported. */
    private final HashMap<String, Integer> progress = new HashMap<String, Integer>();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Status changes and download progress redraw the item's rows; a loaded cache index all rows. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("com.mivorio.dev531164.app555936.extra."
                    + (intent.hasExtra("com.mivorio.dev531164.app555936.extra.FILE") ? "FILE" : "FROM_URI"));
            long total = intent.getLongExtra("com.mivorio.dev531164.app555936.extra.TOTAL_BYTES", 0);
            if (total > 0) {
                progress.put(url, (int) (100 * intent.getLongExtra("com.mivorio.dev531164.app555936.extra.PROGRESS_BYTES", 0) / total));
            } else if (CacheItem.CacheState.QUEUED.name().equals(intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATUS"))) {
                progress.remove(url);
            }
            for (int i = 0; i < getItemCount(); i++) {
                if (url == null || url.equals(getItem(i).url)) {
                    notifyItemChanged(i);
                }
            }
        }
    };

    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View list) {
            context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.PROGRESS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(cacheReceiver, filter);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View list) {
            context.unregisterReceiver(cacheReceiver);
            context.unbindService(cacheConnection);
            cache = null;
        }
    };

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.rowLayoutRes = rowLayoutRes;
        setPlaylist(playlist);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A reshuffle, from the menu or at the end of a repeated round, redraws the rows.
            playlist.reorderListener = this::notifyDataSetChanged;
        }
        notifyDataSetChanged();
    }

    /**
     * Go to current track: scrolls the rows to the service's current track when the service plays
     * this list and is not stopped; otherwise says there is no current track.
     */
    static void scrollToCurrentTrack(Context context, boolean playingThisList, AudioService service, LinearLayoutManager rows) {
        int current = playingThisList && !service.isStopped() ? service.getPlaylist().getCurrentIndex() : -1;
        if (current >= 0) {
            rows.scrollToPositionWithOffset(current, 0);
        } else {
            Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
    }

    /** The track of a row, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayout.VERTICAL));
        list.addOnAttachStateChangeListener(windowListener);
        if (ViewCompat.isAttachedToWindow(list)) {
            windowListener.onViewAttachedToWindow(list);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView list) {
        list.removeOnAttachStateChangeListener(windowListener);
        if (ViewCompat.isAttachedToWindow(list)) {
            windowListener.onViewDetachedFromWindow(list);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                    addCacheEntries(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(hasDescription ? item.description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (holder.status != null) {
            int state = 0;
            if (current && playlist.playerState != null) {
                switch (playlist.playerState) {
                    case Preparing: state = R.string.audio_row_preparing; break;
                    case Playing: state = R.string.audio_row_playing; break;
                    case Paused: state = R.string.audio_row_paused; break;
                    default: break;
                }
            }
            String text = state != 0 ? context.getString(state) : cacheStatus(item);
            holder.status.setText(text);
            holder.status.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** A running download can be cancelled, a downloaded file deleted, any other one downloaded. */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (cache != null && item != null && item.isDownloadable()) {
            CacheItem.CacheState state = cache.getStatus(item.url);
            if (state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cache.isCached(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state != CacheItem.CacheState.QUEUED) {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /** The offline-cache state of a downloadable row; empty when there is none to show. */
    private String cacheStatus(AudioItem item) {
        if (cache == null || !item.isDownloadable()) {
            return "";
        }
        switch (cache.getStatus(item.url)) {
            case QUEUED: return context.getString(R.string.audio_row_queued);
            case DOWNLOADING:
                Integer percent = progress.get(item.url);
                return percent != null ? context.getString(R.string.audio_row_downloading_percent, percent)
                        : context.getString(R.string.audio_row_downloading);
            case CANCELLED: return context.getString(R.string.audio_row_download_cancelled);
            case ERROR: return context.getString(R.string.audio_row_download_failed);
            default: return cache.isCached(item.url) ? context.getString(R.string.audio_row_downloaded) : "";
        }
    }

    /** Every track row asks for the list divider above it. */
    static class RowHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }
}
