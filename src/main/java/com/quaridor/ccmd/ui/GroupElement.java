/*
 * Models a UI container built from JSON data. It owns a list of child elements created from the
 * data's child entries and passes lifecycle calls down to every child: activity, reload, value
 * updates, data key, properties and scroll events. Property lookups ask the group first and then
 * its children. Subclasses supply the three concrete views; buildView picks one from the binding,
 * carousel and nesting flags, wraps it in a SwipeableView and hooks layout listeners. A bound
 * group makes its children on demand from a captured template element, one per View, through
 * getOrCreateChild.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.error2.LayoutRuntimeException;
import app.data.JsonData;
import app.paging.ScrollableElement;
import app.util.SizeValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public abstract class GroupElement extends UiElement {
    protected int firstChild;
    protected int orientation;
    /**
     * Group named by this group's scrollElement key; linkScrollElement marks that group as nested,
     * with this group as its parent.
     */
    public GroupElement scrollParent;
    protected GroupElement parentGroup;
    protected LayoutCallback layoutCallback;
    protected SizeValue paddingTop;
    protected SizeValue paddingBottom;
    protected SizeValue paddingLeft;
    protected SizeValue paddingRight;
    protected boolean carousel;
    /**
     * Children in creation order, filled by loadChildren in the constructor and extended by
     * addChild; every forwarding method walks them in this order.
     */
    private List<UiElement> children;
    /**
     * Template for generated children: the first loaded child, captured and taken out of the list
     * when a bound group builds its view.
     */
    private UiElement firstElement;
    protected int leftOffset;
    protected int topOffset;
    /**
     * Set by attachToGroup; an unbound nested group builds a carousel view in selectView.
     */
    private boolean nestedInGroup;
    protected boolean initialized;
    protected String scrollElementName;
    /**
     * Children removed by detachChild are kept here.
     */
    protected List<UiElement> detachedChildren;
    protected int pendingIndex;
    protected String selectedChild;
    /**
     * Instance id of the selected child, -1 until something is selected; findChildById resolves it
     * for "[selected]" property paths.
     */
    protected int selectedIndex;
    /**
     * Position set by setChildIndex and returned by getChildIndex, separate from selectedIndex.
     */
    protected int focusIndex;
    /**
     * Ties each View passed to getOrCreateChild to the child made for it, so the same View always
     * maps to the same element.
     */
    protected HashMap<View, UiElement> viewToChild;

    public abstract View createCarouselView(JsonData jsonData);

    public abstract View createFirstChildView(JsonData jsonData);

    public abstract View createDefaultView(JsonData jsonData);

    public GroupElement(JsonData data, UiElement parent, int orientation) {
        super(data, parent);
        this.children = new ArrayList();
        this.initialized = true;
        this.scrollElementName = "";
        this.detachedChildren = new ArrayList();
        this.pendingIndex = -1;
        this.selectedChild = "";
        this.selectedIndex = -1;
        this.focusIndex = -1;
        this.viewToChild = new HashMap();
        this.orientation = orientation;
        // Children are loaded from the data's child entries before any of the group's own flags
        // are read.
        this.loadChildren(this.children);
        if (data.hasKey("carousel")) {
            this.carousel = Boolean.parseBoolean(data.getStringOrEmpty("carousel"));
        }
        // scrollSnap is read after carousel, so when both keys exist scrollSnap decides; for
        // example, carousel "true" with scrollSnap "false" leaves carousel false.
        if (data.hasKey("scrollSnap")) {
            this.carousel = Boolean.parseBoolean(data.getStringOrEmpty("scrollSnap"));
        }
        // buildView calls this again; its guards keep a name and parent that were already found.
        this.linkScrollElement();
        // A missing padding key defaults to "0%".
        this.paddingTop = data.getSize("paddingT", "0%");
        this.paddingBottom = data.getSize("paddingB", "0%");
        this.paddingLeft = data.getSize("paddingL", "0%");
        this.paddingRight = data.getSize("paddingR", "0%");
    }

    /**
     * Hook for subclasses; it receives an instance id from selectChild or a focus position from
     * setChildIndex.
     */
    public void onChildSelected(int index) {
    }

    /**
     * Picks the view for buildView. A bound group captures its first child as the template and
     * empties its list before building the first-child view. An unbound carousel or nested group
     * gets the carousel view, and any other group gets the default view.
     */
    private View selectView(View v, JsonData data) {
        if (this.hasBinding()) {
            if (this.getChildren().size() > 0) {
                this.firstElement = this.getChildren().get(0);
                // The data-defined children are dropped here; getOrCreateChild then adds children
                // made from the template.
                this.clearChildren();
            }
            return this.createFirstChildView(data);
        } else if (this.carousel && !this.hasBinding()) {
            return this.createCarouselView(data);
        } else if (this.isNestedInGroup() && !this.hasBinding()) {
            return this.createCarouselView(data);
        } else {
            return (this.hasBinding() || this.carousel) ? v : this.createDefaultView(data);
        }
    }

    /**
     * Reads the scrollElement name only while none is stored, and looks that element up only while
     * scrollParent is unset. It then marks the element nested under this group on every call. A
     * LayoutRuntimeException is swallowed, so a failed lookup leaves scrollParent unset for the
     * next call.
     */
    private void linkScrollElement() {
        try {
            if (this.data.hasKey("scrollElement") && TextUtils.isEmpty(this.scrollElementName)) {
                this.scrollElementName = this.data.getStringOrEmpty("scrollElement");
            }

            if (this.scrollParent == null && !TextUtils.isEmpty(this.scrollElementName)) {
                this.scrollParent = (GroupElement)this.findComponent(this.scrollElementName, (HashSet)null);
            }

            if (this.scrollParent != null) {
                this.scrollParent.attachToGroup(this);
            }
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Appends each given child through addChild, keeping the given order.
     */
    public void addChildren(List<UiElement> newChildren) {
        Iterator iterator = newChildren.iterator();

        while (iterator.hasNext()) {
            UiElement child = (UiElement) iterator.next();
            this.addChild(child);
        }

    }

    public void onMessage(String msgData) {
        ;
    }

    /**
     * Notifies this group first, then each direct child; a child group repeats this, so the whole
     * subtree is reached depth-first.
     */
    @Override
    public void notifyIfVisible() {
        super.notifyIfVisible();
        Iterator iterator = this.getChildren().iterator();

        while (iterator.hasNext()) {
            UiElement child = (UiElement) iterator.next();
            child.notifyIfVisible();
        }

    }

    @Override
    public void render() {
    }

    /**
     * Empties the list without destroying the children; destroyChildren does the destroying.
     */
    public void clearChildren() {
        try {
            this.children.clear();
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Adds the selected child's name and firstChild to the superclass state; returns null if
     * building the state throws LayoutRuntimeException.
     */
    @Override
    public JsonData toStateJson() {
        try {
            JsonData p = super.toStateJson();
            p.putString("selectedChild", this.selectedChild);

            p.putInt("firstChild", this.firstChild);
            return p;
        } catch (LayoutRuntimeException ex) {
            return null;
        }
    }

    /**
     * Forgets every View-to-child pairing, so getOrCreateChild makes new children for Views it
     * sees afterwards; children already added stay in the list.
     */
    public void clearViewMap() {
        try {
            this.viewToChild.clear();
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Puts scroll offsets, first child and selection back to a start state and marks the group
     * initialized again.
     */
    protected void resetState() {
        this.leftOffset = 0;
        this.topOffset = 0;
        this.firstChild = 0;
        this.selectedChild = "";
        this.selectedIndex = 0;
        this.initialized = true;
    }

    /**
     * A carousel reloads when the first dot-separated segment of the changed field occurs anywhere
     * in its binding. For example, "items.0.name" gives "items", so a binding of "items", or
     * "orderItems" by substring, returns true. Other groups defer to the superclass.
     */
    @Override
    public boolean shouldLoad(String modifiedField) {
        boolean result = false;

        try {
            if (!this.carousel) {
                return super.shouldLoad(modifiedField);
            }

            String[] parts = modifiedField.split("\\.");
            if (!TextUtils.isEmpty(this.getBinding()) && this.getBinding().contains(parts[0])) {
                result = true;
            }
        } catch (LayoutRuntimeException ex) {
        }

        return result;
    }

    /**
     * Returns the child tied to v, creating it the first time v is seen from a new JsonData built
     * from the template's initial data. The new child gets the activity and is added to the
     * children. It needs firstElement, which is set only when a bound group builds its view.
     */
    public UiElement getOrCreateChild(View v, int targetIndex) {
        UiElement child = null;
        if (!this.viewToChild.containsKey(v)) {
            JsonData elementData = new JsonData(this.firstElement.getInitialData().toString());
            UiElement child2 = createComponent(elementData, this);
            child2.setActivity(this.getActivity());

            child = child2;
            this.viewToChild.put(v, child);

            this.addChild(child);
        } else {
            child = this.viewToChild.get(v);
        }

        return child;
    }

    /**
     * Answers only fields whose first segment, minus "[selected]", is empty or equals this group's
     * name, ignoring case; any other prefix gives "". It tries the superclass value first, then
     * for a "[selected]" path the selected child, then the children in order. It returns null on
     * LayoutRuntimeException.
     */
    @Override
    public String getProperty(String fieldName) {
        String val = "";

        try {
            String ownPrefix = "";
            if (fieldName.contains(".")) {
                ownPrefix = fieldName.split("\\.")[0].replace("[selected]", "");
            }

            if (TextUtils.isEmpty(ownPrefix) || this.getName().equalsIgnoreCase(ownPrefix)) {
                val = super.getProperty(fieldName);
                if (TextUtils.isEmpty(val) && fieldName.contains("[selected]")) {
                    if (TextUtils.isEmpty(fieldName)) {
                        return "";
                    }

                    String prefix = "";
                    if (fieldName.contains(".")) {
                        prefix = fieldName.split("\\.")[0];
                    }

                    String removePattern = "";
                    String postfix = "";
                    removePattern = getName();
                    // The pattern is a regex: "\\[" matches a literal bracket and the trailing dot
                    // matches any one character, so for group "list" the field
                    // "list[selected].title" leaves postfix "title".
                    removePattern = removePattern + "\\[selected].";
                    postfix = fieldName.replaceFirst(removePattern, "");

                    if (prefix.contains("[selected]")) {
                        // The selected child is found by the instance id stored in selectChild,
                        // not by position.
                        UiElement view = this.findChildById(this.selectedIndex);
                        if (view != null) {
                            val = view.getProperty(postfix);
                        }
                    }
                }

                if (TextUtils.isEmpty(val)) {
                    // Pattern.quote makes the name and dot match literally; for "list.count" each
                    // child is asked for "count", and the first non-empty answer ends the loop.
                    String myfieldName = fieldName.replaceFirst(Pattern.quote(this.getName() + "."), "");
                    Iterator iterator = this.children.iterator();

                    while(true) {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        UiElement i = (UiElement)iterator.next();
                        val = i.getProperty(myfieldName);
                        if (!TextUtils.isEmpty(val)) {
                            break;
                        }
                    }
                }
            }
        } catch (LayoutRuntimeException ex) {
            return null;
        }

        return val;
    }

    /**
     * Detaches the scroll view of each scrollable child before destroying it; the destroyed
     * children stay in the list.
     */
    public void destroyChildren() {
        if (this.getChildren() != null) {
            Iterator iterator = this.getChildren().iterator();

            while(iterator.hasNext()) {
                UiElement child = (UiElement)iterator.next();
                if (child instanceof ScrollableElement) {
                    ((ScrollableElement)child).detachScrollView();
                }

                child.destroy();
            }
        }

    }

    /**
     * Linear search by instance id; returns the first match, or null when there is none or the
     * list is null.
     */
    public UiElement findChildById(int id) {
        if (this.children == null) {
            return null;
        } else {
            Iterator iterator = this.children.iterator();

            UiElement child;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                child = (UiElement)iterator.next();
            } while(child.getInstanceId() != id);

            return child;
        }
    }

    /**
     * Sets the activity on this group and every child and retries the scroll link before the view
     * is chosen. The view is wrapped and assigned before visibility and the update are sent,
     * because sendUpdate reads the view assigned here.
     */
    @Override
    public View buildView(final CcmdActivity activity, final JsonData data) {
        this.setActivity(activity);
        this.linkScrollElement();

        View v = null;
        v = this.selectView(v, data);

        ViewTreeObserver observer = null;
        observer = v.getViewTreeObserver();

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // layoutCallback is cleared after each layout pass, so a callback runs on the
                // first pass after it is set and only once.
                if (GroupElement.this.layoutCallback != null) {
                    GroupElement.this.layoutCallback.onReady();
                }

                GroupElement.this.layoutCallback = null;
            }
        };

        SwipeableView finalV = null;
        observer.addOnGlobalLayoutListener(layoutListener);
        finalV = new SwipeableView(v, this);

        GroupElement page = null;
        page = this;

        // The wrapper becomes this group's view, which sendUpdate and ScrollLayoutListener read
        // back through getView.
        page.view = finalV;
        this.notifyIfVisible();
        this.sendUpdate(data);

        return this.view.getView();
    }

    /**
     * Depth-first search. Each child whose name is not in visited is asked to match itself, and a
     * group child that does not match is searched recursively with the same visited set. The first
     * hit ends the search; null means no match.
     */
    public UiElement findChildByName(String modifiedField, HashSet<String> visited) {
        if (this.children == null) {
            return null;
        } else {
            UiElement result = null;
            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                UiElement i = (UiElement)iterator.next();
                if (!visited.contains(i.getName())) {
                    result = i.findSelf(modifiedField, visited);
                    if (result == null && i instanceof GroupElement) {
                        result = ((GroupElement)i).findChildByName(modifiedField, visited);
                    }

                    if (result != null) {
                        break;
                    }
                }
            }

            return result;
        }
    }

    public List<UiElement> getChildren() {
        return this.children;
    }

    public GroupElement getParentGroup() {
        return this.parentGroup;
    }

    public int getChildIndex() {
        return this.focusIndex;
    }

    public UiElement getFirstElement() {
        return this.firstElement;
    }

    /**
     * An unbound group whose inner view is a ScrollView gets a ScrollLayoutListener, which sends
     * visibility events after the next layout and then removes itself.
     */
    @Override
    public void sendUpdate(JsonData msgData) {
        super.sendUpdate(msgData);
        if (!this.hasBinding() && this.getView() != null && this.getView().getView() != null && this.getView().getView() instanceof ScrollView) {
            this.getView().getView().getViewTreeObserver().addOnGlobalLayoutListener(new ScrollLayoutListener(this));
        }

    }

    /**
     * Reloads this group, then each child with the same message; a LayoutRuntimeException stops
     * the remaining children.
     */
    @Override
    public void reload(JsonData msgData) {
        try {
            super.reload(msgData);
            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                UiElement i = (UiElement)iterator.next();
                i.reload(msgData);
            }
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Fills dest with elements for the data's child entries, each group kept in data order;
     * entries for which createComponent returns null are skipped. For example, entries A, S
     * (selectedElement), B give A, B, S. On LayoutRuntimeException it returns null, and dest may
     * be partly filled.
     */
    public List<UiElement> loadChildren(List<UiElement> dest) {
        try {
            JsonData d = this.getData();
            List<JsonData> childrenData = d.getChildren();
            List<JsonData> selectedChildren = new ArrayList();
            Iterator iterator = childrenData.iterator();

            // Children flagged as selectedElement are created after all the others.
            while(iterator.hasNext()) {
                JsonData childData = (JsonData)iterator.next();
                if (childData.hasKey("selectedElement")) {
                    selectedChildren.add(childData);
                } else {
                    UiElement child = UiElement.createComponent(childData, this);
                    if (child != null) {
                        dest.add(child);
                    }
                }
            }

            Iterator selectedIterator = selectedChildren.iterator();

            while(selectedIterator.hasNext()) {
                JsonData selected = (JsonData)selectedIterator.next();
                UiElement child = UiElement.createComponent(selected, this);
                if (child != null) {
                    dest.add(child);
                }
            }

            return dest;
        } catch (LayoutRuntimeException ex) {
            return null;
        }
    }

    public boolean isNestedInGroup() {
        return this.nestedInGroup;
    }

    public boolean isCarousel() {
        return this.carousel;
    }

    /**
     * Does nothing when the child is not in the list; otherwise it moves the child to
     * detachedChildren.
     */
    public void detachChild(UiElement child) {
        if (this.children.contains(child)) {
            this.children.remove(child);

            this.detachedChildren.add(child);
        }
    }

    /**
     * Returns false when no child has this instance id or selecting throws LayoutRuntimeException.
     */
    public boolean selectChildById(int id) {
        try {
            UiElement child = this.findChildById(id);
            if (child == null) {
                return false;
            } else {
                this.selectChild(child);
                return true;
            }
        } catch (LayoutRuntimeException ex) {
            return false;
        }
    }

    /**
     * Stores the name, which toStateJson saves, and the instance id, which "[selected]" lookups
     * use. It then selects the target, refreshes the parent and calls the hook; it always returns
     * true.
     */
    public boolean selectChild(UiElement target) {
        this.selectedChild = target.getName();
        this.selectedIndex = target.getInstanceId();
        target.select();
        this.refreshParent();
        this.onChildSelected(this.selectedIndex);
        return true;
    }

    /**
     * Records only the focus position and calls the hook; the selection fields are left as they
     * are.
     */
    public boolean setChildIndex(int index) {
        GroupElement page = null;
        page = this;
        this.focusIndex = index;

        page.onChildSelected(this.focusIndex);
        return true;
    }

    /**
     * Passes the activity to each child; getOrCreateChild does the same for children made later.
     */
    @Override
    public void setActivity(CcmdActivity v) {
        try {
            super.setActivity(v);
            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                UiElement child = (UiElement)iterator.next();
                child.setActivity(v);
            }
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Called on the group named by another group's scrollElement; afterwards this group counts as
     * nested, and that group is its parentGroup.
     */
    public void attachToGroup(GroupElement group) {
        try {
            this.nestedInGroup = true;
            this.parentGroup = group;
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Forwards the same index to every child after this group.
     */
    @Override
    public void setCurrentIndex(int index) {
        try {
            super.setCurrentIndex(index);
            Iterator iterator = this.getChildren().iterator();

            while(iterator.hasNext()) {
                UiElement i = (UiElement)iterator.next();
                i.setCurrentIndex(index);
            }
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Binds the view to this group only when it is unbound, then to each child, recursing into
     * page-view children as groups so the whole subtree shares the one view.
     */
    public void attachViewToChildren(View view) {
        try {
            if (!this.hasBinding()) {
                super.bindView(view);
            }

            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                UiElement i = (UiElement)iterator.next();
                if (i.isPageView()) {
                    GroupElement page = (GroupElement)i;
                    page.attachViewToChildren(view);
                } else {
                    i.bindView(view);
                }
            }
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Does nothing unless the group is dirty; otherwise each child gets a visible event for the
     * scroll view.
     */
    public void scrollChildrenTo(ScrollView sv) {
        try {
            if (!this.isDirty()) {
                return;
            }

            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                UiElement i = (UiElement)iterator.next();
                i.sendVisibleEvent(sv);
            }
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Updates this group before its children; a LayoutRuntimeException stops the loop.
     */
    @Override
    public void updateValue() {
        try {
            super.updateValue();
            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                UiElement i = (UiElement)iterator.next();
                i.updateValue();
            }
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * One message flagged isFirstTimePageLoad goes to this group, then to each child right after
     * that child gets the same key.
     */
    @Override
    public void setDataKey(String dataKey) {
        super.setDataKey(dataKey);
        JsonData msgData = null;
        msgData = new JsonData();
        msgData.putBoolean("isFirstTimePageLoad", true);
        this.sendUpdate(msgData);

        Iterator iterator = this.children.iterator();

        while(iterator.hasNext()) {
            UiElement i = (UiElement)iterator.next();
            i.setDataKey(dataKey);

            i.sendUpdate(msgData);
        }

    }

    /**
     * After this group's own properties are applied, each child reloads style and typography from
     * its own data and refreshes; the result reflects only this group's change.
     */
    @Override
    public boolean setProperties(String[] arr, String[] classes) {
        boolean changeOccurred = super.setProperties(arr, classes);
        Iterator iterator = this.children.iterator();

        while(iterator.hasNext()) {
            UiElement i = (UiElement)iterator.next();
            i.loadStyle(i.data);

            i.loadTypography(i.data);
            i.refresh();
        }

        return changeOccurred;
    }

    /**
     * Scroll changes are passed on only while the group is dirty, this group first.
     */
    @Override
    public void onScrollChanged(ScrollView scrollView) {
        if (this.isDirty()) {
            super.onScrollChanged(scrollView);
            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                UiElement i = (UiElement)iterator.next();
                i.onScrollChanged(scrollView);
            }

        }
    }

    public void addChild(UiElement e) {
        try {
            this.children.add(e);
        } catch (LayoutRuntimeException ex) {
        }

    }

    /**
     * Callback run by buildView's global layout listener on the next layout pass, then dropped.
     */
    public interface LayoutCallback {
        void onReady();
    }
}
