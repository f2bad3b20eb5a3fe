/*
 * Holds two nullable values with value equality; hashCode counts null as 0, so Pair(null, 1)
 * hashes to 0 * 31 + 1 = 1.
 */
package app.util

import java.io.Serializable

class Pair(@JvmField val first: Any?, @JvmField val second: Any?) : Serializable {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Pair)  return false
    return first  == other.first &&
    second == other.second
  }

  override fun hashCode(): Int = (first?.hashCode() ?: 0) * 31 + (second?.hashCode() ?: 0)

  override fun toString(): String = "($first, $second)"
}
