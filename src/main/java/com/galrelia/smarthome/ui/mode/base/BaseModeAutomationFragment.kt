/*
 * Drives a shared screen for listing scenes or automations, switching between a populated view, an
 * empty-data view and a search-with-no-results view. Subclasses call the show methods to pick a
 * state and receive long-press menu actions through the abstract callbacks. Views are looked up in
 * onViewCreated, and the gateway value is first read in onActivityCreated, so the show methods
 * must run after both. A long press builds a fresh bottom menu, stores it in menu, and forwards
 * item clicks and header switch changes together with the pressed item. blockingFunction defers UI
 * work until after a delay and runs it only while the fragment still has a view.
 */
package com.galrelia.smarthome.ui.mode.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayoutListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BaseModeAutomationFragment : BaseFragment() {

    /**
     * Item ids passed back through onBottomMenuItemClick so subclasses can tell edit from delete.
     */
    companion object {
        const val MENU_ITEM_ID_EDIT = 0
        const val MENU_ITEM_ID_DELETE = 1
    }


    /**
     * Read again by both no-data methods, so it holds the value current at the latest call rather
     * than only the one from onActivityCreated.
     */
    private lateinit var gwId: String

    /**
     * Nullable so a layout without one of these ids leaves the field null, and the safe calls
     * below then skip it.
     */
    private var layoutNoData: View? = null
    private var numScene: View? = null
    private var iNoDataFound: View? = null
    private var txtNoDataYet: TextView? = null
    private var btnCreateSmart: View? = null
    private var iNoData: View? = null
    private var txtScene: View? = null
    protected var COUNT_FUNCTION_BLOCK = 0
    protected var LAST_FUNCTION_BLOCK: Long = 0L
    /**
     * The JVM accessors are renamed because the default names isDataEmpty and setDataEmpty would
     * clash with the explicit functions below; messageNotFoundSearch's setter is renamed for the
     * same reason.
     */
    @get:JvmName("dataEmpty") @set:JvmName("dataEmpty")
    var isDataEmpty = true

    @set:JvmName("messageNotFoundSearch")
    protected var messageNotFoundSearch: String = ""

    // Function forms of the properties above, which Kotlin and Java callers use too
    fun isDataEmpty() = isDataEmpty
    fun setDataEmpty(empty: Boolean) { isDataEmpty = empty }
    protected fun setMessageNotFoundSearch(message: String) { messageNotFoundSearch = message }
    lateinit var menu: BottomMenuLayout

    /**
     * Receives the clicked item id together with the ModeHomeInfo or RuleModel the menu was opened
     * for.
     */
    abstract fun onBottomMenuItemClick(itemID: Int, data: Any?)

    abstract fun onBottomMenuSwitchChanged(isEnable: Boolean, data: Any?)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutNoData = view.findViewById(R.id.layout_no_data)
        txtScene = view.findViewById(R.id.txt_scene)
        numScene = view.findViewById(R.id.num_scene)
        btnCreateSmart = view.findViewById(R.id.btn_add_scene_1)
        iNoData = view.findViewById(R.id.i_no_data)
        iNoDataFound = view.findViewById(R.id.i_no_data_found)
        txtNoDataYet = view.findViewById(R.id.no_data_yet)
    }


    override fun getDarkMode(): Boolean {
        return isNightMode()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before either no-data method reads gwId, because as a lateinit property it
        // throws if read unset.
        gwId = AppTokenManager.getInstance().getGatewayPw(context)

    }

    /**
     * highLightColorRes is a color resource id; callers pass 0 when isHighLight is false.
     */
    private fun createMenuItem(
        itemId: Int, icon: Drawable?, text: String, isHighLight: Boolean,
        highLightColorRes: Int
    ): BottomMenuItem {
        return BottomMenuItem.Builder()
            .setIdItem(itemId)
            .setIconItem(icon)
            .setContentItem(text)
            .setHighLight(isHighLight)
            .setColorHighLight(highLightColorRes)
            .build()
    }

    /**
     * Each call replaces menu with a new instance, so notifyBottomMenu always targets the most
     * recently shown menu.
     */
    private fun showMenuWhenLongCLickFavScene(
        context: Context, iconHeader: Drawable?,
        iconUrl: String?, content: String,
        isShow: Boolean = false, syncStatus: String = "",
        data: Any?
    ) {
        menu = BottomMenuLayout.newInstance()
        val layout = menu
            .setLayoutType(BottomMenuLayout.LAYOUT_TYPE.HEADER_WITH_SYNC_ICON)
            .setTitleHeader(content)
            .setEnable(isShow)
            .setSyncStatus(syncStatus)

        // In this branch only the delete item is offered; otherwise edit comes first, then delete.
        // Labels use the automation strings when data is a RuleModel and the scene strings for
        // anything else.
        if (isSale) {

            layout.setMenu(
                createMenuItem(
                    MENU_ITEM_ID_DELETE, context.getDrawable(R.drawable.ic_quick_delete),
                    if (data is RuleModel) context.getString(R.string.remove_auto) else context.getString(
                        R.string.remove_scene
                    ),
                    true,
                    R.color.red
                )
            )

        } else {

            layout.setMenu(
                createMenuItem(
                    MENU_ITEM_ID_EDIT, context.getDrawable(R.drawable.ic_edit_black),
                    if (data is RuleModel) context.getString(R.string.edit_auto) else context.getString(
                        R.string.edit_scene
                    ), false, 0
                ),
                createMenuItem(
                    MENU_ITEM_ID_DELETE, context.getDrawable(R.drawable.ic_quick_delete),
                    if (data is RuleModel) context.getString(R.string.remove_auto) else context.getString(
                        R.string.remove_scene
                    ),
                    true,
                    R.color.red
                )
            )

        }

        layout
            .setInteractListener(object : BottomMenuLayoutListener {
                override fun onItemClick(itemID: Int) {
                    onBottomMenuItemClick(itemID, data)
                    // Clicking an item closes the menu after the subclass handles it, whereas
                    // switch changes below leave it open.
                    menu.dismiss()

                }
            })
            .setHeaderListener(object : BottomMenuLayoutListener.HeaderInteractionListener {
                override fun onSwitchChanged(isChecked: Boolean) {
                    onBottomMenuSwitchChanged(isChecked, data)
                }
            })

        // A URL takes precedence over the drawable; if both are null no header icon is set.
        if (iconUrl == null) iconHeader?.let { menu.setIconHeader(it) } else menu.setIconHeader(iconUrl)
        // The context must be an AppCompatActivity, or the cast throws ClassCastException.
        menu.show((context as AppCompatActivity).supportFragmentManager, "")
    }

    abstract fun onAddAddButtonClick()


    /**
     * iconHeaderUrl is not forwarded; both branches pass null, so the header uses iconHeader.
     */
    open fun showAndHandleMenuItemLongClick(
        mContext: Context, iconHeader: Drawable?,
        iconHeaderUrl: String?, titleHeader: String,
        isEnableItem: Boolean = false,
        data: Any?
    ) {
        // Sync status mapping: state "FAIL" gives "FAIL" even when pending; any other state with
        // isPending true gives "WAITING"; otherwise "SYNC_READY". Data of any other type shows no
        // menu.
        when (data) {
            is ModeHomeInfo -> {
                showMenuWhenLongCLickFavScene(
                    mContext, iconHeader, null, titleHeader, isEnableItem,
                    if ("FAIL" == data.state) "FAIL" else if (data.isPending) "WAITING" else "SYNC_READY",
                    data = data
                )
            }
            is RuleModel -> {
                showMenuWhenLongCLickFavScene(
                    mContext,
                    iconHeader,
                    null,
                    titleHeader,
                    isEnableItem,
                    if ("FAIL" == data.state) "FAIL" else if (data.isPending) "WAITING" else "SYNC_READY",
                    data = data
                )
            }
        }
    }


    abstract fun sendBackClick(): Boolean

    /**
     * Precondition: a menu must already have been shown, since menu is lateinit and throws before
     * its first assignment.
     */
    open fun notifyBottomMenu() {
        menu.notifyDataHeaderChanged()
    }

    abstract fun needClearSearchText()

    /**
     * Shows the no-data layout for a search with no results, hiding the create button and the add
     * prompts.
     */
    open fun showNotFoundSmartWhenSearch() {

        if (!isAdded) return
        gwId = AppTokenManager.getInstance().getGatewayPw(context)
        layoutNoData?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ln_add_scene)?.visibility = View.GONE
        txtScene?.visibility = View.GONE
        numScene?.visibility = View.GONE
        btnCreateSmart?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet_dsc)?.visibility = View.GONE
        iNoData?.visibility = View.GONE
        txtNoDataYet?.visibility = View.VISIBLE
        // If the search field is absent the safe call yields null, and null.toString() is "null",
        // which is not empty, so the not-found branch runs.
        val textSearch = requireView().findViewById<SearchEditText?>(R.id.action_search)
            ?.text.toString()
        // An empty query shows the search icon and a prompt to type keywords; a non-empty query
        // shows the not-found view with messageNotFoundSearch.
        if (textSearch.isEmpty()) {
            requireView().findViewById<ImageView?>(R.id.img_search)?.visibility = View.VISIBLE
            iNoDataFound?.visibility = View.GONE
            txtNoDataYet?.text = getString(R.string.please_enter_search_keywords)
        } else {
            requireView().findViewById<ImageView?>(R.id.img_search)?.visibility = View.GONE
            iNoDataFound?.visibility = View.VISIBLE
            txtNoDataYet?.text = messageNotFoundSearch

        }
    }

    /**
     * Shows the no-data layout when there are no items at all, with the description text instead
     * of the search message.
     */
    open fun showNotFoundSmartData() {
        if (!isAdded) return

        gwId = AppTokenManager.getInstance().getGatewayPw(context)
        layoutNoData?.visibility = View.VISIBLE
        txtScene?.visibility = View.GONE
        numScene?.visibility = View.GONE
        requireView().findViewById<TextView?>(R.id.no_data_yet)?.visibility = View.GONE
        requireView().findViewById<TextView?>(R.id.no_data_yet_dsc)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView?>(R.id.img_search)?.visibility = View.GONE
        // The empty-data image and add-scene row are shown only when isDataEmpty is true;
        // otherwise they keep their previous visibility.
        if (isDataEmpty) {
            requireView().findViewById<ImageView?>(R.id.img_no_data)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout?>(R.id.ln_add_scene)?.visibility = View.VISIBLE
            iNoDataFound?.visibility = View.GONE
        }
        // check xem gateway co khoi kha dung hay khong
        if (isOwnerOrAdmin()) {
            // The create button is only ever made visible here, never hidden; hiding it is left to
            // showLabelCountSmart and showNotFoundSmartWhenSearch.
            if (gwId.isNotEmpty()) {
                // hien button them smart
                btnCreateSmart?.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Restores the populated state by hiding every no-data view and showing the count labels. It
     * uses only the cached fields, so it needs no isAdded check.
     */
    open fun showLabelCountSmart() {
        layoutNoData?.visibility = View.GONE
        txtScene?.visibility = View.VISIBLE
        numScene?.visibility = View.VISIBLE
        iNoData?.visibility = View.GONE
        iNoDataFound?.visibility = View.GONE
        btnCreateSmart?.visibility = View.GONE
        txtNoDataYet?.visibility = View.GONE
    }

    /**
     * Sleeps on an IO thread for timeout milliseconds, then runs contentFunction on the main
     * thread. The isAdded check runs on the IO thread before the hop to Main, and is checked
     * again, with the view, on the main thread.
     */
    fun blockingFunction(timeout: Long, contentFunction: () -> Unit) {

        // GlobalScope jobs are not cancelled with the fragment, so the isAdded checks are the only
        // guard; the sleep holds an IO pool thread for the whole timeout.
        GlobalScope.launch(Dispatchers.IO) {
            Thread.sleep(timeout)
            if (isAdded) {
                GlobalScope.launch(Dispatchers.Main) {
                    // The view check covers the window after onDestroyView when isAdded can still
                    // be true but the views are gone.
                    if (isAdded && view != null) {
                        contentFunction.invoke()
                    }
                }
            }
        }

    }

}
