package app.model2;

import android.text.TextUtils;

import org.json.JSONObject;

import protocol.ResponseData;

/**
 * Contains user's role information.
 */
public final class UserRole {
    /**
     * Section keys in the role object; each section holds the flags read in fromJson.
     */
    private static final String KEY_CHAT_ROLE = "chat";
    private static final String KEY_IS_DEFAULT = "is_default";
    private static final String ROLE_TEMPLATE = "template";

    /**
     * Represents user's group privilege.
     */
    private static final class ConversationPrivilege {
        final boolean canCreate;
        final boolean canInviteFromContact;
        final boolean canInviteByEmail;
        final boolean canSendMessage;
        final boolean showReadReceipt;
        final boolean canOwnerRemoveMember;
        ConversationPrivilege(boolean canCreate, boolean canInviteFromContact,
                              boolean canInviteByEmail, boolean canSendMessage,
                              boolean showReadReceipt, boolean canOwnerRemoveMember) {
            this.canCreate = canCreate;
            this.canInviteFromContact = canInviteFromContact;
            this.canInviteByEmail = canInviteByEmail;
            this.canSendMessage = canSendMessage;
            this.showReadReceipt = showReadReceipt;
            this.canOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{" +
                    "mCanCreate=" + canCreate +
                    ", mCanInviteFromContact=" + canInviteFromContact +
                    ", mCanInviteByEmail=" + canInviteByEmail +
                    ", mCanSendMessage=" + canSendMessage +
                    ", mShowReadReceipt=" + showReadReceipt +
                    ", mCanOwnerRemoveMember=" + canOwnerRemoveMember +
                    '}';
        }
    }

    private static final String KEY_MEET_ROLE = "meet";

    /**
     * Represents user's meeting privilege.
     */
    private static final class MeetPrivilege {
        final boolean canStart;
        final boolean canSchedule;
        final boolean canShareScreen;
        final boolean canShareFile;
        final boolean canTurnOnCamera;

        MeetPrivilege(boolean canStart, boolean canSchedule, boolean canShareScreen,
                      boolean canShareFile, boolean canTurnOnCamera) {
            this.canStart = canStart;
            this.canSchedule = canSchedule;
            this.canShareScreen = canShareScreen;
            this.canShareFile = canShareFile;
            this.canTurnOnCamera = canTurnOnCamera;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{" +
                    "mCanStart=" + canStart +
                    ", mCanSchedule=" + canSchedule +
                    ", mCanShareScreen=" + canShareScreen +
                    ", mCanShareFile=" + canShareFile +
                    ", mCanTurnOnCamera=" + canTurnOnCamera +
                    '}';
        }
    }

    private static final String KEY_RELATION_ROLE = "relation";

    /**
     * Represents user's local user creating privilege.
     */
    private static final class RelationPrivilege {
        final boolean canCreate;

        RelationPrivilege(boolean canCreate) {
            this.canCreate = canCreate;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{" +
                    "mCanCreate=" + canCreate +
                    '}';
        }
    }

    private static final String KEY_FILE_ROLE = "file";

    private static final String KEY_ROUTING_ROLE = "routing";

    /**
     * Represents user's routing privilege
     */
    private static final class RoutingPrivilege {
        final boolean canAcceptAcd;

        RoutingPrivilege(boolean canAcceptAcd) {
            this.canAcceptAcd = canAcceptAcd;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + canAcceptAcd +
                    '}';
        }
    }

    private static final String KEY_CONTACT_ROLE = "contact";

    /**
     * Represents user's contact privilege
     */
    private static final class ContactPrivilege {
        final boolean canAccessBusinessDirectory;
        final boolean canViewAllClients;

        ContactPrivilege(boolean canAccessBusinessDirectory, boolean canViewAllClients) {
            this.canAccessBusinessDirectory = canAccessBusinessDirectory;
            this.canViewAllClients = canViewAllClients;
        }

        @Override
        public String toString() {
            return "ContactPrivilege{" +
                    "canAccessBusinessDirectory=" + canAccessBusinessDirectory +
                    '}';
        }
    }

