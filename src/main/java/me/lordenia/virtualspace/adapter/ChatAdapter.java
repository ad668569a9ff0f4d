/*
 * Shows Chat rows in a RecyclerView, each with a name, a picture loaded by Glide, and a check box
 * that reflects the chat's selected flag. A snapshot of every chat is taken at construction;
 * filter() rebuilds the shown list from that snapshot by a case-insensitive name match. Clicking a
 * row or its check box toggles the box and passes the adapter position to the registered listener.
 * Positions always index the list as currently filtered.
 */
package me.lordenia.virtualspace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.lordenia.virtualspace.R;
import me.lordenia.virtualspace.model.Chat;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    /**
     * This is the caller's list itself, not a copy, so filter() clears and refills the list the
     * caller handed in.
     */
    private List<Chat> mData;
    /**
     * Chats added to the caller's list after construction never show up here, so filter() will not
     * find them.
     */
    private List<Chat> itemsCopy = new ArrayList<Chat>();
    private LayoutInflater mInflater;
    private ChatAdapter.ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    public ChatAdapter(Context context, List<Chat> data, ArrayList<String> channelIds) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.itemsCopy.addAll(data);
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_chat, parent, false);
        return new ChatAdapter.ViewHolder(view);
    }

    // binds the data to each view in each row as needed
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Chat chat = mData.get(position);
        holder.myTextView.setText(chat.getName());
        // Set on every bind because holders are reused. Toggling the box in the click handlers
        // does not update Chat.selected; the listener is responsible for that.
        holder.checkBox.setChecked(chat.isSelected());

        // The placeholder is shown while the picture loads.
        Glide.with(context).load(chat.getProfileUrl()).placeholder(R.mipmap.icon_default_group).centerCrop().into(holder.imageView);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView myTextView;
        ImageView imageView;
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.tvName);
            imageView = itemView.findViewById(R.id.image);
            checkBox = itemView.findViewById(R.id.checkbox);
            // Clips the picture to the shape of its outline, for example a rounded background.
            imageView.setClipToOutline(true);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the row itself does not reach the check box, so the box is
                    // toggled here by hand before the listener is called.
                    checkBox.setChecked(!checkBox.isChecked());
                    // getAdapterPosition can be NO_POSITION (-1) while the row is being rebound or
                    // removed.
                    if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
                }
            });

            // the check box has already toggled itself when its own click arrives
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same report as a row click, but with the check box as the view.
                    if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }

    public void filter(String text) {
        // Clearing first means an empty query puts the full snapshot back.
        mData.clear();
        if (text.isEmpty()) {
            mData.addAll(itemsCopy);
        } else {
            // Both sides are lowercased, so "des" matches "Design team". The default locale is
            // used.
            text = text.toLowerCase();
            for (Chat item : itemsCopy) {
                if (item.getName().toLowerCase().contains(text)) {
                    mData.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    // convenience method for getting data at click position
    public Chat getItem(int position) {
        // The position refers to the filtered list, so after filter() the same position can return
        // a different Chat.
        return mData.get(position);
    }

    // allows clicks events to be caught
    public void setClickListener(ChatAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives click events on rows
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
