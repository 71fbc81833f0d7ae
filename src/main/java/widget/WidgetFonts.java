/*
 * Font resources of the settings screen.
 */
package widget;

import kr.syvivia.universe.R;

public class WidgetFonts {
    public static final int titleFont=R.font.title_font;
}
