package me.lordenia.virtualspace.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.lordenia.virtualspace.R;
import me.lordenia.virtualspace.model.Section;

/**
 * Adapter for selectable section rows, reusing the chat row layout. Ticks are kept per item in a
 * hash set, so equal sections share one tick.
 */
public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.ViewHolder> {
    private List<Section> mData;
    /**
     * Snapshot of the full list taken at construction. Later changes to the caller's list are not
     * reflected here.
     */
    private List<Section> itemsCopy = new ArrayList<Section>();
    // the items whose row is ticked, so that a recycled row shows its own item's state
    private Set<Section> checked = new HashSet<Section>();
    private LayoutInflater mInflater;
    private SectionAdapter.ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    public SectionAdapter(Context context, List<Section> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.itemsCopy.addAll(data);
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_chat, parent, false);
        return new SectionAdapter.ViewHolder(view);
    }

    // binds the data to each view in each row as needed
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Section section = mData.get(position);
        holder.myTextView.setText(section.getName());
        // Set on every bind because rows are recycled. Otherwise a reused row keeps the previous
        // item's tick.
        holder.checkBox.setChecked(checked.contains(section));
        // Sections have no avatar, so the image is hidden on every row.
        holder.imageView.setVisibility(View.GONE);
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
            imageView.setClipToOutline(true);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row click must flip the box by hand. keepChecked reads the box, so it has
                    // to run after the flip.
                    checkBox.setChecked(!checkBox.isChecked());
                    keepChecked();
                    // The position is in the current, possibly filtered, list. Resolve it with
                    // getItem.
                    if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
                }
            });

            // the check box has already toggled itself when its own click arrives
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keepChecked();
                    if (mClickListener != null) mClickListener.onItemClick(v, getAdapterPosition());
                }
            });
        }

        /**
         * Mirrors the box state into the set for the item the row currently shows.
         */
        private void keepChecked() {
            Section item = mData.get(getAdapterPosition());
            if (checkBox.isChecked()) checked.add(item); else checked.remove(item);
        }
    }

    /**
     * Empty text restores every item; otherwise it keeps names containing the text, ignoring case
     * ("al" keeps "Alpha" and "Vitals"). mData is the caller's list, refilled in place. Ticks
     * survive because they are keyed by item, not position.
     */
    public void filter(String text) {
        mData.clear();
        if (text.isEmpty()) {
            mData.addAll(itemsCopy);
        } else {
            text = text.toLowerCase();
            for (Section item : itemsCopy) {
                if (item.getName().toLowerCase().contains(text)) {
                    mData.add(item);
                }
            }
        }
        // The whole list is rebuilt, so every row is rebound.
        notifyDataSetChanged();
    }

    // convenience method for getting data at click position
    public Section getItem(int position) {
        return mData.get(position);
    }

    // allows clicks events to be caught
    public void setClickListener(SectionAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives click events on rows
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
