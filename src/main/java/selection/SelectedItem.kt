package selection

import app.model2.Entity

/** An entity picked in a selection list, handed on with the event that ends the selection. */
class SelectedItem(val entity: Entity?)
