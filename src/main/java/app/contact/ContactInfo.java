/*
 * Wraps one contact-like model object (user, team, group member or unit, workflow role, binder
 * member, local or Google contact) together with list state: a type code, a section label,
 * selection, score and rank. The static factories build each kind and derive its label and type
 * from the item's name, and createFrom picks a factory for an Entity. Parceling turns the item
 * into a parcelable value object, and CREATOR reverses it through the same factories, so type and
 * label are rebuilt rather than stored. Most getters switch on the item's runtime type and fall
 * back to an empty string, null or a default for kinds that lack the field.
 */
package app.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.BizGroupUnitVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.media2.DisplayNames;

import app.model2.BoardCollaborator;
import model.BizGroupUnit;
import app.model2.Entity;
import app.model2.GroupMember;
import app.model2.SessionParticipant;
import app.model2.Team;
import app.model2.User;
import app.model2.WorkflowRole;

import parcel.ParcelUtils;

public class ContactInfo<T> implements Parcelable {

    private T item;
    /**
     * Kind code set by the factories: 1 local contact, 2 Google contact, 3 user, 4 group member or
     * workflow role, 5 group unit, 7 team.
     */
    private int type;
    /**
     * First letter of the name in upper case, "#" when the name is empty or doesn't start with A
     * to Z, and "" for group units.
     */
    private String sectionLabel;
    private boolean selected;
    private boolean visible = true;
    public int sortOrder = -1;
    private boolean expanded = false;
    /**
     * Stays Float.MAX_VALUE unless the group member or group unit factory copies the item's score.
     */
    private float score = Float.MAX_VALUE;
    /**
     * -1 until set; the user factory takes it from getOrder, and CREATOR overwrites it with the
     * parceled value.
     */
    private int rank = -1;

    /**
     * Filled by the first getDisplayName call and returned from then on; setItem does not clear
     * it.
     */
    private String displayNameCache;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match CREATOR. The item comes first, then the rank int only for
     * GroupMember, BoardCollaborator (binder member) and User items. The first matching instanceof branch wins.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (item instanceof BizGroupUnit) {
            BizGroupUnitVO vo = new BizGroupUnitVO();
            vo.copyFrom((BizGroupUnit) item);
            parcel.writeParcelable(ParcelUtils.wrap(vo), i);
        } else if (item instanceof GroupMember) {
            BizGroupMemberVO vo = new BizGroupMemberVO();
            vo.copyFrom((GroupMember) item);
            parcel.writeParcelable(ParcelUtils.wrap(vo), i);
            parcel.writeInt(rank);
        } else if (item instanceof WorkflowRole) {
            parcel.writeParcelable(ParcelUtils.wrap(item), i);
        } else if (item instanceof BoardCollaborator) {
            BinderMemberVO vo = new BinderMemberVO();
            vo.copyFrom((BoardCollaborator) item);
            parcel.writeParcelable(ParcelUtils.wrap(vo), i);
            parcel.writeInt(rank);
        } else if (item instanceof User) {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom((User) item);
            parcel.writeParcelable(ParcelUtils.wrap(vo), i);
            parcel.writeInt(rank);
        } else if (item instanceof GoogleContact) {
            parcel.writeParcelable(ParcelUtils.wrap(item), i);
        } else if (item instanceof LocalContact) {
            parcel.writeParcelable(ParcelUtils.wrap(item), i);
        } else if (item instanceof Team) {
            UserTeamVO vo = new UserTeamVO();
            vo.copyFrom((Team) item);
            parcel.writeParcelable(ParcelUtils.wrap(vo), i);
        }
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
        public ContactInfo createFromParcel(Parcel in) {
            ContactInfo contactInfo = null;
            // The class loader is the anonymous creator's own. Only the item and rank come back:
            // selection, visibility, expansion and sortOrder return to their defaults, while type,
            // section label and, for group members and units, score are rebuilt by the factories.
            Object object = ParcelUtils.unwrap(in.readParcelable(getClass().getClassLoader()));
            if (object instanceof WorkflowRole) {
                contactInfo = ContactInfo.createFromBinderObject((WorkflowRole) object);
            } else if (object instanceof BinderMemberVO) {
                // createFromUser first sets rank from getOrder, and the parceled rank read next
                // replaces it; the restored contact gets type 3 like any user.
                contactInfo = ContactInfo.createFromUser(((BinderMemberVO) object).toBinderMember());
                if (contactInfo != null) {
                    contactInfo.setRank(in.readInt());
                }
            } else if (object instanceof UserObjectVO) {
                contactInfo = ContactInfo.createFromUser(((UserObjectVO) object).toUserObject());
                if (contactInfo != null) {
                    contactInfo.setRank(in.readInt());
                }
            } else if (object instanceof BizGroupUnitVO) {
                contactInfo = ContactInfo.createFromBizGroupUnit(((BizGroupUnitVO) object).toBizGroupUnit());
            } else if (object instanceof BizGroupMemberVO) {
                // Rank is read here too, matching the write side; group units and teams carry no
                // rank in the parcel.
                contactInfo = ContactInfo.createFromBizGroupMember(((BizGroupMemberVO) object).toBizGroupMember());
                if (contactInfo != null) {
                    contactInfo.setRank(in.readInt());
                }
            } else if (object instanceof GoogleContact) {
                contactInfo = ContactInfo.createFromGoogleContact((GoogleContact) object);
            } else if (object instanceof LocalContact) {
                contactInfo = ContactInfo.createFromLocalContact((LocalContact) object);
            } else if (object instanceof UserTeamVO) {
                contactInfo = ContactInfo.createFromUserTeam(((UserTeamVO) object).toUserTeam());
            }
            return contactInfo;
        }

        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    /**
     * Sets only the item; type stays 0 and the label null unless a factory or setter fills them.
     */
    public ContactInfo(T _item) {
        setItem(_item);
    }

