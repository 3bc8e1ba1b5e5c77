/*
 * Adapts a SessionParticipant to the SDK's Participant interface. The id, unique id and name are
 * copied at construction, but getState reads the participant's invite response on every call.
 * equals and hashCode delegate to the wrapped participant, and a parcel holds only its id and
 * display name.
 */
package app.meet3;

import android.os.Parcel;
import android.os.Parcelable;

import app.model2.SessionParticipant;

import com.belrazo.meetsdk.Participant;

public class MeetUser implements Participant {
  private final SessionParticipant session;
  private final String participantId;
  private final String uniqueId;
  private final String displayName;
  private Participant.State state;

  public static final Parcelable.Creator<MeetUser> CREATOR = new Parcelable.Creator<MeetUser>() {
    public MeetUser createFromParcel(Parcel source) {
      String userId = source.readString();
      String name = source.readString();
      // Only the id and name survive the parcel, and the first constructor argument is null.
      SessionParticipant participant = new SessionParticipant(null, userId, name);
      return new MeetUser(participant);
    }

    public MeetUser[] newArray(int size) {
      return new MeetUser[size];
    }
  };

  public MeetUser(SessionParticipant participant) {
    this.participantId = participant.getId();
    this.uniqueId = participant.getUniqueId2();
    this.displayName = participant.getDisplayName();
    // The mapping goes by ordinal, so it holds only while the invite-response enum and
    // Participant.State list their values in the same order.
    this.state = Participant.State.fromOrdinal(participant.getInviteResponse().ordinal());
    this.session = participant;
  }

  public SessionParticipant getSession() {
    return this.session;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }

    MeetUser user = (MeetUser) o;
    return this.session.equals(user.session);
  }

  @Override
  public Participant.State getState() {
    // Recomputed on each call, so it follows changes to the participant; the state field set in
    // the constructor is not read here.
    return Participant.State.fromOrdinal(session.getInviteResponse().ordinal());
  }

  @Override
  public int hashCode() {
    return this.session.hashCode();
  }

  public String toString() {
    return "User{mUniqueID=\'" + this.uniqueId + '\'' + ", mParticipantId=\'" + this.participantId + '\'' + '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.session.getId());
    dest.writeString(this.session.getDisplayName());
  }
}
