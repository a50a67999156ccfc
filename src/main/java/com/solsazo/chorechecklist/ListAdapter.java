/*
 * Builds one row per list name with a checked item and a color swatch. The check mirrors whether
 * the name is among the selections the application keeps under selectedListsForWidgetKey, and
 * tapping it flips both the check and that stored selection. The swatch color is read from
 * preferences under the list name followed by "_Color".
 */
package com.solsazo.chorechecklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;

import java.util.List;

public class ListAdapter extends ArrayAdapter<String> {
	Context context; 
    int resource;
    List<String> lists;
    /**
     * The key of the selection set this adapter reads and changes, passed in so that one adapter
     * class can serve different selection sets.
     */
    private String selectedListsForWidgetKey;
    ApplicationUtility applicationUtility;

	public ListAdapter(Context context, int resource, List<String> lists, String selectedListsForWidgetKey) {
        super(context, resource, lists);
        this.context = context;
        this.resource = resource;
        applicationUtility = new ApplicationUtility(context);
        this.lists = lists;
        this.selectedListsForWidgetKey = selectedListsForWidgetKey;
    }

    /**
     * Count and items come straight from the list given to the constructor, so changes made to
     * that list show up on the next redraw.
     */
    public int getCount() {
    	return lists.size();
    }
    
    public String getItem(int pos) {
        return lists.get(pos);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout rowView;
        final String listName = getItem(position);

        // A new row is a LinearLayout that the resource is inflated into, and recycled rows are
        // cast back to it. The check state and click listener are set again on every call, so a
        // reused row never keeps the previous list's values.
        if (convertView == null) {
            rowView = new LinearLayout(getContext());
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(resource, rowView, true);
        } else {
            rowView = (LinearLayout) convertView;
        }

        final CheckedTextView listCheckedTextView = (CheckedTextView)rowView.findViewById(R.id.listCheckedTextView);

        final ChoreChecklistApplication choreChecklistApplication =
                (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
        listCheckedTextView.setChecked(choreChecklistApplication.isListSelected(selectedListsForWidgetKey, listName));
        listCheckedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap decides from the current check state, so the view and the stored
                // selection change together.
                if(listCheckedTextView.isChecked()) {
                    listCheckedTextView.setChecked(false);
                    choreChecklistApplication.deleteSelectedListNames(selectedListsForWidgetKey, listName);
                } else {
                    listCheckedTextView.setChecked(true);
                    choreChecklistApplication.addSelectedListNames(selectedListsForWidgetKey, listName);
                }
            }
        });
        ((TextView)rowView.findViewById(R.id.listTextView)).setText(listName);

        ImageView imageViewColor = (ImageView)rowView.findViewById(R.id.imageViewColor);
        SharedPreferences preferences = applicationUtility.getPreferences();
        int color = preferences.getInt(listName + "_Color", 0);
        // Zero means no color was stored, and the row shows a grey outline circle; a stored color
        // whose int value is zero is shown the same way.
        if(color != 0) {
            imageViewColor.setImageResource(R.drawable.ic_circle_solid);
            imageViewColor.setColorFilter(color);
        } else {
            imageViewColor.setImageResource(R.drawable.ic_circle);
            imageViewColor.setColorFilter(Color.GRAY);
        }

        return rowView;
    }
}
