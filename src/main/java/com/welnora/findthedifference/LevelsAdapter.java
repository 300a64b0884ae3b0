/*
 * Fills a RecyclerView list of level rows from a PuzzleStore, where each position is a level
 * preview, a section header, a more-levels card, a more-games icon or a house ad banner.
 * getItemViewType asks the store what kind of row each position is, onCreateViewHolder inflates a
 * matching layout and tags the holder with that kind, and onBindViewHolder routes the holder by
 * its tag to one bind method. The store, activity and click listener are all held through weak
 * references, so the methods re-read them and fall back to placeholders, an empty list or a
 * skipped callback once they are gone. Taps on previews, more-levels and more-games rows go to the
 * ItemClickListener with the bound position. The house ad row opens a link itself and loads its
 * banner text on a background thread.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welnora.findthedifference.data.DiffProgress;
import com.welnora.findthedifference.viewCustom.CircleImageView;

import app.download.PackDownloadController;
import app.cytevio.CyteVioHelper;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import logging.ErrorLogger;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

class LevelsAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds returned by getItemViewType and stored in each holder's viewType; bindItem
     * dispatches on the stored value, so the two sets of checks must agree on these constants.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_PREVIEW = 1;
    private static final int VIEW_TYPE_MORE_LEVELS = 2;
    private static final int VIEW_TYPE_MORE_GAMES = 3;
    private static final int VIEW_TYPE_ADS = 4;

    /**
     * Base for every row holder; each subclass constructor sets viewType to the constant of the
     * layout it wraps, and bindItem reads it to pick the bind method.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        int viewType;

        BaseViewHolder(View itemView){
            super(itemView);
        }

        int getViewType() {return viewType;}
    }

    /**
     * Holds the level number label, the clickable container and the thumbnail, stars and medal
     * images of one level row.
     */
    private static class PreviewViewHolder extends BaseViewHolder {
        TextView numberText;
        ConstraintLayout container;
        CircleImageView thumbnail;
        AppCompatImageView starsImage;
        AppCompatImageView medalImage;

        PreviewViewHolder(View view){
            super(view);

            numberText = view.findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            container = view.findViewById(R.id.level_normal_preview_container);
            thumbnail = view.findViewById(R.id.levels_slot_item_preview_thumbnail);
            starsImage = view.findViewById(R.id.levels_slot_item_preview_stars);
            medalImage = view.findViewById(R.id.levels_slot_item_preview_medal);
            viewType = VIEW_TYPE_PREVIEW;
        }
    }

    private static class HeaderViewHolder extends BaseViewHolder {
        TextView headerText;

        HeaderViewHolder(View view) {
            super(view);

            headerText = view.findViewById(R.id.levels_slot_header_text);
            viewType = VIEW_TYPE_HEADER;
        }
    }

    private static class MoreLevelsViewHolder extends BaseViewHolder {
        CardView moreLevelsContainer;

        MoreLevelsViewHolder(View view) {
            super(view);

            moreLevelsContainer = view.findViewById(R.id.levels_slot_more_levels_container);
            viewType = VIEW_TYPE_MORE_LEVELS;
        }
    }

    private static class MoreGamesViewHolder extends BaseViewHolder {
        AppCompatImageView moreGamesIcon;

        MoreGamesViewHolder(View view) {
            super(view);

            moreGamesIcon = view.findViewById(R.id.level_slot_more_games);
            viewType = VIEW_TYPE_MORE_GAMES;
        }
    }

    /**
     * Keeps no view fields; bindAdsHouse looks up the text and icon inside itemView on each bind.
     */
    private static class AdsHouseViewHolder extends BaseViewHolder {
        AdsHouseViewHolder(View view) {
            super(view);

            viewType = VIEW_TYPE_ADS;
        }
    }


    /**
     * Receives taps from preview, more-levels and more-games rows, with the adapter position
     * captured when the row was bound.
     */
    public interface ItemClickListener{
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Held weakly, so the adapter does not keep the store, activity or listener alive; the caller
     * must hold strong references elsewhere, or the list reports no rows and taps are dropped.
     */
    private WeakReference<PuzzleStore> dataRef;
    private WeakReference<Activity> activityRef;
    private WeakReference<ItemClickListener> listenerRef;



    LevelsAdapter(Activity activity, ItemClickListener listener, PuzzleStore data){
        activityRef = new WeakReference<>(activity);
        dataRef = new WeakReference<>(data);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * When the cached icon file is absent, a tap opens the house ad directly. When it exists,
     * Glide shows it and a worker thread reads the cached banner data, which later sets the text
     * and replaces the click handler.
     */
    private void bindAdsHouse(Activity activity, PuzzleStore data, BaseViewHolder holder, int position) {

        AdsHouseViewHolder adsHouseViewHolder = (AdsHouseViewHolder)holder;

        ConstraintLayout container = (ConstraintLayout)adsHouseViewHolder.itemView;

        final AppCompatTextView textView = container.findViewById(R.id.ads_house_text);

        AppCompatImageView adsImage = container.findViewById(R.id.ads_house_icon);

        // The icon is looked up in the app-private imageDir directory; whether the file exists
        // decides which of the two branches runs.
        File cacheFile = new File(activity.getApplicationContext().getDir("imageDir", Context.MODE_PRIVATE), "icon.png");

        if(!cacheFile.exists()){
            container.setOnClickListener((View v) -> { onAdsHouseClick(v); });
        }else{

            Glide.with(adsImage).load(cacheFile)
                .fitCenter()
                .placeholder(R.drawable.ic_image_white)
                .error(R.drawable.ic_icon_broken_image)
                .into(adsImage);

            // loadBanner reads cached data off the main thread and switches back to it before
            // touching any view.
            new Thread(() -> loadBanner(textView, container)).start();
        }
    }

    /**
     * Falls back to the fixed section title when the store is gone or empty; otherwise shows the
     * title of the row at this position.
     */
    private void bindHeader(PuzzleStore data, BaseViewHolder holder, int position) {

        HeaderViewHolder viewHolder = (HeaderViewHolder)holder;

        if(data == null || data.getRowCount() == 0){
            viewHolder.headerText.setText(R.string.levels_section_title);
        }else{
            // The header title comes from the store's row at this position.
            viewHolder.headerText.setText(data.getRow(position).getTitle());
        }
    }

    private void bindPreview(Activity activity, PuzzleStore puzzleStore, BaseViewHolder baseViewHolder, int position) {

        PreviewViewHolder previewHolder = (PreviewViewHolder)baseViewHolder;

        // With no store or no rows, the row shows placeholder images and gets no click
        // handlers.
        if(puzzleStore == null || puzzleStore.getRowCount() == 0){
            previewHolder.thumbnail.setImageResource(R.drawable.ic_image_white);
            previewHolder.starsImage.setImageResource(R.drawable.ic_image_white);
            previewHolder.medalImage.setImageResource(R.drawable.ic_image_white);

            return;
        }

        DiffProgress info = puzzleStore.getRow(position).getInfo();

        // The stored index is zero-based and the label one-based: index 0 shows "1", while the
        // same 0 is the levelKey used to find the images.
        String numberText = String.valueOf(info.getIndex()+1);

        previewHolder.numberText.setText(numberText);
        int levelKey = info.getIndex();

        try{

            // Levels reported enabled load a drawable resource named from the key, e.g. key 4
            // looks up "level_4a"; other levels load the file at the path the pack controller
            // builds with the asset pack manager. Both branches decode at 128x128 and skip the
            // disk cache.
            if(PackDownloadController.isEnabled(levelKey)){
                Glide.with(activity.getApplicationContext())
                        .load(activity.getResources().getIdentifier("level_"+ levelKey + "a","drawable", activity.getPackageName()))
                        .override(128, 128)
                        .centerInside()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.ic_icon_broken_image)
                        .dontTransform()
                        .into(previewHolder.thumbnail);
            }else{
                String path = PackDownloadController.buildLevelPath(AssetPackManagerFactory.getInstance(activity.getApplicationContext()), levelKey, "a");

                Glide.with(activity.getApplicationContext())
                        .load(Uri.fromFile(new File(path)))
                        .override(128, 128)
                        .centerInside()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontTransform()
                        .into(previewHolder.thumbnail);
            }
        }catch(IllegalStateException ise){
            // A failed image load is only logged; binding carries on, so the badges and click
            // handlers are still set.
            Log.e("Binding adapter", "glide exception");
            ErrorLogger.log(ise);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageNF adapter", "glide exception " + levelKey);
            ErrorLogger.log(e);
        }

        bindPreviewBadges(activity.getApplicationContext(), previewHolder,
                info.getFoundCount(), info.getTotalCount(),info.getScore());

        // position is captured now, so a tap reports the position this holder was last bound at,
        // not a later one.
        previewHolder.container.setOnClickListener((View v) -> { onPreviewClick(position, v); });
        previewHolder.container.setOnLongClickListener((View v) -> { return onPreviewLongClick(position, v); });
    }

    private void bindMoreGames(BaseViewHolder baseViewHolder, int position) {

        MoreGamesViewHolder moreGamesViewHolder = (MoreGamesViewHolder)baseViewHolder;

        // findViewById returns null when the inflated layout lacks this id; in that case the row
        // gets no click handlers.
        if(moreGamesViewHolder.moreGamesIcon != null){
            moreGamesViewHolder.moreGamesIcon.setOnClickListener((View v) -> { onMoreGamesClick(position, v); });
            moreGamesViewHolder.moreGamesIcon.setOnLongClickListener((View v) -> { return onMoreGamesLongClick(position, v); });
        }
    }

    private void bindMoreLevels(BaseViewHolder holder, int position) {

        MoreLevelsViewHolder moreLevelsViewHolder = (MoreLevelsViewHolder)holder;
        if(moreLevelsViewHolder != null){
            moreLevelsViewHolder.moreLevelsContainer.setOnClickListener((View v) -> { onMoreLevelsClick(position, v); });
        }
    }

    /**
     * Stars depend on found versus total differences. The medal is hidden when DisplayHelper
     * reports medals disabled; otherwise it is drawn from the score and found count.
     */
    private void bindPreviewBadges(Context appCtx, PreviewViewHolder previewViewHolder, int foundCount, int diffCount, int score) {
        LevelArtHelper.showStars(previewViewHolder.starsImage, foundCount, diffCount);

        if(!DisplayHelper.getInstance(appCtx).isMedalEnabled(appCtx)){
            previewViewHolder.medalImage.setVisibility(View.GONE);
        }else{
            LevelArtHelper.showMedal(previewViewHolder.medalImage, score, foundCount);
        }
    }

    /**
     * Each is*Item helper answers false when the store is gone or empty, which leaves
     * getItemViewType at its preview default.
     */
    private boolean isMoreLevelsItem(int position) {

        PuzzleStore puzzleStore = dataRef.get();

        if(puzzleStore == null || puzzleStore.getRowCount() == 0){
            return false;
        }

        return puzzleStore.isMoreLevelsRow(position);
    }

    private boolean isHeaderItem(int position) {

        PuzzleStore puzzleStore = dataRef.get();

        if(puzzleStore == null || puzzleStore.getRowCount() == 0){
            return false;
        }

        return puzzleStore.isHeaderRow(position);
    }

    private boolean isMoreGamesItem(int position) {

        PuzzleStore puzzleStore = dataRef.get();

        if(puzzleStore == null || puzzleStore.getRowCount() == 0){
            return false;
        }

        return puzzleStore.isMoreGamesRow(position);
    }

    private boolean isAdsHouseItem(int position) {

        PuzzleStore puzzleStore = dataRef.get();

        if(puzzleStore == null || puzzleStore.getRowCount() == 0){
            return false;
        }

        return puzzleStore.isHouseAdRow(position);
    }

    private void onAdsHouseClick(View v)
    {
        Activity act = activityRef.get();

        if(act != null)
        {
            AppLinkHelper.openHouseAd(act);
        }
    }

    /**
     * Does nothing once the activity has been collected.
     */
    private void openUrl(String url, View v)
    {
        Activity act = activityRef.get();

        if(act != null)
        {
            Intent appItemIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The activity is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK; with MULTIPLE_TASK it is launched as a new task.
            appItemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            act.getApplicationContext().startActivity(appItemIntent);
        }
    }

    /**
     * Called on the main thread through runOnUiThread; any failure while setting the text or
     * handler is logged, and the row keeps its earlier state.
     */
    private void showBanner(AppCompatTextView textView, String description, ConstraintLayout container, String appUrl) {

        try {
            textView.setText(description);
            container.setOnClickListener((View v) -> { openUrl(appUrl, v); });

        }catch(Exception e)
            {
                ErrorLogger.log(e);
                Log.e("adapter: ", "error generating banner");
            }
    }

    private void onBannerFallbackClick(View v)
    {
        Activity act = activityRef.get();

        if(act != null)
        {
            AppLinkHelper.openHouseAd(act);
        }
    }

    /**
     * Runs on a worker thread. When cached banner JSON is found, its description and link go to
     * showBanner on the main thread. When the activity is gone or nothing is cached, the row falls
     * back to a tap that opens the house ad.
     */
    private void loadBanner(AppCompatTextView textView, ConstraintLayout container)
    {
        boolean showFallBack = true;
        String description = "";
        String appUrl = "";

        Activity act = activityRef.get();

        JSONObject json = null;

        if(act != null)
        {
            json = CyteVioHelper.readCachedDialog(act.getApplicationContext());
        }

        if(json != null)
        {
            description = CyteVioHelper.getAppDescription(json);
            appUrl = CyteVioHelper.getAppUri(json);
            showFallBack = false;

            if(act != null)
            {
                // Copies are needed because the lambda can only capture effectively final locals.
                String finalDescription = description;
                String finalAppUrl = appUrl;
                act.runOnUiThread(() -> { showBanner(textView, finalDescription, container, finalAppUrl); });
            }

        }
        if(showFallBack)
        {
            // This runs off the main thread; the view is changed on it.
            container.post(() -> container.setOnClickListener((View v) -> { onBannerFallbackClick(v); }));
        }
    }


    private void onPreviewClick(int position, View v){

        ItemClickListener listener = listenerRef.get();

        if(listener != null){
            listener.onItemClick(v, position);
        }
    }

    /**
     * Returns true even with no listener, so the long press is consumed and no normal click
     * follows it.
     */
    private boolean onPreviewLongClick(int position, View v){

        ItemClickListener listener = listenerRef.get();

        if(listener != null){
            listener.onItemLongClick(v, position);
        }
        return true;
    }

    /**
     * More-games and more-levels taps reach the same onItemClick as previews; the listener tells
     * them apart by position.
     */
    private void onMoreGamesClick(int position, View v){

        ItemClickListener listener = listenerRef.get();

        if(listener != null){
            listener.onItemClick(v, position);
        }
    }

    private boolean onMoreGamesLongClick(int position, View v){

        ItemClickListener listener = listenerRef.get();

        if(listener != null){
            listener.onItemLongClick(v, position);
        }
        return true;
    }

    private void onMoreLevelsClick(int position, View v){
        ItemClickListener listener = listenerRef.get();

        if(listener != null){
            listener.onItemClick(v, position);
        }
    }


    /**
     * Other row kinds, such as more-games or house ad rows, are passed straight to the store's
     * getRow.
     */
    DiffProgress getLevelInfo(int position){

        PuzzleStore puzzleStore = dataRef.get();

        // Returns null when there is no store, no rows, or the position is a header.
        if(puzzleStore == null || puzzleStore.getRowCount() == 0 ||  puzzleStore.isHeaderRow(position)){
            return null;
        }

        return puzzleStore.getRow(position).getInfo();
    }

    /**
     * Returns the preview constant whatever the rows hold.
     */
    int getItemType(){
        return VIEW_TYPE_PREVIEW;
    }

    boolean isPreviewItem(int position) {

        PuzzleStore puzzleStore = dataRef.get();

        if(puzzleStore == null || puzzleStore.getRowCount() == 0){
            return false;
        }

        return puzzleStore.isLevelRow(position);
    }

    /**
     * Only a weak reference is kept; notifyDataSetChanged rebinds every row against the new store.
     */
    void setData(PuzzleStore puzzleStore){
        dataRef = new WeakReference<>(puzzleStore);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {

        // The constructor always sets dataRef, so this only covers it being null; a collected or
        // empty store also yields 0 rows.
        if(dataRef == null){
            return 0;
        }

        PuzzleStore puzzleStore = dataRef.get();

        if(puzzleStore == null || puzzleStore.getRowCount() == 0){
            return 0;
        }

        return puzzleStore.getRowCount();
    }

    /**
     * Reads the store and activity once and passes them in, so each bind method works with the
     * same values, either of which may be null.
     */
    public void bindItem(BaseViewHolder holder, int position) {

        PuzzleStore puzzleStore = dataRef.get();

        Activity activity = activityRef.get();

        // any type not handled here falls through to the preview binding
        if(holder.getViewType() != VIEW_TYPE_PREVIEW) {

            if(holder.getViewType() == VIEW_TYPE_HEADER){
                bindHeader(puzzleStore, holder, position);
                return;
            }

            if(holder.getViewType() == VIEW_TYPE_MORE_LEVELS){
                bindMoreLevels(holder, position);
                return;
            }

            if(holder.getViewType() == VIEW_TYPE_MORE_GAMES) {
                bindMoreGames(holder, position);
                return;
            }

            if(holder.getViewType() == VIEW_TYPE_ADS){
                bindAdsHouse(activity, puzzleStore, holder, position);
                return;
            }
        }

        bindPreview(activity, puzzleStore, holder, position);
    }

    /**
     * An unknown view type gets the preview layout, matching the preview fallback in
     * getItemViewType and bindItem.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        if(viewType == VIEW_TYPE_PREVIEW) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_item_preview, parent, false);

            return new LevelsAdapter.PreviewViewHolder(view);
        }else if(viewType == VIEW_TYPE_HEADER){

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_header, parent, false);

            return new LevelsAdapter.HeaderViewHolder(view);

        }else if(viewType == VIEW_TYPE_MORE_LEVELS){

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_more_levels, parent, false);

            return new LevelsAdapter.MoreLevelsViewHolder(view);

        }else if(viewType == VIEW_TYPE_MORE_GAMES){

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_more_games, parent, false);

            return new LevelsAdapter.MoreGamesViewHolder(view);

        }else if(viewType == VIEW_TYPE_ADS){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_list_ads_house_diff_version, parent, false);

            return new LevelsAdapter.AdsHouseViewHolder(view);
        }else
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.levels_slot_item_preview, parent, false);

            return new LevelsAdapter.PreviewViewHolder(view);
        }

    }

    /**
     * The checks run in a fixed order, so a position the store reports as a level row is a preview
     * even if a later check would also match. A position matching none, or any position when the
     * store is gone, is a preview.
     */
    @Override
    public int getItemViewType(int position)
    {
        if(isPreviewItem(position)){
            return VIEW_TYPE_PREVIEW;
        }

        if(isHeaderItem(position)){
            return VIEW_TYPE_HEADER;
        }

        if(isMoreLevelsItem(position)){
            return VIEW_TYPE_MORE_LEVELS;
        }

        if(isMoreGamesItem(position)){
            return VIEW_TYPE_MORE_GAMES;
        }

        if(isAdsHouseItem(position)){
            return VIEW_TYPE_ADS;
        }

        return VIEW_TYPE_PREVIEW;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // Every holder comes from onCreateViewHolder, which only creates BaseViewHolder
        // subclasses, so this cast holds.
        LevelsAdapter.BaseViewHolder holder = (LevelsAdapter.BaseViewHolder) viewHolder;
        bindItem(holder, position);
    }
}
