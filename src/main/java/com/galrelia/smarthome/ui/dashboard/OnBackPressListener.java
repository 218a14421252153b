package com.galrelia.smarthome.ui.dashboard;

/**
 * Implemented by screens that can consume the hardware back press themselves.
 */
public interface OnBackPressListener {

    /**
     * Interface callback ấn nút back cứng
     *
     * @return Trả về True nghĩa là tự đảm nhiệm việc bắt sự kiện back nên control không tự xử lý thêm nữa
     * False thì tiếp tục xử lý event back của control.
     */
    boolean onBackPressed();
}
