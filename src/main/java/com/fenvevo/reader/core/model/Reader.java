package com.fenvevo.reader.core.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevo.reader.core.CardReaderHelper;

import java.util.Objects;
import java.util.UUID;

public class Reader {

    /**
     * Each constant carries a lowercase display name, such as "pin+ lite" for PIN_PLUS_LITE.
     */
    public enum Type {
        PIN_PLUS("pin+"),
        PIN_PLUS_LITE("pin+ lite"),
        AIR("air"),
        AIR_LITE("air lite"),
        THREE_G("3g"),
        SOLO("solo"),
        PIN_PLUS_CLESS("pin+ cless");

        private String mSumUpName;

        Type(String sumUpName) {
            mSumUpName = sumUpName;
        }

        /**
         * The deprecated name string stays readable for callers that still match readers by it.
         */
        @Deprecated
        public String getSumUpName() {
            return mSumUpName;
        }
    }

    private Type mReaderType;
    private String mAddress;
    private String mName;
    private UUID mServiceUUID;
    private String mMainSoftwareVersion;
    private boolean mIsPinPlusWuble;
    private boolean mIsPinPlusCSR;

    /**
     * Class that represents a card reader
     *
     * @param readerType the {@link Type} of the card reader
     * @param address the address of the bluetooth connected device
     * @param name the name of the bluetooth connected device
     */
    public Reader(@NonNull Type readerType,
                  @Nullable String address,
                  @Nullable String name,
                  @NonNull UUID serviceUUID,
                  @Nullable String mainSoftwareVersion) {
        Objects.requireNonNull(readerType);
        Objects.requireNonNull(serviceUUID);

        mReaderType = readerType;
        mAddress = address;
        mName = name;
        mServiceUUID = serviceUUID;
        mMainSoftwareVersion = mainSoftwareVersion;
        // PIN+ variant flags are derived from the service UUID
        mIsPinPlusWuble = isPinPlusWuble();
        mIsPinPlusCSR = isPinPlusCSR();
    }

    /**
     * Class that represents a card reader
     *
     * @deprecated Use
     * {@link #Reader(Type, String, String, UUID, String)}
     * instead
     *
     * @param readerType the {@link Type} of the card reader
     * @param address the address of the bluetooth connected device
     * @param name the name of the bluetooth connected device
     */
    @Deprecated
    public Reader(@NonNull Type readerType,
                  @Nullable String address,
                  @Nullable String name,
                  @NonNull UUID serviceUUID,
                  @Nullable String mainSoftwareVersion,
                  boolean isPinPlusWuble,
                  boolean isPinPlusCSR) {
        // Only the type and service UUID are required; address, name and software version may stay
        // null.
        Objects.requireNonNull(readerType);
        Objects.requireNonNull(serviceUUID);

        mReaderType = readerType;
        mAddress = address;
        mName = name;
        mServiceUUID = serviceUUID;
        mMainSoftwareVersion = mainSoftwareVersion;
        // Unlike the other constructor, these flags are taken as given and are not checked against
        // the service UUID, so they can disagree with it.
        mIsPinPlusWuble = isPinPlusWuble;
        mIsPinPlusCSR = isPinPlusCSR;
    }

    @Nullable
    public String getAddress() {
        return mAddress;
    }

    public boolean getIsPinPlusCSR() {
        return mIsPinPlusCSR;
    }

    public boolean getIsPinPlusWuble() {
        return mIsPinPlusWuble;
    }

    /**
     * May return null, because the constructors accept a null software version.
     */
    public String getMainSoftwareVersion() {
        return mMainSoftwareVersion;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public Type getReaderType() {
        return mReaderType;
    }

    @NonNull
    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    /**
     * Derived only from the service UUID; the reader type and name play no part.
     */
    private boolean isPinPlusCSR() {
        return CardReaderHelper.isPinPlusCSR(getServiceUUID());
    }

    private boolean isPinPlusWuble() {
        return CardReaderHelper.isPinPlusWuble(getServiceUUID());
    }
}
