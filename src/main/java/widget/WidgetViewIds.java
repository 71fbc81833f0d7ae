/*
 * Ids of the views in layout/aran_widget.xml that AranWidget binds.
 */
package widget;

import kr.syvivia.universe.R;

public class WidgetViewIds {
    public static final int widgetRoot=R.id.widgetRoot;
    public static final int header=R.id.header;
    public static final int widgetTitle=R.id.widgetTitle;
    public static final int liveBadge=R.id.liveBadge;
    public static final int liveText=R.id.liveText;
    public static final int prevButton=R.id.prevButton;
    public static final int nextButton=R.id.nextButton;
    public static final int refreshButton=R.id.refreshButton;
    public static final int settingsButton=R.id.settingsButton;
    public static final int eventCard=R.id.eventCard;
    public static final int eventDate=R.id.eventDate;
    public static final int eventDay=R.id.eventDay;
    public static final int eventTime=R.id.eventTime;
    public static final int eventTitle=R.id.eventTitle;
    public static final int shortsCard=R.id.shortsCard;
    public static final int shortsTag=R.id.shortsTag;
    public static final int shortsImage=R.id.shortsImage;
    public static final int shortsTitle=R.id.shortsTitle;
    public static final int replayCard=R.id.replayCard;
    public static final int replayTag=R.id.replayTag;
    public static final int replayImage=R.id.replayImage;
    public static final int replayTitle=R.id.replayTitle;
    public static final int photoCard=R.id.photoCard;
    public static final int photoImage=R.id.photoImage;
    public static final int photoCaption=R.id.photoCaption;
    public static final int nextPhotoCard=R.id.nextPhotoCard;
    public static final int nextPhotoImage=R.id.nextPhotoImage;
    public static final int nextPhotoCaption=R.id.nextPhotoCaption;
    public static final int mvpCard=R.id.mvpCard;
    public static final int mvpName=R.id.mvpName;
    public static final int mvpAmount=R.id.mvpAmount;
    public static final int mvpPeriod=R.id.mvpPeriod;
    public static final int stationButton=R.id.stationButton;
    public static final int stationLabel=R.id.stationLabel;
    public static final int instagramButton=R.id.instagramButton;
    public static final int instagramLabel=R.id.instagramLabel;
    public static final int youtubeButton=R.id.youtubeButton;
    public static final int youtubeLabel=R.id.youtubeLabel;
    public static final int updatedText=R.id.updatedText;
}
