/*
 * Enumerates three VPN modes: NONE, FILTER and BLOCK, with no other members.
 */
package caldalia.ui

enum class VpnMode { NONE, FILTER, BLOCK }
