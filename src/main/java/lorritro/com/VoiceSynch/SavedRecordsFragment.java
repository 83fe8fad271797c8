/*
 * Lists the recordings found in the VoiceSynch folder on external storage as a vertical list with
 * dividers. onCreateView builds the RecyclerView and a fresh adapter, then updateList reads the
 * folder through getFileNames and passes one SavedRecord per name to the adapter. getFileNames
 * returns the names in a reused array together with the static count, so count must be read right
 * after that call.
 */
package lorritro.com.VoiceSynch;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavedRecordsFragment extends BaseFragment {
    private SavedRecordsAdapter savedRecordsAdapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stores 2 in MainActivity's static FragmentNum each time the view is created.
        MainActivity.FragmentNum = 2;
        View view =  inflater.inflate(R.layout.saved_record, container, false);
        setTitle("Saved Records");

        savedRecordsAdapter = new SavedRecordsAdapter();

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(savedRecordsAdapter);
        recyclerView.invalidate();

        updateList();

        return view;
    }

    private void updateList(){
        List<SavedRecord> savedRecordList = new ArrayList<>();
        String[] savedFiles = getFileNames();
        if(savedFiles!=null) {

            // Loops to count, not savedFiles.length, because only the first count entries are
            // stripped .mp4 names; the rest are leftover original names.
            for (int i = 0; i < count; i++) {
                SavedRecord savedRecord = new SavedRecord();
                savedRecord.setRecordingName(savedFiles[i]);
                savedRecordList.add(savedRecord);
            }

            savedRecordsAdapter.updateRecyclerView(savedRecordList);
        }

    }
    /**
     * Number of valid leading entries in the array that getFileNames last returned; it is static,
     * so all instances share it.
     */
    static int count=0;

    public String[] getFileNames(){

        count=0;
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath()+"/VoiceSynch");
        String[] files_inDir = null;
        if(!dir.exists()){
            // Returns null when the folder is missing or cannot be listed; updateList then adds no
            // rows.
            return null;
        }
        files_inDir = dir.list();
        if(files_inDir == null){
            return null;
        }
        if(files_inDir.length>0){
            // Sorting by full file name happens before filtering, so rows keep that order.
            Arrays.sort(files_inDir);
        }
        for(int i=0;i<files_inDir.length;i++){
            String name = files_inDir[i];

            if(name.endsWith(".mp4")){
                int pos = name.lastIndexOf('.');
                // Works in place because count never exceeds i, so each slot is read before it is
                // overwritten. Example: [a.mp4, b.txt, c.mp4] becomes [a, c, c.mp4] with count 2.
                files_inDir[count]=name.substring(0,pos);
                count++;
            }

        }
        return files_inDir;
    }

}
