/*
 * Drawable resources of the widget: theme backgrounds, cards and badges in buildViews' theme order,
 * the live badge, the MVP card and the image placeholders.
 */
package widget;

import kr.syvivia.universe.R;

public class WidgetDrawables {
    public static final int backgroundPink=R.drawable.background_pink;
    public static final int cardPink=R.drawable.card_pink;
    public static final int badgePink=R.drawable.badge_pink;
    public static final int backgroundBlack=R.drawable.background_black;
    public static final int cardBlack=R.drawable.card_black;
    public static final int badgeBlack=R.drawable.badge_black;
    public static final int backgroundCharcoal=R.drawable.background_charcoal;
    public static final int cardCharcoal=R.drawable.card_charcoal;
    public static final int badgeCharcoal=R.drawable.badge_charcoal;
    public static final int backgroundNavy=R.drawable.background_navy;
    public static final int cardNavy=R.drawable.card_navy;
    public static final int badgeNavy=R.drawable.badge_navy;
    public static final int backgroundWhite=R.drawable.background_white;
    public static final int cardWhite=R.drawable.card_white;
    public static final int badgeWhite=R.drawable.badge_white;
    public static final int badgeLive=R.drawable.badge_live;
    public static final int mvpBackground=R.drawable.mvp_background;
    public static final int photoPlaceholder=R.drawable.photo_placeholder;
    public static final int videoPlaceholder=R.drawable.video_placeholder;
}
