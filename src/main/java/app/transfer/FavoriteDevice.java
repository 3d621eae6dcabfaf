/*
 * Mutable record for a saved peer, where code, alias, ticket, online and identityChanged can
 * change after construction but endpointId is fixed. The constructor resolves optional arguments
 * from a bit mask. equals, hashCode and toString cover all six fields, so changing any mutable
 * field also changes the hash of an instance already held in a hashed collection.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

public final class FavoriteDevice {

    public String code;
    public final String endpointId;
    public String alias;
    public String ticket;
    public boolean online;
    public boolean identityChanged;

    // Bits of defaultsMask select the default value for the optional ticket and online arguments.
    public FavoriteDevice(String code, String endpointId, String alias, String ticket, boolean online, int defaultsMask) {
        // Bit 8 discards the passed ticket and stores null, and bit 16 forces online to false. For
        // example, mask 24 yields ticket null and online false whatever was passed.
        ticket = (defaultsMask & 8) != 0 ? null : ticket;
        online = (defaultsMask & 16) != 0 ? false : online;
        this.code = code;
        this.endpointId = endpointId;
        this.alias = alias;
        this.ticket = ticket;
        this.online = online;
        // Not a constructor argument, so every new device starts with identityChanged false.
        this.identityChanged = false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FavoriteDevice)) {
            return false;
        }
        FavoriteDevice favoriteDevice = (FavoriteDevice) obj;
        if (!Intrinsics.areEqual(this.code, favoriteDevice.code) || !Intrinsics.areEqual(this.endpointId, favoriteDevice.endpointId) || !Intrinsics.areEqual(this.alias, favoriteDevice.alias) || !Intrinsics.areEqual(this.ticket, favoriteDevice.ticket) || this.online != favoriteDevice.online || this.identityChanged != favoriteDevice.identityChanged) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // code is dereferenced directly, so a null code throws, while a null ticket contributes 0
        // below.
        int hash = TextUtils2.combineHash(this.alias, TextUtils2.combineHash(this.endpointId, this.code.hashCode() * 31, 31), 31);
        String ticket = this.ticket;
        return Boolean.hashCode(this.identityChanged) + ((Boolean.hashCode(this.online) + ((hash + (ticket == null ? 0 : ticket.hashCode())) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String code = this.code;
        String alias = this.alias;
        String ticket = this.ticket;
        boolean online = this.online;
        boolean identityChanged = this.identityChanged;
        return "FavoriteDevice(code=" + code + ", endpointId=" + this.endpointId + ", alias=" + alias + ", ticket=" + ticket + ", online=" + online + ", identityChanged=" + identityChanged + ")";
    }
}
