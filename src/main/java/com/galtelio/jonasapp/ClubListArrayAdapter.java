/*
 * Backs an autocomplete field with clubs. The custom Filter picks matching Club objects from
 * private copies of the full or preferred list, and publishResults swaps them into the
 * ArrayAdapter's own contents. When nothing matches, a single "No Results Found" string is added
 * instead, so the adapter can hold Club and String items. getView, isEnabled and
 * convertResultToString each branch on instanceof Club, which makes the string a grey, centered,
 * unselectable placeholder.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ClubListArrayAdapter extends ArrayAdapter {

    /**
     * The superclass keeps clubList itself as its backing list, and clear() in publishResults
     * empties it, so the filter reads these copies taken in the constructor.
     */
    private ArrayList<Club>       mClubList;
    private ArrayList<Club>       mPreferredClubList;
    private ArrayList<Object>     mSuggestions            = new ArrayList<>();
    private int                   mViewResourceId;
    /**
     * Field initializers run after super(...) returns, so getContext() already holds the context
     * here.
     */
    private LayoutInflater        mLayoutInflater         = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public ClubListArrayAdapter(Context context,
                                int textViewResourceId,
                                List<Club> clubList,
                                List<Club> preferredClubList) {
        super(context, textViewResourceId, clubList);

        mClubList = new ArrayList<Club>(clubList.size());
        mClubList.addAll(clubList);

        mPreferredClubList = new ArrayList<>(preferredClubList.size());
        mPreferredClubList.addAll(preferredClubList);

        mViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {

        if(convertView == null) {
            // With a null root, the row layout's own layout_ attributes are not applied when
            // inflating.
            convertView = mLayoutInflater.inflate(mViewResourceId, null);
        }

        // A 10dp bottom padding converted to pixels, used when the name is the only line, so the
        // row keeps space below it.
        final int errorMessageMarginBottomSizeInDpX = AppManager.dp2px(10);
        TextView suggestionNameDisplayTextView     = (TextView)convertView.findViewById(R.id.AutoCompleteSuggestionsText);
        TextView suggestionLocationDisplayTextView = (TextView)convertView.findViewById(R.id.AutoCompleteSuggestionsDetailText);

        Object itemObject = getItem(position);

        if (itemObject instanceof Club) {

            Club club = (Club)itemObject;
            String clubNameToDisplay         = club.getName();
            String clubLocationDisplayOnList = generateClubLocationDisplayOnList(club);

            // With no state or country, the detail line is hidden and the name gets the 10dp
            // bottom padding. Otherwise the detail line shows and the bottom padding is 0.
            if (clubLocationDisplayOnList.isEmpty() == true) {

                suggestionLocationDisplayTextView.setVisibility(View.GONE);

                suggestionNameDisplayTextView.setTextColor(getContext().
                        getResources().
                        getColor(R.color.LoginPageFontColor));

                suggestionNameDisplayTextView.setPadding(suggestionNameDisplayTextView.getPaddingLeft(), suggestionNameDisplayTextView.getPaddingTop(), suggestionNameDisplayTextView.getCompoundPaddingRight(),errorMessageMarginBottomSizeInDpX);
            } else {

                suggestionLocationDisplayTextView.setVisibility(View.VISIBLE);

                suggestionNameDisplayTextView.setTextColor(getContext().
                        getResources().
                        getColor(R.color.LoginPageFontColor));

                suggestionNameDisplayTextView.setPadding(suggestionNameDisplayTextView.getPaddingLeft(), suggestionNameDisplayTextView.getPaddingTop(), suggestionNameDisplayTextView.getCompoundPaddingRight(),0);

                TextView clubLocationDisplayTextView = (TextView) convertView.findViewById(R.id.AutoCompleteSuggestionsDetailText);
                clubLocationDisplayTextView.setText(clubLocationDisplayOnList);
            }

            suggestionNameDisplayTextView.setText(clubNameToDisplay);
            suggestionNameDisplayTextView.setGravity(Gravity.LEFT);
            
        } else {

            // A non-Club item is the "No Results Found" placeholder: grey, centered, with the
            // detail line hidden.
            suggestionLocationDisplayTextView.setVisibility(View.GONE);

            suggestionNameDisplayTextView.setTextColor(getContext().
                    getResources().
                    getColor(R.color.colorGrey));

            suggestionNameDisplayTextView.setPadding(suggestionNameDisplayTextView.getPaddingLeft(), suggestionNameDisplayTextView.getPaddingTop(), suggestionNameDisplayTextView.getCompoundPaddingRight(), errorMessageMarginBottomSizeInDpX);
            suggestionNameDisplayTextView.setText(getItem(position).toString());
            suggestionNameDisplayTextView.setGravity(Gravity.CENTER);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, so the placeholder row cannot
        // be picked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        if (getItem(position) instanceof Club) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    private Filter mFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {

            // Puts the club name, not the object's toString, into the text field when a suggestion
            // is chosen.
            if (resultValue instanceof Club) {
                return ((Club) resultValue).getName();
            } else {
                return resultValue.toString();
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new Filter.FilterResults();

            // A null constraint returns results with count 0 and no values, which publishResults
            // shows as the placeholder.
            if (constraint != null) {

                // a new list each run: the previous run's list may still be being published
                mSuggestions = new ArrayList<>();

                List<Club> sourceClubList;
                boolean noConstraints = false;

                if (constraint.toString().length() > 0) {

                    noConstraints = false;
                } else {

                    noConstraints = true;
                }

                // Empty text shows the preferred clubs if there are any, otherwise the full list.
                // Typed text always searches the full list.
                if (noConstraints == true) {

                    if (mPreferredClubList.size() > 0) {

                        sourceClubList = mPreferredClubList;
                    } else {
                        sourceClubList = mClubList;
                    }
                } else{

                    sourceClubList = mClubList;
                }

                for (Club eachClub: sourceClubList) {

                    String eachClubName   = eachClub.getName();
                    String stringConstaint = constraint.toString();
                    // Case-insensitive substring match, so "gol" matches "Golf Club". An empty
                    // constraint is contained in every name, so the whole source list passes.
                    if (eachClubName.toLowerCase().contains(stringConstaint.toLowerCase())) {

                        mSuggestions.add(eachClub);
                    }
                }

                filterResults.values = mSuggestions;
                filterResults.count  = mSuggestions.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // Replaces the adapter's whole contents on each publish; zero matches leave only the
            // placeholder string.
            clear();
            if (results != null && results.count > 0) {
                 // we have filtered results
                addAll((ArrayList<Club>) results.values);
            } else {
                add("No Results Found");
            }

            notifyDataSetChanged();
        }
    };

    /**
     * Builds the detail line from state and country, skipping empty parts. State "ON" with country
     * "Canada" gives "ON, Canada", country alone gives "Canada", and neither gives "".
     */
    private String generateClubLocationDisplayOnList(Club club) {

        if (club == null) {

            return "";
        }

        String clubState        = club.getState();
        String clubCountry          = club.getCountry();
        String clubLocationToDisplay = "";

        if (clubState.isEmpty() == false) {

            clubLocationToDisplay = clubState;
        }

        if (clubCountry.isEmpty() == false) {

            if (clubLocationToDisplay.isEmpty() == false) {

                clubLocationToDisplay = clubLocationToDisplay + ", " + clubCountry;
            } else {

                clubLocationToDisplay = clubCountry;
            }
        }

        return clubLocationToDisplay;
    }
}
