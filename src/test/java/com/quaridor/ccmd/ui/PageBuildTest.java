/*
 * Opens pages through Pages and checks that each element type named in the JSON builds its view.
 * It also checks that an unknown type gives null from UiElement.createComponent and that
 * unresolved references leave nothing in their place. Data for references and bindings ("Tpl",
 * "Stores") is stored in DataStore before the page opens, because the page reads it while
 * building. The map test also reads back the MapElement's child elements to see which pins were
 * drawn.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.data.DataStore;
import app.data.JsonData;
import app.pager.PagingViewPager;

@RunWith(RobolectricTestRunner.class)
public class PageBuildTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void everyElementTypeBuildsIntoItsView() {
        // Both Reference and DynamicReference point at "|~Tpl.L~|", which resolves to the Label
        // JSON stored here. The text check for "Referenced" finds it.
        DataStore.getInstance().store("Tpl", new JsonData("{\"L\":{\"type\":\"Label\",\"value\":\"Referenced\"}}"), "no");
        CcmdActivity activity = Pages.open("{'type':'Label','name':'title','value':'Hello'},"
                + "{'type':'Button','name':'btn','value':'Go'},"
                + "{'type':'InputText','name':'in','value':'typed'},"
                + "{'type':'Toggle','name':'tg','selected':true},"
                + "{'type':'ContainerHorizontal','name':'h','children':[{'type':'Image','name':'img','value':'local|btn_recenter'},"
                + "{'type':'DatePicker','name':'dp','format':'MM/dd/yyyy','value':'01/02/2024'}]},"
                + "{'type':'ContainerOverlay','name':'ov','children':[{'type':'Label','name':'l2','value':'Over'}]},"
                + "{'type':'ContainerTab','name':'tabs','children':[{'type':'Label','name':'t1','value':'One'},{'type':'Label','name':'t2','value':'Two'}]},"
                + "{'type':'Web','name':'web','value':'about:blank'},"
                + "{'type':'ContainerPunches','name':'pun','value':'3'},"
                + "{'type':'ContainerProgress','name':'prog','value':'3'},"
                + "{'type':'SplitView','name':'split'},"
                + "{'type':'Map','name':'map','imageSource':'URL','pinImage':'file:///pin.png'},"
                + "{'type':'Reference','name':'ref','reference':'|~Tpl.L~|'},"
                + "{'type':'DynamicReference','name':'dyn','reference':'|~Tpl.L~|','value':'Dynamic'}");
        View root = activity.pageRoot;
        assertNotNull(Pages.text(root, "Hello"));
        assertEquals("Go", Pages.first(root, Button.class).getText().toString());
        assertNotNull(Pages.text(root, "typed"));
        // "selected":true in the Toggle's JSON is expected to make the SwitchCompat start checked.
        assertEquals(true, Pages.first(root, SwitchCompat.class).isChecked());
        assertEquals(14, Pages.all(root, ImageElement.class, new ArrayList<>()).size()); // image, split handle, 12 punches
        assertNotNull(Pages.text(root, "01/02/2024"));
        assertNotNull(Pages.text(root, "Over"));
        // ContainerTab is expected to build a PagingViewPager, and finding "One" shows that the
        // first tab's label is attached.
        assertNotNull(Pages.first(root, PagingViewPager.class));
        assertNotNull(Pages.text(root, "One"));
        assertNotNull(Pages.first(root, WebView.class));
        assertNotNull(Pages.first(root, MapView.class));
        assertNotNull(Pages.text(root, "Referenced"));
        assertNotNull(Pages.text(root, "Dynamic"));
    }

    @Test
    public void unknownTypeGivesNoElement() {
        // "Slider" is not a built type, so createComponent returns null rather than throwing. It
        // is called directly, with no page or activity.
        assertNull(UiElement.createComponent(new JsonData("{\"type\":\"Slider\",\"name\":\"s\"}"), null));
    }

    @Test
    public void unresolvedDynamicReferenceLeavesItsPlaceEmpty() {
        CcmdActivity activity = Pages.open("{'type':'Label','name':'title','value':'Hello'},"
                + "{'type':'DynamicReference','name':'dyn','reference':'|~NoSuchData.L~|','value':'Dynamic'}");
        // The label shows the page was built, so the missing "Dynamic" text comes from the
        // reference to NoSuchData, not from a failed page.
        assertNotNull(Pages.text(activity.pageRoot, "Hello"));
        assertNull(Pages.text(activity.pageRoot, "Dynamic"));
    }

    /** A Map with a URL image source and no pin image (its pins come from elements) still builds. */
    @Test
    public void mapWithUrlSourceAndNoPinImageBuilds() {
        CcmdActivity activity = Pages.open("{'type':'Label','name':'title','value':'Hello'},{'type':'Map','name':'map','imageSource':'URL'}");
        assertNotNull(Pages.first(activity.pageRoot, MapView.class));
    }

    /** A bound Map's only marker, for the second item (the first has no coordinates), is drawn from that item's pin. */
    @Test
    public void mapMarkerIsDrawnFromItsOwnItemsPin() {
        // Item "a" has no lat or lng, and item "b" has both, so only item "b" can get a marker.
        DataStore.getInstance().store("Stores", new JsonData("{\"items\":[{\"n\":\"a\"},{\"n\":\"b\",\"lat\":\"1.5\",\"lng\":\"2.5\"}]}"), "no");
        CcmdActivity activity = Pages.open("{'type':'Map','name':'map','imageSource':'URL','binding':'Stores.items','latitudeBinding':'Stores.items.lat',"
                + "'longitudeBinding':'Stores.items.lng','pinElement':{'type':'Label','name':'pin','binding':'Stores.items.n','sizeH':'40','sizeV':'20'}}");
        // findComponent looks the map element up by its name "map" so its child elements can be
        // read.
        MapElement map = (MapElement) Actions.shown(activity).getPageController().findComponent("map", null);
        // a pin is measured to its size when it is drawn into its marker's icon
        assertEquals(0, map.childElements.get(0).getView().getView().getMeasuredWidth());
        assertEquals(40, map.childElements.get(1).getView().getView().getMeasuredWidth());
    }
}