    private static final String CAN_START_CHAT = "can_start_chat";
    private static final String CAN_INVITE_FROM_CONTACT = "can_invite_from_contact";
    private static final String CAN_INVITE_BY_EMAIL = "can_invite_by_email";
    private static final String CAN_SEND_MESSAGE = "can_send_message";
    private static final String CAN_OWNER_REMOVE_MEMBER = "can_owner_remove_member";
    private static final String CAN_SHOW_READ_RECEIPT = "can_show_read_receipt";
    private static final String CAN_START_INSTANT_MEET = "can_start_instant_meet";
    private static final String CAN_SCHEDULE_MEET = "can_schedule_meet";
    private static final String CAN_SHARE_SCREEN = "can_share_screen";
    private static final String CAN_SHARE_FILE = "can_share_file";
    private static final String CAN_TURN_ON_CAMERA = "can_turn_on_camera";
    private static final String CAN_ADD_LOCAL_USER = "can_add_local_user";
    private static final String CAN_ACCEPT_ACD = "can_accept_acd";
    private static final String CAN_ADD_FILE = "can_add_file";
    private static final String CAN_CREATE_CLIP = "can_create_clip";
    private static final String CAN_SHARE_PUBLIC_LINK = "can_share_publiclink";
    private static final String CAN_SHARE_INTERNALLY = "can_share_internally";
    private static final String CAN_CREATE_FOLDER = "can_create_folder";
    private static final String CAN_CREATE_NOTE = "can_create_note";
    private static final String CAN_CREATE_SIGN = "can_create_sign";
    private static final String CAN_SIGN_FILES = "can_sign_files";
    private static final String CAN_CREATE_LOCATION = "can_create_location";
    private static final String CAN_DOWNLOAD_FILE = "can_download_file";
    private static final String CAN_CREATE_WHITEBOARD = "can_create_whiteboard";
    private static final String CAN_CREATE_TODO = "can_create_todo";
    private static final String CAN_CREATE_APPROVAL = "can_create_approval";
    private static final String CAN_CREATE_ACKNOWLEDGE = "can_create_acknowledge";
    private static final String CAN_CREATE_FILE_REQUEST = "can_create_file_request";
    private static final String CAN_CREATE_MEET_REQUEST = "can_create_meet_request";
    private static final String CAN_CREATE_FORM = "can_create_form";
    private static final String CAN_CREATE_LAUNCH_WEB_APP = "can_create_launch_web_app";
    private static final String CAN_ADD_SPOT_COMMENT = "can_add_spot_comment";
    private static final String CAN_ACCESS_BUSINESS_DIRECTORY = "can_access_business_directory";
    private static final String CAN_VIEW_ALL_CLIENT = "can_view_all_clients";

    /**
     * Represents user's role in group rooms, file management ...
     */
    private static final class FilePrivilege {
        final boolean canAddFile;
        final boolean canCreateClip;
        final boolean canSharePublicLink;
        final boolean canShareInternally;
        final boolean canCreateFolder;
        final boolean canCreateNote;
        final boolean canCreateSign;
        final boolean canSignFiles;
        final boolean canCreateLocation;
        final boolean canDownloadFile;
        final boolean canCreateWhiteboard;
        final boolean canCreateTodo;
        final boolean canCreateApproval;
        final boolean canCreateAcknowledge;
        final boolean canCreateFileRequest;
        final boolean canCreateMeetRequest;
        final boolean canCreateForm;
        final boolean canCreateLaunchWebApp;
        final boolean canAddSpotComment;

