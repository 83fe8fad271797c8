/*
 * Adapts a list of file names for an AdapterView, giving each name its own activity_gridview view
 * with the name in the FileName text view. getView inflates a new view on every call instead of
 * reusing convertView, and getCount and getItemCount both report the list size.
 */
package lorritro.com.VoiceSynch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectFileAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflator;
    ArrayList<String> FileNames;

    public SelectFileAdapter(Context ApplicationContext, ArrayList<String> FileNames){
        this.context=ApplicationContext;
        this.FileNames=FileNames;
        inflator = (LayoutInflater.from(ApplicationContext));
    }

    @Override
    public int getCount() {
        return FileNames.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getItemCount(){return FileNames.size();}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // With a null parent, the layout params on the layout's root are not applied.
        view = inflator.inflate(R.layout.activity_gridview, null);
        TextView nameTv = (TextView) view.findViewById(R.id.FileName);
        nameTv.setText(FileNames.get(position));
        return view;
    }
}
