package com.meldelix.sdk.zap.model;

/**
 * The reward that an incentivized ad grants, such as a type of currency and its amount.
 */
public class IncentivizedReward {
    private final String mType;
    /**
     * Held as text even for an amount, e.g. "100".
     */
    private final String mValue;

    public IncentivizedReward(String type, String value) {
        mType = type;
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
