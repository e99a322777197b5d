/*
 * Shows a fingerprint dialog in one of two modes and reacts to FingerprintHandler callbacks.
 * onCreateDialog reads the arguments, builds an AlertDialog from the fingerprint_content layout
 * and starts authentication with this fragment as the listener. In acquireMode, a success turns on
 * the biometric flag, moves the temporary login form data into its lasting secure key, clears the
 * temporary copy and closes the dialog after one second. In verifyMode, a success builds a
 * SubmitLogin action, runs it with the stored form data through ActionHandler and then closes.
 * Both dismiss paths cancel the handler, and show commits even after the state has been saved.
 */
package ui.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.scriveneroil.R;

import app.util.FingerprintHandler;

import app.data.DataStore;
import app.data.JsonData;

public class FingerprintDialogFragment extends DialogFragment implements FingerprintHandler.AuthListener{
    public final static String TAG = FingerprintDialogFragment.class.getSimpleName();
    /**
     * Status line in the dialog layout; the auth callbacks rewrite it.
     */
    private TextView descriptionView;
    /**
     * Created in onCreateDialog; dismiss and onDismiss call cancel on it, so they need the dialog
     * to have been created first.
     */
    private FingerprintHandler helper;
    private String dialogMode;
    /**
     * Stays null when the successAction argument is empty, which turns verifyMode success into a
     * no-op.
     */
    private JsonData successParams;

    /**
     * Creates a fragment to show the sign in with fingerprint dialog
     * @param successAction The action to take when the fingerprint sign in is successfully authenticated
     *                      ( only applies when dialogMode is verifyMode )
     * @param dialogMode either mode string: acquireMode OR verifyMode
     * @return FingerprintDialogFragment
     */
    public static FingerprintDialogFragment newInstance(JsonData successAction, String dialogMode) {
        FingerprintDialogFragment f = new FingerprintDialogFragment();
        Bundle args = new Bundle();

        // A null action is stored as "", so onCreateDialog leaves successParams null.
        args.putString("successAction", (successAction != null) ? successAction.toString() : "");
        args.putString("fingerprintDialogMode", dialogMode);
        f.setArguments(args);

        return f;
    }
    @Override
    public void onFailure(){
        if(descriptionView!=null){
            // Only the text changes and the dialog stays open, so the user can scan again.
            descriptionView.setText("Error!  Try Again!");
        }
    }

    @Override
    public void onSuccess() {
        //if used in verifyMode run this, otherwise acquireMode
        if(dialogMode.equals("verifyMode") && successParams!=null){

            if(DataStore.getInstance().getData("Internal_Login_FormData")!=null){

                // For target "home", the JSON becomes
                // {"SubmitLogin":{"isFingerprintLogin":"true","target":"home","postParams":{"partnerAttributes":"${SettingsData.partnerAttributes}"}}},
                // with the ${...} text kept literally.
                String target =  successParams.getStringOrEmpty("target");
                StringBuilder json = new StringBuilder();
                json.append("{\"SubmitLogin\":{")
                        .append("\"isFingerprintLogin\":\"true\",")
                        .append("\"target\":\"").append(target).append("\",")
                        .append("\"postParams\":{\"partnerAttributes\":\"${SettingsData.partnerAttributes}\"}")
                        .append("}}");

                ActionHandler handler = new ActionHandler(null,new JsonData(json.toString()) , (CcmdActivity) getActivity(), null);
                // The saved login form data is the input that the SubmitLogin action runs on.
                handler.execute(DataStore.getInstance().getData("Internal_Login_FormData"));
                dismiss();
            }
        } else if(dialogMode.equals("acquireMode")){
            if(descriptionView!=null){
                descriptionView.setText("Success !");
                descriptionView.setTextColor(Color.rgb(0, 128, 0));
            }

            // The flag is set before the form data is copied, in the same success call.
            DataStore.getInstance().putSystemBool("biometricAuthenticationEnabled",true);
            String key = "Internal_Login_FormData";
            String securityMode = "secure";

            //Temporarily captured login form data is stored as Internal_Login_FormData
            DataStore.getInstance().store(key, DataStore.getInstance().getData("Internal_Login_FormData_TEMP"), securityMode);
            key = "Internal_Login_FormData_TEMP";
            securityMode = "secure";

            //Clears the temporary copy
            DataStore.getInstance().store(key, null, securityMode);

            ((CcmdActivity)getActivity()).getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The 1000 ms delay keeps the green "Success !" text visible before the dialog
                    // closes.
                    dismiss();
                }
            } ,1000);
        }
    }
    @Override
    public void dismiss() {
        //Stops listening for fingerprint scans before closing
        helper.cancel();
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        //Stops listening whenever the dialog closes, including by the back key or recreation
        helper.cancel();
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fingerprint_content, null);
        descriptionView = (TextView) view.findViewById(R.id.fingerprint_description);
        // A missing or empty successAction argument leaves successParams null.
        if(!TextUtils.isEmpty(getArguments().getString("successAction"))){
            successParams = new JsonData(getArguments().getString("successAction"));
        }

        // dialogMode is later compared with equals, so this argument must be present or the calls
        // throw.
        dialogMode = getArguments().getString("fingerprintDialogMode");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Every mode other than acquireMode gets the "Sign in" title.
        if(dialogMode.equals("acquireMode")){
            builder.setTitle("Enable Fingerprint Sign in");
        } else {
            builder.setTitle("Sign in");
        }
        builder.setView(view);
        helper = new FingerprintHandler(this);
        // Scanning starts while the dialog is being created, before it is shown.
        helper.authenticate((FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        // A touch outside does not close it; only Cancel, the back key or code can.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
    @Override
    public void show(FragmentManager manager, String tag) {
        // The add is committed with state loss allowed, so show works after onSaveInstanceState,
        // but the dialog may be missing after a restore.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
