// Stand-in for the platform's data access library: a platform parameter (table parametres_sieau).
package fr.aquasys.daeau.administration.model

import anorm.SqlParser._
import anorm.{RowParser, ~}

case class SieauParameters(parameter: String, value: Option[String])

object SieauParameters {
  val parser: RowParser[SieauParameters] = str("parametre") ~ get[Option[String]]("valeur") map {
    case parameter ~ value => SieauParameters(parameter, value)
  }
}
