/*
 * Shows a list of cinemas, one row per Cinema with its locale name and address, and reports taps
 * on rows. A tap goes from the row view to its ViewHolder and then back to the adapter. The
 * adapter looks up the Cinema at the holder's current position and passes it, with the row view,
 * to the listener set through setOnItemClickListener.
 */
package com.zalvevo.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.server.object.Cinema;

import java.util.ArrayList;

public class CinemasAdapter extends RecyclerView.Adapter<CinemasAdapter.ViewHolder>{

    /**
     * Holds the row's views and forwards taps on the row to the owning adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Used only to route clicks; if it is null, taps do nothing.
         */
        private CinemasAdapter adapter;
        public TextView tvCinemaName;
        public TextView tvCinemaAddress;

        public ViewHolder(@NonNull View itemView, CinemasAdapter cinemasAdapter) {
            super(itemView);
            this.adapter = cinemasAdapter;
            tvCinemaName = (TextView) itemView.findViewById(R.id.tvCinemaName);
            tvCinemaAddress = (TextView) itemView.findViewById(R.id.tvCinemaAddress);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            if (adapter!=null){
                adapter.onItemHolderClick(this);
            }
        }
    }


    /**
     * Kept by reference as given by the caller; a null list shows no rows.
     */
    private ArrayList<Cinema> datas;
    private CinemasAdapter.CinemasAdapterListener listener;

    public CinemasAdapter(ArrayList<Cinema> cinemas){
        this.datas = cinemas;
    }

    public void setOnItemClickListener(CinemasAdapter.CinemasAdapterListener itemClickListener) {
        this.listener = itemClickListener;
    }

    /**
     * The position is read at tap time, so a row that has moved since binding still reports the
     * Cinema it now shows; with no listener set, the tap is dropped.
     */
    private void onItemHolderClick(@NonNull CinemasAdapter.ViewHolder itemHolder) {
        if (this.listener != null) {
            listener.onClickedItem(itemHolder.itemView, datas.get(itemHolder.getAdapterPosition()));
        }
    }

    @Override
    @NonNull
    public CinemasAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_cinema, parent, false);
        CinemasAdapter.ViewHolder vh = new CinemasAdapter.ViewHolder(v, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull CinemasAdapter.ViewHolder holder, int position) {
        Cinema cinema = this.datas.get(position);
        holder.tvCinemaName.setText(cinema.getLocaleName());
        holder.tvCinemaAddress.setText(cinema.getLocaleAddress());
    }

    @Override
    public int getItemCount() {
        return this.datas != null ? this.datas.size(): 0;
    }


    /**
     * Callback for row taps, given the tapped row view and its Cinema.
     */
    public interface CinemasAdapterListener {
        void onClickedItem(View view, Cinema cinema);
    }
}
