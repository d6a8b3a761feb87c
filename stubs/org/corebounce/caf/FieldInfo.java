/*
 * Stand-in for the host's org.corebounce.caf.FieldInfo: one attribute field, read through its
 * @AdaptableField getter and written through its setter. It also keeps the field's flags, whether
 * it is enabled and visible, and the views (Runnables) to tell when these or its value change.
 */
package org.corebounce.caf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldInfo {
	private final Object owner;
	private final Method getter;
	private final Method setter;
	private final AdaptableField info;
	private final String tooltip;
	private final Map<Flags.Flag, Object> flags = new EnumMap<>(Flags.Flag.class);
	private final List<Runnable> listeners = new ArrayList<>();
	private boolean enabled = true;
	private boolean visible = true;
	private AbstractAdapter adapter;

	private FieldInfo(Object owner, Method getter, Method setter) {
		this.owner = owner;
		this.getter = getter;
		this.setter = setter;
		this.info = getter.getAnnotation(AdaptableField.class);
		// Public methods of a class that is not public are reached this way.
		getter.setAccessible(true);
		if (setter != null)
			setter.setAccessible(true);
		AdaptableField setterInfo = setter == null ? null : setter.getAnnotation(AdaptableField.class);
		this.tooltip = !info.tooltip().isEmpty() || setterInfo == null ? info.tooltip() : setterInfo.tooltip();
		for (Flags.Flag flag : info.flags())
			flags.put(flag, Boolean.TRUE);
		if (setterInfo != null)
			for (Flags.Flag flag : setterInfo.flags())
				flags.put(flag, Boolean.TRUE);
	}

	/**
	 * The fields of an object, by name, in prefix order: each public @AdaptableField getter (no
	 * parameters) makes a field, written by the public @AdaptableField setter of the same name.
	 */
	public static Map<String, FieldInfo> fieldsOf(Object owner) {
		Map<String, Method> getters = new HashMap<>();
		Map<String, Method> setters = new HashMap<>();
		for (Method m : owner.getClass().getMethods()) {
			AdaptableField a = m.getAnnotation(AdaptableField.class);
			if (a == null)
				continue;
			if (m.getParameterCount() == 0 && m.getReturnType() != void.class)
				getters.put(a.name(), m);
			else if (m.getParameterCount() == 1)
				setters.put(a.name(), m);
		}
		List<FieldInfo> fields = new ArrayList<>();
		for (Map.Entry<String, Method> e : getters.entrySet())
			fields.add(new FieldInfo(owner, e.getValue(), setters.get(e.getKey())));
		fields.sort(Comparator.comparing(FieldInfo::getPrefix).thenComparing(FieldInfo::getName));
		Map<String, FieldInfo> result = new LinkedHashMap<>();
		for (FieldInfo f : fields)
			result.put(f.getName(), f);
		return result;
	}

	public String getName() {
		return info.name();
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getPrefix() {
		return info.prefix();
	}

	/** The getter's return type, e.g. float.class or an enum class. */
	public Class<?> getType() {
		return getter.getReturnType();
	}

	public double getMin() {
		return info.min();
	}

	public double getMax() {
		return info.max();
	}

	/** The handler class of the field's push button; null when it has none. */
	public Class<? extends ISelectionHandler> getButton() {
		return info.button() == ISelectionHandler.class ? null : info.button();
	}

	public boolean isReadOnly() {
		return setter == null || flags.containsKey(Flags.Flag.GUI_READONLY);
	}

	/** The value, through the getter. */
	public Object get() {
		try {
			return getter.invoke(owner);
		} catch (InvocationTargetException e) {
			throw unchecked(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the value through the setter. A String is converted to the field's type (a number, a
	 * boolean, an enum constant by name or by its toString() label); a value that cannot be
	 * converted is ignored. Exceptions thrown by the setter itself are passed on.
	 */
	public void trySet(Object value) {
		if (setter == null)
			return;
		Object converted;
		try {
			converted = convert(value, setter.getParameterTypes()[0]);
		} catch (IllegalArgumentException e) {
			return;
		}
		if (converted == null && setter.getParameterTypes()[0].isPrimitive())
			return;
		try {
			setter.invoke(owner, converted);
		} catch (InvocationTargetException e) {
			throw unchecked(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Gives a flag a value, e.g. WS_FILE the String[] of extensions or FIXED_LIST a provider. */
	public void set(Flags.Flag flag, Object value) {
		flags.put(flag, value);
	}

	/** The flags: those of the annotation map to Boolean.TRUE unless a value was set. */
	public Map<Flags.Flag, Object> getFlags() {
		return flags;
	}

	/** Sets the field like trySet, then tells the views showing it. */
	public AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new AbstractAdapter() {
				@Override
				public void trySet(Object value) {
					FieldInfo.this.trySet(value);
					changed();
				}
			};
		}
		return adapter;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			changed();
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			changed();
		}
	}

	/** A view to run when the value is set through the adapter, or enabled or visible change. */
	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	private void changed() {
		for (Runnable listener : new ArrayList<>(listeners))
			listener.run();
	}

	private static Object convert(Object value, Class<?> type) {
		Class<?> t = wrap(type);
		if (value == null || t.isInstance(value))
			return value;
		if (t == String.class)
			return value.toString();
		String s = value.toString().trim();
		if (t.isEnum()) {
			for (Object c : t.getEnumConstants())
				if (((Enum<?>) c).name().equals(s) || c.toString().equals(s))
					return c;
			throw new IllegalArgumentException(s);
		}
		if (t == Boolean.class) {
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				return Boolean.valueOf(s);
			throw new IllegalArgumentException(s);
		}
		Number n = value instanceof Number ? (Number) value : null;
		if (t == Float.class)
			return n != null ? n.floatValue() : Float.parseFloat(s);
		if (t == Double.class)
			return n != null ? n.doubleValue() : Double.parseDouble(s);
		if (t == Integer.class)
			return n != null ? n.intValue() : Integer.parseInt(s);
		if (t == Long.class)
			return n != null ? n.longValue() : Long.parseLong(s);
		throw new IllegalArgumentException("cannot convert to " + type);
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		if (type == float.class)
			return Float.class;
		if (type == double.class)
			return Double.class;
		if (type == int.class)
			return Integer.class;
		if (type == long.class)
			return Long.class;
		if (type == boolean.class)
			return Boolean.class;
		return type;
	}

	private static RuntimeException unchecked(Throwable t) {
		if (t instanceof Error)
			throw (Error) t;
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}
}
