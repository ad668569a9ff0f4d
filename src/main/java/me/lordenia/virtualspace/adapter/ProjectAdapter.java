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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.lordenia.virtualspace.R;
import me.lordenia.virtualspace.model.Project;

/**
 * Adapter for selectable project rows. Ticks are kept per item in a hash set, so two projects that
 * compare equal share one tick.
 */
public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ViewHolder> {
    private List<Project> mData;
    /**
     * Snapshot of the full list taken at construction. Later changes to the caller's list are not
     * reflected here.
     */
    private List<Project> itemsCopy = new ArrayList<Project>();
    // the items whose row is ticked, so that a recycled row shows its own item's state
    private Set<Project> checked = new HashSet<Project>();
    private LayoutInflater mInflater;
    private ProjectAdapter.ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    public ProjectAdapter(Context context, List<Project> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.itemsCopy.addAll(data);
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_chat, parent, false);
        return new ProjectAdapter.ViewHolder(view);
    }

    // binds the data to each view in each row as needed
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Project project = mData.get(position);
        holder.myTextView.setText(project.getName());
        // Set on every bind because rows are recycled. Otherwise a reused row keeps the previous
        // item's tick.
        holder.checkBox.setChecked(checked.contains(project));

        // Glide cancels any earlier load into the same view, so a recycled row does not keep the
        // previous avatar.
        Glide.with(context).load(project.getAvatar()).placeholder(R.mipmap.icon_default_group).centerCrop().into(holder.imageView);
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
            Project item = mData.get(getAdapterPosition());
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
            for (Project item : itemsCopy) {
                if (item.getName().toLowerCase().contains(text)) {
                    mData.add(item);
                }
            }
        }
        // The whole list is rebuilt, so every row is rebound.
        notifyDataSetChanged();
    }

    // convenience method for getting data at click position
    public Project getItem(int position) {
        return mData.get(position);
    }

    // allows clicks events to be caught
    public void setClickListener(ProjectAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives click events on rows
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
