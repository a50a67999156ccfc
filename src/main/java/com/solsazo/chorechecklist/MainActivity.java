/*
 * Routes the launch to a checklist screen. If DataHelper has no loaded list path, an alert is
 * shown and dismissing it finishes the activity. Otherwise the OPEN_WIDGETVIEW preference picks
 * the widget-style or the regular checklist activity, which starts in a fresh task with any
 * incoming app widget id, and this activity finishes.
 */
package com.solsazo.chorechecklist;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solsazo.common.ApplicationUtility;

public class MainActivity extends AppCompatActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.list);

    // Check if a list was loaded by the DataHelper. If no list was loaded, show an alert and
    // close the activity.

    ApplicationUtility applicationUtility = new ApplicationUtility(this);

    if (DataHelper.FULLPATH == null)
    {
      applicationUtility.showAlertDialog(R.string.messageFailToLoadList,
          new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which){
              MainActivity.this.finish();
            }
          });

    }else{

      // The default of false matches the checkbox default bound in PreferencesActivity.
      boolean openWidgetView = (applicationUtility.getPreferences().getBoolean(PreferencesActivity.OPEN_WIDGETVIEW, false));

      Intent intent;

      if(openWidgetView){
        intent = new Intent(this, ChoreChecklistWidgetActivity.class);
      }else{
        intent = new Intent(this, ChoreChecklistActivity.class);
      }

      // Forwards the caller's app widget id, or INVALID_APPWIDGET_ID when none was sent.
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getIntExtra(
          AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));

      // Clearing the task makes the started activity the task root, so Back does not return here.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);

      finish();
    }

    // Runs in both branches, after the alert is shown or after finish has been requested.
    ApplicationUtility.loadInterstitialAds(this);
  }
}
