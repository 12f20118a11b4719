/*
 * Resolves a card reader's write, read, power-state and wake GATT characteristics by
 * subclass-supplied UUIDs once its service is found, and enables power-state notifications only
 * when all four exist. A missing one throws on internal builds and reports a communication failure
 * otherwise. It also installs an AirInputCacheManager in prepare and sends the reader's Bluetooth
 * name as the wake-up message.
 */
package com.fenvevo.reader.core.pinplus.transport;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.reader.core.CardReaderManager;
import com.fenvevo.reader.core.model.ReaderParameters;
import com.fenvevo.reader.core.pinplus.AirInputCacheManager;

import java.util.UUID;

abstract class BtSmartAirLikeTransport extends BtSmartTransport {

    public BtSmartAirLikeTransport(Context context, TransportListener listener, ReaderParameters parameters) {
        super(context, listener, parameters);
    }

    @Override
    public void prepare() {
        // super.prepare() is not called, so only this cache manager is set up here.
        mCacheManager = new AirInputCacheManager(this);
    }

    @Override
    protected void onCardReaderServiceFound(BluetoothGattService service) {
        // Each lookup returns null when the service lacks that UUID, and the check below relies on
        // that.
        mWriteCharacteristic = service.getCharacteristic(getWriteToPeripheralCharacteristicUUID());
        mReadCharacteristic = service.getCharacteristic(getReadFromPeripheralCharacteristicUUID());
        mPowerStateCharacteristic = service.getCharacteristic(getPowerStateCharacteristicUUID());
        mWakeCharacteristic = service.getCharacteristic(getConnectCharacteristicUUID());

        if (isMissingCharacteristics()) {
            Log.w("One or more characteristics are missing");

            // Internal builds fail loudly with the missing fields listed, while other builds take
            // the normal communication-failure path instead of crashing.
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throwMissingCharacteristicsException();
            } else {
                onCommunicationFailed();
            }
        } else {
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        }
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // Uses the platform default charset, with no terminator or length prefix added.
        return mReaderParameters.getBluetoothName().getBytes();
    }

    protected abstract UUID getWriteToPeripheralCharacteristicUUID();

    protected abstract UUID getReadFromPeripheralCharacteristicUUID();

    protected abstract UUID getPowerStateCharacteristicUUID();

    protected abstract UUID getConnectCharacteristicUUID();

    private boolean isMissingCharacteristics() {
        return mWriteCharacteristic == null || mReadCharacteristic == null
                || mPowerStateCharacteristic == null || mWakeCharacteristic == null;
    }

    /**
     * Lists all four fields, with absent ones printed as null, so the message shows which lookups
     * failed.
     */
    private void throwMissingCharacteristicsException() {
        String writeText = "write characteristic = " + mWriteCharacteristic + "\n";
        String readText = "read characteristic = " + mReadCharacteristic + "\n";
        String powerText = "power characteristic = " + mPowerStateCharacteristic + "\n";
        String wakeText = "wake characteristic = " + mWakeCharacteristic + "\n";

        String characteristicsDataLog = writeText + readText + powerText + wakeText;

        throw new IllegalStateException("Characteristics cannot be null:\n" + characteristicsDataLog);
    }
}
