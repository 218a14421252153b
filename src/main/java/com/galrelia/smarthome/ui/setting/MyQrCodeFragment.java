/*
 * Shows a QR code that carries the signed-in account's invite data. When the view is created, it
 * reads the stored customer id. If that id is not empty, it builds a UserInvite from the id and
 * the stored account role and serializes it to JSON with the base class's Gson. The JSON's UTF-8
 * bytes are Base64-encoded and rendered as a black-and-white bitmap into the image view. With no
 * customer id, or if encoding fails, the image view is left unchanged and the failure is only
 * printed.
 */
package com.galrelia.smarthome.ui.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.model.invitation.UserInvite;
import com.galrelia.smarthome.utils.AppTokenManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MyQrCodeFragment extends BaseFragment {
    private static final String TAG = "MyQrCodeFragment";
    private static final String API_NAME_GET_ACCOUNT_INFO = "GetAccountInfo";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        initProgressDialog();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_qrcode, container, false);
        // Returning true consumes every touch on the root view, so touches do not reach whatever
        // lies beneath this fragment.
        view.setOnTouchListener((v, event) -> true);
        setMarginStatusBar(view, R.id.height_status_bar);
        view.findViewById(R.id.back).setOnClickListener(v -> backFragment(1));
        getAccountInfo(view);
        return view;
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    private void getAccountInfo(View view) {
        Context context = getContext();
        String customerId = AppTokenManager.getInstance().getCustomerId(context);
        Log.d(TAG, "userId: " + customerId);
        // TextUtils.isEmpty covers both null and empty, so no code is drawn for a missing id.
        if (!TextUtils.isEmpty(customerId)) {
            generateQrCode(customerId, view);
        }
    }

    private void generateQrCode(String userId, View view) {
        Context context = getContext();
        String role = AppTokenManager.getInstance().getAccountRole(context);
        UserInvite userInvite = new UserInvite(userId, role);
        String userInviteJsonString = mGson.toJson(userInvite);
        byte[] encodeBytes = userInviteJsonString.getBytes(StandardCharsets.UTF_8);
        // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline, and those
        // newlines become part of the QR text.
        String finalText = Base64.encodeToString(encodeBytes, Base64.DEFAULT);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, Object> encodeHints = new HashMap<>();
        encodeHints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H lets a reader recover roughly 30% damaged codewords, at the cost of a denser
        // code.
        encodeHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try {
            // 512 is a minimum size: QRCodeWriter scales the code up in whole-module steps and
            // pads the rest as margin, so the real size is read back from the matrix.
            BitMatrix bitMatrix = qrCodeWriter.encode(finalText, BarcodeFormat.QR_CODE, 512, 512, encodeHints);
            final int QR_WIDTH = bitMatrix.getWidth();
            final int QR_HEIGHT = bitMatrix.getHeight();
            // RGB_565 is enough for two colours and uses half the memory of ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.RGB_565);
            for (int x = 0; x < QR_WIDTH; x++) {
                for (int y = 0; y < QR_HEIGHT; y++) {
                    // A set matrix cell is a dark module, so it is drawn black and everything else
                    // white.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ImageView qrCodeImageView = view.findViewById(R.id.qr_code_image);
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException ex) {
            // Only printed, so the screen stays without a code.
            ex.printStackTrace();
        }
    }
}
