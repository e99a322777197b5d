/*
 * Shows a plain alert whose title and message come from the JSON string given to newInstance, with
 * one Ok button that closes it. show adds the fragment with a commit that allows state loss.
 */
package ui.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.data.JsonData;

public class SystemPopupFragment extends DialogFragment {
    public final static String TAG = SystemPopupFragment.class.getSimpleName();

    public static SystemPopupFragment newInstance(String jsonSystemPopupView) {
        SystemPopupFragment f = new SystemPopupFragment();
        Bundle args = new Bundle();

        args.putString("system_popup_json_view", jsonSystemPopupView);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing "title" or "message" key shows an empty string.
        JsonData json = new JsonData(getArguments().getString("system_popup_json_view"));

        builder.setTitle(json.getStringOrEmpty("title"));
        builder.setMessage(json.getStringOrEmpty("message"));
          
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
		return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The commit allows state loss, so calling show after the activity has saved its state
        // does not throw.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
