/*
 * Presents a handover request, filling one card with the transferer's account and phone and
 * another with the apartment's name, project and address from the viewmodel. Accepting moves to
 * OTP entry. Cancelling, by the header button or a downward swipe on the header, slides the
 * content off screen and then returns to the previous fragment, so both cancel paths share one
 * exit.
 */
package com.galrelia.smarthome.ui.deploy.user

import android.animation.Animator
import android.app.Activity
import android.view.View
import android.view.animation.AccelerateInterpolator
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.OnSwipeTouchListener
import unnamed.BaseUserReceiveScreen
import unnamed.BaseUserReceiveScreen.ScreenType

interface AcceptTransferScreen : BaseUserReceiveScreen {

    fun openAcceptTransferScreen() {
        binding.screenAcceptTransfer.let {
            it.root.visibility = View.VISIBLE
            it.loHeader.btnCancel.setOnClickListener {
                startHideListViewAnimation()
            }
            it.loHeader.setHeaderTitle(mContext.resources.getString(R.string.house_handover))
            it.loTransferer.setTitle(mContext.resources.getString(R.string.transferer_info))
            it.loTransferer.setMajorInfo(viewmodel.transfererAcccount)
            it.loTransferer.setFirstSubInfo(viewmodel.transfererPhoneNo)
            // The transferer card uses only its first sub line, so the second is hidden; the
            // apartment card below shows both.
            it.loTransferer.setSecondSubInfoVisibility(View.GONE)
            it.loApartment.setTitle(mContext.resources.getString(R.string.apartment_information))
            it.loApartment.setMajorInfo(viewmodel.homeName)
            it.loApartment.setFirstSubInfo(viewmodel.projectName)
            it.loApartment.setSecondSubInfo(viewmodel.address)
            it.loApartment.setFirstSubInfoVisibility(View.VISIBLE)
            it.loApartment.setSecondSubInfoVisibility(View.VISIBLE)

            it.loGreenBottomBtn.button.setText(R.string.accept)
            it.loGreenBottomBtn.button.setOnClickListener {
                gotoScreen(ScreenType.INPUT_OTP)
            }

            // Swiping the header down closes the screen
            object : OnSwipeTouchListener(mContext, it.contentSwipe.findViewById(R.id.loHeader)) {
                override val onSwipeListener: OnSwipeListener = object : OnSwipeListener {
                    override fun swipeTop() {

                    }

                    override fun swipeBottom() {
                        startHideListViewAnimation()
                    }

                    override fun swipeLeft() {
                    }

                    override fun swipeRight() {
                    }
                }
            }

        }
    }

    private fun startHideListViewAnimation() {
        // mContext is cast to Activity, so this screen must be hosted with an Activity as its
        // context or the cast throws ClassCastException.
        AppUtils.hideSoftKeyboard(mContext as Activity)
        binding.screenAcceptTransfer.contentSwipe.animate()
            .translationY(2500F)
            .setInterpolator(AccelerateInterpolator())
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    // Translation is reset to zero before navigating so the content sits back in
                    // place if this screen is shown again; navigation waits until the slide ends.
                    binding.screenAcceptTransfer.contentSwipe.translationY = 0F
                    gotoScreen(ScreenType.BACK_TO_PREV_FRAGMENT)
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
            .setDuration(300)
            .start()
    }
}
