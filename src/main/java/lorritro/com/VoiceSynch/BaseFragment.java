/*
 * Routes title changes from fragments to their host. onAttach casts the attaching Context to
 * ToolBarTiltleListener, so the host must implement it, and setTitle works only after attach.
 */
package lorritro.com.VoiceSynch;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    private ToolBarTiltleListener toolBarTiltleListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        toolBarTiltleListener = (ToolBarTiltleListener)context;


    }

    public void setTitle(String title){
        toolBarTiltleListener.setToolBarTitle(title);
    }



    public interface ToolBarTiltleListener{
    public void setToolBarTitle(String title);

}
}
