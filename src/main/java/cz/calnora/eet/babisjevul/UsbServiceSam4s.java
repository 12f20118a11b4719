package cz.calnora.eet.babisjevul;

/**
 * USB link to the Sam4s cash register: the template connects the device given by START and
 * ADDRESS and writes the DATA of each SEND (the receipt barcode string from Sam4s); what the
 * register answers is discarded, as in BluetoothServiceSam4s.
 */
public class UsbServiceSam4s extends UsbServiceTemplate {
}
