package org.privelor.app.matside

/**
 * With only two roles, a when over this enum needs no else branch.
 */
internal enum class VenueServerRole { PRIMARY, BACKUP }
