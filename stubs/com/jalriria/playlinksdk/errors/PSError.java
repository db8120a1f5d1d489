// Stand-in for the PlayLink SDK (a player-services SDK, not served): an SDK error with its code and
// the optional error of the service behind it (HTTP code and its list of code/message entries).
package com.jalriria.playlinksdk.errors;

import java.util.ArrayList;

public class PSError extends Exception {
    private final int mErrorCode;
    private final ThirdPartyError mThirdPartyError;

    public PSError(int errorCode, String message, ThirdPartyError thirdPartyError) {
        super(message);
        mErrorCode = errorCode;
        mThirdPartyError = thirdPartyError;
    }

    public int getErrorCode() { return mErrorCode; }

    public ThirdPartyError getThirdPartyError() { return mThirdPartyError; }

    public static class ThirdPartyError {
        public final int mErrorCode;
        private final ArrayList<ErrorInfo> mErrorInfos = new ArrayList<>();

        public ThirdPartyError(int httpCode) { mErrorCode = httpCode; }

        public ThirdPartyError add(String code, String message) {
            mErrorInfos.add(new ErrorInfo(code, message));
            return this;
        }

        public ArrayList<ErrorInfo> getErrorInfos() { return mErrorInfos; }

        public static class ErrorInfo {
            public final String code;
            public final String message;

            ErrorInfo(String code, String message) {
                this.code = code;
                this.message = message;
            }
        }
    }
}
