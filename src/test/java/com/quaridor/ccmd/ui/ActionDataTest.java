/*
 * Checks the data commands run through Actions.run: SETDATA writes a dotted key into the
 * DataStore, and a SessionData key into the session values instead; FILTER and SORTBY write a list
 * derived from a stored list to a target path; MAPDATA stores a matched item under a container
 * key. Each test starts the activity fresh and seeds Shop from the same constant, with single
 * quotes swapped for double quotes so it parses as JSON.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.DataStore;
import app.data.JsonData;

@RunWith(RobolectricTestRunner.class)
public class ActionDataTest {
    /**
     * Three items with prices 5, 15 and 9, of which only b has sale set; the filter, sort and map
     * expectations below rest on these values.
     */
    static final String SHOP = "{'items':[{'name':'a','price':5},{'name':'b','price':15,'sale':true},{'name':'c','price':9}]}";

    /**
     * Joins the name of each item in the list at path, in list order, so an order mismatch shows
     * in the assert; an item without a name adds nothing.
     */
    static String names(String path) {
        StringBuilder out = new StringBuilder();
        for (JsonData item : DataStore.getInstance().getList(path)) {
            out.append(item.getStringOrEmpty("name"));
        }
        return out.toString();
    }

    @Test
    public void setDataStoresTheValueUnderTheKeysStoreAndSessionData() {
        CcmdActivity activity = Actions.start();
        ActionHandler set = Actions.run(activity, "{'cmd':'SETDATA','key':'Profile.name','value':'Ann'}", new JsonData());
        assertEquals("success", set.getStatus());
        assertEquals("Ann", DataStore.getInstance().getData("Profile").getStringOrEmpty("name"));

        Actions.run(activity, "{'cmd':'SETDATA','key':'SessionData.token','value':'abc'}", new JsonData());
        assertEquals("abc", DataStore.getInstance().getSessionValue("token"));
    }

    @Test
    public void filterAndSortByWriteTheirListsToTheTarget() {
        CcmdActivity activity = Actions.start();
        DataStore.getInstance().saveData("Shop", new JsonData(SHOP.replace('\'', '"')));
        // Price above 8 keeps b (15) and c (9) and drops a (5), in source order, giving "bc".
        Actions.run(activity, "{'cmd':'FILTER','source':'Shop.items','conditions':'.price > 8','target':'Shop.dear'}", new JsonData());
        assertEquals("bc", names("Shop.dear"));
        // Descending by price gives 15, 9, 5, that is b, c, a.
        Actions.run(activity, "{'cmd':'SORTBY','source':'Shop.items','keys':'price','isAscending':false,'target':'Shop.sorted'}", new JsonData());
        assertEquals("bca", names("Shop.sorted"));
    }

    @Test
    public void mapDataStoresTheFirstItemWithTheKeyInTheContainer() {
        CcmdActivity activity = Actions.start();
        DataStore.getInstance().saveData("Shop", new JsonData(SHOP.replace('\'', '"')));
        // b is the one item carrying the sale key, so it is the item expected under current.sale
        // in Deals.
        ActionHandler map = Actions.run(activity, "{'cmd':'MAPDATA','target':'|~ Shop.items ~|','key':'sale','dataContainer':'Deals.current'}", new JsonData());
        assertEquals("success", map.getStatus());
        assertEquals("b", DataStore.getInstance().getData("Deals").getPathValue("current.sale.name"));
    }
}
