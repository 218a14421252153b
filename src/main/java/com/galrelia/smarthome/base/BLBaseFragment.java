/*
 * Fragment form of the blackboard base: the global Blackboard is held from onAttach to onDetach,
 * while the subscriber the subclass builds around this fragment lives from onCreate to onDestroy.
 * Unlike the activity form, a null subscriber is tolerated, and the Blackboard reference outlives
 * the subscriber until detach.
 */
package com.galrelia.smarthome.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.galrelia.smarthome.utils.blackboard.BLBaseSubscriber;
import com.galrelia.smarthome.utils.blackboard.Blackboard;
import com.galrelia.smarthome.utils.blackboard.IView;

public abstract class BLBaseFragment<V extends IView, S extends BLBaseSubscriber>
        extends BaseFragment implements IView {
  protected final String TAG = getClass().getSimpleName();
  protected S mSubscriber;
  protected Blackboard mBlackboard;

  protected abstract S getSubscriber(V view);

  protected void createSubscriber() {
    mSubscriber = getSubscriber((V) this);
  }

  protected void destroySubscriber() {
    if (mSubscriber != null) {
      mSubscriber = null;
    }
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    initBaseFragment();
  }

  @Override
  public void onDetach() {
    // Cleared after onDestroy has already run, so getBlackBoard returns null once the fragment is
    // detached.
    mBlackboard = null;
    super.onDetach();
  }

  private void initBaseFragment() {
    // getActivity() must be non-null during onAttach; if it is null, setBlackboard throws
    // AssertionError and attaching fails.
    setBlackboard(getActivity());
  }

  private void setBlackboard(Activity activity) {
    if (activity == null)
      throw new AssertionError("fail to refer blackboard");
    mBlackboard = Blackboard.getGlobalInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createSubscriber();
    if (mSubscriber != null) {
      mSubscriber.onCreate();
    }
  }


  @Override
  public void onDestroy() {
    if (mSubscriber != null) {
      mSubscriber.onDestroy();
    }
    destroySubscriber();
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
