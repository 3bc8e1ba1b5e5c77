package app.core;

import app.adapter.CategoryModel;

import app.category.CategoryContract;

import app.user.ChatFileContract;

import app.model2.Category;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;

/**
 * Entity converters
 */
public class EntityConverters {

    /**
     * Returns null when the binder has no category.
     */
    public static CategoryContract toConversation(UserBinder model) {
        Category conversationModel = model.getCategory();
        return conversationModel == null ? null : new CategoryModel(conversationModel);
    }

    public static ChatFileContract toContact(UserBinder model) {
        // Only the first member is converted; null when there is none.
        BoardCollaborator binderMember = model.getBoardBinder().getMembers().getFirstMember();
        return binderMember == null ? null : new UserModel(binderMember);
    }
}
