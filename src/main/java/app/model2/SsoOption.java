package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable value: every field is final and set once in the constructor.
 */
public final class SsoOption implements Parcelable {

  public final String internalIdpName;
  public final String internalIdpId;

  public final String clientIdpName;
  public final String clientIdpId;

  public final long updateTime;

  public SsoOption() {
    // All strings are null and the update time is 0.
    this(null, null, null, null, 0);
  }

  public SsoOption(
      String internalIdpName,
      String internalIdpId,
      String clientIdpName,
      String clientIdpId,
      long updateTime) {
    this.internalIdpName = internalIdpName;
    this.internalIdpId = internalIdpId;
    this.clientIdpName = clientIdpName;
    this.clientIdpId = clientIdpId;
    this.updateTime = updateTime;
  }


  /** Invitations by email are offered unless the org signs people up by phone first. */
  public boolean isEmailInviteEnabled() {
    return !app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPrimarySignUpPhoneNumberEnabled();
  }

  /** Invitations by SMS are offered when the org signs people up by phone number. */
  public boolean isPhoneInviteEnabled() {
    return app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPhoneNumberSignUpEnabled();
  }

  @Override
  public String toString() {
    return "SsoOption{"
               + "clientIdpName='"
               + clientIdpName
               + '\''
               + ", clientIdpId='"
               + clientIdpId
               + '\''
               + ", internalIdpName='"
               + internalIdpName
               + '\''
               + ", internalIdpId='"
               + internalIdpId
               + '\''
               + ", updateTime="
               + updateTime
               + '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Parcel reads are positional, so this order must match createFromParcel exactly. Reordering
   * either side would swap values between fields.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(internalIdpName);
    dest.writeString(internalIdpId);
    dest.writeString(clientIdpName);
    dest.writeString(clientIdpId);
    dest.writeLong(updateTime);
  }

  public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
    @Override
    public SsoOption createFromParcel(Parcel source) {
      // Same order as writeToParcel: internal name, internal id, client name, client id, then the
      // update time.
      final String internalIdpName = source.readString();
      final String internalIdpId = source.readString();
      final String clientIdpName = source.readString();
      final String clientIdpId = source.readString();
      final long updateTime = source.readLong();
      return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId, updateTime);
    }

    @Override
    public SsoOption[] newArray(int size) {
      return new SsoOption[size];
    }
  };

  /** Channels (subscriptions) are on for the user's org. */
  public boolean isChannelsEnabled() {
    return app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isChannelSubscriptionEnabled();
  }

  /** The flow template library is on for the user's org. */
  public boolean isTemplatesEnabled() {
    return app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isFlowTemplateLibraryEnabled();
  }

  /** The meet service that calls use: the app's own (no vendor service is set up here). */
  public String getMeetServiceType() {
    return "SERVICE_DEFAULT";
  }

  /** The settings follow the current group, so nothing is kept. */
  public void setOrgId(String orgId) {
  }
}
