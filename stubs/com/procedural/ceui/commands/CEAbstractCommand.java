/*
 * Stand-in for the host's com.procedural.ceui.commands.CEAbstractCommand: a command handler that
 * hands the current model and the triggering SWT event to execute(Event, CEModel). Without a
 * current model it does nothing, unless executeWithNullModel() says otherwise.
 */
package com.procedural.ceui.commands;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

public abstract class CEAbstractCommand extends AbstractHandler implements IElementUpdater {

	@Override
	public Object execute(ExecutionEvent event) {
		CEModel model = getModel();
		if (model != null || executeWithNullModel())
			execute(event.getTrigger() instanceof Event ? (Event) event.getTrigger() : null, model);
		return null;
	}

	protected abstract void execute(Event event, CEModel model);

	protected boolean executeWithNullModel() {
		return false;
	}

	protected CEModel getModel() {
		return CEModelProvider.getDefault().getCurrentModel();
	}

	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {
	}
}
