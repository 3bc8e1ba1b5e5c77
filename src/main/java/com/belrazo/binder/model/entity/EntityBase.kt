package com.belrazo.binder.model.entity

/** The base of the model's objects (users, teams ...), under the name that the flow preview casts to. */
typealias EntityBase = app.model2.Entity
