/*
 * A toggle element shown as a SwitchCompat, whose `selected` flag comes from the JSON `"selected"`
 * key, can be replaced by a bound data-store value in updateValue, and then by the saved page
 * string when `"withPreviousState"` is set. buildView runs these steps in that order, wraps the
 * switch in a SwipeableView and sends an update. render pushes `selected` and `text` onto the
 * switch and saves `selected` as a page property. Clicks go through ToggleClickListener, which
 * flips the flag and dispatches CLICK, and onDataChanged checks the switch from a `"value"`
 * boolean.
 */
package com.quaridor.ccmd.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.action.ActionDispatcher;
import app.action.UiHelper;
import app.data.DataStore;
import app.data.JsonData;
import errors.UnusedSignal;

public class SwitchComponent extends UiElement
{
	private UiElement selfRef = this;
	protected String text;
	/**
	 * Tint used for the disabled state and as the fallback; the checked state takes the theme's
	 * checked color instead.
	 */
	private int thumbColor = 0xFFD0D0D2;

	public SwitchComponent(JsonData json, UiElement parent)
	{
		super(json, parent);
		loadSelectedState();
	}

	private void applyThumbTint(SwitchCompat sc)
	{
		try
		{

			// A ColorStateList picks the first state set that matches, so a disabled switch gets
			// thumbColor even when checked, and the empty set catches every remaining state.
			ColorStateList colorStateList = new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, // disabled
					new int[] { android.R.attr.state_checked }, // checked
					new int[] {} // any other state
			}, new int[] { thumbColor // disabled
					, ThemeColors.getCheckedColor(), // checked
					thumbColor // any other state
			});

			sc.setThumbTintList(colorStateList);
		}
		catch (UnusedSignal e)
		{
		}
	}

	private void restorePreviousState(JsonData initialData)
	{
		if (initialData != null)
		{
			// Restoring happens only when the key is present and equals "true" ignoring case;
			// "TRUE" restores, while "yes" or a missing key leaves the current state.
			if (!initialData.hasKey("withPreviousState") || !initialData.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true"))
				return;
			String prevState = UiElement.getPageString(getRoot().getName(), this.instanceId, this.getName());
			// parseBoolean yields false for null or any text other than "true", so a page with no
			// saved entry unchecks the switch.
			selected = Boolean.parseBoolean(prevState);
			setSelected(selected);
		}
	}

	private void loadSelectedState()
	{
		JsonData initialData = getInitialData();
		// An absent `"selected"` key means unchecked.
		selected = initialData.getBooleanOrDefault("selected", false);
		setSelected(selected);

	}

	final void handleClick(View v)
	{
		ActionDispatcher.handleEvent(selfRef, "CLICK", getActivity(), v);
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData initialData)
	{
		setActivity(activity);
		// Reloaded on each build so a rebuilt view starts from the JSON value before updateValue
		// and restorePreviousState can override it.
		loadSelectedState();
		SwitchCompat view = new SwitchCompat(activity);
		view.setBackground(null);
		applyThumbTint(view);
		view.setOnClickListener(new ToggleClickListener(this));
		updateValue();
		tagViewWithParam(view, text);

		// Store the view and update its state
		this.view = new SwipeableView(view, this);
		restorePreviousState(initialData);
		sendUpdate(initialData);
		return this.view.getView();
	}

	@Override
	public void updateValue()
	{
		super.updateValue();
		// A bound value replaces `selected` only when non-empty; "true" in any case checks the
		// switch, and other text unchecks it.
		if (!TextUtils.isEmpty(getBinding()))
		{
			String keyToFind;
			keyToFind = UiHelper.resolvePathIndexes(getDataKey(), getBinding());

			String checkValue;
			checkValue = DataStore.getInstance().getValue(keyToFind);

			if (!TextUtils.isEmpty(checkValue))
				selected = Boolean.parseBoolean(checkValue);
		}
		// Data found under boundedActionParam replaces `text`, which becomes the view's tag.
		if (!TextUtils.isEmpty(boundedActionParam))
		{
			String keyToFind;
			keyToFind = UiHelper.resolvePathIndexes(getDataKey(), boundedActionParam);

			String checkValue;
			checkValue = DataStore.getInstance().getValue(keyToFind);

			if (!TextUtils.isEmpty(checkValue))
				text = checkValue;
		}
	}

	@Override
	public void onDataChanged(JsonData data)
	{
		if (this.view != null && this.view.getView() != null)
		{
			boolean val = data.getBoolean("value");
			((SwitchCompat) this.view.getView()).setChecked(val);
		}
	}

	@Override
	public void render()
	{
		// Get the view and set its state
		SwitchCompat view = (SwitchCompat) this.view.getView();
		view.setBackground(null);
		view.setChecked(selected);
		tagViewWithParam(view, text);
		// Writes under the same root name, instance id and element name that restorePreviousState
		// reads back.
		UiElement.putPageProperty(getRoot().getName(), instanceId, getName(), Boolean.toString(selected));
	}

	@Override
	protected void applyLayout(View view)
	{
		super.applyLayout(view);
		view = (SwitchCompat) this.view.getView();
		((SwitchCompat) view).setEnabled(enabled);
	}

	@Override
	public void onReady()
	{
		if (this.view != null && this.view.getView() != null)
		{
			((SwitchCompat) this.view.getView()).setChecked(false);
		}
	}

	@Override
	public void setSelected(boolean selected)
	{
		try
		{
			this.selected = selected;
			putPageState("selected", Boolean.toString(this.selected));
		}
		catch (UnusedSignal e)
		{

		}
	}

}
