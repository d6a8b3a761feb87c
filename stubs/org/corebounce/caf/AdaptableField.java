/*
 * Stand-in for the host's org.corebounce.caf.AdaptableField: marks the public getter and setter of
 * an attribute field. The getter (no parameters) and the setter (one parameter) share the name.
 */
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdaptableField {
	String name();

	String tooltip() default "";

	/** Fields are shown in the order of their prefixes. */
	String prefix() default "";

	Flags.Flag[] flags() default {};

	/** The handler of a push button shown next to the field; ISelectionHandler itself means none. */
	Class<? extends ISelectionHandler> button() default ISelectionHandler.class;

	double min() default -Double.MAX_VALUE;

	double max() default Double.MAX_VALUE;
}
