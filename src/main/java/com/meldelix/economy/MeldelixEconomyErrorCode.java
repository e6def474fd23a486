package com.meldelix.economy;

/**
 * Set of constant error codes to use with send message
 * 
 */
public interface MeldelixEconomyErrorCode {
    /** Developer error, such as not providing required data */
    public static final String DEVELOPER_ERROR = "DeveloperError";

    /**
     * Error related to communication with the billing service
     */
    public static final String SERVER_COMMUNICATION_ERROR = "ServerCommunicationError";
    /** Billing is not supported by the device */
    public static final String BILLING_NOT_SUPPORTED = "BillingNotSupported";
    /** Received a transaction set that cannot be parsed */
    public static final String PARSE_ERROR = "ParseError";
    /** An unknown error occured */
    public static final String UNKNOWN_ERROR = "UnknownError";
    /** The SKU is invalid or the item is unavailable */
    public static final String INVALID_SKU = "InvalidSku";
    /** Unable to complete a restoration operation */
    public static final String FAILED_TO_RESTORE = "FailedToRestore";
}
