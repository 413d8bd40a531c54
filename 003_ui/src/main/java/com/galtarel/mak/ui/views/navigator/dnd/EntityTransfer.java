/*
 * An SWT byte-array transfer registered under the name entity_dnd, carrying arrays of
 * TransferEntity. The wire format is an int count followed by two writeUTF strings per entity: the
 * relative path, then the absolute path, both in OS-specific form. nativeToJava reverses this into
 * new TransferEntity objects built from Path. One shared instance is served by getInstance, which
 * EntityDragListener checks when answering dragSetData.
 */
package com.galtarel.mak.ui.views.navigator.dnd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public final class EntityTransfer extends ByteArrayTransfer {
    private static final Logger LOGGER = Logger.getLogger(EntityTransfer.class);
    private static final String ENTITY_DND_TYPE = "entity_dnd";
    /**
     * Registered during class initialization, before INSTANCE is created, so getTypeIds always
     * sees the assigned id.
     */
    private static final int ENTITY_DND = registerType(ENTITY_DND_TYPE);
    private static final EntityTransfer INSTANCE = new EntityTransfer();

    private EntityTransfer() {
    }

    public static EntityTransfer getInstance() {
        return INSTANCE;
    }

    protected int[] getTypeIds() {
        return new int[] {ENTITY_DND};
    }

    protected String[] getTypeNames() {
        return new String[] {ENTITY_DND_TYPE};
    }

    protected void javaToNative(Object object, TransferData transferData) {
        // The object must be a TransferEntity[]. If serialization fails, bytes is null and the
        // transfer data is left untouched.
        byte[] bytes = toByteArray((TransferEntity[])object);
        if (bytes != null) {
            super.javaToNative(bytes, transferData);
        }
    }

    private byte[] toByteArray(TransferEntity[] entities) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        byte[] bytes = null;
        try {
            // For example, two entities produce a 4-byte count followed by four strings, each with
            // a 2-byte length prefix.
            out.writeInt(entities.length);
            for (int i = 0; i < entities.length; i++) {
                write(entities[i], out);
            }
            out.close();
            bytes = byteOut.toByteArray();
        } catch (IOException e) {
            LOGGER.error("Error converting to entities to bytes", e);
        }
        return bytes;
    }

    private void write(TransferEntity entity, DataOutputStream dataOut) throws IOException {
        // writeUTF rejects strings over 65535 encoded bytes by throwing an IOException.
        // toByteArray logs it and returns null.
        dataOut.writeUTF(entity.getRelativePath().toOSString());
        dataOut.writeUTF(entity.getAbsolutePath().toOSString());
    }

    protected Object nativeToJava(TransferData transferData) {
        byte[] bytes = (byte[])super.nativeToJava(transferData);
        return fromByteArray(bytes);
    }

    private Object fromByteArray(byte[] bytes) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int n = in.readInt();
            // The leading count sizes the array. Truncated data ends in an EOFException, which is
            // logged and returns null.
            TransferEntity[] entities = new TransferEntity[n];
            for (int i = 0; i < n; i++) {
                String relPath = in.readUTF();
                String absPath = in.readUTF();
                if (relPath == null) {
                    return null;
                }
                entities[i] = new TransferEntity(new Path(relPath), new Path(absPath));
            }
            return entities;
        } catch (IOException exception) {
            LOGGER.error("Error converting bytes to entities", exception);
            return null;
        }
    }

}
