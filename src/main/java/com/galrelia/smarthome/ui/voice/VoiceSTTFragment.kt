/*
 * Runs a bottom-sheet voice control panel: it records a spoken command, shows the transcript,
 * passes the text to handleText and then shows a success or failure panel. When the tab_en radio
 * button is checked, handleMic uses the platform SpeechRecognizer with the intent from
 * setupIntentRecognize; otherwise it starts an online ASR whose ASRListener callbacks come back to
 * this fragment. Two CountDownTimers watch the platform path, one for silence and one that submits
 * the latest partial text. EventBus results, registered in onStart and dropped in onDetach, pick
 * success or error, and a guide pager shows until the guide_voice preference is set.
 */
package com.galrelia.smarthome.ui.voice

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.thekhaeng.pushdownanim.PushDownAnim
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.stt.DataProcessImpl
import com.galrelia.smarthome.service.common.stt.service.IDataProcessService
import com.galrelia.smarthome.service.event.scene.MsgExecSceneResult
import com.galrelia.smarthome.service.event.scene.MsgExecSuccess
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

import java.util.Locale

import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vin.bigdata.speech.asr.ASR
import vin.bigdata.speech.asr.ASRListener
import vin.bigdata.speech.asr.OnlineASR

class VoiceSTTFragment : BottomSheetDialogFragment(), ASRListener {

    /**
     * Set false at onBeginningOfSpeech and true in onResults; the result timer only brings back
     * the talk button for an empty command once a final result has arrived.
     */
    var isExecuteResult: Boolean = false
    /**
     * Last recognizer error code, read by setErorStringByCode to pick the failure text; onError
     * writes it, setupRecognize sets 5 (SpeechRecognizer.ERROR_CLIENT) when no recognition
     * activity exists, and it is reset to 0 when the device is offline.
     */
    var error_code: Int = 0

    /**
     * Set false in onStart and true in onDestroy.
     */
    var isDestroy: Boolean = false

    private var mPager: ViewPager2? = null
    /**
     * Latest non-empty partial transcript from the platform recognizer; getRealCommand also writes
     * it, and the result timer submits it when it is not empty.
     */
    var mCurrentCommand: String = ""
    private var mSpeechRecognizer: SpeechRecognizer? = null

    /**
     * Holds isSuccess from the most recent MsgExecSceneResult event.
     */
    var isExecuteSceneCompleted: Boolean = false

    var mDataProcessService: IDataProcessService? = null
    /**
     * Once true, the result timer no longer calls handleText, so a command already handed over by
     * onResults is not submitted a second time.
     */
    var isShowHandleText: Boolean = false

    private var mASR: ASR? = null

    private var mIntentRecognize: Intent? = null
    val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Reset to false each time handleMic starts a new platform listening session.
     */
    internal var isCommandHandled = false

    /**
     * Fifteen-second guard that runs from onReadyForSpeech until speech ends or a partial result
     * arrives; null whenever no guard is running.
     */
    @Volatile
    private var mCountdownServiceTimeout: CountDownTimer? = null

    /**
     * Three-second timer restarted on each partial result; null when idle, and onFinish clears it
     * itself.
     */
    @Volatile
    private var mCountdownResultTimeout: CountDownTimer? = null

    /**
     * The two animations chain to each other in setupAnimation so the talk button pulses
     * continuously until resetAnimation cancels them.
     */
    private var mZoomInAnim: Animation? = null
    private var mZoomOutAnim: Animation? = null

    // hold last talk
    private var lastTalk = ""



