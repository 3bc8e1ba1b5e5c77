package wrapper

import app.contact.ContactInfo

/** A user wrapped as a role's assignee (the contact form the flow view models keep). */
typealias ValueWrapper<T> = ContactInfo<T>
