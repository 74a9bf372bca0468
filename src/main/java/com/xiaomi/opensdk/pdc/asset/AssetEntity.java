/*
 * Immutable description of a stored asset by type, server asset ID and size. Uploads return it and
 * downloads take it as input, and equality compares all three fields.
 */
package com.xiaomi.opensdk.pdc.asset;

public class AssetEntity {
    public final String type;
    public final String assetID;
    public final long size;

    public AssetEntity(String type, String assetID, long size) {
        this.type = type;
        this.assetID = assetID;
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AssetEntity) {
            AssetEntity that = (AssetEntity) o;
            // This instance's type and assetID must be non-null, because they are dereferenced
            // before the other object's fields.
            return this.type.equals(that.type) &&
                    this.assetID.equals(that.assetID) &&
                    this.size == that.size;
        }
        return false;
    }

    @Override
    public String toString() {
        return "type:" + type + "; assetID:" + assetID + "; size:" + size;
    }
}
