/*
 * Stand-in for the host's org.corebounce.adapters.AdaptableHelper: the base of attribute objects
 * and their groups. Its own @AdaptableField getter/setter pairs are fields by their plain names;
 * add(...) registers member objects whose fields become "name.Field" (just "Field" for "").
 */
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;

public class AdaptableHelper implements IStorableAdaptableObject {
	private static final class Member {
		final Object object;
		final String name;
		final Flags.Style style;

		Member(Object object, String name, Flags.Style style) {
			this.object = object;
			this.name = name;
			this.style = style;
		}
	}

	private final List<Member> members = new ArrayList<>();
	/** The fields of members that are not AdaptableHelpers, which keep their own. */
	private final Map<Object, Map<String, FieldInfo>> plainMemberFields = new IdentityHashMap<>();
	private Map<String, FieldInfo> ownFields;

	/** Registers a member whose fields become fields of this object under name + ".". */
	public void add(Object member, Object owner, String name) {
		add(member, owner, name, null);
	}

	/** As add(member, owner, name); a GROUP member is shown as a group of its own. */
	public void add(Object member, Object owner, String name, Flags.Style style) {
		members.add(new Member(member, name, style));
	}

	@Override
	public FieldInfo getFieldInfo(String path) {
		FieldInfo field = ownFields().get(path);
		if (field != null)
			return field;
		for (Member m : members) {
			String rest = m.name.isEmpty() ? path : path.startsWith(m.name + ".") ? path.substring(m.name.length() + 1) : null;
			field = rest == null ? null : fieldsOf(m.object).get(rest);
			if (field != null)
				return field;
		}
		return null;
	}

	/** Enables or disables the field at the path in every Inspector showing it; unknown paths are ignored. */
	public void setEnabled(String path, boolean enabled) {
		FieldInfo field = getFieldInfo(path);
		if (field != null)
			field.setEnabled(enabled);
	}

	/** Shows or hides the field at the path in every Inspector showing it; unknown paths are ignored. */
	public void setVisible(String path, boolean visible) {
		FieldInfo field = getFieldInfo(path);
		if (field != null)
			field.setVisible(visible);
	}

	/** The names of the GROUP-style members, sorted. */
	public List<String> getGroupNames() {
		List<String> names = new ArrayList<>();
		for (Member m : members)
			if (m.style == Flags.Style.GROUP)
				names.add(m.name);
		names.sort(null);
		return names;
	}

	/** The full paths of the fields of the member registered under the name, in prefix order. */
	public List<String> getFieldPaths(String memberName) {
		List<String> paths = new ArrayList<>();
		for (Member m : members)
			if (m.name.equals(memberName))
				for (String field : fieldsOf(m.object).keySet())
					paths.add(memberName.isEmpty() ? field : memberName + "." + field);
		return paths;
	}

	private Map<String, FieldInfo> ownFields() {
		if (ownFields == null)
			ownFields = FieldInfo.fieldsOf(this);
		return ownFields;
	}

	private Map<String, FieldInfo> fieldsOf(Object member) {
		if (member instanceof AdaptableHelper)
			return ((AdaptableHelper) member).ownFields();
		return plainMemberFields.computeIfAbsent(member, FieldInfo::fieldsOf);
	}
}
