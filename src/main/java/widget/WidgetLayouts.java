/*
 * Layout resources of the widget.
 */
package widget;

import kr.syvivia.universe.R;

public class WidgetLayouts {
    public static final int aranWidget=R.layout.aran_widget;
}
