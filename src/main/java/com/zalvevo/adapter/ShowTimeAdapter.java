/*
 * Shows a grid of session times, each cell with its show time and a seat indicator, and reports
 * taps through the shared CinemasAdapterListener. A tap goes from the cell's ViewHolder back to
 * the adapter, which passes the Session at the holder's current position to the listener. The
 * indicator is chosen from seatsAvailable: zero shows the full-house label and no indicator, below
 * 0.15 shows red, above 0.45 shows green, and anything between shows orange.
 */
package com.zalvevo.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.listener.CinemasAdapterListener;
import com.zalvevo.server.object.Session;

import java.util.List;

public class ShowTimeAdapter  extends RecyclerView.Adapter<ShowTimeAdapter.ViewHolder> {
    /**
     * Holds the cell's views and forwards taps on the cell to the owning adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvShowtime;
        public TextView tvFullHouse;
        public ImageView sessionIndicatorImageView;
        public ViewHolder(@NonNull View itemView, ShowTimeAdapter showTimeAdapter) {
            super(itemView);
            this.adapter = showTimeAdapter;
            tvShowtime = (TextView) itemView.findViewById(R.id.tvShowtime);
            tvFullHouse = (TextView) itemView.findViewById(R.id.tvFullHouse);
            sessionIndicatorImageView = (ImageView) itemView.findViewById(R.id.sessionIndicatorImageView);
            itemView.setOnClickListener(this);
        }

        /**
         * Set once in the constructor; if it is null, taps do nothing.
         */
        private ShowTimeAdapter adapter;
        @Override
        public void onClick(View view) {
            if (adapter!=null){
                adapter.onItemHolderClick(this);
            }
        }
    }


    /**
     * A null list shows no cells.
     */
    private List<Session> datas;
    private CinemasAdapterListener listener;

    public ShowTimeAdapter(List<Session> sessions){
        this.datas = sessions;
    }

    public void setOnItemClickListener(CinemasAdapterListener itemClickListener) {
        this.listener = itemClickListener;
    }

    private void onItemHolderClick(@NonNull ShowTimeAdapter.ViewHolder itemHolder) {
        if (this.listener != null) {
            // The position is read at tap time; with no listener set, the tap is dropped.
            listener.onClickedItem(itemHolder.itemView, this.datas.get(itemHolder.getAdapterPosition()));
        }
    }

    @Override
    @NonNull
    public ShowTimeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_show_time, parent, false);
        ShowTimeAdapter.ViewHolder vh = new ShowTimeAdapter.ViewHolder(v, this);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ShowTimeAdapter.ViewHolder holder, int position) {
        Session session = this.datas.get(position);
        holder.tvShowtime.setText(session.getShowtime());

        // Hidden first, so a recycled cell that showed a full house does not keep the label for a
        // session that has seats.
        holder.tvFullHouse.setVisibility(View.GONE);

        // Zero shows the full-house label and no indicator.
        if (session.seatsAvailable == 0) {
            holder.tvFullHouse.setVisibility(View.VISIBLE);
            // Clears any indicator that a recycled cell kept from an earlier session.
            holder.sessionIndicatorImageView.setImageDrawable(null);
        } else {
            // Both tests are strict, so a value equal to either bound gets orange.
            if (session.seatsAvailable < 0.15){
                holder.sessionIndicatorImageView.setImageResource(R.drawable.session_indicator_red);
            } else if (session.seatsAvailable > 0.45){
                holder.sessionIndicatorImageView.setImageResource(R.drawable.session_indicator_green);
            } else {
                holder.sessionIndicatorImageView.setImageResource(R.drawable.session_indicator_orange);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.datas != null ? this.datas.size(): 0;
    }

}
