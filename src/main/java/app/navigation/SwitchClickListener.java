/*
 * Handles a tap on a checked switch item: stores that item's position as selectedIndex and reports
 * it, with the adapter's label, to host.selectOption.
 */
package app.navigation;

import android.view.View;

public class SwitchClickListener implements View.OnClickListener {
    public final SwitchAdapter adapter;
    public final int position;

    public SwitchClickListener(SwitchAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // notifyDataSetChanged only requests a rebind, so the rows still show the selectedIndex
        // set on the next line.
        adapter.notifyDataSetChanged();
        adapter.selectedIndex = adapter.items[position].getPosition();
        adapter.host.selectOption(adapter.selectedIndex, adapter.label, true, "tool menu");
    }
}
