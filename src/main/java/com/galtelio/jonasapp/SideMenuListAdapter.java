/*
 * Adapts a list of SideMenuItem entries to the side-menu ListView. getView reuses or inflates a
 * row, then bindData sets its text, font and icon, syncs the list's checked state with the item's
 * selected flag, and tags the row with the item. The list is kept by reference rather than copied.
 * Item ids are simply positions.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SideMenuListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int resource;
    private List<SideMenuItem> items;

    /*
     * Constructor
     *
     * @param context: Context
     * @param resource: int
     * @param items: List<SideMenuItem>
     */
    public SideMenuListAdapter(Context context, int resource, List<SideMenuItem> items) {

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.items = items;
    }
 
    /*
     * Number of items
     *
     * @Return: int
     */
    public int getCount() {
        return items.size();
    }
 
    /*
     * Get item from item's List
     *
     * @Return: Object
     */
    public Object getItem(int position) {
        return items.get(position);
    }
 
    /*
     * Get id for item
     *
     * @Return: long
     */
    public long getItemId(int position) {
        return position;
    }
 
    /*
     * Create View
     *
     * @Return: The View
     */
    public View getView(int position, View convertView, final ViewGroup parent) {
 
        // A recycled row still shows its previous item until bindData overwrites it.
        View v = (convertView == null) ? inflater.inflate(resource, parent, false) : convertView;
        v = bindData(v, position, parent);
 
        return v;
    }

    /*
     * bindData: Binds the data to the view
     *
     * @Return: The View
     */
    public View bindData(View v, int position, final ViewGroup parent) {
    	
    	// A null entry returns the row unbound, so a recycled row keeps showing the previous
    	// item's text and icon.
    	if(items.get(position) == null)
    		return v;
        
        SideMenuItem item = items.get(position);
        String icon = item.getIcon();
        String text = item.getText();
        boolean isSel = item.getIsSelected();

        Resources resources = v.getResources();
        // The icon name is mapped to a drawable name, for example "Home.PNG" → "home.png" →
        // "home". The package is the one owning R.id.MenuItemIcon. If nothing matches, the id is
        // 0.
        final int iconID = resources.getIdentifier(icon.toLowerCase().replace(".png", ""), "drawable", resources.getResourcePackageName(R.id.MenuItemIcon));
        TextView label = (TextView)v.findViewById(R.id.MenuItemText);

        // Any failure loading the menu font is ignored, and the label keeps its default typeface.
        try {
            label.setTypeface(AppManager.getLeftMenuFont());
        } catch(Exception e){}

        ImageView imageView = (ImageView)v.findViewById(R.id.MenuItemIcon);
    	
    	label.setText(text);
    	imageView.setImageResource(iconID);
    	// The ListView is looked up inside the parent, and each bind sets the checked state
    	// explicitly. This keeps a selected item checked and clears the state for unselected ones.
    	ListView lv = (ListView)parent.findViewById(R.id.LeftMenuList);
    	if(isSel){
    	    lv.setItemChecked(position, true);
    	} else {
    	    lv.setItemChecked(position, false);
    	}

        //Keep the menu item on the view
        v.setTag(item);
    	
        return v;
    }
}
