/*
 * Shows file names from a String array, one activity_gridview view per entry, with getCount and
 * getItemCount both returning the array length. getView inflates a new view on each call and sets
 * FileNames[position] as its text.
 */
package lorritro.com.VoiceSynch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SelectNoteAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflator;
    /**
     * Stored as passed; a null array makes getCount and getItemCount throw.
     */
    String[] FileNames;

    public SelectNoteAdapter(Context ApplicationContext, String[] FileNames){
        this.context=ApplicationContext;
        this.FileNames=FileNames;
        inflator = (LayoutInflater.from(ApplicationContext));
    }

    @Override
    public int getCount() {
        return FileNames.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getItemCount(){return FileNames.length;}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflator.inflate(R.layout.activity_gridview, null);
        TextView nameTv = (TextView) view.findViewById(R.id.FileName);
        nameTv.setText(FileNames[position]);
        return view;
    }
}
