// Stand-in for com.rt.printerlibrary.setting.TextSetting of the thermal-printer library (written from cz.calnora.DeviceImachine, DeviceImachineSerial
// and DeviceImachineUsb). Not vendor code.
package com.rt.printerlibrary.setting;

public class TextSetting {
}
