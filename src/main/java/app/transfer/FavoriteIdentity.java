/*
 * Immutable snapshot of a peer's identity: code, endpoint id, display name, optional ticket and
 * online state. The retry path compares its endpointId with the endpoint behind a stored ticket,
 * and sends with its ticket only when online is true and the ticket is not blank. Equality
 * compares all five fields.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

public final class FavoriteIdentity {
    public final String code;
    public final String endpointId;
    public final boolean online;
    public final String name;
    public final String ticket;

    public FavoriteIdentity(String code, String endpointId, String name, String ticket, boolean online) {
        this.code = code;
        this.endpointId = endpointId;
        this.name = name;
        this.ticket = ticket;
        this.online = online;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FavoriteIdentity)) {
            return false;
        }
        FavoriteIdentity favoriteIdentity = (FavoriteIdentity) obj;
        if (!Intrinsics.areEqual(this.code, favoriteIdentity.code) || !Intrinsics.areEqual(this.endpointId, favoriteIdentity.endpointId) || !Intrinsics.areEqual(this.name, favoriteIdentity.name) || !Intrinsics.areEqual(this.ticket, favoriteIdentity.ticket) || this.online != favoriteIdentity.online) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains code, endpointId and name with multiplier 31, and code must be non-null because
        // it is dereferenced.
        int hash = TextUtils2.combineHash(this.name, TextUtils2.combineHash(this.endpointId, this.code.hashCode() * 31, 31), 31);
        String ticket = this.ticket;
        // A null ticket contributes 0, and online is the last term, added without a further
        // multiply.
        return Boolean.hashCode(this.online) + ((hash + (ticket == null ? 0 : ticket.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        String code = this.code;
        String endpointId = this.endpointId;
        String name = this.name;
        String ticket = this.ticket;
        boolean online = this.online;
        // Produces FavoriteIdentity(code=..., endpointId=..., name=..., ticket=..., online=...),
        // with null fields printed as null.
        StringBuilder sb = new StringBuilder("FavoriteIdentity(code=");
        sb.append(code);
        sb.append(", endpointId=");
        sb.append(endpointId);
        sb.append(", name=");
        sb.append(name);
        sb.append(", ticket=");
        sb.append(ticket);
        sb.append(", online=");
        sb.append(online);
        sb.append(")");
        return sb.toString();
    }
}
