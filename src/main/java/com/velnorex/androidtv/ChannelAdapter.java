/*
 * Lists Channel objects in a RecyclerView, with each row showing "number - name" and an optional
 * icon loaded through Glide. A click records the row's position as selected, rebinds every row so
 * only that row is marked, and passes the row's channel to the selection listener. A long press
 * passes the channel to the long-press listener and leaves the selection unchanged.
 * getChannelByNumber searches the same list.
 */
package com.velnorex.androidtv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private List<Channel> channels;
    /**
     * NO_POSITION means no row is highlighted until the first click.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnChannelSelectedListener listener;
    private OnChannelLongPressListener longPressListener;

    public ChannelAdapter(List<Channel> channels, OnChannelSelectedListener listener,OnChannelLongPressListener longPressListener) {
        this.channels = channels;
        this.listener = listener;
        this.longPressListener = longPressListener;
        // The stable ids come from getItemId, which returns the position, so an id follows the
        // slot rather than the channel.
        setHasStableIds(true);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        boolean isSelected = position == selectedPosition;
        Channel channel = channels.get(position);
        holder.bind(channel, isSelected);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Scans the list in order and returns the first channel with a matching number, or null if
     * none matches.
     */
    public Channel getChannelByNumber(int number) {
        for (Channel ch : channels) {
            if (ch.number == number) {
                return ch;
            }
        }
        return null;
    }

    public interface OnChannelSelectedListener {
        void onChannelSelected(Channel channel);
    }

    public interface OnChannelLongPressListener {
        void onChannelLongPressed(Channel channel);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView textItem;
        ImageView channelIcon;
        /**
         * Holds the channel last bound, so the click handlers report the item this row currently
         * shows.
         */
        Channel channel;

        ChannelViewHolder(View itemView) {
            super(itemView);
            textItem = itemView.findViewById(R.id.text_item);
            channelIcon = itemView.findViewById(R.id.channel_icon);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
        }

        void bind(Channel channel, boolean isSelected) {
            this.channel = channel;
            textItem.setText(channel.number + " - " + channel.name);

            // A null or empty icon hides the image with GONE, so the text takes the freed space.
            if (channel.icon != null && !channel.icon.isEmpty()) {
                Glide.with(channelIcon.getContext())
                     .load(channel.icon)
                     .into(channelIcon);
                channelIcon.setVisibility(View.VISIBLE);
            } else {
                channelIcon.setVisibility(View.GONE);
            }
            itemView.setSelected(isSelected);
        }

        @Override
        public void onClick(View v) {
            // This is set before notifyDataSetChanged so the rebind sees the new selection. For
            // example, clicking row 3 makes only position 3 bind with isSelected true.
            selectedPosition = getAdapterPosition();
            notifyDataSetChanged();
            if (listener != null && channel != null) {
                listener.onChannelSelected(channel);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longPressListener != null && channel != null) {
                longPressListener.onChannelLongPressed(channel);
            }
            // Returning true consumes the long press, so the click handler does not also fire.
            return true;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
