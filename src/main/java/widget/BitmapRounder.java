/*
 * Gives a widget image its shape: the centred square clipped to a circle, or the whole picture
 * with rounded corners, outlined thinly in the theme's colour (theme order as in buildViews).
 */
package widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapRounder {
    private static final int[] OUTLINES={0xFFF2A7C3,0xFF4A4F5A,0xFF6A7382,0xFF4A6894,0xFFE0D4C8};

    public static Bitmap round(Bitmap source,int theme,boolean circle){int side=Math.min(source.getWidth(),source.getHeight());int width=circle?side:source.getWidth(),height=circle?side:source.getHeight();float radius=circle?side/2f:side/8f,stroke=Math.max(2,side/48);Bitmap output=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(output);RectF bounds=new RectF(0,0,width,height);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);canvas.drawRoundRect(bounds,radius,radius,paint);paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));int left=(source.getWidth()-width)/2,top=(source.getHeight()-height)/2;canvas.drawBitmap(source,new Rect(left,top,left+width,top+height),bounds,paint);Paint outline=new Paint(Paint.ANTI_ALIAS_FLAG);outline.setStyle(Paint.Style.STROKE);outline.setStrokeWidth(stroke);outline.setColor(OUTLINES[theme]);bounds.inset(stroke/2,stroke/2);canvas.drawRoundRect(bounds,radius,radius,outline);return output;}
}
