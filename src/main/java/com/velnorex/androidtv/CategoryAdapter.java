/*
 * Shows category names in a RecyclerView and keeps one row highlighted. Each row's view holder
 * listens for clicks. A click stores that row's position, rebinds every row so only the stored one
 * is marked selected, and passes the category name to the listener given in the constructor.
 */
package com.velnorex.androidtv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private List<String> categories;
    /**
     * Starts at 0, so the first row is highlighted before any click; with an empty list no row
     * matches.
     */
    private int selectedPosition = 0;
    private OnCategorySelectedListener listener;

    public CategoryAdapter(List<String> categories, OnCategorySelectedListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        String category = categories.get(position);
        holder.textView.setText(category);
        // Usa el método setSelected para aplicar el efecto de foco
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public interface OnCategorySelectedListener {
        void onCategorySelected(String category);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position can be NO_POSITION while the adapter's data is changing, and
            // such clicks are ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                selectedPosition = position;
                // Rebinding every row clears the old highlight, because onBindViewHolder compares
                // each position with selectedPosition.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onCategorySelected(categories.get(position));
                }
            }
        }

    }
}
