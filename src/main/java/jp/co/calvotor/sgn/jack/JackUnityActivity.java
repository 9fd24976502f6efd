/*
 * Unity host activity that routes billing results to InAppPurchase, forwards memory warnings to
 * Unity's "_static" object and records custom-scheme launch URIs. Each resume or new intent queues
 * a copy of the intent. analyzeCustomScheme hands the queue to a worker thread, which appends
 * unseen matching URIs to a delimiter-joined string in SharedPreferences and then sets mAtomReady.
 * onPause clears the flag and bumps a counter, so a worker started before the pause leaves the
 * flag false. getSchemeListString and setSchemeListString read and write the same preferences file
 * by key.
 */
package jp.co.calvotor.sgn.jack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JackUnityActivity extends UnityPlayerNativeActivity {

  /**
   * Intents queued by onResume and onNewIntent since the last analyzeCustomScheme call.
   */
  private List<Intent> mIntentList;
  /**
   * URIs saved during this activity's life, which lets a worker skip reading preferences for them;
   * it is also the lock shared by the workers.
   */
  private Set<String> mProcessedSchemeSet;
  private Context mContext;
  /**
   * True once analyzeCustomScheme finds nothing queued, or once a worker finishes with no pause
   * since it started.
   */
  private boolean mAtomReady;
  private int mPauseCount;

  private static final String TAG = JackUnityActivity.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getApplicationContext();
    mIntentList = new ArrayList<Intent>();
    mProcessedSchemeSet = new HashSet<String>();
    mAtomReady = false;

    Log.d(TAG, "onCreate called");

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Disposes the billing helper along with the activity.
    InAppPurchase.Destroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart called");
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    UnityPlayer.UnitySendMessage("_static", "OnLowMemoryWarning", "");
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Every trim level, background levels included, sends the same warning as onLowMemory.
    UnityPlayer.UnitySendMessage("_static", "OnLowMemoryWarning", "");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    if (!InAppPurchase.Instance().handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      Log.d(TAG, "onActivityResult handled by IABUtil.");
    }
  }

  private void retrieveIntent(Intent intent) {
    Bundle bundle = intent.getExtras();
    if (null != bundle) {
      // These extras are only logged.
      Log.d("Pnote", "Launch Option: " + bundle.getString("launch"));
      Log.d("Pnote", "mid : " + bundle.getString("mid"));
    }
	
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("Pnote", "onResume() : " + getIntent().getExtras());
    retrieveIntent(getIntent());
    // getIntent() is queued on every resume, so the same launch intent recurs. The processed set
    // and the stored list keep its URI from being saved twice.
    handleIntent(this.getIntent());
  }
	
  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    Log.d("Pnote", "onNewIntent() : " + intent.getExtras());
    retrieveIntent(intent);
    handleIntent(intent);
  }

  public boolean isAtomReady() {
    return mAtomReady;
  }

  @Override
  public void onPause() {
    mAtomReady = false;
    mPauseCount++;
    super.onPause();
  }

  public void handleIntent(Intent intent)
  {
    // cloneFilter keeps action, data, type, categories, component and package but drops extras,
    // which the scheme check does not use.
    mIntentList.add(intent.cloneFilter());
  }

  public boolean analyzeCustomScheme() {
    if(mIntentList.size()>0)
    {
      // Copies the queue to an array so the worker does not share the list, which is cleared right
      // after the thread starts.
      final Intent[] intentList_f = new Intent[mIntentList.size()];
      for(int i=0;i<mIntentList.size();i++)
      {
        intentList_f[i] = mIntentList.get(i);
      }

      // If onPause runs before the worker ends, the counts differ and the worker leaves mAtomReady
      // false.
      final int pauses = mPauseCount;
      Thread thread = new Thread(new Runnable(){
        @Override
        public void run() {
          // One worker at a time reads and writes the stored list and mProcessedSchemeSet.
          synchronized (mProcessedSchemeSet) {
            for (Intent intent : intentList_f) {
              // Only ACTION_VIEW intents whose scheme equals CustomScheme or PlayBitScheme
              // qualify, and the full URI string from getDataString is what gets stored.
              if((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_VIEW) && (intent.getScheme() != null) &&
                  (intent.getScheme().equals(AppPreference.AtomDef.CustomScheme) || intent.getScheme().equals(AppPreference.AtomDef.PlayBitScheme))) {
                String scheme = intent.getDataString();
                if (!mProcessedSchemeSet.contains(scheme)) {
                  SharedPreferences prefs = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                  String schemeList = "";
                  try {
                    // A non-string value under the key makes getString throw ClassCastException.
                    // The list then starts empty, and the save below overwrites that value.
                    schemeList = prefs.getString(AppPreference.AtomDef.PrefsKeyCustomScheme, "");
                  } catch (ClassCastException e) {
                  }

                  // Example with ";": a stored "a;b" splits into a and b. An empty store yields
                  // one empty string, which matches no non-empty URI.
                  String[] prevSchemeList = schemeList.split(AppPreference.AtomDef.CustomSchemeDelimiter);
                  boolean newFlag = true;
                  for (String prevScheme : prevSchemeList) {
                    if (prevScheme.equals(scheme)) {
                      newFlag = false;
                      break;
                    }
                  }

                  if (newFlag) {
                    // Example: a stored "a" plus a new "b" saves "a;b". An empty store saves just
                    // "b", with no leading delimiter.
                    if (!schemeList.isEmpty()) {
                      schemeList += AppPreference.AtomDef.CustomSchemeDelimiter;
                    }
                    schemeList += scheme;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(AppPreference.AtomDef.PrefsKeyCustomScheme, schemeList);
                    // commit writes synchronously, on this worker thread rather than the UI
                    // thread.
                    editor.commit();

                    // Added only after a new save; a URI found already stored stays out of the set
                    // and is checked against preferences again next time.
                    mProcessedSchemeSet.add(scheme);
                  }
                }
              }
            }
          }
          // Set the flag, unless the activity paused after this worker started
          if (pauses == mPauseCount) {
            mAtomReady = true;
          }
        }
      });
      thread.start();

      // Intents queued after this point wait for the next call.
      mIntentList.clear();
    }
    else
    {
      // With nothing queued, the flag is set at once on the calling thread.
      mAtomReady = true;
    }
    // Always returns true; readiness is read through isAtomReady.
    return true;
  }

  public String getSchemeListString(String key) {
    SharedPreferences prefs = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    String schemeList = "";
    try {
      // A missing key or a non-string value gives an empty string.
      schemeList = prefs.getString(key, "");
    } catch (ClassCastException e) {
    }
    return schemeList;
  }

  public void setSchemeListString(String key, String value) {
    SharedPreferences prefs = mContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.commit();
  }

}
