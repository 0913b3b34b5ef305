/*
 * Stand-in for the VK SDK's VKError: a failed request; an error of the API itself is in apiError.
 */
package com.vk.sdk.api;

public class VKError {
    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;

    public int errorCode;
    public String errorMessage;
    public VKError apiError;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    static VKError api(int code, String message) {
        VKError error = new VKError(VK_API_ERROR);
        error.errorMessage = message;
        error.apiError = new VKError(code);
        error.apiError.errorMessage = message;
        return error;
    }
}