        /**
         * Nineteen positional boolean flags; fromJson passes them in this exact order.
         */
        FilePrivilege(boolean canAddFile, boolean canCreateClip,
                      boolean canSharePublicLink, boolean canShareInternally,
                      boolean canCreateFolder, boolean canCreateNote,
                      boolean canCreateSign, boolean canSignFiles,
                      boolean canCreateLocation, boolean canDownloadFile,
                      boolean canCreateWhiteboard, boolean canCreateTodo,
                      boolean canCreateApproval, boolean canCreateAcknowledge, boolean canCreateFileRequest,
                      boolean canCreateMeetRequest, boolean canCreateForm, boolean canCreateLaunchWebApp, boolean canAddSpotComment) {
            this.canAddFile = canAddFile;
            this.canCreateClip = canCreateClip;
            this.canSharePublicLink = canSharePublicLink;
            this.canShareInternally = canShareInternally;
            this.canCreateFolder = canCreateFolder;
            this.canCreateNote = canCreateNote;
            this.canCreateSign = canCreateSign;
            this.canSignFiles = canSignFiles;
            this.canCreateLocation = canCreateLocation;
            this.canDownloadFile = canDownloadFile;
            this.canCreateWhiteboard = canCreateWhiteboard;
            this.canCreateTodo = canCreateTodo;
            this.canCreateApproval = canCreateApproval;
            this.canCreateAcknowledge = canCreateAcknowledge;
            this.canCreateFileRequest = canCreateFileRequest;
            this.canCreateMeetRequest = canCreateMeetRequest;
            this.canCreateForm = canCreateForm;
            this.canCreateLaunchWebApp = canCreateLaunchWebApp;
            this.canAddSpotComment = canAddSpotComment;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("FilePrivilege{");
            sb.append("mCanAddFile=").append(canAddFile);
            sb.append(", mCanCreateClip=").append(canCreateClip);
            sb.append(", mCanSharePublicLink=").append(canSharePublicLink);
            sb.append(", mCanShareInternally=").append(canShareInternally);
            sb.append(", mCanCreateFolder=").append(canCreateFolder);
            sb.append(", mCanCreateNote=").append(canCreateNote);
            sb.append(", mCanCreateSign=").append(canCreateSign);
            sb.append(", mCanSignFile=").append(canSignFiles);
            sb.append(", mCanCreateLocation=").append(canCreateLocation);
            sb.append(", mCanDownloadFile=").append(canDownloadFile);
            sb.append(", mCanCreateWhiteboard").append(canCreateWhiteboard);
            sb.append(", mCanCreateTodo").append(canCreateTodo);
            sb.append(", mCanCreateApproval").append(canCreateApproval);
            sb.append(", mCanCreateAcknowledge").append(canCreateAcknowledge);
            sb.append(", mCanCreateFileRequest").append(canCreateFileRequest);
            sb.append(", mCanCreateMeetRequest").append(canCreateMeetRequest);
            sb.append(", mCanCreateForm").append(canCreateForm);
            sb.append(", mCanCreateLaunchWebApp").append(canCreateLaunchWebApp);
            sb.append(", mCanAddSpotComment").append(canAddSpotComment);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * All fields are final and set once through fromJson, so a role never changes after it is
     * built.
     */
    private final boolean isDefault;
    private final int template;
    private final ConversationPrivilege conversationPrivilege;
    private final MeetPrivilege meetPrivilege;
    private final RelationPrivilege relationPrivilege;
    private final FilePrivilege filePrivilege;
    private final RoutingPrivilege routingPrivilege;
    private final ContactPrivilege contactPrivilege;

    /**
     * Private, so fromJson is the only way to build a role.
     */
    private UserRole(boolean isDefault,
                     int template,
                     ConversationPrivilege conversationPrivilege,
                     MeetPrivilege meetPrivilege,
                     RelationPrivilege relationPrivilege,
                     FilePrivilege filePrivilege,
                     RoutingPrivilege routingPrivilege,
                     ContactPrivilege contactPrivilege) {
        this.isDefault = isDefault;
        this.template = template;
        this.conversationPrivilege = conversationPrivilege;
        this.meetPrivilege = meetPrivilege;
        this.relationPrivilege = relationPrivilege;
        this.filePrivilege = filePrivilege;
        this.routingPrivilege = routingPrivilege;
        this.contactPrivilege = contactPrivilege;
    }

    /**
     * Deserialize user role from server response.
     *
     * @param role Server response.
     * @param isInternal True if is an internal user, else false.
     * @return {@code UserRole}
     */
    public static UserRole fromJson(ResponseData role, boolean isInternal) {
        // One empty object is shared by all missing sections; it is only read here.
        ResponseData data = new ResponseData(new JSONObject());

        if(role == null) {
            role = data;
        }

        ResponseData chatRole = role.getObject(KEY_CHAT_ROLE);
        if(chatRole == null) {
            chatRole = data;
        }

        ResponseData meetRole = role.getObject(KEY_MEET_ROLE);
        if(meetRole == null) {
            meetRole = data;
        }

        ResponseData relationRole = role.getObject(KEY_RELATION_ROLE);
        if(relationRole == null) {
            relationRole = data;
        }

        ResponseData fileRole = role.getObject(KEY_FILE_ROLE);
        if(fileRole == null) {
            fileRole = data;
        }

        ResponseData routingRole = role.getObject(KEY_ROUTING_ROLE);
        if(routingRole == null) {
            routingRole = data;
        }

        ResponseData contactRole = role.getObject(KEY_CONTACT_ROLE);
        if(contactRole == null) {
            contactRole = data;
        }

        // Arguments are positional booleans in constructor order, and swapping two of them still
        // compiles. Starting chats, inviting from contacts and read receipts default to
        // isInternal. Email invites default to false, and the rest to true.
        ConversationPrivilege conversation = new ConversationPrivilege(
                readFlag(chatRole, CAN_START_CHAT, isInternal),
                readFlag(chatRole, CAN_INVITE_FROM_CONTACT, isInternal),
                readFlag(chatRole, CAN_INVITE_BY_EMAIL, false),
                readFlag(chatRole, CAN_SEND_MESSAGE, true),
                readFlag(chatRole, CAN_SHOW_READ_RECEIPT, isInternal),
                readFlag(chatRole, CAN_OWNER_REMOVE_MEMBER, true));

        // Every meeting flag defaults to true.
        MeetPrivilege meet = new MeetPrivilege(
                readFlag(meetRole, CAN_START_INSTANT_MEET, true),
                readFlag(meetRole, CAN_SCHEDULE_MEET, true),
                readFlag(meetRole, CAN_SHARE_SCREEN, true),
                readFlag(meetRole, CAN_SHARE_FILE, true),
                readFlag(meetRole, CAN_TURN_ON_CAMERA, true));

        // Adding local users defaults to isInternal.
        RelationPrivilege relation = new RelationPrivilege(
                readFlag(relationRole, CAN_ADD_LOCAL_USER, isInternal));

        // Public links default to false and creating a sign to isInternal; every other file flag
        // defaults to true. The order must match the FilePrivilege constructor.
        FilePrivilege file = new FilePrivilege(
                readFlag(fileRole, CAN_ADD_FILE, true),
                readFlag(fileRole, CAN_CREATE_CLIP, true),
                readFlag(fileRole, CAN_SHARE_PUBLIC_LINK, false),
                readFlag(fileRole, CAN_SHARE_INTERNALLY, true),
                readFlag(fileRole, CAN_CREATE_FOLDER, true),
                readFlag(fileRole, CAN_CREATE_NOTE, true),
                readFlag(fileRole, CAN_CREATE_SIGN, isInternal),
                readFlag(fileRole, CAN_SIGN_FILES, true),
                readFlag(fileRole, CAN_CREATE_LOCATION, true),
                readFlag(fileRole, CAN_DOWNLOAD_FILE, true),
                readFlag(fileRole, CAN_CREATE_WHITEBOARD, true),
                readFlag(fileRole, CAN_CREATE_TODO, true),
                readFlag(fileRole, CAN_CREATE_APPROVAL, true),
                readFlag(fileRole, CAN_CREATE_ACKNOWLEDGE, true),
                readFlag(fileRole, CAN_CREATE_FILE_REQUEST, true),
                readFlag(fileRole, CAN_CREATE_MEET_REQUEST, true),
                readFlag(fileRole, CAN_CREATE_FORM, true),
                readFlag(fileRole, CAN_CREATE_LAUNCH_WEB_APP, true),
                readFlag(fileRole, CAN_ADD_SPOT_COMMENT, true));

        RoutingPrivilege routing = new RoutingPrivilege(
                readFlag(routingRole, CAN_ACCEPT_ACD, true));

        // Business directory access defaults to true; viewing all clients defaults to false.
        ContactPrivilege contact = new ContactPrivilege(
                readFlag(contactRole, CAN_ACCESS_BUSINESS_DIRECTORY, true),
                readFlag(contactRole, CAN_VIEW_ALL_CLIENT, false));

        // Template is 0 for internal users and 1 for external users, unless the role carries a
        // non-empty template. That string goes through Integer.parseInt, so "2" gives 2 and a
        // non-numeric value throws NumberFormatException.
        int template = isInternal ? 0 : 1;
        if(role.has(ROLE_TEMPLATE)) {
            String tmp = role.getString(ROLE_TEMPLATE);
            if(!TextUtils.isEmpty(tmp)) {
                template = Integer.parseInt(tmp);
            }
        }

        // is_default defaults to true when absent.
        return new UserRole(readFlag(role, KEY_IS_DEFAULT, true), template,
                conversation, meet, relation, file, routing, contact);
    }

    /**
     * A present key always wins over the default; the default applies only when the key is missing
     * entirely.
     */
    private static boolean readFlag(ResponseData data, String name, boolean defaultValue) {
        if(data.has(name)) {
            return data.getBoolean(name);
        }

        return defaultValue;
    }

    /**
     * @return {@code true} if the user can create group, else {@code false}
     */
    public boolean canCreate() {
        // Defaults to isInternal when the chat section omits can_start_chat.
        return conversationPrivilege.canCreate;
    }

    /**
     * @return {@code true} if the user can invite member from contact, else {@code false}
     */
    public boolean canInviteFromContact() {
        // Defaults to isInternal when the chat section omits can_invite_from_contact.
        return conversationPrivilege.canInviteFromContact;
    }

    /**
     * @return {@code true} if the user can send message, else {@code false}
     */
    public boolean canSendMessage() {
        // Defaults to true when the chat section omits can_send_message.
        return conversationPrivilege.canSendMessage;
    }

    /**
     * @return {@code true} if the user can turn on camera during meeting, else {@code false}
     */
    public boolean canTurnOnCamera() {
        return meetPrivilege.canTurnOnCamera;
    }

    /**
     * @return {@code true} if the group owner can remove member, else {@code false}.
     */
    public boolean canOwnerRemoveMember() {
        // Defaults to true when the chat section omits can_owner_remove_member.
        return conversationPrivilege.canOwnerRemoveMember;
    }

    /**
     * @return {@code true} if you can see read receipt, else {@code false}.
     */
    public boolean showReadReceipt() {
        // Defaults to isInternal when the chat section omits can_show_read_receipt.
        return conversationPrivilege.showReadReceipt;
    }

    /**
     * @return {@code true} if the user can schedule meeting, else {@code false}
     */
    public boolean canSchedule() {
        return meetPrivilege.canSchedule;
    }

    /**
     * @return {@code true} if the user can start instant meeting, else {@code false}
     */
    public boolean canStartMeet() {
        return meetPrivilege.canStart;
    }

    /**
     * @return {@code true} if the user can share file during meeting, else {@code false}.
     */
    public boolean canShareFile() {
        return meetPrivilege.canShareFile;
    }

    /**
     * @return {@code true} if the user can share during meeting, else {@code false}.
     */
    public boolean canShareScreen() {
        return meetPrivilege.canShareScreen;
    }

    /**
     * @return {@code true} if the routing privilege allows accepting ACD, else {@code false}.
     */
    public boolean canAcceptAcd() {
        return routingPrivilege.canAcceptAcd;
    }

    /**
     * @return {@code true} if the user can add file, else {@code false}.
     */
    public boolean canAddFile() {
        return filePrivilege.canAddFile;
    }

    /**
     * @return {@code true} if the user can add spot comment, else {@code false}.
     */
    public boolean canAddSpotComment() {
        return filePrivilege.canAddSpotComment;
    }

    /**
     * @return {@code true} if the user can create note, else {@code false}.
     */
    public boolean canCreateNote() {
        return filePrivilege.canCreateNote;
    }

    /**
     * @return {@code true} if the user can create location, else {@code false}.
     */
    public boolean canCreateLocation() {
        return filePrivilege.canCreateLocation;
    }

    /**
     * @return {@code true} if can download file, else {@code false}.
     */
    public boolean canDownloadFile() {
        return filePrivilege.canDownloadFile;
    }

    /**
     * @return {@code true} if can sign file, else {@code false}.
     */
    public boolean canSignFiles() {
        return filePrivilege.canSignFiles;
    }

    /**
     * @return {@code true} if can create sign, else {@code false}.
     */
    public boolean canCreateSign() {
        // Defaults to isInternal when the file section omits can_create_sign.
        return filePrivilege.canCreateSign;
    }

    /**
     * @return {@code true} if the user can create form, else {@code false}.
     */
    public boolean canCreateForm() {
        return filePrivilege.canCreateForm;
    }

    /**
     * @return {@code true} if the user can create folder, else {@code false}.
     */
    public boolean canCreateFolder() {
        return filePrivilege.canCreateFolder;
    }

    /**
     * @return {@code true} if the user can share file internally, else {@code false}.
     */
    public boolean canShareInternally() {
        // Defaults to true when the file section omits can_share_internally.
        return filePrivilege.canShareInternally;
    }

    /**
     * @return {@code true} if the user can create whiteboard, else {@code false}.
     */
    public boolean canCreateWhiteboard() {
        return filePrivilege.canCreateWhiteboard;
    }

    /**
     * @return {@code true} if the user can create file quest, else {@code false}.
     */
    public boolean canCreateFileRequest() {
        return filePrivilege.canCreateFileRequest;
    }

    /**
     * @return {@code true} if the user can create todo, else {@code false}.
     */
    public boolean canCreateTodo() {
        return filePrivilege.canCreateTodo;
    }

    /**
     * @return {@code true} if the user can create meeting request, else {@code false}.
     */
    public boolean canCreateMeetRequest() {
        return filePrivilege.canCreateMeetRequest;
    }

    /**
     * @return {@code true} if the user can create clip, else {@code false}.
     */
    public boolean canCreateClip() {
        return filePrivilege.canCreateClip;
    }

    /**
     * @return {@code true} if the user can create acknowledge, else {@code false}.
     */
    public boolean canCreateAcknowledge() {
        return filePrivilege.canCreateAcknowledge;
    }

    /**
     * @return {@code true} if the user can create approval, else {@code false}.
     */
    public boolean canCreateApproval() {
        return filePrivilege.canCreateApproval;
    }

    /**
     * @return {@code true} when the org gave the user a role of its own rather than the default.
     */
    public boolean isRoleActive() {
        return !isDefault;
    }

    /**
     * @return {@code true} if the user is basic template user, else {@code false}.
     */
    public boolean isTemplateBasic() {
        // 1 is also the default template for external users whose role has no template, so they
        // count as basic.
        return template == 1;
    }

    /**
     * @return {@code true} if the user can access business directory, else {@code false}.
     */
    public boolean canAccessBusinessDirectory() {
        return contactPrivilege.canAccessBusinessDirectory;
    }

    /**
     * @return {@code true} if the user can view all clients, else {@code false}.
     */
    public boolean canViewAllClients() {
        // Defaults to false when the contact section omits can_view_all_clients.
        return contactPrivilege.canViewAllClients;
    }

    @Override
    public String toString() {
        return "UserRole{" +
                "mIsDefault=" + isDefault +
                ", mTemplate=" + template +
                ", mConversationPrivilege=" + conversationPrivilege +
                ", mMeetPrivilege=" + meetPrivilege +
                ", mRelationPrivilege=" + relationPrivilege +
                ", mFilePrivilege=" + filePrivilege +
                '}';
    }
}