    public static ContactInfo<GoogleContact> createFromGoogleContact(GoogleContact _item) {
        ContactInfo<GoogleContact> contactInfo = new ContactInfo<GoogleContact>(_item);
        String displayName = _item.getName();
        // Example: "bob" gives "B"; "Émile" upper-cases to "É", which fails [A-Z], so it is filed
        // under "#"; a null or empty name also gives "#".
        if (TextUtils.isEmpty(displayName)) {
            contactInfo.setSectionLabel("#");
        } else {
            String label = displayName.substring(0, 1).toUpperCase();
            if (label.matches("[A-Z]")) {
                contactInfo.setSectionLabel(label.toUpperCase());
            } else {
                contactInfo.setSectionLabel("#");
            }
        }
        contactInfo.setType(2);
        return contactInfo;
    }

    public static ContactInfo<LocalContact> createFromLocalContact(LocalContact _item) {
        ContactInfo<LocalContact> contactInfo = new ContactInfo<LocalContact>(_item);
        String displayName = _item.getName();
        // Same labelling as for Google contacts, but with type 1.
        if (TextUtils.isEmpty(displayName)) {
            contactInfo.setSectionLabel("#");
        } else {
            String label = displayName.substring(0, 1).toUpperCase();
            if (label.matches("[A-Z]")) {
                contactInfo.setSectionLabel(label.toUpperCase());
            } else {
                contactInfo.setSectionLabel("#");
            }
        }
        contactInfo.setType(1);
        return contactInfo;
    }

    public static ContactInfo<GroupMember> createFromBizGroupMember(GroupMember _item) {
        ContactInfo<GroupMember> contactInfo = new ContactInfo<GroupMember>(_item);
        // Labels by display name, copies the member's score and uses type 4, the same code as
        // workflow roles.
        String displayName = _item.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            contactInfo.setSectionLabel("#");
        } else {
            String label = displayName.substring(0, 1).toUpperCase();
            if (label.matches("[A-Z]")) {
                contactInfo.setSectionLabel(label.toUpperCase());
            } else {
                contactInfo.setSectionLabel("#");
            }
        }
        contactInfo.setType(4);
        contactInfo.setScore(_item.getScore());

