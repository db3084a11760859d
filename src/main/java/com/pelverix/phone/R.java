package com.pelverix.phone;

/**
 * Phone-flavor resource references.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Theme_Pelverix = 2131427338;
    }
}
