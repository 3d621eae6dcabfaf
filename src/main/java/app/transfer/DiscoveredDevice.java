/*
 * Immutable description of a discovered device, with field-by-field equals, a matching hashCode
 * and a readable toString. The constructor's mask bits override three optional arguments
 * regardless of what was passed: 0x10 sets pairingCode to null, 0x20 sets deviceType to "other",
 * and 0x40 sets model to "".
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

public final class DiscoveredDevice {

    public final String deviceId;

    public final String deviceName;
    public final String ticket;
    public final String address;

    /**
     * May be null; hashCode and equals handle that case.
     */
    public final String pairingCode;

    public final String deviceType;

    public final String model;

    public DiscoveredDevice(String deviceId, String deviceName, String ticket, String address,
    String pairingCode, String deviceType, String model, int mask) {
        String pairingCode2;
        String deviceType2;
        String model2;

        // Only deviceId is checked for null here.
        Intrinsics.checkNotNullParameter(deviceId, "id");

        pairingCode2 = pairingCode;
        deviceType2 = deviceType;
        model2 = model;

        // Bits of mask select default values for the optional fields
        if ((mask & 0x10) != 0) {
            pairingCode2 = null;
        }

        // Example: mask 0x30 gives a null pairingCode and deviceType "other", while model keeps
        // the passed value.
        if ((mask & 0x20) != 0) {
            deviceType2 = "other";
        }

        if ((mask & 0x40) != 0) {
            model2 = "";
        }

        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.ticket = ticket;
        this.address = address;
        this.pairingCode = pairingCode2;
        this.deviceType = deviceType2;
        this.model = model2;
    }

    @Override
    public String toString() {
        return "DiscoveredDevice(id="
                + deviceId
                + ", name="
                + deviceName
                + ", ticket="
                + ticket
                + ", address="
                + address
                + ", pairingCode="
                + pairingCode
                + ", deviceType="
                + deviceType
                + ", model="
                + model
                + ")";
    }

    @Override
    public int hashCode() {
        // Fields are combined in declaration order with multiplier 31, so devices that are equal
        // under equals also get equal hashes.
        int result = deviceId.hashCode();
        result = result * 31 + deviceName.hashCode();
        result = result * 31 + ticket.hashCode();
        result = result * 31 + address.hashCode();
        // A null pairingCode contributes 0.
        int codeHash = pairingCode == null ? 0 : pairingCode.hashCode();
        result = result * 31 + codeHash;
        result = result * 31 + deviceType.hashCode();
        result = result * 31 + model.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // instanceof also rejects null.
        if (!(other instanceof DiscoveredDevice)) {
            return false;
        }

        DiscoveredDevice candidate = (DiscoveredDevice) other;
        // Fields are compared in the same order they are hashed, and the first mismatch returns
        // false.
        if (!Intrinsics.areEqual(deviceId, candidate.deviceId)) {
            return false;
        }

        if (!Intrinsics.areEqual(deviceName, candidate.deviceName)) {
            return false;
        }

        if (!Intrinsics.areEqual(ticket, candidate.ticket)) {
            return false;
        }

        if (!Intrinsics.areEqual(address, candidate.address)) {
            return false;
        }

        if (!Intrinsics.areEqual(pairingCode, candidate.pairingCode)) {
            return false;
        }

        if (!Intrinsics.areEqual(deviceType, candidate.deviceType)) {
            return false;
        }

        return Intrinsics.areEqual(model, candidate.model);
    }
}
