package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track, in the screen's own row layout. A row layout holds the
 * TextViews row_title and row_description, and row_status, which shows the playback state on the
 * current track's row. Tapping a row calls ItemClickListener.onItemClick; a long press builds the
 * row's context menu through ContextMenuListener.onCreateItemContextMenu.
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

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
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
            holder.status.setText(state != 0 ? context.getString(state) : "");
            holder.status.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayout.VERTICAL));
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
