/*
 * Carries one package's identity, version, install times, compile SDK bounds and permission code
 * across a Parcel. writeToParcel writes the fields after a 4-byte size prefix that it fills in
 * afterwards. readFromParcel uses that size to read only as many fields as the writer sent, in the
 * same fixed order, and then seeks to the record's end. Both methods must therefore keep the field
 * order in step.
 */
package com.oplus.privacysandbox;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class PAInfo implements Parcelable {
    public String PAId;
    public String appId;
    public String category;
    public String versionName;
    /**
     * Numeric fields start at zero and strings at null, and a record that ends early leaves them
     * at these values.
     */
    public long versionCode = 0;
    public long firstInstallTime = 0;
    public long lastUpdateTime = 0;
    public int compileSdkVersionMin = 0;
    public int compileSdkVersionMax = 0;
    public int permissionCode = 0;

    public static final Creator<PAInfo> CREATOR = new ParcelableInfoCreator(2);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Before each field it compares the bytes consumed since startPos with the size prefix, so
     * reading stops once the record is used up. For example, a size of 4 covers only the prefix
     * itself, so no field is read and all keep their defaults.
     */
    public final void readFromParcel(Parcel in) {
        int startPos = in.dataPosition();
        int length = in.readInt();
        try {
            // The prefix counts its own 4 bytes, so a smaller size cannot come from writeToParcel.
            if (length < 4) {
                throw new android.os.BadParcelableException("Parcelable too small");
            } else if (in.dataPosition() - startPos >= length) {
            } else {
                this.category = in.readString();
                if (in.dataPosition() - startPos >= length) {
                } else {
                    this.appId = in.readString();
                    if (in.dataPosition() - startPos >= length) {
                    } else {
                        this.PAId = in.readString();
                        if (in.dataPosition() - startPos >= length) {
                        } else {
                            this.versionCode = in.readLong();
                            if (in.dataPosition() - startPos >= length) {
                            } else {
                                this.versionName = in.readString();
                                if (in.dataPosition() - startPos >= length) {
                                } else {
                                    this.firstInstallTime = in.readLong();
                                    if (in.dataPosition() - startPos >= length) {
                                    } else {
                                        this.lastUpdateTime = in.readLong();
                                        if (in.dataPosition() - startPos >= length) {
                                        } else {
                                            this.compileSdkVersionMin = in.readInt();
                                            if (in.dataPosition() - startPos >= length) {
                                            } else {
                                                this.compileSdkVersionMax = in.readInt();
                                                if (in.dataPosition() - startPos >= length) {
                                                } else {
                                                    this.permissionCode = in.readInt();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Guards startPos + length against int overflow: with startPos 100 and length
            // Integer.MAX_VALUE - 50, 100 exceeds 50, so it throws instead of seeking to a
            // negative position.
            if (startPos > Integer.MAX_VALUE - length) {
                throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            }

            // Seeking to the record's end skips any trailing fields this reader does not know.
            in.setDataPosition(startPos + length);
        } catch (Throwable t) {
            // On a failed read the position is still moved past the record before the error is
            // rethrown, so later reads start after this record.
            if (startPos > Integer.MAX_VALUE - length) {
                throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            }

            in.setDataPosition(startPos + length);
            throw t;
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int parcelableFlags) {
        int startPos = out.dataPosition();
        // Placeholder for the size, overwritten once the real length is known.
        out.writeInt(0);
        out.writeString(this.category);
        out.writeString(this.appId);
        out.writeString(this.PAId);
        out.writeLong(this.versionCode);
        out.writeString(this.versionName);
        out.writeLong(this.firstInstallTime);
        out.writeLong(this.lastUpdateTime);
        out.writeInt(this.compileSdkVersionMin);
        out.writeInt(this.compileSdkVersionMax);
        out.writeInt(this.permissionCode);
        int endPos = out.dataPosition();
        out.setDataPosition(startPos);
        // The stored size is measured from startPos, so it includes the prefix: fields taking 60
        // bytes give 64.
        out.writeInt(endPos - startPos);
        out.setDataPosition(endPos);
    }
}