    /**
     * The number map must be filled before any transcript reaches convertLastNumberCommand. The
     * recognizer made here only serves until the first handleMic call, which destroys it and
     * creates a new one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initmapNumber()
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        mDataProcessService = DataProcessImpl(requireActivity())
        mDataProcessService?.setLang("En")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // open the bottom sheet fully expanded
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheet = (dialogInterface as? BottomSheetDialog)
                ?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return inflater.inflate(R.layout.activity_voice_control, container, false)
    }

    /**
     * Order matters: the GIF controllers are attached before any setVisibleAnim call looks up
     * their animatable, and setupRecognize runs last because it may hide the talk button the click
     * listener was just bound to.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnTalk = requireView().findViewById<ImageView>(R.id.btn_talk)
        // Stops the pulse, starts recognition on the chosen path, then resets the panel to the
        // example state while listening runs.
        PushDownAnim.setPushDownAnimTo(btnTalk).setScale(1, 8F).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.btn_talk)?.clearAnimation()
            resetAnimation()
            handleMic()
            showAction()
        }
        val btnNext = requireView().findViewById<AppCompatButton>(R.id.btn_next)
        DeviceUtils.setPushDownAnim(btnNext) {
            // Finishing on the last page completes the guide; with three pages, currentItem 2
            // equals 3 - 1 so handleDoneGuide runs, while pages 0 and 1 advance by one.
            val itemCount = mPager?.adapter?.itemCount ?: 0
            val itemCurrent = mPager?.currentItem ?: 0
            if (itemCurrent == itemCount - 1) {
                handleDoneGuide()
            } else {
                mPager?.setCurrentItem(itemCurrent + 1, true)
            }
        }
        val txtPrevious = requireView().findViewById<TextView>(R.id.txt_previous)
        DeviceUtils.setPushDownAnim(txtPrevious) {
            // handleShowGuide hides this button on page 0, so the UI does not step below the first
            // page.
            val itemCurrent = mPager?.currentItem ?: 0
            mPager?.setCurrentItem(itemCurrent - 1, true)
        }
        val txtTrouble = requireView().findViewById<TextView>(R.id.txt_trouble)
        // Reopens the guide from the first page even after it has been completed.
        DeviceUtils.setPushDownAnim(txtTrouble) {
            initGuide()
        }
        initOnlineASR()

        // Puts the panel into the example state through showAction before the guide decision.
        stopProcessing(0)
        setupGifCommand()
        setupGifListen()
        val watchedFlag = PreferencesUtiles.getSpBoolean(context, "guide_voice", false)
        if (watchedFlag) {
            handleDoneGuide()
        } else {
            initGuide()
        }
        setupRecognize()
    }

    /**
     * onStop releases and nulls mASR, so it is rebuilt here when the fragment becomes visible
     * again; the registration check avoids registering twice with EventBus.
     */
    override fun onStart() {
        super.onStart()
        isDestroy = false
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (mASR == null) {
            initOnlineASR()
        }
    }

