/*
 * Spinner adapter over a list of Server objects, and the ArrayAdapter base is given the same list.
 * The closed spinner shows only the server name. Each drop-down row also shows the host, the port
 * and the enabled retrieval methods. A server with a null uuid shows as "New Server" in both
 * places. Both methods let the base inflate or reuse the TextView and then overwrite its text and
 * style.
 */
package app.pacs.query;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.DisplayUtils;

public class ServerArrayAdapter extends ArrayAdapter {

    public Context context;
    public List<Server> servers;

    public ServerArrayAdapter(Context context,
                              int textViewResourceId,
                              List servers) {
        super(context, textViewResourceId, servers);
        this.context = context;
        this.servers = servers;
    }

    public int getCount(){
        return servers.size();
    }

    @Override
    public Object getItem(int i){
        return servers.get(i);
    }

    @Override
    public long getItemId(int i){
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        text.setTextColor(Color.BLACK);
        Server server = servers.get(position);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0F);
        int px = DisplayUtils.dpToPx(12, context.getResources());
        text.setPadding(px,px,px,px);
        if(server.uuid == null){
            text.setText("New Server");
        }
        else{
            // Builds the method list. Both flags give "CMOVE - CGET", one flag gives just that
            // name, and neither gives an empty string, so the row ends in "- )".
            String modalities = "";
            if(server.cmove){
                modalities += "CMOVE";
            }
            if(server.cget){
                if(!modalities.isEmpty()){
                    modalities += " - ";
                }
                modalities += "CGET";
            }
            // For example, name PACS, host pacs, port 104 and only cget set gives "PACS (pacs:104
            // - CGET)".
            text.setText(String.format("%s (%s:%d - %s)",  server.name, server.host, server.port, modalities));
        }

        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        text.setTextColor(Color.BLACK);
        Server server = servers.get(position);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0F);
        int px = DisplayUtils.dpToPx(12, context.getResources());
        text.setPadding(px,px,px,px);
        if(server.uuid == null){
            text.setText("New Server");
        }else{
            text.setText(String.format("%s",  server.name));
        }

        return text;
    }


}
