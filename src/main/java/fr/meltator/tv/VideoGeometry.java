/*
 * Computes sizes for the video surface and formats playback times, using no Android classes.
 */
package fr.meltator.tv;

import java.util.Locale;

/** Pure video-surface geometry. */
public final class VideoGeometry {
 /** Returns {width,height} for fit (false) or crop/fill (true). */
 public static int[] measure(int viewWidth,int viewHeight,int videoWidth,int videoHeight,boolean fill){
  if(viewWidth<=0||viewHeight<=0)return new int[]{Math.max(1,viewWidth),Math.max(1,viewHeight)};
  if(videoWidth<=0||videoHeight<=0)return new int[]{viewWidth,viewHeight};
  // The result keeps the video's aspect ratio at the view's scale: a 1280x1024 video in a
  // 1920x1080 view gives 1350x1080 with min and 1920x1536 with max.
  double scaleX=(double)viewWidth/videoWidth,scaleY=(double)viewHeight/videoHeight;
  double scale=fill?Math.max(scaleX,scaleY):Math.min(scaleX,scaleY);
  int width=Math.max(1,(int)Math.round(videoWidth*scale)),height=Math.max(1,(int)Math.round(videoHeight*scale));
  return new int[]{width,height};
 }
 /**
  * 3725000 ms gives 1:02:05 and 65000 ms gives 1:05; negative values show 0:00.
  */
 public static String time(int milliseconds){int seconds=Math.max(0,milliseconds/1000);int h=seconds/3600,m=seconds/60%60,s=seconds%60;return h>0?String.format(Locale.ROOT,"%d:%02d:%02d",h,m,s):String.format(Locale.ROOT,"%d:%02d",m,s);}
}
