// Stand-in for the iFlytek MSC SDK (not served): an error with its MSC code, e.g. 10118 when no
// speech was heard, 20006 when the microphone could not be opened.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
