// Stand-in for the donations library's billing screen: no billing service can be reached here. It
// lists the Google catalog passed in its arguments and answers every purchase as unpaid.
package org.sufficientlysecure.donations;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class DonationsFragment extends Fragment {
	public static final String UNPAID = "Not paid: no billing service";

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ListView list = new ListView(getContext());
		Bundle args = getArguments();
		String[] values = args == null || !args.getBoolean("googleEnabled") ? null : args.getStringArray("googleCatalogValues");
		list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, values == null ? new String[0] : values));
		list.setOnItemClickListener((parent, view, position, id) -> Toast.makeText(getContext(), UNPAID, Toast.LENGTH_SHORT).show());
		return list;
	}
}
