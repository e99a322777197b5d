package app.error2;

import app.data.JsonData;
import app.paging.ScrollableElement;
import com.quaridor.ccmd.ui.UiElement;

public class HorizontalContainer
        extends ScrollableElement
{
    public HorizontalContainer(JsonData data, UiElement uiElement) {
        // Passes 0 as the third argument; VerticalContainer differs only by passing 1.
        super(data, uiElement, 0);
    }
}
