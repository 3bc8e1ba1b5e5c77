package app.interactor;

import app.model2.Board;

/**
 * The board creator under the name that the files and quick-link screens use.
 */
public class BinderInteractor2 extends BoardCreator {

    public BinderInteractor2() {
        super();
    }

    public BinderInteractor2(Board board) {
        super(board);
    }
}
