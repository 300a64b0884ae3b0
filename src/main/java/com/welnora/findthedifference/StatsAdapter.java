/*
 * Backs a RecyclerView list of statistic rows, each of them a StatItem marked as a header or an
 * item. getItemViewType turns the item's kind into view type 1 or 0, and onCreateViewHolder
 * inflates the matching layout and holder. bindItem then casts the holder by the type that the
 * holder recorded in its constructor, so these two have to agree. Item rows get a title, a number
 * text and an image loaded through Glide, while header rows get only a title. setItems swaps the
 * list and refreshes every row, and release drops the activity and the list.
 */
package com.welnora.findthedifference;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

class StatsAdapter extends RecyclerView.Adapter {
    StatsActivity activity;
    ArrayList items;

    StatsAdapter(StatsActivity statsActivity, ArrayList arrayList) {
        this.activity = statsActivity;
        this.items = arrayList;
    }

    @Override
    public int getItemCount() {
        ArrayList arrayList = this.items;
        if (arrayList != null) {
            return arrayList.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return ((StatItem) this.items.get(position)).isHeader() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because each holder this adapter creates extends StatsViewHolder.
        bindItem((StatsViewHolder) viewHolder, position);
    }

    @Override
    public StatsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stats_header, viewGroup, false));
        }
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stats_item, viewGroup, false));
    }

    /**
     * Afterwards getItemCount returns 0. bindItem needs both fields, so it must not run after
     * this.
     */
    void release() {
        this.activity = null;
        this.items = null;
    }

    void setItems(ArrayList arrayList) {
        this.items = arrayList;
        // notifyDataSetChanged recomputes the count and rebinds every visible row.
        notifyDataSetChanged();
    }

    public void bindItem(StatsViewHolder statsViewHolder, int position) {
        // The holder's type comes from the view type of the item at this position, so a HEADER
        // holder is always paired with a header item.
        if (statsViewHolder.getType() == ItemType.HEADER) {
            ((HeaderViewHolder) statsViewHolder).getHeaderText().setText(((StatItem) this.items.get(position)).titleRes);
            return;
        }
        ItemViewHolder itemViewHolder = (ItemViewHolder) statsViewHolder;
        itemViewHolder.getTitleText().setText(((StatItem) this.items.get(position)).getTitleRes());
        itemViewHolder.getNumberText().setText(((StatItem) this.items.get(position)).getNumberText());
        // Glide.with(activity) ties the load to the activity's lifecycle; the image is a drawable
        // resource id passed as an Integer.
        Glide.with(this.activity).load(Integer.valueOf(((StatItem) this.items.get(position)).getImageRes())).centerInside().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).dontTransform().into(itemViewHolder.getImage());
    }

    enum ItemType {
        ITEM,
        HEADER
    }

    /**
     * Header rows use the two argument constructor, which leaves numberText null and imageRes 0;
     * only the title is read for them.
     */
    public static class StatItem {
        int titleRes;
        ItemType type;
        String numberText;
        int imageRes;

        public StatItem(int title, ItemType type) {
            this.titleRes = title;
            this.type = type;
        }

        public StatItem(int title, String number, int image, ItemType type) {
            this.titleRes = title;
            this.numberText = number;
            this.imageRes = image;
            this.type = type;
        }

        public int getImageRes() {
            return this.imageRes;
        }

        public String getNumberText() {
            return this.numberText;
        }

        public int getTitleRes() {
            return this.titleRes;
        }

        public boolean isHeader() {
            return this.type == ItemType.HEADER;
        }
    }

    /**
     * Sets its type to HEADER and looks up its text view once, at construction.
     */
    private static class HeaderViewHolder extends StatsViewHolder {
        AppCompatTextView headerText;

        HeaderViewHolder(View view) {
            super(view);
            this.type = ItemType.HEADER;
            this.headerText = view.findViewById(R.id.stats_header_text);
        }

        public AppCompatTextView getHeaderText() {
            return this.headerText;
        }
    }

    /**
     * Sets its type to ITEM and looks up its title, number and image views once, at construction.
     */
    private static class ItemViewHolder extends StatsViewHolder {
        AppCompatTextView titleText;
        AppCompatTextView numberText;
        AppCompatImageView image;

        public ItemViewHolder(View view) {
            super(view);
            this.type = ItemType.ITEM;
            this.titleText = view.findViewById(R.id.stats_item_text_title);
            this.numberText = view.findViewById(R.id.stats_item_text_number);
            this.image = view.findViewById(R.id.stats_item_image);
        }

        public AppCompatImageView getImage() {
            return this.image;
        }

        public AppCompatTextView getNumberText() {
            return this.numberText;
        }

        public AppCompatTextView getTitleText() {
            return this.titleText;
        }
    }

    /**
     * type is set by each subclass constructor and read by bindItem to pick the cast.
     */
    abstract static class StatsViewHolder extends RecyclerView.ViewHolder {
        ItemType type;

        StatsViewHolder(View view) {
            super(view);
        }

        ItemType getType() {
            return this.type;
        }
    }
}
