/*
 * Provides an ArrayAdapter that shows ChooseItem entries in the platform's one-line list row,
 * using each item's name string resource as the text.
 */
package ua.pp.formatbce.smsfilter.ui.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.pp.formatbce.smsfilter.utils.ChooseItem;
import ua.pp.formatbce.smsfilter.utils.ViewUtils;

public class ChooseAdapter<T> extends ArrayAdapter<ChooseItem<T>> {

    public ChooseAdapter(Context context, List<ChooseItem<T>> strings) {
        super(context, android.R.layout.simple_list_item_1, strings);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView == null) {
            // A recycled row is reused; a new one is inflated only when none is given.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text1 = ViewUtils.findById(convertView, android.R.id.text1);
        ChooseItem<T> item = getItem(position);
        // When the item is null, a recycled row keeps its previous text.
        if(item != null) {
            text1.setText(item.getNameRes());
        }
        return convertView;
    }

}
