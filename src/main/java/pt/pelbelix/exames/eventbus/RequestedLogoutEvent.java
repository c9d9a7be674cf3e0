/*
 * Carries one string, the other device's name, which is set at construction and can be read or
 * replaced through its accessors.
 */
package pt.pelbelix.exames.eventbus;

public class RequestedLogoutEvent {

    String otherDeviceName;

    public RequestedLogoutEvent(String otherDeviceName) {
        this.otherDeviceName = otherDeviceName;
    }

    public String getOtherDeviceName() {
        return otherDeviceName;
    }

    public void setOtherDeviceName(String otherDeviceName) {
        this.otherDeviceName = otherDeviceName;
    }
}
