// Stand-in for the platform's constants: station type and user authorization values.
package fr.aquasys.constants

object StationTypeConstants {
  val TYPE_STATION_PIEZO = "piezometry"
  val FORBIDEN = "FORBIDEN"
  val ALL = "ALL"
}
