package com.garrobex.security.detect;

import com.solmetro.gd.ndkproxy.util.FileList;

/**
 * Base class for content checks. Subclasses receive the results in <code>onCheckResult</code>.
 */
public abstract class ContentChecker {

    /**
     * Field initializers run before this body, so fileList already exists here although it is
     * declared at the end. Results reach onCheckResult through this delegate.
     */
    public ContentChecker() {
        fileList.init();
        fileList.setDelegate(this);
    }

    /**
     * Reports the result of a content check.
     * 
     * @param docHandle handle of the checked document
     * @param result result of the check
     *
     */

     public abstract void onCheckResult (long docHandle, CheckResult result);


    /**
     * Indicates type of message to be inspected
     *
     */
    public enum MsgType {

        GENERIC,
        SMS,
    }

    /**
     * Indicates result of document inspection
     *
     */

    public enum CheckResult {

        SAFE(0),
        UNSAFE(1),
        UNAVAILABLE(2),;

        private int code;

        CheckResult(int i) {
            this.code = i;
        }

        /**
         * Only codes 0, 1 and 2 match; any other code returns null.
         */
        public static CheckResult valueOf(long i) {

            for (CheckResult type : CheckResult.values()) {
                if (type.code == i)
                    return type;
            }
            return null;

        }
    }

    private FileList fileList = new FileList();

};
