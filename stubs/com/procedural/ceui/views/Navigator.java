/* Stand-in for the host's navigator view com.procedural.ceui.views.Navigator; the stand-in host shows none. */
package com.procedural.ceui.views;

public class Navigator {
}
