/*
 * Lists concessions with an image, name, description and quantity picker, and keeps the chosen
 * quantity for each item in selectedConcessionMap, keyed by headOfficeItemCode. Each bind installs
 * a picker listener that writes the new quantity into the map and refreshes the price text. The
 * bind then sets the picker and price from the stored count, so quantities survive row recycling
 * and scrolling.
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
import com.zalvevo.server.object.Concession;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import pl.polak.clicknumberpicker.ClickNumberPickerListener;
import pl.polak.clicknumberpicker.ClickNumberPickerView;
import pl.polak.clicknumberpicker.PickerClickType;

public class ConcessionsAdapter extends RecyclerView.Adapter<ConcessionsAdapter.ViewHolder> {
    private ArrayList<Concession> concessions;
    /**
     * Chosen quantity per item code, where a missing key means zero. Items that share a code share
     * one count, and lowering a count to zero stores 0 instead of removing the key.
     */
    public HashMap<String, Integer> selectedConcessionMap = new HashMap<>();

    // Provide a suitable constructor (depends on the kind of dataset)
    public ConcessionsAdapter(ArrayList<Concession> concessions) {
        this.concessions = concessions;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public ConcessionsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_conncession, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Concession selectedConcession = this.concessions.get(position);
        // The listener is replaced on every bind, so a recycled holder writes to the concession it
        // now shows, not to the one it showed before.
        holder.numberPickerView.setClickNumberPickerListener(new ClickNumberPickerListener() {
            @Override
            public void onValueChange(float previousValue, float currentValue, PickerClickType pickerClickType) {
                // The picker's float is cast to int, which drops any fraction; for example, 2.0 is
                // stored as 2.
                selectedConcessionMap.put(selectedConcession.headOfficeItemCode, (int)currentValue);
                holder.priceTextView.setText(selectedConcession.getPriceInString(currentValue));
            }
        });
        // An item whose quantity was never changed has no map entry, so its row starts at zero.
        Integer itemCount = selectedConcessionMap.get(selectedConcession.headOfficeItemCode);
        if(itemCount == null){
            itemCount = 0;
        }
        // The picker shows this concession's quantity, not that of the row the holder showed before.
        holder.numberPickerView.setPickerValue(itemCount);
        ImageLoader.getInstance().displayImage(selectedConcession.imageUrl, holder.imageView);
        holder.nameTextView.setText(selectedConcession.getLocaleName());
        holder.descriptionTextView.setText(selectedConcession.getLocaleExtendedDescription());
        // The price text uses the same count as the picker; for example, a stored 3 gives
        // getPriceInString(3).
        holder.priceTextView.setText(selectedConcession.getPriceInString(itemCount.intValue()));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return this.concessions.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not need to call
     * findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameTextView;
        public TextView descriptionTextView;
        public ClickNumberPickerView numberPickerView;
        public TextView priceTextView;

        public ViewHolder(@NonNull View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            nameTextView = view.findViewById(R.id.nameTextView);
            descriptionTextView = view.findViewById(R.id.descriptionTextView);
            numberPickerView = view.findViewById(R.id.numberPicker);
            priceTextView = view.findViewById(R.id.priceTextView);
        }
    }
}
