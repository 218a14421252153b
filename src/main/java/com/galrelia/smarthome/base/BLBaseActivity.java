/*
 * Ties an activity that is also an IView to a subscriber and to the process-wide Blackboard across
 * its lifecycle. onCreate(Bundle) stores the global Blackboard, has the subclass build a
 * subscriber around this activity and starts it. onDestroy stops and drops the subscriber and the
 * Blackboard before the superclass runs, so getBlackBoard returns null afterwards.
 */
package com.galrelia.smarthome.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;

import com.galrelia.smarthome.utils.blackboard.BLBaseSubscriber;
import com.galrelia.smarthome.utils.blackboard.Blackboard;
import com.galrelia.smarthome.utils.blackboard.IView;

public abstract class BLBaseActivity<V extends IView, S extends BLBaseSubscriber> extends BaseActivity implements IView {

  protected S mSubscriber;
  protected Blackboard mBlackboard;

  protected abstract S getSubscriber(V view);

  protected void createSubscriber() {
    // The cast is unchecked, so a subclass that is not a V fails only when the subscriber uses it
    // as one.
    mSubscriber = getSubscriber((V) this);
  }

  protected void destroySubscriber() {
    if (mSubscriber != null) {
      mSubscriber = null;
    }
  }

  /**
   * This overload only stores the Blackboard; it creates no subscriber.
   */
  @Override
  public void onCreate(Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
    initBaseFragment();
  }

  private void initBaseFragment() {
    setBlackboard(this);
  }

  private void setBlackboard(Activity activity) {
    if (activity == null)
      throw new AssertionError("fail to refer blackboard");
    mBlackboard = Blackboard.getGlobalInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initBaseFragment();
    createSubscriber();
    // getSubscriber must return non-null here, since both onCreate and onDestroy call the
    // subscriber without a null check.
    mSubscriber.onCreate();
  }

  @Override
  public void onDestroy() {
    mSubscriber.onDestroy();
    destroySubscriber();
    mBlackboard = null;
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public Blackboard getBlackBoard() {
    return mBlackboard;
  }
}
