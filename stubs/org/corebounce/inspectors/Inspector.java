/*
 * Stand-in for the host's org.corebounce.inspectors.Inspector: shows the fields of an
 * AdaptableHelper. Its first child is a Composite holding one Group per GROUP-style member, sorted
 * by name and titled with it; each Group has one row per field (label, control, push button or
 * filler), in a vertically scrolled composite, so that a Group given less height than its rows need
 * still shows them all. Every control of a row carries setData("path", fullPath).
 */
package org.corebounce.inspectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractFixedListProvider;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.ISelectionHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Builds a Row of three controls per field path of each group name and re-reads them all in
 * update. A field gets a read-only Combo when its type is an enum or it has a FIXED_LIST provider,
 * a check Button when boolean, else a Text that commits on Enter or focus loss only if its text
 * differs from the field's value. Edits go through the adapter's trySet; the listener added to
 * each FieldInfo, removed on dispose, runs update on the UI thread, directly or through asyncExec.
 * update lays out the shell again only for controls whose visibility changed, setting
 * GridData.exclude to match. A button handler comes from the button class's no-argument
 * constructor by reflection; failure throws IllegalStateException.
 */
public class Inspector extends Composite {
	private static final class Row {
		final String path;
		final FieldInfo field;
		final Control[] controls = new Control[3];
		boolean shown = true;

		Row(String path, FieldInfo field) {
			this.path = path;
			this.field = field;
		}

		Control control() {
			return controls[1];
		}
	}

	private final AdaptableHelper helper;
	private final List<Row> rows = new ArrayList<>();
	private final List<ScrolledComposite> scrolled = new ArrayList<>();
	/** Told by the FieldInfos shown here when set through an adapter or enabled or shown. */
	private final Runnable fieldListener = this::fieldChanged;

	public Inspector(Composite parent, int style, AdaptableHelper helper) {
		super(parent, style);
		this.helper = helper;
		setLayout(gridLayout(1, 0));
		Composite groups = new Composite(this, SWT.NONE);
		groups.setLayout(gridLayout(1, 0));
		groups.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String name : helper.getGroupNames()) {
			Group group = new Group(groups, SWT.NONE);
			group.setText(name.trim());
			group.setLayout(gridLayout(1, 5));
			group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			ScrolledComposite scroll = new ScrolledComposite(group, SWT.V_SCROLL);
			scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			scroll.setExpandHorizontal(true);
			scroll.setExpandVertical(true);
			scroll.setShowFocusedControl(true);
			Composite content = new Composite(scroll, SWT.NONE);
			content.setLayout(gridLayout(3, 0));
			scroll.setContent(content);
			scrolled.add(scroll);
			for (String path : helper.getFieldPaths(name))
				createRow(content, path);
		}
		addListener(SWT.Dispose, e -> rows.forEach(row -> row.field.removeListener(fieldListener)));
		update();
	}

	/** Re-reads every field: values, Combo items, enabled and visible states. */
	@Override
	public void update() {
		if (isDisposed())
			return;
		List<Control> changed = new ArrayList<>();
		for (Row row : rows) {
			Object value = row.field.get();
			String text = value == null ? "" : value.toString();
			Control c = row.control();
			if (c instanceof Combo) {
				Combo combo = (Combo) c;
				String[] items = items(row.field);
				if (!Arrays.equals(items, combo.getItems()))
					combo.setItems(items);
				int index = Arrays.asList(items).indexOf(text);
				if (index >= 0)
					combo.select(index);
				else
					combo.deselectAll();
			} else if (c instanceof Text) {
				if (!text.equals(((Text) c).getText()))
					((Text) c).setText(text);
			} else if (c instanceof Button) {
				((Button) c).setSelection(Boolean.TRUE.equals(value));
			}
			boolean visible = row.field.isVisible();
			for (Control control : row.controls) {
				control.setEnabled(row.field.isEnabled());
				if (row.shown != visible) {
					control.setVisible(visible);
					((GridData) control.getLayoutData()).exclude = !visible;
					changed.add(control);
				}
			}
			row.shown = visible;
		}
		// A group's rows scroll once they need more height than the group is given.
		for (ScrolledComposite scroll : scrolled)
			scroll.setMinHeight(scroll.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		if (!changed.isEmpty())
			getShell().layout(changed.toArray(new Control[0]));
		super.update();
	}

	private void fieldChanged() {
		if (isDisposed())
			return;
		if (getDisplay().getThread() == Thread.currentThread())
			update();
		else
			getDisplay().asyncExec(this::update);
	}

	private void createRow(Composite group, String path) {
		FieldInfo field = helper.getFieldInfo(path);
		Row row = new Row(path, field);
		Label label = new Label(group, SWT.NONE);
		label.setText(field.getName());
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		row.controls[0] = label;

		Control control;
		if (field.getType().isEnum() || field.getFlags().get(Flags.Flag.FIXED_LIST) instanceof AbstractFixedListProvider) {
			Combo combo = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN);
			combo.addListener(SWT.Selection, e -> set(field, combo.getText()));
			control = combo;
		} else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
			Button check = new Button(group, SWT.CHECK);
			check.addListener(SWT.Selection, e -> set(field, check.getSelection()));
			control = check;
		} else {
			Text text = new Text(group, SWT.BORDER | SWT.SINGLE | (field.isReadOnly() ? SWT.READ_ONLY : 0));
			if (!field.isReadOnly()) {
				text.addListener(SWT.DefaultSelection, e -> commit(field, text));
				text.addListener(SWT.FocusOut, e -> commit(field, text));
			}
			control = text;
		}
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		row.controls[1] = control;

		Control extra;
		ISelectionHandler handler = handler(field);
		if (handler != null) {
			Button button = new Button(group, SWT.PUSH);
			button.setText(handler.toString());
			button.addListener(SWT.Selection, e -> handler.handleSelection(button, helper, path));
			extra = button;
		} else {
			extra = new Label(group, SWT.NONE);
		}
		extra.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		row.controls[2] = extra;

		for (Control c : row.controls) {
			c.setData("path", path);
			if (!field.getTooltip().isEmpty() && c != extra)
				c.setToolTipText(field.getTooltip());
		}
		field.addListener(fieldListener);
		rows.add(row);
	}

	/** Sets the field and refreshes every view of it (and so this inspector). */
	private void set(FieldInfo field, Object value) {
		field.getAdapter().trySet(value);
	}

	private void commit(FieldInfo field, Text text) {
		if (text.isDisposed())
			return;
		Object value = field.get();
		if (!text.getText().equals(value == null ? "" : value.toString()))
			set(field, text.getText());
	}

	private static String[] items(FieldInfo field) {
		Object provider = field.getFlags().get(Flags.Flag.FIXED_LIST);
		if (provider instanceof AbstractFixedListProvider)
			return ((AbstractFixedListProvider) provider).getItems();
		Object[] constants = field.getType().getEnumConstants();
		String[] items = new String[constants == null ? 0 : constants.length];
		for (int i = 0; i < items.length; i++)
			items[i] = constants[i].toString();
		return items;
	}

	private static ISelectionHandler handler(FieldInfo field) {
		if (field.getButton() == null)
			return null;
		try {
			var constructor = field.getButton().getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create the button handler of " + field.getName(), e);
		}
	}

	private static GridLayout gridLayout(int columns, int margin) {
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = margin;
		layout.marginHeight = margin;
		return layout;
	}
}
