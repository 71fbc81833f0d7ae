/*
 * Configuration screen for one widget instance, built entirely in code as a scrolling column with
 * a title, five theme radio buttons and an apply button. The result starts as RESULT_CANCELED, so
 * leaving without applying reports cancellation to the host. Applying stores the choice under
 * "theme_<id>", redraws that widget, schedules a sync and returns RESULT_OK with the id.
 */
package kr.syvivia.universe;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class WidgetSettings extends Activity {
    /**
     * Without a widget id there is nothing to configure, so the activity finishes at once. The
     * labels and colours are in the same order as the theme indexes 0–4 that AranWidget.buildViews
     * uses.
     */
    @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);setResult(RESULT_CANCELED);int widgetId=getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,-1);if(widgetId==-1){finish();return;}ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackgroundColor(0xfff8f5fb);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dpToPx(24),dpToPx(28),dpToPx(24),dpToPx(24));scroll.addView(root);TextView eyebrow=new TextView(this);eyebrow.setText("ARAN UNIVERSE");eyebrow.setTextColor(0xff997baa);eyebrow.setTextSize(11);eyebrow.setLetterSpacing(.15f);root.addView(eyebrow);TextView title=new TextView(this);title.setText("나만의 아란 다이어리");title.setTextSize(28);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)title.setTypeface(getResources().getFont(R.font.title_font));title.setTextColor(0xff30263b);title.setPadding(0,dpToPx(9),0,0);root.addView(title);TextView body=new TextView(this);body.setText("방송 · 일정 · 영상 · 사진을 한눈에.\n홈 화면에 작은 다이어리를 펼쳐보세요.");body.setTextSize(14);body.setLineSpacing(dpToPx(4),1.0f);body.setPadding(0,dpToPx(12),0,dpToPx(22));body.setTextColor(0xff82758c);root.addView(body);RadioGroup group=new RadioGroup(this);String[] labels={"핑크  ·  벚꽃빛 다이어리","블랙  ·  차분한 잉크 노트","차콜  ·  포근한 연필 노트","네이비  ·  밤하늘 다이어리","화이트  ·  따뜻한 크림 노트" };int[] colors={0xffffe9f2,0xff171a21,0xff343b45,0xff1a2d48,0xffffffff};
        // Radio ids are 100 plus the theme index, so the checked id minus 100 is the stored theme.
        // The light themes 0 and 4 get dark text and the others get white. The stored theme is
        // clamped to 0–4 before the initial check, so a button is always selected and apply always
        // saves a value in range.
        for(int i=0;i<labels.length;i++){RadioButton button=new RadioButton(this);button.setId(100+i);button.setText(labels[i]);button.setTextSize(15);button.setTextColor(i==0||i==4?0xff423148:Color.WHITE);button.setButtonTintList(ColorStateList.valueOf(i==0||i==4?0xff95669d:0xffd3b5e6));button.setBackground(round(colors[i],16));button.setPadding(dpToPx(12),dpToPx(10),dpToPx(12),dpToPx(10));RadioGroup.LayoutParams params=new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,dpToPx(58));params.bottomMargin=dpToPx(9);group.addView(button,params);}group.check(100+Math.max(0,Math.min(4,AranWidget.getPrefs(this).getInt("theme_"+widgetId,0))));root.addView(group);Button apply=new Button(this);apply.setText("이 테마로 적용");apply.setAllCaps(false);apply.setTextSize(16);apply.setTextColor(Color.WHITE);apply.setBackground(round(0xff845e99,16));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dpToPx(54));params.topMargin=dpToPx(12);root.addView(apply,params);apply.setOnClickListener(view->{AranWidget.getPrefs(this).edit().putInt("theme_"+widgetId,group.getCheckedRadioButtonId()-100).apply();AranWidget.refreshWidget(this,widgetId);AranWidget.scheduleSync(this);setResult(RESULT_OK,new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId));finish();});setContentView(scroll);}
    /**
     * dpToPx truncates toward zero. At density 2.75, 58 dp becomes 159 px, not 160.
     */
    private GradientDrawable round(int color,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dpToPx(radius));return drawable;}private int dpToPx(int value){return (int)(value*getResources().getDisplayMetrics().density);}
}
