// Stand-in for the platform's utilities: station type names.
package fr.aquasys.utils

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
}
