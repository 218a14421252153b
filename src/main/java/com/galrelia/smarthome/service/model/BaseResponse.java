package com.galrelia.smarthome.service.model;

/**
 * The cloud's answer envelope: success flag, HTTP-like code, message, error code and the payload.
 */
public class BaseResponse<T> {
    private boolean success;
    private int code;
    private String message;
    private String error_code;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getError_code() {
        return error_code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
