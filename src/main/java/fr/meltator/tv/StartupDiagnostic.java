/*
 * Saves a crash report on uncaught exceptions and shows it later. install() sets up a handler that
 * calls record(), which writes a text report to the DiagnosticStore pending file in the app's
 * files directory. show() reads the stored report into a dialog that can copy it to the clipboard.
 * Each store access builds a fresh DiagnosticStore on the same directory, so calls share state
 * only through files.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class StartupDiagnostic {
 static DiagnosticStore store(MainActivity a){return new DiagnosticStore(a.getFilesDir());}
 /**
  * Any failure reading package info yields "inconnue" rather than an exception.
  */
 static String version(MainActivity a){try{return a.getPackageManager().getPackageInfo(a.getPackageName(),0).versionName;}catch(Exception e){return "inconnue";}}

 /**
  * When the default handler is already a CrashHandler, only its activity reference is replaced, so
  * repeated calls do not stack handlers that would each record the same crash.
  */
 static void install(MainActivity a){Thread.UncaughtExceptionHandler old=Thread.getDefaultUncaughtExceptionHandler();if(old instanceof CrashHandler)((CrashHandler)old).a=new WeakReference<>(a);else Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(a,old));}
 static void record(MainActivity a,Throwable t){
  try{StringBuilder b=new StringBuilder("SoothesIPTV "+version(a)+"\nArrêt enregistré : "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",Locale.ROOT).format(new Date())+"\nÉcran : "+a.screen+"\nAndroid : "+Build.VERSION.SDK_INT+"\n");
   // at most four causes, each with its first 18 frames
   int depth=0;for(Throwable x=t;x!=null&&depth<4;x=x.getCause(),depth++){b.append(x.getClass().getName()).append('\n');StackTraceElement[] st=x.getStackTrace();for(int i=0;i<Math.min(18,st.length);i++)b.append(st[i].toString()).append('\n');}
   // The pending file is overwritten each time, so only the latest crash is kept.
   try(FileOutputStream out=new FileOutputStream(store(a).pending)){out.write(b.toString().getBytes("UTF-8"));}
  }catch(Throwable ignored){}}
 static boolean recover(MainActivity a){return store(a).consume();}
 static boolean available(MainActivity a){return store(a).available();}
 static void show(MainActivity a){
  // Nothing is shown for a finishing or destroyed activity, since the dialog needs a live window.
  if(a.isFinishing()||a.isDestroyed())return;String report=store(a).read();String text="Version installée : "+version(a)+"\n\nRapport enregistré (la première ligne indique la version lors de l’arrêt) :\n\n"+report;
  TextView body=a.text(text,13,a.WHITE);body.setTextIsSelectable(false);body.setFocusable(false);body.setPadding(a.dp(16),a.dp(12),a.dp(16),a.dp(12));
  // The generated id lets the buttons name the scroll view as their up-focus target.
  ScrollView scroll=new ScrollView(a);scroll.setId(View.generateViewId());scroll.addView(body);
  AlertDialog dialog=new AlertDialog.Builder(a).setTitle("Rapport du dernier arrêt").setView(scroll).setCancelable(true).setPositiveButton("Fermer",null).setNeutralButton("Copier",null).create();
  // The buttons exist only once shown, so focus links and the Copy handler are set here; replacing
  // Copy's click listener keeps the dialog open after copying, and only the stored report is
  // copied, not the installed-version line.
  dialog.setOnShowListener(d->{Button close=dialog.getButton(AlertDialog.BUTTON_POSITIVE),copy=dialog.getButton(AlertDialog.BUTTON_NEUTRAL);close.setNextFocusLeftId(copy.getId());copy.setNextFocusRightId(close.getId());close.setNextFocusUpId(scroll.getId());copy.setNextFocusUpId(scroll.getId());scroll.setNextFocusDownId(close.getId());copy.setOnClickListener(v->{try{((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Diagnostic SoothesIPTV",report));Toast.makeText(a,"Rapport copié",Toast.LENGTH_SHORT).show();}catch(Exception e){Toast.makeText(a,"Copie indisponible",Toast.LENGTH_SHORT).show();}});close.requestFocus();});dialog.show();
 }

 /**
  * Holds the activity weakly so the process-wide handler does not keep a destroyed activity alive;
  * recording is skipped once it is gone, and the crash then goes to the previous handler or ends
  * the process.
  */
 private static final class CrashHandler implements Thread.UncaughtExceptionHandler{
  WeakReference<MainActivity> a;final Thread.UncaughtExceptionHandler previous;
  CrashHandler(MainActivity activity,Thread.UncaughtExceptionHandler old){a=new WeakReference<>(activity);previous=old;}
  @Override
  public void uncaughtException(Thread t,Throwable e){MainActivity m=a.get();if(m!=null)record(m,e);if(previous!=null)previous.uncaughtException(t,e);else android.os.Process.killProcess(android.os.Process.myPid());}
 }
}
