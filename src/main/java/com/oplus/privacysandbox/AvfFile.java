/*
 * Describes, as parcelables, the files sent to the VM: an AvfFile holds a tagged Content plus the
 * file's size and digest, and the Content's tag selects whether its payload is a SecAppZipFile,
 * LibZipFile or PermFile. Each class writes and reads its fields in one fixed order, and Content
 * writes its tag before the payload because the reading side needs the tag to pick the payload's
 * creator.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes one file sent to the VM: what it holds, its size and its digest.
 */
public class AvfFile implements Parcelable {
    public Content content;
    public long size;
    public byte[] digest;

    public static final Creator<AvfFile> CREATOR = new AvfFileCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the same order writeToParcel writes (content, size, digest); reordering either
     * side shifts every later field.
     */
    public final void readFromParcel(Parcel in) {
        content = in.readTypedObject(Content.CREATOR);
        size = in.readLong();
        // A digest written as null comes back as null here, so readers of digest must allow for
        // it.
        digest = in.createByteArray();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeTypedObject(content, flags);
        out.writeLong(size);
        out.writeByteArray(digest);
    }

    /**
     * One of a PA zip, a library zip or a permission file, told apart by its tag.
     */
    public static final class Content implements Parcelable {
        public static final int SEC_APP = 0;
        public static final int LIB_ZIP = 1;
        public static final int PERM = 2;

        public static final Creator<Content> CREATOR = new AvfFileContentCreator();

        public final int tag;
        public final Parcelable value;

        private Content(int tag, Parcelable value) {
            this.tag = tag;
            this.value = value;
        }

        /**
         * The tag is read first and picks the creator for the payload: 0 gives SecAppZipFile, 1
         * gives LibZipFile, and any other value, 2 or not, is read as a PermFile.
         */
        Content(Parcel in, Object unused) {
            tag = in.readInt();
            Creator<? extends Parcelable> creator = tag == SEC_APP ? SecAppZipFile.CREATOR
                    : tag == LIB_ZIP ? LibZipFile.CREATOR : PermFile.CREATOR;
            value = in.readTypedObject(creator);
        }

        /**
         * With the two-argument constructor private, code outside the class builds a Content
         * either from a parcel or through this factory, which always tags it SEC_APP.
         */
        public static Content secApp(SecAppZipFile file) {
            return new Content(SEC_APP, file);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(tag);
            out.writeTypedObject(value, flags);
        }
    }

    /**
     * A PA zip: the owning app, the PA id, the owner's uid and signing fingerprint.
     */
    public static final class SecAppZipFile implements Parcelable {
        public String appPackage;
        public String secAppPackage;
        public int uid;
        public String finger;

        public static final Creator<SecAppZipFile> CREATOR = new SecAppZipFileCreator();

        /**
         * Fields come back in the order writeToParcel puts them: appPackage, secAppPackage, uid,
         * finger.
         */
        public void readFromParcel(Parcel in) {
            appPackage = in.readString();
            secAppPackage = in.readString();
            uid = in.readInt();
            finger = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(appPackage);
            out.writeString(secAppPackage);
            out.writeInt(uid);
            out.writeString(finger);
        }
    }

    /**
     * A library zip; nothing here sets its fields, so it carries none.
     */
    public static final class LibZipFile implements Parcelable {
        public static final Creator<LibZipFile> CREATOR = new LibZipFileCreator();

        /**
         * Reads nothing, matching writeToParcel, which writes nothing; if fields are added, both
         * must change together.
         */
        public void readFromParcel(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
        }
    }

    /**
     * A permission file; nothing here sets its fields, so it carries none.
     */
    public static final class PermFile implements Parcelable {
        public static final Creator<PermFile> CREATOR = new PermFileCreator();

        public void readFromParcel(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
        }
    }
}
