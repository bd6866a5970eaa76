package com.miravex.cumo.cordova.plugins;

/**
 * Parent class of data transfer objects between Java and Javascript
 */
public class AbstractDto {

	public String mMessage;
    /**
     * The status is stored as the enum ordinal. 0 is OK, so a new DTO reports OK until set
     * otherwise.
     */
    public int mResponseStatus = 0;
    public int mResultCode;

    /**
     * Enumeration for response states
     */
    public enum ResponseStatus {
        /**
         * Request was processed successful
         */
        OK,
        /**
         * Request was canceled
         */
        CANCELED,
        /**
         * Request has caused an error
         */
        ERROR,
        /**
         * System is running in TEST mode
         */
        TEST_ON,
        /**
         * System is running in PROD mode
         */
        TEST_OFF
    }

    public AbstractDto(){}
    
    
    /**
     * Response message
     * @return response message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Request response status
     * @return response status
     */
    public ResponseStatus getResponseStatus() {
        // mResponseStatus must lie between 0 and 4. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return ResponseStatus.values()[mResponseStatus];
    }

    /**
     * Get native platform request result code
     * @return result code
     */
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * Response message
     * @param pMessage the text-based message containing some user information if needed
     */
    public void setMessage(String pMessage) {
        mMessage = pMessage;
    }

    /**
     * Request response status
     * @param responseStatus the enum containing the status on the returning call
     */
    public void setResponseStatus(ResponseStatus responseStatus) {
        // Stored values depend on constant order, so reordering ResponseStatus changes their
        // meaning. A null argument throws NullPointerException.
        mResponseStatus = responseStatus.ordinal();
    }

    /**
     * Native platform request result code
     * @param pResultCode the resultCode
     */
    public void setResultCode(int pResultCode) {
        mResultCode = pResultCode;
    }

}
