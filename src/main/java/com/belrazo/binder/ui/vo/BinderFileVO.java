package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SignDocument;

/**
 * The ids of a file, to rebuild it on the other side of an intent; signFile tells whether it is a
 * signature document.
 */
@Parcel
public class BinderFileVO extends EntityVO {
    boolean signFile;

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public boolean isSignFile() {
        return signFile;
    }

    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }

    public FileItem toBinderFile() {
        FileItem file = new FileItem();
        file.setObjectId(getObjectId());
        file.setId(getItemId());
        return file;
    }

    public SignDocument toSignatureFile() {
        SignDocument file = new SignDocument();
        file.setObjectId(getObjectId());
        file.setId(getItemId());
        return file;
    }
}
