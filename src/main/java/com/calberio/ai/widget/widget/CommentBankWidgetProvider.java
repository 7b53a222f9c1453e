/*
 * Builds the home-screen widget for the comment bank and keeps its layout in step with the system
 * language. Both a locale change and a widget update broadcast lead to onUpdate for every placed
 * widget of this provider. onUpdate picks one of three layouts from the system locale, wires a tap
 * on the background image to a broadcast for CommentBankWidgetReceiver, and pushes the views to
 * each widget id.
 */
package com.calberio.ai.widget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

import com.calberio.ai.R;

import java.util.Locale;

public class CommentBankWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // A system language change is not a widget event by itself, so it is turned into a full
        // refresh of every widget id this provider owns.
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()) ||AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, CommentBankWidgetProvider.class);
            this.onUpdate(context, awm, awm.getAppWidgetIds(componentName));
        }
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Locale locale = null;
        // The locale comes from the system resources, not from the app's own configuration. On API
        // 24 and up it is the first entry of the locale list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        // Every widget id gets the same layout choice and the same click intent, so all placed
        // widgets look and act alike.
        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews views=null;
            // "zh-CN" or any tag with the Hans script gets the _cn layout, any other Chinese tag such
            // as "zh-TW" gets the plain layout, and every other language gets _en.
            if (locale.getLanguage().contains("zh")) {
                if (locale.toLanguageTag().equals("zh-CN") || "Hans".equals(locale.getScript())) {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_commentbank_cn);
                } else{
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_commentbank);
                }
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_commentbank_en);
            }
            Intent intent=new Intent(context, CommentBankWidgetReceiver.class);
            intent.setAction(CommentBankWidgetReceiver.ACTION_CLICK);
            // The intent and request code 1 are the same for every widget, so they all share one
            // PendingIntent. API 31 and up require a mutability flag to be given.
            PendingIntent pendingIntent=PendingIntent.getBroadcast(context,1,intent,PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.bg_image,pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }
}
