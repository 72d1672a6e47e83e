/*
 * Suggests addresses for an address field. The filter asks the geocoder for up to five matches of
 * the typed text on the filter's worker thread. publishResults then replaces the adapter's entries
 * on the UI thread. Empty or blank text gives no suggestions.
 */
package de.normezo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offers the geocoder's addresses for the typed text as suggestions of an address field.
 */
public class AddressAdapter extends ArrayAdapter<String> {

	private static final int MAX_SUGGESTIONS = 5;

	private final Filter filter = new Filter() {

		// runs on the filter's worker thread
		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			final List<String> suggestions = new ArrayList<String>();
			// Blank input skips the geocoder; a geocoder error is logged and leaves the list
			// empty.
			if (constraint != null && Strings.isNotEmpty(constraint.toString())) {
				try {
					for (final Address address : new Geocoder(AddressAdapter.this.getContext(), Locale.getDefault()).getFromLocationName(constraint.toString(), MAX_SUGGESTIONS)) {
						// Each match contributes only its first address line.
						suggestions.add(address.getAddressLine(0));
					}
				} catch (final IOException e) {
					Logger.error(AddressAdapter.class, e);
				}
			}
			final FilterResults results = new FilterResults();
			results.values = suggestions;
			results.count = suggestions.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// Clearing first means an empty result also removes the earlier suggestions.
			AddressAdapter.this.clear();
			if (results.values != null) {
				AddressAdapter.this.addAll((List<String>) results.values);
			}
		}
	};

	public AddressAdapter(final Context context, final int layout) {
		// The layout is used for each suggestion row.
		super(context, layout);
	}

	@Override
	public Filter getFilter() {
		return this.filter;
	}
}
