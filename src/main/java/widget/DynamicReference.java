package widget;

import android.text.TextUtils;
import android.view.View;

import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

import app.data.JsonData;

/**
 * The DYNAMICREFERENCE element: a REFERENCE whose "reference" template is resolved each time the
 * view is built, against the data as it is then, rather than once when the page tree is built.
 * The referenced JSON, with this entry's other keys over it, is built as an element under the
 * same parent and its view stands in for this one; while the reference does not resolve, an empty
 * view that takes no room holds its place (the containers add every child's view).
 */
public class DynamicReference extends UiElement {

    private UiElement target;

    public DynamicReference(JsonData json, UiElement parent) {
        super(json, parent);
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData json) {
        String refData = ExpressionUtils.resolveDelimitedTemplate(getData().getStringOrEmpty("reference"), null);
        if (TextUtils.isEmpty(refData)) {
            return empty(activity);
        }
        JsonData referenced = new JsonData(refData);
        JsonData own = new JsonData(getData().toString());
        own.remove("reference");
        own.remove("type");
        referenced.merge(own);
        if (!referenced.hasKey("staticParameters")) {
            referenced.putChild("staticParameters", new JsonData("{}"));
        }
        target = UiElement.createComponent(referenced, getParent2());
        return target == null ? empty(activity) : target.buildView(activity, json);
    }

    /** An empty view that takes no room. */
    private static View empty(CcmdActivity activity) {
        View view = new View(activity);
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void render() {
        if (target != null) {
            target.render();
        }
    }
}
