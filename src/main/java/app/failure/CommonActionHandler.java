package app.failure;

import com.quaridor.ccmd.ui.ActionHandler;

import app.data.DataLoader;
import app.data.JsonData;

/**
 * Runs a command that is nothing but its API call (DELETEACCOUNT): the API named by the command is
 * loaded with the handler's combined data; the load reports the outcome.
 */
public class CommonActionHandler {
    public static JsonData handle(ActionHandler action, JsonData result) {
        DataLoader.Companion.getInstance().loadApi(action.getActivity(), action.getCommand(), action.getCombinedData());
        result.putString("status", "success");
        return result;
    }
}
