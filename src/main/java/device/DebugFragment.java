/*
 * Fills a text panel with version, build, user agent, term id, account state, game server URL and
 * chosen VM host, read from the host activity and its application. The text is built when the view
 * is created and rebuilt each time the fragment is shown again, so facts that changed while it was
 * hidden appear on the next show.
 */
package device;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodex.sgp.ResourceIdsLayout;
import com.solrodex.sgp.ResourceIdsMain;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.common.VmManager;

import app.device.AppInfo;

/**
 * The analyze panel: shows the app's current facts over the screen's content.
 */
public class DebugFragment extends Fragment {

    private TextView mText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsLayout.debugPanel, container, false);
        mText = (TextView) view.findViewById(ResourceIdsMain.debugText);
        showFacts();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showFacts();
        }
    }

    private void showFacts() {
        // Expects an SgpBaseActivity host whose application is an SgpApplication; any other host
        // fails here with a ClassCastException.
        SgpBaseActivity activity = (SgpBaseActivity) getActivity();
        SgpApplication app = (SgpApplication) activity.getApplication();
        AppInfo appInfo = AppInfo.getInstance(activity);
        VmManager vm = app.getVMManager();
        // The term id is printed only when a device user exists, and the account counts as set
        // only when a user exists and can no longer create a new id.
        boolean hasUser = app.getDeviceUser() != null;
        StringBuilder sb = new StringBuilder();
        sb.append("version: ").append(appInfo.getVersionName()).append(" (build ").append(appInfo.getVersionCode()).append(")\n");
        sb.append("user agent: ").append(SgpUtility.getUserAgent(activity)).append('\n');
        sb.append("term id: ").append(hasUser ? app.getTermId() : "").append('\n');
        sb.append("account: ").append(hasUser && !app.canCreateNewId() ? "set" : "none").append('\n');
        sb.append("game server: ").append(activity.getGsUrl()).append('\n');
        sb.append("VM host: ").append(vm.isVm() ? vm.getServerUrl() : "none");
        mText.setText(sb.toString());
    }
}
