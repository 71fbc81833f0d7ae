/*
 * Home-screen widget provider that draws everything from values cached in the "aran_widget"
 * SharedPreferences and schedules WidgetSync as a network-requiring job under the fixed id 601.
 * Updates, option changes, restores and this provider's own button broadcasts all end in
 * refreshWidget, which rebuilds the complete RemoteViews through buildViews and pushes it to the
 * manager. Only the keys "theme_<id>" and "index_<id>" belong to one widget instance. The photo,
 * event, video, live and MVP data is shared by every instance. Button taps return as broadcasts
 * whose actions start with "kr.syvivia.universe.WIDGET_", and onReceive checks their widget id before
 * paging or syncing.
 */
package kr.syvivia.universe;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import widget.AmountFormatter;
import widget.BitmapRounder;

import static kr.syvivia.universe.R.id.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class AranWidget extends AppWidgetProvider {
    /**
     * These must equal the "kr.syvivia.universe.WIDGET_" plus "NEXT" or "PREV" actions that
     * createActionIntent builds. Otherwise a paging tap skips paging and goes straight to the sync
     * path.
     */
    static final String NEXT="kr.syvivia.universe.WIDGET_NEXT",PREV="kr.syvivia.universe.WIDGET_PREV";
    /**
     * onUpdate redraws every id before scheduling one sync for all of them.
     * onAppWidgetOptionsChanged only redraws and never syncs.
     */
    @Override public void onUpdate(Context context,AppWidgetManager manager,int[] ids){for(int id:ids)refreshWidget(context,id);scheduleSync(context);}    @Override public void onAppWidgetOptionsChanged(Context context,AppWidgetManager manager,int id,android.os.Bundle options){refreshWidget(context,id);}
    /**
     * Restored ids are paired with old ids by position, and only the theme is carried over. Paging
     * restarts at index 0, and onUpdate then draws the new ids and schedules a sync.
     */
    @Override public void onRestored(Context context,int[] old,int[] fresh){for(int i=0;i<old.length;i++)getPrefs(context).edit().putInt("theme_"+fresh[i],getPrefs(context).getInt("theme_"+old[i],0)).apply();onUpdate(context,AppWidgetManager.getInstance(context),fresh);}
    /**
     * Only the per-instance keys are removed. The shared cached data stays for any remaining
     * widgets.
     */
    @Override public void onDeleted(Context context,int[] ids){for(int id:ids)getPrefs(context).edit().remove("theme_"+id).remove("index_"+id).apply();}
    /**
     * Runs when the last instance is removed, so no sync job outlives the widgets.
     */
    @Override public void onDisabled(Context context){context.getSystemService(JobScheduler.class).cancel(601);}
    /**
     * super.onReceive comes first so the standard widget broadcasts still reach onUpdate and the
     * other callbacks. After that, only prefixed actions whose id is a current instance of this
     * provider go on. A missing extra gives -1, which never matches.
     */
    @Override public void onReceive(Context context,Intent intent){super.onReceive(context,intent);String action=intent.getAction();if(action==null||!action.startsWith("kr.syvivia.universe.WIDGET_"))return;int id=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,-1);boolean valid=false;for(int candidate:getWidgetIds(context))if(candidate==id)valid=true;if(!valid)return;
        // two photos are shown at once, so paging moves by two; a sync runs only if a shown photo is not cached yet
        if(action.equals(NEXT)||action.equals(PREV)){int count=Math.max(1,getJsonArray(context,"photos").length());getPrefs(context).edit().putInt("index_"+id,Math.floorMod(getPrefs(context).getInt("index_"+id,0)+(action.endsWith("NEXT")?2:-2),count)).apply();refreshWidget(context,id);JSONObject current=getJsonArray(context,"photos").optJSONObject(getPrefs(context).getInt("index_"+id,0));JSONObject next=count>1?getJsonArray(context,"photos").optJSONObject((getPrefs(context).getInt("index_"+id,0)+1)%count):null;if((current==null||WidgetSync.cacheFileFor(context,current.optString("image")).exists())&&(next==null||WidgetSync.cacheFileFor(context,next.optString("image")).exists()))return;}
        // Reached for REFRESH and for paging when either shown photo's image file is still
        // missing. Paging normalises the index with floorMod over max(1, count), so an empty list
        // never divides by zero. For example, with 5 photos, NEXT from index 4 gives
        // floorMod(6,5)=1 and PREV from 0 gives floorMod(-2,5)=3.
        scheduleSync(context);}
    /**
     * The fixed job id means repeated calls replace the pending job instead of stacking. The
     * override deadline of 1000 ms makes the job run within about a second even if the network
     * constraint is not yet met.
     */
    static void scheduleSync(Context context){context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(601,new ComponentName(context,WidgetSync.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setOverrideDeadline(1000).build());}
    /**
     * An out-of-range stored theme falls back to 0, and the theme then indexes parallel arrays of
     * drawables and text colours. The live label has three cases. "LIVE" shows "LIVE ON" on the
     * live badge drawable with white text. "방송 준비 중" shows "LIVE OFF". Any other value, including
     * the default, shows the checking label.
     */
    static RemoteViews buildViews(Context context,int widgetId){RemoteViews views=new RemoteViews(context.getPackageName(),R.layout.aran_widget);int theme=getPrefs(context).getInt("theme_"+widgetId,0);if(theme<0||theme>4)theme=0;int[] backgrounds={R.drawable.background_pink,R.drawable.background_black,R.drawable.background_charcoal,R.drawable.background_navy,R.drawable.background_white};int[] cards={R.drawable.card_pink,R.drawable.card_black,R.drawable.card_charcoal,R.drawable.card_navy,R.drawable.card_white};int[] badges={R.drawable.badge_pink,R.drawable.badge_black,R.drawable.badge_charcoal,R.drawable.badge_navy,R.drawable.badge_white};int primaryText=Color.parseColor(new String[]{"#614C56","#F4E7DF","#F7EEE2","#F3EADD","#5E5652"}[theme]);int mutedText=Color.parseColor(new String[]{"#99828A","#BCABA8","#C7BBAE","#C1B4C5","#9A8B80"}[theme]);views.setInt(widgetRoot,"setBackgroundResource",backgrounds[theme]);views.setInt(liveBadge,"setBackgroundResource",badges[theme]);views.setTextColor(liveText,primaryText);views.setTextColor(eventDate,primaryText);views.setTextColor(eventDay,primaryText);views.setTextColor(eventTime,primaryText);views.setTextColor(photoCaption,Color.WHITE);views.setTextColor(nextPhotoCaption,Color.WHITE);for(int id:new int[]{eventCard,shortsCard,replayCard,photoCard,nextPhotoCard,stationButton,instagramButton,youtubeButton})views.setInt(id,"setBackgroundResource",cards[theme]);views.setInt(eventCard,"setBackgroundResource",cards[theme]);views.setInt(liveBadge,"setBackgroundResource",badges[theme]);for(int id:new int[]{shortsTag,replayTag}){views.setInt(id,"setBackgroundResource",cards[theme]);views.setTextColor(id,primaryText);}for(int id:new int[]{widgetTitle,eventTitle,shortsTitle,replayTitle,stationLabel,instagramLabel,youtubeLabel})views.setTextColor(id,primaryText);views.setTextColor(updatedText,mutedText);views.setOnClickPendingIntent(header,createOpenIntent(context,widgetId,"all",null));views.setOnClickPendingIntent(widgetTitle,createOpenIntent(context,widgetId,"all",null));String live=getPrefs(context).getString("live","상태 확인 중");boolean statusKnown=live.equals("LIVE")||live.equals("방송 준비 중");views.setTextViewText(liveText,live.equals("LIVE")?"LIVE ON":statusKnown?"LIVE OFF":"LIVE 확인 중");if(live.equals("LIVE")){views.setInt(liveBadge,"setBackgroundResource",R.drawable.badge_live);views.setTextColor(liveText,Color.WHITE);}views.setOnClickPendingIntent(liveBadge,createOpenIntent(context,widgetId,"all",null));
        // Shows only the first entry that WidgetSync.filterUpcoming returns. The fallback title
        // tells apart two cases: a stored "events" key with nothing upcoming, and no key yet,
        // meaning the first load has not finished.
        JSONObject event=WidgetSync.filterUpcoming(getJsonArray(context,"events")).optJSONObject(0);if(event!=null){views.setTextViewText(eventDate,WidgetSync.formatStartTime(event,"MM/dd"));views.setTextViewText(eventDay,WidgetSync.formatStartTime(event,"E"));views.setTextViewText(eventTime,WidgetSync.formatStartTime(event,event.optBoolean("allDay")?"종일":"a h:mm"));views.setTextViewText(eventTitle,event.optString("title"));}else{views.setTextViewText(eventDate,"예정");views.setTextViewText(eventDay,"");views.setTextViewText(eventTime,"");views.setTextViewText(eventTitle,getPrefs(context).contains("events")?"새 일정을 기다리는 중":"일정을 불러오는 중");}views.setOnClickPendingIntent(eventCard,createOpenIntent(context,widgetId,"event",null));
        // A missing short or replay gets a placeholder image and a generic title. Its open link
        // then has no item parameter.
        JSONObject firstShort=getJsonArray(context,"shorts").optJSONObject(0),firstReplay=getJsonArray(context,"replays").optJSONObject(0);loadImageInto(context,views,shortsImage,firstShort,theme);loadImageInto(context,views,replayImage,firstReplay,theme);views.setTextViewText(shortsTitle,firstShort==null?"쇼츠 보러가기":firstShort.optString("title"));views.setTextViewText(replayTitle,firstReplay==null?"다시보기 보러가기":firstReplay.optString("title"));views.setOnClickPendingIntent(shortsCard,createOpenIntent(context,widgetId,"short",firstShort));views.setOnClickPendingIntent(replayCard,createOpenIntent(context,widgetId,"video",firstReplay));
        // The stored index is reduced again here because the photo list may have shrunk since it
        // was saved. With 4 photos and a stored 6, the index becomes 2 and the captions read "3 /
        // 4" and "4 / 4". From index 3, the second card wraps to "1 / 4". With one photo there is
        // no second card, and with none the first caption shows the waiting text.
        JSONArray photos=getJsonArray(context,"photos");int index=Math.floorMod(getPrefs(context).getInt("index_"+widgetId,0),Math.max(1,photos.length()));JSONObject current=photos.optJSONObject(index),next=photos.length()>1?photos.optJSONObject((index+1)%photos.length()):null;loadImageInto(context,views,photoImage,current,theme);loadImageInto(context,views,nextPhotoImage,next,theme);views.setTextViewText(photoCaption,current==null?"사진을 기다리는 중":(index+1)+" / "+photos.length()+" · "+current.optString("title"));views.setTextViewText(nextPhotoCaption,next==null?"다음 사진을 기다려요":((index+1)%photos.length()+1)+" / "+photos.length()+" · "+next.optString("title"));views.setOnClickPendingIntent(photoCard,createOpenIntent(context,widgetId,"photo",current));views.setOnClickPendingIntent(nextPhotoCard,createOpenIntent(context,widgetId,"photo",next));views.setOnClickPendingIntent(prevButton,createActionIntent(context,widgetId,"PREV"));views.setOnClickPendingIntent(nextButton,createActionIntent(context,widgetId,"NEXT"));views.setOnClickPendingIntent(refreshButton,createActionIntent(context,widgetId,"REFRESH"));views.setOnClickPendingIntent(stationButton,createWebIntent(context,widgetId,"https://www.sooplive.com/station/examplestation"));views.setOnClickPendingIntent(instagramButton,createWebIntent(context,widgetId,"https://www.instagram.com/example_account/"));views.setOnClickPendingIntent(youtubeButton,createWebIntent(context,widgetId,"https://www.youtube.com/channel/UCexamplechannel000000000"));
        // A malformed "mvp_board" leaves the board null, and only the first entry is shown. Known
        // platform codes become display labels, and unknown codes appear as stored. The
        // "mvp_failed" and "failed" flags prefix a delay notice while cached values stay visible.
        // The settings intent gets a per-widget data URI so each instance's PendingIntent stays
        // distinct.
        views.setInt(mvpCard,"setBackgroundResource",R.drawable.mvp_background);JSONObject mvpBoard=null;try{mvpBoard=new JSONObject(getPrefs(context).getString("mvp_board","{}"));}catch(Exception ignored){}JSONArray mvpEntries=mvpBoard==null?null:mvpBoard.optJSONArray("entries");JSONObject mvp=mvpEntries==null?null:mvpEntries.optJSONObject(0);if(mvp!=null){String platform=mvp.optString("platform");platform=platform.equals("soop")?"숲":platform.equals("chzzk")?"치지직":platform.equals("bank")?"계좌":platform.equals("toonation")?"투네이션":platform.equals("youtube")?"유튜브":platform;views.setTextViewText(mvpName,mvp.optString("name")+" · "+platform);views.setTextViewText(mvpAmount,AmountFormatter.format(mvp.optDouble("amount",0))+"개\n별풍선 환산");}else{views.setTextViewText(mvpName,getPrefs(context).contains("mvp_board")?"첫 MVP를 기다려요 ♡":"후원 순위 확인 중");views.setTextViewText(mvpAmount,"");}views.setTextViewText(mvpPeriod,getPrefs(context).getBoolean("mvp_failed",false)?"연결 지연 · 저장된 MVP":mvpBoard==null?"따뜻한 응원, 고마워요 ♡":mvpBoard.optString("period","따뜻한 응원, 고마워요 ♡"));views.setOnClickPendingIntent(mvpCard,createWebIntent(context,widgetId,"https://ranking.example"));long updated=getPrefs(context).getLong("updated",0);String stamp=updated==0?"최신 소식을 불러와요":DateFormat.format("MM/dd HH:mm",updated).toString()+" 갱신";views.setTextViewText(updatedText,(getPrefs(context).getBoolean("failed",false)?"연결 지연 · 저장된 소식 / ":"")+stamp);Intent settings=new Intent(context,WidgetSettings.class).setData(Uri.parse("aran-widget://"+widgetId+"/settings")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);views.setOnClickPendingIntent(settingsButton,PendingIntent.getActivity(context,widgetId,settings,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));return views;}
    /**
     * Every refresh sends a complete view tree, so buildViews must set every view it depends on.
     */
    static void refreshWidget(Context context,int widgetId){AppWidgetManager.getInstance(context).updateAppWidget(widgetId,buildViews(context,widgetId));}
    /**
     * Both photo slots are drawn as circles and the video thumbnails are not. A missing item or
     * missing image falls back to the matching placeholder resource before rounding.
     */
    static void loadImageInto(Context context,RemoteViews views,int target,JSONObject item,int theme){boolean circle=target==photoImage||target==nextPhotoImage;Bitmap bitmap=item==null?null:WidgetSync.loadCachedBitmap(context,item.optString("image"));if(bitmap==null)bitmap=BitmapFactory.decodeResource(context.getResources(),circle?R.drawable.photo_placeholder:R.drawable.video_placeholder);views.setImageViewBitmap(target,BitmapRounder.round(bitmap,theme,circle));bitmap.recycle();}
    static PendingIntent createOpenIntent(Context context,int widgetId,String section,JSONObject item){Uri.Builder builder=Uri.parse("https://diary.example/").buildUpon().appendQueryParameter("source","widget").appendQueryParameter("section",section);if(item!=null&&!item.optString("id").isEmpty())builder.appendQueryParameter("item",item.optString("id"));String tab=section.equals("all")?"meet":"contents";builder.fragment(tab);Intent intent=new Intent(context,LauncherActivity.class).setAction(Intent.ACTION_VIEW).setData(builder.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);return PendingIntent.getActivity(context,widgetId,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    static PendingIntent createWebIntent(Context context,int widgetId,String url){if(!url.startsWith("https://"))url="https://diary.example";Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));return PendingIntent.getActivity(context,widgetId,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}    static PendingIntent createActionIntent(Context context,int widgetId,String action){return PendingIntent.getBroadcast(context,widgetId,new Intent(context,AranWidget.class).setAction("kr.syvivia.universe.WIDGET_"+action).setData(Uri.parse("aran-widget://"+widgetId+"/"+action)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);}
    /**
     * A missing key reads as "[]" and malformed JSON gives an empty array, so callers never get
     * null.
     */
    static JSONArray getJsonArray(Context context,String key){try{return new JSONArray(getPrefs(context).getString(key,"[]"));}catch(Exception ignored){return new JSONArray();}}
    /**
     * One private preferences file is shared by the provider and WidgetSettings. The id lookup
     * returns only the live instances of this provider.
     */
    static SharedPreferences getPrefs(Context context){return context.getSharedPreferences("aran_widget",Context.MODE_PRIVATE);}static int[] getWidgetIds(Context context){return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,AranWidget.class));}}
