package app.pager;

import com.quaridor.ccmd.ui.TabbedPanel;

public class PageChangeListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {
	private TabbedPanel screen = null;
	/**
	 * Stays -1 until onPageSelected() first runs, so a rest state before any position forwards "-1" as the tab
	 * id.
	 */
	private int currentPosition = -1;
	
	public PageChangeListener(TabbedPanel screen) {
		this.screen = screen;
	}
	
	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		
		if(screen != null) {
			screen.selectIndex(position);
		}
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// 0: scrolling has come to rest
		if (state == 0) {
			if(screen != null) {
				// The tab is selected only once scrolling settles, not on every position change.
				screen.selectTab(""+currentPosition);
			}
		}
	}
}
