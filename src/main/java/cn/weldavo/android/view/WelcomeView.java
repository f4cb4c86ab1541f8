/*
 * Plays a timed splash animation of four bitmaps that pan and fade, then tells a listener it has
 * ended and recycles the bitmaps. The first onDraw starts an AutoScrollHandler loop that
 * invalidates the view, advances a frame clock and reposts itself while play is true. Each onDraw
 * calls startCartoon, which moves every started Cartoon, steps its alpha and checks whether it has
 * finished. Once all four are done play turns false, and the next handler message calls showEnd
 * and clearCartoon.
 */
package cn.weldavo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import cn.weldavo.android.reader.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeView extends View {
	private ShowEndsListener showEndsListener; // 启动函数监听器 
	public boolean play  = true;//是否开始播放
	boolean started = false;
	int width=0;//控件宽高
	int heigt=0;
	List<Cartoon> cartoonList = new ArrayList<Cartoon>();//片子链表
	Context context;//场景上下文对象
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//画笔
	private final static int CIRCLE = 1;//常量控制
	public long time =0;//时间策略
	public int increment=2;//渗透增长梯度

	
	public WelcomeView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context=context;
		
		// The first image starts fully opaque, already in its cycled phase, and fades out from
		// time 0. The other three wait for their start times, fade in, then fade out.
		Cartoon car = new Cartoon();
		car.photo = BitmapFactory.decodeResource(getResources(), R.drawable.a);
		car.alpha = 255;//裸眼完全可视
		car.nonceX = -50f;
		car.nonceY = 0f;
		car.incrementX = 0.3f;
		car.incrementY = 0f;
		car.cycle = CIRCLE;
		car.alphaStatus = false;
		car.startTime = 0L;
		
		Cartoon car1 = new Cartoon();
		car1.photo = BitmapFactory.decodeResource(getResources(), R.drawable.b);
		car1.alpha = 0;
		car1.nonceX = 0f;
		car1.nonceY = 0f;
		car1.incrementX = -0.3f;
		car1.incrementY = 0f;
		car1.alphaStatus = true;
		car1.startTime = 4000L;
		
		Cartoon car2 = new Cartoon();
		car2.photo = BitmapFactory.decodeResource(getResources(), R.drawable.c);
		car2.alpha = 0;
		car2.nonceX = -150f;
		car2.nonceY = 0f;
		car2.incrementX = -0.3f;
		car2.incrementY = -0.3f;
		car2.alphaStatus = true;
		car2.startTime = 10000L;
		
		Cartoon car3 = new Cartoon();
		car3.photo = BitmapFactory.decodeResource(getResources(), R.drawable.d);
		car3.alpha = 0;
		car3.nonceX = -40f;
		car3.nonceY = 0f;
		car3.incrementX = 0f;
		car3.incrementY = -0.3f;
		car3.alphaStatus = true;
		car3.startTime = 15000L;
		
		cartoonList.add(car);//添加片子
		cartoonList.add(car1);//添加片子1
		cartoonList.add(car2);//添加片子2
		cartoonList.add(car3);//添加片子3
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Size is read here because it is zero before layout.
		if(width<=0||heigt<=0){
			width = this.getWidth();
			heigt = this.getHeight();
		}
		
		this.startCartoon(canvas);//播放片子
		if (!started) {
			started = true;
			AutoScrollHandler handler = new AutoScrollHandler();
			handler.sendMessageDelayed(new Message(), 100);// 启动定时刷新
		}
		
	}
	
	class AutoScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			WelcomeView.this.invalidate();//每次都刷新视图
			if (play) { 
				// Each tick adds 30 to time whatever the real delay. A startTime of 4000 is
				// therefore passed on the 134th tick, when time becomes 4020.
				sendMessageDelayed(new Message(), 10);// 定时刷新下一帧
				time +=30;
			}else{
				showEndsListener.showEnd();// 播放结束
				clearCartoon();//碎片回收
			}
		}
	}
	
	public void startCartoon(Canvas canvas){
		for(int i=0;i<cartoonList.size();i++){
			Cartoon car = cartoonList.get(i);
			if(car.status==0){
				if(this.time>car.startTime){
					car.status=1;//设置开始播放
				}
			}
			if(car.status==1){
				// An image moves only while its position lies above width minus its width and at
				// or below 0. For example, the first image starts at x -50 and moves right 0.3 per
				// frame until x passes 0, then stops.
				if(car.nonceX>width-car.photo.getWidth()&&car.nonceX<=0){
					car.nonceX =car.nonceX + car.incrementX;
				}
				
				if(car.nonceY>heigt-car.photo.getHeight()&&car.nonceY<=0){
					car.nonceY =car.nonceY + car.incrementY;
				}
				
				if(car.alphaStatus){
					if(car.alpha+increment<=255){
						car.alpha =car.alpha + increment;
					}else{
						car.alpha = 255;
					}
				}else{
					if(car.alpha-increment>=0){ 
						car.alpha =car.alpha - increment;
					}else{
						car.alpha = 0;
					}
				}
				
				paint.setAlpha(car.alpha);
				// With play false nothing is drawn, so the redraw queued just before clearCartoon
				// recycles the bitmaps does not draw them.
				if(play){
					canvas.drawBitmap(car.photo, car.nonceX, car.nonceY, paint);
				}
				
				//如果是一次性的就不用管了
				if(car.cycle==0){
					// Reaching full opacity switches a one-shot image to its fade-out phase. With
					// increment 2, a fade from 255 reaches 0 after 128 frames (255, 253, … 1, then
					// clamped to 0).
					if(car.alpha>=255){
						car.cycle =CIRCLE;//切换循环
						car.alphaStatus = false;//开始生成由亮到暗过程
					}else{
						if(car.alpha<=0){
							car.alphaStatus = true;//开始生成由暗到亮过程
						}
					}
				}
				
				// An image finishes only after a full fade-out in its cycled phase. play stays
				// true while any image has not reached status 2.
				if(car.status==1&&car.cycle>=CIRCLE&&car.alpha<=0){//如果正在播放并且渐隐完成；设置完全停止播放
					car.status=2;
					play = false;
					for(Cartoon c:cartoonList){
						if(c.status!=2){
							play = true;//还有没完成的片子就继续播放
						}
					}
					
				}
			}
		}
	}
	
	
	class Cartoon{
		public Bitmap photo = null;
		public int alpha=0;//渗透值0~255
		public float incrementX=0f;//X递增值,负值向左，正值向右
		public float incrementY=0f;//Y递增值,负值向上，正值向下
		public float nonceX=0f;//当前X坐标
		public float nonceY=0f;//当前Y坐标
		public boolean alphaStatus=false;//渗透渐变态,由暗到亮过程
		public int cycle=0;//循环控制
		public long startTime=0;//开始时间
		public int status=0;//状态：0为等待播放，1为正在播放，2完成播放
	}

	/** 
	 * 清除影像
	 */
	public void clearCartoon(){
		//释放片子碎片
		for (Cartoon cartoon : cartoonList) {
			if((cartoon.photo)!=null){
				cartoon.photo.recycle();
			}
		} 
	}
	

    /** 
     * 设置监听接口
     */
	public void setShowEndsListener(ShowEndsListener l){
		this.showEndsListener = l;
	}
	/** 启动函数的监听接口 */
	public  interface ShowEndsListener {
		void showEnd();// 显示函数结束
	}
}
