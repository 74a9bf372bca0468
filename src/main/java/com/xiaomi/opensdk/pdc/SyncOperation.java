/*
 * Declares the execute contract shared by sync operations and the Result they return: success
 * flag, description, error type, retry time and a raw result string, all fixed at construction.
 */
package com.xiaomi.opensdk.pdc;

public interface SyncOperation {

    public static class Result {

        private boolean mIsSuccess;
        private String mDescription;
        private Constants.ErrorType mErrorType;
        private long mRetryTime;
        private String mResult;

        public boolean isSuccess() {
            return mIsSuccess;
        }

        public String getResult() {
            return mResult;
        }

        public String getDescription() {
            return mDescription;
        }

        public long getRetryTime() {
            return mRetryTime;
        }

        /**
         * Return error type when isSuccess() == false; may be null.
         */
        public Constants.ErrorType getErrorType() {
            return mErrorType;
        }

        /**
         * True only for RETRIABLE_ERROR, so a null error type counts as neither retriable nor any
         * other type.
         */
        public boolean isRetriable() {
            return mErrorType == Constants.ErrorType.RETRIABLE_ERROR;
        }

        public Result(boolean isSuccess, String description, Constants.ErrorType errorType,
                long retryTime, String result) {
            mIsSuccess = isSuccess;
            mDescription = description;
            mErrorType = errorType;
            mRetryTime = retryTime;
            mResult = result;
        }
    }

    /**
     * Failure can come either as a Result with isSuccess() false or as a thrown SyncException, and
     * callers must handle both.
     */
    public Result execute() throws SyncException;

}
