package app.interactor

/** The name the workspace screens give the board interactor. */
typealias BinderInteractor2 = BoardCreator
