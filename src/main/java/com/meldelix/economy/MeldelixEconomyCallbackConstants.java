/*
 * Names shared between the Java store implementations and Unity. The ON_ values are method names
 * for Unity messages, and the rest are keys in the JSON sent with them. The map-based
 * sendUnityMessage adds storeFrontType and storeFrontLibVersion to each message it builds.
 */
package com.meldelix.economy;

public interface MeldelixEconomyCallbackConstants {
    public static final String ADDITIONAL_PROPERTIES = "additionalProperties";
    public static final String REQUEST_ID = "requestId";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ITEM_SKU = "itemSku";
    public static final String ITEM_SKUS = "itemSkus";
    public static final String STORE_FRONT_TYPE = "storeFrontType";
    /**
     * Passed as the method argument of UnityPlayer.UnitySendMessage on the callback object, so
     * renaming one changes which Unity method is invoked.
     */
    public static final String ON_ITEM_INFO_FETCH_COMPLETED = "OnItemInfoFetchCompleted";
    public static final String ON_PURCHASE_RESTORE_INITIATED = "OnPurchaseRestoreInitiated";
    public static final String ON_PURCHASE_RESTORE_COMPLETED = "OnPurchaseRestoreCompleted";
    public static final String ON_PURCHASE_RESTORE_ERROR = "OnPurchaseRestoreError";
    public static final String ON_PURCHASE_INITIATED = "OnPurchaseInitiated";
    public static final String ON_PURCHASE_SUCCESS = "OnPurchaseSuccess";
    public static final String ON_PURCHASE_ERROR = "OnPurchaseError";
    public static final String ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";

    public static final String TRANSACTION_ID = "transactionId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String DATE = "date";

    public static final String SIGNED_DATA = "signedData";
    public static final String SIGNATURE = "signature";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String STORE_FRONT_LIB_VERSION = "storeFrontLibVersion";

    /**
     * Value sent under STORE_FRONT_LIB_VERSION with each map-based message.
     */
    public static final String MECO_NATIVE_LIB_VERSION = "2.13";
    public static final String VARIANT_CODE = "variantCode";
    public static final String USER_ID = "userId";
    /**
     * Unlike the other keys this one is snake case; it goes into the OnPurchaseInitiated JSON
     * exactly as written.
     */
    public static final String TRACKING_ID = "tracking_id";
}
