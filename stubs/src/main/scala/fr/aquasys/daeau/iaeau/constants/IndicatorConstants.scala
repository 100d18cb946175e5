// Stand-in for the platform's data access library: ids of the calculated indicators.
package fr.aquasys.daeau.iaeau.constants

object IndicatorConstants {
  val IPS = 1
  val THRESHOLD = 2
  val MAP_SITUATION = 3
}
