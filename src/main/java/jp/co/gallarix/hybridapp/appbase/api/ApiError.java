/*
 * Carries the numeric code and text of a failed API call; sendError turns it into the object the
 * page receives.
 */
package jp.co.gallarix.hybridapp.appbase.api;

/**
 * An error answered to the page as {"code": code, "message": message}.
 */
public final class ApiError {

    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

}
