package utils

object SPIUtil {
  /** Trend code of the IPS trend term: hausse 0, baisse 1, stable 2 */
  def getSPITrendValue(term: String): Int = term match {
    case "hausse" => 0
    case "baisse" => 1
    case "stable" => 2
    // SPIController turns this exception into an error result for the station
    case _ => throw new NoSuchElementException("Unknown IPS trend : " + term)
  }
}
