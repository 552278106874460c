/*
 * Names the two roles a venue server takes: primary or backup.
 */
package org.privelor.app.matside

enum class VenueServerRole { PRIMARY, BACKUP }
