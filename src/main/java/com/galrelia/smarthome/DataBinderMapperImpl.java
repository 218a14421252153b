/*
 * Maps this app's layout resource ids to the binding classes that wrap inflated views, so a data
 * binding request for a known layout gets the right binding object. A layout id is first turned
 * into a small internal number through INTERNAL_LAYOUT_ID_LOOKUP, and then the root view's tag
 * picks the exact class. For two layouts, that class differs between the plain and the sw600dp
 * resource folders. getLayoutId works in the reverse direction, from a tag string back to a layout
 * id, and convertBrIdToString turns a bindable-property index into its name. Every table is filled
 * once in a static block and only read afterwards, and collectDependencies adds the library's base
 * adapters mapper alongside this one.
 */
package com.galrelia.smarthome;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.databinding.EnterTransferOtpCodeBindingImpl;
import com.galrelia.smarthome.databinding.FragmentAirPurifierBindingImpl;
import com.galrelia.smarthome.databinding.FragmentAirPurifierBindingSw600dpImpl;
import com.galrelia.smarthome.databinding.FragmentAirPurifierCountdownBindingImpl;
import com.galrelia.smarthome.databinding.FragmentAirPurifierCountdownBindingSw600dpImpl;
import com.galrelia.smarthome.databinding.FragmentDeployerBindingImpl;
import com.galrelia.smarthome.databinding.FragmentOperatorBindingImpl;
import com.galrelia.smarthome.databinding.FragmentProjectFilterBindingImpl;
import com.galrelia.smarthome.databinding.FragmentReturnHomeBindingImpl;
import com.galrelia.smarthome.databinding.FragmentUserReceiveTransferBindingImpl;
import com.galrelia.smarthome.databinding.LayoutBottomBigButtonBindingImpl;
import com.galrelia.smarthome.databinding.LayoutBottomButtonBindingImpl;
import com.galrelia.smarthome.databinding.LayoutFilterApartmentItemBindingImpl;
import com.galrelia.smarthome.databinding.LayoutFilterBuildingItemBindingImpl;
import com.galrelia.smarthome.databinding.LayoutFilterProjectItemBindingImpl;
import com.galrelia.smarthome.databinding.LayoutFilterProvinceItemBindingImpl;
import com.galrelia.smarthome.databinding.LayoutFilterSearchBindingImpl;
import com.galrelia.smarthome.databinding.LayoutGroup4TextviewBindingImpl;
import com.galrelia.smarthome.databinding.LayoutHeaderBlackBindingImpl;
import com.galrelia.smarthome.databinding.LayoutHeaderBlackXBindingImpl;
import com.galrelia.smarthome.databinding.LayoutHeaderWhiteBindingImpl;
import com.galrelia.smarthome.databinding.LayoutInputReasonReturnBindingImpl;
import com.galrelia.smarthome.databinding.LayoutNotifyErrorBindingImpl;
import com.galrelia.smarthome.databinding.LayoutOtherReasonBindingImpl;
import com.galrelia.smarthome.databinding.LayoutReasonReturnBindingImpl;
import com.galrelia.smarthome.databinding.LoScanQrcodeTransferBindingImpl;
import com.galrelia.smarthome.databinding.ScreenAcceptTransferBindingImpl;
import com.galrelia.smarthome.databinding.ScreenCancelTransferBindingImpl;
import com.galrelia.smarthome.databinding.ScreenEnterReceiverQrMailBindingImpl;
import com.galrelia.smarthome.databinding.ScreenFilterApartmentBindingImpl;
import com.galrelia.smarthome.databinding.ScreenFilterBuildingBindingImpl;
import com.galrelia.smarthome.databinding.ScreenFilterMainBindingImpl;
import com.galrelia.smarthome.databinding.ScreenFilterProjectBindingImpl;
import com.galrelia.smarthome.databinding.ScreenFilterProvinceBindingImpl;
import com.galrelia.smarthome.databinding.ScreenInputOtpBindingImpl;
import com.galrelia.smarthome.databinding.ScreenMyQrCodeBindingImpl;
import com.galrelia.smarthome.databinding.ScreenO2uPerformTransferBindingImpl;
import com.galrelia.smarthome.databinding.ScreenOperatorEnterReceiverPhonenoBindingImpl;
import com.galrelia.smarthome.databinding.ScreenReceiveSuccessfulBindingImpl;
import com.galrelia.smarthome.databinding.ScreenReturnReasonBindingImpl;
import com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBindingImpl;
import com.galrelia.smarthome.databinding.ScreenTransferEnterPhonenumberBindingImpl;
import com.galrelia.smarthome.databinding.ScreenTransferFailureBindingImpl;
import com.galrelia.smarthome.databinding.ScreenTransferScanQrCodeBindingImpl;
import com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclass of the data binding library's DataBinderMapper, whose overrides the library calls to
 * build bindings and to resolve tags and property names. It keeps no instance state: every table
 * is static and built at class load, so all instances give the same answers.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal layout numbers run from 1 to 43 with no gaps and no zero. SparseIntArray.get returns
   * 0 for a key it does not hold, and getDataBinder reads 0 as "not one of these layouts", so a
   * new layout must take a number above 43 and never 0.
   */
  private static final int LAYOUT_ENTERTRANSFEROTPCODE = 1;

  /**
   * Shared by the plain and the sw600dp variant of fragment_air_purifier; the view tag, not this
   * number, tells the two apart in getDataBinder.
   */
  private static final int LAYOUT_FRAGMENTAIRPURIFIER = 2;

  /**
   * Shared in the same way by both folder variants of fragment_air_purifier_countdown.
   */
  private static final int LAYOUT_FRAGMENTAIRPURIFIERCOUNTDOWN = 3;

  private static final int LAYOUT_FRAGMENTDEPLOYER = 4;

  private static final int LAYOUT_FRAGMENTOPERATOR = 5;

  private static final int LAYOUT_FRAGMENTPROJECTFILTER = 6;

  private static final int LAYOUT_FRAGMENTRETURNHOME = 7;

  private static final int LAYOUT_FRAGMENTUSERRECEIVETRANSFER = 8;

  private static final int LAYOUT_LAYOUTBOTTOMBIGBUTTON = 9;

  private static final int LAYOUT_LAYOUTBOTTOMBUTTON = 10;

  private static final int LAYOUT_LAYOUTFILTERAPARTMENTITEM = 11;

  private static final int LAYOUT_LAYOUTFILTERBUILDINGITEM = 12;

  private static final int LAYOUT_LAYOUTFILTERPROJECTITEM = 13;

  private static final int LAYOUT_LAYOUTFILTERPROVINCEITEM = 14;

  private static final int LAYOUT_LAYOUTFILTERSEARCH = 15;

  private static final int LAYOUT_LAYOUTGROUP4TEXTVIEW = 16;

  private static final int LAYOUT_LAYOUTHEADERBLACK = 17;

  private static final int LAYOUT_LAYOUTHEADERBLACKX = 18;

  private static final int LAYOUT_LAYOUTHEADERWHITE = 19;

  private static final int LAYOUT_LAYOUTINPUTREASONRETURN = 20;

  private static final int LAYOUT_LAYOUTNOTIFYERROR = 21;

  private static final int LAYOUT_LAYOUTOTHERREASON = 22;

  private static final int LAYOUT_LAYOUTREASONRETURN = 23;

  private static final int LAYOUT_LOSCANQRCODETRANSFER = 24;

  private static final int LAYOUT_SCREENACCEPTTRANSFER = 25;

  private static final int LAYOUT_SCREENCANCELTRANSFER = 26;

  private static final int LAYOUT_SCREENENTERRECEIVERQRMAIL = 27;

  private static final int LAYOUT_SCREENFILTERAPARTMENT = 28;

  private static final int LAYOUT_SCREENFILTERBUILDING = 29;

  private static final int LAYOUT_SCREENFILTERMAIN = 30;

  private static final int LAYOUT_SCREENFILTERPROJECT = 31;

  private static final int LAYOUT_SCREENFILTERPROVINCE = 32;

  private static final int LAYOUT_SCREENINPUTOTP = 33;

  private static final int LAYOUT_SCREENMYQRCODE = 34;

  private static final int LAYOUT_SCREENO2UPERFORMTRANSFER = 35;

  private static final int LAYOUT_SCREENOPERATORENTERRECEIVERPHONENO = 36;

  private static final int LAYOUT_SCREENRECEIVESUCCESSFUL = 37;

  private static final int LAYOUT_SCREENRETURNREASON = 38;

  private static final int LAYOUT_SCREENTRANSFERCONFIRMTRANSFER = 39;

  private static final int LAYOUT_SCREENTRANSFERENTERPHONENUMBER = 40;

  private static final int LAYOUT_SCREENTRANSFERFAILURE = 41;

  private static final int LAYOUT_SCREENTRANSFERSCANQRCODE = 42;

  /**
   * Highest internal number, equal to the count of layouts registered in the static block below
   * and to the starting capacity 43 of INTERNAL_LAYOUT_ID_LOOKUP; that capacity is only an initial
   * size, so a 44th entry would still fit.
   */
  private static final int LAYOUT_SCREENTRANSFERSUCCESSFUL = 43;

  /**
   * Translates an R.layout id into the internal numbers above. R ids are large, scattered
   * integers, so a SparseIntArray keyed by them stores plain ints without boxing, and a missing
   * key reads back as 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(43);

  static {
    // Registers each of the 43 layouts once. The two air purifier layouts appear only once here
    // even though each has two folder variants, because both folders share a single R.layout id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.enter_transfer_otp_code, LAYOUT_ENTERTRANSFEROTPCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.fragment_air_purifier, LAYOUT_FRAGMENTAIRPURIFIER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.fragment_air_purifier_countdown, LAYOUT_FRAGMENTAIRPURIFIERCOUNTDOWN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.fragment_deployer, LAYOUT_FRAGMENTDEPLOYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.fragment_operator, LAYOUT_FRAGMENTOPERATOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.fragment_project_filter, LAYOUT_FRAGMENTPROJECTFILTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.fragment_return_home, LAYOUT_FRAGMENTRETURNHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.fragment_user_receive_transfer, LAYOUT_FRAGMENTUSERRECEIVETRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_bottom_big_button, LAYOUT_LAYOUTBOTTOMBIGBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_bottom_button, LAYOUT_LAYOUTBOTTOMBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_filter_apartment_item, LAYOUT_LAYOUTFILTERAPARTMENTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_filter_building_item, LAYOUT_LAYOUTFILTERBUILDINGITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_filter_project_item, LAYOUT_LAYOUTFILTERPROJECTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_filter_province_item, LAYOUT_LAYOUTFILTERPROVINCEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_filter_search, LAYOUT_LAYOUTFILTERSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_group4_textview, LAYOUT_LAYOUTGROUP4TEXTVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_header_black, LAYOUT_LAYOUTHEADERBLACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_header_black_x, LAYOUT_LAYOUTHEADERBLACKX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_header_white, LAYOUT_LAYOUTHEADERWHITE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_input_reason_return, LAYOUT_LAYOUTINPUTREASONRETURN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_notify_error, LAYOUT_LAYOUTNOTIFYERROR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_other_reason, LAYOUT_LAYOUTOTHERREASON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.layout_reason_return, LAYOUT_LAYOUTREASONRETURN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.lo_scan_qrcode_transfer, LAYOUT_LOSCANQRCODETRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_accept_transfer, LAYOUT_SCREENACCEPTTRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_cancel_transfer, LAYOUT_SCREENCANCELTRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_enter_receiver_qr_mail, LAYOUT_SCREENENTERRECEIVERQRMAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_filter_apartment, LAYOUT_SCREENFILTERAPARTMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_filter_building, LAYOUT_SCREENFILTERBUILDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_filter_main, LAYOUT_SCREENFILTERMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_filter_project, LAYOUT_SCREENFILTERPROJECT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_filter_province, LAYOUT_SCREENFILTERPROVINCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_input_otp, LAYOUT_SCREENINPUTOTP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_my_qr_code, LAYOUT_SCREENMYQRCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_o2u_perform_transfer, LAYOUT_SCREENO2UPERFORMTRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_operator_enter_receiver_phoneno, LAYOUT_SCREENOPERATORENTERRECEIVERPHONENO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_receive_successful, LAYOUT_SCREENRECEIVESUCCESSFUL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_return_reason, LAYOUT_SCREENRETURNREASON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_transfer_confirm_transfer, LAYOUT_SCREENTRANSFERCONFIRMTRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_transfer_enter_phonenumber, LAYOUT_SCREENTRANSFERENTERPHONENUMBER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_transfer_failure, LAYOUT_SCREENTRANSFERFAILURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_transfer_scan_qr_code, LAYOUT_SCREENTRANSFERSCANQRCODE);
    // Last entry. A layout that has a case in getDataBinder but no put here reads as 0 and gets
    // null before the switch is ever reached.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.galrelia.smarthome.R.layout.screen_transfer_successful, LAYOUT_SCREENTRANSFERSUCCESSFUL);
  }

  /**
   * Builds the binding for one inflated root view. An id missing from the table gives 0 and the
   * method returns null. For a known id, the view's tag must be present and must equal one of that
   * layout's tag strings, otherwise it throws. Example: R.layout.fragment_air_purifier gives 2,
   * and a tag of layout-sw600dp/fragment_air_purifier_0 returns a new
   * FragmentAirPurifierBindingSw600dpImpl for that view.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Zero comes back for any id that was never put in the table; all real entries are 1 or more,
    // so the > 0 test below separates known layouts from the rest without reading the tag.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read once, before the switch, so the single null check below covers every case.
      final Object tag = view.getTag();
      if(tag == null) {
        // A known layout whose root view has no tag cannot be matched to any class, so this fails
        // with an unchecked RuntimeException instead of returning null.
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag with string literals by exact equals, so a tag that differs in
      // folder prefix, in name or in the trailing _0 ends in that case's IllegalArgumentException.
      // No case falls into the next, because each ends in a return or a throw.
      switch(localizedLayoutId) {
        case  LAYOUT_ENTERTRANSFEROTPCODE: {
          if ("layout/enter_transfer_otp_code_0".equals(tag)) {
            return new EnterTransferOtpCodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for enter_transfer_otp_code is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTAIRPURIFIER: {
          // The sw600dp tag is tested first, but the two strings differ, so swapping the two
          // checks would give the same result; the folder named in the tag decides which class is
          // built.
          if ("layout-sw600dp/fragment_air_purifier_0".equals(tag)) {
            return new FragmentAirPurifierBindingSw600dpImpl(component, view);
          }
          // Plain-folder variant of the same layout id; a tag from either folder is accepted, and
          // anything else throws below.
          if ("layout/fragment_air_purifier_0".equals(tag)) {
            return new FragmentAirPurifierBindingImpl(component, view);
          }
          // The message names the layout and echoes the received tag, which shows whether the
          // folder prefix or the name part did not match.
          throw new IllegalArgumentException("The tag for fragment_air_purifier is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTAIRPURIFIERCOUNTDOWN: {
          // Same two-folder pattern as the air purifier case: the sw600dp tag builds the Sw600dp
          // class and the plain tag builds the ordinary one.
          if ("layout-sw600dp/fragment_air_purifier_countdown_0".equals(tag)) {
            return new FragmentAirPurifierCountdownBindingSw600dpImpl(component, view);
          }
          if ("layout/fragment_air_purifier_countdown_0".equals(tag)) {
            return new FragmentAirPurifierCountdownBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_air_purifier_countdown is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDEPLOYER: {
          // From here on each layout accepts only one tag, with the layout/ prefix; an sw600dp tag
          // for any of them throws, since no branch names it.
          if ("layout/fragment_deployer_0".equals(tag)) {
            return new FragmentDeployerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_deployer is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTOPERATOR: {
          if ("layout/fragment_operator_0".equals(tag)) {
            return new FragmentOperatorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_operator is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPROJECTFILTER: {
          if ("layout/fragment_project_filter_0".equals(tag)) {
            return new FragmentProjectFilterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_project_filter is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRETURNHOME: {
          if ("layout/fragment_return_home_0".equals(tag)) {
            return new FragmentReturnHomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_return_home is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSERRECEIVETRANSFER: {
          if ("layout/fragment_user_receive_transfer_0".equals(tag)) {
            return new FragmentUserReceiveTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_user_receive_transfer is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTBOTTOMBIGBUTTON: {
          // layout_bottom_big_button and layout_bottom_button are separate layouts with numbers 9
          // and 10; the whole-string comparison keeps either tag from matching the other's case.
          if ("layout/layout_bottom_big_button_0".equals(tag)) {
            return new LayoutBottomBigButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_bottom_big_button is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTBOTTOMBUTTON: {
          if ("layout/layout_bottom_button_0".equals(tag)) {
            return new LayoutBottomButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_bottom_button is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFILTERAPARTMENTITEM: {
          // The four filter item layouts, for apartment, building, project and province, each have
          // their own number from 11 to 14 and their own class; a tag from one is rejected by the
          // other three.
          if ("layout/layout_filter_apartment_item_0".equals(tag)) {
            return new LayoutFilterApartmentItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_filter_apartment_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFILTERBUILDINGITEM: {
          if ("layout/layout_filter_building_item_0".equals(tag)) {
            return new LayoutFilterBuildingItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_filter_building_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFILTERPROJECTITEM: {
          if ("layout/layout_filter_project_item_0".equals(tag)) {
            return new LayoutFilterProjectItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_filter_project_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFILTERPROVINCEITEM: {
          if ("layout/layout_filter_province_item_0".equals(tag)) {
            return new LayoutFilterProvinceItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_filter_province_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFILTERSEARCH: {
          if ("layout/layout_filter_search_0".equals(tag)) {
            return new LayoutFilterSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_filter_search is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTGROUP4TEXTVIEW: {
          if ("layout/layout_group4_textview_0".equals(tag)) {
            return new LayoutGroup4TextviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_group4_textview is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTHEADERBLACK: {
          if ("layout/layout_header_black_0".equals(tag)) {
            return new LayoutHeaderBlackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_header_black is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTHEADERBLACKX: {
          // layout_header_black_x and layout_header_black differ only by the _x suffix; exact
          // equals keeps layout/layout_header_black_0 from matching here, so each builds its own
          // class.
          if ("layout/layout_header_black_x_0".equals(tag)) {
            return new LayoutHeaderBlackXBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_header_black_x is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTHEADERWHITE: {
          if ("layout/layout_header_white_0".equals(tag)) {
            return new LayoutHeaderWhiteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_header_white is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTINPUTREASONRETURN: {
          if ("layout/layout_input_reason_return_0".equals(tag)) {
            return new LayoutInputReasonReturnBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_input_reason_return is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTNOTIFYERROR: {
          if ("layout/layout_notify_error_0".equals(tag)) {
            return new LayoutNotifyErrorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_notify_error is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTOTHERREASON: {
          if ("layout/layout_other_reason_0".equals(tag)) {
            return new LayoutOtherReasonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_other_reason is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTREASONRETURN: {
          if ("layout/layout_reason_return_0".equals(tag)) {
            return new LayoutReasonReturnBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_reason_return is invalid. Received: " + tag);
        }
        case  LAYOUT_LOSCANQRCODETRANSFER: {
          // The resource name begins with lo_ rather than layout_, but the leading part of the tag
          // is the resource folder, so it still reads layout/.
          if ("layout/lo_scan_qrcode_transfer_0".equals(tag)) {
            return new LoScanQrcodeTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for lo_scan_qrcode_transfer is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENACCEPTTRANSFER: {
          if ("layout/screen_accept_transfer_0".equals(tag)) {
            return new ScreenAcceptTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_accept_transfer is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENCANCELTRANSFER: {
          if ("layout/screen_cancel_transfer_0".equals(tag)) {
            return new ScreenCancelTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_cancel_transfer is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENENTERRECEIVERQRMAIL: {
          if ("layout/screen_enter_receiver_qr_mail_0".equals(tag)) {
            return new ScreenEnterReceiverQrMailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_enter_receiver_qr_mail is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENFILTERAPARTMENT: {
          if ("layout/screen_filter_apartment_0".equals(tag)) {
            return new ScreenFilterApartmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_filter_apartment is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENFILTERBUILDING: {
          if ("layout/screen_filter_building_0".equals(tag)) {
            return new ScreenFilterBuildingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_filter_building is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENFILTERMAIN: {
          if ("layout/screen_filter_main_0".equals(tag)) {
            return new ScreenFilterMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_filter_main is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENFILTERPROJECT: {
          if ("layout/screen_filter_project_0".equals(tag)) {
            return new ScreenFilterProjectBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_filter_project is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENFILTERPROVINCE: {
          if ("layout/screen_filter_province_0".equals(tag)) {
            return new ScreenFilterProvinceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_filter_province is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENINPUTOTP: {
          // screen_input_otp and enter_transfer_otp_code are different layouts with numbers 33 and
          // 1, so their tags are not interchangeable.
          if ("layout/screen_input_otp_0".equals(tag)) {
            return new ScreenInputOtpBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_input_otp is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENMYQRCODE: {
          if ("layout/screen_my_qr_code_0".equals(tag)) {
            return new ScreenMyQrCodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_my_qr_code is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENO2UPERFORMTRANSFER: {
          // The tag keeps the resource spelling o2u, while the class name capitalises it as O2u;
          // the match is on the tag string only.
          if ("layout/screen_o2u_perform_transfer_0".equals(tag)) {
            return new ScreenO2uPerformTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_o2u_perform_transfer is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENOPERATORENTERRECEIVERPHONENO: {
          if ("layout/screen_operator_enter_receiver_phoneno_0".equals(tag)) {
            return new ScreenOperatorEnterReceiverPhonenoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_operator_enter_receiver_phoneno is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENRECEIVESUCCESSFUL: {
          if ("layout/screen_receive_successful_0".equals(tag)) {
            return new ScreenReceiveSuccessfulBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_receive_successful is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENRETURNREASON: {
          if ("layout/screen_return_reason_0".equals(tag)) {
            return new ScreenReturnReasonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_return_reason is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENTRANSFERCONFIRMTRANSFER: {
          if ("layout/screen_transfer_confirm_transfer_0".equals(tag)) {
            return new ScreenTransferConfirmTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_transfer_confirm_transfer is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENTRANSFERENTERPHONENUMBER: {
          if ("layout/screen_transfer_enter_phonenumber_0".equals(tag)) {
            return new ScreenTransferEnterPhonenumberBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_transfer_enter_phonenumber is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENTRANSFERFAILURE: {
          if ("layout/screen_transfer_failure_0".equals(tag)) {
            return new ScreenTransferFailureBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_transfer_failure is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENTRANSFERSCANQRCODE: {
          if ("layout/screen_transfer_scan_qr_code_0".equals(tag)) {
            return new ScreenTransferScanQrCodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_transfer_scan_qr_code is invalid. Received: " + tag);
        }
        case  LAYOUT_SCREENTRANSFERSUCCESSFUL: {
          // Last case. The switch has no default branch, so a number in the table with no case
          // here would skip to the final return null rather than throw.
          if ("layout/screen_transfer_successful_0".equals(tag)) {
            return new ScreenTransferSuccessfulBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for screen_transfer_successful is invalid. Received: " + tag);
        }
      }
    }
    // Reached for layout ids outside the table, and for a table number that no case handles.
    return null;
  }

  /**
   * Overload for bindings over several root views. A null or empty array returns null at once. For
   * a known layout id it checks only that the first view carries a tag, throwing if not. Every
   * path then ends in return null, so for these 43 layouts this overload builds no binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Checking length here keeps views[0] below from throwing ArrayIndexOutOfBoundsException on an
    // empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is examined; the other elements of the array are never read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse of the tag checks in getDataBinder: turns a root-view tag string into its R.layout id.
   * Null and unknown tags both give 0. Example: layout-sw600dp/fragment_air_purifier_0 and
   * layout/fragment_air_purifier_0 both give R.layout.fragment_air_purifier, because the two
   * folders share one resource id.
   */
  @Override
  public int getLayoutId(String tag) {
    // Gives the same 0 as an unknown tag, without a map lookup.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxing a missing Integer would throw NullPointerException, hence the explicit null test
    // before returning.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the name registered for a bindable-property index in InnerBrLookup; for example, 5
   * gives headerTitle and 0 gives _all. An index outside 0 to 14 yields null, since
   * SparseArray.get returns null for a missing key, and that null is passed back unchanged.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds a new one-element list on each call, holding the data binding library's base adapters
   * mapper, so the library's own bindings are looked up alongside this app's.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single mapper added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Index-to-name table for bindable properties, filled once when the nested class is first
   * initialised, which happens on the first convertBrIdToString call. Indices run 0 to 14 with no
   * gaps, and the names after _all are in alphabetical order; the 15 given to the SparseArray is
   * its starting size and equals that count.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(15);

    static {
      // Index 0 is _all; the property names follow from 1.
      sKeys.put(0, "_all");
      sKeys.put(1, "confirmTransferVisibility");
      sKeys.put(2, "enterReceiverVisibility");
      sKeys.put(3, "firstSubInfo");
      sKeys.put(4, "firstSubInfoVisibility");
      sKeys.put(5, "headerTitle");
      sKeys.put(6, "majorInfo");
      sKeys.put(7, "model");
      sKeys.put(8, "performTransferVisibility");
      sKeys.put(9, "scanQrVisibility");
      sKeys.put(10, "secondSubInfo");
      sKeys.put(11, "secondSubInfoVisibility");
      sKeys.put(12, "title");
      sKeys.put(13, "transferSuccessfulVisibility");
      // Highest index, 14; convertBrIdToString returns null for 15 and above and for any negative
      // index.
      sKeys.put(14, "viewName");
    }
  }

  /**
   * Tag-to-layout-id table read only by getLayoutId and built on first access to sKeys. It holds
   * 45 entries for 43 layouts, because fragment_air_purifier and fragment_air_purifier_countdown
   * each have a plain and an sw600dp tag mapped to one id. Its keys are the same strings
   * getDataBinder compares against, so the two directions agree only while both lists name the
   * same tags.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(45);

    static {
      sKeys.put("layout/enter_transfer_otp_code_0", com.galrelia.smarthome.R.layout.enter_transfer_otp_code);
      // Two keys, one value: both air purifier tags resolve to R.layout.fragment_air_purifier,
      // which is how 45 entries cover 43 layouts.
      sKeys.put("layout-sw600dp/fragment_air_purifier_0", com.galrelia.smarthome.R.layout.fragment_air_purifier);
      sKeys.put("layout/fragment_air_purifier_0", com.galrelia.smarthome.R.layout.fragment_air_purifier);
      // The countdown layout follows the same pattern, with two folder tags sharing one layout id.
      sKeys.put("layout-sw600dp/fragment_air_purifier_countdown_0", com.galrelia.smarthome.R.layout.fragment_air_purifier_countdown);
      sKeys.put("layout/fragment_air_purifier_countdown_0", com.galrelia.smarthome.R.layout.fragment_air_purifier_countdown);
      sKeys.put("layout/fragment_deployer_0", com.galrelia.smarthome.R.layout.fragment_deployer);
      sKeys.put("layout/fragment_operator_0", com.galrelia.smarthome.R.layout.fragment_operator);
      sKeys.put("layout/fragment_project_filter_0", com.galrelia.smarthome.R.layout.fragment_project_filter);
      sKeys.put("layout/fragment_return_home_0", com.galrelia.smarthome.R.layout.fragment_return_home);
      sKeys.put("layout/fragment_user_receive_transfer_0", com.galrelia.smarthome.R.layout.fragment_user_receive_transfer);
      sKeys.put("layout/layout_bottom_big_button_0", com.galrelia.smarthome.R.layout.layout_bottom_big_button);
      sKeys.put("layout/layout_bottom_button_0", com.galrelia.smarthome.R.layout.layout_bottom_button);
      sKeys.put("layout/layout_filter_apartment_item_0", com.galrelia.smarthome.R.layout.layout_filter_apartment_item);
      sKeys.put("layout/layout_filter_building_item_0", com.galrelia.smarthome.R.layout.layout_filter_building_item);
      sKeys.put("layout/layout_filter_project_item_0", com.galrelia.smarthome.R.layout.layout_filter_project_item);
      sKeys.put("layout/layout_filter_province_item_0", com.galrelia.smarthome.R.layout.layout_filter_province_item);
      sKeys.put("layout/layout_filter_search_0", com.galrelia.smarthome.R.layout.layout_filter_search);
      sKeys.put("layout/layout_group4_textview_0", com.galrelia.smarthome.R.layout.layout_group4_textview);
      sKeys.put("layout/layout_header_black_0", com.galrelia.smarthome.R.layout.layout_header_black);
      sKeys.put("layout/layout_header_black_x_0", com.galrelia.smarthome.R.layout.layout_header_black_x);
      sKeys.put("layout/layout_header_white_0", com.galrelia.smarthome.R.layout.layout_header_white);
      sKeys.put("layout/layout_input_reason_return_0", com.galrelia.smarthome.R.layout.layout_input_reason_return);
      sKeys.put("layout/layout_notify_error_0", com.galrelia.smarthome.R.layout.layout_notify_error);
      sKeys.put("layout/layout_other_reason_0", com.galrelia.smarthome.R.layout.layout_other_reason);
      sKeys.put("layout/layout_reason_return_0", com.galrelia.smarthome.R.layout.layout_reason_return);
      sKeys.put("layout/lo_scan_qrcode_transfer_0", com.galrelia.smarthome.R.layout.lo_scan_qrcode_transfer);
      sKeys.put("layout/screen_accept_transfer_0", com.galrelia.smarthome.R.layout.screen_accept_transfer);
      sKeys.put("layout/screen_cancel_transfer_0", com.galrelia.smarthome.R.layout.screen_cancel_transfer);
      sKeys.put("layout/screen_enter_receiver_qr_mail_0", com.galrelia.smarthome.R.layout.screen_enter_receiver_qr_mail);
      sKeys.put("layout/screen_filter_apartment_0", com.galrelia.smarthome.R.layout.screen_filter_apartment);
      sKeys.put("layout/screen_filter_building_0", com.galrelia.smarthome.R.layout.screen_filter_building);
      sKeys.put("layout/screen_filter_main_0", com.galrelia.smarthome.R.layout.screen_filter_main);
      sKeys.put("layout/screen_filter_project_0", com.galrelia.smarthome.R.layout.screen_filter_project);
      sKeys.put("layout/screen_filter_province_0", com.galrelia.smarthome.R.layout.screen_filter_province);
      sKeys.put("layout/screen_input_otp_0", com.galrelia.smarthome.R.layout.screen_input_otp);
      sKeys.put("layout/screen_my_qr_code_0", com.galrelia.smarthome.R.layout.screen_my_qr_code);
      sKeys.put("layout/screen_o2u_perform_transfer_0", com.galrelia.smarthome.R.layout.screen_o2u_perform_transfer);
      sKeys.put("layout/screen_operator_enter_receiver_phoneno_0", com.galrelia.smarthome.R.layout.screen_operator_enter_receiver_phoneno);
      sKeys.put("layout/screen_receive_successful_0", com.galrelia.smarthome.R.layout.screen_receive_successful);
      sKeys.put("layout/screen_return_reason_0", com.galrelia.smarthome.R.layout.screen_return_reason);
      sKeys.put("layout/screen_transfer_confirm_transfer_0", com.galrelia.smarthome.R.layout.screen_transfer_confirm_transfer);
      sKeys.put("layout/screen_transfer_enter_phonenumber_0", com.galrelia.smarthome.R.layout.screen_transfer_enter_phonenumber);
      sKeys.put("layout/screen_transfer_failure_0", com.galrelia.smarthome.R.layout.screen_transfer_failure);
      sKeys.put("layout/screen_transfer_scan_qr_code_0", com.galrelia.smarthome.R.layout.screen_transfer_scan_qr_code);
      // Last key. There are 45 puts in total and each key is distinct, so no put here overwrites
      // an earlier one.
      sKeys.put("layout/screen_transfer_successful_0", com.galrelia.smarthome.R.layout.screen_transfer_successful);
    }
  }
}
