/*
 * Shows films as rows or poster tiles and reports taps on them. The layout is chosen from the
 * global Utils.movieDisplayType: getItemViewType turns it into a type number, and
 * onCreateViewHolder picks the layout for that number. onBindViewHolder fills in the title, the
 * release date when the layout has that text view, and the poster image. The data arrives later
 * through setDatas. A tap goes from the holder back to the adapter, which passes the film at the
 * tapped position to the listener.
 */
package com.zalvevo.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.base.Utils;
import com.zalvevo.server.object.Film;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FilmsAdapter extends RecyclerView.Adapter<FilmsAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView ivPoster;
        public TextView tvMovieName;
        public TextView tvSup;
        /**
         * Points to the holder itself, so the click handler can pass it on.
         */
        public ViewHolder vh;

        private FilmsAdapter filmsAdapter;
        public ViewHolder(@NonNull View itemView, FilmsAdapter filmsAdapter) {
            super(itemView);
            this.filmsAdapter = filmsAdapter;
            vh = this;
            ivPoster = (ImageView) itemView.findViewById(R.id.ivPoster);
            tvMovieName = (TextView) itemView.findViewById(R.id.tvMovieName);
            tvSup = (TextView) itemView.findViewById(R.id.tvSub);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            this.filmsAdapter.onItemHolderClick(vh);
        }
    }

    private Context context;
    /**
     * Null until setDatas is called, so the list starts out empty.
     */
    private ArrayList<Film> datas;
    private FilmsAdapterListener listener;
    public FilmsAdapter(Context context){
        this.context = context;
    }

    /**
     * Only stores the list and does not notify the RecyclerView by itself.
     */
    public void setDatas(ArrayList<Film> datas) {
        this.datas = datas;
    }

    public void setOnItemClickListener(FilmsAdapterListener itemClickListener) {
        this.listener = itemClickListener;
    }

    private void onItemHolderClick(@NonNull ViewHolder itemHolder) {
        if (this.listener != null) {
            listener.onClickedItem(itemHolder.itemView, datas.get(itemHolder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // Read on every call, so the layout follows the current global setting: List gives type 1,
        // and any other value gives type 0.
        switch (Utils.movieDisplayType){
            case List:
                type = 1;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    @Override
    @NonNull
    public FilmsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Type 1, which getItemViewType returns for List, inflates the list layout; type 0 falls
        // to the default poster layout.
        switch (viewType){
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp_firms_list, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp_firms_grid, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp_firms_poster, parent, false);
        }
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(@NonNull FilmsAdapter.ViewHolder holder, int position) {
        Film film = this.datas.get(position);
        holder.tvMovieName.setText(film.getLocaleTitle());
        // Some layouts have no tvSub view, which leaves tvSup null, so the date is set only when
        // that view exists.
        if (holder.tvSup!=null){
            holder.tvSup.setText(film.getReleaseDate(this.context));
        }

        ImageLoader.getInstance().displayImage(film.getGraphicUrl(), holder.ivPoster);
    }

    @Override
    public int getItemCount() {
        return this.datas != null ? this.datas.size(): 0;
    }

    /**
     * Returns null only when no list is set; on a non-null list, an out-of-range position throws.
     */
    public Film getItem(int position) {
        return this.datas != null ? this.datas.get(position): null;
    }

    public interface FilmsAdapterListener {
        void onClickedItem(View view, Film film);
    }
}