    /**
     * Cancels both timers so neither onFinish runs after the fragment leaves its activity, then
     * tears down the recognizer and EventBus subscription.
     */
    override fun onDetach() {
        super.onDetach()
        stopCheckTimeoutSpeechService()
        stopCheckTimeoutResultSpeech()
        stopSpeechService()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * A listener must be attached to every new recognizer instance; handleMic calls this right
     * after creating one, because stopSpeechService clears the previous listener.
     */
    private fun setRecognize() {
        mSpeechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                LogUtils.d("SpeechRecognizer: onReadyForSpeech")
                // Clearing lastTalk makes getRealCommand treat the next text as a fresh sentence
                // instead of an extension of the previous one.
                lastTalk = ""
                // Starts the silence guard; onEndOfSpeech, the first non-empty partial result, or
                // onError cancels it.
                checkTimeoutSpeechService()
            }

            override fun onBeginningOfSpeech() {
                isExecuteResult = false
                LogUtils.d("SpeechRecognizer: onBeginningOfSpeech")
            }

            override fun onRmsChanged(rmsdB: Float) {
            }

            override fun onBufferReceived(buffer: ByteArray?) {
            }

            override fun onEndOfSpeech() {
                LogUtils.d("SpeechRecognizer: onEndOfSpeech")
                stopCheckTimeoutSpeechService()
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val results = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

                LogUtils.d("SpeechRecognizer: onPartialResults with data is $results")

                // Only a non-empty last entry counts. Example: ["turn on light"] sets
                // mCurrentCommand to that text, stops the 15-second guard and restarts the
                // 3-second result timer.
                if (!results.isNullOrEmpty() && !results[results.size - 1].isNullOrEmpty()) {
                    stopCheckTimeoutSpeechService()
                    mCurrentCommand = results[results.size - 1]
                    // handle show translate
                    requireView().findViewById<TextView>(R.id.txt_translate)?.visibility = View.VISIBLE
                    // While partials arrive, the view shows the localized listen string held in
                    // the listener property, not the partial text.
                    requireView().findViewById<TextView>(R.id.txt_translate)?.text = listener
                    mCountdownResultTimeout?.cancel()
                    mCountdownResultTimeout = null
                    checkTimeoutResultSpeech()
                }
            }

            override fun onResults(results: Bundle?) {
                LogUtils.d("SpeechRecognizer: onResults")
                // get result, check null or empty
                val voiceResults = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

                // Stopped first so the result timer cannot submit the partial text after the final
                // result has been handled.
                stopCheckTimeoutResultSpeech()

                isExecuteResult = true
                if (!voiceResults.isNullOrEmpty()) {
                    // get command
                    val command = voiceResults[0]

                    // Set before handleText so a result timer that still fires will not submit the
                    // command again.
                    isShowHandleText = true
                    // handle text
                    handleText(command)
                } else {
                    showError()
                }
            }

            override fun onError(error: Int) {
                LogUtils.d("SpeechRecognizer: onError $error")
                error_code = error
                // A busy recognizer clears the command and returns to the example panel without
                // the failure panel; any other code shows its error text and the talk button. Both
                // cases cancel the two timers.
                if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                    // recognizer busy: show the examples again
                    mCurrentCommand = ""
                    showAction()
                } else {
                    showError()
                    showTalk()
                }
                stopCheckTimeoutSpeechService()
                stopCheckTimeoutResultSpeech()
            }

