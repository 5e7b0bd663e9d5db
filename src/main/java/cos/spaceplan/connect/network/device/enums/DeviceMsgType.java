/*
 * Lists the device message types. getIndex is the constant's ordinal, so PING is 0, and reordering
 * the constants changes the indexes.
 */
package cos.spaceplan.connect.network.device.enums;

public enum DeviceMsgType {

    PING;

    public int getIndex() {
        return ordinal();
    }
}
