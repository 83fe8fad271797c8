/*
 * Feeds a RecyclerView with one row per saved recording. Each row shows the recording's name and
 * offers play, delete, and a menu with share and set-as-ringtone. Every action rebuilds the same
 * path: the VoiceSynch folder under external storage, plus the row name, plus ".mp4". A row name
 * must therefore be the file name without its extension. Rows arrive only through
 * updateRecyclerView, and delete removes entries from the same list that getItemCount reports.
 * That list is the state shared by the bind, count and delete paths, while the playingFile and
 * deleting flags gate delete and the menu.
 */
package lorritro.com.VoiceSynch;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class SavedRecordsAdapter extends RecyclerView.Adapter<SavedRecordsAdapter.RecordsHolder> {

    /**
     * Holds the most recently created toast; each action overwrites it before showing a new one.
     */
    Toast tst;
    /**
     * Checked before delete and before the menu opens; while it is true, both taps do nothing.
     */
    boolean playingFile = false;
    boolean deleting = false;      //boolean is used because playFile or deleting cannot be performed simultaneosly
    /**
     * Backing list for the rows; delete removes from it by the position captured at bind time.
     */
    List<SavedRecord> savedRecordList = new ArrayList<>();

    //draws view layout in recyclerview
    @Override
    public SavedRecordsAdapter.RecordsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still lets the row's root layout params resolve against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_records, parent, false);

        return new RecordsHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecordsHolder holder, final int position) {
        // position is captured when the row is bound; notifyDataSetChanged after a delete rebinds
        // every row so later rows get fresh indexes.
        final SavedRecord savedRecord = savedRecordList.get(position);
        holder.recordingTv.setText(savedRecord.getRecordingName());
        holder.playRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                File root = Environment.getExternalStorageDirectory();
                File dir = new File(root.getAbsolutePath()+"/VoiceSynch");
                // The row name has no extension, so .mp4 is added back; for example, row "memo1"
                // opens VoiceSynch/memo1.mp4.
                final File mediaFile = new File(dir, savedRecord.getRecordingName()+".mp4");
                if(mediaFile.exists()){
                    Uri uri = Uri.fromFile(mediaFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The MIME type is guessed from the extension at the end of the Uri string, so
                    // the system can offer apps for that type.
                    intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(uri.toString()));
                    v.getContext().startActivity(intent); //starts video player intent

                }else{
                    // The row stays in the list; only this toast reports the missing file.
                    tst = Toast.makeText(v.getContext(),"File does not exist", Toast.LENGTH_SHORT);
                    if(tst!=null)
                        tst.show();
                }
            }
        });

        holder.deleteRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A confirmation dialog appears only when no delete is running and no file is
                // playing; otherwise the tap is ignored with no feedback.
                if(!deleting) {
                    if (!playingFile) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                        alertDialogBuilder.setTitle("Are You sure you want to delete this file");
                        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleting = true;
                                File root = Environment.getExternalStorageDirectory();
                                File dir = new File(root.getAbsolutePath() + "/VoiceSynch");
                                File k = new File(dir, savedRecord.getRecordingName() + ".mp4");
                                // The row goes only once the file is gone from disk.
                                k.delete();
                                // The return value of delete() is not used; existence is checked
                                // instead, so a file that was already missing counts as gone and
                                // its row is still removed.
                                boolean gone = !k.exists();
                                // Example: with rows [a, b, c], confirming on b removes index 1,
                                // leaving [a, c].
                                if (gone) savedRecordList.remove(position);
                                tst = Toast.makeText(v.getContext(), gone ? "File deleted" : "File not deleted", Toast.LENGTH_SHORT);
                                if (tst != null)
                                    tst.show();
                                // Cleared before the refresh, so the rebound rows see delete and
                                // the menu as available again.
                                deleting = false;
                                // A full refresh rather than notifyItemRemoved so that every row's
                                // captured position is rebound after indexes shift.
                                notifyDataSetChanged();
                                dialog.dismiss();

                            }
                        });
                        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The created dialog is not kept; show() on the builder builds and shows
                        // its own dialog.
                        alertDialogBuilder.create();
                        alertDialogBuilder.show();
                    }
                }

            }
        });
        holder.record_menu_optn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu receives the full file name with .mp4, unlike play and delete, which
                // append the extension themselves.
                if(!playingFile && !deleting){
                    showMenuOptions(v.getContext(),savedRecord.getRecordingName()+".mp4");


                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return savedRecordList.size();
    }

    /**
     * Appends rather than replaces, so calling it twice with the same records lists each one
     * twice; notifyDataSetChanged then redraws every row.
     */
    public void updateRecyclerView(List<SavedRecord> records){
        savedRecordList.addAll(records);
        notifyDataSetChanged();
    }

    //this method will take the file name as param and users are provided
    // with share and set ringtone options
    private void showMenuOptions(final Context context, final String fileName){
        // fileName already ends in .mp4, so the share and ringtone handlers use it directly as the
        // child name inside VoiceSynch.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with a null parent because the dialog supplies the container once the view is
        // set on the builder.
        View promptsView = layoutInflater.inflate(R.layout.recordlist_item_menu, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set menu layout to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final AlertDialog menuDialog = alertDialogBuilder.create();
        menuDialog.show();
        // The close and ringtone handlers dismiss menuDialog, while share leaves the menu open
        // behind the chooser.
        promptsView.findViewById(R.id.menu_closeOptn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.dismiss();
            }
        });
        TextView mHeaderTV = (TextView)promptsView.findViewById(R.id.menu_haederTV);
        mHeaderTV.setText(fileName);

        promptsView.findViewById(R.id.share_optnLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tst = Toast.makeText(context, "Share clicked", Toast.LENGTH_LONG);
                if(tst!=null)
                    tst.show();

                File root = Environment.getExternalStorageDirectory();
                File dir = new File(root.getAbsolutePath() + "/VoiceSynch");
                File k = new File(dir, fileName);
                // As for play, the file Uri may leave the app.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                // Sends the file as EXTRA_STREAM with type video/mp4; the chooser lets the user
                // pick the receiving app each time.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                Uri uri = Uri.fromFile(k);
                sharingIntent.setType("video/mp4");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                context.startActivity(Intent.createChooser(sharingIntent, "Share image using"));
            }
        });
        promptsView.findViewById(R.id.ringtone_optnLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File root = Environment.getExternalStorageDirectory();
                File dir = new File(root.getAbsolutePath()+"/VoiceSynch");
                File k = new File(dir, fileName) ;

                // Describes the file as a MediaStore audio row flagged as ringtone and alarm, but
                // not as notification or music. SIZE is the file length in bytes, which is 0 if
                // the file does not exist.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, "VoiceSynch ringtone");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
                values.put(MediaStore.MediaColumns.SIZE, k.length());
                values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                //Insert it into the database

                Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
                // getContentUriForPath picks the audio table for the path's storage volume. Any
                // row with the same DATA path is deleted first, so the insert does not leave two
                // rows for one file.
                context.getContentResolver().delete(
                        uri,
                        MediaStore.Audio.Media.DATA + "=?",
                        new String[]{k.getAbsolutePath()}
                );
                // insert returns the new row's content Uri, or null when the provider does not add
                // a row.
                Uri newUri = context.getContentResolver().insert(uri, values);
                // Stays the failure text unless setActualDefaultRingtoneUri returns without
                // throwing.
                String result = "Ringtone not set";
                try {
                    // The system refuses without write-settings permission, and with no new row
                    // there is nothing to set.
                    if (newUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                context,
                                RingtoneManager.TYPE_RINGTONE,
                                newUri
                        );
                        result = "Recording set as ringtone";
                    }
                } catch (Throwable t) {
                }

                // The menu closes whether or not the ringtone was set, and the toast reports
                // which.
                menuDialog.dismiss();
                tst = Toast.makeText(context, result, Toast.LENGTH_SHORT);
                if(tst!=null)
                    tst.show();

            }
        });


    }

    /**
     * Looks up the four row views once per inflated row, so binding only sets text and listeners.
     */
    class RecordsHolder extends RecyclerView.ViewHolder{
        TextView recordingTv;
        ImageView playRecord;
        ImageView deleteRecord;
        ImageView record_menu_optn;

        public RecordsHolder(View itemView) {
            super(itemView);
            recordingTv = (TextView) itemView.findViewById(R.id.recordTv);
            playRecord = (ImageView) itemView.findViewById(R.id.play_record);
            deleteRecord = (ImageView) itemView.findViewById(R.id.delete_record);
            record_menu_optn = (ImageView)itemView.findViewById(R.id.optionsMenu);
        }
    }

}
