/*
 * Flips the switch's `selected` flag on each click and saves the new value as the page property
 * that restorePreviousState reads. It then dispatches the component's CLICK actions through
 * handleClick.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import errors.UnusedSignal;

class ToggleClickListener implements View.OnClickListener
{
	final SwitchComponent switchComponent;

	ToggleClickListener(SwitchComponent sc)
	{
		this.switchComponent = sc;
	}

	@Override
	public void onClick(View v)
	{

		switchComponent.setSelected(!switchComponent.isSelected());
		UiElement.putPageProperty(switchComponent.getRoot().getName(), switchComponent.instanceId, switchComponent.getName(),
				Boolean.toString(switchComponent.selected));
		try
		{
			switchComponent.handleClick(v);
		}
		catch (UnusedSignal e)
		{
		}
	}

}
