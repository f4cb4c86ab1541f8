/*
 * Radio button that, when an image is set, draws it centred horizontally 5 pixels from the top,
 * with a white text label below it.
 */
package cn.weldavo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RadioButton;

public class WRadioButton extends RadioButton {
	Bitmap image;
	String name;

	public WRadioButton(Context context) {
		super(context);
	}
	
	protected void onDraw(Canvas canvas){	
		super.onDraw(canvas);
		
		if(image!=null){
			Paint pt = new Paint();
			pt.setARGB(255, 66, 66, 66);
			pt.setAntiAlias(true);
			
			int imageX = (super.getWidth()-image.getWidth())/2;
			
			canvas.drawBitmap(image, imageX, 5, pt);
			pt.setARGB( 255, 255, 255, 255 );//RGB
			
			// Text width is estimated at 5.5 pixels per byte of the name in the default charset
			// rather than measured with the Paint.
			int strX = (int)(super.getWidth() - (name.getBytes().length) * 5.5)/2;
			canvas.drawText( name, strX, image.getHeight() + 15, pt );//绘制文字
		}
	}
}
