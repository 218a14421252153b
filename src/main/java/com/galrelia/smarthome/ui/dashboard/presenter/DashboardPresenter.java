/*
 * Builds bottom-sheet menus for the dashboard's favorite scenes and devices. A tapped item becomes
 * an ACTION_FROM_PRESENTER value, which is sent to the listener given at construction along with
 * the related scene, the device, or null. Each public showAndHandle method delegates to one
 * private builder. That builder configures a BottomMenuLayout, attaches items made by
 * createMenuItem, and wires a handler that reports the action and then dismisses the sheet. It
 * then shows the sheet through the context's support FragmentManager, so the context must be an
 * AppCompatActivity. On long-clicked scenes, sale accounts are offered only the remove item.
 */
package com.galrelia.smarthome.ui.dashboard.presenter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.common.jwt.Role;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem;
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout;

public class DashboardPresenter {

  /**
   * Item ids handed back to the interact listener; the long-click handlers compare itemID against
   * these to choose the action.
   */
  public static final int MENU_ITEM_ID_MANAGE_FAVORITE_ID = 0;
  public static final int MENU_ITEM_ID_REMOVE_FAV_SCENE = 1;
  public static final int MENU_ITEM_ID_EDIT_FAV_SCENE = 2;
  public static final int MENU_ITEM_ID_REMOVE_FAV_DEVICE = 3;
  public static final int MENU_ITEM_ID_OPEN_DEVICE_DETAIL = 4;

  private OnDashboardPresenterListener listener;

  /**
   * A single-item menu, so the handler ignores itemID and always reports OPEN_FAV_SCENE with no
   * data.
   */
  private void showMenuWhenClickFavSceneMore(Context context) {
    final BottomMenuLayout menu = BottomMenuLayout.newInstance();
    menu.setLayoutType(BottomMenuLayout.LAYOUT_TYPE.NO_HEADER)
        .setMenu(
            createMenuItem(
                MENU_ITEM_ID_MANAGE_FAVORITE_ID,
                context.getResources().getDrawable(R.drawable.ic_manage_favorite),
                context.getResources().getString(R.string.fav_scene_manage),
                false,
                0))
        .setInteractListener(
            itemID -> {
              listener.onActionFromDashboardPresenter(
                  ACTION_FROM_PRESENTER.OPEN_FAV_SCENE, null);
              menu.dismiss();
            });

    menu.show(((AppCompatActivity) context).getSupportFragmentManager(), "");
  }

  /**
   * Same shape as the scene menu, but it reports OPEN_FAV_DEVICE.
   */
  private void showMenuWhenClickFavDeviceMore(Context context) {
    final BottomMenuLayout menu = BottomMenuLayout.newInstance();
    menu.setLayoutType(BottomMenuLayout.LAYOUT_TYPE.NO_HEADER)
        .setMenu(
            createMenuItem(
                MENU_ITEM_ID_MANAGE_FAVORITE_ID,
                context.getResources().getDrawable(R.drawable.ic_manage_favorite),
                context.getResources().getString(R.string.fav_device_manage),
                false,
                0))
        .setInteractListener(
            itemID -> {
              listener.onActionFromDashboardPresenter(
                  ACTION_FROM_PRESENTER.OPEN_FAV_DEVICE, null);
              menu.dismiss();
            });

    menu.show(((AppCompatActivity) context).getSupportFragmentManager(), "");
  }

  private void showMenuWhenLongCLickFavScene(
      Context context, Drawable drawable, String title, ModeHomeInfo mode) {
    final BottomMenuLayout menu = BottomMenuLayout.newInstance();
    // The header icon is given both the passed drawable and the mode's image URL, and the title
    // comes from the caller.
    menu.setLayoutType(BottomMenuLayout.LAYOUT_TYPE.HEADER)
        .setIconHeader(drawable)
        .setIconHeader(mode.getImageUrl())
        .setTitleHeader(title)
        .setInteractListener(
            itemID -> {
              // Any id other than remove or edit reports nothing, but the sheet is still
              // dismissed.
              if (itemID == MENU_ITEM_ID_REMOVE_FAV_SCENE) {
                listener.onActionFromDashboardPresenter(
                    ACTION_FROM_PRESENTER.EXECUTE_REMOVE_FAV_SCENE, mode);
              } else if (itemID == MENU_ITEM_ID_EDIT_FAV_SCENE) {
                listener.onActionFromDashboardPresenter(
                    ACTION_FROM_PRESENTER.OPEN_FAV_DETAIL_TO_EDIT, mode);
              }
              menu.dismiss();
            });
    // Compares the stored account role with the SALE enum name; the items are attached after the
    // listener, and a sale account gets removal only, with no edit item.
    boolean isRoleSale = Boolean.valueOf(AppTokenManager.getInstance().getAccountRole(context).equals(Role.SALE.name()));
    if (isRoleSale)
    {
      menu.setMenu(
              createMenuItem(
                      MENU_ITEM_ID_REMOVE_FAV_SCENE,
                      context.getDrawable(R.drawable.ic_remove_black),
                      context.getString(R.string.remove_scene_fav),
                      false,
                      0));

    }
    else
    {
      menu.setMenu(
              createMenuItem(
                      MENU_ITEM_ID_REMOVE_FAV_SCENE,
                      context.getDrawable(R.drawable.ic_remove_black),
                      context.getString(R.string.remove_scene_fav),
                      false,
                      0),
              createMenuItem(
                      MENU_ITEM_ID_EDIT_FAV_SCENE,
                      context.getDrawable(R.drawable.ic_edit_black),
                      context.getString(R.string.edit_scene),
                      false,
                      0));
    }
    menu.show(((AppCompatActivity) context).getSupportFragmentManager(), "");
  }

