/*
 * Shared keys: intent extra names passed between components and the recent contacts file name.
 */
package cherry.constant;

public class Constant {

    public static final String INTENT_CONTACT_KEY = "contacts";
    public static final String INTENT_QR_CONTENT = "qr_content";
    public static final String APP_TOKEN = "app_token";

    public static final String FILE_RECENT_CONTACTS = "file_recent_contact.ser";
}
