/*
 * Shows one or two rows of punch images as a JSON-configured UI element, where the first N punches
 * are visible and the first M are drawn selected. When the view is built, buildPunchRows fills
 * template row containers from the element's properties, gives each image numbered normal and
 * selected file names, and records the image names in position order. buildView then creates the
 * child views inside a vertical layout. updateValue can replace both counts with data-store values
 * reached through bindings, and render applies them by finding each image by its name as tag.
 * render needs buildView to have run first, because it reads the layout and name list built there.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.action.UiHelper;
import app.data.DataStore;
import app.data.JsonData;
import app.error2.HorizontalContainer;
import errors.UnusedSignal;

public class PunchesView extends UiElement {

    /**
     * Number of punches shown: read from replicatingChildCount (default 12) at build time,
     * possibly replaced by the bound value in updateValue; every punch at an index of this value
     * or beyond is hidden.
     */
    private int visibleCount = 1;
    /**
     * Number of leading punches drawn selected: from selectedChildCount (default 0) at build time,
     * or from the value at selectedCountBinding.
     */
    private int selectedCount = 0;
    protected String baseName;
    protected String selectedValue;
    protected String imageSource;
    /**
     * Image element names in position order, so index i holds punch i+1; render uses each name as
     * the view tag to look up.
     */
    private ArrayList<String> imageNames = new ArrayList<>();
    List<UiElement> children;
    JsonData properties;
    /**
     * Stays null when the key is absent, which updateValue treats as no binding, since
     * TextUtils.isEmpty accepts null.
     */
    private String selectedCountBinding;

    public PunchesView(JsonData data, UiElement parent) {
        super(data, parent);
        // Keeps the raw JSON so buildPunchRows can read the counts and image names later, when
        // buildView runs.
        this.properties = data;

        if (data.hasKey("selectedCountBinding")) {
            this.selectedCountBinding = data.getStringOrEmpty("selectedCountBinding");
        }
    }

    private void buildPunchRows(JsonData data) {
        JsonData mItem;
        JsonData container;
        JsonData secondContainer;
        // The choice of one or two rows is made only from this static count. A bound visibleCount
        // arriving later only toggles the images built here: a row built for 4 holds six images,
        // so a bound 9 still shows at most six.
        this.visibleCount = data.getInt("replicatingChildCount", 12);
        this.selectedCount = data.getInt("selectedChildCount", 0);
        this.children = new ArrayList<>();
        this.imageNames.clear(); // rebuilt with the rows; stale names would be hidden by render
        this.imageSource = data.getStringOrEmpty("imageSource");
        this.baseName = this.value;
        this.selectedValue = data.getStringOrEmpty("selectedValue");
        // Up to six punches fit in one row, more are split over two rows
        if (this.visibleCount <= 6) {
            container = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer11\",\"sizeV\":\"45%\",\"marginT\":\"25.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch11\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch12\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch13\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch14\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch15\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch16\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");

            // Each image is numbered by its 1-based position, so with base "punch.png" Punch11
            // gets "punch_1.png" and Punch16 gets "punch_6.png".
            for(int i=0;i<container.getChildren().size();i++) {
                mItem = container.getChildren().get(i);
                mItem.putString("value", imageNameFor(i+1,this.baseName));
                mItem.putString("selectedValue", imageNameFor(i+1,this.selectedValue));
                mItem.putString("imageSource",this.imageSource);

                this.imageNames.add(mItem.getStringOrEmpty("name"));
            }

            // The cast expects createComponent to return a HorizontalContainer for a
            // ContainerHorizontal spec; any other type would throw ClassCastException.
            HorizontalContainer uiElement = (HorizontalContainer) UiElement.createComponent(container, this);
            children.add(uiElement);
        } else {
            // Two rows of six give twelve image slots, so a count above 12 cannot show more
            // punches.
            container = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer21\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch21\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch22\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch23\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch24\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch25\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch26\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");
            for(int i=0;i<container.getChildren().size();i++) {
                mItem = container.getChildren().get(i);
                mItem.putString("value", imageNameFor(i+1,this.baseName));
                mItem.putString("selectedValue", imageNameFor(i+1,this.selectedValue));
                mItem.putString("imageSource",this.imageSource);

                this.imageNames.add(mItem.getStringOrEmpty("name"));
            }

            secondContainer = new JsonData("{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer22\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch31\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch32\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch33\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch34\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch35\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch36\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}");

            // The second row continues the numbering at 7
            for(int i=0;i<secondContainer.getChildren().size();i++) {
                mItem = secondContainer.getChildren().get(i);
                mItem.putString("value", imageNameFor(i+7,this.baseName));
                mItem.putString("selectedValue", imageNameFor(i+7,this.selectedValue));
                mItem.putString("imageSource",this.imageSource);

                this.imageNames.add(mItem.getStringOrEmpty("name"));
            }

            // The first row is added before the second, so children, and the vertical layout, keep
            // rows in top-to-bottom order that matches the imageNames order.
            HorizontalContainer uiElement = (HorizontalContainer) UiElement.createComponent(container, this);
            children.add(uiElement);

            uiElement = (HorizontalContainer) UiElement.createComponent(secondContainer, this);
            children.add(uiElement);
        }
    }

    // Inserts "_<position>" before the image extension, or appends it if there is none
    private String imageNameFor(int position, String baseName) {
        // Matching is case-sensitive: ("punch.png", 3) gives "punch_3.png", ("punch", 3) gives
        // "punch_3", and ("PUNCH.PNG", 3) falls to the no-extension case, giving "PUNCH.PNG_3".
        String extension = "";
        try {
            if (baseName.endsWith(".png")) {
                extension = ".png";
            } else if (baseName.endsWith(".jpg")) {
                extension = ".jpg";
            } else if (baseName.endsWith(".jpeg")) {
                extension = ".jpeg";
            } else if (baseName.endsWith(".gif")) {
                extension = ".gif";
            }

            boolean noExtension = TextUtils.isEmpty(extension);
            if (noExtension) {
                StringBuilder stringBuilder = new StringBuilder();
                return stringBuilder.append(baseName).append("_").append(position).toString();
            } else {
                return baseName.replace(extension, "_" + position + extension);
            }
        } catch (UnusedSignal e) {
            return null;
        }
    }

    @Override
    public View buildView(CcmdActivity activity, JsonData data) {
        PercentLinearLayout mLayout = null;

        // Rows must be built before the loop below, because children stays null until
        // buildPunchRows assigns it; each call rebuilds both children and imageNames.
        buildPunchRows(properties);
        this.setActivity(activity);
        mLayout = new PercentLinearLayout(activity,null);
        // The SwipeableView wrapper becomes this element's view, which is how render later reaches
        // the layout through view.getView().
        SwipeableView v = new SwipeableView(mLayout,this);
        this.view =  v;
        mLayout.setOrientation(LinearLayout.VERTICAL);
        for(UiElement u : children) {
            View view = u.buildView(activity,data);
            mLayout.addView(view);
        }

        sendUpdate(data);
        return view.getView();
    }


    @Override
    public void updateValue() {
        super.updateValue();

        if(!TextUtils.isEmpty(this.getBinding())) {
            // The binding path is resolved against this element's data key and then read from
            // DataStore; an empty or missing value leaves visibleCount unchanged.
            String visibleChildCountStr = (UiHelper.resolvePathIndexes(this.getDataKey(),this.getBinding()));

            visibleChildCountStr = DataStore.getInstance().getValue(visibleChildCountStr);
            if (!TextUtils.isEmpty(visibleChildCountStr)) {
                // Parsing as double then truncating accepts stored numbers such as "4.0" (giving
                // 4) and "4.9" (also 4); a non-numeric string throws NumberFormatException.
                visibleCount = (int) Double.parseDouble(visibleChildCountStr);
            }
        }

        if(!TextUtils.isEmpty(this.selectedCountBinding)) {
            // Same lookup as above, but for the selected count; it is skipped entirely when no
            // selectedCountBinding was configured.
            String selectedChildCountStr = (UiHelper.resolvePathIndexes(this.getDataKey(),this.selectedCountBinding));

            selectedChildCountStr = DataStore.getInstance().getValue(selectedChildCountStr);
            if (!TextUtils.isEmpty(selectedChildCountStr)) {
                selectedCount = (int) Double.parseDouble(selectedChildCountStr);
            }
        }
    }

    @Override
    public void render() {
        // The cast holds because buildView wraps a PercentLinearLayout in the SwipeableView.
        PercentLinearLayout mLayout = (PercentLinearLayout)(view.getView());

        for(int i = 0; i < imageNames.size(); i++) {
            // A name with no matching tag in the layout returns null, and that position is
            // skipped.
            ImageElement punch = mLayout.findViewWithTag(imageNames.get(i));

            if(punch != null) {
                // INVISIBLE, not GONE, keeps the hidden punch's space, so the shown punches keep
                // their places. With two rows and visibleCount 8, indexes 0 to 7 show and 8 to 11
                // are hidden.
                if (i > (visibleCount - 1)) {
                    punch.setVisibility(View.INVISIBLE);
                } else {
                    punch.setVisibility(View.VISIBLE);
                }

                // With selectedCount 3, punches 1 to 3 are selected and the rest cleared. Because
                // every found image is set one way or the other, lowering the count also deselects
                // punches that were selected earlier.
                if ((i+1) <= selectedCount) {
                    punch.dispatchSetSelected(true);
                } else {
                    punch.dispatchSetSelected(false);
                }
            }


        }
    }

}
