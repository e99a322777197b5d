package app.error2;

import app.data.JsonData;
import app.paging.ScrollableElement;
import com.quaridor.ccmd.ui.UiElement;

public class SecondModeAction
        extends ScrollableElement
{
    public SecondModeAction(JsonData data, UiElement uiElement) {
        // Passes 1 as the third argument; otherwise this is identical to FirstModeAction.
        super(data, uiElement, 1);
    }
}
