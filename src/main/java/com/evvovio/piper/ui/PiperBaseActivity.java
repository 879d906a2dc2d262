/*
 * Base activity that hands its lifecycle callbacks to a PiperActivityHelper and exposes that
 * helper to subclasses and fragments through thin public wrappers. The helper calls follow the
 * Android lifecycle: onCreate, then onStart(savedInstanceState) from onPostCreate, checkSession
 * from onStart, startConnecting from onResume and the action bar title from onPostResume; onPause
 * calls disconnect and onStop calls onStop. The resumed flag is set in onCreate and
 * onResumeFragments, cleared in onPause, and gates showConnectionFailedDialog. On logout every
 * attached fragment is removed.
 */
package com.evvovio.piper.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.elnotra.piper.dashboard.mode.ContactingState;
import com.elnotra.piper.dashboard.mode.StatusManager;

import java.util.List;

public class PiperBaseActivity extends AppCompatActivity implements DataSetListener, PiperActivityHelper.OnLogoutListener {

  /**
   * True from onCreate or onResumeFragments until the next onPause; read by
   * showConnectionFailedDialog and isActivityResumed.
   */
  protected boolean resumed = false;

  /**
   * Holds the last connection-failed dialog so onPause can dismiss it; it keeps its value after a
   * normal dismiss and is set to null only when dismiss throws.
   */
  protected Dialog errorDialog = null;

  /**
   * Built with this activity during field initialisation, so it exists before onCreate runs.
   */
  private PiperActivityHelper helper = new PiperActivityHelper(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.resumed = true;
    helper.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    helper.onStart(savedInstanceState);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The title from helper.getFittedTitle() is applied again on every resume, not only at
      // creation.
      actionBar.setWindowTitle(helper.getFittedTitle());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    helper.checkSession();
  }

  @Override
  protected void onStop() {
    super.onStop();
    helper.onStop();
  }

  public AppSessionManager getPiperController() {
    return helper.getAppServices();
  }

  @Override
  protected void onResume() {
    super.onResume();
    helper.startConnecting();
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    // Sets the flag again because onPause cleared it; the assignment in onCreate covers only the
    // first start.
    this.resumed = true;
  }

  public void enableHomeUp() {
    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      bar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Every attached fragment is removed in one transaction.
   */
  private void removeAllFragments() {
    FragmentManager fragMan = getSupportFragmentManager();
    if (fragMan != null) {
      List<Fragment> fragments = fragMan.getFragments();
      if (fragments != null) {
        FragmentTransaction transaction = fragMan.beginTransaction();
        if (transaction != null) {
          for (Fragment frag : fragments) {
            if (frag != null) {
              transaction.remove(frag);
            }
          }
          // commitAllowingStateLoss does not throw when the activity state has already been saved,
          // at the cost of the removal not being kept in that saved state.
          transaction.commitAllowingStateLoss();
        }
      }
    }
  }

  @Override
  public void onLogout() {
    // Called through PiperActivityHelper.OnLogoutListener; all it does here is clear the attached
    // fragments.
    removeAllFragments();
  }

  /**
   * Empty by default; subclasses that need refresh results override it.
   */
  @Override
  public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {

  }

  public boolean requireLogin() {
    return helper.setLoginRequired(true);
  }

  public void selectDevice(String deviceHash) {
    helper.connectDevice(deviceHash);
  }

  public DataSet<?> getDataSetAt(int i) {
    return helper.createDataSet(i);
  }

  public AlarmStatusManager getDeviceState() {
    return helper.getPiperDataSet();
  }

  public void reconnect() {
    helper.scheduleSecuringTimeout();
  }

  public void setKeepAlive(boolean alive) {
    helper.onSecuringConnected(alive);
  }

  public void setMuted(boolean muted) {
    helper.cancelContactingTimeout(muted);
  }

  public void setAudioEnabled(boolean enabled) {
    helper.setWaitingForData(enabled);
  }

  public void setVideoEnabled(boolean enabled) {
    helper.setSecuringTimeoutEnabled(enabled);
  }

  public void sendDisconnect() {
    // The StatusManager singleton is switched to a new ContactingState before
    // helper.connectViaRelay() runs, so the state is already set when that call begins.
    ContactingState contactingState = new ContactingState();
    StatusManager.getInstance().setState(contactingState);
    helper.connectViaRelay();
  }

  public void setKeepScreenOn(boolean keepScreenOn) {
    helper.setStateHandled(keepScreenOn);
  }

  public void setStatusView(ConnectionStateListener stateHandler) {
    helper.setStatusView(stateHandler);
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    helper.disconnect();
    if (errorDialog != null) {
      try {
        // Any exception from dismiss is swallowed and the reference dropped, so the next pause
        // does not try that dialog again.
        errorDialog.dismiss();
      } catch (Exception e) {
        errorDialog = null;
      }
    }
  }

  public void showConnectionFailedDialog() {
    // Builds the dialog only while resumed and not finishing; otherwise the call does nothing and
    // errorDialog keeps its old value.
    if (!isFinishing() && resumed) {
      errorDialog = new AlertDialog.Builder(this)
          .setMessage(R.string.video_secure_connection_failed_message)
          .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK refreshes the data set at AppSessionManager.HANDSHAKE_INDEX; with
              // setCancelable(false) this button is the only way to close the dialog.
              getPiperController().getDataSet(AppSessionManager.HANDSHAKE_INDEX).refresh();
            }
          })
          .setCancelable(false)
          .show();
    }
  }

  protected void preventScreenCapture() {
    // FLAG_SECURE blocks screenshots of this window and its display on non-secure outputs; nothing
    // in this class calls it, so subclasses opt in.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }

  public boolean isActivityResumed() {
    return resumed;
  }

}
