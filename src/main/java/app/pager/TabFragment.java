/*
 * Builds a vertical layout holding a TabbedPanel's optional header and a PagingViewPager filled by
 * a PageAdapter. It routes tab selection to the pager, the header, the adapter and the stored page
 * properties. setScreen must run before onCreateView, or the view is an empty layout. A selection
 * made before the pager has an adapter is held in pendingTabId and replayed in onResume.
 */
package app.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.data.IndexedPathTracker;

import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabbedPanel;
import com.quaridor.ccmd.ui.UiElement;

public class TabFragment extends Fragment {

	private TabbedPanel screen;
	
	private PagingViewPager pager;

	private PageAdapter adapter;
	
	/**
	 * Empty means no selection is waiting.
	 */
	private String pendingTabId = "";

	public TabFragment() {
		// Nothing to do
	}
	
	public void setScreen(TabbedPanel screen) {
		try {
			this.screen = screen;
		}
		catch(FragmentException ex2) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new PercentLinearLayout(getActivity(),null);
        layout.setLayoutParams(new PercentLinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

		layout.setOrientation(LinearLayout.VERTICAL);
		
		if (screen != null) {
			
			if (screen.getTabHeader() != null) {
				layout.addView(screen.getTabHeader().buildView(
						(CcmdActivity)getActivity(), screen.binding2));
			}
			
			pager = new PagingViewPager(getActivity());
			
			pager.setId(ViewGroup.generateViewId());
			
			adapter = new PageAdapter(getChildFragmentManager());
			
			adapter.setActivity((CcmdActivity)getActivity());
			adapter.setPageData(screen);
			
			pager.setAdapter(adapter);

			// A limit equal to the tab count keeps every page alive.
			pager.setOffscreenPageLimit(screen.getTabIndexMap().size());

			pager.addOnPageChangeListener(new PageChangeListener(screen));

			// Auto-scroll panels change pages only through selectTab, not by swiping.
			if (screen.isAutoScrollSelect()) {
				pager.setPagingEnabled(false);
			}
			
			layout.addView(pager);
			
			// With nothing pending, the first resume selects tab 0.
			if (TextUtils.isEmpty(pendingTabId)) {
				pendingTabId = "0";
			}
		}
		
		return layout;
	}
	
	/**
	 * The id "2" resolves to index 2, while a non-numeric id is looked up by name. The index is
	 * recorded, passed to the header, the pager and the adapter, and then the pending id is
	 * cleared.
	 */
	public void selectTab(String id) {
		if (pager == null || pager.getAdapter() == null) {
			pendingTabId = id;
			return;
		}
		
		int tabIndex = resolveTabIndex(id);
		
		if (screen.hasBinding()) {
		    IndexedPathTracker.getInstance().storeEntry(new StringBuilder().append(screen.getBinding()).append("[selected]:").append(tabIndex).toString());
		}
		
		if (screen.getTabHeader() != null) {
			screen.getTabHeader().onTabSelected(tabIndex);
		}
		
 		// A negative index leaves the pager where it is, but showPage still receives it.
 		if (tabIndex > -1 && pager != null) {
 			pager.setCurrentItem(tabIndex);
		}
 		
 		// Stores the id as given, not the resolved index.
 		UiElement.putPageProperty(screen.getRoot().getName(), screen.getInstanceId(), "tabPosition", id);
 		
 		((PageAdapter) pager.getAdapter()).showPage(tabIndex);
 		
 		// Cleared so that onResume does not select the same tab again.
 		pendingTabId = "";
	}
	
	public int resolveTabIndex(String id) {
		return ExpressionUtils.isNumeric(id) ? Integer.parseInt(id) : screen.indexOfTab(id);
	}
	
	/**
	 * Does nothing until the panel has a view. The adapter gets the id together with the page
	 * currently shown.
	 */
	public void notifyTabChanged(String id) {
		if (screen.getView() == null) {
			return;
		}
		
		if (adapter != null && pager != null) {
			adapter.sendCommand(id, pager.getCurrentItem());
		}
		
		if (screen.getTabHeader() != null) {
			screen.getTabHeader().onContentRemoved(id);
		}
	}
	
	/**
	 * Plays the adapter's animations for page idx.
	 */
	public void selectPage(int idx) {
		try {
			((PageAdapter) pager.getAdapter()).playAnimations(idx);
		}
		catch(FragmentException ex2) {
		}
	}
	
	@Override
	public void onResume() {
		// Replays a selection that arrived before the pager was built.
		super.onResume();
		
		if (!TextUtils.isEmpty(pendingTabId)) {
			selectTab(pendingTabId);
		}
	}
	
}
