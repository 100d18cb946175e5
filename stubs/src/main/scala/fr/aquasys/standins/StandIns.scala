// Starts the stand-ins of the servers that cannot be had: the IPS web service and the referential service.
package fr.aquasys.standins

object StandIns {
  def main(args: Array[String]): Unit = {
    val port = sys.env.getOrElse("IPS_PORT", "9099").toInt
    IpsServer.start(port)
    new ReferentialService()
    println(s"Stand-ins running: IPS at http://localhost:$port/ips, referential service on RabbitMQ")
    Thread.currentThread().join()
  }
}
