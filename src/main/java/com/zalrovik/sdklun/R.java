package com.zalrovik.sdklun;

/**
 * SDK 自己的资源索引。
 */
public final class R {

    /** 私有构造，阻止 new R()。 */
    private R() {
    }

    /** string 资源索引子类。 */
    public static final class string {
        private string() {}

        /** Facebook App ID。 */
        public static int facebook_app_id = 0x7f0e0048;

        /** Facebook Client Token。 */
        public static int facebook_client_token = 0x7f0e0049;

        /** Facebook login protocol scheme。 */
        public static int fb_login_protocol_scheme = 0x7f0e004d;
    }

    /** xml 资源索引子类。 */
    public static final class xml {
        private xml() {}

        /** Data extraction rules。 */
        public static int data_extraction_rules = 0x7f110003;

        /** Auto-backup rules。 */
        public static int backup_rules = 0x7f110001;

        /** Network security config。 */
        public static int network_security_config = 0x7f110005;
    }
}