            override fun onEvent(eventType: Int, params: Bundle?) {

            }
        })
    }

    /**
     * When no activity handles ACTION_RECOGNIZE_SPEECH, no intent or listener is set up, so the
     * platform branch of handleMic does nothing and the talk button is hidden.
     */
    private fun setupRecognize() {
        val isAvaiable = checkSpeechServiceAvaiable()
        if (isAvaiable) {
            setupIntentRecognize()
            setRecognize()
        } else {
            error_code = 5
            showError()
            requireView().findViewById<ImageView>(R.id.btn_talk).visibility = View.GONE
        }
    }

    /**
     * Restarts a 3-second window; ticks are ignored. On expiry: an empty command only brings back
     * the talk button if a final result came; a non-empty one stops the recognizer and is
     * submitted once. Example: partial "open door" at t=0 with no later partial leads to
     * handleText("open door") at t=3s.
     */
    private fun checkTimeoutResultSpeech() {
        mCountdownResultTimeout?.cancel()
        mCountdownResultTimeout = object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                if (mCurrentCommand.isEmpty()) {
                    if (isExecuteResult) {
                        showTalk()
                    }
                } else {
                    // timeout for get result
                    stopSpeechService()

                    if (!isShowHandleText) {
                        isShowHandleText = true
                        handleText(mCurrentCommand)
                    }
                }
                // Clearing the reference lets the stop methods and the next restart see that no
                // timer is running.
                mCountdownResultTimeout = null
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        mCountdownResultTimeout?.start()
    }

    private fun stopCheckTimeoutResultSpeech() {
        mCountdownResultTimeout?.cancel()
        mCountdownResultTimeout = null
    }

    /**
     * If speech never ends and no partial result arrives within 15 seconds, the recognizer is
     * stopped and the talk button comes back.
     */
    private fun checkTimeoutSpeechService() {
        mCountdownServiceTimeout = object : CountDownTimer(15000L, 1000L) {
            override fun onFinish() {
                // no speech arrived in time
                stopSpeechService()
                showTalk()
                mCountdownServiceTimeout = null
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        mCountdownServiceTimeout?.start()
    }

    private fun stopCheckTimeoutSpeechService() {
        mCountdownServiceTimeout?.cancel()
        mCountdownServiceTimeout = null
    }

    /**
     * Each animation starts the other when it ends, so the talk button pulses zoom in, zoom out,
     * and repeats; handleDoneGuide calls this every time the guide is left.
     */
    private fun setupAnimation() {
        mZoomInAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in)
        mZoomOutAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_out)

        mZoomInAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                requireView().findViewById<ImageView>(R.id.btn_talk)?.startAnimation(mZoomOutAnim)
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })

        mZoomOutAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                requireView().findViewById<ImageView>(R.id.btn_talk)?.startAnimation(mZoomInAnim)
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })

        requireView().findViewById<ImageView>(R.id.btn_talk)?.startAnimation(mZoomInAnim)
    }

    private fun resetAnimation() {
        mZoomInAnim?.cancel()
        mZoomInAnim?.reset()
        mZoomOutAnim?.cancel()
        mZoomOutAnim?.reset()
    }

    /**
     * Shows the guide over the hidden main panel. Each call builds a new adapter and registers
     * mCallBack, which drives the previous-button visibility.
     */
    private fun initGuide() {
        requireView().findViewById<RelativeLayout>(R.id.ln_guide)?.visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.root_voice)?.visibility = View.INVISIBLE
        mPager = view?.findViewById(R.id.pager)
        mPager?.isUserInputEnabled = false
        val pagerAdapter = ScreenSlidePagerAdapter(this)
        mPager?.adapter = pagerAdapter
        mPager?.registerOnPageChangeCallback(mCallBack)
        resetGuide()
    }

    /**
     * Returns to page 0 and hides the previous button, matching what handleShowGuide does for
     * position 0.
     */
    private fun resetGuide() {
        requireView().findViewById<TextView>(R.id.txt_previous)?.visibility = View.GONE
        mPager?.setCurrentItem(0, true)
    }

    private fun handleShowGuide(it: Int) {
        if (it == 0) {
            requireView().findViewById<TextView>(R.id.txt_previous)?.visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.txt_previous)?.visibility = View.VISIBLE
        }
    }

    /**
     * Persisting the flag makes onViewCreated skip the guide on later openings; the pulse
     * animation starts only once the guide is gone.
     */
    private fun handleDoneGuide() {
        PreferencesUtiles.setSpBoolean(context, "guide_voice", true)
        requireView().findViewById<RelativeLayout>(R.id.ln_guide)?.visibility = View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.root_voice)?.visibility = View.VISIBLE
        resetGuide()
        setupAnimation()
    }

    /**
     * Needs the fragment attached because the language check reads the context. Partial results
     * are requested because onPartialResults feeds the result timer, and one result is asked for
     * because only the first or last entry is ever read. The language is vi-VN when the app
     * language is Vietnamese, otherwise en-US.
     */
    private fun setupIntentRecognize() {
        if (!isAdded) {
            // skip when not attached to an activity
            return
        }
        mIntentRecognize = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        mIntentRecognize?.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        mIntentRecognize?.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        mIntentRecognize?.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        mIntentRecognize?.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, "vi-VN")
        mIntentRecognize?.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            if (AppUtils.isCurrentLanguageVi(context)) "vi-VN" else "en-US"
        )
    }

    /**
     * The fragment passes itself as the ASRListener, so transcript, stop and error callbacks of
     * the online recognizer arrive on the methods below.
     */
    private fun initOnlineASR() {
        mASR =
            OnlineASR(context, PLEASE_USE_OTHER_HOST_IN_PRODUCTION, null, PLEASE_KEEP_SECRET_TOKEN_SAFE, this)
        mASR?.setBufferSize(BUFFER_SIZE)
    }

    /**
     * The "..." placeholder stays until the first onTranscript replaces it with recognized text.
     */
    private fun startASRRecognize() {
        mASR?.setBufferSize(BUFFER_SIZE)
        mASR?.start()
        requireView().findViewById<TextView>(R.id.txt_translate)?.text = "..."
    }

    /**
     * Only an OK result for CODE_RECOGNIZE with a non-empty list is used, and only its first entry
     * becomes the command.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) return
            if (requestCode == CODE_RECOGNIZE) {
                val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (result != null && result.size > 0) {
                    val command = result[0]
                    requireView().findViewById<TextView>(R.id.txt_translate)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.txt_translate)?.text = command
                    handleText(command)
                }
            }
        }
    }

    /**
     * The online ASR is released and nulled here so onStart builds a fresh one; both GIF
     * animations are stopped while the panel is not visible.
     */
    override fun onStop() {
        super.onStop()
        setVisibleAnimListen(false)
        setVisibleAnimCommand(false)
        mASR?.stop()
        mASR?.release()
        mASR = null
    }

    override fun onModelReady() {
    }

    /**
     * A null final text shows as empty and is still passed on; the ASR is stopped after one final
     * transcript.
     */
    override fun onFinalTranscript(finalText: String?) {
        requireView().findViewById<TextView>(R.id.txt_translate)?.text = finalText ?: ""
        handleText(finalText)
        mASR?.stop()
    }

    override fun onTranscript(transText: String?) {
        requireView().findViewById<TextView>(R.id.txt_translate)?.text = transText ?: ""
    }

    /**
     * The toast tells a missing network apart from a service failure by checking connectivity at
     * the time of the error; both then reset the panel to the example state.
     */
    override fun onRecordingError(throwable: Throwable?, msg: String?) {
        if (!AppUtils.isConnectedToNetwork(context)) {
            CustomToast.makeText(
                requireActivity(),
                getString(R.string.no_internet),
                Toast.LENGTH_LONG,
                CustomToast.TypeToast.ERROR
            ).show()
        } else {
            CustomToast.makeText(
                requireActivity(),
                getString(R.string.service_error),
                Toast.LENGTH_LONG,
                CustomToast.TypeToast.ERROR
            ).show()
        }
        stopProcessing()
    }

    override fun onRecordingStop() {
        stopProcessing()
    }

    /**
     * The recognizer may already have been destroyed by stopSpeechService or showError, and any
     * exception from destroy is swallowed here. mCallBack is unregistered because initGuide
     * registered it on the pager.
     */
    override fun onDestroy() {
        try {
            mSpeechRecognizer?.destroy()
        } catch (e: Exception) {
        }

        super.onDestroy()
        isDestroy = true
        mCountdownResultTimeout?.cancel()
        mCountdownResultTimeout = null
        mDataProcessService?.dispose()
        mDataProcessService = null

        mPager?.unregisterOnPageChangeCallback(mCallBack)
    }

    /**
     * The tab_en button picks the platform recognizer; otherwise the online ASR runs. If
     * setupIntentRecognize never built an intent, the platform branch does nothing.
     */
    private fun handleMic() {
        val isEnable = requireView().findViewById<RadioButton>(R.id.tab_en).isChecked
        if (isEnable) {
            mIntentRecognize?.let {
                mCountdownResultTimeout?.cancel()
                mCountdownResultTimeout = null
                stopSpeechService()
                // stopSpeechService destroyed the recognizer, so a new one is created and
                // setRecognize attaches the listener again.
                mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
                setRecognize()
                mSpeechRecognizer?.startListening(it)
                showListening()
                isCommandHandled = false
                LogUtils.d("SpeechRecognizer: handleMic")
            }
        } else {
            startASRRecognize()
        }
    }

    /**
     * The block waits until the lifecycle is at least CREATED, then handleTextCommand finds and
     * runs the command.
     */
    private fun handleText(command: String?): Job = lifecycleScope.launchWhenCreated {
        handleTextCommand(command)
    }

    /**
     * Kept as a field so the same instance registered in initGuide can be unregistered in
     * onDestroy.
     */
    private val mCallBack = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            handleShowGuide(position)
        }
    }

    /**
     * Pages are fixed at construction in the order Guide1, Guide3, Guide2, and createFragment
     * hands back the same instance for a position.
     */
    private class ScreenSlidePagerAdapter(fa: Fragment) : FragmentStateAdapter(fa) {
        val listFragment = arrayListOf<Fragment>()

        init {
            listFragment.add(VoiceGuide1Fragment())
            listFragment.add(VoiceGuide3Fragment())
            listFragment.add(VoiceGuide2Fragment())
        }

        override fun getItemCount(): Int = listFragment.size

        override fun createFragment(position: Int): Fragment = listFragment[position]
    }

    /**
     * POSTING runs this on the poster's thread; it only stores the flag and touches no views.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msgExecSenceResult: MsgExecSceneResult?) {
        msgExecSenceResult?.let {
            isExecuteSceneCompleted = msgExecSenceResult.isSuccess
        }
    }

    /**
     * showSuccess and showError post their work to the UI thread, so this handler is safe to run
     * on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msgExecSuccess: MsgExecSuccess?) {
        if (msgExecSuccess == null) return
        if (msgExecSuccess.isSuccess) {
            showSuccess()
        } else {
            showError()
        }
    }

    /**
     * Returns the panel to the example state through showAction; called at view setup and when the
     * online ASR stops or fails.
     */
    internal fun stopProcessing(time: Long = 1000) {
        showAction()
    }

    /**
     * Replaces the examples with the processing layout and starts the dot GIF on the UI thread.
     */
    fun showProcessing() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.ln_example)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_processing_command)?.visibility = View.VISIBLE
            setVisibleAnimCommand(true)
        }
    }

    /**
     * Hides the transcript, processing, success and failure layouts and shows the examples, the
     * panel's resting state.
     */
    private fun showAction() {
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.txt_translate)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_processing_command)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_success)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ln_fail)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ln_example)?.visibility = View.VISIBLE
        }
    }

    /**
     * Besides showing the failure text chosen by error_code, this destroys the platform
     * recognizer, so handleMic must create a new one before the next listening session.
     */
    fun showError() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.ln_processing_command)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_success)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ln_example)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_fail)?.visibility = View.VISIBLE
            setErorStringByCode()
            mSpeechRecognizer?.destroy()
        }
    }

    /**
     * Shows only the success layout among the result layouts.
     */
    private fun showSuccess() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.ln_processing_command)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_fail)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ln_example)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_success)?.visibility = View.VISIBLE
        }
    }

    /**
     * Swaps the talk button for the listening GIF and shows the command example text.
     */
    private fun showListening() {
        activity?.runOnUiThread {
            requireView().findViewById<RelativeLayout>(R.id.rl_talk)?.visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_listening)?.visibility = View.VISIBLE
            showCommandExample()
            setVisibleAnimListen(true)
        }
    }

    /**
     * Not posted to the UI thread itself; its only caller, showListening, runs it inside
     * runOnUiThread.
     */
    private fun showCommandExample() {
        requireView().findViewById<TextView>(R.id.txt_msg)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.txt_example)?.visibility = View.VISIBLE
    }

    /**
     * Its only caller, showTalk, runs it inside runOnUiThread.
     */
    private fun hideCommandExample() {
        requireView().findViewById<TextView>(R.id.txt_example)?.visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.txt_msg)?.visibility = View.VISIBLE
    }

    /**
     * Cancels any platform recognition, stops the listening GIF and brings back the talk button;
     * used by both timers and by onError.
     */
    fun showTalk() {
        activity?.runOnUiThread {
            mSpeechRecognizer?.cancel()
            requireView().findViewById<LinearLayout>(R.id.ln_listening)?.visibility = View.GONE
            setVisibleAnimListen(false)
            hideCommandExample()
            requireView().findViewById<RelativeLayout>(R.id.rl_talk)?.visibility = View.VISIBLE
        }
    }

    /**
     * Builds a Fresco controller for the dot GIF asset that starts animating as soon as the image
     * is set; until the image loads the controller's animatable is null, so setVisibleAnimCommand
     * does nothing.
     */
    private fun setupGifCommand() {
        val commandControllerListener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(
                id: String?,
                imageInfo: ImageInfo?,
                animatable: Animatable?
            ) {
                animatable?.start()
            }
        }
        val uri = Uri.parse("asset:///dot.gif")
        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setControllerListener(commandControllerListener)
            .build()
        requireView().findViewById<SimpleDraweeView>(R.id.gif_voice)?.controller = controller
    }

    /**
     * Reads the animatable through the controller set up in setupGifCommand, so it only has an
     * effect after that GIF has loaded.
     */
    private fun setVisibleAnimCommand(isShow: Boolean) {
        val animatable: Animatable? =
            requireView().findViewById<SimpleDraweeView>(R.id.gif_voice)?.controller?.animatable
        if (isShow) {
            // Start auto playing animation
            animatable?.start()
        } else {
            // Stop animation (brings it back to the first frame)
            animatable?.stop()
        }
    }

    /**
     * Same setup as setupGifCommand, for the listening GIF shown while the recognizer records.
     */
    private fun setupGifListen() {
        val commandControllerListener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(
                id: String?,
                imageInfo: ImageInfo?,
                animatable: Animatable?
            ) {
                animatable?.start()
            }
        }
        val uri = Uri.parse("asset:///listening_voice.gif")
        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setControllerListener(commandControllerListener)
            .build()
        requireView().findViewById<SimpleDraweeView>(R.id.gif_listening)?.controller = controller
    }

    /**
     * Only has an effect once the listening GIF loaded through setupGifListen.
     */
    private fun setVisibleAnimListen(isShow: Boolean) {
        val animatable: Animatable? =
            requireView().findViewById<SimpleDraweeView>(R.id.gif_listening)?.controller?.animatable
        if (isShow) {
            // Start auto playing animation
            animatable?.start()
        } else {
            // Stop animation (brings it back to the first frame)
            animatable?.stop()
        }
    }

    /**
     * Uses the system display metrics, so the value is the full screen height in pixels, not the
     * window's.
     */
    private fun getScreenHeight(): Int {
        return Resources.getSystem().displayMetrics.heightPixels
    }

    /**
     * The listener is detached before stopping, so no further callbacks reach the fragment; after
     * destroy this instance cannot be used, which is why handleMic creates a new one.
     */
    fun stopSpeechService() {
        mSpeechRecognizer?.cancel()
        mSpeechRecognizer?.setRecognitionListener(null)
        mSpeechRecognizer?.stopListening()
        mSpeechRecognizer?.destroy()
    }

    /**
     * Each matching activity is logged; an empty query result means no recognition service, and
     * setupRecognize then hides the talk button.
     */
    private fun checkSpeechServiceAvaiable(): Boolean {
        val pm = requireActivity().packageManager
        val activities = pm.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)

        for (item in activities) {
            LogUtils.e("checkSpeechServiceAvaiable --- $item")
        }

        return !activities.isNullOrEmpty()
    }

    /**
     * Example: lastTalk "turn on" and command "turn on light two" keep "light two", which becomes
     * "light 2"; lastTalk becomes the full command. A null command takes the first branch and
     * yields "".
     */
    fun getRealCommand(command: String?): String {
        // only the text spoken since the last talk is kept

        if (lastTalk.isEmpty() || command?.startsWith(lastTalk) != true) {
            // don't same, just return text
            lastTalk = command ?: ""
            mCurrentCommand = convertLastNumberCommand(command ?: "")
            requireView().findViewById<TextView>(R.id.txt_translate)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_translate)?.text = mCurrentCommand
            return mCurrentCommand
        } else {
            // same, calculate new sentence
            val newSameLast = command?.substring(lastTalk.length) ?: ""
            lastTalk = command ?: ""
            mCurrentCommand = convertLastNumberCommand(newSameLast.trim())
            requireView().findViewById<TextView>(R.id.txt_translate)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_translate)?.text = mCurrentCommand
            return mCurrentCommand
        }
    }

    /**
     * Codes not listed keep the generic exec_cmd_fail text. Offline status takes priority over any
     * code and resets error_code to 0.
     */
    private fun setErorStringByCode() {
        var erorString = getString(R.string.exec_cmd_fail)
        if (AppUtils.isConnectedToNetwork(requireContext())) {
            when (error_code) {
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                    erorString = getString(R.string.voice_error_1)
                }
                SpeechRecognizer.ERROR_NETWORK -> {
                    erorString = getString(R.string.voice_error_2)
                }
                SpeechRecognizer.ERROR_AUDIO -> {
                    erorString = getString(R.string.voice_error_3)
                }
                SpeechRecognizer.ERROR_SERVER -> {
                    erorString = getString(R.string.voice_error_4)
                }
                SpeechRecognizer.ERROR_CLIENT -> {
                    erorString = getString(R.string.voice_error_5)
                    if (isAdded) {
                        LogUtils.e(
                            "setErorStringByCode service is exist: ${
                                SpeechRecognizer.isRecognitionAvailable(requireContext())
                            }"
                        )
                    }
                }
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                    erorString = getString(R.string.voice_error_6)
                }
                SpeechRecognizer.ERROR_NO_MATCH -> {
                    erorString = getString(R.string.voice_error_7)
                }
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    erorString = getString(R.string.voice_error_9)
                }
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> {
                    erorString = getString(R.string.voice_error_10)
                }
            }
        } else {
            error_code = 0
            erorString = getString(R.string.internet_disconnected)
        }
        LogUtils.e("setErorStringByCode $error_code  $erorString")
        requireView().findViewById<TextView>(R.id.txt_fail)?.text = erorString
    }

    /**
     * Only the last space-separated word is looked up, in lowercase. Example: "set fan to three"
     * becomes "set fan to 3"; a word not in the map is kept in its lowercase form, so "Open Door"
     * becomes "Open door". An empty command stays empty.
     */
    private fun convertLastNumberCommand(command: String): String {
        var newCommand: String = command
        val list = command.split(" ").toMutableList()
        if (list.isNotEmpty()) {
            val last = list[list.size - 1].lowercase(Locale.getDefault())
            val commandParse = mapNumber[last] ?: last
            list[list.size - 1] = commandParse
            var cmd = ""
            list.forEach {
                cmd = cmd + it + " "
            }
            newCommand = cmd
        }

        return newCommand.trim()
    }

    /**
     * Resolved on first use and then kept; empty if no context is attached at that moment.
     */
    private val listener: String by lazy {
        context?.getString(R.string.listen) ?: ""
    }

    /**
     * BUFFER_SIZE is applied to the online ASR before each start, and CODE_RECOGNIZE is the
     * request code matched in onActivityResult.
     */
    companion object {
        private const val BUFFER_SIZE = 4096
        private const val CODE_RECOGNIZE = 10
        private const val PLEASE_KEEP_SECRET_TOKEN_SAFE: String = ""
        private const val PLEASE_USE_OTHER_HOST_IN_PRODUCTION: String = "speech-host.example"
    }

    /**
     * Lowercase Vietnamese and English number words, zero to twelve, mapped to digit strings;
     * filled in onCreate and read only by convertLastNumberCommand.
     */
    private val mapNumber = hashMapOf<String, String>()
    private fun initmapNumber() {
        mapNumber["không"] = "0"
        mapNumber["zero"] = "0"
        mapNumber["một"] = "1"
        mapNumber["one"] = "1"
        mapNumber["hai"] = "2"
        mapNumber["two"] = "2"
        mapNumber["ba"] = "3"
        mapNumber["three"] = "3"
        mapNumber["bốn"] = "4"
        mapNumber["four"] = "4"
        mapNumber["năm"] = "5"
        mapNumber["five"] = "5"
        mapNumber["sáu"] = "6"
        mapNumber["six"] = "6"
        mapNumber["bảy"] = "7"
        mapNumber["seven"] = "7"
        mapNumber["tám"] = "8"
        mapNumber["eight"] = "8"
        mapNumber["chín"] = "9"
        mapNumber["nine"] = "9"
        mapNumber["mười"] = "10"
        mapNumber["ten"] = "10"
        mapNumber["mười một"] = "11"
        mapNumber["eleven"] = "11"
        mapNumber["mười hai"] = "12"
        mapNumber["twelve"] = "12"
    }

}
