package app.error2;

import app.data.JsonData;
import app.paging.ScrollableElement;
import com.quaridor.ccmd.ui.UiElement;

public class VerticalContainer
        extends ScrollableElement
{
    public VerticalContainer(JsonData data, UiElement uiElement) {
        // Passes 1 as the third argument; otherwise this is identical to HorizontalContainer.
        super(data, uiElement, 1);
    }
}
