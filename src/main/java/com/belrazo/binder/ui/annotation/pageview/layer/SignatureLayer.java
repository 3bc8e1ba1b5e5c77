/*
 * Declares only the Callback contract that a signature layer reports through. The class holds no
 * state or logic of its own, so all behaviour lives in whoever implements Callback. Its methods
 * cover element changes, signing results and errors, comment placement, stamp picking, touch and
 * view events, and annotation edit mode.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.view.View;

import java.util.List;

import annotate.ErrorListener;
import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.SignatureElement;
import app.model2.UserBinder;
import app.resource2.SvgElement;

/**
 * The layer over a page that holds its signature fields, stamps, comment markers and
 * annotations; its host hears what is touched, placed, signed and changed there.
 */
public class SignatureLayer {

    public interface Callback {
        void onElementChanged(SignatureElement element);

        /**
         * This is the only method that returns a value: the host answers whether a signature may
         * be added, and every other method is a notification.
         */
        boolean canAddSignature();

        void onFieldTap(View view);

        void onFieldSigned(BinderPage currentPageFile, String label, String content);

        void onSignatureList(List<SignatureElement> signatures);

        void onElementDrop(CommentPositionBinder oo, float xInPage, float yInPage);

        /**
         * onSignError is overloaded: this form names the user the error concerns, and the form
         * below carries an error code and message instead.
         */
        void onSignError(UserBinder userBinder);

        void onSignedItemError(UserBinder userBinder);

        void onSignError(int errorCode, String errorMessage);

        void onElementUpdated(SvgElement e);

        void onSelectionChanged();

        void onClearSelection();

        void onAddCommentAt(float x, float y);

        void onCommentPositionChanged(float x, float y);

        void onCommentSelected(CommentPositionBinder comment);

        void onPickStamp(ErrorListener pageController);

        void onBindView(View container);

        void onTouchStart(View v);

        void onTouchEnd(View container);

        void onViewTapped(View view);

        void onAnnotationStarted(int mode);

        void onAnnotationProgress(int rc);

        void onAnnotationsCleared();

        void onPrepareEdit();

        void onExitEditMode();

        void endAnnotationEdit();

        void onToolFocusChanged(View view, boolean hasFocus);
    }
}
