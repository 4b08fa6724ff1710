package com.lge.lifetracker.extensionapi;

/**
 * Resources
 */
public final class R {
    /**
     * String Resources
     */
    public static final class string {
        /**
         * LGHealth Api String Application Name
         */
        @SuppressWarnings("unused")
        public static final int app_name = 2131099666;
    }
}
