/*
 * Serialises a WorkflowMilestoneVO into an Android Parcel as an integer identity followed by its
 * item id and object id, and rebuilds it from the same layout. writeToParcel and the CREATOR each
 * make a new IdentityCollection and pass it to the static write or read, which register every
 * instance so that one seen twice is written only as its id. Because the layout is positional,
 * read must take the identity and the two strings in exactly the order write emits them.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class WorkflowMilestoneVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.WorkflowMilestoneVO> {

    /**
     * The milestone value given to the constructor and returned unchanged by getParcel.
     */
    private com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO;

    public WorkflowMilestoneVO$$Parcelable(
        com.belrazo.binder.ui.vo.WorkflowMilestoneVO vo) {
        workflowMilestoneVO = vo;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The collection created here limits identities to this single write.
        com.belrazo.binder.ui.vo.WorkflowMilestoneVO$$Parcelable.write(workflowMilestoneVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // getKey returns -1 when this instance has not been written into this parcel yet.
        int identity = parcelContext.getKey(workflowMilestoneVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The id just assigned by put comes first, so read can tell a full record from a back
            // reference.
            parcel.writeInt(parcelContext.put(workflowMilestoneVO));
            // Item id is written before object id and read sets them in the same order; changing
            // one side only would swap the two ids. Parcel writes a null string and reads it back
            // as null.
            parcel.writeString(workflowMilestoneVO.getItemId());
            parcel.writeString(workflowMilestoneVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.WorkflowMilestoneVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // An id that is still reserved belongs to an instance whose fields are not yet read,
            // so meeting it again means a reference cycle.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // Returns the instance already decoded in this read, so two references to one
                // milestone stay one object.
                return (com.belrazo.binder.ui.vo.WorkflowMilestoneVO) parcelContext.get(identity);
            }
        } else {
            // The empty instance is stored under a reserved id before its fields are read, so a
            // repeat of this id during its own build falls into the isReserved branch.
            int reservedId = parcelContext.reserve();
            workflowMilestoneVO = new com.belrazo.binder.ui.vo.WorkflowMilestoneVO();
            parcelContext.put(reservedId, workflowMilestoneVO);
            workflowMilestoneVO.setItemId(parcel.readString());
            workflowMilestoneVO.setObjectId(parcel.readString());
            // Registered again under the id from the parcel so any later back reference with that
            // id returns this instance.
            parcelContext.put(identity, workflowMilestoneVO);
            return workflowMilestoneVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.WorkflowMilestoneVO getParcel() {
        return workflowMilestoneVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.WorkflowMilestoneVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.WorkflowMilestoneVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.WorkflowMilestoneVO$$Parcelable createFromParcel(
                Parcel parcel) {
                // Each incoming parcel is decoded with a fresh collection, as ids are meaningful
                // only inside one parcel.
                return new com.belrazo.binder.ui.vo.WorkflowMilestoneVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.WorkflowMilestoneVO$$Parcelable[] newArray(
                int i) {
                // Creates an array of length i with every slot null.
                return new com.belrazo.binder.ui.vo.WorkflowMilestoneVO$$Parcelable[i];
            }
        };
}
