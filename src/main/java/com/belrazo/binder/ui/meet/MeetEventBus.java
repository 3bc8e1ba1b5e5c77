/*
 * Static wrapper around the default greenrobot EventBus, plus the event types used on it. register
 * and unregister keep a static list of the objects subscribed through this class. post sends any
 * object to the default bus. Each event type extends a private base that stores an int code and an
 * optional data object. The event types add public fields that the sender fills before posting.
 */
package com.belrazo.binder.ui.meet;

import java.util.ArrayList;

/**
 * Static wrapper around the default EventBus; registered tracks the objects registered
 * through this class.
 */
public final class MeetEventBus
{
    /**
     * Fetched once when the class loads; each call goes to the process-wide default bus, so
     * subscribers registered directly on it also receive posts sent from here.
     */
    private static final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
    /**
     * contains and remove use equals(), so two equal objects count as one entry.
     */
    private static ArrayList<Object> registered = new ArrayList<>();

    private static org.greenrobot.eventbus.EventBus getBus() {
        return bus;
    }

    /**
     * EventBus picks subscribers by the runtime class of data, so any object can be posted, not
     * only the nested types.
     */
    public static void post(Object data) {
        getBus().post(data);
    }

    public static void register(Object object) {
        // Registers only if the object is absent from registered and the bus does not hold it yet, so repeated
        // calls register it once.
        if (!registered.contains(object) && !getBus().isRegistered(object)) {
            getBus().register(object);
            registered.add(object);
        }
    }

    /**
     * Objects registered on the default bus by other code are never in the list, so this call
     * leaves them subscribed.
     */
    public static void unregister(Object object) {
        if (registered.contains(object)) {
            getBus().unregister(object);
            registered.remove(object);
        }
    }

    /**
     * Its constructor is protected, so outside subclasses only code in this package can create one
     * directly.
     */
    public static class SessionEvent extends EventMessage {
        public Object userId;
        public Object roomName;

        protected SessionEvent(int id) {
            super(id);
        }
    }

    public static class ShareStoppedEvent extends EventMessage {
        public ShareStoppedEvent(int i) {
            super(i);
        }
    }

    public static class ChatMessageEvent extends EventMessage {
        public Object chatText;

        public ChatMessageEvent(int i) {
            super(i);
        }
    }

    public static class UserLeftEvent extends EventMessage {
        public UserLeftEvent(int i) {
            super(i);
        }
    }

    public static class ParticipantEvent extends EventMessage {
        public Object participant;

        public ParticipantEvent(int i) {
            super(i);
        }
    }

    /**
     * The four untyped slots are filled and read by convention between sender and subscriber.
     */
    public static class RecordingEvent extends EventMessage {
        public Object first;
        public Object second;
        public Object third;
        public Object fourth;

        public RecordingEvent(int code) {
            super(code);
        }
    }

    public static class AudioEvent extends EventMessage {
        public Object sender;
        public Object content;

        public AudioEvent(int code) {
            super(code);
        }
    }

    public static class MeetEvent extends EventMessage {
        public Object sender;

        public MeetEvent(int code) {
            super(code);
        }
    }

    public static class UserEvent extends EventMessage {
        public app.model2.SessionParticipant user;
        public Object extra;

        public UserEvent(int eventCode) {
            super(eventCode);
        }
    }

    /**
     * The public event classes extend this private class, so code outside MeetEventBus can call
     * the inherited public getters but cannot name this type.
     */
    private static class EventMessage {
        private int code;
        private Object data;

        protected EventMessage(int eventCode) {
            code = eventCode;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the same value as getCode; both return the constructor's code.
         */
        public int getType() {
            return code;
        }

        /**
         * Null until setData is called; no constructor sets it.
         */
        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

}
