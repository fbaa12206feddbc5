/*
 * Creates the row factory for each trending widget grid the provider binds, passing along the id
 * of the widget that asked.
 */
package com.welletor.panoraman.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.TrendingWidgetFactory;

/**
 * Hands the trending widget's grid its rows through TrendingWidgetFactory.
 */
public class TrendingWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // An intent without the widget id extra gives the factory INVALID_APPWIDGET_ID instead of
        // failing.
        return new TrendingWidgetFactory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }
}
