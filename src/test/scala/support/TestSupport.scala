package support

import fr.aquasys.standins.{IpsServer, ReferentialService}
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

import scala.reflect.ClassTag

/**
 * One application for all tests, built as the service builds it (Module, real DAOs, stand-ins), with the IPS
 * and referential stand-ins started in this JVM.
 */
object TestSupport {
  lazy val app: Application = {
    val ips = IpsServer.start(0)
    new ReferentialService()
    new GuiceApplicationBuilder()
      .configure("piezometry.ips.url" -> s"http://localhost:${ips.getAddress.getPort}/ips")
      .build()
  }

  def inject[T: ClassTag]: T = app.injector.instanceOf[T]

  def exec(statements: String*): Unit = inject[Database].withConnection { c =>
    statements.foreach(s => c.createStatement().execute(s))
  }

  def query(sql: String): Seq[Seq[String]] = inject[Database].withConnection { c =>
    val rs = c.createStatement().executeQuery(sql)
    val n = rs.getMetaData.getColumnCount
    Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getString)).toList
  }

  def json(s: String): JsValue = Json.parse(s)
}
