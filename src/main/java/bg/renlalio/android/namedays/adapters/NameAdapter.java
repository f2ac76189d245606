/*
 * Autocomplete adapter over every name loaded from HolidaysDb at construction. The filter runs in
 * the background, converting a Latin query to Cyrillic and collecting names that start with it.
 * publishResults then replaces the adapter's visible contents with those matches. The full list
 * lives in names, separate from the adapter's contents, so each new query searches all names again
 * rather than the last results.
 */
package bg.renlalio.android.namedays.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import bg.renlalio.android.namedays.R;
import bg.renlalio.android.namedays.data.HelperMethods;
import bg.renlalio.android.namedays.data.HolidaysDb;
import bg.renlalio.android.namedays.data.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple ArrayAdapter which takes a list of Names then fills the resource layout according to the lines
 * in the filter list.
 */
public class NameAdapter extends ArrayAdapter<Name> {

	/**
	 * The resource indicating what views to inflate to display the content of this array adapter.
	 */
	protected int layout;
	private int textView;
	/**
	 * Stays unchanged after construction. Only the adapter's own item list is cleared and refilled
	 * by filtering.
	 */
	private final List<Name> names;

	public NameAdapter(Context context, int layout,  int textViewResourceId) {
		super(context, layout, textViewResourceId);
		this.layout = layout;
		this.textView = textViewResourceId;
		this.names = HolidaysDb.getNames(context);
	}

	/**
	 * Get a View that displays the data at the specified position in the data set
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
        }
        
        convertView.setBackgroundResource(R.drawable.transparent_selector);

        Name name = getItem(position);
        TextView nameText = ((TextView) convertView.findViewById(textView));
        nameText.setText(name.getName());

        return convertView;			
	}	

	@Override
	public Filter getFilter() {
		Filter nameFilter = new Filter() {
			@Override
			public String convertResultToString(Object resultValue) {
				// The chosen suggestion puts the name text, not the object's toString, into the
				// input field.
				return ((Name) resultValue).getName();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {	
				FilterResults filterResults = new FilterResults();
				// A null constraint returns empty results with count 0.
				if(constraint != null) {
					List<Name> suggestions = null;
					// Queries shorter than two characters leave values null and count 0, so
					// publishResults keeps the current list.
					if(constraint != null && constraint.toString().length() > 1) {
						suggestions = new ArrayList<Name>();
						// Latin keys never match Cyrillic letters, so Cyrillic input passes
						// through lowercased. Latin input is converted, for example "iv" becomes
						// "ив", which matches "Иван".
						String search = HelperMethods.transliterate(constraint.toString().toLowerCase());
						for (Name name : names) {
							// Prefix match on the lowercased name.
							if ((name.getName().toLowerCase().startsWith(search))) {
								suggestions.add(name);
							}
						}
					}

					filterResults.values = suggestions;
					filterResults.count = suggestions == null ? 0 : suggestions.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {						
				// With no matches, the old items stay in place and only an invalidation is sent.
				// The list is cleared only when there is something to put in its place.
				if(results != null && results.count > 0) {
					clear();
					for(Name name : (ArrayList<Name>) results.values) {
						add(name);
					}
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
		};
		return nameFilter;
	}
}