  private void showMenuWhenLongCLickFavDevice(
      Context context,
      Drawable drawable,
      String title,
      String description,
      DeviceEntity device) {
    BottomMenuLayout menu = BottomMenuLayout.newInstance();
    // A non-empty description switches to the header layout that has a description line, while
    // null or empty keeps the plain header. The icon URL is resolved from the device, the saved
    // icon style, and the infrared and icon device type lists held by their services.
    menu.setLayoutType(
            (description != null && !description.isEmpty())
                ? BottomMenuLayout.LAYOUT_TYPE.HEADER_WITH_DESCRIPTION
                : BottomMenuLayout.LAYOUT_TYPE.HEADER)
        .setIconHeader(drawable)
        .setIconHeader(
            DeviceUtils.INSTANCE.getRealIconUrl(
                PreferencesUtiles.getSpString(context, "device_icon_type",""),
                device,
                IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList(),
                IconDeviceTypeService.INSTANCE.getIconDeviceTypeList()))
        .setTitleHeader(title)
        .setDescriptionHeader(description)
        .setMenu(
            createMenuItem(
                MENU_ITEM_ID_REMOVE_FAV_DEVICE,
                context.getDrawable(R.drawable.ic_remove_black),
                context.getString(R.string.remove_device_fav),
                false,
                0),
            createMenuItem(
                MENU_ITEM_ID_OPEN_DEVICE_DETAIL,
                context.getDrawable(R.drawable.ic_more),
                context.getString(R.string.device_detail),
                false,
                0))
        .setInteractListener(
            itemID -> {
              // Any other id matches no case and only dismisses the sheet.
              switch (itemID) {
                case MENU_ITEM_ID_REMOVE_FAV_DEVICE:
                  listener.onActionFromDashboardPresenter(
                      ACTION_FROM_PRESENTER.EXECUTE_REMOVE_FAV_DEVICE, device);
                  break;
                case MENU_ITEM_ID_OPEN_DEVICE_DETAIL:
                  listener.onActionFromDashboardPresenter(
                      ACTION_FROM_PRESENTER.OPEN_DEVICE_DETAIL, device);
                  break;
              }

              menu.dismiss();
            });

    menu.show(((AppCompatActivity) context).getSupportFragmentManager(), "");
  }

  /**
   * Wraps BottomMenuItem.Builder; every call in this class passes false and 0, so no item is
   * highlighted.
   */
  private BottomMenuItem createMenuItem(
      int idItem, Drawable icItem, String contentItem, boolean isHighLight, int colorResHighLight) {
    return new BottomMenuItem.Builder()
        .setIdItem(idItem)
        .setIconItem(icItem)
        .setContentItem(contentItem)
        .setHighLight(isHighLight)
        .setColorHighLight(colorResHighLight)
        .build();
  }

  /**
   * Every menu handler calls this listener without a null check, so a non-null listener is
   * expected.
   */
  public DashboardPresenter(OnDashboardPresenterListener listener) {
    this.listener = listener;
  }

  public enum ACTION_FROM_PRESENTER {
    OPEN_FAV_SCENE,
    OPEN_FAV_DEVICE,
    OPEN_FAV_DETAIL_TO_EDIT,
    OPEN_DEVICE_DETAIL,
    EXECUTE_REMOVE_FAV_SCENE,
    EXECUTE_REMOVE_FAV_DEVICE
  }

  /**
   * data is null for the two manage actions, the ModeHomeInfo for scene actions, and the
   * DeviceEntity for device actions.
   */
  public interface OnDashboardPresenterListener {
    void onActionFromDashboardPresenter(ACTION_FROM_PRESENTER action, Object data);
  }

  /**
   * These public entry points only forward their arguments unchanged to the private builders.
   */
  public void showAndHandleMenuFavSceneMore(Context context) {
    showMenuWhenClickFavSceneMore(context);
  }

  public void showAndHandleMenuFavDeviceMore(Context context) {
    showMenuWhenClickFavDeviceMore(context);
  }

  public void showAndHandleMenuFavSceneLongClick(
      Context context, Drawable drawable, String title, ModeHomeInfo data) {
    showMenuWhenLongCLickFavScene(context, drawable, title, data);
  }

  public void showAndHandleMenuFavDeviceLongClick(
      Context context, Drawable drawable, String title, String description, DeviceEntity data) {
    showMenuWhenLongCLickFavDevice(context, drawable, title, description, data);
  }
}