        return contactInfo;
    }

    public static ContactInfo<BizGroupUnit> createFromBizGroupUnit(BizGroupUnit _item) {
        ContactInfo<BizGroupUnit> contactInfo = new ContactInfo<BizGroupUnit>(_item);
        // Group units get an empty label, not "#", so they are not filed under a letter or the "#"
        // bucket.
        contactInfo.setSectionLabel("");
        contactInfo.setType(5);
        contactInfo.setScore(_item.getScore());

        return contactInfo;
    }

    public static ContactInfo createFrom(Entity item) {
        ContactInfo ret = null;
        // Null yields null, and so does any Entity that is not a User, BizGroupUnit or Team, so
        // callers must check the result.
        if (item == null) return ret;

        // User is tested first, so an entity matching more than one of these types is wrapped as a
        // user.
        if (item instanceof User) {
            ret = ContactInfo.createFromUser((User) item);
        } else if (item instanceof BizGroupUnit) {
            ret = ContactInfo.createFromBizGroupUnit((BizGroupUnit) item);
        } else if (item instanceof Team) {
            ret = ContactInfo.createFromUserTeam((Team) item);
        }

        return ret;
    }

    public static ContactInfo<User> createFromUser(User _item) {
        ContactInfo<User> contactInfo = new ContactInfo<User>(_item);
        String displayName = _item.getDisplayName();
        // With no display name, the email's first character picks the label: an email starting
        // with "a" is filed under "A", one starting with a digit under "#".
        if (TextUtils.isEmpty(displayName)) {
            displayName = _item.getEmail();
        }
        if (TextUtils.isEmpty(displayName)) {
            contactInfo.setSectionLabel("#");
        } else {
            String label = displayName.substring(0, 1).toUpperCase();
            if (label.matches("[A-Z]")) {
                contactInfo.setSectionLabel(label.toUpperCase());
            } else {
                contactInfo.setSectionLabel("#");
            }
        }
        contactInfo.setType(3);
        contactInfo.setRank(_item.getOrder());

        return contactInfo;
    }

    public static ContactInfo<Team> createFromUserTeam(Team _item) {
        ContactInfo<Team> contactInfo = new ContactInfo<Team>(_item);
        String displayName = _item.getName();
        if (TextUtils.isEmpty(displayName)) {
            contactInfo.setSectionLabel("#");
        } else {
            String label = displayName.substring(0, 1).toUpperCase();
            if (label.matches("[A-Z]")) {
                contactInfo.setSectionLabel(label.toUpperCase());
            } else {
                contactInfo.setSectionLabel("#");
            }
        }
        // Teams get type 7 with the same name-based label.
        contactInfo.setType(7);
        return contactInfo;
    }

    public static ContactInfo<WorkflowRole> createFromBinderObject(WorkflowRole _item) {
        ContactInfo<WorkflowRole> contactInfo = new ContactInfo<WorkflowRole>(_item);
        String displayName = _item.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            contactInfo.setSectionLabel("#");
        } else {
            String label = displayName.substring(0, 1).toUpperCase();
            if (label.matches("[A-Z]")) {
                contactInfo.setSectionLabel(label.toUpperCase());
            } else {
                contactInfo.setSectionLabel("#");
            }
        }
        // Type 4 is shared with group members, so type alone does not tell a role from a member.
        contactInfo.setType(4);
        return contactInfo;
    }

    public static String displayNameOf(final SessionParticipant participant) {
        if (participant == null) {
            return null;
        }
        final String firstName = participant.getFirstName();
        final String lastName = participant.getLastName();
        final String displayName = participant.getDisplayName();

        // The separate names win whenever either is set: first "" and last "Lee" still go to
        // buildName("", "Lee"). Only when both are empty is the display name, or failing that the
        // email, passed as the first name with a null last name.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(displayName)) {
                return buildName(participant.getEmail(), null);
            } else {
                return buildName(displayName, null);
            }
        }
        return buildName(firstName, lastName);
    }

    public static String buildName(final String firstName, final String lastName) {
        return DisplayNames.combineInitials(firstName, lastName);
    }

    public void setSelected(boolean _selected) {
        this.selected = _selected;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setSectionLabel(String _sectionLabel) {
        this.sectionLabel = _sectionLabel;
    }

    public void setType(int _type) {
        this.type = _type;
    }

    public void setItem(T _item) {
        this.item = _item;
    }

    /** A user wrapped as a contact, as the member pickers take it. */
    public static ContactInfo<User> wrap(User user) {
        return createFromUser(user);
    }

    /** The user this contact stands for (getUser). */
    public User toUser() {
        return getUser();
    }

    public User getUser() {
        // Null for every non-User item, which toUser passes on and open checks before doing
        // anything.
        return (item instanceof User ? (User) item : null);
    }

    /**
     * Opens the profile screen of the contact's user (named, not linked, as the profile part builds
     * after this class); a contact that is no user opens nothing.
     */
    public void open() {
        User user = getUser();
        if (user == null) {
            return;
        }
        // The activity is started from the context AppContext returns rather than from an
        // activity, which is why FLAG_ACTIVITY_NEW_TASK is added; without it Android refuses such
        // a start.
        android.content.Context context = app.interactor.AppContext.getAppContext();
        UserObjectVO vo = new UserObjectVO();
        // The user travels as a wrapped UserObjectVO under the "user" extra, the same form
        // writeToParcel uses.
        vo.copyFrom(user);
        android.content.Intent intent = new android.content.Intent()
                .setClassName(context, "com.belrazo.mepsdk.profile.ProfileDetailsActivity")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("user", ParcelUtils.wrap(vo));
        context.startActivity(intent);
    }

    public String getDisplayName() {
        // A null from one of the getName calls below leaves the cache null, so that lookup repeats
        // on the next call.
        if (this.displayNameCache != null) return this.displayNameCache;

        // A null item caches "" so later calls return at once.
        if (this.item == null) {
            this.displayNameCache = "";
            return "";
        }
        if (this.item instanceof User) {
            this.displayNameCache = DisplayNames.fallbackName((User) this.item);
        } else if (this.item instanceof Team) {
            this.displayNameCache = ((Team) this.item).getName();
        } else if (this.item instanceof BizGroupUnit) {
            this.displayNameCache = ((BizGroupUnit) this.item).getName();
        } else if( this.item instanceof LocalContact) {
            this.displayNameCache = ((LocalContact)this.item).getName();
        } else if( this.item instanceof GoogleContact) {
            this.displayNameCache = ((GoogleContact)this.item).getName();
        } else {
            // Any other kind falls back to the item's own toString.
            this.displayNameCache = this.item.toString();
        }
        return this.displayNameCache;
    }

    public boolean isActive() {
        if (item instanceof User) {
            // Only a user can be active, and only when isMyself2 is true.
            return ((User) item).isMyself2();
        } else {
            return false;
        }
    }

    public String getEmail2() {
        if (item instanceof User) {
            return ((User) item).getEmail();
        } else if (item instanceof LocalContact) {
            return ((LocalContact) item).getEmail();
        } else if (item instanceof GoogleContact) {
            return ((GoogleContact) item).getEmail();
        } else {
            // Kinds without an email return "", not null.
            return "";
        }
    }

    public int getUserType() {
        // Any item that is not a team reports 1.
        return item instanceof Team ? ((Team)item).getTeamType() : 1;
    }

    public String getPhoneNumber() {
        if (item instanceof User) {
            return ((User) item).getPhoneNumber();
        } else if (item instanceof LocalContact) {
            return ((LocalContact) item).getPhoneNum();
        } else {
            // Only users and local contacts have a phone number; other kinds give "".
            return "";
        }
    }

    public String getAvatarUrl() {
        if (item instanceof User) {
            // Returns the user's unique id; non-users give null.
            return ((User)item).getUniqueId();
        }

        return null;
    }

    public int getRank() {
        return rank;
    }

    public String getUserId2() {
        if (item == null) {
            return null;
        }
        if (item instanceof BoardCollaborator) {
            // Checked before the type branches, so an owning binder member returns its group id,
            // as getIdentifier does. A non-owner falls through to the branches below.
            if (((BoardCollaborator) item).isOwner()) {
                return ((BoardCollaborator) item).getGroupId();
            }
        }
        if (item instanceof User) {
            return ((User) item).getUserId();
        } else if (item instanceof Team) {
            return ((Team) item).getId();
        } else if(item instanceof LocalContact) {
            return ((LocalContact)item).getUserId();
        } else {
            return null;
        }
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public String toString() {
        // Calling this fills the display-name cache as a side effect.
        return "ContactInfo{" +
                "displayName=" + getDisplayName() +
                '}';
    }

    public T getItem() {
        return item;
    }
}
