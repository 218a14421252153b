/*
 * Shows and runs a return-home reason picker with four toggle rows, a free-text reason and a
 * confirm button. Opening the screen sets the labels, then adds a keyboard watcher, a swipe-down
 * dismissal, LiveData observers and click and text listeners. A row click flips its Boolean
 * LiveData flag, and typing writes the trimmed text to liveReasonOther. Each observer then redraws
 * the row's tick and calls updateAcceptBtnEnability. Back press and the finished swipe both go to
 * ACCEPT_TRANSFER, while confirm calls viewmodel.doReturnHome. Earlier observers and the earlier
 * text watcher are removed on each opening, so opening the screen again does not stack them.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.animation.Animator
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.vm.deploy.ReturnHomeViewModel
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.OnSwipeTouchListener

interface ReturnReasonScreen : BaseReturnHomeScreen {
    fun openReturnReasonScreen() {
        LogUtils.d(TAG, "openReturnReasonScreen: ReturnReasonScreen")
        binding.screenReturnReason.apply {
            root.visibility = View.VISIBLE
            loReasonWrongApartment.tvReason.setText(R.string.reason_wrong_apartment)
            loReasonErrorAparment.tvReason.setText(R.string.reason_error_apartment)
            loReasonNewChange.tvReason.setText(R.string.reason_new_change)
            loReasonErrorDevice.tvReason.setText(R.string.reason_error_device)
            loGreenBottomBtn.button.setText(R.string.confirm)

            //detect keyboard
            root.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // Runs on every layout pass of the view tree while this screen is visible, so the
                // rows follow the keyboard as it opens and closes.
                override fun onGlobalLayout() {
                    // Once this screen is hidden, the listener detaches itself; the next opening adds a new one.
                    if (root.visibility != View.VISIBLE) {
                        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        return
                    }
                    val r = Rect()
                    root.getWindowVisibleDisplayFrame(r)
                    val screenHeight = root.height
                    // The hidden height is the root height minus the visible window frame. For
                    // example, with a root of 1920 and a visible frame of 1200, keypadHeight is
                    // 720.
                    val keypadHeight = screenHeight - r.height()
                    // With 720, which is above 300, all five rows move up by a fixed 380 pixels
                    // whatever the real keyboard height is. When the gap drops to, say, 80, the
                    // else branch puts them back at 0.
                    if (keypadHeight > 300) {
                        loReasonErrorAparment.root.translationY = -380f
                        loReasonWrongApartment.root.translationY = -380f
                        loReasonNewChange.root.translationY = -380f
                        loReasonErrorDevice.root.translationY = -380f
                        loOtherReason.root.translationY = -380f
                    } else {
                        loReasonErrorAparment.root.translationY = 0f
                        loReasonWrongApartment.root.translationY = 0f
                        loReasonNewChange.root.translationY = 0f
                        loReasonErrorDevice.root.translationY = 0f
                        loOtherReason.root.translationY = 0f
                    }
                }
            })

            // The object is built only for its side effect on contentSwipe. Only a downward swipe
            // acts, and the other three directions do nothing.
            object : OnSwipeTouchListener(mContext, contentSwipe) {
                override val onSwipeListener: OnSwipeListener = object : OnSwipeListener {
                    override fun swipeLeft() {
                    }

                    override fun swipeRight() {
                    }

                    override fun swipeTop() {
                    }

                    override fun swipeBottom() {
                        startHideListViewAnimation()
                    }

                }
            }
            // Observers go first. LiveData hands an observer its current value once the owner is
            // active, which draws the ticks and the button state from flags kept from before.
            registerObservers()
            registerListeners()
        }
    }

    /**
     * Leaves without clearing the reason flags or the text, so they still hold their values at the
     * next opening.
     */
    fun returnReasonScreenBackPress() {
        LogUtils.d(TAG, "returnReasonScreenOnbackPress: ReturnReasonScreen")
        gotoScreen(BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER)
    }

    /**
     * Disables the button only when no flag is true and the free text is null or empty. A null
     * flag counts as not selected. For example, with all flags false, text that was only spaces
     * trims to an empty string and keeps the button disabled.
     */
    fun updateAcceptBtnEnability(){
        LogUtils.d(TAG, "updateAcceptBtnEnability: ReturnReasonScreen")
        if ((ReturnHomeViewModel.liveReasonErrorDevice.value != true) && (ReturnHomeViewModel.liveReasonErrorApartment.value != true) &&
            (ReturnHomeViewModel.liveReasonWrongApartment.value != true) && (ReturnHomeViewModel.liveReasonNewChange.value != true) &&
            (ReturnHomeViewModel.liveReasonOther.value.isNullOrEmpty())){
            //disable btn
            binding.screenReturnReason.loGreenBottomBtn.button.apply {
                alpha = 0.6f
                isEnabled = false
            }
        } else {
            //enable btn
            binding.screenReturnReason.loGreenBottomBtn.button.apply {
                alpha = 1f
                isEnabled = true
            }
        }
    }

    private fun startHideListViewAnimation() {
        LogUtils.d(TAG, "startHideListViewAnimation: ReturnReasonScreen")
        // Slides the content 2500 pixels down, speeding up as it goes, then leaves the screen from
        // the end callback.
        binding.screenReturnReason.contentSwipe.animate()
            .translationY(2500f).setInterpolator(AccelerateInterpolator())
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator?) {
                }

                override fun onAnimationEnd(p0: Animator?) {
                    // Resetting the offset before switching screens lets the next opening show the
                    // content in place. Android also calls onAnimationEnd after a cancel, so this
                    // path runs then too.
                    binding.screenReturnReason.contentSwipe.translationY = 0f
                    gotoScreen(BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER)
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationRepeat(p0: Animator?) {
                }

            }

            ).start()
    }

    private fun registerListeners() {
        LogUtils.d(TAG, "registerListeners: ReturnReasonScreen")
        binding.screenReturnReason.apply {
            loReasonErrorAparment.loClickable.setOnClickListener {
                // The toggle needs the flag to hold a non-null value beforehand. A null value
                // makes the !! throw when the row is tapped.
                ReturnHomeViewModel.liveReasonErrorApartment.value = !ReturnHomeViewModel.liveReasonErrorApartment.value!!
            }
            loReasonErrorDevice.loClickable.setOnClickListener {
                ReturnHomeViewModel.liveReasonErrorDevice.value = !ReturnHomeViewModel.liveReasonErrorDevice.value!!
            }
            loReasonWrongApartment.loClickable.setOnClickListener {
                ReturnHomeViewModel.liveReasonWrongApartment.value = !ReturnHomeViewModel.liveReasonWrongApartment.value!!
            }
            loReasonNewChange.loClickable.setOnClickListener {
                ReturnHomeViewModel.liveReasonNewChange.value = !ReturnHomeViewModel.liveReasonNewChange.value!!
            }
            (loOtherReason.etReason.tag as? TextWatcher)?.let { loOtherReason.etReason.removeTextChangedListener(it) }
            // The new watcher is stored in the field's tag so the next opening can find it and
            // remove it before adding another. This keeps one watcher per field.
            val reasonWatcher = object : TextWatcher{
                override fun beforeTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    charSequence?.let {
                        // Stores the trimmed text, so "  hi " becomes "hi". A null sequence stores
                        // an empty string, which counts as no text for the button check.
                        ReturnHomeViewModel.liveReasonOther.value = it.toString().trim()
                    } ?: run {
                        ReturnHomeViewModel.liveReasonOther.value = ""
                    }
                }

                override fun afterTextChanged(charSequence: Editable?) {
                }

            }
            loOtherReason.etReason.addTextChangedListener(reasonWatcher)
            loOtherReason.etReason.tag = reasonWatcher
            loGreenBottomBtn.button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The chosen reasons are not passed here. They stay in ReturnHomeViewModel's
                    // LiveData, and this call only sets the return off.
                    viewmodel.doReturnHome()
                }
            })
        }
    }

    private fun registerObservers() {
        LogUtils.d(TAG, "registerObservers: ReturnReasonScreen")
        binding.screenReturnReason.apply {
            // LiveData. Observers of an earlier opening are removed; no other code observes these.
            ReturnHomeViewModel.liveReasonErrorApartment.removeObservers(mLifecycleOwner)
            ReturnHomeViewModel.liveReasonWrongApartment.removeObservers(mLifecycleOwner)
            ReturnHomeViewModel.liveReasonNewChange.removeObservers(mLifecycleOwner)
            ReturnHomeViewModel.liveReasonErrorDevice.removeObservers(mLifecycleOwner)
            ReturnHomeViewModel.liveReasonOther.removeObservers(mLifecycleOwner)
            // Each flag observer shows the row's tick when its value is true and hides it when
            // false, then rechecks the button, which reads all five values.
            ReturnHomeViewModel.liveReasonErrorApartment.observe(mLifecycleOwner, Observer{ it ->
                if (it) {
                    loReasonErrorAparment.ivSelected.visibility = View.VISIBLE
                } else {
                    loReasonErrorAparment.ivSelected.visibility = View.GONE
                }
                updateAcceptBtnEnability()
            })
            ReturnHomeViewModel.liveReasonWrongApartment.observe(mLifecycleOwner, Observer{ it ->
                if (it) {
                    loReasonWrongApartment.ivSelected.visibility = View.VISIBLE
                } else {
                    loReasonWrongApartment.ivSelected.visibility = View.GONE
                }
                updateAcceptBtnEnability()
            })
            ReturnHomeViewModel.liveReasonNewChange.observe(mLifecycleOwner, Observer{ it ->
                if (it) {
                    loReasonNewChange.ivSelected.visibility = View.VISIBLE
                } else {
                    loReasonNewChange.ivSelected.visibility = View.GONE
                }
                updateAcceptBtnEnability()
            })
            // Here the button is updated before the tick. The order makes no difference because
            // updateAcceptBtnEnability reads only the LiveData values.
            ReturnHomeViewModel.liveReasonErrorDevice.observe(mLifecycleOwner, Observer{ it ->
                updateAcceptBtnEnability()
                if (it) {
                    loReasonErrorDevice.ivSelected.visibility = View.VISIBLE
                } else {
                    loReasonErrorDevice.ivSelected.visibility = View.GONE
                }
            })
            // A text change does not redraw anything in a row. It only decides, together with the
            // flags, whether confirm is enabled.
            ReturnHomeViewModel.liveReasonOther.observe(mLifecycleOwner, Observer{
                updateAcceptBtnEnability()
            })
        }
    }
}
