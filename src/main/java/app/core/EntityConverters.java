/*
 * Wraps parts of a UserBinder in contract types: the binder's category becomes a Category, and the
 * actor of its last feed becomes a UserModel. Each method returns null instead of a wrapper when
 * that underlying model is absent.
 */
package app.core;

import app.chat3.Category;

import app.entity.CategoryContract;

import app.user.ChatFileContract;

import app.model2.BoardCollaborator;
import app.model2.UserBinder;

/**
 * Entity converters
 */
public class EntityConverters {

    public static CategoryContract toConversation(UserBinder model) {
        app.model2.Category conversationModel = model.getCategory();
        return conversationModel == null ? null : new Category(conversationModel);
    }

    public static ChatFileContract toContact(UserBinder model) {
        // The actor of the binder's last feed; null when there is none.
        BoardCollaborator binderMember = model.getRecordingSettings().getLastFeed().getActor2();
        return binderMember == null ? null : new UserModel(binderMember);
    }
}
